/*
 * Tracks one new-message handler per account, forwarding fetch requests to that account's
 * GetMessageManager and handling its callbacks. getInstance creates and caches a handler. The
 * constructor passes the handler to GetMessageManager as its callback and loads the stored
 * sequence id. checkHaveNewMessage sends the in-memory sequence id to the manager. haveNewMessage
 * starts or retargets a fetch for each topic through GlobalData's queue. finishGetTopicMessages
 * takes a topic off that queue. finishJob saves the sequence id. The isValid flag gates every
 * callback method except setValid and isValid, so a handler dropped by setInvalidByAccount ignores
 * later calls.
 */
package com.cymevia.securecomm.message;

import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.LastSequenceBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.switchAccount.SwitchAccountManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Create, Register and unRegister Get Message Manager
 */
public class HaveNewMessageHandler implements NewMessageCallBack {

    private final static String TAG = HaveNewMessageHandler.class.getName();

    private static HaveNewMessageHandler instance;
    /**
     * One handler per account; all static accessors are synchronized on the class, but the
     * instance callbacks are not.
     */
    private static HashMap<String, HaveNewMessageHandler> instanceMap = new HashMap<>();

    private String account;
    /**
     * In-memory sequence id, which setCurrentSequenceId may move ahead of the stored value;
     * finishJob persists it and rollBackCurrentSequenceId discards it by reloading the stored one.
     */
    private long currentSequenceId;
    private GetMessageManager getMessageManager;
    private SecureCommApplication application;
    private boolean isValid = true;

    private HaveNewMessageHandler(String account) {
        this.account = account;
        this.application = SecureCommApplication.getInstance();
        if (getMessageManager == null) {
            getMessageManager = GetMessageManager.getInstance(this, account);
        }
        if (currentSequenceId == 0) {
            currentSequenceId = PreferenceUtil.getInstance().getCurrentSequenceId(account);
        }
    }

    public static synchronized HaveNewMessageHandler getInstance(String account) {
        // A key mapped to null counts as absent, so a fresh handler replaces it.
        if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
            HaveNewMessageHandler haveNewMessageHandler = new HaveNewMessageHandler(account);
            instanceMap.put(account, haveNewMessageHandler);
        }
        return instanceMap.get(account);
    }

    public void checkHaveNewMessage() {
        if (isValid) {
            if (getMessageManager != null) {
                getMessageManager.checkNewMessage(currentSequenceId);
            }
        }
    }

    public void checkGetMessage(String topic) {
        if (isValid) {
            if (getMessageManager != null) {
                getMessageManager.checkGetMessage(topic);
            }
        }
    }

    /**
     * Start Logout
     */
    @Override
    public void doLogout() {
        if (isValid) {
            Log.d(TAG, "doLogout");
            SwitchAccountManager.doLogout(account);
        }
    }

    /**
     * HaveNewMessage
     *
     * @param newMessage
     */
    @Override
    public void haveNewMessage(ArrayList<HaveNewMessageBean> newMessage) {
        if (isValid) {
            Log.d(TAG, "haveNewMessage: " + newMessage);
            for (HaveNewMessageBean newMessageObject : newMessage) {
                Log.d(TAG, "have new message: " + " Target sequenceId " + newMessageObject.getServerSequenceId()
                        + " topic " + newMessageObject.getTopic() + " lastMessage " + newMessageObject.isFinalTopic());
                String topic = newMessageObject.getTopic();
                // The topic's last server time from the account database becomes the starting
                // point handed to getNewMessage.
                LastSequenceBean lastSequenceBean = SecureCommDBManager.getInstance(account).getLastSequenceData(newMessageObject.getTopic());
                Log.d(TAG, "last server time: " + lastSequenceBean.getLastServerTime());

                boolean isGetMessageTopic = GlobalData.getInstance(account).checkIfTopicInGetMessageQueue(topic);
                // A topic already in the queue only gets its target sequence id updated, so a
                // second fetch for the same topic is never started while one is running.
                if (!isGetMessageTopic) {
                    GlobalData.getInstance(account).addGetMessageTopicTargetSeqId(topic, newMessageObject.getServerSequenceId());
                    getMessageManager.getNewMessage(newMessageObject.getLocalSequenceId(), newMessageObject.getTopic(), newMessageObject.isFinalTopic(), lastSequenceBean.getLastServerTime());
                } else {
                    GlobalData.getInstance(account).updateGetMessageTopicTargetSeqId(topic, newMessageObject.getServerSequenceId());
                }
            }

        }
    }

    @Override
    public void setCurrentSequenceId(long sequenceId) {
        if (isValid) {
            this.currentSequenceId = sequenceId;
        }
    }

    @Override
    public void rollBackCurrentSequenceId() {
        if (isValid) {
            currentSequenceId = PreferenceUtil.getInstance().getCurrentSequenceId(account);
        }
    }

    /**
     * Finish Get Message
     *
     * @param topic: Finish Topic
     */
    @Override
    public void finishGetTopicMessages(String topic) {
        if (isValid) {
            Log.d(TAG, "Get Message Finish: " + topic);
            GlobalData.getInstance(account).removeTopicFromGetMessageQueue(topic);
        }
    }

    /**
     * All Job is Done
     * Last Save Current Sequence Id
     */
    @Override
    public void finishJob() {
        if (isValid) {
            Log.d(TAG, "Finish Job");
            // Saves only a positive id larger than the stored one, so this never lowers it: stored
            // 120 with current 150 saves 150, while current 100 leaves 120.
            if (currentSequenceId > 0 && currentSequenceId > PreferenceUtil.getInstance().getCurrentSequenceId(account)) {
                PreferenceUtil.getInstance().setCurrentSequenceId(account, currentSequenceId);
            }
        }
    }

    /**
     * Rolls back every account's handler held in instanceMap.
     */
    public static synchronized void resetSequenceId() {
        // Handlers whose flag was cleared stay unchanged, because rollBackCurrentSequenceId checks
        // isValid.
        for (HaveNewMessageHandler handler : instanceMap.values()) {
            handler.rollBackCurrentSequenceId();
        }
    }

    @Override
    public void setValid(boolean valid) {
        isValid = valid;
    }

    @Override
    public boolean isValid() {
        return isValid;
    }

    /**
     * The handler is marked invalid before removal, so code still holding it gets no-ops, and the
     * next getInstance builds a new handler and manager.
     */
    public static synchronized void setInvalidByAccount(String account) {
        if (!instanceMap.containsKey(account)) {
            return;
        }
        if (instanceMap.get(account) != null) {
            instanceMap.get(account).setValid(false);
        }
        instanceMap.remove(account);
        GetMessageManager.clearInstanceByAccount(account);
    }

    /**
     * Unlike setInvalidByAccount, this leaves the removed handlers' flags set to valid.
     */
    public static synchronized void clearAllInstance() {
        instanceMap.clear();
        GetMessageManager.clearAllInstance();
    }

}
