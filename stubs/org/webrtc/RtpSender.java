/*
 * Stand-in for WebRTC's RtpSender (io.github.webrtc-sdk:android), whose constructor reads the native sender. Part of
 * the media engine stand-in (see PeerConnectionFactory here): the sending side of a StandInPeerConnection
 * transceiver, holding its track, stream ids and encoding parameters; no media is sent. Only the members the app
 * and the served classes call are here; it takes the served class's place on the class path.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RtpSender {
    private final String id;
    private final String kind;
    private MediaStreamTrack track;
    private List<String> streamIds;
    private boolean negotiated;
    private Integer maxBitrateBps;
    private Integer minBitrateBps;
    private boolean disposed;

    RtpSender(String id, String kind, MediaStreamTrack track, List<String> streamIds) {
        this.id = id;
        this.kind = kind;
        this.track = track;
        this.streamIds = new ArrayList<>(streamIds);
    }

    public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
        checkRtpSenderExists();
        if (track != null && !kind.equals(track.kind())) {
            return false;
        }
        this.track = track;
        return true;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public void setStreams(List<String> streamIds) {
        checkRtpSenderExists();
        this.streamIds = new ArrayList<>(streamIds);
    }

    public List<String> getStreams() {
        checkRtpSenderExists();
        return Collections.unmodifiableList(streamIds);
    }

    /** Sets the bitrates of the sender's one encoding; there is none before the sender is negotiated. */
    public boolean setParameters(RtpParameters parameters) {
        checkRtpSenderExists();
        if (parameters.encodings.size() != (negotiated ? 1 : 0)) {
            return false;
        }
        if (negotiated) {
            maxBitrateBps = parameters.encodings.get(0).maxBitrateBps;
            minBitrateBps = parameters.encodings.get(0).minBitrateBps;
        }
        return true;
    }

    public RtpParameters getParameters() {
        checkRtpSenderExists();
        List<RtpParameters.Encoding> encodings = new ArrayList<>();
        if (negotiated) {
            RtpParameters.Encoding encoding = new RtpParameters.Encoding(null, true, 1.0);
            encoding.maxBitrateBps = maxBitrateBps;
            encoding.minBitrateBps = minBitrateBps;
            encodings.add(encoding);
        }
        return new RtpParameters(id + "-" + System.nanoTime(), RtpParameters.DegradationPreference.BALANCED,
                new RtpParameters.Rtcp("", true), new ArrayList<>(), encodings, new ArrayList<>());
    }

    public String id() {
        checkRtpSenderExists();
        return id;
    }

    public void dispose() {
        checkRtpSenderExists();
        disposed = true;
    }

    void negotiated() {
        negotiated = true;
    }

    private void checkRtpSenderExists() {
        if (disposed) {
            throw new IllegalStateException("RtpSender has been disposed.");
        }
    }
}
