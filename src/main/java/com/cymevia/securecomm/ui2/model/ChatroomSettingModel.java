/*
 * Reads and changes the settings of one chat, passed as a Contact or GroupInfo: whether read
 * receipts are off, the label of its delete period, and the read-receipt update. A delete period
 * of 0 on the chat falls back to the account-wide value from PreferenceUtil. doUpdateReadReceipts
 * turns the object into an id: "chatroom#" plus the id for a group, the account name for a
 * contact, or "all" for anything else. It then updates the preference or the database to match.
 */
package com.cymevia.securecomm.ui2.model;

import android.content.Context;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

public class ChatroomSettingModel implements IChatroomSettingModel {

    private Context context;
    private String account;

    public ChatroomSettingModel(Context context, String account) {
        this.context = context;
        this.account = account;
    }

    @Override
    public boolean getNoReadReceipts(Object object) {
        if (object instanceof Contact) {
            Contact contact = (Contact) object;
            return contact.noRead();
        }else if(object instanceof GroupInfo){
            return ((GroupInfo)object).noRead();
        }
        // Null or any other type reports receipts as on.
        return false;
    }

    @Override
    public String getCurrentMsgDeleteTime(Object object) {
        long globalDeleteTime = PreferenceUtil.getInstance().getMsgDeleteMillisecond(account);

        // -1 stays for null or other types; Java integer division turns it into 0, so the label is
        // "0 min".
        long time = -1;
        if(object != null) {
            if (object instanceof Contact)
                time = ((Contact) object).getMsgDeleteMillisecond();
            else if (object instanceof GroupInfo)
                time = ((GroupInfo) object).getMsgDeleteMillisecond();
        }

        time = time == 0?globalDeleteTime:time;

        String name = "";
        if (time < 60L * 60L * 1000L) {
            time = time / (60L * 1000L);
            name = time + " " + context.getString(R.string.min);
        } else if (time < 24L * 60L * 60L * 1000L) {
            time = time / (60L * 60L * 1000L);
            name = time + " " + context.getString(R.string.hour);
        } else if (time == 1261440000000L) {
            name = context.getString(R.string.no_delete);
        } else {
            time = time / (24L * 60L * 60L * 1000L);
            name = time + " " + context.getString(R.string.day);
        }

        if (time > 1L) {
            if (time != 1261440000000L)
                name += context.getString(R.string.plural);
        }

        return name;
    }

    @Override
    public void doUpdateReadReceipts(UpdateReadReceiptsListener updateReadReceiptsListener, boolean enable, Object object) {
        String id = "all";
        if (object instanceof Contact) {
            id = ((Contact) object).getAccountName();
            // Names starting with "@" are updated and reported at once; other contact names reach
            // the same single-chat branch below.
            if(id.startsWith("@")) { //Single chatroom
                SecureCommDBManager.getInstance(account).updateNoRead(id, !enable);
                //Refresh global Single
                GlobalData.getInstance(account).refreshContact(id);
                if (updateReadReceiptsListener != null) updateReadReceiptsListener.onUpdateSuccess();
                return;
            }
        } else if (object instanceof GroupInfo) {
            id = "chatroom#" + ((GroupInfo) object).getId();
        }

        boolean isGlobalSet = id.equals("all");

        if (isGlobalSet) { //sync global
            // Reached when the id is "all", as for an object that is neither a Contact nor a
            // GroupInfo; enabling receipts saves 0.
            PreferenceUtil.getInstance().setNoRead(account, enable ? 0 : 1);
        } else { //sync group / single
            if (id.startsWith("chatroom#")) {
                try {
                    // Example: group id 7 gives "chatroom#7", parsed back to 7. The GroupInfo
                    // passed in is updated along with the database, so the caller's object
                    // matches.
                    Long chatroomId = Long.parseLong(id.replace("chatroom#", ""));
                    //Update local Group
                    SecureCommDBManager.getInstance(account).updateGroupNoRead(chatroomId, enable ? false : true);
                    ((GroupInfo) object).setNoRead(enable ? false : true);
                } catch (Exception e) {
                    // A failed parse still reports success without storing anything.
                    if (updateReadReceiptsListener != null) updateReadReceiptsListener.onUpdateSuccess();
                    return;
                }
            } else {
                //Update local Single
                SecureCommDBManager.getInstance(account).updateNoRead(id, !enable);
                //Refresh global Single
                GlobalData.getInstance(account).refreshContact(id);
            }
        }

        if (updateReadReceiptsListener != null) updateReadReceiptsListener.onUpdateSuccess();
    }

}
