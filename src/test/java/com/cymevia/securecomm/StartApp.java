package com.cymevia.securecomm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cymevia.securecomm.ui2.view.InitialActivity;

import androidkeystore.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, Robolectric, as a user's launch does: SecureCommApplication is created from the
 * manifest, the launcher activity InitialActivity is launched, and what each screen shows (visible texts and
 * buttons) is printed, following the routing to the next screen.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Launches InitialActivity and waits, running the main looper, until it starts the next screen. */
    static Intent launchAndRoute(ActivityController<InitialActivity> controller, long timeoutMs) throws InterruptedException {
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

    static void printScreen(String title, View view, StringBuilder out) {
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
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** What a device does at process start and Robolectric's host does not: install the key store provider
     *  (a stand-in, stubs/androidkeystore) and create the manifest's content providers (WorkManager's and
     *  lifecycle's initializers among them; Robolectric creates providers only on first use). */
    static void startHost() throws Exception {
        AndroidKeyStoreStandIn.install();
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
        for (ProviderInfo provider : info.providers) {
            context.getContentResolver().acquireContentProviderClient(provider.authority).close();
        }
    }

    @Test
    public void start() throws Exception {
        startHost();
        StringBuilder out = new StringBuilder();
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
