/*
 * Stand-in for firebase-iid's InstanceIdResult: the token of a push registration (see FirebaseInstanceId here).
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
