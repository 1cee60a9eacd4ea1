/*
 * Builds, posts and cancels Android status-bar notifications for chat messages, reminders, missed
 * and ongoing calls, desktop login requests and send failures, and turns raw message payloads into
 * one-line display text. Every method is static, and they share mutable class state: id counters,
 * a timestamp that rate-limits sound and vibration, and lists of posted missed-call and feedback
 * notifications. Chat notifications are keyed by a tag string plus the fixed id MESSAGE_NOTIFY_ID.
 * Each chat posting is also mirrored as a row in the per-account notification-task table, so a
 * later withdrawal can repost or cancel it. On Android O and newer, the channel group and the
 * channels must already exist under the ids the builders use, getLastChannelID() plus a suffix
 * constant, or nothing is shown.
 */
package com.cymevia.securecomm.ui.util;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.NewDesktopDatas;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.NotificationTask;
import com.cymevia.securecomm.gcm.CallIntentService;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui2.presenter.MainPresenter;
import com.cymevia.securecomm.ui2.view.DeviceManagementActivity;
import com.cymevia.securecomm.ui2.view.GroupCallActivity;
import com.cymevia.securecomm.ui2.view.InitialActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class NotifyUtil {
    private static final String TAG = NotifyUtil.class.getSimpleName();
    /**
     * Extra key for the receiving account on CallIntentService intents. With several accounts
     * logged in, this lets the tap or dismissal be handled for the right account.
     */
    public static final String PARAM_MY_ACCOUNT = "PARAM_MY_ACCOUNT";

    /**
     * Fixed numeric id shared by every tagged notification. NotificationManager keys a
     * notification by the pair of tag and id, so uniqueness comes only from the tag. Every cancel
     * of a tagged notification must pass this same 50.
     */
    private static final int MESSAGE_NOTIFY_ID = 50;
    /**
     * Extra key for an integer action code: 1 for a chat tap, 2 for the two calling notifications,
     * 3 for a chat dismissal, and 4 for the notification-message and game-reminder taps.
     */
    public static final String PARAM_NOTIFICATION = "PARAM_NOTIFICATION";
    /**
     * Extra key for the chatroom id string, or the literal "Call" on the calling notifications.
     */
    public static final String PARAM_DATA = "PARAM_DATA";

    /**
     * Extra key for the message id; only the feedback and remind notifications set it.
     */
    public static final String KEY_MSG_ID = "KEY_MSG_ID";
    /**
     * Counter starting at 10000 that supplies a fresh suffix for feedback, remind and game-remind
     * tags and the numeric id of showFeedbackNotify. Its values start above every fixed numeric id
     * used in this class (0–39, 100, 1000, 1001, 1003, 1010).
     */
    private static AtomicInteger atomInt = new AtomicInteger(10000);
    /**
     * Next slot handed out by getNotifyId, cycling 0 to 39. Parameters named msgId in other
     * methods shadow this field, and only getNotifyId reads or writes it.
     */
    private static int msgId = 0;
    private static int subMsgId = 2000;
    /**
     * Next request code from getPendingIntentId. It starts at 3000, and after that first value the
     * sequence wraps within 2000–2998.
     */
    private static int pendingIntentId = 3000;

    private static int missingCallId;
    /**
     * Numeric ids posted by showFeedbackNotify, kept so clearAllCallMessageNotify can cancel them.
     * Only that method empties the list.
     */
    private static ArrayList<Integer> missedArray = new ArrayList<Integer>();
    /**
     * Tags posted by showMissingCallNotify, kept without duplicates. clearAllCallMessageNotify
     * cancels and empties them.
     */
    private static ArrayList<String> missedTask = new ArrayList<String>();
    private static HashMap<String, Integer> idMap = new HashMap<String, Integer>();
    /**
     * Task ids already seen by checkGcmSended. Only the keys matter; the stored 0 is never read.
     */
    private static HashMap<String, Integer> gcmMap = new HashMap<String, Integer>();
    /**
     * Time of the last notification that was allowed to vibrate or play a sound. All chat-type
     * notifiers share it, so a burst spread across different methods is throttled as one stream.
     */
    private static long lastNotifyTime = 0;
    /**
     * Separate throttle timestamp for showMqttMessageFailNotify. Send-failure alerts therefore
     * neither consume nor wait on the chat throttle.
     */
    private static long lastFailNotifyTime = 0;
    /**
     * First part of the missed-call tag, which takes the form Missing_account_chatroom.
     */
    private static String MISSING_CALL_PREFIX = "Missing";
    /**
     * Suffixes appended to getLastChannelID() to form channel ids. The builders here post to the
     * Message and Calling ids, and the Call string serves as the notification group key of the two
     * ongoing call notifications.
     */
    public static String NOTIFICATION_CHANNEL_MESSAGE = "Message";
    public static String NOTIFICATION_CHANNEL_CALL = "Call";
    public static String NOTIFICATION_CHANNEL_CALLING = "Calling";
    public static String NOTIFICATION_CHANNEL_ID_CALL = "NewCall";

    /**
     * Registers a high-importance message channel on Android O and newer; below O, or when the
     * service is unavailable, it does nothing. Vibration and sound are read from preferences only
     * at this moment. Once a channel exists, Android keeps the sound and vibration it was created
     * with, so later preference changes take effect only through a channel with a different id.
     */
    public static void createNotifyChannel(final Context context, final String channelGroupDisplayName, final String channelId, final String channelDisplayName) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            Log.d(TAG, "createNotifyChannel  channel groupId:" + channelGroupDisplayName + " channelId:" + channelId);
            NotificationChannel channel = new NotificationChannel(channelId, channelDisplayName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setBypassDnd(true);
            // The pattern {0, 500} means no delay, then one 500 ms vibration.
            if (PreferenceUtil.getInstance().getEnablePushVib()) {
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{0L, 500L});
            }
            if (PreferenceUtil.getInstance().getEnablePushSound()) {
                String[] toneArray = new String[]{
                        context.getString(R.string.notify_tone_1),
                        context.getString(R.string.notify_tone_2),
                        context.getString(R.string.notify_tone_3),
                        context.getString(R.string.notify_tone_4),
                        context.getString(R.string.notify_tone_5)
                };
                Uri sound = Uri.parse(String.format("android.resource://%s/raw/%s",
                        context.getPackageName(), toneArray[PreferenceUtil.getInstance().getPushTone()]));
                // The tone is tagged as instant-communication notification audio with speech
                // content; these attributes travel with the channel sound.
                AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build();
                channel.setSound(sound, audioAttributes);
            } else {
                // An explicit null sound makes the channel silent. Leaving the sound unset would
                // give the channel the system default notification sound.
                channel.setSound(null, null);
            }
            // The group id must be the same string passed to createNotificationChannelGroup, which
            // uses it as both id and display name.
            channel.setGroup(channelGroupDisplayName);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Works like createNotifyChannel but turns vibration off and never calls setSound. The channel
     * therefore keeps the system default sound at high importance.
     */
    public static void createCallChannel(final Context context, final String channelGroupDisplayName, final String channelId, final String channelDisplayName) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            Log.d(TAG, "createNotifyChannel  channel groupId:" + channelGroupDisplayName + " channelId:" + channelId + ", channelName: " + channelDisplayName);
            NotificationChannel channel = new NotificationChannel(channelId, channelDisplayName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setBypassDnd(true);
            channel.enableVibration(false);
            channel.setGroup(channelGroupDisplayName);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Low-importance variant: a channel at this level shows without sound or heads-up.
     * showCallingNotify posts to the id getLastChannelID() + NOTIFICATION_CHANNEL_CALLING.
     */
    public static void createCallingChannel(final Context context, final String channelGroupDisplayName, final String channelId, final String channelDisplayName) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            Log.d(TAG, "createNotifyChannel  channel groupId:" + channelGroupDisplayName + " channelId:" + channelId + ", channelName: " + channelDisplayName);
            NotificationChannel channel = new NotificationChannel(channelId, channelDisplayName, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.setBypassDnd(true);
            channel.enableVibration(false);
            channel.setGroup(channelGroupDisplayName);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Creates the channel group whose id doubles as its display name. Channels that name this
     * group in setGroup need it to exist first, because Android rejects a channel whose group is
     * not registered.
     */
    public static void createNotificationChannelGroup(final Context context, String channelGroupDisplayName) {
        Log.d(TAG, "createNotificationChannelGroup  groupId:" + channelGroupDisplayName);
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(channelGroupDisplayName, channelGroupDisplayName));
        }
    }

    /**
     * Entry point for incoming chat messages. It gates on the push switch of the main account, not
     * of myAccount, uses the app name as the title, and passes chatroomID as the remote-log
     * account to the full overload.
     */
    public static void showReceivedMessageNotify(final SecureCommApplication context, String message,
                                                 final String chatroomID, long msgId, long requestId, String myAccount) {
        if (PreferenceUtil.getInstance().getEnablePush(PreferenceUtil.getInstance().getMainAccount())) {
            final String messageTitle = context.getString(R.string.app_name);
            showReceivedMessageNotify(context, message, chatroomID,
                    messageTitle, msgId, requestId, chatroomID, myAccount);
        } else {
            Log.d(TAG, "getEnablePush false");
        }
    }

    /**
     * Posts a chat notification even when the chat or account is muted. The mute, no-disturb and
     * desktop-mute flags are computed only for the log line. The only case that suppresses the
     * notification is the app being in front with this chatroom open for the main account.
     */
    public static void showReceivedMessageNotifyIgnoreNoDisturb(final SecureCommApplication context, String message, final String chatroomID,
                                                                String messageTitle, long msgId, long requestId, String logAccount, String myAccount) {
        // With more than one account logged in, the title is prefixed with the receiving account's
        // nickname, giving the form "[nick] title".
        if (PreferenceUtil.getInstance().getAccountList().size() > 1) {
            messageTitle = "[" + PreferenceUtil.getInstance().getNickName(myAccount) + "] " + messageTitle;
        }

        // A message for a secondary account bumps that account's unread counter and queues a
        // ShowNew event on its MQTT client, naming the main account. This runs before any
        // suppression check, so it happens even when no notification is shown.
        if (!myAccount.equals(PreferenceUtil.getInstance().getMainAccount())) {
            PreferenceUtil.getInstance().setShowNew(myAccount, PreferenceUtil.getInstance().getShowNew(myAccount) + 1);
            MqttClientManager.getInstance(myAccount).addEventQueue(PreferenceUtil.getInstance().getMainAccount(), "ShowNew", myAccount);
        }

        boolean fIsInApp = isInApp(context);
        // The open-chatroom check also requires myAccount to be the main account. A message for a
        // secondary account is therefore never treated as already on screen, even when its
        // chatroom id equals the open one.
        boolean fInChatRoom = context.getCurrentChatroom().equals(chatroomID) && PreferenceUtil.getInstance().getMainAccount().equals(myAccount);
        boolean fCheckMute = checkMute(context, chatroomID, myAccount);
        boolean fCheckNoDisturb = checkNoDisturb(context, chatroomID, myAccount);
        boolean fIsMuteFromDesktop = context.isMuteFromDesktop();
        String muteLog = "showReceivedMessageNotifyIgnoreNoDisturb fInApp:" + fIsInApp
                + " fInChatRoom:" + fInChatRoom
                + " fCheckMute:" + fCheckMute
                + " fCheckNoDisturb:" + fCheckNoDisturb
                + " fIsMuteFromDesktop:" + fIsMuteFromDesktop
                + " serverTime:" + msgId
                + " globalId:" + requestId;
        Log.d(TAG, muteLog);
        // muteLog is sent remotely only when the main account or logAccount is on the follow list
        // checked by ConstantUtil.CheckInFollowList.
        checkSendRemoteLog(context, muteLog, chatroomID, logAccount);
        // The badge is refreshed only for the main account; secondary accounts are counted through
        // setShowNew above.
        if (myAccount.equals(PreferenceUtil.getInstance().getMainAccount())) {
            Tools.showAppIconBadge(context, myAccount); // Reset app icon badge
        }

        // Returning here also skips the task row, so a message read in the open chatroom never
        // adds to a later notification's summary count.
        if (fIsInApp && fInChatRoom) {
            return;
        }

        Log.d(TAG, "showNotify: " + chatroomID);

        // Add to tasklist
        addToNotificationTask(myAccount, chatroomID, requestId, messageTitle, message);

        // The tag account_chatroomId gives one notification per chatroom per account, so each new
        // message replaces the previous one. For "serverBroadcast" the id is the broadcast
        // chatroom that the task row uses, or the current time if that chatroom is missing.
        long taskId = getChatroomId(chatroomID, myAccount);
        // The list is read after the task row is added, so it already includes this message. Its
        // size drives the summary count below.
        ArrayList<NotificationTask> lastTasks = SecureCommDBManager.getInstance(myAccount).getLastNotificationTask(taskId);

        final Intent intent = new Intent(context, CallIntentService.class);
        intent.putExtra(PARAM_NOTIFICATION, 1);
        intent.putExtra(PARAM_DATA, chatroomID);
        intent.putExtra(PARAM_MY_ACCOUNT, myAccount);
        // Each posting takes a new request code from getPendingIntentId. PendingIntents that
        // differ only in extras would otherwise resolve to one shared instance, and
        // FLAG_UPDATE_CURRENT would overwrite the extras of earlier notifications.
        PendingIntent pendingIntent = PendingIntent.getService(context, getPendingIntentId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        // Dismissing the notification sends code 3 for the same chatroom and account; see
        // getDeleteIntent.
        PendingIntent deleteIntent = getDeleteIntent(context, myAccount, chatroomID);

        // The channel id is getLastChannelID() + "Message". On Android O and newer, a channel must
        // already exist under that exact id, and its settings, not the builder's sound, vibration
        // or priority, decide how the notification alerts.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PreferenceUtil.getInstance().getLastChannelID() + NOTIFICATION_CHANNEL_MESSAGE)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(messageTitle)
                .setContentText(message)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setDeleteIntent(deleteIntent)
                .setFullScreenIntent(null, true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        // On Android M and newer, the notification gets an inbox style with the new message as its
        // line and a count summary, and it is marked as a group summary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            // A count of 1 (or 0) picks the singular string and larger counts the plural. For
            // example, 3 tasks give item_number_notifications formatted with 3.
            String summaryText = (lastTasks.size() > 1) ? context.getString(R.string.item_number_notifications, lastTasks.size())
                    : context.getString(R.string.item_number_notification, lastTasks.size());
            inboxStyle.addLine(message).setSummaryText(summaryText);
            mBuilder.setStyle(inboxStyle).setGroupSummary(true);
        }

        // Sound and vibration are added only when more than 2000 ms have passed since the last
        // alerting notification and no data sync is running. Otherwise the notification still
        // posts, silently on pre-O devices. For example, an alert at time 10000 blocks further
        // alerts until 12001, because 10000 + 2000 < 12000 is false.
        long time = SyncTimeUtil.getTime();
        if (lastNotifyTime + 2000 < time && !MainPresenter.isDataSync()) {
            // The timestamp moves only when an alert is granted, so alerts come at most once per 2
            // s measured from the last granted one. Messages at 10000, 10500, …, 12500 alert only
            // at 10000 and 12500.
            lastNotifyTime = time;
            // vibrate
            if (PreferenceUtil.getInstance().getEnablePushVib()) {
                mBuilder.setVibrate(new long[]{0, 500});
            }
            // notification sound
            if (PreferenceUtil.getInstance().getEnablePushSound()) {
                String[] toneArray = new String[]{
                        context.getString(R.string.notify_tone_1),
                        context.getString(R.string.notify_tone_2),
                        context.getString(R.string.notify_tone_3),
                        context.getString(R.string.notify_tone_4),
                        context.getString(R.string.notify_tone_5)
                };
                Uri sound = Uri.parse(String.format("android.resource://%s/raw/%s",
                        context.getPackageName(), toneArray[PreferenceUtil.getInstance().getPushTone()]));
                mBuilder.setSound(sound);
            }
        }
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNM) {
            // Lights are set directly on the built Notification: red, 1000 ms on and 1000 ms off,
            // with FLAG_SHOW_LIGHTS. These fields matter only before Android O, where channels do
            // not override them.
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.ledARGB = Color.RED;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;
            // Cancelling needs the same tag and MESSAGE_NOTIFY_ID. handleQuickDeleteMessageNotify
            // rebuilds the tag from its msgId argument, so it reaches this notification only when
            // that argument equals taskId.
            mNM.notify(myAccount + "_" + taskId, MESSAGE_NOTIFY_ID, notification);
            Log.d(TAG, "notification id:" + taskId);
        }
    }

    /**
     * Builds the dismissal intent, code 3, addressed to CallIntentService. It uses the application
     * from SecureCommApplication.getInstance() rather than the context argument. A fresh request
     * code keeps its extras separate from those of the tap intent.
     */
    private static PendingIntent getDeleteIntent(Context context, String myAccount, String chatroomID) {
        Intent deleteIntent = new Intent(SecureCommApplication.getInstance(), CallIntentService.class);
        deleteIntent.putExtra(PARAM_NOTIFICATION, 3);
        deleteIntent.putExtra(PARAM_DATA, chatroomID);
        deleteIntent.putExtra(PARAM_MY_ACCOUNT, myAccount);
        return PendingIntent.getService(SecureCommApplication.getInstance(), getPendingIntentId(), deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Updates a chatroom notification after a message is withdrawn. msgId serves as the chatroom
     * key for both the task query and the tag, and requestId names the withdrawn task as
     * account_requestId. If the withdrawn message is the newest task, the notification is reposted
     * from the next newest one, or cancelled when none remains. Whenever tasks exist and the call
     * is not suppressed, the withdrawn row is deleted.
     */
    public static void handleQuickDeleteMessageNotify(SecureCommApplication context, final String chatroomID,
                                                      long msgId, long requestId, String myAccount) {
        boolean fIsInApp = isInApp(context);
        boolean fInChatRoom = context.getCurrentChatroom().equals(chatroomID) && PreferenceUtil.getInstance().getMainAccount().equals(myAccount);
        boolean fCheckMute = checkMute(context, chatroomID, myAccount);
        boolean fCheckNoDisturb = checkNoDisturb(context, chatroomID, myAccount);
        boolean fIsMuteFromDesktop = context.isMuteFromDesktop();
        String muteLog = "handleQuickDeleteMessageNotify fInApp:" + fIsInApp
                + " fInChatRoom:" + fInChatRoom
                + " fCheckMute:" + fCheckMute
                + " fCheckNoDisturb:" + fCheckNoDisturb
                + " fIsMuteFromDesktop:" + fIsMuteFromDesktop
                + " globalId:" + requestId;
        Log.d(TAG, muteLog);
        if (myAccount.equals(PreferenceUtil.getInstance().getMainAccount())) {
            Tools.showAppIconBadge(context, myAccount); // Reset app icon badge
        }

        // && binds tighter than ||, so the method returns when the chatroom is open in front, or
        // on any of the three mute flags. A suppressed call leaves the withdrawn task row in
        // place.
        if (fIsInApp && fInChatRoom || fCheckMute || fCheckNoDisturb || fIsMuteFromDesktop) {
            return;
        }

        ArrayList<NotificationTask> lastTasks = SecureCommDBManager.getInstance(myAccount).getLastNotificationTask(msgId);
        if (lastTasks.size() > 0) {
            // Only the newest task is on display, so only withdrawing that task changes what is
            // shown. Withdrawing an older message just drops its row further down.
            if (lastTasks.get(0).getNotifyTask().equals(myAccount + "_" + requestId)) {
                NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // With 3 tasks and the newest withdrawn, the repost uses task 1's title, message
                // and creation time with a count of 2, which picks the plural summary. With 1 task
                // nothing remains, so the notification is cancelled.
                if (lastTasks.size() > 1) {
                    String messageTitle = lastTasks.get(1).getTitle();
                    String message = lastTasks.get(1).getMessage();
                    long createTime = lastTasks.get(1).getCreateTime();
                    int notifyCount = lastTasks.size() - 1;

                    final Intent intent = new Intent(context, CallIntentService.class);
                    intent.putExtra(PARAM_NOTIFICATION, 1);
                    intent.putExtra(PARAM_DATA, chatroomID);
                    intent.putExtra(PARAM_MY_ACCOUNT, myAccount);
                    PendingIntent deleteIntent = getDeleteIntent(context, myAccount, chatroomID);
                    PendingIntent pendingIntent = PendingIntent.getService(context, getPendingIntentId(), intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PreferenceUtil.getInstance().getLastChannelID() + NOTIFICATION_CHANNEL_MESSAGE)
                            .setSmallIcon(R.drawable.ic_notification_icon)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                    R.mipmap.ic_launcher))
                            .setContentTitle(messageTitle)
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setWhen(createTime)
                            .setContentIntent(pendingIntent)
                            .setDeleteIntent(deleteIntent)
                            .setFullScreenIntent(null, true)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setPriority(NotificationCompat.PRIORITY_MAX);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                        String summaryText = (notifyCount > 1) ? context.getString(R.string.item_number_notifications, notifyCount)
                                : context.getString(R.string.item_number_notification, notifyCount);
                        inboxStyle.addLine(message).setSummaryText(summaryText);
                        mBuilder.setStyle(inboxStyle).setGroupSummary(true);
                    }

                    if (null != mNM) {
                        Notification notification = mBuilder.build();
                        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        notification.ledARGB = Color.RED;
                        notification.ledOnMS = 1000;
                        notification.ledOffMS = 1000;
                        // The repost uses the same tag as the original posting, so it replaces the
                        // notification in place. There is no throttle block here, so the builder
                        // never adds sound or vibration to the repost.
                        mNM.notify(myAccount + "_" + msgId, MESSAGE_NOTIFY_ID, notification);
                        Log.d(TAG, "notification id:" + msgId);
                    }
                } else {
                    mNM.cancel(myAccount + "_" + msgId, MESSAGE_NOTIFY_ID);
                }
            }

            SecureCommDBManager.getInstance(myAccount).deleteNotificationTask(myAccount + "_" + requestId);
        }
    }

    /**
     * Full chat-message path: prefixes the title, updates secondary-account counters, logs the
     * suppression flags, records a notification-task row, and posts one notification per chatroom
     * and account. Unlike the IgnoreNoDisturb variant, any of the mute, no-disturb or desktop-mute
     * flags also suppresses the notification.
     */
    public static void showReceivedMessageNotify(final SecureCommApplication context, String message, final String chatroomID,
                                                 String messageTitle, long msgId, long requestId, String logAccount, String myAccount) {
        if (PreferenceUtil.getInstance().getAccountList().size() > 1) {
            messageTitle = "[" + PreferenceUtil.getInstance().getNickName(myAccount) + "] " + messageTitle;
        }

        if (!myAccount.equals(PreferenceUtil.getInstance().getMainAccount())) {
            PreferenceUtil.getInstance().setShowNew(myAccount, PreferenceUtil.getInstance().getShowNew(myAccount) + 1);
            MqttClientManager.getInstance(myAccount).addEventQueue(PreferenceUtil.getInstance().getMainAccount(), "ShowNew", myAccount);
        }

        boolean fIsInApp = isInApp(context);
        boolean fInChatRoom = context.getCurrentChatroom().equals(chatroomID) && PreferenceUtil.getInstance().getMainAccount().equals(myAccount);
        boolean fCheckMute = checkMute(context, chatroomID, myAccount);
        boolean fCheckNoDisturb = checkNoDisturb(context, chatroomID, myAccount);
        boolean fIsMuteFromDesktop = context.isMuteFromDesktop();

        String muteLog = "showReceivedMessageNotify fInApp:" + fIsInApp
                + " fInChatRoom:" + fInChatRoom
                + " fCheckMute:" + fCheckMute
                + " fCheckNoDisturb:" + fCheckNoDisturb
                + " fIsMuteFromDesktop:" + fIsMuteFromDesktop
                + " serverTime:" + msgId
                + " globalId:" + requestId;
        Log.d(TAG, muteLog);

        // Remote logging and the badge update run before the suppression check, so they happen for
        // every incoming message.
        checkSendRemoteLog(context, muteLog, chatroomID, logAccount);
        if (myAccount.equals(PreferenceUtil.getInstance().getMainAccount())) {
            Tools.showAppIconBadge(context, myAccount); // Reset app icon badge
        }

        // A suppressed message records no task row, so it is not counted in any later
        // notification's summary.
        if (fIsInApp && fInChatRoom || fCheckMute || fCheckNoDisturb || fIsMuteFromDesktop) {
            return;
        }

        Log.d(TAG, "showNotify: " + chatroomID);

        // Add to tasklist
        addToNotificationTask(myAccount, chatroomID, requestId, messageTitle, message);

        // Resolving the id may add a contact and create a chatroom for an unknown sender; see
        // getChatroomId.
        long taskId = getChatroomId(chatroomID, myAccount);
        ArrayList<NotificationTask> lastTasks = SecureCommDBManager.getInstance(myAccount).getLastNotificationTask(taskId);

        final Intent intent = new Intent(context, CallIntentService.class);
        intent.putExtra(PARAM_NOTIFICATION, 1);
        intent.putExtra(PARAM_DATA, chatroomID);
        intent.putExtra(PARAM_MY_ACCOUNT, myAccount);
        // The delete intent is created before the tap intent here, so it takes the lower request
        // code; the order has no other effect.
        PendingIntent deleteIntent = getDeleteIntent(context, myAccount, chatroomID);
        PendingIntent pendingIntent = PendingIntent.getService(context, getPendingIntentId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PreferenceUtil.getInstance().getLastChannelID() + NOTIFICATION_CHANNEL_MESSAGE)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(messageTitle)
                .setContentText(message)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setDeleteIntent(deleteIntent)
                .setFullScreenIntent(null, true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            String summaryText = (lastTasks.size() > 1) ? context.getString(R.string.item_number_notifications, lastTasks.size())
                    : context.getString(R.string.item_number_notification, lastTasks.size());
            inboxStyle.addLine(message).setSummaryText(summaryText);
            mBuilder.setStyle(inboxStyle).setGroupSummary(true);
        }

        // This is the same 2000 ms throttle as in the other notifiers, shared through
        // lastNotifyTime.
        long time = SyncTimeUtil.getTime();
        if (lastNotifyTime + 2000 < time && !MainPresenter.isDataSync()) {
            lastNotifyTime = time;
            // vibrate
            if (PreferenceUtil.getInstance().getEnablePushVib()) {
                mBuilder.setVibrate(new long[]{0, 500});
            }
            // notification sound
            if (PreferenceUtil.getInstance().getEnablePushSound()) {
                String[] toneArray = new String[]{
                        context.getString(R.string.notify_tone_1),
                        context.getString(R.string.notify_tone_2),
                        context.getString(R.string.notify_tone_3),
                        context.getString(R.string.notify_tone_4),
                        context.getString(R.string.notify_tone_5)
                };
                Uri sound = Uri.parse(String.format("android.resource://%s/raw/%s",
                        context.getPackageName(), toneArray[PreferenceUtil.getInstance().getPushTone()]));
                mBuilder.setSound(sound);
            }
        }

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNM) {
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.ledARGB = Color.RED;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;
            mNM.notify(myAccount + "_" + taskId, MESSAGE_NOTIFY_ID, notification);
            Log.d(TAG, "notification id:" + taskId);
        }
    }

    /**
     * Posts a standalone notification whose tap sends code 4 to CallIntentService with no
     * chatroom. It has no push, mute or in-app check, and it records no task row. The tag uses the
     * current synced time, so each call adds a new notification rather than replacing one.
     */
    public static void showNotificationMessageNotify(String messageTitle, String message, String myAccount) {
        SecureCommApplication context = SecureCommApplication.getInstance();

        if (PreferenceUtil.getInstance().getAccountList().size() > 1) {
            messageTitle = "[" + PreferenceUtil.getInstance().getNickName(myAccount) + "] " + messageTitle;
        }

        if (!myAccount.equals(PreferenceUtil.getInstance().getMainAccount())) {
            PreferenceUtil.getInstance().setShowNew(myAccount, PreferenceUtil.getInstance().getShowNew(myAccount) + 1);
            MqttClientManager.getInstance(myAccount).addEventQueue(PreferenceUtil.getInstance().getMainAccount(), "ShowNew", myAccount);
        }

        if (myAccount.equals(PreferenceUtil.getInstance().getMainAccount())) {
            Tools.showAppIconBadge(context, myAccount); // Reset app icon badge
        }

        final Intent intent = new Intent(context, CallIntentService.class);
        intent.putExtra(PARAM_NOTIFICATION, 4);
        intent.putExtra(PARAM_MY_ACCOUNT, myAccount);
        PendingIntent pendingIntent = PendingIntent.getService(context, getPendingIntentId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PreferenceUtil.getInstance().getLastChannelID() + NOTIFICATION_CHANNEL_MESSAGE)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(messageTitle)
                .setContentText(message)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(null, true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX);
        // The inbox style carries no lines and no summary; it serves only the group-summary
        // marking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            mBuilder.setStyle(inboxStyle).setGroupSummary(true);
        }

        long time = SyncTimeUtil.getTime();
        if (lastNotifyTime + 2000 < time && !MainPresenter.isDataSync()) {
            lastNotifyTime = time;
            // vibrate
            if (PreferenceUtil.getInstance().getEnablePushVib()) {
                mBuilder.setVibrate(new long[]{0, 500});
            }
            // notification sound
            if (PreferenceUtil.getInstance().getEnablePushSound()) {
                String[] toneArray = new String[]{
                        context.getString(R.string.notify_tone_1),
                        context.getString(R.string.notify_tone_2),
                        context.getString(R.string.notify_tone_3),
                        context.getString(R.string.notify_tone_4),
                        context.getString(R.string.notify_tone_5)
                };
                Uri sound = Uri.parse(String.format("android.resource://%s/raw/%s",
                        context.getPackageName(), toneArray[PreferenceUtil.getInstance().getPushTone()]));
                mBuilder.setSound(sound);
            }
        }

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNM) {
            // currTime is read separately from the throttle's time, so the tag reflects the moment
            // of posting. Two calls within the same millisecond would share a tag, and the second
            // would replace the first.
            long currTime = SyncTimeUtil.getTime();
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.ledARGB = Color.RED;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;
            mNM.notify(myAccount + "_" + currTime, MESSAGE_NOTIFY_ID, notification);
            Log.d(TAG, "notification id:" + currTime);
        }

    }

    private static String getTitleAndCount(String messageTitle, int unreadMsgCount) {
        if (unreadMsgCount > 9) {
            messageTitle = messageTitle + " (+9)";
        } else if (unreadMsgCount > 1) {
            messageTitle = messageTitle + " (" + unreadMsgCount + ")";
        }
        return messageTitle;
    }

    /**
     * Maps a chatroom string to the numeric id used in notification tags and task queries. A group
     * id such as "chatroom#123" parses to 123; a non-numeric suffix throws NumberFormatException
     * to the caller. "serverBroadcast" uses its stored room, or the current synced time when that
     * room is absent. Any other string is treated as a contact account: a missing contact is added
     * and a chatroom created, with creation repeated until the room can be read back.
     */
    private static long getChatroomId(String chatroomID, String myAccount) {
        long chatroomId;
        if (chatroomID.startsWith("chatroom#")) {
            chatroomId = Long.parseLong(chatroomID.replace("chatroom#", ""));
        } else if (chatroomID.equals("serverBroadcast")) {
            ChatRoom broadcastRoom = SecureCommDBManager.getInstance(myAccount).getChatRoomByAccountName(chatroomID);
            chatroomId = null != broadcastRoom ? broadcastRoom.getId() : SyncTimeUtil.getTime();
        } else {
            ChatRoom chatRoom = SecureCommDBManager.getInstance(myAccount).getChatRoomByAccountName(chatroomID);
            if (null == chatRoom) {
                Contact contact = SecureCommDBManager.getInstance(myAccount).getContactByAccountName(chatroomID);
                // add new contact
                if (null == contact) {
                    contact = SecureCommDBManager.getInstance(myAccount).addContact(chatroomID, chatroomID, "", 0L, false, false);
                }
                do {
                    long newChatroomID = SecureCommDBManager.getInstance(myAccount).createNewChatRoom(contact.getId());
                    chatRoom = SecureCommDBManager.getInstance(myAccount).getChatRoomByID(newChatroomID);
                } while (null == chatRoom);
            }
            chatroomId = chatRoom.getId();
        }
        return chatroomId;
    }

    /**
     * Records one notification-task row keyed account_globalId. The row holds the numeric chatroom
     * id, a group flag, the synced time, the title and message, and the per-chatroom tag
     * account_chatroomId. addNotificationTask returns tags to drop, which clearNotifyTasks cancels
     * and deletes. Any exception, including a bad chatroom# number, is swallowed, so the caller
     * still posts its notification, just without a row.
     */
    private static void addToNotificationTask(String myAccount, String chatroomID, long globalId, String messageTitle, String message) {
        try {
            long time = SyncTimeUtil.getTime();
            long chatroomId;
            boolean isGroupChatroom = false;
            // Only "chatroom#" ids are flagged as groups. Every other id is resolved as a contact
            // account name, creating the contact and chatroom when needed.
            if (chatroomID.startsWith("chatroom#")) {
                isGroupChatroom = true;
                chatroomId = Long.parseLong(chatroomID.replace("chatroom#", ""));
            } else {
                ChatRoom chatRoom = SecureCommDBManager.getInstance(myAccount).getChatRoomByAccountName(chatroomID);
                if (null == chatRoom) {
                    Contact contact = SecureCommDBManager.getInstance(myAccount).getContactByAccountName(chatroomID);
                    // add new contact
                    if (null == contact) {
                        contact = SecureCommDBManager.getInstance(myAccount).addContact(chatroomID, chatroomID, "", 0L, false, false);
                    }
                    do {
                        long newChatroomID = SecureCommDBManager.getInstance(myAccount).createNewChatRoom(contact.getId());
                        chatRoom = SecureCommDBManager.getInstance(myAccount).getChatRoomByID(newChatroomID);
                    } while (null == chatRoom);
                }
                chatroomId = chatRoom.getId();
            }
            ArrayList<String> removeTasks = SecureCommDBManager.getInstance(myAccount).addNotificationTask(myAccount + "_" + globalId, chatroomId, isGroupChatroom,
                    time, messageTitle, message, myAccount + "_" + chatroomId);
            if (removeTasks.size() > 0) {
                clearNotifyTasks(SecureCommApplication.getContext(), myAccount, removeTasks);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Records a row for a notification not tied to a chatroom: chatroom id -100, not a group,
     * empty title and message, and the same string as both task key and tag. The tag is then
     * stored where clearNotifyTasks can cancel it, should addNotificationTask later return it.
     */
    private static void addToNotificationTask(String myAccount, String notifyTask) {
        try {
            long time = SyncTimeUtil.getTime();
            ArrayList<String> removeTasks = SecureCommDBManager.getInstance(myAccount).addNotificationTask(notifyTask, -100L, false, time,
                    "", "", notifyTask);
            if (removeTasks.size() > 0) {
                clearNotifyTasks(SecureCommApplication.getContext(), myAccount, removeTasks);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sends the mute decision to the remote log only for followed accounts, checking both the main
     * account and logAccount. The JSON carries the chatroom under showReceivedMessageNotify plus
     * the muteLog text. JSON or sending errors are ignored, so logging cannot stop the
     * notification.
     */
    private static void checkSendRemoteLog(SecureCommApplication context, String muteLog, String chatroomID, String logAccount) {
        if (ConstantUtil.CheckInFollowList(PreferenceUtil.getInstance().getMainAccount()) || ConstantUtil.CheckInFollowList(logAccount)) {
            try {
                JSONObject dataObject = new JSONObject();
                dataObject.put("showReceivedMessageNotify", chatroomID);
                dataObject.put("muteLog", muteLog);
                Log.remoteLog(context, dataObject, true);
            } catch (Exception ignored) {
            }
        }
    }


    /**
     * Posts a feedback-message notification under a fresh tag account_N, with N taken from
     * atomInt. The task row is added before the suppression checks, so even a suppressed
     * notification leaves a row. The tap sends code 1 with the chatroom, account and KEY_MSG_ID,
     * and N doubles as the request code so each notification keeps its own extras.
     */
    public static void showFeedbackMessageNotify(final SecureCommApplication context, String message, final String chatroomID,
                                                 String messageTitle, long msgId, String myAccount) {
        if (PreferenceUtil.getInstance().getAccountList().size() > 1) {
            messageTitle = "[" + PreferenceUtil.getInstance().getNickName(myAccount) + "] " + messageTitle;
        }

        int notifyID = atomInt.getAndIncrement();
        String notifyTask = myAccount + "_" + notifyID;
        addToNotificationTask(myAccount, notifyTask);

        boolean fIsInApp = isInApp(context);
        boolean fInChatRoom = context.getCurrentChatroom().equals(chatroomID) && PreferenceUtil.getInstance().getMainAccount().equals(myAccount);
        boolean fCheckMute = checkMute(context, chatroomID, myAccount);
        boolean fCheckNoDisturb = checkNoDisturb(context, chatroomID, myAccount);
        boolean fIsMuteFromDesktop = context.isMuteFromDesktop();
        Log.d(TAG, "showReceivedMessageNotify fInApp:" + fIsInApp
                + " fInChatRoom:" + fInChatRoom
                + " fCheckMute:" + fCheckMute
                + " fCheckNoDisturb:" + fCheckNoDisturb
                + " fIsMuteFromDesktop:" + fIsMuteFromDesktop);

        // Same suppression rule as showReceivedMessageNotify: the chatroom is open in front for
        // the main account, or any mute flag is set.
        if (fIsInApp && fInChatRoom || fCheckMute || fCheckNoDisturb || fIsMuteFromDesktop) {
            return;
        }
        Log.d(TAG, "showNotify: " + chatroomID);

        final Intent intent = new Intent(context, CallIntentService.class);
        intent.putExtra(PARAM_NOTIFICATION, 1);
        intent.putExtra(PARAM_DATA, chatroomID);
        intent.putExtra(KEY_MSG_ID, msgId);
        intent.putExtra(PARAM_MY_ACCOUNT, myAccount);
        PendingIntent pendingIntent = PendingIntent.getService(context, notifyID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // There is no inbox style and no delete intent here, so dismissing this notification sends
        // nothing to CallIntentService.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PreferenceUtil.getInstance().getLastChannelID() + NOTIFICATION_CHANNEL_MESSAGE)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(messageTitle)
                .setContentText(message)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(null, true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        long time = SyncTimeUtil.getTime();
        if (lastNotifyTime + 2000 < time && !MainPresenter.isDataSync()) {
            lastNotifyTime = time;
            // vibrate
            if (PreferenceUtil.getInstance().getEnablePushVib()) {
                mBuilder.setVibrate(new long[]{0, 500});
            }
            // notification sound
            if (PreferenceUtil.getInstance().getEnablePushSound()) {
                String[] toneArray = new String[]{
                        context.getString(R.string.notify_tone_1),
                        context.getString(R.string.notify_tone_2),
                        context.getString(R.string.notify_tone_3),
                        context.getString(R.string.notify_tone_4),
                        context.getString(R.string.notify_tone_5)
                };
                Uri sound = Uri.parse(String.format("android.resource://%s/raw/%s",
                        context.getPackageName(), toneArray[PreferenceUtil.getInstance().getPushTone()]));
                mBuilder.setSound(sound);
            }
        }

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNM) {
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.ledARGB = Color.RED;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;
            mNM.notify(notifyTask, MESSAGE_NOTIFY_ID, notification);
            Log.d(TAG, "notification id:" + notifyTask);
        }
    }

    /**
     * Posts a reminder regardless of in-app state and mute settings: there is no push-switch, mute
     * or no-disturb check at all. Tags, task row and tap intent work as in
     * showFeedbackMessageNotify.
     */
    public static void showRemindMessageNotify(final Context context, String message, final String chatroomID,
                                               String messageTitle, long msgId, String myAccount) {
        if (PreferenceUtil.getInstance().getAccountList().size() > 1) {
            messageTitle = "[" + PreferenceUtil.getInstance().getNickName(myAccount) + "] " + messageTitle;
        }

        int notifyID = atomInt.getAndIncrement();
        String notifyTask = myAccount + "_" + notifyID;
        addToNotificationTask(myAccount, notifyTask);

        // Show notification
        Log.d(TAG, "showNotify (Remind): " + chatroomID);

        final Intent intent = new Intent(context, CallIntentService.class);
        intent.putExtra(PARAM_NOTIFICATION, 1);
        intent.putExtra(PARAM_DATA, chatroomID);
        intent.putExtra(KEY_MSG_ID, msgId);
        intent.putExtra(PARAM_MY_ACCOUNT, myAccount);
        PendingIntent pendingIntent = PendingIntent.getService(context, notifyID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PreferenceUtil.getInstance().getLastChannelID() + NOTIFICATION_CHANNEL_MESSAGE)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(messageTitle)
                .setContentText(message)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(null, true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // When the throttle passes, the tone is set without checking the push-sound preference,
        // unlike the chat notifiers; vibration still follows its preference.
        long time = SyncTimeUtil.getTime();
        if (lastNotifyTime + 2000 < time && !MainPresenter.isDataSync()) {
            lastNotifyTime = time;
            // vibrate
            if (PreferenceUtil.getInstance().getEnablePushVib()) {
                mBuilder.setVibrate(new long[]{0, 500});
            }
            // notification sound
            String[] toneArray = new String[]{
                    context.getString(R.string.notify_tone_1),
                    context.getString(R.string.notify_tone_2),
                    context.getString(R.string.notify_tone_3),
                    context.getString(R.string.notify_tone_4),
                    context.getString(R.string.notify_tone_5)
            };
            Uri sound = Uri.parse(String.format("android.resource://%s/raw/%s",
                    context.getPackageName(), toneArray[PreferenceUtil.getInstance().getPushTone()]));
            mBuilder.setSound(sound);
        }

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNM) {
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.ledARGB = Color.RED;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;
            mNM.notify(notifyTask, MESSAGE_NOTIFY_ID, notification);
            Log.d(TAG, "notification (Remind):" + notifyTask);
        }
    }

    /**
     * Works like showRemindMessageNotify but has no chatroom. The tap sends code 4 with only the
     * account, as in showNotificationMessageNotify.
     */
    public static void showGameRemindMessageNotify(final Context context, String message, String messageTitle, String myAccount) {
        if (PreferenceUtil.getInstance().getAccountList().size() > 1) {
            messageTitle = "[" + PreferenceUtil.getInstance().getNickName(myAccount) + "] " + messageTitle;
        }

        int notifyID = atomInt.getAndIncrement();
        String notifyTask = myAccount + "_" + notifyID;
        addToNotificationTask(myAccount, notifyTask);

        // Show notification
        Log.d(TAG, "showNotify (GameRemind)");

        final Intent intent = new Intent(context, CallIntentService.class);
        intent.putExtra(PARAM_NOTIFICATION, 4);
        intent.putExtra(PARAM_MY_ACCOUNT, myAccount);
        PendingIntent pendingIntent = PendingIntent.getService(context, notifyID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PreferenceUtil.getInstance().getLastChannelID() + NOTIFICATION_CHANNEL_MESSAGE)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(messageTitle)
                .setContentText(message)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(null, true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // As in showRemindMessageNotify, the tone ignores the sound preference once the throttle
        // passes.
        long time = SyncTimeUtil.getTime();
        if (lastNotifyTime + 2000 < time && !MainPresenter.isDataSync()) {
            lastNotifyTime = time;
            // vibrate
            if (PreferenceUtil.getInstance().getEnablePushVib()) {
                mBuilder.setVibrate(new long[]{0, 500});
            }
            // notification sound
            String[] toneArray = new String[]{
                    context.getString(R.string.notify_tone_1),
                    context.getString(R.string.notify_tone_2),
                    context.getString(R.string.notify_tone_3),
                    context.getString(R.string.notify_tone_4),
                    context.getString(R.string.notify_tone_5)
            };
            Uri sound = Uri.parse(String.format("android.resource://%s/raw/%s",
                    context.getPackageName(), toneArray[PreferenceUtil.getInstance().getPushTone()]));
            mBuilder.setSound(sound);
        }

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNM) {
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.ledARGB = Color.RED;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;
            mNM.notify(notifyTask, MESSAGE_NOTIFY_ID, notification);
            Log.d(TAG, "notification (GameRemind):" + notifyTask);
        }
    }

    /**
     * Decides whether a chat is muted for myAccount. The result is true when the account's push
     * switch is off, or when Tools.isMute reports the group (for "chatroom#N") or the contact
     * (otherwise) as muted. A missing group or contact falls back to the push switch alone. The
     * breakdown is logged only when the result is true.
     */
    private static boolean checkMute(Context context, String chatRoomID, String myAccount) {
        boolean isMute;
        if (chatRoomID.startsWith("chatroom#")) {
            // 開啟推播通知
            GroupInfo groupInfo = SecureCommDBManager.getInstance(myAccount).getGroupInfoById(Long.parseLong(chatRoomID.replace("chatroom#", "")));
            if (null != groupInfo) {
                isMute = !PreferenceUtil.getInstance().getEnablePush(myAccount) || Tools.isMute(groupInfo);
            } else {
                isMute = !PreferenceUtil.getInstance().getEnablePush(myAccount);
            }

            if (isMute) {
                boolean isMuteGlobal = !PreferenceUtil.getInstance().getEnablePush(myAccount);
                boolean isMuteGroup = null != groupInfo && Tools.isMute(groupInfo);
                Log.d(TAG, "Mute global setting: " + isMuteGlobal);
                Log.d(TAG, "Mute group setting: " + isMuteGroup);
            }
            return isMute;
        } else {
            // A "private#" prefix is stripped before the contact lookup: "private#abc" looks up
            // "abc", while a plain "abc" is used as is.
            String chatRoomAccount = chatRoomID.startsWith("private#") ? chatRoomID.replace("private#", "") : chatRoomID;
            Contact contact = SecureCommDBManager.getInstance(myAccount).getContactByAccountName(chatRoomAccount);
            if (null != contact) {
                isMute = !PreferenceUtil.getInstance().getEnablePush(myAccount) || Tools.isMute(contact);
            } else {
                isMute = !PreferenceUtil.getInstance().getEnablePush(myAccount);
            }

            if (isMute) {
                boolean isMuteGlobal = !PreferenceUtil.getInstance().getEnablePush(myAccount);
                boolean isMuteContact = null != contact && Tools.isMute(contact);
                Log.d(TAG, "Mute global setting: " + isMuteGlobal);
                Log.d(TAG, "Mute contact setting: " + isMuteContact);
            }
            return isMute;
        }
    }

    // Hide call notify
    public static void hideCallNotify(final Context context) {
        Log.d(TAG, "hideCallNotify");
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNM) {
            // 1000 is the id showCallingNotify posts with. It has no tag, so it must be cancelled
            // with the one-argument cancel.
            mNM.cancel(1000);
        }
    }

    // Show call notify
    public static void showCallingNotify(Context context, String myAccount) {
        // Ongoing call notification: not auto-cancelled and marked ongoing, so it stays until
        // hideCallNotify cancels it. The tap sends code 2 and the literal "Call" to
        // CallIntentService, with no account extra.
        String messageTitle = context.getString(R.string.msg_status_audio_calling);
        if (PreferenceUtil.getInstance().getAccountList().size() > 1) {
            messageTitle = "[" + PreferenceUtil.getInstance().getNickName(myAccount) + "] " + messageTitle;
        }
        Intent intent = new Intent(context, CallIntentService.class);
        intent.putExtra(PARAM_NOTIFICATION, 2);
        intent.putExtra(PARAM_DATA, "Call");

        // 1000 is both the PendingIntent request code and the notification id, so each call
        // replaces the previous calling notification and its intent.
        final int requestId = 1000;
        PendingIntent pendingIntent = PendingIntent.getService(context, requestId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Posted to the Calling channel and grouped under the Call key, together with the
        // group-call notification.
        String channelId = PreferenceUtil.getInstance().getLastChannelID() + NOTIFICATION_CHANNEL_CALLING;
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_call_background_run_s)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setAutoCancel(false)
                .setContentTitle(messageTitle)
                .setContentText(context.getString(R.string.tap_return_call))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setGroup(NOTIFICATION_CHANNEL_CALL);

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNM) {
            Notification notification = mBuilder.build();
            // FLAG_AUTO_CANCEL is not added here, unlike on the message notifications, so tapping
            // does not remove the notification.
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = Color.RED;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;
            mNM.notify(requestId, notification);
            Log.d(TAG, "notification id:" + requestId);
        }
    }

    // Hide call notify
    public static void hideGroupCallNotify(final Context context) {
        Log.d(TAG, "hideGroupCallNotify");
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNM) {
            // 1003 matches the id and request code used by showGroupCallingNotify.
            mNM.cancel(1003);
        }
    }

    // Show call notify
    public static void showGroupCallingNotify(Context context, String myAccount) {
        String messageTitle = context.getString(R.string.msg_status_audio_calling);
        if (PreferenceUtil.getInstance().getAccountList().size() > 1) {
            messageTitle = "[" + PreferenceUtil.getInstance().getNickName(myAccount) + "] " + messageTitle;
        }
        // Unlike showCallingNotify, the tap opens GroupCallActivity directly with code 2 and
        // "Call" as extras, and the notification goes to the Message channel.
        Intent intent = new Intent(context, GroupCallActivity.class);
        intent.putExtra(PARAM_NOTIFICATION, 2);
        intent.putExtra(PARAM_DATA, "Call");

        // Request code and notification id 1003, so repeated calls replace the notification;
        // hideGroupCallNotify cancels the same id.
        final int requestId = 1003;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = PreferenceUtil.getInstance().getLastChannelID() + NOTIFICATION_CHANNEL_MESSAGE;
        // The second setContentTitle call replaces the app name, so the title shown is
        // messageTitle.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_call_background_run_s)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(context.getString(R.string.app_name))
                .setAutoCancel(false)
                .setContentTitle(messageTitle)
                .setContentText(context.getString(R.string.tap_return_call))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setGroup(NOTIFICATION_CHANNEL_CALL);
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNM) {
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.ledARGB = Color.RED;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;
            mNM.notify(requestId, notification);
            Log.d(TAG, "notification id:" + requestId);
        }
    }

    /**
     * Asynchronously fetches NewDesktopDatas for the main account using its stored token. The
     * verify notification is shown when getDesktops() returns at least one entry. A failed request
     * is dropped and nothing is shown.
     */
    public static void checkDesktopVerify(final SecureCommApplication context) {
        AccountManager.getInstance().getNewDesktopDatas(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                NewDesktopDatas datas = (NewDesktopDatas) data;
                if (datas.getDesktops().length > 0) {
                    showVerifyNotify(context);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
            }
        }, PreferenceUtil.getInstance().getMainAccount(), PreferenceUtil.getInstance().getToken(PreferenceUtil.getInstance().getMainAccount()));
    }

    /**
     * Ongoing login-request notification, id and request code 1001, that brings
     * DeviceManagementActivity to the front. The title embeds the main account's mail. No throttle
     * applies: vibration and sound follow their preferences on every call.
     */
    private static void showVerifyNotify(Context context) {
        Intent intent = new Intent(context, DeviceManagementActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        final int requestId = 1001;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String mail = PreferenceUtil.getInstance().getMail(PreferenceUtil.getInstance().getMainAccount());
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PreferenceUtil.getInstance().getLastChannelID() + NOTIFICATION_CHANNEL_MESSAGE)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(context.getString(R.string.app_name))
                .setAutoCancel(false)
                .setContentTitle(context.getString(R.string.login_request_title, mail))
                .setContentText(context.getString(R.string.login_request_content))
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(null, true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        if (PreferenceUtil.getInstance().getEnablePushVib()) {
            mBuilder.setVibrate(new long[]{0, 500});
        }
        // notification sound
        if (PreferenceUtil.getInstance().getEnablePushSound()) {
            String[] toneArray = new String[]{
                    context.getString(R.string.notify_tone_1),
                    context.getString(R.string.notify_tone_2),
                    context.getString(R.string.notify_tone_3),
                    context.getString(R.string.notify_tone_4),
                    context.getString(R.string.notify_tone_5)
            };
            Uri sound = Uri.parse(String.format("android.resource://%s/raw/%s",
                    context.getPackageName(), toneArray[PreferenceUtil.getInstance().getPushTone()]));
            mBuilder.setSound(sound);
        }

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNM) {
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.ledARGB = Color.RED;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;
            mNM.notify(requestId, notification);
        }
    }

    // Hide verify notify
    public static void hideVerifyNotify(final Context context) {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNM) {
            // The verify notification is posted as ongoing, so it cannot be swiped away and is
            // removed here by its id 1001.
            mNM.cancel(1001);
        }
    }

    /**
     * Vibration and sound are always set here, checked only against the push switch. Each tap
     * gets its own request code and carries no extras.
     */
    public static void showFeedbackNotify(Context context, String message, String myAccount) {
        // Only the receiving account's push switch gates this notification; mute, no-disturb and
        // in-app state are not checked.
        if (!PreferenceUtil.getInstance().getEnablePush(myAccount)) {
            return;
        }

        String messageTitle = context.getString(R.string.item_feedback);
        if (PreferenceUtil.getInstance().getAccountList().size() > 1) {
            messageTitle = "[" + PreferenceUtil.getInstance().getNickName(myAccount) + "] " + messageTitle;
        }

        // The tap relaunches the app at InitialActivity. NEW_TASK combined with CLEAR_TASK clears
        // the existing task before the activity starts.
        Intent intent = new Intent(context, InitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                getPendingIntentId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String[] toneArray = new String[]{
                context.getString(R.string.notify_tone_1),
                context.getString(R.string.notify_tone_2),
                context.getString(R.string.notify_tone_3),
                context.getString(R.string.notify_tone_4),
                context.getString(R.string.notify_tone_5)
        };
        Uri alarmSound = Uri.parse(String.format("android.resource://%s/raw/%s",
                context.getPackageName(), toneArray[PreferenceUtil.getInstance().getPushTone()]));

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PreferenceUtil.getInstance().getLastChannelID() + NOTIFICATION_CHANNEL_MESSAGE)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(messageTitle)
                .setContentText(message)
                .setVibrate(new long[]{0, 500})
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent);

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNM) {
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.ledARGB = Color.RED;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;
            // The numeric id comes from atomInt and is remembered in missedArray, so
            // clearAllCallMessageNotify can cancel it later.
            int notifyID = atomInt.getAndIncrement();
            mNM.notify(notifyID, notification);
            missedArray.add(notifyID);
        }
    }

    /**
     * Returns true when the top activity of the first task from getRunningTasks(1) belongs to the
     * package named by the literal string. A null or empty task list gives false.
     */
    public static boolean isInApp(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        if (taskList == null || taskList.size() == 0) {
            return false;
        }

        ComponentName componentInfo = taskList.get(0).topActivity;
        return componentInfo.getPackageName().equals("com.cymevia.securecomm");
    }

    /**
     * Posts a push-delivered message notification gated only by the account's push switch. Its
     * untagged id comes from getNotifyId, which cycles 0–39, so the 41st call reuses id 0 and
     * replaces whatever is still shown there. The same number is the request code. The tap
     * relaunches the app at InitialActivity with code 1 and the chatroom.
     */
    public static void showGcmNotify(Context context, String message, String chatroomID, String myAccount) {
        // check if enable push
        if (!PreferenceUtil.getInstance().getEnablePush(myAccount)) {
            return;
        }

        String messageTitle = context.getString(R.string.app_name);
        if (PreferenceUtil.getInstance().getAccountList().size() > 1) {
            messageTitle = "[" + PreferenceUtil.getInstance().getNickName(myAccount) + "] " + messageTitle;
        }

        // show notification
        int notifyID = getNotifyId();
        Intent intent = new Intent(context, InitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(PARAM_NOTIFICATION, 1);
        intent.putExtra(PARAM_DATA, chatroomID);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PreferenceUtil.getInstance().getLastChannelID() + NOTIFICATION_CHANNEL_MESSAGE)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(messageTitle)
                .setContentText(message)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(null, true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        long time = SyncTimeUtil.getTime();
        if (lastNotifyTime + 2000 < time && !MainPresenter.isDataSync()) {
            lastNotifyTime = time;
            // vibrate
            if (PreferenceUtil.getInstance().getEnablePushVib()) {
                mBuilder.setVibrate(new long[]{0, 500});
            }
            // notification sound
            if (PreferenceUtil.getInstance().getEnablePushSound()) {
                String[] toneArray = new String[]{
                        context.getString(R.string.notify_tone_1),
                        context.getString(R.string.notify_tone_2),
                        context.getString(R.string.notify_tone_3),
                        context.getString(R.string.notify_tone_4),
                        context.getString(R.string.notify_tone_5)
                };
                Uri sound = Uri.parse(String.format("android.resource://%s/raw/%s",
                        context.getPackageName(), toneArray[PreferenceUtil.getInstance().getPushTone()]));
                mBuilder.setSound(sound);
            }
        }

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNM) {
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.ledARGB = Color.RED;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;
            mNM.notify(notifyID, notification);
            Log.d(TAG, "notification id:" + notifyID);
        }
    }

    /**
     * Returns false the first time a taskId is seen and records it, then true on every later call,
     * letting a caller detect a repeated push. Nothing in this class removes entries, so a taskId
     * stays marked for the life of the process.
     */
    public static boolean checkGcmSended(String taskId) {
        if (!gcmMap.containsKey(taskId)) {
            gcmMap.put(taskId, 0);
            return false;
        }
        return true;
    }

    /**
     * Missed-call notification gated only by the push switch. Its tag, Missing_account_chatroom,
     * makes repeated missed calls from the same chatroom replace one notification. The tag is
     * recorded both as a task row and in missedTask, so task eviction and
     * clearAllCallMessageNotify can cancel it. Vibration and the chosen tone are always set, with
     * no throttle and no sound-preference check.
     */
    public static void showMissingCallNotify(Context context, String chatroomID, String myAccount) {
        // check if enable push
        if (!PreferenceUtil.getInstance().getEnablePush(myAccount)) {
            return;
        }

        String messageTitle = context.getString(R.string.notify_call_title);
        if (PreferenceUtil.getInstance().getAccountList().size() > 1) {
            messageTitle = "[" + PreferenceUtil.getInstance().getNickName(myAccount) + "] " + messageTitle;
        }

        if (!myAccount.equals(PreferenceUtil.getInstance().getMainAccount())) {
            PreferenceUtil.getInstance().setShowNew(myAccount, PreferenceUtil.getInstance().getShowNew(myAccount) + 1);
            MqttClientManager.getInstance(myAccount).addEventQueue(PreferenceUtil.getInstance().getMainAccount(), "ShowNew", myAccount);
        }

        String notifyTask = MISSING_CALL_PREFIX + "_" + myAccount + "_" + chatroomID;
        addToNotificationTask(myAccount, notifyTask);
        Log.d(TAG, "showMissingCallNotify context:" + context + " user:" + chatroomID);
        Intent intent = new Intent(context, InitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(PARAM_NOTIFICATION, 1);
        intent.putExtra(PARAM_DATA, chatroomID);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                getPendingIntentId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String[] toneArray = new String[]{
                context.getString(R.string.notify_tone_1),
                context.getString(R.string.notify_tone_2),
                context.getString(R.string.notify_tone_3),
                context.getString(R.string.notify_tone_4),
                context.getString(R.string.notify_tone_5)
        };
        Uri alarmSound = Uri.parse(String.format("android.resource://%s/raw/%s",
                context.getPackageName(), toneArray[PreferenceUtil.getInstance().getPushTone()]));
        String channelId = PreferenceUtil.getInstance().getLastChannelID() + NOTIFICATION_CHANNEL_MESSAGE;
        // The content text is notify_call_content formatted with the raw chatroomID.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_call_background_run_s)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(messageTitle)
                .setContentText(context.getString(R.string.notify_call_content, chatroomID))
                .setAutoCancel(true)
                .setVibrate(new long[]{0, 500})
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setSound(alarmSound)
                .setFullScreenIntent(null, true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_MAX);

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNM) {
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.ledARGB = Color.RED;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;

            // The indexOf check keeps missedTask free of duplicates, since each missed call from
            // the same chatroom produces the same tag.
            if (missedTask.indexOf(notifyTask) < 0) {
                missedTask.add(notifyTask);
            }
            mNM.notify(notifyTask, MESSAGE_NOTIFY_ID, notification);
            Log.d(TAG, "notification id:" + notifyTask);
        }
    }

    /**
     * Friend-request notification gated by the push switch and skipped only when the app is in
     * front with this chatroomID open. No task row is recorded, and the untagged id comes from
     * getNotifyId's 0–39 cycle. After posting, the chatroom is passed to the application's
     * setMqttNotify.
     */
    public static void showReceivedFriendRequestNotify(Context context, String chatroomID, String requestContent, String myAccount) {
        // check if enable push
        if (!PreferenceUtil.getInstance().getEnablePush(myAccount)) {
            return;
        }

        String messageTitle = context.getString(R.string.app_name);
        if (PreferenceUtil.getInstance().getAccountList().size() > 1) {
            messageTitle = "[" + PreferenceUtil.getInstance().getNickName(myAccount) + "] " + messageTitle;
        }

        boolean fIsInApp = isInApp(context);
        final SecureCommApplication appContext = ((SecureCommApplication) context.getApplicationContext());
        if (!fIsInApp || !chatroomID.equals(appContext.getCurrentChatroom())) {
            // show notification
            int notifyID = getNotifyId();
            Intent intent = new Intent(context, InitialActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(PARAM_NOTIFICATION, 1);
            intent.putExtra(PARAM_DATA, chatroomID);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyID, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // An empty requestContent shows talk_to_new_friend; otherwise the text is
            // item_join_letstalk formatted with the content.
            String notifyMessage = requestContent.isEmpty() ? context.getString(R.string.talk_to_new_friend)
                    : context.getString(R.string.item_join_letstalk, requestContent);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PreferenceUtil.getInstance().getLastChannelID() + NOTIFICATION_CHANNEL_MESSAGE)
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.ic_launcher))
                    .setContentTitle(messageTitle)
                    .setContentText(notifyMessage)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent);

            long time = SyncTimeUtil.getTime();
            if (lastNotifyTime + 2000 < time && !MainPresenter.isDataSync()) {
                lastNotifyTime = time;
                // vibrate
                if (PreferenceUtil.getInstance().getEnablePushVib()) {
                    mBuilder.setVibrate(new long[]{0, 500});
                }
                // notification sound
                if (PreferenceUtil.getInstance().getEnablePushSound()) {
                    String[] toneArray = new String[]{
                            context.getString(R.string.notify_tone_1),
                            context.getString(R.string.notify_tone_2),
                            context.getString(R.string.notify_tone_3),
                            context.getString(R.string.notify_tone_4),
                            context.getString(R.string.notify_tone_5)
                    };
                    Uri sound = Uri.parse(String.format("android.resource://%s/raw/%s",
                            context.getPackageName(), toneArray[PreferenceUtil.getInstance().getPushTone()]));
                    mBuilder.setSound(sound);
                }
            }

            NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != mNM) {
                Notification notification = mBuilder.build();
                notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                notification.ledARGB = Color.RED;
                notification.ledOnMS = 1000;
                notification.ledOffMS = 1000;
                mNM.notify(notifyID, notification);
                appContext.setMqttNotify(chatroomID);
            }
        }
    }

    /**
     * Cancels every numeric id in missedArray (from showFeedbackNotify) and every tag in
     * missedTask (from showMissingCallNotify), then empties both lists. The task rows for missed
     * calls stay in the database.
     */
    public static void clearAllCallMessageNotify(final Context context) {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Integer iter : missedArray) {
            mNM.cancel(iter);
        }
        for (String iter : missedTask) {
            mNM.cancel(iter, MESSAGE_NOTIFY_ID);
        }
        missedTask.clear();
        missedArray.clear();
    }

    /**
     * Cancels the untagged ids 0–39 that getNotifyId hands out, plus the tags "0" to "39" with
     * MESSAGE_NOTIFY_ID. Task rows are left untouched.
     */
    public static void clearMessageNotify(final Context context) {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 40; i++) {
            mNM.cancel(i);
            mNM.cancel(String.valueOf(i), MESSAGE_NOTIFY_ID);
        }
    }

    /**
     * Cancels each given string as a tag with MESSAGE_NOTIFY_ID, then deletes the matching task
     * rows for the account. An empty list returns before the notification service or database is
     * touched.
     */
    public static void clearNotifyTasks(Context context, String myAccount, ArrayList<String> removeTasks) {
        if (removeTasks.size() <= 0) {
            return;
        }

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < removeTasks.size(); i++) {
            mNM.cancel(removeTasks.get(i), MESSAGE_NOTIFY_ID);
        }

        SecureCommDBManager.getInstance(myAccount).deleteNotificationTasks(removeTasks);
    }

    /**
     * getChatroomNotificationTasks fills removeTasks with the chatroom's tags and returns a
     * maximum creation time. The tags are cancelled, and that same time is then passed to
     * deleteChatroomNotificationTasks as the bound for the row delete. An empty list returns early
     * and deletes nothing.
     */
    public static void clearChatroomMessageNotify(final Context context, final String myAccount, long chatroomId, boolean isGroupChatroom) {
        ArrayList<String> removeTasks = new ArrayList<>();
        long maxCreateTime = SecureCommDBManager.getInstance(myAccount).getChatroomNotificationTasks(chatroomId, isGroupChatroom, removeTasks);

        if (removeTasks.size() <= 0) {
            return;
        }

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < removeTasks.size(); i++) {
            mNM.cancel(removeTasks.get(i), MESSAGE_NOTIFY_ID);
        }

        SecureCommDBManager.getInstance(myAccount).deleteChatroomNotificationTasks(chatroomId, isGroupChatroom, maxCreateTime);
    }

    public static void clearMessageNotifyByGlobalId(final Context context, final String myAccount, long globalId) {
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels one tag built as account_globalId, the same shape as the task key that
        // addToNotificationTask stores. No task row is deleted.
        mNM.cancel(myAccount + "_" + globalId, MESSAGE_NOTIFY_ID);
    }

    /**
     * Send-failure notice shown only when the app is not in front; the push switch is not checked.
     * It uses the fixed id and request code 100, so repeated failures replace one notification.
     * Its own 2000 ms throttle lives in lastFailNotifyTime, with no data-sync check.
     */
    public static void showMqttMessageFailNotify(Context context, String myAccount) {
        if (isInApp(context)) {
            return;
        }

        String messageTitle = context.getString(R.string.app_name);
        if (PreferenceUtil.getInstance().getAccountList().size() > 1) {
            messageTitle = "[" + PreferenceUtil.getInstance().getNickName(myAccount) + "] " + messageTitle;
        }

        Intent intent = new Intent(context, InitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        String notifyMessage = context.getString(R.string.message_send_fail);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, PreferenceUtil.getInstance().getLastChannelID() + NOTIFICATION_CHANNEL_MESSAGE)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(messageTitle)
                .setContentText(notifyMessage)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent);

        long time = SyncTimeUtil.getTime();
        if (lastFailNotifyTime + 2000 < time) {
            lastFailNotifyTime = time;
            // vibrate
            if (PreferenceUtil.getInstance().getEnablePushVib()) {
                mBuilder.setVibrate(new long[]{0, 500});
            }
            // notification sound
            if (PreferenceUtil.getInstance().getEnablePushSound()) {
                String[] toneArray = new String[]{
                        context.getString(R.string.notify_tone_1),
                        context.getString(R.string.notify_tone_2),
                        context.getString(R.string.notify_tone_3),
                        context.getString(R.string.notify_tone_4),
                        context.getString(R.string.notify_tone_5)
                };
                Uri sound = Uri.parse(String.format("android.resource://%s/raw/%s",
                        context.getPackageName(), toneArray[PreferenceUtil.getInstance().getPushTone()]));
                mBuilder.setSound(sound);
            }
        }

        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNM) {
            Notification notification = mBuilder.build();
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.ledARGB = Color.RED;
            notification.ledOnMS = 1000;
            notification.ledOffMS = 1000;
            mNM.notify(100, notification);
        }
    }

    /**
     * Hands out ids 0 to 39 in turn: returning 39 moves the next value to 40, which resets to 0.
     * synchronized keeps the read and the increment together across threads.
     */
    private static synchronized int getNotifyId() {
        int id = msgId;
        msgId++;
        if (msgId >= 40) {
            msgId = 0;
        }
        return id;
    }

    /**
     * Returns the current request code and advances it. The first call returns 3000 and, since
     * 3001 >= 2999, resets to 2000. After that, codes run from 2000 to 2998 and wrap, so a code
     * repeats every 999 calls, and FLAG_UPDATE_CURRENT then updates any still-live PendingIntent
     * with the same intent and code.
     */
    private static synchronized int getPendingIntentId() {
        int id = pendingIntentId;
        pendingIntentId++;
        if (pendingIntentId >= 2999) {
            pendingIntentId = 2000;
        }
        return id;
    }

    /**
     * Turns a message payload into the one-line text shown in notifications, chosen by chatType.
     * Text types read the JSON field "msg", strip HTML when parse_mode is "HTML", and, when
     * includeName is set, wrap the result with senderName through notify_full_display_text.
     * Unparsable data falls back to the raw chatData. Media, post, transfer and Kanban types use
     * fixed format strings, and any unlisted chatType returns an empty string.
     */
    public static String getNotificationDisplayText(String senderName, String chatData, int chatType, boolean includeName) {
        Context context = SecureCommApplication.getContext();
        String notificationText = "";

        switch (chatType) {
            case 0: // 文字
            case 101: // 帖子評論
                try {
                    // A payload without "msg" makes get return null, so getAsString throws and
                    // control lands in the catch, which uses the raw data.
                    JsonObject jsonObject = new JsonParser().parse(chatData).getAsJsonObject();

                    notificationText = jsonObject.get("msg").getAsString();

                    if (jsonObject.has("parse_mode") && jsonObject.get("parse_mode").getAsString().equals("HTML")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // FROM_HTML_MODE_COMPACT exists from Android N, so older versions use
                            // the one-argument form. toString() drops the markup spans and leaves
                            // plain text.
                            notificationText = Html.fromHtml(notificationText, Html.FROM_HTML_MODE_COMPACT).toString();
                        } else {
                            notificationText = Html.fromHtml(notificationText).toString();
                        }
                    }

                    if (includeName) notificationText = context.getString(R.string.notify_full_display_text, senderName, notificationText);
                } catch (Exception e) {
                    if (includeName) notificationText = context.getString(R.string.notify_full_display_text, senderName, chatData);
                    else notificationText = chatData;
                }
                break;
            case 102: // 表情貼
            case 2: // 圖片
                notificationText = context.getString(R.string.msg_receive_image, senderName);
                break;
            case 3: // 麥克風
                notificationText = context.getString(R.string.msg_receive_voice, senderName);
                break;
            case 7: // GIF 動畫
                notificationText = context.getString(R.string.receive_gif, senderName);
                break;
            case 6: // 影片
                notificationText = context.getString(R.string.msg_receive_video, senderName);
                break;
            case 8: // 檔案
                notificationText = context.getString(R.string.msg_receive_file, senderName);
                break;
            case 33: // 貼圖
                notificationText = context.getString(R.string.msg_receive_sticker, senderName);
                break;
            case 105: // Kanban 檔案傳送
                notificationText = context.getString(R.string.msg_receive_file, senderName);
                break;
            case 34: // 聯絡人
                notificationText = context.getString(R.string.msg_receive_contact, senderName);
                break;
            case 130: // 會議 (加入 / 退出)
                // MsgContentBean reads the conference flag from chatData: 1 gives the join text, 2
                // the leave text, and any other value leaves the text empty.
                int conferenceCall = new MsgContentBean(chatData, chatType).getConferenceCall();
                try {
                    if (conferenceCall == 1) {
                        notificationText = context.getString(R.string.join_conference_call, senderName);
                    } else if (conferenceCall == 2) {
                        notificationText = context.getString(R.string.leave_conference_call, senderName);
                    }
                } catch (Exception e) {
                    context.getString(R.string.notify_msg);
                }
                break;
            case 300: // 好友邀請請求
                // An empty chatData gives the sender plus talk_to_new_friend; otherwise
                // item_join_letstalk wraps the content, and both go through
                // notify_full_display_text.
                if (chatData.isEmpty()) {
                    notificationText = context.getString(R.string.notify_full_display_text, senderName,
                            context.getString(R.string.talk_to_new_friend));
                } else {
                    notificationText = context.getString(R.string.notify_full_display_text, senderName,
                            context.getString(R.string.item_join_letstalk, chatData));
                }
                break;
            case 700: // 貼文 (新增貼文)
                notificationText = context.getString(R.string.msg_receive_new_post, senderName);
                break;
            case 701: // 貼文 (新增分享)
                notificationText = context.getString(R.string.msg_receive_share_post, senderName);
                break;
            case 702: // 貼文 (新增評論)
                notificationText = context.getString(R.string.msg_receive_new_comment, senderName);
                break;
            case 800: // 聊聊點移轉
                String amount = "";
                try {
                    // The amount is read as a long. A missing key, non-JSON data or a non-numeric
                    // value leaves it as "", and the string is then formatted with an empty
                    // amount.
                    JsonObject jsonObject = new JsonParser().parse(chatData).getAsJsonObject();
                    if (jsonObject.has("amount")) {
                        amount = String.valueOf(jsonObject.get("amount").getAsLong());
                    }
                } catch (Exception ignored) {
                }
                notificationText = context.getString(R.string.msg_receive_transfer_point, amount);
                break;
            case 402: // 無法解碼的訊息
                notificationText = context.getString(R.string.notify_full_display_text, senderName, context.getString(R.string.decode_fail_message));
                break;
            case 900: // Kanban - 被加入任務
                MsgContentBean msgContent = new MsgContentBean(chatData, chatType);
                final String space = " ";
                // Kanban texts are the sender name, a space, then a format string filled with
                // MsgContentBean's card and board titles; type 901 also fills in the new board
                // title.
                notificationText = senderName + space + context.getString(R.string.kanban_log_2, msgContent.getCardTitle(), msgContent.getBoardTitle());
                break;
            case 901: // Kanban - 任務移動
                MsgContentBean msgContent2 = new MsgContentBean(chatData, chatType);
                final String space2 = " ";
                notificationText = senderName + space2 + context.getString(R.string.kanban_log_12, msgContent2.getCardTitle(), msgContent2.getBoardTitle(), msgContent2.getNewBoardTitle());
                break;
            case 902: // Kanban - 結案
                MsgContentBean msgContent3 = new MsgContentBean(chatData, chatType);
                final String space3 = " ";
                notificationText = senderName + space3 + context.getString(R.string.kanban_log_19, msgContent3.getCardTitle());
                break;
            case 903: // Kanban - 任務即將到期
                MsgContentBean msgContent4 = new MsgContentBean(chatData, chatType);
                // Expiry texts for types 903 and 904 carry only the card title, without the
                // sender.
                notificationText = context.getString(R.string.kanban_card_expire_soon, msgContent4.getCardTitle());
                break;
            case 904: // Kanban - 任務已到期
                MsgContentBean msgContent5 = new MsgContentBean(chatData, chatType);
                notificationText = context.getString(R.string.kanban_card_expired, msgContent5.getCardTitle());
                break;
            case 906: // Kanban - 卡片轉寄
                notificationText = context.getString(R.string.item_kanban_card_forward, senderName);
                break;
        }
        return notificationText;
    }

    public static void hideCallForegroundNotify(Context context) {
        Log.d(TAG, "hideCallForegroundNotify");
        NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != mNM) {
            // 1010 is cancelled without a tag, so this reaches only a notification posted with
            // that bare id.
            int callForegroundNotifyId = 1010;
            mNM.cancel(callForegroundNotifyId);
        }
    }

    public static boolean checkNoDisturb(Context context, String chatRoomID, String myAccount) {
        return false;
    }

    public static boolean checkTargetNoDisturb(String myAccount, String targetAccount){
        return false;
    }
}
