/*
 * Fetches messages the account has not yet received, in two steps: checkNewMessage asks the server
 * which topics have messages beyond a sequence id, and getNewMessage pages through one topic's
 * messages. Each page is saved to a temporary database table and the MessageHandler is started to
 * process it. Results and progress go to a NewMessageCallBack, which also holds the account's
 * current sequence id. Per-topic progress lives in PreferenceUtil (local topic sequence ids) and
 * GlobalData (each topic's target sequence id), which both steps read and move. Responses are
 * handled on Tools.messageQueue, one instance exists per account, and no request is sent without a
 * stored token.
 */
package com.cymevia.securecomm.message;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.VolleyErrorListener;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.MessageHandler;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> Manager of checking new message from server
 */
public class GetMessageManager {

    private static final String TAG = GetMessageManager.class.getName();
    /**
     * Values of the response's status field; 2, 3 and 4 all lead to a logout.
     */
    private static final int API_STATUS_CODE_FAIL = 0;
    private static final int API_STATUS_CODE_SUCCESS = 1;
    private static final int API_STATUS_CODE_NO_SUCH_USER = 2;
    private static final int API_STATUS_CODE_TOKEN_FAIL = 3;
    private static final int API_STATUS_CODE_NOT_LOGIN = 4;
    private NewMessageCallBack newMessageCallBack;
    private MessageHandler messageHandler;
    private RetainMessageHandler retainMessageHandler;
    private SecureCommApplication application;
    private SecureCommDBManager secureCommDBManager;
    private String account;

    /**
     * One manager per account; entries are added by getInstance and removed only by the two clear
     * methods.
     */
    private static HashMap<String, GetMessageManager> instanceMap = new HashMap<>();

    /**
     * An existing instance keeps the callback it was built with; resultCallBack is used only when
     * a new manager is created, as on the first call for an account or the first after a clear.
     */
    public static GetMessageManager getInstance
            (NewMessageCallBack resultCallBack, String account) {
        if(!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
            GetMessageManager getMessageManager = new GetMessageManager(resultCallBack, account);
            instanceMap.put(account, getMessageManager);
        }
        return instanceMap.get(account);
    }

    private GetMessageManager(NewMessageCallBack resultCallBack, String account) {
        this.account = account;
        application = SecureCommApplication.getInstance();
        secureCommDBManager = SecureCommDBManager.getInstance(account);
        messageHandler = MessageHandler.getInstance(account);
        retainMessageHandler = RetainMessageHandler.getInstance(account);
        newMessageCallBack = resultCallBack;
    }

    /**
     * Check New Message
     *
     * @param sequenceId Current MySequenceId
     */
    public synchronized void checkNewMessage(final long sequenceId) {

        // The lock covers only issuing the request; the response is handled later on
        // Tools.messageQueue, outside it.
        Log.d(TAG, "Check New Message: " + sequenceId);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // On Tools.messageQueue, as get_message's pages: a check's raise of a topic's target can
                // then not fall between a page's reading of that target and the end of the topic's fetch
                Tools.messageQueue.postRunnable(() -> handleResponse(response));
            }

