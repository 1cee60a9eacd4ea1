/*
 * Rings for one incoming call, described by the RoomBean passed in the start intent, and keeps a
 * foreground notification up while it rings. onStartCommand first checks whether the app's
 * one-to-one call, a group call or the cellular line is busy. If so, it records the call without
 * ringing. Otherwise it starts the ringtone and vibration and a once-per-second check loop that
 * ends the ringing on timeout, a tap on the notification, the call screen becoming active, or a
 * server reply saying the room is no longer ringing. A static sharedInstance exposes the running
 * service. A local "ACTION_DENY_CALL" broadcast hangs up, and getConnectionAndStartCall gives the
 * telecom framework a Connection for the ringing room.
 */
package com.cymevia.securecomm.rtc.model;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.TempMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.service.NotificationIntentService;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.GroupCallActivity;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds one ringing call at a time: each start command can replace mRoomBean and always resets the
 * tick count, while the check loop, ringer and focus request are shared by whichever call is
 * current.
 */
public class RtcCallService extends Service {
    private static final String TAG = RtcCallService.class.getSimpleName();

    private static final String TYPE_CALL_FOREGROUND = "CallService";
    /**
     * The foreground notification is posted under this value plus 10, that is 1010.
     */
    private static final int MESSAGE_CALL_NOTIFY_ID = 1000;
    /**
     * Set on every start command and cleared in onDestroy, so it is null before the first start
     * and after the service is destroyed.
     */
    private static RtcCallService sharedInstance;

    /**
     * Its msg holds parts split on "-": part 0 is the caller's uid and part 1 is this device's
     * account. For example, "u1-u2" gives caller u1 and account u2.
     */
    private RoomBean mRoomBean;
    private String account;
    protected AudioManager audioManager;
    private Vibrator mVibrator;
    private Ringtone mRingerPlayer;
    /**
     * Counts ticks of checkRingRunnable, roughly one per second. It is reset to 0 on each start
     * command and on timeout.
     */
    private int ringingCount = 0;
    private Handler handler = new Handler();
    /**
     * Captured once in onCreate and used only by initSpeaker to pick the stream the volume keys
     * control.
     */
    private Activity mActivity;
    /**
     * Set from outside through setRtcCallActivityActive. When true, the next tick stops ringing
     * without saving a call record.
     */
    private boolean isRtcCallActivityActive = false;

    private AudioAttributes ringingAttributes;
    /**
     * Kept so abandonAudioFocus can release the same request on API 26 and later.
     */
    private AudioFocusRequest focusRequest;
    private ScheduledExecutorService scheduleTaskExecutor;

    /**
     * On a deny it stops ringing, asks the server to hang up and saves the call with status 0,
     * which saveMissingCall marks read without a missed-call notification.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopNotifyAndRinging();
            doHangup();
            saveMissingCall(0);
        }
    };
    /**
     * Does nothing unless both the account and the room are known. The query string passes the
     * room msg as roomId, the account as userId and character=1, and both success and failure are
     * ignored.
     */
    private void doHangup(){

       if(account!=null && mRoomBean !=null){
           String roomIdPost = "?roomId=" + mRoomBean.getMsg() + "&userId=" + account + "&character=1";
           AccountManager.getInstance().doHangup(new AccountManager.OnResponseListener() {
               @Override
               public void onRequestFail(Exception e) {
               }
               @Override
               public void onRequestSuccess(Object res) {
               }
           }, account, PreferenceUtil.getInstance().getToken(account), roomIdPost);
       }
    }

    public RtcCallService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mActivity = SecureCommApplication.getInstance().getCurrentActivity();
        // Registered here and unregistered in onDestroy, so the deny receiver lives exactly as
        // long as the service.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mReceiver, new IntentFilter("ACTION_DENY_CALL"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        // Cancels the check loop so no further tick reaches a destroyed service.
        Tools.globalQueue.cancelRunnable(minCheckRunnable);
        sharedInstance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // Gives each new call its full 120 ticks, even when the service is already running.
        ringingCount = 0;
        sharedInstance = this;
        // Clears a tap left over from an earlier call, so this call is not stopped on its first
        // tick.
        GlobalData.setIsClickCallForegroundNotify(false);
        // Without the extra, the previous room and account stay in place.
        if (intent!=null && intent.hasExtra("roomBean")) {
            mRoomBean = intent.getParcelableExtra("roomBean");
            setAccount();
        }

