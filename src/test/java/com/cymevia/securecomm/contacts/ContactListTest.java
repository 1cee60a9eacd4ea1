/*
 * Checks that contacts the account holds on the server show on MainActivity's contacts tab under
 * the names given to them there. Two server contacts get a display name and a remark before the
 * activity starts. After the start-up sync stores both locally as friends, the tab is opened and
 * polled until both names are listed. The test then requires Annie's row to be fully visible on
 * the first screen, and requires Bob's local record to keep his server id, his remark and friend
 * status.
 */
package com.cymevia.securecomm.contacts;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui2.view.MainActivity;

import android.graphics.Rect;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The contact list comes from the account's contacts on the server and shows on the contacts tab. */
@RunWith(RobolectricTestRunner.class)
public class ContactListTest {

    @After
    public void signOut() {
        Screens.signOut();
    }

    /**
     * The qualifiers fix a 360x640 dp screen, which gives a definite size for the check that
     * Annie's row shows on the first screen.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void contactsTabShowsTheServersContacts() throws Exception {
        Users.User me = Screens.signIn("2025555161", "Me16");
        Users.User ann = Screens.other("+12025555162", "Ann Lee");
        Users.User bob = Screens.other("+12025555163", "Bob Chen");
        // addContact returns the server's record for the contact, so its name fields can be set
        // before the app syncs.
        Screens.contacts().addContact(me, ann).displayName = "Annie";   // names I gave them on another device
        Screens.contacts().addContact(me, bob).remark = "Bobby";

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        assertTrue("the server's contacts are stored as friends", StartApp.waitFor(() -> db.getAllContacts(true).size() == 2, 15000));
        // Signals that start-up is over before the tab opens.
        SignIn.startUpChecked(me);   // the start-up sync is over before the user looks at the tab
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.navigation_contact);
        Screens.waitUntilListed(main.findViewById(R.id.list), "Annie", "Bobby");
        // Runs queued main-looper work so the list is laid out before views and rectangles are
        // measured.
        ShadowLooper.idleMainLooper();
        ExpandableListView list = main.findViewById(R.id.list);
        View annie = null;
        // Keeps the last visible child showing "Annie"; null if none does.
        for (int i = 0; i < list.getChildCount(); i++) {
            annie = Screens.shows(list.getChildAt(i), "Annie") ? list.getChildAt(i) : annie;
        }
        Rect seen = new Rect();
        // getGlobalVisibleRect is false when the row is off screen, and a visible height below the
        // row's height would mean it is clipped.
        assertTrue("Annie's row shows on the tab's first screen, below its headers",
                annie != null && annie.getGlobalVisibleRect(seen) && seen.height() == annie.getHeight());

        Contact stored = db.getContactByAccountName(bob.name);
        assertEquals(bob.id, stored.getUserId());
        assertEquals("Bobby", stored.getRemark());
        assertTrue(stored.isFriend());
    }
}
