/*
 * Declares the voice-channel operations a call needs: start the engine, join or leave a channel,
 * and mute local audio.
 */
package com.cymevia.securecomm.rtc.present;

import android.content.Context;

public interface AgoraIoPresenter {
    boolean initEngine(Context context);

    void joinChannel(String roomId, String roomToken, long myHandle);

    void leaveChannel();

    void setMute(boolean isMute);
}
