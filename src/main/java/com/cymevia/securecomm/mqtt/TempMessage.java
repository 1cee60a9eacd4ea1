/*
 * Pairs an MQTT topic with its Paho MqttMessage so both travel together as one value.
 */
package com.cymevia.securecomm.mqtt;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class TempMessage {
    public String topic;
    public MqttMessage message;

    public TempMessage(String topic, MqttMessage message) {
        this.topic = topic;
        this.message = message;
    }
}
