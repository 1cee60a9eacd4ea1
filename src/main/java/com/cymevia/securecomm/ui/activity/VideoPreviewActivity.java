/*
 * Plays a recorded or chosen video full screen for review, and returns either its path (send) or
 * RESULT_CANCELED (cancel or back). processIntent reads the file path and the caller's name before
 * the layout is built. initView then attaches the surface callback that creates, prepares and
 * starts a MediaPlayer once the surface exists. When the player reports the video size,
 * adjustSurfaceView fits the view to the screen, and configuration changes repeat that fit. A
 * self-reposting runnable updates an mm:ss label while playing, and sensor readings between
 * onResume and onPause feed orientation angles to OrientationUtil.
 */
package com.cymevia.securecomm.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.OrientationUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;

public class VideoPreviewActivity extends BaseActivity implements View.OnClickListener, SensorEventListener {
    private static final String TAG = "VideoPreviewActivity";

    private SurfaceView mVideoView;
    private Button mPlayButton;
    private String mVideoFilePath = "";
    private String mParentActivity;
    private SurfaceHolder mHolder;
    /**
     * The player's lifetime follows the surface: a new one is created in surfaceCreated and
     * released in surfaceDestroyed, so each new surface gets a fresh player.
     */
    private SurfaceHolder.Callback mSurfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            Log.d(TAG, "surfaceCreated");

