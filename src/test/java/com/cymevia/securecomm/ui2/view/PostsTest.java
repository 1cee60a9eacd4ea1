package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.Gallery;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.chat.ChatListTest;
import com.cymevia.securecomm.chat.ChatSendTextTest;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.PostCardAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.GroupsArea;
import server.PostsArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The post jobs against the stand-in's posts area: a signed-in account in a group room (set up in the
 * stand-in and the app's database as the group receive path stores a joined group) writes posts on the post screen
 * the group chat's "create post" card opens, and reads (from the room's cards and its post list), likes, replies to
 * and edits them.
 */
@RunWith(RobolectricTestRunner.class)
public class PostsTest {

    private Users.User me;
    private Users.User bob;
    private StandInServer server;
    private PostsArea area;
    private String roomId;

    @Before
    public void signIn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        me = SignIn.signIn("+15550300" + (100 + (int) (Math.random() * 800)), "Kim");
        // a new process: the file manager's singleton holds the previous application (and downloads into its files),
        // the chat tab's singleton the previous main screen's list
        java.lang.reflect.Field instance = com.cymevia.securecomm.api.file.FileManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ChatListFragment.clearInstance();
        server = StandInServer.get();
        area = server.area(PostsArea.class);
        bob = server.users.create("+15550301" + (100 + (int) (Math.random() * 800)));
        bob.nickname = "Bob";
        // the room is the groups area's (the app's group sync drops a local group the server does not list)
        GroupsArea.Room room = server.area(GroupsArea.class).open(bob, "Hikers", me);
        room.members.get(me.id).relation = 1;
        long groupId = room.id;
        roomId = String.valueOf(groupId);
        SecureCommDBManager.getInstance(PreferenceUtil.getInstance().getMainAccount())
                .createNewGroup(groupId, bob.name, me.name + "," + bob.name, "Hikers", "", "", 1, 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void logout() {
        PreferenceUtil.getInstance().clearGlobalData();
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static List<String> texts(View view, int id) {
        List<String> found = new ArrayList<>();
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            found.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) view).getChildAt(i), id));
            }
        }
        return found;
    }

    /** The group chat of the room, opened from its row on the main screen's chat tab, which lists it once Bob's
     *  greeting is in (the tab lists rooms with a message; he greets after the start-up pass). */
    private GroupChatRoomActivity room() throws Exception {
        SignIn.startUpChecked(me);
        com.cymevia.securecomm.ui2.groups.BurnAndAutoDeleteTest.bobSays(bob, Long.parseLong(roomId), "Hello hikers", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.widget.ListView chats = ChatListTest.chatTab(main);
        assertTrue("the chat tab lists the group", StartApp.waitFor(() -> ChatListTest.names(chats).contains("Hikers"), 15000));
        ChatListTest.open(chats, "Hikers");
        return Robolectric.buildActivity(GroupChatRoomActivity.class, StartApp.started(main, GroupChatRoomActivity.class)).setup().get();
    }

    /** The first of the room's post cards that shows this text, laid out in the card strip (scrolled to it); null
     *  when none does. */
    private static View card(GroupChatRoomActivity room, String text) {
        RecyclerView cards = room.findViewById(R.id.postCardView);
        for (int i = 0; cards.getAdapter() != null && i < cards.getAdapter().getItemCount(); i++) {
            cards.scrollToPosition(i);
            layout(cards);
            for (int c = 0; c < cards.getChildCount(); c++) {
                View card = cards.getChildAt(c);
                StringBuilder shown = new StringBuilder();
                StartApp.printScreen("card", card, shown);
                if (cards.getChildLayoutPosition(card) == i && shown.toString().contains("] " + text + "\n")) {
                    return card;
                }
            }
        }
        return null;
    }

    /** Taps the room's post card that shows this text, once it shows (a second after the last tap: the cards let
     *  taps closer than half a second pass). */
    private static void tapCard(GroupChatRoomActivity room, String text) throws Exception {
        View[] card = new View[1];
        assertTrue("a post card shows " + text, StartApp.waitFor(() -> (card[0] = card(room, text)) != null, 10000));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        card[0].performClick();
    }

    /** Writes a post on the post screen the room's "create post" card opens; with a picture picked in the gallery
     *  the screen opens when picture is not null. The screen's result goes back to the room. */
    private PostsArea.Note post(GroupChatRoomActivity room, String text, File picture) throws Exception {
        tapCard(room, room.getString(R.string.create_post));
        Intent intent = StartApp.started(room, CreatePostActivity.class);
        CreatePostActivity screen = Robolectric.buildActivity(CreatePostActivity.class, intent).setup().get();
        assertFalse("nothing to post: the post action is disabled",
                shadowOf(screen).getOptionsMenu().findItem(R.id.publish_action).isEnabled());
        ((EditText) screen.findViewById(R.id.contentCreatePost)).setText(text);
        if (picture != null) {
            screen.findViewById(R.id.chooseFormPhotoBtn).performClick();
            Gallery.pick(screen, 3, Gallery.add(picture, "image/jpeg"));
        }
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.publish_action).isEnabled());
        int count = area.notes.size();
        shadowOf(screen).clickMenuItem(R.id.publish_action);
        assertTrue("the post is made and the screen closes", StartApp.waitFor(screen::isFinishing, 15000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(count + 1, area.notes.size());
        shadowOf(room).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return area.notes.values().stream().max((a, b) -> Long.compare(a.id, b.id)).get();
    }

    /** A photo in the device's files (a 40 × 30 JPEG). */
    private static File picture() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "summit.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", picture);
        return picture;
    }

    /** Two posts in a group room, one with a picture (zipped with the post's own password); the text goes
     *  encrypted with the room's post key; with nothing written the post action stays disabled. On a phone the
     *  room's post button opens the strip above the messages, with the first post's card beside Create post, and no
     *  other card in it says Create post. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void createRoomPosts() throws Exception {
        GroupChatRoomActivity room = room();
        PostsArea.Note first = post(room, "Summit at dawn", picture());
        PostsArea.Note second = post(room, "Trail closed tomorrow", null);

        assertEquals(roomId, first.roomId);
        assertEquals(me.id, first.creatorId);
        assertFalse("the text goes encrypted", first.payload.contains("Summit"));
        assertEquals(1, first.files.size());
        assertEquals("summit.jpg", first.files.get(0).getString("filename"));
        byte[] zip = server.files.get("note/" + me.id + "/" + first.files.get(0).getString("objectId"));
        assertTrue("the picture goes zipped", zip.length > 4 && zip[0] == 'P' && zip[1] == 'K');
        assertEquals(0, second.files.size());
        assertTrue("the room's cards show both posts", StartApp.waitFor(() ->
                card(room, "Summit at dawn") != null && card(room, "Trail closed tomorrow") != null, 10000));

        RecyclerView cards = room.findViewById(R.id.postCardView);
        cards.scrollToPosition(0);
        cards.requestLayout();
        KanbanTest.tap(room, room.findViewById(R.id.btnPostDisplay));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Rect strip = ChatSendTextTest.inWindow(room.findViewById(R.id.mPostCardFrame));
        android.widget.ListView messages = room.findViewById(R.id.listMessage);
        assertTrue("the strip shows", room.findViewById(R.id.mPostCardFrame).isShown() && messages.getChildCount() > 0);
        for (int i = 0; i < messages.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            StartApp.printScreen("row", messages.getChildAt(i), row);
            Rect shown = new Rect();
            boolean seen = messages.getChildAt(i).getGlobalVisibleRect(shown);
            assertFalse("the strip " + strip + " lies over the message row " + shown + " " + row, seen && Rect.intersects(strip, shown));
        }
        Rect create = ChatSendTextTest.inWindow(cards.getLayoutManager().findViewByPosition(0));
        Rect post = new Rect();
        for (int i = cards.getChildCount() - 1; i >= 0; i--) {
            int at = cards.getChildLayoutPosition(cards.getChildAt(i));
            if (cards.getAdapter().getItemViewType(at) == PostCardAdapter.VIEW_TYPE_CARD_ITEM) {
                post = ChatSendTextTest.inWindow(cards.getChildAt(i));
            }
        }
        View window = room.getWindow().getDecorView();
        assertTrue("the first post's card " + post + " lies in the window beside Create post " + create,
                new Rect(0, 0, window.getWidth(), window.getHeight()).contains(post) && post.left >= create.right
                        && post.top < create.bottom && create.top < post.bottom);
        StringBuilder shownCards = new StringBuilder();
        int creates = 0;
        for (int i = 0; i < cards.getChildCount(); i++) {
            StringBuilder shown = new StringBuilder();
            StartApp.printScreen(ChatSendTextTest.inWindow(cards.getChildAt(i)).toString(), cards.getChildAt(i), shown);
            shownCards.append(shown);
            if (Rect.intersects(strip, ChatSendTextTest.inWindow(cards.getChildAt(i)))
                    && shown.toString().contains("] " + room.getString(R.string.create_post) + "\n")) {
                creates++;
            }
        }
        assertEquals("the strip shows one Create post card:\n" + shownCards, 1, creates);
    }

    /** The room's note list asked for the notes before a post lists only the older ones. */
    @Test
    public void roomNoteListPagesBeforeAPost() throws Exception {
        GroupChatRoomActivity room = room();
        PostsArea.Note first = post(room, "Summit at dawn", null);
        PostsArea.Note second = post(room, "Trail closed tomorrow", null);
        JSONObject[] reply = new JSONObject[1];
        AccountManager.getInstance().getRoomNoteList(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                reply[0] = (JSONObject) object;
            }

            @Override
            public void onRequestFail(Exception e) {
            }
        }, me.id, PreferenceUtil.getInstance().getToken(me.name), roomId, false, second.id);
        assertTrue(StartApp.waitFor(() -> reply[0] != null, 10000));
        JSONArray notes = reply[0].getJSONArray("notes");
        assertEquals(1, notes.length());
        assertEquals(first.id, notes.getJSONObject(0).getLong("noteId"));
    }

    /** A finger held on the middle of this view for a second, given to the screen. */
    private static void hold(Activity screen, View view) {
        Rect at = ChatSendTextTest.inWindow(view);
        long down = android.os.SystemClock.uptimeMillis();
        View window = screen.getWindow().getDecorView();
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, at.centerX(), at.centerY(), 0));
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        window.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(),
                android.view.MotionEvent.ACTION_UP, at.centerX(), at.centerY(), 0));
    }

    /** The room's post list shows both posts decrypted and opens a post, as the room's card of the post (one
     *  with a photo) does; the post takes a like and a reply (a blank reply is not sent), whose row held at its middle
     *  offers to delete it, and its edit screen saves a new text, which the detail then shows; on a phone the list's
     *  rows are short enough to show both posts. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void readLikeReplyAndEditPosts() throws Exception {
        GroupChatRoomActivity room = room();
        PostsArea.Note first = post(room, "Summit at dawn", picture());
        assertTrue("the post's card shows its photo", StartApp.waitFor(() -> {
            View card = card(room, "Summit at dawn");
            return card != null && card.findViewById(R.id.progressBar).getVisibility() == View.GONE;
        }, 10000));
        PostsArea.Note second = post(room, "Trail closed tomorrow", null);

        // the group chat fetches its posts (kept in the post cache); its "more" opens the list
        SecureCommDBManager db = SecureCommDBManager.getInstance(PreferenceUtil.getInstance().getMainAccount());
        assertTrue(StartApp.waitFor(() -> {
            String cache = db.getPostCacheData(roomId);
            return cache != null && cache.contains("\"noteId\":" + first.id) && cache.contains("\"noteId\":" + second.id);
        }, 10000));
        Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), PostListActivity.class)
                .putExtra("EXTRA_ROOM_ID", roomId).putExtra("EXTRA_POST_TARGET", "Hikers");
        PostListActivity list = Robolectric.buildActivity(PostListActivity.class, listIntent).setup().get();
        View posts = list.findViewById(R.id.postRecyclerView);
        assertTrue("both posts listed, newest first", StartApp.waitFor(() -> {
            layout(posts);
            return texts(posts, R.id.postTitleTxt).equals(List.of("Trail closed tomorrow", "Summit at dawn"));
        }, 10000));

        RecyclerView rows = (RecyclerView) posts;
        rows.getChildAt(1).findViewById(R.id.postCardListItemLayout).performClick();
        Intent fromList = shadowOf(list).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), fromList.getComponent().getClassName());
        assertEquals(first.id, fromList.getLongExtra("PARAM_POST_NOTE_ID", 0));
        tapCard(room, "Summit at dawn");
        Intent open = StartApp.started(room, PostDetailActivity.class);
        assertEquals(first.id, open.getLongExtra("PARAM_POST_NOTE_ID", 0));
        ActivityController<PostDetailActivity> detailScreen = Robolectric.buildActivity(PostDetailActivity.class, open).setup();
        PostDetailActivity detail = detailScreen.get();
        View content = detail.findViewById(R.id.postDetailRecyclerView);
        assertTrue(StartApp.waitFor(() -> {
            layout(content);
            return texts(content, R.id.postDetailContentTxt).contains("Summit at dawn");
        }, 10000));

        content.findViewById(R.id.postLikeImgBtn).performClick();
        assertTrue("liked", StartApp.waitFor(() -> first.likes.containsKey(me.id), 5000));
        // the post's add-comment row opens the reply bar
        layout(content);
        content.findViewById(R.id.postAddCommentLayout).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue("the reply bar shows", detail.findViewById(R.id.bottomFunctionLayout).isShown());
        EditText reply = detail.findViewById(R.id.inputMessageEdt);
        reply.setText("  ");
        detail.findViewById(R.id.bt_send).performClick();
        reply.setText("Great view");
        detail.findViewById(R.id.bt_send).performClick();
        assertTrue(StartApp.waitFor(() -> first.replies.size() == 1, 5000));
        assertFalse("the reply goes encrypted", first.replies.get(0).getString("payload").contains("Great view"));
        assertTrue("the reply shows under the post", StartApp.waitFor(() -> {
            layout(content);
            return texts(content, R.id.postReplyContentTxt).contains("Great view");
        }, 10000));
        // a finger held on the middle of my reply's row offers to delete it
        ((RecyclerView) content).scrollToPosition(((RecyclerView) content).getAdapter().getItemCount() - 1);
        content.requestLayout();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        hold(detail, content.findViewById(R.id.commentLayout));
        android.app.Dialog sheet = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue("holding the reply's row opens its sheet",
                sheet != null && sheet.isShowing() && sheet.findViewById(R.id.lyt_delete_post) != null);
        sheet.dismiss();

        detail.findViewById(R.id.moreBtn).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lyt_edit_post).performClick();
        Intent editIntent = shadowOf(detail).getNextStartedActivity();
        EditPostActivity edit = Robolectric.buildActivity(EditPostActivity.class, editIntent).setup().get();
        EditText text = edit.findViewById(R.id.contentCreatePost);
        assertEquals("Summit at dawn", text.getText().toString());
        text.setText("Summit at dawn, 5 am");
        shadowOf(edit).clickMenuItem(R.id.publish_action);
        assertTrue(StartApp.waitFor(edit::isFinishing, 10000));
        assertTrue(first.modifyTime > first.createTime);
        shadowOf(detail).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue("the detail shows the new text", StartApp.waitFor(() -> {
            layout(content);
            return texts(content, R.id.postDetailContentTxt).contains("Summit at dawn, 5 am");
        }, 10000));
    }

    /** A post whose picture the file store no longer has: its card stops showing the download's progress. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void postCardWhosePictureIsGoneStopsLoading() throws Exception {
        GroupChatRoomActivity room = room();
        PostsArea.Note first = post(room, "Summit at dawn", picture());
        server.files.remove("note/" + me.id + "/" + first.files.get(0).getString("objectId"));
        assertTrue("the card's progress goes", StartApp.waitFor(() -> {
            View card = card(room, "Summit at dawn");
            return card != null && card.findViewById(R.id.progressBar).getVisibility() == View.GONE;
        }, 10000));
    }

    /** The shown view of this id whose text is this text; null when none is. */
    private static TextView shown(View view, int id, String text) {
        if (view.getId() == id && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), id, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A document attached to a post, tapped on the post's screen, is fetched and offered to the apps that
     *  open it. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void postFileOpensOnTap() throws Exception {
        GroupChatRoomActivity room = room();
        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "route.txt");
        java.nio.file.Files.write(notes.toPath(), "North ridge, then the lake".getBytes());
        tapCard(room, room.getString(R.string.create_post));
        Intent intent = StartApp.started(room, CreatePostActivity.class);
        CreatePostActivity screen = Robolectric.buildActivity(CreatePostActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.contentCreatePost)).setText("Route notes");
        screen.findViewById(R.id.chooseFormFileBtn).performClick();
        Gallery.pick(screen, 38, Gallery.add(notes, "text/plain"));
        assertTrue("the file is listed on the post screen", StartApp.waitFor(() ->
                shown(screen.getWindow().getDecorView(), R.id.postFileTitleTxt, "route.txt") != null, 10000));
        shadowOf(screen).clickMenuItem(R.id.publish_action);
        assertTrue(StartApp.waitFor(screen::isFinishing, 15000));
        shadowOf(room).receiveResult(intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        tapCard(room, "Route notes");
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                StartApp.started(room, PostDetailActivity.class)).setup().get();
        View content = detail.findViewById(R.id.postDetailRecyclerView);
        TextView[] file = new TextView[1];
        // the post is fetched again on opening; its row is tapped once that copy shows (its likes and comments)
        assertTrue("the post lists its file", StartApp.waitFor(() -> {
            layout(content);
            return content.findViewById(R.id.postLikeCommentLayout).getVisibility() == View.VISIBLE
                    && (file[0] = shown(content, R.id.postFileTitleTxt, "route.txt")) != null;
        }, 10000));
        StartApp.forgetFileProviderRoots();
        KanbanTest.tap(detail, file[0]);
        assertTrue("the file is offered to the apps that open it", StartApp.waitFor(() -> {
            for (Intent next; (next = shadowOf(detail).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(next.getAction())
                        && Intent.ACTION_VIEW.equals(((Intent) next.getParcelableExtra(Intent.EXTRA_INTENT)).getAction())) {
                    return true;
                }
            }
            return false;
        }, 15000));
    }

    /** Two files of one name from different folders, picked as files, both go with the post: each stored zip
     *  opens with the post's password to its own file's text. */
    @Test
    public void sameNamedFilesFromTwoFoldersBothPosted() throws Exception {
        GroupChatRoomActivity room = room();
        tapCard(room, room.getString(R.string.create_post));
        CreatePostActivity screen = Robolectric.buildActivity(CreatePostActivity.class,
                StartApp.started(room, CreatePostActivity.class)).setup().get();
        for (String folder : List.of("north", "south")) {
            File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), folder + "/route.txt");
            notes.getParentFile().mkdirs();
            java.nio.file.Files.write(notes.toPath(), folder.getBytes());
            screen.findViewById(R.id.chooseFormFileBtn).performClick();
            Gallery.pick(screen, 38, android.net.Uri.fromFile(notes));
        }
        assertTrue(StartApp.waitFor(() -> texts(screen.getWindow().getDecorView(), R.id.postFileTitleTxt).size() == 2, 10000));
        shadowOf(screen).clickMenuItem(R.id.publish_action);
        assertTrue(StartApp.waitFor(screen::isFinishing, 15000));
        String password = new JSONObject(shadowOf(screen).getResultIntent().getStringExtra(CreatePostActivity.PARAM_NEW_POST))
                .getJSONObject("file").getString("zip_password");
        PostsArea.Note note = area.notes.values().stream().max((a, b) -> Long.compare(a.id, b.id)).get();
        List<String> texts = new ArrayList<>();
        for (JSONObject file : note.files) {
            File zip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "got.zip");
            java.nio.file.Files.write(zip.toPath(), server.files.get("note/" + me.id + "/" + file.getString("objectId")));
            File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "got" + texts.size());
            com.cymevia.securecomm.ui.util.ZipUtil.extractAll(zip.getPath(), out.getPath(), password);
            texts.add(new String(java.nio.file.Files.readAllBytes(new File(out, "route.txt").toPath())));
        }
        assertEquals(List.of("north", "south"), texts);
    }

    /** On a post's edit screen a text over 5000 characters is refused and the screen stays usable; done with
     *  the text as it was, the screen closes without sending it again. */
    @Test
    public void editPostRefusesLongTextAndSendsNothingUnchanged() throws Exception {
        GroupChatRoomActivity room = room();
        PostsArea.Note note = post(room, "Summit at dawn", null);
        tapCard(room, "Summit at dawn");
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class,
                StartApp.started(room, PostDetailActivity.class)).setup().get();
        View content = detail.findViewById(R.id.postDetailRecyclerView);
        assertTrue(StartApp.waitFor(() -> {
            layout(content);
            return texts(content, R.id.postDetailContentTxt).contains("Summit at dawn");
        }, 10000));
        detail.findViewById(R.id.moreBtn).performClick();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lyt_edit_post).performClick();
        EditPostActivity edit = Robolectric.buildActivity(EditPostActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        EditText text = edit.findViewById(R.id.contentCreatePost);
        text.setText(new String(new char[5001]).replace('\0', 'a'));
        shadowOf(edit).clickMenuItem(R.id.publish_action);
        assertTrue("the long text is refused and the progress goes away", StartApp.waitFor(() ->
                edit.getString(R.string.execeeds_character_limit).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
                        && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing(), 5000));
        text.setText("Summit at dawn");
        shadowOf(edit).clickMenuItem(R.id.publish_action);
        assertTrue(StartApp.waitFor(edit::isFinishing, 10000));
        assertEquals("the unchanged text is not sent again", note.createTime, note.modifyTime);
    }

    /** A room's text message added to a post fills the post's text once: what the user then writes there stays
     *  when the screen comes back from another screen. */
    @Test
    public void postFromMessageKeepsWrittenTextOnResume() throws Exception {
        room();
        ArrayList<com.cymevia.securecomm.db.data.GroupChatMessage> messages = new ArrayList<>();
        SecureCommDBManager.getInstance(PreferenceUtil.getInstance().getMainAccount())
                .getGroupMessages(Long.parseLong(roomId), 10, messages);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreatePostActivity.class)
                .putExtra("EXTRA_ROOM_ID", roomId).putExtra("EXTRA_POST_TARGET", "Hikers")
                .putExtra("EXTRA_POST_HAVE_MESSAGE", true).putExtra("EXTRA_POST_MESSAGE_ISGROUP", true)
                .putExtra("EXTRA_POST_MESSAGE", messages.stream().filter(m -> m.getMsg().contains("Hello hikers")).findFirst().get());
        ActivityController<CreatePostActivity> screen = Robolectric.buildActivity(CreatePostActivity.class, intent).setup();
        EditText text = screen.get().findViewById(R.id.contentCreatePost);
        assertTrue(StartApp.waitFor(() -> text.getText().toString().equals("Hello hikers"), 10000));
        text.setText("Summit at dawn");
        screen.pause().resume();
        assertFalse("the written text stays", StartApp.waitFor(() -> !text.getText().toString().equals("Summit at dawn"), 3000));
    }

    private static List<String> feed(SocialActivity screen) {
        View list = screen.findViewById(R.id.socialFrame);
        layout(list);
        return texts(list, R.id.socialMsgContentTxt);
    }

    /** The social feed (own moments) and one member's moments page, as the member list opens it, show the
     *  room's posts newest first; a like from the feed reaches the post. */
    @Test
    public void socialFeed() throws Exception {
        GroupChatRoomActivity room = room();
        PostsArea.Note first = post(room, "Summit at dawn", null);
        post(room, "Trail closed tomorrow", null);

        SocialActivity feed = Robolectric.buildActivity(SocialActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SocialActivity.class)).setup().get();
        assertTrue("the feed shows both posts", StartApp.waitFor(() ->
                feed(feed).equals(List.of("Trail closed tomorrow", "Summit at dawn")), 10000));
        View list = feed.findViewById(R.id.socialFrame);
        List<View> likes = new ArrayList<>();
        collectLikes(list, likes);
        likes.get(1).performClick();
        assertTrue("liked from the feed", StartApp.waitFor(() -> first.likes.containsKey(me.id), 5000));

        Intent member = new Intent(RuntimeEnvironment.getApplication(), SocialActivity.class)
                .putExtra("KEY_TARGET_USER_ID", me.id).putExtra("KEY_TARGET_USER_DISPLAY_NAME", "Kim");
        SocialActivity page = Robolectric.buildActivity(SocialActivity.class, member).setup().get();
        assertTrue("the member's page shows the member's posts", StartApp.waitFor(() ->
                feed(page).equals(List.of("Trail closed tomorrow", "Summit at dawn")), 10000));
        assertEquals("Kim", page.getSupportActionBar().getTitle().toString());
    }

    private static void collectLikes(View view, List<View> found) {
        if (view.getId() == R.id.socialLikeImg) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLikes(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
