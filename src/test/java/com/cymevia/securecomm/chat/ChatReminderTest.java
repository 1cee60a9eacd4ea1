/*
 * Tests reminders end to end under Robolectric. The first case sets two reminders from a room's
 * long-press menu, one of them only after a past time is refused. It checks the stored rows and
 * the enqueued WorkManager works, and runs one work directly to see its notification. It then
 * creates reminders on the message service through AccountManager and opens the reminder list from
 * the chat tab, where it checks the calendar marks and rows and deletes one. Finally it empties
 * the app's reminders from the chat tab row. The second case checks that a sticker's reminder is
 * listed under its sender. Helpers drive menus, dialogs and a view search, and WorkManager is
 * cleared after each case.
 */
package com.cymevia.securecomm.chat;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ReminderMessageBean;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.KanbanTest;
import com.cymevia.securecomm.ui2.view.MainActivity;
import com.cymevia.securecomm.ui2.view.ReminderFragment;
import com.cymevia.securecomm.ui2.view.ServiceRoomActivity;
import com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel;
import com.cymevia.securecomm.worker.RemindWorker;
import com.haibin.calendarview.CalendarView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import server.RemindersArea;
import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reminders on two messages of a one-to-one room (the room's long-press menu, a preset and a picked time,
 *  a time already past refused), saved and scheduled with WorkManager, the due one notifies; the reminder list
 *  (the service room, opened from the chat tab's reminder row) shows the account's reminders kept by the message
 *  service, and deletes one; the row's Delete empties the reminders kept in the app. */
@RunWith(RobolectricTestRunner.class)
public class ChatReminderTest {

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void remindersOfARoomNotifyAndTheReminderListShowsAndDeletesThem() throws Exception {
        Users.User me = Chat.signedIn("0911430001", "Alice");
        ChatPeer bob = new ChatPeer("0911430002", "Bob");
        // Both texts come from the peer, so both reminders are set on received messages.
        bob.says(me, "lunch at noon", "call the bank");
        Application app = RuntimeEnvironment.getApplication();
        SecureCommDBManager db = SecureCommDBManager.getInstance(me.name);
        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        assertTrue(Chat.shows(room, "call the bank"));

        // 1. "lunch at noon" in 15 minutes, from the reminder sheet
        long before = SyncTimeUtil.getTime();
        remind(room, "lunch at noon", R.id.lyt_inFifteenMin);
        // Compared against the string formatted with an empty argument, so the part the app fills
        // in is not checked.
        assertTrue(message().startsWith(room.getString(R.string.text_remind_added, "")));
        // 2. "call the bank" at a picked time: one already past is refused, then tomorrow 09:30
        remind(room, "call the bank", R.id.lyt_customize);
        // Day 0 at 00:00 is today's midnight, already past, so the app refuses it; the stored
        // count stays at one.
        pickTime(0, 0, 0);
        assertEquals(room.getString(R.string.text_reminder_time_invalid), message());
        assertEquals(1, db.getReminderMessages(15).size());
        remind(room, "call the bank", R.id.lyt_customize);
        pickTime(1, 9, 30);
        // The expected time keeps the current seconds and milliseconds, so the comparison below
        // divides both sides by 60000 to compare whole minutes.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 9);
        tomorrow.set(Calendar.MINUTE, 30);

        ChatMessage lunch = Chat.message(me, bob.user.name, "lunch at noon");
        ChatMessage bank = Chat.message(me, bob.user.name, "call the bank");
        assertNotNull(lunch);
        assertNotNull(bank);
        assertEquals(1, lunch.getNoteType());
        assertEquals(1, bank.getNoteType());
        List<ReminderMessageBean> rows = db.getReminderMessages(15);   // latest trigger first
        assertEquals(2, rows.size());
        // Tomorrow at 09:30 is later than 15 minutes from now, so the bank reminder is first.
        assertEquals(bank.getGlobalId(), rows.get(0).getGlobalId());
        assertEquals(tomorrow.getTimeInMillis() / 60000, rows.get(0).getTriggerTime() / 60000);
        assertEquals(lunch.getGlobalId(), rows.get(1).getGlobalId());
        long due = rows.get(1).getTriggerTime() - before;
        // For example, before = T and a trigger at T + 900 500 ms gives due = 900 500, within [900
        // 000, 960 000).
        assertTrue(due >= 15 * 60000 && due < 16 * 60000);

        // the work waits in WorkManager; when the 15 minutes are up it notifies
        List<WorkInfo> works = WorkManager.getInstance(app).getWorkInfosByTag(RemindWorker.class.getName()).get();
        // One work per saved reminder; the refused pick added none.
        assertEquals(2, works.size());
        WorkSpec lunchWork = null;
        for (WorkInfo work : works) {
            assertEquals(WorkInfo.State.ENQUEUED, work.getState());
            // WorkManager's store is read off the main thread
            WorkSpec spec = Executors.newSingleThreadExecutor().submit(() -> WorkManagerImpl.getInstance(app)
                    .getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString())).get();
            // The lunch work is the one whose input names the lunch row's id.
            if (spec.input.getLong(RemindWorker.REMINDER_REMIND_ID, -1) == rows.get(1).getId()) {
                lunchWork = spec;
            }
        }
        assertNotNull(lunchWork);
        assertEquals(TimeUnit.MINUTES.toMillis(15), lunchWork.initialDelay);
        // doWork runs here directly instead of waiting for WorkManager, so its notification is
        // posted before the next line. The last notification posted is the one checked.
        assertEquals(ListenableWorker.Result.success(), new RemindWorker(app, parameters(lunchWork)).doWork());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        Notification notification = shown.get(shown.size() - 1);
        assertEquals(room.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(lunchWork.input.getString(RemindWorker.REMINDER_TEXT), notification.extras.getString(Notification.EXTRA_TEXT));
        // The room is closed before the home screen is built.
        room.finish();

        // 3. the message service's reminders on the two messages (as the app asks for them: one firing, the time
        // to it as the interval), ending tomorrow at 09:30 and 10:00
        long bankEnd = tomorrow.getTimeInMillis();
        // Half an hour after the bank one, that is 10:00 tomorrow, so the two ends differ.
        long lunchEnd = bankEnd + 30 * 60000;
        // Each call creates the reminder through the app's own request and asserts the service
        // answered with status 1.
        serverReminder(me, bob, bank, bankEnd);
        serverReminder(me, bob, lunch, lunchEnd);
        RemindersArea reminders = StandInServer.get().area(RemindersArea.class);
        assertEquals(2, reminders.reminders(me).size());

        // the reminder list, opened from the chat tab's reminder row; the day picked in its calendar is tomorrow
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        ListView chats = ChatListTest.chatTab(main);
        String title = main.getString(R.string.btn_reminder);
        assertTrue("the reminder row", StartApp.waitFor(() -> ChatListTest.names(chats).contains(title), 10000));
        ChatListTest.open(chats, title);
        ServiceRoomActivity list = Robolectric.buildActivity(ServiceRoomActivity.class,
                StartApp.started(main, ServiceRoomActivity.class)).setup().get();
        ReminderFragment fragment = (ReminderFragment) list.getSupportFragmentManager().findFragmentByTag(ReminderFragment.class.getName());
        // A provider on the fragment gives back the fragment's own model instance, so its LiveData
        // reflects what the screen loaded.
        ReminderViewModel model = new ViewModelProvider(fragment).get(ReminderViewModel.class);
        // Both the list and the loading flag must settle before the calendar is touched.
        assertTrue(StartApp.waitFor(() -> model.reminderItemBeanList.getValue() != null && !model.isLoading.getValue(), 10000));
        KanbanTest.tap(list, list.findViewById(R.id.reminderTimeImg));
        ShadowLooper.idleMainLooper();
        assertTrue("a touch on the month's calendar picture opens the calendar", list.findViewById(R.id.reminderCalendarLayout).isShown());
        ((CalendarView) list.findViewById(R.id.reminderCalendarLayout)).scrollToCalendar(tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH));
        View screen = list.getWindow().getDecorView();
        assertTrue("both reminders under Bob", StartApp.waitFor(() -> {
            // Runs main-looper work inside each poll so LiveData updates and the calendar scroll
            // are laid out between checks.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return find(screen, "lunch at noon") != null && find(screen, "call the bank") != null && find(screen, "Bob") != null;
        }, 10000));
        assertNull("with reminders listed, the empty-list notice is not shown", find(screen, "No reminders"));
        // Minute precision, because the ends were computed from the synced clock at different
        // moments.
        assertTrue("the month's overview marks their times (to the minute)", StartApp.waitFor(() -> model.reminderTimeStampList.getValue() != null
                && model.reminderTimeStampList.getValue().stream().map(t -> t / 60000).collect(Collectors.toList())
                .containsAll(List.of(bankEnd / 60000, lunchEnd / 60000)), 10000));

        // delete the lunch reminder from its sheet
        View row = find(screen, "lunch at noon");
        // Climbs from the matching text to its row layout, which is the view clicked to open the
        // reminder's sheet.
        while (row.getId() != R.id.reminderMsgContentLayout) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.lyt_delete).performClick();
        // The service deletes the lunch reminder; the one left must be the bank message's.
        assertTrue("gone from the service", StartApp.waitFor(() -> reminders.reminders(me).size() == 1, 10000));
        assertEquals(bank.getGlobalId(), reminders.reminders(me).get(0).getLong("messageId"));
        assertTrue("gone from the list", StartApp.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return find(screen, "lunch at noon") == null && find(screen, "call the bank") != null;
        }, 10000));

        // the reminder row's Delete on the chat tab empties the reminders kept here; back on the tab the row is gone
        list.finish();
        // Picks Delete on the reminder row; the confirmation dialog's positive button is pressed
        // next.
        ChatListTest.pick(main, chats, title, main.getString(R.string.btn_delete));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("the reminders kept here are gone", StartApp.waitFor(() -> db.getReminderMessages(15).isEmpty(), 5000));
        // The row is checked again once the home screen has been paused and resumed.
        home.pause().resume();
        assertTrue("the row is gone", StartApp.waitFor(() -> !ChatListTest.names(chats).contains(title), 10000));
    }

    /** A reminder on a sticker Bob sent (type 33) is listed under Bob in the reminder list. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aReminderOnAStickerIsListed() throws Exception {
        Users.User me = Chat.signedIn("0911430011", "Alice");
        ChatPeer bob = new ChatPeer("0911430012", "Bob");
        bob.says(me, "a sticker for you");
        bob.send(me.name, 33, new JSONObject().put("productId", 932).put("stickerId", "smile").toString());
        // The sticker is fetched and stored apart from the text, so the wait allows up to 30 s.
        assertTrue(StartApp.waitFor(() -> Chat.messages(me, bob.user.name).stream().anyMatch(m -> m.getMsgType() == 33), 30000));
        ChatMessage sticker = Chat.messages(me, bob.user.name).stream().filter(m -> m.getMsgType() == 33).findFirst().get();
        DefaultChatRoomActivity room = Chat.openRoom(me, bob.user.name);
        // The reminder sheet is driven from the shown text, while the service reminder below is
        // made on the sticker message.
        remind(room, "a sticker for you", R.id.lyt_inFifteenMin);
        room.finish();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        serverReminder(me, bob, sticker, tomorrow.getTimeInMillis());

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        ListView chats = ChatListTest.chatTab(main);
        String title = main.getString(R.string.btn_reminder);
        assertTrue("the reminder row", StartApp.waitFor(() -> ChatListTest.names(chats).contains(title), 10000));
        ChatListTest.open(chats, title);
        ServiceRoomActivity list = Robolectric.buildActivity(ServiceRoomActivity.class,
                StartApp.started(main, ServiceRoomActivity.class)).setup().get();
        ReminderFragment fragment = (ReminderFragment) list.getSupportFragmentManager().findFragmentByTag(ReminderFragment.class.getName());
        ReminderViewModel model = new ViewModelProvider(fragment).get(ReminderViewModel.class);
        assertTrue(StartApp.waitFor(() -> model.reminderItemBeanList.getValue() != null && !model.isLoading.getValue(), 10000));
        KanbanTest.tap(list, list.findViewById(R.id.reminderTimeImg));
        ShadowLooper.idleMainLooper();
        ((CalendarView) list.findViewById(R.id.reminderCalendarLayout)).scrollToCalendar(tomorrow.get(Calendar.YEAR),
                tomorrow.get(Calendar.MONTH) + 1, tomorrow.get(Calendar.DAY_OF_MONTH));
        View screen = list.getWindow().getDecorView();
        assertTrue("the sticker's reminder under Bob", StartApp.waitFor(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            // Only the sender's name is sought, since a sticker shows no text to match.
            return find(screen, "Bob") != null;
        }, 10000));
        list.finish();
        // The home activity is torn down here, since this case ends without the deletes the first
        // one does.
        home.pause().stop().destroy();
    }

    /** This app's WorkManager outlives a test, and a case counts the reminder works it finds. */
    @After
    public void forgetWorks() throws Exception {
        WorkManager works = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        // pruneWork removes only finished works, so cancelling first makes every enqueued work
        // prunable. Each getResult().get() waits for its operation to end.
        works.cancelAllWork().getResult().get();
        works.pruneWork().getResult().get();
    }

    /** Long-presses the shown message, picks Reminder in its menu and the sheet's item. */
    private static void remind(DefaultChatRoomActivity room, String text, int item) throws Exception {
        Chat.pick(room, text, room.getString(R.string.btn_reminder));
        // The sheet is the latest dialog; the item id picks a preset or the custom time.
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Sets the reminder time dialog's day (0 today, 1 tomorrow…), hour and minute and confirms. */
    private static void pickTime(int day, int hour, int minute) {
        // The time dialog is the latest dialog. Its three pickers hold the day offset, the hour
        // and the minute in that order.
        androidx.appcompat.app.AlertDialog picker = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker1)).setValue(day);
        ((NumberPicker) picker.findViewById(R.id.numberPicker2)).setValue(hour);
        ((NumberPicker) picker.findViewById(R.id.numberPicker3)).setValue(minute);
        // Runs the confirm handler's main-looper work so the refusal alert or the saved reminder
        // is in place on return.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The message of the alert the room shows last. */
    private static String message() {
        Dialog alert = ShadowDialog.getLatestDialog();
        // A refusal or confirmation alert must still be up, otherwise its text would be stale.
        assertTrue(alert.isShowing());
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    /** A reminder of this message, one firing at the end, created on the message service by the app's request. */
    private static void serverReminder(Users.User me, ChatPeer peer, ChatMessage message, long end) throws Exception {
        // A one-element array so the subscribe callback can hand back the reply.
        JSONObject[] reply = new JSONObject[1];
        AccountManager.getInstance().createReminder(me.id, PreferenceUtil.getInstance().getToken(me.name), me.name,
                "user/" + peer.user.name + "/MessageBox", message.getGlobalId(), 1, end - SyncTimeUtil.getTime(), true)
                .subscribe(json -> reply[0] = json);
        // The request runs asynchronously; this polls until the callback fills the reply.
        assertTrue(StartApp.waitFor(() -> reply[0] != null, 10000));
        assertEquals(1, reply[0].getInt("status"));
    }

    private static WorkerParameters parameters(WorkSpec spec) {
        // Rebuilds a worker's parameters from the stored spec: its id and input data, no tags, run
        // attempt 1, and fresh single-thread executors. It uses the default worker factory and no
        // progress or foreground updater.
        return new WorkerParameters(UUID.fromString(spec.id), spec.input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Executors.newSingleThreadExecutor(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), WorkerFactory.getDefaultWorkerFactory(), null, null);
    }

    /** The shown text view with exactly this text, or null. */
    private static TextView find(View view, String text) {
        // Depth-first search: a matching shown text view is returned before its siblings are
        // looked at.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        // Leaves that are not view groups skip the loop, and the first match found among the
        // children wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
