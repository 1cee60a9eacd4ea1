/*
 * Stand-in for Agora's RtcEngine (io.agora.rtc:full-sdk), whose engine is native code (libagora-rtc-sdk) that can't
 * load on this host. Plain stand-in for the audio engine: it keeps the app id, channel profile and the channel it
 * is in, and reports to the app's IRtcEngineEventHandler what the engine reports: joined and connected on
 * joinChannel, left and disconnected on leaveChannel. No audio moves. Only the members the app calls are here; it
 * takes the served class's place on the class path.
 */
package io.agora.rtc;

import android.content.Context;

public class RtcEngine {

    private final String appId;
    private final IRtcEngineEventHandler handler;
    private int channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION;
    private String channel;
    private int uid;
    private long joinedAt;
    private boolean localAudioMuted;

    private RtcEngine(String appId, IRtcEngineEventHandler handler) {
        this.appId = appId;
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new RuntimeException("Agora RtcEngine: no context or app id");
        }
        return new RtcEngine(appId, handler);
    }

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty()) {
            return -Constants.ERR_INVALID_ARGUMENT;
        }
        channel = channelName;
        uid = optionalUid;
        joinedAt = System.currentTimeMillis();
        if (handler != null) {
            handler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED, Constants.CONNECTION_CHANGED_JOIN_SUCCESS);
            handler.onJoinChannelSuccess(channelName, optionalUid, 0);
        }
        return 0;
    }

    public int leaveChannel() {
        if (channel == null) {
            return 0;
        }
        IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        stats.totalDuration = (int) ((System.currentTimeMillis() - joinedAt) / 1000);
        channel = null;
        if (handler != null) {
            handler.onLeaveChannel(stats);
            handler.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED, Constants.CONNECTION_CHANGED_LEAVE_CHANNEL);
        }
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }
}
