/*
 * Stand-in for WebRTC's RtpTransceiver (io.github.webrtc-sdk:android), whose constructor reads the native
 * transceiver. Part of the media engine stand-in (see PeerConnectionFactory here): one media section of a
 * StandInPeerConnection (its kind, its mid once negotiated, the sender and the receiver). Only the members the app and
 * the served classes call are here; it takes the served class's place on the class path.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RtpTransceiver {
    public enum RtpTransceiverDirection {
        SEND_RECV(0), SEND_ONLY(1), RECV_ONLY(2), INACTIVE(3), STOPPED(4);

        private final int nativeIndex;

        RtpTransceiverDirection(int nativeIndex) {
            this.nativeIndex = nativeIndex;
        }

        int getNativeIndex() {
            return nativeIndex;
        }
    }

    public static final class RtpTransceiverInit {
        private final RtpTransceiverDirection direction;
        private final List<String> streamIds;
        private final List<RtpParameters.Encoding> sendEncodings;

        public RtpTransceiverInit() {
            this(RtpTransceiverDirection.SEND_RECV);
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction) {
            this(direction, Collections.emptyList(), Collections.emptyList());
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
            this(direction, streamIds, Collections.emptyList());
        }

        public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds, List<RtpParameters.Encoding> sendEncodings) {
            this.direction = direction;
            this.streamIds = new ArrayList<>(streamIds);
            this.sendEncodings = new ArrayList<>(sendEncodings);
        }

        int getDirectionNativeIndex() {
            return direction.getNativeIndex();
        }

        List<String> getStreamIds() {
            return new ArrayList<>(streamIds);
        }

        List<RtpParameters.Encoding> getSendEncodings() {
            return new ArrayList<>(sendEncodings);
        }
    }

    private final MediaStreamTrack.MediaType mediaType;
    private final RtpSender sender;
    private final RtpReceiver receiver;
    private String mid;

    RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpSender sender, RtpReceiver receiver) {
        this.mediaType = mediaType;
        this.sender = sender;
        this.receiver = receiver;
    }

    public MediaStreamTrack.MediaType getMediaType() {
        return mediaType;
    }

    public String getMid() {
        return mid;
    }

    public RtpSender getSender() {
        return sender;
    }

    public RtpReceiver getReceiver() {
        return receiver;
    }

    public void dispose() {
        sender.dispose();
        receiver.dispose();
    }

    /** The media section got its mid in a description set on the connection: its sender now has an encoding. */
    void negotiated(String mid) {
        this.mid = mid;
        sender.negotiated();
    }

    /** "audio" or "video", as the media section's m= line names it. */
    String kind() {
        return mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO ? MediaStreamTrack.AUDIO_TRACK_KIND : MediaStreamTrack.VIDEO_TRACK_KIND;
    }
}
