package com.cymevia.securecomm.contacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.MemberInfoActivity;
import com.cymevia.securecomm.ui2.view.MyQRCodeActivity;
import com.cymevia.securecomm.ui2.view.util.QRCodeUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Others' profiles (asked for as their chats open) refresh the stored contacts (names, photos), with my remark
 *  on them, and show on a member's info page; my QR code page shows and shares the add-me code the server holds for me. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    @After
    public void signOut() {
        Screens.signOut();
    }

    @Test
    public void profilesAndMyQrCode() throws Exception {
        Users.User me = Screens.signIn("2025555231", "Me23");
        Users.User ann = Screens.other("+12025555232", "Ann Old");
        Users.User bob = Screens.other("+12025555233", "Bob Old");
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        for (Users.User friend : new Users.User[]{ann, bob}) {
            Screens.contacts().addContact(me, friend);
            db.addContact(friend.name, friend.nickname, "", friend.id, false, true);
        }
        ann.nickname = "Ann New";   // changed on their own phones
        bob.nickname = "Bob New";
        String annsPhoto = "user_photo/" + ann.id + "/" + java.util.UUID.randomUUID();   // Ann's upload, as its key
        Screens.server().files.put(annsPhoto, png());
        ann.data.put("photo", annsPhoto);
        Screens.contacts().contact(me, ann.id).remark = "Choir, alto";   // my remark on Ann, made on my other phone

        // Opening a one-to-one chat (as the chat list does) asks for the contact's profile.
        for (Users.User friend : new Users.User[]{ann, bob}) {
            Robolectric.buildActivity(DefaultChatRoomActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    DefaultChatRoomActivity.class).putExtra("KEY_CONTACT", db.getContactByAccountName(friend.name))).setup();
        }
        assertTrue(StartApp.waitFor(() -> "Ann New".equals(db.getContactByAccountName(ann.name).getDisplayName())
                && "Bob New".equals(db.getContactByAccountName(bob.name).getDisplayName()), 15000));
        assertTrue("my remark arrives with Ann's profile", StartApp.waitFor(
                () -> "Choir, alto".equals(db.getContactByAccountName(ann.name).getRemark()), 15000));

        // getThumbPath names the file only once it is on disk ("" before), so it is asked again each time
        assertTrue("Ann's photo is downloaded for her contact",
                StartApp.waitFor(() -> !PictureUtil.getThumbPath(ann.name, "s", me.name).isEmpty(), 15000));

        Contact stored = db.getContactByAccountName(ann.name);
        assertEquals(annsPhoto, stored.getPhotoKey());
        Intent memberIntent = new Intent(RuntimeEnvironment.getApplication(), MemberInfoActivity.class)
                .putExtra(MemberInfoActivity.PARAM_GROUP_ID, 0L).putExtra(MemberInfoActivity.PARAM_CONTACT, stored);
        MemberInfoActivity member = Robolectric.buildActivity(MemberInfoActivity.class, memberIntent).setup().get();
        assertTrue(Screens.shows(member, "Ann New"));
        assertTrue(Screens.shows(member, ann.name));

        // My QR code, as the settings' "my QR code" row opens it.
        MyQRCodeActivity qr = Robolectric.buildActivity(MyQRCodeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyQRCodeActivity.class)).setup().get();
        assertEquals("Me23", ((TextView) qr.findViewById(R.id.textAccountName)).getText().toString());
        String token = Screens.contacts().qrToken(me);
        assertTrue(StartApp.waitFor(() -> token.equals(PreferenceUtil.getInstance().getQRCodeToken(me.name)), 15000));
        qr.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(qr).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertEquals(token, QRCodeUtil.getQRCodeToken(shared));
        assertEquals(String.valueOf(me.id), QRCodeUtil.getAddContactAccountID(shared));
    }

    static byte[] png() {
        Bitmap picture = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
