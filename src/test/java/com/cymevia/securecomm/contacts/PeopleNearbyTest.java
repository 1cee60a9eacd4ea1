package com.cymevia.securecomm.contacts;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui2.view.FindPeopleNearbyActivity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import server.ContactsArea;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Finding people nearby — with location services off the screen asks for them; with a location fix it lists
 *  the two accounts close by, each with its distance, and not the one far away, with their photos in the rows and on
 *  the card a row opens. */
@RunWith(RobolectricTestRunner.class)
public class PeopleNearbyTest {

    @After
    public void signOut() {
        Screens.signOut();
    }

    @Test
    public void listsPeopleNearby() throws Exception {
        Users.User me = Screens.signIn("2025555211", "Me21");
        ContactsArea contacts = Screens.contacts();
        Users.User ann = Screens.other("+12025555212", "Ann Near");
        String annsPhoto = "user_photo/" + ann.id + "/" + java.util.UUID.randomUUID();   // Ann's upload, as its key
        Screens.server().files.put(annsPhoto, ProfilesTest.png());
        ann.data.put("photo", annsPhoto);
        contacts.place(ann, 25.0334, 121.5658);   // about 60 m from the fix below
        contacts.place(Screens.other("+12025555213", "Bob Near"), 25.0291, 121.5699);   // about 627 m
        contacts.place(Screens.other("+12025555214", "Cat Far"), 22.6270, 120.3010);
        me.data.put("filterMessage", 1);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        // As the contacts screen's "people nearby" opens it.
        ActivityController<FindPeopleNearbyActivity> controller = Robolectric.buildActivity(FindPeopleNearbyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FindPeopleNearbyActivity.class)).setup();
        FindPeopleNearbyActivity screen = controller.get();
        assertTrue(Screens.shows(screen, screen.getString(R.string.enable_location_services)));

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller.pause().resume();   // back from the location settings
        StartApp.waitFor(() -> false, 500);
        deliverFix(screen);

        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertTrue(StartApp.waitFor(() -> Screens.rows(list).contains("Ann Near") && Screens.rows(list).contains("Bob Near"), 15000));
        assertFalse(Screens.rows(list).contains("Cat Far"));
        assertEquals("searching nearby turned the stranger filter off", 0, contacts.setting(me, "filterMessage"));

        // Each row reads its person's distance, rounded up to the next 100 m; Ann's row shows her photo, fetched from
        // the photo host; tapping the row opens her card with it.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        View row = null, bobs = null;
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = list.findViewHolderForAdapterPosition(i).itemView;
            row = Screens.shows(item, "Ann Near") ? item : row;
            bobs = Screens.shows(item, "Bob Near") ? item : bobs;
        }
        assertEquals("Within 100 m", ((TextView) row.findViewById(R.id.userDisTxt)).getText().toString());
        assertEquals("Within 700 m", ((TextView) bobs.findViewById(R.id.userDisTxt)).getText().toString());
        ImageView rowPhoto = row.findViewById(R.id.userThumbImg);
        assertTrue("Ann's photo asked for", StartApp.waitFor(() -> Screens.server().received.contains("GET /user_photo/" + annsPhoto)
                && rowPhoto.getDrawable() != null && rowPhoto.getDrawable().getIntrinsicWidth() > 0, 15000));
        assertTrue(row.performClick());
        ImageView cardPhoto = ShadowDialog.getLatestDialog().findViewById(R.id.imgThumb);
        assertTrue("the card shows it", StartApp.waitFor(() -> cardPhoto.getDrawable() != null
                && cardPhoto.getDrawable().getIntrinsicWidth() > 0, 15000));
    }

    /** On a device whose locale writes a decimal comma, the search still lists the account close by. */
    @Test
    public void listsPeopleNearbyWithDecimalComma() throws Exception {
        Screens.signIn("2025555215", "Me215");
        Screens.contacts().place(Screens.other("+12025555216", "Dan Near"), 25.0334, 121.5658);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            FindPeopleNearbyActivity screen = Robolectric.buildActivity(FindPeopleNearbyActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), FindPeopleNearbyActivity.class)).setup().get();
            deliverFix(screen);
            RecyclerView list = screen.findViewById(R.id.recyclerView);
            assertTrue(StartApp.waitFor(() -> Screens.rows(list).contains("Dan Near"), 15000));
        } finally {
            Locale.setDefault(before);
        }
    }

    /** The fused location provider delivers a fix, as it does on a device. */
    private static void deliverFix(FindPeopleNearbyActivity screen) throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.0330);
        here.setLongitude(121.5654);
        Field callback = FindPeopleNearbyActivity.class.getDeclaredField("locationCallback");
        callback.setAccessible(true);
        ((LocationCallback) callback.get(screen)).onLocationResult(LocationResult.create(List.of(here)));
    }
}
