/*
 * Declares a single no-argument callback, onConnected, for implementers to react to a connection.
 */
package com.cymevia.securecomm.ui.listener;

public interface MqttConnectedListener {
    void onConnected();
}
