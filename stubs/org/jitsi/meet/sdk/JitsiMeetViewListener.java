/*
 * Stand-in for the Jitsi Meet SDK's org.jitsi.meet.sdk.JitsiMeetViewListener (org.jitsi.react:jitsi-meet-sdk is
 * not served). The conference engine is a host, not rebuilt; see JitsiMeetView.
 */
package org.jitsi.meet.sdk;

import java.util.Map;

public interface JitsiMeetViewListener {
    void onConferenceJoined(Map<String, Object> data);

    void onConferenceTerminated(Map<String, Object> data);

    void onConferenceWillJoin(Map<String, Object> data);
}
