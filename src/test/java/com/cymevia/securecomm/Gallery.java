package com.cymevia.securecomm;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device's gallery and documents, as the system picker hands them out: each item a content Uri of a documents
 * provider with its display name, size, type and bytes (not its file's path); and picking items in the picker a
 * screen started, as a user does.
 */
public final class Gallery {

    private static final String AUTHORITY = "com.cymevia.securecomm.test.documents";
    private static final Map<String, Item> ITEMS = new ConcurrentHashMap<>();
    private static Object registeredFor;

    private Gallery() {
    }

    /** The file as an item of the gallery, shown under the file's name, of this MIME type. */
    public static Uri add(File file, String type) {
        if (registeredFor != RuntimeEnvironment.getApplication()) {
            ITEMS.clear();
            Robolectric.setupContentProvider(Provider.class, AUTHORITY);
            registeredFor = RuntimeEnvironment.getApplication();
        }
        String id = String.valueOf(ITEMS.size() + 1);
        ITEMS.put(id, new Item(file, type));
        return Uri.parse("content://" + AUTHORITY + "/document/" + id);
    }

    /**
     * Picks these items in the picker the caller started for this request code, and hands the picker's answer
     * back to the caller. A picker screen of the app is run: it answers the system picker it opens in turn. The
     * system picker answers with the items (one as data, several as clip data).
     */
    public static void pick(Activity caller, int requestCode, Uri... items) throws Exception {
        for (ShadowActivity.IntentForResult started; (started = shadowOf(caller).getNextStartedActivityForResult()) != null; ) {
            if (started.requestCode == requestCode) {
                answer(caller, started.intent, items);
                return;
            }
        }
        throw new AssertionError("no picker started for request " + requestCode);
    }

    private static void answer(Activity caller, Intent picker, Uri... items) throws Exception {
        if (picker.getComponent() != null && picker.getComponent().getPackageName().equals(caller.getPackageName())) {
            Activity screen = Robolectric.buildActivity(Class.forName(picker.getComponent().getClassName())
                    .asSubclass(Activity.class), picker).setup().get();
            ShadowActivity.IntentForResult system = shadowOf(screen).getNextStartedActivityForResult();
            if (system == null) {
                throw new AssertionError(screen.getClass().getSimpleName() + " opened no system picker");
            }
            answer(screen, system.intent, items);
            assertTrue(screen.getClass().getSimpleName() + " answers", StartApp.waitFor(screen::isFinishing, 10000));
            shadowOf(caller).receiveResult(picker, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            return;
        }
        Intent answer = new Intent();
        if (items.length == 1) {
            answer.setData(items[0]);
        } else {
            ClipData clip = ClipData.newRawUri("", items[0]);
            for (int i = 1; i < items.length; i++) {
                clip.addItem(new ClipData.Item(items[i]));
            }
            answer.setClipData(clip);
        }
        shadowOf(caller).receiveResult(picker, Activity.RESULT_OK, answer);
    }

    private static final class Item {
        final File file;
        final String type;

        Item(File file, String type) {
            this.file = file;
            this.type = type;
        }
    }

    /** The documents provider behind the items. */
    public static class Provider extends ContentProvider {

        @Override
        public boolean onCreate() {
            return true;
        }

        private static Item item(Uri uri) {
            return ITEMS.get(uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Item item = item(uri);
            String[] columns = projection != null ? projection : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor cursor = new MatrixCursor(columns);
            if (item != null) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    row[i] = OpenableColumns.DISPLAY_NAME.equals(columns[i]) ? item.file.getName()
                            : OpenableColumns.SIZE.equals(columns[i]) ? (Object) item.file.length() : null;
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            Item item = item(uri);
            return item == null ? null : item.type;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            Item item = item(uri);
            if (item == null) {
                throw new java.io.FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(item.file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
