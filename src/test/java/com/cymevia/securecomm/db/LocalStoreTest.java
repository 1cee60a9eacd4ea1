package com.cymevia.securecomm.db;

import android.database.Cursor;

import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The account's encrypted local store: a store an older version left upgraded (and given the columns added
 *  since) when the account signs in, opened with its own key, rebuilt from a very old schema, and replaced after it
 *  failed to open three rounds in a row. */
@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {

    /** What an older app version left: the same file with an older schema version. */
    private static void leftByVersion(File file, int version) {
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openDatabase(file.getPath(), null,
                android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        old.setVersion(version);
        old.close();
    }

    /** What version 80 of the app left for the account: the store's key, and the store with its contacts in a table
     *  without the remark column that came later. */
    private static void leftByVersion80(String account) {
        File file = SecureCommDBHelper.getDbFile(RuntimeEnvironment.getApplication(), account);
        assertTrue(PreferenceUtil.getInstance().setSqlPassword(account, "key-of-version-80"));
        String contacts = SecureCommDBSchemaHelper.getCreateContactTable()
                .replace(", " + SecureCommDBSchemaHelper.CONTACT_REMARK + " TEXT DEFAULT ''", "");
        assertNotEquals(SecureCommDBSchemaHelper.getCreateContactTable(), contacts);
        assertTrue(file.getParentFile().isDirectory() || file.getParentFile().mkdirs());
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL(contacts);
        old.execSQL("INSERT INTO contact (account_name, display_name, friend) VALUES (?, ?, 1)", new Object[]{"u8001", "Old Friend"});
        old.setVersion(80);
        old.close();
    }

    @Test
    public void encryptedLocalStore() throws Exception {
        // the account used the app's version 80 on this device; the new version signs it in
        StartApp.startHost();
        leftByVersion80(StandInServer.get().users.create("+886955018501").name);
        Users.User me = SignIn.signIn("+886955018501", "Store Owner");
        String account = me.name;
        SecureCommDBLoader loader = SecureCommDBLoader.getInstance(account);
        SecureCommDBManager db = SecureCommDBManager.getInstance(account);
        assertEquals(SecureCommDBHelper.VERSION, loader.getSQLiteDB().getVersion());
        try (Cursor contacts = loader.getSQLiteDB().rawQuery("SELECT * FROM contact WHERE account_name = ?", new String[]{"u8001"})) {
            assertTrue("an upgrade keeps the data", contacts.moveToFirst());
            assertNotEquals("and adds the columns that came later", -1, contacts.getColumnIndex(SecureCommDBSchemaHelper.CONTACT_REMARK));
        }
        db.updateContactRemark(db.getContactByAccountName("u8001"), "From school");
        assertEquals("From school", db.getContactByAccountName("u8001").getRemark());
        assertEquals("the store keeps its key", "key-of-version-80", PreferenceUtil.getInstance().getSqlPassword(account));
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
