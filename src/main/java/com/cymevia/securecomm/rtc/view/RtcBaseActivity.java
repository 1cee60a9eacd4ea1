/*
 * Hosts the shared call-screen machinery that call activities build on: it shows the call
 * fragment, picks a camera capturer, and drives ringing, vibration, audio routing and audio focus.
 * Ringing starts through startOutRinging or startRinging, which set the audio mode, play the
 * ringtone and arm a timer that replays it. stopRinging tears these down and switches to call
 * audio. The proximity sensor is registered between onResume and onStop and toggles a proximity
 * wake lock, which onDestroy releases along with audio focus and routing. Ringing events go out as
 * remote logs that carry network and call state.
 */
package com.cymevia.securecomm.rtc.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.rtc.present.manager.CheckConnectionManager;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

/**
 * Receives its own audio focus changes and proximity sensor readings; the focus requests and the
 * sensor registration below both pass this activity as the listener.
 */
public class RtcBaseActivity extends AppCompatActivity implements AudioManager.OnAudioFocusChangeListener, SensorEventListener {

    private static final String TAG = RtcBaseActivity.class.getName();

    /**
     * The speaker choice the user has toggled; it is kept even while routing is deferred during an
     * incoming ring, and stopRinging applies it.
     */
    public boolean enableSpeaker;

    /**
     * True from the start of ringing until stopRingTimer; the timer thread reads it to decide
     * whether to replay the ringtone.
     */
    public boolean isRinging;
    public boolean isMute;
    private Vibrator mVibrator;
    private Ringtone mRingerPlayer;
    /**
     * Number of camera devices reported by the enumerator last used in createCameraCapturer,
     * including any that failed to open.
     */
    public int cameraCount;
    private int networkCount;

    protected OnRtcCallListener onRtcCallListener;

    protected FragmentManager fragmentManager;
    private Sensor sensor;
    private SensorManager sensorManager;
    protected AudioManager audioManager;

    /**
     * Background timer that keeps the ringtone looping; startRingTimer cancels any previous one
     * before creating a new one.
     */
    private Timer ringTimer;
    /**
     * Records whether the connectivity receiver is registered, so that onResume and onStop pair
     * their calls.
     */
    private boolean isRegisterReceiver;
    protected boolean isCallee, isCallOut;
    protected String callType, account;
    protected SecureCommDBManager mDBManager;
    protected CountDownTimer countDownTimer;

    /**
     * Shows the call fragment, reusing the instance already tagged in the fragment manager or
     * creating a new one; new bundle extras are merged into existing arguments rather than
     * replacing them.
     */
    protected void showRtcCall(Bundle bundle) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        Fragment call = fragmentManager.findFragmentByTag(RtcCallFragment.class.getName());

        boolean callExsist = true;
        if (call == null) {
            callExsist = false;
            try {
                call = RtcCallFragment.class.newInstance();
            } catch (InstantiationException e) {
                Log.d(TAG, "switchItemFragment InstantiationException : " + e);
            } catch (IllegalAccessException e) {
                Log.d(TAG, "switchItemFragment IllegalAccessException : " + e);
            }
        }

        // A null or empty bundle leaves the fragment's arguments untouched.
        if (bundle != null && !bundle.isEmpty()) {
            if (call.getArguments() != null) {
                call.getArguments().putAll(bundle);
            } else {
                call.setArguments(bundle);
            }
        }

        if (callExsist) {
            Log.d(TAG, "RtcCallFragment is Exist.");
            transaction.show(call);
        } else {
            Log.d(TAG, "RtcCallFragment is not exist.");
            // The tag given here is what findFragmentByTag looks up on the next call, so an
            // existing fragment is shown instead of being added again.
            transaction.replace(R.id.activity_rtc_call_frame_layout_fragment, call, RtcCallFragment.class.getName());
        }

