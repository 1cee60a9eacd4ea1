/*
 * Sends chat messages, scheduled messages and read receipts for one account through AccountManager
 * HTTP calls, then applies each server answer to the local database and the MQTT event queue. Text
 * messages go out as a JSON array, singly or in batches of up to ten. Results are matched back by
 * echo: failed or errored messages still inside the five-minute window go to ResendMessageManager,
 * and successful ones get their global id, server time and delivery status written by the delivery
 * handlers. Scheduled messages are created and deleted on the server and mirrored in local
 * schedule tables, while read-state calls fetch or push read times and then enqueue a "read" event
 * or trigger a refresh. Every request is skipped when the stored token is null or empty, and
 * callbacks fire only when a SendMessageCallBack was given to the constructor.
 */
package com.cymevia.securecomm.message;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.VolleyErrorListener;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.FeedbackMessage;
import com.cymevia.securecomm.db.data.FeedbackRecordBean;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.TempMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.switchAccount.SwitchAccountManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance per account name is cached in instanceMap; getInstance builds its instances with a
 * null callback, so only instances made directly with the constructor report results through
 * SendMessageCallBack.
 */
public class SendMessageManager {
    private static String TAG = SendMessageManager.class.getCanonicalName();

    /**
     * Values of the top-level status field in API responses; 2, 3 and 4 all lead to logging the
     * account out in the send paths.
     */
    private static final int API_STATUS_CODE_FAIL = 0;
    private static final int API_STATUS_CODE_SUCCESS = 1;
    private static final int API_STATUS_CODE_NO_SUCH_USER = 2;
    private static final int API_STATUS_CODE_TOKEN_FAIL = 3;
    private static final int API_STATUS_CODE_NOT_LOGIN = 4;
    /**
     * Values of the per-message result field inside a successful response's results array.
     */
    private static final int MESSAGE_RESULT_CODE_FAIL = 0;
    private static final int MESSAGE_RESULT_CODE_SUCCESS = 1;
    /**
     * 5 * 60 * 1000 = 300000 ms. A failed message is requeued only while the current time minus
     * its payload send time is below this: a message sent 299 s ago is requeued, one sent 301 s
     * ago is dropped.
     */
    private static final long TIME_OUT_MILLISECOND = 5 * 60 * 1000;
    /**
     * Keyed by account name; getInstance replaces a missing or null entry, so each account shares
     * one cached instance.
     */
    private static HashMap<String, SendMessageManager> instanceMap = new HashMap<>();
    private SecureCommApplication application;
    private SendMessageCallBack sendMessageCallBack;
    private SecureCommDBManager secureCommDBManager;
    private MqttClientManager mqttClientManager;
    private String account;

