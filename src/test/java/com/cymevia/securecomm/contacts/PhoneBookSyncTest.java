package com.cymevia.securecomm.contacts;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.ContactActivity;
import com.cymevia.securecomm.ui2.view.KanbanTest;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.RecommendContactActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.ContactsArea;
import server.Users;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone book is synced ("add friends from my contacts"); the accounts found in it are recommended
 *  (not one that asked not to be), and one is added, the other blocked, on RecommendContactActivity. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookSyncTest {

    /** The device's contacts provider with its phone book. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
                cursor.addRow(new Object[]{1, "+1 202-555-5182", "Ann Book"});
                cursor.addRow(new Object[]{2, "(202) 555-5183", "Bob Book"});
                cursor.addRow(new Object[]{3, "+1 202-555-5184", "Cat Book"});
                cursor.addRow(new Object[]{4, "+1 202-555-0000", "Nobody"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void signOut() {
        Screens.signOut();
    }

    @Test
    public void syncsThePhoneBookAndActsOnRecommendations() throws Exception {
        Users.User me = Screens.signIn("2025555181", "Me18");
        Users.User ann = Screens.other("+12025555182", "Ann Book");
        Users.User bob = Screens.other("+12025555183", "Bob Book");
        Users.User cat = Screens.other("+12025555184", "Cat Book");
        cat.data.put("recommendContact", 0);   // Cat keeps herself private
        ContactsArea contacts = Screens.contacts();
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS);

        ContactActivity settings = Robolectric.buildActivity(ContactActivity.class).setup().get();
        settings.findViewById(R.id.frameAddFriends).performClick();
        assertTrue("the phone book reached the server", StartApp.waitFor(() -> contacts.addressBook(me).size() == 4, 15000));
        assertTrue(contacts.addressBook(me).contains("+12025555183"));
        assertTrue(StartApp.waitFor(() -> PreferenceUtil.getInstance().getSyncContactTime(me.name) > 0, 5000));

        // The main screen's contact sync fetches the recommendations, and the profile of each account as it is stored
        // (the screen lists the names stored when it opens: an account whose profile is not in yet shows its id).
        Robolectric.buildActivity(MainActivity.class).setup();
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        assertTrue(StartApp.waitFor(() -> com.cymevia.securecomm.mqtt.data.GlobalData.getInstance(me.name).getRecommendContactData() != null
                && named(db, ann) && named(db, bob), 30000));
        RecommendContactActivity recommended = Robolectric.buildActivity(RecommendContactActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RecommendContactActivity.class)).setup().get();
        RecyclerView list = recommended.findViewById(R.id.recyclerView);
        assertTrue("both rows laid out", StartApp.waitFor(() -> list.getChildCount() == 2 && list.getChildAt(1).getHeight() > 0, 5000));
        // The rows name the accounts by their profiles' nicknames.
        String rows = Screens.rows(list);
        assertTrue(rows, rows.contains(ann.nickname) && rows.contains(bob.nickname));
        assertFalse(rows, rows.contains(cat.nickname) || rows.contains(cat.name));

        KanbanTest.tap(recommended, row(list, ann));   // as a finger: no exception; the row opens Ann's card
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        KanbanTest.tap(ShadowDialog.getLatestDialog().findViewById(R.id.btnAddFriend));
        assertTrue("Ann added", StartApp.waitFor(() -> contacts.contact(me, ann.id) != null && contacts.contact(me, ann.id).status == 1, 15000));

        StartApp.waitFor(() -> false, 200);
        layout(list);
        row(list, bob).performLongClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(options.getListView()).performItemClick(0);   // Block
        assertTrue("Bob blocked", StartApp.waitFor(() -> contacts.contact(me, bob.id) != null && contacts.contact(me, bob.id).block, 15000));
    }

    /** Whether the account's stored contact shows its profile's nickname. */
    private static boolean named(SecureCommDBManager db, Users.User user) {
        Contact contact = db.getContactByAccountName(user.name);
        return contact != null && user.nickname.equals(contact.getNameForDisplay());
    }

    /** Lays the list out at a phone's size (the host gives it none). */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
    }

    /** The row of this account, named by its id or, once its profile arrived, its nickname. */
    private static View row(RecyclerView list, Users.User user) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.textContact);
            if (text != null && (text.getText().toString().equals(user.name) || text.getText().toString().equals(user.nickname))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError(user.name + " not listed\n" + Screens.rows(list));
    }
}
