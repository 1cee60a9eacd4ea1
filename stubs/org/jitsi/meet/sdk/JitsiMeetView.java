/*
 * Stand-in for the Jitsi Meet SDK's org.jitsi.meet.sdk.JitsiMeetView (the SDK, a React Native conference app, is
 * not served). A plain stand-in: the conference engine is a host and is not rebuilt, so no media flows. The view
 * is an empty FrameLayout; join asks the hosting JitsiMeetActivityInterface for the microphone when it is not
 * granted, then tells the listener the conference will join and has joined, and leave tells it the conference
 * terminated. Each event carries a Map with the conference "url".
 */
package org.jitsi.meet.sdk;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.Map;

public class JitsiMeetView extends FrameLayout {
    private static final int PERMISSIONS_REQUEST_CODE = 0x4A4D;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private JitsiMeetViewListener listener;
    private String conferenceUrl;
    private boolean joined;

    public JitsiMeetView(Context context) {
        super(context);
    }

    public void setListener(JitsiMeetViewListener listener) {
        this.listener = listener;
    }

    public void join(JitsiMeetConferenceOptions options) {
        if (joined) {
            leave();
        }
        conferenceUrl = options.getConferenceUrl();
        final String url = conferenceUrl;
        JitsiMeetActivityInterface host = findHost(getContext());
        if (host != null && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            JitsiMeetActivityDelegate.setPermissionListener((requestCode, permissions, grantResults) -> {
                if (requestCode != PERMISSIONS_REQUEST_CODE) {
                    return false;
                }
                enterConference(url);
                return true;
            });
            host.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSIONS_REQUEST_CODE,
                    (requestCode, permissions, grantResults) -> {
                        enterConference(url);
                        return true;
                    });
        } else {
            enterConference(url);
        }
    }

    public void leave() {
        if (!joined) {
            conferenceUrl = null;
            return;
        }
        joined = false;
        final Map<String, Object> data = eventData(conferenceUrl);
        conferenceUrl = null;
        final JitsiMeetViewListener current = listener;
        if (current != null) {
            mainHandler.post(() -> current.onConferenceTerminated(data));
        }
    }

    /** Leaves any conference and lets go of the listener; the view is not used again. */
    public void dispose() {
        leave();
        listener = null;
    }

    private void enterConference(String url) {
        mainHandler.post(() -> {
            // A leave or another join in the meantime cancels this one.
            if (joined || url == null || !url.equals(conferenceUrl)) {
                return;
            }
            joined = true;
            JitsiMeetViewListener current = listener;
            if (current != null) {
                current.onConferenceWillJoin(eventData(url));
                current.onConferenceJoined(eventData(url));
            }
        });
    }

    private static Map<String, Object> eventData(String url) {
        Map<String, Object> data = new HashMap<>();
        data.put("url", url);
        return data;
    }

    private static JitsiMeetActivityInterface findHost(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof JitsiMeetActivityInterface) {
                return (JitsiMeetActivityInterface) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
