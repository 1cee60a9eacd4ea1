/*
 * Stand-in for org.webrtc.voiceengine.WebRtcAudioUtils of the old org.webrtc:google-webrtc build (not served).
 * The served io.github.webrtc-sdk fork has no org.webrtc.voiceengine package. This plain stand-in only holds
 * the switches between WebRTC's software audio effects and the platform's.
 */
package org.webrtc.voiceengine;

public final class WebRtcAudioUtils {
    private static volatile boolean useWebRtcBasedAcousticEchoCanceler;
    private static volatile boolean useWebRtcBasedAutomaticGainControl;
    private static volatile boolean useWebRtcBasedNoiseSuppressor;

    private WebRtcAudioUtils() {
    }

    public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        useWebRtcBasedAcousticEchoCanceler = enable;
    }

    public static synchronized void setWebRtcBasedAutomaticGainControl(boolean enable) {
        useWebRtcBasedAutomaticGainControl = enable;
    }

    public static synchronized void setWebRtcBasedNoiseSuppressor(boolean enable) {
        useWebRtcBasedNoiseSuppressor = enable;
    }
}
