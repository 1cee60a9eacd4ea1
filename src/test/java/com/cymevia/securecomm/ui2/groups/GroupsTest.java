package com.cymevia.securecomm.ui2.groups;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.CreateGroupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.GroupsArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group jobs (J46–J67) run through the app's own screens against the stand-in's groups area. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private static Users.User alice, bob, carol;
    private StandInServer server;
    private GroupsArea groups;

    @Before
    public void signIn() throws Exception {
        StartApp.startHost();
        server = StandInServer.get();
        groups = server.area(GroupsArea.class);
        if (alice == null) {
            bob = server.users.create("0917000171");
            bob.nickname = "Bob";
            carol = server.users.create("0917000172");
            carol.nickname = "Carol";
        }
        alice = signInAs(alice, "0917000170", "Alice");
    }

    /** Signs in through the app (SignIn, once merged); until then sets the signed-in state. */
    private Users.User signInAs(Users.User user, String phone, String nickname) {
        if (user == null) {
            user = server.users.create(phone);
            user.nickname = nickname;
        }
        PreferenceUtil preferences = PreferenceUtil.getInstance();
        preferences.setMainAccount(user.name);
        preferences.setToken(user.name, user.token);
        preferences.setAccountId(user.name, user.id);
        preferences.setNickName(user.name, nickname);
        preferences.setHasNickName(true);
        return user;
    }

    private SecureCommDBManager db() {
        return SecureCommDBManager.getInstance(alice.name);
    }

    private void addFriends(Users.User... friends) {
        for (Users.User friend : friends) {
            db().addContact(friend.name, friend.nickname, "", friend.id, false, true);
        }
    }

    private static void click(View view) {
        assertTrue(view.performClick());
    }

    /** J53: the add sheet's "create group" opens CreateGroupActivity; name it, pick two friends, create. */
    @Test
    public void createGroup() throws Exception {
        addFriends(bob, carol);
        ActivityController<CreateGroupActivity> controller = Robolectric.buildActivity(CreateGroupActivity.class,
                new Intent()).setup();
        CreateGroupActivity screen = controller.get();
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
        assertNotNull(room);
        assertEquals("Hiking club", room.title);
        assertEquals(3, room.members.size());
        assertEquals(GroupsArea.CREATOR, room.members.get(alice.id).position);
        assertEquals(0, room.members.get(bob.id).relation);
        assertTrue(server.roomMembers.get(id).containsAll(java.util.List.of(alice.id, bob.id, carol.id)));
        GroupInfo group = db().getGroupInfoById(id);
        assertNotNull("stored in group_info", group);
    }
}
