/*
 * Drives the kanban screens under Robolectric and checks two things: what the screens show, and
 * what the StandInServer's KanbanArea and MessagesArea hold afterwards (boards, cards, log
 * entries, tags, viewers, backgrounds, shared messages). Each test starts from signIn, which signs
 * in a fresh account and makes two more users, bob and carol. Most tests then call openBoard,
 * which starts KanbanBoardActivity for a one-to-one room and waits until the board has loaded. The
 * tests reach the other screens by clicks or by intents, finding views with the all, texts and
 * layout helpers and driving touches through tap. The boardScreen field shares the last opened
 * board with tests that pause and resume it so that it reloads.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.account.LanguageTest;
import com.cymevia.securecomm.chat.ChatSendTextTest;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import server.KanbanArea;
import server.MessagesArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The kanban jobs against the stand-in's kanban area: a signed-in account with one-to-one rooms opens
 * each room's kanban as the chat room's kanban button does, and works on boards, cards, tags, sharing and calendars
 * through the kanban screens.
 */
@RunWith(RobolectricTestRunner.class)
public class KanbanTest {

    /**
     * The signed-in account as the server knows it; its id is one half of every room id built by
     * roomOf.
     */
    private Users.User me;
    /**
     * Made fresh in each signIn, so every test's rooms and kanbans start empty on the server side.
     */
    private Users.User bob;
    private Users.User carol;
    /**
     * Fetched after sign-in. Its received list holds one string per request, which the tests match
     * by prefix or suffix to tell which calls the screens made.
     */
    private StandInServer server;
    /**
     * Kanbans held on the server side, looked up by room id. The tests read their boards, cards,
     * log, tags, viewers and background to confirm what the screens sent.
     */
    private KanbanArea area;
    /** The last board opened. */
    private ActivityController<KanbanBoardActivity> boardScreen;

    /**
     * Runs before every test. Later steps rely on the order here: the server and its users are
     * only reached after sign-in.
     */
    @Before
    public void signIn() throws Exception {
        // Makes binding to a custom tabs service fail under Robolectric, so no screen waits on a
        // browser connection.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        // The suffix is 100 plus a value from 0 to 799, giving 100 to 899. Each run therefore
        // signs in under a phone number that usually differs from earlier runs.
        me = com.cymevia.securecomm.SignIn.signIn("+15550200" + (100 + (int) (Math.random() * 800)), "Kim");
        server = StandInServer.get();
        area = server.area(KanbanArea.class);
        // Nicknames are set on the server users only. The names the screens show come from the
        // contacts or titles each test sets up.
        bob = server.users.create("+15550201" + (100 + (int) (Math.random() * 800)));
        bob.nickname = "Bob";
        carol = server.users.create("+15550202" + (100 + (int) (Math.random() * 800)));
        carol.nickname = "Carol";
    }

    @After
    public void logout() {
        // Clears the stored global preferences, so the main account that account() reads does not
        // carry into the next test.
        PreferenceUtil.getInstance().clearGlobalData();
    }

    private String account() {
        // The signed-in account's name, which keys the local database, the data cache and the
        // kanban file paths.
        return PreferenceUtil.getInstance().getMainAccount();
    }

    private static String roomOf(Users.User a, Users.User b) {
        // Puts the smaller id first so both members get the same room id. For example, ids 7 and 3
        // give "3-7" in either argument order.
        return Math.min(a.id, b.id) + "-" + Math.max(a.id, b.id);
    }

