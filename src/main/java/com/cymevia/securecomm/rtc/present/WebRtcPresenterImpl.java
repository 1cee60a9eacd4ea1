/*
 * Runs a WebRTC call with one remote user on top of a PeerConnectionFactory. It builds the
 * factory, keeps Peer objects in a map keyed by user id (plus a "speedTest" entry), and turns
 * signalling JSON (offers, answers, ICE candidates) into calls on the current peer's
 * PeerConnection. Media requests made before the factory exists are recorded in flags and replayed
 * by checkPeerState once createPeerConnectionFactory assigns it. Remote SDP passes through
 * changeLocalDescription to reorder codecs and set an opus start bitrate. Stats reports are folded
 * into a CallReportBean, and once release() sets hasReleased most operations return early.
 */
package com.cymevia.securecomm.rtc.present;

import android.content.Context;

import com.cymevia.securecomm.db.data.CallReportBean;
import com.cymevia.securecomm.rtc.model.Peer;
import com.cymevia.securecomm.rtc.model.SdpHelper;
import com.cymevia.securecomm.rtc.model.service.TurnTestResult;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.rtc.view.WebRtcView;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.SuperFeatureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioRecord;
import org.webrtc.voiceengine.WebRtcAudioTrack;
import org.webrtc.voiceengine.WebRtcAudioUtils;

/**
 * Serves as both the presenter and its own SignalChannelListener. setParams stores this as the
 * listener that getSignalChannelListener returns, so signalling callbacks land on the on* methods
 * below.
 */
public class WebRtcPresenterImpl implements WebRtcPresenter, WebRtcPresenter.SignalChannelListener {
    private final static String TAG = WebRtcPresenterImpl.class.getCanonicalName();

    /**
     * Null until createPeerConnectionFactory or trySpeedTest builds it, and set back to null by
     * release(). The media methods test it for null to decide whether to defer a request.
     */
    private PeerConnectionFactory factory;

    private WebRtcView.RtcViewPresenter rtcViewPresenter;
    private List<PeerConnection.IceServer> iceServers;

    /**
     * Deferred-request flags: each is set when the matching media method runs while factory is
     * null, and checkPeerState reads them to replay that call.
     */
    private boolean hasSetAudioEnable = false;
    private boolean hasSetVideoEnable = false;
    private boolean hasOpenAudioLayout = false;
    private boolean hasStartVideoSource = false;
    /**
     * Set only by release(); nearly every method returns early once it is true, so this object
     * cannot be reused for another call.
     */
    private boolean hasReleased = false;
    /**
     * Value that checkPeerState passes to setAudioEnable; it only matters while hasSetAudioEnable
     * is true.
     */
    private boolean setAudioEnabledValue;
    private MediaConstraints sdpMediaConstraints;
    /**
     * Cumulative byte counters from the previous stats report, so the next cumulative value can be
     * turned into a per-report difference.
     */
    private long lastByteSent = 0;
    private long lastByteReceive = 0;

    /**
     * Besides the call peer under fromUid, trySpeedTest adds one under "speedTest". getPeer fills
     * in a missing call-peer entry on demand.
     */
    private Map<String, Peer> peers = new HashMap<>();  // <fromUid, Peer>

    private boolean isForceRelay;
    private String fromUid;

    /**
     * isCallee changes with each negotiation: true when this side creates an offer, false after an
     * offer is received. isRealCallee keeps the value passed to setParams, and reCreateOffer uses
     * it to decide whether this side recreates the offer itself or asks the other side to.
     */
    private boolean isCallee;
    private boolean isRealCallee;

    /**
     * Time of the last accepted reCreateOffer, as returned by SyncTimeUtil.getTime(); zero means
     * none yet.
     */
    private long lastReCreateTime = 0;

    private boolean videoCallEnabled;


    private int overDelayCount = 0;
    /**
     * Counts reCreateOffer calls with sceneType 2 that get past the throttle check.
     */
    private int delayTriggerCount = 0;


    private SignalChannelListener signalChannelListener;
    private String audioCodec;
    private String preferredVideoCodec;
    private int audioStartBitrate;

    private CallReportBean callReport;

