/*
 * Hosts an audio-only group conference in an embedded JitsiMeetView for the group passed in the
 * intent. onCreate reads the group, builds a signed token carrying the user's avatar and nickname,
 * wires a listener and joins the room named after the group id. The listener's join and terminate
 * events drive setGroupCallAction, which sends join (1) or leave (2) group messages; leaving ends
 * in hangup, which finishes the activity. A static state field lets other code ask whether a call
 * is idle. Audio routing is set on join, toggled from the menu and reset in onDestroy, and on
 * Android O and later back, home and leaving the app move the call into picture-in-picture.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Rational;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.modules.core.PermissionListener;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.message.SendGroupMessagePresenter;
import com.cymevia.securecomm.message.SendGroupMessagePresenterImpl;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.Key;
import java.util.Map;

import org.jitsi.meet.sdk.JitsiMeetActivityDelegate;
import org.jitsi.meet.sdk.JitsiMeetActivityInterface;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetView;
import org.jitsi.meet.sdk.JitsiMeetViewListener;
import org.json.JSONObject;

public class GroupCallActivity extends BaseActivity implements JitsiMeetActivityInterface {

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    /**
     * States of the call held in the static field: WillJoined in onCreate and on the will-join
     * event, Joined on join, Idle after onDestroy; Terminated is not assigned in this class.
     */
    public enum GroupCallState{
        Idle,
        WillJoined,
        Joined,
        Terminated
    }

    /**
     * Key under which onCreate expects a parcelable GroupInfo, not just an id.
     */
    public static final String EXTRA_GROUP_INFO = "GROUP_ID";

    private String mServerUrl = ServerConstant.SERVER_CONFERENCE_CALL;                  // conference server url
    String mGroupId = "";
    private String mNickName;
    private String mAvatarUrl;
    /**
     * Filled by generateJwtString, which must run before genOptions reads it.
     */
    private String mJwtString = "";             // JWT token string;
    private JitsiMeetView mJitsiMeetView;

    private Key mSecretKey;
    /**
     * Static, so its value outlives each activity instance and is shared by all of them;
     * isGroupCallStateIdle reads it.
     */
    private static GroupCallState state = GroupCallState.Idle;
    private AudioManager audioManager;
    public boolean enableSpeaker;

    private PowerManager mPowerManager;
    private Context mContext;

    private GroupInfo mGroupInfo;
    private SendGroupMessagePresenter sendGroupMessagePresenter;
    /**
     * Last action passed to setGroupCallAction, 0 before any; comparing against it turns repeated
     * join or leave events into no-ops.
     */
    private int mActionType = 0;            // 1: join group call 2: leave group call

    private JitsiMeetViewListener mJitsiMeetViewListener;

    private final String TAG = "GroupCallActivity";
    private final int PERMISSION_ALL = 100;
    /**
     * Millis when the join was handled; -1 means no join was recorded, or it was already counted
     * in hangup.
     */
    private long startCallTimeStamp = -1;

    // ----------------------------------------------------- UI Components
    Toolbar mToolbar;
    ViewGroup mGroupCallLayout;
    ImageView mGroupCallLayoutMask;

    /**
     * True before any call has started and again once onDestroy has reset the state.
     */
    public static boolean isGroupCallStateIdle(){
        return state == GroupCallState.Idle;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards to the Jitsi delegate so the embedded SDK sees results of activities it
        // started.
        JitsiMeetActivityDelegate.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Below O nothing happens, so back neither closes nor leaves the call; on O and later the
        // call shrinks to picture-in-picture.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            enterPipMode();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_call);

        mContext = this;
        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // Without extras the activity carries on with a null group, so mGroupId stays empty.
        if(getIntent() != null && getIntent().getExtras() != null){
            mGroupInfo = getIntent().getExtras().getParcelable(EXTRA_GROUP_INFO);
            if(mGroupInfo == null){
                NotifyUtil.hideGroupCallNotify(this);
                // finish() does not end onCreate; the setup below still runs with a null group.
                finish();
            }
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        state = GroupCallState.WillJoined;
        // Must precede initJitsiView, since genOptions reads the token.
        generateJwtString();

        initToolbar();

        initComponent();
        // initListener must run before initJitsiView, which attaches the listener; initComponent
        // creates the view and room id both rely on.
        initListener();
        initJitsiView();


        Log.writeEventLogToFireBase(Log.K_group_join_conference_call, null, this);
    }

    /**
     * Run once the conference is joined: communication mode, Bluetooth SCO when a headset is
     * found, speaker off. Resetting enableSpeaker makes the menu toggle start from off.
     */
    public void initSpeaker() {
        enableSpeaker = false;
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if(isBluetoothHeadsetConnected()) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            }
            audioManager.setSpeakerphoneOn(enableSpeaker);
        } else {
            Log.e(TAG, "AUDIO MANAGER ERROR");
        }
    }

    private boolean isBluetoothHeadsetConnected() {
        // On M and later the output devices are searched for a SCO device; older versions fall
        // back to whether A2DP is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                    return true;
                }
            }
            return false;
        }
        return audioManager.isBluetoothA2dpOn();
    }

    /**
     * Flips the flag and routes audio: on stops SCO first, then enables the speaker; off restarts
     * SCO if a headset is found, then disables it. The flag flips even when audioManager is null.
     */
    public boolean toggleSpeaker() {
        enableSpeaker = !enableSpeaker;
        if (audioManager != null) {
            if(enableSpeaker){
                if(audioManager.isBluetoothScoOn()){
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                }
                audioManager.setSpeakerphoneOn(true);
            } else {
                if(isBluetoothHeadsetConnected()){
                    audioManager.startBluetoothSco();
                    audioManager.setBluetoothScoOn(true);
                }
                audioManager.setSpeakerphoneOn(false);
            }
        } else {
            Log.e(TAG, "AUDIO MANAGER ERROR");
        }

        return enableSpeaker;
    }

    /**
     * Builds the token from an avatar URL (a fixed default image when no thumb key is stored), the
     * stored nickname, and an HS256 key newly generated on each call.
     */
    private void generateJwtString() {
        // SERVER_S3 is a format pattern filled with PHOTO_DOC; the thumb key is appended to it.
        String AVATAR_URL = String.format(ServerConstant.SERVER_S3, ServerConstant.PHOTO_DOC);
        String avatar = PreferenceUtil.getInstance().getThumbKey(account);
        if(avatar == null || avatar.isEmpty()){
            mAvatarUrl = "https://s3-ap-northeast-1.amazonaws.com/persistencestg.chatapp.example/UserPhoto/avatar_multicall.png";
        } else {
            mAvatarUrl = AVATAR_URL + avatar;
        }
        mNickName = PreferenceUtil.getInstance().getNickName(account);
        // values are escaped so that quotes in the nickname keep the payload valid JSON
        String jwtPayload = "{" +
                "\"context\": {" +
                "\"user\": {" +
                "\"avatar\": " + JSONObject.quote(mAvatarUrl) + "," +
                "\"name\": " + JSONObject.quote(mNickName) +
                "}" +
                "}" +
                "}" ;
        mSecretKey = Keys.secretKeyFor(SignatureAlgorithm.HS256);

        // compact() yields header, payload and signature joined by dots, each Base64URL encoded;
        // the header gets typ beside the alg set by signWith.
        mJwtString = Jwts.builder()
                .setHeaderParam("typ", "JWT")
                .setPayload(jwtPayload)
                .signWith(mSecretKey)
                .compact();
    }

    private void initToolbar() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        if(getSupportActionBar() != null){
            // A title is set only for a group with a non-empty name; otherwise the default title
            // stays.
            if(mGroupInfo != null && !mGroupInfo.getGroupName().isEmpty()){
                getSupportActionBar().setTitle(mGroupInfo.getGroupName());
            }
            // The up arrow appears only on O and later, where onOptionsItemSelected turns it into
            // picture-in-picture.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                getSupportActionBar().setHomeButtonEnabled(true);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    private void initComponent() {
        mGroupCallLayoutMask = findViewById(R.id.groupCallLayoutMask);
        mGroupCallLayout = findViewById(R.id.groupCallLayout);
        if(mGroupInfo != null){
            // The room name is the group id in decimal, e.g. id 42 gives room "42".
            mGroupId = Long.toString(mGroupInfo.getId());
        }

        sendGroupMessagePresenter = SendGroupMessagePresenterImpl.getInstance(account);
        // Created here, but added to the layout only in initJitsiView and only if options are
        // built.
        mJitsiMeetView = new JitsiMeetView(this);

        Log.d(TAG, "mServerUrl: " + mServerUrl + ", mGroupId: " + mGroupId);
    }

    private void initListener() {
        mJitsiMeetViewListener = new JitsiMeetViewListener() {
            @Override
            public void onConferenceJoined(Map<String, Object> data) {
                Log.d(TAG, "onConferenceJoined");
                // Join records Joined, sends the join message via setGroupCallAction(1), hides the
                // mask, then sets audio routing.
                state = GroupCallState.Joined;
                setGroupCallAction(1);
                disableGroupLayoutMask();
                initSpeaker();
            }

            @Override
            public void onConferenceWillJoin(Map<String, Object> data) {
                state = GroupCallState.WillJoined;
            }

            @Override
            public void onConferenceTerminated(Map<String, Object> data) {
                Log.d(TAG, "onConferenceTerminated");
                // Leave path: setGroupCallAction(2) calls hangup, which finishes the activity.
                setGroupCallAction(2);
            }
        };
    }

    private void initJitsiView() {
        JitsiMeetConferenceOptions options = genOptions();
        // If genOptions returns null the view is never joined or added, leaving the layout empty.
        if(options != null){
            mJitsiMeetView.setListener(mJitsiMeetViewListener);
            mJitsiMeetView.join(options);
            mGroupCallLayout.addView(mJitsiMeetView);
            // The mask stays over the call view and takes touches until onConferenceJoined hides
            // it.
            enableGroupLayoutMask();
        }
    }

    private JitsiMeetConferenceOptions genOptions() {
        JitsiMeetConferenceOptions options = null;
        try {
            // Audio only, video muted; the token carries the avatar and name shown to others.
            options = new JitsiMeetConferenceOptions.Builder()
                    .setServerURL(new URL(mServerUrl))
                    .setRoom(mGroupId)
                    .setAudioMuted(false)
                    .setVideoMuted(true)
                    .setAudioOnly(true)
                    .setToken(mJwtString)
                    .setWelcomePageEnabled(false)
                    .build();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (Exception e){
            e.printStackTrace();
        }

        return options;
    }

    private void enableGroupLayoutMask() {
        if(mGroupCallLayoutMask != null){
            mGroupCallLayoutMask.setClickable(true);
        }
    }

    private void disableGroupLayoutMask() {
        if(mGroupCallLayoutMask != null){
            mGroupCallLayoutMask.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // hangup returns at once if a leave event already disposed the view, so the leave message
        // goes out once per view.
        hangup();
        JitsiMeetActivityDelegate.onHostDestroy(this);

        NotifyUtil.hideGroupCallNotify(this);
        // Reset even when the call never joined, so isGroupCallStateIdle is true after any exit.
        state = GroupCallState.Idle;

        // Undoes initSpeaker and toggleSpeaker: SCO off, speaker off, normal mode.
        if (audioManager != null) {
            if(audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Synchronized with setGroupCallAction; the first call sets the view to null, so later calls
     * return early.
     */
    private synchronized void hangup() {
        if(mJitsiMeetView == null){
            return;
        }

        // 30 second show jitsi meeting calculate for missions
        long durationTimeStamp = System.currentTimeMillis() - startCallTimeStamp;
        Log.d(TAG, "durationTimeStamp:" + durationTimeStamp);
        // Counts only a recorded join lasting over 30 000 ms: joined at 1 000 000 and hung up at 1
        // 035 000 gives 35 000 and is logged, 20 000 is not. Resetting to -1 stops a second count.
        if(startCallTimeStamp != -1 && System.currentTimeMillis() - startCallTimeStamp > 30*1000) {
            Tools.setMarketingMissionLog(2, account);
            startCallTimeStamp = -1;
        }

        // Sent even if no join message was sent earlier.
        sendGroupMessagePresenter.sendGroupCallMessage(mGroupInfo, 2);

        // Leave from jitsi meeting view
        mJitsiMeetView.setListener(null);
        // The listener is cleared first so leaving delivers no further events to this activity.
        mJitsiMeetView.leave();
        mJitsiMeetView.dispose();
        mJitsiMeetView = null;
        mGroupCallLayout.removeAllViews();

        finish();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        JitsiMeetActivityDelegate.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        JitsiMeetActivityDelegate.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
    }


    @Override
    protected void onStop() {
        super.onStop();

        // On O and later, stopping while the screen is interactive counts as leaving and hangs up;
        // stopping because the screen went off keeps the call.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(isScreenOn()){
                setGroupCallAction(2);
            }
        }
    }

    /**
     * False when the power service is unavailable.
     */
    private boolean isScreenOn(){
        boolean ret = false;
        if(mPowerManager != null){
            ret = mPowerManager.isInteractive();
        }
        return ret;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void requestPermissions(
            String[] permissions,
            int requestCode,
            PermissionListener listener) {
        String[] needPermissions = {
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA};

        // Passes the SDK's request to the platform, then asks for microphone and camera together
        // under PERMISSION_ALL if either is missing; the listener is not kept.
        requestPermissions(permissions, requestCode);
        if(!hasPermissions(needPermissions)){
            ActivityCompat.requestPermissions(this, needPermissions, PERMISSION_ALL);
        }
    }

    /**
     * True when every listed permission is granted; null or empty input counts as granted.
     */
    public boolean hasPermissions(String... permissions) {
        if (permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only a change of action does anything: 1 records the start time, sends the join message and
     * shows the call notification; 2 hangs up. A second terminate after 2 is ignored.
     */
    private synchronized void setGroupCallAction(int actionType){
        if(mActionType == actionType){
            return;
        }
        mActionType = actionType;
        if(mActionType == 2) {
            hangup();
        } else if(mActionType == 1){
            startCallTimeStamp = System.currentTimeMillis();
            Log.d(TAG, "startTimeStamp:" + startCallTimeStamp);
            sendGroupMessagePresenter.sendGroupCallMessage(mGroupInfo, 1);
            NotifyUtil.showGroupCallingNotify(this, account);
        }
    }

    @Override
    public void onUserLeaveHint() {
        // Leaving via home or recents moves the call into picture-in-picture.
        enterPipMode();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPictureInPictureMode, Configuration newConfig) {
        // The toolbar is hidden in the small window so only the call shows.
        if(inPictureInPictureMode){
            mToolbar.setVisibility(View.GONE);
        } else {
            mToolbar.setVisibility(View.VISIBLE);
        }
    }

    private void enterPipMode() {
        Log.d(TAG, "Enter pip mode.");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Ratio taken from the call view's current size, e.g. 1080 by 1920 gives 9:16.
            Rational aspectRatio = new Rational(mJitsiMeetView.getWidth(), mJitsiMeetView.getHeight());
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            enterPictureInPictureMode(builder.setAspectRatio(aspectRatio).build());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home) {
            enterPipMode();
        } else if(item.getItemId() == R.id.menu_toggle_speaker) {
            toggleSpeaker();
            // The icon shows the new state, ic_speaker_s when the speaker is on.
            if(enableSpeaker) {
                item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_speaker_s));
            } else {
                item.setIcon(ContextCompat.getDrawable(this, R.drawable.ic_speaker));
            }
        }

        // Returns false even when handled, so the item is not reported as consumed.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.toggle_speaker, menu);

        // The speaker item is inflated before delegating to the parent.
        return super.onCreateOptionsMenu(menu);
    }
}
