/*
 * Stand-in for React Native's com.facebook.react.modules.core.PermissionListener (the served
 * com.facebook.react:react-native stops at 0.20.1 and lacks it; react-android is the whole RN runtime). Used
 * by the Jitsi Meet stand-in to hand permission results back.
 */
package com.facebook.react.modules.core;

public interface PermissionListener {
    /** Returns true once the listener has handled the result and can be dropped. */
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
