/*
 * Runs when a picture operation finishes: it drops the cached thumbnail for the handler's account,
 * then queues a ChangePhoto event with the original payload on that handler's MQTT client.
 */
package com.cymevia.securecomm.mqtt.handler;

import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;

class ChangePhotoFinishListener implements PictureUtil.OnFinishListener {
    final RetainMessageHandler handler;
    final String payloadString;

    ChangePhotoFinishListener(RetainMessageHandler retainMessageHandler, String payloadString) {
        handler = retainMessageHandler;
        this.payloadString = payloadString;
    }

    @Override
    public void finish() {
        ImageCache.getInstance().removeThumb(handler.account);
        handler.mqttClient.addEventQueue(handler.account, "ChangePhoto", payloadString);
    }
}
