/*
 * Stand-in for Firebase Instance ID's FirebaseInstanceId (com.google.firebase:firebase-iid). Push registration is a
 * service, not rebuilt here: the served library needs a FirebaseApp initialised from the project's google-services
 * values and a Play services device. This plain stand-in answers every instance-id request with the token of this
 * install, made on the first request and kept for the process, as a device with push does.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        String issued = token;
        return Tasks.forResult(() -> issued);
    }
}
