/*
 * Records video from a device camera into a file path given in the launching intent, with a live
 * preview on a SurfaceView. The surface callback opens the camera and starts the preview.
 * surfaceChanged then fits the preview to the CamcorderProfile and builds a MediaRecorder through
 * prepareRecorder, and the record button starts or stops that recorder. Accelerometer and magnetic
 * readings keep mOrientation and mRotation current; these choose the recorder's orientation hint
 * and rotate the timer and switch button. The camera, recorder and mRecording are shared by the
 * surface callback, the click handler and the info listener. The camera is unlocked for the
 * recorder before recording and taken back with reconnect or lock afterwards.
 */
package com.cymevia.securecomm.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.OrientationUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;

import java.io.IOException;

/**
 * Serves as the click listener for both buttons and as its own sensor listener. The sensor
 * listener is registered in onResume and removed in onPause.
 */
public class VideoRecordActivity extends Activity implements View.OnClickListener, SensorEventListener {
    private static final String TAG = "VideoRecordActivity";
    /**
     * Preference key that says whether the first-use tip still needs showing; it reads as true
     * when the key is absent.
     */
    private static final String KEY_RECORD_FIRST_TIME_USE = "record_first_time_use";
    /**
     * Name of the private SharedPreferences file that holds the first-use flag.
     */
    private static final String FILE_PROPERTY_LIST = "property_list";
    private MediaRecorder mRecorder;
    private SurfaceHolder mHolder;
    private SurfaceView mCameraView;
    private ImageButton mRecordButton;
    private ImageButton mSwitchCameraButton;
    /**
     * True only between a successful start and a stop. It keeps surfaceChanged from restarting the
     * preview during a recording and ends the timer's reposting.
     */
    private boolean mRecording = false;
    private Camera mCamera;
    /**
     * Gates every camera call; when false, the recorder is not given a camera and relies on its
     * default video source.
     */
    private boolean mUsecamera = true;
    /**
     * Set only after startPreview succeeds, so stopPreview is called only on a preview that is
     * running.
     */
    private boolean mPreviewRunning = false;
    /**
     * Camera index, toggled between 0 and 1 by the switch button; it also selects which
     * orientation-hint table is used.
     */
    private int mCurrentCameraId = 0;
    /**
     * Replaced in onCreate by the intent extra, which becomes the recorder's output file and the
     * path handed to the gallery and preview.
     */
    private String mVideoRecordFilePath = "";
    /**
     * Chosen per camera id; it supplies the preview size and frame rate and the recorder's base
     * settings, and it is refreshed on a camera switch.
     */
    private CamcorderProfile mCamcorderProfile;
    private String account;
    /**
     * Ties the camera's lifetime to the preview surface: it is opened on create and released on
     * destroy.
     */
    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceCreated(SurfaceHolder holder) {

            Log.v(TAG, "surfaceCreated");

            if (mUsecamera) {

                mCamera = Camera.open(mCurrentCameraId);

                setCameraInitPara();

                // Rotates the preview by 90 degrees so that the sensor image is shown upright on a
                // portrait display.
                mCamera.setDisplayOrientation(90);

                // A preview failure is only logged, and mPreviewRunning stays false.
                try {
                    mCamera.setPreviewDisplay(holder);
                    mCamera.startPreview();
                    mPreviewRunning = true;
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            Log.v(TAG, "surfaceChanged");

            // Skipped while recording, because stopping the preview or rebuilding the recorder
            // would break the running recording.
            if (!mRecording && mUsecamera) {

                // The preview is stopped before parameters change, and restarted below with the
                // new ones.
                if (mPreviewRunning) {

                    mCamera.stopPreview();

                } try {

                    Camera.Parameters p = mCamera.getParameters();

                    // Use the profile's frame size for the preview if the camera supports it
                    boolean sizeSupported = false;
                    // Needs an exact width and height match. For example, a 1280x720 profile is
                    // applied only if 1280x720 is listed; otherwise the camera keeps its current
                    // preview size.
                    for (Camera.Size size : p.getSupportedPreviewSizes()) {
                        if (size.width == mCamcorderProfile.videoFrameWidth
                                && size.height == mCamcorderProfile.videoFrameHeight) {
                            sizeSupported = true;
                            break;
                        }
                    }
                    if (sizeSupported) {
                        p.setPreviewSize(mCamcorderProfile.videoFrameWidth, mCamcorderProfile.videoFrameHeight);
                    }

                    // The list holds Integer values, so the int frame rate is autoboxed for
                    // contains(); an unsupported rate leaves the camera's rate unchanged.
                    if (p.getSupportedPreviewFrameRates().contains(mCamcorderProfile.videoFrameRate)) {
                        p.setPreviewFrameRate(mCamcorderProfile.videoFrameRate);
                    }

                    mCamera.setParameters(p);

                    mCamera.setPreviewDisplay(holder);
                    mCamera.startPreview();
                    mPreviewRunning = true;
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                }

                // A fresh recorder is built after each surface change, and this also unlocks the
                // camera for it.
                prepareRecorder();
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {

            Log.v(TAG, "surfaceDestroyed");

            // Teardown order: stop an active recording, release the recorder, then hand the camera
            // back. Exceptions are reported to Crashlytics instead of being thrown out of the
            // callback.
            try {
                if (mRecording) {
                    mRecorder.stop();
                    mRecording = false;
                }
                mRecorder.release();

                if (mUsecamera) {
                    mPreviewRunning = false;
                    // Takes the camera back from the recorder, which prepareRecorder had unlocked,
                    // before releasing it.
                    mCamera.lock();
                    mCamera.release();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    };
    private TextView mRecordTimeText;
    private View mRecordTimeBackground;
    private long mStartRecordTime;
    private Handler mHandler = new Handler();
    /**
     * Shows the elapsed time as mm:ss. For example, 125,400 ms becomes 125 s and "02:05". It
     * reposts every 500 ms while mRecording is true, so the display lags by at most about half a
     * second.
     */
    private Runnable mUpdateRecordTimer = new Runnable() {
        @Override
        public void run() {
            long recordTime = System.currentTimeMillis() - mStartRecordTime;
            recordTime = recordTime / 1000;
            long min = recordTime / 60;
            long sec = recordTime % 60;
            mRecordTimeText.setText(String.format("%02d:%02d", min, sec));
            if (mRecording) {
                mHandler.postDelayed(this, 500);
            }
        }
    };
    /**
     * Runs when the 5-minute limit set in prepareRecorder is hit. It repeats the manual stop
     * sequence and then passes a max-duration message to the preview launch.
     */
    private MediaRecorder.OnInfoListener mMrOnInfoListener = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED && mRecording) {
                mRecorder.stop();

                if (mUsecamera) {
                    try {
                        // Reclaims the camera from the recorder after stop so that the preview and
                        // a later recording can use it.
                        mCamera.reconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                mRecording = false;
                mRecordButton.setBackgroundResource(R.drawable.btn_start_video_record);
                mRecordTimeLayout.clearAnimation();
                mRecordTimeLayout.setVisibility(View.GONE);
                mRecordTimeText.setVisibility(View.GONE);
                mRecordTimeBackground.setVisibility(View.GONE);
                mSwitchCameraButton.setVisibility(View.VISIBLE);
                Log.v(TAG, "MAX_DURATION_REACHED Recording Stopped");

                VideoRecordUtil.galleryAddPic(VideoRecordActivity.this, mVideoRecordFilePath);
                VideoRecordUtil.launchVideoPreviewActivity(VideoRecordActivity.this, mVideoRecordFilePath,
                        TAG, getResources().getString(R.string.info_record_max_duration_reached));
            }
        }
    };
    /**
     * Angles in degrees from the last sensor fix; roll and pitch drive the orientation, and the
     * azimuth is only logged.
     */
    private double mAzimut;
    private double mPitch;
    private double mRoll;
    private boolean mIsFirstTimeUse;
    private SharedPreferences mPrefs;
    /**
     * Orientation code from OrientationUtil. Values 0, 2 and 3 and all others pick distinct
     * recorder hints and timer placements, and mRotation is the matching UI angle in degrees.
     */
    private int mOrientation = 0;
    private float mRotation = 0;
    private FrameLayout mRecordTimeLayout;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagneticField;
    /**
     * Latest readings from each sensor; both must be present before a rotation matrix can be
     * computed.
     */
    private float[] mGravity;
    private float[] mGeomagnetic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()...");
        super.onCreate(savedInstanceState);

        account = PreferenceUtil.getInstance().getMainAccount();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Camera 0's profile is loaded before any surface exists, so surfaceChanged always has one
        // to size the preview.
        mCamcorderProfile = CamcorderProfile.get(VideoRecordUtil.getDefaultCamcorderProfile(mCurrentCameraId));
        // Create sensor manager
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Accelerometer sensor
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Magnetic field sensor
        mMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Prefs and the output path are read before the layout is set; initView then registers the
        // surface callback, which opens the camera later.
        getProperty();
        processIntent();
        setContentView(R.layout.activity_video_record);
        initView();
    }

    private void getProperty() {
        mPrefs = getSharedPreferences(FILE_PROPERTY_LIST, MODE_PRIVATE);
        mIsFirstTimeUse = mPrefs.getBoolean(KEY_RECORD_FIRST_TIME_USE, true);
    }

    /**
     * commit() writes synchronously on the calling thread, and its boolean result is ignored.
     */
    private void setBooleanProperty(String key, boolean value) {
        mPrefs = getSharedPreferences(FILE_PROPERTY_LIST, MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    private void processIntent() {
        mVideoRecordFilePath = getIntent().getStringExtra("EXTRA_VIDEO_RECORD_OUTPUT");
        Log.d(TAG, "processIntent()... mVideoRecordFilePath=" + mVideoRecordFilePath);
    }

    private void initView() {
        mCameraView = findViewById(R.id.camera_view);
        mHolder = mCameraView.getHolder();
        mHolder.addCallback(mSurfaceHolderCallback);
        // The push-buffer type was needed for camera preview on older Android versions; newer ones
        // set it automatically.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mRecordButton = findViewById(R.id.record_button);
        mRecordButton.setOnClickListener(this);

        mSwitchCameraButton = findViewById(R.id.switch_camera_button);
        mSwitchCameraButton.setOnClickListener(this);
        // The switch button is hidden on a device with fewer than two cameras.
        mSwitchCameraButton.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);

        mRecordTimeLayout = findViewById(R.id.record_time_layout);
        mRecordTimeBackground = findViewById(R.id.record_time_background);
        mRecordTimeText = findViewById(R.id.record_time_text);

        // The tip is shown once, and the flag is saved at once, so later launches skip it.
        if (mIsFirstTimeUse) {
            Toast.makeText(VideoRecordActivity.this, getResources().getString(R.string.info_record_tip),
                    Toast.LENGTH_LONG).show();
            mIsFirstTimeUse = false;
            setBooleanProperty(KEY_RECORD_FIRST_TIME_USE, mIsFirstTimeUse);
        }
    }

    /**
     * Replaces any previous recorder with a new one configured for the current camera and profile.
     * The call order follows MediaRecorder's rules: camera, then sources, then profile, then
     * output file. prepare() waits for the click so that the orientation hint can be set first.
     */
    private void prepareRecorder() {

        if (mRecorder != null) {
            mRecorder.release();
        }
        mRecorder = new MediaRecorder();

        mRecorder.setPreviewDisplay(mHolder.getSurface());

        if (mUsecamera) {
            // Lets the recorder use the camera; reconnect or lock reverses this.
            mCamera.unlock();
            mRecorder.setCamera(mCamera);
        }

        mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);

        mRecorder.setProfile(mCamcorderProfile);
        mRecorder.setOutputFile(mVideoRecordFilePath);

        // Limit the recording duration to 5 minute
        mRecorder.setMaxDuration(300000);
        mRecorder.setOnInfoListener(mMrOnInfoListener);
        // Set after setProfile, so 5,000,000 bps (5 Mbps) and 30 fps override the profile's own
        // values.
        mRecorder.setVideoEncodingBitRate(5000000);
        mRecorder.setVideoFrameRate(30);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_button:
                if (mRecording) {

                    // A stop within 1000 ms of the start is refused with a toast, and the
                    // recording keeps going.
                    if ((System.currentTimeMillis() - mStartRecordTime) < 1000) {
                        Toast.makeText(this, VideoRecordActivity.this.getString(
                                R.string.msg_too_short), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    try {
                        // stop() throws a RuntimeException when no valid data was captured; the
                        // activity then ends with RESULT_CANCELED.
                        mRecorder.stop();
                    } catch (RuntimeException e) {
                        // No valid audio data has been received
                        setResult(RESULT_CANCELED);
                        finish();
                        return;
                    }

                    if (mUsecamera) {
                        try {
                            mCamera.reconnect();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Returns the UI to its idle state: start icon, timer hidden, switch button
                    // shown.
                    mRecording = false;
                    mRecordButton.setBackgroundResource(R.drawable.btn_start_video_record);
                    mRecordTimeLayout.clearAnimation();
                    mRecordTimeLayout.setVisibility(View.GONE);
                    mRecordTimeText.setVisibility(View.GONE);
                    mRecordTimeBackground.setVisibility(View.GONE);
                    mSwitchCameraButton.setVisibility(View.VISIBLE);
                    Log.v(TAG, "Recording Stopped");

                    VideoRecordUtil.galleryAddPic(this, mVideoRecordFilePath);
                    VideoRecordUtil.launchVideoPreviewActivity(this, mVideoRecordFilePath, TAG);
                } else {
                    // Recording does not start without enough storage; a dialog is shown instead.
                    if (!VideoRecordUtil.isSufficientVideoRecordStorage()) {
                        FunctionViewUtil.getInstance().showOneOptionDialog(VideoRecordActivity.this, null,
                                getString(R.string.insufficient_storage), getResources().getString(R.string.btn_ok), null);

                        return;
                    }

                    // The hint is stored in the file so that players rotate the video. Camera 0
                    // maps orientation 0 to 90, 3 to 270, 2 to 0 and other values to 180; the
                    // other camera swaps 90 and 270.
                    if (mCurrentCameraId == 0) {
                        if (mOrientation == 0) {
                            mRecorder.setOrientationHint(90);
                        } else if (mOrientation == 3) {
                            mRecorder.setOrientationHint(270);
                        } else if (mOrientation == 2) {
                            mRecorder.setOrientationHint(0);
                        } else {
                            mRecorder.setOrientationHint(180);
                        }
                    } else {
                        if (mOrientation == 0) {
                            mRecorder.setOrientationHint(270);
                        } else if (mOrientation == 3) {
                            mRecorder.setOrientationHint(90);
                        } else if (mOrientation == 2) {
                            mRecorder.setOrientationHint(0);
                        } else {
                            mRecorder.setOrientationHint(180);
                        }
                    }

                    // If prepare or start fails, the error is reported and a toast is shown, and
                    // mRecording stays false.
                    try {
                        mRecorder.prepare();
                        mRecorder.start();
                        mRecordTimeLayout.clearAnimation();
                        mRecordTimeLayout.setVisibility(View.VISIBLE);
                        mRecordTimeText.setVisibility(View.VISIBLE);
                        mRecordTimeBackground.setVisibility(View.VISIBLE);

                        adjustLayout();
                        mSwitchCameraButton.setVisibility(View.GONE);
                        mRecording = true;
                        mRecordButton.setBackgroundResource(R.drawable.btn_stop_video_record);
                        mStartRecordTime = System.currentTimeMillis();
                        // A zero delay shows 00:00 right away; the runnable then reschedules
                        // itself.
                        mHandler.postDelayed(mUpdateRecordTimer, 0);
                        Log.v(TAG, "Recording Started");
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        Toast.makeText(getApplicationContext(), R.string.info_service_error, Toast.LENGTH_SHORT).show();
                    }
                }
                break;

            case R.id.switch_camera_button:
                // Toggles strictly between ids 0 and 1.
                if (mCurrentCameraId == 0) {
                    mCurrentCameraId = 1;
                } else {
                    mCurrentCameraId = 0;
                }

                if (mPreviewRunning) {
                    mCamera.stopPreview();
                }

                // The camera is locked back from the recorder before release, then the other id is
                // opened and set up like in surfaceCreated.
                mCamera.lock();
                mCamera.release();
                mCamera = Camera.open(mCurrentCameraId);

                setCameraInitPara();

                mCamera.setDisplayOrientation(90);

                try {
                    mCamera.setPreviewDisplay(mHolder);
                    mCamera.startPreview();
                    mPreviewRunning = true;
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    e.printStackTrace();
                }

                // The profile is refreshed for the new camera, and the recorder is rebuilt so that
                // it uses the new camera instance.
                mCamcorderProfile = CamcorderProfile.get(VideoRecordUtil.getDefaultCamcorderProfile(mCurrentCameraId));
                prepareRecorder();
                break;
            default:
                break;
        }
    }

    /**
     * Runs after each Camera.open. It sets the raw "orientation" parameter to portrait and turns
     * on continuous video focus only where the camera lists it.
     */
    private void setCameraInitPara() {
        Camera.Parameters param = mCamera.getParameters();
        param.set("orientation", "portrait");
        if (param.getSupportedFocusModes().contains(
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        mCamera.setParameters(param);
    }

    /**
     * Rotates the switch button and moves the timer to the screen edge that is "top" in the
     * current orientation: the top centre for 0 and 3, the right edge for 2, and otherwise the
     * left. The rotation animation always starts at 0 degrees, and setFillAfter keeps the final
     * angle after its 100 ms.
     */
    private void adjustLayout() {
        mSwitchCameraButton.setRotation(mRotation);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mRecordTimeLayout.getLayoutParams();
        if (mOrientation == 0 || mOrientation == 3) {
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP ;
            // Converts dp to pixels and truncates. For example, -13 dp at density 2.0 becomes -26
            // px, which pulls the timer 26 px past the top edge.
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    -13, getResources().getDisplayMetrics());
            params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
            params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
        } else if (mOrientation == 2) {
            params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL ;
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
            params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
            params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    -13, getResources().getDisplayMetrics());
        } else {
            params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL ;
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
            params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    -13, getResources().getDisplayMetrics());
            params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    0, getResources().getDisplayMetrics());
        }
        mRecordTimeLayout.setLayoutParams(params);

        RotateAnimation rAnimation = new RotateAnimation(0, mRotation, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rAnimation.setDuration(100);
        rAnimation.setFillAfter(true);
        mRecordTimeLayout.startAnimation(rAnimation);
    }

    /**
     * Leaving with back always reports RESULT_CANCELED to the caller.
     */
    @Override
    public void onBackPressed() {

        setResult(RESULT_CANCELED);

        super.onBackPressed();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()...");
        super.onResume();
        // Get updates from the accelerometer and magnetic field sensor at a normal rate.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mMagneticField, SensorManager.SENSOR_DELAY_NORMAL);
        adjustLayout();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()...");
        super.onPause();
        // Don't receive any more updates from either sensor.
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult()... requestCode=" + requestCode + ", resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result for request code 17 is passed on to this activity's caller, and the
        // activity closes.
        if (requestCode == 17) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()...");
        super.onDestroy();
    }

    /**
     * Stores the event's value array for each sensor type. getRotationMatrix fails (returns false)
     * when the readings can't give a rotation, and getOrientation gives radians, converted here to
     * degrees. The layout is redone only when the orientation code changes.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values;
        }

        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
        }

        if (mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];
            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if (success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                mAzimut = Math.toDegrees(orientation[0]); // orientation
                mPitch = Math.toDegrees(orientation[1]); // Up and down
                mRoll = Math.toDegrees(orientation[2]); // Left and right
                // Receives the current orientation together with roll and pitch, and returns the
                // code to use next.
                int newOrientation = OrientationUtil.calculateOrientation(mOrientation
                        , mRoll, mPitch);
                if (newOrientation != mOrientation) {
                    Log.d(TAG, "onSensorChanged()...mAzimut="
                            + mAzimut
                            + ", mPitch=" + mPitch
                            + ", mRoll=" + mRoll
                            + ", mOrientation=" + mOrientation
                            + ", newOrientation=" + newOrientation);
                    mOrientation = newOrientation;
                    mRotation = OrientationUtil.calculateRotation(mOrientation);
                    adjustLayout();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // do nothing
    }
}
