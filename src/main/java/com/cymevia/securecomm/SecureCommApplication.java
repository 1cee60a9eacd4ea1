/*
 * Process-wide Application that publishes itself through a static instance and sets up crash
 * reporting, the app container, theme, foreground tracking and network monitoring in onCreate.
 * Network state lives in static fields: checkNetworkConnection seeds them once, and a connectivity
 * receiver keeps them current, checking every account for new messages and asking the main
 * activity to refresh its chat list. Most of the rest is in-memory session state shared by screens
 * and services: call flags, per-group keys stamped with update times, duplicate-free notification
 * and toast lists, and online and call status maps. Notification channels are rotated under a new
 * time-based ID, and locale and theme are re-applied from preferences.
 */
package com.cymevia.securecomm;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.message.HaveNewMessageHandler;
import com.cymevia.securecomm.ui.handler.SeccomExceptionHandler;
import com.cymevia.securecomm.ui.util.LocaleUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.mvvm.ResourceProvider;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class SecureCommApplication extends MultiDexApplication {

    private static final String TAG = "SecureCommApplication";
    /**
     * Assigned at the start of onCreate; getInstance returns null and getContext throws
     * NullPointerException before then.
     */
    private static SecureCommApplication instance;
    /**
     * Holds "<millis>_<user>" written by setLastCall; checkCallScore reads it and always resets it
     * to empty.
     */
    private static String callId = "";
    /**
     * Set on resume and cleared on pause, so it is null whenever no activity is resumed, including
     * the gap between one activity pausing and the next resuming.
     */
    private Activity mCurrentActivity;
    private Activity lastActivity;
    private boolean kickOff = false;
    private String currentCahtRoomContact = "";
    private boolean inCommingCall = false;
    /**
     * Update time per group name for the key in keyMap; setKey(groupName, key, updateTime) uses it
     * to reject older or equal updates.
     */
    private HashMap<String, Long> keyUpdateMap = new HashMap<>();
    private HashMap<String, String> keyMap = new HashMap<>();
    private HashMap<String, Boolean> onlineStatus = new HashMap<>();
    private HashMap<String, Boolean> callStatus = new HashMap<>();
    private HashMap<String, Boolean> personalGcmNotify = new HashMap<>();
    /**
     * Tags per group ID; setGroupGcmNotify keeps each list free of duplicates.
     */
    private HashMap<Long, ArrayList<String>> groupGcmNotify = new HashMap<>();
    private HashMap<Long, Boolean> setKeyMap = new HashMap<>();
    /**
     * This list and toastList act as sets: the setters add a value only if it is not already
     * present.
     */
    private ArrayList<String> mqttNotifyList = new ArrayList<>();
    private ArrayList<String> toastList = new ArrayList<>();
    /**
     * Pending request times per group ID; every access locks on this map itself.
     */
    private HashMap<Long, ArrayList<Long>> askKeyQueue = new HashMap<>();
    private int outGoingStatus = 0;
    private int inCommingStatus = 0;
    private boolean isVidoeCall = false;
    private boolean isCancelCall = false;
    private String callUser = "";
    private int triggerCount = 0;

    /**
     * Created lazily by getVolleyRequestQueue and reused after that.
     */
    private RequestQueue requestQueue;

    /**
     * Holds the app-wide repositories and view models (see AppContainer); made in onCreate.
     */
    public AppContainer appContainer;
    private ResourceProvider resourceProvider;

    public static SecureCommApplication getInstance() {
        return instance;
    }

    /**
     * Resources of the application context, for code that has no Context of its own.
     */
    public ResourceProvider getResourceProvider() {
        return resourceProvider;
    }

    /**
     * Depends on instance, so it only works once onCreate has run.
     */
    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public Activity getCurrentActivity(){
        return mCurrentActivity;
    }

    /**
     * Stamps the user with the current time; at time 5000 with user "bob" callId becomes
     * "5000_bob".
     */
    public static void setLastCall(String user) {
        callId = System.currentTimeMillis() + "_" + user;
    }

    /**
     * Returns the user from callId only if less than 3000 ms have passed since setLastCall and a
     * random draw from 1 to 1000 ends in the digit 1; otherwise returns "". For example,
     * "5000_bob" checked at time 6200 gives 1200 ms, in range, so "bob" is returned only on a
     * lucky draw. The user part is everything after the first underscore, so it may contain
     * underscores itself. A callId without an underscore makes substring throw, which is caught
     * and yields "". callId is cleared in every case, so a second call always returns "".
     */
    public static String checkCallScore() {
        String user = "";
        if (!callId.isEmpty()) {
            try {
                long oldTime = Long.parseLong(callId.substring(0, callId.indexOf("_")));
                long resultTime = System.currentTimeMillis() - oldTime;
                if (resultTime > 0 && resultTime < 3000) {
                    if (Tools.getRandomNumber(1, 1000) % 10 == 1) {
                        user = callId.substring(callId.indexOf("_") + 1);
                    }
                }
            } catch (Exception e) {
                user = "";
            }

        }
        callId = "";
        return user;
    }

    @Override
    public void onCreate() {
        // Assigned before anything else so the later steps, such as postInitApplication, can reach
        // the context through getContext.
        instance = this;
        super.onCreate();
        FirebaseApp.initializeApp(this);
        // Crash collection is switched on before the default handler is replaced on the next line.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        // Replaces the handler used for uncaught exceptions on any thread that has no handler of
        // its own.
        Thread.setDefaultUncaughtExceptionHandler(new SeccomExceptionHandler());
        appContainer = new AppContainer(this);
        resourceProvider = new ResourceProvider(this);

        AppLifecycleObserver appLifecycleObserver = new AppLifecycleObserver();
        // The process lifecycle reports start and stop for the app as a whole, not for single
        // activities, which is what isAppForeground reflects.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(appLifecycleObserver);

        // Same choice as setTheme(); a stored dark-mode flag picks DarkTheme, otherwise
        // LightTheme.
        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }

        // Keeps a context that was already stored in the static field instead of overwriting it.
        if (applicationContext == null) {
            applicationContext = getApplicationContext();
        }
        // Bound to the main looper, so anything posted to this handler runs on the UI thread.
        applicationHandler = new Handler(applicationContext.getMainLooper());

        // Keeps mCurrentActivity up to date from resume and pause events.
        registerActivityLifecycleCallbacks(new SwitchBackgroundCallbacks());
        // Runs after instance is set because it calls getContext; it does nothing on later calls.
        postInitApplication();
        Tools.loadDefaultMarketingDrawText();
        Tools.downloadMarketingData();
    }

    /**
     * Flips isAppForeground on process-level ON_START and ON_STOP events.
     */
    public class AppLifecycleObserver implements LifecycleObserver {
        public final String TAG = AppLifecycleObserver.class.getName();

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onEnterForeground() {
            Log.d(TAG, "AppLifecycleObserver onEnterForeground");
            isAppForeground = true;
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onEnterBackground() {
            Log.d(TAG, "AppLifecycleObserver onEnterBackground");
            isAppForeground = false;
        }
    }
    /**
     * Starts as true, so the app counts as foreground until the first ON_STOP arrives.
     */
    private boolean isAppForeground = true;
    public static volatile Context applicationContext = null;
    public static volatile Handler applicationHandler = null;
    /**
     * Set on the first call to postInitApplication, before its try block, so setup is never
     * repeated even if that call failed.
     */
    private static volatile boolean applicationInited = false;
    public static volatile NetworkInfo currentNetworkInfo = null;
    /**
     * Written by checkNetworkConnection, the connectivity receiver and setNetworkConnected; the
     * receiver overwrites any value set by hand on the next connectivity change.
     */
    private static boolean networkConnected = false;
    /**
     * Set by checkNetworkConnection and read by the connectivity receiver for each broadcast.
     */
    private static ConnectivityManager connectivityManager = null;

    public static boolean isNetworkConnected() {
        return networkConnected;
    }

    public static void setNetworkConnected(boolean networkConnected) {
        SecureCommApplication.networkConnected = networkConnected;
    }

    /**
     * Seeds the network state once, then registers a receiver for connectivity changes on the
     * application context. The receiver is registered once and stays registered for the life of
     * the process.
     */
    public static void postInitApplication() {
        if (applicationInited) {
            return;
        }
        applicationInited = true;
        try {
            checkNetworkConnection();

            BroadcastReceiver networkStateReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    // On a connected network, checks every account for new messages and then tells
                    // the main activity to refresh its chat list.
                    if (currentNetworkInfo != null && currentNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                        Log.d(TAG, "NetworkInfo CONNECTED, CurrentNetworkInfo: " + currentNetworkInfo.toString());
                        networkConnected = true;
                        handleMsgNotification();
                        sendMessageToMain(context, "ACTION_REFRESH_CHAT_LIST");
                    } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
                        Log.d(TAG, "NetworkInfo NO_CONNECTIVITY");
                        networkConnected = false;
                        sendMessageToMain(context, "ACTION_REFRESH_CHAT_LIST");
                    }
                }
            };
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            SecureCommApplication.getContext().registerReceiver(networkStateReceiver, filter);

        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "networkStateReceiver: " + e.toString());
        }
    }

    /**
     * Result is written to networkConnected and currentNetworkInfo; the returned value is always
     * false, so callers read isNetworkConnected() instead. If an exception occurs, the fields keep
     * their previous values.
     */
    public static boolean checkNetworkConnection() {
        try {
            connectivityManager = (ConnectivityManager) SecureCommApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (currentNetworkInfo != null && currentNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                Log.d(TAG, "NetworkInfo CONNECTED, CurrentNetworkInfo: " + currentNetworkInfo.toString());
                networkConnected = true;
            } else {
                Log.d(TAG, "NetworkInfo NO_CONNECTIVITY");
                networkConnected = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends a local broadcast with action "ACTION_MAIN_ACTIVITY" and the text in the "message"
     * extra; only receivers registered with LocalBroadcastManager in this process receive it.
     */
    private static void sendMessageToMain(Context context, String message) {
        Intent intent = new Intent("ACTION_MAIN_ACTIVITY");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Checks the main account first, then each other stored account; the main account is skipped
     * in the loop so it is not checked twice.
     */
    public static void handleMsgNotification() {
        SecureCommApplication.getInstance();
        String account = PreferenceUtil.getInstance().getMainAccount();
        HaveNewMessageHandler newMessageHandler = HaveNewMessageHandler.getInstance(account);
        newMessageHandler.checkHaveNewMessage();

        for (String accountT : PreferenceUtil.getInstance().getAccountList()) {
            if (accountT.equals(account)) {
                continue;
            }
            HaveNewMessageHandler hp = HaveNewMessageHandler.getInstance(accountT);
            hp.checkHaveNewMessage();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so the secondary dex files are loaded before onCreate
        // runs.
        MultiDex.install(this);
    }

    public boolean isMuteFromDesktop() {
        return muteFromDesktop;
    }

    public void setMuteFromDesktop(boolean muteFromDesktop) {
        this.muteFromDesktop = muteFromDesktop;
    }

    private boolean muteFromDesktop = false;

    public boolean isCancelCall() {
        return isCancelCall;
    }

    public void setIsCancelCall(boolean isCancelCall) {
        this.isCancelCall = isCancelCall;
    }

    public boolean isVidoeCall() {
        return isVidoeCall;
    }

    public void setIsVidoeCall(boolean isVidoeCall) {
        this.isVidoeCall = isVidoeCall;
    }

    public String getCallUser() {
        return callUser;
    }

    public void setCallUser(String callUser) {
        this.callUser = callUser;
    }

    public int getOutGoingStatus() {
        return outGoingStatus;
    }

    public void setOutGoingStatus(int status) {
        this.outGoingStatus = status;
    }

    public int getInCommingStatus() {
        return inCommingStatus;
    }

    public void setInCommingStatus(int status) {
        this.inCommingStatus = status;
    }

    /**
     * Creates the group's list on first use; the same time may be queued more than once.
     */
    public void addAskKeyQueue(Long groupId, Long time) {
        synchronized (askKeyQueue) {
            ArrayList<Long> queue = askKeyQueue.get(groupId);
            if (queue == null) {
                queue = new ArrayList<>();
            }
            queue.add(time);
            askKeyQueue.put(groupId, queue);
        }
    }

    /**
     * Because time is a Long, ArrayList.remove(Object) is used, removing the first equal value
     * rather than treating time as an index. An unknown group ends up stored with an empty list.
     */
    public void removeAskKeyQueue(Long groupId, Long time) {
        synchronized (askKeyQueue) {
            ArrayList<Long> queue = askKeyQueue.get(groupId);
            if (queue == null) {
                queue = new ArrayList<>();
            }
            queue.remove(time);
            askKeyQueue.put(groupId, queue);
        }
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it affect the queue outside the
     * lock. An unknown group gets a new empty list that is not stored.
     */
    public ArrayList<Long> getAskKeyQueue(Long groupId) {
        synchronized (askKeyQueue) {
            ArrayList<Long> queue = askKeyQueue.get(groupId);
            if (queue == null) {
                queue = new ArrayList<>();
            }
            return queue;
        }
    }

    public HashMap<Long, Boolean> getSetKeyMap() {
        return setKeyMap;
    }

    /**
     * Returns the cached key whatever its age, or null if the group has none.
     */
    public String getKey(String groupName) {
        return keyMap.get(groupName);
    }

    /**
     * Returns the key only if it was stored strictly after updateTime: with a stored time of 200,
     * asking with 150 gives the key and asking with 200 gives null.
     */
    public String getKey(long updateTime, String groupName) {
        if (keyUpdateMap.get(groupName) != null && keyUpdateMap.get(groupName) > updateTime) {
            return keyMap.get(groupName);
        } else {
            return null;
        }
    }

    /**
     * Replaces the key only if the group already has an entry that is strictly older: with a
     * stored time of 100, 120 replaces it and 100 is ignored. It never creates a first entry; that
     * has to come from setKey(groupName, key).
     */
    public void setKey(String groupName, String key, long updateTime) {
        if (keyUpdateMap.get(groupName) != null && keyUpdateMap.get(groupName) < updateTime) {
            keyMap.put(groupName, key);
            keyUpdateMap.put(groupName, updateTime);
        }
    }

    /**
     * Always overwrites and stamps the entry with the current synced time.
     */
    public void setKey(String groupName, String key) {
        keyMap.put(groupName, key);
        keyUpdateMap.put(groupName, SyncTimeUtil.getTime());
    }

    public void clearToast() {
        toastList.clear();
    }

    public void removeToast(String user) {
        toastList.remove(user);
    }

    public boolean getToast(String user) {
        return toastList.contains(user);
    }

    public void setToast(String user) {
        if (!toastList.contains(user)) {
            toastList.add(user);
        }
    }

    public void clearMqttNotify() {
        mqttNotifyList.clear();
    }

    public boolean getMqttNotify(String value) {
        return mqttNotifyList.contains(value);
    }

    public void setMqttNotify(String value) {
        if (!mqttNotifyList.contains(value)) {
            mqttNotifyList.add(value);
        }
    }

    /**
     * Returns false for an unknown group as well as for a tag not present in the group's list.
     */
    public boolean getGroupGcmNotify(Long id, String tag) {
        ArrayList<String> list = groupGcmNotify.get(id);
        if (list == null) {
            return false;
        }
        return list.contains(tag);
    }

    /**
     * Removes the tag from every group. The put only replaces values for keys that already exist,
     * so iterating over keySet does not throw ConcurrentModificationException.
     */
    public void removeGroupGcmNotify(String tag) {
        synchronized (groupGcmNotify) {
            for (Long id : groupGcmNotify.keySet()) {
                ArrayList<String> list = groupGcmNotify.get(id);
                list.remove(tag);
                groupGcmNotify.put(id, list);
            }
        }
    }

    /**
     * Creates the group's list on first use and adds the tag only if it is missing.
     */
    public void setGroupGcmNotify(Long id, String tag) {
        ArrayList<String> list = groupGcmNotify.get(id);
        if (list == null) {
            list = new ArrayList<>();
        }
        if (!list.contains(tag)) {
            list.add(tag);
        }
        groupGcmNotify.put(id, list);
    }

    /**
     * A missing account counts as false; the null check also avoids unboxing a null Boolean.
     */
    public boolean getPersonalGcmNotify(String account) {
        return personalGcmNotify.get(account) == null ? false : personalGcmNotify.get(account);
    }

    public void setPersonalGcmNotify(String account, boolean value) {
        personalGcmNotify.put(account, value);
    }

    /**
     * Returns the live map, not a copy; this also holds for getOnlineStatus.
     */
    public HashMap<String, Boolean> getCallStatus() {
        return callStatus;
    }

    public void resetCallStatus() {
        callStatus.clear();
    }

    public void setCallStatus(String user, boolean onCall) {
        callStatus.put(user, onCall);
    }

    public HashMap<String, Boolean> getOnlineStatus() {
        return onlineStatus;
    }

    public void resetOnlineStatus() {
        onlineStatus.clear();
    }

    public void setOnlineStatus(String user, boolean online) {
        onlineStatus.put(user, online);
    }

    public String getCurrentChatroom() {
        return currentCahtRoomContact;
    }

    public Activity getLastActivity() {
        return lastActivity;
    }

    public void setLastActivity(Activity activity) {
        lastActivity = activity;
    }

    public boolean getKickOff() {
        return kickOff;
    }

    public void setKickOff(boolean kickOff) {
        this.kickOff = kickOff;
    }

    public void setCurrentChatRoom(String contactJid) {
        currentCahtRoomContact = contactJid;
    }

    public void setIncomingCall(boolean onCall) {
        inCommingCall = onCall;
    }

    public boolean getIncomingCall() {
        return inCommingCall;
    }

    public RequestQueue getVolleyRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    /**
     * Channels only exist from Android O, so on older versions nothing is deleted.
     */
    public void deleteAllNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (NotificationChannel notificationChannel : notificationManager.getNotificationChannels()) {
                notificationManager.deleteNotificationChannel(notificationChannel.getId());
            }
        }
    }

    /**
     * Channel IDs are oldChannelId followed by a suffix. For the main account, the shared call
     * channels, the IDs without a prefix, "Service" and the "Letstalk" group are deleted as well.
     * Nothing happens before Android O.
     */
    private void destroyAllNotificationChannel(String oldChannelId, boolean isMainAcc) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (nm != null) {
                nm.deleteNotificationChannel(oldChannelId + NotifyUtil.NOTIFICATION_CHANNEL_MESSAGE);
                if (isMainAcc) {
                    nm.deleteNotificationChannel("Service");
                    nm.deleteNotificationChannel(NotifyUtil.NOTIFICATION_CHANNEL_CALL);
                    nm.deleteNotificationChannel(NotifyUtil.NOTIFICATION_CHANNEL_ID_CALL);
                    nm.deleteNotificationChannel(oldChannelId + NotifyUtil.NOTIFICATION_CHANNEL_ID_CALL);
                    nm.deleteNotificationChannel(oldChannelId + NotifyUtil.NOTIFICATION_CHANNEL_CALL);
                    nm.deleteNotificationChannel(oldChannelId + NotifyUtil.NOTIFICATION_CHANNEL_CALLING);
                    nm.deleteNotificationChannelGroup("Letstalk");
                }
            }
        }
    }

    /**
     * All channels are created in the "Letstalk" group. Only the main account gets the call and
     * calling channels, while every account gets a message channel.
     */
    public void createNotificationChannel(String channelId, boolean isMainAcc) {
        if (isMainAcc) {
            NotifyUtil.createNotificationChannelGroup(this, "Letstalk");
            NotifyUtil.createCallChannel(this, "Letstalk", channelId + NotifyUtil.NOTIFICATION_CHANNEL_CALL, NotifyUtil.NOTIFICATION_CHANNEL_CALL);
            NotifyUtil.createCallingChannel(this, "Letstalk", channelId + NotifyUtil.NOTIFICATION_CHANNEL_CALLING, NotifyUtil.NOTIFICATION_CHANNEL_CALLING);
        }
        NotifyUtil.createNotifyChannel(this, "Letstalk", channelId + NotifyUtil.NOTIFICATION_CHANNEL_MESSAGE, NotifyUtil.NOTIFICATION_CHANNEL_MESSAGE);
    }

    /**
     * Replaces the channels under a fresh ID. The old ID is read from preferences and its channels
     * are deleted, then the current synced time becomes the new prefix. With a time of 123456, the
     * message channel ID is "123456" followed by NOTIFICATION_CHANNEL_MESSAGE. The new ID and
     * notify version 3 are saved before the channels are created.
     */
    public void refreshChannel(boolean isMainAcc) {
        String oldChannelID = PreferenceUtil.getInstance().getLastChannelID();
        destroyAllNotificationChannel(oldChannelID, isMainAcc);
        String newId = "" + SyncTimeUtil.getTime();
        PreferenceUtil.getInstance().setLastChannelID(newId);
        PreferenceUtil.getInstance().setNotifyVersionCode(3);
        createNotificationChannel(newId, isMainAcc);
    }

    /**
     * An empty stored locale leaves the current locale unchanged; otherwise the JVM default and
     * the application resources are both switched to it.
     */
    public void setLocale() {
        if (!PreferenceUtil.getInstance().getLocale().isEmpty()) {
            String locale = PreferenceUtil.getInstance().getLocale();
            Locale lc = LocaleUtil.stringToLocale(locale);
            Locale.setDefault(lc);
            Configuration config = getResources().getConfiguration();
            config.locale = lc;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    public void setTheme() {
        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
    }

    public boolean isAppForeground() {
        return isAppForeground;
    }

    /**
     * Only resume and pause are handled, to track which activity is currently in front.
     */
    private class SwitchBackgroundCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            mCurrentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Cleared on any pause, so while one activity hands over to the next,
            // getCurrentActivity returns null.
            mCurrentActivity = null;
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
}