        TelephonyManager tm = (TelephonyManager) SecureCommApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // The line counts as busy when the app's one-to-one call is not idle while the call screen
        // exists, when a group call is not idle, or when the cellular line is not idle.
        if ((RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle && (RtcCallActivity.getInstance() != null)) || (!GroupCallActivity.isGroupCallStateIdle()) || (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE)) {
            Log.d(TAG, "RTC phone state is not Idle:" + RtcPhoneManager.getState());
            // The runnable is posted to the main looper, so it runs after this onStartCommand
            // returns. This means the startForeground call below runs first and the later
            // stopForeground removes its notification. The call is saved with status 1, which is
            // marked read.
            new Handler().postDelayed(() -> {
                stopForeground(true);
                saveMissingCall(1);
            }, 200);
        } else {

            // Cancelling before posting keeps a single chain of ticks even when a second start
            // command arrives during ringing.
            if(minCheckRunnable !=null){
                Tools.globalQueue.cancelRunnable(minCheckRunnable);
            Tools.globalQueue.postRunnable(minCheckRunnable);}

            startRinging();
            Log.i(TAG, "CurrentActivity: " + SecureCommApplication.getInstance().getCurrentActivity());
        }
        // Runs on both branches. In the busy branch it is undone 200 ms later by the posted
        // runnable.
        startForeground(MESSAGE_CALL_NOTIFY_ID + 10, customizeCallServiceNotification(RtcCallService.this, mRoomBean));
        // The system does not restart the service after it is killed, so it never runs without a
        // call intent for that reason.
        return START_NOT_STICKY;
    }

    /**
     * Used from outside this service; checkRingRunnable reads the flag on its next tick.
     */
    public void setRtcCallActivityActive(boolean RtcCallActivityActive) {
        isRtcCallActivityActive = RtcCallActivityActive;
    }

    /**
     * The loop is cancelled before the ringer stops, so no tick can restart a query after ringing
     * has ended. stopForeground(true) also removes the call notification.
     */
    private void stopNotifyAndRinging() {
        Log.d(TAG, "stopNotifyAndRinging");
        Tools.globalQueue.cancelRunnable(minCheckRunnable);
        stopRinging();
        stopForeground(true);
    }

    /**
     * Wakes the screen and opens the call screen as an incoming, not yet accepted call. The room
     * is passed both inside the "fcmBundle" bundle and as a direct extra, mirroring the
     * notification's content intent.
     */
    private void launchRtcCall() {
        userPowerManagerWakeup();
        Bundle fcmBundle = new Bundle();
        fcmBundle.putParcelable("paramRtcCallRoomData", mRoomBean);
        Intent callIntent = new Intent(RtcCallService.this, RtcCallActivity.class);
        callIntent.putExtra("fcmBundle", fcmBundle);
        callIntent.putExtra("paramIsCallOut", false);
        callIntent.putExtra("paramMyAccount", account);
        callIntent.putExtra("roomBean", mRoomBean);
        callIntent.putExtra("accecptCall", false);

        try {
            // Uses request code 12345 and no flags. A failed send is only printed and does not
            // stop the caller.
            PendingIntent.getActivity(RtcCallService.this, 12345, callIntent, 0).send();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void userPowerManagerWakeup() {
        PowerManager pm = (PowerManager) SecureCommApplication.getInstance().getSystemService(Context.POWER_SERVICE);
        // The 5-second timeout makes the lock release itself, so no release call is needed.
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "POWER_MANAGER_WAKEUP");
        wakeLock.acquire(TimeUnit.SECONDS.toMillis(5));
    }

    private void setAccount() {
        // Takes the second "-" part. A msg with no "-" throws ArrayIndexOutOfBoundsException here.
        account = mRoomBean.getMsg().split("-")[1];
    }

    /**
     * callStatus is 0 for a deny, 1 for busy or timeout, and 2 when the server query ends the
     * call. Only status 2 raises a missed-call notification; the other statuses mark the new
     * record read.
     */
    private synchronized void saveMissingCall(int callStatus) {
        Log.d(TAG, "Save Missing Call:");
        if (mRoomBean == null) {
            return;
        }

        // Used to deduplicate records. For example, msg "u1-u2" with startTime 1700 gives
        // "u1-u2-1700", so a second save for the same call, such as a deny after the server
        // already ended it, finds the key and stops.
        String callKey = mRoomBean.getMsg() + "-" + mRoomBean.getStartTime();
        String uid = mRoomBean.getMsg().split("-")[0];

        // -1 means no chat room exists yet, and one is created for the contact. An unknown caller
        // is added as a contact first, as the call screen does.
        long roomId = SecureCommDBManager.getInstance(account).getChatRoomIdByAccountName(uid);

        // An unknown caller gets a contact whose display name is the uid itself.
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(uid);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(uid, uid, "", 0, false, false);
        }
        String contactName = contact.getDisplayName();
        if (roomId == -1) {
            roomId = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
        }

        // Uses the current synced time for both time arguments. A negative result means a record
        // with this callKey already exists.
        long messageId = SecureCommDBManager.getInstance(account).saveCallMessage(roomId, 1, 1, -1, uid, "0", SyncTimeUtil.getTime(), 0, callKey, 0, true, SyncTimeUtil.getTime(), "", 0);

        if (messageId < 0) {
            Log.d(TAG, "SaveCallRecord return, callKey exists : " + callKey + " , roomId:" + roomId);
            return;
        } else {
            Log.d(TAG, "SaveCallRecord saveTextMessage id:" + messageId + " isCallOut:false roomId:" + roomId);
            // The status passed in overwrites the status the message was saved with.
            SecureCommDBManager.getInstance(account).updateMessageStatusById(messageId, callStatus);
        }

        MqttMessage message = new MqttMessage();
        message.setPayload("".getBytes());
        // Queued only when a new record was saved, so duplicates add no queue event.
        MqttClientManager.getInstance(account).addEventQueue(account, MqttMessageUtil.TopicType.MessageBox, new TempMessage("", message));
        // Also reached only for a new record, so a duplicate save leaves the app's incoming-call
        // flag unchanged.
        SecureCommApplication.getInstance().setIncomingCall(false);
        if (callStatus == 2) {
            NotifyUtil.showMissingCallNotify(RtcCallService.this, contactName, account);
        } else {
            SecureCommDBManager.getInstance(account).setSelfMessageRead(messageId);
        }

    }

    /**
     * Asks the server whether a call is still ringing for this account, sending the turnRank from
     * the "global" database and the device UUID. Failures are ignored, so ringing simply continues
     * to the next tick.
     */
    private void checkIncomingCallQuery() {
        if (account == null) {
            return;
        }

        JsonObject jsonObject = new JsonObject();
        jsonObject.add("turnRank", SecureCommDBManager.getInstance("global").getTurnRank());
        jsonObject.addProperty("uuid", PreferenceUtil.getInstance().getUUID(account));

        CallServiceManager.getInstance().getCallService().incomingCallQuery(account, CallServiceManager.getInstance().getCallServiceHeader(account), jsonObject).enqueue(new Callback<RoomBean>() {

            @Override
            public void onResponse(Call<RoomBean> call, Response<RoomBean> response) {
                // A null body fails the instanceof test, so an empty reply is ignored like a
                // failure.
                if (!(response.body() instanceof RoomBean)) {
                    return;
                }
                RoomBean roomData = response.body();
                incomingCallQueryResponseSuccess(roomData, account);

            }

            @Override
            public void onFailure(Call<RoomBean> call, Throwable t) {

            }
        });
    }

    private void incomingCallQueryResponseSuccess(RoomBean roomData, String myAccount) {

        Log.d(TAG, "incoming call query api response " + roomData);
        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("roomCode", roomData.getCode());
            bodyJson.put("roomId", roomData.getMsg());

        } catch (JSONException e) {
            Log.d(TAG, "incoming call query api response body json error:" + e);
            e.printStackTrace();
        }
        // Ringing continues only when the reply has code 1 and names the same call. Code 1 for
        // another room, or any other code, ends this call and saves it as missed (status 2),
        // unless the user already tapped the call notification.
        if (roomData.getCode() == 1) {

            if (Tools.isSameCall(mRoomBean, roomData)) {

            } else {
                stopNotifyAndRinging();
                if (!GlobalData.isIsClickCallForegroundNotify()) {
                    saveMissingCall(2);
                }
            }
        } else {
            stopNotifyAndRinging();
            if (!GlobalData.isIsClickCallForegroundNotify()) {
                saveMissingCall(2);
            }
        }
    }

    /**
     * Reposts itself every 1000 ms on Tools.globalQueue and hands each check to the UI thread. It
     * runs until stopNotifyAndRinging or onDestroy cancels it, so the 120-tick limit gives about
     * two minutes of ringing.
     */
    private Runnable minCheckRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "minCheckRunnable running");
            AndroidUtilities.runOnUIThread(checkRingRunnable);
            Tools.globalQueue.postRunnable(minCheckRunnable, 1000);
        }
    };

    /**
     * The checks run in a fixed order: timeout, then notification tap, then active call screen,
     * then server query. For example, the 121st tick stops ringing and saves status 1 before any
     * of the other checks run.
     */
    private Runnable checkRingRunnable = new Runnable() {
        @Override
        public void run() {
            ringingCount++;
            if (ringingCount > 120) {
                ringingCount = 0;
                Log.d(TAG, "checkRingRunnable ringingCount > 120");
                stopNotifyAndRinging();
                saveMissingCall(1);
            } else if (GlobalData.isIsClickCallForegroundNotify()) {
                Log.d(TAG, "checkRingRunnable isIsClickCallForegroundNotify");
                stopNotifyAndRinging();

            } else if (isRtcCallActivityActive) {
                Log.d(TAG, "checkRingRunnable isRtcCallActivityActive");
                stopNotifyAndRinging();
            } else {
                Log.d(TAG, "checkRingRunnable normal");
                checkIncomingCallQuery();
            }
        }

    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    /**
     * Builds the call notification. The accept and deny buttons go through
     * NotificationIntentService, while tapping the body or the full-screen intent opens the call
     * screen.
     */
    private Notification customizeCallServiceNotification(Context context, RoomBean roomBean) {
        String appName = context.getString(R.string.app_name);
        if (PreferenceUtil.getInstance().getAccountList().size() > 1) {
            // With more than one account, the title becomes "[nickname] " followed by the app
            // name, so the user can tell which account is being called.
            appName = "[" + PreferenceUtil.getInstance().getNickName(account) + "]" + " " + appName;
        }

        String callerName = getCallerName(roomBean);
        Bundle fcmBundle = new Bundle();
        fcmBundle.putParcelable("paramRtcCallRoomData", roomBean);
        String channelID = PreferenceUtil.getInstance().getLastChannelID();
        // The channel id is the last stored channel id followed by the call channel suffix.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelID + NotifyUtil.NOTIFICATION_CHANNEL_CALL);
        String textContent = "";
        // Any call type other than "audio", including null-free unknown values, takes the video
        // icon and text.
        if (roomBean.getCallType().equals("audio")) {

            builder.setSmallIcon(R.drawable.ic_call_background_run_s);
            textContent = this.getString(R.string.text_notify_call, callerName);

        } else {
            builder.setSmallIcon(R.drawable.ic_videocall_background_run_s);
            textContent = this.getString(R.string.text_notify_videocall, callerName);
        }

        Intent acceptIntent = new Intent(this, NotificationIntentService.class);
        acceptIntent.setAction("ACTION_LAUNCH_CALL");
        acceptIntent.putExtra("paramMyAccount", account);
        acceptIntent.putExtra("roomBean", roomBean);
        PendingIntent contentPendingIntent = PendingIntent.getService(this, 0, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent accept = new Intent(this, NotificationIntentService.class);
        accept.setAction("ACTION_ACCEPT_CALL");
        accept.putExtra("paramMyAccount", account);
        accept.putExtra("roomBean", roomBean);
        PendingIntent acceptCallPendingIntent = PendingIntent.getService(this, 0, accept, PendingIntent.FLAG_UPDATE_CURRENT);


        Intent deny = new Intent(this, NotificationIntentService.class);
        deny.setAction("ACTION_DENY_CALL");
        // All three service PendingIntents use request code 0 with FLAG_UPDATE_CURRENT. Their
        // different actions keep them apart, so each button keeps its own intent.
        PendingIntent denyCallPendingIntent = PendingIntent.getService(this, 0, deny, PendingIntent.FLAG_UPDATE_CURRENT);


        Intent callIntent = new Intent(this, RtcCallActivity.class);

        callIntent.putExtra("fcmBundle", fcmBundle);
        callIntent.putExtra("paramIsCallOut", false);
        callIntent.putExtra("paramMyAccount", account);
        callIntent.putExtra("roomBean", roomBean);
        callIntent.putExtra("accecptCall", false);

        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.foreground_notification_layout);
        contentView.setTextViewText(R.id.notificationTitleTxt, appName);
        contentView.setTextViewText(R.id.notificationContentTxt, textContent);

        // The custom layout does not follow the theme by itself, so the text colour is set from
        // the system dark-theme setting.
        if (Tools.getSystemIsDarkTheme()) {
            contentView.setTextColor(R.id.notificationTitleTxt, getResources().getColor(R.color.colorWhite));
            contentView.setTextColor(R.id.notificationContentTxt, getResources().getColor(R.color.colorWhite));
        } else {
            contentView.setTextColor(R.id.notificationTitleTxt, getResources().getColor(R.color.colorBlack));
            contentView.setTextColor(R.id.notificationContentTxt, getResources().getColor(R.color.colorBlack));
        }

        if (roomBean.getCallType().equals("audio")) {
            contentView.setImageViewResource(R.id.notifyImage, R.drawable.ic_call_background_run);
        } else {
            contentView.setImageViewResource(R.id.notifyImage, R.drawable.ic_videocall_background_run);
        }

        contentView.setTextColor(R.id.acceptCallBtn, getResources().getColor(R.color.colorWhiteAlpha_DE));
        contentView.setTextColor(R.id.denyCallBtn, getResources().getColor(R.color.colorWhiteAlpha_DE));

        contentView.setOnClickPendingIntent(R.id.acceptCallBtn, acceptCallPendingIntent);
        contentView.setOnClickPendingIntent(R.id.denyCallBtn, denyCallPendingIntent);

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(Notification.CATEGORY_CALL);
        builder.setCustomContentView(contentView);
        // The same call-screen intent serves as both the content intent and the full-screen
        // intent, with high priority and the call category.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        builder.setFullScreenIntent(PendingIntent.getActivity(this, 0, callIntent, PendingIntent.FLAG_UPDATE_CURRENT), true);

        return builder.build();
    }

    /**
     * Falls back to the first msg part. The contact lookup uses the room's targetUid in this
     * account's database; the local variable shadows the account field, which is why the database
     * is selected with this.account.
     */
    private String getCallerName(RoomBean roomBean) {
        String account = roomBean.getMsg().split("-")[0];
        Contact contact = SecureCommDBManager.getInstance(this.account).getContactByAccountName(roomBean.getTargetUid());

        if (contact != null) {
            account = contact.getNameForDisplay();
        }
        return account;
    }

    public synchronized void startRinging() {

        JSONObject logJson = new JSONObject();
        try {
            logJson.put("Ringing", "callee start");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sets ringtone mode, Bluetooth SCO routing and speaker-off before any sound plays.
        initSpeaker(AudioManager.MODE_RINGTONE, AudioManager.STREAM_NOTIFICATION);
        if (audioManager != null && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)) {
            if (mVibrator != null) {

                // Durations alternate off and on, starting with off. Repeat index 1 loops from the
                // first 1000, giving 1 s of vibration and 1 s of pause until stopRinging cancels
                // it. Silent ringer mode skips vibration.
                long[] patternArr = {0, 1000, 1000};
                int repeat = 1;

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build();
                mVibrator.vibrate(patternArr, repeat, audioAttributes);

            }
        }
        // The null check prevents a second player while one is ringing. stopRinging sets the
        // player back to null, so a later call can ring again.
        if (mRingerPlayer == null) {
            mRingerPlayer = RingtoneManager.getRingtone(RtcCallService.this, Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/call_ringing"));

            AudioAttributes ringAudioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            mRingerPlayer.setAudioAttributes(ringAudioAttributes);
            // Focus is requested before play so the ringtone starts with transient focus.
            requestRingingAudioFocus();
            mRingerPlayer.play();

        } else {
            Log.i(TAG, "already ringing");
        }
    }

    /**
     * Routes audio to a connected Bluetooth headset over SCO and keeps the speakerphone off. The
     * volume keys of the captured activity then control streamType.
     */
    public void initSpeaker(int mode, int streamType) {
        if (audioManager != null) {
            audioManager.setMode(mode);
            if (Tools.isBluetoothHeadsetConnected()) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            }
            audioManager.setSpeakerphoneOn(false);
        } else {
            Log.e(TAG, "AUDIO MANAGER ERROR");
        }
        if (mActivity != null)
            mActivity.setVolumeControlStream(streamType);
    }

    /**
     * Focus changes are ignored, so losing focus does not pause the ringtone.
     */
    private AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    private void requestRingingAudioFocus() {
        if (audioManager == null)
            return;
        // On API 26 and later, an exclusive transient gain that accepts a delayed grant is
        // requested. Older versions request transient focus on STREAM_RING through the listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ringingAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                            .setAudioAttributes(ringingAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(onAudioFocusChangeListener, handler)
                            .build();
            audioManager.requestAudioFocus(focusRequest);
        } else {
            audioManager.requestAudioFocus(onAudioFocusChangeListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    /**
     * Undoes startRinging: stops and clears the player, cancels vibration, releases focus and
     * restores normal mode with SCO and speaker off. Calling it again only repeats these resets,
     * because the player is already null.
     */
    public synchronized void stopRinging() {

        JSONObject logJson = new JSONObject();
        try {
            logJson.put("Ringing", "stop");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mRingerPlayer != null) {
            mRingerPlayer.stop();
            mRingerPlayer = null;
        }

        if (mVibrator != null) {
            mVibrator.cancel();
        }
        abandonAudioFocus();
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if (Tools.isBluetoothHeadsetConnected()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
            audioManager.setSpeakerphoneOn(false);
        }
    }

    private void abandonAudioFocus() {
        if (audioManager == null)
            return;
        // When a request object was stored, it is released and the method returns. Otherwise the
        // listener-based release runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
                return;
            }
        }
        audioManager.abandonAudioFocus(onAudioFocusChangeListener);
    }


    /**
     * Returns null when no instance is running.
     */
    public static RtcCallService getSharedInstance() {
        return sharedInstance;
    }

    public RoomBean getRoomBean() {
        return mRoomBean;
    }

    /**
     * True while this device is placing a call that the other side has not answered yet.
     */
    public boolean isOutgoing() {
        RtcPhoneManager.CallState state = RtcPhoneManager.getState();
        return state == RtcPhoneManager.CallState.CallStateOutgoingInit || state == RtcPhoneManager.CallState.CallStateOutgoingRinging;
    }

    /**
     * Hands the system a Connection for the ringing room and opens the call screen. Answer and
     * reject from the system UI take the same way as the notification's accept and deny buttons.
     */
    public Connection getConnectionAndStartCall() {
        // Answer sends the same accept action as the notification's accept button and marks the
        // connection active. Reject sends the deny action and ends with cause REJECTED, while a
        // local disconnect ends with cause LOCAL; both destroy the connection.
        Connection connection = new Connection() {
            @Override
            public void onAnswer() {
                Intent accept = new Intent(RtcCallService.this, NotificationIntentService.class);
                accept.setAction("ACTION_ACCEPT_CALL");
                accept.putExtra("paramMyAccount", account);
                accept.putExtra("roomBean", mRoomBean);
                startService(accept);
                setActive();
            }

            @Override
            public void onReject() {
                Intent deny = new Intent(RtcCallService.this, NotificationIntentService.class);
                deny.setAction("ACTION_DENY_CALL");
                startService(deny);
                setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
                destroy();
            }

            @Override
            public void onDisconnect() {
                setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
                destroy();
            }
        };
        // The connection is marked ringing and VoIP before the call screen opens. launchRtcCall
        // runs at once, without waiting for an answer.
        connection.setAudioModeIsVoip(true);
        connection.setRinging();
        launchRtcCall();
        return connection;
    }

}
