/*
 * Broadcast receiver that writes an info log on each delivered intent and then looks up the saved
 * token for the main account through PreferenceUtil. The intent's action and extras are never
 * read, so every broadcast routed here is handled the same way.
 */
package com.cymevia.securecomm.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

public class ScreenOnReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(ScreenOnReceiver.class.getSimpleName(), "ScreenOnReceiver onReceive");
        PreferenceUtil.getInstance().getToken(PreferenceUtil.getInstance().getMainAccount()).isEmpty();
    }
}
