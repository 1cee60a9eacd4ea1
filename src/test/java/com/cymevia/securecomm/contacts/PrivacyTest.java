/*
 * Signs in with filterMessage already 1 on the server, so the filter switch can only show checked
 * if the screen loaded that value. Each switch is clicked once and its effect is checked where it
 * lands. The server's ContactsArea settings hold the message filter, recommendations and add-me
 * search, and PreferenceUtil holds the recommendation flag and read receipts.
 */
package com.cymevia.securecomm.contacts;

import android.widget.CheckBox;
import android.widget.Switch;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.ContactActivity;
import com.cymevia.securecomm.ui2.view.SecurityAndPrivacyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.ContactsArea;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Privacy settings — filter strangers' messages, no recommendation, read receipts
 *  (SecurityAndPrivacyActivity) and "allow others to add me" (ContactActivity). */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {

    @After
    public void signOut() {
        Screens.signOut();
    }

    @Test
    public void privacySwitchesReachTheServer() throws Exception {
        Users.User me = Screens.signIn("2025555191", "Me19");
        ContactsArea contacts = Screens.contacts();
        me.data.put("filterMessage", 1); // set on another device before

        SecurityAndPrivacyActivity privacy = Robolectric.buildActivity(SecurityAndPrivacyActivity.class).setup().get();
        Switch filter = privacy.findViewById(R.id.switchFilterMessages);
        assertTrue("the stored setting shows", StartApp.waitFor(filter::isChecked, 15000));
        filter.performClick(); // off
        assertTrue(StartApp.waitFor(() -> contacts.setting(me, "filterMessage") == 0, 15000));

        privacy.findViewById(R.id.switchKeepPrivate).performClick(); // keep me private: no recommendations
        assertTrue(StartApp.waitFor(() -> contacts.setting(me, "recommendContact") == 0, 15000));
        // The condition never holds, so this only pauses for 200 ms before the local
        // recommendation flag is read.
        StartApp.waitFor(() -> false, 200);
        assertFalse(PreferenceUtil.getInstance().getCanRecommendContact(me.name));

        Switch receipts = privacy.findViewById(R.id.switchSendReadReceipts);
        boolean sending = receipts.isChecked();
        receipts.performClick();
        // A click flips the switch, so a switch that was on must leave getNoRead at 1 and one that
        // was off must leave it at 0; this is read at once, without waiting.
        assertEquals(sending ? 1 : 0, PreferenceUtil.getInstance().getNoRead(me.name));

        // "Allow others to add me" on the contacts settings: unticking it keeps others from finding me by id.
        ContactActivity settings = Robolectric.buildActivity(ContactActivity.class).setup().get();
        CheckBox allow = settings.findViewById(R.id.checkAllowToAddMe);
        assertTrue(StartApp.waitFor(allow::isChecked, 15000));
        // The click goes to the surrounding frame rather than the checkbox, and the checkbox's
        // state follows only later, hence the wait below.
        settings.findViewById(R.id.frameAllowToAddMe).performClick();
        assertTrue(StartApp.waitFor(() -> !allow.isChecked(), 15000));
        assertTrue(contacts.preventsSearch(me));
    }
}
