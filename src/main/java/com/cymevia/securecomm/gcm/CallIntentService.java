/*
 * Handles intents whose integer extra "PARAM_NOTIFICATION" selects an action, running each on the
 * IntentService worker thread. Code 1 opens a chat and code 4 opens the main screen, but both
 * switch accounts instead when the push was addressed to an account other than the main one. Code
 * 2 brings the call screen forward, and code 3 clears the stored notification tasks for one chat.
 * Navigation depends on whether MainActivity already has an instance: if it does, MainActivity is
 * restarted with CLEAR_TOP, otherwise InitialActivity starts in a cleared new task. All database
 * work uses SecureCommDBManager.getInstance(pushReceiver), so it touches that account's data.
 */
package com.cymevia.securecomm.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.switchAccount.SwitchAccountManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.InitialActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;

import java.util.ArrayList;

public class CallIntentService extends IntentService {
    private final static String TAG = CallIntentService.class.getSimpleName();

    public CallIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent action:" + intent.getAction() + " data:" + intent.getData() + " extra:" + intent.getExtras());
        // An intent with no extras or no action key is dropped before any extra is read.
        if (intent.getExtras() == null || !intent.getExtras().containsKey("PARAM_NOTIFICATION")) {
            return;
        }
        int action = intent.getIntExtra("PARAM_NOTIFICATION", 0);
        if (action == 1) {
            String data = intent.getStringExtra("PARAM_DATA");
            // pushReceiver is dereferenced by equals, so codes 1 and 4 need "PARAM_MY_ACCOUNT" to
            // be present.
            String pushReceiver = intent.getStringExtra("PARAM_MY_ACCOUNT");
            if (pushReceiver.equals(PreferenceUtil.getInstance().getMainAccount())) {
                Log.d(TAG, "goChatroom: " + data);
                long msgId = intent.getLongExtra("KEY_MSG_ID", -1);
                goChatroom(data, msgId);
            } else {
                Log.d(TAG, "goMainActivity-account: " + pushReceiver);
                // The chat data and msgId are not passed on when switching accounts.
                SwitchAccountManager.switchAccount(PreferenceUtil.getInstance().getMainAccount(), pushReceiver);
            }
        } else if (action == 2) {
            goRtcCall();
        } else if(action == 3) {
            String data = intent.getStringExtra("PARAM_DATA");
            String pushReceiver = intent.getStringExtra("PARAM_MY_ACCOUNT");
            // PARAM_DATA is passed as the account parameter, so it holds either "chatroom#<id>" or
            // a contact account name.
            handleDismissNotification(pushReceiver, data);
        }else if (action == 4) {
            String pushReceiver = intent.getStringExtra("PARAM_MY_ACCOUNT");
            if (pushReceiver.equals(PreferenceUtil.getInstance().getMainAccount())) {
                Log.d(TAG, "goMainActivity");
                goMainActivity();
            } else {
                Log.d(TAG, "goMainActivity-account: " + pushReceiver);
                SwitchAccountManager.switchAccount(PreferenceUtil.getInstance().getMainAccount(), pushReceiver);
            }
        }
    }

    private void handleDismissNotification(String pushReceiver, String account) {
        ChatRoom chatroom;
        boolean isGroup = false;
        long chatroomID = -1;
        // For example, "chatroom#42" gives isGroup true and chatroomID 42. A suffix that is not a
        // number throws NumberFormatException.
        if (account.startsWith("chatroom#")) {
            isGroup = true;
            chatroomID = Long.parseLong(account.replace("chatroom#", ""));
        } else {
            chatroom = SecureCommDBManager.getInstance(pushReceiver).getChatRoomByAccountName(account);
            // For a one-to-one chat that has no room yet, the room is created, and the contact too
            // if it is missing. The contact uses the account string as both of its name arguments.
            if (chatroom == null) {
                Contact contact = SecureCommDBManager.getInstance(pushReceiver).getContactByAccountName(account);
                if(contact == null){
                    contact = SecureCommDBManager.getInstance(pushReceiver).addContact(account, account, "", 0L, false, false);
                }
                // Creation is repeated until the lookup by the returned ID finds the room.
                do {
                    long chatRoomID = SecureCommDBManager.getInstance(pushReceiver).createNewChatRoom(contact.getId());
                    chatroom = SecureCommDBManager.getInstance(pushReceiver).getChatRoomByID(chatRoomID);
                } while (chatroom == null);
            }

            chatroomID = chatroom.getId();
        }
        clearChatroomMessageData(pushReceiver, chatroomID, isGroup);
    }

    private void clearChatroomMessageData(String pushReceiver, long chatroomID, boolean isGroup) {
        ArrayList<String> taskIDs = new ArrayList<>();
        // Fills taskIDs and returns the notification ID that the delete below is keyed on. Nothing
        // is deleted when no task is found.
        long notificationID = SecureCommDBManager.getInstance(pushReceiver).getChatroomNotificationTasks(chatroomID, isGroup, taskIDs);
        if (taskIDs.size() <= 0) {
            return;
        }

        SecureCommDBManager.getInstance(pushReceiver).deleteChatroomNotificationTasks(chatroomID, isGroup, notificationID);
    }

    private void goRtcCall() {
        try {
            Intent intent = new Intent(this, RtcCallActivity.class);
            // REORDER_TO_FRONT brings the existing call activity forward instead of stacking a new
            // one. It is started only through the live instance, so nothing happens when no call
            // activity exists.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (RtcCallActivity.getInstance() != null) {
                RtcCallActivity.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void goMainActivity() {
        // With no MainActivity alive, the app restarts from InitialActivity in a fresh cleared
        // task. KEY_IGNORE_APP_LOCK is added only when NotifyUtil.isInApp returns true.
        if (MainActivity.getInstance() == null) {
            Intent intent = new Intent(this, InitialActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if(NotifyUtil.isInApp(this)) {
                intent.putExtra("KEY_IGNORE_APP_LOCK", true);
            }
            this.startActivity(intent);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // KEY_CHECK_APP_LOCK is true exactly when NotifyUtil.isInApp returns false.
            intent.putExtra("KEY_CHECK_APP_LOCK", !NotifyUtil.isInApp(this));
            this.startActivity(intent);
        }
    }

    private void goChatroom(String data, long msgId) {
        try {
            if (MainActivity.getInstance() != null) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Forwarding action code 1 and the data lets the target screen open the chat. A
                // msgId of -1 means none, so the extra is left out.
                intent.putExtra("PARAM_NOTIFICATION", 1);
                intent.putExtra("PARAM_DATA", data);
                if (msgId != -1)
                    intent.putExtra("KEY_MSG_ID", msgId);
                if(!NotifyUtil.isInApp(this)) {
                    intent.putExtra("KEY_CHECK_APP_LOCK", true);
                }
                this.startActivity(intent);
            } else {
                // This cold-start path adds no app-lock extra, unlike the same branch in
                // goMainActivity.
                Intent intent = new Intent(this, InitialActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("PARAM_NOTIFICATION", 1);
                intent.putExtra("PARAM_DATA", data);
                if (msgId != -1)
                    intent.putExtra("KEY_MSG_ID", msgId);

                this.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
