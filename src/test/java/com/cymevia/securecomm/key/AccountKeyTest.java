/*
 * Checks the account key pair across three main-screen start-ups. After sign-in, a public and a
 * private key are stored and the public one is published as the server's default key. A different
 * default key put on the server is replaced by the device's own. A private key overwritten locally
 * leads to a new pair with a new serial and a matching server key. Each state is polled with
 * StartApp.waitFor, because the work runs after the screen is built.
 */
package com.cymevia.securecomm.key;

import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.KeysArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The account's key pair: made at the first main screen and its public half published; a server copy that
 *  differs is replaced by the device's; a damaged local pair is replaced by a new one. */
@RunWith(RobolectricTestRunner.class)
public class AccountKeyTest {

    @Test
    public void accountKeyPair() throws Exception {
        Users.User me = SignIn.signIn("+886955018601", "Key Owner");
        KeysArea keys = StandInServer.get().area(KeysArea.class);
        PreferenceUtil prefs = PreferenceUtil.getInstance();
        String account = me.name;
        assertTrue("the pair is made and its public key published", StartApp.waitFor(
                () -> !prefs.getPublicKey(account).isEmpty() && prefs.getPublicKey(account).equals(keys.defaultKey(account)), 20000));
        assertFalse(prefs.getPrivateKey(account).isEmpty());
        String first = prefs.getPublicKey(account);
        // The first public key and its serial are kept to tell a replaced pair from a re-published
        // one.
        String serial = prefs.getKeySerial(account);

        keys.putDefaultKey(me, "a key this device does not hold");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue("the server's copy is put right", StartApp.waitFor(() -> first.equals(keys.defaultKey(account)), 20000));

        // Overwriting only the private key must make the next start-up produce a new pair, so the
        // public key and the serial both change.
        prefs.setPrivateKey(account, "damaged");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue("a damaged pair is replaced", StartApp.waitFor(
                () -> !first.equals(prefs.getPublicKey(account)) && prefs.getPublicKey(account).equals(keys.defaultKey(account)), 20000));
        assertNotEquals(serial, prefs.getKeySerial(account));
    }
}
