/*
 * Lists the call screen's callbacks: start time, ringing and connecting indicators, audio or video
 * layout, accept button, poor-network warning and release.
 */
package com.cymevia.securecomm.rtc.view;

public interface OnRtcCallListener {

    void setStartTime(long time);

    void showAcceptCallButton();

    void showVideoView();

    void showAudioView();

    void hideRingingView();

    void hidePoorNetwork();

    void showPoorNetwork();

    void setVideoEnable(boolean isEnable);

    void startOutRinging();

    void startConnecting();

    void release();
}
