/*
 * Static helpers for the contacts tests, all reaching the server through StandInServer.get() and
 * the Robolectric application. signIn prepares the application and hands over to SignIn, and other
 * looks up or makes accounts. shows, rows, dialog and screen turn views into text or answers about
 * their text. The wait helpers poll for up to 15 seconds and fail with a dump of what was shown.
 */
package com.cymevia.securecomm.contacts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsService;

import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import org.robolectric.RuntimeEnvironment;

import server.ContactsArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the contacts and devices tests share: signing in, other accounts, and looking at a screen. */
final class Screens {

    private Screens() {
    }

    static Users.User signIn(String phone, String nickname) throws Exception {
        // Robolectric binds every service with a null binder; a device without Chrome refuses the bind.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        return SignIn.signIn(phone, nickname);
    }

    static void signOut() {
        PreferenceUtil.getInstance().clearGlobalData();
    }

    static StandInServer server() {
        return StandInServer.get();
    }

    static ContactsArea contacts() {
        return server().area(ContactsArea.class);
    }

    /** Another account of the stand-in (made once per phone), with its nickname. */
    static Users.User other(String phone, String nickname) {
        // Looks the phone up first and creates an account only when it is missing, so two calls
        // with one phone return the same user. The nickname is overwritten on every call, so
        // other(p, "Ann Old") followed by other(p, "Ann New") leaves "Ann New".
        Users.User user = server().users.byPhone(phone);
        if (user == null) {
            user = server().users.create(phone);
        }
        user.nickname = nickname;
        return user;
    }

    static boolean shows(View root, String text) {
        // An invisible or gone view hides its whole subtree, since the recursion stops here.
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Matching is by substring, so "Ann" is found in a view reading "Ann Near".
        if (root instanceof TextView && String.valueOf(((TextView) root).getText()).contains(text)) {
            return true;
        }
        // Searches the children depth-first, returning at the first match.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static boolean shows(Activity activity, String text) {
        // Starts from the window's decor view, which covers the action bar and content but not
        // dialogs, since those have their own windows.
        return shows(activity.getWindow().getDecorView(), text);
    }

    /** The rows an adapter view would draw (Robolectric lays the list out at no height), as text. */
    static String rows(android.widget.AdapterView<?> list) {
        StringBuilder out = new StringBuilder();
        android.widget.Adapter adapter = list.getAdapter();
        // For an expandable list every child of every group is rendered, whether or not the group
        // is expanded, and group headers are not printed.
        if (list instanceof android.widget.ExpandableListView) {
            android.widget.ExpandableListAdapter groups = ((android.widget.ExpandableListView) list).getExpandableListAdapter();
            for (int g = 0; groups != null && g < groups.getGroupCount(); g++) {
                for (int c = 0; c < groups.getChildrenCount(g); c++) {
                    StartApp.printScreen("row", groups.getChildView(g, c, false, null, list), out);
                }
            }
            return out.toString();
        }
        // getView with no view to reuse builds a fresh row for each position, independent of what
        // is on screen.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            StartApp.printScreen("row", adapter.getView(i, null, list), out);
        }
        return out.toString();
    }

    /** The rows a RecyclerView's adapter makes, as text, one "== row" per item. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static String rows(androidx.recyclerview.widget.RecyclerView list) {
        StringBuilder out = new StringBuilder();
        androidx.recyclerview.widget.RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for each position, so items scrolled out of view
            // or not yet attached are included.
            androidx.recyclerview.widget.RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            StartApp.printScreen("row", holder.itemView, out);
        }
        return out.toString();
    }

    static void waitUntilListed(android.widget.AdapterView<?> list, String... texts) throws InterruptedException {
        // The rows are rendered again on every poll, and the condition holds only when every given
        // text is present.
        boolean shown = StartApp.waitFor(() -> {
            String rows = rows(list);
            for (String text : texts) {
                if (!rows.contains(text)) {
                    return false;
                }
            }
            return true;
        }, 15000);
        assertTrue("list shows " + java.util.Arrays.toString(texts) + "\n" + rows(list), shown);
    }

    static void waitUntilShown(Activity activity, String text) throws InterruptedException {
        // Java evaluates the message before the wait runs, so the dump shows the screen as it was
        // when waiting began.
        assertTrue("screen shows \"" + text + "\"\n" + screen(activity), StartApp.waitFor(() -> shows(activity, text), 15000));
    }

    /** The texts of the dialog shown last ("" when none shows). */
    static String dialog() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A latest dialog that has already been dismissed also counts as none.
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        StartApp.printScreen("dialog", dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    static void waitForDialog(String text) throws InterruptedException {
        // Here too the dialog dump in the message is taken before the wait starts.
        assertTrue("a dialog shows \"" + text + "\"\n" + dialog(), StartApp.waitFor(() -> dialog().contains(text), 15000));
    }

    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        StartApp.printScreen(activity.getClass().getSimpleName(), activity.getWindow().getDecorView(), out);
        return out.toString();
    }
}
