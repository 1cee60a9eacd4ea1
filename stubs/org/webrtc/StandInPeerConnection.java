/*
 * Part of the media engine stand-in (see PeerConnectionFactory here): the peer connection the factory hands the app
 * in place of WebRTC's native one. It keeps the transceivers made by addTrack, writes offers and answers (one media
 * section per transceiver, the engine's codecs, ICE credentials), checks the descriptions set on it against the
 * signalling state, gathers its candidates when a local description is set (a host candidate, and a relay candidate
 * per TURN server of its configuration) and is connected once both descriptions are set and a candidate of the
 * other party has come in (carried by the app's own signalling). Calls run in order on one thread, as the native
 * signalling thread runs them, and the observers are told from there. No media moves: no packet is sent or received.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * In place of the native engine, everything is decided in Java on one executor. Negotiation is
 * checked by type, signalling state, media-section count and mids. Candidates are made up rather
 * than gathered, and ICE is reported connected without any connectivity check or packet on the
 * network.
 */
final class StandInPeerConnection extends PeerConnection {
    /** The engine's codecs: payload type, name/clock rate[/channels]. */
    private static final List<String> AUDIO_CODECS = Arrays.asList("111 opus/48000/2", "0 PCMU/8000");
    private static final List<String> VIDEO_CODECS = Arrays.asList("96 VP8/90000", "102 H264/90000");
    private static final AtomicInteger PORTS = new AtomicInteger(50000);

    /** One media section (m= line) of a session description. */
    private static final class Section {
        String kind;
        int port;
        String mid;
        String ufrag;
        final List<String> codecs = new ArrayList<>();
        final List<String> candidates = new ArrayList<>();
    }

    private final Observer observer;
    private final ExecutorService signaling;
    private Thread signalingThread;
    private RTCConfiguration config;
    private final List<RtpTransceiver> transceivers = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceConnectionState iceState = IceConnectionState.NEW;
    private IceGatheringState gatheringState = IceGatheringState.NEW;
    private final long sessionId = ThreadLocalRandom.current().nextLong(1, Long.MAX_VALUE);
    private int sessionVersion;
    private String ufrag;
    private String pwd;
    private String gatheredUfrag;
    private String remoteUfrag;
    private final List<IceCandidate> localCandidates = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private boolean audioPlayout = true;
    private boolean audioRecording = true;
    private boolean disposed;

