/*
 * Stand-in for the Jitsi Meet SDK's org.jitsi.meet.sdk.JitsiMeetActivityInterface (the SDK is not served): the
 * activity hosting a JitsiMeetView asks for runtime permissions on the view's behalf.
 */
package org.jitsi.meet.sdk;

import com.facebook.react.modules.core.PermissionListener;

public interface JitsiMeetActivityInterface {
    void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);
}