            mMediaPlayer = new MediaPlayer();
            // The listener is registered before prepare, so the video's pixel size is captured
            // when preparation completes and the view is resized to match.
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaplayer) {
                    orgWidth = mediaplayer.getVideoWidth();
                    orgHeight = mediaplayer.getVideoHeight();

                    adjustSurfaceView();
                }
            });

            try {
                // The display must be attached before prepare and start, so frames render onto
                // this surface.
                mMediaPlayer.setDisplay(mHolder);
                mMediaPlayer.setDataSource(mVideoFilePath);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
                // start time update
                mRecordTimeText.setVisibility(View.VISIBLE);
                // A delay of 0 shows the first time promptly. The runnable then re-posts itself
                // while playback continues.
                mHandler.postDelayed(mUpdateRecordTimer, 0);
                if(progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
                if(progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // The broken-video dialog appears here only for a file that passes isValidVideo
                // but still failed to play. Invalid files get the dialog from onResume instead.
                if (VideoRecordUtil.isValidVideo(mVideoFilePath)) {
                    new AlertDialog.Builder(VideoPreviewActivity.this).setTitle("")
                            .setMessage(getResources().getString(R.string.text_video_broken))
                            .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> finish()).show();
                }
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            Log.d(TAG, "surfaceChanged");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.d(TAG, "surfaceDestroyed");

            if(mMediaPlayer != null) {
                mMediaPlayer.release();
            }
        }
    };
    private TextView mRecordTimeText;
    private TextView mSendButton;
    private TextView mCancelButton;

    // orientation detecting
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagneticField;
    /**
     * These hold the latest accelerometer and magnetic readings. Both must be present before a
     * rotation matrix can be computed.
     */
    private float[] mGravity;
    private float[] mGeomagnetic;
    private MediaPlayer mMediaPlayer;
    private int mOrientation;
    /**
     * Orientation angles in degrees, refreshed on each sensor event.
     */
    private double mAzimut;
    private double mPitch;
    private double mRoll;
    /**
     * Target view size in pixels, computed by adjustSurfaceView.
     */
    private int scaleWidth;
    private int scaleHeight;
    /**
     * The video's own pixel size, 0 until the player has prepared.
     */
    private int orgWidth;
    private int orgHeight;
    private ProgressBar progressBar;
    private String account;
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Created during field initialisation, so the timer runs on the thread that created the
     * activity.
     */
    private Handler mHandler = new Handler();
    private Runnable mUpdateRecordTimer = new Runnable() {
        @Override
        public void run() {
            try {
                // Integer division truncates, e.g. 75500 ms gives 75 s, shown as 01:15.
                int mCurrentPosition = mMediaPlayer.getCurrentPosition();
                long min = (mCurrentPosition / 1000) / 60;
                long sec = (mCurrentPosition / 1000) % 60;
                mRecordTimeText.setText(String.format("%02d:%02d", min, sec));

                // Re-posting stops once playback pauses or ends. onClick posts it again on resume.
                // IllegalStateException from a released player ends the loop quietly.
                if(mMediaPlayer.isPlaying()) {
                    mHandler.postDelayed(this, 500);
                }
            } catch (IllegalStateException e) {
            }
        }
    };
    /**
     * Resetting and re-preparing with the same file puts the player back in a prepared state, so a
     * later start() replays from the beginning. This listener is attached only in onClick.
     */
    private MediaPlayer.OnCompletionListener mMpOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaplayer) {
            try {
                mPlayButton.setVisibility(View.VISIBLE);
                mRecordTimeText.setVisibility(View.GONE);
                mediaplayer.reset();
                mediaplayer.setDataSource(mVideoFilePath);
                mediaplayer.prepare();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window features are requested before super.onCreate and setContentView, since they
        // must precede content. processIntent runs before initView because initView reads
        // mParentActivity.
        account = PreferenceUtil.getInstance().getMainAccount();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagneticField = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        processIntent();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_preview);

        initView();
    }

    private void processIntent() {
        Intent intent = getIntent();
        String videoFilePathUriStr = intent.getStringExtra("EXTRA_VIDEO_PREVIEW_OUTPUT");
        Uri videoFilePathUri = Uri.parse(videoFilePathUriStr);
        mVideoFilePath = videoFilePathUri.getPath();
        mParentActivity = intent.getStringExtra("EXTRA_VIDEO_PREVIEW_FROM");

        Log.d(TAG, "processIntent()... mVideoFilePath=" + mVideoFilePath
                + ", mParentActivity=" + mParentActivity);

        String message = intent.getStringExtra("EXTRA_VIDEO_PREVIEW_MESSAGE");
        // An optional caller message is shown in a one-button dialog.
        if (message != null && !message.isEmpty()) {
            FunctionViewUtil.getInstance().showOneOptionDialog(this, null, message, getResources().getString(R.string.btn_ok), null);
        }
    }

    private void initView() {
        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        mVideoView = findViewById(R.id.video_view);

        // detect device's orientation.
        Configuration config = getResources().getConfiguration();
        mOrientation = config.orientation;

        mVideoView.setOnClickListener(this);

        mHolder = mVideoView.getHolder();
        mHolder.addCallback(mSurfaceHolderCallback);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mPlayButton = findViewById(R.id.play_button);
        // Hidden at first because playback starts on its own once the surface is created.
        mPlayButton.setVisibility(View.GONE);
        mPlayButton.setOnClickListener(this);

        mSendButton = findViewById(R.id.send_button);
        mSendButton.setOnClickListener(this);
        mCancelButton = findViewById(R.id.cancel_button);

        // compareTo of 0 means the strings are equal. Any other caller keeps the layout's default
        // label.
        if(mParentActivity.compareTo("VideoRecordActivity") == 0) {
            mCancelButton.setText(getResources().getString(R.string.text_video_preview_retake));
        } else if(mParentActivity.compareTo("CustomVideoGalleryActivity") == 0
                || mParentActivity.compareTo("CustomPhotoGalleryActivity") == 0) {
            mCancelButton.setText(getResources().getString(R.string.btn_cancel));
        }
        mCancelButton.setOnClickListener(this);

        mRecordTimeText = findViewById(R.id.record_time_text);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.video_view:
            case R.id.play_button:
                // Tapping the video or the play button toggles pause and play. This uses the
                // player created in surfaceCreated.
                if(mMediaPlayer.isPlaying()) {
                    mPlayButton.setVisibility(View.VISIBLE);
                    mRecordTimeText.setVisibility(View.GONE);
                    mMediaPlayer.pause();
                } else {
                    // setBackground exists only from API 16, so older versions use
                    // setBackgroundDrawable. Either way the background is cleared so the video
                    // shows.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mVideoView.setBackgroundDrawable(null);
                    } else {
                        mVideoView.setBackground(null);
                    }
                    mPlayButton.setVisibility(View.GONE);
                    mRecordTimeText.setVisibility(View.VISIBLE);
                    mMediaPlayer.start();
                    mMediaPlayer.setOnCompletionListener(mMpOnCompletionListener);
                    mHandler.postDelayed(mUpdateRecordTimer, 0);
                }
                break;
            case R.id.cancel_button:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.send_button:
                Intent resultIntent = new Intent();
                // The same path is returned under both "data" and "videoPath".
                resultIntent.putExtra("data", mVideoFilePath);
                resultIntent.putExtra("videoPath", mVideoFilePath);
                setResult(RESULT_OK, resultIntent);
                finish();
                break;
            default:
        }
    }

    private void adjustSurfaceView() {
        // In landscape the longer display side is the width, otherwise the shorter side is. This
        // makes the fit independent of how displayMetrics reports the axes.
        if(mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            mScreenWidth = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            mScreenHeight = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        } else {
            mScreenWidth = Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
            mScreenHeight = Math.max(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels);
        }

        Log.d(TAG, "adjustSurfaceView()... , orgWidth = " + orgWidth + ", orgHeight = " + orgHeight);
        // fWidth is width divided by height and fHeight its inverse. E.g. 640x480 gives about
        // 1.333 and 0.75.
        float fWidth = (float)orgWidth / (float)orgHeight;
        float fHeight = (float)orgHeight / (float)orgWidth;
        // Fits the video's long side to the screen and scales the other side; if that side
        // exceeds the screen, it is capped and the long side rescaled to keep the aspect ratio.
        // E.g. a 640x480 video on a 1080x1920 screen gives width 1080 and height about
        // 810. Square videos take the height branch.
        if (orgWidth > orgHeight) {
            scaleWidth = mScreenWidth;
            scaleHeight = Math.round(scaleWidth / fWidth);
            if (scaleHeight > mScreenHeight) {
                scaleHeight = mScreenHeight;
                scaleWidth = Math.round(scaleHeight * fWidth);
            }
        } else {
            scaleHeight = mScreenHeight;
            scaleWidth = Math.round(scaleHeight / fHeight);
            if (scaleWidth > mScreenWidth) {
                scaleWidth = mScreenWidth;
                scaleHeight = Math.round(scaleWidth * fHeight);
            }
        }

        Log.d(TAG, "adjustSurfaceView()...  mScreenWidth = " + mScreenWidth + ", mScreenHeight = " + mScreenHeight);
        Log.d(TAG, "adjustSurfaceView()...  scaleWidth = " + scaleWidth + ", scaleHeight = " + scaleHeight);
        ViewGroup.LayoutParams layoutParams = mVideoView.getLayoutParams();
        layoutParams.width = scaleWidth;
        layoutParams.height = scaleHeight;
        mVideoView.setLayoutParams(layoutParams);
    }

    @Override
    public void  onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()...");
        super.onResume();

        // Both sensors feed onSensorChanged at the normal rate. The single unregister call in
        // onPause removes both.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        mSensorManager.registerListener(this, mMagneticField, SensorManager.SENSOR_DELAY_NORMAL);

        // On every resume an invalid file hides the progress bar and send button and shows a
        // dialog whose OK finishes the activity.
        if (!VideoRecordUtil.isValidVideo(mVideoFilePath)) {
            if(progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if(mSendButton != null) {
                mSendButton.setVisibility(View.GONE);
            }
            new AlertDialog.Builder(this).setTitle("")
                    .setMessage(getResources().getString(R.string.text_video_broken))
                    .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> finish()).show();
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()...");
        super.onPause();
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()...");
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            mGravity = event.values;
        }

        if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            mGeomagnetic = event.values;
        }

        // Orientation can be computed only after at least one reading from each sensor, and only
        // when getRotationMatrix succeeds.
        if(mGravity != null && mGeomagnetic != null) {
            float R[] = new float[9];
            float I[] = new float[9];

            boolean success = SensorManager.getRotationMatrix(R, I, mGravity, mGeomagnetic);
            if(success) {
                float orientation[] = new float[3];
                SensorManager.getOrientation(R, orientation);
                // getOrientation fills azimuth, pitch and roll in radians, in that order, and they
                // are converted to degrees here.
                mAzimut = Math.toDegrees(orientation[0]);
                mPitch = Math.toDegrees(orientation[1]);
                mRoll = Math.toDegrees(orientation[2]);
                OrientationUtil.calculateOrientation(mOrientation, mRoll, mPitch);

                if(mOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged()...");
        super.onConfigurationChanged(newConfig);

        // Before the player reports a size, both dimensions are 0 and adjustSurfaceView would
        // divide by zero. So only the stored orientation is updated until then.
        mOrientation = newConfig.orientation;
        if (orgWidth > 0 && orgHeight > 0) {
            adjustSurfaceView();
        }
    }
}
