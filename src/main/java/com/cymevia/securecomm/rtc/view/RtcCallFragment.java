/*
 * Drives the screen of a WebRTC voice or video call: the ringing view with a spinning avatar ring,
 * the audio view with a running call timer, and the video view with two renderers. The host
 * RtcCallActivity pushes call events in through the OnRtcCallListener methods, and these switch
 * layouts and flip the shared flags. callType, isRinging, isCounting and startTime together decide
 * whether timeRunnable is ticking. All button taps pass through one clickListener, which mostly
 * calls back into RtcCallActivity to answer, hang up, switch call type, toggle speaker or
 * microphone, or switch camera. The arguments must carry paramCallType, because callType is
 * dereferenced without a null check.
 */
package com.cymevia.securecomm.rtc.view;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.lzyzsd.circleprogress.DonutProgress;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

/**
 * Receives call events only after onCreate has registered it with RtcCallActivity, so the host
 * must be that activity and must also implement OnRtcCallFragmentInteractionListener.
 */
public class RtcCallFragment extends Fragment implements OnRtcCallListener {
    private static final String TAG = "com.cymevia.securecomm.rtc.view.RtcCallFragment";
    /**
     * Starts true, so the camera-on button works until setVideoEnable(false) is called.
     */
    private boolean isVideoEnable = true;
    /**
     * Tracks whether the video control overlay is visible; tapping the fullscreen surface flips
     * it.
     */
    private boolean isVideoCallLayoutShow;
    private String account;
    private String contactId;
    /**
     * True when this side placed the call, read from paramIsCallOut.
     */
    private boolean fCallout;
    /**
     * For an incoming call, true shows the accept button at once instead of waiting for
     * showAcceptCallButton.
     */
    private boolean isCaleeConnecting;
    /**
     * Holds "audio" or "video". setCallTitle treats any value other than "audio" as video, while
     * the switches here do nothing for other values.
     */
    private String callType;
    private Handler mHandler;
    /**
     * True from showRingingView until hideRingingView; it holds back the timer and lets the accept
     * button appear.
     */
    private boolean isRinging;
    /**
     * True while timeRunnable is queued on mHandler, so it is never posted twice.
     */
    private boolean isCounting;

    @SuppressWarnings("FieldCanBeLocal")
    private TextView textMyAccount;
    private OnRtcCallFragmentInteractionListener mListener;
    private Contact contact;
    private RelativeLayout initCallLayout;
    private RelativeLayout audioCallLayout;

