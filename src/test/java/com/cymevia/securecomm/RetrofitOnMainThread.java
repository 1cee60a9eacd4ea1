package com.cymevia.securecomm;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * The host's part of Retrofit's platform: on a device Retrofit recognises Android (java.vm.name "Dalvik") and
 * delivers each Callback on the main thread; in the host's JVM it does not and calls back on OkHttp's thread, where
 * the app's callbacks may not touch views. Used with @Config(shadows = RetrofitOnMainThread.class).
 */
@Implements(className = "retrofit2.Platform")
public class RetrofitOnMainThread {

    @Implementation
    protected Executor defaultCallbackExecutor() {
        Handler main = new Handler(Looper.getMainLooper());
        return main::post;
    }
}
