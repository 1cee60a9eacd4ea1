/*
 * Tracks network connectivity for activities. checkInternet gives a one-off answer. A single
 * shared broadcast receiver, added by registerReceiver, calls a positive listener when Wi-Fi or
 * mobile data is connected and a negative one when no network is active. All of this state is
 * static, so the manager, receiver, filter and both listeners are shared by every caller, and the
 * receiver calls whichever listeners were set last through setNetworkListener. unregisterReceiver
 * must be given the same activity that registered the receiver.
 */
package com.cymevia.securecomm.rtc.present.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.cymevia.securecomm.ui.util.Log;

public class CheckConnectionManager {
    private static CheckConnectionManager checkConnectionManager;
    /**
     * These are static so the static nested receiver can reach them; either may be null, and that
     * event is then ignored.
     */
    private static OnConnectionListener networkPositiveListener, networkNegativeListener;

    private String TAG = CheckConnectionManager.class.getName();
    private static IntentFilter filter;
    private static ConnectStateReceiver connectStateReceiver;


    /**
     * Get an instance
     */
    public static CheckConnectionManager getManagerInstance() {
        if (checkConnectionManager == null) {
            checkConnectionManager = new CheckConnectionManager();
        }
        return checkConnectionManager;
    }

    private static ConnectStateReceiver getReceiverInstance() {
        // The same receiver object is reused so that unregisterReceiver removes exactly the
        // instance registerReceiver added.
        if (connectStateReceiver == null) {
            connectStateReceiver = new ConnectStateReceiver();
        }
        return connectStateReceiver;
    }

    private static IntentFilter getFilterInstance() {
        if (filter == null) {
            filter = new IntentFilter();
            // Actions are added only when the filter is first created, so later registrations
            // reuse it without adding duplicate actions.
            detectFeatures();
        }
        return filter;
    }

    /**
     * Initializes detection types.
     */
    private static void detectFeatures() {
        /*-------------------- Wi-Fi switch ----------------------*/
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        /*-------------------- Mobile network switch ----------------------*/
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        /*-------------------- headset detection ----------------------*/
        filter.addAction("android.intent.action.HEADSET_PLUG");
        /*-------------------- Bluetooth switch and connection detection ----------------------*/
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Bluetooth, headset and Wi-Fi events do not get separate handling; each one makes
        // onReceive recheck the active network.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
    }

    /**
     * register receiver
     */
    public boolean registerReceiver(AppCompatActivity activity) {
        // Always returns true; from then on the receiver gets every broadcast matching the filter
        // until it is unregistered.
        activity.registerReceiver(getReceiverInstance(), getFilterInstance());
        return true;
    }

    /**
     * Unregister receiver
     */
    public boolean unregisterReceiver(AppCompatActivity activity) {
        // Always returns false. Android throws IllegalArgumentException if this receiver is not
        // registered with the given activity.
        activity.unregisterReceiver(getReceiverInstance());
        return false;
    }

    /**
     * Check web connection
     */
    public boolean checkInternet(@NonNull AppCompatActivity activity, @NonNull OnConnectionListener listener) {
        // Returns true only for an active, connected network of any type. Otherwise the listener
        // is called once before false is returned; a missing connectivity service counts as no
        // network.
        NetworkInfo info = null;
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            info = manager.getActiveNetworkInfo();
        }
        Log.d(TAG, "NetworkInfo = " + info);
        if (info != null && info.isConnected()) {
            return true;
        }
        listener.listener();
        return false;
    }

    /**
     * Replaces both shared listeners for every user of the manager; passing null for either one
     * silences that event.
     */
    public void setNetworkListener(OnConnectionListener positiveListener, OnConnectionListener negativeListener) {
        networkPositiveListener = positiveListener;
        networkNegativeListener = negativeListener;
    }

    public interface OnConnectionListener {
        void listener();
    }

    /**
     * Receive a receiver to monitor network changes.
     */
    private static class ConnectStateReceiver extends BroadcastReceiver {

        private String TAG = ConnectStateReceiver.class.getCanonicalName();

        @Override
        public void onReceive(Context context, Intent intent) {
            //Receive network change notification
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // Without the connectivity service the network cannot be judged, so neither listener
            // is called.
            if (connectivityManager == null) {
                Log.d(TAG, "NetworkInfo is null");
                return;
            }
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

            //without network
            if (networkInfo == null) {
                // Having no active network at all is the only case that triggers the negative
                // listener.
                if (networkNegativeListener != null) {
                    networkNegativeListener.listener();
                }
            } else {
                Log.d(TAG, "Network type:" + networkInfo.getType());
                // Only a connected Wi-Fi or mobile network counts as connected; one still
                // connecting, or any other network type, calls neither listener.
                if (networkInfo.isConnected() && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
                        || networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)) {
                    if (networkPositiveListener != null) {
                        networkPositiveListener.listener();
                    }
                }
            }
        }
    }
}
