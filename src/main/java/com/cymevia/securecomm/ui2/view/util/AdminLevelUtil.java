/*
 * Reads permission bits from a group member's admin-level number. The value becomes a binary
 * string, passed through Tools.addZeroForNum with ConstantUtil.MemberAdminLevelCount. Each check
 * reads one digit counted from the right end, so digit k is bit k of the value.
 * showNoPermissionDialog shows a one-button dialog built from the no-permission string resources.
 */
package com.cymevia.securecomm.ui2.view.util;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.ConstantUtil;

public class AdminLevelUtil {
    private static String getAdminLevelBinary(long adminLevel) {
        // Negative values become 0, so Long.toBinaryString never yields the 64-digit
        // two's-complement form.
        if (adminLevel < 0) adminLevel = 0;
        String adminLevelBinary = Long.toBinaryString(adminLevel);
        adminLevelBinary = Tools.addZeroForNum(adminLevelBinary, ConstantUtil.MemberAdminLevelCount);
        return adminLevelBinary;
    }

    public static boolean isMemberEditProfilePhoto(long adminLevel) {
        String adminLevelBinary = getAdminLevelBinary(adminLevel);
        // Bit 0. Example: level 5 gives "101", so this returns true, isMemberEditGroupName (bit 1)
        // false and isMemberAddMembers (bit 2) true. Reading bit k needs at least k+1 digits,
        // otherwise charAt throws StringIndexOutOfBoundsException.
        return (adminLevelBinary.charAt(adminLevelBinary.length() - 1 - 0) == '1');
    }

    public static boolean isMemberEditGroupName(long adminLevel) {
        String adminLevelBinary = getAdminLevelBinary(adminLevel);
        return (adminLevelBinary.charAt(adminLevelBinary.length() - 1 - 1) == '1');
    }

    public static boolean isMemberAddMembers(long adminLevel) {
        String adminLevelBinary = getAdminLevelBinary(adminLevel);
        return (adminLevelBinary.charAt(adminLevelBinary.length() - 1 - 2) == '1');
    }

    public static boolean isMemberRemoveMembers(long adminLevel) {
        String adminLevelBinary = getAdminLevelBinary(adminLevel);
        return (adminLevelBinary.charAt(adminLevelBinary.length() - 1 - 3) == '1');
    }

    public static boolean isMemberInviteByLinkOrQRCode(long adminLevel) {
        String adminLevelBinary = getAdminLevelBinary(adminLevel);
        return (adminLevelBinary.charAt(adminLevelBinary.length() - 1 - 4) == '1');
    }

    public static boolean isMemberPrivateMessagePermission(long adminLevel) {
        String adminLevelBinary = getAdminLevelBinary(adminLevel);
        return (adminLevelBinary.charAt(adminLevelBinary.length() - 1 - 5) == '1');
    }

    public static boolean isMemberChatHistoryNewMembers(long adminLevel) {
        String adminLevelBinary = getAdminLevelBinary(adminLevel);
        return (adminLevelBinary.charAt(adminLevelBinary.length() - 1 - 6) == '1');
    }

    public static boolean isAddEditPost(long adminLevel){
        String adminLevelBinary = getAdminLevelBinary(adminLevel);
        // Bit 7 with the test inverted: this returns true when the digit is not '1', so level 0
        // returns true here.
        return (adminLevelBinary.charAt(adminLevelBinary.length() - 1 - 7) != '1');
    }

    public static void showNoPermissionDialog(Activity activity){
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        // The OK button has no listener, so it only dismisses the dialog.
        dialog.setTitle(activity.getString(R.string.tittle_no_permission))
                .setMessage(activity.getString(R.string.text_no_permission))
                .setPositiveButton(R.string.btn_ok, null)
                .show();
    }
}
