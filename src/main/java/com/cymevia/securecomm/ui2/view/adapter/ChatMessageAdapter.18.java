package com.cymevia.securecomm.ui2.view.adapter;

import android.graphics.Color;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatMessageAdapter extends BaseMessageAdapter {

    private HashMap<String, String> htmlMap = new HashMap<>();

    // 記錄所有有出現關鍵字的訊息
    private ArrayList<Long> checkedKeywordList = new ArrayList<>();
    // 記錄所有不要顯示超連結的訊息
    private HashMap<Long, String> noLinkMsgMap = new HashMap<>();

    private void handleHtmlBackground(ChatMessageHolder holder, boolean isSelf) {
        // The dialog type is read from the left frame even for own messages, so that tag must
        // already hold an Integer or unboxing fails.
        int type = (Integer) holder.textMessageFrameLeft.getTag(R.id.tag_dialog_type);

        if (isSelf) {
            if (type == 0) {
                holder.textMessageFrameRight.setBackground(Tools.getCustomDialog(Color.WHITE, 8, 0, 8, 8));
            } else {
                holder.textMessageFrameRight.setBackgroundResource(R.drawable.dialog_frame_square_white_9);
            }
        } else {
            if (type == 0) {
                holder.textMessageFrameLeft.setBackgroundResource(R.drawable.dialog_frame_white_9);
            } else {
                holder.textMessageFrameLeft.setBackgroundResource(R.drawable.dialog_frame_square_white_9);
            }
        }
    }

    private boolean isBotSendHtml(MsgContentBean msgContentBean, ChatMessage chatMessage) {
        // Parse mode matches "HTML" in any case, and the owner must start with "@".
        return msgContentBean.getParseMode().equalsIgnoreCase("HTML") && chatMessage.getOwner().startsWith("@");
    }

    private String transferHtmlTag(String html) {
        String result = html;
        // 將 color: rgb(...) 統一轉為色碼
        if (result.contains("color: rgb")) {
            // 避免轉多次，這邊先存快取
            if (htmlMap.containsKey(html)) {
                return htmlMap.get(html);
            }
            String tag = "color: rgb";
            while (result.contains(tag)) {
                int index = result.indexOf(tag);
                int end = result.indexOf(")", index + 7);
                int start2 = result.indexOf("<", end);
                int end2 = result.indexOf(">", end);
                // If a tag starts after the rgb value, the input comes back unconverted and is not
                // cached, so it is scanned again on every call.
                if (start2 > 0 && end2 > start2) {
                    // rgb 之後仍有 HTML 標籤，直接回傳原字串且不存快取
                    return html;
                }
                // "color: " is 7 characters, so this cuts out "rgb(...)" through its closing
                // parenthesis. For example, "color: rgb(255, 0, 0)" gives "rgb(255, 0, 0)".
                String rgb = result.substring(index + 7, end + 1);
                // replace swaps every occurrence of this rgb text at once.
                result = result.replace(rgb, Tools.parseRgbToHex(rgb));
            }
            // The cache is keyed by the unconverted input string.
            htmlMap.put(html, result);
        }
        return result;
    }

    // 取得有出現關鍵字的訊息id
    public ArrayList<Long> getCheckedKeywordList() {
        // This returns the live list, so changes by callers alter the adapter's own state.
        return checkedKeywordList;
    }

    // 取得禁止超連結的訊息map
    public HashMap<Long, String> getNoLinkMsgMap() {
        return noLinkMsgMap;
    }

    public enum SelectType {
        None,
        Forward,
        Delete
    }

    public interface EventListener {
        void onContactCardThumbDetail(Contact contact);

        void onShowShareFunctionBottomSheet(ChatMessage chatMessage);

        void onShowSpecialEffect(String name);

        void onShowLottieAnimation(String name);

        void onGoChatRoom(Contact contact, ChatRoom openChatRoom, boolean disableDrawerOnBackAction);
    }
}
