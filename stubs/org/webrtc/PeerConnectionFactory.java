/*
 * Stand-in for WebRTC's PeerConnectionFactory (io.github.webrtc-sdk:android), whose every member hands on to the
 * native library (jingle_peerconnection_so) that can't load on this host. Plain stand-in for the media engine: it
 * holds the initialisation and builder settings the app passes and makes peer connections (StandInPeerConnection:
 * offers, answers and candidates for the app's own signalling to carry), sources and tracks (StandInMedia) that move
 * no media. Only the members the app calls are here; it takes the served class's place on the class path.
 */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {

    private static InitializationOptions initialized;
    private final Builder settings;
    private boolean disposed;

    private PeerConnectionFactory(Builder settings) {
        this.settings = settings;
    }

    public static class InitializationOptions {
        public final Context applicationContext;
        public final String fieldTrials;

        private InitializationOptions(Context applicationContext, String fieldTrials) {
            this.applicationContext = applicationContext;
            this.fieldTrials = fieldTrials;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, fieldTrials);
            }
        }
    }

    public static class Builder {
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        /**
         * The encoder and decoder factories are kept, but no connection here uses them, unlike
         * WebRTC, which encodes and decodes with them.
         */
        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initialized == null) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(this);
        }
    }

    public static void initialize(InitializationOptions options) {
        // Only the options are kept and no native library is loaded, unlike WebRTC, where
        // initialize loads and initialises it.
        initialized = options;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void stopInternalTracingCapture() {
    }

    public static void shutdownInternalTracer() {
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        checkPeerConnectionFactoryExists();
        return new StandInPeerConnection(rtcConfig, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        checkPeerConnectionFactoryExists();
        return new StandInMedia.AudioSrc();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        checkPeerConnectionFactoryExists();
        return new StandInMedia.Audio(id);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        checkPeerConnectionFactoryExists();
        return new StandInMedia.VideoSrc();
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        checkPeerConnectionFactoryExists();
        return new StandInMedia.Video(id);
    }

    /**
     * This always gives false and starts no dump, where WebRTC writes one to the given descriptor
     * and reports whether it started.
     */
    public boolean startAecDump(int fileDescriptor, int fileSizeLimitBytes) {
        return false;
    }

    public void stopAecDump() {
    }

    public void dispose() {
        checkPeerConnectionFactoryExists();
        disposed = true;
    }

    private void checkPeerConnectionFactoryExists() {
        if (disposed) {
            throw new IllegalStateException("PeerConnectionFactory has been disposed.");
        }
    }
}
