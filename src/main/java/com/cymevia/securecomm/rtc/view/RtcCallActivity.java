/*
 * Runs the one-to-one audio or video call screen for both the caller and the callee. On create it
 * reads the launch intent; the caller path posts an invite to the call service and the callee path
 * queries the incoming call, each retrying up to three more times. A room answer with code 1 is
 * handed to the signal presenter, which opens the socket connection. Call progress arrives through
 * onState from RtcPhoneManager; it arms and cancels delayed TimerHandler messages that hang up on
 * timeout, and the End state finishes the screen. Media goes through the WebRTC presenter until
 * joinAgoraChannel switches to the Agora presenter, after which the isAgora flag steers mute,
 * bitrate checks and call reporting.
 */
package com.cymevia.securecomm.rtc.view;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Rational;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.CallReportBean;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.TempMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.rtc.model.CallServiceManager;
import com.cymevia.securecomm.rtc.model.RemoteMsgBean;
import com.cymevia.securecomm.rtc.model.RoomBean;
import com.cymevia.securecomm.rtc.model.RtcCallService;
import com.cymevia.securecomm.rtc.present.AgoraIoPresenter;
import com.cymevia.securecomm.rtc.present.AgoraIoPresenterImpl;
import com.cymevia.securecomm.rtc.present.SignalConnectPresenter;
import com.cymevia.securecomm.rtc.present.SignalConnectPresenterImpl;
import com.cymevia.securecomm.rtc.present.WebRtcPresenter;
import com.cymevia.securecomm.rtc.present.WebRtcPresenterImpl;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.GroupCallActivity;
import com.cymevia.securecomm.ui2.view.GroupChatRoomActivity;
import com.cymevia.securecomm.ui2.view.GroupContactActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Acts as the view for the call presenters, the listener for RtcPhoneManager state changes and the
 * host for RtcCallFragment callbacks. The static rtcCallActivity field is set on create only when
 * it is empty, and it is cleared on destroy.
 */
