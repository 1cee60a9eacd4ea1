/*
 * Base Volley error callback that logs each failure, passes it to the subclass, and then checks
 * whether the device still has a usable network. The ConnectivityManager is fetched once in the
 * constructor and reused for every later error. onErrorResponse logs either the HTTP status and
 * raw body or a generic network failure. It then calls receiveErrorResponse, and only after that
 * scans all networks, calling noNetworkHandle when none has a listed transport.
 */
package com.cymevia.securecomm.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.annotation.CallSuper;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cymevia.securecomm.ui.util.Log;

import java.util.Arrays;

public abstract class VolleyErrorListener implements Response.ErrorListener {

    //做联网网络设备的监听
    private ConnectivityManager connectivityManager;

    private static final String TAG = VolleyErrorListener.class.getName();

    /**
     * Only the system service is kept from the context; the context itself is not stored.
     */
    protected VolleyErrorListener(Context context) {
        // getSystemService may return null; onErrorResponse tolerates that by skipping the network
        // scan.
        this.connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Subclasses that override this must call super, or neither abstract callback is invoked.
     */
    @CallSuper
    @Override
    public void onErrorResponse(VolleyError error) {
        NetworkResponse networkResponse = error.networkResponse;
        // A null networkResponse means no HTTP reply reached the client, so there is no status
        // code to log.
        if (networkResponse == null) {
            Log.i(TAG, "Network Error");
        } else {
            // The body is logged as a decimal byte list, not as text; for example, data {79, 75}
            // appears as [79, 75].
            Log.i(TAG, "Http Error Code:" + networkResponse.statusCode +
                    "Http Error Raw Data:" +
                    Arrays.toString(networkResponse.data));
        }
        // The subclass callback runs before the connectivity check and whatever its outcome; below
        // API 21, or with no ConnectivityManager, the method returns right after it.
        receiveErrorResponse(error);
        //check device has network connection or not
        if (connectivityManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;

        try {
            // noNetworkHandle is called once when no network has any of the six listed
            // transports, including when the network list is empty.
            boolean hasNetwork = false;
            // Every network is checked and logged; the loop does not stop at the first match.
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities networkCapabilities =
                        connectivityManager.getNetworkCapabilities(network);
                Log.i(TAG, "onErrorResponse networkCapabilities:" + networkCapabilities);
                // Null capabilities, which the platform returns for a network it no longer tracks,
                // count as not connected.
                if (networkCapabilities != null && (networkCapabilities.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        networkCapabilities.hasTransport(
                                NetworkCapabilities.TRANSPORT_WIFI) ||
                        networkCapabilities.hasTransport(
                                NetworkCapabilities.TRANSPORT_BLUETOOTH) ||
                        networkCapabilities.hasTransport(
                                NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        networkCapabilities.hasTransport(
                                NetworkCapabilities.TRANSPORT_VPN) ||
                        networkCapabilities.hasTransport(
                                NetworkCapabilities.TRANSPORT_WIFI_AWARE)))
                    hasNetwork = true;
            }
            if (!hasNetwork)
                noNetworkHandle();
        } catch (Exception e) {
            // Any failure while querying is treated as no network.
            noNetworkHandle();
        }

    }

    /**
     * Called for every error, whether it is network-level or HTTP.
     */
    public abstract void receiveErrorResponse(VolleyError error);

    /**
     * Called after receiveErrorResponse when the scan finds no listed transport or throws; never
     * called below API 21 or without a ConnectivityManager.
     */
    public abstract void noNetworkHandle();
}
