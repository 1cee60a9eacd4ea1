/*
 * Stand-in for WebRTC's RtpReceiver (io.github.webrtc-sdk:android), whose constructor reads the native receiver. Part
 * of the media engine stand-in (see PeerConnectionFactory here): the receiving side of a StandInPeerConnection
 * transceiver with its remote track, which never receives media. Only the members the app and the served classes
 * call are here; it takes the served class's place on the class path.
 */
package org.webrtc;

public class RtpReceiver {
    /** Told of the first packet a receiver gets (never, here: no media arrives). */
    public interface Observer {
        void onFirstPacketReceived(MediaStreamTrack.MediaType mediaType);
    }

    private final String id;
    private final MediaStreamTrack track;
    private boolean disposed;

    RtpReceiver(String id, MediaStreamTrack track) {
        this.id = id;
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }

    public String id() {
        checkRtpReceiverExists();
        return id;
    }

    public void SetObserver(Observer observer) {
        checkRtpReceiverExists();
    }

    public void dispose() {
        checkRtpReceiverExists();
        track.dispose();
        disposed = true;
    }

    private void checkRtpReceiverExists() {
        if (disposed) {
            throw new IllegalStateException("RtpReceiver has been disposed.");
        }
    }
}
