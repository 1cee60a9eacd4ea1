package com.cymevia.securecomm.ui2.groups;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui2.view.CreateGroupActivity;
import com.cymevia.securecomm.ui2.view.InviteActivity;
import com.cymevia.securecomm.ui2.view.InvitingGroupListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.GroupsArea;
import server.LiveChannel;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group jobs (J46–J67) run through the app's own screens against the stand-in's groups area. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private static Users.User bob, carol;
    private Users.User alice;
    private StandInServer server;
    private GroupsArea groups;

    /** Signs in as a fresh account of this job (its own phone number), with Bob and Carol in the stand-in. */
    private void signIn(int job) throws Exception {
        alice = SignIn.signIn("20255501" + job, "Alice");
        server = StandInServer.get();
        groups = server.area(GroupsArea.class);
        if (bob == null) {
            bob = server.users.create("2025550100");
            bob.nickname = "Bob";
            carol = server.users.create("2025550199");
            carol.nickname = "Carol";
        }
        assertTrue("live channel", StartApp.waitFor(() -> LiveChannel.get().connected(alice.id), 15000));
    }

    private SecureCommDBManager db() {
        return SecureCommDBManager.getInstance(alice.name);
    }

    private void addFriends(Users.User... friends) {
        for (Users.User friend : friends) {
            db().addContact(friend.name, friend.nickname, "", friend.id, false, true);
        }
    }

    /** The group as the app stored it, once the condition holds. */
    private GroupInfo stored(long id, java.util.function.Predicate<GroupInfo> condition) throws Exception {
        GroupInfo[] group = new GroupInfo[1];
        assertTrue("group " + id + " as expected", StartApp.waitFor(() -> (group[0] = db().getGroupInfoById(id)) != null
                && condition.test(group[0]), 15000));
        return group[0];
    }

    private static void click(View view) {
        assertTrue(view.performClick());
    }

    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.mainFrame);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** J53: the add sheet's "create group" opens CreateGroupActivity; name it, pick two friends, create. */
    @Test
    public void createGroup() throws Exception {
        signIn(53);
        addFriends(bob, carol);
        CreateGroupActivity screen = Robolectric.buildActivity(CreateGroupActivity.class, new Intent()).setup().get();
        Button create = screen.findViewById(R.id.btnCreate);
        assertFalse("no member picked: create stays off", create.isEnabled());

        ((EditText) screen.findViewById(R.id.editGroupName)).setText("Hiking club");
        ListView list = screen.findViewById(R.id.listContact);
        assertEquals(2, list.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            click(list.getAdapter().getView(i, null, list).findViewById(R.id.itemFrame));
        }
        assertTrue(create.isEnabled());
        click(create);
        assertTrue("group created", StartApp.waitFor(screen::isFinishing, 10000));

        long id = shadowOf(screen).getResultIntent().getLongExtra("PARAM_NEW_GROUP", 0);
        GroupsArea.Room room = groups.rooms.get(id);
        assertEquals("Hiking club", room.title);
        assertEquals(3, room.members.size());
        assertEquals(GroupsArea.CREATOR, room.members.get(alice.id).position);
        assertEquals(0, room.members.get(bob.id).relation);
        assertTrue(server.roomMembers.get(id).containsAll(List.of(alice.id, bob.id, carol.id)));
        GroupInfo group = stored(id, g -> g.getGroupName().equals("Hiking club"));
        assertEquals(1, group.getRelation());
        assertEquals(3, Tools_members(group).size());
    }

    private static ArrayList<String> Tools_members(GroupInfo group) {
        return com.cymevia.securecomm.ui2.view.util.Tools.getGroupMemberList(group.getMemberList());
    }

    /** J56: rooms made and changed elsewhere reach the app through the live channel and the chatroom data. */
    @Test
    public void groupDataSync() throws Exception {
        signIn(56);
        GroupsArea.Room books = groups.open(bob, "Book club", alice, carol);
        GroupsArea.Room chess = groups.open(carol, "Chess", alice);
        GroupsArea.Room other = groups.open(bob, "Not for Alice", carol);
        GroupInfo group = stored(books.id, g -> g.getGroupName().equals("Book club") && !g.getMemberList().isEmpty());
        assertEquals("invited, not joined", 0, group.getRelation());
        assertEquals("Bob", group.getInviter());
        assertTrue(Tools_members(group).containsAll(List.of(alice.name, bob.name, carol.name)));
        stored(chess.id, g -> g.getGroupName().equals("Chess"));
        assertNull("a room Alice is not in is not stored", db().getGroupInfoById(other.id));
    }

    /** J57: invite friends from the group's invite screen; take one invitation and turn down another. */
    @Test
    public void inviteAndInvitations() throws Exception {
        signIn(57);
        addFriends(bob, carol);
        GroupsArea.Room team = groups.open(alice, "Team");
        GroupInfo group = stored(team.id, g -> g.getGroupName().equals("Team"));

        Intent invite = new Intent().putExtra("PARAM_IS_INVITE", true).putExtra("PARAM_GROUP_INFO", group)
                .putExtra("PARAM_CONTACT_LIST", new ArrayList<Contact>());
        InviteActivity screen = Robolectric.buildActivity(InviteActivity.class, invite).setup().get();
        click(screen.findViewById(R.id.btnAdd));
        assertEquals(screen.getString(R.string.info_select_member), toast());
        ExpandableListView list = screen.findViewById(R.id.listContact);
        int friends = list.getExpandableListAdapter().getChildrenCount(1);
        assertEquals(2, friends);
        for (int i = 0; i < friends; i++) {
            click(list.getExpandableListAdapter().getChildView(1, i, false, null, list).findViewById(R.id.mainFrame));
        }
        click(screen.findViewById(R.id.btnAdd));
        assertTrue("invited", StartApp.waitFor(screen::isFinishing, 10000));
        assertEquals(3, team.members.size());
        assertEquals(0, team.members.get(carol.id).relation);
        stored(team.id, g -> Tools_members(g).contains(carol.name));

        GroupsArea.Room chess = groups.open(bob, "Chess", alice);
        GroupsArea.Room quiz = groups.open(carol, "Quiz", alice);
        stored(chess.id, g -> g.getGroupName().equals("Chess"));
        stored(quiz.id, g -> g.getGroupName().equals("Quiz"));
        InvitingGroupListActivity inbox = Robolectric.buildActivity(InvitingGroupListActivity.class).setup().get();
        RecyclerView invitations = inbox.findViewById(R.id.invitingList);
        assertEquals(2, invitations.getAdapter().getItemCount());
        click(row(invitations, 0));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.frameGroupReject));
        assertTrue("one left", StartApp.waitFor(() -> invitations.getAdapter().getItemCount() == 1, 10000));
        click(row(invitations, 0));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.frameGroupJoin));
        assertTrue("joined", StartApp.waitFor(inbox::isFinishing, 10000));
        GroupsArea.Room joined = quiz.members.containsKey(alice.id) ? quiz : chess;
        GroupsArea.Room rejected = joined == quiz ? chess : quiz;
        assertEquals(1, joined.members.get(alice.id).relation);
        assertFalse(rejected.members.containsKey(alice.id));
        assertEquals(1, db().getGroupInfoById(joined.id).getRelation());
        assertNull(db().getGroupInfoById(rejected.id));
    }
}
