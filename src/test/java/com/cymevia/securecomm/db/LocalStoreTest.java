package com.cymevia.securecomm.db;

import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The account's encrypted local store (J75): opened with its own key after sign-in, upgraded in place, rebuilt
 *  from a very old schema, and replaced after it failed to open three rounds in a row. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    /** What an older app version left: the same file with an older schema version. */
    private static void leftByVersion(File file, int version) {
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openDatabase(file.getPath(), null,
                android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        old.setVersion(version);
        old.close();
    }

    @Test
    public void encryptedLocalStore() throws Exception {
        Users.User me = SignIn.signIn("+886955018501", "Store Owner");
        String account = me.name;
        SecureCommDBLoader loader = SecureCommDBLoader.getInstance(account);
        SecureCommDBManager db = SecureCommDBManager.getInstance(account);
        assertFalse("the store's key is kept", PreferenceUtil.getInstance().getSqlPassword(account).isEmpty());
        File file = loader.getDBFile();
        assertTrue(file.getName().startsWith(account + "_"));
        db.addContact("u9001", "Keeper", "", 9001, false, true);
        // the main screen's start-up work on the store settles before the file is taken from under it
        StartApp.waitFor(() -> false, 3000);

        loader.closeDB();
        leftByVersion(file, 90);
        assertEquals(SecureCommDBHelper.VERSION, loader.getSQLiteDB().getVersion());
        assertNotNull("an upgrade keeps the data", db.getContactByAccountName("u9001"));

        loader.closeDB();
        leftByVersion(file, 12);
        assertEquals(SecureCommDBHelper.VERSION, loader.getSQLiteDB().getVersion());
        assertNull("a schema before 13 is rebuilt", db.getContactByAccountName("u9001"));
        db.addContact("u9002", "Second", "", 9002, false, true);

        loader.closeDB();
        assertTrue(file.delete());
        assertTrue("the store can't be opened", file.mkdir());
        for (int round = 1; round <= 3; round++) {
            try {
                loader.getSQLiteDB();
                fail("a store that can't be opened");
            } catch (Exception expected) {
                assertEquals(round, PreferenceUtil.getInstance().getDamagedCount(account));
            }
        }
        assertTrue("the fourth round replaces it", loader.getSQLiteDB().isOpen());
        assertEquals(0, PreferenceUtil.getInstance().getDamagedCount(account));
        assertTrue(file.isFile());
        assertNull(db.getContactByAccountName("u9002"));
        db.addContact("u9003", "Fresh", "", 9003, false, true);
        assertNotNull(db.getContactByAccountName("u9003"));
    }
}
