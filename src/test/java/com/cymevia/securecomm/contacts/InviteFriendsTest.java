/*
 * Signs in, opens MyQRCodeActivity so the app fetches its add-me token, and waits until the token
 * the server holds is the one in preferences before anything is shared. It then clicks the
 * invitation frame on the main screen's settings tab. It reads the message out of the chooser and
 * checks its leading string, account and token. Finally it decodes the QR image InvitationActivity
 * draws and compares it with the download URL built from resources.
 */
package com.cymevia.securecomm.contacts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.InvitationActivity;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.MyQRCodeActivity;
import com.cymevia.securecomm.ui2.view.util.QRCodeUtil;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Inviting friends — the settings' "invite friends" shares the add-me link (account and the server's QR
 *  token), and the invitation page shows the download link's QR code. */
@RunWith(RobolectricTestRunner.class)
public class InviteFriendsTest {

    @After
    public void signOut() {
        Screens.signOut();
    }

    @Test
    public void sharesTheInviteLinkAndShowsTheDownloadCode() throws Exception {
        Users.User me = Screens.signIn("2025555241", "Me24");
        // My QR page fetched my add-me token from the server once.
        Robolectric.buildActivity(MyQRCodeActivity.class).setup();
        String token = Screens.contacts().qrToken(me);
        assertTrue(StartApp.waitFor(() -> token.equals(com.cymevia.securecomm.ui.util.PreferenceUtil.getInstance().getQRCodeToken(me.name)), 15000));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_setting);
        StartApp.waitFor(() -> main.findViewById(R.id.invitationFrame) != null, 5000);
        main.findViewById(R.id.invitationFrame).performClick();
        // getNextStartedActivity removes and returns the oldest started intent, so the loop drops
        // any other starts until it reaches the chooser; if none is a chooser the loop ends with
        // null.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(main).getNextStartedActivity();
        }
        // The chooser carries the actual share intent under EXTRA_INTENT, and that intent's
        // EXTRA_TEXT is the invitation message.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(main.getString(R.string.invotation_content)));
        // The link is everything after the first newline; with no newline indexOf gives -1 and
        // substring(0) keeps the whole text.
        String link = text.substring(text.indexOf('\n') + 1);
        assertEquals(me.name, QRCodeUtil.getAddContactAccountID(link));
        assertEquals(token, QRCodeUtil.getQRCodeToken(link));

        InvitationActivity invitation = Robolectric.buildActivity(InvitationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), InvitationActivity.class)).setup().get();
        ImageView code = invitation.findViewById(R.id.imageQRCodeGen);
        assertTrue(StartApp.waitFor(() -> code.getDrawable() instanceof BitmapDrawable, 10000));
        Bitmap image = ((BitmapDrawable) code.getDrawable()).getBitmap();
        // getPixels copies ARGB values row by row with a stride of the image width, so a 300×300
        // image fills 90,000 ints.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // ZXing turns the pixels into luminance and HybridBinarizer thresholds them to black and
        // white; decode throws if no QR code is found, which fails the test.
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
        assertEquals(ServerConstant.getOfficialWebDomain(invitation.getString(R.string.download_link)) + invitation.getString(R.string.update_path), read);
    }
}
