/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceId (com.google.firebase:firebase-iid). Push registration is a
 * service, not rebuilt here: the served library needs a FirebaseApp initialised from the project's google-services
 * values and a Play services device. This plain stand-in answers every instance-id request with a failed task, the
 * answer a device without push gives; the app's push code already handles that path.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return Tasks.forException(new IllegalStateException("no push service on this host"));
    }
}
