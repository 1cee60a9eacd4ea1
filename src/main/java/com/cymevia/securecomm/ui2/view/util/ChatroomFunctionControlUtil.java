/*
 * Reads chatroom feature switches as bits of a number, which Tools.addZeroForNum brings to
 * ConstantUtil.ChatroomFunctionControlCount binary digits; a '1' digit means that feature is
 * turned off.
 */
package com.cymevia.securecomm.ui2.view.util;

import com.cymevia.securecomm.ui.util.ConstantUtil;

public class ChatroomFunctionControlUtil {
    private static String getChatroomFunctionControlBinary(long chatroomFunctionControl) {
        if (chatroomFunctionControl < 0) chatroomFunctionControl = 0;
        String chatroomFunctionControlBinary = Long.toBinaryString(chatroomFunctionControl);
        chatroomFunctionControlBinary = Tools.addZeroForNum(chatroomFunctionControlBinary, ConstantUtil.ChatroomFunctionControlCount);
        return chatroomFunctionControlBinary;
    }

    public static boolean isWebRtcPhoneDisable(long chatroomFunctionControl) {
        String chatroomFunctionControlBinary = getChatroomFunctionControlBinary(chatroomFunctionControl);
        // Bit 0 is phone calls and bit 1 is kanban. Example: value 2 is "10", so this returns
        // false and isKanbanDisable returns true. Negative input is treated as 0, which leaves
        // both features enabled.
        return (chatroomFunctionControlBinary.charAt(chatroomFunctionControlBinary.length() - 1 - 0) == '1');
    }

    public static boolean isKanbanDisable(long chatroomFunctionControl) {
        String chatroomFunctionControlBinary = getChatroomFunctionControlBinary(chatroomFunctionControl);
        return (chatroomFunctionControlBinary.charAt(chatroomFunctionControlBinary.length() - 1 - 1) == '1');
    }
}
