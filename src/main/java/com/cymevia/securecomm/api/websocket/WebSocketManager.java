/*
 * Keeps one WebSocket connection per account and routes the server's JSON events into the app's
 * messaging code. getInstance caches a manager per account in a static map, and the constructor
 * connects at once, authenticating with the account's stored token, user id, device kind and UUID.
 * Incoming frames with status 1 are dispatched by their event path to registered listeners, the
 * push dispatcher, the MQTT message handler or the group-info fetch. sendTypingMsg writes outbound
 * typing notices, and remove closes the socket and drops the cached manager.
 */
package com.cymevia.securecomm.api.websocket;

import android.util.Base64;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.gcm.DispatchPushMessageModel;
import com.cymevia.securecomm.mqtt.TempMessage;
import com.cymevia.securecomm.mqtt.handler.MessageHandler;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

import tech.gusavila92.websocketclient.WebSocketClient;

public class WebSocketManager {
    private static String TAG = WebSocketManager.class.getName();

    /**
     * Managers keyed by account name, shared by every caller of getInstance; an entry leaves the
     * map only through remove.
     */
    private static HashMap<String, WebSocketManager> instanceMap = new HashMap<>();

    private WebSocketClient webSocketClient;

    /**
     * Receives typing events only; the other events are routed elsewhere.
     */
    private ArrayList<OnWebSocketMessageArriveListener> webSocketListener;

    private static String PROTOCOL = "ws";

    private static String ACTION_GET = "get";

    /**
     * Compared against the "event" field of incoming frames; the typing path is also the outbound
     * path in sendTypingMsg.
     */
    public static String TOPIC_USER_TOPIC = "/user/topic";
    public static String TOPIC_USER_READ = "/user/read";
    public static String TOPIC_ANNOUNCEMENT = "/announcement";
    public static String TOPIC_USER_TYPING = "/user/typing";
    public static String CHATROOM_TYPE0 = "user";
    public static String CHATROOM_TYPE1 = "chatroom";

    private boolean isLive;

    /**
     * A listener already registered is ignored, so it is called at most once per typing event.
     */
    public void addMessageArriveListener(OnWebSocketMessageArriveListener listener) {
        if (!webSocketListener.contains(listener)) {
            webSocketListener.add(listener);
        }
    }

    public void removeMessageArriveListener(OnWebSocketMessageArriveListener listener) {
        if (webSocketListener.contains(listener)) {
            webSocketListener.remove(listener);
        }
    }

    /**
     * Callback for typing frames: key is the frame's event path and payload is its "data" field as
     * a string.
     */
    public interface OnWebSocketMessageArriveListener {
        public void OnMessageArrive(String key, String payload);
    }

    private String account;

    public WebSocketManager(String account) {
        this.account = account;
        webSocketListener = new ArrayList<>();
        createWebSocketClient();
    }