            // Expects status, and on success current_sequence_id and new_messages; a missing or
            // mistyped key ends in the catch, where only a log is written and no callback runs.
            private void handleResponse(JSONObject response) {
                Log.d(TAG, "Have New Message:" + response);

                try {

                    int code = response.getInt("status");
                    Log.d(TAG, "Have New Message Status:" + code);

                    switch (code) {
                        case API_STATUS_CODE_FAIL:
                            break;
                        case API_STATUS_CODE_SUCCESS:
                            long serverSequenceId = response.getLong("current_sequence_id");

                            // First check: only store the server sequence id, unless another first check
                            // answered before this one stored it (the messages since are still to fetch)
                            if (sequenceId == 0) {
                                if (PreferenceUtil.getInstance().getCurrentSequenceId(account) == 0) {
                                    newMessageCallBack.setCurrentSequenceId(serverSequenceId);
                                    newMessageCallBack.finishJob();
                                    PreferenceUtil.getInstance().setFirstSequenceId(account, serverSequenceId);
                                }
                                // A first check returns here whether or not it stored anything, so
                                // it never reads new_messages or calls haveNewMessage.
                                return;
                            }

                            JSONArray jsonArray = response.getJSONArray("new_messages");

                            ArrayList<HaveNewMessageBean> result = new ArrayList<>();
                            // Highest server sequence id among the topics kept in result; -1 means
                            // none was kept.
                            long finalServerSequenceId = -1;

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                HaveNewMessageBean haveNewMessageBean = new HaveNewMessageBean();
                                haveNewMessageBean.parseFromJsonObject(jsonObject);

                                // Topics of groups with no local group info are not fetched now:
                                // their local sequence id is set to the checked sequenceId and
                                // their server sequence id is recorded as the topic's fetch
                                // target, while checkIsNotExitsGroup has already asked for the
                                // chatroom data.
                                boolean isNonExistsGroup = checkIsNotExitsGroup(haveNewMessageBean.getTopic());
                                if (isNonExistsGroup) {
                                    updateLocalTopicSequenceId(haveNewMessageBean.getTopic(),sequenceId);
                                    GlobalData.getInstance(account).addGetMessageTopicTargetSeqId(haveNewMessageBean.getTopic(), haveNewMessageBean.getServerSequenceId());
                                    Log.d(TAG, "save topic without groupinfo: " + haveNewMessageBean.getTopic());
                                } else {
                                    long topicLocalSeqId = getLocalTopicSequenceId(haveNewMessageBean.getTopic());
                                    haveNewMessageBean.setLocalSequenceId(topicLocalSeqId);
                                    result.add(haveNewMessageBean);
                                    if(haveNewMessageBean.getServerSequenceId()> finalServerSequenceId){
                                        finalServerSequenceId = haveNewMessageBean.getServerSequenceId();
                                    }

                                }
                            }

                            // The last topic in the list gets the final flag. The account's
                            // current sequence id becomes the smaller of the highest kept topic id
                            // and current_sequence_id. Example: topics at 120 and 150 with
                            // current_sequence_id 140 set it to 140; topics at 120 and 130 set it
                            // to 130.
                            if (result.size() > 0) {
                                HaveNewMessageBean lastHaveNewMessageBean = result.get(result.size() - 1);
                                lastHaveNewMessageBean.setFinalTopic(true);
                                if (finalServerSequenceId > -1) {
                                    long finalSequenceId = finalServerSequenceId < serverSequenceId ? finalServerSequenceId : serverSequenceId;
                                    newMessageCallBack.setCurrentSequenceId(finalSequenceId);
                                }
                            }
                            // Called even when result is empty, such as when every reported topic
                            // belonged to an unknown group.
                            newMessageCallBack.haveNewMessage(result);
                            break;
                        case API_STATUS_CODE_TOKEN_FAIL:
                        case API_STATUS_CODE_NO_SUCH_USER:
                        case API_STATUS_CODE_NOT_LOGIN:
                            newMessageCallBack.doLogout();
                            break;
                        default:
                            Log.d(TAG, "Have New Message Error Status.");
                            break;

                    }

                } catch (JSONException e) {
                    Log.d(TAG, "Have New Message response json error :" + e);
                    e.printStackTrace();
                }
            }
        };

        // Errors and lack of network only log here; no callback runs for a failed check.
        VolleyErrorListener errorListener = new VolleyErrorListener(application) {
            @Override
            public void receiveErrorResponse(VolleyError error) {
                Log.d(TAG, "Have New Message receiveErrorResponse");
            }

            @Override
            public void noNetworkHandle() {

            }
        };

        String token = PreferenceUtil.getInstance().getToken(account);

        // Without a stored token no request is made and no callback runs.
        if (token == null || token.equals("")) {
            return;
        }

        AccountManager.getInstance().haveNewMessage(account, sequenceId, token, listener, errorListener);
    }

    /**
     * Get All NewMessage
     *
     * @param sequenceId Current MySequenceId
     */
    public void getNewMessage(final long sequenceId, final String topic, final boolean lastMessage, final long serverTime) {
        // Asks for one page of the topic's messages after sequenceId, passing serverTime to the
        // server with it. lastMessage marks the topic whose end also finishes the whole job, and
        // it is handed on unchanged to every following page.
        Log.d(TAG, "start Get Message-1");
        // The topic's target as this page is asked for: a check answered meanwhile only moves it (one fetch per topic)
        final long target = GlobalData.getInstance(account).getGetMessageTopicTargetSeqId(topic);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                Log.d(TAG, "start Get Message response");
                Tools.messageQueue.postRunnable(() -> {
                    Log.d(TAG, "start Get Message response start");
                    Log.d(TAG, "Get Message:" + response);

                    try {
                        int code = response.getInt("status");
                        Log.d(TAG, "Get Message Status:" + code);

                        switch (code) {
                            // A fail response is expected to carry message; if it is missing,
                            // getString throws and the catch below finishes the topic and rolls
                            // back instead.
                            case API_STATUS_CODE_FAIL:
                                // a rejected topic drops its local sequence data
                                if (response.getString("message").equals("the topic is rejected.")) {
                                    removeLocalTopic(topic);
                                    secureCommDBManager.removeLastSequenceData(topic);
                                } else {
                                    newMessageCallBack.rollBackCurrentSequenceId();
                                }

                                newMessageCallBack.finishGetTopicMessages(topic);

                                if (lastMessage) {
                                    // restart the handler when the last topic get error.
                                    messageHandler.startMessageHandler();
                                    newMessageCallBack.finishJob();
                                }
                                break;
                            case API_STATUS_CODE_SUCCESS:
                                JSONArray jsonArray = response.getJSONArray("new_messages");

                                int getMessageCount = jsonArray.length();

                                // The target as it is now, compared with the one read when this
                                // page was requested.
                                long movedTarget = GlobalData.getInstance(account).getGetMessageTopicTargetSeqId(topic);
                                // An empty page whose target moved meanwhile and is still above
                                // sequenceId asks again from the same point instead of finishing
                                // the topic. Example: requested with target 300, a check raises it
                                // to 320 while the page is on its way, sequenceId 250: the page is
                                // asked for again from 250.
                                if (getMessageCount == 0 && movedTarget != target && sequenceId < movedTarget) {
                                    getNewMessage(sequenceId, topic, lastMessage, serverTime);
                                    break;
                                }
                                // An empty page with the target unchanged means the topic is done.
                                if (getMessageCount == 0) {
                                    newMessageCallBack.finishGetTopicMessages(topic);
                                    if (lastMessage) {
                                        newMessageCallBack.finishJob();
                                    }
                                    break;
                                }

                                ArrayList<GetMessageBean> result = new ArrayList<>();

                                for (int i = 0; i < getMessageCount; i++) {

                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    GetMessageBean sendMessageBean = new GetMessageBean();

                                    // Messages whose JSON fails to parse are dropped, but
                                    // getMessageCount below stays the raw count from the response.
                                    boolean isValid = sendMessageBean.parseFromJsonObject(jsonObject);
                                    if (isValid) {
                                        result.add(sendMessageBean);
                                    }
                                }

                                // If the database manager is missing or saving fails, handling
                                // stops here: the handler is not started, the sequence data is not
                                // moved and no finish callback runs for the topic.
                                if (secureCommDBManager == null || !secureCommDBManager.saveMessageInTempTable(result)) {
                                    return;
                                }

                                messageHandler.startMessageHandler();

                                // A page whose every message failed validation has no last index.
                                if (result.isEmpty()) {
                                    newMessageCallBack.finishGetTopicMessages(topic);
                                    if (lastMessage) {
                                        newMessageCallBack.finishJob();
                                    }
                                    break;
                                }

                                // The last valid message is taken as the page's end; its sequence
                                // id and server time become the topic's saved position and the
                                // starting point of the next request.
                                int lastMessageIndex = (result.size() - 1);

                                long lastSequenceId = result.get(lastMessageIndex).getSequenceId();
                                long lastServerTime = result.get(lastMessageIndex).getServerTime();
                                updateLocalTopicSequenceId(topic, lastSequenceId);
                                secureCommDBManager.saveLastSequenceData(topic, lastSequenceId, lastServerTime);

                                // Try to get more message
                                long topicTargetSeqId = GlobalData.getInstance(account).getGetMessageTopicTargetSeqId(topic);
                                // A page holds at most 50 messages here. A full page, or one whose
                                // target moved while it was on its way, whose last sequence id is
                                // still below the topic target triggers another request from that
                                // id. Example: 50 messages ending at 250 with a target of 400 fetch
                                // again from 250. lastMessage is carried along, so only the final
                                // page finishes the job.
                                if ((getMessageCount >= 50 || topicTargetSeqId != target) && lastSequenceId < topicTargetSeqId) {

                                    Log.d(TAG, "start Get Message - restart");
                                    // The page's last sequence id and server time become the next
                                    // start; the nested call reads the target again as its own
                                    // baseline.
                                    getNewMessage(lastSequenceId, topic, lastMessage, lastServerTime);

                                } else {

                                /*
                                 * getMessageCount < 50 and the target unmoved: the topic contain the all message to current
                                 * lastSequenceId>=topicTargetSeqId the topic target get sequence id has been finish
                                 * */
                                    Log.d(TAG, "Get message end " + topic
                                            + " reason 1 " + (getMessageCount < 50)
                                            + " reason 2 " + (lastSequenceId >= topicTargetSeqId));
                                    newMessageCallBack.finishGetTopicMessages(topic);
                                    if (lastMessage) {
                                        newMessageCallBack.finishJob();
                                    }
                                }
                                break;
                            case API_STATUS_CODE_TOKEN_FAIL:
                            case API_STATUS_CODE_NO_SUCH_USER:
                            case API_STATUS_CODE_NOT_LOGIN:
                                newMessageCallBack.doLogout();
                                break;
                            default:
                                // Unknown statuses finish the topic and roll the current sequence
                                // id back; with lastMessage the handler is restarted, but
                                // finishJob is not called.
                                newMessageCallBack.finishGetTopicMessages(topic);
                                newMessageCallBack.rollBackCurrentSequenceId();

                                if (lastMessage) {
                                    // start the handler again when the last topic get not success.
                                    messageHandler.startMessageHandler();
                                }
                                break;

                        }

                    } catch (JSONException e) {
                        Log.d(TAG, "Get Message response json error :" + e);

                        // A malformed response is handled the same way as an unknown status.
                        newMessageCallBack.finishGetTopicMessages(topic);
                        newMessageCallBack.rollBackCurrentSequenceId();
                        if (lastMessage) {
                            messageHandler.startMessageHandler();
                        }

                        e.printStackTrace();
                    }
                });
            }
        };

        // Network errors finish the topic and roll back whatever lastMessage is; the handler is
        // not restarted and finishJob is not called.
        VolleyErrorListener errorListener = new VolleyErrorListener(application) {
            @Override
            public void receiveErrorResponse(VolleyError error) {
                Log.d(TAG, "Get Message receiveErrorResponse");

                newMessageCallBack.finishGetTopicMessages(topic);
                newMessageCallBack.rollBackCurrentSequenceId();
            }

            @Override
            public void noNetworkHandle() {

            }
        };

        String token = PreferenceUtil.getInstance().getToken(account);
        if (token == null || token.equals("")) {
            return;
        }
        AccountManager.getInstance().getMessage(account, sequenceId, token, topic, serverTime,
                listener, errorListener);
    }

    /**
     * Starts a fetch for one topic outside the batch from checkNewMessage. Only a positive local
     * sequence id, stored or the account's current one as fallback, leads to a request. If the
     * topic's target is unset or below that id, it is replaced by the value SyncTimeUtil.getTime()
     * returns. lastMessage is false, so this path never calls finishJob; the server time comes
     * from the topic's saved last sequence data.
     */
    public void checkGetMessage(String topic) {

        long sequenceId = getLocalTopicSequenceId(topic);
        //check sequence is match or not
        if(sequenceId > 0 ){
            long topicTargetSeqId = GlobalData.getInstance(account).getGetMessageTopicTargetSeqId(topic);
            if(topicTargetSeqId ==0 || topicTargetSeqId< sequenceId){
                GlobalData.getInstance(account).addGetMessageTopicTargetSeqId(topic, SyncTimeUtil.getTime());
            }
            //getMessage
            getNewMessage(sequenceId, topic, false, secureCommDBManager.getLastSequenceData(topic).getLastServerTime());
        }
    }

    // Check Group Info Exist
    private boolean checkIsNotExitsGroup(String topic) {
        // Only GroupMessageBox topics are checked. The group id is the second '/'-separated part
        // of the topic; if it does not parse as a long or the lookup throws, the topic counts as
        // an existing group. When the group info is missing from the database, its chatroom data
        // is requested and true is returned.
        MqttMessageUtil.TopicType topicTye = MqttMessageUtil.handleTopic(topic);
        if (topicTye == MqttMessageUtil.TopicType.GroupMessageBox) {
            try {
                long groupIdentity = Long.parseLong(topic.split("/")[1]);
                if (secureCommDBManager.getGroupInfoById(groupIdentity) == null) {
                    retainMessageHandler.getChatroomData(groupIdentity);
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }
        return false;
    }

    // Get Local Topic SequenceId
    private long getLocalTopicSequenceId(String topic) {
        // 0 means no id is stored for the topic, and the account's current sequence id is used
        // instead.
        long localTopicSequenceId = PreferenceUtil.getInstance().getLocalTopicSequenceId(account, topic);
        if (localTopicSequenceId == 0) {
            localTopicSequenceId = PreferenceUtil.getInstance().getCurrentSequenceId(account);
        }
        return localTopicSequenceId;
    }

    //Update Local Topic SequenceId
    private void updateLocalTopicSequenceId(String topic, long sequenceId) {
        PreferenceUtil.getInstance().updateLocalTopicSequenceId(account, topic, sequenceId);
    }

    //Remove Local Topic SequenceId
    private void removeLocalTopic(String topic) {
        PreferenceUtil.getInstance().removeLocalTopic(account, topic);
    }

    /**
     * After a clear, the next getInstance for the account builds a new manager with the callback
     * it is given.
     */
    public static void clearInstanceByAccount(String account) {
        instanceMap.remove(account);
    }

    public static void clearAllInstance() {
        instanceMap.clear();
    }
}
