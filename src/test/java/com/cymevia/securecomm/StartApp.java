package com.cymevia.securecomm;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cymevia.securecomm.ui2.view.InitialActivity;

import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.Tools;

import androidkeystore.AndroidKeyStoreStandIn;
import server.CallsArea;
import server.GiphyArea;
import server.LiveChannel;
import server.StandInServer;

import org.junit.Test;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a user's launch does: SecureCommApplication is created from the
 * manifest, the launcher activity InitialActivity is launched, and what each screen shows (visible texts and
 * buttons) is printed, following the routing to the next screen.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.phone=2025550100]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Launches InitialActivity and waits, running the main looper, until it starts the next screen. */
    public static Intent launchAndRoute(ActivityController<InitialActivity> controller, long timeoutMs) throws InterruptedException {
        Activity activity = controller.get();
        long end = System.currentTimeMillis() + timeoutMs;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                Thread.sleep(50);
            }
        }
        return next;
    }

    /** Runs the main looper until the condition holds (replies of the stand-in arrive on background threads and
     *  are delivered to the main looper); false when it still does not hold after timeoutMs. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** The next screen of this type the activity starts (permission requests and others passed over); fails when
     *  none comes. */
    public static Intent started(android.app.Activity from, Class<?> type) throws Exception {
        Intent[] found = new Intent[1];
        boolean came = waitFor(() -> {
            for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        }, 10000);
        if (!came) {
            throw new AssertionError("no " + type.getSimpleName() + " started");
        }
        return found[0];
    }

    /** As in a fresh process: FileProvider keeps no roots built from an earlier test's app folders. */
    public static void forgetFileProviderRoots() throws Exception {
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    public static void printScreen(String title, View view, StringBuilder out) {
        out.append("== ").append(title).append('\n');
        collect(view, out);
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(view instanceof Button ? "[button] " : "[text] ").append(text).append('\n');
            }
        } else if (view instanceof ImageView && view.getContentDescription() != null
                && view.getContentDescription().length() > 0) {
            out.append("[image] ").append(view.getContentDescription()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** What a device does at process start and Robolectric's host does not: install the key store provider
     *  (a stand-in, stubs/androidkeystore), create the manifest's content providers (WorkManager's and
     *  lifecycle's initializers among them; Robolectric creates providers only on first use) and report the app's
     *  own task to getRunningTasks, as a device tells an app of its own tasks (Robolectric reports none). */
    public static void startHost() throws Exception {
        // A fresh process: Robolectric wiped the stored preferences before this test, but the app's in-memory caches
        // of them (and screens an earlier test asked for) outlive a test in the host's JVM.
        PreferenceUtil.getInstance().getAccountList();
        PreferenceUtil.getInstance().getNonLoginAccountList();
        PreferenceUtil.getInstance().clearGlobalData();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
        AndroidKeyStoreStandIn.install();
        pointAppAt(StandInServer.get());
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            context.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
        // The sounds the app ships (res/raw), as the media player is handed them: by the android.resource address of
        // each one's id or type and name. Robolectric's player plays only what it is given, so a sound the app names
        // and does not ship fails as on a phone.
        for (java.lang.reflect.Field raw : R.raw.class.getFields()) {
            TypedValue file = new TypedValue();
            context.getResources().getValue(raw.getInt(null), file, true);
            if (!file.string.toString().endsWith(".wav")) {
                continue;
            }
            for (String path : new String[]{String.valueOf(raw.getInt(null)), "raw/" + raw.getName()}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse("android.resource://"
                        + context.getPackageName() + "/" + path)), new ShadowMediaPlayer.MediaInfo(300, 0));
            }
        }
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, InitialActivity.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** Starts the stand-in of the app's servers (stubs/server) and points ServerConstant's tables and fields at it,
     *  before the app reads them. The host trusts the stand-in's certificate, as a device trusts its servers' CA. */
    public static StandInServer pointAppAt(StandInServer server) throws Exception {
        System.setProperty("javax.net.ssl.trustStore", "src/main/res/raw/account_api.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "qwer1234");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("src/main/res/raw/account_api.p12")) {
            trusted.load(in, "qwer1234".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(tls);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        String url = server.url();
        for (String[][] table : new String[][][]{ServerConstant.serverAccountSystem, ServerConstant.newServerAccountSystem,
                ServerConstant.apiGatewayDomain}) {
            for (String[] row : table) {
                row[0] = url;
            }
        }
        // The last row is the API gateway's address, where the app moves once it holds a JWT (switchToJwtUrl).
        ServerConstant.serverAccountSystem[ServerConstant.serverAccountSystem.length - 1][0] = url + StandInServer.JWT_GATEWAY;
        ServerConstant.switchLink(0);
        ServerConstant.SERVER_FILE_S3 = url + "/file/";
        // The file hosts the speed test and the failover switch SERVER_FILE_S3 between (switchS3); the table is private.
        java.lang.reflect.Field fileHosts = ServerConstant.class.getDeclaredField("serverFileS3");
        fileHosts.setAccessible(true);
        for (String[] row : (String[][]) fileHosts.get(null)) {
            row[0] = url + "/file/";
        }
        ServerConstant.HOST_S3 = "localhost:" + server.port();     // the presigned-upload host Tools.getPresignedLinkUrl puts in
        ServerConstant.SERVER_S3 = url + "/%s/";                   // the legacy S3 host: /<doc>/<key> (server.FilesArea)
        ServerConstant.S3_PERSISTENCE_DOMAIN = url + "/persistence/";
        ServerConstant.S3_PERSISTENCE_NOTE_DOMAIN = url + "/note/";
        ServerConstant.POST_URL = ServerConstant.S3_PERSISTENCE_NOTE_DOMAIN + "%d/%s";
        ServerConstant.SIGNALING_ADDRESS = server.area(CallsArea.class).signalingUrl();
        ServerConstant.SERVER_CONFERENCE_CALL = url;
        ServerConstant.SERVER_WEBSOCKET = LiveChannel.get().url();
        ServerConstant.DRIVE_ROOT_URL = url + "/";                  // Google Drive (chat backup): server.DriveArea
        ServerConstant.s3SpeedTest = new String[]{url + "/file/test.txt", url + "/file/test.txt"};
        // Giphy's SDK (not rebuilt) takes its server from its constant Constants.SERVER_URL (static final, so set
        // through Unsafe once the class is loaded): the stand-in's GiphyArea.
        java.lang.reflect.Field giphy = com.giphy.sdk.core.network.api.Constants.class.getField("SERVER_URL");
        giphy.get(null);
        java.lang.reflect.Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
        unsafe.putObject(unsafe.staticFieldBase(giphy), unsafe.staticFieldOffset(giphy), android.net.Uri.parse(url + GiphyArea.PATH));
        // The marketing texts, banks and branches: the app fetched their links at its start, before this pointing.
        Tools.downloadMarketingData();
        return server;
    }

    /** With -Dstart.phone=NUMBER (and -Dstart.nickname=NAME) it goes on as that user through the login screens. */
    @Test
    public void start() throws Exception {
        StringBuilder out = new StringBuilder();
        String phone = System.getProperty("start.phone");
        if (phone != null && !phone.isEmpty()) {
            server.Users.User user = SignIn.signIn(phone, System.getProperty("start.nickname", "New user"), out);
            out.append("-> signed in as ").append(user.name).append(" (").append(user.phone).append(")\n");
            System.out.print(out);
            return;
        }
        startHost();
        ActivityController<InitialActivity> controller = Robolectric.buildActivity(InitialActivity.class).setup();
        printScreen(InitialActivity.class.getSimpleName(), controller.get().getWindow().getDecorView(), out);
        Intent next = launchAndRoute(controller, 10000);
        out.append("-> next screen: ").append(next == null ? "(none)" : next.getComponent().getClassName()).append('\n');
        if (next != null) {
            Activity screen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            printScreen(screen.getClass().getSimpleName(), screen.getWindow().getDecorView(), out);
        }
        System.out.print(out);
    }
}
