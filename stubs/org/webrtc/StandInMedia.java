/*
 * Part of the media engine stand-in (see PeerConnectionFactory here): the tracks and sources the factory makes, in
 * place of WebRTC's native ones (the served AudioTrack, VideoTrack, AudioSource and VideoSource hand every call on to
 * the native library). A track holds its id, kind, enabled state and sinks; a source holds its state and takes what a
 * capturer reports. No media moves: no frame or sample reaches a sink.
 */
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

final class StandInMedia {
    /** The served classes' constructors want a non-zero native handle; these number the stand-ins instead. */
    private static final AtomicLong HANDLES = new AtomicLong();

    private StandInMedia() {
    }

    static long handle() {
        return HANDLES.incrementAndGet();
    }

    /** What a track holds, shared by the audio and the video track. */
    private static final class Held<S> {
        final String id;
        final String kind;
        final Set<S> sinks = new LinkedHashSet<>();
        boolean enabled = true;
        boolean disposed;

        Held(String id, String kind) {
            this.id = id;
            this.kind = kind;
        }

        Held<S> live() {
            if (disposed) {
                throw new IllegalStateException("MediaStreamTrack has been disposed.");
            }
            return this;
        }
    }

    static final class Audio extends AudioTrack {
        private final Held<AudioTrackSink> held;

        Audio(String id) {
            super(handle());
            held = new Held<>(id, AUDIO_TRACK_KIND);
        }

        @Override
        public String id() {
            return held.live().id;
        }

        @Override
        public String kind() {
            return held.live().kind;
        }

        @Override
        public boolean enabled() {
            return held.live().enabled;
        }

        @Override
        public boolean setEnabled(boolean enable) {
            held.live().enabled = enable;
            return true;
        }

        @Override
        public MediaStreamTrack.State state() {
            held.live();
            return MediaStreamTrack.State.LIVE;
        }

        @Override
        public void addSink(AudioTrackSink sink) {
            held.live().sinks.add(sink);
        }

        @Override
        public void removeSink(AudioTrackSink sink) {
            held.live().sinks.remove(sink);
        }

        @Override
        public boolean isDisposed() {
            return held.disposed;
        }

        @Override
        public void dispose() {
            held.live().sinks.clear();
            held.disposed = true;
        }
    }

    static final class Video extends VideoTrack {
        private final Held<VideoSink> held;

        Video(String id) {
            super(handle());
            held = new Held<>(id, VIDEO_TRACK_KIND);
        }

        @Override
        public String id() {
            return held.live().id;
        }

        @Override
        public String kind() {
            return held.live().kind;
        }

        @Override
        public boolean enabled() {
            return held.live().enabled;
        }

        @Override
        public boolean setEnabled(boolean enable) {
            held.live().enabled = enable;
            return true;
        }

        @Override
        public MediaStreamTrack.State state() {
            held.live();
            return MediaStreamTrack.State.LIVE;
        }

        @Override
        public void addSink(VideoSink sink) {
            held.live().sinks.add(sink);
        }

        @Override
        public void removeSink(VideoSink sink) {
            held.live().sinks.remove(sink);
        }

        @Override
        public boolean isDisposed() {
            return held.disposed;
        }

        @Override
        public void dispose() {
            held.live().sinks.clear();
            held.disposed = true;
        }
    }

    static final class AudioSrc extends AudioSource {
        private MediaSource.State state = MediaSource.State.LIVE;

        AudioSrc() {
            super(handle());
        }

        @Override
        public MediaSource.State state() {
            return state;
        }

        @Override
        public void dispose() {
            state = MediaSource.State.ENDED;
        }
    }

    /** A camera's source: live while its capturer reports it started; the frames it hands on go nowhere. */
    static final class VideoSrc extends VideoSource {
        private volatile MediaSource.State state = MediaSource.State.INITIALIZING;
        private final CapturerObserver observer = new CapturerObserver() {
            @Override
            public void onCapturerStarted(boolean success) {
                state = success ? MediaSource.State.LIVE : MediaSource.State.ENDED;
            }

            @Override
            public void onCapturerStopped() {
                state = MediaSource.State.ENDED;
            }

            @Override
            public void onFrameCaptured(VideoFrame frame) {
            }
        };

        VideoSrc() {
            super(handle());
        }

        @Override
        public CapturerObserver getCapturerObserver() {
            return observer;
        }

        @Override
        public MediaSource.State state() {
            return state;
        }

        @Override
        public void dispose() {
            state = MediaSource.State.ENDED;
        }
    }
}
