/*
 * Declares the WebRTC media side of a call: configuring and creating the peer connection factory,
 * making offers, rewriting local descriptions, switching audio and video, handling statistics and
 * releasing resources. The nested SignalChannelListener, obtained through
 * getSignalChannelListener, is the route by which received signalling messages (offer, answer,
 * candidates and candidate removals) reach the media side.
 */
package com.cymevia.securecomm.rtc.present;

import android.content.Context;

import com.cymevia.securecomm.db.data.CallReportBean;
import com.cymevia.securecomm.rtc.model.service.TurnTestResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;

public interface WebRtcPresenter {

    void setParams(boolean audioOn, String preferredVideoCodec, List<PeerConnection.IceServer> iceServers, boolean enableDTLS, boolean enableEncoder);

    void updateIceServer(List<PeerConnection.IceServer> iceServers);

    void createPeerConnectionFactory(Context context, EglBase.Context eglontext);

    void trySpeedTest(Context context, List<PeerConnection.IceServer> iceServers, TurnTestResult turnTestResult);

    /**
     * Declared to throw JSONException, so callers must handle statistics messages that cannot be
     * parsed.
     */
    void updateStatsReport(JSONObject msg) throws JSONException;

    void stopVideoSource();

    void startVideoSource();

    void addReconnectSocketIO();

    void reCreateOffer(int callType);

    CallReportBean getCallReportBean();

    SessionDescription changeLocalDescription(SessionDescription sdp);

    void release();

    //Video
    boolean setVideoEnable();

    //Audio
    void setAudioEnable(boolean isEnable);

    /**
     * Takes raw StatsReport arrays, unlike updateStatsReport, which takes a JSON message.
     */
    void updateEncoderStatistics(final StatsReport[] reports);

    void openAudioPlayout();

    void createOffer();

    SignalChannelListener getSignalChannelListener();

    interface SignalChannelListener {
        boolean onReceiveOffer(JSONObject data, int callType);

        void onReceiveAnswer(JSONObject data);

        void onReceiveCandidate(JSONObject data);

        void onRemoveCandidates(JSONArray candidates);
    }
}