public class RtcCallActivity extends RtcBaseActivity implements WebRtcView,
        WebRtcView.RtcViewPresenter,RtcPhoneManager.OnStateListener,
        RtcCallFragment.OnRtcCallFragmentInteractionListener {

    private static final String TAG = RtcCallActivity.class.getName();
    /**
     * Null until the first onCreate and again after onDestroy, so callers of getInstance must
     * handle null.
     */
    private static RtcCallActivity rtcCallActivity;
    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Request code that onRequestPermissionsResult matches before it acts on the grant results.
     */
    private static final int PERMISSION_REQUEST = 33003;
    private static final String PING_COMMAND = "/system/bin/ping";
    private static final String PING_PARAM = "-c 4";
    /**
     * Camera and microphone must both be granted before checkPermission lets the invite or the
     * incoming query go ahead.
     */
    private static final String[] MANDATORY_PERMISSIONS = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
    /**
     * Names the screen that bringToBack returns to. It is static but is overwritten on every
     * onCreate from the intent, and a missing or empty extra falls back to "MainActivity".
     */
    private static String launcherActivity = "MainActivity";
    private SecureCommApplication application;
    private Bundle bundle;
    /**
     * Account name of the other party. saveMissingCall and saveCallRecord use it as the key to
     * look up the contact and the chat room.
     */
    private String cantactId;
    private Contact contact;
    private PowerManager mPowerManager;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * TURN speed record taken at create time. uploadCallReport sends it together with a fresh read
     * taken at upload, so both readings appear in the report.
     */
    private JSONArray turnSpeedTestRecord = null;
    private long msgResId = -1L;
    private SignalConnectPresenter signalConnectPresenter;
    /**
     * Built during field initialisation with this activity as its view, so it exists before
     * onCreate and before signalConnectPresenter, which receives it.
     */
    private WebRtcPresenter webRtcPresenter = new WebRtcPresenterImpl(this);
    private RoomBean mRoomBean;

    private AgoraIoPresenter agoraIoPresenter = new AgoraIoPresenterImpl(this);

    public static RtcCallActivity getInstance() {
        return rtcCallActivity;
    }

    private ImageView imgCallBack;
    private FrameLayout frameDummyLayout;
    private RelativeLayout videoCallLayout;
    private TextView textMyAccount;
    /**
     * Holds a reference to this activity. onDestroy removes its four timeout messages and then
     * sets it to null.
     */
    private TimerHandler handler = new TimerHandler(this);

    /**
     * True when the call was accepted from a notification. incomingCallQueryResponseSuccess then
     * calls answer() as soon as the socket setup starts.
     */
    private boolean fromNotifyAcceptCall = false;
    /**
     * Makes sure the calling notification is posted once per activity instance, even though
     * onResume runs again after every pause.
     */
    private boolean isShowCallingNotify = false;

    @Override
    public WebRtcPresenter getWebRtcPresenter() {
        return webRtcPresenter;
    }

    @Override
    public SignalConnectPresenter getSignalConnectPresenter() {
        return signalConnectPresenter;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        // The extras are read before super.onCreate runs. A missing or empty account falls back to
        // the main account from preferences.
        if(getIntent().hasExtra("paramMyAccount")) {
            account = getIntent().getStringExtra("paramMyAccount");
        }
        if (getIntent().hasExtra("roomBean")) {
            mRoomBean = getIntent().getParcelableExtra("roomBean");
        }
        if (getIntent().hasExtra("accecptCall")) {
            fromNotifyAcceptCall = getIntent().getBooleanExtra("accecptCall", false);
        }
        // Tells the running call service, when there is one, that the call screen is now active.
        if(RtcCallService.getSharedInstance() != null){
            RtcCallService.getSharedInstance().setRtcCallActivityActive(true);
        }
        if(account == null || account.isEmpty()){
            account = PreferenceUtil.getInstance().getMainAccount();
        }

        super.onCreate(savedInstanceState);
        turnOnScreen();

        if (rtcCallActivity == null) rtcCallActivity = this;

        // Must follow the account resolution above, because the presenter is built with that
        // account and with both media presenters so that it can drive either engine.
        signalConnectPresenter = new SignalConnectPresenterImpl(this, webRtcPresenter,
                agoraIoPresenter, account);

        initWindow();
        setContentView(R.layout.activity_rtc_call);
        // From here on onState receives call state changes, so the timers and ringing react to the
        // invite and receive calls made below.
        RtcPhoneManager.initListener(this);
        application = (SecureCommApplication) getApplication();

        launcherActivity = getIntent().getStringExtra("paramLauncherActivity");

        if (launcherActivity == null || launcherActivity.length() == 0) {
            launcherActivity = "MainActivity";
        }
        // If the extra is absent, isCallOut keeps its current value. At this point isCallee is
        // always the opposite of isCallOut.
        isCallOut = getIntent().getBooleanExtra("paramIsCallOut", isCallOut);
        Log.d(TAG, "is call out:" + isCallOut);
        isCallee = !isCallOut;

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // onCreate already runs on the UI thread, so the runnable posted inside initPeerConnection
        // runs at once. The renderers and the EGL context therefore exist before callerInit or
        // callee setup continue.
        initPeerConnection();

        // The screen size is taken once and later sets the picture-in-picture aspect ratio in
        // enterPipMode.
        DisplayMetrics displaymetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        mScreenHeight = displaymetrics.heightPixels;
        mScreenWidth = displaymetrics.widthPixels;

        turnSpeedTestRecord = SecureCommDBManager.getInstance("global").getTurnRecord();

        // On Android versions above P the callee path skips the fcmBundle check, because the room
        // arrives through the "roomBean" extra supplied by the call service.
        if (isCallOut) {
            callerInit();
        } else {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                calleeInitQ();
            }else{
                calleeInit();
            }
        }
        // Cancelling before posting keeps a single copy of the candidate loop queued. The loop
        // then re-posts itself every 500 ms until onDestroy cancels it.
        if(checkCandidatesRunnable != null){
            Tools.globalQueue.cancelRunnable(checkCandidatesRunnable);
            Tools.globalQueue.postRunnable(checkCandidatesRunnable);
        }
    }

    /**
     * On Android 8.1 and later the activity-level lock screen methods and a keyguard dismiss
     * request are used. Earlier versions set the equivalent window flags instead.
     */
    private void turnOnScreen(){
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
            setTurnScreenOn(true);
            setShowWhenLocked(true);
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            km.requestDismissKeyguard(this, null);

        } else {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    /**
     * Moves the phone state to outgoing, then reads the contact and call type from the bundle. If
     * the bundle is missing, nothing else happens: no UI is shown and no invite is sent.
     */
    private void callerInit() {
        RtcPhoneManager.sendCallInvite();
        bundle = getIntent().getBundleExtra("paramRtcCallBundle");
        if (bundle == null) return;
        contact = bundle.getParcelable("paramContact");
        cantactId = bundle.getString("paramContactId");
        callType = bundle.getString("paramCallType");
        bundle.putBoolean("paramIsCallOut", true);
        bundle.putString("paramMyAccount", account);
        showRtcCall(bundle);
        // On Android M and later the invite waits for checkPermission, which calls inviteCall
        // directly or after onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermission();
        } else {
            inviteCall();
        }
    }

    /**
     * Proceeds only when no group call is active and the phone is idle; otherwise the method does
     * nothing after marking the invite as received. A missing fcmBundle or room sets the
     * unstable-network result and hangs up.
     */
    private void calleeInit() {
        RtcPhoneManager.receiveCallInvite();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(GroupCallActivity.isGroupCallStateIdle() && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            if (!getIntent().hasExtra("fcmBundle")) {
                showNetworkAlertAfterFinish();
                RtcPhoneManager.hangUpState();
            } else {
                if (mRoomBean == null) {
                    showNetworkAlertAfterFinish();
                    RtcPhoneManager.hangUpState();
                    return;
                }
                // A false result means the caller is blocked, not a friend, or has no id. The call
                // is then hung up without querying the server.
                if (getCallerContact(mRoomBean)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        checkPermission();
                    } else {
                        receiveCall();
                    }
                } else {
                    RtcPhoneManager.hangUpState();
                }
            }
        }
    }

    /**
     * Same flow as calleeInit but without the fcmBundle requirement; only the room from the intent
     * is needed.
     */
    private void calleeInitQ() {
        RtcPhoneManager.receiveCallInvite();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(GroupCallActivity.isGroupCallStateIdle() && tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            if (mRoomBean == null) {
                showNetworkAlertAfterFinish();
                RtcPhoneManager.hangUpState();
                return;
            }
            if (getCallerContact(mRoomBean)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkPermission();
                } else {
                    receiveCall();
                }
            } else {
                RtcPhoneManager.hangUpState();
            }
        }
    }
    /**
     * Builds the invite body. isAgora is 1 only for audio, so a "video" call sends 0. startApiTime
     * is reset on every attempt, so apiResponseTime measures the last try only.
     */
    private void inviteCall() {
        JsonObject requestData = new JsonObject();
        requestData.addProperty("callee", contact.getAccountName());
        requestData.addProperty("callType", callType);
        requestData.add("turnRank", SecureCommDBManager.getInstance("global").getTurnRank());
        requestData.addProperty("uuid", PreferenceUtil.getInstance().getUUID(account));
        requestData.addProperty("isAgora", callType.equals("audio") ? 1 : 0);

        startApiTime = System.currentTimeMillis();
        // The subscription goes into the disposable, which onStop and the SDPConnecting state
        // clear, so a response that arrives after either of them is dropped.
        disposable.add(
                CallServiceManager.getInstance().getCallService().invite(
                        account,
                        CallServiceManager.getInstance().getCallServiceHeader(account),
                        requestData)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::inviteCallResponseSuccess, this::inviteCallResponseFail)
        );
    }

    private long startApiTime = 0;
    private long apiResponseTime = 0;
    /**
     * Code 1 means a room was created. Code 3 shows a busy dialog whose dismissal hangs up, and
     * any other code sets the unstable-network result and hangs up. The response is logged
     * remotely first in every case.
     */
    private void inviteCallResponseSuccess(RoomBean response) {
        apiResponseTime = System.currentTimeMillis() - startApiTime;
        Log.d(TAG, "invite api response " + response);
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("roomCode", response.getCode());
            sendObj.put("roomId", response.getMsg());
            sendRemoteLog(sendObj, true);
        } catch (JSONException e) {
            Log.d(TAG, "invite api response body json error:" + e);
            e.printStackTrace();
        }
        if (response.getCode() == 1) {
            mRoomBean = response;
            // The room message holds two ids joined by "-". The caller treats the second part as
            // the target, so "a-b" gives target uid "b", local id "a" and role 0.
            String[] target = response.getMsg().split("-");
            response.setTargetUid(target[1]);
            signalConnectPresenter.initSocketIO(response, target[1], target[0], 0);
        } else if (response.getCode() == 3) {
            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setTitle("").setMessage(getString(R.string.callout_busy))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .setOnDismissListener(dialog -> RtcPhoneManager.hangUpState())
                    .show();

        } else {
            showNetworkAlertAfterFinish();
            RtcPhoneManager.hangUpState();
        }
    }

    /**
     * Shared by the invite and the incoming query and never reset. Failures 1 to 3 retry and the
     * fourth gives up, so there are at most four attempts in total.
     */
    private int apiTryCount = 0;
    private void inviteCallResponseFail(Throwable t) {
        Log.d(TAG, "Invite receiveErrorResponse");
        apiTryCount ++;
        if(apiTryCount <= 3) {
            Log.d(TAG, "inviteCall retry = " + apiTryCount);
            inviteCall();
        }else {
            JSONObject sendObj = new JSONObject();
            try {
                sendObj.put("errorResponse", "invite api error:" + t.toString());
                sendRemoteLog(sendObj, true);
            } catch (JSONException e) {
                Log.d(TAG, "invite api error body json error:" + e);
                e.printStackTrace();
            }
            showNetworkAlertAfterFinish();
            RtcPhoneManager.hangUpState();
        }
    }

    /**
     * The incoming query always asks for Agora (isAgora 1). Success is moved to the UI thread with
     * runOnUiThread, while the failure handler runs on whatever thread the callback arrives on.
     */
    private void receiveCall() {
        JsonObject requestData = new JsonObject();
        requestData.add("turnRank", SecureCommDBManager.getInstance("global").getTurnRank());
        requestData.addProperty("uuid", PreferenceUtil.getInstance().getUUID(account));
        requestData.addProperty("isAgora", 1);

        startApiTime = System.currentTimeMillis();
        CallServiceManager.getInstance().getCallService().incomingCallQuery(
                account,
                CallServiceManager.getInstance().getCallServiceHeader(account),
                requestData
        ).enqueue(new Callback<RoomBean>() {
            @Override
            public void onResponse(Call<RoomBean> call, Response<RoomBean> response) {
                // A body that is not a RoomBean, including a null body, fails at once without
                // using a retry.
                if (!(response.body() instanceof RoomBean)) {
                    incomingCallQueryResponseFail(null);
                } else {
                    apiResponseTime = System.currentTimeMillis() - startApiTime;
                    RoomBean roomBean = response.body();
                    runOnUiThread(() -> incomingCallQueryResponseSuccess(roomBean));
                }
            }

            @Override
            public void onFailure(Call<RoomBean> call, Throwable t) {
                apiTryCount ++;
                if(apiTryCount <= 3) {
                    Log.d(TAG, "receiveCall retry = " + apiTryCount);
                    receiveCall();
                }else {
                    incomingCallQueryResponseFail(t);
                }
            }
        });
    }

    /**
     * Callee orientation of the room message: the first part is the caller and becomes the target
     * uid, and role 1 is passed.
     */
    private void initSocketIO(RoomBean roomBean) {
        String[] target = roomBean.getMsg().split("-");
        roomBean.setTargetUid(target[0]);
        signalConnectPresenter.initSocketIO(roomBean, target[0], target[1], 1);
    }

    /**
     * Accepts the room only when the code is 1 and the type is audio or video. The room must also
     * be the same call as the one from the launch intent, as judged by Tools.isSameCall; otherwise
     * it is recorded as a missed call and hung up.
     */
    private void incomingCallQueryResponseSuccess(RoomBean response) {
        Log.d(TAG, "incoming call query api response " + response);
        JSONObject sendObj = new JSONObject();
        try {
            sendObj.put("roomCode", response.getCode());
            sendObj.put("roomId", response.getMsg());
            sendRemoteLog(sendObj, true);
        } catch (JSONException e) {
            Log.d(TAG, "incoming call query api response body json error:" + e);
            e.printStackTrace();
        }
        if (response.getCode() == 1 && checkIsSupportCallType(response.getCallType())) {
            if(!Tools.isSameCall(mRoomBean, response)){
                // Missed-call key is the room message plus "_" plus the start time, for example
                // "a-b_1700".
                String roomId = response.getMsg() + "_" + response.getStartTime();
                saveMissingCall(roomId);
                RtcPhoneManager.hangUpState();
                return;
            }
            mRoomBean = response;
            // Registers the listener again so that state changes after the query reach this
            // instance.
            RtcPhoneManager.initListener(RtcCallActivity.this);

            response.setCallee();
            Log.d(TAG, "Callee RoomBean:"+ response);
            String[] target = response.getMsg().split("-");
            response.setTargetUid(target[0]);
            signalConnectPresenter.initSocketIO(response, target[0], target[1], 1);

            if(fromNotifyAcceptCall){
                answer();
            }
        } else {
            String roomId = response.getMsg() + "_" + response.getStartTime();
            saveMissingCall(roomId);
            RtcPhoneManager.hangUpState();
        }
    }

    /**
     * Returns true only for "audio" and "video"; any other string is logged and rejected.
     */
    private Boolean checkIsSupportCallType(String callType) {
        boolean valid = true;
        switch (callType) {
            case "audio":
            case "video":
                break;
            default:
                Log.d(TAG, "not support calltype: " + callType);
                valid = false;
                break;
        }
        return valid;
    }

    /**
     * A null throwable or a null message gives an empty error text. The missed call is saved with
     * a null key, so saveMissingCall builds the key from mRoomBean.
     */
    private void incomingCallQueryResponseFail(Throwable t) {
        Log.d(TAG, "Incoming Call Query receiveErrorResponse");
        JSONObject sendObj = new JSONObject();
        try {
            String error = (t != null && t.getMessage() != null)? t.getMessage() : "";
            sendObj.put("errorResponse", "incoming call query api error:" + error);
            sendRemoteLog(sendObj, true);
        } catch (JSONException e) {
            Log.d(TAG, "incoming call query api error body json error:" + e);
            e.printStackTrace();
        }
        saveMissingCall(null);
        RtcPhoneManager.hangUpState();
    }

    /**
     * Returns true only for a friend who is not blocked. An unknown uid first gets a new contact
     * and a profile fetch, so contact is non-null by the block check.
     */
    private boolean getCallerContact(RoomBean roomData) {
        if (roomData.getTargetUid() == null || roomData.getTargetUid().length() <= 0) {
            return false;
        }
        contact = mDBManager.getContactByAccountName(roomData.getTargetUid());
        if (contact == null) {
            contact = mDBManager.addContact(roomData.getTargetUid(), roomData.getTargetUid(), "", 0, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(roomData.getTargetUid());
        }
        cantactId = roomData.getTargetUid();
        if (contact.getBlock()) {
            return false;
        }
        // A caller who is not a friend does not ring. An alert text is written into their chat
        // room, and the room is created if the lookup returns -1.
        if (!contact.isFriend()) {
            long roomId  = mDBManager.getChatRoomIdByAccountName(contact.getAccountName());
            if(roomId == -1) {
                Long id = mDBManager.createNewChatRoom(contact.getId());
                roomId = id;
            }
            boolean isCalloutSeq = true;
            String content = application.getString(R.string.msg_contact_alert_user_incoming_call, contact.getNameForDisplay());
            String chatMsg = MqttMessageUtil.createJsonMessage(content);
            mDBManager.saveTextMessage(roomId, 0, 0, 0, contact.getAccountName(), chatMsg, SyncTimeUtil.getTime(), 0, "",
                    0, isCalloutSeq, SyncTimeUtil.getTime(), -1, 1, 0, SyncTimeUtil.getTime(), 0, "", 0);
            return false;
        } else {
            Log.d(TAG, "incoming call contact:" + contact);
            // Builds the bundle for the callee UI with paramIsCalleeConnecting true.
            // connectionDone later clears that flag once the connection is ready.
            isCallOut = false;
            callType = roomData.getCallType();
            bundle = new Bundle();
            bundle.putBoolean("paramIsCallOut", false);
            bundle.putParcelable("paramContact", contact);
            bundle.putString("paramContactId", cantactId);
            bundle.putString("paramCallType", callType);
            bundle.putBoolean("paramIsCalleeConnecting", true);
            bundle.putString("paramMyAccount", account);
            showRtcCall(bundle);
            return true;
        }
    }

    @Override
    public void sendRemoteLog(JSONObject sendObj, boolean showTimeDiff) throws JSONException {
        super.sendRemoteLog(sendObj, showTimeDiff);
    }

    /**
     * Synchronized so that overlapping saves write one record at a time. A negative id from
     * saveCallMessage means the key already exists, so a duplicate missed call produces no status
     * change and no notification.
     */
    private synchronized void saveMissingCall(String roomKey) {
        Log.d(TAG, "Save Missing Call:");
        String roomId = roomKey;
        if (roomKey == null && mRoomBean != null) {
            roomId = mRoomBean.getMsg() + "_" + mRoomBean.getStartTime();
        }
        long chatRoomId = mDBManager.getChatRoomIdByAccountName(cantactId);
        Contact contact = mDBManager.getContactByAccountName(cantactId);
        String name = contact.getDisplayName();
        if (chatRoomId == -1) {
            Long id = mDBManager.createNewChatRoom(contact.getId());
            chatRoomId = id;
        }
        long id = mDBManager.saveCallMessage(chatRoomId, 1, 1, -1,
                cantactId, "0", SyncTimeUtil.getTime(), 0, roomId, 0, true,
                SyncTimeUtil.getTime(), "", 0);
        if (id < 0) {
            Log.d(TAG, "saveCallRecord return, callKey exists : " + roomId + " , roomId:" + chatRoomId);
            return;
        }
        Log.d(TAG, "saveCallRecord saveTextMessage id:" + id + " isCallOut:" + isCallOut + " roomId:" + chatRoomId);
        // Status 2 is the value saveCallRecord also treats as missed. The empty MessageBox event
        // that follows queues a message-box update.
        mDBManager.updateMessageStatusById(id, 2);
        MqttMessage message = new MqttMessage();
        message.setPayload("".getBytes());
        MqttClientManager.getInstance(account).addEventQueue(
                account, MqttMessageUtil.TopicType.MessageBox, new TempMessage("", message));
        NotifyUtil.showMissingCallNotify(this, name, account);
        application.setIncomingCall(false);
        NotifyUtil.hideCallNotify(this);
    }

    /**
     * Stops at the first permission that is missing and requests both. The flow then continues in
     * onRequestPermissionsResult; only when every permission is already granted does it invite or
     * query here.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPermission() {
        for (String permission : MANDATORY_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(MANDATORY_PERMISSIONS, PERMISSION_REQUEST);
                if (shouldShowRequestPermissionRationale(permission)) {
                    Log.d(TAG, "checkSelfPermission: shouldShowRequestPermissionRationale "+permission);
                }else{
                    Log.d(TAG, "checkSelfPermission: false "+permission);
                }
                return;
            }else{
                Log.d(TAG, "checkSelfPermission: PERMISSION_GRANTED "+permission);
            }
        }
        if(isCallOut){
            inviteCall();
        }else{
            receiveCall();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(TAG, "checkSelfPermission onRequestPermissionsResult: permission:"+ Arrays.toString(permissions) +" grantResults:"+ Arrays.toString(grantResults));
        // Both result slots must be granted. Otherwise the dialog is shown, and either OK or
        // cancel hangs up the call.
        if (requestCode == PERMISSION_REQUEST && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                if (isCallOut) {
                    inviteCall();
                } else {
                    receiveCall();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setMessage(R.string.cannot_request_permission)
                        .setPositiveButton(R.string.btn_ok, (dialog, id) -> {
                            RtcPhoneManager.hangUpState();
                            dialog.dismiss();
                        })
                        .setOnCancelListener((dialog) -> {
                            RtcPhoneManager.hangUpState();
                            dialog.dismiss();
                        });

                // The dialog field is shared with showNetworkHangUpAlert and is only built when it
                // is empty.
                if (networkAlertDialog == null) {
                    networkAlertDialog = builder.create();
                }
                if (networkAlertDialog != null && !networkAlertDialog.isShowing() && !(RtcCallActivity.this.isFinishing())) {
                    networkAlertDialog.show();
                }
            }
        }
    }

    /**
     * The proxy renderers are created before any real view is attached, so the presenters can bind
     * to them early. The EGL root context built here is shared with the peer connection factory.
     */
    private void initPeerConnection() {
        Log.d(TAG, "initPeerConnection" );
        runOnUiThread(() -> {
            localProxyRenderer = new ProxyRenderer();
            remoteProxyRenderer = new ProxyRenderer();
            remoteRendererList = new ArrayList<>();
            remoteRendererList.add(remoteProxyRenderer);
            rootEglBase = EglBase.create();
            videoCapturer = createVideoCapturer();
            webRtcPresenter.createPeerConnectionFactory(this, rootEglBase.getEglBaseContext());
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The application records this screen as the last activity only when checkIsInApp finds
        // the app's own tasks on top.
        if(checkIsInApp(application)){
            application.setLastActivity(this);
        }
        if(!isShowCallingNotify) {
            isShowCallingNotify = true;
            NotifyUtil.showCallingNotify(this, account);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels a pending invite request so that its callbacks do not run while the screen is
        // stopped.
        disposable.clear();
    }

    @Override
    protected void onDestroy() {
        // Teardown order: stop the candidate loop, disconnect signalling, drop the timers, detach
        // the renderers, release the fragment listener and EGL, leave Agora, reset the phone
        // state, and then look for another waiting call.
        super.onDestroy();
        if(checkCandidatesRunnable != null){
            Tools.globalQueue.cancelRunnable(checkCandidatesRunnable);
        }
        signalConnectPresenter.disconnect();
        if (handler != null) {
            handler.removeMessages(TimerHandler.ACTION_CALL_IN_TIMEOUT);
            handler.removeMessages(TimerHandler.ACTION_CALL_OUT_TIMEOUT);
            handler.removeMessages(TimerHandler.ACTION_CONNECT_TIMEOUT);
            handler.removeMessages(TimerHandler.ACTION_NO_MEDIA_TIMEOUT);
            handler = null;
        }
        if(remoteProxyRenderer != null) {
            remoteProxyRenderer.setTarget(null);
            remoteProxyRenderer = null;
        }
        if(localProxyRenderer != null) {
            localProxyRenderer.setTarget(null);
            localProxyRenderer = null;
        }
        if(onRtcCallListener != null){
            onRtcCallListener.release();
            onRtcCallListener = null;
        }
        // Cleared before the EGL release, so getInstance returns null from this point on.
        rtcCallActivity= null;
        if(rootEglBase != null) {
            rootEglBase.release();
            rootEglBase = null;
        }
        if(isAgora){
            if(agoraIoPresenter != null){
                agoraIoPresenter.leaveChannel();
            }
        }
        RtcPhoneManager.initState();
        NotifyUtil.hideCallNotify(this);
        checkHaveNextCall();
    }

    /**
     * Queries the server once more after teardown. A valid audio or video room starts the next
     * call without waiting for a new push; failures are ignored.
     */
    private void checkHaveNextCall(){
        JsonObject requestData = new JsonObject();
        requestData.add("turnRank", SecureCommDBManager.getInstance("global").getTurnRank());
        requestData.addProperty("uuid", PreferenceUtil.getInstance().getUUID(account));
        CallServiceManager.getInstance().getCallService().incomingCallQuery(
                account,
                CallServiceManager.getInstance().getCallServiceHeader(account),
                requestData
        ).enqueue(new Callback<RoomBean>() {
            @Override
            public void onResponse(Call<RoomBean> call, Response<RoomBean> response) {
                if (!(response.body() instanceof RoomBean)) {
                    return;
                }
                RoomBean roomBean = response.body();
                if (roomBean.getCode() == 1 && checkIsSupportCallType(roomBean.getCallType())) {
                    String[] target = roomBean.getMsg().split("-");
                    roomBean.setTargetUid(target[0]);
                    // Above Android P the call service is started in the foreground and is stopped
                    // first if it is already running. Earlier versions open a new call activity,
                    // which needs FLAG_ACTIVITY_NEW_TASK because the application context starts
                    // it.
                    if(android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                        Intent intent = new Intent(SecureCommApplication.getContext(), RtcCallService.class);
                        intent.putExtra("roomBean", roomBean);
                        intent.putExtra("callee", roomBean.getTargetUid());
                        if (!isMyServiceRunning(RtcCallService.class)) SecureCommApplication.getContext().startForegroundService(intent);
                        else {
                            SecureCommApplication.getContext().stopService(intent);
                            SecureCommApplication.getContext().startForegroundService(intent);
                        }
                    }else{
                        Intent intent = new Intent(SecureCommApplication.getContext(), RtcCallActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("paramRtcCallRoomData",roomBean);
                        intent.putExtra("fcmBundle", bundle);
                        intent.putExtra("roomBean", roomBean);
                        intent.putExtra("paramIsCallOut", false);
                        intent.putExtra("paramMyAccount", account);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        SecureCommApplication.getContext().startActivity(intent);
                    }
                }
            }

            @Override
            public void onFailure(Call<RoomBean> call, Throwable t) {

            }
        });
    }

    /**
     * Matches by class name against every running service the system reports.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) SecureCommApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * super is not called, so back never closes the call. On Android O and later it enters
     * picture-in-picture; earlier versions ignore it.
     */
    @Override
    public void onBackPressed() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPipMode();
        }
    }

    /**
     * Runs when the user leaves with the home key. enterPipMode checks the Android version itself.
     */
    @Override
    public void onUserLeaveHint() {
        enterPipMode();
    }

    /**
     * Audio calls shrink the dummy frame to 50 dp in picture-in-picture and restore it to 132 dp
     * afterwards. Video calls hide the call layout and the local preview instead. The views are
     * looked up in enterPipMode, so they stay null if that method never ran.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        if (isInPictureInPictureMode) {
            switch (callType) {
                case "audio":
                    if (frameDummyLayout != null) {
                        frameDummyLayout.getLayoutParams().height = Tools.dip2px(50);
                    }
                    if (textMyAccount != null) {
                        textMyAccount.setVisibility(View.INVISIBLE);
                    }
                    Fragment fragment = fragmentManager.findFragmentByTag(RtcCallFragment.class.getName());
                    if (fragment != null) {
                        ((RtcCallFragment) fragment).setMyAccountText();
                    }
                    break;
                case "video":
                    if (videoCallLayout != null) {
                        videoCallLayout.setVisibility(View.INVISIBLE);
                    }
                    if (captureRenderer != null) {
                        captureRenderer.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
            if(imgCallBack != null){
                imgCallBack.setVisibility(View.INVISIBLE);
            }
        } else {
            switch (callType) {
                case "audio":
                    if (frameDummyLayout != null) {
                        frameDummyLayout.getLayoutParams().height = Tools.dip2px(132);
                    }
                    if (textMyAccount != null) {
                        textMyAccount.setVisibility(View.VISIBLE);
                    }
                    Fragment fragment = fragmentManager.findFragmentByTag(RtcCallFragment.class.getName());
                    if (fragment != null) {
                        ((RtcCallFragment) fragment).setMyAccountText();
                    }
                    break;
                case "video":
                    if (videoCallLayout != null) {
                        videoCallLayout.setVisibility(View.VISIBLE);
                    }
                    if (captureRenderer != null) {
                        captureRenderer.setVisibility(View.VISIBLE);
                    }
                    break;
            }
            if(imgCallBack != null){
                imgCallBack.setVisibility(View.VISIBLE);
            }
            // On leaving picture-in-picture the screen registers itself as the last activity
            // again, under the same in-app check as onResume.
            if(checkIsInApp(application)){
                application.setLastActivity(this);
            }
        }
    }

    /**
     * The views are looked up here for use by onPictureInPictureModeChanged. The aspect ratio
     * comes from the screen size recorded in onCreate, for example 1080 by 2340.
     */
    private void enterPipMode() {
        Log.d(TAG, "Enter pip mode.");
        frameDummyLayout = findViewById(R.id.frameDummyLayout);
        imgCallBack = findViewById(R.id.imgCallBack);
        captureRenderer = findViewById(R.id.video_capture_surface);
        videoCallLayout = findViewById(R.id.video_call_layout);
        textMyAccount = findViewById(R.id.textMyAccount);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Rational aspectRatio = new Rational(mScreenWidth, mScreenHeight);
            PictureInPictureParams.Builder pictureInPictureParamsBuilder =
                    new PictureInPictureParams.Builder().setAspectRatio(aspectRatio);
            enterPictureInPictureMode(pictureInPictureParamsBuilder.build());
        }
    }

    /**
     * If the socket is connected, an offer is created and an accept is sent; otherwise an accept
     * with false is sent. In both cases the phone state then moves on with sendSDPtoCaller.
     */
    public void answer() {
        Log.d(TAG, "answer");
        if (signalConnectPresenter.isSocketIOConnected()) {
            webRtcPresenter.createOffer();
            signalConnectPresenter.sendAccept(true);
        } else {
            signalConnectPresenter.sendAccept(false);
        }
        RtcPhoneManager.sendSDPtoCaller();
    }

    /**
     * The trigger code is passed through to the signal presenter; TimerHandler passes its message
     * code here. Resetting isSendStreamingTimeOut lets a later stream miss arm the no-media timer
     * again.
     */
    public void hangUp(int triggerHangUp) {
        Log.d(TAG, "hang up: " + triggerHangUp);
        if(isAgora && agoraIoPresenter != null) agoraIoPresenter.leaveChannel();
        signalConnectPresenter.hangUp(triggerHangUp);
        isSendStreamingTimeOut = false;
        stopRinging();
    }
    /**
     * Returns to the launcher screen when that screen still has a live instance, and to
     * MainActivity otherwise. When MainActivity itself is gone it is started instead. Non-main
     * targets are started from MainActivity's context, and any exception falls back to
     * MainActivity.
     */
    public void bringToBack() {
        Log.d(TAG, "bringToBack, launcherActivity: " + launcherActivity);
        Intent intent;
        boolean toMainActivity = true;
        if (launcherActivity.equals("DefaultChatRoomActivity") && DefaultChatRoomActivity.instance != null) {
            intent = new Intent(this, DefaultChatRoomActivity.class);
            toMainActivity = false;
        } else if (launcherActivity.equals("GroupChatRoomActivity") && GroupChatRoomActivity.instance != null) {
            intent = new Intent(this, GroupChatRoomActivity.class);
            toMainActivity = false;
        } else if (launcherActivity.equals("GroupContactActivity") && GroupContactActivity.instance != null) {
            intent = new Intent(this, GroupContactActivity.class);
            toMainActivity = false;
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (MainActivity.getInstance() == null) {
            Intent mIntent = new Intent(this, MainActivity.class);
            mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(mIntent);
        } else {
            try {
                if (toMainActivity) {
                    startActivity(intent);
                } else {
                    MainActivity.getInstance().startActivity(intent);
                }
            } catch (Exception e) {
                Intent mIntent = new Intent(this, MainActivity.class);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(mIntent);
            }
        }
    }

    /**
     * Set at most once each; the call duration is endTime minus startTime in milliseconds.
     */
    private long duration;
    private long startTime;
    private long endTime;
    /**
     * Only the first call records the start, so later calls pass the same start time to the
     * fragment listener.
     */
    @Override
    public void startCountDown() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        if (onRtcCallListener != null) {
            onRtcCallListener.setStartTime(startTime);
        }
    }

    /**
     * End time is fixed on the first call. Duration is set only if the call started, for example
     * start 1000 and end 61000 gives 60000 ms.
     */
    public void setEndTime() {
        if (endTime == 0) {
            endTime = System.currentTimeMillis();
        }
        if (startTime != 0) {
            duration = endTime - startTime;
        }
    }

    public void startVideoSource() {
        webRtcPresenter.startVideoSource();
    }

    public void stopVideoSource() {
        webRtcPresenter.stopVideoSource();
    }

    private int currentCamera = 0;
    /**
     * Switches by camera name, "1" for front and "0" otherwise. On error it switches again to the
     * next camera without a handler.
     */
    public void switchCamera(boolean isFront) {
        if (videoCapturer instanceof CameraVideoCapturer) {
            Log.d(TAG, "Switch camera");
            CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) videoCapturer;
            CameraVideoCapturer.CameraSwitchHandler handler = new CameraVideoCapturer.CameraSwitchHandler() {
                @Override
                public void onCameraSwitchDone(boolean isFrontCamera) {
                }
                @Override
                public void onCameraSwitchError(String errorDescription) {
                    cameraVideoCapturer.switchCamera(null);
                }
            };
            if(isFront){
                cameraVideoCapturer.switchCamera(handler, 1 + "");
            }else{
                cameraVideoCapturer.switchCamera(handler, 0 + "");
            }
        } else {
            Log.d(TAG, "Will not switch camera, video caputurer is not a camera");
        }
    }

    /**
     * Builds a descriptive name from Camera1 info; it returns null when the info lookup fails.
     */
    static String getDeviceName(int index) {
        Camera.CameraInfo info = getCameraInfo(index);
        return info == null
                ? null
                : "Camera "
                + index
                + ", Facing "
                + (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back")
                + ", Orientation "
                + info.orientation;
    }

    /**
     * Any exception from the camera API is logged and turns into null instead of propagating.
     */
    @Nullable
    private static Camera.CameraInfo getCameraInfo(int index) {
        Camera.CameraInfo info = new Camera.CameraInfo();

        try {
            Camera.getCameraInfo(index, info);
            return info;
        } catch (Exception e) {
            Logging.e("Camera1Enumerator", "getCameraInfo failed on index " + index, e);
            return null;
        }
    }

    /**
     * Returns the presenter's new video state; changeCallType uses it to start or stop the video
     * source.
     */
    public boolean toggleRender() {
        return webRtcPresenter.setVideoEnable();
    }

    /**
     * The mute flag always flips, but the engine is only told when not ringing. calleeAcceptCall
     * and the StreamRunning state apply the stored flag to WebRTC later.
     */
    public boolean toggleMicro() {
        isMute = !isMute;
        if (!isRinging) {
            if(isAgora){
                agoraIoPresenter.setMute(isMute);
            }else {
                webRtcPresenter.setAudioEnable(!isMute);
            }
        }

        return isMute;
    }

    /**
     * A change from the server is forwarded to the signal presenter, and a local change redraws
     * the call view. bundle is set by callerInit or getCallerContact and must be non-null here.
     */
    @Override
    public void changeCallType(String newType, boolean isFromServer) {
        callType = newType;
        if(isFromServer){
            signalConnectPresenter.changeCallType(newType);
        }
        if(isFromServer == false) {
            showCallView();
        }
        if(toggleRender()){
            startVideoSource();
        }else{
            stopVideoSource();
        }
        bundle.putString("paramCallType", newType);
    }

    /**
     * Created once by the first request and reused for later ones.
     */
    private AlertDialog requestCameraDialog;
    @Override
    public void showTurnOnCameraAgreement(RemoteMsgBean data) {
        Log.d(TAG, "showTurnOnCameraAgreement calltype:"+callType);
        String unmatchCameraMsg = "";
        if(contact != null) {
            unmatchCameraMsg = getString(R.string.camera_request, contact.getNameForDisplay());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(unmatchCameraMsg).setCancelable(false)
                .setPositiveButton(getString(R.string.btn_yes), (dialog, which) -> {
                    callType = data.getCallType();
                    changeCallType(callType,false);
                    dialog.dismiss();
                }).setNegativeButton(getString(R.string.btn_no), (dialog, which) -> {
                    signalConnectPresenter.changeCallType(callType);
                    dialog.dismiss();
                });
        runOnUiThread(()->{
            if(requestCameraDialog == null) {
                requestCameraDialog = builder.show();
            }
        });
        runOnUiThread(()->{
            if(requestCameraDialog != null && !requestCameraDialog.isShowing()){
                requestCameraDialog.show();
            }
        });
    }

    /**
     * Acts only while the dialog is showing: it dismisses the dialog and falls back to an audio
     * call.
     */
    @Override
    public void closeTurnOnCameraAgreement() {
        runOnUiThread(()->{
            if(requestCameraDialog != null && requestCameraDialog.isShowing()){
                requestCameraDialog.dismiss();
                changeCallType("audio",false);
            }
        });
    }

    @Override
    public boolean isCallee() {
        return isCallee;
    }

    /**
     * Plays the hang-up tone for every record. Status 4 fixes the end time and so the duration.
     * The sender is this account for the caller and the other party for the callee.
     */
    @Override
    public synchronized void saveCallRecord(int status, String callKey) {
        Log.d(TAG, "handle new account status:" + status + " freeCallKey:" + callKey);

        Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse("android.resource://" + application.getPackageName() + "/raw/m_hangup"));
        // Android 5.0+ uses AudioAttributes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ringtone.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING).build());
        }
        ringtone.play();
        if (status == 4) {
            setEndTime();
        }
        long id, chatRoomId;
        boolean isCalloutSeq = true;
        Contact contact = mDBManager.getContactByAccountName(cantactId);
        chatRoomId = mDBManager.getChatRoomIdByAccountName(cantactId);
        if(chatRoomId == -1) {
            Long roomId = mDBManager.createNewChatRoom(contact.getId());
            chatRoomId = roomId;
        }
        String accountName;
        if (!isCallee) {
            accountName = account;
        } else {
            accountName = cantactId;
        }
        // No record is written for an incoming call from a non-friend or for a blocked contact;
        // only the notification state is reset.
        boolean isNewFriend = (!contact.isFriend() && !isCallOut) || contact.getBlock();
        if (!isNewFriend) {
            id = mDBManager.saveTextMessage(chatRoomId, 1, 1, -1, accountName, String.valueOf(duration), SyncTimeUtil.getTime(), 0, callKey,
                    0, isCalloutSeq, SyncTimeUtil.getTime(), "", 0);
            Log.d(TAG, "saveCallRecord saveTextMessage id:" + id + " isCallOut:" + !isCallee + " accountName:" + accountName + " roomId:" + chatRoomId + ", status: " + status + ", duration: " + duration);
            // Calls longer than 30 s, for example 45000 ms, log the marketing mission.
            if(duration > TimeUnit.SECONDS.toMillis(30)) {
                Tools.setMarketingMissionLog(1L, account);
            }
            mDBManager.updateMessageStatusById(id, status);
            MqttMessage message = new MqttMessage();
            message.setPayload("".getBytes());
            MqttClientManager.getInstance(account).addEventQueue(
                    account, MqttMessageUtil.TopicType.MessageBox, new TempMessage("", message));

            // Status 2 raises a missed-call notification; any other status marks the message as
            // read.
            if (status == 2) {
                NotifyUtil.showMissingCallNotify(this, contact.getDisplayName(), account);
            } else {
                mDBManager.setSelfMessageRead(id);
            }
            // WebRTC calls upload a full call report. Agora calls only send a log when a network
            // problem was flagged.
            if(!isAgora) {
                uploadCallReport();
                if(ConstantUtil.CheckInFollowCallList(account, cantactId)){
                    Log.d(TAG, "sendLogByCallReport2 callKey = " + callKey);
                    Log.sendCallReportLog2(SecureCommApplication.getContext(), account);
                }
            } else{
                if(checkSendReportLog()){
                    Log.d(TAG, "sendLogByCallReport callKey = " + callKey);
                    Log.sendCallReportLog(SecureCommApplication.getContext(), account);
                }
            }
        }
        application.setIncomingCall(false);
        NotifyUtil.hideCallNotify(this);
    }
    /**
     * True when a network alert, sustained zero bitrate or an external request has flagged the
     * call.
     */
    private boolean checkSendReportLog(){
        if(sendReportLog || detectedLowBitRate){
            return true;
        }
        return false;
    }
    /**
     * Needs mRoomBean and turnSpeedTestRecord to be non-null. The report combines the presenter's
     * stats with device, time zone, network, room key, API time and the highest call state; the
     * upload result is ignored.
     */
    private void uploadCallReport(){
        CallReportBean callReportBean = webRtcPresenter.getCallReportBean();
        callReportBean.setCallDuration(duration);
        callReportBean.setRecorderDevice("android");
        callReportBean.setRecorderDeviceModel(Build.BRAND + "_" + Build.MODEL);
        callReportBean.setRecorderTimeZone(Tools.getCurrentTimeZone());
        callReportBean.setRecorderNetworkType(Tools.getNetworkType(this));
        callReportBean.setRoomName(mRoomBean.getMsg() + "_" + mRoomBean.getStartTime());
        callReportBean.setApiResponseTime(apiResponseTime);
        callReportBean.setTurnSpeedTestRecord(turnSpeedTestRecord.toString());
        callReportBean.setTurnSpeedTestRecord2(SecureCommDBManager.getInstance("global").getTurnRecord().toString());
        callReportBean.setCallState(maxCallState);
        JSONObject reportJson = callReportBean.createJsonReport(PreferenceUtil.getInstance().getAccountId(account), 500);

        AccountManager.getInstance().uploadCallReport(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
            }

            @Override
            public void onRequestFail(Exception e) {
            }
        }, account, PreferenceUtil.getInstance().getToken(account), reportJson);
    }
    /**
     * Set by the network alert, by eight or more low-bitrate checks, or by setSendReportLog. It
     * also stops checkSetUserRating from recording the last call.
     */
    private boolean sendReportLog = false;
    private boolean detectedLowBitRate = false;
    /**
     * Ringing is started through the fragment listener on the UI thread, because onState may run
     * on another thread.
     */
    private void triggerRinging() {
        runOnUiThread(() -> {
            if (onRtcCallListener != null) {
                onRtcCallListener.startOutRinging();
            }
        });
    }

    private AlertDialog networkAlertDialog;
    /**
     * Flags the call for a report log. Creation and showing are posted separately and show nothing
     * once the activity is finishing.
     */
    @Override
    public void showNetworkHangUpAlert() {
        sendReportLog = true;
        hasShowPoorAlert = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.unstable_call_connection_call_later)
                .setPositiveButton(R.string.btn_ok, (dialog, id) -> {
                    RtcPhoneManager.hangUpState();
                    dialog.dismiss();
                })
                .setOnCancelListener((dialog) -> {
                    RtcPhoneManager.hangUpState();
                    dialog.dismiss();
                });
        runOnUiThread(()->{
            if(networkAlertDialog == null) {
                networkAlertDialog = builder.create();
            }
        });
        runOnUiThread(()->{
            if(networkAlertDialog != null && !networkAlertDialog.isShowing() && !(RtcCallActivity.this.isFinishing())){
                networkAlertDialog.show();
            }
        });
    }

    /**
     * Sets no dialog here. It hands the message back to the launching screen as the activity
     * result, and hasShowPoorAlert marks that this path was taken.
     */
    @Override
    public void showNetworkAlertAfterFinish() {
        hasShowPoorAlert = true;
        Intent intent = new Intent();
        intent.putExtra("dialogMessage", getString(R.string.unstable_call_connection_call_later));
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        setResult(RESULT_OK, intent);
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * Creates the EGL context on demand if teardown or ordering left it empty.
     */
    @Override
    public EglBase.Context getEglContext() {
        if (rootEglBase == null) {
            rootEglBase = EglBase.create();
        }
        return rootEglBase.getEglBaseContext();
    }
    private VideoCapturer videoCapturer;
    /**
     * Stops and disposes any previous capturer, ignoring errors, so each call returns a new
     * capturer.
     */
    @Override
    public VideoCapturer getVideoCapturer() {
        if(videoCapturer != null){
            try {
                videoCapturer.stopCapture();
                videoCapturer.dispose();
            } catch (Exception e) {
                Log.d(TAG, "getVideoCapturer release exception : "+e.getMessage());
            }
            videoCapturer = null;
        }
        videoCapturer = createVideoCapturer();
        return videoCapturer;
    }

    public ProxyRenderer localProxyRenderer;
    /**
     * Creates the proxy on demand, for example after onDestroy has set it to null.
     */
    @Override
    public VideoSink getLocalRender() {
        if(localProxyRenderer == null){
            localProxyRenderer = new ProxyRenderer();
        }
        return localProxyRenderer;
    }

    public ProxyRenderer remoteProxyRenderer;
    public EglBase rootEglBase;
    private SurfaceViewRenderer captureRenderer;
    private List<VideoSink> remoteRendererList;
    /**
     * Rebuilds the list with a fresh proxy whenever it is missing or empty, so the presenter
     * always gets one sink.
     */
    @Override
    public List<VideoSink> getRemoteRenderList() {
        if(remoteRendererList == null || remoteRendererList.size() == 0){
            remoteProxyRenderer = new ProxyRenderer();
            remoteRendererList = new ArrayList<>();
            remoteRendererList.add(remoteProxyRenderer);
        }
        return remoteRendererList;
    }

    private int lowBitRateCount = 0;
    /**
     * Called with the received bitrate; it is ignored on Agora and counts only after the callee
     * has accepted. The third low reading shows the poor-network banner and, if the report has
     * more than three samples, recreates the offer and resets the count to 0. The 17 limit is
     * therefore only reached when recreation is skipped.
     */
    @Override
    public void detectBiteRate(long bitRate) {
        if(isAgora) {
            Log.d(TAG, "return by isAgora : detectBiteRate kbitrateReceive");
            return;
        }
        Log.i(TAG, "detectBiteRate R: " + bitRate);
        if (bitRate < 1 && isCalleeAcceptCall) {
            lowBitRateCount++;
            if(lowBitRateCount > 17){
                // bit rate = 0 for over 14 sec
                RtcPhoneManager.timeOutState("detectBiteRate low bitrate 14s");
            }
            else if (lowBitRateCount > 2) {
                runOnUiThread(() -> {
                    if (onRtcCallListener != null) {
                        onRtcCallListener.showPoorNetwork();
                    }
                });
            }
            if(lowBitRateCount >= 8){
                sendReportLog = true;
            }
            if(lowBitRateCount > 2) {
                if(webRtcPresenter.getCallReportBean().getTotalCount() > 3){
                    detectedLowBitRate = true;
                    webRtcPresenter.reCreateOffer(1);
                    lowBitRateCount = 0;
                }
            }
        } else {
            detectedLowBitRate = false;
            lowBitRateCount = 0;
            runOnUiThread(() -> {
                if (onRtcCallListener != null) {
                    onRtcCallListener.hidePoorNetwork();
                }
            });
        }
    }

    @Override
    public void sendRecreateOffer() {
        signalConnectPresenter.sendRecreateOffer();
    }

    @Override
    public void setSendReportLog() {
        sendReportLog = true;
    }

    /**
     * countDownTimer is held by the base activity; both methods do nothing when it is null.
     */
    @Override
    public void startNetworkCountDown() {
        if (countDownTimer != null) {
            countDownTimer.start();
        }
    }

    @Override
    public void stopNetworkCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    @Override
    public void onAcceptCall() {
    }

    /**
     * Posted to the UI thread. Any type other than audio or video leaves the view unchanged.
     */
    public void showCallView() {
        runOnUiThread(() -> {
            if (callType.equals("audio") && onRtcCallListener != null) {
                onRtcCallListener.showAudioView();
            } else if (callType.equals("video") && onRtcCallListener != null) {
                onRtcCallListener.showVideoView();
            }
        });
    }

    /**
     * Only isCallOut changes; the isCallee field keeps the value set in onCreate.
     */
    @Override
    public void setIsCallee(boolean isCallee) {
        isCallOut = !isCallee;
    }

    /**
     * Clears the connecting flag in the shared bundle before the accept button is shown.
     */
    @Override
    public void connectionDone() {
        bundle.putBoolean("paramIsCalleeConnecting", false);
        runOnUiThread(() -> {
            if (onRtcCallListener != null) {
                onRtcCallListener.showAcceptCallButton();
            }
        });
    }

    /**
     * Gates the bitrate checks and the StreamRunning view switch, so neither acts before the
     * callee accepts.
     */
    private boolean isCalleeAcceptCall;
    private boolean isSendStreamingTimeOut = false;
    /**
     * Stops ringing and opens WebRTC playout, then continues from the current state.
     * IncomingReceived arms an 8 s connect timeout, SDPConnecting relies on the 15 s timer that
     * onState armed, and StreamRunning shows the call right away.
     */
    @Override
    public void calleeAcceptCall() {
        runOnUiThread(() -> {
            Log.d(TAG, "calleeAcceptCall state:" + RtcPhoneManager.getState());
            isCalleeAcceptCall = true;
            stopRinging();
            if(!isAgora) {
                webRtcPresenter.openAudioPlayout();
            }
            if (onRtcCallListener != null) {
                onRtcCallListener.hideRingingView();
            }
            switch (RtcPhoneManager.getState()) {
                case CallStateIncomingReceived:
                    if (onRtcCallListener != null) {
                        onRtcCallListener.startConnecting();
                    }
                    handler.removeMessages(TimerHandler.ACTION_CONNECT_TIMEOUT);
                    handler.sendEmptyMessageDelayed(TimerHandler.ACTION_CONNECT_TIMEOUT, 8000);
                    break;
                case CallStateSDPConnecting:
                    if (onRtcCallListener != null) {
                        onRtcCallListener.startConnecting();
                    }
                    break;
                case CallStateStreamRunning:
                    if(!isAgora) {
                        webRtcPresenter.setAudioEnable(!isMute);
                    }
                    showCallView();
                    startCountDown();
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Switches the call to Agora: video is turned off, then the engine joins with the room token
     * and account id, and the stored mute flag is applied. Setting isAgora before releasing WebRTC
     * makes the later mute, bitrate and report checks take the Agora branch.
     */
    @Override
    public void joinAgoraChannel(String channelName){
        Log.d(TAG, "joinAgoraChannel:" + channelName);
        onRtcCallListener.setVideoEnable(false);
        agoraIoPresenter.initEngine(this);
        agoraIoPresenter.joinChannel(channelName, mRoomBean.getAgoraToken(), PreferenceUtil.getInstance().getAccountId(account));
        agoraIoPresenter.setMute(isMute);
        isAgora = true;
        webRtcPresenter.release();
        RtcPhoneManager.sdpConnectionDone();
    }

    /**
     * Each of the four timeout codes hangs up using its own code as the trigger. Every message,
     * including codes it does not handle such as the 11 from startRecreateCountDown, is then
     * logged remotely.
     */
    private static class TimerHandler extends Handler {
        /**
         * Armed for 60 s when an outgoing call enters OutgoingInit, then replaced by the call-out
         * timeout once ringing starts.
         */
        final static int ACTION_CALL_IN_TIMEOUT = 1;
        final static int ACTION_CALL_OUT_TIMEOUT = 2;//outgoing call timeout after 60 sec
        final static int ACTION_CONNECT_TIMEOUT = 3;//connect timeout
        final static int ACTION_NO_MEDIA_TIMEOUT = 4;//connected without any media data after 15 sec
        private int activeHangupFailedCounts;
        private RtcCallActivity activity;

        private TimerHandler(RtcCallActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(TAG, TimerHandler.class.getName() + " message type: " + msg.what);
            switch (msg.what) {
                case ACTION_CALL_IN_TIMEOUT:
                case ACTION_CALL_OUT_TIMEOUT:
                case ACTION_CONNECT_TIMEOUT:
                case ACTION_NO_MEDIA_TIMEOUT:
                    if(activity != null) {
                        activity.hangUp(msg.what);
                    }
                    break;
                default:
                    break;
            }
            JSONObject sendObj = new JSONObject();
            try {
                sendObj.put("triggerHangUp", msg.what);
                activity.sendRemoteLog(sendObj, true);
            } catch (JSONException e) {
                Log.d(TAG, "handleMessage remote log json error:" + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * hasSet limits checkSetUserRating to one run. maxCallState keeps the highest state ordinal
     * reached and goes into the call report.
     */
    boolean hasShowPoorAlert = false;
    boolean hasSet = false;
    int maxCallState = 0;
    private boolean isAgora = false;
    @Override
    public void onState(RtcPhoneManager.CallState state) {
        Log.d(TAG, "onState CallState:" + state);
        // Keeps the furthest state reached, so falling back to an earlier state does not lower it.
        maxCallState = Math.max(maxCallState, state.ordinal());
        switch (state) {
            case CallStateIdle:
                if (handler != null) {
                    handler.removeMessages(TimerHandler.ACTION_CALL_IN_TIMEOUT);
                    handler.removeMessages(TimerHandler.ACTION_CALL_OUT_TIMEOUT);
                    handler.removeMessages(TimerHandler.ACTION_CONNECT_TIMEOUT);
                    handler.removeMessages(TimerHandler.ACTION_NO_MEDIA_TIMEOUT);
                }
                break;

            // The outgoing call gets 60 s to reach ringing before the handler hangs up with code
            // 1.
            case CallStateOutgoingInit:
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(TimerHandler.ACTION_CALL_IN_TIMEOUT, 60000);
                }
                startOutRinging();
                break;
            case CallStateIncomingReceived:
                if (handler != null) {
                    handler.removeMessages(TimerHandler.ACTION_CALL_IN_TIMEOUT);
                    handler.removeMessages(TimerHandler.ACTION_CALL_OUT_TIMEOUT);
                    handler.removeMessages(TimerHandler.ACTION_CONNECT_TIMEOUT);
                    handler.removeMessages(TimerHandler.ACTION_NO_MEDIA_TIMEOUT);
                }
                break;
            // Ringing replaces the init timer with a 60 s wait for the peer to answer.
            case CallStateOutgoingRinging:
                if (handler != null) {
                    handler.removeMessages(TimerHandler.ACTION_CALL_IN_TIMEOUT);
                    handler.sendEmptyMessageDelayed(TimerHandler.ACTION_CALL_OUT_TIMEOUT, 60000);
                }
                triggerRinging();
                break;
            // Clearing the disposables drops a late invite response. The call-out timer is
            // cancelled only for the caller, and connecting gets a fresh 15 s limit.
            case CallStateSDPConnecting:
                disposable.clear();
                if (handler != null) {
                    if (isCallOut) {
                        handler.removeMessages(TimerHandler.ACTION_CALL_OUT_TIMEOUT);
                    }
                    handler.removeMessages(TimerHandler.ACTION_CONNECT_TIMEOUT);
                    handler.sendEmptyMessageDelayed(TimerHandler.ACTION_CONNECT_TIMEOUT, 15000);
                }
                break;
            case CallStateStreamRunning:
                if (handler != null) {
                    handler.removeMessages(TimerHandler.ACTION_CONNECT_TIMEOUT);
                    handler.removeMessages(TimerHandler.ACTION_NO_MEDIA_TIMEOUT);
                    handler.removeMessages(TimerHandler.ACTION_CALL_OUT_TIMEOUT);
                }
                // The view and timer start here only if the callee has already accepted; otherwise
                // calleeAcceptCall does it later.
                if (isCalleeAcceptCall) {
                    if(!isAgora) {
                        webRtcPresenter.setAudioEnable(!isMute);
                    }
                    showCallView();
                    startCountDown();
                }
                break;
            // Arms the 15 s no-media hang-up only once; hangUp clears the guard.
            case CallStateStreamMiss:
                if (!isSendStreamingTimeOut) {
                    isSendStreamingTimeOut = true;
                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(TimerHandler.ACTION_NO_MEDIA_TIMEOUT, 15000);
                    }
                }
                break;
            // Shows the alert, hangs up with trigger 9, then drops signalling.
            case CallStateEndTimeout:
                showNetworkHangUpAlert();
                hangUp(9);
                signalConnectPresenter.disconnect();
                stopRinging();
                break;
            case CallStateEnd:
                stopRinging();
                checkSetUserRating();
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Runs once per screen. The call key is stored as the last call only for outgoing calls that
     * lasted more than 5 s without a flagged problem, for example 7000 ms.
     */
    private void checkSetUserRating(){
        if(hasSet){
            return;
        }

        long callTime = 0;
        if (startTime > 0) {
            callTime = (System.currentTimeMillis() - startTime);
        }
        if (callTime > 5000 && isCallOut && !sendReportLog) {
            GlobalData.getInstance(account).setLastCall(mRoomBean.getMsg() + "_" + mRoomBean.getStartTime());
        }
        hasSet = true;
    }

    @Override
    public void onHangUp(int triggerHangUp) {
        hangUp(triggerHangUp);
    }


    /**
     * Returns the new mute state after the toggle.
     */
    @Override
    public boolean getToggleMicro() {
        return toggleMicro();
    }

    @Override
    public boolean getToggleSpeaker() {
        return toggleSpeaker();
    }

    /**
     * Uses picture-in-picture from Android O; earlier versions return to the launcher screen.
     */
    @Override
    public void onMinimizeWindow() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                enterPipMode();
        } else {
            bringToBack();
        }
    }

    /**
     * Replaces any pending message 11 with one due in 3 s.
     */
    @Override
    public void startRecreateCountDown() {
        handler.removeMessages(11);
        handler.sendEmptyMessageDelayed(11, 3000);
    }

    @Override
    public void stopRecreateCountDown() {
        handler.removeMessages(11);
    }

    /**
     * Reports false when the power service was not obtained.
     */
    private boolean isScreenOn(){
        if(mPowerManager != null){
            return mPowerManager.isInteractive();
        }
        return false;
    }

    /**
     * True only when the top two running tasks both belong to the app package; fewer than two
     * tasks gives false.
     */
    public boolean checkIsInApp(Context context) {
        boolean isInApp = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(2);
        if (runningTaskInfos != null && runningTaskInfos.size() >= 2) {
            ActivityManager.RunningTaskInfo topTask = runningTaskInfos.get(0);
            ActivityManager.RunningTaskInfo nextTask = runningTaskInfos.get(1);
            if (topTask.topActivity.getPackageName().equals("com.cymevia.securecomm") && nextTask.topActivity.getPackageName().equals("com.cymevia.securecomm")) {
                isInApp = true;
            }
        }
        return isInApp;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * True when targetUid and account each match one part of the room message, for example ("b",
     * "a") for room "a-b". A message without "-" throws inside the try and gives false.
     */
    public boolean isChatRoomCallingIn(String targetUid, String account) {
        if (mRoomBean == null) {
            return false;
        }
        boolean result = false;
        try {
            String[] target = mRoomBean.getMsg().split("-");
            if (target[0].equals(targetUid) || target[1].equals(targetUid)) {
                if (target[0].equals(account)) {
                    result = true;
                } else if (target[1].equals(account)) {
                    result = true;
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
    /**
     * The account parameter hides the field, so this.account is this activity's own account. The
     * result is true when targetUid is this account and account is the current contact.
     */
    public boolean isChatRoomCallingOut(String targetUid, String account){
        if(contact == null){
            return false;
        }
        boolean result = false;
        try {
            if (targetUid.equals(this.account) && account.equals(contact.getAccountName())) {
                result = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Asks the signal presenter to send pending candidates, then queues itself again in 500 ms.
     * The loop stops only when onDestroy cancels it.
     */
    private Runnable checkCandidatesRunnable = new Runnable() {
        @Override
        public void run() {
            if(signalConnectPresenter != null){
                signalConnectPresenter.checkSendCandidates();
            }
            Tools.globalQueue.postRunnable(checkCandidatesRunnable, 500);
        }
    };
}
