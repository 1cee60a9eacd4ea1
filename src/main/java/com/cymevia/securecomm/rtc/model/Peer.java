/*
 * Runs one WebRTC peer connection for a call: it builds the local audio and video tracks, sends
 * its SDP and ICE candidates through the presenter's signalling, and reacts to the connection
 * callbacks. The call constructor sets the audio constraints, then creates the connection with
 * both tracks (audio muted, playout off, video live only for video calls) and then finds the RTP
 * senders. A second constructor builds a bare relay-only connection whose gathered candidates go
 * to a TurnTestResult. After each successful description set, bitrate caps are applied to the
 * senders; once ICE connects, a one-second timer polls legacy stats, which onComplete routes by
 * the global call state. release stops the timer, disposes the connection under the same lock the
 * timer uses, and then tears down capture and sources.
 */
package com.cymevia.securecomm.rtc.model;

import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.cymevia.securecomm.rtc.model.service.TurnTestResult;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.rtc.view.WebRtcView;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui2.view.SuperFeatureActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class Peer implements SdpObserver, PeerConnection.Observer, StatsObserver, RTCStatsCollectorCallback {

    private static final String TAG = Peer.class.getName();
    /**
     * Multiplier from kbps to bps, so a 2000 kbps cap becomes 2,048,000 bps.
     */
    private static final int BPS_IN_KBPS = 1024;

    private PeerConnection peerConnection;
    private PeerConnectionFactory factory;
    private AudioTrack localAudioTrack;
    private AudioSource audioSource;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private VideoTrack remoteVideoTrack;
    private VideoCapturer videoCapturer;
    private SurfaceTextureHelper surfaceTextureHelper;
    private RtpSender localVideoSender;
    private RtpSender localAudioSender;
    private VideoSink localRender;
    /**
     * Whether local video is captured and sent; fixed at construction and flipped by
     * setVideoEnable.
     */
    private boolean renderVideo;
    private List<VideoSink> remoteRenders;
    private MediaConstraints audioConstraints;
    private String id;
    private WebRtcView.RtcViewPresenter rtcViewPresenter;
    /**
     * Guards startVideoSource and stopVideoSource so that startCapture and stopCapture run only on
     * a real state change.
     */
    private boolean videoCapturerStopped;
    private boolean enableLevelControl;
    private boolean aecDump;
    private Timer bitRateTimer;
    /**
     * Set true only from inside the timer task's run, and cleared whenever the timer is cancelled.
     */
    private boolean isTimerRunning;
    private boolean isForceRelay;
    /**
     * Set only by the TURN test constructor; a call peer leaves it null.
     */
    private TurnTestResult turnTestResult;
    private static final int VIDEO_FPS = 30;
    private static final int HD_VIDEO_WIDTH = 720;
    /**
     * 720 * 2 / 3 = 480, so capture is requested at 720x480.
     */
    private static final int HD_VIDEO_HEIGHT = HD_VIDEO_WIDTH * 2 / 3;
    /**
     * Sequence number passed with every SDP and candidate message this peer sends.
     */
    private int sn = 0;

    /**
     * Capturer and renders are read from the presenter before init because createVideoTrack and
     * the remote sink loop use them; with a null factory no connection is built and peerConnection
     * stays null.
     */
    public Peer(String id, PeerConnectionFactory factory, List<PeerConnection.IceServer> iceServers,
                   WebRtcView.RtcViewPresenter rtcViewPresenter, boolean renderVideo,
                   boolean isForceRelay) {
        Log.i(TAG,"New Peer:"+id+" isVideoCall:"+renderVideo);
        this.id = id;
        this.factory = factory;
        this.rtcViewPresenter = rtcViewPresenter;
        this.videoCapturer = rtcViewPresenter.getVideoCapturer();
        this.localRender = rtcViewPresenter.getLocalRender();
        this.remoteRenders = rtcViewPresenter.getRemoteRenderList();
        this.renderVideo = renderVideo;
        // Starts true so the first startVideoSource really starts capture.
        this.videoCapturerStopped = true;
        this.enableLevelControl = true;
        this.aecDump = false;
        this.isForceRelay = isForceRelay;
        if(this.factory != null) {
            createAudioConstraints();
            peerConnectionInit(rtcViewPresenter.getEglContext(), iceServers);
        }
    }

    /**
     * Sets isForceRelay before setConfiguration runs, so only relay candidates are gathered; with
     * no tracks and no presenter, the signalling sends in the callbacks are skipped.
     */
    public Peer(PeerConnectionFactory factory, List<PeerConnection.IceServer> iceServers,
                TurnTestResult turnTestResult) {
        this.turnTestResult = turnTestResult;
        this.isForceRelay = true;
        this.peerConnection = factory.createPeerConnection(setConfiguration(iceServers), this);
    }

    /**
     * The global flag can only force relay, never lift it: isForceRelay false with UseForceRelay
     * true still yields RELAY.
     */
    private PeerConnection.RTCConfiguration setConfiguration(List<PeerConnection.IceServer> iceServers) {
        PeerConnection.RTCConfiguration conf = new PeerConnection.RTCConfiguration(iceServers);
        conf.iceTransportsType = isForceRelay ? PeerConnection.IceTransportsType.RELAY : PeerConnection.IceTransportsType.ALL;
        conf.iceTransportsType = SuperFeatureActivity.UseForceRelay ?
                PeerConnection.IceTransportsType.RELAY : conf.iceTransportsType;
        conf.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        conf.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        conf.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        conf.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        conf.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // DTLS-SRTP is always on in the served WebRTC build, which has no switch for it.
        return conf;
    }

    /**
     * Reapplies the configuration with new ICE servers under the same relay rule; does nothing
     * before a connection exists.
     */
    public void updatePeerConnectionConfiguration(List<PeerConnection.IceServer> iceServers) {
        if(this.peerConnection != null) {
            this.peerConnection.setConfiguration(setConfiguration(iceServers));
        }
    }

    private void peerConnectionInit(EglBase.Context eglBaseContext, List<PeerConnection.IceServer> iceServers) {
        Log.i(TAG, "peerConnectionInit");

        this.peerConnection = factory.createPeerConnection(setConfiguration(iceServers), this);
        if (peerConnection != null) {
            List<String> mediaStreamIds = new ArrayList<>();
            // Both tracks share one stream id, so they are added to the same stream.
            mediaStreamIds.add("ARDAMS");
            peerConnection.addTrack(createAudioTrack(), mediaStreamIds);
            peerConnection.addTrack(createVideoTrack(), mediaStreamIds);
            // Audio playout stays off until openAudioPlayout is called.
            peerConnection.setAudioPlayout(false);
            // Under unified plan the video transceiver and its receiver track exist right after
            // addTrack, so the remote renders are attached here rather than in onAddTrack, which
            // only logs.
            for (RtpTransceiver rtpTransceiver : peerConnection.getTransceivers()) {
                if(rtpTransceiver.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
                    VideoTrack track = (VideoTrack) (rtpTransceiver.getReceiver()).track();
                    if (track != null) {
                        for (VideoSink remoteRender : remoteRenders) {
                            track.addSink(remoteRender);
                        }
                    }
                }
            }
        }
        // Must follow the addTrack calls, since the senders it searches are only created by them.
        findVideoSender();

        // aecDump is false in the constructor, so this branch only runs if that flag is changed;
        // the dump file is created or truncated.
        if (aecDump) {
            try {
                ParcelFileDescriptor aecDumpFileDescriptor =
                        ParcelFileDescriptor.open(new File(Environment.getExternalStorageDirectory().getPath()
                                        + File.separator + "Download/audio.aecdump"),
                                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
                                        | ParcelFileDescriptor.MODE_TRUNCATE);
                factory.startAecDump(aecDumpFileDescriptor.getFd(), -1);
            } catch (IOException e) {
                Log.e(TAG,"Can not open aecdump file:"+e);
            }
        }
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public int getSn() {
        return this.sn;
    }

    /**
     * Runs after the constructor has set enableLevelControl to true, so the levelControl
     * constraint is added as well.
     */
    private void createAudioConstraints() {
        Log.i(TAG, "createAudioConstraints");
        audioConstraints = new MediaConstraints();
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"));
        if (enableLevelControl) {
            Log.i(TAG, "Enabling level control.");
            audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("levelControl", "true"));
        }

    }

    /**
     * The track starts disabled, so the microphone stays muted until setAudioEnable(true).
     */
    private AudioTrack createAudioTrack() {
        Log.i(TAG, "createAudioTrack");
        audioSource = factory.createAudioSource(audioConstraints);
        localAudioTrack = factory.createAudioTrack("ARDAMSa0", audioSource);
        localAudioTrack.setEnabled(false);
        return localAudioTrack;
    }

    /**
     * The capturer is initialized on its own texture helper thread before any start; capture is
     * started and the track enabled only for video calls, while the local render is always
     * attached.
     */
    private VideoTrack createVideoTrack() {
        videoSource = factory.createVideoSource(videoCapturer.isScreencast());
        surfaceTextureHelper =
                SurfaceTextureHelper.create("CaptureThread", rtcViewPresenter.getEglContext());

        videoCapturer.initialize(surfaceTextureHelper, rtcViewPresenter.getAppContext(),
                videoSource.getCapturerObserver());
        if(renderVideo) {
            startVideoSource();
        }
        localVideoTrack = factory.createVideoTrack("ARDAMSv0", videoSource);
        localVideoTrack.setEnabled(renderVideo);
        localVideoTrack.addSink(localRender);

        return localVideoTrack;
    }

    /**
     * Flips renderVideo and returns the new value; it only enables or disables the track and
     * leaves the capturer running or stopped as it was.
     */
    public boolean setVideoEnable() {
        renderVideo = !renderVideo;
        localVideoTrack.setEnabled(renderVideo);

        return renderVideo;
    }

    public void setAudioEnable(boolean enable) {
        if(localAudioTrack != null) {
            localAudioTrack.setEnabled(enable);
        }
    }

    public boolean openAudioPlayout() {
        if(peerConnection == null) {
            return false;
        }

        peerConnection.setAudioPlayout(true);
        return true;
    }

    /**
     * Sets the cap on every encoding: 2000 gives maxBitrateBps 2,048,000 and minBitrateBps 12,288,
     * while null removes the cap. It does nothing while the encodings list is empty, which is the
     * case before negotiation.
     */
    private void setVideoMaxBitrate(Integer maxBitrateKbps) {
        if (peerConnection == null || localVideoSender == null)
            return;

        Log.i(TAG, "Requested max video bitrate: " + maxBitrateKbps);
        RtpParameters parameters = localVideoSender.getParameters();
        if (parameters.encodings.size() == 0) {
            Log.w(TAG, "RtpParameters are not ready.");
            return;
        }

        for (RtpParameters.Encoding encoding : parameters.encodings) {
            // Null value means no limit.
            encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * BPS_IN_KBPS;
            encoding.minBitrateBps = 12 * BPS_IN_KBPS;
        }
        if (!localVideoSender.setParameters(parameters)) {
            Log.e(TAG, "RtpSender.setParameters failed.");
        }
        Log.i(TAG, "Configured max video bitrate to: " + maxBitrateKbps);
    }

    /**
     * Same scheme as the video cap: 16 gives maxBitrateBps 16,384 with the same 12,288 floor.
     */
    private void setAudioMaxBitrate(Integer maxBitrateKbps) {
        if (peerConnection == null || localAudioSender == null)
            return;

        Log.i(TAG, "Requested max Audio bitrate: " + maxBitrateKbps);
        RtpParameters parameters = localAudioSender.getParameters();
        if (parameters.encodings.size() == 0) {
            Log.w(TAG, "RtpParameters are not ready.");
            return;
        }

        for (RtpParameters.Encoding encoding : parameters.encodings) {
            // Null value means no limit.
            encoding.maxBitrateBps = maxBitrateKbps == null ? null : maxBitrateKbps * BPS_IN_KBPS;
            encoding.minBitrateBps = 12 * BPS_IN_KBPS;
        }
        if (!localAudioSender.setParameters(parameters)) {
            Log.e(TAG, "RtpSender.setParameters failed.");
        }
        Log.i(TAG, "Configured max Audio bitrate to: " + maxBitrateKbps);
    }

    /**
     * Senders without a track are skipped; if several senders share a kind, the last one wins.
     */
    private void findVideoSender() {
        for (RtpSender sender : peerConnection.getSenders()) {
            if (sender.track() != null) {
                String trackType = sender.track().kind();
                if (trackType.equals("video")) {
                    Log.i(TAG, "Found video sender.");
                    localVideoSender = sender;
                }
                if (trackType.equals("audio")) {
                    Log.i(TAG, "Found audio sender.");
                    localAudioSender = sender;
                }
            }
        }
    }

    public PeerConnection getPeerConnection() {
        return this.peerConnection;
    }

    /**
     * Requests 720x480 at 30 fps; a repeated call while capture is running does nothing.
     */
    public void startVideoSource() {
        if (videoCapturer != null && videoCapturerStopped) {
            Log.i(TAG, "Restart video source.");
            videoCapturer.startCapture(HD_VIDEO_WIDTH, HD_VIDEO_HEIGHT, VIDEO_FPS);
            videoCapturerStopped = false;
        }
    }

    /**
     * The flag is set to stopped even when stopCapture is interrupted, so a later start will
     * retry.
     */
    public void stopVideoSource() {
        if (videoCapturer != null && !videoCapturerStopped) {
            Log.i(TAG, "Stop video source.");
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Log.e(TAG, "Stop Capturer Failed. :"+e);
            }
            videoCapturerStopped = true;
        }
    }

    /**
     * The timer is cancelled first so no further poll runs against a disposed connection;
     * listeners are then detached before the capturer, texture helper and sources are disposed.
     */
    public void release() {
        Log.i(TAG, "release");
        if (factory != null && aecDump) {
            factory.stopAecDump();
        }
        if(bitRateTimer != null) {
            bitRateTimer.cancel();
            bitRateTimer.purge();
            bitRateTimer = null;
            isTimerRunning = false;
        }
        // Shares the Peer monitor with BitRateTask.run, so a poll either finishes before dispose
        // or finds peerConnection already null.
        synchronized (this) {
            if(peerConnection != null) {
                peerConnection.dispose();
                peerConnection = null;
            }
        }
        if (localVideoTrack != null) {
            localVideoTrack.removeSink(localRender);
        }
        if (remoteVideoTrack != null) {
            for(VideoSink remoteRender:remoteRenders) {
                remoteVideoTrack.removeSink(remoteRender);
            }
        }
        localRender = null;
        remoteRenders = null;
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                Log.e(TAG, "Stop Capturer Failed. :"+e);
                e.printStackTrace();
            }
            videoCapturerStopped = true;
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if(videoSource != null) {
            // The video source is disposed on a new thread, and any failure there is only logged.
            new Thread(() -> {
                try {
                    videoSource.dispose();
                }catch (Exception e) {
                    Log.e(TAG,"videoSource dispose Failed. :"+e);
                }
                videoSource = null;
            }).start();
        }

        if(localAudioTrack != null) {
            localAudioTrack.dispose();
        }
        if(audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }

        // Both calls are static and act on the process-wide tracer, not just on this peer.
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
    }

    // Implement org.webrtc.SdpObserver.
    @Override
    public void onCreateSuccess(SessionDescription originalSdp) {
        // The presenter may rewrite the SDP; the rewritten version is both sent and set locally,
        // so the sent description and the applied one are the same. The message type is the
        // description's canonical form, with isForceRelay sent as the string "true" or "false".
        Log.i(TAG, "onCreateSuccess type: "+ originalSdp.type.canonicalForm() +"\n description: " + originalSdp.description);

        SessionDescription sdp = originalSdp;
        if(null != this.rtcViewPresenter) {
            sdp = this.rtcViewPresenter.getWebRtcPresenter().changeLocalDescription(originalSdp);
            HashMap<String, String> body = new HashMap<>();
            body.put("sdp", sdp.description);
            body.put("isForceRelay", isForceRelay ? "true" : "false");
            this.rtcViewPresenter.getSignalConnectPresenter().sendMessage(this.id, sdp.type.canonicalForm(), body, sn);
        }
        peerConnection.setLocalDescription(this, sdp);
    }

    @Override
    public void onSetSuccess() {
        Log.i(TAG, "onSetSuccess");
        setVideoMaxBitrate(2000);
        if(!SuperFeatureActivity.IgnoreAudioMaxBitrate) {
            setAudioMaxBitrate(16);
        }
    }

    @Override
    public void onCreateFailure(String error) {
        // Creation failures are only logged, and no signalling message is sent.
        Log.i(TAG, "onCreateFailure: "+ error);
    }

    @Override
    public void onSetFailure(String error) {
        // Set failures are only logged, so the caps in onSetSuccess are not applied for that
        // attempt.
        Log.i(TAG, "onSetFailure:" + error);
    }

    // Implement PeerConnection.Observer.
    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingStateNew) {
        Log.i(TAG, "onSignalingChange: "+ signalingStateNew);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionStateNew) {

        // On CONNECTED it notifies the manager, starts the one-second stats poll with zero delay
        // unless it is already running, and asks for one standards stats report. FAILED and
        // DISCONNECTED stop the poll; other states are only logged.
        Log.i(TAG, "onIceConnectionChange : " + iceConnectionStateNew.name());
        switch (iceConnectionStateNew) {
            case CONNECTED:
                RtcPhoneManager.sdpConnectionDone();
                if(!isTimerRunning) {
                    if(bitRateTimer == null) {
                        // A cancelled Timer cannot be rescheduled, which is why the stop path
                        // nulls it and a fresh one is made here.
                        bitRateTimer = new Timer();
                    }
                    bitRateTimer.schedule(new BitRateTask(),0,1000);
                }
                // The single-argument overload uses the RTCStatsCollectorCallback side of this
                // class, so the result goes to onStatsDelivered, which only logs.
                this.peerConnection.getStats(this);
                break;
            case FAILED:
            case DISCONNECTED:
                RtcPhoneManager.sdpConnectionMiss();
                if(bitRateTimer != null) {
                    bitRateTimer.cancel();
                    bitRateTimer.purge();
                    bitRateTimer = null;
                    isTimerRunning = false;
                }
                break;
        }
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        Log.i(TAG, "onIceConnectionReceivingChange: "+ receiving);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringStateNew) {
        Log.i(TAG, "onIceGatheringChange: " + iceGatheringStateNew);
        if (iceGatheringStateNew == PeerConnection.IceGatheringState.COMPLETE) {
            // The two-argument legacy overload delivers to onComplete, which reports the active
            // candidate pair while the call is still connecting.
            this.peerConnection.getStats(this, null);
        }
    }

    @Override
    public void onIceCandidate(IceCandidate candidate) {
        // A test peer hands the candidate to its result; a call peer sends it as a "candidate"
        // message, with the line index as a string (0 becomes "0").
        Log.i(TAG, "onIceCandidate: "+ candidate);

        if(this.turnTestResult != null) {
            this.turnTestResult.onReceiveResult(candidate);
        }
        if (this.rtcViewPresenter != null) {
            HashMap<String, String> body = new HashMap<>();
            body.put("candidate", candidate.sdp);
            body.put("sdpMid", candidate.sdpMid);
            body.put("sdpMLineIndex", String.valueOf(candidate.sdpMLineIndex));
            this.rtcViewPresenter.getSignalConnectPresenter().sendMessage(this.id, "candidate", body, sn);
        }
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        Log.i(TAG, "onIceCandidatesRemoved: " + Arrays.toString(candidates));
        JSONArray jsonCandidateArray = iceCandidatesToJsonArray(candidates);
        // The TURN test peer has no presenter to signal through.
        if (this.rtcViewPresenter != null) {
            this.rtcViewPresenter.getSignalConnectPresenter().sendRemoveCandidates(this.id, jsonCandidateArray);
        }
    }

    /**
     * Each entry holds sdpMid, the numeric sdpMLineIndex and the sdp text under "candidate"; JSON
     * errors are swallowed, returning the entries added so far, and an empty input gives an empty
     * array.
     */
    private JSONArray iceCandidatesToJsonArray(IceCandidate[] candidates) {
        JSONArray jsArray = new JSONArray();
        try {
            for (IceCandidate candidate : candidates) {
                JSONObject candidateObject = new JSONObject();
                candidateObject.put("sdpMid", candidate.sdpMid);
                candidateObject.put("sdpMLineIndex", candidate.sdpMLineIndex);
                candidateObject.put("candidate", candidate.sdp);
                jsArray.put(candidateObject);
            }
        } catch (Exception e) {}
        return jsArray;
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Log.i(TAG, "onAddStream: "+ mediaStream);
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Log.i(TAG, "onRemoveStream: "+ mediaStream);
        // Only clears the field, so release then skips removing the remote sinks from it.
        remoteVideoTrack = null;
    }

    @Override
    public void onDataChannel(DataChannel dc) {
        Log.i(TAG, "onDataChannel label:" + dc.label());
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.i(TAG, "onRenegotiationNeeded");
    }

    @Override
    public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        Log.i(TAG, "onAddTrack RtpReceiver: " + receiver + " MediaStream: " + Arrays.toString(mediaStreams));
    }

    @Override
    public void onStatsDelivered(RTCStatsReport report) {
        Log.i(TAG, "onStatsDelivered RTCStatsReport:" + report);
        Log.i(TAG, "onStatsDelivered RTCStatsReport states count:" + report.getStatsMap().size());
    }

    @Override
    public void onComplete(StatsReport[] reports) {
        JSONObject result = new JSONObject();
        switch (RtcPhoneManager.getState()) {
            case CallStateSDPConnecting:
                for (StatsReport report : reports) {
                    if (report.type.equals("googCandidatePair")) {
                        Map<String, String> statsMap = getReportMap(report);
                        String activeConnection = statsMap.get("googActiveConnection");
                        if (activeConnection != null && activeConnection.equals("true")) {
                            try {
                                for (StatsReport.Value value : report.values) {
                                    switch (value.name) {
                                        case "googLocalAddress":
                                        case "googLocalCandidateType":
                                        case "googRemoteAddress":
                                        case "googRemoteCandidateType": {
                                            result.put(value.name, value.value);
                                            break;
                                        }
                                    }
                                }
                                Log.i(TAG, "onComplete result:" + result);
                                if (this.rtcViewPresenter != null) {
                                    this.rtcViewPresenter.getWebRtcPresenter().updateStatsReport(result);
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, "StatsReport error :"+e);
                                e.printStackTrace();
                            }
                        }
                    }
                }
                break;
            case CallStateStreamRunning:
                if(this.rtcViewPresenter != null) {
                    this.rtcViewPresenter.getWebRtcPresenter().updateEncoderStatistics(reports);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs every second on the Timer thread under the Peer lock: it marks the poll as running and
     * requests legacy stats, and does nothing once release has nulled the connection.
     */
    private class BitRateTask extends TimerTask {
        @Override
        public void run() {
            synchronized (Peer.this) {
                if(peerConnection != null) {
                    isTimerRunning = true;
                    peerConnection.getStats(Peer.this, null);
                }
            }
        }
    }

    /**
     * Flattens a report's values by name; if a name appears twice, the last value wins.
     */
    private Map<String, String> getReportMap(StatsReport report) {
        Map<String, String> reportMap = new HashMap<>();
        for (StatsReport.Value value : report.values) {
            reportMap.put(value.name, value.value);
        }
        return reportMap;
    }
}
