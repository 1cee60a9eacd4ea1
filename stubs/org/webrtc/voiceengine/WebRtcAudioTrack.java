/*
 * Stand-in for org.webrtc.voiceengine.WebRtcAudioTrack of the old org.webrtc:google-webrtc build (not served).
 * The served io.github.webrtc-sdk fork has no org.webrtc.voiceengine package. This plain stand-in holds the
 * error callback the app registers; nothing in the fork reports through it.
 */
package org.webrtc.voiceengine;

public class WebRtcAudioTrack {

    public enum AudioTrackStartErrorCode {
        AUDIO_TRACK_START_EXCEPTION,
        AUDIO_TRACK_START_STATE_MISMATCH
    }

    public interface ErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    private static volatile ErrorCallback errorCallback;

    private WebRtcAudioTrack() {
    }

    public static void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }
}
