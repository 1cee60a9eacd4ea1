package com.cymevia.securecomm.chat;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.Gallery;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.BaseChatRoomActivity;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.KeysArea;
import server.LiveChannel;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the chat tests share: the app signed in as one account, live, with a key published and its message
 *  stream in step; the shown messages of a room. */
public final class Chat {

    private Chat() {
    }

    /** Signs in through the app's screens and waits until the account is live (its WebSocket open, its public key
     *  on the stand-in and its sequence id taken from the stand-in, which the first /user/topic notice prompts). */
    static Users.User signedIn(String phone, String nickname) throws Exception {
        Users.User me = SignIn.signIn(phone, nickname);
        // Robolectric binds every service with a null binder; a device without Chrome refuses the bind.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        assertTrue("the live channel opens", StartApp.waitFor(() -> LiveChannel.get().connected(me.id), 10000));
        assertTrue("the public key is published", StartApp.waitFor(
                () -> StandInServer.get().area(KeysArea.class).defaultKey(me.name) != null, 10000));
        LiveChannel.get().newMessage(me.id);
        assertTrue("the message stream is in step", StartApp.waitFor(
                () -> PreferenceUtil.getInstance().getCurrentSequenceId(me.name) > 0, 10000));
        return me;
    }

    /** The shown messages of the one-to-one room with this account, oldest first. */
    static List<ChatMessage> messages(Users.User me, String peer) {
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        long room = db.getChatRoomIdByAccountName(peer);
        return room < 0 ? new ArrayList<>() : db.getOlderMessagesByServerTime(room, Long.MAX_VALUE, Long.MAX_VALUE, 100);
    }

    /** The texts ("msg") of those messages. */
    static List<String> texts(Users.User me, String peer) {
        List<String> texts = new ArrayList<>();
        for (ChatMessage message : messages(me, peer)) {
            texts.add(message.getMsg());
        }
        return texts;
    }

    /** The shown message of that room whose content holds this text as a JSON string, or null. */
    static ChatMessage message(Users.User me, String peer, String text) {
        for (ChatMessage message : messages(me, peer)) {
            if (holds(message, text)) {
                return message;
            }
        }
        return null;
    }

    /** Grants the app the storage permissions (reading and writing). */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens the one-to-one room with this contact as the chat list does (KEY_CONTACT). */
    static DefaultChatRoomActivity openRoom(Users.User me, String peer) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DefaultChatRoomActivity.class)
                .putExtra("KEY_CONTACT", SecureCommDBManager.getInstance(me.name).getContactByAccountName(peer));
        return Robolectric.buildActivity(DefaultChatRoomActivity.class, intent).setup().get();
    }

    /** Types the text into the room's input and lifts a finger off the send button. */
    static void typeAndSend(android.app.Activity room, String text) {
        ((EditText) room.findViewById(R.id.inputMessageEdt)).setText(text);
        View send = room.findViewById(R.id.btnSend);
        long now = SystemClock.uptimeMillis();
        send.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        send.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** Picks this file, a document of the device (a content Uri under the file's name), in the chooser the room's
     *  file button opens. */
    static void pickFile(Activity room, File file) throws Exception {
        room.findViewById(R.id.inputBtnFiles).performClick();
        Gallery.pick(room, 38, Gallery.add(file, "application/octet-stream"));
    }

    /** A private field of the room (BaseChatRoomActivity's). */
    @SuppressWarnings("unchecked")
    static <T> T field(Activity room, String name) throws Exception {
        java.lang.reflect.Field field = BaseChatRoomActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(room);
    }

    /** Whether the room's message list shows this text (runs the looper up to 10 s for it). */
    public static boolean shows(android.app.Activity room, String text) throws InterruptedException {
        ListView list = room.findViewById(R.id.listMessage);
        return StartApp.waitFor(() -> {
            // The rooms refresh their lists after short delays: let the clock run.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (hasText(list.getAdapter().getView(i, null, list), text)) {
                    return true;
                }
            }
            return false;
        }, 10000);
    }

    static boolean hasText(View view, String text) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The row a chat picker's adapter makes for this name (bound off screen: the list may sit below the fold). */
    @SuppressWarnings("unchecked")
    public static View row(RecyclerView list, String name) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            TextView text = holder.itemView.findViewById(R.id.textContact);
            if (text != null && text.getText().toString().equals(name)) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** The long-clickable view of the room's shown message whose content holds this text as a JSON string (runs the
     *  looper while the list lays its rows out on the next frames). */
    static View messageRow(android.app.Activity room, String text) throws InterruptedException {
        ListView list = room.findViewById(R.id.listMessage);
        View[] target = new View[1];
        StartApp.waitFor(() -> {
            // the message's row scrolled into view
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (holds(list.getAdapter().getItem(i), text)) {
                    list.setSelection(i);
                }
            }
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            for (int i = 0; i < list.getChildCount() && target[0] == null; i++) {
                target[0] = tagged(list.getChildAt(i), text);
            }
            return target[0] != null;
        }, 10000);
        org.junit.Assert.assertNotNull("no row for " + text, target[0]);
        return target[0];
    }

    /** Long-presses the message's row: the items of the menu that opens. */
    static List<String> menu(Activity room, String text) throws InterruptedException {
        assertTrue(messageRow(room, text).performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            items.add(String.valueOf(menu.getListView().getAdapter().getItem(i)));
        }
        return items;
    }

    /** Long-presses the message's row and picks this item of its menu. */
    static void pick(Activity room, String text, String item) throws InterruptedException {
        List<String> items = menu(room, text);
        assertTrue("no menu item " + item, items.contains(item));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf(item));
    }

    /** Whether this is a message whose content holds the text as a JSON string. */
    private static boolean holds(Object item, String text) {
        return item instanceof ChatMessage && ((ChatMessage) item).getMsg().contains("\"" + text + "\"");
    }

    private static View tagged(View view, String text) {
        if (holds(view.getTag(), text) && view.isLongClickable()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tagged(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
