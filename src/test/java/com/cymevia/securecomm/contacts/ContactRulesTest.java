/*
 * Checks two server-side rules through the app's screens. An account whose data has preventSearch
 * set is not found when searched by its id, but is found by its phone number. Renaming a tag the
 * server no longer holds shows the tag-not-found dialog, and after OK the rename screen reports
 * result code 800. The id search is judged finished from the requests the server received and from
 * the loading dialog going away, since a hidden account produces no card to wait for.
 */
package com.cymevia.securecomm.contacts;

import android.content.Intent;
import android.widget.EditText;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui2.view.AddContactActivity;
import com.cymevia.securecomm.ui2.view.TagsNameModifyActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rules the contact jobs rest on: an account that keeps others from adding it is not found by its id (its phone
 *  number still finds it), and a tag removed on another device answers "no such tag" when renamed here. */
@RunWith(RobolectricTestRunner.class)
public class ContactRulesTest {

    @After
    public void signOut() {
        Screens.signOut();
    }

    @Test
    public void hiddenAccountsAndRemovedTags() throws Exception {
        Users.User me = Screens.signIn("2025555991", "Me99");
        Users.User zed = Screens.other("+12025555992", "Zed Hidden");
        // Set directly on the account's server data before any search.
        zed.data.put("preventSearch", 1);   // Zed unticked "allow others to add me"

        AddContactActivity add = Robolectric.buildActivity(AddContactActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AddContactActivity.class)).setup().get();
        add.findViewById(R.id.textEmail).performClick();
        ((EditText) add.findViewById(R.id.editMail)).setText(zed.name);
        add.findViewById(R.id.btnSearchMember).performClick();
        // No card will appear for a hidden account, so the wait instead needs the search request
        // for Zed's id to have reached the server and the loading dialog to be gone.
        assertTrue("the search ends", StartApp.waitFor(() -> Screens.server().received.stream()
                .anyMatch(r -> r.contains("/letstalk/user/search/") && r.contains("key=" + zed.name)) && !Screens.dialog().contains("Loading"), 15000));
        // The dialog showing after the id search must not name Zed.
        assertFalse("no card for Zed", Screens.dialog().contains("Zed Hidden"));
        add.findViewById(R.id.textPhone).performClick();
        ((EditText) add.findViewById(R.id.editPhoneNumber)).setText("2025555992");
        add.findViewById(R.id.btnSearchMember).performClick();
        // The phone search, on the same screen, must bring up Zed's card.
        Screens.waitForDialog("Zed Hidden");

        // The tag page was opened before the tag went away elsewhere.
        Intent rename = new Intent(RuntimeEnvironment.getApplication(), TagsNameModifyActivity.class)
                .putExtra("PARAM_TAG_NAME", "Gone").putExtra("PARAM_TAG_ID", 4242L);
        // The screen is opened with a tag id and name that the server holds no tag for.
        TagsNameModifyActivity screen = Robolectric.buildActivity(TagsNameModifyActivity.class, rename).setup().get();
        ((EditText) screen.findViewById(R.id.editTagName)).setText("Renamed");
        shadowOf(screen).clickMenuItem(R.id.save_action);
        Screens.waitForDialog(screen.getString(R.string.text_tag_not_found));
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK on the dialog must set the screen's result code to 800.
        assertTrue("the caller learns the tag is gone", StartApp.waitFor(() -> shadowOf(screen).getResultCode() == 800, 5000));
        // The failed rename must not create a tag for the account on the server.
        assertTrue(Screens.contacts().tags(me).isEmpty());
    }
}
