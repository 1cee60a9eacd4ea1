/*
 * Stand-in for Firebase Performance Monitoring's com.google.firebase.perf.network.FirebasePerfUrlConnection
 * (com.google.firebase:firebase-perf, not served). Network tracing is analytics and is not rebuilt: instrument
 * hands back the connection it was given, so the caller's cast to Http(s)URLConnection holds.
 */
package com.google.firebase.perf.network;

public final class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    /** Returns the given URLConnection (or any other object) unchanged. */
    public static Object instrument(Object connection) {
        return connection;
    }
}
