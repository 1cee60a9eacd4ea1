/*
 * Exercises blocking and the block list, and editing a contact's display name and remark from
 * one-to-one chat settings. Each test first puts contacts on the server (through ContactsArea) and
 * in the account's local database, as the contact sync would. The screens are then driven by taps
 * and menu items, and every change is checked both locally and on the server. Dialogs opened by a
 * row's edit button are answered through pick. Results of the name editor are handed back to the
 * settings by edit, standing in for the return to the previous activity.
 */
package com.cymevia.securecomm.contacts;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.ui2.view.BlockContactActivity;
import com.cymevia.securecomm.ui2.view.BlockListActivity;
import com.cymevia.securecomm.ui2.view.ChangeNicknameActivity;
import com.cymevia.securecomm.ui2.view.ChatroomSettingActivity;
import com.cymevia.securecomm.ui2.view.ContactActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.ContactsArea;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Blocking two contacts (BlockContactActivity), then on the block list (BlockListActivity) unblocking one
 *  and deleting the other; a contact's display name and remark from the chat's settings. */
@RunWith(RobolectricTestRunner.class)
public class BlockContactsTest {

    /**
     * Runs after each test, whether it passed or failed.
     */
    @After
    public void signOut() {
        Screens.signOut();
    }

    @Test
    public void blocksUnblocksAndDeletesContacts() throws Exception {
        Users.User me = Screens.signIn("2025555201", "Me20");
        Users.User ann = Screens.other("+12025555202", "Ann Block");
        Users.User bob = Screens.other("+12025555203", "Bob Block");
        ContactsArea contacts = Screens.contacts();
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        for (Users.User friend : new Users.User[]{ann, bob}) {
            contacts.addContact(me, friend);
            // The contacts must also be local, or the block picker below would have no rows to
            // list.
            db.addContact(friend.name, friend.nickname, "", friend.id, false, true); // as the contact list sync stores them
        }

        BlockContactActivity picker = Robolectric.buildActivity(BlockContactActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BlockContactActivity.class)).setup().get();
        ListView list = picker.findViewById(R.id.listContact);
        // getView with a null convertView builds a fresh row for each position; tapping its frame
        // selects that contact.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.getAdapter().getView(i, null, list).findViewById(R.id.itemFrame).performClick(); // tap each row
        }
        // The menu title carries the number selected in brackets, two here because both rows were
        // tapped.
        assertEquals(picker.getString(R.string.btn_block) + "(2)", shadowOf(picker).getOptionsMenu().findItem(R.id.block_action).getTitle().toString());
        shadowOf(picker).clickMenuItem(R.id.block_action);
        assertTrue("both blocked", StartApp.waitFor(() -> db.getBlockContacts().size() == 2, 15000));
        // Blocking must also reach the server's records, not only the local database.
        assertTrue(contacts.contact(me, ann.id).block && contacts.contact(me, bob.id).block);

        // The block list, as ContactActivity's "blocked contacts" row opens it.
        ContactActivity settings = Robolectric.buildActivity(ContactActivity.class).setup().get();
        settings.findViewById(R.id.frameBlockedContacts).performClick();
        // Taking the started intent proves the row opens BlockListActivity, and that intent then
        // starts the list.
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(BlockListActivity.class.getName(), open.getComponent().getClassName());
        BlockListActivity blockList = Robolectric.buildActivity(BlockListActivity.class, open).setup().get();
        RecyclerView rows = blockList.findViewById(R.id.blockList);
        // The list loads asynchronously, so it is polled until both names appear.
        assertTrue(StartApp.waitFor(() -> Screens.rows(rows).contains("Ann Block") && Screens.rows(rows).contains("Bob Block"), 15000));

        // Unblock Ann: the row's edit button, then "Unblock".
        blockList.onEditButtonClick(positionOf(rows, "Ann Block"));
        // pick chooses from the option list that the edit button opened.
        pick(blockList.getString(R.string.btn_unblock));
        assertTrue("Ann unblocked", StartApp.waitFor(() -> !db.getContactByAccountName(ann.name).getBlock(), 15000));
        assertFalse(contacts.contact(me, ann.id).block);
        // An unblocked contact leaves the block list.
        assertTrue(StartApp.waitFor(() -> !Screens.rows(rows).contains("Ann Block"), 5000));

        // Delete Bob: "Delete" asks first; Cancel keeps him, OK deletes him.
        blockList.onEditButtonClick(positionOf(rows, "Bob Block"));
        // Delete only asks first; the confirm dialog becomes the latest dialog.
        pick(blockList.getString(R.string.btn_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Waits 300 ms so a deletion started by mistake would have time to reach the server before
        // the status check.
        StartApp.waitFor(() -> false, 300);
        // After Cancel the server status stays 1; the status 3 checked below comes only after OK.
        assertEquals(1, contacts.contact(me, bob.id).status);
        blockList.onEditButtonClick(positionOf(rows, "Bob Block"));
        pick(blockList.getString(R.string.btn_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls the local status until it reads 3 after OK, then requires the server to agree.
        assertTrue("Bob deleted", StartApp.waitFor(() -> db.getContactByAccountName(bob.name).getStaus() == 3, 15000));
        assertEquals("no longer a contact on the server", 3, contacts.contact(me, bob.id).status);
    }

    /** Remarks and display names: the one-to-one chat's settings (as its top button opens them) → the name row
     *  and the remark row open the editor; what is saved is on the contact in the app and on the server, which hands
     *  it back in the contact list. */
    @Test
    public void displayNameAndRemarkFromTheChatSettings() throws Exception {
        Users.User me = Screens.signIn("2025555204", "Me20n");
        Users.User cid = Screens.other("+12025555205", "Cid Name");
        ContactsArea contacts = Screens.contacts();
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        contacts.addContact(me, cid);
        db.addContact(cid.name, cid.nickname, "", cid.id, false, true);
        // The room is named by the extra PARAM_ROOM_DATA, built as "c" followed by the contact's
        // account name.
        ChatroomSettingActivity settings = Robolectric.buildActivity(ChatroomSettingActivity.class,
                new Intent().putExtra(ChatroomSettingActivity.PARAM_ROOM_DATA, "c" + cid.name)).setup().get();

        // The name row opens the editor; edit finishes the round trip and hands the result back.
        settings.findViewById(R.id.frameNickName).performClick();
        edit(settings, "Cid from work");
        assertEquals("Cid from work", ((TextView) settings.findViewById(R.id.textNickName)).getText().toString());
        // The saved name must show on the settings screen, in the local contact and on the server.
        assertEquals("Cid from work", db.getContactByAccountName(cid.name).getEditDisplayName());
        assertEquals("Cid from work", contacts.contact(me, cid.id).displayName);

        settings.findViewById(R.id.frameRemark).performClick();
        edit(settings, "Sits by the window");
        assertEquals("Sits by the window", ((TextView) settings.findViewById(R.id.remarkContentTxt)).getText().toString());
        assertEquals("Sits by the window", db.getContactByAccountName(cid.name).getRemark());
        assertEquals("Sits by the window", contacts.contact(me, cid.id).remark);
        // Saving a remark must leave the display name saved before it unchanged.
        assertEquals("the name stays", "Cid from work", contacts.contact(me, cid.id).displayName);
    }

    /** The editor the settings row opened: types the text, saves, and hands the result back to the settings. */
    private static void edit(ChatroomSettingActivity settings, String text) throws Exception {
        // Fetches the intent the settings screen started for ChangeNicknameActivity.
        Intent open = StartApp.started(settings, ChangeNicknameActivity.class);
        ChangeNicknameActivity editor = Robolectric.buildActivity(ChangeNicknameActivity.class, open).setup().get();
        ((EditText) editor.findViewById(R.id.editNickname)).setText(text);
        editor.findViewById(R.id.btnSave).performClick();
        // The editor finishes after saving; the latest toast is in the failure message to show why
        // it did not.
        assertTrue("saved: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), StartApp.waitFor(editor::isFinishing, 15000));
        // Hands the editor's result code and intent back to the settings screen, as returning to
        // it would.
        shadowOf(settings).receiveResult(open, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    /**
     * Finds a row's adapter position from the text of Screens.rows, which marks each row with "==
     * row". Splitting "== row\nAnn…== row\nBob…" gives ["", "Ann…", "Bob…"], so Bob is at position
     * 1. A name on no row fails the test.
     */
    private static int positionOf(RecyclerView rows, String name) {
        String[] items = Screens.rows(rows).split("== row\n");
        for (int i = 1; i < items.length; i++) {
            if (items[i].contains(name)) {
                return i - 1;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Picks an item of the option list the edit button opened. */
    private static void pick(String option) throws InterruptedException {
        // The short waits let the option list show before it is read, and let the tap's handling
        // run.
        StartApp.waitFor(() -> false, 50);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView items = options.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are compared by their string form, which must equal the option's label
            // exactly.
            if (option.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(items).performItemClick(i);
                StartApp.waitFor(() -> false, 50);
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }
}
