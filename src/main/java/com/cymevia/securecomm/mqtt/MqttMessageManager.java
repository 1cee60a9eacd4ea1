/*
 * Keeps two maps of chat-message lists keyed by id, one for idle messages and one for messages
 * waiting for an ACK, inside a lazily created singleton. It also runs a main-looper Handler that
 * reposts a queue tick every 300 ms while sending is enabled. startSending clears the stop flag
 * and restarts a single tick chain. stopSending sets the flag, so the next tick does not
 * reschedule. In the shown code the tick only reschedules itself and does not touch either map.
 */
package com.cymevia.securecomm.mqtt;

import android.os.Handler;
import android.os.Message;

import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.data.ChatMessage;

import java.util.ArrayList;
import java.util.HashMap;

public class MqttMessageManager {
    private static final String TAG = "MqttMessageManager";
    private boolean fStopSending = false;
    /**
     * Guarded by synchronizing on the map itself. Callers that touch it elsewhere must lock the
     * same object.
     */
    private final HashMap<String, ArrayList<ChatMessage>> idleMessages = new HashMap<>();
    private HashMap<String, ArrayList<ChatMessage>> waitACKMessages = new HashMap<>();
    private MessageHandler messageHandler;
    /**
     * Created on the first getInstance call. Later calls ignore their context argument and return
     * the same object.
     */
    private static MqttMessageManager instance = null;
    private MqttMessageManager(SecureCommApplication context) {
        // The handler is bound to the main looper of the application passed to the first
        // getInstance call, so ticks run on the main thread.
        this.messageHandler = new MessageHandler(context);
    }
    public static MqttMessageManager getInstance(SecureCommApplication context) {
        if (instance == null) {
            instance = new MqttMessageManager(context);
        }
        return instance;
    }
    public void stopSending() {
        this.fStopSending = true;
    }
    public void startSending() {
        this.fStopSending = false;
        // Removing any pending tick first keeps exactly one reschedule chain alive. Calling
        // startSending twice would otherwise run two 300 ms chains side by side.
        this.messageHandler.removeMessages(MessageHandler.HANDLE_MESSAGE_QUEUE);
        this.messageHandler.sendEmptyMessage(MessageHandler.HANDLE_MESSAGE_QUEUE);
    }
    public void removeMessageByID(String id) {
        // Replaces the id's list with a new empty list rather than deleting the key. The id stays
        // in the map, and any list reference held elsewhere is left untouched.
        synchronized (idleMessages) {
            ArrayList<ChatMessage> newList = new ArrayList<ChatMessage>();
            idleMessages.put(id, newList);
        }
    }
    public void clearAllMessages() {
        synchronized (idleMessages) {
            idleMessages.clear();
        }
        synchronized (waitACKMessages) {
            waitACKMessages.clear();
        }
    }
    /**
     * Same rule as removeMessageByID, applied to the waiting-for-ACK map: the key stays, mapped to
     * a fresh empty list.
     */
    public void removeWaitAckMessageById(String id) {
        synchronized (waitACKMessages) {
            ArrayList<ChatMessage> newList = new ArrayList<ChatMessage>();
            waitACKMessages.put(id, newList);
        }
    }

    /**
     * Inner, non-static handler, so it reads the outer instance's fStopSending flag on each tick.
     */
    private class MessageHandler extends Handler {
        private static final int HANDLE_MESSAGE_QUEUE = 0;
        private MessageHandler(SecureCommApplication context) {
            super(context.getMainLooper());
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == HANDLE_MESSAGE_QUEUE) {
                // A tick that was already queued when stopSending ran still arrives once, but it
                // ends the chain by not posting another.
                if (!fStopSending) {
                    this.sendEmptyMessageDelayed(HANDLE_MESSAGE_QUEUE, 300);
                }
            }
        }
    }
}
