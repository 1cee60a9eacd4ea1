package com.cymevia.securecomm.rtc.view;

import com.cymevia.securecomm.ui.util.Log;

import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * A VideoSink whose target can be switched while frames flow, so the local and remote feeds can be
 * swapped between the full-screen and the small renderer. Frames arriving with no target are
 * dropped.
 */
public class ProxyRenderer implements VideoSink {
    private static final String TAG = "ProxyRenderer";
    private VideoSink target;

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (target == null) {
            Log.d(TAG, "Dropping frame in proxy because target is null.");
            return;
        }
        target.onFrame(frame);
    }

    public synchronized void setTarget(VideoSink target) {
        this.target = target;
    }
}
