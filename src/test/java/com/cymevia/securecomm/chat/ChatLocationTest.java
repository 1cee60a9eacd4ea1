package com.cymevia.securecomm.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.ShareMyLocationActivity;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J34: with location allowed, the room's "share location" opens the location picker and the picked place is
 *  sent as a text with its coordinates; without the permission the picker does not open. */
@RunWith(RobolectricTestRunner.class)
public class ChatLocationTest {

    @Test
    public void sharesPickedLocations() throws Exception {
        Users.User me = Chat.signedIn("0911340001", "Alice");
        ChatPeer bob = new ChatPeer("0911340002", "Bob");
        bob.sendText(me.name, "where are you?");
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 1, 10000));
        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);

        room.findViewById(R.id.txtShareLocation).performClick();
        assertNull("no picker without the location permission", pickerStarted(room));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) room.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        share(room, new LatLng(25.0330, 121.5654), "Taipei 101");
        share(room, new LatLng(24.1477, 120.6736), "Taichung Station");

        assertTrue("both places reach Bob", StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 3
                && Chat.messages(me, bob.user.name).get(2).getGlobalId() > 0, 10000));
        JSONObject place = new JSONObject(bob.read(bob.last(0)));
        assertEquals("Taichung Station", place.getString("msg"));
        assertTrue(place.toString(), place.toString().contains("24.1477") && place.toString().contains("120.6736"));
        assertEquals(3, Chat.messages(me, bob.user.name).size());
    }

    private static void share(DefaultChatRoomActivity room, LatLng position, String address) {
        room.findViewById(R.id.txtShareLocation).performClick();
        Intent picker = pickerStarted(room);
        shadowOf(room).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(ShareMyLocationActivity.PARAM_MY_LATLNG, position)
                .putExtra(ShareMyLocationActivity.PARAM_MY_ADDRESS, address));
    }

    private static Intent pickerStarted(DefaultChatRoomActivity room) {
        for (Intent next; (next = shadowOf(room).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(ShareMyLocationActivity.class.getName())) {
                return next;
            }
        }
        return null;
    }
}
