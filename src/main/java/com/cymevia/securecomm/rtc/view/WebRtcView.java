/*
 * Defines the contract between the call presenters and the call screen. WebRtcView lists what
 * presenters ask of the screen: accepting calls, switching call type, countdowns for network loss
 * and offer recreation, alerts and call records. The nested RtcViewPresenter gives WebRTC code the
 * app context, render sinks, capturer, EGL context, and the signalling and WebRTC presenters.
 */
package com.cymevia.securecomm.rtc.view;

import android.content.Context;

import com.cymevia.securecomm.rtc.model.RemoteMsgBean;
import com.cymevia.securecomm.rtc.present.SignalConnectPresenter;
import com.cymevia.securecomm.rtc.present.WebRtcPresenter;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSink;

public interface WebRtcView {

    interface RtcViewPresenter {
        Context getAppContext();

        VideoSink getLocalRender();

        VideoCapturer getVideoCapturer();

        List<VideoSink> getRemoteRenderList();

        EglBase.Context getEglContext();

        SignalConnectPresenter getSignalConnectPresenter();

        WebRtcPresenter getWebRtcPresenter();

        void detectBiteRate(long totalBytes);

        void sendRemoteLog(JSONObject jsonObject, boolean bypass) throws JSONException;

        void sendRecreateOffer();
    }

    void calleeAcceptCall();

    void changeCallType(String callType, boolean listener);

    void closeTurnOnCameraAgreement();

    void connectionDone();

    /**
     * Matches the signature of RtcBaseActivity.sendRemoteLog, which adds network and call state
     * before logging.
     */
    public void sendRemoteLog(JSONObject jsonObject, boolean bypass) throws JSONException;

    void finish();

    boolean isCallee();

    void startNetworkCountDown();

    void stopNetworkCountDown();

    void showNetworkAlertAfterFinish();

    void showNetworkHangUpAlert();

    void saveCallRecord(int states, String account);

    void setIsCallee(boolean isCallee);

    void setSendReportLog();

    void showTurnOnCameraAgreement(RemoteMsgBean remoteMsgBean);

    void startCountDown();

    void startRecreateCountDown();

    void stopRecreateCountDown();

    void joinAgoraChannel(String callType);
}
