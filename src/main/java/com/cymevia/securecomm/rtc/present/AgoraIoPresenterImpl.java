/*
 * Wraps the Agora RtcEngine for voice calls. The constructor builds an event handler that only
 * logs callbacks, initEngine creates the engine with that handler and the app id from resources,
 * and the remaining methods forward to that engine. initEngine must succeed before joinChannel,
 * leaveChannel or setMute are called, because all three use the engine field directly.
 */
package com.cymevia.securecomm.rtc.present;

import android.content.Context;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.rtc.view.WebRtcView;
import com.cymevia.securecomm.ui.util.Log;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

public class AgoraIoPresenterImpl implements AgoraIoPresenter {
    private static final String TAG = AgoraIoPresenterImpl.class.getName();

    private WebRtcView.RtcViewPresenter rtcViewPresenter;
    private RtcEngine mRtcEngine;
    private IRtcEngineEventHandler mRtcEventHandler;

    public AgoraIoPresenterImpl(WebRtcView.RtcViewPresenter presenter) {
        this.rtcViewPresenter = presenter;

        // Every callback only writes a debug log; none of them reports to the view presenter or
        // changes any state.
        mRtcEventHandler = new IRtcEngineEventHandler() {

            @Override
            public void onUserOffline(final int uid, final int reason) {
                Log.d(TAG, "onUserOffline : " + uid + "," + reason);
            }

            @Override
            public void onUserMuteAudio(final int uid, final boolean muted) {
                Log.d(TAG, "onUserMuteAudio : " + uid + "," + muted);
            }

            @Override
            public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
                Log.d(TAG, "onJoinChannelSuccess : " + channel);
            }

            @Override
            public void onWarning(int warn) {
                Log.d(TAG, "onWarning : " + warn);
            }

            @Override
            public void onError(int err) {
                Log.d(TAG, "onError : " + err);
            }
        };
    }

    @Override
    public boolean initEngine(Context context) {
        try {
            // Any exception thrown while creating the engine is caught and logged, and false is
            // returned with the engine field left as it was.
            mRtcEngine = RtcEngine.create(context, context.getString(R.string.agora_app_id), mRtcEventHandler);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "initEngine error : " + e.getMessage());
            return false;
        }
    }

    @Override
    public void joinChannel(String roomId, String roomToken, long myHandle) {
        // Join the channel
        mRtcEngine.setChannelProfile(io.agora.rtc.Constants.CHANNEL_PROFILE_COMMUNICATION);

        // The token goes first and the room id second. The handle is cast to int, so only its low
        // 32 bits become the user id: for example, a handle of 4294967297 becomes uid 1.
        mRtcEngine.joinChannel(roomToken, roomId, "", (int) myHandle);
    }

    @Override
    public void leaveChannel() {
        Log.d(TAG, "leaveChannel");
        mRtcEngine.leaveChannel();
    }

    @Override
    public void setMute(boolean isMute) {
        Log.d(TAG, "setMute : " + isMute);
        // Stops or resumes sending the local audio stream; it does not change what is heard from
        // other users.
        mRtcEngine.muteLocalAudioStream(isMute);
    }

}
