package com.cymevia.securecomm.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.cymevia.securecomm.GooglePlayServices;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.KanbanTest;
import com.cymevia.securecomm.ui2.view.ShareMyLocationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** At a phone's size: with location allowed, a touch on "Share location" in the room's function box (opened by
 *  the room's own button) opens the location picker, which finds the device's place, and the place it shares is sent
 *  as a text with its coordinates; without the permission the picker does not open. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = GooglePlayServices.Location.class)
public class ChatLocationTest {

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sharesPickedLocations() throws Exception {
        Users.User me = Chat.signedIn("0911340001", "Alice");
        ChatPeer bob = new ChatPeer("0911340002", "Bob");
        bob.sendText(me.name, "where are you?");
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 1, 10000));
        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);

        touchShareLocation(room);
        assertNull("no picker without the location permission", pickerStarted(room));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) room.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        share(room, 25.0330, 121.5654);
        String shown = share(room, 24.1477, 120.6736);

        assertTrue("both places reach Bob", StartApp.waitFor(() -> Chat.messages(me, bob.user.name).size() == 3
                && Chat.messages(me, bob.user.name).get(2).getGlobalId() > 0, 10000));
        JSONObject place = new JSONObject(bob.read(bob.last(0)));
        assertEquals(shown, place.getString("msg"));
        assertTrue(place.toString(), place.toString().contains("24.1477") && place.toString().contains("120.6736"));
        assertEquals(3, Chat.messages(me, bob.user.name).size());
    }

    /** The device is at this place; the room's location picker finds it (its share button waits for the fix) and
     *  shares it. Returns the address the picker showed (the coordinates: the host's geocoder knows no street). */
    private static String share(DefaultChatRoomActivity room, double latitude, double longitude) throws Exception {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) room.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        touchShareLocation(room);
        Intent picker = pickerStarted(room);
        assertNotNull("a touch on Share location opens the location picker", picker);
        ShareMyLocationActivity screen = Robolectric.buildActivity(ShareMyLocationActivity.class, picker).setup().get();
        assertTrue("the place is found", StartApp.waitFor(() -> screen.findViewById(R.id.btnShare).isEnabled(), 10000));
        String shown = ((TextView) screen.findViewById(R.id.textAddress)).getText().toString();
        screen.findViewById(R.id.btnShare).performClick();
        shadowOf(room).receiveResult(picker, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return shown;
    }

    /** Opens the function box from the room's own button (unless open) and touches "Share location" at its centre. */
    private static void touchShareLocation(DefaultChatRoomActivity room) {
        if (!room.findViewById(R.id.chatFunctionBox).isShown()) {
            KanbanTest.tap(room, room.findViewById(R.id.chatMoreFeatureImgBtn));
        }
        KanbanTest.tap(room, room.findViewById(R.id.txtShareLocation));
        ShadowLooper.idleMainLooper();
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
