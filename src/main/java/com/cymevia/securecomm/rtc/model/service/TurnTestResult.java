package com.cymevia.securecomm.rtc.model.service;

import org.webrtc.IceCandidate;

/**
 * Receives each ICE candidate a TURN test peer gathers (see WebRtcPresenter.trySpeedTest).
 */
public interface TurnTestResult {
    void onReceiveResult(IceCandidate candidate);
}
