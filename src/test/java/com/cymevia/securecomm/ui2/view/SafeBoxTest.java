/*
 * Robolectric tests that drive the safe box through its screens: each test signs a user in, seeds
 * that user's database or preferences, builds the activities, clicks their views, and hands each
 * started screen's result back to its caller with receiveResult. The helpers form a chain:
 * openMeSafeBox reaches the safe box from the Me tab; openUnlockedSafeBox passes its first-visit
 * dialog; setSyncPassword creates the sync password that later uploads need. StandInServer's log
 * of received requests and its files map, and the entries and hashId of KeepArea.keepOf(user), are
 * what the assertions read to see what reached the keep. MeFragment is cleared before each test
 * and PreferenceUtil's global data after it, so no test inherits another's Me tab or preferences.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.Gallery;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.chat.ChatSendTextTest;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.cymevia.securecomm.JobWork;
import com.cymevia.securecomm.RetrofitOnMainThread;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.worker.SyncKeepModel;

import org.json.JSONObject;

import server.KeepArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The safe box (Keep) from the main screen's Me tab: lock, browse, save, cloud sync and its password. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {JobWork.class, RetrofitOnMainThread.class})
public class SafeBoxTest {

    // Runs before every test. The two tests that open a second MainActivity for the same user call
    // MeFragment.clearInstance() again before it, for the same reason.
    @org.junit.Before
    public void freshProcess() {
        // The main screen's tab fragments are process-wide singletons; each test is a new launch.
        MeFragment.clearInstance();
    }

    // Runs after every test, pass or fail, so the preferences one test writes through
    // PreferenceUtil, such as the app lock PIN and type, are cleared before the next test signs
    // in.
    @After
    public void logout() {
        PreferenceUtil.getInstance().clearGlobalData();
    }

    // The controller must already be set up. The method taps the Me tab, waits up to 5 s for the
    // safe box entry to exist, taps it, then waits for the locked layout to exist. It checks only
    // that the views exist, not that they are visible; callers check visibility, dialogs or
    // started screens themselves.
    private static MainActivity openMeSafeBox(ActivityController<MainActivity> controller) throws Exception {
        MainActivity main = controller.get();
        main.findViewById(R.id.navigation_me).performClick();
        // The waitFor results are ignored here, so a timeout shows up as a NullPointerException on
        // the next click rather than as a failed assertion.
        StartApp.waitFor(() -> main.findViewById(R.id.meSafeBoxTabLayout) != null, 5000);
        main.findViewById(R.id.meSafeBoxTabLayout).performClick();
        StartApp.waitFor(() -> main.findViewById(R.id.safeBoxLockedLayout) != null, 5000);
        return main;
    }

    // Clicks one keypad button per character of the PIN, in order.
    private static void typePin(AppLockActivity lock, String pin) {
        int[] buttons = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6, R.id.btn7,
                R.id.btn8, R.id.btn9};
        for (char digit : pin.toCharArray()) {
            // The digit's offset from '0' indexes the button array; for example '4' - '0' = 4
            // selects R.id.btn4. Any character that is not a digit falls outside the array and
            // throws.
            lock.findViewById(buttons[digit - '0']).performClick();
        }
    }

    /** With an app lock set the safe box stays locked until the lock's PIN is typed; a wrong PIN is refused
     *  with the lock's own text; then the saved items show. */
    @Test
    public void safeBoxOpensWithAppLockPinAndShowsItems() throws Exception {
        // The returned user's name keys the per-user database and preferences; its id appears in
        // the request paths checked below.
        Users.User user = SignIn.signIn("+886900084001", "Keeper");
        SecureCommDBManager db = SecureCommDBManager.getInstance(user.name);
        long now = SyncTimeUtil.getTime();
        // Two text rows go straight into the database, the second one millisecond later. Their
        // "msg" values are the texts that shown() must find in the list.
        db.saveSafeBoxMessages(1L, -1L, now, 0, "{\"msg\":\"locker code 4711\"}", 0L, now, user.name, 1, true, "", 0L);
        db.saveSafeBoxMessages(2L, -1L, now + 1, 0, "{\"msg\":\"wifi password\"}", 0L, now + 1, user.name, 1, true, "", 0L);
        // The app lock is stored before MainActivity is built, so the safe box sees it on its
        // first visit. The lock type is stored as the ordinal of LockType.Pin.
        PreferenceUtil.getInstance().setAppLockPassword("1234");
        PreferenceUtil.getInstance().setAppLockType(AppLockActivity.LockType.Pin.ordinal());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = openMeSafeBox(controller);
        // The first visit tells that the safe box's own password gave way to the app lock's.
        androidx.appcompat.app.AlertDialog notice = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The notice is the latest dialog Robolectric recorded. Its message view is compared with
        // the resource string, so a change of wording in the resources does not break the test.
        assertEquals(main.getString(R.string.item_safebox_pwd_is_removed),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        // The notice is accepted before the locked layout's visibility and title are checked.
        notice.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        View locked = main.findViewById(R.id.safeBoxLockedLayout);
        assertTrue("locked layout shows", StartApp.waitFor(() -> locked.getVisibility() == View.VISIBLE, 5000));
        assertEquals(main.getString(R.string.safebox_locked_title),
                ((TextView) main.findViewById(R.id.safeBoxLockedTitleTxt)).getText().toString());

        // Tapping the locked layout starts AppLockActivity for a result. Robolectric only records
        // that start, so the test builds the lock itself from the recorded intent.
        locked.performClick();
        Intent lockIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(AppLockActivity.class.getName(), lockIntent.getComponent().getClassName());
        ActivityController<AppLockActivity> lockController = Robolectric.buildActivity(AppLockActivity.class, lockIntent).setup();
        AppLockActivity lock = lockController.get();
        // A wrong PIN. The expected text is the invalid-code message followed by " (1)", which
        // matches one failed try so far, and the lock stays open.
        typePin(lock, "0000");
        // The condition is never true, so this simply lets 300 ms pass before the info text is
        // read.
        StartApp.waitFor(() -> false, 300);
        assertEquals(lock.getString(R.string.msg_invalid_code) + " (1)",
                ((TextView) lock.findViewById(R.id.textInfo)).getText().toString());
        assertTrue(!lock.isFinishing());
        typePin(lock, "1234");
        assertTrue(lock.isFinishing());
        // A correct PIN finishes the lock and leaves a positive unlock timestamp stored for this
        // user.
        assertTrue(PreferenceUtil.getInstance().getSafeBoxUnLockTimeStamp(user.name) > 0);

        // The result is handed back as RESULT_CANCELED with no data. The next assertion shows the
        // safe box opens anyway, so here the unlock does not hinge on RESULT_OK.
        shadowOf(main).receiveResult(lockIntent, android.app.Activity.RESULT_CANCELED, null);
        assertTrue("unlocked", StartApp.waitFor(() -> locked.getVisibility() != View.VISIBLE, 5000));
        RecyclerView list = main.findViewById(R.id.safeBoxRecyclerView);
        assertNotNull(list);
        // At least two items, not exactly two. The adapter is polled because the list fills
        // asynchronously after the unlock.
        assertTrue("both items listed", StartApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= 2, 5000));
        String screen = shown(list);
        assertTrue(screen, screen.contains("locker code 4711"));
        assertTrue(screen, screen.contains("wifi password"));
        // Requests are logged as "METHOD path" strings. Opening the unlocked safe box must log a
        // GET of this user's keepbackup.
        assertTrue("the unlocked safe box asked the keep for its backup key", StartApp.waitFor(() ->
                StandInServer.get().received.contains("GET /user_service/v2/" + user.id + "/keepbackup"), 5000));
    }

    /** The safe box a chat's safe-box button opens is held by the app lock too: the lock's PIN comes first (no
     *  item listed before it), then the saved items show. */
    @Test
    public void safeBoxFromAChatAsksForTheAppLockPin() throws Exception {
        // Like the first test, but the safe box is reached from a chat room's safe box button
        // instead of the Me tab.
        Users.User user = SignIn.signIn("+886900084002", "Chatter");
        // Robolectric binds every service with a null binder; a device without Chrome refuses the bind (the room warms
        // up custom tabs).
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .declareActionUnbindable(androidx.browser.customtabs.CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        // The item is seeded before the room opens, so it is already in the database when the safe
        // box lists its rows.
        SecureCommDBManager db = SecureCommDBManager.getInstance(user.name);
        long now = SyncTimeUtil.getTime();
        db.saveSafeBoxMessages(1L, -1L, now, 0, "{\"msg\":\"gate code 8080\"}", 0L, now, user.name, 1, true, "", 0L);
        // The friend is created on StandInServer and then stored as a local contact, so the room
        // can be opened with that contact.
        Users.User friend = StandInServer.get().users.create("+886900084003");
        friend.nickname = "Pal";
        db.addContact(friend.name, friend.nickname, "", friend.id, false, true); // as the contact list sync stores them
        PreferenceUtil.getInstance().setAppLockPassword("1234");
        PreferenceUtil.getInstance().setAppLockType(AppLockActivity.LockType.Pin.ordinal());

        // The room's KEY_CONTACT extra is the contact read back from the database, not the server
        // user.
        DefaultChatRoomActivity room = Robolectric.buildActivity(DefaultChatRoomActivity.class, new Intent(
                org.robolectric.RuntimeEnvironment.getApplication(), DefaultChatRoomActivity.class)
                .putExtra("KEY_CONTACT", db.getContactByAccountName(friend.name))).setup().get();
        room.findViewById(R.id.inputBtnSafebox).performClick();
        // StartApp.started returns the intent the room started for SafeboxActivity; the safe box
        // built from it starts the app lock in turn.
        SafeboxActivity box = Robolectric.buildActivity(SafeboxActivity.class, StartApp.started(room, SafeboxActivity.class)).setup().get();
        Intent lockIntent = StartApp.started(box, AppLockActivity.class);
        // The lock is asked for in safe box mode.
        assertTrue(lockIntent.getBooleanExtra(AppLockActivity.PARAM_SAFEBOX_MODE, false));
        // While the box is locked its layout holds no list view at all, so findViewById returns
        // null.
        org.junit.Assert.assertNull("nothing listed while locked", box.findViewById(R.id.safeBoxRecyclerView));
        AppLockActivity lock = Robolectric.buildActivity(AppLockActivity.class, lockIntent).setup().get();
        typePin(lock, "1234");
        assertTrue(lock.isFinishing());
        // Unlike the first test, the lock's own result code and result intent are passed back to
        // the safe box.
        shadowOf(box).receiveResult(lockIntent, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());

        // The list view is looked up again on every poll because it only appears after the unlock.
        assertTrue("the item is listed", StartApp.waitFor(() -> {
            RecyclerView list = box.findViewById(R.id.safeBoxRecyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() >= 1;
        }, 5000));
        RecyclerView list = box.findViewById(R.id.safeBoxRecyclerView);
        String screen = shown(list);
        assertTrue(screen, screen.contains("gate code 8080"));
    }

    /** The texts the safe box's list shows, laid out on a phone's screen. */
    private static String shown(RecyclerView list) {
        // A RecyclerView creates its child rows only during layout, so it is measured at an exact
        // 1080x1920 px and laid out before printScreen collects the texts. Without this the list
        // would have no children and no texts.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        StringBuilder screen = new StringBuilder();
        StartApp.printScreen("safe box", list, screen);
        return screen.toString();
    }

    /** At a phone's size, Me → Safe box: a note and a photo saved from a chat with Bob are listed in the
     *  window; a touch at the photo's centre opens it, and its menu's "Go to chat room" opens the room with Bob. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void savedItemsOpenAndGoBackToTheirChat() throws Exception {
        Users.User user = SignIn.signIn("+886900086002", "Finder");
        SecureCommDBManager db = SecureCommDBManager.getInstance(user.name);
        // The contact's id of 86 becomes the room's other member, and createNewChatRoom returns
        // the room's id.
        com.cymevia.securecomm.db.data.Contact bob = db.addContact("bob86", "Bob", "", 86L, false, true);
        long room = db.createNewChatRoom(bob.getId());
        java.io.File pier = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "pier.png");
        // A 64x48 red PNG in the cache directory; its path becomes the message's image_path.
        photo(pier, android.graphics.Color.RED);
        String msg = new JSONObject().put("image_path", pier.getPath()).toString();
        long now = SyncTimeUtil.getTime();
        // The chat message and the first safe box row share the id 8601. The safe box row has type
        // 2, the photo type the photos test also counts, and carries the room id and the contact's
        // account name, which is what "Go to chat room" resolves.
        db.saveTextMessage(room, 2, 1, 0L, "bob86", msg, now, 1L, "", 0, true, now, -1L, 1, 0, now, 8601L, "", 0L);
        db.saveSafeBoxMessages(8601L, -1L, now, 2, msg, room, now, "bob86", 100, false, "", 0L);
        // A type 0 note saved one millisecond after the photo.
        db.saveSafeBoxMessages(8602L, -1L, now + 1, 0, "{\"msg\":\"ferry at nine\"}", 0L, now + 1, user.name, 100, false, "", 0L);

        // There is no app lock in this test, so the first-visit dialog offers to set one and is
        // dismissed with "later".
        MainActivity main = openUnlockedSafeBox(user);
        RecyclerView list = main.findViewById(R.id.safeBoxRecyclerView);
        // The qualifier makes the screen 360x640 dp at xhdpi, which is 2x, so the window is
        // 720x1280 px. The first row must hold the note, its text must have a height, and its
        // window rect must lie inside that 720x1280 frame.
        assertTrue("the note lies in the window", StartApp.waitFor(() -> list.isShown() && list.getChildCount() == 2
                && list.getChildAt(0).findViewById(R.id.safeBoxMsgContentTxt).getHeight() > 0
                && new android.graphics.Rect(0, 0, 720, 1280).contains(ChatSendTextTest.inWindow(list.getChildAt(0))), 10000));
        // The second row holds the photo.
        View image = list.getChildAt(1).findViewById(R.id.safeBoxImageContentImg);
        assertTrue("the photo is drawn", StartApp.waitFor(() -> image.getHeight() > 0, 5000));
        // The user swipes the photo up into the list's middle and touches it.
        int swipe = ChatSendTextTest.inWindow(image).centerY() - ChatSendTextTest.inWindow(list).centerY();
        list.scrollBy(0, swipe);
        KanbanTest.tap(main, image);
        // The photo opens in a dialog, recognised by its overlay back button.
        assertTrue("the photo opens", StartApp.waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.posterOverlayBackButton) != null, 5000));
        ShadowDialog.getLatestDialog().dismiss();

        // Scrolling back by the same amount restores the earlier layout, so child 1 is the photo
        // row again when its more button is tapped.
        list.scrollBy(0, -swipe);
        KanbanTest.tap(main, list.getChildAt(1).findViewById(R.id.moreBtn));
        // The main looper is idled so the menu dialog is showing before its "Go to chat room" row
        // is looked up.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        KanbanTest.tap(ShadowDialog.getLatestDialog().findViewById(R.id.lyt_go_to_chat_room));
        Intent chat = StartApp.started(main, DefaultChatRoomActivity.class);
        // The room started must be for the contact the photo came from, identified by its account
        // name.
        assertEquals("bob86", ((com.cymevia.securecomm.db.data.Contact) chat.getParcelableExtra("KEY_CONTACT")).getAccountName());
    }

    /** Opens the safe box without an app lock: the first visit offers to set one, "later" goes on. */
    private static MainActivity openUnlockedSafeBox(Users.User user) throws Exception {
        MainActivity main = openMeSafeBox(Robolectric.buildActivity(MainActivity.class).setup());
        // With no app lock set, the first visit shows the dialog offering to move the safe box
        // password to the app lock.
        androidx.appcompat.app.AlertDialog notice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.item_safebox_pwd_is_sync_to_app_lock),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
        notice.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        return main;
    }

    /** Safe box settings → set password: a too short one is refused with the screen's text, then the password is
     *  set and the keep on the stand-in holds the backup key. */
    private static void setSyncPassword(MainActivity main, Users.User user, String password) throws Exception {
        // The settings menu item starts SafeBoxLockActivity; the test builds it from the intent
        // main recorded.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_safebox_setting));
        SafeBoxLockActivity settings = Robolectric.buildActivity(SafeBoxLockActivity.class,
                StartApp.started(main, SafeBoxLockActivity.class)).setup().get();
        settings.findViewById(R.id.setPasswordFrame).performClick();
        Intent create = StartApp.started(settings, HandlePasswordActivity.class);
        // The password screen must be opened in the mode for creating a new safe box password.
        assertEquals(ConstantUtil.HandlePasswordMode.CreateNewSafeBoxPassword,
                create.getSerializableExtra(HandlePasswordActivity.PARAM_MODE));
        HandlePasswordActivity screen = Robolectric.buildActivity(HandlePasswordActivity.class, create).setup().get();
        ((TextView) screen.findViewById(R.id.newPasswordEditTxt)).setText("short");
        ((TextView) screen.findViewById(R.id.confirmPasswordEditTxt)).setText("short");
        // "short" (5 characters) is refused. The toast text is matched literally, not through a
        // resource string.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done_action));
        assertEquals("Password confirm failed", ShadowToast.getTextOfLatestToast());
        ((TextView) screen.findViewById(R.id.newPasswordEditTxt)).setText(password);
        ((TextView) screen.findViewById(R.id.confirmPasswordEditTxt)).setText(password);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done_action));
        // Up to 10 s, because setting the password also syncs with the keep before the screen
        // finishes.
        assertTrue("password set", StartApp.waitFor(screen::isFinishing, 10000));
        // Setting the password syncs the safe box up once: its key check ends before the user goes on.
        java.util.List<String> received = StandInServer.get().received;
        String check = "GET /user_service/v2/" + user.id + "/keepbackup";
        // The wait ends once a GET of keepbackup comes after the last POST of it. lastIndexOf
        // returns -1 when a request is absent: a GET with no POST passes, and neither request
        // leaves -1 > -1, which is false. The result is ignored, and the hashId checks below fail
        // instead.
        StartApp.waitFor(() -> received.lastIndexOf(check) > received.lastIndexOf("POST /user_service/v2/" + user.id + "/keepbackup"), 10000);
        // A further 300 ms so the key check can finish storing what it received.
        StartApp.waitFor(() -> false, 300);
        // A nonzero hashId on the keep, equal to the one in the local database, shows both sides
        // hold the same backup key.
        assertTrue(KeepArea.keepOf(user).hashId != 0);
        assertEquals(KeepArea.keepOf(user).hashId, SyncKeepModel.getInstance(user.name).getSafeBoxKeyHashIdFromDB().longValue());
    }

    private static void addText(MainActivity main, String text) {
        // The new-item menu item shows a dialog of item types.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_safebox_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.itemPureText).performClick();
        // Tapping plain text opens a new dialog, so the latest dialog is read again before the
        // text is typed into it.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.addToSafeboxEditTxt)).setText(text);
        dialog.findViewById(R.id.addToSafeboxBtn).performClick();
    }

    /** Two notes saved to the safe box go up to the keep, encrypted with the safe box key; each row gets the
     *  keep's object id. */
    @Test
    public void notesSavedToSafeBoxGoToTheKeep() throws Exception {
        Users.User user = SignIn.signIn("+886900085001", "Saver");
        MainActivity main = openUnlockedSafeBox(user);
        // The sync password is set before any note is added, because the notes are then encrypted
        // with the safe box key and uploaded.
        setSyncPassword(main, user, "sesame-1234");

        addText(main, "passport number 123");
        addText(main, "bank pin hint");
        KeepArea.Keep keep = KeepArea.keepOf(user);
        // Exactly two entries; a duplicate upload would make the count 3 and time out.
        assertTrue("both notes reached the keep", StartApp.waitFor(() -> keep.entries.size() == 2, 10000));
        assertEquals(main.getString(R.string.save_successfully_text), ShadowToast.getTextOfLatestToast());
        SecureCommDBManager db = SecureCommDBManager.getInstance(user.name);
        // The list of rows still waiting for an object id becoming empty shows that every row
        // received the keep's id.
        assertTrue("rows carry the keep's object ids", StartApp.waitFor(() -> db.getUnSyncSafeBoxMessagesByObjectId().isEmpty(), 10000));
        String key = SyncKeepModel.getInstance(user.name).getSafeBoxKeyFromDB();
        StringBuilder notes = new StringBuilder();
        for (JSONObject entry : keep.entries) {
            // The stored message must not contain the plain text, so what reached the keep is
            // ciphertext.
            assertTrue(!entry.getString("msg").contains("passport"));
            // Each entry is decrypted with the key from the local database and appended; the check
            // below then does not depend on the order of entries.
            notes.append(com.cymevia.securecomm.ui.util.SecureKeyUtil.getInstance().getSafeBoxDecryptContent(entry.getString("msg"), key));
        }
        assertTrue(notes.toString(), notes.toString().contains("passport number 123") && notes.toString().contains("bank pin hint"));
    }

    /** A photo picked in the gallery the safe box opens and one taken with the camera (then cropped) are saved
     *  to the safe box and go up to the keep. */
    @Test
    public void photosSavedToSafeBoxGoToTheKeep() throws Exception {
        Users.User user = SignIn.signIn("+886900085002", "Snapper");
        // The network is set to connected and validated before the uploads in this test;
        // notesSavedToSafeBoxGoToTheKeep reaches the keep without this step.
        validatedNetwork();
        MainActivity main = openUnlockedSafeBox(user);
        setSyncPassword(main, user, "photo-pass-85");
        // Granted up front so the gallery and camera paths pass their permission checks.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_safebox_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.itemChooseGallery).performClick();
        java.io.File harbour = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "harbour.png");
        photo(harbour, android.graphics.Color.BLUE);
        // The blue PNG is registered with Gallery and returned as the pick.
        Gallery.pick(main, 1, Gallery.add(harbour, "image/png"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_safebox_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.itemTakePhoto).performClick();
        // The camera start is found by its request code, 73; any other recorded starts are
        // skipped.
        Intent camera = startedFor(main, 73);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app writes its photo where it is told
        android.net.Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        java.io.File shot = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
        photo(shot, android.graphics.Color.GREEN);
        // The test plays the camera app and writes the green PNG to the EXTRA_OUTPUT uri through
        // the content resolver; try-with-resources closes the stream before the result is sent.
        try (java.io.OutputStream out = main.getContentResolver().openOutputStream(output)) {
            out.write(java.nio.file.Files.readAllBytes(shot.toPath()));
        }
        // The result carries no data, so the photo has to be read from the output uri written
        // above.
        shadowOf(main).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        // After the shot, the activity starts the crop screen under request code 74; that screen's
        // own result is handed back after Done.
        Intent cropIntent = startedFor(main, 74);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropIntent).setup().get();
        crop.findViewById(R.id.btnDone).performClick();
        shadowOf(main).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        SecureCommDBManager db = SecureCommDBManager.getInstance(user.name);
        // Only rows of type 2, the photo type, are counted, and two are expected: the picked photo
        // and the cropped shot.
        assertTrue("both photos are in the safe box", StartApp.waitFor(() -> db.getSafeBoxMessages(10).stream()
                .filter(row -> row.getMessageType() == 2).count() == 2, 10000));
        KeepArea.Keep keep = KeepArea.keepOf(user);
        assertTrue("both photos reached the keep", StartApp.waitFor(() -> {
            // Each poll advances the main looper's clock by 200 ms, so work that is posted with a
            // delay can run.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Each entry's object_id must also be a key in StandInServer's files map, so the photo
            // bytes were uploaded as well, not just the entry.
            return keep.entries.size() == 2 && keep.entries.stream().allMatch(entry ->
                    StandInServer.get().files.containsKey(entry.optString("object_id")));
        }, 20000));
    }

    /** The screen the activity started for this request code (others passed over). */
    private static Intent startedFor(android.app.Activity from, int requestCode) {
        // getNextStartedActivityForResult removes each recorded start it returns, so starts passed
        // over here cannot be fetched again later. The loop ends when it returns null.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult started;
             (started = shadowOf(from).getNextStartedActivityForResult()) != null; ) {
            if (started.requestCode == requestCode) {
                return started.intent;
            }
        }
        // Reached when every recorded start has been consumed without a match.
        throw new AssertionError("nothing started for request " + requestCode);
    }

    /** A 64x48 picture of one colour. */
    private static void photo(java.io.File file, int color) throws Exception {
        // ARGB_8888 bitmap filled with a single colour by eraseColor.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect. The file is overwritten if it
            // already exists.
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The host's network as a device's: connected and validated (WorkManager's network constraint asks both). */
    static void validatedNetwork() {
        android.net.ConnectivityManager cm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        // NET_CAPABILITY_VALIDATED is added beside INTERNET, and the capabilities are attached to
        // the current active network.
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // The older NetworkInfo is also set to connected Wi-Fi with isAvailable true, so the
        // connected answer comes from either API.
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED));
    }

    /** The keep syncs to a device without the safe box key: the safe box asks for the sync password, a wrong
     *  one is refused, the right one restores the key and the keep's notes come down into the safe box. */
    @Test
    public void keepSyncsBackAfterTheSyncPassword() throws Exception {
        Users.User user = SignIn.signIn("+886900086001", "Syncer");
        validatedNetwork();
        MainActivity first = openUnlockedSafeBox(user);
        setSyncPassword(first, user, "open-sesame");
        addText(first, "door code 2468");
        addText(first, "alarm code 1357");
        // Both notes must reach the keep before the local copy is wiped, or there would be nothing
        // to restore.
        assertTrue(StartApp.waitFor(() -> KeepArea.keepOf(user).entries.size() == 2, 10000));

        // The safe box as a device without its key and rows has it.
        SyncKeepModel.getInstance(user.name).deleteLocalSafeBoxKey();
        // With the key and the rows both gone, only the keep and the sync password can bring the
        // notes back.
        SecureCommDBManager.getInstance(user.name).deleteAllSafeBoxMessage();
        // The Me tab is cleared so the second MainActivity builds it afresh rather than reusing
        // the first one's.
        MeFragment.clearInstance();
        MainActivity main = openMeSafeBox(Robolectric.buildActivity(MainActivity.class).setup());
        // With no local key the safe box asks for the sync password, in the check mode.
        Intent check = StartApp.started(main, HandlePasswordActivity.class);
        assertEquals(ConstantUtil.HandlePasswordMode.CheckSafeBoxPassword, check.getSerializableExtra(HandlePasswordActivity.PARAM_MODE));
        HandlePasswordActivity screen = Robolectric.buildActivity(HandlePasswordActivity.class, check).setup().get();
        ((TextView) screen.findViewById(R.id.confirmPasswordEditTxt)).setText("open-sesame?");
        // One character more than the password set above, so the check is refused with a toast and
        // the screen stays open.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done_action));
        assertEquals("Password confirm failed", ShadowToast.getTextOfLatestToast());
        assertTrue(!screen.isFinishing());
        ((TextView) screen.findViewById(R.id.confirmPasswordEditTxt)).setText("open-sesame");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done_action));
        // The correct password finishes the screen at once, with no wait here, and restores the
        // key whose hashId must match the keep's.
        assertTrue(screen.isFinishing());
        assertEquals(KeepArea.keepOf(user).hashId, SyncKeepModel.getInstance(user.name).getSafeBoxKeyHashIdFromDB().longValue());

        // The screen's own result is passed back; the download of the keep's notes starts only
        // after it.
        shadowOf(main).receiveResult(check, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        SecureCommDBManager db = SecureCommDBManager.getInstance(user.name);
        assertTrue("the keep's notes came down", StartApp.waitFor(() -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);  // time passes: the sync waits a second
            // Exactly two rows: the two notes from the keep, with no duplicates.
            return db.getSafeBoxMessages(10).size() == 2;
        }, 15000));
        StringBuilder rows = new StringBuilder();
        for (com.cymevia.securecomm.db.data.SafeBoxMessageBean row : db.getSafeBoxMessages(10)) {
            rows.append(row.getMsg());
        }
        assertTrue(rows.toString(), rows.toString().contains("door code 2468") && rows.toString().contains("alarm code 1357"));
    }

    /** The keep's file transfer: a file picked into the safe box goes up to the keep and, on a device without
     *  it, comes down again byte for byte. */
    @Test
    public void safeBoxFileGoesUpAndComesDownTheSame() throws Exception {
        Users.User user = SignIn.signIn("+886900088001", "Filer");
        validatedNetwork();
        MainActivity first = openUnlockedSafeBox(user);
        setSyncPassword(first, user, "file-pass-88");
        // 20000 bytes from a Random seeded with 88, the same bytes every run; the final comparison
        // needs them.
        byte[] bytes = new byte[20000];
        new java.util.Random(88).nextBytes(bytes);
        java.io.File picked = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "report.bin");
        java.nio.file.Files.write(picked.toPath(), bytes);

        first.onOptionsItemSelected(new RoboMenuItem(R.id.action_new_safebox_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.itemChooseFile).performClick();
        // Choosing a file starts a chooser for a result; the test answers RESULT_OK with a file
        // uri for the picked file.
        Intent chooser = shadowOf(first).getNextStartedActivityForResult().intent;
        shadowOf(first).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picked)));
        KeepArea.Keep keep = KeepArea.keepOf(user);
        assertTrue("uploaded", StartApp.waitFor(() -> keep.entries.size() == 1
                && StandInServer.get().files.containsKey(keep.entries.get(0).optString("object_id")), 15000));

        // A device without the key, the rows and the files.
        SyncKeepModel.getInstance(user.name).deleteLocalSafeBoxKey();
        SyncKeepModel.getInstance(user.name).deleteAllSafeBoxDbData();
        // The wait allows the deletion of the rows to finish asynchronously.
        assertTrue(StartApp.waitFor(() -> SecureCommDBManager.getInstance(user.name).getSafeBoxMessages(10).isEmpty(), 5000));
        // Passes whether the file is deleted now or was already gone. Without the original file,
        // only a download can produce the bytes checked below.
        assertTrue(picked.delete() || !picked.exists());
        MeFragment.clearInstance();
        MainActivity main = openMeSafeBox(Robolectric.buildActivity(MainActivity.class).setup());
        Intent check = StartApp.started(main, HandlePasswordActivity.class);
        HandlePasswordActivity screen = Robolectric.buildActivity(HandlePasswordActivity.class, check).setup().get();
        ((TextView) screen.findViewById(R.id.confirmPasswordEditTxt)).setText("file-pass-88");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.done_action));
        shadowOf(main).receiveResult(check, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        SecureCommDBManager db = SecureCommDBManager.getInstance(user.name);
        // A one-element array, because the lambda below can only assign into an effectively final
        // variable.
        java.io.File[] got = new java.io.File[1];
        assertTrue("downloaded", StartApp.waitFor(() -> {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
            java.util.ArrayList<com.cymevia.securecomm.db.data.SafeBoxMessageBean> rows = db.getSafeBoxMessages(10);
            if (rows.size() != 1) {
                return false;
            }
            // The row's message is parsed for its file path; a null path keeps the poll going.
            String path = new com.cymevia.securecomm.mqtt.data.MsgContentBean(rows.get(0).getMsg(), 8, 1).getFile_path();
            got[0] = path == null ? null : new java.io.File(path);
            // The length check waits out a download that is still being written.
            return got[0] != null && got[0].length() == bytes.length;
        }, 20000));
        org.junit.Assert.assertArrayEquals(bytes, java.nio.file.Files.readAllBytes(got[0].toPath()));
        // The file must have been fetched from the keep by its object id.
        assertTrue(StandInServer.get().received.contains("GET /user_service/v2/" + user.id + "/keep/" + keep.entries.get(0).optString("object_id")));
    }

    /** A voice item forwarded from the safe box to a picked chat is sent: the forward screen ends as sent. */
    @Test
    public void voiceItemForwardsFromTheSafeBox() throws Exception {
        Users.User user = SignIn.signIn("+886900087001", "Voicer");
        SecureCommDBManager db = SecureCommDBManager.getInstance(user.name);
        Users.User friend = StandInServer.get().users.create("+886900087002");
        db.addContact(friend.name, "Pal", "", friend.id, false, true);
        // The keep and StandInServer's files map both hold the voice object, so the item is
        // already present on the server side.
        KeepArea.keepOf(user).entries.add(new JSONObject().put("object_id", "voice-8701").put("type", 3));
        StandInServer.get().files.put("voice-8701", new byte[]{1, 2, 3});
        long now = SyncTimeUtil.getTime();
        // A type 3 voice row with an empty voice_path and the keep's object id. The call returns
        // the new row's id.
        long id = db.saveSafeBoxMessages(0, 1, now, 3, new JSONObject().put("voice_key", "old-voice")
                .put("voice_duration", 3000).put("voice_path", "").toString(), 0, now, user.name, 1, false, "voice-8701", now);
        java.util.ArrayList<android.os.Parcelable> items = new java.util.ArrayList<>();
        // The row is read back and passed as a Parcelable, as the forward screen takes its
        // messages.
        items.add(db.getSafeBoxMessageById(id));
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ForwardActivity.class)
                .putExtra("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.SafeBoxMessage)
                .putParcelableArrayListExtra(ForwardActivity.PARAM_MESSAGE, items);
        ForwardActivity forward = Robolectric.buildActivity(ForwardActivity.class, intent).setup().get();
        RecyclerView list = forward.findViewById(R.id.listContact);
        // The forward list fills asynchronously; the contact's row is found by its display name.
        assertTrue(StartApp.waitFor(() -> com.cymevia.securecomm.chat.Chat.row(list, "Pal") != null, 10000));
        com.cymevia.securecomm.chat.Chat.row(list, "Pal").findViewById(R.id.itemFrame).performClick();
        forward.findViewById(R.id.btnForward).performClick();

        assertTrue("the forward ends as sent", StartApp.waitFor(forward::isFinishing, 10000));
        // The forward must finish with RESULT_OK, not just finish.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(forward).getResultCode());
    }

    /** A keep file the keep no longer has is answered 404: its download ends, so the safe box's queue goes on. */
    @Test
    public void keepFileTheKeepLacksEndsItsDownload() throws Exception {
        Users.User user = SignIn.signIn("+886900088002", "Lacker");
        // A type 8 file row whose object id is never put into StandInServer's files map.
        long id = SecureCommDBManager.getInstance(user.name).saveSafeBoxMessages(0, 1, 0, 8,
                new JSONObject().put("file_name", "gone.bin").toString(), 0, SyncTimeUtil.getTime(), user.name, 1, false,
                "gone-object", SyncTimeUtil.getTime());
        com.cymevia.securecomm.mqtt.data.GlobalData data = com.cymevia.securecomm.mqtt.data.GlobalData.getInstance(user.name);
        // The id is queued and the downloading flag set, which is the state the direct call below
        // works on.
        data.getSafeBoxUnfinishedIdList().add(id);
        data.setSafeboxDownloading(true);
        SyncKeepModel.getInstance(user.name).downloadUnFinishedSafeBoxFileTask(id, user.name);
        // The flag must be cleared and the id removed from the queue, so later downloads are not
        // blocked behind this one.
        assertTrue("the download is let go", StartApp.waitFor(() -> !data.isSafeboxDownloading(), 10000));
        assertTrue(!data.getSafeBoxUnfinishedIdList().contains(id));
    }
}
