/*
 * Holds the single current call state for the whole process in a static field and reports each
 * change to one registered listener. Named call events map to states. setState stops the setup
 * states, idle through SDP connecting, from moving backwards or repeating, while running, missed,
 * timeout and end can be entered from any state, even repeatedly.
 */
package com.cymevia.securecomm.rtc.present.manager;

import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.Log;

public class RtcPhoneManager {

    private static final String TAG = RtcCallActivity.class.getName();
    public static final long OVER_DELAY_MS = 500;
    private static OnStateListener onStateListener;

    public enum CallState {
        CallStateIdle,//初始
        CallStateIncomingReceived,//监听到来电
        CallStateOutgoingInit,//发起通话
        CallStateOutgoingRinging,// 收到 remote 状态为 ringing
        CallStateSDPConnecting,//收到 sdp
        CallStateStreamRunning,// 通话中
        CallStateStreamMiss,//信令超时，但还是连接超时，能继续通话
        CallStateEndTimeout,//连接超时
        CallStateEnd,//正常挂断
    }

    private static CallState state = CallState.CallStateIdle;

    public static CallState getState() {
        return state;
    }

    public interface OnStateListener {
        void onState(CallState state);
    }

    public static void initListener(OnStateListener listener) {
        onStateListener = listener;
    }

    public static void initState() {
        // Bypasses setState's ordering rule, which makes this the only way back to Idle, and
        // always notifies the listener.
        state = CallState.CallStateIdle;
        if (onStateListener != null) {
            onStateListener.onState(state);
        }
    }

    public static void sdpConnectionDone() {
        setState(CallState.CallStateStreamRunning);
    }

    public static void sdpConnectionMiss() {
        setState(CallState.CallStateStreamMiss);
    }

    public static void hangUpState() {
        // A hang-up while still Idle is ignored, so a call that never started does not report an
        // end.
        if (state != CallState.CallStateIdle) {
            setState(CallState.CallStateEnd);
        }
    }

    public static void timeOutState(String from) {
        setState(CallState.CallStateEndTimeout);
        Log.i(TAG, "timeOutState from:" + from);
    }

    public static void sendCallInvite() {
        setState(CallState.CallStateOutgoingInit);
    }

    public static void receiveCalleeJoinRoom() {
        setState(CallState.CallStateOutgoingRinging);
    }

    public static void receiveCalleeSDP() {
        setState(CallState.CallStateSDPConnecting);
    }

    public static void receiveCallInvite() {
        setState(CallState.CallStateIncomingReceived);
    }

    public static void sendSDPtoCaller() {
        setState(CallState.CallStateSDPConnecting);
    }

    // States before StreamRunning only move forward
    private static void setState(CallState state) {
        // With ordinals Idle 0 up to End 8: in OutgoingRinging (3), a late sendCallInvite (2) is
        // dropped, while receiveCalleeSDP (4) goes through. A second SDPConnecting (4) is dropped
        // silently, and after End (8) no setup state is accepted until initState runs.
        // StreamRunning (5) and every later state always pass.
        if (state.ordinal() < CallState.CallStateStreamRunning.ordinal() && state.ordinal() <= RtcPhoneManager.state.ordinal()) {
            return;
        }
        RtcPhoneManager.state = state;
        if (onStateListener != null) {
            onStateListener.onState(RtcPhoneManager.state);
        }
    }

}
