/*
 * Checks that three device events each make the app ask the server for new messages: the boot
 * broadcast, connectivity coming back and the periodic worker. Progress is measured by comparing
 * server.count(0, haveNew), the server's count for the app's have-new-message path, before and
 * after each event. The steps share one signed-in account and application, and run in order: the
 * boot service is destroyed before the network part, and the worker id saved by the main screen is
 * read after. A static flag is reset first so the application's once-per-process setup, which
 * registers the network receiver, runs again for this test.
 */
package com.cymevia.securecomm.boot;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.SignIn;
import com.cymevia.securecomm.StartApp;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.worker.CheckNewMessageWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

import server.StandInServer;
import server.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boot, connectivity and the periodic check: each asks the servers for new messages as the device's
 *  events come. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Test
    public void bootConnectivityAndPeriodicChecks() throws Exception {
        Users.User me = SignIn.signIn("+886955018701", "Boot Owner");
        StandInServer server = StandInServer.get();
        // a fresh process: the application's once-per-process start (its network receiver) ran for an earlier
        // test's application in this JVM
        Field inited = SecureCommApplication.class.getDeclaredField("applicationInited");
        // The flag is private and static: setting it to false on a null instance lets
        // postInitApplication run its setup again.
        inited.setAccessible(true);
        inited.set(null, false);
        SecureCommApplication.postInitApplication();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceUtil prefs = PreferenceUtil.getInstance();
        String haveNew = "/message/have_new_message/" + me.name + "/";
        // Drains the services started during sign-in, so the next started service is the one the
        // boot broadcast causes.
        while (shadowOf(app).getNextStartedService() != null) {
            // services the sign-in started
        }
        SignIn.startUpChecked(me);

        // 1. the phone boots: the receiver starts the boot service, which checks for messages and push registration
        int checks = server.count(0, haveNew);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceStartOnBoot.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services by itself; the test builds it with the started
        // intent and delivers its start command (flags 0, start id 1).
        ServiceController<ServiceStartOnBoot> boot = Robolectric.buildService(ServiceStartOnBoot.class, started).create().startCommand(0, 1);
        Notification running = shadowOf(boot.get()).getLastForegroundNotification();
        assertNotNull(running);
        // The boot service runs in the foreground, with its notification on this channel.
        assertEquals("Letstalk Service", running.getChannelId());
        assertTrue("the boot service asks for new messages", StartApp.waitFor(() -> server.count(0, haveNew) > checks, 10000));
        app.sendBroadcast(new Intent("android.intent.action.QUICKBOOT_POWERON"));   // already running: no second one
        shadowOf(Looper.getMainLooper()).idle();
        // A null next service means the second boot broadcast started nothing.
        assertNull(shadowOf(app).getNextStartedService());
        // Destroying the boot service before the network steps keeps its checks from adding to the
        // counts below.
        boot.destroy();

        // 2. the network comes back: another check; a broadcast of no connectivity starts none
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline broadcast.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int offline = server.count(0, haveNew);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // A condition that never holds just runs the looper for 1.5 s, giving any check time to
        // happen before the count is compared.
        StartApp.waitFor(() -> false, 1500);
        // An unchanged count shows the no-connectivity broadcast made no request.
        assertEquals(offline, server.count(0, haveNew));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        int afterBoot = server.count(0, haveNew);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // With the network restored, the same broadcast without the no-connectivity extra must
        // make a new check.
        assertTrue("back online", StartApp.waitFor(() -> server.count(0, haveNew) > afterBoot, 10000));

        // 3. the 15-minute check: the main screen scheduled it; when due it checks and schedules the next one
        String scheduled = prefs.getWorkerId();
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfoById(UUID.fromString(scheduled)).get().getState());
        int beforeWork = server.count(0, haveNew);
        // WorkerParameters are built by hand with the scheduled id, so the worker runs now instead
        // of after its 15-minute interval; the attempt count is 1 and each executor gets its own
        // single thread.
        WorkerParameters due = new WorkerParameters(UUID.fromString(scheduled), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 1, Executors.newSingleThreadExecutor(),
                new WorkManagerTaskExecutor(Executors.newSingleThreadExecutor()), WorkerFactory.getDefaultWorkerFactory(), null, null);
        assertEquals(androidx.work.ListenableWorker.Result.success(), new CheckNewMessageWorker(app, due).doWork());
        assertTrue(StartApp.waitFor(() -> server.count(0, haveNew) > beforeWork, 10000));
        // Running the worker schedules a new one and stores its id, replacing the old one.
        assertNotEquals(scheduled, prefs.getWorkerId());
        // The new worker must be waiting to run, so the periodic check goes on.
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfoById(UUID.fromString(prefs.getWorkerId())).get().getState());
    }
}
