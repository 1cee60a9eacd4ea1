package com.cymevia.securecomm.contacts;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.ui2.view.BlockContactActivity;
import com.cymevia.securecomm.ui2.view.BlockListActivity;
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

/** J20: blocking two contacts (BlockContactActivity), then on the block list (BlockListActivity) unblocking one
 *  and deleting the other. */
@RunWith(RobolectricTestRunner.class)
public class BlockContactsTest {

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
            db.addContact(friend.name, friend.nickname, "", friend.id, false, true); // as the contact list sync stores them
        }

        BlockContactActivity picker = Robolectric.buildActivity(BlockContactActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BlockContactActivity.class)).setup().get();
        ListView list = picker.findViewById(R.id.listContact);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            list.getAdapter().getView(i, null, list).findViewById(R.id.itemFrame).performClick(); // tap each row
        }
        assertEquals(picker.getString(R.string.btn_block) + "(2)", shadowOf(picker).getOptionsMenu().findItem(R.id.block_action).getTitle().toString());
        shadowOf(picker).clickMenuItem(R.id.block_action);
        assertTrue("both blocked", StartApp.waitFor(() -> db.getBlockContacts().size() == 2, 15000));
        assertTrue(contacts.contact(me, ann.id).block && contacts.contact(me, bob.id).block);

        // The block list, as ContactActivity's "blocked contacts" row opens it.
        ContactActivity settings = Robolectric.buildActivity(ContactActivity.class).setup().get();
        settings.findViewById(R.id.frameBlockedContacts).performClick();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(BlockListActivity.class.getName(), open.getComponent().getClassName());
        BlockListActivity blockList = Robolectric.buildActivity(BlockListActivity.class, open).setup().get();
        RecyclerView rows = blockList.findViewById(R.id.blockList);
        assertTrue(StartApp.waitFor(() -> Screens.rows(rows).contains("Ann Block") && Screens.rows(rows).contains("Bob Block"), 15000));

        // Unblock Ann: the row's edit button, then "Unblock".
        blockList.onEditButtonClick(positionOf(rows, "Ann Block"));
        pick(blockList.getString(R.string.btn_unblock));
        assertTrue("Ann unblocked", StartApp.waitFor(() -> !db.getContactByAccountName(ann.name).getBlock(), 15000));
        assertFalse(contacts.contact(me, ann.id).block);
        assertTrue(StartApp.waitFor(() -> !Screens.rows(rows).contains("Ann Block"), 5000));

        // Delete Bob: "Delete" asks first; Cancel keeps him, OK deletes him.
        blockList.onEditButtonClick(positionOf(rows, "Bob Block"));
        pick(blockList.getString(R.string.btn_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StartApp.waitFor(() -> false, 300);
        assertEquals(1, contacts.contact(me, bob.id).status);
        blockList.onEditButtonClick(positionOf(rows, "Bob Block"));
        pick(blockList.getString(R.string.btn_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("Bob deleted", StartApp.waitFor(() -> db.getContactByAccountName(bob.name).getStaus() == 3, 15000));
        assertEquals("no longer a contact on the server", 3, contacts.contact(me, bob.id).status);
    }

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
        StartApp.waitFor(() -> false, 50);
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.ListView items = options.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (option.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(items).performItemClick(i);
                StartApp.waitFor(() -> false, 50);
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }
}
