package com.cymevia.securecomm;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The host's part of the device's job scheduler for JobIntentService (Robolectric's JobScheduler keeps the job but
 * never runs it, and drops its work item): enqueued work is handed to a new instance of the service, whose
 * onHandleWork runs on a background thread, one work item after another, as JobIntentService does on a device.
 * Used with @Config(shadows = JobWork.class).
 */
@Implements(JobIntentService.class)
public class JobWork {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "job work");
        t.setDaemon(true);
        return t;
    });

    @Implementation
    protected static void enqueueWork(Context context, ComponentName component, int jobId, Intent work) {
        WORKER.execute(() -> {
            try {
                Object service = Class.forName(component.getClassName(), true, JobWork.class.getClassLoader())
                        .getDeclaredConstructor().newInstance();
                Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
                attach.setAccessible(true);
                attach.invoke(service, context.getApplicationContext());
                Method handle = service.getClass().getDeclaredMethod("onHandleWork", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, work);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
