/*
 * Runs the socket.io signalling side of a call. initSocketIO opens a websocket with the room, user
 * and character in its query, registers listeners and hands the room's call settings to
 * webRtcPresenter. Outgoing offers, answers and candidates are stamped with the offerSerial
 * counter and deviceInfo; incoming ones are checked for the "to" address and for a stale sn, then
 * passed to webRtcPresenter's signal channel listener. Room-state messages latch whether each side
 * has joined, and the callee creates its offer only after accepting and seeing both sides join.
 * hangUp and disconnect work with RtcPhoneManager's call state, and disconnect saves a call record
 * before clearing the view and releasing the presenter.
 */
package com.cymevia.securecomm.rtc.present;

import android.content.Context;

import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.rtc.model.RemoteMsgBean;
import com.cymevia.securecomm.rtc.model.RoomBean;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.rtc.view.WebRtcView;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignalConnectPresenterImpl implements SignalConnectPresenter {
    public interface TriggerRecreateType {
        int Remote = 0;
        int LowBitRate = 1;
        int Delay = 2;
    }

    private static final String TAG = SignalConnectPresenterImpl.class.getName();

    private static final String EVENT_REMOTE_DATA = "remoteRtcData";
    private static final String EVENT_REMOTE_MSG = "remoteMsg";
    private static final String EVENT_TIME_OUT = "timeout";
    private static final String EVENT_REMOTE_PEER_INFO = "remotePeerInfo";
    private static final String EVENT_HANG_UP = "hangup";

    /**
     * Sent as the "msg" field of a recreate request; the receiving listener switches on the
     * numeric "type" and does not read it.
     */
    private static final String REMOTE_PEER_INFO_RECREATE_MSG = "caller low bitrate";

    /**
     * Numeric "type" codes for remotePeerInfo payloads. The senders below write them and
     * remotePeerInfoListener switches on the same values, so both sides must use the same
     * numbering.
     */
    private static final int REMOTE_PEER_INFO_TYPE_RECREATE = 0;
    private static final int REMOTE_PEER_INFO_TYPE_REMOVE_CANDIDATES = 1;
    private static final int REMOTE_PEER_INFO_TYPE_ADD_CANDIDATES = 2;
    private static final int REMOTE_PEER_INFO_TYPE_HELLO_INFO = 3;

    private String account;
    /**
     * Set when a currentRoomType or calleeAcceptCall message shows the call was accepted under a
     * different uuid; hangUp then returns without emitting or calling the hang-up API.
     */
    private boolean acceptByOther = false;
    /**
     * Ensures the callee's join-room path in callStateListener calls createOffer at most once for
     * this presenter.
     */
    private boolean hasCreatedOffer = false;
    /**
     * Both join flags only ever change from false to true; isSocketIOConnected needs both, so
     * queued candidates are flushed only once each side has joined.
     */
    private boolean isCalleeJoinRoom = false;
    private boolean isCallerJoinRoom = false;
    private String selfUid;
    /**
     * Sequence number for the current negotiation. It rises by one for each local offer and is
     * replaced by the sn of an accepted remote offer. Incoming or outgoing messages whose positive
     * sn is below it are dropped as stale.
     */
    private int offerSerial = 0;
    private String fromUid;
    /**
     * Room message and start time joined with "-", used as socketRoom in remote logs and passed to
     * saveCallRecord; disconnect sets it to null.
     */
    private String freeCallKey;
    private boolean isAcceptCall;
    /**
     * True once hangUp runs with any type other than 10; saveCallRecord reads it to tell a local
     * hang-up from one caused by the other side or by disconnect.
     */
    private boolean isActiveHangup;
    private Socket socketIO;
    private RoomBean roomBean;
    private WebRtcView webRtcView;
    private final WebRtcPresenter webRtcPresenter;
    /**
     * Last hangUp type, or 5 and 6 from the timeout event; -1 after disconnect. saveCallRecord
     * switches on it when the call was accepted.
     */
    private int timeOutType;
    private boolean isReconnect;
    /**
     * Counts reconnect_failed events; disconnectListener compares it against 5 and resets it.
     */
    private int reconnectFailed;
    /**
     * Role value passed in as _character; sent in the socket query and in the hang-up API query.
     */
    private int character;
    /**
     * Attached as "device_info" to every JSON body built for an emit; the hangup emit carries only
     * selfUid.
     */
    private JSONObject deviceInfo = null;
    /**
     * Local candidate bodies gathered since the last offer, sent as one batch by
     * checkSendCandidates to keepTo.
     */
    private JSONArray keepCandidates = new JSONArray();
    private String keepTo = "";
    /**
     * Becomes true when a calleeAcceptCall message names a channel; from then on remote rtc data,
     * peer info and call type changes are ignored and no offer is created by the join path.
     */
    private boolean isAgora = false;
    /**
     * Local acceptance flag that gates the join-room offer; unlike isAcceptCall it is not
     * overwritten by remote messages.
     */
    private boolean hasAcceptedCall;
    private final AgoraIoPresenter agoraIoPresenter;
    private Context context;

    /**
     * The call activity serves as both the view and the Context. account is assigned before
     * initDeviceInfo because the device info reads the UUID stored for that account.
     */
    public SignalConnectPresenterImpl(final RtcCallActivity webRtcView, WebRtcPresenter webRtcPresenter, AgoraIoPresenter agoraIoPresenter, String account) {
        this.account = account;
        this.webRtcView = webRtcView;
        this.webRtcPresenter = webRtcPresenter;
        this.agoraIoPresenter = agoraIoPresenter;
        this.context = webRtcView;
        initDeviceInfo();
        hasAcceptedCall = false;

    }

    /**
     * Returns the message's "sn", or 0 when the key is missing or not an int. Every staleness
     * check requires remoteSn > 0, so a 0 here lets the message through.
     */
    private int getRemoteSn(JSONObject jsonDetail) {
        int remoteSn = 0;
        try {
            if (jsonDetail.has("sn")) {
                remoteSn = jsonDetail.getInt("sn");
            }
        } catch (Exception ignored) {
        }
        return remoteSn;
    }

    /**
     * Built once per presenter and shared by reference in every outgoing body. If a put throws,
     * the remaining keys are skipped and the partly filled object is kept.
     */
    private void initDeviceInfo() {
        try {
            deviceInfo = new JSONObject();
            deviceInfo.put("uuid", PreferenceUtil.getInstance().getUUID(account));
            deviceInfo.put("device", "android");
            deviceInfo.put("client_ver", "2.9.11");
            deviceInfo.put("userName", account);
        } catch (Exception ignored) {
        }
    }

    /**
     * Stores the caller/callee ids and role, replaces any open socket, and returns false only when
     * the signalling URI cannot be parsed; in that case no listener is attached and setParams is
     * not called.
     */
    @Override
    public boolean initSocketIO(RoomBean room, String from, String userId, int _character) {
        Log.d(TAG, "room:" + room + " from Uid:" + from);
        selfUid = userId;
        fromUid = from;
        roomBean = room;
        character = _character;
        // For example, a room message "r1" with start time 1700 gives the key "r1-1700".
        freeCallKey = room.getMsg() + "-" + room.getStartTime();
        Log.d(TAG, "socket io:" + socketIO);
        if (socketIO != null && socketIO.connected()) {
            socketIO.disconnect();
        }
        try {
            IO.Options options = new IO.Options();
            // With room "r1", user "u7" and character 1 the query is
            // "roomId=r1&userId=u7&character=1", which the server uses to place the socket in the
            // room.
            String query = "roomId=" + room.getMsg() + "&userId=" + userId + "&character=" + _character;
            options.query = query;
            // Websocket only, with up to 10 reconnection attempts spaced 1500 ms apart and a 10000
            // ms connection timeout; running out of attempts raises reconnect_failed.
            options.transports = new String[]{"websocket"};
            options.reconnection = true;
            options.reconnectionAttempts = 10;
            options.reconnectionDelay = 1500;
            options.timeout = 10000;


            socketIO = IO.socket(ServerConstant.SIGNALING_ADDRESS, options);
        } catch (URISyntaxException e) {
            Log.d(TAG, "init socketIO error:" + e);
            e.printStackTrace();
            return false;
        }

        // Listeners are attached before connect() so the connect event and early room messages
        // reach them.
        socketIO.on("connect", connectListener);
        socketIO.on("connect_error", connectErrorListener);
        socketIO.on("disconnect", disconnectListener);
        socketIO.on("reconnect", reconnectListener);
        socketIO.on("reconnect_failed", reconnectFailedListener);
        socketIO.on("error", errorListener);
        socketIO.on(EVENT_REMOTE_DATA, messageListener);
        socketIO.on(EVENT_REMOTE_MSG, callStateListener);
        socketIO.on(EVENT_REMOTE_PEER_INFO, remotePeerInfoListener);
        socketIO.on(EVENT_HANG_UP, hangupListener);
        socketIO.on(EVENT_TIME_OUT, timeoutListener);

        socketIO.connect();

        Log.d(TAG, "socket io:" + socketIO);
        // Passes role, peer id, ICE servers, whether the call type is exactly "video", and the
        // force-relay setting to the WebRTC side after the connect request is issued.
        webRtcPresenter.setParams(
                room.isCallee(),
                from,
                room.getPeerConnectionIceServers(),
                room.getCallType().equals("video"), room.getIsForceRelay());

        return true;
    }

    /**
     * Asks the peer to recreate its offer; the receiver calls reCreateOffer(0) without checking
     * "to" or sn. The current offerSerial is sent unchanged.
     */
    @Override
    public void sendRecreateOffer() {
        JSONObject body = new JSONObject();
        try {
            // The view's recreate countdown starts first, so it runs even if building the body
            // fails or no socket exists; a later answer in messageListener stops it.
            webRtcView.startRecreateCountDown();
            body.put("type", REMOTE_PEER_INFO_TYPE_RECREATE);
            body.put("caller", fromUid);
            body.put("msg", REMOTE_PEER_INFO_RECREATE_MSG);
            body.put("sn", offerSerial);
            body.put("device_info", this.deviceInfo);
            Log.d(TAG, "sendRecreateOffer Json message: " + body);
            if (socketIO != null)
                socketIO.emit(EVENT_REMOTE_PEER_INFO, body);
        } catch (JSONException e) {
            Log.d(TAG, "sendRecreateOffer body json error:" + e);
            e.printStackTrace();
        }
    }

    @Override
    public void sendRemoveCandidates(String to, JSONArray candidates) {
        JSONObject body = new JSONObject();
        try {
            body.put("type", REMOTE_PEER_INFO_TYPE_REMOVE_CANDIDATES);
            body.put("to", to);
            body.put("candidates", candidates);
            body.put("sn", offerSerial);
            body.put("device_info", this.deviceInfo);
            Log.d(TAG, "sendRemoveCandidates Json message: " + body);
            if (socketIO != null)
                socketIO.emit(EVENT_REMOTE_PEER_INFO, body);
        } catch (JSONException e) {
            Log.d(TAG, "sendRemoveCandidates body json error:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Sent from connectListener on every connect, including reconnects; the receiving side only
     * logs it.
     */
    private void sendHelloInfoMsg() {
        JSONObject body = new JSONObject();
        try {
            body.put("type", REMOTE_PEER_INFO_TYPE_HELLO_INFO);
            body.put("device_info", this.deviceInfo);
            Log.d(TAG, "sendHelloInfoMsg Json message: " + body);
            if (socketIO != null) {
                socketIO.emit(EVENT_REMOTE_PEER_INFO, body);
            }
        } catch (JSONException e) {
            Log.d(TAG, "sendHelloInfoMsg body json error:" + e);
            e.printStackTrace();
        }
    }

    @Override
    public void sendMessage(String to, String type, HashMap values, int remoteSn) {
        JSONObject body = new JSONObject();
        String message_type = "sdp";
        try {
            body.put("to", to);
            body.put("sender", selfUid);
            body.put("type", type);

            switch (type) {
                case "offer":
                    message_type = "sdp";
                    webRtcView.startRecreateCountDown();

                    body.put("sdp", values.get("sdp"));
                    // webview 尚未 ready 時可能沒有 isForceRelay, 需先檢查
                    if (values.containsKey("isForceRelay")) {
                        body.put("isForceRelay", values.get("isForceRelay").equals("true"));
                    }
                    // The counter rises before it is written, so the first offer carries sn 1 and
                    // the next one sn 2; answers and candidates then reuse that value.
                    offerSerial++;
                    body.put("sn", offerSerial);
                    // A new offer starts a fresh candidate batch, so candidates gathered for an
                    // earlier offer are not flushed with the new one.
                    keepCandidates = new JSONArray();
                    break;
                case "answer":
                    message_type = "sdp";
                    // Drops an answer for an older negotiation: remoteSn 2 with offerSerial 3
                    // returns without emitting, while remoteSn 0 (unknown) or 3 is sent.
                    if (remoteSn > 0 && remoteSn < offerSerial) {
                        Log.d(TAG, "return by sn < local: " + remoteSn + " , " + offerSerial + " , msg = " + offerSerial);
                        return;
                    }
                    body.put("sdp", values.get("sdp"));
                    body.put("sn", offerSerial);
                    break;
                case "candidate":
                    message_type = "candidate";
                    body.put("candidate", values.get("candidate"));
                    body.put("sdpMLineIndex", values.get("sdpMLineIndex"));
                    body.put("sdpMid", values.get("sdpMid"));
                    body.put("sn", offerSerial);
                    // The same body object is both emitted and kept, so the device_info put below
                    // also ends up in the batched copy.
                    keepCandidates.put(body);
                    keepTo = to;
                    break;
                default:
                    message_type = "type_error";
                    break;
            }
            body.put("device_info", this.deviceInfo);
            Log.d(TAG, "Json message: " + body);
            if (socketIO != null)
                socketIO.emit(message_type, body);
        } catch (JSONException e) {
            Log.d(TAG, "sendMessage body json error:" + e);
            e.printStackTrace();
        }
    }

    @Override
    public void sendAccept(boolean isRemindMode) {
        isAcceptCall = true;
        if (isRemindMode) {
            Log.d(TAG, "socket io send calleeAcceptCall");
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "calleeAcceptCall");
                jsonObject.put("uuid", PreferenceUtil.getInstance().getUUID(account));
                jsonObject.put("device_info", this.deviceInfo);
                // 1 when the room's call type is "audio", otherwise 0.
                jsonObject.put("isAgora", roomBean.getCallType().equals("audio") ? 1 : 0);
            } catch (JSONException e) {
                Log.d(TAG, "sendAccept body json error:" + e);
                e.printStackTrace();
            }

            // When connected, the view is not told here and hasAcceptedCall stays unchanged;
            // callStateListener calls calleeAcceptCall when a calleeAcceptCall message with the
            // accepted flag arrives.
            if (socketIO != null && socketIO.connected()) {
                socketIO.emit("msg", jsonObject);
            } else {
                // socketIO 尚未連線時仍直接進入通話畫面
                hasAcceptedCall = true;
                if (webRtcView != null) {
                    webRtcView.calleeAcceptCall();
                }
            }
        } else {
            // Setting hasAcceptedCall lets the join-room check in callStateListener create the
            // offer once both sides are in the room.
            hasAcceptedCall = true;
            if (webRtcView != null) {
                webRtcView.calleeAcceptCall();
            }
        }
    }

    @Override
    public void changeCallType(String callType) {
        Log.d(TAG, "socket io send change call type:" + callType);
        roomBean.setCallType(callType);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", "changeCallType");
            JSONObject dataObject = new JSONObject();
            dataObject.put("callType", callType);
            jsonObject.put("data", dataObject);
            jsonObject.put("device_info", this.deviceInfo);
        } catch (JSONException e) {
            Log.d(TAG, "changeCallType body json error:" + e);
            e.printStackTrace();
        }

        if (socketIO != null) {
            socketIO.emit("msg", jsonObject);
        }
    }

    @Override
    public void hangUp(final int type) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("socketEvent", "hangUp");
            jsonObject.put("socketRoom", this.freeCallKey);
            jsonObject.put("hangUpStatus", type);
            if (this.webRtcView != null) {
                this.webRtcView.sendRemoteLog(jsonObject, false);
            }
        } catch (Exception e) {
            Log.d(TAG, "hangUp body json error:" + e);
            e.printStackTrace();
        }
        timeOutType = type;
        // 10: 由 disconnect() 觸發, 不算主動掛斷
        if (type != 10) {
            isActiveHangup = true;
        }

        // Types 3 and 4 only mark the report log and move RtcPhoneManager to the timeout state;
        // nothing is emitted and acceptByOther is not consulted.
        if (timeOutType == 3 || timeOutType == 4) {
            if (webRtcView != null) {
                webRtcView.setSendReportLog();
            }
            RtcPhoneManager.timeOutState("timeOutType:" + timeOutType);
        } else {
            Log.d(TAG, "socket io send hangup type:" + type);
            // The call was taken on another device, so this side leaves without signalling a
            // hang-up.
            if (acceptByOther) {
                return;
            }
            if (socketIO != null && socketIO.connected()) {
                // The hangup event carries only this user's id as its payload.
                socketIO.emit(EVENT_HANG_UP, selfUid);
            } else {
                // socketIO 未連線時改用 hangUp API 清除通話狀態
                doHangup();
                if (webRtcView != null) {
                    webRtcView.showNetworkHangUpAlert();
                }
            }
        }
    }

    /**
     * Hang-up through AccountManager for when the socket is down. With room "r1", user "u7" and
     * character 0 the query is "?roomId=r1&userId=u7&character=0". Success and failure callbacks
     * are both ignored.
     */
    private void doHangup() {
        if (account == null || roomBean == null) {
            return;
        }
        String query = "?roomId=" + roomBean.getMsg() +
                "&userId=" + selfUid +
                "&character=" + character;
        AccountManager.getInstance().doHangup(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
            }

            @Override
            public void onRequestFail(Exception exception) {
            }
        }, account, PreferenceUtil.getInstance().getToken(account), query);
    }

    @Override
    public void disconnect() {
        // Only when the call has not already ended, timed out or been hung up locally is
        // hangUp(10) sent, which leaves isActiveHangup false.
        if (!isActiveHangup && RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEndTimeout &&
                RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEnd) {
            hangUp(10);
        }

        if (socketIO != null) {
            socketIO.disconnect();
            // off() removes every listener, so events that arrive late cannot reach the view that
            // is nulled below.
            socketIO.off();
            socketIO = null;
        }
        if (roomBean != null) {
            saveCallRecord();
        }
        // Resetting these means a later initSocketIO starts without an earlier accept, hang-up or
        // timeout; the join flags, offerSerial and acceptByOther are left as they are.
        isAcceptCall = false;
        isActiveHangup = false;
        timeOutType = -1;
        freeCallKey = null;
        webRtcView = null;

        webRtcPresenter.release();
    }

    @Override
    public boolean isSocketIOConnected() {
        return socketIO != null && socketIO.connected() && this.isCalleeJoinRoom && this.isCallerJoinRoom;
    }

    @Override
    public void checkSendCandidates() {
        if (!this.isSocketIOConnected()) return;
        if (this.keepCandidates.length() > 0) {
            JSONObject body = new JSONObject();
            try {
                body.put("type", REMOTE_PEER_INFO_TYPE_ADD_CANDIDATES);
                body.put("to", this.keepTo);
                body.put("candidates", this.keepCandidates);
                body.put("sn", offerSerial);
                body.put("device_info", this.deviceInfo);
                Log.d(TAG, "sendAddCandidates Json message: " + body);
                if (socketIO != null)
                    socketIO.emit(EVENT_REMOTE_PEER_INFO, body);
            } catch (JSONException e) {
                Log.d(TAG, "sendAddCandidates body json error:" + e);
                e.printStackTrace();
            }
            // The batch is cleared after the emit attempt even when the body could not be built or
            // no socket was present.
            this.keepCandidates = new JSONArray();
        }
    }

    /**
     * Picks a record code from the role, whether the call was accepted, whether it was hung up
     * locally and timeOutType. For example, an unanswered callee that hangs up saves 0, and one
     * that does not saves 2.
     */
    private void saveCallRecord() {
        if (webRtcView == null) {
            return;
        }
        if (webRtcView.isCallee() && !isAcceptCall) {
            if (isActiveHangup) {
                webRtcView.saveCallRecord(0, freeCallKey);
            } else {
                webRtcView.saveCallRecord(2, freeCallKey);
            }
        } else if (!webRtcView.isCallee() && !isAcceptCall) {
            if (!isActiveHangup && timeOutType != 10) {
                webRtcView.saveCallRecord(1, freeCallKey);
            } else {
                webRtcView.saveCallRecord(0, freeCallKey);
            }
        } else {
            Log.d(TAG, "timeOutType: " + timeOutType);
            switch (timeOutType) {
                case 1:
                    Log.d(TAG, "OUT_GOING_INIT_TIME_OUT");
                    webRtcView.saveCallRecord(3, freeCallKey);
                    break;
                case 2:
                    Log.d(TAG, "OUT_GOING_RINGING_TIME_OUT");
                    if (webRtcView.isCallee()) {
                        webRtcView.saveCallRecord(2, freeCallKey);
                    } else {
                        webRtcView.saveCallRecord(3, freeCallKey);
                    }
                    break;
                case 3:
                    Log.d(TAG, "CONNECTING_TIME_OUT");
                    if (webRtcView.isCallee()) {
                        webRtcView.saveCallRecord(2, freeCallKey);
                    } else {
                        webRtcView.saveCallRecord(3, freeCallKey);
                    }
                    break;
                // With timeOutType 5 an accepted call saves code 3 here and then runs the case 6
                // branch, so two records are saved.
                case 5:
                    Log.d(TAG, "NO_ONE_JOIN");
                    webRtcView.saveCallRecord(3, freeCallKey);
                    // 不 break: 接著執行 PARTICIPANT_DISCONNECT 的紀錄
                case 6:
                    Log.d(TAG, "PARTICIPANT_DISCONNECT");
                    if (webRtcView.isCallee() && !isAcceptCall) {
                        webRtcView.saveCallRecord(2, freeCallKey);
                    } else if (!webRtcView.isCallee() && !isAcceptCall) {
                        webRtcView.saveCallRecord(3, freeCallKey);
                    } else {
                        webRtcView.saveCallRecord(4, freeCallKey);
                    }
                    break;
                default:
                    webRtcView.saveCallRecord(4, freeCallKey);
                    break;
            }
        }
    }

    /**
     * On every connect or reconnect the callee's view is told the connection is done, based on
     * roomBean.isCallee(), and a hello message is emitted.
     */
    private Emitter.Listener connectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG, "socket io receive connect");
            JSONObject jsonObject = new JSONObject();
            try {
                if (webRtcView != null) {
                    jsonObject.put("socketEvent", "connect");
                    jsonObject.put("socketRoom", SignalConnectPresenterImpl.this.freeCallKey);
                    webRtcView.sendRemoteLog(jsonObject, false);
                }
            } catch (JSONException e) {
                Log.d(TAG, "connectListener response body json error:" + e);
                e.printStackTrace();
            }
            if (webRtcView != null) {
                if (roomBean.isCallee()) {
                    webRtcView.connectionDone();
                }
            }
            sendHelloInfoMsg();
        }
    };

    /**
     * isReconnect is cleared. After more than five reconnect_failed events, the first disconnect
     * that follows times the call out and resets the count; for example, the sixth failure makes
     * the next disconnect trigger timeOutState.
     */
    private Emitter.Listener disconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG, "socket io receive disconnect");
            JSONObject jsonObject = new JSONObject();
            try {
                if (webRtcView != null) {
                    jsonObject.put("socketEvent", "disconnect");
                    jsonObject.put("socketRoom", SignalConnectPresenterImpl.this.freeCallKey);
                    webRtcView.sendRemoteLog(jsonObject, false);
                }
            } catch (JSONException e) {
                Log.d(TAG, "disconnectListener response body json error:" + e);
                e.printStackTrace();
            }
            isReconnect = false;
            if (SignalConnectPresenterImpl.this.reconnectFailed > 5) {
                RtcPhoneManager.timeOutState("disconnect retry 5 times");
                SignalConnectPresenterImpl.this.reconnectFailed = 0;
            }
        }
    };

    /**
     * Tells the WebRTC presenter first, then logs the reconnect remotely when a view is still
     * attached.
     */
    private Emitter.Listener reconnectListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG, "socket io receive reconnect");
            webRtcPresenter.addReconnectSocketIO();
            JSONObject jsonObject = new JSONObject();
            try {
                if (webRtcView != null) {
                    jsonObject.put("socketEvent", "reconnect");
                    jsonObject.put("socketRoom", SignalConnectPresenterImpl.this.freeCallKey);
                    webRtcView.sendRemoteLog(jsonObject, false);
                }
            } catch (JSONException e) {
                Log.d(TAG, "reconnectListener response body json error:" + e);
                e.printStackTrace();
            }
        }
    };

    /**
     * Only counts failures; the decision to time out is taken in disconnectListener.
     */
    private Emitter.Listener reconnectFailedListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG, "socket io receive reconnect_failed");
            JSONObject jsonObject = new JSONObject();
            try {
                if (webRtcView != null) {
                    jsonObject.put("socketEvent", "reconnect_failed");
                    jsonObject.put("socketRoom", SignalConnectPresenterImpl.this.freeCallKey);
                    webRtcView.sendRemoteLog(jsonObject, false);
                }
            } catch (JSONException e) {
                Log.d(TAG, "reconnectFailedListener response body json error:" + e);
                e.printStackTrace();
            }
            SignalConnectPresenterImpl.this.reconnectFailed = SignalConnectPresenterImpl.this.reconnectFailed + 1;
        }
    };

    /**
     * Each connection error starts the view's network countdown when a view is attached.
     */
    private Emitter.Listener connectErrorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG, "socket io receive connect_error");
            JSONObject jsonObject = new JSONObject();
            try {
                if (webRtcView != null) {
                    jsonObject.put("socketEvent", "connect_error");
                    jsonObject.put("socketRoom", SignalConnectPresenterImpl.this.freeCallKey);
                    webRtcView.sendRemoteLog(jsonObject, false);
                }
            } catch (JSONException e) {
                Log.d(TAG, "connectErrorListener response body json error:" + e);
                e.printStackTrace();
            }
            if (SignalConnectPresenterImpl.this.webRtcView != null) {
                webRtcView.startNetworkCountDown();
            }
        }
    };

    /**
     * Only reports the error to the remote log; the connection state is not changed here.
     */
    private Emitter.Listener errorListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG, "socket io receive error");
            JSONObject jsonObject = new JSONObject();
            try {
                if (webRtcView != null) {
                    jsonObject.put("socketEvent", "error");
                    jsonObject.put("socketRoom", SignalConnectPresenterImpl.this.freeCallKey);
                    webRtcView.sendRemoteLog(jsonObject, false);
                }
            } catch (JSONException e) {
                Log.d(TAG, "errorListener response body json error:" + e);
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles remote SDP and candidates. Messages are dropped when isAgora is set, when "to" names
     * another account, when both "sdp" and "candidate" are null, or when a positive sn is below
     * offerSerial. An unknown type is ignored.
     */
    private Emitter.Listener messageListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject jsonDetail = (JSONObject) args[0];
            int remoteSn;
            Log.d(TAG, "socket io receive remoteRtcData: " + jsonDetail);
            if (isAgora) {
                Log.d(TAG, "return by isAgora : socket io receive remoteRtcData: " + jsonDetail);
                return;
            }
            try {
                // A message without "to" is treated as addressed to this account.
                if (jsonDetail.has("to") && !jsonDetail.getString("to").equals(account)) {
                    return; //對方不是給我的訊息
                }
                if (!jsonDetail.isNull("sdp") || !jsonDetail.isNull("candidate")) {
                    String type = jsonDetail.getString("type");
                    remoteSn = getRemoteSn(jsonDetail);

                    switch (type) {
                        case "offer":
                            if (remoteSn > 0 && remoteSn < offerSerial) {
                                Log.d(TAG, "return by sn < local: " + remoteSn + " , " + offerSerial + " , msg = " + jsonDetail);
                                return;
                            } else {
                                // An accepted offer sets offerSerial to its sn: local 3 and remote
                                // 5 gives 5, and a remote offer without sn sets it to 0, so later
                                // messages are no longer filtered until a new offer raises it.
                                offerSerial = remoteSn;
                            }
                            // The offer handler's return value becomes the callee role, which is
                            // copied to the view so saveCallRecord and the room checks use the
                            // updated role.
                            roomBean.setCallee(webRtcPresenter.getSignalChannelListener().onReceiveOffer(jsonDetail, offerSerial));
                            if (webRtcView != null) {
                                webRtcView.setIsCallee(roomBean.isCallee());
                            }
                            break;
                        case "answer":
                            if (remoteSn > 0 && remoteSn < offerSerial) {
                                Log.d(TAG, "return by sn < local: " + remoteSn + " , " + offerSerial + " , msg = " + jsonDetail);
                                return;
                            } else {
                                webRtcView.stopRecreateCountDown();
                                webRtcPresenter.getSignalChannelListener().onReceiveAnswer(jsonDetail);
                            }
                            break;
                        case "candidate":
                            if (remoteSn > 0 && remoteSn < offerSerial) {
                                Log.d(TAG, "return by sn < local: " + remoteSn + " , " + offerSerial + " , msg = " + jsonDetail);
                                return;
                            } else {
                                webRtcPresenter.getSignalChannelListener().onReceiveCandidate(jsonDetail);
                            }
                            break;
                    }
                }
            } catch (JSONException e) {
                Log.d(TAG, "messageListener response body json error:" + e);
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles room-state messages. A missing "data" object throws and is caught below. The join
     * flags and the callee offer check run for every typed message, and the type-specific branches
     * run only when the code is 0.
     */
    private Emitter.Listener callStateListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject jsonObject = (JSONObject) args[0];
            Log.d(TAG, "socket io receive remoteMsg: " + jsonObject);
            try {
                if (!jsonObject.isNull("type")) {
                    String type = jsonObject.getString("type");
                    JSONObject data = jsonObject.getJSONObject("data");
                    RemoteMsgBean remoteMsg = new RemoteMsgBean();
                    remoteMsg.parseFromJsonObject(data);

                    if (!isCalleeJoinRoom && remoteMsg.isCalleeJoinRoom()) {
                        isCalleeJoinRoom = true;
                    }
                    if (!isCallerJoinRoom && remoteMsg.isCallerJoinRoom()) {
                        isCallerJoinRoom = true;
                    }

                    // callee 已接聽且雙方都進房後才建立 offer
                    if (SignalConnectPresenterImpl.this.webRtcView != null &&
                            roomBean.isCallee() &&
                            hasAcceptedCall &&
                            !hasCreatedOffer &&
                            remoteMsg.isCalleeJoinRoom() &&
                            remoteMsg.isCallerJoinRoom() &&
                            !isAgora) {
                        Log.d(TAG, "createOffer by joinRoom");
                        hasCreatedOffer = true;
                        webRtcPresenter.createOffer();
                        // After creating the offer the callee announces acceptance; if the socket
                        // is not connected at that point, sendAccept calls calleeAcceptCall on the
                        // view directly.
                        sendAccept(true);
                    }

                    if (remoteMsg.getCode() == 0) {
                        switch (type) {
                            case "currentRoomType":
                                if (webRtcView == null) {
                                    return;
                                }

                                // A non-empty uuid that differs from this device's uuid means
                                // another device of the account took the call, so this side marks
                                // acceptByOther and ends the call state.
                                if (webRtcView.isCallee() && data.has("uuid") && !data.getString("uuid").isEmpty()
                                        && !data.getString("uuid").equals(PreferenceUtil.getInstance().getUUID(account))) {
                                    acceptByOther = true;
                                    RtcPhoneManager.hangUpState();
                                    return;
                                }

                                // Once SDP negotiation or media has started, further
                                // currentRoomType messages are ignored.
                                if (RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateSDPConnecting || RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateStreamRunning) {
                                    return;
                                }

                                if (isAgora) {
                                    Log.d(TAG, "return by isAgora : socket io receive remotePeerInfo: " + jsonObject);
                                    return;
                                }

                                // On the caller side, seeing both parties in the room advances the
                                // call state, and a non-empty callTurn list picks a new ICE server
                                // for the WebRTC presenter.
                                if (remoteMsg.isCallerJoinRoom() && remoteMsg.isCalleeJoinRoom() && !roomBean.isCallee()) {
                                    RtcPhoneManager.receiveCalleeJoinRoom();
                                    if (remoteMsg.getCallTurn().size() > 0) {
                                        webRtcPresenter.updateIceServer(roomBean.chooseIceServer(remoteMsg.getCallTurn()));
                                    }
                                }
                                break;
                            case "calleeAcceptCall":
                                if (webRtcView.isCallee() && data.has("uuid") && !data.getString("uuid").isEmpty()
                                        && !data.getString("uuid").equals(PreferenceUtil.getInstance().getUUID(account))) {
                                    acceptByOther = true;
                                    RtcPhoneManager.hangUpState();
                                    return;
                                }

                                // The remote flag overwrites isAcceptCall, including any true
                                // value set by sendAccept.
                                isAcceptCall = remoteMsg.isCalleeAcceptCall();
                                Log.d(TAG, "WebRtcView:" + webRtcView);
                                if (isAcceptCall) {
                                    if (SignalConnectPresenterImpl.this.webRtcView != null) {
                                        String channelName = "";
                                        if (data.has("channelName")) {
                                            channelName = data.getString("channelName");
                                        }
                                        // The view is told the call was accepted either way. A
                                        // non-empty channelName also sets isAgora and joins that
                                        // channel, so WebRTC signalling is ignored from then on.
                                        if (channelName.isEmpty()) {
                                            webRtcView.calleeAcceptCall();
                                        } else {
                                            webRtcView.calleeAcceptCall();
                                            isAgora = true;
                                            webRtcView.joinAgoraChannel(channelName);
                                        }
                                    }
                                }
                                break;
                            case "changeCallType":
                                Log.d(TAG, "changeCallType "
                                        + " local calltype:" + roomBean.getCallType()
                                        + " remote calltype:" + remoteMsg.getCallType());
                                if (isAgora) {
                                    Log.d(TAG, "return by isAgora : socket io receive changeCallType");
                                    return;
                                }
                                // Nothing happens when both types match. Going from "audio" the
                                // new type is stored and the camera agreement is shown. Going from
                                // "video" the type is stored, the agreement is closed and the view
                                // switches without it. Other local types are left unchanged.
                                if (!roomBean.getCallType().equals(remoteMsg.getCallType())) {
                                    switch (roomBean.getCallType()) {
                                        case "audio":
                                            roomBean.setCallType(remoteMsg.getCallType());
                                            if (webRtcView != null) {
                                                webRtcView.showTurnOnCameraAgreement(remoteMsg);
                                            }
                                            break;
                                        case "video":
                                            roomBean.setCallType(remoteMsg.getCallType());
                                            if (webRtcView != null) {
                                                webRtcView.closeTurnOnCameraAgreement();
                                                webRtcView.changeCallType(roomBean.getCallType(), false);
                                            }
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "callStateListener response body json error:" + e);
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener remotePeerInfoListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Handles numeric peer-info messages. Recreate requests are obeyed without the "to" or
            // sn checks, hello messages are only logged, and unknown types are ignored.
            JSONObject jsonObject = (JSONObject) args[0];
            int remoteSn;
            Log.d(TAG, "socket io receive remotePeerInfo: " + jsonObject);
            if (isAgora) {
                Log.d(TAG, "return by isAgora : socket io receive remotePeerInfo: " + jsonObject);
                return;
            }
            try {
                if (!jsonObject.isNull("type")) {
                    int events = jsonObject.getInt("type");
                    switch (events) {
                        case REMOTE_PEER_INFO_TYPE_RECREATE:
                            Log.d(TAG, "remotePeerInfoListener trigger reCreateOffer");
                            webRtcPresenter.reCreateOffer(0);
                            break;
                        case REMOTE_PEER_INFO_TYPE_HELLO_INFO:
                            Log.d(TAG, "remotePeerInfoListener receive helloInfoMsg: " + jsonObject);
                            break;
                        case REMOTE_PEER_INFO_TYPE_REMOVE_CANDIDATES:
                            // Dropped when addressed to another account or when the positive sn is
                            // older than offerSerial, so stale removals do not affect the current
                            // negotiation.
                            remoteSn = getRemoteSn(jsonObject);
                            Log.d(TAG, "remotePeerInfoListener onRemoveCandidate: " + jsonObject);
                            if (jsonObject.has("to") && !jsonObject.getString("to").equals(account)) {
                                Log.d(TAG, "remotePeerInfoListener error not for me");
                                return; //對方不是給我的訊息
                            }
                            if (remoteSn > 0 && remoteSn < offerSerial) {
                                Log.d(TAG, "return by sn < local: " + remoteSn + " , " + offerSerial + " , msg = " + jsonObject);
                                return;
                            }
                            JSONArray removeCandidates = jsonObject.getJSONArray("candidates");
                            webRtcPresenter.getSignalChannelListener().onRemoveCandidates(removeCandidates);
                            break;
                        case REMOTE_PEER_INFO_TYPE_ADD_CANDIDATES:
                            // The message is checked, and its "candidates" array is then passed
                            // entry by entry to onReceiveCandidate.
                            remoteSn = getRemoteSn(jsonObject);
                            Log.d(TAG, "remotePeerInfoListener onAddCandidates: " + jsonObject);
                            if (jsonObject.has("to") && !jsonObject.getString("to").equals(account)) {
                                Log.d(TAG, "remotePeerInfoListener error not for me");
                                return; //對方不是給我的訊息
                            }
                            if (remoteSn > 0 && remoteSn < offerSerial) {
                                Log.d(TAG, "return by sn < local: " + remoteSn + " , " + offerSerial + " , msg = " + jsonObject);
                                return;
                            }
                            JSONArray addCandidates = jsonObject.getJSONArray("candidates");
                            // If an entry is not a JSON object, the exception stops the loop after
                            // the earlier entries were delivered, and it is caught below.
                            for (int i = 0; i < addCandidates.length(); i++) {
                                JSONObject candidate = addCandidates.getJSONObject(i);
                                webRtcPresenter.getSignalChannelListener().onReceiveCandidate(candidate);
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "remotePeerInfoListener response body json error:" + e);
                e.printStackTrace();
            }
        }
    };

    /**
     * Any timeout with a non-null type ends the call state. "noOneJoin" and
     * "participantDisconnect" also set timeOutType to 5 or 6 for saveCallRecord; other types keep
     * the current value.
     */
    private Emitter.Listener timeoutListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject jsonDetail = (JSONObject) args[0];
            Log.d(TAG, "socket io receive timeout:" + jsonDetail);
            try {
                if (!jsonDetail.isNull("type")) {
                    String type = jsonDetail.getString("type");
                    switch (type) {
                        case "noOneJoin":
                            timeOutType = 5;
                            break;
                        case "participantDisconnect":
                            timeOutType = 6;
                            break;
                        default:
                            break;
                    }
                    RtcPhoneManager.hangUpState();
                }
            } catch (JSONException e) {
                Log.d(TAG, "timeoutListener response body json error:" + e);
                e.printStackTrace();
            }
        }
    };

    /**
     * Any hangup event from the server ends the local call state, whatever its payload.
     */
    private Emitter.Listener hangupListener = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.d(TAG, "socket io receive hangup");
            RtcPhoneManager.hangUpState();
        }
    };
}
