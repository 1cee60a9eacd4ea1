/*
 * Drives the user's own profile editors against the local server and checks both the server record
 * and local preferences after each save. Nickname and status go through the same editor screen,
 * opened from different rows of the account page. A picture written to the cache goes through the
 * crop screen, which uploads it; the test then compares the stored bytes with the local thumbnail
 * and checks the layout of the Me profile page. The second test checks that the website field
 * refuses an over-long paste.
 */
package com.cymevia.securecomm.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.chat.ChatSendTextTest;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.AccountActivity;
import com.cymevia.securecomm.ui2.view.ChangeNicknameActivity;
import com.cymevia.securecomm.ui2.view.CropImageActivity;
import com.cymevia.securecomm.ui2.view.EditProfileActivity;
import com.cymevia.securecomm.ui2.view.KanbanTest;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.MyPageActivity;
import com.cymevia.securecomm.ui2.view.ProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import server.ContactsArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Own nickname (an empty one first; the profile screen's name editor shows its title and up arrow), status
 *  message, profile photo (picked, cropped, uploaded; Me → Profile shows it beside Change photo), website. */
@RunWith(RobolectricTestRunner.class)
public class OwnProfileTest {

    /**
     * Clicks the given account-page row and builds the editor from the intent that row started.
     * The same activity edits either the nickname or the status depending on the row.
     */
    private static ChangeNicknameActivity edit(AccountActivity page, int row) {
        page.findViewById(row).performClick();
        Intent open = shadowOf(page).getNextStartedActivity();
        return Robolectric.buildActivity(ChangeNicknameActivity.class, open).setup().get();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void nicknameStatusPhotoAndWebsite() throws Exception {
        Users.User user = SignIn.signIn("+886900000201", "Nina");
        String account = user.name;
        PreferenceUtil preferences = PreferenceUtil.getInstance();
        AccountActivity page = Robolectric.buildActivity(AccountActivity.class).setup().get();

        ChangeNicknameActivity nickname = edit(page, R.id.imgEdit);
        EditText field = nickname.findViewById(R.id.editNickname);
        // Three spaces count as blank: a toast asks for a name and nothing is saved, so the name
        // checked below comes only from the second save.
        field.setText("   ");
        nickname.findViewById(R.id.btnSave).performClick();
        assertTrue("a blank name is refused", Screens.waitForToast(nickname.getString(R.string.info_enter_new_name), 1000));
        field.setText("Nina Novak");
        nickname.findViewById(R.id.btnSave).performClick();
        assertTrue(StartApp.waitFor(nickname::isFinishing, 10000));
        assertEquals("Nina Novak", user.nickname);
        assertEquals("Nina Novak", preferences.getNickName(account));

        // the profile screen's name row opens the name editor, with its title and up arrow
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Taps the name row, then StartApp.started gives the intent the profile screen started,
        // which is used to build the name editor.
        KanbanTest.tap(profile, profile.findViewById(R.id.frameName));
        EditProfileActivity editName = Robolectric.buildActivity(EditProfileActivity.class,
                StartApp.started(profile, EditProfileActivity.class)).setup().get();
        assertNotNull("the name editor has an action bar", editName.getSupportActionBar());
        assertEquals(editName.getString(R.string.text_the_name), editName.getSupportActionBar().getTitle());
        assertNotNull("with an up arrow", ((Toolbar) editName.findViewById(R.id.toolbar)).getNavigationIcon());

        // The status row opens the same editor class, so its field keeps the id editNickname.
        ChangeNicknameActivity status = edit(page, R.id.changeStatusFrame);
        ((EditText) status.findViewById(R.id.editNickname)).setText("Out hiking");
        status.findViewById(R.id.btnSave).performClick();
        assertTrue(StartApp.waitFor(status::isFinishing, 10000));
        // The server keeps the status under "bio" in the user's data map, while locally it is the
        // status message.
        assertEquals("Out hiking", user.data.get("bio"));
        assertEquals("Out hiking", preferences.getStatusMessage(account));

        // a picked picture, as the picker hands it to the crop screen
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // An 800×600 solid blue bitmap is written as a PNG, and its path is passed under
        // PARAM_PATH, the way the picker hands a file to the crop screen.
        Bitmap picture = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class,
                new Intent(page, CropImageActivity.class).putExtra("PARAM_PATH", picked.getAbsolutePath())).setup().get();
        assertFalse(crop.isFinishing());
        crop.findViewById(R.id.btnDone).performClick();
        // Allows 15 seconds, not 10, because the crop screen finishes only after the upload.
        assertTrue("the photo is uploaded and set", StartApp.waitFor(crop::isFinishing, 15000));
        String key = preferences.getThumbKey(account);
        // The stored key begins with "user_photo/" followed by the user's id, and the key itself
        // is the failure message.
        assertTrue(key, key.startsWith("user_photo/" + user.id + "/"));
        File thumb = new File(PictureUtil.getMyThumbPath("l", account));
        assertTrue(thumb.exists());
        byte[] stored = StandInServer.get().files.get(key);
        assertNotNull("the stand-in holds the uploaded photo", stored);
        // The uploaded bytes must equal the local large ("l") thumbnail byte for byte.
        assertArrayEquals(java.nio.file.Files.readAllBytes(thumb.toPath()), stored);
        assertEquals("the profile others get names the photo", key, ContactsArea.photoKey(user));

        // Me → Profile: the avatar shows beside Change photo, each label stands apart from its value
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the profile from the main screen and takes its root view to check the layout.
        View shown = Screens.openProfile(main).getView();
        View changePhoto = shown.findViewById(R.id.imgChangePhoto);
        // Idling after the tap lets the photo sheet show before getLatestDialog is read further
        // down.
        KanbanTest.tap(main, changePhoto);
        ShadowLooper.idleMainLooper();
        // Both rectangles are in window coordinates, so Rect.intersects compares them in the same
        // space.
        Rect avatar = ChatSendTextTest.inWindow(shown.findViewById(R.id.imgThumb));
        Rect change = ChatSendTextTest.inWindow(changePhoto);
        assertFalse("Change photo " + change + " covers the avatar " + avatar, Rect.intersects(avatar, change));
        // In each listed row the first child is the label and the second is the value; the label's
        // right edge must fall short of the value's left edge.
        for (int row : new int[]{R.id.frameDisplayName, R.id.frameStatusMessage, R.id.framePhone, R.id.frameEmail, R.id.frameLogout}) {
            ViewGroup frame = shown.findViewById(row);
            assertTrue(main.getResources().getResourceEntryName(row) + ": the label runs into its value",
                    frame.getChildAt(0).getRight() < frame.getChildAt(1).getLeft());
        }
        assertNotNull("a touch at Change photo's centre offers the photo sheet",
                ShadowDialog.getLatestDialog().findViewById(R.id.lyt_take_photo));

        MyPageActivity myPage = Robolectric.buildActivity(MyPageActivity.class).setup().get();
        ((EditText) myPage.findViewById(R.id.myPageWebsiteEdTxt)).setText("https://nina.example");
        // The website is saved through the toolbar's save menu item, and the page finishes once
        // the save is done.
        shadowOf(myPage).clickMenuItem(R.id.save_action);
        assertTrue(StartApp.waitFor(myPage::isFinishing, 10000));
        assertEquals("https://nina.example", preferences.getWebsite(account));
        assertEquals("https://nina.example", user.data.get("website"));
    }

    /** A pasted website longer than the field takes (60 characters) leaves the saved website in the field. */
    @Test
    public void aTooLongWebsiteKeepsTheSavedOne() throws Exception {
        // Saves a short website first, so the field starts with a stored value.
        SignIn.signIn("+886900000202", "Nora");
        MyPageActivity first = Robolectric.buildActivity(MyPageActivity.class).setup().get();
        ((EditText) first.findViewById(R.id.myPageWebsiteEdTxt)).setText("https://nora.example");
        shadowOf(first).clickMenuItem(R.id.save_action);
        assertTrue(StartApp.waitFor(first::isFinishing, 10000));

        MyPageActivity again = Robolectric.buildActivity(MyPageActivity.class).setup().get();
        EditText field = again.findViewById(R.id.myPageWebsiteEdTxt);
        assertEquals("https://nora.example", field.getText().toString());
        field.setText("https://nora.example/" + "a".repeat(40));
        assertEquals("https://nora.example", field.getText().toString());
    }
}