    /**
     * The SDP constraints are built once and shared by every createOffer and createAnswer call.
     * They ask to receive both audio and video even on audio-only calls, and add IceRestart as
     * optional so each offer can request fresh ICE credentials.
     */
    public WebRtcPresenterImpl(WebRtcView.RtcViewPresenter rtcViewPresenter) {
        this.rtcViewPresenter = rtcViewPresenter;
        this.callReport = new CallReportBean();
        if (sdpMediaConstraints == null) {
            sdpMediaConstraints = new MediaConstraints();
            sdpMediaConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            sdpMediaConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));

            sdpMediaConstraints.optional.add(
                    new MediaConstraints.KeyValuePair("IceRestart", "true"));
        }
    }

    /**
     * Must run before signalling, because it fixes fromUid and the ICE server list that every
     * later peer is built with. The TURN domain saved in the call report is the urls list of each
     * server in its list text form, joined with commas.
     */
    @Override
    public void setParams(boolean isCallee, String fromUid, List<PeerConnection.IceServer> iceServers,
            boolean videoCallEnabled ,boolean isFocus) {
        this.signalChannelListener = this;
        this.isCallee = isCallee;
        this.isRealCallee = isCallee;
        this.videoCallEnabled = videoCallEnabled;
        this.fromUid = fromUid;
        this.iceServers = iceServers;
        this.isForceRelay = false;

        if (iceServers != null) {
            String turnURLs = "";
            for (PeerConnection.IceServer iceServer : iceServers) {
                if (!turnURLs.isEmpty()) {
                    turnURLs += ",";
                }
                turnURLs += iceServer.urls;
            }
            callReport.setTurnDomain(turnURLs);
        }
        // Video calls create their peer at once; audio calls wait until getPeer first needs one.
        if (videoCallEnabled) {
            addPeer(fromUid);
        }

    }

    @Override
    public SignalChannelListener getSignalChannelListener() {
        return signalChannelListener;
    }

    @Override
    public void createPeerConnectionFactory(Context context, EglBase.Context renderEGLContext) {
        Log.i(TAG, "createPeerConnectionFactory");
        // changeLocalDescription uses this as the opus start bitrate; a value of zero or less
        // would skip that rewrite.
        this.audioStartBitrate = 16;
        String fieldTrials = "";
        fieldTrials += "WebRTC-IntelVP8/Enabled/";
        fieldTrials += "VideoFrameEmit/Enabled/";
        this.preferredVideoCodec = "H264 Baseline";
        // The switch is on a constant, so it always takes the first case and preferredVideoCodec
        // ends as "H264".
        switch ("H264 Baseline") {
            case "H264 Baseline":
                this.preferredVideoCodec = "H264";
                break;
            default:
                this.preferredVideoCodec = "VP8";
        }
        this.audioCodec = "opus";

        // Enable/disable OpenSL ES playback.
        Log.i(TAG, "Allow OpenSL ES audio if device supports it");
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(/* enable= */ false);

        // Enable the built-in AEC.
        Log.i(TAG, "Enable built-in AEC if device supports it");
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false);

        Log.i(TAG, "Enable built-in AGC if device supports it");
        // Passing false to these WebRtcBased setters keeps the device's built-in effects in use
        // instead of WebRTC's software versions, which is what the log lines refer to.
        WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(false);

        Log.i(TAG, "Enable built-in NS if device supports it");
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false);

        // Audio record and track errors are only logged; nothing here ends or retries the call.
        WebRtcAudioRecord.setErrorCallback(new WebRtcAudioRecord.WebRtcAudioRecordErrorCallback() {
            @Override
            public void onWebRtcAudioRecordInitError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordInitError: " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordStartError(WebRtcAudioRecord.AudioRecordStartErrorCode errorCode, String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordStartError: " + errorCode + ". " + errorMessage);
            }

            @Override
            public void onWebRtcAudioRecordError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioRecordError: " + errorMessage);
            }
        });

        WebRtcAudioTrack.setErrorCallback(new WebRtcAudioTrack.ErrorCallback() {
            @Override
            public void onWebRtcAudioTrackInitError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackInitError:" + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackStartError(WebRtcAudioTrack.AudioTrackStartErrorCode errorCode, String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackStartError: AudioTrackStartErrorCode" + errorCode + " error message" + errorMessage);
            }

            @Override
            public void onWebRtcAudioTrackError(String errorMessage) {
                Log.e(TAG, "onWebRtcAudioTrackError:" + errorMessage);
            }
        });

        // Global initialization has to come before builder(); the field-trials string carries the
        // two trials concatenated above.
        PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context)
                        .setFieldTrials(fieldTrials)
                        .createInitializationOptions()
        );

        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();
        // Encoders and decoders share the render EGL context so hardware codecs can use it. The
        // two true flags turn on the Intel VP8 and H264 high-profile options of
        // DefaultVideoEncoderFactory.
        final DefaultVideoEncoderFactory encoderFactory = new DefaultVideoEncoderFactory(
                renderEGLContext, true, true);
        final DefaultVideoDecoderFactory decoderFactory = new DefaultVideoDecoderFactory(renderEGLContext);
        builder.setVideoEncoderFactory(encoderFactory);
        builder.setVideoDecoderFactory(decoderFactory);

        this.factory = builder.createPeerConnectionFactory();

        // Replays media requests that arrived while factory was null. It must run after factory is
        // assigned, or each replayed method would just defer again.
        checkPeerState();
    }

    /**
     * Replay order is audio enable, video enable, video source, then audio playout. Each call now
     * finds factory set and goes through to the peer.
     */
    private void checkPeerState() {
        if (hasReleased) {
            return;
        }
        if (hasSetAudioEnable) {
            setAudioEnable(setAudioEnabledValue);
        }
        if (hasSetVideoEnable) {
            setVideoEnable();
        }
        if (hasStartVideoSource) {
            startVideoSource();
        }
        if (hasOpenAudioLayout) {
            openAudioPlayout();
        }
    }

    /**
     * The test peer uses the Peer constructor that takes a TurnTestResult callback. It gets only
     * the iceServers passed in, without the default STUN servers that addPeer appends.
     */
    @Override
    public void trySpeedTest(Context context,
            List<PeerConnection.IceServer> iceServers, TurnTestResult endCall) {

        if (hasReleased) {
            return;
        }
        // If this.factory does not exist yet, one with no video codec factories is created;
        // otherwise the existing one is used. The test peer is
        // kept under the "speedTest" key, so release() releases it along with the call peer.
        if (this.factory == null) {
            PeerConnectionFactory.initialize(
                    PeerConnectionFactory.InitializationOptions.builder(context)
                            .createInitializationOptions()
            );
            this.factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }

        Peer speedTestPeer = new Peer(this.factory, iceServers, endCall);
        this.peers.put("speedTest", speedTestPeer);

        // A null connection means the Peer could not create one. No offer is made, and the entry
        // stays in the map until release().
        if (speedTestPeer.getPeerConnection() != null) {
            speedTestPeer.getPeerConnection().createOffer(speedTestPeer, sdpMediaConstraints);
        }
    }

    /**
     * Caller-supplied servers come first, then the fixed STUN list, so they reach the connection
     * in that order. The new peer replaces any map entry under the same key without releasing it,
     * so callers run removePeer first when replacing a peer.
     */
    private Peer addPeer(String fromUid) {
        List<PeerConnection.IceServer> allIceServers = new ArrayList<>();
        if (this.iceServers != null) {
            allIceServers.addAll(this.iceServers);
        }
        List<PeerConnection.IceServer> defaultStunServers = getDefaultStunServers();
        if (defaultStunServers != null) {
            allIceServers.addAll(defaultStunServers);
        }
        Peer peer = new Peer(fromUid, this.factory, allIceServers,
                this.rtcViewPresenter, this.videoCallEnabled, false);
        this.peers.put(fromUid, peer);
        return peer;
    }

    /**
     * Creates the peer on first use, and every path that reaches the call peer goes through here.
     * Example: right after removePeer(fromUid), the next getPeer(fromUid) builds a new Peer with a
     * new PeerConnection.
     */
    private Peer getPeer(String fromUid) {
        if (!peers.containsKey(fromUid)) {
            addPeer(fromUid);
        }

        Peer peer = peers.get(fromUid);

        return peer;
    }

    /**
     * Releases the peer before removing its entry so its connection is torn down. A key with no
     * entry is ignored.
     */
    private void removePeer(String fromUid) {
        Peer peer = peers.get(fromUid);
        if (peer != null) {
            peer.release();
        }

        peers.remove(fromUid);
    }

    /**
     * Builds a new list on each call. The null checks only guard the case where createStunServer
     * returns null, which it does only for a null url.
     */
    private List<PeerConnection.IceServer> getDefaultStunServers() {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        PeerConnection.IceServer stun1 = createStunServer("stun:stun1.l.google.com:19302");
        if (stun1 != null) {
            iceServers.add(stun1);
        }
        PeerConnection.IceServer stun2 = createStunServer("stun:stun2.l.google.com:19302");
        if (stun2 != null) {
            iceServers.add(stun2);
        }

        PeerConnection.IceServer stunFreeSwitch = createStunServer("stun:stun.freeswitch.org");
        if (stunFreeSwitch != null) {
            iceServers.add(stunFreeSwitch);
        }
        PeerConnection.IceServer stunLinPhone = createStunServer("stun:stun.linphone.org");
        if (stunLinPhone != null) {
            iceServers.add(stunLinPhone);
        }
        PeerConnection.IceServer stunProtocol = createStunServer("stun:stun.stunprotocol.org");
        if (stunProtocol != null) {
            iceServers.add(stunProtocol);
        }

        PeerConnection.IceServer stun3CX = createStunServer("stun:stun.3cx.com");
        if (stun3CX != null) {
            iceServers.add(stun3CX);
        }

        return iceServers;
    }

    /**
     * Wraps one url in an IceServer with the secure TLS certificate policy and no credentials.
     */
    private PeerConnection.IceServer createStunServer(String url) {
        if (url == null) {
            return null;
        }
        return PeerConnection.IceServer.builder(url).setTlsCertPolicy(
                PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE).createIceServer();
    }

    /**
     * Merges servers the same way addPeer does, but applies them to the existing call peer's
     * configuration instead of building a new peer. this.iceServers is assigned first, so if
     * getPeer has to create the peer here, that peer is already built with the new servers.
     */
    @Override
    public void updateIceServer(List<PeerConnection.IceServer> iceServers) {
        if (hasReleased) {
            return;
        }
        this.iceServers = iceServers;
        List<PeerConnection.IceServer> allIceServers = new ArrayList<>();
        if (this.iceServers != null) {
            allIceServers.addAll(this.iceServers);
        }
        List<PeerConnection.IceServer> defaultStunServers = getDefaultStunServers();
        if (defaultStunServers != null) {
            allIceServers.addAll(defaultStunServers);
        }

        Peer peer = getPeer(this.fromUid);
        peer.updatePeerConnectionConfiguration(allIceServers);

        // Uses the parameter, not the merged list, so the report lists only the supplied servers
        // and none of the default STUN ones.
        if (iceServers != null) {
            String turnURLs = "";
            for (PeerConnection.IceServer iceServer : iceServers) {
                if (!turnURLs.isEmpty()) {
                    turnURLs += ",";
                }
                turnURLs += iceServer.urls;
            }
            callReport.setTurnDomain(turnURLs);
        }
    }

    /**
     * Marks this side as the offerer. If an earlier offer is still pending (HAVE_LOCAL_OFFER) and
     * ICE is not connected, the peer is discarded and rebuilt so the new offer starts on a new
     * connection.
     */
    @Override
    public void createOffer() {
        if (hasReleased) {
            return;
        }
        Log.i(TAG, "createOffer");
        this.isCallee = true;
        Peer peer = getPeer(this.fromUid);
        if (peer.getPeerConnection() == null) {
            return;
        }
        if (peer.getPeerConnection().signalingState()
                == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
            if (peer.getPeerConnection().iceConnectionState()
                    == PeerConnection.IceConnectionState.CONNECTED) {
                // 已经协商成功 则不再协商
                return;
            } else {
                removePeer(this.fromUid);
                peer = getPeer(this.fromUid);
            }
        }
        peer.getPeerConnection().createOffer(peer, sdpMediaConstraints);
    }

    /**
     * Throttled by SyncTimeUtil.getTime(): with lastReCreateTime 100000 and a current time of
     * 120000, 130000 > 120000, so the call is dropped; at 131000 it goes ahead. The callee given
     * to setParams rebuilds its peer and offers itself; the caller asks the other side, through
     * the view presenter, to do so.
     */
    @Override
    public void reCreateOffer(int sceneType) {
        if (hasReleased) {
            return;
        }
        if (this.lastReCreateTime + 30 * 1000 > SyncTimeUtil.getTime()) {
            return;
        }

        if (sceneType == 2) {
            delayTriggerCount++;
        }
        // The timestamp is taken before either branch, so a request forwarded to the other side
        // also starts the throttle window.
        lastReCreateTime = SyncTimeUtil.getTime();
        if (this.isRealCallee) {
            Log.d(TAG, "reCreateOffer isCallee : " + sceneType);
            callReport.addReCreatePeer();

            this.isCallee = true;
            removePeer(this.fromUid);
            Peer peer = getPeer(this.fromUid);
            peer.getPeerConnection().createOffer(peer, sdpMediaConstraints);
        } else {
            Log.d(TAG, "reCreateOffer isCaller : " + sceneType);
            rtcViewPresenter.sendRecreateOffer();
        }

    }

    /**
     * Receiving an offer makes this side the answerer, and the shown createAnswer does not change
     * isCallee, so the result is false. The call-state manager is told about the SDP only while
     * the stream is not yet running, so a renegotiation mid-call skips that step.
     */
    @Override
    public boolean onReceiveOffer(JSONObject json, int sn) {
        if (hasReleased) {
            return false;
        }
        Log.i(TAG, "onReceiveOffer data:" + json);

        if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateStreamRunning) {
            RtcPhoneManager.receiveCalleeSDP();
        }
        this.isCallee = false;

        createAnswer(json, sn);

        return this.isCallee;
    }

    /**
     * Always answers on a new peer: the old one is released, the thread spins for 200 ms, and a
     * new Peer is built and given the sequence number sn. The remote offer is applied before
     * createAnswer, as WebRTC requires. A missing type or sdp key throws before removePeer, so the
     * old peer is left in place and only a log line results.
     */
    private void createAnswer(JSONObject json, int sn) {
        if (hasReleased) {
            return;
        }
        Log.i(TAG, "createAnswer");
        try {
            SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(json.getString("type"));
            String description = json.getString("sdp");
            SessionDescription sdp = new SessionDescription(type, description);
            removePeer(this.fromUid);

            long inner = System.currentTimeMillis();
            while (inner + 200 > System.currentTimeMillis()) {
                // busy-wait 200 ms before recreating the peer
            }

            Peer peer = getPeer(this.fromUid);
            peer.setSn(sn);
            setRemoteDescription(peer, sdp);
            peer.getPeerConnection().createAnswer(peer, sdpMediaConstraints);

            // Playout is opened right after answering; openAudioPlayout reaches the new peer
            // through getPeer.
            this.openAudioPlayout();
        } catch (JSONException e) {
            Log.i(TAG, "createAnswer body json error:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Unlike createAnswer, this keeps the existing peer, because the answer must go to the
     * connection that made the matching offer.
     */
    @Override
    public void onReceiveAnswer(JSONObject json) {
        if (hasReleased) {
            return;
        }
        Log.i(TAG, "onReceiveAnswer data:" + json);

        try {
            Peer peer = getPeer(this.fromUid);
            if (peer.getPeerConnection() == null) {
                return;
            }
            SessionDescription.Type type = SessionDescription.Type.fromCanonicalForm(json.getString("type"));
            String description = json.getString("sdp");
            SessionDescription sdp = new SessionDescription(type, description);
            setRemoteDescription(peer, sdp);
        } catch (JSONException e) {
            Log.i(TAG, "onReceiveAnswer body json error:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Each remote SDP is rewritten by changeLocalDescription first, so codec order and the opus
     * bitrate apply to what the remote side sent. The Peer receives the result callbacks.
     */
    private void setRemoteDescription(Peer peer, SessionDescription sdp) {
        if (hasReleased) {
            return;
        }
        Log.i(TAG, "setRemoteDescription");
        PeerConnection peerConnection = peer.getPeerConnection();
        if (peerConnection != null) {
            sdp = changeLocalDescription(sdp);
            peerConnection.setRemoteDescription(peer, sdp);
        }
    }

    @Override
    public void onReceiveCandidate(JSONObject json) {
        if (hasReleased) {
            return;
        }
        Log.i(TAG, "onReceiveCandidate data:" + json);

        addIceCandidate(json);
    }

    @Override
    public void onRemoveCandidates(JSONArray jsonArray) {
        if (hasReleased) {
            return;
        }
        Log.i(TAG, "onRemoveCandidate data:" + jsonArray);

        removeIceCandidates(jsonArray);
    }

    /**
     * Candidates that arrive before the remote description is set are dropped, not queued.
     * Malformed JSON is logged and the candidate skipped.
     */
    private void addIceCandidate(JSONObject json) {
        if (hasReleased) {
            return;
        }
        Log.i(TAG, "addIceCandidate");
        try {
            Peer peer = getPeer(this.fromUid);
            if (peer.getPeerConnection() == null) {
                return;
            }
            SessionDescription description = peer.getPeerConnection().getRemoteDescription();
            if (description == null) {
                return;
            }
            IceCandidate candidate = new IceCandidate(
                    json.getString("sdpMid"),
                    json.getInt("sdpMLineIndex"),
                    json.getString("candidate"));
            boolean result = peer.getPeerConnection().addIceCandidate(candidate);
            Log.i(TAG, "addIceCandidate result:" + result);
        } catch (JSONException e) {
            Log.i(TAG, "addIceCandidate body json error:" + e);
            e.printStackTrace();
        }
    }

    /**
     * The whole array is built before any removal, so one malformed entry cancels the removal of
     * all of them. An empty JSON array passes an empty candidate array.
     */
    private void removeIceCandidates(JSONArray jsonArray) {
        if (hasReleased) {
            return;
        }
        Log.i(TAG, "removeIceCandidates : " + jsonArray);
        try {
            Peer peer = getPeer(this.fromUid);
            if (peer.getPeerConnection() == null) {
                return;
            }
            IceCandidate[] candidates = new IceCandidate[jsonArray.length()];
            JSONObject json;
            for (int i = 0; i < jsonArray.length(); i++) {
                json = jsonArray.getJSONObject(i);
                IceCandidate candidate = new IceCandidate(
                        json.getString("sdpMid"),
                        json.getInt("sdpMLineIndex"),
                        json.getString("candidate"));
                candidates[i] = candidate;
            }
            boolean result = peer.getPeerConnection().removeIceCandidates(candidates);
            Log.i(TAG, "removeIceCandidates result:" + result);

        } catch (JSONException e) {
            Log.i(TAG, "removeIceCandidates body json error:" + e);
            e.printStackTrace();
        }
    }

    /**
     * Applies three rewrites in order: the opus preference step, the preferred video codec step,
     * then an opus start bitrate unless audioStartBitrate is not positive or
     * SuperFeatureActivity.IgnoreAudioMaxBitrate is set. The SDP type is kept and only the text
     * changes. Before createPeerConnectionFactory runs, audioCodec is null and audioStartBitrate
     * is zero, so the opus steps are skipped.
     */
    @Override
    public SessionDescription changeLocalDescription(SessionDescription origSdp) {
        Log.i(TAG, "changeLocalDescription");
        String sdpDescription = origSdp.description;
        if (this.audioCodec != null && this.audioCodec.equals("opus")) {
            sdpDescription = SdpHelper.preferCodec(sdpDescription, "opus", true);
        }
        sdpDescription = SdpHelper.preferCodec(sdpDescription, this.preferredVideoCodec, false);
        if (audioStartBitrate > 0 && !SuperFeatureActivity.IgnoreAudioMaxBitrate) {
            sdpDescription = SdpHelper.setStartBitrate("opus", false, sdpDescription,
                    audioStartBitrate);
        }
        return new SessionDescription(origSdp.type, sdpDescription);
    }

    /**
     * Returns false both after release and when the request is deferred. In the deferred case
     * checkPeerState calls it again later and ignores the result.
     */
    @Override
    public boolean setVideoEnable() {
        if (hasReleased) {
            return false;
        }
        if (factory == null) {
            hasSetVideoEnable = true;
            return false;
        }
        Peer peer = getPeer(this.fromUid);
        return peer.setVideoEnable();
    }

    /**
     * Before the factory exists, only the latest value is kept, because each deferred call
     * overwrites setAudioEnabledValue.
     */
    @Override
    public void setAudioEnable(boolean enable) {
        if (hasReleased) {
            return;
        }
        if (factory == null) {
            setAudioEnabledValue = enable;
            hasSetAudioEnable = true;
            return;
        }
        Peer peer = getPeer(this.fromUid);
        peer.setAudioEnable(enable);
    }

    @Override
    public void openAudioPlayout() {
        if (hasReleased) {
            return;
        }
        if (factory == null) {
            hasOpenAudioLayout = true;
            return;
        }
        Peer peer = getPeer(this.fromUid);
        if (peer == null) {
            while (peer == null) {
                peer = getPeer(this.fromUid);
            }
        }
        // On failure the peer is released and removed, and the method calls itself, so getPeer
        // builds a new peer and playout is tried again.
        if (!peer.openAudioPlayout()) {
            // 兜底逻辑 如果调用发现 对端还未初始化 则重新走一遍初始化流程
            removePeer(this.fromUid);
            openAudioPlayout();
        }
    }

    @Override
    public void startVideoSource() {
        if (hasReleased) {
            return;
        }
        if (factory == null) {
            hasStartVideoSource = true;
            return;
        }
        Peer peer = getPeer(this.fromUid);
        peer.startVideoSource();
    }

    /**
     * Unlike startVideoSource, a stop that comes before the factory exists is not recorded, so
     * nothing is replayed for it.
     */
    @Override
    public void stopVideoSource() {
        if (hasReleased) {
            return;
        }
        if (factory == null) {
            return;
        }
        Peer peer = getPeer(this.fromUid);
        peer.stopVideoSource();
    }

    /**
     * Passes the stats JSON unchanged to the view presenter as a remote log, with false as the
     * second argument.
     */
    @Override
    public void updateStatsReport(JSONObject joReports) throws JSONException {
        if (hasReleased) {
            return;
        }

        if (this.rtcViewPresenter != null) {
            rtcViewPresenter.sendRemoteLog(joReports, false);
        }
    }

    /**
     * Only audio ssrc reports feed the bitrate values and the call report; other media types are
     * skipped. Candidate-pair data is read only while no local IP has been recorded, and only from
     * the active pair.
     */
    @Override
    public void updateEncoderStatistics(StatsReport[] reports) {
        if (hasReleased) {
            return;
        }
        for (StatsReport report : reports) {
            if (report.type.equals("ssrc")) {
                Map<String, String> reportMap = getReportMap(report);
                String mediaType = reportMap.get("mediaType");
                if (mediaType != null) {
                    if (mediaType.equals("audio")) {
                        for (StatsReport.Value value : report.values) {
                            String name = value.name;
                            switch (name) {
                                case "bytesSent":
                                    setSentCallReport(reportMap);
                                    // The delta is (current - last) * 8 / 1024. With lastByteSent
                                    // 0 and bytesSent 12800 the result is 100, and lastByteSent
                                    // becomes 12800. The first report therefore counts every byte
                                    // since the counters began.
                                    long bitRateSent = (Long.valueOf(value.value) - lastByteSent) * 8 / 1024;
                                    lastByteSent = Long.valueOf(value.value);
                                    Log.d(TAG, "updateEncoderStatistics bytesSent : " + bitRateSent +
                                            " ,report = " + reportMap.toString());
                                    break;
                                case "bytesReceived":
                                    setReceivedCallReport(reportMap);
                                    long bitRateReceive = (Long.valueOf(value.value) - lastByteReceive) * 8 / 1024;
                                    lastByteReceive = Long.valueOf(value.value);
                                    if (this.rtcViewPresenter != null) {
                                        // Only the received delta goes to the view presenter.
                                        this.rtcViewPresenter.detectBiteRate(bitRateReceive);
                                    }
                                    Log.d(TAG, "updateEncoderStatistics bytesReceived : " + bitRateReceive +
                                            " ,report = " + reportMap.toString());
                                    break;
                                default:
                                    // do nothing
                            }
                        }
                    }
                }
            } else if (callReport.getLocalIp().isEmpty()
                    && report.type.equals("googCandidatePair")) {
                // Once setCandidatePairReport stores a local IP, the isEmpty check fails and later
                // candidate-pair reports are ignored.
                Map<String, String> reportMap = getReportMap(report);
                String googActiveConnection = reportMap.get("googActiveConnection");
                if (googActiveConnection != null && googActiveConnection.equals("true")) {
                    setCandidatePairReport(reportMap);
                    Log.d(TAG, "updateEncoderStatistics setCandidatePairReport " +
                            "report = " + reportMap.toString());

                }
            }
        }

    }


    /**
     * A missing or non-numeric googCurrentDelayMs lands in the catch and gives false. The test is
     * strictly greater than 500, so exactly 500 is not over.
     */
    private boolean isOverDelay(Map<String, String> reportMap) {
        boolean result = false;
        try {
            long delayMs = Long.valueOf(reportMap.get("googCurrentDelayMs"));
            Log.i(TAG, "isOverDelay ? -> delayMs : " + delayMs);
            if (delayMs > 500) {
                result = true;
            }
        } catch (Exception e) {
            return result;
        }
        return result;
    }

    /**
     * Any missing required key (delay, packetsReceived, packetsLost, audioOutputLevel) throws
     * before the first callReport update, so a bad report changes nothing. Jitter and codec name
     * fall back to 0 and an empty string. Each report with an output level of zero adds one to the
     * zero-output count.
     */
    private void setReceivedCallReport(Map<String, String> reportMap) {
        try {
            long delayMs = Long.valueOf(reportMap.get("googCurrentDelayMs"));
            long jitterMs = reportMap.containsKey("googJitterReceived") ?
                    Long.valueOf(reportMap.get("googJitterReceived")) : 0;
            String googCodecName = reportMap.containsKey("googCodecName") ? reportMap.get("googCodecName") : "";
            int packetsReceived = Integer.valueOf(reportMap.get("packetsReceived"));
            int packetsLost = Integer.valueOf(reportMap.get("packetsLost"));
            int audioOutputLevel = Integer.valueOf(reportMap.get("audioOutputLevel"));


            callReport.addTotalCount();
            callReport.addDelay(delayMs);
            callReport.setReceiveJitterReceived(jitterMs);
            callReport.setRemoteAudioCodec(googCodecName);
            callReport.setPacketsReceived(packetsReceived);
            callReport.setReceivedPacketsLost(packetsLost);
            if (audioOutputLevel == 0) {
                callReport.addAudioOutputZero();
            }
        } catch (Exception e) {
            Log.d(TAG, "setReceivedCallReport exception : " + e + " , report = " + reportMap.toString());
        }
    }

    /**
     * Same pattern for the sending side: if packetsSent or packetsLost is missing, the report is
     * left unchanged.
     */
    private void setSentCallReport(Map<String, String> reportMap) {
        try {
            long jitterMs = reportMap.containsKey("googJitterReceived") ?
                    Long.valueOf(reportMap.get("googJitterReceived")) : 0;
            String googCodecName = reportMap.containsKey("googCodecName") ? reportMap.get("googCodecName") : "";
            int packetsSent = Integer.valueOf(reportMap.get("packetsSent"));
            int packetsLost = Integer.valueOf(reportMap.get("packetsLost"));
            callReport.setSendJitterReceived(jitterMs);
            callReport.setLocalAudioCodec(googCodecName);
            callReport.setPacketsSent(packetsSent);
            callReport.setSentPacketsLost(packetsLost);
        } catch (Exception e) {
            Log.d(TAG, "setReceivedCallReport exception : " + e + " , report = " + reportMap.toString());
        }
    }

    /**
     * Missing keys are stored as null rather than throwing, since Map.get returns null for them.
     */
    private void setCandidatePairReport(Map<String, String> reportMap) {
        try {
            String googLocalAddress = reportMap.get("googLocalAddress");
            String googRemoteAddress = reportMap.get("googRemoteAddress");
            String googLocalCandidateType = reportMap.get("googLocalCandidateType");
            String googRemoteCandidateType = reportMap.get("googRemoteCandidateType");
            callReport.setLocalIp(googLocalAddress);
            callReport.setRemoteIp(googRemoteAddress);
            callReport.setLocalNetworkType(googLocalCandidateType);
            callReport.setRemoteNetworkType(googRemoteCandidateType);
        } catch (Exception e) {
            Log.d(TAG, "setReceivedCallReport exception : " + e + " , report = " + reportMap.toString());
        }
    }

    @Override
    public void addReconnectSocketIO() {
        this.callReport.addReConnectSocketIO();
    }

    @Override
    public CallReportBean getCallReportBean() {
        return callReport;
    }

    /**
     * Flattens the stats values into a name-to-value map; if a name repeats, the last value wins.
     */
    private Map<String, String> getReportMap(StatsReport report) {
        Map<String, String> reportMap = new HashMap<>();
        for (StatsReport.Value value : report.values) {
            reportMap.put(value.name, value.value);
        }
        return reportMap;
    }

    /**
     * Sets hasReleased first so callbacks that arrive during teardown return early. Every peer,
     * including any speedTest peer, is released before the factory that made it is disposed. A
     * second call finds an empty map and a null factory and does nothing more.
     */
    @Override
    public void release() {
        hasReleased = true;
        iceServers = null;
        fromUid = null;
        for (Peer peer : peers.values()) {
            if (peer != null) {
                peer.release();
            }
        }
        if (peers != null) {
            peers.clear();
        }
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
    }
}