    /**
     * Lazily creates and caches the manager for an account; the instance it creates has no
     * callback, so callback-guarded branches are skipped for it.
     */
    public static SendMessageManager getInstance(String account) {
        if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
            SendMessageManager sendMessageManager = new SendMessageManager(null, account);
            instanceMap.put(account, sendMessageManager);
        }
        return instanceMap.get(account);
    }

    public SendMessageManager(SendMessageCallBack sendMessageCallBack, String account) {
        this.account = account;
        // The field already defaults to null, so a null argument simply leaves it unset.
        if (sendMessageCallBack != null) {
            this.sendMessageCallBack = sendMessageCallBack;
        }
        this.application = SecureCommApplication.getInstance();
        // Database and MQTT managers are fetched per account, so every write and event made by
        // this instance lands in this account's store and queue.
        this.secureCommDBManager = SecureCommDBManager.getInstance(account);
        this.mqttClientManager = MqttClientManager.getInstance(account);
    }

    /**
     * Sends one batch taken from the front of waitKeyMessage, which this call mutates. With 23
     * waiting beans one call sends the first ten and leaves 13 for later calls.
     */
    public synchronized void sendTextMessage(int countDDown, final ArrayList<SendMessageBean> waitKeyMessage) {
        Log.d(TAG, "Send Text Message waitKeyMessage:" + waitKeyMessage+" length:"+countDDown);
        // Nothing is sent unless the list holds at least countDDown entries: with countDDown 3 and
        // two waiting beans the call returns at once and the list is untouched.
        if (waitKeyMessage.size() < countDDown) {
            return;
        }
        // Maps each bean's echo to the bean so the per-message results, which carry the echo back,
        // can be matched; a duplicate echo keeps only the later bean in the map, though both are
        // sent.
        final HashMap<String, SendMessageBean> checkList = new HashMap<>();
        JSONArray sendArray = new JSONArray();
        // send at most 10 messages per request
        while (waitKeyMessage.size() > 0) {
            SendMessageBean sendMessageBean = waitKeyMessage.get(0);
            JSONObject sendObj = sendMessageBean.parseToJsonObject();
            sendArray.put(sendObj);
            checkList.put(sendMessageBean.getEcho(), sendMessageBean);
            // The removal runs under the monitor of ResendMessageManager's resend list,
            // serializing it with other code that synchronizes on that same list.
            synchronized (ResendMessageManager.getResendList()) {
                waitKeyMessage.remove(0);
            }
            if (sendArray.length() >= 10)
                break;
        }

        Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Send Message:" + response);
                // Any HTTP answer resets the resend back-off, even one whose status reports
                // failure; in this class only the error listeners increase it.
                ResendMessageManager.resetWaitTime();
                try {
                    int status = response.getInt("status");
                    Log.d(TAG, "Send Message Status:" + status);
                    switch (status) {
                        // Whole-batch failure: every tracked bean is checked against the
                        // five-minute window and requeued one by one.
                        case API_STATUS_CODE_FAIL:
                            Log.d(TAG, "send message fail" + response.toString());
                            for (SendMessageBean sendMessageBean : checkList.values()) {
                                long sendTime = getSendTime(sendMessageBean);
                                // getSendTime returns 0 for beans that are neither DataSendMessage
                                // nor KeySendMessage, so their elapsed time equals the current
                                // epoch millis and they are never requeued.
                                if (System.currentTimeMillis() - sendTime < TIME_OUT_MILLISECOND) {
                                    Log.d(TAG, "Over 5 min");
                                    ResendMessageManager.addToResendList(sendMessageBean, application);
                                }
                            }
                            break;
                        case API_STATUS_CODE_SUCCESS:
                            // Each result object names its message by echo; checkMessageResult
                            // then decides requeue or local update for that one message.
                            JSONArray results = response.getJSONArray("results");
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject resultObj = results.getJSONObject(i);
                                String checkListKey = resultObj.getString("echo");
                                SendMessageBean sendMessageBean = checkList.get(checkListKey);
                                checkMessageResult(resultObj, sendMessageBean);
                            }
                            Log.d(TAG, "Send Message Success.");
                            break;
                        // These three statuses end the session for this account; no bean of the
                        // batch is requeued.
                        case API_STATUS_CODE_NO_SUCH_USER:
                        case API_STATUS_CODE_TOKEN_FAIL:
                        case API_STATUS_CODE_NOT_LOGIN:
                            SwitchAccountManager.doLogout(account);
                            break;
                        default:
                            Log.d(TAG, "Send Message Error Status.");
                            break;
                    }
                } catch (JSONException e) {
                    // A malformed response stops processing at the failing field; results already
                    // handled keep their effects and the remaining beans are neither updated nor
                    // requeued.
                    e.printStackTrace();
                    Log.d(TAG, "Send Message Parse From Json Object Error: " + e + " response:" + response.toString());
                }
            }
        };
        VolleyErrorListener onErrorListener = new VolleyErrorListener(application) {
            @Override
            public void receiveErrorResponse(VolleyError error) {
                Log.d(TAG, "Send Array Message receiveErrorResponse");
                // Transport errors grow the resend back-off and requeue every tracked bean still
                // within the time window.
                ResendMessageManager.increaseWaitTime();
                for (SendMessageBean sendMessageBean : checkList.values()) {
                    long sendTime = getSendTime(sendMessageBean);
                    if (System.currentTimeMillis() - sendTime < TIME_OUT_MILLISECOND) {
                        Log.d(TAG, "Over 5 min");
                        ResendMessageManager.addToResendList(sendMessageBean, application);
                    }
                }
            }

            @Override
            public void noNetworkHandle() {

            }
        };
        // The beans were already removed from waitKeyMessage above, so when there is no token they
        // are neither sent nor put back.
        String token = PreferenceUtil.getInstance().getToken(account);
        if (token != null && !token.equals(""))
            AccountManager.getInstance().sendMessage(account, token, sendArray, onSuccessListener, onErrorListener);
    }

    /**
     * Sends a single bean as a one-element array, so the success path reads only the first result.
     */
    public synchronized void sendTextMessage(final SendMessageBean sendMessageBean) {
        Log.d(TAG, "Send Text Message sendMessageBean:" + sendMessageBean);
        if (sendMessageBean == null)
            return;
        final JSONArray sendArray = new JSONArray();
        if (sendMessageBean instanceof DataSendMessage) {
            sendArray.put(((DataSendMessage) sendMessageBean).parseToJsonObject());
        } else if (sendMessageBean instanceof KeySendMessage) {
            sendArray.put(((KeySendMessage) sendMessageBean).parseToJsonObject());
        } else {
            sendArray.put(sendMessageBean.parseToJsonObject());
        }
        // A taskId of -1 means no task row exists yet; the bean's JSON is stored under type 70 and
        // the returned row id kept on the bean, so passing the same bean again does not store a
        // second row.
        if (sendMessageBean.getType() == 70 && sendMessageBean.getTaskId() == -1) {
            long taskId = SecureCommDBManager.getInstance(account).saveUnfinishedTask(70L, sendMessageBean.parseToJsonObject().toString());
            sendMessageBean.setTaskId(taskId);
        }
        Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Send Message:" + response);
                ResendMessageManager.resetWaitTime();
                try {
                    int status = response.getInt("status");
                    Log.d(TAG, "Send Message Status:" + status);
                    switch (status) {
                        case API_STATUS_CODE_FAIL:
                            long sendTime = getSendTime(sendMessageBean);
                            if (System.currentTimeMillis() - sendTime < TIME_OUT_MILLISECOND) {
                                Log.d(TAG, "Over 5 min");
                                ResendMessageManager.addToResendList(sendMessageBean, application);
                            }
                            break;
                        case API_STATUS_CODE_SUCCESS:
                            // The unfinished task row is removed only on success status; failure
                            // status, transport errors and logout leave it stored.
                            if (sendMessageBean.getTaskId() != -1)
                                SecureCommDBManager.getInstance(account).removeUnfinishedTask(sendMessageBean.getTaskId());
                            JSONArray results = response.getJSONArray("results");
                            JSONObject resultObj = results.getJSONObject(0);
                            checkMessageResult(resultObj, sendMessageBean);
                            Log.d(TAG, "Send Message Success.");
                            break;
                        case API_STATUS_CODE_NO_SUCH_USER:
                        case API_STATUS_CODE_TOKEN_FAIL:
                        case API_STATUS_CODE_NOT_LOGIN:
                            // With no break this falls through, so the error-status line is logged
                            // after the logout call.
                            SwitchAccountManager.doLogout(account);
                        default:
                            Log.d(TAG, "Send Message Error status.");
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Send Message Parse From Json Object Error: " + e + " response:" + response.toString());
                }
            }
        };
        VolleyErrorListener onErrorListener = new VolleyErrorListener(application) {
            @Override
            public void receiveErrorResponse(VolleyError error) {
                Log.d(TAG, "Send Message receiveErrorResponse");
                // Same handling as the batch error listener, applied to the one bean: back-off
                // grows and the bean is requeued if still within the window.
                ResendMessageManager.increaseWaitTime();
                long sendTime = getSendTime(sendMessageBean);
                if (System.currentTimeMillis() - sendTime < TIME_OUT_MILLISECOND) {
                    Log.d(TAG, "Over 5 min");
                    ResendMessageManager.addToResendList(sendMessageBean, application);
                }
            }

            @Override
            public void noNetworkHandle() {

            }
        };
        String token = PreferenceUtil.getInstance().getToken(account);
        if (token != null && !token.equals(""))
            AccountManager.getInstance().sendMessage(account, token, sendArray, onSuccessListener, onErrorListener);
    }

    /**
     * Asks the server to delete a scheduled task and, on success, deletes the local schedule row
     * from the group or one-to-one table chosen by isGroup, then notifies the callback.
     */
    public synchronized void deleteScheduleMessage(final String taskId, final boolean isGroup) {
        Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "deleteScheduleMessage:" + response);
                try {
                    int status = response.getInt("status");
                    Log.d(TAG, "deleteScheduleMessage Status:" + status);
                    switch (status) {
                        case API_STATUS_CODE_SUCCESS:
                        // Status 26 is handled exactly like success, so the local row is removed
                        // and success is reported in both cases.
                        case 26:
                            if (isGroup) {
                                secureCommDBManager.deleteScheduleGroupMessage(taskId);
                            } else {
                                secureCommDBManager.deleteScheduleMessage(taskId);
                            }
                            if (sendMessageCallBack != null) {
                                sendMessageCallBack.deleteScheduleMessageSuccess();
                            }
                            Log.d(TAG, "deleteScheduleMessage Success.");
                            break;
                        default:
                            if (sendMessageCallBack != null) {
                                // The first argument tells failure kinds apart: 1 means the server
                                // answered with the non-success status given as the second
                                // argument, while 0 comes from the error listeners with an HTTP
                                // code or -1.
                                sendMessageCallBack.deleteScheduleMessageFail(API_STATUS_CODE_SUCCESS, status);
                            }
                            break;
                    }
                } catch (JSONException e) {
                    // A response without an integer status reaches the callback neither as success
                    // nor as failure.
                    e.printStackTrace();
                }
            }
        };
        VolleyErrorListener onErrorListener = new VolleyErrorListener(application) {
            @Override
            public void receiveErrorResponse(VolleyError error) {
                Log.d(TAG, "deleteScheduleMessage receiveErrorResponse");
                try {
                    if (sendMessageCallBack != null) {
                        // networkResponse is null when no HTTP response arrived. -1 is passed in
                        // place of an HTTP status in that case.
                        sendMessageCallBack.deleteScheduleMessageFail(API_STATUS_CODE_FAIL, error.networkResponse != null ? error.networkResponse.statusCode : -1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void noNetworkHandle() {
                // With no network the failure is reported with code -1, the same value used for an
                // error that carries no HTTP response.
                Log.d(TAG, "deleteScheduleMessage receiveErrorResponse");
                if (sendMessageCallBack != null) {
                    sendMessageCallBack.deleteScheduleMessageFail(API_STATUS_CODE_FAIL, -1);
                }
            }
        };
        String token = PreferenceUtil.getInstance().getToken(account);
        if (token != null && !token.equals("")) {
            // The delete call is keyed by the stored account id rather than the account name.
            long accountId = PreferenceUtil.getInstance().getAccountId(account);
            AccountManager.getInstance().deleteScheduleMessage(accountId, token, taskId, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Registers a message for delivery at taskTime on the server; topic, payload and type are read
     * from the bean up front for the request, while oriMsg is what gets stored locally once the
     * server returns a task id.
     */
    public synchronized void sendScheduleMessage(final DataSendMessage sendMessageBean, final long taskTime, final String oriMsg) {
        Log.d(TAG, "sendScheduleMessage sendMessageBean:" + sendMessageBean);
        if (sendMessageBean == null) {
            return;
        }
        final String topic = sendMessageBean.getTopic();
        final String payload = sendMessageBean.getPayload();
        final int msgType = sendMessageBean.getType();
        Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "sendScheduleMessage:" + response);
                try {
                    int status = response.getInt("status");
                    Log.d(TAG, "sendScheduleMessage Status:" + status);
                    switch (status) {
                        case API_STATUS_CODE_SUCCESS:
                            // The server-assigned taskId becomes the key of the local schedule
                            // row, the same id deleteScheduleMessage later sends and deletes by.
                            String taskId = response.getString("taskId");
                            handleDeliveryScheduleMessage(topic, oriMsg, taskTime, msgType,taskId,sendMessageBean.isGroup());
                            Log.d(TAG, "sendScheduleMessage Success.");
                            break;
                        default:
                            if (sendMessageCallBack != null) {
                                // Uses the same first-argument convention as the delete path: 1
                                // for a server status failure, 0 from the error listeners.
                                sendMessageCallBack.sendScheduleMessageFail(API_STATUS_CODE_SUCCESS, status);
                            }
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "sendScheduleMessage Parse From Json Object Error: " + e + " response:" + response.toString());
                }
            }
        };
        VolleyErrorListener onErrorListener = new VolleyErrorListener(application) {
            @Override
            public void receiveErrorResponse(VolleyError error) {
                Log.d(TAG, "sendScheduleMessage receiveErrorResponse");
                try {
                    if (sendMessageCallBack != null) {
                        sendMessageCallBack.sendScheduleMessageFail(API_STATUS_CODE_FAIL, error.networkResponse != null ? error.networkResponse.statusCode : -1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void noNetworkHandle() {
                Log.d(TAG, "sendScheduleMessage receiveErrorResponse");
                if (sendMessageCallBack != null) {
                    sendMessageCallBack.sendScheduleMessageFail(API_STATUS_CODE_FAIL, -1);
                }
            }
        };
        String token = PreferenceUtil.getInstance().getToken(account);
        if (token != null && !token.equals("")) {
            long accountId = PreferenceUtil.getInstance().getAccountId(account);
            AccountManager.getInstance().sendScheduleMessage(accountId, token, topic, payload, taskTime, msgType, onSuccessListener, onErrorListener);
        }
    }

    /**
     * Reads the send time stored in the bean's payload; any other bean type gives 0, which always
     * falls outside the requeue window.
     */
    private long getSendTime(SendMessageBean sendMessageBean) {
        long sendTime = 0;
        if (sendMessageBean instanceof DataSendMessage) {
            sendTime = ((DataSendMessage) sendMessageBean).getMessageDataPayload().getSendTime();
        } else if (sendMessageBean instanceof KeySendMessage) {
            sendTime = ((KeySendMessage) sendMessageBean).getKeyMessagePayload().getSendTime();
        }
        return sendTime;
    }

    /**
     * Handles one result object: 0 requeues within the time window, 1 reports success and updates
     * the local record for the listed types, and any other value is only logged.
     */
    private void checkMessageResult(JSONObject resultObj, SendMessageBean sendMessageBean) throws JSONException {

        int result = resultObj.getInt("result");
        Log.d(TAG, "Check Message Result:" + result);
        switch (result) {
            case MESSAGE_RESULT_CODE_FAIL:
                long sendTime = getSendTime(sendMessageBean);
                if (System.currentTimeMillis() - sendTime < TIME_OUT_MILLISECOND) {
                    Log.d(TAG, "Over 5 min");
                    ResendMessageManager.addToResendList(sendMessageBean, application);
                }
                break;
            case MESSAGE_RESULT_CODE_SUCCESS:
                Log.d(TAG, "Send Message Success");
                // sendMessageSuccess fires for every successful message, before and regardless of
                // the local update.
                if (sendMessageCallBack != null) {
                    sendMessageCallBack.sendMessageSuccess();
                }
                int type = sendMessageBean.getType();
                // only these message types have a local record to update
                switch (type) {
                    case 0:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 30:
                    case 33:
                    case 34:
                    case 200:
                    case 700:
                    case 701:
                    case 702:
                    case 906:
                        // The cast expects these types to arrive as DataSendMessage; global_id and
                        // server_time are read with getLong, so a result lacking them throws
                        // JSONException to the caller's catch.
                        updateSentMessage((DataSendMessage) sendMessageBean, resultObj.getLong("global_id"), resultObj.getLong("server_time"));
                    default:
                        break;
                }
                break;
            default:
                Log.d(TAG, "Error result.");
                break;
        }
    }

    /**
     * Routes by the bean's isGroup flag to the group or one-to-one delivery handler.
     */
    private void updateSentMessage(DataSendMessage sendMessageBean, long globalId, long serverTime) {
        if (sendMessageBean.isGroup()) {
            handleDeliveryGroupMessageBox(sendMessageBean, globalId, serverTime);
        } else {
            handleDeliveryMessageBox(sendMessageBean, globalId, serverTime);
        }
    }

    /**
     * The second topic segment names the target: a numeric chat room id for groups, so
     * "chatroom/42/MessageBox" gives 42, or an account name for one-to-one topics.
     */
    private void handleDeliveryScheduleMessage(String topic, String oriMsg, long taskTime, int type,String taskId,boolean isGroup) {
        if(isGroup){
            long chatRoomGroupId = Long.parseLong(topic.split("/")[1]);
            // The creation time comes from SyncTimeUtil.getTime() at the moment the server
            // answers, and taskTime is stored as the delivery time.
            secureCommDBManager.saveScheduleGroupMessage(taskId,chatRoomGroupId, type, oriMsg, SyncTimeUtil.getTime(), taskTime);
        }else{
            String targetAccount = topic.split("/")[1];
            ChatRoom chatRoom = secureCommDBManager.getChatRoomByAccountName(targetAccount);
            // If no chat room exists for the target account, nothing is saved and no success
            // callback fires, although the server task was created.
            if (chatRoom == null)
                return;
            secureCommDBManager.saveScheduleMessage(taskId,chatRoom.getId(), type, oriMsg, SyncTimeUtil.getTime(), taskTime);
        }
        if (sendMessageCallBack != null)
            sendMessageCallBack.sendScheduleMessageSuccess(taskTime);
    }

    /**
     * Applies a server acknowledgement to a stored group message. The outer switch uses the
     * payload's own type; the inner switch uses the stored message's type to choose the new
     * status.
     */
    private void handleDeliveryGroupMessageBox(DataSendMessage sendMessageBean, long globalId, long serverTime) {
        String topic = sendMessageBean.getTopic();
        String payload = sendMessageBean.getMessageDataPayload().toString();
        JsonParser parser = new JsonParser();
        // The payload's toString output is reparsed with Gson, so it must be a JSON object with an
        // integer type and, for the listed types, a long id field.
        JsonObject object = (JsonObject) parser.parse(payload);
        int type = object.get("type").getAsInt();

        switch (type) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 30:
            case 33:
            case 34:
            case 200:
            case 700:
            case 701:
            case 702:
            case 906:
                long messageId = object.get("id").getAsLong();
                GroupChatMessage groupChatMessage = secureCommDBManager.getGroupMessageById(messageId);
                // A message missing locally when the answer arrives is skipped, with no refresh
                // and no callback.
                if (groupChatMessage == null)
                    return;
                // The row and the in-memory copy both receive the ids; the copy is what
                // addFeedbackMessage gets for type 200.
                secureCommDBManager.updateGroupMessageGlobalUdAndServerTimeById(messageId, globalId, serverTime);
                groupChatMessage.setGlobalId(globalId);
                groupChatMessage.setServerTime(serverTime);
                // Stored type to status: 0, 7, 30, 33, 34, 700, 701, 702 and 906 become 1; 2
                // becomes 3; 3 and 8 become 2; 6 becomes 4. Types 2 and 3 are absent from the
                // outer switch, so they match only when the stored type differs from the payload's
                // type. Types 4 and 5 change no status but still refresh and notify.
                switch (groupChatMessage.getMsgType()) {
                    case 0:
                    case 7:
                    case 30:
                    case 33:
                    case 34:
                    case 700:
                    case 701:
                    case 702:
                    case 906:
                        secureCommDBManager.updateGroupMessageStatusById(messageId, 1);
                        break;
                    case 2:
                        secureCommDBManager.updateGroupMessageStatusById(messageId, 3);
                        break;
                    case 3:
                    case 8:
                        secureCommDBManager.updateGroupMessageStatusById(messageId, 2);
                        break;
                    case 6:
                        secureCommDBManager.updateGroupMessageStatusById(messageId, 4);
                        break;
                    // Feedback messages are marked 1, saved as feedback against their target
                    // message and, if valid, queued as an MQTT FeedbackMessage event; the return
                    // skips the refresh and the delivery callback.
                    case 200:
                        secureCommDBManager.updateGroupMessageStatusById(messageId, 1);
                        FeedbackMessage feedbackMessage = addFeedbackMessage(groupChatMessage);
                        if (feedbackMessage != null && feedbackMessage.getIsValid()) {
                            MqttMessage mqttMessage = new MqttMessage();
                            mqttMessage.setPayload(feedbackMessage.getJsonString().getBytes());
                            MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.TopicType.FeedbackMessage, new TempMessage("FeedbackMessage", mqttMessage));
                        }
                        return;
                    default:
                        break;
                }
                // The refresh runs after the status write so it follows the updated row.
                mqttClientManager.triggerRefresh();
                if (sendMessageCallBack != null) {
                    // The bean's type, not the payload's, picks the pin callback for 30 instead of
                    // deliveryComplete.
                    if (sendMessageBean.getType() == 30) {
                        sendMessageCallBack.sendPinMessageSuccess();
                    } else {
                        sendMessageCallBack.deliveryComplete();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies an acknowledgement to a stored one-to-one message with the same type lists as the
     * group handler, but with bot-specific statuses. The target account is the second topic
     * segment, also used for type 92.
     */
    private void handleDeliveryMessageBox(DataSendMessage sendMessageBean, long globalId, long serverTime) {
        String topic = sendMessageBean.getTopic();
        String payload = sendMessageBean.getMessageDataPayload().toString();
        JsonParser parser = new JsonParser();
        JsonObject object = (JsonObject) parser.parse(payload);
        int type = object.get("type").getAsInt();
        String targetAccount = topic.split("/")[1];
        switch (type) {
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 30:
            case 33:
            case 34:
            case 200:
            case 700:
            case 701:
            case 702:
            case 906:
                // messages sent with a "k#" echo have no local record to update
                if (sendMessageBean.getEcho().startsWith("k#")) {
                    return;
                }
                long id = object.get("id").getAsLong();
                ChatMessage chatMessage = secureCommDBManager.getMessageById(id);
                if (chatMessage == null)
                    return;
                // The chat room tells whether the peer is a bot; a missing room skips the whole
                // update, including the global id write.
                ChatRoom chatRoom = secureCommDBManager.getChatRoomByID(chatMessage.getChatRoomId());
                if (chatRoom == null)
                    return;
                secureCommDBManager.updateMessageGlobalIdAndServerTimeById(id, globalId, serverTime);
                chatMessage.setGlobalId(globalId);
                chatMessage.setServerTime(serverTime);
                switch (chatMessage.getMsgType()) {
                    case 0:
                    case 7:
                    case 30:
                    case 33:
                    case 34:
                    case 700:
                    case 701:
                    case 702:
                    case 906:
                        // For bot peers each status is two higher than for people: the first type
                        // group gives 3 instead of 1, 2 gives 5 instead of 3, 3 and 8 give 4
                        // instead of 2, and 6 gives 6 instead of 4. Bot messages flagged
                        // read-to-delete also get their burn time updated at once.
                        if (chatRoom.getOwnContact().isBotAccount()) {
                            secureCommDBManager.updateMessageStatusById(id, 3);
                            if (chatMessage.isReadToDeleteMsg()) {
                                secureCommDBManager.updateBotBurnTime(chatMessage);
                            }
                        } else {
                            secureCommDBManager.updateMessageStatusById(id, 1);
                        }
                        break;
                    case 2:
                        if (chatRoom.getOwnContact().isBotAccount()) {
                            secureCommDBManager.updateMessageStatusById(id, 5);
                            if (chatMessage.isReadToDeleteMsg()) {
                                secureCommDBManager.updateBotBurnTime(chatMessage);
                            }
                        } else {
                            secureCommDBManager.updateMessageStatusById(id, 3);
                        }
                        break;
                    case 3:
                    case 8:
                        if (chatRoom.getOwnContact().isBotAccount()) {
                            secureCommDBManager.updateMessageStatusById(id, 4);
                            if (chatMessage.isReadToDeleteMsg()) {
                                secureCommDBManager.updateBotBurnTime(chatMessage);
                            }
                        } else {
                            secureCommDBManager.updateMessageStatusById(id, 2);
                        }
                        break;
                    case 6:
                        if (chatRoom.getOwnContact().isBotAccount()) {
                            secureCommDBManager.updateMessageStatusById(id, 6);
                            if (chatMessage.isReadToDeleteMsg()) {
                                secureCommDBManager.updateBotBurnTime(chatMessage);
                            }
                        } else {
                            secureCommDBManager.updateMessageStatusById(id, 4);
                        }
                        break;
                    // As in the group handler: status 1, save the feedback, queue the MQTT event
                    // if valid, and return before refresh and callbacks; the bot check does not
                    // apply here.
                    case 200:
                        secureCommDBManager.updateMessageStatusById(id, 1);
                        FeedbackMessage feedbackMessage = addFeedbackMessage(chatMessage);
                        if (feedbackMessage != null && feedbackMessage.getIsValid()) {
                            MqttMessage mqttMessage = new MqttMessage();
                            mqttMessage.setPayload(feedbackMessage.getJsonString().getBytes());
                            MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.TopicType.FeedbackMessage, new TempMessage("FeedbackMessage", mqttMessage));
                        }
                        return;
                    default:
                        break;
                }
                mqttClientManager.triggerRefresh();
                if (sendMessageCallBack != null) {
                    if (sendMessageBean.getType() == 30) {
                        sendMessageCallBack.sendPinMessageSuccess();
                    } else {
                        sendMessageCallBack.deliveryComplete();
                    }
                }
                break;
            default:
                // Type 92 results record the payload's hash_id under the target account in the
                // shared askKeyMap, creating the list on first use and skipping duplicates; other
                // unlisted types are ignored.
                if (type == 92) {
                    ArrayList<Long> hashIds;
                    if (GlobalData.getInstance(account).getAskKeyMap().get(targetAccount) == null) {
                        hashIds = new ArrayList<>();
                        GlobalData.getInstance(account).getAskKeyMap().put(targetAccount, hashIds);
                    } else {
                        hashIds = GlobalData.getInstance(account).getAskKeyMap().get(targetAccount);
                    }
                    if (!hashIds.contains(object.get("hash_id").getAsLong()))
                        hashIds.add(object.get("hash_id").getAsLong());

                }
                break;
        }
    }

    /**
     * Builds a feedback record from the sent message, looks up the message it refers to by
     * feedback global id, and saves both; returns null when the feedback is invalid or the save
     * fails, and callers then queue nothing.
     */
    private FeedbackMessage addFeedbackMessage(ChatMessage chatMessage) {
        FeedbackMessage feedbackMessage = new FeedbackMessage(chatMessage);
        if (!feedbackMessage.getIsValid())
            return null;
        ChatMessage addFeedbackToMessage = secureCommDBManager.getMessageByGlobalId(feedbackMessage.getFeedbackGlobalId(), true);
        FeedbackRecordBean feedbackRecordBean = new FeedbackRecordBean(addFeedbackToMessage.getFeedbackRecord());
        if (!secureCommDBManager.saveFeedbackMessage(feedbackMessage, feedbackRecordBean)) {
            return null;
        }
        return feedbackMessage;
    }

    /**
     * Group counterpart of the method above, reading the target from the group message table.
     */
    private FeedbackMessage addFeedbackMessage(GroupChatMessage groupChatMessage) {
        FeedbackMessage feedbackMessage = new FeedbackMessage(groupChatMessage);
        if (!feedbackMessage.getIsValid())
            return null;
        GroupChatMessage addFeedbackToMessage = secureCommDBManager.getGroupMessageByGlobalId(feedbackMessage.getFeedbackGlobalId(), true);
        FeedbackRecordBean feedbackRecordBean = new FeedbackRecordBean(addFeedbackToMessage.getFeedbackRecord());
        if (!secureCommDBManager.saveFeedbackMessage(feedbackMessage, feedbackRecordBean)) {
            return null;
        }
        return feedbackMessage;
    }

    /**
     * Progress values pass through unchanged; with no callback they are dropped.
     */
    public void setVideoUploadingProgress(long messageId, int progress, boolean isGroup) {
        if (sendMessageCallBack != null) {
            sendMessageCallBack.setVideoUploadingProgress(messageId, progress, isGroup);
        }
    }

    /**
     * Forwards to setFileUploadingProgress, the file counterpart of the video method above, with
     * the same null-callback rule.
     */
    public void setCallBackProgress(long messageId, int progress, boolean isGroup) {
        if (sendMessageCallBack != null) {
            sendMessageCallBack.setFileUploadingProgress(messageId, progress, isGroup);
        }
    }

    /**
     * Delegates with action 0.
     */
    public synchronized void sendReadTime(SetReadBean setReadBean) {
        sendReadTime(setReadBean, 0);
    }

    /**
     * Pushes one read marker to the server. The response status is only logged and errors are not
     * retried, so a failed read update is not sent again from here.
     */
    public synchronized void sendReadTime(SetReadBean setReadBean, int action) {
        if (setReadBean == null)
            return;
        final JSONArray setReadArray = new JSONArray();
        setReadArray.put(setReadBean.parseToJsonObject());

        Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Set Read :" + response);
                try {
                    int status = response.getInt("status");
                    Log.d(TAG, "Set Read Status:" + status);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Set Read Parse From Json Object Error: " + e + " response" + response.toString());
                }
            }
        };
        VolleyErrorListener onErrorListener = new VolleyErrorListener(application) {
            @Override
            public void receiveErrorResponse(VolleyError error) {
                Log.d(TAG, "Set Read receiveErrorResponse");
            }

            @Override
            public void noNetworkHandle() {

            }
        };
        String token = PreferenceUtil.getInstance().getToken(account);
        if (token != null && !token.equals(""))
            AccountManager.getInstance().setRead(account, token, setReadArray, onSuccessListener, onErrorListener, action);

    }

    /**
     * Fetches the peer's read time for the own one-to-one box, whose topic has the form "user/<own
     * account>/MessageBox"; a null peer sends nothing.
     */
    public void getPersonalRead(final String targetAccount) {
        if (targetAccount == null)
            return;
        String desAccount = "user/"+account+"/MessageBox";
        Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(TAG, "Get personal Read :" + response);
                try {
                    int status = response.getInt("status");
                    long serverTime = 0;
                    // A response without server_time leaves serverTime at 0, which is still passed
                    // to both the read and the burn-time updates.
                    if(response.has("server_time"))
                        serverTime = response.getLong("server_time");
                    Log.d(TAG, "Get personal Read Status:" + status);
                    if (status == 1) {
                        secureCommDBManager.updateMessageRead(targetAccount, serverTime);
                        secureCommDBManager.updateBurnTime(account, targetAccount, serverTime);
                        // The "read" event is queued on the account's own MessageBox topic only
                        // after both database writes.
                        MqttMessage mqttMessage = new MqttMessage();
                        mqttMessage.setPayload("read".getBytes());
                        String topic = String.format("user/%s/MessageBox", account);
                        mqttClientManager.addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage(topic, mqttMessage));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "Get personal Read Parse From Json Object Error: " + e + " response:" + response.toString());
                }
            }
        };
        VolleyErrorListener onErrorListener = new VolleyErrorListener(application) {
            @Override
            public void receiveErrorResponse(VolleyError error) {
                Log.d(TAG, "Get Personal Read receiveErrorResponse");
            }

            @Override
            public void noNetworkHandle() {

            }
        };
        String token = PreferenceUtil.getInstance().getToken(account);
        if (token != null && !token.equals(""))
            AccountManager.getInstance().getPersonalRead(account, token, targetAccount,desAccount, onSuccessListener, onErrorListener);
    }

    /**
     * Negative group ids are ignored; 0 and above are queried.
     */
    public void getGroupRead(final long chatRoomGroupId) {
        if (chatRoomGroupId < 0)
            return;
        final String topic = "chatroom/" + chatRoomGroupId + "/MessageBox";
        Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                // The response is processed on a new thread, so the database reads and writes do
                // not run on the listener's thread.
                new Thread(() -> {
                    Log.d(TAG, "Get Group Read :" + response);
                    try {
                        int status = response.getInt("status");
                        // The read array is required: a response without it throws before the
                        // status check, even on failure statuses.
                        JSONArray readArray = response.getJSONArray("read");
                        Log.d(TAG, "Get Group Read Status:" + status);
                        if (status == 1) {
                            HashMap<String, Long> members = secureCommDBManager.getGroupRead(chatRoomGroupId);
                            long lastReadTime = 0;
                            for (int i = 0; i < readArray.length(); i++) {
                                JSONObject readObj = readArray.getJSONObject(i);
                                String readTargetAccount = readObj.getString("user_name");
                                long serverTime = readObj.getLong("server_time");
                                // Entries for the own account are skipped. Each other member is
                                // saved only if unknown or newer than the stored time, and
                                // lastReadTime keeps the largest time seen: for entries 100, 250
                                // and the own 300 it ends at 250.
                                if (!readTargetAccount.equals(account)) {
                                    if (!members.containsKey(readTargetAccount) || members.get(readTargetAccount) < serverTime) {
                                        secureCommDBManager.saveGroupMessageRead(readTargetAccount, chatRoomGroupId, serverTime);
                                    }
                                    if (lastReadTime < serverTime) {
                                        lastReadTime = serverTime;
                                    }
                                }
                            }
                            // Burn time and the read event are issued only if some other member
                            // has a positive read time.
                            if (lastReadTime > 0) {
                                secureCommDBManager.updateGroupBurnTime(chatRoomGroupId, lastReadTime, false);
                                MqttMessage mqttMessage = new MqttMessage();
                                mqttMessage.setPayload("read".getBytes());
                                mqttClientManager.addEventQueue(account, MqttMessageUtil.TopicType.GroupMessageBox, new TempMessage(topic, mqttMessage));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "Get Group Read Parse From Json Object Error: " + e + " response:" + response.toString());
                    }
                }).start();

            }
        };
        VolleyErrorListener onErrorListener = new VolleyErrorListener(application) {
            @Override
            public void receiveErrorResponse(VolleyError error) {
                Log.d(TAG, "Get Group Read receiveErrorResponse");
            }

            @Override
            public void noNetworkHandle() {

            }
        };
        String token = PreferenceUtil.getInstance().getToken(account);
        if (token != null && !token.equals(""))
            AccountManager.getInstance().getChatroomRead(account, token, topic, onSuccessListener, onErrorListener);
    }

    /**
     * Fetches read markers changed since readTime across all boxes and applies them on a new
     * thread.
     */
    public void getSyncRead(long readTime) {
        Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                new Thread(() -> {
                    Log.d(TAG, "SyncRead :" + response);
                    try {
                        int status = response.getInt("status");
                        Log.d(TAG, "SyncRead Status:" + status);
                        if (status == 1) {
                            JSONArray auditArray = response.getJSONArray("reads");
                            boolean updated;
                            long maxReadTime = 0;
                            for (int i = 0; i < auditArray.length(); i++) {
                                updated = false;
                                JSONObject auditObj = auditArray.getJSONObject(i);
                                String topic = auditObj.getString("topic");
                                // This readTime is the entry's server_time and hides the method
                                // argument inside the loop.
                                long readTime = auditObj.getLong("server_time");

                                // maxReadTime tracks the newest entry even if its topic is neither
                                // box type or its update changed nothing.
                                if (maxReadTime < readTime) {
                                    maxReadTime = readTime;
                                }
                                // handleTopic classifies the topic; the second segment is an
                                // account name for MessageBox and a numeric id for
                                // GroupMessageBox.
                                switch (MqttMessageUtil.handleTopic(topic)) {
                                    case MessageBox:
                                        String targetAccount = topic.split("/")[1];
                                        updated = secureCommDBManager.updateSelfMessageRead(targetAccount, readTime, false);
                                        break;
                                    case GroupMessageBox:
                                        long chatRoomGroupId = Long.parseLong(topic.split("/")[1]);
                                        updated = secureCommDBManager.updateSelfGroupMessageRead(chatRoomGroupId, readTime, false);
                                        break;
                                    default:
                                        break;
                                }
                                if (updated) {
                                    // Only topics whose local read state actually changed are
                                    // recorded in syncReadMap with their time.
                                    GlobalData.getInstance(account).getSyncReadMap().put(topic,readTime);
                                }
                            }
                            // The newest time is saved as the last sync read time, and a refresh
                            // is triggered, only when some entry has a positive time; an empty
                            // reads array changes nothing.
                            if (maxReadTime > 0) {
                                PreferenceUtil.getInstance().setLastSyncReadTime(account, maxReadTime);
                                mqttClientManager.triggerRefresh();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d(TAG, "SyncRead Parse From Json Object Error: " + e + " response:" + response.toString());
                    }
                }).start();

            }
        };
        VolleyErrorListener onErrorListener = new VolleyErrorListener(application) {
            @Override
            public void receiveErrorResponse(VolleyError error) {
                Log.d(TAG, "SyncReadreceiveErrorResponse");
            }

            @Override
            public void noNetworkHandle() {

            }
        };
        String token = PreferenceUtil.getInstance().getToken(account);
        if (token != null && !token.equals(""))
            AccountManager.getInstance().syncRead(account, readTime, token, onSuccessListener, onErrorListener);
    }
}
