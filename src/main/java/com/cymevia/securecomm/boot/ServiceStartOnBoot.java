/*
 * Runs as a foreground service after boot and retries push registration every 30 seconds until it
 * succeeds. onCreate publishes the running instance, clears the success flag and, from Android O,
 * creates the notification group and channel and posts the ongoing notification. onStartCommand
 * schedules doUpdateRegId on the executor. The service stops itself when there is no main account
 * or, on devices that are not care devices, once registration has succeeded. onDestroy stops the
 * executor and clears the instance so the boot receiver can start it again.
 */
package com.cymevia.securecomm.boot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.gcm.PushUtils;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ServiceStartOnBoot extends Service {

    private static final String TAG = "ServiceStartOnBoot";

    private int successCount;
    private int deviceCount;
    private int[] tryCount = {0, 0, 0, 0};


    ScheduledExecutorService scheduleTaskExecutor = Executors.newScheduledThreadPool(5);

    /**
     * Set in onCreate and cleared in onDestroy; the boot receiver reads it to avoid starting a
     * second copy.
     */
    public static ServiceStartOnBoot instance;

    /**
     * The old names are deleted as channel ids and reused as the group id; the newer names serve
     * as both channel id and visible channel name.
     */
    private static final String DEFAULT_SERVICE_OLD = "Service";
    private static final String NOTIFICATION_SERVICE_OLD = "Notification Service";

    private static final String DEFAULT_SERVICE = "Letstalk Service";
    private static final String NOTIFICATION_SERVICE = "Letstalk Notification Service";


    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Clearing the flag makes each new run check push registration again instead of trusting
        // an earlier result.
        PreferenceUtil.getInstance().setUpdateRegIdSuccess(false);
        SecureCommApplication.handleMsgNotification();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannelGroup(this
                    , DEFAULT_SERVICE_OLD
                    , DEFAULT_SERVICE);
            if (Tools.isNeedCareDevice()) {
                createCareNotifyChannel(this
                        , DEFAULT_SERVICE_OLD
                        , NOTIFICATION_SERVICE);
                // Both branches use notification id 99, and each notification is built on the
                // channel created just before it.
                startForeground(99, showCareServiceRunningNotify(this));
            }else {
                createNotifyChannel(this
                        , DEFAULT_SERVICE_OLD
                        , DEFAULT_SERVICE);
                startForeground(99, showServiceRunningNotify(this));
            }
        }
    }

    public void stopService() {
        // Passing true also removes the ongoing notification.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The first run is immediate, then every 30 seconds; each onStartCommand call adds another
        // such task to the same executor. START_STICKY asks the system to recreate the service if
        // it is killed.
        scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                doUpdateRegId();
            }
        }, 0, 30, TimeUnit.SECONDS);
        return START_STICKY;
    }

    /**
     * After success, ordinary devices shut down the schedule and the service, while care devices
     * keep running with each tick doing nothing more. Until then, every tick asks PushUtils to
     * check push again.
     */
    private void doUpdateRegId() {
        if (PreferenceUtil.getInstance().getMainAccount().isEmpty()) {
            stopService();
            return;
        }

        if (PreferenceUtil.getInstance().getUpdateRegIdSuccess()) {
            if(!Tools.isNeedCareDevice()){
                scheduleTaskExecutor.shutdownNow();
                stopService();
            }
        } else {
            successCount = 0;
            PushUtils.getInstance().checkPush();
        }
    }

    /**
     * Low importance, so the ongoing notification stays quiet: hidden on the lock screen, with no
     * badge, light, vibration or Do Not Disturb bypass.
     */
    public void createCareNotifyChannel(Context context, String groupId, String channelName) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            notificationManager.deleteNotificationChannel(DEFAULT_SERVICE_OLD);
            notificationManager.deleteNotificationChannel(NOTIFICATION_SERVICE_OLD);
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelName,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setBypassDnd(false);
            notificationChannel.setGroup(groupId);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    public void createNotifyChannel(Context context, String groupId, String channelName) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            notificationManager.deleteNotificationChannel(DEFAULT_SERVICE_OLD);
            notificationManager.deleteNotificationChannel(NOTIFICATION_SERVICE_OLD);
            // With IMPORTANCE_NONE, notifications on this channel are not shown to the user.
            NotificationChannel notificationChannel = new NotificationChannel(
                    channelName,
                    channelName,
                    NotificationManager.IMPORTANCE_NONE);

            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setBypassDnd(false);
            notificationChannel.setGroup(groupId);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }
    /**
     * The group must exist before the channel methods call setGroup with its id, so onCreate
     * creates it first.
     */
    public void createNotificationChannelGroup(Context context, String groupId, String groupName) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            NotificationChannelGroup notificationChannelGroup =
                    new NotificationChannelGroup(groupId, groupName);
            notificationManager.createNotificationChannelGroup(notificationChannelGroup);
        }
    }

    /**
     * Uses the care channel id, so createCareNotifyChannel must have run first.
     */
    public Notification showCareServiceRunningNotify(Context context) {
        String appName = getString(R.string.title_notification_service);
        String runningText = getString(R.string.content_notification_service);
        return new NotificationCompat.Builder(context, NOTIFICATION_SERVICE)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(appName)
                .setContentText(runningText)
                .build();
    }

    public Notification showServiceRunningNotify(Context context) {
        String appName = context.getString(R.string.app_name);
        String runningText = getString(R.string.service_running);
        return new NotificationCompat.Builder(context, DEFAULT_SERVICE)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(appName)
                .setContentText(runningText)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the periodic task so doUpdateRegId does not run after the service is gone.
        scheduleTaskExecutor.shutdownNow();
        instance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