    StandInPeerConnection(RTCConfiguration config, Observer observer) {
        super(StandInMedia.handle());
        this.config = config;
        this.observer = observer;
        this.signaling = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "signaling_thread");
            thread.setDaemon(true);
            signalingThread = thread;
            return thread;
        });
        newCredentials();
    }

    /** Queues an operation on the signalling thread (dropped once the connection is disposed). */
    private void run(Runnable operation) {
        try {
            signaling.execute(() -> {
                if (!disposed) {
                    operation.run();
                }
            });
        } catch (RejectedExecutionException disposedAlready) {
            // the connection is gone: nothing is told any more
        }
    }

    /** Runs a call on the signalling thread after what is queued there, and waits for its answer. */
    private <T> T call(Callable<T> query) {
        try {
            if (Thread.currentThread() == signalingThread) {
                return query.call();
            }
            return signaling.submit(query).get();
        } catch (RejectedExecutionException disposedAlready) {
            try {
                return query.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void newCredentials() {
        ufrag = token(4);
        pwd = token(24);
    }

    private static String token(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(ThreadLocalRandom.current().nextInt(chars.length())));
        }
        return token.toString();
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        if (constraints != null) {
            for (List<MediaConstraints.KeyValuePair> pairs : Arrays.asList(constraints.mandatory, constraints.optional)) {
                for (MediaConstraints.KeyValuePair pair : pairs) {
                    if (pair.getKey().equals(key) && pair.getValue().equals("true")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        // Of the offer constraints only IceRestart is read. OfferToReceiveAudio and
        // OfferToReceiveVideo are ignored, while the native connection adds a receive-only
        // transceiver for them when none of that kind exists, so an offer here has only the
        // sections made by addTrack.
        run(() -> {
            if (signalingState == SignalingState.CLOSED) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
                return;
            }
            if (wants(constraints, "IceRestart") && localDescription != null) {
                newCredentials();
            }
            List<String> sections = new ArrayList<>();
            for (int i = 0; i < transceivers.size(); i++) {
                RtpTransceiver transceiver = transceivers.get(i);
                String mid = transceiver.getMid() != null ? transceiver.getMid() : String.valueOf(i);
                sections.add(section(transceiver, mid, codecsOf(transceiver.kind()), "actpass"));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, session(sections)));
        });
    }

    @Override
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        run(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.");
                return;
            }
            List<String> sections = new ArrayList<>();
            for (Section offered : parse(remoteDescription.description)) {
                List<String> common = new ArrayList<>();
                for (String codec : offered.codecs) {
                    for (String own : codecsOf(offered.kind)) {
                        if (name(own).equalsIgnoreCase(name(codec))) {
                            common.add(codec);
                        }
                    }
                }
                sections.add(section(transceiverOf(offered.mid), offered.mid, common, "active"));
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, session(sections)));
        });
    }

    private static List<String> codecsOf(String kind) {
        return MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind) ? AUDIO_CODECS : VIDEO_CODECS;
    }

    /** "opus/48000/2" of "111 opus/48000/2". */
    private static String name(String codec) {
        return codec.substring(codec.indexOf(' ') + 1);
    }

    private RtpTransceiver transceiverOf(String mid) {
        for (RtpTransceiver transceiver : transceivers) {
            if (mid.equals(transceiver.getMid())) {
                return transceiver;
            }
        }
        return null;
    }

    private String section(RtpTransceiver transceiver, String mid, List<String> codecs, String setup) {
        // A section written here lists only the two codecs of its kind, with no rtcp-fb, fmtp,
        // extmap, ssrc or a=fingerprint lines. The native writer adds these, fingerprint included
        // since DTLS is on by default, so these descriptions are far shorter than native ones.
        StringBuilder m = new StringBuilder("m=" + transceiver.kind() + " " + (codecs.isEmpty() ? 0 : 9) + " UDP/TLS/RTP/SAVPF");
        for (String codec : codecs.isEmpty() ? codecsOf(transceiver.kind()).subList(0, 1) : codecs) {
            m.append(' ').append(codec, 0, codec.indexOf(' '));
        }
        m.append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
                .append("\r\na=setup:").append(setup).append("\r\na=mid:").append(mid).append("\r\n");
        MediaStreamTrack track = transceiver.getSender().track();
        m.append(track != null ? "a=sendrecv\r\n" : "a=recvonly\r\n");
        if (track != null) {
            for (String stream : transceiver.getSender().getStreams().isEmpty() ? Collections.singletonList("-") : transceiver.getSender().getStreams()) {
                m.append("a=msid:").append(stream).append(' ').append(track.id()).append("\r\n");
            }
        }
        m.append("a=rtcp-mux\r\n");
        for (String codec : codecs) {
            m.append("a=rtpmap:").append(codec).append("\r\n");
        }
        return m.toString();
    }

    private String session(List<String> sections) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + sessionId + " " + (++sessionVersion) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (String section : sections) {
            if (!section.startsWith("m=audio 0") && !section.startsWith("m=video 0")) {
                sdp.append(' ').append(section.replaceAll("(?s).*a=mid:([^\r]*).*", "$1"));
            }
        }
        sdp.append("\r\n");
        for (String section : sections) {
            sdp.append(section);
        }
        return sdp.toString();
    }

    /** The media sections of a description; IllegalArgumentException when it is no session description. */
    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        String sessionUfrag = null;
        Map<String, String> rtpmap = new HashMap<>();
        List<String> payloads = new ArrayList<>();
        Section section = null;
        if (!sdp.startsWith("v=0")) {
            throw new IllegalArgumentException("Failed to parse SessionDescription. Expect line: v=");
        }
        for (String line : (sdp + "\r\nm=end").split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (section != null) {
                    for (String payload : payloads) {
                        if (rtpmap.containsKey(payload)) {
                            section.codecs.add(payload + " " + rtpmap.get(payload));
                        }
                    }
                    if (section.mid == null || section.ufrag == null) {
                        throw new IllegalArgumentException("Failed to parse SessionDescription. m=" + section.kind + " without mid or ice-ufrag");
                    }
                    sections.add(section);
                }
                String[] parts = line.substring(2).split(" ");
                section = new Section();
                section.kind = parts[0];
                section.port = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
                section.ufrag = sessionUfrag;
                payloads = parts.length > 3 ? Arrays.asList(parts).subList(3, parts.length) : new ArrayList<>();
                rtpmap.clear();
            } else if (line.startsWith("a=ice-ufrag:")) {
                if (section == null) {
                    sessionUfrag = line.substring(12);
                } else {
                    section.ufrag = line.substring(12);
                }
            } else if (section != null && line.startsWith("a=mid:")) {
                section.mid = line.substring(6);
            } else if (section != null && line.startsWith("a=rtpmap:")) {
                rtpmap.put(line.substring(9, line.indexOf(' ')), line.substring(line.indexOf(' ') + 1));
            } else if (section != null && line.startsWith("a=candidate:")) {
                section.candidates.add(line.substring(2));
            }
        }
        if (sections.isEmpty()) {
            throw new IllegalArgumentException("Failed to parse SessionDescription. No media section");
        }
        return sections;
    }

    @Override
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        run(() -> {
            List<Section> sections;
            try {
                sections = parse(sdp.description);
            } catch (IllegalArgumentException e) {
                sdpObserver.onSetFailure(e.getMessage());
                return;
            }
            SignalingState next;
            if (sdp.type == SessionDescription.Type.OFFER && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_LOCAL_OFFER)
                    && sections.size() == transceivers.size()) {
                next = SignalingState.HAVE_LOCAL_OFFER;
            } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_REMOTE_OFFER
                    && sections.size() == parse(remoteDescription.description).size()) {
                next = SignalingState.STABLE;
            } else {
                sdpObserver.onSetFailure("Failed to set local " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            for (int i = 0; i < sections.size(); i++) {
                RtpTransceiver transceiver = next == SignalingState.STABLE ? transceiverOf(sections.get(i).mid) : transceivers.get(i);
                if (transceiver != null) {
                    transceiver.negotiated(sections.get(i).mid);
                }
            }
            localDescription = sdp;
            signalingChange(next);
            sdpObserver.onSetSuccess();
            gather(sections.get(0));
            connectIfReady();
        });
    }

    @Override
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        run(() -> {
            List<Section> sections;
            try {
                sections = parse(sdp.description);
            } catch (IllegalArgumentException e) {
                sdpObserver.onSetFailure(e.getMessage());
                return;
            }
            SignalingState next;
            if (sdp.type == SessionDescription.Type.OFFER && (signalingState == SignalingState.STABLE || signalingState == SignalingState.HAVE_REMOTE_OFFER)) {
                next = SignalingState.HAVE_REMOTE_OFFER;
                for (Section section : sections) {
                    matchTransceiver(section);
                }
            } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState == SignalingState.HAVE_LOCAL_OFFER
                    && sections.size() == parse(localDescription.description).size()) {
                next = SignalingState.STABLE;
            } else {
                sdpObserver.onSetFailure("Failed to set remote " + sdp.type.canonicalForm() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            if (!sections.get(0).ufrag.equals(remoteUfrag)) {
                remoteUfrag = sections.get(0).ufrag;
                remoteCandidates.clear();
            }
            for (Section section : sections) {
                for (String candidate : section.candidates) {
                    remoteCandidates.add(new IceCandidate(section.mid, sections.indexOf(section), candidate));
                }
            }
            remoteDescription = sdp;
            signalingChange(next);
            sdpObserver.onSetSuccess();
            connectIfReady();
        });
    }

    /** An offered media section takes the transceiver of its mid, else an unused one of its kind, else a new one
     *  that only receives. */
    private void matchTransceiver(Section section) {
        if (transceiverOf(section.mid) != null) {
            return;
        }
        for (RtpTransceiver transceiver : transceivers) {
            if (transceiver.getMid() == null && transceiver.kind().equals(section.kind)) {
                transceiver.negotiated(section.mid);
                return;
            }
        }
        RtpTransceiver added = transceiver(section.kind, null, Collections.emptyList());
        added.negotiated(section.mid);
    }

    private RtpTransceiver transceiver(String kind, MediaStreamTrack track, List<String> streamIds) {
        boolean audio = MediaStreamTrack.AUDIO_TRACK_KIND.equals(kind);
        String id = kind + transceivers.size();
        MediaStreamTrack remote = audio ? new StandInMedia.Audio("remote-" + id) : new StandInMedia.Video("remote-" + id);
        RtpTransceiver transceiver = new RtpTransceiver(audio ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                new RtpSender("sender-" + id, kind, track, streamIds), new RtpReceiver("receiver-" + id, remote));
        transceivers.add(transceiver);
        return transceiver;
    }

    private void signalingChange(SignalingState next) {
        if (next != signalingState) {
            signalingState = next;
            observer.onSignalingChange(next);
        }
    }

    /** A new set of ICE credentials in the local description: its candidates (on the bundled first section). */
    private void gather(Section first) {
        // Unlike native gathering, no server-reflexive candidate comes from STUN servers. A relay
        // candidate is made from each turn: or turns: URL without reaching the server or checking
        // its username and credential, so a wrong TURN setup still yields a relay candidate here.
        if (first.ufrag.equals(gatheredUfrag) || config.iceTransportsType == IceTransportsType.NONE) {
            return;
        }
        gatheredUfrag = first.ufrag;
        localCandidates.clear();
        gatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(gatheringState);
        List<String> found = new ArrayList<>();
        if (config.iceTransportsType != IceTransportsType.RELAY) {
            found.add("udp 2122260223 127.0.0.1 " + PORTS.incrementAndGet() + " typ host");
        }
        for (IceServer server : config.iceServers) {
            for (String url : server.urls) {
                if (url.startsWith("turn:") || url.startsWith("turns:")) {
                    String host = url.substring(url.indexOf(':') + 1).split("\\?")[0];
                    host = host.lastIndexOf(':') > 0 ? host.substring(0, host.lastIndexOf(':')) : host;
                    found.add("udp 41885439 " + host + " " + PORTS.incrementAndGet() + " typ relay raddr 0.0.0.0 rport 0");
                }
            }
        }
        for (String candidate : found) {
            IceCandidate ice = new IceCandidate(first.mid, 0, "candidate:" + (localCandidates.size() + 1) + " 1 " + candidate
                    + " generation 0 ufrag " + first.ufrag);
            localCandidates.add(ice);
            observer.onIceCandidate(ice);
        }
        if (config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) {
            gatheringState = IceGatheringState.COMPLETE;
            observer.onIceGatheringChange(gatheringState);
        }
        connectIfReady();
    }

    /** Both descriptions agreed on and a candidate on each side: the pair is checked and the connection is up. */
    private void connectIfReady() {
        // The native connection only reports connected after STUN binding checks succeed over the
        // network. Here, agreed descriptions and one candidate on each side are enough, and
        // CHECKING and CONNECTED are reported back to back in the same call.
        if ((iceState == IceConnectionState.NEW || iceState == IceConnectionState.CHECKING) && signalingState == SignalingState.STABLE
                && !localCandidates.isEmpty() && !remoteCandidates.isEmpty()) {
            if (iceState == IceConnectionState.NEW) {
                iceChange(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
            }
            iceChange(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
        }
    }

    private void iceChange(IceConnectionState next, PeerConnectionState connection) {
        iceState = next;
        observer.onIceConnectionChange(next);
        observer.onStandardizedIceConnectionChange(next);
        observer.onConnectionChange(connection);
    }

    @Override
    public SessionDescription getLocalDescription() {
        return call(() -> localDescription);
    }

    @Override
    public SessionDescription getRemoteDescription() {
        return call(() -> remoteDescription);
    }

    @Override
    public boolean addIceCandidate(IceCandidate candidate) {
        return call(() -> {
            if (disposed || remoteDescription == null || candidate.sdpMLineIndex < 0
                    || candidate.sdpMLineIndex >= parse(remoteDescription.description).size()
                    || !candidate.sdp.matches("candidate:\\S+ \\d+ \\S+ \\d+ \\S+ \\d+ typ \\S+.*")) {
                return false;
            }
            if (!remoteCandidates.contains(candidate)) {
                remoteCandidates.add(candidate);
            }
            connectIfReady();
            return true;
        });
    }

    @Override
    public boolean removeIceCandidates(IceCandidate[] candidates) {
        return call(() -> {
            remoteCandidates.removeAll(Arrays.asList(candidates));
            return !disposed;
        });
    }

    /**
     * Any new configuration is taken unless the connection is closed. The native setConfiguration
     * returns false when a field that cannot change after creation, such as the bundle policy, is
     * changed.
     */
    @Override
    public boolean setConfiguration(RTCConfiguration config) {
        return call(() -> {
            if (signalingState == SignalingState.CLOSED) {
                return false;
            }
            this.config = config;
            return true;
        });
    }

    @Override
    public void setAudioPlayout(boolean playout) {
        // Both flags are only stored and nothing reads them. Natively they start or stop audio
        // playout and recording on the device.
        run(() -> audioPlayout = playout);
    }

    @Override
    public void setAudioRecording(boolean recording) {
        run(() -> audioRecording = recording);
    }

    @Override
    public RtpSender addTrack(MediaStreamTrack track) {
        return addTrack(track, Collections.emptyList());
    }

    @Override
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        return call(() -> {
            RtpSender sender = transceiver(track.kind(), track, streamIds).getSender();
            run(observer::onRenegotiationNeeded);
            return sender;
        });
    }

    @Override
    public boolean removeTrack(RtpSender sender) {
        // Only the sender's track is cleared. The native removeTrack also makes the connection
        // fire onRenegotiationNeeded, which never happens here.
        return call(() -> sender.setTrack(null, false));
    }

    @Override
    public List<RtpSender> getSenders() {
        return call(() -> {
            List<RtpSender> senders = new ArrayList<>();
            for (RtpTransceiver transceiver : transceivers) {
                senders.add(transceiver.getSender());
            }
            return senders;
        });
    }

    @Override
    public List<RtpReceiver> getReceivers() {
        return call(() -> {
            List<RtpReceiver> receivers = new ArrayList<>();
            for (RtpTransceiver transceiver : transceivers) {
                receivers.add(transceiver.getReceiver());
            }
            return receivers;
        });
    }

    @Override
    public List<RtpTransceiver> getTransceivers() {
        return call(() -> new ArrayList<>(transceivers));
    }

    /** The candidate pair in use (legacy stats), once connected. */
    @Override
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        // Native legacy stats give many reports (per track, bandwidth and candidates). Here there
        // is at most one candidate-pair report built from the first local and remote candidate,
        // and the track argument is ignored.
        run(() -> {
            List<StatsReport> reports = new ArrayList<>();
            if (iceState == IceConnectionState.CONNECTED) {
                String[] local = localCandidates.get(0).sdp.split(" ");
                String[] remote = remoteCandidates.get(0).sdp.split(" ");
                reports.add(new StatsReport("Conn-audio-1-0", "googCandidatePair", System.currentTimeMillis(), new StatsReport.Value[]{
                        new StatsReport.Value("googActiveConnection", "true"),
                        new StatsReport.Value("googLocalAddress", local[4] + ":" + local[5]),
                        new StatsReport.Value("googRemoteAddress", remote[4] + ":" + remote[5]),
                        new StatsReport.Value("googLocalCandidateType", legacyType(local[7])),
                        new StatsReport.Value("googRemoteCandidateType", legacyType(remote[7])),
                        new StatsReport.Value("googTransportType", local[2])}));
            }
            statsObserver.onComplete(reports.toArray(new StatsReport[0]));
        });
        return true;
    }

    private static String legacyType(String type) {
        return type.equals("host") ? "local" : type.equals("srflx") ? "stun" : type;
    }

    @Override
    public void getStats(RTCStatsCollectorCallback callback) {
        // The report delivered here never holds any stats, while the native collector fills it
        // with transport, candidate and RTP entries.
        run(() -> callback.onStatsDelivered(new RTCStatsReport(System.currentTimeMillis() * 1000, new HashMap<>())));
    }

    @Override
    public SignalingState signalingState() {
        return call(() -> signalingState);
    }

    @Override
    public IceConnectionState iceConnectionState() {
        return call(() -> iceState);
    }

    @Override
    public IceGatheringState iceGatheringState() {
        return call(() -> gatheringState);
    }

    @Override
    public void close() {
        call(() -> {
            if (signalingState != SignalingState.CLOSED) {
                signalingChange(SignalingState.CLOSED);
                iceChange(IceConnectionState.CLOSED, PeerConnectionState.CLOSED);
            }
            return null;
        });
    }

    @Override
    public void dispose() {
        close();
        call(() -> {
            for (RtpTransceiver transceiver : transceivers) {
                transceiver.dispose();
            }
            disposed = true;
            return null;
        });
        signaling.shutdown();
    }
}