    /**
     * Builds a manager, and so opens a new connection, when the account has no entry or a null
     * one. Two accounts get two independent sockets.
     */
    public static WebSocketManager getInstance(String account) {
        if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
            WebSocketManager webSocketManager = new WebSocketManager(account);
            instanceMap.put(account, webSocketManager);
        }
        return instanceMap.get(account);
    }

    /**
     * The next getInstance for this account builds a fresh connection; exceptions from close are
     * only printed.
     */
    public void remove() {
        if (webSocketClient != null) {
            try {
                webSocketClient.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            webSocketClient = null;
        }
        instanceMap.remove(account);
    }


    /**
     * If the server URI cannot be parsed, the method returns early and webSocketClient stays null.
     */
    private void createWebSocketClient() {
        URI uri;
        try {
            uri = new URI(ServerConstant.SERVER_WEBSOCKET);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        webSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen() {
                Log.d(TAG, "onOpen");
            }

            @Override
            public void onTextReceived(String message) {
                Log.d(TAG, message);

                // Blank frames and the plain acknowledgement "success" are skipped before parsing;
                // anything else must be a JSON object, and frames whose status is not 1 are
                // ignored.
                if (!StringUtil.isBlank(message) && !message.equals("success")) {
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        if (jsonObject.has("status")) {
                            int status = jsonObject.getInt("status");
                            if (status == 1) {
                                String event = jsonObject.getString("event");
                                if (event.equals(TOPIC_USER_TYPING)) {
                                    // Listeners are called on a snapshot, so one that adds or
                                    // removes a listener inside its callback does not alter the
                                    // list being iterated. Example:
                                    // {"status":1,"event":"/user/typing","data":"x"} calls each
                                    // listener with ("/user/typing", "x").
                                    @SuppressWarnings("unchecked")
                                    ArrayList<OnWebSocketMessageArriveListener> arrCopy = (ArrayList<OnWebSocketMessageArriveListener>) webSocketListener.clone();

                                    for (OnWebSocketMessageArriveListener listener : arrCopy) {
                                        listener.OnMessageArrive(jsonObject.getString("event"), jsonObject.getString("data"));
                                    }
                                } else if (event.equals(TOPIC_USER_TOPIC)) {
                                    // The whole raw frame, not just its data, is handed on, tagged
                                    // as coming from the WebSocket.
                                    DispatchPushMessageModel.getInstance().dispatchMessage(message, DispatchPushMessageModel.WEBSOCKET_TYPE);
                                } else if (event.equals(TOPIC_USER_READ)) {
                                    // Read receipts are wrapped as an MQTT message on the given
                                    // topic, so they pass through the same per-account handler as
                                    // messages received over MQTT.
                                    JSONObject dataObject = jsonObject.getJSONObject("data");
                                    MqttMessage mqttMessage = new MqttMessage();
                                    mqttMessage.setPayload(dataObject.getString("payload").getBytes());
                                    TempMessage tempMessage = new TempMessage(dataObject.getString("topic"), mqttMessage);

                                    MessageHandler.getInstance(account).addMessage(tempMessage);
                                } else if(event.equals(TOPIC_ANNOUNCEMENT)){
                                    JSONObject dataObject = jsonObject.getJSONObject("data");
                                    String type = dataObject.getString("type");
                                    long target = dataObject.getLong("target");
                                    // Only chatroom announcements act, refreshing the group whose
                                    // id is in target; other types are dropped.
                                    if(type.equals("chatroom")){
                                        RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(target);
                                    }
                                }
                            }
                        }
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onBinaryReceived(byte[] data) {
                Log.d(TAG, "onBinaryReceived");
            }

            @Override
            public void onPingReceived(byte[] data) {

            }

            @Override
            public void onPongReceived(byte[] data) {
                Log.d(TAG, "onPongReceived");
            }

            @Override
            public void onException(Exception e) {
                e.printStackTrace();
                Log.d(TAG, e.getMessage());
            }

            @Override
            public void onCloseReceived() {
                Log.d(TAG, "onCloseReceived");
            }
        };

        webSocketClient.setConnectTimeout(10000);
        // Trimmed because Base64.DEFAULT ends its output with a newline, which would otherwise
        // land in the header value.
        webSocketClient.addHeader("Authorization", "Bearer " + Base64.encodeToString(PreferenceUtil.getInstance().getToken(account).getBytes(), Base64.DEFAULT).trim());
        webSocketClient.addHeader("user", String.valueOf(PreferenceUtil.getInstance().getAccountId(account)));
        webSocketClient.addHeader("device", Tools.isSubAccount(account)?"adphone":"android");
        webSocketClient.addHeader("uuid", PreferenceUtil.getInstance().getUUID(account));
        // Headers must be set before connect starts the handshake; after a drop the client retries
        // every 30 seconds.
        webSocketClient.enableAutomaticReconnection(30 * 1000);
        webSocketClient.connect();

    }


    private static String ACTION_CREATE = "create";

    private static String ACTION_UPDATE = "update";

    private static String ACTION_DELETE = "delete";


    /**
     * Sends
     * {"body":{"type":type,"target":from},"protocol":"ws","path":"/user/typing","action":"get"}.
     * Nothing is sent when account is null or the JSON cannot be built.
     */
    public void sendTypingMsg(String type, long from) {
        if (account == null)
            return;
        JSONObject sendObject = new JSONObject();
        try {
            JSONObject dataObject = new JSONObject();
            dataObject.put("type", type);
            dataObject.put("target", from);
            sendObject.put("body", dataObject);
            sendObject.put("protocol", PROTOCOL);
            sendObject.put("path", TOPIC_USER_TYPING);
            sendObject.put("action", ACTION_GET);
        } catch (Exception e) {
            Log.i(TAG, "parseToJsonObject json error:" + e);
            return;
        }
        webSocketClient.send(sendObject.toString());
    }
}