        transaction.commit();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
    }

    protected void initWindow() {
        Log.d(TAG, "initWindow()-1");
        // Set window styles for fullscreen-window size. Needs to be done before adding content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_KEEP_SCREEN_ON
                | LayoutParams.FLAG_DISMISS_KEYGUARD | LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | LayoutParams.FLAG_TURN_SCREEN_ON);
        // Hides the navigation and status bars; the sticky immersive flag lets them reappear
        // briefly on a swipe and then hide again.
        getWindow().getDecorView().setSystemUiVisibility(getSystemUiVisibility());
    }

    /**
     * Always returns true, so the Camera2 branch always creates a capturer and Camera1 capturers
     * capture to textures.
     */
    private boolean captureToTexture() {
        return true;
    }

    /**
     * Uses the Camera2 enumerator when the device supports it and Camera1 otherwise; returns null
     * when no camera could be opened.
     */
    protected VideoCapturer createVideoCapturer() {
        final VideoCapturer videoCapturer;
        if (Camera2Enumerator.isSupported(this)) {
            if (captureToTexture()) {
                Log.d(TAG, "Creating capturer using camera2 API.");
                videoCapturer = createCameraCapturer(new Camera2Enumerator(this));
            } else {
                Log.d(TAG, "Camera2 only supports capturing to texture. Either disable Camera2 or enable capturing to texture in the options.");
                return null;
            }
        } else {
            Log.d(TAG, "Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(captureToTexture()));
        }
        if (videoCapturer == null) {
            Log.e(TAG, "Failed to open camera");
            return null;
        }
        return videoCapturer;
    }

    /**
     * Tries every front-facing camera first, then every other camera, and returns the first
     * capturer that is created; null means none opened.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // Counts all devices before filtering, so a phone with one front and one back camera gives
        // 2 here even when the front one is used.
        cameraCount = deviceNames.length;

        // First, try to find front facing camera
        Log.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Log.d(TAG, "Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        // Front facing camera not found, try something else
        Log.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Log.d(TAG, "Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    public void registerRtcCallListener(OnRtcCallListener listener) {
        this.onRtcCallListener = listener;
    }

    /**
     * Created when the activity is constructed; audio focus callbacks on API 26 and later are
     * delivered through it.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }

        mDBManager = SecureCommDBManager.getInstance(account);

        fragmentManager = getSupportFragmentManager();

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // Only logs when no connection is found; the call flow is not changed here.
        CheckConnectionManager.getManagerInstance().checkInternet(this, new CheckConnectionManager.OnConnectionListener() {

            @Override
            public void listener() {
                Log.d(TAG, "checkConnectionManager no internet");
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager != null) {
            // The proximity sensor is looked up once and reused on later resumes; the listener is
            // registered on every resume and removed in onStop.
            if (sensor == null)
                sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (!isRegisterReceiver) {
            // Stores the manager's result, so registration is attempted again on the next resume
            // while the flag is false.
            isRegisterReceiver = CheckConnectionManager.getManagerInstance().registerReceiver(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sensorManager != null)
            sensorManager.unregisterListener(this);

        if (isRegisterReceiver) {
            // The flag takes whatever unregisterReceiver returns, and the next onResume registers
            // again only if that value is false.
            isRegisterReceiver = CheckConnectionManager.getManagerInstance().unregisterReceiver(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releasing the proximity wake lock keeps the screen from staying blanked after the
        // activity is gone.
        setScreenOn();

        abandonAudioFocus();

        if (audioManager != null) {
            // Restores normal audio mode and turns off Bluetooth SCO and the speaker, undoing what
            // initSpeaker and toggleSpeaker set.
            audioManager.setMode(AudioManager.MODE_NORMAL);
            if (Tools.isBluetoothHeadsetConnected()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
            audioManager.setSpeakerphoneOn(false);
        }
    }

    /**
     * Replaces any running timer, waits 20 seconds, then checks once per second and restarts the
     * ringtone if it has stopped. For example, checks run at 20 s, 21 s, 22 s and so on until
     * stopRingTimer cancels the timer.
     */
    private void startRingTimer() {
        if (ringTimer != null) {
            ringTimer.cancel();
            ringTimer = null;
        }

        isRinging = true;

        ringTimer = new Timer();
        ringTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Locks the activity, the same monitor the synchronized ringing methods hold, so
                // this check and play cannot interleave with stopRinging clearing the player.
                synchronized (RtcBaseActivity.this) {
                    if (mRingerPlayer != null && isRinging && mRingerPlayer != null && !mRingerPlayer.isPlaying()) {
                        mRingerPlayer.play();
                    }
                }
            }
        }, 20 * 1000, 1000);
    }

    private void stopRingTimer() {

        // Cleared before cancelling, so a timer task that is already running sees false and skips
        // playback.
        isRinging = false;

        if (ringTimer != null) {
            ringTimer.cancel();
            ringTimer = null;
        }
    }

    /**
     * Sets the audio mode and the stream the volume keys control. Routes audio over Bluetooth SCO
     * when a headset is connected, otherwise to the earpiece, and resets the speaker flag to off.
     */
    public void initSpeaker(int mode, int streamVoiceCall) {

        enableSpeaker = false;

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
        setVolumeControlStream(streamVoiceCall);
    }

    /**
     * Flips the speaker flag and applies it at once unless an incoming call is still ringing; an
     * outgoing call applies it even while ringing. Turning the speaker on drops Bluetooth SCO, and
     * turning it off restores SCO when a headset is connected. During an incoming ring only the
     * flag changes, and stopRinging applies it later. Returns the new flag.
     */
    public boolean toggleSpeaker() {
        enableSpeaker = !enableSpeaker;
        if (audioManager != null && (!isRinging || isCallOut)) {
            if (enableSpeaker) {
                if (Tools.isBluetoothHeadsetConnected()) {
                    audioManager.setBluetoothScoOn(false);
                    audioManager.stopBluetoothSco();
                }
                audioManager.setSpeakerphoneOn(true);
            } else {
                if (Tools.isBluetoothHeadsetConnected()) {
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
     * Plays the outgoing ringback tone in communication mode with voice-call focus; while a
     * ringtone player already exists, a further call only logs a warning.
     */
    public synchronized void startOutRinging() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Ringing", "caller start");
            sendRemoteLog(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        isRinging = true;

        initSpeaker(AudioManager.MODE_IN_COMMUNICATION, AudioManager.STREAM_VOICE_CALL);

        if (mRingerPlayer == null) {
            // The tone is the app's own raw resource, addressed by an android.resource URI built
            // from the package name.
            mRingerPlayer = RingtoneManager.getRingtone(this, Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/call_ringing"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                mRingerPlayer.setAudioAttributes(audioAttributes);
            }

            requestCallingAudioFocus();
            mRingerPlayer.play();
            // Armed after the first play, so replay checks begin 20 seconds later.
            startRingTimer();
        } else {
            Log.w(TAG, "already ringing");
        }
    }

    /**
     * Plays the incoming ringtone. With a headset it rings in communication mode on the voice-call
     * stream with calling focus; otherwise it rings in ringtone mode on the notification stream
     * with ringing focus.
     */
    public synchronized void startRinging() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Ringing", "callee start");
            sendRemoteLog(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        isRinging = true;

        initSpeaker(Tools.isHeadSetConnected(this) ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_RINGTONE, Tools.isHeadSetConnected(this) ? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_NOTIFICATION);

        // Vibrates only when the ringer mode is vibrate or normal, so silent mode suppresses
        // vibration.
        if (audioManager != null
                && (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE || audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL)
                && mVibrator != null) {
            // The pattern waits 0 ms, vibrates 1000 ms and pauses 1000 ms; repeat index 1 loops
            // the on and off pair until stopRinging cancels it.
            long[] pattern = {0, 1000, 1000};
            mVibrator.vibrate(pattern, 1);
        }

        if (mRingerPlayer == null) {

            mRingerPlayer = RingtoneManager.getRingtone(this, Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/raw/call_ringing"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(Tools.isHeadSetConnected(this) ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();

                mRingerPlayer.setAudioAttributes(audioAttributes);
            }

            if (Tools.isHeadSetConnected(this)) {
                requestCallingAudioFocus();
            } else {
                requestRingingAudioFocus();
            }
            mRingerPlayer.play();
            startRingTimer();
        } else {
            Log.w(TAG, "already ringing");
        }
    }

    /**
     * Stops the replay timer, the ringtone and the vibration, then switches to communication mode
     * and applies the speaker choice made while ringing.
     */
    public synchronized void stopRinging() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("Ringing", "stop");
            sendRemoteLog(jsonObject, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Stopping the timer before the player keeps a later tick from restarting the tone.
        stopRingTimer();

        if (mRingerPlayer != null) {
            mRingerPlayer.stop();
            // Nulling the player lets the next startRinging or startOutRinging create and play a
            // new one.
            mRingerPlayer = null;
        }

        if (mVibrator != null) {
            mVibrator.cancel();
        }

        if (audioManager != null) {

            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.setSpeakerphoneOn(enableSpeaker);
        }
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
    }

    /**
     * Used only to create the proximity wake lock that blanks the screen during a call.
     */
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;


    private AudioAttributes ringingAttributes;
    /**
     * Kept so that abandonAudioFocus releases the same request object that was requested on API 26
     * and later.
     */
    private AudioFocusRequest focusRequest;

    /**
     * Requests exclusive transient focus for an incoming ring; before API 26 it uses the ring
     * stream with plain transient focus.
     */
    private void requestRingingAudioFocus() {
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ringingAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                        .setAudioAttributes(ringingAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(this, handler)
                        .build();

                audioManager.requestAudioFocus(focusRequest);
            } else {
                audioManager.requestAudioFocus(this, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }
    }

    /**
     * Works like the ringing request but with voice-communication usage, or the voice-call stream
     * before API 26; the result code is only logged, so a denied request does not stop playback.
     */
    private void requestCallingAudioFocus() {
        int res = 0;
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ringingAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                        .setAudioAttributes(ringingAttributes)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(this, handler)
                        .build();

                res = audioManager.requestAudioFocus(focusRequest);
            } else {
                res = audioManager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        }
        Log.d(TAG, "request audio focus result:" + res);
    }

    private void abandonAudioFocus() {
        if (audioManager != null) {
            // Falls back to the listener-based release when no request object was built, as on
            // releases before API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(this);
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG, "onAudioFocusChange:" + focusChange);
    }

    /**
     * Creates the proximity screen-off wake lock once and acquires it; every near reading acquires
     * it again.
     */
    private void setScreenOff() {
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG);
        }
        wakeLock.acquire();
    }

    private void setScreenOn() {
        if (wakeLock != null) {
            // Turning off reference counting lets a single release free the lock however many
            // times it was acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * On API 23 and later, scans output devices for wired or Bluetooth headsets; earlier releases
     * use the wired and A2DP checks instead.
     */
    private boolean isHeadsetOn() {
        boolean isHeadSetOn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AudioDeviceInfo[] infos = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            isHeadSetOn = false;
            for (AudioDeviceInfo info : infos) {
                if (info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET
                        || info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || info.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                    isHeadSetOn = true;
                    break;
                }
            }
        } else {
            isHeadSetOn = (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn());
        }
        return isHeadSetOn;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // With a headset connected the screen is left as it is, since the phone is not being held
        // to the ear.
        if (Tools.isHeadSetConnected(this)) return;
        // A reading at the sensor's maximum range means nothing is near, so the screen is allowed
        // on; any closer reading blanks it.
        if (event.values[0] >= sensor.getMaximumRange()) {
            setScreenOn();
        } else {
            setScreenOff();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private int getSystemUiVisibility() {
        return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }


    /**
     * Adds network details and the call state to the given JSON and hands it to the app's remote
     * logger, passing bypass through unchanged.
     */
    protected void sendRemoteLog(JSONObject jsonObject, boolean bypass) throws JSONException {

        JSONObject networkJson;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null != connectivityManager && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                if (networkInfo != null) {
                    networkJson = new JSONObject();
                    // Keys are prefixed with the network's string form so that fields from
                    // different networks can be told apart.
                    networkJson.put("networkId", network.toString());
                    networkJson.put(network.toString() + "_networkInfoTypeName", networkInfo.getTypeName());
                    networkJson.put(network.toString() + "_networkInfoType", networkInfo.getType());
                    networkJson.put(network.toString() + "_networkInfoSubType", networkInfo.getSubtypeName());
                    networkJson.put(network.toString() + "_networkInfoState", networkInfo.getDetailedState());
                    // Each network replaces the networkStatus entry, so the sent JSON holds only
                    // the last network that returned info.
                    jsonObject.put("networkStatus", networkJson);
                }
            }
        }

        jsonObject.put("callStatus", RtcPhoneManager.getState());
        Log.remoteLog((SecureCommApplication) getApplication(), jsonObject, bypass);
    }
}
