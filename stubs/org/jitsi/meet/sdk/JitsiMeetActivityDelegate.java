/*
 * Stand-in for the Jitsi Meet SDK's org.jitsi.meet.sdk.JitsiMeetActivityDelegate (the SDK is not served). A plain
 * stand-in: there is no conference engine behind it. It routes permission results to the listener a
 * JitsiMeetView left while asking for them; activity results and new intents have no engine to go to.
 */
package org.jitsi.meet.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.modules.core.PermissionListener;

public class JitsiMeetActivityDelegate {
    private static final String TAG = "JitsiMeetActivityDelegate";

    private static PermissionListener permissionListener;

    private JitsiMeetActivityDelegate() {
    }

    /** Keeps the listener that the next permission result goes to. */
    static synchronized void setPermissionListener(PermissionListener listener) {
        permissionListener = listener;
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // No conference engine here waits for activity results.
        Log.d(TAG, "onActivityResult " + requestCode + " -> " + resultCode + " (no engine to hand on to)");
    }

    public static void onHostDestroy(Activity activity) {
        // A permission answer can no longer reach the view of a destroyed host.
        setPermissionListener(null);
    }

    public static void onNewIntent(Intent intent) {
        // No conference engine here reads deep links from new intents.
        Log.d(TAG, "onNewIntent " + intent + " (no engine to hand on to)");
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionListener listener;
        synchronized (JitsiMeetActivityDelegate.class) {
            listener = permissionListener;
        }
        if (listener != null && listener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            synchronized (JitsiMeetActivityDelegate.class) {
                if (permissionListener == listener) {
                    permissionListener = null;
                }
            }
        }
    }
}
