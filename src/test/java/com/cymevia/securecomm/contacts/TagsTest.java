/*
 * Drives the tag screens the way a user would, using Robolectric activities, and checks each step
 * against the server's tag map and the account's local store. The first test signs in, adds three
 * friends on both sides, creates one tag from the tag list with picked members and a second from a
 * contact, then renames the first and removes a member from it. The second test checks that a
 * 30-character name can't grow by one character on the rename screen. The helpers move between
 * screens: open follows a started intent, tick taps a picker row, and bundle builds the long-press
 * payload. Server-side changes are polled with StartApp.waitFor.
 */
package com.cymevia.securecomm.contacts;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui2.view.ContactActivity;
import com.cymevia.securecomm.ui2.view.TagsCreateActivity;
import com.cymevia.securecomm.ui2.view.TagsInfoActivity;
import com.cymevia.securecomm.ui2.view.TagsListActivity;
import com.cymevia.securecomm.ui2.view.TagsMemberInviteActivity;
import com.cymevia.securecomm.ui2.view.TagsNameModifyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import server.ContactsArea;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Two tags — one made on the tag list with members picked, one made from a contact — then renamed and a
 *  member taken out on the tag's page. */
@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    /**
     * JUnit runs this after every test, pass or fail, so each test's sign-in is undone before the
     * next one begins.
     */
    @After
    public void signOut() {
        Screens.signOut();
    }

    @Test
    public void createsRenamesAndEditsTags() throws Exception {
        Users.User me = Screens.signIn("2025555221", "Me22");
        Users.User ann = Screens.other("+12025555222", "Ann Tag");
        Users.User bob = Screens.other("+12025555223", "Bob Tag");
        Users.User cat = Screens.other("+12025555224", "Cat Tag");
        ContactsArea contacts = Screens.contacts();
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        // Each friend is added to the server's contact area and also to the local store, so the
        // member picker has Ann, Bob and Cat to offer by nickname.
        for (Users.User friend : new Users.User[]{ann, bob, cat}) {
            contacts.addContact(me, friend);
            db.addContact(friend.name, friend.nickname, "", friend.id, false, true); // as the contact list sync stores them
        }
        // Read once and polled afterwards with waitFor, so this has to be the server's live map of
        // tags for this account, keyed by tag id.
        Map<Long, ContactsArea.Tag> tags = contacts.tags(me);

        // Tag list (ContactActivity's "tags" row) → create a tag → pick its members.
        ContactActivity settings = Robolectric.buildActivity(ContactActivity.class).setup().get();
        // Clicking the tags row only starts the next activity; open checks that it is
        // TagsListActivity and builds it from that intent.
        settings.findViewById(R.id.frameTags).performClick();
        TagsListActivity list = (TagsListActivity) open(settings, TagsListActivity.class);
        // The list screen reuses the frameTags id for its "create" row, which starts
        // TagsCreateActivity.
        list.findViewById(R.id.frameTags).performClick();
        TagsCreateActivity create = (TagsCreateActivity) open(list, TagsCreateActivity.class);
        ((EditText) create.findViewById(R.id.editTagName)).setText("Family");
        create.findViewById(R.id.frameAddMember).performClick();
        // The intent is kept so the picker's result can be routed back to the create screen under
        // the same request.
        Intent pickIntent = shadowOf(create).getNextStartedActivity();
        TagsMemberInviteActivity pick = Robolectric.buildActivity(TagsMemberInviteActivity.class, pickIntent).setup().get();
        // With no row ticked, the add action shows the info_select_member toast instead of
        // returning a result.
        shadowOf(pick).clickMenuItem(R.id.add_action); // nothing picked yet
        assertEquals(pick.getString(R.string.info_select_member), ShadowToast.getTextOfLatestToast());
        tick(pick.findViewById(R.id.listContact), "Ann Tag");
        tick(pick.findViewById(R.id.listContact), "Bob Tag");
        shadowOf(pick).clickMenuItem(R.id.add_action);
        // Robolectric does not hand a finished activity's result to its caller, so the picker's
        // result code and intent are delivered to the create screen by hand.
        shadowOf(create).receiveResult(pickIntent, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        shadowOf(create).clickMenuItem(R.id.create_action);
        // Creation reaches the server asynchronously; this waits up to 15 s for the first tag to
        // appear.
        assertTrue("the server holds the tag", StartApp.waitFor(() -> tags.size() == 1, 15000));
        // The map holds exactly one entry at this point, so its first key is the Family tag's id.
        long familyId = tags.keySet().iterator().next();
        assertEquals("Family", tags.get(familyId).name);
        // Members are keyed by user id, so the set must be exactly Ann and Bob, with Cat left out.
        assertEquals(java.util.Set.of(ann.id, bob.id), tags.get(familyId).members.keySet());

        // A second tag from Cat's contact (as the per-contact tag screen opens the create screen).
        Intent fromContact = new Intent(settings, TagsCreateActivity.class).putExtra("PARAM_TAG_IS_GROUP", false)
                .putExtra("PARAM_TAG_CONTACT", db.getContactByAccountName(cat.name));
        // The per-contact screen is skipped, and the create screen is built straight from the
        // extras that screen would send.
        TagsCreateActivity second = Robolectric.buildActivity(TagsCreateActivity.class, fromContact).setup().get();
        ((EditText) second.findViewById(R.id.editTagName)).setText("Work");
        shadowOf(second).clickMenuItem(R.id.create_action);
        assertTrue(StartApp.waitFor(() -> tags.size() == 2, 15000));
        // The server already holds both tags, so only the local store is still being waited on,
        // and the wait is shorter.
        assertTrue(StartApp.waitFor(() -> db.getTagInfo().size() == 2, 5000));

        // The Family tag's page: rename it, then take Bob out.
        Intent infoIntent = new Intent(list, TagsInfoActivity.class).putExtra("PARAM_TAG_NAME", "Family")
                .putExtra("PARAM_TAG_ID", familyId);
        // The info screen is opened by tag id, which the later server checks look up.
        TagsInfoActivity info = Robolectric.buildActivity(TagsInfoActivity.class, infoIntent).setup().get();
        info.findViewById(R.id.frameTagName).performClick();
        // The rename screen's intent comes from the tag-name row click on the info screen.
        Intent renameIntent = shadowOf(info).getNextStartedActivity();
        TagsNameModifyActivity rename = Robolectric.buildActivity(TagsNameModifyActivity.class, renameIntent).setup().get();
        ((EditText) rename.findViewById(R.id.editTagName)).setText("Home");
        shadowOf(rename).clickMenuItem(R.id.save_action);
        // The id stays the same across the rename, so the entry under familyId must now read
        // "Home".
        assertTrue(StartApp.waitFor(() -> "Home".equals(tags.get(familyId).name), 15000));

        // The member list can hold rows that are not Contact objects; only Contact rows are
        // matched by account name.
        ListView members = info.findViewById(R.id.listNewMember);
        // This stays -1 if Bob's row is missing; if several rows match, the last one wins.
        int bobRow = -1;
        for (int i = 0; i < members.getAdapter().getCount(); i++) {
            Object row = members.getAdapter().getItem(i);
            if (row instanceof Contact && ((Contact) row).getAccountName().equals(bob.name)) {
                bobRow = i;
            }
        }
        // The info screen's context handler reads the row position and a data_type of "tag_data"
        // from the item intent's "data" bundle.
        Intent delete = new Intent().putExtra("data", bundle(bobRow));
        info.onContextItemSelected(new RoboMenuItem(R.id.listNewMember).setTitle(info.getString(R.string.btn_delete)).setIntent(delete)); // long press → Delete
        // The removal is sent to the server; this waits until Bob's id is gone from the Family
        // tag's members.
        assertTrue(StartApp.waitFor(() -> !tags.get(familyId).members.containsKey(bob.id), 15000));
        assertEquals(java.util.Set.of(ann.id), tags.get(familyId).members.keySet());
        // The local copy of the tag's members must also drop to one, for Ann.
        assertTrue("the stored tag lost Bob", StartApp.waitFor(() -> db.getTagContactInfo(familyId).size() == 1, 5000));
    }

    /** Renaming a tag whose name already has the 30 characters the name field takes: a 31st character typed is
     *  refused and the name stays as it was. */
    @Test
    public void renameKeepsAFullLengthName() throws Exception {
        // A separate account is used so this test's local tag does not mix with the first test's
        // rows.
        Users.User me = Screens.signIn("2025555225", "Me22r");
        // 8 + 1 + 7 + 1 + 8 + 1 + 4 = 30 characters.
        String name = "Saturday morning football club";   // 30 characters
        // The tag with id 7001 exists only in the local store, with no members; the server is not
        // involved.
        SecureCommDBManager.getInstance(me.name).createTagMember(7001L, name, new java.util.ArrayList<>(), 1);
        Intent infoIntent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TagsInfoActivity.class)
                .putExtra("PARAM_TAG_NAME", name).putExtra("PARAM_TAG_ID", 7001L);
        TagsInfoActivity info = Robolectric.buildActivity(TagsInfoActivity.class, infoIntent).setup().get();
        info.findViewById(R.id.frameTagName).performClick();
        // The click on the name row must have started TagsNameModifyActivity, otherwise open
        // fails.
        TagsNameModifyActivity rename = (TagsNameModifyActivity) open(info, TagsNameModifyActivity.class);
        EditText field = rename.findViewById(R.id.editTagName);
        // The rename field opens already filled with the tag's current name.
        assertEquals(name, field.getText().toString());
        // Editable.append passes through the field's input filters, so a length limit of 30 drops
        // the extra "s".
        field.getText().append("s");
        assertEquals(name, field.getText().toString());
    }

    /**
     * Builds the payload that a long press on the member list would attach to the Delete menu
     * item.
     */
    private static android.os.Bundle bundle(int position) {
        android.os.Bundle bundle = new android.os.Bundle();
        bundle.putInt("position", position);
        bundle.putString("data_type", "tag_data");
        return bundle;
    }

    /**
     * Fails unless the last activity started by from is the expected class; on success, builds
     * that activity from the intent and runs it through setup (create, start, resume).
     */
    private static Activity open(Activity from, Class<? extends Activity> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Taps the picker row that shows this name. */
    private static void tick(ExpandableListView list, String name) {
        // Walks every child row of every group, because the picker spreads its contacts over
        // groups.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                // Passing a null convertView makes the adapter inflate a fresh row bound to group
                // g and child c, so its click acts on that contact.
                android.view.View row = adapter.getChildView(g, c, false, null, list);
                TextView text = row.findViewById(R.id.textContact);
                // Rows without a textContact view are skipped; contentEquals compares against the
                // CharSequence shown.
                if (text != null && name.contentEquals(text.getText())) {
                    row.findViewById(R.id.mainFrame).performClick();
                    return;
                }
            }
        }
        // Reached only if no child row shows the name, for example when the contact was never
        // stored locally.
        throw new AssertionError(name + " is not offered");
    }
}
