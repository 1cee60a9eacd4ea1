/*
 * Builds the explicit intent that opens RtcCallActivity for an outgoing call. The main account and
 * launcher name go in as extras, and the contact and call type go in a nested Bundle under
 * "paramRtcCallBundle".
 */
package com.cymevia.securecomm.ui2.view.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

public class IntentUtil {

    public static Intent getRtcCallOutIntent(Context context, Contact contact, String callType) {
        return getRtcCallOutIntent(context, contact, callType, "");
    }

    public static Intent getRtcCallOutIntent(Context context, Contact contact, String callType, String activityFrom) {
        Intent intent = new Intent();
        intent.setClass(context, RtcCallActivity.class);
        intent.putExtra("paramIsCallOut", true);

        intent.putExtra("paramMyAccount", PreferenceUtil.getInstance().getMainAccount());
        intent.putExtra("paramLauncherActivity", activityFrom);

        Bundle bundle = new Bundle();
        bundle.putParcelable("paramContact", contact);
        // contact must be non-null; its account name is sent alongside the parcelled contact.
        bundle.putString("paramContactId", contact.getAccountName());
        bundle.putString("paramCallType", callType);

        intent.putExtra("paramRtcCallBundle", bundle);

        // setFlags replaces any earlier flags; NEW_TASK lets a non-Activity context start the
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