    /** Opens a one-to-one room's kanban as the chat room's kanban button does. */
    private KanbanBoardActivity openBoard(Users.User other, String contactName) throws Exception {
        // The extras match what the chat room's kanban button passes: room id, not a group, and
        // the contact name used as the title.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KanbanBoardActivity.class);
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomOf(me, other));
        intent.putExtra(KanbanBoardActivity.PARAM_IS_GROUP, false);
        intent.putExtra(KanbanBoardActivity.PARAM_CONTACT_NAME, contactName);
        // The suffix of the board's info request for this room. Counting it tells a fresh load
        // apart from earlier ones in the same test.
        String info = "/message/v2/kanban/" + me.id + "/info?roomId=" + roomOf(me, other);
        long before = server.received.stream().filter(r -> r.endsWith(info)).count();
        // The board is expected to ask for info twice when the room has no kanban on the server
        // yet and once when it has one. For example, a first open with 0 earlier requests waits
        // for exactly 2, and a second open of the same room waits for 3.
        long infos = before + (area.kanbanOfRoom(roomOf(me, other)) == null ? 2 : 1);
        // Kept in boardScreen so tests can later pause and resume this board to make it reload.
        boardScreen = Robolectric.buildActivity(KanbanBoardActivity.class, intent).setup();
        KanbanBoardActivity board = boardScreen.get();
        // Waits up to 10 seconds for both the exact request count and the hidden progress bar. A
        // count alone could pass before the loaded data is on screen.
        assertTrue("the board loads", StartApp.waitFor(() -> server.received.stream().filter(r -> r.endsWith(info)).count() == infos
                && board.findViewById(R.id.progressBar).getVisibility() == View.GONE, 10000));
        return board;
    }

    /**
     * Returns the matching views in depth-first pre-order. Index 0 is therefore the first match in
     * tree order, which the tests use to pick the first column, card or row.
     */
    private static List<View> all(View root, int id) {
        List<View> found = new ArrayList<>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, List<View> found) {
        // Only the view's own visibility is checked. Invisible and gone views are skipped, but the
        // walk still descends into every ViewGroup.
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    private static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        for (View view : all(root, id)) {
            // Every view matched by id must be a TextView, or this cast throws ClassCastException.
            texts.add(((TextView) view).getText().toString());
        }
        return texts;
    }

    private static void layout(Activity activity) {
        layout(activity.getWindow().getDecorView());
    }

    /** Lays a view out on a phone-sized screen (the host draws nothing by itself). */
    private static void layout(View decor) {
        // RecyclerViews create and bind their rows only during layout. Each read of list rows is
        // therefore preceded by a forced measure and layout at 1080 by 1920 pixels.
        decor.requestLayout();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    /** Me → kanban list shows the account's room kanbans with their titles; a favourite moves first. */
    @Test
    public void kanbanListShowsRoomKanbansAndFavourites() throws Exception {
        // Only bob is saved as a contact with a user id; carol is not, so the two kanbans get
        // their titles from different sources.
        SecureCommDBManager db = SecureCommDBManager.getInstance(account());
        db.addContact(bob.name, "Bob", "", bob.id, false, true);
        db.setContactUserId(bob.name, bob.id);
        // Opening both boards makes a kanban for each room, so the list has two entries before the
        // Me tab is shown.
        openBoard(bob, "Bob");
        openBoard(carol, "Carol");

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        com.google.android.material.bottomnavigation.BottomNavigationView navigation = main.get().findViewById(R.id.navigation);
        // Selecting the Me tab creates KanbanFragment, whose static instance is awaited next; its
        // view is null until the fragment has been created.
        navigation.setSelectedItemId(R.id.navigation_me);
        assertTrue(StartApp.waitFor(() -> KanbanFragment.instance != null && KanbanFragment.instance.getView() != null, 5000));
        View screen = KanbanFragment.instance.getView().findViewById(R.id.recyclerView);
        // Lays the list out again on every poll, because rows only appear after the data arrives
        // and layout binds them.
        assertTrue("both kanbans listed, Carol's named by the stand-in's default title", StartApp.waitFor(() -> {
            layout(screen);
            List<String> titles = texts(screen, R.id.kanbanItemTitleTxt);
            return titles.contains("Bob") && titles.contains("Carol");
        }, 10000));
        // The title the server gives carol's kanban is fetched with a POST ending in
        // /default/title.
        assertTrue(server.received.stream().anyMatch(r -> r.startsWith("POST ") && r.endsWith("/message/v2/kanban/" + me.id + "/default/title")));

        // Whichever title sits second becomes the favourite. The check then holds whatever order
        // the list first had.
        String second = texts(screen, R.id.kanbanItemTitleTxt).get(1);
        // The favourite control at index 1 belongs to the second row, because all returns matches
        // in tree order.
        all(screen, R.id.kanbanItemFavoriteLayout).get(1).performClick();
        assertTrue("the favourite comes first", StartApp.waitFor(() -> {
            layout(screen);
            return texts(screen, R.id.kanbanItemTitleTxt).get(0).equals(second);
        }, 10000));
        // Maps the favourited title back to its room so the server's favourites set can be checked
        // for me.id.
        String favouriteRoom = second.equals("Bob") ? roomOf(me, bob) : roomOf(me, carol);
        assertTrue(area.kanbanOfRoom(favouriteRoom).favorites.contains(me.id));

        // Row 0 is now the favourite, so the started intent must carry that room's id.
        all(screen, R.id.kanbanItemLayout).get(0).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(KanbanBoardActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(favouriteRoom, next.getStringExtra(KanbanBoardActivity.PARAM_ROOM_ID));
        // Builds the board from the intent the list started. Its action bar title must come from
        // the kanban, since this intent carries no contact name.
        KanbanBoardActivity opened = Robolectric.buildActivity(KanbanBoardActivity.class, next).setup().get();
        assertTrue("the board opened from the list shows its kanban's title", StartApp.waitFor(() ->
                second.equals(String.valueOf(opened.getSupportActionBar().getTitle())), 10000));

        // a room the account is not in: its kanban is refused with the service error
        Intent others = new Intent(RuntimeEnvironment.getApplication(), KanbanBoardActivity.class)
                .putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomOf(bob, carol));
        // A room between bob and carol, which the signed-in account is not part of.
        Robolectric.buildActivity(KanbanBoardActivity.class, others).setup();
        // The refusal reaches the user only as a toast holding the error code "(31)".
        assertTrue(StartApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("(31)"), 10000));
        // The refused open must not have made a kanban for the room on the server.
        assertNull(area.kanbanOfRoom(roomOf(bob, carol)));
    }

    /** Boards (columns) are added and renamed, cards added in a column; an empty card title adds nothing; on a
     *  phone the column shows its two cards. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void boardsAndColumns() throws Exception {
        // Runs at a phone size, where one column fills the width; this is why the column checks
        // below expect exactly one title.
        KanbanBoardActivity board = openBoard(bob, "Bob");
        KanbanArea.Kanban kanban = area.kanbanOfRoom(roomOf(me, bob));
        View screen = board.getWindow().getDecorView();
        // Ends in "?" so it matches info requests for any room; it counts the board's reloads
        // after each save.
        String info = "/message/v2/kanban/" + me.id + "/info?";
        for (String title : new String[]{"To do", "Done"}) {
            // Layout before each click: the add controls are rows of a RecyclerView and exist only
            // after layout.
            layout(board);
            all(screen, R.id.addBoardAddLayout).get(0).performClick();
            layout(board);
            ((EditText) all(screen, R.id.addBoardTitleEdTxt).get(0)).setText(title);
            // Both counts are read before the save, so the wait below can see one new board and at
            // least one new info request.
            int count = kanban.boards.size();
            int infos = server.count(0, info);
            all(screen, R.id.addBoardSaveBtn).get(0).performClick();
            assertTrue("the column is made and the board reloaded", StartApp.waitFor(() -> kanban.boards.size() == count + 1
                    && server.count(0, info) > infos && board.findViewById(R.id.progressBar).getVisibility() == View.GONE, 5000));
        }
        RecyclerView columns = board.findViewById(R.id.boardRecyclerView);
        // The result is ignored; the assertEquals after it reports the titles actually shown if
        // the wait ran out.
        StartApp.waitFor(() -> {
            columns.scrollToPosition(0);
            layout(board);
            return texts(screen, R.id.kanbanColumnTitleTxt).equals(List.of("To do"));
        }, 10000);
        assertEquals("the first column shows", List.of("To do"), texts(screen, R.id.kanbanColumnTitleTxt));
        // Scrolling to position 1 at phone width leaves only the second column on screen.
        assertTrue("a swipe shows the second column", StartApp.waitFor(() -> {
            columns.scrollToPosition(1);
            layout(board);
            return texts(screen, R.id.kanbanColumnTitleTxt).equals(List.of("Done"));
        }, 5000));
        // Returns to the first column, because the card steps below work on the first visible
        // add-card row.
        columns.scrollToPosition(0);

        // New card, then a finger on the image beside the title opens the full card screen
        layout(board);
        // Opens the inline card form in the first column. The tap then goes through the real touch
        // path on the create image beside its title.
        all(screen, R.id.addBoardCardAddLayout).get(0).performClick();
        tap(board, all(screen, R.id.addBoardCardCreateImg).get(0));
        StartApp.started(board, KanbanCardCreateActivity.class);

        // a card with an empty title: nothing is sent
        all(screen, R.id.addBoardCardAddLayout).get(0).performClick();
        layout(board);
        ((EditText) all(screen, R.id.addBoardCardTitleEdTxt).get(0)).setText("");
        all(screen, R.id.addBoardCardSaveBtn).get(0).performClick();
        // Each save waits until the server holds the card. If the form closed after saving, it is
        // reopened for the next title.
        for (String title : new String[]{"Buy milk", "Call Bob"}) {
            layout(board);
            ((EditText) all(screen, R.id.addBoardCardTitleEdTxt).get(0)).setText(title);
            all(screen, R.id.addBoardCardSaveBtn).get(0).performClick();
            assertTrue(StartApp.waitFor(() -> kanban.cards.stream().anyMatch(c -> c.optString("title").equals(title)), 5000));
            layout(board);
            if (all(screen, R.id.addBoardCardTitleEdTxt).isEmpty()) {
                all(screen, R.id.addBoardCardAddLayout).get(0).performClick();
            }
        }
        // Two titles were sent and two cards exist, so the empty title sent nothing.
        assertEquals("the empty title added nothing", 2, kanban.cards.size());
        // Every card must belong to the first board, the column the form was opened in.
        assertTrue(kanban.cards.stream().allMatch(c -> c.optLong("boardId") == kanban.boards.get(0).optLong("boardId")));
        // The column lists its cards in the order they were made.
        assertTrue("the column shows both its cards", StartApp.waitFor(() -> {
            layout(board);
            return texts(screen, R.id.kanbanCardTitleTxt).equals(List.of("Buy milk", "Call Bob"));
        }, 5000));

        // rename the second column through its title screen
        assertTrue(StartApp.waitFor(() -> {
            columns.scrollToPosition(1);
            layout(board);
            return texts(screen, R.id.kanbanColumnTitleTxt).equals(List.of("Done"));
        }, 5000));
        // The edit button at index 0 belongs to the only column on screen, "Done", after the
        // scroll above.
        all(screen, R.id.kanbanColumnTitleEditBtn).get(0).performClick();
        Intent rename = shadowOf(board).getNextStartedActivity();
        ChangeKanbanColumnTitleActivity change = Robolectric.buildActivity(ChangeKanbanColumnTitleActivity.class, rename).setup().get();
        ((EditText) change.findViewById(R.id.editNickname)).setText("Finished");
        change.findViewById(R.id.btnSave).performClick();
        // The rename must reach the server's second board and also close the rename screen.
        assertTrue(StartApp.waitFor(() -> kanban.boards.get(1).optString("title").equals("Finished") && change.isFinishing(), 5000));
        // The log records the rename as actionType 5, with the old title "Done" as its value.
        assertTrue(kanban.log.stream().anyMatch(e -> e.optInt("actionType") == 5 && e.optString("actionValue").equals("Done")));
    }

    /** A board with one column "To do", made through the board's add-column path. */
    private KanbanArea.Kanban boardWithColumn(KanbanBoardActivity board, Users.User other) throws Exception {
        KanbanArea.Kanban kanban = area.kanbanOfRoom(roomOf(me, other));
        // Calls the board's createBoard directly rather than through the add-column form. The wait
        // needs exactly one board, so this expects a kanban with no columns yet.
        board.createBoard("To do");
        assertTrue(StartApp.waitFor(() -> kanban.boards.size() == 1 && !texts(board.getWindow().getDecorView(), R.id.kanbanColumnTitleTxt).isEmpty(), 5000));
        return kanban;
    }

    /** Three cards made on the card screen (a phone's size): one with description, executor and a file (uploaded
     *  by presigned link), one touched to colour 5, whose card on the board shows a strip of that colour, one plain;
     *  with an empty title the add action stays disabled. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void createCards() throws Exception {
        SecureCommDBManager db = SecureCommDBManager.getInstance(account());
        // Kept as the contact the executor picker returns below.
        com.cymevia.securecomm.db.data.Contact bobContact = db.addContact(bob.name, "Bob", "", bob.id, false, true);
        KanbanBoardActivity board = openBoard(bob, "Bob");
        KanbanArea.Kanban kanban = boardWithColumn(board, bob);
        View screen = board.getWindow().getDecorView();
        // Storage permissions are granted first so the gallery pick below is not stopped by a
        // permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "trip.jpg");
        // The file is named trip.jpg but holds plain text bytes, so the upload check further down
        // can tell the written bytes from what is uploaded.
        java.nio.file.Files.write(file.toPath(), "trip notes".getBytes());

        // Each pass opens a new card screen from the column's create image. Only "Pack" and "Plan
        // trip" get extra steps.
        for (String title : new String[]{"Plan trip", "Pack", "Go"}) {
            layout(board);
            all(screen, R.id.addBoardCardCreateImg).get(0).performClick();
            Intent create = shadowOf(board).getNextStartedActivity();
            assertEquals(KanbanCardCreateActivity.class.getName(), create.getComponent().getClassName());
            ActivityController<KanbanCardCreateActivity> controller = Robolectric.buildActivity(KanbanCardCreateActivity.class, create).setup();
            KanbanCardCreateActivity card = controller.get();
            // The add action starts disabled while the title is empty and is checked again once
            // the title is set.
            assertFalse("no title: the add action is disabled", shadowOf(card).getOptionsMenu().findItem(R.id.add_action).isEnabled());
            ((EditText) card.findViewById(R.id.editTitle)).setText(title);
            if (title.equals("Pack")) {
                // The colour button is first checked as reachable, then tapped through the touch
                // path; the looper is idled so the choice takes effect before saving.
                LanguageTest.assertReachable(card.findViewById(R.id.chatBubbleBtn5));
                tap(card, card.findViewById(R.id.chatBubbleBtn5));
                ShadowLooper.idleMainLooper();
            }
            if (title.equals("Plan trip")) {
                ((EditText) card.findViewById(R.id.editDesc)).setText("Book flights");
                card.findViewById(R.id.executorFrame).performClick();
                Intent picker = shadowOf(card).getNextStartedActivity();
                assertEquals(PickContactActivity.class.getName(), picker.getComponent().getClassName());
                // Hands back bob's contact as the picker's result, under the key the card screen
                // reads.
                shadowOf(card).receiveResult(picker, Activity.RESULT_OK,
                        new Intent().putParcelableArrayListExtra("PARAM_TAG_CONTACT_LIST", new ArrayList<>(List.of(bobContact))));
                layout(card);
                ((RecyclerView) card.findViewById(R.id.fileRecycleView)).getChildAt(0).findViewById(R.id.mainView).performClick();
                org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lytChooseGallery).performClick();
                shadowOf(card).receiveResult(shadowOf(card).getNextStartedActivity(), Activity.RESULT_OK,
                        new Intent().putExtra("imagePath", file.getAbsolutePath()));
            }
            assertTrue(shadowOf(card).getOptionsMenu().findItem(R.id.add_action).isEnabled());
            shadowOf(card).clickMenuItem(R.id.add_action);
            // Waits up to 10 seconds, which covers the presigned-link request and the upload
            // before the screen closes.
            assertTrue("the card is made and the screen closes", StartApp.waitFor(card::isFinishing, 10000));
        }
        // Cards are listed in the order made, so index 0 is "Plan trip".
        assertEquals(3, kanban.cards.size());
        JSONObject first = kanban.cards.get(0);
        assertEquals("Plan trip", first.getString("title"));
        // The server must hold the description only in encrypted form inside payload, never as
        // plain text.
        assertFalse("the description goes encrypted", first.getString("payload").contains("Book flights"));
        assertEquals(bob.id, first.getJSONArray("delegateIds").getLong(0));
        String objectId = first.getJSONArray("files").getJSONObject(0).getString("objectId");
        byte[] stored = server.files.get(objectId);
        // The stored bytes begin with 0xFF 0xD8, the JPEG start marker; the written text does not,
        // so what was uploaded is not the file's raw bytes.
        assertTrue("the picture's scaled copy (a JPEG) was uploaded", stored.length > 2 && stored[0] == (byte) 0xFF && stored[1] == (byte) 0xD8);
        // One presigned link was asked for, with num=1 for the single file.
        assertTrue(server.received.stream().anyMatch(r -> r.endsWith("/user_service/v3/kanban/presigned/" + me.id + "?num=1")));

        // back on the board the column lists the new cards
        boardScreen.pause().resume();
        assertTrue(StartApp.waitFor(() -> {
            layout(board);
            return texts(screen, R.id.kanbanCardTitleTxt).containsAll(List.of("Plan trip", "Pack"));
        }, 10000));
        // Card layouts and card titles are found in the same tree order, so the index of "Pack"
        // among the titles picks its card layout.
        View strip = all(screen, R.id.kanbanCardLayout).get(texts(screen, R.id.kanbanCardTitleTxt).indexOf("Pack"))
                .findViewById(R.id.kanbanCardPreviewColor);
        // The strip must be shown and laid out with a non-zero size; the message includes the
        // width it got.
        assertTrue("Pack's card shows a colour strip, " + strip.getWidth() + " px wide", strip.isShown() && strip.getWidth() > 0 && strip.getHeight() > 0);
        // The strip's fill must equal the theme's chat_bubble_5 colour, the same attribute that
        // colour button 5 offers.
        assertEquals("in colour 5", com.cymevia.securecomm.ui2.view.util.Tools.getAttrColor(board, R.attr.chat_bubble_5),
                ((GradientDrawable) strip.getBackground()).getColor().getDefaultColor());

        // opened from its column, the card fetches its picture from the file address
        all(screen, R.id.kanbanCardLayout).get(texts(screen, R.id.kanbanCardTitleTxt).indexOf("Plan trip")).performClick();
        Robolectric.buildActivity(KanbanCardDetailActivity.class, shadowOf(board).getNextStartedActivity()).setup();
        java.io.File fetched = com.cymevia.securecomm.ui2.view.util.Tools.getKanbanFileByObjectId(objectId, account());
        // Waits until the fetched file is as long as the stored one, then compares every byte.
        assertTrue("the card's picture is fetched", StartApp.waitFor(() -> fetched.length() == stored.length, 10000));
        assertTrue(java.util.Arrays.equals(stored, java.nio.file.Files.readAllBytes(fetched.toPath())));
    }

    /** Of two checklist rows added on the card screen, the one deleted from the menu a finger held on it opens
     *  is not sent with the card. */
    @Test
    public void checklistRowDeletedOnCardScreen() throws Exception {
        KanbanBoardActivity board = openBoard(bob, "Bob");
        KanbanArea.Kanban kanban = boardWithColumn(board, bob);
        layout(board);
        all(board.getWindow().getDecorView(), R.id.addBoardCardCreateImg).get(0).performClick();
        KanbanCardCreateActivity card = Robolectric.buildActivity(KanbanCardCreateActivity.class,
                shadowOf(board).getNextStartedActivity()).setup().get();
        ((EditText) card.findViewById(R.id.editTitle)).setText("Pack");
        // The checklist always ends with an empty entry row; typing into it and pressing Enter
        // adds a row above it.
        RecyclerView rows = card.findViewById(R.id.checkListRecycleView);
        for (String item : new String[]{"Map", "Boots"}) {
            layout(card);
            // Takes the last child each time, which after layout is the entry row. Focus is
            // requested before typing so the Enter key reaches the field that holds the text.
            EditText add = rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.checkItemText);
            add.requestFocus();
            add.setText(item);
            add.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        }
        layout(card);
        // Row 0 is "Map", the first row added; a long press opens the row menu as an AlertDialog.
        assertTrue(rows.getChildAt(0).performLongClick());
        android.app.AlertDialog menu = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The first menu entry must be the delete string before it is clicked.
        assertEquals(card.getString(R.string.btn_delete), String.valueOf(menu.getListView().getAdapter().getItem(0)));
        shadowOf(menu.getListView()).performItemClick(0);
        shadowOf(card).clickMenuItem(R.id.add_action);
        assertTrue("the card is made and the screen closes", StartApp.waitFor(card::isFinishing, 10000));
        // Only "Boots" remains in what was sent; the deleted "Map" row is left out.
        org.json.JSONArray checklist = kanban.cards.get(0).getJSONArray("checklist");
        assertEquals("the deleted row is not sent: " + checklist, 1, checklist.length());
        assertEquals("Boots", checklist.getJSONObject(0).getString("title"));
    }

    /** On the edit screen (as the log opens it) a checklist row the card holds ticked is struck through and its
     *  text stays smooth (anti-aliased). */
    @Test
    public void tickedChecklistRowStruckThroughAndSmooth() throws Exception {
        KanbanBoardActivity board = openBoard(bob, "Bob");
        KanbanArea.Kanban kanban = boardWithColumn(board, bob);
        addCards(board, kanban, "Pack");
        // The checklist is written into the server's card after it was made, so the edit screen
        // can only learn of it by loading the card. Map is ticked (checked 1) and Boots is not
        // (checked 0).
        kanban.cards.get(0).put("checklist", new org.json.JSONArray()
                .put(new JSONObject().put("itemId", 9001).put("title", "Map").put("checked", 1))
                .put(new JSONObject().put("itemId", 9002).put("title", "Boots").put("checked", 0)));

        // Built with the same three extras the log uses to open a card: room id, kanban id and
        // card id.
        KanbanCardEditActivity card = Robolectric.buildActivity(KanbanCardEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                KanbanCardEditActivity.class).putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomOf(me, bob))
                .putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, kanban.id)
                .putExtra(KanbanBoardActivity.PARAM_CARD_ID, kanban.cards.get(0).getLong("cardId"))).setup().get();
        View rows = card.findViewById(R.id.checkListRecycleView);
        assertTrue("the card's checklist shows", StartApp.waitFor(() -> {
            layout(card);
            return texts(rows, R.id.checkItemText).containsAll(List.of("Map", "Boots"));
        }, 5000));
        // Row order is not assumed; the Map row is found by the index of its text.
        TextView map = (TextView) all(rows, R.id.checkItemText).get(texts(rows, R.id.checkItemText).indexOf("Map"));
        // Both paint flags are checked as bits, so other flags on the same paint do not matter.
        assertTrue("the ticked row is struck through", (map.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertTrue("and drawn smooth", (map.getPaintFlags() & android.graphics.Paint.ANTI_ALIAS_FLAG) != 0);
    }

    /** Cards made through the column's add-card path. */
    private void addCards(KanbanBoardActivity board, KanbanArea.Kanban kanban, String... titles) throws Exception {
        // All cards go into the first board, so a kanban with at least one column is needed.
        long boardId = kanban.boards.get(0).getLong("boardId");
        for (String title : titles) {
            int count = kanban.cards.size();
            // Calls the board's add-card method directly. Each card waits for the server count to
            // grow by one, so cards are made strictly one after another.
            board.createBoardCard(boardId, 1, title);
            assertTrue(StartApp.waitFor(() -> kanban.cards.size() == count + 1, 5000));
        }
        // Only the first title is waited for on screen, as the sign that the board has redrawn its
        // column.
        assertTrue(StartApp.waitFor(() -> {
            layout(board);
            return texts(board.getWindow().getDecorView(), R.id.kanbanCardTitleTxt).contains(titles[0]);
        }, 5000));
    }

    /** A card opened from its column shows its details (also once I have a profile photo) and takes a reply (a
     *  blank one is not sent); on the edit screen (as the log opens it) a new title and description are saved on
     *  leaving, an emptied title is put back. */
    @Test
    public void viewAndEditCard() throws Exception {
        // my profile photo, picked and cropped (the account page hands the picked picture to the crop screen)
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                CropImageActivity.class).putExtra("PARAM_PATH", com.cymevia.securecomm.chat.ChatImageTest.image("me.png", Color.BLUE)
                .getAbsolutePath())).setup().get();
        // Saving the crop sets the profile photo; up to 15 seconds are allowed before the crop
        // screen must finish.
        crop.findViewById(R.id.btnDone).performClick();
        assertTrue("my photo is set", StartApp.waitFor(crop::isFinishing, 15000));
        KanbanBoardActivity board = openBoard(bob, "Bob");
        KanbanArea.Kanban kanban = boardWithColumn(board, bob);
        addCards(board, kanban, "Buy milk", "Call Bob");
        // The waits below read this same object again, expecting the area to change it when a
        // reply or edit arrives.
        JSONObject card = kanban.cards.get(0);

        // Card layout 0 is "Buy milk", the first card made.
        all(board.getWindow().getDecorView(), R.id.kanbanCardLayout).get(0).performClick();
        Intent open = shadowOf(board).getNextStartedActivity();
        assertEquals(KanbanCardDetailActivity.class.getName(), open.getComponent().getClassName());
        KanbanCardDetailActivity detail = Robolectric.buildActivity(KanbanCardDetailActivity.class, open).setup().get();
        assertTrue(StartApp.waitFor(() -> ((TextView) detail.findViewById(R.id.cardTitle)).getText().toString().equals("Buy milk"), 5000));
        // The detail screen names the column the card is in.
        assertEquals("To do", ((TextView) detail.findViewById(R.id.boardTitleTxt)).getText().toString());
        // my picture beside the reply box: the small one of my photo when on disk, else my letter tile
        assertNotNull(((ImageView) detail.findViewById(R.id.kanbanCardCreatorImg)).getDrawable());
        // the add-comment row opens the reply bar
        detail.findViewById(R.id.kanbanCardAddCommentLayout).performClick();
        // Idles the looper for 200 ms so the reply bar has time to appear before its visibility is
        // read.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue("the reply bar shows", detail.findViewById(R.id.bottomFunctionLayout).isShown());
        EditText message = detail.findViewById(R.id.inputMessageEdt);
        // A blank reply is sent first. The reply array must still hold exactly one entry
        // afterwards, which shows the blank one was not sent.
        message.setText("   ");
        detail.findViewById(R.id.bt_send).performClick();
        message.setText("On it");
        detail.findViewById(R.id.bt_send).performClick();
        assertTrue(StartApp.waitFor(() -> card.optJSONArray("reply").length() == 1, 5000));
        assertEquals("On it", card.getJSONArray("reply").getJSONObject(0).getString("payload"));

        Intent edit = new Intent(RuntimeEnvironment.getApplication(), KanbanCardEditActivity.class)
                .putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomOf(me, bob))
                .putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, kanban.id)
                .putExtra(KanbanBoardActivity.PARAM_CARD_ID, card.getLong("cardId"));
        ActivityController<KanbanCardEditActivity> editing = Robolectric.buildActivity(KanbanCardEditActivity.class, edit).setup();
        EditText title = editing.get().findViewById(R.id.editTitle);
        assertTrue(StartApp.waitFor(() -> title.getText().toString().equals("Buy milk"), 5000));
        // Clearing the title and then pausing and resuming must restore the old title instead of
        // saving an empty one.
        title.setText("");
        editing.pause().resume();
        assertEquals("an emptied title is put back", "Buy milk", title.getText().toString());
        title.setText("Buy oat milk");
        ((EditText) editing.get().findViewById(R.id.editDesc)).setText("2 litres");
        // Pausing is what saves the edit; no save button is pressed.
        editing.pause();
        assertTrue(StartApp.waitFor(() -> card.optString("title").equals("Buy oat milk") && !card.optString("payload").isEmpty(), 5000));
        // The description is sent in encrypted form in payload, so its plain text must not appear
        // there.
        assertFalse(card.getString("payload").contains("2 litres"));

        // Rebuilt from the same intent the column started, so the detail screen loads the edited
        // card again.
        KanbanCardDetailActivity again = Robolectric.buildActivity(KanbanCardDetailActivity.class, open).setup().get();
        assertTrue("the detail shows the new title and the decrypted description", StartApp.waitFor(() ->
                ((TextView) again.findViewById(R.id.cardTitle)).getText().toString().equals("Buy oat milk")
                        && ((TextView) again.findViewById(R.id.cardDesc)).getText().toString().equals("2 litres"), 5000));
        // The log records the title change as actionType 7, with the old title as its value.
        assertTrue(kanban.log.stream().anyMatch(e -> e.optInt("actionType") == 7 && e.optString("actionValue").equals("Buy milk")));

        // copied from the edit screen's sheet into its own column
        KanbanCardEditActivity copying = Robolectric.buildActivity(KanbanCardEditActivity.class, edit).setup().get();
        assertTrue(StartApp.waitFor(() -> ((EditText) copying.findViewById(R.id.editTitle)).getText().toString().equals("Buy oat milk"), 5000));
        // The more menu entry opens a sheet; its copy entry then opens a dialog, which becomes the
        // latest dialog.
        shadowOf(copying).clickMenuItem(R.id.action_kanban_more);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.kanbanCardCopy).performClick();
        android.app.Dialog copy = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.Spinner kanbans = copy.findViewById(R.id.kanbanSelectSpn);
        android.widget.Spinner columns = copy.findViewById(R.id.kanbanBoardSelectSpn);
        // The spinners fill in after the kanban and column lists load. The copy defaults to the
        // card's own kanban, titled "Bob", and its own column.
        assertTrue("the copy offers this kanban and column", StartApp.waitFor(() -> kanbans.getSelectedItem() != null
                && kanbans.getSelectedItem().toString().equals("Bob") && columns.getSelectedItem() != null
                && columns.getSelectedItem().toString().equals("To do"), 10000));
        copy.findViewById(R.id.kanbanCopyBtn).performClick();
        // The copy is added as the third card; it must also close the edit screen.
        assertTrue("the copy is made and the screen closes", StartApp.waitFor(() -> kanban.cards.size() == 3 && copying.isFinishing(), 10000));
        assertEquals("Buy oat milk", kanban.cards.get(2).getString("title"));
        // The copy lands in the same column as the card it was copied from.
        assertEquals(card.getLong("boardId"), kanban.cards.get(2).getLong("boardId"));
    }

    /** Cards archived from the card screen's sheet and by dropping one on the board's top band show on the
     *  archive screen; the log screen lists what happened and marks it read; tags are made on the tag screens (the
     *  editor opens at its top, its colours squares in rows; an empty name is refused with the service error) and a
     *  finger on a tag's row picks it. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void logArchiveAndTags() throws Exception {
        KanbanBoardActivity board = openBoard(bob, "Bob");
        KanbanArea.Kanban kanban = boardWithColumn(board, bob);
        addCards(board, kanban, "Alpha", "Beta", "Gamma");

        // Card 0 is "Alpha"; it is archived through the detail screen's sheet.
        all(board.getWindow().getDecorView(), R.id.kanbanCardLayout).get(0).performClick();
        KanbanCardDetailActivity detail = Robolectric.buildActivity(KanbanCardDetailActivity.class,
                shadowOf(board).getNextStartedActivity()).setup().get();
        shadowOf(detail).clickMenuItem(R.id.action_kanban_more);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.kanbanCardArchive).performClick();
        assertTrue(StartApp.waitFor(() -> kanban.cards.get(0).optInt("isArchive") == 1, 5000));
        com.cymevia.securecomm.ui2.model.data.BoardCardItem beta = new com.cymevia.securecomm.ui2.model.data.BoardCardItem(kanban.cards.get(1));
        // Calls the board's archive action directly with "Beta", the same call the test treats as
        // a drop on the board's top band.
        board.archivedBoardCardAction(beta);
        assertTrue(StartApp.waitFor(() -> kanban.cards.stream().filter(c -> c.optInt("isArchive") == 1).count() == 2, 5000));

        Intent archived = new Intent(RuntimeEnvironment.getApplication(), KanbanArchivedActivity.class)
                .putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, kanban.id)
                .putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomOf(me, bob))
                .putExtra(KanbanBoardActivity.PARAM_IS_VIEWER_EDITABLE, true);
        KanbanArchivedActivity archive = Robolectric.buildActivity(KanbanArchivedActivity.class, archived).setup().get();
        View archivedList = archive.findViewById(R.id.recyclerView);
        // The result is ignored; the assertEquals after it reports the actual order if the wait
        // ran out.
        StartApp.waitFor(() -> {
            layout(archivedList);
            return texts(archivedList, R.id.kanbanCardTitleTxt).equals(List.of("Beta", "Alpha"));
        }, 5000);
        assertEquals("both archived cards listed, the last archived first", List.of("Beta", "Alpha"),
                texts(archivedList, R.id.kanbanCardTitleTxt));

        Intent log = new Intent(RuntimeEnvironment.getApplication(), KanbanLogActivity.class)
                .putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, kanban.id)
                .putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomOf(me, bob));
        KanbanLogActivity logScreen = Robolectric.buildActivity(KanbanLogActivity.class, log).setup().get();
        // Log lines are newest first, so the later archiving of "Beta" comes before that of
        // "Alpha".
        assertTrue("the log lists the archiving, newest first", StartApp.waitFor(() -> {
            View list = logScreen.findViewById(R.id.recyclerView);
            layout(list);
            List<String> lines = texts(list, R.id.kanbanLogContentTxt);
            return lines.size() >= 2 && lines.get(0).contains("Beta") && lines.get(1).contains("Alpha");
        }, 5000));
        // The read time for me.id defaults to 0 when missing, so any positive value shows the log
        // screen marked it read.
        assertTrue("opening the log marks it read", kanban.readTime.getOrDefault(me.id, 0L) > 0);

        Intent tags = new Intent(RuntimeEnvironment.getApplication(), KanbanTagsCreateActivity.class)
                .putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, kanban.id)
                .putParcelableArrayListExtra("PARAM_KANBAN_TAG_LIST", new ArrayList<>());
        KanbanTagsCreateActivity tagScreen = Robolectric.buildActivity(KanbanTagsCreateActivity.class, tags).setup().get();
        // The empty name is tried first, so the refusal is checked before any tag exists.
        for (String name : new String[]{"", "Urgent", "Later"}) {
            tagScreen.findViewById(R.id.frameCreateNewTag).performClick();
            Intent editIntent = shadowOf(tagScreen).getNextStartedActivity();
            KanbanTagsEditActivity edit = Robolectric.buildActivity(KanbanTagsEditActivity.class, editIntent).setup().get();
            // The second child of the toolbar's parent is the scrolling content; its scroll offset
            // must be 0 when the editor opens.
            assertEquals("the tag editor opens at its top", 0, ((ViewGroup) edit.findViewById(R.id.toolbar).getParent()).getChildAt(1).getScrollY());
            assertColoursInRows(edit);
            ((EditText) edit.findViewById(R.id.editTagName)).setText(name);
            shadowOf(edit).clickMenuItem(R.id.add_action);
            // An empty name is refused with a toast holding "(2)". The editor stays open and no
            // result is handed back, so the loop moves on.
            if (name.isEmpty()) {
                assertTrue("an empty name is refused", StartApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                        && ShadowToast.getTextOfLatestToast().contains("(2)"), 5000));
                assertFalse(edit.isFinishing());
                continue;
            }
            assertTrue(StartApp.waitFor(edit::isFinishing, 5000));
            // Hands the editor's result back to the tag screen, the way the system would when the
            // editor finishes.
            shadowOf(tagScreen).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        }
        assertTrue("the tag list shows both tags", StartApp.waitFor(() -> {
            View list = tagScreen.findViewById(R.id.bottomRecyclerView);
            layout(list);
            return texts(list, R.id.kanbanTagTitle).equals(List.of("Urgent", "Later"));
        }, 5000));
        assertEquals(2, kanban.tags.size());
        // Row 1 is "Later". It is picked by a real touch, and the looper is idled so the pick is
        // applied before done.
        tap(tagScreen, ((RecyclerView) tagScreen.findViewById(R.id.bottomRecyclerView)).getChildAt(1));
        ShadowLooper.idleMainLooper();
        shadowOf(tagScreen).clickMenuItem(R.id.done_action);
        List<com.cymevia.securecomm.ui2.model.data.BoardCardItem.TagBean> picked = shadowOf(tagScreen).getResultIntent()
                .getParcelableArrayListExtra("PARAM_KANBAN_TAG_LIST");
        // When the result does not hold exactly one tag, the whole list is shown in the failure
        // message.
        assertEquals("the touched tag is picked", "Later", picked.size() == 1 ? picked.get(0).getTitle() : picked.toString());
    }

    /** A tag picked for a new card shows once on the card screen, however often the screen is laid out. */
    @Test
    public void pickedTagShowsOnce() throws Exception {
        KanbanBoardActivity board = openBoard(bob, "Bob");
        boardWithColumn(board, bob);
        layout(board);
        all(board.getWindow().getDecorView(), R.id.addBoardCardCreateImg).get(0).performClick();
        KanbanCardCreateActivity card = Robolectric.buildActivity(KanbanCardCreateActivity.class,
                shadowOf(board).getNextStartedActivity()).setup().get();
        card.findViewById(R.id.tagFrame).performClick();
        // The tag is built here with id 1 and is never sent to the server; the card screen gets it
        // only as the picker's result.
        com.cymevia.securecomm.ui2.model.data.BoardCardItem.TagBean later = new com.cymevia.securecomm.ui2.model.data.BoardCardItem.TagBean();
        later.setTagId(1);
        later.setTitle("Later");
        // StartApp.started supplies the intent the card screen started, which receiveResult
        // answers.
        shadowOf(card).receiveResult(StartApp.started(card, KanbanTagsCreateActivity.class), Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("PARAM_KANBAN_TAG_LIST", new ArrayList<>(List.of(later))));
        View tags = card.findViewById(R.id.tagListLayout);
        assertTrue("the tag shows", StartApp.waitFor(() -> {
            layout(card);
            return !texts(tags, R.id.kanbanCardTagTxt).isEmpty();
        }, 5000));
        // Two more layout passes follow once the tag shows, so a tag view added on each layout
        // would show up as a second "Later".
        layout(card);
        layout(card);
        assertEquals(List.of("Later"), texts(tags, R.id.kanbanCardTagTxt));
    }

    private List<String> viewerNames(KanbanViewerActivity screen) {
        View list = screen.findViewById(R.id.recyclerView);
        layout(list);
        List<String> names = texts(list, R.id.textContact);
        // Removes only the first empty string, since List.remove(Object) drops one match.
        names.remove("");
        return names;
    }

    /** The kanban is shared with two contacts (read only), one gets edit rights and the other is removed on
     *  the viewer's info screen; inviting a contact without an account is refused with the service error. */
    @Test
    public void shareKanbanWithViewers() throws Exception {
        openBoard(bob, "Bob");
        KanbanArea.Kanban kanban = area.kanbanOfRoom(roomOf(me, bob));
        // Dave has no nickname; the name "Dave" comes from the contact saved below.
        Users.User dave = server.users.create("+15550203" + (100 + (int) (Math.random() * 800)));
        SecureCommDBManager db = SecureCommDBManager.getInstance(account());
        com.cymevia.securecomm.db.data.Contact carolContact = db.addContact(carol.name, "Carol", "", carol.id, false, true);
        com.cymevia.securecomm.db.data.Contact daveContact = db.addContact(dave.name, "Dave", "", dave.id, false, true);
        // This contact's id has no user made on the server side, so inviting it must be refused.
        com.cymevia.securecomm.db.data.Contact ghost = db.addContact("u999999", "Ghost", "", 999999, false, true);

        Intent share = new Intent(RuntimeEnvironment.getApplication(), KanbanViewerActivity.class)
                .putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, kanban.id)
                .putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomOf(me, bob));
        KanbanViewerActivity viewers = Robolectric.buildActivity(KanbanViewerActivity.class, share).setup().get();
        // The viewer screen's first request ends in /share?kanbanId= followed by this kanban's id.
        assertTrue(StartApp.waitFor(() -> server.received.stream().anyMatch(r -> r.endsWith("/share?kanbanId=" + kanban.id)), 5000));
        // Two rounds: the contact without an account alone, then carol and dave together. Both
        // rounds pass editable 0, meaning read only.
        for (List<com.cymevia.securecomm.db.data.Contact> picked : List.of(List.of(ghost), List.of(carolContact, daveContact))) {
            viewers.findViewById(R.id.inviteFrame).performClick();
            Intent picker = shadowOf(viewers).getNextStartedActivity();
            assertEquals(PickContactActivity.class.getName(), picker.getComponent().getClassName());
            shadowOf(viewers).receiveResult(picker, Activity.RESULT_OK, new Intent()
                    .putParcelableArrayListExtra("PARAM_KANBAN_VIEWER", new ArrayList<>(picked))
                    .putExtra("PARAM_KANBAN_VIEWER_EADITABLE", 0));
            // Only the round with the contact without an account waits for the "(2)" toast; the
            // other round is checked through the list below.
            if (picked.contains(ghost)) {
                assertTrue("no such account", StartApp.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                        && ShadowToast.getTextOfLatestToast().contains("(2)"), 5000));
            }
        }
        assertTrue("both viewers listed", StartApp.waitFor(() -> viewerNames(viewers).containsAll(List.of("Carol", "Dave")), 5000));
        // Carol was invited read only, so her value in the server's viewers map is 0.
        assertEquals(Integer.valueOf(0), kanban.viewers.get(carol.id));

        // For each name, the row is found by the index of its text, and that row's mainFrame opens
        // the viewer's info screen.
        for (String name : new String[]{"Carol", "Dave"}) {
            View list = viewers.findViewById(R.id.recyclerView);
            layout(list);
            int row = texts(list, R.id.textContact).indexOf(name);
            all(list, R.id.mainFrame).get(row).performClick();
            Intent infoIntent = shadowOf(viewers).getNextStartedActivity();
            ActivityController<KanbanViewerInfoActivity> info = Robolectric.buildActivity(KanbanViewerInfoActivity.class, infoIntent).setup();
            if (name.equals("Carol")) {
                // Clicking the switch gives carol edit rights, 1 on the server, before going back.
                info.get().findViewById(R.id.switchViewerEditable).performClick();
                assertTrue(StartApp.waitFor(() -> Integer.valueOf(1).equals(kanban.viewers.get(carol.id)), 5000));
                info.get().onBackPressed();
            } else {
                // Removing dave finishes the info screen.
                info.get().findViewById(R.id.frameViewerKick).performClick();
                assertTrue(StartApp.waitFor(() -> info.get().isFinishing(), 5000));
            }
            // Hands the info screen's result back to the viewer list, so the list can update.
            shadowOf(viewers).receiveResult(infoIntent, shadowOf(info.get()).getResultCode(), shadowOf(info.get()).getResultIntent());
        }
        assertTrue("Dave is gone, Carol may edit", StartApp.waitFor(() -> viewerNames(viewers).equals(List.of("Carol")), 5000));
        // Copied into a HashMap so the comparison is only about entries, whatever map type the
        // server uses.
        assertEquals(java.util.Map.of(carol.id, 1), new java.util.HashMap<>(kanban.viewers));
    }

    /** A finger dragging the edit switch of a viewer who may edit to off, on the viewer's info screen, takes the
     *  right away as a tap does. */
    @Test
    public void dragViewerSwitchOff() throws Exception {
        openBoard(bob, "Bob");
        KanbanArea.Kanban kanban = area.kanbanOfRoom(roomOf(me, bob));
        com.cymevia.securecomm.db.data.Contact carolContact = SecureCommDBManager.getInstance(account())
                .addContact(carol.name, "Carol", "", carol.id, false, true);
        KanbanViewerActivity viewers = Robolectric.buildActivity(KanbanViewerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                KanbanViewerActivity.class).putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, kanban.id)
                .putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomOf(me, bob))).setup().get();
        viewers.findViewById(R.id.inviteFrame).performClick();
        shadowOf(viewers).receiveResult(shadowOf(viewers).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putParcelableArrayListExtra("PARAM_KANBAN_VIEWER", new ArrayList<>(List.of(carolContact)))
                .putExtra("PARAM_KANBAN_VIEWER_EADITABLE", 1));
        assertTrue(StartApp.waitFor(() -> viewerNames(viewers).contains("Carol"), 5000));
        View list = viewers.findViewById(R.id.recyclerView);
        all(list, R.id.mainFrame).get(texts(list, R.id.textContact).indexOf("Carol")).performClick();
        KanbanViewerInfoActivity info = Robolectric.buildActivity(KanbanViewerInfoActivity.class,
                shadowOf(viewers).getNextStartedActivity()).setup().get();
        View editable = info.findViewById(R.id.switchViewerEditable);
        assertTrue("Carol may edit", ((android.widget.Switch) editable).isChecked());
        // Layout first, so getLocationInWindow and the switch's width hold real values.
        layout(info);
        int[] at = new int[2];
        editable.getLocationInWindow(at);
        // Starts 5 pixels inside the right padding, where the thumb of a checked switch sits, at
        // half the switch's height.
        float x = at[0] + editable.getWidth() - editable.getPaddingRight() - 5, y = at[1] + editable.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) { // from the thumb at the right end, leftwards
            // The events go at times now, +50, +100 and +150 ms. Their x is the start, 150 left,
            // then 300 left twice, so the UP lands where the last move ended.
            MotionEvent event = MotionEvent.obtain(now, now + 50 * i, actions[i], x - Math.min(i, 2) * 150, y, 0);
            // Sent to the root view, so the window's own hit testing decides that the switch gets
            // the drag.
            editable.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        assertFalse(((android.widget.Switch) editable).isChecked());
        // The drag must reach the server just as a tap does, setting carol's value to 0.
        assertTrue("the dragged switch takes the edit right away", StartApp.waitFor(() ->
                Integer.valueOf(0).equals(kanban.viewers.get(carol.id)), 5000));
    }

    /** Makes a card on the card screen opened from the board's column; a due day is picked in the deadline sheet
     *  (Done), or picked and then cleared. */
    private void cardWithDeadline(KanbanBoardActivity board, String title, java.util.Calendar day, boolean clear) throws Exception {
        cardWithDeadline(board, title, day, clear, null);
    }

    /** The same, with this executor picked (when not null) as the card screen's executor picker returns it. */
    private void cardWithDeadline(KanbanBoardActivity board, String title, java.util.Calendar day, boolean clear,
                                  com.cymevia.securecomm.db.data.Contact executor) throws Exception {
        layout(board);
        // The create image at index 0 opens the card screen for the first column.
        all(board.getWindow().getDecorView(), R.id.addBoardCardCreateImg).get(0).performClick();
        KanbanCardCreateActivity card = Robolectric.buildActivity(KanbanCardCreateActivity.class,
                shadowOf(board).getNextStartedActivity()).setup().get();
        ((EditText) card.findViewById(R.id.editTitle)).setText(title);
        if (executor != null) {
            card.findViewById(R.id.executorFrame).performClick();
            // StartApp.started supplies the picker intent that the card screen started, which is
            // answered with the executor's contact.
            shadowOf(card).receiveResult(StartApp.started(card, PickContactActivity.class), Activity.RESULT_OK,
                    new Intent().putParcelableArrayListExtra("PARAM_TAG_CONTACT_LIST", new ArrayList<>(List.of(executor))));
        }
        card.findViewById(R.id.deadlineFrame).performClick();
        // The calendar view is given MONTH + 1, since java.util.Calendar counts January as month
        // 0.
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((com.haibin.calendarview.CalendarView) sheet.findViewById(R.id.calendarView)).scrollToCalendar(
                day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH) + 1, day.get(java.util.Calendar.DAY_OF_MONTH));
        // Done keeps the day scrolled to; Clear drops it, so the card is sent without a deadline.
        sheet.findViewById(clear ? R.id.textClear : R.id.textDone).performClick();
        shadowOf(card).clickMenuItem(R.id.add_action);
        // Waits up to 10 seconds for the card screen to save and close.
        assertTrue(StartApp.waitFor(card::isFinishing, 10000));
    }

    /** Cards with due dates in two kanbans show on the account's calendar (as the Me screen's calendar opens
     *  it) and each kanban's own calendar; a deadline picked and cleared gives a card without one; the kanban gets
     *  another background. */
    @Test
    public void calendarsAndDueDates() throws Exception {
        java.util.Calendar soon = java.util.Calendar.getInstance();
        // Two days and five days from now, so both due dates fall in the future and "soon" sorts
        // before "later".
        soon.add(java.util.Calendar.DAY_OF_MONTH, 2);
        java.util.Calendar later = java.util.Calendar.getInstance();
        later.add(java.util.Calendar.DAY_OF_MONTH, 5);
        KanbanBoardActivity bobBoard = openBoard(bob, "Bob");
        KanbanArea.Kanban bobKanban = boardWithColumn(bobBoard, bob);
        cardWithDeadline(bobBoard, "Pay rent", soon, false);
        // Same day as "Pay rent" but cleared, so it is the card expected to have expire 0.
        cardWithDeadline(bobBoard, "Someday", soon, true);
        KanbanBoardActivity carolBoard = openBoard(carol, "Carol");
        boardWithColumn(carolBoard, carol);
        cardWithDeadline(carolBoard, "Dentist", later, false);
        // Card 1 is "Someday", the second card made on bob's board.
        assertEquals("the cleared deadline is not sent", 0, bobKanban.cards.get(1).getLong("expire"));
        java.util.Calendar due = java.util.Calendar.getInstance();
        due.setTimeInMillis(bobKanban.cards.get(0).getLong("expire"));
        // Only the day of the year is compared, since the time of day set on the card is not
        // checked.
        assertEquals(soon.get(java.util.Calendar.DAY_OF_YEAR), due.get(java.util.Calendar.DAY_OF_YEAR));

        KanbanMyCalendarActivity mine = Robolectric.buildActivity(KanbanMyCalendarActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), KanbanMyCalendarActivity.class)).setup().get();
        assertTrue("my calendar lists both due cards, soonest first", StartApp.waitFor(() -> {
            View list = mine.findViewById(R.id.kanbanDueCardRecyclerView);
            layout(list);
            // The account's calendar spans both kanbans and sorts by due date: "Pay rent" (2 days)
            // before "Dentist" (5 days). "Someday" has no deadline and is left out.
            return texts(list, R.id.kanbanCardTitleTxt).equals(List.of("Pay rent", "Dentist"));
        }, 5000));

        Intent one = new Intent(RuntimeEnvironment.getApplication(), KanbanCalendarActivity.class)
                .putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, bobKanban.id)
                .putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomOf(me, bob));
        KanbanCalendarActivity calendar = Robolectric.buildActivity(KanbanCalendarActivity.class, one).setup().get();
        assertTrue("the kanban's calendar lists its own due card", StartApp.waitFor(() -> {
            View list = calendar.findViewById(R.id.kanbanDueCardRecyclerView);
            layout(list);
            // Bob's kanban calendar holds only its own due card; carol's "Dentist" is not shown.
            return texts(list, R.id.kanbanCardTitleTxt).equals(List.of("Pay rent"));
        }, 5000));

        Intent background = new Intent(RuntimeEnvironment.getApplication(), KanbanBackgroundActivity.class)
                .putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomOf(me, bob))
                .putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, bobKanban.id)
                .putExtra(KanbanBoardActivity.PARAM_KANBAN_TITLE, "")
                .putExtra(KanbanBoardActivity.PARAM_KANBAN_BACKGROUND, 0);
        KanbanBackgroundActivity backgrounds = Robolectric.buildActivity(KanbanBackgroundActivity.class, background).setup().get();
        RecyclerView pictures = backgrounds.findViewById(R.id.recyclerView);
        layout(pictures);
        // The third picture, at index 2, is clicked; the server then holds 2, so the stored value
        // is the picture's index in the list.
        pictures.getChildAt(2).findViewById(R.id.kanbanBackgroundLayout).performClick();
        shadowOf(backgrounds).clickMenuItem(R.id.done_action);
        assertTrue(StartApp.waitFor(() -> bobKanban.background == 2, 5000));
    }

    /** A kanban screen opened from the board's menu entry, which the loaded board offers. */
    private <T extends Activity> T fromMenu(KanbanBoardActivity board, int entry, Class<T> screen) throws Exception {
        // Idles the looper so the board's options menu reflects the loaded kanban before it is
        // searched.
        ShadowLooper.idleMainLooper();
        android.view.MenuItem item = shadowOf(board).getOptionsMenu().findItem(entry);
        assertNotNull("the board's menu has the entry", item);
        assertTrue(item.isVisible());
        shadowOf(board).clickMenuItem(entry);
        // Builds the screen from the intent the menu click started, so the extras the board passes
        // are the ones tested.
        return Robolectric.buildActivity(screen, StartApp.started(board, screen)).setup().get();
    }

    /** The board's menu opens the kanban's log, archived cards, calendar, background and viewers with what
     *  each needs; the background picked there (a finger on the 8th picture) is the board's, and the board shows it,
     *  when it is back. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void boardMenuOpensKanbanScreens() throws Exception {
        java.util.Calendar soon = java.util.Calendar.getInstance();
        soon.add(java.util.Calendar.DAY_OF_MONTH, 2);
        KanbanBoardActivity board = openBoard(bob, "Bob");
        // Before any background is picked, the board shows the plain colour colorGray_ED.
        assertEquals("a new board shows the plain grey", board.getColor(R.color.colorGray_ED), backgroundColor(board));
        KanbanArea.Kanban kanban = boardWithColumn(board, bob);
        addCards(board, kanban, "Alpha");
        // Card 0, "Alpha", is archived directly, so the log and archive screens below have an
        // entry.
        board.archivedBoardCardAction(new com.cymevia.securecomm.ui2.model.data.BoardCardItem(kanban.cards.get(0)));
        assertTrue(StartApp.waitFor(() -> kanban.cards.get(0).optInt("isArchive") == 1, 5000));
        cardWithDeadline(board, "Pay rent", soon, false);

        KanbanLogActivity log = fromMenu(board, R.id.action_kanban_log, KanbanLogActivity.class);
        assertTrue("the log lists the archiving", StartApp.waitFor(() -> {
            View list = log.findViewById(R.id.recyclerView);
            layout(list);
            return texts(list, R.id.kanbanLogContentTxt).stream().anyMatch(line -> line.contains("Alpha"));
        }, 5000));
        KanbanArchivedActivity archive = fromMenu(board, R.id.action_kanban_archived, KanbanArchivedActivity.class);
        assertTrue("the archive lists the archived card", StartApp.waitFor(() -> {
            View list = archive.findViewById(R.id.recyclerView);
            layout(list);
            return texts(list, R.id.kanbanCardTitleTxt).equals(List.of("Alpha"));
        }, 5000));
        KanbanCalendarActivity calendar = fromMenu(board, R.id.action_kanban_calendar, KanbanCalendarActivity.class);
        assertTrue("the kanban's calendar lists its due card", StartApp.waitFor(() -> {
            View list = calendar.findViewById(R.id.kanbanDueCardRecyclerView);
            layout(list);
            return texts(list, R.id.kanbanCardTitleTxt).equals(List.of("Pay rent"));
        }, 5000));
        KanbanViewerActivity viewers = fromMenu(board, R.id.action_kanban_viewer, KanbanViewerActivity.class);
        assertTrue("the viewers of this kanban are asked for", StartApp.waitFor(() ->
                server.received.stream().anyMatch(r -> r.endsWith("/share?kanbanId=" + kanban.id)), 5000));
        viewers.findViewById(R.id.inviteFrame).performClick();
        // The contact picker opened from the viewer screen must get this room's id.
        assertEquals(roomOf(me, bob), StartApp.started(viewers, PickContactActivity.class).getStringExtra(KanbanBoardActivity.PARAM_ROOM_ID));

        KanbanBackgroundActivity backgrounds = fromMenu(board, R.id.action_kanban_background, KanbanBackgroundActivity.class);
        // Child 7 is the eighth picture. It must show its picture, not a colour placeholder,
        // before it is tapped.
        View eighth = ((RecyclerView) backgrounds.findViewById(R.id.recyclerView)).getChildAt(7);
        assertTrue("the pictures show", StartApp.waitFor(() -> {
            // Idles the looper 100 ms per poll so the image loader can finish and swap out its
            // placeholder.
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Drawable shown = ((ImageView) eighth.findViewById(R.id.kanbanBackgroundImg)).getDrawable();
            return shown != null && !(shown instanceof ColorDrawable); // the picture, not its placeholder
        }, 5000));
        tap(backgrounds, eighth);
        ShadowLooper.idleMainLooper();
        shadowOf(backgrounds).clickMenuItem(R.id.done_action);
        // The server stores 7 for the eighth picture, matching the 0-based index seen with the
        // third picture.
        assertTrue("the touched 8th picture is sent", StartApp.waitFor(() -> kanban.background == 7 && backgrounds.isFinishing(), 5000));
        boardScreen.pause().resume();
        assertTrue("back on the board, the kanban has the picked background", StartApp.waitFor(() ->
                com.cymevia.securecomm.data.DataManagerCache.getInstance(account()).getKanBanHashMap().get(kanban.id).getBackground() == 7, 5000));
        // The top-left pixel of wallpaper_07 is compared with the same pixel of the board's
        // background.
        int picked = BitmapFactory.decodeResource(board.getResources(), R.drawable.wallpaper_07).getPixel(0, 0);
        assertTrue("the board shows the picked background", StartApp.waitFor(() -> backgroundColor(board) == picked, 5000));
    }

    /** The colour at the top left of the board's background (0 when it shows none). */
    private static int backgroundColor(KanbanBoardActivity board) {
        Drawable shown = ((ImageView) board.findViewById(R.id.kanbanBackgroundImg)).getDrawable();
        if (shown instanceof LayerDrawable) { // a picture cross-faded in over its placeholder
            // Uses the top layer, the picture that fades in over the placeholder.
            shown = ((LayerDrawable) shown).getDrawable(((LayerDrawable) shown).getNumberOfLayers() - 1);
        }
        if (shown instanceof ColorDrawable) {
            return ((ColorDrawable) shown).getColor();
        }
        Bitmap picture = shown instanceof BitmapDrawable ? ((BitmapDrawable) shown).getBitmap() : null;
        // Returns 0 when the drawable is neither a colour nor a bitmap, or holds no bitmap.
        return picture == null ? 0 : picture.getPixel(0, 0);
    }

    /** A screen's colour choices are squares in rows: colour 1 is colour 0's square, beside it. */
    public static void assertColoursInRows(Activity screen) {
        Rect first = ChatSendTextTest.inWindow(screen.findViewById(R.id.chatBubbleBtn0));
        // Squares have equal sides. For example, a button 80 pixels wide must also be 80 pixels
        // high.
        assertEquals("colour 0 is a square", first.width(), first.height());
        // Shifting colour 0's rectangle right by its own width must give colour 1's rectangle
        // exactly. For example, (40,200)-(120,280) becomes (120,200)-(200,280), so the two share
        // size and top with no gap between them.
        first.offset(first.width(), 0);
        assertEquals("colour 1 is a square like it beside it", first, ChatSendTextTest.inWindow(screen.findViewById(R.id.chatBubbleBtn1)));
    }

    /** A finger's tap on the middle of this view, given to the screen laid out at its window's size (the view that
     *  takes it is the one a finger there reaches). */
    public static void tap(Activity screen, View view) {
        // Asks for a new layout and idles the looper for 100 ms so the pass runs before the view's
        // position is read.
        screen.getWindow().getDecorView().requestLayout();
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        tap(view);
    }

    /** The same tap given to the window the view is in (an activity's or a dialog's). */
    public static void tap(View view) {
        int[] at = new int[2];
        // Window coordinates, because the events below are sent to the root view of the view's own
        // window.
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up come at the same instant at the view's centre. For example, a 200 by 80
            // view at (100,300) is touched at (200,340).
            MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0);
            // The root view dispatches the events, so whichever view is on top at that point gets
            // them, which need not be the view passed in.
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** A due card with an executor shows on my calendar with the executor's picture, and a tap on the
     *  card opens it on the card screen (a phone's window, where the list under the calendar has room for the card). */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void myCalendarCardOpensCard() throws Exception {
        com.cymevia.securecomm.db.data.Contact bobContact = SecureCommDBManager.getInstance(account())
                .addContact(bob.name, "Bob", "", bob.id, false, true);
        java.util.Calendar soon = java.util.Calendar.getInstance();
        soon.add(java.util.Calendar.DAY_OF_MONTH, 2);
        KanbanBoardActivity board = openBoard(bob, "Bob");
        KanbanArea.Kanban kanban = boardWithColumn(board, bob);
        // Bob is picked as executor, so the calendar row has an executor picture to show.
        cardWithDeadline(board, "Pay rent", soon, false, bobContact);
        assertEquals(bob.id, kanban.cards.get(0).getJSONArray("delegateIds").getLong(0));

        KanbanMyCalendarActivity mine = Robolectric.buildActivity(KanbanMyCalendarActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), KanbanMyCalendarActivity.class)).setup().get();
        View list = mine.findViewById(R.id.kanbanDueCardRecyclerView);
        assertTrue("my calendar lists the card", StartApp.waitFor(() -> {
            layout(mine);
            return texts(list, R.id.kanbanCardTitleTxt).equals(List.of("Pay rent"));
        }, 5000));
        // The picture sits in the first executor slot of the row at index 0.
        assertNotNull("with its executor's picture", ((android.widget.ImageView) all(list, R.id.delegateFrame1).get(0)
                .findViewById(R.id.kanbanCardDelegateImg)).getDrawable());
        // Tapping the title goes through the touch path; the card then opens on the edit screen,
        // not the detail screen.
        tap(mine, all(list, R.id.kanbanCardTitleTxt).get(0));
        Intent open = StartApp.started(mine, KanbanCardEditActivity.class);
        KanbanCardEditActivity card = Robolectric.buildActivity(KanbanCardEditActivity.class, open).setup().get();
        assertTrue("the card screen shows the card", StartApp.waitFor(() ->
                ((EditText) card.findViewById(R.id.editTitle)).getText().toString().equals("Pay rent"), 5000));
        // Defaults to 0 when the extra is missing, which would not match the card's id.
        assertEquals(kanban.cards.get(0).getLong("cardId"), open.getLongExtra(KanbanBoardActivity.PARAM_CARD_ID, 0));
    }

    /** On the edit screen of a card holding five files (as the log opens it), after a comment, the add-file
     *  sheet's camera opens the camera (a card holds up to ten files). */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void cameraAfterCommentOnCardWithFiveFiles() throws Exception {
        // The camera and storage permissions are granted together, so the camera step is not
        // stopped by a permission check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        KanbanBoardActivity board = openBoard(bob, "Bob");
        KanbanArea.Kanban kanban = boardWithColumn(board, bob);
        addCards(board, kanban, "Buy milk");
        // Five file entries are written straight into the server's card, each 4 bytes long, so the
        // card opens already holding five files.
        org.json.JSONArray files = new org.json.JSONArray();
        for (int i = 1; i <= 5; i++) {
            files.put(new JSONObject().put("objectId", "kanban/note" + i).put("filename", "note" + i + ".txt").put("size", 4));
        }
        kanban.cards.get(0).put("files", files);

        KanbanCardEditActivity card = Robolectric.buildActivity(KanbanCardEditActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                KanbanCardEditActivity.class).putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomOf(me, bob))
                .putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, kanban.id)
                .putExtra(KanbanBoardActivity.PARAM_CARD_ID, kanban.cards.get(0).getLong("cardId"))).setup().get();
        assertTrue(StartApp.waitFor(() -> ((EditText) card.findViewById(R.id.editTitle)).getText().toString().equals("Buy milk"), 5000));
        card.findViewById(R.id.kanbanCardAddCommentLayout).performClick();
        ((EditText) card.findViewById(R.id.inputMessageEdt)).setText("On it");
        // Counts the card detail requests before sending, so the wait can see that the comment
        // made the screen reload the card.
        int details = server.count(0, "/card/detail");
        card.findViewById(R.id.bt_send).performClick();
        assertTrue("the comment is saved and the card reloaded", StartApp.waitFor(() ->
                kanban.cards.get(0).optJSONArray("reply") != null && server.count(0, "/card/detail") > details, 5000));
        // Always false, so this simply waits one second while the reloaded card is drawn.
        StartApp.waitFor(() -> false, 1000); // the reloaded card is shown
        StartApp.forgetFileProviderRoots();
        layout(card);
        ((RecyclerView) card.findViewById(R.id.fileRecycleView)).getChildAt(0).findViewById(R.id.mainView).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lytTakePhoto).performClick();
        assertTrue("the camera opens, not " + ShadowToast.getTextOfLatestToast(), StartApp.waitFor(() -> {
            // Takes every started intent in turn, since others may have been started before the
            // capture intent.
            for (Intent next; (next = shadowOf(card).getNextStartedActivity()) != null; ) {
                if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(next.getAction())) {
                    return true;
                }
            }
            return false;
        }, 5000));
    }

    /** A card shared from its card screen's sheet to a chat picked on the forward screen reaches the chat's
     *  stream as a shared card (906) and shows in the room. */
    @Test
    public void shareCardToChat() throws Exception {
        SecureCommDBManager db = SecureCommDBManager.getInstance(account());
        com.cymevia.securecomm.db.data.Contact bobContact = db.addContact(bob.name, "Bob", "", bob.id, false, true);
        KanbanBoardActivity board = openBoard(bob, "Bob");
        KanbanArea.Kanban kanban = boardWithColumn(board, bob);
        addCards(board, kanban, "Buy milk");
        long cardId = kanban.cards.get(0).getLong("cardId");

        Intent edit = new Intent(RuntimeEnvironment.getApplication(), KanbanCardEditActivity.class)
                .putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomOf(me, bob))
                .putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, kanban.id)
                .putExtra(KanbanBoardActivity.PARAM_CARD_ID, cardId);
        KanbanCardEditActivity card = Robolectric.buildActivity(KanbanCardEditActivity.class, edit).setup().get();
        assertTrue(StartApp.waitFor(() -> ((EditText) card.findViewById(R.id.editTitle)).getText().toString().equals("Buy milk"), 5000));
        shadowOf(card).clickMenuItem(R.id.action_kanban_more);
        // The sheet's share entry starts the forward screen, whose intent StartApp.started
        // supplies.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.kanbanCardShare).performClick();
        ForwardActivity forward = Robolectric.buildActivity(ForwardActivity.class, StartApp.started(card, ForwardActivity.class)).setup().get();
        RecyclerView chats = forward.findViewById(R.id.listContact);
        // Waits up to 10 seconds for the forward list to hold a row for Bob.
        assertTrue(StartApp.waitFor(() -> com.cymevia.securecomm.chat.Chat.row(chats, "Bob") != null, 10000));
        com.cymevia.securecomm.chat.Chat.row(chats, "Bob").findViewById(R.id.itemFrame).performClick();
        forward.findViewById(R.id.btnForward).performClick();

        MessagesArea messages = server.area(MessagesArea.class);
        // The message must be type 906, sent under me.name, on Bob's MessageBox topic.
        assertTrue("Bob's stream gets the shared card", StartApp.waitFor(() -> messages.stream(bob.id).stream()
                .anyMatch(m -> m.type == 906 && m.sender.equals(me.name) && m.topic.equals("user/" + bob.name + "/MessageBox")), 10000));
        // The local room must exist first, since a negative id means none. The query reads up to
        // 10 messages with no upper time limit.
        assertTrue("the room with Bob holds the shared card", StartApp.waitFor(() -> db.getChatRoomIdByAccountName(bob.name) >= 0
                && db.getOlderMessagesByServerTime(db.getChatRoomIdByAccountName(bob.name), Long.MAX_VALUE, Long.MAX_VALUE, 10).stream()
                .anyMatch(m -> m.getMsgType() == 906 && m.getMsg().contains("Buy milk")), 15000));
        // The card records the topic it was shared to.
        assertEquals("user/" + bob.name + "/MessageBox", kanban.cards.get(0).getJSONArray("sharedTo").getString(0));
        DefaultChatRoomActivity chat = Robolectric.buildActivity(DefaultChatRoomActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DefaultChatRoomActivity.class).putExtra("KEY_CONTACT", bobContact)).setup().get();
        assertTrue("the room shows the card", com.cymevia.securecomm.chat.Chat.shows(chat, "Buy milk"));
    }
}