    private FrameLayout leftEndCallFrame;
    private FrameLayout leftEndVideoCallFrame;
    private TextView textAudioCallEnd, textVideoCallEnd;
    private TextView textAudioCallMute, textAudioCallAccept, textVideoCallAccept;
    private TextView textSwitchCamera, textCameraOn, textCameraOff;
    private TextView textSpeaker;
    private TextView callTitle;
    private TextView callStatus;	//Status
    private TextView netStatus;	//Status
    /**
     * Wall-clock start of the call in milliseconds; 0 means it is not known yet, and the timer
     * shows the current time minus this value.
     */
    private long startTime;
    /**
     * Passed to switchCamera and then flipped, starting from false.
     */
    private boolean frontCamera;
    private RelativeLayout videoCallLayout;
    /**
     * Small local preview; it is drawn on top of the fullscreen renderer.
     */
    private SurfaceViewRenderer captureRenderer;
    private SurfaceViewRenderer fullscreenRenderer;
    private com.github.lzyzsd.circleprogress.DonutProgress progressThumb;
    /**
     * Spinner for the avatar ring. It ticks every 20 ms for up to 1,000,000 ms, and each tick
     * turns the ring by 3 degrees, so one full turn takes 120 ticks, or 2.4 s. It runs until
     * cancel() is called in showVideoView, showAudioView or release.
     */
    private CountDownTimer progressTimer = new CountDownTimer(1000000, 20) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Adds 3 degrees and wraps past 360: 357 becomes 360 and is kept, then 363 resets to
            // 0.
            float degree = progressThumb.getStartingDegree() + 3;
            if (degree > 360) {
                degree = 0;
            }
            progressThumb.setStartingDegree((int) degree);
        }

        @Override
        public void onFinish() {
            // Restarts the timer so the ring keeps spinning after the 1,000,000 ms span runs out.
            start();
        }
    };

    /**
     * Callbacks into the host activity; of these, only onMinimizeWindow is called in this class.
     */
    public interface OnRtcCallFragmentInteractionListener {
        void onMinimizeWindow();
        void onHangUp(int reason);
        void onAcceptCall();
		boolean getToggleMicro();
		boolean getToggleSpeaker();
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * inputs arrive through the arguments bundle.
     */
    public RtcCallFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement the listener interface, instead of
        // failing later at the first click.
        if (context instanceof OnRtcCallFragmentInteractionListener) {
            mListener = (OnRtcCallFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnChatGalleryFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((RtcCallActivity) getActivity()).registerRtcCallListener(this);
        // The Handler is created on the thread that runs onCreate, so timeRunnable runs there and
        // can update callStatus.
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_rtc_call, container, false);
        // The arguments must be read before the init methods, because those use account, fCallout,
        // callType and contact.
        if (getArguments() != null) {
            account = getArguments().getString("paramMyAccount");
            callType = getArguments().getString("paramCallType");
            contact = getArguments().getParcelable("paramContact");
            contactId = getArguments().getString("paramContactId");
            fCallout = getArguments().getBoolean("paramIsCallOut");
            isCaleeConnecting = getArguments().getBoolean("paramIsCalleeConnecting");
        }
        // initView runs first so that callTitle exists, and the audio and video inits run before
        // the hide calls below, which need their buttons and call setCallTitle.
        initView(view);
        initRingingView(view);
        initAudioView(view);
        initVideoView(view);

        // For an audio call the video buttons are hidden. An incoming audio call also hides mute,
        // speaker and camera until hideRingingView, while an outgoing one keeps them during
        // ringing.
        if (callType.equals("audio")) {
            hideViedoControlView();
            if (!fCallout) {
                hideAudioControlView();
            }
            mainFrame.setBackgroundResource(R.drawable.call_bg);
        } else {
            // A video call hides every control until the call connects.
            hideAudioControlView();
            hideViedoControlView();
            mainFrame.setBackgroundColor(Tools.getAttrColor(getContext(), R.attr.color_bg_rtc));
        }
        setCallTitle();

        // The ringing view appears only while the manager is still in one of these two states. In
        // any other state the layouts stay as they were inflated.
        if (RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateOutgoingInit
                || RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateIncomingReceived) {
            showRingingView();
            // showRingingView has just set isRinging, so the ringtone effectively starts for every
            // incoming call that has been received but not yet answered.
            if (isRinging && RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateIncomingReceived) {
                ((RtcCallActivity) getActivity()).startRinging();
            }
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener on detach avoids keeping a reference to the detached activity.
        mListener = null;
    }

    private RelativeLayout mainFrame;

    private void initView(View view) {
        mainFrame = view.findViewById(R.id.mainFrame);
        initCallLayout = view.findViewById(R.id.init_call_layout);
        audioCallLayout = view.findViewById(R.id.audio_call_layout);

        videoCallLayout = view.findViewById(R.id.video_call_layout);
        captureRenderer = view.findViewById(R.id.video_capture_surface);
        fullscreenRenderer = view.findViewById(R.id.video_fullscreen_surface);
        callTitle = view.findViewById(R.id.callTitle);
        textMyAccount = view.findViewById(R.id.textMyAccount);
        // Shows which of the user's own accounts is being called, using that account's nickname.
        // It is visible only for incoming calls.
        String from = PreferenceUtil.getInstance().getNickName(account);
        textMyAccount.setText(getString(R.string.text_call_to, from));
        textMyAccount.setVisibility(fCallout ? View.GONE : View.VISIBLE);

        // Both renderers must be initialised with the activity's shared EGL context before any
        // frames are routed to them through setSwappedFeeds.
        captureRenderer.init(((RtcCallActivity) getActivity()).rootEglBase.getEglBaseContext(), null);
        fullscreenRenderer.init(((RtcCallActivity) getActivity()).rootEglBase.getEglBaseContext(), null);
        captureRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        // The small renderer sits on top and the fullscreen one is a media overlay beneath it, so
        // the preview stays visible above the large picture.
        captureRenderer.setZOrderOnTop(true);
        fullscreenRenderer.setZOrderOnTop(false);
        fullscreenRenderer.setZOrderMediaOverlay(true);
        captureRenderer.setEnableHardwareScaler(true);
        fullscreenRenderer.setEnableHardwareScaler(true);
        // The default assumes the small renderer shows the local camera, which is mirrored like a
        // mirror image, while the remote picture is not.
        captureRenderer.setMirror(true);
        fullscreenRenderer.setMirror(false);

        view.findViewById(R.id.imgCallBack).setOnClickListener(clickListener);
    }

    /**
     * true sends local video to fullscreen and remote video to the small view, false does the
     * reverse, and null detaches both proxies. The renderer showing the local feed is the one
     * mirrored: for true, fullscreen is mirrored and the small one is not.
     */
    private void setSwappedFeeds(Boolean isSwappedFeeds) {
        if (isSwappedFeeds != null) {
            ((RtcCallActivity) getActivity()).localProxyRenderer.setTarget(isSwappedFeeds ? fullscreenRenderer : captureRenderer);
            ((RtcCallActivity) getActivity()).remoteProxyRenderer.setTarget(isSwappedFeeds ? captureRenderer : fullscreenRenderer);
            fullscreenRenderer.setMirror(isSwappedFeeds);
            captureRenderer.setMirror(!isSwappedFeeds);
        } else {
            ((RtcCallActivity) getActivity()).localProxyRenderer.setTarget(null);
            ((RtcCallActivity) getActivity()).remoteProxyRenderer.setTarget(null);
        }
    }

    private void initRingingView(View view) {
        ImageView imgThumb = view.findViewById(R.id.imgThumb);
        // Picks the avatar. With no contact, the layout's image stays. With no photo key or no
        // thumbnail file on disk, a generated photo from ImageCache.getPhoto is used. Otherwise
        // the cached thumbnail is loaded, falling back to the generated photo if the bitmap comes
        // back null.
        if (contact == null) {
            // Without a contact the image from the layout stays.
        } else if (contact.getPhotoKey() == null || contact.getPhotoKey().isEmpty()
                || !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(),
                "l", account))) {
            imgThumb.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
        } else {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(),
                            "l", account),
                    String.valueOf(72));
            if (bitmap != null) {
                imgThumb.setImageBitmap(bitmap);
            } else {
                imgThumb.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
            }
        }
        leftEndCallFrame = view.findViewById(R.id.left_end_call_frame);
        leftEndVideoCallFrame = view.findViewById(R.id.left_end_video_call_frame);
        textAudioCallAccept = view.findViewById(R.id.text_audio_call_accept);
        textVideoCallAccept = view.findViewById(R.id.text_video_call_accept);


        callStatus = view.findViewById(R.id.textCallStatus);
        // Outgoing calls show the end button and a calling status and never show accept. Incoming
        // calls show an incoming status and show the accept button only when isCaleeConnecting is
        // set.
        if (fCallout) {
            switch (callType) {
                case "audio":
                    leftEndCallFrame.setVisibility(View.VISIBLE);
                    textAudioCallAccept.setVisibility(View.GONE);
                    callStatus.setText(R.string.msg_status_audio_calling);
                    break;
                case "video":
                    leftEndVideoCallFrame.setVisibility(View.VISIBLE);
                    textVideoCallAccept.setVisibility(View.GONE);
                    callStatus.setText(R.string.msg_status_video_calling);
                    break;
            }
        } else {
            switch (callType) {
                case "audio":
                    callStatus.setText(R.string.msg_status_audio_incoming);
                    if (isCaleeConnecting) {
                        leftEndCallFrame.setVisibility(View.GONE);
                        textAudioCallAccept.setVisibility(View.VISIBLE);
                    }
                    break;
                case "video":
                    callStatus.setText(R.string.msg_status_video_incoming);
                    if (isCaleeConnecting) {
                        leftEndVideoCallFrame.setVisibility(View.GONE);
                        textVideoCallAccept.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

        TextView textCallMember = view.findViewById(R.id.textCallMember);
        // Falls back to the raw contactId when no Contact was passed in.
        if (contact == null) {
            textCallMember.setText(contactId);
        } else {
            textCallMember.setText(contact.getNameForDisplay());
        }
        progressThumb = view.findViewById(R.id.progressThumb);
        // The spinner starts here and runs through ringing until showAudioView, showVideoView or
        // release cancels it.
        progressTimer.start();

        textAudioCallAccept.setOnClickListener(clickListener);
        textVideoCallAccept.setOnClickListener(clickListener);

        view.findViewById(R.id.imgCallBack).setOnClickListener(clickListener);
    }

    private void initAudioView(View view) {
        netStatus = view.findViewById(R.id.textNetStatus);
        textAudioCallEnd = view.findViewById(R.id.text_audio_call_end);
        textAudioCallMute = view.findViewById(R.id.text_audio_mute);
        textSpeaker = view.findViewById(R.id.textSpeaker);
        textCameraOn = view.findViewById(R.id.textCameraOn);
        textAudioCallEnd.setOnClickListener(clickListener);
        textAudioCallMute.setOnClickListener(clickListener);
        textSpeaker.setOnClickListener(clickListener);

        // The poor-network notice stays hidden until showPoorNetwork; INVISIBLE keeps its space in
        // the layout.
        netStatus.setVisibility(View.INVISIBLE);
    }

    private void initVideoView(View view) {
        textVideoCallEnd = view.findViewById(R.id.text_video_call_end);
        textSwitchCamera = view.findViewById(R.id.textSwitchCamera);
        textCameraOff = view.findViewById(R.id.textCameraOff);
        textVideoCallEnd.setOnClickListener(clickListener);
        textSwitchCamera.setOnClickListener(clickListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resumes the timer only for an audio call that is past ringing, has a known start time
        // and is not already counting. A video call shows no timer.
        if (!isRinging && callType.equals("audio") && startTime != 0 && !isCounting) {
            mHandler.post(timeRunnable);
            isCounting = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the ticks while the fragment is paused. Because each tick recomputes from
        // startTime, the shown duration is correct again after onResume.
        if (!isRinging && callType.equals("audio") && isCounting) {
            mHandler.removeCallbacks(timeRunnable);
            isCounting = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    public void showPoorNetwork() {
        // The null check covers calls that arrive before onCreateView has looked up netStatus.
        if (netStatus != null) {
            netStatus.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hidePoorNetwork() {
        if (netStatus != null) {
            netStatus.setVisibility(View.INVISIBLE);
        }
    }
	
	@Override
    public void startOutRinging() {
        // This status text lasts only until timeRunnable starts overwriting callStatus.
        callStatus.setText(R.string.ringing);
    }

	@Override
	public void startConnecting() {
        callStatus.setText(R.string.msg_call_encrypt);
	}
	
    @Override
    public void showAcceptCallButton() {
        Log.d(TAG, "showAcceptCallButton calltype:" + callType);
        // The accept button replaces the end button only while ringing; after hideRingingView this
        // call changes nothing.
        if (isRinging) {
            switch (callType) {
                case "audio":
                    leftEndCallFrame.setVisibility(View.GONE);
                    textAudioCallAccept.setVisibility(View.VISIBLE);
                    break;
                case "video":
                    leftEndVideoCallFrame.setVisibility(View.GONE);
                    textVideoCallAccept.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    private void showRingingView() {
        Log.d(TAG, "showRingingView");
        isRinging = true;
        initCallLayout.setVisibility(View.VISIBLE);
        switch (callType) {
            case "audio":
                audioCallLayout.setVisibility(View.VISIBLE);
                videoCallLayout.setVisibility(View.GONE);
                // An audio call shows no video surfaces during ringing.
                fullscreenRenderer.setVisibility(View.GONE);
                captureRenderer.setVisibility(View.GONE);
                break;
            case "video":
                // A ringing video call shows the local camera full screen through
                // setSwappedFeeds(true), behind a tinted video layout, with the small view hidden.
                videoCallLayout.setBackgroundColor(getResources().getColor(R.color.colorCallBackgroundAlpha));
                videoCallLayout.setVisibility(View.VISIBLE);
                fullscreenRenderer.setVisibility(View.VISIBLE);
                captureRenderer.setVisibility(View.GONE);
                setSwappedFeeds(true);
                break;
        }
    }

    @Override
    public void hideRingingView() {
        Log.d(TAG, "hideRingingView");
        isRinging = false;
        // Restores the end buttons and hides accept. The camera on and off buttons and the
        // fullscreen surface get their click listener only here, so tapping them during ringing
        // does nothing.
        leftEndCallFrame.setVisibility(View.VISIBLE);
        leftEndVideoCallFrame.setVisibility(View.VISIBLE);
        textAudioCallAccept.setVisibility(View.GONE);
        textVideoCallAccept.setVisibility(View.GONE);
        textCameraOn.setOnClickListener(clickListener);
        textCameraOff.setOnClickListener(clickListener);
        fullscreenRenderer.setOnClickListener(clickListener);
        videoCallLayout.setBackgroundColor(Color.TRANSPARENT);
        showAudioControlView();
        showViedoControlView();
        // Switches to ASPECT_FIT so the whole remote frame is shown, instead of the cropped fill
        // used while ringing.
        fullscreenRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
    }

    @Override
    public void release() {
        // After release the renderer fields are null, so the view-switching methods must not run
        // afterwards. The null checks make a second release skip the renderers.
        if (captureRenderer != null) {
            captureRenderer.release();
            captureRenderer = null;
        }
        if (fullscreenRenderer != null) {
            fullscreenRenderer.release();
            fullscreenRenderer = null;
        }
        // Removes the pending tick and stops the spinner, so neither touches views after
        // destruction. isCounting is left as it was.
        mHandler.removeCallbacks(timeRunnable);
        progressTimer.cancel();
    }

    @Override
    public void showVideoView() {
        Log.d(TAG, "showVideoView");
        // The spinner is no longer shown once video is up, and callType changes so onResume,
        // onPause and setCallTitle treat the call as video.
        progressTimer.cancel();
        callType = "video";
        // Stops the audio duration timer, since the video view does not show it.
        if (isCounting) {
            mHandler.removeCallbacks(timeRunnable);
            isCounting = false;
        }
        mainFrame.setBackgroundColor(Tools.getAttrColor(getContext(), R.attr.color_bg_rtc));
        initCallLayout.setVisibility(View.GONE);
        audioCallLayout.setVisibility(View.GONE);
        videoCallLayout.setVisibility(View.VISIBLE);
        fullscreenRenderer.setVisibility(View.VISIBLE);
        captureRenderer.setVisibility(View.VISIBLE);
        isVideoCallLayoutShow = true;

        // Once connected, local video goes to the small view and remote video to the fullscreen
        // view.
        setSwappedFeeds(false);

        // Puts the camera-off button back into its default look each time video starts.
        textCameraOff.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_video_camera_off, 0, 0);
        textCameraOff.setTextColor(ContextCompat.getColor(getContext(),
                R.color.freeCallFunctionOff));

        // With one camera or none there is nothing to switch to; INVISIBLE keeps the button's
        // space.
        if (((RtcCallActivity) getActivity()).cameraCount <= 1) {
            textSwitchCamera.setVisibility(View.INVISIBLE);
        }

        // Turns the speaker on for video unless it is already on or a headset is connected.
        if (!((RtcCallActivity) getActivity()).enableSpeaker && !Tools.isHeadSetConnected(getActivity())) {
            ((RtcCallActivity) getActivity()).toggleSpeaker();
        }
        setCallTitle();
    }

    @Override
    public void showAudioView() {
        Log.d(TAG, "showAudioView");
        progressTimer.cancel();
        callType = "audio";
        setSwappedFeeds(null);
        // Starts the timer only if the start time is known and it is not already counting.
        // Otherwise it logs an error, which also happens when it is simply already running.
        if (startTime != 0 && !isCounting) {
            mHandler.post(timeRunnable);
            isCounting = true;
        } else {
            Log.e(TAG, "start time error");
        }
        mainFrame.setBackgroundResource(R.drawable.call_bg);
        // With the spinner stopped, the ring is drawn full.
        progressThumb.setProgress(100);
        initCallLayout.setVisibility(View.VISIBLE);
        audioCallLayout.setVisibility(View.VISIBLE);
        videoCallLayout.setVisibility(View.GONE);
        fullscreenRenderer.setVisibility(View.GONE);
        captureRenderer.setVisibility(View.GONE);

        isVideoCallLayoutShow = false;

        // The camera-on button is re-enabled so the user can go back to video.
        textCameraOn.setEnabled(true);
        textCameraOn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_call_camera, 0, 0);
        textCameraOn.setTextColor(ContextCompat.getColor(getContext(),
                R.color.freeCallFunctionOff));

        // Speaker and mute buttons are redrawn from the activity's current state, because they may
        // have changed while the video view was showing.
        if (((RtcCallActivity) getActivity()).enableSpeaker) {
            textSpeaker.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_call_speaker_on, 0, 0);
			textSpeaker.setTextColor(Tools.getAttrColor(getContext(),
				R.attr.color_btn_bg_free_call_on));
        } else {
            textSpeaker.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_call_speaker, 0, 0);
			textSpeaker.setTextColor(ContextCompat.getColor(getContext(),
                R.color.freeCallFunctionOff));
        }
        if (((RtcCallActivity) getActivity()).isMute) {
            textAudioCallMute.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_call_mute_on, 0, 0);
			textAudioCallMute.setTextColor(Tools.getAttrColor(getContext(),
                R.attr.color_btn_bg_free_call_on));
        } else {
            textAudioCallMute.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_call_mute, 0, 0);
            textAudioCallMute.setTextColor(ContextCompat.getColor(getContext(),
                R.color.freeCallFunctionOff));
        }
        setCallTitle();
    }

    private Runnable timeRunnable = new Runnable() {

        @Override
        public void run() {
            // Recomputes the duration from startTime on every tick, so missed or late ticks cause
            // no drift. For example, a start 65,000 ms ago passes 65000 to
            // Tools.getCountDownString.
            long durationMillTime = System.currentTimeMillis() - startTime;
            callStatus.setText(Tools.getCountDownString(durationMillTime));
			Log.d(TAG, "duration:" + callStatus.getText());
            // Reposts itself every 1000 ms until removeCallbacks is called.
            mHandler.postDelayed(this, 1000);

        }
    };

    @Override
    public void setStartTime(long startTime) {
        Log.d(TAG, "setStartTime:" + startTime + " isRinging:" + isRinging + " isCounting:" + isCounting);
        // Unlike onResume, this does not check callType, so the timer also starts when the start
        // time arrives during a video call that is past ringing.
        this.startTime = startTime;
        if (!isRinging && !isCounting) {
            mHandler.post(timeRunnable);
            isCounting = true;
        }
    }

    @Override
    public void setVideoEnable(boolean enable) {
        // Read only when the camera-on button is tapped; false makes that tap do nothing.
        isVideoEnable = enable;
    }

    private void hideAudioControlView() {
        textAudioCallMute.setVisibility(View.GONE);
        textSpeaker.setVisibility(View.GONE);
        textCameraOn.setVisibility(View.GONE);
        // Each show or hide helper refreshes the title from the current callType.
        setCallTitle();
    }

    private void showAudioControlView() {
        textAudioCallMute.setVisibility(View.VISIBLE);
        textSpeaker.setVisibility(View.VISIBLE);
        textCameraOn.setVisibility(View.VISIBLE);
        setCallTitle();
    }

    private void hideViedoControlView() {
        textSwitchCamera.setVisibility(View.GONE);
        textCameraOff.setVisibility(View.GONE);
        setCallTitle();
    }

    private void showViedoControlView() {
        textSwitchCamera.setVisibility(View.VISIBLE);
        textCameraOff.setVisibility(View.VISIBLE);
        setCallTitle();
    }

    private void setCallTitle() {
        // Any callType other than "audio" gets the video title.
        if (callType.equals("audio")) {
            callTitle.setText(getString(R.string.title_letstalk_audio));
        } else {
            callTitle.setText(getString(R.string.title_letstalk_video));
        }
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {
        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.imgCallBack:
                    mListener.onMinimizeWindow();
                    break;

                case R.id.text_audio_call_accept:
                case R.id.text_video_call_accept: {
                    // Both camera and microphone permission are required even to accept an audio
                    // call. If either is missing, the permissions are requested with code 0 and
                    // the call is not answered, so the user must tap again.
                    if (!PermissionUtil.checkPermission(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
                        PermissionUtil.askPermission(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
                    } else {
                        ((RtcCallActivity) getActivity()).answer();
                    }
                    break;
                }
                case R.id.text_audio_call_end:
                case R.id.text_video_call_end: {
                    ((RtcCallActivity) getActivity()).hangUp(0);
                    break;
                }

				//	Listen to the Video Call Control Buttons
                case R.id.textCameraOff: {
                        // showAudioView runs first, so callType is already "audio" when it is
                        // passed to changeCallType.
                        showAudioView();
                        ((RtcCallActivity) getActivity()).changeCallType(callType, true);
                    break;
                }

                case R.id.textCameraOn: {
				
                        // The tap is ignored while video is disabled, leaving the audio view
                        // unchanged.
                        if (!isVideoEnable) {
                            break;
                        }
                        // showVideoView sets callType to "video" before it is passed on.
                        showVideoView();
                        ((RtcCallActivity) getActivity()).changeCallType(callType, true);
                    
                    break;
                }

                case R.id.textSpeaker: {
                        // The return value of toggleSpeaker is taken as the new speaker state:
                        // true draws the speaker-on icon.
                        if (((RtcCallActivity) getActivity()).toggleSpeaker()) {
                            textSpeaker.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_call_speaker_on, 0, 0);
							textSpeaker.setTextColor(Tools.getAttrColor(getContext(),
                                R.attr.color_btn_bg_free_call_on));
                        } else {
                            textSpeaker.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_call_speaker, 0, 0);
                            textSpeaker.setTextColor(ContextCompat.getColor(getContext(),
                                R.color.freeCallFunctionOff));
                        }
                    
                    break;
                }

                case R.id.textSwitchCamera:
                    ((RtcCallActivity) getActivity()).switchCamera(frontCamera);
                    frontCamera = !frontCamera;
                    textSwitchCamera.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_video_switch_camera, 0, 0);
                    textSwitchCamera.setTextColor(ContextCompat.getColor(getContext(),
                        R.color.freeCallFunctionOff));
                    break;

                case R.id.video_fullscreen_surface:
                    // Tapping the remote video shows or hides the control overlay.
                    isVideoCallLayoutShow = !isVideoCallLayoutShow;
                    if (isVideoCallLayoutShow) {
                        videoCallLayout.setVisibility(View.VISIBLE);
                    } else {
                        videoCallLayout.setVisibility(View.GONE);
                    }
                    break;

                case R.id.text_audio_mute:
                    // The return value of toggleMicro is taken as the new state: true draws the
                    // mute-on icon.
                    if (((RtcCallActivity) getActivity()).toggleMicro()) {
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_call_mute_on, 0, 0);
                        ((TextView) v).setTextColor(Tools.getAttrColor(getContext(), R.attr.color_btn_bg_free_call_on));
                    } else {
                        ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_call_mute, 0, 0);
                        ((TextView) v).setTextColor(ContextCompat.getColor(getContext(), R.color.freeCallFunctionOff));
                    }
                    break;
            }
        }
    };

    /**
     * Repeats the account line from initView with a freshly read nickname. onCreateView must have
     * run first, or textMyAccount is null.
     */
    public void setMyAccountText() {
        String from = PreferenceUtil.getInstance().getNickName(account);
        textMyAccount.setText(getString(R.string.text_call_to, from));
        textMyAccount.setVisibility(fCallout ? View.GONE : View.VISIBLE);
    }
}
