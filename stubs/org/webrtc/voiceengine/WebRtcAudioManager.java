/*
 * Stand-in for org.webrtc.voiceengine.WebRtcAudioManager of the old org.webrtc:google-webrtc build (not served).
 * The served io.github.webrtc-sdk fork has no org.webrtc.voiceengine package; its audio goes through
 * org.webrtc.audio.JavaAudioDeviceModule. This plain stand-in only holds the setting the app makes.
 */
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    private static volatile boolean blacklistDeviceForOpenSLESUsage;

    private WebRtcAudioManager() {
    }

    /** Records whether the device is kept off OpenSL ES for audio (held only; the fork does not read it). */
    public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        blacklistDeviceForOpenSLESUsage = enable;
    }
}
