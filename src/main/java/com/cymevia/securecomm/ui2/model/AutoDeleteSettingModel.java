/*
 * Offers the choices for how long messages are kept before automatic deletion and applies a chosen
 * period at one of three scopes: the whole account when the object is null, one Contact, or one
 * GroupInfo. A Long object only selects the shorter group list and has its value echoed back.
 * loadData builds an array of periods in milliseconds with matching display names and passes them,
 * with the current value, to the listener. doChangeMsgDeleteSetting stores the new period,
 * rewrites the due dates of stored messages, tells MessagesController, and only then reports
 * success. In these arrays -1 is the customize entry.
 */
package com.cymevia.securecomm.ui2.model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.presenter.MessagesController;

import java.util.ArrayList;

public class AutoDeleteSettingModel implements IAutoDeleteSettingModel {

    private Context context;
    private String account;

    public AutoDeleteSettingModel(Context context, String account) {
        this.context = context;
        this.account = account;
    }

    @Override
    public void loadData(@NonNull LoadDataListener loadDataListener, Object obj) {
        // An object of any other type produces no callback at all.
        if (obj != null) {
            long[] defaultArray = getDeleteTime();
            if (obj instanceof Contact) {
                long defaultValue = ((Contact) obj).getMsgDeleteMillisecond();
                loadDataListener.onLoad(defaultArray, getDeleteTimeName(defaultArray), defaultValue);
            } else if (obj instanceof GroupInfo) {
                long defaultValue = ((GroupInfo) obj).getMsgDeleteMillisecond();
                loadDataListener.onLoad(defaultArray, getDeleteTimeName(defaultArray), defaultValue);
            } else if (obj instanceof Long) {
                // For a Long the value itself is the current selection, and the group list is
                // used, which has no customize entry.
                long defaultValue = ((Long) obj).longValue();
                defaultArray = getGroupDeleteTime();
                loadDataListener.onLoad(defaultArray, getDeleteTimeName(defaultArray), defaultValue);
            }
        } else {

            long[] defaultArray = getDeleteTime();
            // With no object, the current value is the account-wide period kept per account in
            // preferences.
            long defaultValue = PreferenceUtil.getInstance().getMsgDeleteMillisecond(account);
            loadDataListener.onLoad(defaultArray, getDeleteTimeName(defaultArray), defaultValue);
        }
    }

    @Override
    public void doChangeMsgDeleteSetting(SetDueDateListener setDueDateListener, Object obj, long newDueDate) {
        if (obj == null) {
            PreferenceUtil.getInstance().setMsgDeleteMillisecond(account, newDueDate);
            // Stored messages are rewritten after the preference is saved; the listener gets null
            // because no single chat is involved.
            updateAllMessageDuedate(newDueDate);
            setDueDateListener.onSetDueDateSuccess(null);
        } else if (obj instanceof Contact) {
            // Contact scope: the database is updated by account name, then the in-memory contact
            // and its GlobalData copy, then the messages of that contact's chat room.
            SecureCommDBManager.getInstance(account).updateDeleteMillisecond(((Contact) obj).getAccountName(), newDueDate);
            ((Contact) obj).setMsgDeleteMillisecond(newDueDate);
            GlobalData.getInstance(account).addContact(((Contact) obj));
            updateMessageDuedate(newDueDate, ((Contact) obj));
            setDueDateListener.onSetDueDateSuccess(obj);
        } else if (obj instanceof GroupInfo) {
            SecureCommDBManager.getInstance(account).updateGroupDeleteMillisecond(((GroupInfo) obj).getId(), newDueDate);
            ((GroupInfo) obj).setMsgDeleteMillisecond(newDueDate);
            updateGroupMessageDuedate(newDueDate, (GroupInfo) obj);
            setDueDateListener.onSetDueDateSuccess(obj);
        } else if (obj instanceof Long) {
            // Nothing is stored for a Long; the new value is handed back for the caller to keep.
            setDueDateListener.onSetDueDateSuccess(newDueDate);
        }
    }

    private void updateGroupMessageDuedate(long newDueDateMill, GroupInfo groupInfo) {
        if (groupInfo == null) {
            return;
        }

        SecureCommDBManager.getInstance(account).updateGroupMessageDuedateWithgroupId(newDueDateMill, groupInfo.getId());
        MessagesController.getInstance(account).updateOverTimeGroupMessageByChatRoom(groupInfo.getId(), newDueDateMill);
    }

    /**
     * When no chat room is found for the contact, no messages are rewritten and the controller is
     * not called.
     */
    private void updateMessageDuedate(long newDueDateMill, Contact contact) {
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoom(contact.getAccountName());


        if (chatRoom == null) {
            return;
        }

        SecureCommDBManager.getInstance(account).updateMessageDuedateWithChatroomId(newDueDateMill, chatRoom.getId());
        MessagesController.getInstance(account).updateOverTimeMessageByChatRoom(chatRoom, newDueDateMill);
    }

