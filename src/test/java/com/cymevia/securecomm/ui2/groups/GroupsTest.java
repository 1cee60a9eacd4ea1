/*
 * Robolectric tests that drive the app's group, broadcast, bot and settings screens against an
 * in-process StandInServer, then check both the server's records (GroupsArea, MessagesArea,
 * ContactsArea, Users) and what the app stored in SecureCommDBManager. Each test starts with
 * signIn, which creates a new account, fills the shared bob and carol users and waits until the
 * live channel reaches the app. Rooms are opened and screens built only after that. Helpers such
 * as stored and joinedRoom poll through StartApp.waitFor because the app syncs in the background.
 * Dialog helpers read ShadowDialog's latest dialog, so they must run right after the click that
 * opens it.
 */
package com.cymevia.securecomm.ui2.groups;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.account.LanguageTest;
import com.cymevia.securecomm.chat.ChatListTest;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui2.view.AddGroupAdminActivity;
import com.cymevia.securecomm.ui2.view.AdminSettingActivity;
import com.cymevia.securecomm.ui2.view.ChatWallpaperActivity;
import com.cymevia.securecomm.ui2.view.CropImageActivity;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.EditGroupNameAndPhotoActivity;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.view.ChatroomSettingActivity;
import com.cymevia.securecomm.ui2.view.CreateGroupActivity;
import com.cymevia.securecomm.ui2.view.EditGroupMemberActivity;
import com.cymevia.securecomm.ui2.view.EditGroupNameActivity;
import com.cymevia.securecomm.ui2.view.GroupManagementActivity;
import com.cymevia.securecomm.ui2.view.LotteryActivity;
import com.cymevia.securecomm.ui2.view.OfficialAccountActivity;
import com.cymevia.securecomm.ui2.view.InviteBotActivity;
import com.cymevia.securecomm.ui2.view.AppearanceSettingActivity;
import com.cymevia.securecomm.ui2.view.FontSettingActivity;
import com.cymevia.securecomm.ui2.view.BroadcastRoomActivity;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.ui2.view.NoDisturbSettingActivity;
import com.cymevia.securecomm.ui2.view.PickContactActivity;
import com.cymevia.securecomm.ui2.view.EditAutoReplyActivity;
import com.cymevia.securecomm.ui2.view.AutoReplyActivity;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.IllegalReportActivity;
import com.cymevia.securecomm.ui2.view.InviteByLinkActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.SettingFragment;
import com.cymevia.securecomm.ui2.view.util.QRCodeUtil;
import com.cymevia.securecomm.ui2.view.GroupChatRoomActivity;
import com.cymevia.securecomm.ui2.view.InviteActivity;
import com.cymevia.securecomm.ui2.view.KanbanTest;
import com.cymevia.securecomm.ui2.view.InvitingGroupListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import server.ContactsArea;
import server.GiphyArea;
import server.GroupsArea;
import server.MessagesArea;
import server.LiveChannel;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group jobs run through the app's own screens against the stand-in's groups area. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    /**
     * Static, so they are created by the first signIn that finds bob null; later tests in this
     * class see the same two users and whatever earlier tests left on them.
     */
    private static Users.User bob, carol;
    /**
     * Set anew by each signIn; db() and every helper that reads alice.name or alice.id need signIn
     * to have run first.
     */
    private Users.User alice;
    /**
     * Both taken from StandInServer.get() in signIn; groups is the server's GroupsArea, whose
     * rooms the tests read and sometimes change directly.
     */
    private StandInServer server;
    private GroupsArea groups;

    /** Signs in as a fresh account of this job and attempt (its own phone number), with Bob and Carol in the stand-in. */
    private void signIn(int job) throws Exception {
        // The number is "202556", then the job number, then a two-digit value from 10 to 99: for
        // job 53 and Math.random() returning 0.5, (int)(0.5 * 90) is 45, plus 10 gives 55, so the
        // number is "2025565355".
        alice = SignIn.signIn("202556" + job + (10 + (int) (Math.random() * 90)), "Alice");
        server = StandInServer.get();
        groups = server.area(GroupsArea.class);
        // Only the first sign-in creates bob and carol; the nicknames are what rows, announcements
        // and assertions later show as "Bob" and "Carol".
        if (bob == null) {
            bob = server.users.create("2025550100");
            bob.nickname = "Bob";
            carol = server.users.create("2025550199");
            carol.nickname = "Carol";
        }
        // The live channel tells the app of room changes; a probe (a change of no room) must reach it and bring
        // the app's fetch before the test goes on (an opening that stalls is retried by the app after 30 s).
        boolean delivers = false;
        // Each round sends one probe and waits up to 5 s for it, until a probe lands or 90 s have
        // passed, which allows about eighteen tries.
        for (long end = System.currentTimeMillis() + 90000; !delivers && System.currentTimeMillis() < end; ) {
            // The size of the request log is taken before the probe, so only requests that arrive
            // after it are counted.
            int seen = server.received.size();
            LiveChannel.get().announce(alice.id, "chatroom", 0);
            // server.count(seen, "&room=0") counts logged requests after index seen that contain
            // the probe's room 0; one such request shows the announcement reached the app and
            // caused a fetch.
            delivers = StartApp.waitFor(() -> server.count(seen, "&room=0") > 0, 5000);
        }
        assertTrue("live channel delivers", delivers);
        SignIn.startUpChecked(alice);   // the start-up pass's all-rooms reply must not land on a room a test has just changed
    }

    private SecureCommDBManager db() {
        // The database instance is looked up by alice.name on every call, so it always belongs to
        // the account of the current test.
        return SecureCommDBManager.getInstance(alice.name);
    }

    private void addFriends(Users.User... friends) {
        for (Users.User friend : friends) {
            // Each friend is stored under its account name, nickname and server id; roomSettings
            // later calls addContact with false as the last flag instead of true, for a contact
            // the test treats as a stranger.
            db().addContact(friend.name, friend.nickname, "", friend.id, false, true);
        }
    }

    /** The group as the app stored it, once the condition holds. */
    private GroupInfo stored(long id, java.util.function.Predicate<GroupInfo> condition) throws Exception {
        // A one-element array lets the lambda below store the row it read, since a lambda can only
        // capture effectively final locals.
        GroupInfo[] group = new GroupInfo[1];
        // Polls for up to 15 s. The row must exist and satisfy the condition, and the group
        // returned is the row read in the successful poll. On timeout the message names the group
        // id.
        assertTrue("group " + id + " as expected", StartApp.waitFor(() -> (group[0] = db().getGroupInfoById(id)) != null
                && condition.test(group[0]), 15000));
        return group[0];
    }

    private static void click(View view) {
        // performClick returns true only when a click listener was called, so this also fails if
        // the view has no listener.
        assertTrue(view.performClick());
    }

    private static RecyclerView firstList(View view) {
        // A depth-first, pre-order search, so the RecyclerView found is the first in layout order;
        // null when the tree has none.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        // A view that is not a ViewGroup ends the loop at once, so leaves return null unless they
        // are themselves a RecyclerView.
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = firstList(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String toast() {
        // The text of the most recent toast Robolectric recorded; tests compare it right after the
        // action that should raise it.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The add sheet's "create group" opens CreateGroupActivity; name it, pick two friends, create. */
    @Test
    public void createGroup() throws Exception {
        signIn(53);
        addFriends(bob, carol);
        CreateGroupActivity screen = Robolectric.buildActivity(CreateGroupActivity.class, new Intent()).setup().get();
        Button create = screen.findViewById(R.id.btnCreate);
        // The create button stays disabled while no contact is picked, even though the name field
        // is still empty here.
        assertFalse("no member picked: create stays off", create.isEnabled());

        ((EditText) screen.findViewById(R.id.editGroupName)).setText("Hiking club");
        ListView list = screen.findViewById(R.id.listContact);
        // Two rows, one for each friend added above.
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            // getView with a null convertView builds a fresh row for position i, and clicking its
            // itemFrame picks that contact.
            click(list.getAdapter().getView(i, null, list).findViewById(R.id.itemFrame));
        }
        assertTrue(create.isEnabled());
        click(create);
        // The screen finishes only after the create request has been answered, so finishing marks
        // the end of the round trip.
        assertTrue("group created", StartApp.waitFor(screen::isFinishing, 10000));

        // The new room's id comes back in the result extra; a missing extra yields 0, and the
        // lookup in groups.rooms below would then find nothing.
        long id = shadowOf(screen).getResultIntent().getLongExtra("PARAM_NEW_GROUP", 0);
        GroupsArea.Room room = groups.rooms.get(id);
        assertEquals("Hiking club", room.title);
        // Three members: the creator and the two picked friends.
        assertEquals(3, room.members.size());
        assertEquals(GroupsArea.CREATOR, room.members.get(alice.id).position);
        // The invited friend is recorded with relation 0 on the server, while the app's copy below
        // shows relation 1 for the creator's own membership.
        assertEquals(0, room.members.get(bob.id).relation);
        // server.roomMembers is checked as well as the room's own member map, so both records must
        // list all three ids.
        assertTrue(server.roomMembers.get(id).containsAll(List.of(alice.id, bob.id, carol.id)));
        // Waits until the app's copy has the new name and all three names in its member list
        // before reading its relation.
        GroupInfo group = stored(id, g -> g.getGroupName().equals("Hiking club") && Tools_members(g).size() == 3);
        assertEquals(1, group.getRelation());
    }

    /** A friend's room settings start a group with that friend picked; once it is made, its chat opens. */
    @Test
    public void createGroupFromRoomSettings() throws Exception {
        signIn(52);
        addFriends(bob, carol);
        ChatroomSettingActivity settings = Robolectric.buildActivity(ChatroomSettingActivity.class,
                new Intent().putExtra("PARAM_ROOM_DATA", "c" + bob.name)).setup().get();
        click(settings.findViewById(R.id.addMemberImgBtn));
        // StartApp.started returns the intent that settings used to start CreateGroupActivity; it
        // is reused below so the result can be routed back to it.
        Intent creating = StartApp.started(settings, CreateGroupActivity.class);
        CreateGroupActivity screen = Robolectric.buildActivity(CreateGroupActivity.class, creating).setup().get();
        ((EditText) screen.findViewById(R.id.editGroupName)).setText("Pair");
        click(screen.findViewById(R.id.btnCreate));
        assertTrue("group created", StartApp.waitFor(screen::isFinishing, 10000));
        // The creating screen's result is handed back to the settings screen; that handling is
        // what leads MainActivity to start the new group's chat.
        shadowOf(settings).receiveResult(creating, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        long id = shadowOf(screen).getResultIntent().getLongExtra("PARAM_NEW_GROUP", 0);
        assertTrue(groups.rooms.get(id).members.containsKey(bob.id));
        // The chat the main screen opens must carry the id of the group just made.
        assertEquals("its chat opens", id, StartApp.started(MainActivity.getInstance(), GroupChatRoomActivity.class)
                .getLongExtra("KEY_GROUP_INFO", 0));
    }

    private static ArrayList<String> Tools_members(GroupInfo group) {
        // The stored member list is a single string; Tools.getGroupMemberList parses it into the
        // account names that tests compare.
        return com.cymevia.securecomm.ui2.view.util.Tools.getGroupMemberList(group.getMemberList());
    }

    /** Rooms made and changed elsewhere reach the app through the live channel and the chatroom data. */
    @Test
    public void groupDataSync() throws Exception {
        signIn(56);
        // Rooms opened by other users: the first argument is the creator and the rest are invited,
        // so alice is in the first two rooms and not in the third.
        GroupsArea.Room books = groups.open(bob, "Book club", alice, carol);
        GroupsArea.Room chess = groups.open(carol, "Chess", alice);
        GroupsArea.Room other = groups.open(bob, "Not for Alice", carol);
        // Waits until the member list is filled, not only the name, because the relation and
        // inviter checks below read that same row.
        GroupInfo group = stored(books.id, g -> g.getGroupName().equals("Book club") && !g.getMemberList().isEmpty());
        assertEquals("invited, not joined", 0, group.getRelation());
        assertEquals("Bob", group.getInviter());
        assertTrue(Tools_members(group).containsAll(List.of(alice.name, bob.name, carol.name)));
        stored(chess.id, g -> g.getGroupName().equals("Chess"));
        // Read directly without waiting, since the two rooms above have already synced; a third
        // room for alice would have come in the same updates.
        assertNull("a room Alice is not in is not stored", db().getGroupInfoById(other.id));
    }

    /** Invite friends from the group's invite screen; take one invitation and turn down another. */
    @Test
    public void inviteAndInvitations() throws Exception {
        signIn(57);
        addFriends(bob, carol);
        // A room with alice as creator and no one else, so the invite below adds exactly bob and
        // carol.
        GroupsArea.Room team = groups.open(alice, "Team");
        GroupInfo group = stored(team.id, g -> g.getGroupName().equals("Team"));

        // The screen receives the group as a parcelable GroupInfo and an empty contact list.
        Intent invite = new Intent().putExtra("PARAM_IS_INVITE", true).putExtra("PARAM_GROUP_INFO", group)
                .putExtra("PARAM_CONTACT_LIST", new ArrayList<Contact>());
        InviteActivity screen = Robolectric.buildActivity(InviteActivity.class, invite).setup().get();
        click(screen.findViewById(R.id.btnAdd));
        // Pressing add with nothing picked only shows the info_select_member toast and leaves the
        // screen open.
        assertEquals(screen.getString(R.string.info_select_member), toast());
        ExpandableListView list = screen.findViewById(R.id.listContact);
        // The friends sit in the adapter's group 1, which here holds the two contacts added above.
        int friends = list.getExpandableListAdapter().getChildrenCount(1);
        assertEquals(2, friends);
        for (int i = 0; i < friends; i++) {
            click(list.getExpandableListAdapter().getChildView(1, i, false, null, list).findViewById(R.id.mainFrame));
        }
        click(screen.findViewById(R.id.btnAdd));
        assertTrue("invited", StartApp.waitFor(screen::isFinishing, 10000));
        // The room now has three members, and carol is recorded with relation 0 until she joins.
        assertEquals(3, team.members.size());
        assertEquals(0, team.members.get(carol.id).relation);
        stored(team.id, g -> Tools_members(g).contains(carol.name));

        GroupsArea.Room chess = groups.open(bob, "Chess", alice);
        GroupsArea.Room quiz = groups.open(carol, "Quiz", alice);
        stored(chess.id, g -> g.getGroupName().equals("Chess"));
        stored(quiz.id, g -> g.getGroupName().equals("Quiz"));
        // The invitation list is built only after both invitations have reached the app's
        // database.
        InvitingGroupListActivity inbox = Robolectric.buildActivity(InvitingGroupListActivity.class).setup().get();
        RecyclerView invitations = inbox.findViewById(R.id.invitingList);
        assertEquals(2, invitations.getAdapter().getItemCount());
        // The rows' order is not fixed, so the first row is rejected and the second is joined;
        // which room each was is worked out afterwards from the server's member maps.
        click(GroupExtrasTest.row(invitations, 0).findViewById(R.id.mainFrame));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.frameGroupReject));
        // Rejecting removes that row from the list, leaving one.
        assertTrue("one left", StartApp.waitFor(() -> invitations.getAdapter().getItemCount() == 1, 10000));
        click(GroupExtrasTest.row(invitations, 0).findViewById(R.id.mainFrame));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.frameGroupJoin));
        assertTrue("joined", StartApp.waitFor(inbox::isFinishing, 10000));
        // The joined room is the one whose members now include alice; the other must have dropped
        // her completely.
        GroupsArea.Room joined = quiz.members.containsKey(alice.id) ? quiz : chess;
        GroupsArea.Room rejected = joined == quiz ? chess : quiz;
        assertEquals(1, joined.members.get(alice.id).relation);
        assertFalse(rejected.members.containsKey(alice.id));
        assertEquals(1, db().getGroupInfoById(joined.id).getRelation());
        // A rejected invitation deletes the app's stored group as well, so the lookup returns
        // null.
        assertNull(db().getGroupInfoById(rejected.id));
    }

    /** A room of this creator that these members have joined, as the app has synced it. */
    private GroupInfo joinedRoom(Users.User creator, String title, Users.User... members) throws Exception {
        // The room is opened on the server, each member is marked joined by setting relation 1 on
        // the server's record, and then the app's copy is awaited.
        GroupsArea.Room room = groups.open(creator, title, members);
        for (Users.User member : members) {
            room.members.get(member.id).relation = 1;
        }
        // The app's copy must list the members plus the creator: joinedRoom(alice, "Old team",
        // bob, carol) waits for 2 + 1 = 3 names.
        return stored(room.id, g -> g.getGroupName().equals(title) && Tools_members(g).size() == members.length + 1);
    }

    private static void confirm() {
        // button1 is the positive button of a standard Android alert dialog; idling the main
        // looper afterwards runs the work the click posted.
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button1));
        ShadowLooper.idleMainLooper();
    }

    /** The creator removes two members (delete is off until one is picked); a member leaves another room from
     *  its settings. */
    @Test
    public void removeAndLeave() throws Exception {
        signIn(59);
        addFriends(bob, carol);
        GroupInfo team = joinedRoom(alice, "Old team", bob, carol);
        EditGroupMemberActivity edit = Robolectric.buildActivity(EditGroupMemberActivity.class,
                new Intent().putExtra("PARAM_GROUP_INFO", team)).setup().get();
        RecyclerView rows = edit.findViewById(R.id.recyclerView);
        // The adapter can be attached after setup, so this waits for it and for at least two rows.
        assertTrue(StartApp.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() >= 2, 5000));
        assertFalse("nothing picked: delete is off", edit.findViewById(R.id.btnDelete).isEnabled());
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Only rows of view type 1 are clicked; in this room that selects both bob and carol,
            // so the delete below removes every member except the creator.
            if (rows.getAdapter().getItemViewType(i) == 1) {
                click(GroupExtrasTest.row(rows, i).findViewById(R.id.itemFrame));
            }
        }
        click(edit.findViewById(R.id.btnDelete));
        assertTrue("removed", StartApp.waitFor(edit::isFinishing, 10000));
        // After removal the server's room keeps only the creator's id.
        assertEquals(List.of(alice.id), new ArrayList<>(groups.rooms.get(team.getId()).members.keySet()));
        // The app's copy must also shrink to the single name before the second part of the test
        // starts.
        stored(team.getId(), g -> Tools_members(g).equals(List.of(alice.name)));

        GroupInfo club = joinedRoom(bob, "Bob's club", alice, carol);
        ChatroomSettingActivity settings = Robolectric.buildActivity(ChatroomSettingActivity.class,
                new Intent().putExtra("PARAM_ROOM_DATA", "g" + club.getId())).setup().get();
        click(settings.findViewById(R.id.frameLeaveGroup));
        // button2 is the negative button; answering no must leave both the screen and the server
        // membership unchanged.
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button2));
        assertFalse("\"no\" keeps the group", settings.isFinishing());
        assertTrue(groups.rooms.get(club.getId()).members.containsKey(alice.id));
        click(settings.findViewById(R.id.frameLeaveGroup));
        // The positive answer sends the leave request; the screen finishes once the answer
        // arrives.
        confirm();
        assertTrue("left", StartApp.waitFor(settings::isFinishing, 10000));
        assertFalse(groups.rooms.get(club.getId()).members.containsKey(alice.id));
        // Leaving also deletes the app's stored group.
        assertNull(db().getGroupInfoById(club.getId()));
    }

    /** From the group's settings the creator's admin row: members may add members; the admin list shows the
     *  creator (by her name) under its admins and the others under its members; its add button makes two of them
     *  admins, who then show under the admins. */
    @Test
    public void adminsAndRoles() throws Exception {
        signIn(60);
        addFriends(bob, carol);
        GroupInfo staff = joinedRoom(alice, "Staff", bob, carol);
        ChatroomSettingActivity settings = Robolectric.buildActivity(ChatroomSettingActivity.class,
                new Intent().putExtra("PARAM_ROOM_DATA", "g" + staff.getId())).setup().get();
        // The admin row is visible for alice because she created this room.
        assertEquals("the creator's admin row", View.VISIBLE, settings.findViewById(R.id.frameAdminSettings).getVisibility());
        click(settings.findViewById(R.id.frameAdminSettings));
        GroupManagementActivity management = Robolectric.buildActivity(GroupManagementActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        click(management.findViewById(R.id.switchAddMembers));
        GroupsArea.Room room = groups.rooms.get(staff.getId());
        // The test treats bit value 4 of the server's adminLevel as the add-members permission and
        // waits until the switch sets it.
        assertTrue("members may add members", StartApp.waitFor(() -> (room.adminLevel & 4) != 0, 10000));
        // Waits until the app's stored adminLevel matches the server value exactly, not only that
        // bit.
        stored(staff.getId(), g -> g.getAdminLevel() == room.adminLevel);

        click(management.findViewById(R.id.adminSettingFrame));
        org.robolectric.android.controller.ActivityController<AdminSettingActivity> adminScreen = Robolectric.buildActivity(
                AdminSettingActivity.class, shadowOf(management).getNextStartedActivity()).setup();
        AdminSettingActivity admins = adminScreen.get();
        ExpandableListView members = admins.findViewById(R.id.listContact);
        // Section 1 of the admin list holds the admins and section 2 the plain members; at this
        // point only the creator is an admin.
        assertEquals("the creator, by her name, among the admins", List.of("Alice"), section(members, 1));
        assertEquals(List.of("Bob", "Carol"), section(members, 2));

        click(admins.findViewById(R.id.btnAddAdmin));
        AddGroupAdminActivity add = Robolectric.buildActivity(AddGroupAdminActivity.class,
                shadowOf(admins).getNextStartedActivity()).setup().get();
        ExpandableListView list = add.findViewById(R.id.listContact);
        int picked = 0;
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // picked increases once for each child in any section, so the assertion below checks
            // that exactly two candidates were offered and clicked.
            for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++, picked++) {
                click(list.getExpandableListAdapter().getChildView(g, c, false, null, list).findViewById(R.id.mainFrame));
            }
        }
        assertEquals(2, picked);
        click(add.findViewById(R.id.btnAdd));
        assertTrue("admins set", StartApp.waitFor(add::isFinishing, 10000));
        // Both picked members now hold the ADMIN position on the server, while the creator keeps
        // CREATOR.
        assertEquals(GroupsArea.ADMIN, room.members.get(bob.id).position);
        assertEquals(GroupsArea.ADMIN, room.members.get(carol.id).position);
        assertEquals(GroupsArea.CREATOR, room.members.get(alice.id).position);
        // Waits until the stored member-list JSON contains the text "position":9, showing that the
        // server's changed positions have been synced into the app.
        stored(staff.getId(), g -> g.getMemberList().contains("\"position\":9"));
        adminScreen.pause().resume();   // back on the admin list
        assertEquals("the new admins under the admins", List.of("Alice", "Bob", "Carol"), section(members, 1));
        assertEquals(List.of(), section(members, 2));
    }

    /** The names an expandable member list shows in one of its sections. */
    private static List<String> section(ExpandableListView list, int group) {
        // Each child row is built fresh through the adapter, so this reads what the adapter would
        // show and not only the rows on screen.
        List<String> names = new ArrayList<>();
        for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(group); c++) {
            View row = list.getExpandableListAdapter().getChildView(group, c, false, null, list);
            // Each name is taken from the row's textContact view; rows without that view would
            // cause a NullPointerException here.
            names.add(((android.widget.TextView) row.findViewById(R.id.textContact)).getText().toString());
        }
        return names;
    }

    /** From the group's settings, its name and photo screen: rename the group (an empty name is refused with
     *  the screen's own text) and give it a picked photo, which reaches the stand-in and whose key the app keeps. */
    @Test
    public void groupName() throws Exception {
        signIn(61);
        GroupInfo group = joinedRoom(alice, "Runners", bob);
        ChatroomSettingActivity settings = Robolectric.buildActivity(ChatroomSettingActivity.class,
                new Intent().putExtra("PARAM_ROOM_DATA", "g" + group.getId())).setup().get();
        click(settings.findViewById(R.id.frameGroupName));
        EditGroupNameAndPhotoActivity profile = Robolectric.buildActivity(EditGroupNameAndPhotoActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        click(profile.findViewById(R.id.frameGroupName));
        EditGroupNameActivity screen = Robolectric.buildActivity(EditGroupNameActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        EditText name = screen.findViewById(R.id.editNickname);
        // The screen opens with the current name filled in.
        assertEquals("Runners", name.getText().toString());
        // Spaces only count as an empty name: the save is refused with the screen's
        // info_enter_new_name toast and nothing is sent.
        name.setText("   ");
        click(screen.findViewById(R.id.btnSave));
        assertEquals(screen.getString(R.string.info_enter_new_name), toast());
        name.setText("Trail runners");
        click(screen.findViewById(R.id.btnSave));
        assertTrue("renamed", StartApp.waitFor(screen::isFinishing, 10000));
        // The new title is passed back in the result under PARAM_TITLE as well as being sent to
        // the server and saved in the database.
        assertEquals("Trail runners", shadowOf(screen).getResultIntent().getStringExtra("PARAM_TITLE"));
        assertEquals("Trail runners", groups.rooms.get(group.getId()).title);
        assertEquals("Trail runners", db().getGroupInfoById(group.getId()).getGroupName());

        click(profile.findViewById(R.id.imgThumb));
        // The photo dialog's "photos" entry starts one or more activities for a result.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.lyt_photos));
        Intent picker = null;
        // Drains every started-for-result intent and keeps the last one with request code 3, the
        // one the screen handles as the picture picker; the others are ignored.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult started;
             (started = shadowOf(profile).getNextStartedActivityForResult()) != null; ) {
            picker = started.requestCode == 3 ? started.intent : picker;
        }
        assertNotNull("the picture picker opens", picker);
        // ChatImageTest.image writes a small green image file to use as the picked photo.
        File picked = com.cymevia.securecomm.chat.ChatImageTest.image("group.png", android.graphics.Color.GREEN);
        // Returning the file's Uri as the picker's data makes the screen start cropping.
        shadowOf(profile).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent cropping = StartApp.started(profile, CropImageActivity.class);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        // Done on the crop screen uploads the photo; the crop screen finishes when the upload has
        // been answered.
        click(crop.findViewById(R.id.btnDone));
        GroupsArea.Room room = groups.rooms.get(group.getId());
        assertTrue("the photo is uploaded", StartApp.waitFor(crop::isFinishing, 15000));
        // The key is expected to begin with "chatroom_photo/", the group id and "/"; the assertion
        // message shows the key when it does not.
        assertTrue(room.photoKey, room.photoKey.startsWith("chatroom_photo/" + group.getId() + "/"));
        // server.files holds the uploaded bytes under that key.
        assertNotNull("the stand-in holds the photo", server.files.get(room.photoKey));
        assertEquals(room.photoKey, db().getGroupInfoById(group.getId()).getPhotoKey());
        // Handing the crop result back to the profile screen makes it write the group's thumbnail.
        shadowOf(profile).receiveResult(cropping, android.app.Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        assertFalse("the group's photo is on disk",
                PictureUtil.getGroupThumbPath(profile, String.valueOf(group.getId()), "l", alice.name).isEmpty());
    }

    /** Two members talk in a group room: Alice's texts reach Bob's stream, Bob's texts show in Alice's room. */
    @Test
    public void groupChat() throws Exception {
        signIn(54);
        GroupInfo group = joinedRoom(bob, "Climbers", alice);
        GroupChatRoomActivity room = GroupExtrasTest.openGroupRoom(group.getId());
        // Group messages go to this per-room topic, and the checks on bob's stream filter by it.
        String topic = "chatroom/" + group.getId() + "/MessageBox";
        for (String text : new String[]{"Hi Bob", "Saturday at nine?"}) {
            ((EditText) room.findViewById(R.id.inputMessageEdt)).setText(text);
            // The send button acts on touch events, so press is used here instead of click.
            press(room.findViewById(R.id.btnSend));
        }
        MessagesArea messages = server.area(MessagesArea.class);
        // Exactly two messages from alice on this topic: one for each text sent above.
        assertTrue("both reached Bob", StartApp.waitFor(() -> messages.stream(bob.id).stream()
                .filter(m -> m.topic.equals(topic) && m.sender.equals(alice.name)).count() == 2, 15000));

        // bobSays posts a message into the room as bob; the last argument is 0 in both calls.
        BurnAndAutoDeleteTest.bobSays(bob, group.getId(), "Yes, nine works", 0);
        BurnAndAutoDeleteTest.bobSays(bob, group.getId(), "Bring the rope", 0);
        // shows idles the looper for 100 ms on each poll, so incoming messages are processed while
        // waiting.
        assertTrue("Bob's texts stored", StartApp.waitFor(() -> shows(room, "Bring the rope") && shows(room, "Yes, nine works"), 15000));
        // isShown is false when the menu button or any of its ancestors is not visible.
        assertFalse("a group room shows no \"Menu\" button", room.findViewById(R.id.botMenuBtn).isShown());
    }

    /** A finger's press and release on the view (the send button acts on the touch, not on a click). */
    private static void press(View view) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // obtain takes downTime 0, eventTime 0, the action, x and y of 1 and metaState 0;
            // recycle returns the event to Android's pool after dispatch.
            MotionEvent event = MotionEvent.obtain(0, 0, action, 1, 1, 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private static boolean shows(GroupChatRoomActivity room, String text) {
        // Runs main-looper tasks due in the next 100 ms, so messages received in the background
        // reach the list before it is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ListView list = room.findViewById(R.id.listMessage);
        // A null adapter means the list is not set up yet, and the loop then returns false.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            StringBuilder shown = new StringBuilder();
            // StartApp.printScreen collects the texts of a freshly built row into shown, so the
            // match covers any text view in the row.
            StartApp.printScreen("", list.getAdapter().getView(i, null, list), shown);
            if (shown.toString().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** A group's settings: mute for two hours, favourite, read receipts off; a stranger can't be a favourite. */
    @Test
    public void roomSettings() throws Exception {
        signIn(46);
        GroupInfo group = joinedRoom(bob, "Neighbours", alice, carol);
        ChatroomSettingActivity settings = Robolectric.buildActivity(ChatroomSettingActivity.class,
                new Intent().putExtra("PARAM_ROOM_DATA", "g" + group.getId())).setup().get();
        click(settings.findViewById(R.id.muteImgBtn));
        // The mute dialog's two-hour choice.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.lyt2Hours));
        click(settings.findViewById(R.id.switchFavorite));
        // This toggles the read-receipt switch from its initial state; the check below compares
        // with the state after the click, not with a fixed value.
        click(settings.findViewById(R.id.sendHaveReadNotifySwitch));
        GroupInfo saved = db().getGroupInfoById(group.getId());
        // Two hours are 7,200,000 ms; requiring more than 7,000,000 ms past now leaves 200,000 ms,
        // about 3.3 minutes, for time spent between the click and this check.
        assertTrue("muted for about two hours", saved.getKeepMuteMillisecond() > System.currentTimeMillis() + 7000000L);
        assertTrue(saved.getFavorite());
        // noRead is true exactly when the read-receipt switch is off.
        assertEquals(!((android.widget.CompoundButton) settings.findViewById(R.id.sendHaveReadNotifySwitch)).isChecked(),
                saved.noRead());

        // carol is stored again with the final flag false, where addFriends passes true; this test
        // treats that contact as a stranger.
        db().addContact(carol.name, "Carol", "", carol.id, false, false);
        ChatroomSettingActivity stranger = Robolectric.buildActivity(ChatroomSettingActivity.class,
                new Intent().putExtra("PARAM_ROOM_DATA", "c" + carol.name)).setup().get();
        click(stranger.findViewById(R.id.switchFavorite));
        // Favouriting a non-friend shows a dialog whose message is add_friend_first_favorite, and
        // the contact's favourite flag stays false.
        assertEquals(stranger.getString(R.string.add_friend_first_favorite), shownMessage());
        click(ShadowDialog.getLatestDialog().findViewById(android.R.id.button2));
        assertFalse(db().getContactByAccountName(carol.name).getFavorite());
    }

    private static String shownMessage() {
        // Reads the message text of the latest dialog; a dialog without android.R.id.message would
        // cause a NullPointerException here.
        android.widget.TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** A new room's invite link is there to copy at once; the admin makes a new one and copies it; a link to
     *  Bob's new room, scanned on the main screen, lets Alice join; an unreadable scan is refused with the app's own
     *  dialog. */
    @Test
    public void inviteByLinkAndQrCode() throws Exception {
        signIn(58);
        GroupInfo hikers = joinedRoom(alice, "Hikers", bob);
        InviteByLinkActivity link = Robolectric.buildActivity(InviteByLinkActivity.class,
                new Intent().putExtra("PARAM_GROUP_INFO", hikers)).setup().get();
        GroupsArea.Room room = groups.rooms.get(hikers.getId());
        // Copying on a fresh room must give a token, equal to the one the server holds for the
        // room.
        String made = copiedLink(link);
        assertTrue("the new room's link names it: " + made, !made.isEmpty() && made.equals(room.qrcodeToken));

        click(link.findViewById(R.id.frameUpdateInviteCode));
        // Asking for a new code needs the confirmation dialog; confirm accepts it.
        confirm();
        // Waits until the server's token differs from the first one and the app has stored the
        // same new token.
        assertTrue("new token", StartApp.waitFor(() -> !room.qrcodeToken.equals(made)
                && room.qrcodeToken.equals(db().getGroupInfoById(hikers.getId()).getQRCodeToken()), 10000));
        // A second copy must give the new token.
        assertEquals(room.qrcodeToken, copiedLink(link));

        // bob's room does not include alice, so the scanned link is the only way she joins it.
        GroupsArea.Room runners = groups.open(bob, "Runners", carol);
        MainActivity main = MainActivity.getInstance();
        // A text that is not one of the app's codes is answered with the invalid_contact dialog.
        scan(main, "not a code of this app");
        assertEquals(main.getString(R.string.invalid_contact), shownMessage());
        // The scan text is built with QRCodeUtil as the app builds a group invite: the room's
        // token with two empty strings, wrapped by getFinalContent.
        scan(main, QRCodeUtil.getFinalContent(QRCodeUtil.getGroupInviteContent(runners.qrcodeToken, "", "")));
        assertTrue("invitation shown", StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btnAddFriend) != null, 10000));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnAddFriend));
        // Joining must add alice to the server's room and store the group in the app, with
        // relation 1 on the server.
        assertTrue("joined by link", StartApp.waitFor(() -> runners.members.containsKey(alice.id)
                && db().getGroupInfoById(runners.id) != null, 10000));
        assertEquals(1, runners.members.get(alice.id).relation);
    }

    /** "Copy link" on the invite-by-link screen: the token of the link it copied ("" when it names none). */
    private static String copiedLink(InviteByLinkActivity link) {
        // The copy button puts the link on the system clipboard; its first item's text is then
        // parsed.
        click(link.findViewById(R.id.frameCopyLink));
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                link.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
        String token = QRCodeUtil.getQRCodeToken(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // getQRCodeToken gives null when the text holds no token, and that is turned into an empty
        // string so callers can compare text.
        return token == null ? "" : token;
    }

    /** The texts a view shows. */
    private static String text(View view) {
        StringBuilder shown = new StringBuilder();
        StartApp.printScreen("", view, shown);
        return shown.toString();
    }

    /** The texts of the dialog showing last ("" when none shows). */
    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty string when no dialog was ever shown or the latest one has been dismissed;
        // otherwise every text in its window.
        return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
    }

    /** The QR scanner returns this text to the main screen, as the scanner activity does. */
    private static void scan(MainActivity main, String text) {
        // goQRCodeScanner starts the scanner activity, and getNextStartedActivity returns that
        // intent so the result can be matched to the request.
        main.goQRCodeScanner();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The result carries SCAN_RESULT and SCAN_RESULT_FORMAT extras, the way the scanner hands
        // a decoded QR code back.
        shadowOf(main).receiveResult(started, android.app.Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // Idling the main looper runs the work the result posts, such as showing a dialog.
        ShadowLooper.idleMainLooper();
    }

    /** Room events the server announces (members invited) show in the open group room as announcements. */
    @Test
    public void groupAnnouncements() throws Exception {
        signIn(62);
        GroupInfo group = joinedRoom(bob, "Choir", alice);
        GroupChatRoomActivity room = GroupExtrasTest.openGroupRoom(group.getId());
        // A user who exists only on the server, with no contact in alice's database.
        Users.User dan = server.users.create("2025550198");
        dan.nickname = "Dan";
        // bob invites carol and dan into the room alice has open; the server announces it to the
        // room.
        groups.invite(groups.rooms.get(group.getId()), bob, carol, dan);
        // The expected text is the group_announce_11 string filled with the inviter's nickname and
        // the comma-joined names of those invited.
        String invited = room.getString(R.string.group_announce_11, "Bob", "Carol, Dan");
        assertTrue("announced: " + invited, StartApp.waitFor(() -> shows(room, invited), 15000));
        groups.invite(groups.rooms.get(group.getId()), bob, carol);
        // The second invite names carol only, who is already a member, and the room's announcement
        // count must stay 2.
        assertEquals("an invitation of a member already in adds nothing", 2, groups.rooms.get(group.getId()).announcements.size());
    }

    /** Report a group from its settings, and a contact picked on the help screen's report picker (its button
     *  off until one is picked); a room closed meanwhile is refused. */
    @Test
    public void reportAbuse() throws Exception {
        signIn(67);
        addFriends(bob);
        GroupInfo spam = joinedRoom(bob, "Free prizes", alice);
        // report returns true only when the app shows its "report sent" dialog; frameIllegalType3
        // picks the report kind.
        assertEquals(Boolean.TRUE, report("g" + spam.getId(), R.id.frameIllegalType3));

        com.cymevia.securecomm.ui2.view.HelpAndFeedbackActivity help = Robolectric.buildActivity(
                com.cymevia.securecomm.ui2.view.HelpAndFeedbackActivity.class).setup().get();
        click(help.findViewById(R.id.frameIllegalReport));
        // The help screen's report entry first opens a contact picker for a result.
        Intent picking = StartApp.started(help, PickContactActivity.class);
        PickContactActivity picker = Robolectric.buildActivity(PickContactActivity.class, picking).setup().get();
        assertFalse("nothing picked: the report button is off", picker.findViewById(R.id.btnDone).isEnabled());
        RecyclerView rows = picker.findViewById(R.id.recyclerView);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            View row = GroupExtrasTest.row(rows, i);
            // Rows without an itemFrame are skipped; only the row whose texts include "Bob" is
            // picked.
            if (row.findViewById(R.id.itemFrame) != null && text(row).contains("Bob")) {
                click(row.findViewById(R.id.itemFrame));
            }
        }
        click(picker.findViewById(R.id.btnDone));
        // The picker's result is given back to the help screen, which then starts
        // IllegalReportActivity for the picked contact.
        shadowOf(help).receiveResult(picking, android.app.Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(Boolean.TRUE, send(StartApp.started(help, IllegalReportActivity.class), R.id.frameIllegalType5));
        // The server records each report as reporter id / a flag / target id / a number; the test
        // expects flag 1 with frameIllegalType3 giving 2 for the group, and flag 0 with
        // frameIllegalType5 giving 4 for the contact.
        assertTrue(groups.reports.containsAll(List.of(alice.id + "/1/" + spam.getId() + "/2", alice.id + "/0/" + bob.id + "/4")));
        // The room is deleted from the server directly, so the next report names a room the server
        // no longer has.
        groups.rooms.remove(spam.getId());
        assertEquals(Boolean.FALSE, report("g" + spam.getId(), R.id.frameIllegalType1));
        // The refused report adds nothing to the server's list, which keeps its two entries.
        assertEquals(2, groups.reports.size());
    }

    /** Settings → report → pick the kind → send: true when the app says it was sent, false on its error toast. */
    private Boolean report(String room, int kind) throws Exception {
        ChatroomSettingActivity settings = Robolectric.buildActivity(ChatroomSettingActivity.class,
                new Intent().putExtra("PARAM_ROOM_DATA", room)).setup().get();
        click(settings.findViewById(R.id.frameReport));
        // The report screen is started with the intent the settings screen used, so it carries the
        // room the report is about.
        return send(shadowOf(settings).getNextStartedActivity(), kind);
    }

    /** The report screen so started: pick the kind, send; as report. */
    private Boolean send(Intent started, int kind) throws Exception {
        IllegalReportActivity screen = Robolectric.buildActivity(IllegalReportActivity.class, started).setup().get();
        // The bottom send button must be hidden; sending happens through the toolbar's send_action
        // item.
        assertFalse("no bottom Send that does nothing (the toolbar sends)", screen.findViewById(R.id.btnSend).isShown());
        click(screen.findViewById(kind));
        // Clearing toasts first means a toast seen below can only come from this send.
        ShadowToast.reset();
        // The dialog shown before sending is remembered so an older dialog with the same message
        // is not mistaken for a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(screen).clickMenuItem(R.id.send_action));
        // Success is a new dialog whose message is illegal_report_send_message, awaited for up to
        // 8 s.
        if (StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != before
                && screen.getString(R.string.illegal_report_send_message).equals(shownMessage()), 8000)) {
            return true;
        }
        // Three outcomes: false when an error toast appeared, null when neither a dialog nor a
        // toast appeared, so assertEquals on TRUE or FALSE fails in that case.
        return ShadowToast.getLatestToast() != null ? Boolean.FALSE : null;
    }

    /** Two auto-replies made on the status page's "create new" screen, one edited; without a title the
     *  screen's done stays off. */
    @Test
    public void autoReply() throws Exception {
        signIn(48);
        for (String[] reply : new String[][]{{"Busy", "In a meeting"}, {"Driving", "Call you later"}}) {
            EditAutoReplyActivity edit = Robolectric.buildActivity(EditAutoReplyActivity.class).setup().get();
            ((EditText) edit.findViewById(R.id.inputMessageEdt)).setText(reply[1]);
            // With a message but no title the toolbar's done item is disabled.
            assertFalse("no title: done stays off", ((androidx.appcompat.widget.Toolbar) edit.findViewById(R.id.toolbar)).getMenu().findItem(R.id.done_action).isEnabled());
            ((EditText) edit.findViewById(R.id.editTitle)).setText(reply[0]);
            assertTrue(shadowOf(edit).clickMenuItem(R.id.done_action));
            // Each save finishes the screen once the server has answered.
            assertTrue("saved " + reply[0], StartApp.waitFor(edit::isFinishing, 10000));
        }
        @SuppressWarnings("unchecked")
        List<org.json.JSONObject> replies = (List<org.json.JSONObject>) alice.data.get("autoReply");
        assertEquals(2, replies.size());
        assertTrue(PreferenceUtil.getInstance().getAutoReplyData(alice.name).contains("Call you later"));

        // Position 1 opens the second reply saved above, "Driving", for editing, with its enabled
        // flag passed as true.
        EditAutoReplyActivity edit = Robolectric.buildActivity(EditAutoReplyActivity.class, new Intent()
                .putExtra("PARAM_EDIT_POSITION", 1).putExtra("PARAM_IS_ENABLE", true)).setup().get();
        assertEquals("Driving", ((EditText) edit.findViewById(R.id.editTitle)).getText().toString());
        ((EditText) edit.findViewById(R.id.inputMessageEdt)).setText("Driving, back at six");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.done_action));
        assertTrue(StartApp.waitFor(edit::isFinishing, 10000));
        // replies is the list read before the edit, so this check holds only if the server updates
        // that same list in place.
        assertEquals("Driving, back at six", replies.get(1).getString("message"));
        assertTrue(replies.get(1).getBoolean("isEnable"));
        // The local copy of the replies in PreferenceUtil must carry the edited text too.
        assertTrue(PreferenceUtil.getInstance().getAutoReplyData(alice.name).contains("back at six"));
    }

    /** Do-not-disturb for a group from its settings' row: its switch allows notifications (on while the group is
     *  not muted); off mutes the group; the nightly schedule. */
    @Test
    public void doNotDisturb() throws Exception {
        signIn(47);
        GroupInfo group = joinedRoom(bob, "Night owls", alice);
        ChatroomSettingActivity settings = Robolectric.buildActivity(ChatroomSettingActivity.class,
                new Intent().putExtra("PARAM_ROOM_DATA", "g" + group.getId())).setup().get();
        click(settings.findViewById(R.id.noDisturbFrame));
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertNotNull("the do-not-disturb row opens its screen", started);
        NoDisturbSettingActivity room = Robolectric.buildActivity(NoDisturbSettingActivity.class, started).setup().get();
        // switchDoNotDisturb is labelled item_allow_notifications, so checked means notifications
        // are allowed.
        android.widget.CompoundButton notifications = room.findViewById(R.id.switchDoNotDisturb);
        assertEquals("the switch's word", room.getString(R.string.item_allow_notifications), notifications.getText().toString());
        assertTrue("not muted: on", notifications.isChecked());
        click(notifications);
        // Turning the switch off mutes the group in the app's database.
        assertFalse(notifications.isChecked());
        assertTrue("group muted", db().getGroupInfoById(group.getId()).isMute());
        click(room.findViewById(R.id.switchSchedule));
        // The schedule is looked up by the target "chatroom#" plus the group id and type 2; its
        // frame becomes visible once turned on.
        assertNotNull("nightly schedule stored", db().getScheduleByTargetAndType("chatroom#" + group.getId(), 2));
        assertEquals(View.VISIBLE, room.findViewById(R.id.frameScheduled).getVisibility());
    }

    /** A group's auto-reply screen left by the toolbar's Up hands the group back: its do-not-disturb screen still
     *  shows the group's setting, not the account-wide one. */
    @Test
    public void autoReplyUpKeepsTheRoom() throws Exception {
        signIn(48);
        GroupInfo group = joinedRoom(bob, "Quiet hours", alice);
        ChatroomSettingActivity settings = Robolectric.buildActivity(ChatroomSettingActivity.class,
                new Intent().putExtra("PARAM_ROOM_DATA", "g" + group.getId())).setup().get();
        click(settings.findViewById(R.id.noDisturbFrame));
        NoDisturbSettingActivity room = Robolectric.buildActivity(NoDisturbSettingActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        android.widget.CompoundButton notifications = room.findViewById(R.id.switchDoNotDisturb);
        // Muting first makes the group's state differ from the account-wide default, so the check
        // at the end can tell which one the screen shows.
        click(notifications);
        assertTrue("group muted", db().getGroupInfoById(group.getId()).isMute());
        // KanbanTest.tap taps the auto-reply row in the room's screen.
        KanbanTest.tap(room, room.findViewById(R.id.frameAutoReply));
        Intent started = StartApp.started(room, AutoReplyActivity.class);
        AutoReplyActivity reply = Robolectric.buildActivity(AutoReplyActivity.class, started).setup().get();
        // android.R.id.home is the toolbar's Up item; choosing it must finish the auto-reply
        // screen.
        assertTrue(shadowOf(reply).clickMenuItem(android.R.id.home));
        assertTrue(reply.isFinishing());
        // The auto-reply screen's result code and intent are handed back, as the system would on
        // return.
        shadowOf(room).receiveResult(started, shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
        // Still unchecked, so the screen kept showing the muted group's setting.
        assertFalse("still the group's switch (muted), not the account's", notifications.isChecked());
    }

    /** A text broadcast to a tag of two friends reaches each one's message box; a blank text is not sent; the
     *  chat tab's row of the tag opens its broadcast room, and Alice's copies sit in her rooms with the two. */
    @Test
    public void broadcastToTag() throws Exception {
        signIn(63);
        addFriends(bob, carol);
        ArrayList<Object> friends = new ArrayList<>();
        friends.add(db().getContactByAccountName(bob.name));
        friends.add(db().getContactByAccountName(carol.name));
        // The tag with id 77 holds bob and carol in the app's database.
        db().createTagMember(77L, "Climbing", friends, 1);
        ContactsArea.Tag climbing = new ContactsArea.Tag("Climbing");   // kept by the server too (the main screen syncs tags)
        climbing.members.put(bob.id, 1);
        climbing.members.put(carol.id, 1);
        // The same tag with the same members is put on the server's contacts area for alice, so
        // tag syncs on the main screen keep it.
        server.area(ContactsArea.class).tags(alice).put(77L, climbing);
        TagBean tag = db().getTagBeanWithMembers(77L);
        Intent intent = new Intent().putExtra("PARAM_TAG_BEAN", tag).putExtra("PARAM_TAG_NAME", tag.getTagName())
                .putExtra("PARAM_TAG_ID", tag.getTagId());
        BroadcastRoomActivity room = Robolectric.buildActivity(BroadcastRoomActivity.class, intent).setup().get();
        EditText text = room.findViewById(R.id.editMessage);
        text.setText("   ");
        // The blank text is sent first; the count below proves it produced no message.
        click(room.findViewById(R.id.btnSend));
        text.setText("Gym closed today");
        click(room.findViewById(R.id.btnSend));
        MessagesArea messages = server.area(MessagesArea.class);
        for (Users.User friend : new Users.User[]{bob, carol}) {
            // Each friend's copy goes to that friend's own topic "user/" plus account name plus
            // "/MessageBox", sent by alice.
            assertTrue("to " + friend.nickname, StartApp.waitFor(() -> messages.stream(friend.id).stream()
                    .anyMatch(m -> m.topic.equals("user/" + friend.name + "/MessageBox") && m.sender.equals(alice.name)), 10000));
        }
        // Exactly one message from alice on bob's stream: the real text, and nothing for the blank
        // one.
        assertEquals("the blank text went nowhere", 1, messages.stream(bob.id).stream()
                .filter(m -> m.sender.equals(alice.name)).count());
        assertTrue(StartApp.waitFor(() -> db().getBroadcastMessageList(77L).size() == 1, 5000));
        // The sent time saved with the broadcast entry is formatted as HH:mm in the default
        // locale, as the row is expected to show it.
        long sent = db().getBroadcastMessageList(77L).get(0).getSendTime();
        String time = new java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault()).format(sent);
        String[] shown = new String[1];
        boolean today = StartApp.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            ListView list = room.findViewById(R.id.listMessage);
            StringBuilder row = new StringBuilder();
            // The row is read only when the list holds exactly the one message; otherwise shown
            // stays empty and the poll retries.
            if (list.getAdapter() != null && list.getAdapter().getCount() == 1) {
                StartApp.printScreen("", list.getAdapter().getView(0, null, list), row);
            }
            shown[0] = row.toString();
            // The row must show the text_today label and the send time, such as "Today" and
            // "14:05".
            return shown[0].contains(room.getString(R.string.text_today)) && shown[0].contains(time);
        }, 5000);
        assertTrue("shown as sent today at " + time + ": " + shown[0], today);

        // the chat tab lists the broadcast room; its row opens it again
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView chats = ChatListTest.chatTab(main);
        assertTrue("the broadcast row", StartApp.waitFor(() -> ChatListTest.names(chats).contains("Climbing"), 10000));
        // Alice's copy of each entry lands in her room with that friend, as a one-to-one send's copy does
        assertTrue("rows of Bob and Carol: " + ChatListTest.names(chats), StartApp.waitFor(() ->
                ChatListTest.names(chats).containsAll(List.of("Bob", "Carol")), 10000));
        // An empty name in the list would be a chat row with no title.
        assertFalse("no row without a name: " + ChatListTest.names(chats), ChatListTest.names(chats).contains(""));
        for (Users.User friend : new Users.User[]{bob, carol}) {
            // Reads messages of the room with each friend older than Long.MAX_VALUE, which covers
            // any server time, and looks for alice's copy of the broadcast text.
            assertTrue(db().getOlderMessagesByServerTime(db().getChatRoomIdByAccountName(friend.name), Long.MAX_VALUE, 0, 5)
                    .stream().anyMatch(m -> m.getOwner().equals(alice.name) && m.getMsg().contains("Gym closed today")));
        }
        // Opening the tag's row in the chat tab makes the main screen start BroadcastRoomActivity,
        // whose intent is captured through StartApp.started.
        ChatListTest.open(chats, "Climbing");
        BroadcastRoomActivity again = Robolectric.buildActivity(BroadcastRoomActivity.class,
                StartApp.started(main, BroadcastRoomActivity.class)).setup().get();
        assertEquals(77L, again.getIntent().getLongExtra("PARAM_TAG_ID", 0));
        ListView listed = again.findViewById(R.id.listMessage);
        assertTrue("with its message", StartApp.waitFor(() -> listed.getAdapter() != null && listed.getAdapter().getCount() == 1, 5000));
    }

    /** Alice's broadcast room of a tag that holds one sent message of hers, of this type and content. */
    private BroadcastRoomActivity broadcastRoom(long tag, int type, JSONObject content) throws Exception {
        long now = System.currentTimeMillis();
        // One message of alice's is saved straight into the broadcast table for the tag with the
        // given type and JSON content, sent now.
        db().saveBroadcastMessage(tag, type, -1L, alice.name, "", content.toString(), 1, 0L, "", now, true, 2, now, -1L, "", 0L);
        // The room is opened with a TagBean named "Choir" for the same tag id, so its list shows
        // that saved message.
        return Robolectric.buildActivity(BroadcastRoomActivity.class, new Intent()
                .putExtra("PARAM_TAG_BEAN", new TagBean(tag, "Choir", 0, 1, 0)).putExtra("PARAM_TAG_ID", tag)).setup().get();
    }

    /** Taps the play button of the room's one voice message. */
    private static void play(BroadcastRoomActivity room) throws Exception {
        ListView list = room.findViewById(R.id.listMessage);
        // Waits for the single saved message before building its row.
        assertTrue(StartApp.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        // rightAudioStatus is the play control on alice's own voice message.
        click(list.getAdapter().getView(0, null, list).findViewById(R.id.rightAudioStatus));
    }

    /** Alice plays her own sent voice message in a broadcast room to its end: it is still shown as sent. */
    @Test
    public void broadcastVoicePlayed() throws Exception {
        signIn(63);
        File clip = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.m4a");
        // Three bytes are enough: the media player is a Robolectric shadow that reads nothing from
        // the file.
        java.nio.file.Files.write(clip.toPath(), new byte[]{1, 2, 3});
        // Registers the clip's path with ShadowMediaPlayer as media of 300 ms with no preparation
        // delay, so playing it finishes quickly.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(clip.getPath())),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        BroadcastRoomActivity room = broadcastRoom(78L, 3, new JSONObject().put("voice_path", clip.getPath()).put("voice_duration", 300));
        play(room);
        int screenOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // The room keeps the screen on while a clip plays, so the flag being set shows playback
        // started.
        assertTrue("it plays", StartApp.waitFor(() -> (room.getWindow().getAttributes().flags & screenOn) != 0, 5000));
        // The flag is cleared when playback ends; idling the looper 100 ms per poll lets the 300
        // ms clip run out.
        assertTrue("to its end", StartApp.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return (room.getWindow().getAttributes().flags & screenOn) == 0;
        }, 5000));
        // Status 2 was saved with the message, and playing must not change it.
        assertEquals("still shown as sent", 2, db().getBroadcastMessageList(78L).get(0).getStatus());
    }

    /** A broadcast voice message whose clip is gone from the phone is fetched again when played, and the room's
     *  message keeps where the clip now lies. */
    @Test
    public void broadcastVoiceFetchedAgain() throws Exception {
        signIn(63);
        // The server holds bytes under "voice-79" so that refetching the missing clip can succeed.
        server.files.put("voice-79", new byte[]{1, 2, 3});
        play(broadcastRoom(79L, 3, new JSONObject().put("voice_path", "/gone.m4a").put("voice_key", "voice-79@1")));
        // The local path "/gone.m4a" does not exist; once the message's JSON no longer names it,
        // the refetched clip's path has been stored.
        assertTrue(StartApp.waitFor(() -> !db().getBroadcastMessageList(79L).get(0).getMsg().contains("/gone.m4a"), 10000));
    }

    /** A GIF in a broadcast room is looked up on Giphy and its address kept with the room's message. */
    @Test
    public void broadcastGifLookedUp() throws Exception {
        signIn(63);
        // The GIF is stored in the server's Giphy area with the id "gif-80" and the title "wave".
        server.area(GiphyArea.class).store("gif-80", "wave", "GIF89a\n\0\n\0".getBytes());
        broadcastRoom(80L, 7, new JSONObject().put("gif_key", "gif-80"));
        // The message holds only gif_key at first; the room's lookup adds a gif_url to its JSON.
        assertTrue(StartApp.waitFor(() -> db().getBroadcastMessageList(80L).get(0).getMsg().contains("gif_url"), 10000));
    }

    /** Two texts scheduled in a group room (the schedule picker's default, ten minutes ahead) wait on the
     *  stand-in and in the room's schedule list; none reaches Bob before its time. */
    @Test
    public void scheduledMessages() throws Exception {
        signIn(49);
        GroupInfo group = joinedRoom(bob, "Early birds", alice);
        GroupChatRoomActivity room = GroupExtrasTest.openGroupRoom(group.getId());
        // Tasks already on the server from earlier tests are counted so only the two new ones are
        // checked.
        int before = groups.tasks.size();
        for (String text : new String[]{"Wake up!", "Coffee at seven"}) {
            click(room.findViewById(R.id.inputBtnSchedule));
            // The schedule button opens the picker dialog, and confirm accepts its default time.
            confirm();
            ((EditText) room.findViewById(R.id.inputMessageEdt)).setText(text);
            press(room.findViewById(R.id.btnSend));
        }
        assertTrue("two tasks", StartApp.waitFor(() -> groups.tasks.size() == before + 2, 10000));
        // The default is ten minutes ahead; a delay of at least 8 minutes left leaves two minutes
        // for the test to run.
        assertTrue(groups.tasks.values().stream().allMatch(t -> t.getDelay(TimeUnit.MINUTES) >= 8));
        assertTrue("stored in the room's schedule", StartApp.waitFor(() ->
                db().getScheduleGroupMessagesList(group.getId(), 0).size() == 2, 5000));
        // No message on the room's topic has reached bob's stream yet.
        assertEquals("not sent before its time", 0, server.area(MessagesArea.class).stream(bob.id).stream()
                .filter(m -> m.topic.equals("chatroom/" + group.getId() + "/MessageBox")).count());
    }

    /** Settings tab → chat appearance at a phone's size: a finger on bubble colour 3 picks it (kept once the
     *  server took it); the twenty colours show as different colours in rows of squares, the chosen one marked, and the preview takes
     *  it; coloured bubbles off, the wallpaper row (the profile photo picked on its screen as the default wallpaper),
     *  and a larger font. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void appearance() throws Exception {
        signIn(51);
        SettingFragment.clearInstance();   // a settings tab of an earlier test's main screen is not this one's
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_setting);
        ShadowLooper.idleMainLooper();
        // LanguageTest.assertReachable checks the row can actually be reached on this phone-sized
        // screen before it is tapped.
        LanguageTest.assertReachable(main.findViewById(R.id.appearanceFrame));
        KanbanTest.tap(main, main.findViewById(R.id.appearanceFrame));
        AppearanceSettingActivity appearance = Robolectric.buildActivity(AppearanceSettingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View chosen = appearance.findViewById(R.id.chatBubbleBtn3);
        LanguageTest.assertReachable(chosen);
        KanbanTest.tap(appearance, chosen);
        // The bubble colour is kept locally only after the server accepted it, so this waits for
        // the stored value 3.
        assertTrue("bubble colour 3", StartApp.waitFor(() -> PreferenceUtil.getInstance().getBubbleColor(alice.name) == 3, 10000));
        ShadowLooper.idleMainLooper();
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // The twenty buttons are looked up by the resource names chatBubbleBtn0 to
            // chatBubbleBtn19.
            View button = appearance.findViewById(appearance.getResources()
                    .getIdentifier("chatBubbleBtn" + i, "id", appearance.getPackageName()));
            // Native graphics mode draws real pixels, so each button's centre pixel is its colour.
            colours.add(drawn(button).getPixel(button.getWidth() / 2, button.getHeight() / 2));
        }
        // Twenty distinct pixel values prove that no two buttons show the same colour.
        assertEquals("twenty different bubble colours: " + colours, 20, colours.stream().distinct().count());
        KanbanTest.assertColoursInRows(appearance);
        Bitmap marked = drawn(chosen);
        chosen.setSelected(false);
        // The chosen button is drawn while selected and again while not; differing bitmaps show
        // the selection draws a mark.
        assertFalse("the chosen colour is marked", marked.sameAs(drawn(chosen)));
        chosen.setSelected(true);
        View preview = appearance.findViewById(R.id.chatBubbleBg);
        // The preview is sampled at three quarters of its width, halfway down, where the bubble is
        // expected, and must match colour 3's pixel.
        assertEquals("the preview shows colour 3", (int) colours.get(3), drawn(preview).getPixel(preview.getWidth() * 3 / 4, preview.getHeight() / 2));
        // The colour change was sent as a PUT to alice's profile path on the server.
        assertTrue(server.received.stream().anyMatch(r -> r.startsWith("PUT ") && r.contains("/letstalk/user/" + alice.id + "/profile")));
        boolean coloured = PreferenceUtil.getInstance().getEnableDisplayBubbleColor(alice.name);
        click(appearance.findViewById(R.id.chatBubblesSwitch));
        // The bubbles switch flips the stored setting, whatever it was before.
        assertEquals(!coloured, PreferenceUtil.getInstance().getEnableDisplayBubbleColor(alice.name));

        // The click goes to the thumbnail's parent, the row that carries the click listener.
        click((View) appearance.findViewById(R.id.chatWallpaperThumb).getParent());
        ChatWallpaperActivity wallpaper = Robolectric.buildActivity(ChatWallpaperActivity.class,
                shadowOf(appearance).getNextStartedActivity()).setup().get();
        click(wallpaper.findViewById(R.id.targetPhotoLayout));
        assertTrue(wallpaper.isFinishing());
        // Picking the profile photo stores "avatar_wallpaper" as the default chat background file
        // name and finishes the wallpaper screen.
        assertEquals("avatar_wallpaper", PreferenceUtil.getInstance().getDefaultChatBackgroundImageFileName(alice.name));

        FontSettingActivity font = Robolectric.buildActivity(FontSettingActivity.class).setup().get();
        RecyclerView sizes = font.findViewById(R.id.listFontSize);
        // The last row is the largest size offered.
        int last = sizes.getAdapter().getItemCount() - 1;
        click(GroupExtrasTest.row(sizes, last).findViewById(R.id.itemFrame));
        assertTrue(shadowOf(font).clickMenuItem(R.id.done_action));
        ShadowLooper.idleMainLooper();
        // After done, the stored font size equals the size the adapter holds as chosen.
        assertEquals(((com.cymevia.securecomm.ui2.view.adapter.FontSizeAdapter) sizes.getAdapter()).getCurrentSize(),
                PreferenceUtil.getInstance().getFontSize());
    }

    private static Bitmap drawn(View view) {
        // The bitmap has the view's laid-out size; Bitmap.createBitmap throws when a dimension is
        // 0, so the view must have been laid out.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        return picture;
    }

    /** The official accounts page lists the businesses' bots; tapping one shows its card, whose add-friend
     *  makes it a friend with its chat key; tapped again it opens the bot's room with the bot's menu (one button per
     *  action), whose postback entry goes to the bot; the invite-bot screen, from the invite sheet of a group's
     *  settings (which offers it only while the group has no bot), adds it to the group, whose member list then shows
     *  it under the official accounts; a bot without a menu shows no menu buttons. */
    @Test
    public void botsAndOfficialAccounts() throws Exception {
        signIn(64);
        // business maps each bot's account name to its business name, and menus holds the bot's
        // menu actions: one postback and one uri.
        groups.business.put("@shopbot", "Corner shop");
        groups.business.put("@weatherbot", "Weather");
        groups.menus.put("@shopbot", new JSONArray()
                .put(new JSONObject().put("type", "postback").put("label", "Opening hours").put("data", "hours"))
                .put(new JSONObject().put("type", "uri").put("label", "Our site").put("uri", "https://shop.example/")));
        OfficialAccountActivity official = Robolectric.buildActivity(OfficialAccountActivity.class).setup().get();
        // The official accounts screen's list has no id used here, so the first RecyclerView in
        // its window is taken.
        RecyclerView list = firstList(official.getWindow().getDecorView());
        assertTrue("both bots listed", StartApp.waitFor(() -> list.getAdapter().getItemCount() == 2, 10000));
        // Tapping one: the main screen looks the bot up and shows its card.
        int shop = text(GroupExtrasTest.row(list, 0)).contains("Corner shop") ? 0 : 1;
        click(GroupExtrasTest.row(list, shop).findViewById(R.id.officialItemLayout));
        assertTrue("the bot's card: " + dialogText(), StartApp.waitFor(() -> dialogText().contains("Corner shop"), 10000));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnAddFriend));
        Contact[] bot = new Contact[1];
        // Befriending is complete when the contact is a friend, has a bot account id above 0 and
        // has a stored chat key of type 1.
        boolean befriended = StartApp.waitFor(() -> (bot[0] = db().getContactByAccountName("@shopbot")) != null && bot[0].isFriend()
                && bot[0].getBotAccountID() > 0 && db().getContactKey(bot[0].getId(), 1, bot[0].getEncodeHashID()) != null, 15000);
        assertTrue("a friend, with its chat key; last toast: " + toast(), befriended);
        // The server must list the bot among alice's bot friends.
        assertTrue(server.area(ContactsArea.class).botFriends(alice).contains("@shopbot"));

        // The request log's size is taken so the menu fetches counted below are only those after
        // this point.
        int asked = server.received.size();
        // Binding the custom tabs service action is declared unbindable in this environment, so
        // opening the room does not try to bind to a browser.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).declareActionUnbindable(
                androidx.browser.customtabs.CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);   // no Chrome here
        // Tapping a bot that is already a friend opens its chat room through the main screen.
        click(GroupExtrasTest.row(list, shop).findViewById(R.id.officialItemLayout));
        DefaultChatRoomActivity room = Robolectric.buildActivity(DefaultChatRoomActivity.class,
                StartApp.started(MainActivity.getInstance(), DefaultChatRoomActivity.class)).setup().get();
        click(room.findViewById(R.id.botMenuBtn));
        Button first = room.findViewById(R.id.btnMenu1);
        // The menu fetched from the server fills btnMenu1 and btnMenu2 with the two actions'
        // labels.
        assertTrue("the bot's menu: " + first.getText(), StartApp.waitFor(() -> first.getText().toString().equals("Opening hours")
                && ((Button) room.findViewById(R.id.btnMenu2)).getText().toString().equals("Our site"), 10000));
        assertFalse("the menu takes the input bar's place", room.findViewById(R.id.inputMessageEdt).isShown());
        // Exactly two of the three menu buttons are shown, one per action.
        assertEquals("one menu button per action", 2, menuButtons(room));
        click(first);
        MessagesArea.Stored[] sent = new MessagesArea.Stored[1];
        // The postback is sent to the bot's own account stream; the first message from alice there
        // is taken.
        assertTrue("sent to the bot", StartApp.waitFor(() -> (sent[0] = server.area(MessagesArea.class).stream(bot[0].getBotAccountID())
                .stream().filter(m -> m.sender.equals(alice.name)).findFirst().orElse(null)) != null, 10000));
        // The payload is decrypted as the bot would read it and must carry the postback data
        // "hours".
        assertEquals("hours", readByBot(bot[0], sent[0]).getJSONObject("postback").getString("data"));
        // Opening the menu and using it asked the server for the menu only once.
        assertEquals("the menu asked once", 1, server.count(asked, "/menu/"));
        // The bot's message with reply buttons: one shown button per action; "Yes" sends the bot its postback.
        groups.botSends("@shopbot", alice, new JSONObject().put("msg", "Deliver today?").put("reply_markup", new JSONObject()
                .put("actions", new JSONArray().put(new JSONObject().put("type", "postback").put("label", "Yes").put("data", "y"))
                        .put(new JSONObject().put("type", "postback").put("label", "No").put("data", "n")))).toString());
        ListView messages = room.findViewById(R.id.listMessage);
        View[] row = new View[1];
        assertTrue("the bot's text shows", StartApp.waitFor(() -> {
            // Selecting the last row makes the list lay out the newest message, so it appears
            // among the list's children.
            messages.setSelection(messages.getCount() - 1);   // the newest row scrolled into view
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            for (int i = 0; i < messages.getChildCount(); i++) {
                android.widget.TextView text = messages.getChildAt(i).findViewById(R.id.textMessageLeft);
                // The last visible row whose left-side text is "Deliver today?" is kept.
                row[0] = text != null && text.isShown() && text.getText().toString().equals("Deliver today?") ? messages.getChildAt(i) : row[0];
            }
            return row[0] != null;
        }, 15000));
        List<String> labels = new ArrayList<>();
        // A row has up to six reply buttons, looked up by the resource names replyBtn1 to
        // replyBtn6.
        for (int i = 1; i <= 6; i++) {
            Button reply = row[0].findViewById(room.getResources().getIdentifier("replyBtn" + i, "id", room.getPackageName()));
            // Only buttons shown with a height above 0 are counted, so hidden or collapsed ones
            // are left out.
            if (reply.isShown() && reply.getHeight() > 0) {
                labels.add(reply.getText().toString());
            }
        }
        assertEquals("one reply button per action", List.of("Yes", "No"), labels);
        click(row[0].findViewById(R.id.replyBtn1));
        List<MessagesArea.Stored> toBot = server.area(MessagesArea.class).stream(bot[0].getBotAccountID());
        // The reply makes alice's second message to the bot, after the menu postback.
        assertTrue("the reply sent to the bot", StartApp.waitFor(() -> toBot.stream().filter(m -> m.sender.equals(alice.name)).count() == 2, 10000));
        // The newest message to the bot is decrypted: its msg is the label, and its postback data
        // is the action's data.
        JSONObject reply = readByBot(bot[0], toBot.get(toBot.size() - 1));
        assertEquals("Yes", reply.getString("msg"));
        assertEquals("y", reply.getJSONObject("postback").getString("data"));

        GroupInfo group = joinedRoom(alice, "Sailing", bob);
        // Its settings' add button: the invite sheet of a room without a bot offers "Official account", which opens
        // the invite-bot screen.
        ChatroomSettingActivity settings = Robolectric.buildActivity(ChatroomSettingActivity.class,
                new Intent().putExtra("PARAM_ROOM_DATA", "g" + group.getId())).setup().get();
        click(settings.findViewById(R.id.addMemberImgBtn));
        // The add button's sheet offers lyt_official while the room has no bot.
        assertTrue("offered without a bot", ShadowDialog.getLatestDialog().findViewById(R.id.lyt_official).isShown());
        click(ShadowDialog.getLatestDialog().findViewById(R.id.lyt_official));
        InviteBotActivity invite = Robolectric.buildActivity(InviteBotActivity.class,
                StartApp.started(settings, InviteBotActivity.class)).setup().get();
        ListView bots = invite.findViewById(R.id.listContact);
        // The invite screen lists the one bot alice has befriended with a menu; the weather bot is
        // befriended only later.
        assertEquals(1, bots.getAdapter().getCount());
        assertTrue(shadowOf(invite).clickMenuItem(R.id.add_action));
        // Add with nothing picked does nothing, and the screen stays open.
        assertFalse("nothing picked: nothing added", invite.isFinishing());
        click(bots.getAdapter().getView(0, null, bots).findViewById(R.id.itemFrame));
        assertTrue(shadowOf(invite).clickMenuItem(R.id.add_action));
        assertTrue("bot added", StartApp.waitFor(invite::isFinishing, 10000));
        // The server records the bot in the room by the name "shopbot".
        assertEquals(List.of("shopbot"), groups.rooms.get(group.getId()).bots);
        // By name, as the server's member list gives it, or by id, as the invite screen stores it on the reply (after
        // the list the server's push fetched, when that came first); the member list shows either.
        stored(group.getId(), g -> g.getBotIds() != null && (g.getBotIds().contains("shopbot")
                || g.getBotIds().contains(String.valueOf(bot[0].getBotAccountID()))));
        // The settings screen is built again so it reads the group as it now stands, with its bot.
        settings = Robolectric.buildActivity(ChatroomSettingActivity.class,
                new Intent().putExtra("PARAM_ROOM_DATA", "g" + group.getId())).setup().get();
        click(settings.findViewById(R.id.addMemberImgBtn));
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue("the sheet offers adding members", sheet.isShowing() && sheet.findViewById(R.id.lyt_addMember).isShown());
        // With a bot in the room the sheet still offers adding members but no longer the official
        // account entry.
        assertFalse("with a bot: no \"Official account\" entry", sheet.findViewById(R.id.lyt_official).isShown());
        click(settings.findViewById(R.id.frameMembers));
        com.cymevia.securecomm.ui2.view.GroupContactActivity members = Robolectric.buildActivity(
                com.cymevia.securecomm.ui2.view.GroupContactActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        // The member list shows the bot under section 4 by its business name, and alice alone
        // under section 1.
        assertEquals(List.of("Corner shop"), section(members.findViewById(R.id.listContact), 4));
        assertEquals(List.of("Alice"), section(members.findViewById(R.id.listContact), 1));

        // A bot without a menu: its room shows no menu buttons.
        int weather = 1 - shop;
        click(GroupExtrasTest.row(list, weather).findViewById(R.id.officialItemLayout));
        assertTrue("the bot's card: " + dialogText(), StartApp.waitFor(() -> dialogText().contains("Weather"), 10000));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btnAddFriend));
        assertTrue("a friend", StartApp.waitFor(() -> db().getContactByAccountName("@weatherbot") != null
                && db().getContactByAccountName("@weatherbot").isFriend(), 15000));
        click(GroupExtrasTest.row(list, weather).findViewById(R.id.officialItemLayout));
        DefaultChatRoomActivity plain = Robolectric.buildActivity(DefaultChatRoomActivity.class,
                StartApp.started(MainActivity.getInstance(), DefaultChatRoomActivity.class)).setup().get();
        // The weather bot has no menu on the server, so none of the three menu buttons shows.
        assertEquals("no menu buttons", 0, menuButtons(plain));
    }

    /** A message Alice sent the bot, decrypted as the bot reads it: with the bot's chat key the app stored. */
    private JSONObject readByBot(Contact bot, MessagesArea.Stored message) throws Exception {
        // A stored message's payload is JSON with hash_content, the encrypted text, and
        // hash_content_key.
        JSONObject payload = new JSONObject(message.payload);
        // The content is decrypted with the key stored for the bot contact, type 1, and the MD5 of
        // hash_content_key, then parsed as JSON.
        return new JSONObject(SecureKeyUtil.getInstance().decryptAESMessage(db().getContactKey(bot.getId(), 1, bot.getEncodeHashID()).getKey(),
                SecureKeyUtil.getInstance().getMD5(payload.getString("hash_content_key")), payload.getString("hash_content")));
    }

    /** How many of the bot menu's buttons the room shows. */
    private static int menuButtons(android.app.Activity room) {
        int shown = 0;
        // Only the three menu buttons btnMenu1 to btnMenu3 are counted, so the result ranges from
        // 0 to 3.
        for (int id : new int[]{R.id.btnMenu1, R.id.btnMenu2, R.id.btnMenu3}) {
            shown += room.findViewById(id).isShown() ? 1 : 0;
        }
        return shown;
    }

    /** A lottery among the group's members from its settings: a blank prize count asked for (the field's hint),
     *  too many prizes refused, two winners drawn and posted to the group; winners leave the candidates. */
    @Test
    public void groupLottery() throws Exception {
        signIn(65);
        addFriends(bob, carol);
        // dan is created on the server without a nickname and is not a contact of alice's.
        Users.User dan = server.users.create("2025550197");
        // Four members in all: the creator alice and three joined members.
        GroupInfo group = joinedRoom(alice, "Raffle", bob, carol, dan);
        ChatroomSettingActivity settings = Robolectric.buildActivity(ChatroomSettingActivity.class,
                new Intent().putExtra("PARAM_ROOM_DATA", "g" + group.getId())).setup().get();
        click(settings.findViewById(R.id.lotteryImgBtn));
        LotteryActivity lottery = Robolectric.buildActivity(LotteryActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        EditText prizes = lottery.findViewById(R.id.textPrizeNumber);
        click(lottery.findViewById(R.id.btnStartDrawing));
        // With the prize count blank, the toast repeats the field's own hint.
        assertEquals("a blank prize count is asked for", prizes.getHint().toString(), toast());
        prizes.setText("9");
        click(lottery.findViewById(R.id.btnStartDrawing));
        // Nine prizes are more than the four members, so the draw is refused with the screen's
        // literal toast text.
        assertEquals("獎品數量超過群組人數,請重新輸入!!", toast());
        prizes.setText("2");
        click(lottery.findViewById(R.id.btnStartDrawing));
        android.widget.TextView winners = lottery.findViewById(R.id.textWinner);
        // btnDone becomes enabled once the draw has finished.
        assertTrue("drawn", StartApp.waitFor(() -> lottery.findViewById(R.id.btnDone).isEnabled(), 10000));
        String drawn = winners.getText().toString();
        // Each winner's line contains "Letstalk ID", so the text splits into one more piece than
        // there are winners: two winners followed by text give three pieces.
        assertEquals(2, drawn.split("Letstalk ID").length - 1);
        click(lottery.findViewById(R.id.btnDone));
        MessagesArea messages = server.area(MessagesArea.class);
        // Done posts the result as alice's message on the room's topic, which bob's stream
        // receives.
        assertTrue("winners posted to the group", StartApp.waitFor(() -> messages.stream(bob.id).stream()
                .anyMatch(m -> m.topic.equals("chatroom/" + group.getId() + "/MessageBox") && m.sender.equals(alice.name)), 10000));
        String left = PreferenceUtil.getInstance().getLotteryMemberList(group.getId(), alice.name);
        // The stored candidate list drops the winners: four members less two winners leaves two.
        assertEquals("four members, two winners: two candidates left", 2, Tools_membersOf(left).size());
    }

    /** An invited room recreated while its invitation shows (as on a rotation): the invitation still joins. */
    @Test
    public void invitationAfterRecreation() throws Exception {
        signIn(41);
        GroupsArea.Room picnic = groups.open(bob, "Picnic", alice);
        // The room is stored but alice has not joined, so opening it shows the invitation.
        stored(picnic.id, g -> g.getGroupName().equals("Picnic"));
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).declareActionUnbindable(   // as openGroupRoom
                androidx.browser.customtabs.CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        org.robolectric.android.controller.ActivityController<GroupChatRoomActivity> room = Robolectric.buildActivity(
                GroupChatRoomActivity.class, new Intent().putExtra("KEY_GROUP_INFO", picnic.id)).setup();
        // Recreating the activity destroys and rebuilds it, as a rotation does; the invitation
        // fragment must come back.
        room.recreate();
        ShadowLooper.idleMainLooper();
        List<androidx.fragment.app.Fragment> invitations = new ArrayList<>(room.get().getSupportFragmentManager().getFragments());
        // Only GroupInviteDialogFragment instances are kept; exactly one means the recreated room
        // shows the invitation once.
        invitations.removeIf(f -> !(f instanceof com.cymevia.securecomm.ui2.view.GroupInviteDialogFragment));
        assertEquals(1, invitations.size());
        // The join button is found in the restored fragment's own view, which requireView returns.
        click(invitations.get(0).requireView().findViewById(R.id.frameGroupJoin));
        // Joining sets alice's relation on the server's room record to 1.
        assertTrue("joined", StartApp.waitFor(() -> picnic.members.get(alice.id).relation == 1, 10000));
    }

    /** The members screen lists the group it is opened for, not the group whose room was open last. */
    @Test
    public void membersOfTheGroupAsked() throws Exception {
        signIn(42);
        GroupInfo pair = joinedRoom(bob, "Pair", alice);
        GroupInfo trio = joinedRoom(bob, "Trio", alice, carol);
        // Opening trio's room first makes it the last group whose room was open.
        GroupExtrasTest.openGroupRoom(trio.getId());
        com.cymevia.securecomm.ui2.view.ReviewGroupMembersActivity members = Robolectric.buildActivity(
                com.cymevia.securecomm.ui2.view.ReviewGroupMembersActivity.class, new Intent().putExtra(
                com.cymevia.securecomm.ui2.view.ReviewGroupMembersActivity.PARAM_GROUP_ID, pair.getId())).setup().get();
        android.widget.ExpandableListAdapter list = ((ExpandableListView) members.findViewById(R.id.listContact)).getExpandableListAdapter();
        // Sections 0 and 1 together hold two members, bob and alice, the members of pair and not
        // of trio.
        assertEquals("Bob and Alice", 2, list.getChildrenCount(0) + list.getChildrenCount(1));
    }

    private static ArrayList<String> Tools_membersOf(String memberList) {
        return com.cymevia.securecomm.ui2.view.util.Tools.getGroupMemberList(memberList);
    }

    /** Rules the group screens rest on: a plain member may not change the room's permissions (the switch goes
     *  back) nor rename it until the creator lets members edit the name. */
    @Test
    public void memberPermissions() throws Exception {
        signIn(45);
        // bob created this room, so alice is a plain member.
        GroupInfo group = joinedRoom(bob, "Book swap", alice);
        GroupsArea.Room room = groups.rooms.get(group.getId());
        GroupManagementActivity management = Robolectric.buildActivity(GroupManagementActivity.class,
                new Intent().putExtra("PARAM_ROOM_DATA", "g" + group.getId())).setup().get();
        android.widget.CompoundButton addMembers = management.findViewById(R.id.switchAddMembers);
        // A plain member's toggle is refused, and the switch returns to unchecked.
        click(addMembers);
        assertTrue("switch back", StartApp.waitFor(() -> !addMembers.isChecked(), 10000));
        // The server's adminLevel stays 0.
        assertEquals(0, room.adminLevel);

        EditGroupNameActivity rename = Robolectric.buildActivity(EditGroupNameActivity.class,
                new Intent().putExtra("PARAM_GROUP_INFO", group)).setup().get();
        ((EditText) rename.findViewById(R.id.editNickname)).setText("Swap shop");
        click(rename.findViewById(R.id.btnSave));
        // The rename is refused with the text_no_permission dialog, and the server's title is
        // unchanged.
        assertTrue("refused", StartApp.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && rename.getString(R.string.text_no_permission).equals(shownMessage()), 10000));
        assertEquals("Book swap", room.title);

        // Setting adminLevel to 2 on the server's room stands for the creator letting members edit
        // the name.
        room.adminLevel = 2;
        // The same screen still holds "Swap shop", so saving again sends the new name, which now
        // succeeds and finishes the screen.
        click(rename.findViewById(R.id.btnSave));
        assertTrue("renamed once members may", StartApp.waitFor(rename::isFinishing, 10000));
        assertEquals("Swap shop", room.title);
    }
}
