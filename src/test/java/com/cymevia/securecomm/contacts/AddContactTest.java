/*
 * Drives AddContactActivity through its three ways of adding a contact: typing an id, typing a
 * phone number and scanning a QR code. Each search opens a contact card; addFromCard waits for the
 * card showing the expected nickname and taps add. waitForFriend then polls the signed-in
 * account's local database until that user is stored as a friend. The steps run in order on one
 * screen, and the server's contact count for the account must end at three.
 */
package com.cymevia.securecomm.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui2.view.AddContactActivity;
import com.cymevia.securecomm.ui2.view.util.QRCodeUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding contacts by id, by phone number and by scanning their QR code, on AddContactActivity. */
@RunWith(RobolectricTestRunner.class)
public class AddContactTest {

    /**
     * Runs after each test, whether it passed or failed.
     */
    @After
    public void signOut() {
        Screens.signOut();
    }

    @Test
    public void addsContactsByIdPhoneAndQrCode() throws Exception {
        Users.User me = Screens.signIn("2025555171", "Me17");
        Users.User ann = Screens.other("+12025555172", "Ann Id");
        Users.User bob = Screens.other("+12025555173", "Bob Phone");
        Users.User cat = Screens.other("+12025555174", "Cat Qr");
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);

        // As MainActivity opens it.
        AddContactActivity screen = Robolectric.buildActivity(AddContactActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddContactActivity.class)).setup().get();

        // By id: first with nothing typed (the screen asks for an id), then an id nobody has, then Ann's id.
        screen.findViewById(R.id.textEmail).performClick();
        // With the id field empty, the search asks for an id instead of querying.
        screen.findViewById(R.id.btnSearchMember).performClick();
        Screens.waitForDialog(screen.getString(R.string.info_enter_user_address));
        ((EditText) screen.findViewById(R.id.editMail)).setText("nobody17");
        screen.findViewById(R.id.btnSearchMember).performClick();
        // An id that no account holds ends in the not-found dialog rather than in a card.
        Screens.waitForDialog(screen.getString(R.string.msg_not_found));
        ((EditText) screen.findViewById(R.id.editMail)).setText(ann.name);
        screen.findViewById(R.id.btnSearchMember).performClick();
        addFromCard("Ann Id");
        waitForFriend(db, ann);

        // By phone number, under the country code the screen shows (+1 here).
        screen.findViewById(R.id.textPhone).performClick();
        ((EditText) screen.findViewById(R.id.editPhoneNumber)).setText("2025555173");
        screen.findViewById(R.id.btnSearchMember).performClick();
        addFromCard("Bob Phone");
        waitForFriend(db, bob);

        // By QR code: the scanner hands back what Cat's own app put in her code.
        String catsCode = QRCodeUtil.getFinalContent(QRCodeUtil.getAddContactContent(cat.name, Screens.contacts().qrToken(cat)));
        screen.findViewById(R.id.btnScanQRCode).performClick();
        // The scan button starts an activity; its intent is needed below to deliver the result
        // back to the screen.
        Intent scan = shadowOf(screen).getNextStartedActivity();
        assertNotNull("the scanner opens", scan);
        // RESULT_OK with SCAN_RESULT makes the screen search for the account the code names.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", catsCode));
        addFromCard("Cat Qr");
        waitForFriend(db, cat);

        assertEquals("the server holds all three as my contacts", 3, Screens.contacts().contacts(me).size());
    }

    /** Waits for the contact card of a search result and taps its add button. */
    private static void addFromCard(String nickname) throws InterruptedException {
        // Polls for up to 15 seconds until the latest dialog is showing and its nickname field
        // reads the given name; contentEquals compares against the field's CharSequence.
        assertTrue("the card of " + nickname + " shows", StartApp.waitFor(() -> {
            Dialog card = ShadowDialog.getLatestDialog();
            TextView name = card == null ? null : card.findViewById(R.id.textNickname);
            return card != null && card.isShowing() && name != null && nickname.contentEquals(name.getText());
        }, 15000));
        // The card found above is still the latest dialog, so its add button is tapped.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAddFriend).performClick();
    }

    /**
     * Polls the local database for up to 15 seconds; a contact that is absent or not marked as a
     * friend keeps the wait going.
     */
    private static void waitForFriend(SecureCommDBManager db, Users.User user) throws InterruptedException {
        assertTrue(user.nickname + " is stored as a friend", StartApp.waitFor(() -> {
            Contact contact = db.getContactByAccountName(user.name);
            return contact != null && contact.isFriend();
        }, 15000));
    }
}