    /**
     * The ids returned by these lookups are passed as exception lists, so the account-wide period
     * is applied to messages everywhere else; the same lists go to MessagesController.
     */
    private void updateAllMessageDuedate(long newDueDateMill) {
        ArrayList<Long> exceptSpecialChatroomIdList = SecureCommDBManager.getInstance(account).getAllChatoomIdWithDuedate();
        SecureCommDBManager.getInstance(account).updateMessageDuedateWithExceptList(newDueDateMill, exceptSpecialChatroomIdList);

        ArrayList<Long> exceptSpecialGroupIdList = SecureCommDBManager.getInstance(account).getAllGroupIdWithDuedate();
        SecureCommDBManager.getInstance(account).updateGroupMessageDuedateWithExceptList(newDueDateMill, exceptSpecialGroupIdList);
        MessagesController.getInstance(account).updateOverTimeAllMessageByChatRoom(exceptSpecialChatroomIdList, exceptSpecialGroupIdList, newDueDateMill);
    }

    // 1261440000000L stands for "no delete"
    private long[] getGroupDeleteTime() {
        // Group choices in order: no delete, 30 min, 12 h, 24 h, 72 h, then 7, 15 and 30 days.
        long[] deleteTime = new long[]{1261440000000L, 30L * 60L * 1000L, 12L * 60L * 60L * 1000L, 24L * 60L * 60L * 1000L, 72L * 60L * 60L * 1000L,
                7L * 24L * 60L * 60L * 1000L, 15L * 24L * 60L * 60L * 1000L, 30 * 24L * 60L * 60L * 1000L};
        return deleteTime;
    }

    private long[] getDeleteTime() {
        // Choices for the account and contacts: no delete; 5, 30 and 60 min; 6, 12 and 24 h; 2
        // days; 72 h; 5, 7, 15 and 30 days; then -1 for a custom value.
        long[] deleteTime = new long[]{1261440000000L, 5L * 60L * 1000L, 30L * 60L * 1000L, 60L * 60L * 1000L, 6L * 60L * 60L * 1000L,
                12L * 60L * 60L * 1000L, 24L * 60L * 60L * 1000L, 2 * 24L * 60L * 60L * 1000L, 72L * 60L * 60L * 1000L,
                5 * 24L * 60L * 60L * 1000L, 7 * 24L * 60L * 60L * 1000L, 15 * 24L * 60L * 60L * 1000L,
                30 * 24L * 60L * 60L * 1000L, -1L};
        return deleteTime;
    }

    /**
     * Labels follow the order of the checks: minutes below one hour, hours below one day, then
     * days. "No delete" is tested after the hour check because 1261440000000L is larger than a
     * day. Example: 72 h is 259200000 ms, not below one day, so 259200000 / 86400000 gives "3 day"
     * plus the plural suffix; 3600000 ms gives "1 hour" with no suffix.
     */
    private String[] getDeleteTimeName(long timeArray[]) {
        String[] names = new String[timeArray.length];
        for (int i = 0; i < timeArray.length; i++) {
            long time = timeArray[i];
            if (time == 0L) {
                // 0 means the default, labelled with the account-wide period in brackets.
                names[i] = context.getString(R.string.default_value) + " (" + getGlobalDeleteTimeName() + ")";
            } else if (time == -1L) {
                names[i] = context.getString(R.string.btn_cutomize);
            } else if (time < 60L * 60L * 1000L) {
                time = time / (60L * 1000L);
                names[i] = time + " " + context.getString(R.string.min);
            } else if (time < 24L * 60L * 60L * 1000L) {
                time = time / (60L * 60L * 1000L);
                names[i] = time + " " + context.getString(R.string.hour);
            } else if (time == 1261440000000L) {
                names[i] = context.getString(R.string.no_delete);
            } else {
                time = time / (24L * 60L * 60L * 1000L);
                names[i] = time + " " + context.getString(R.string.day);
            }

            // The plural suffix goes on counts above 1. "No delete" keeps its raw value in time,
            // and the inner check keeps it singular; 0 and -1 are not above 1 and get no suffix.
            if (time > 1L) {
                if (time != 1261440000000L)
                    names[i] += context.getString(R.string.plural);
            }
        }
        return names;
    }

    /**
     * Same thresholds as above, applied to the account-wide period; a value of 0 gives "0 min".
     */
    private String getGlobalDeleteTimeName() {
        long time = PreferenceUtil.getInstance().getMsgDeleteMillisecond(account);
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
}
