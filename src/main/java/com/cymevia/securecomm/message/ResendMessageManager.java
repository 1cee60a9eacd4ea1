/*
 * Holds a static queue of messages to resend and the backoff delay used before each resend run.
 * addToResendList appends a message and starts ResendMessageService when no run is marked active.
 * The service sleeps for getWaitTime, drains the list, then calls finishResend. increaseWaitTime
 * and resetWaitTime move the delay between 1000 and 16000 milliseconds.
 */
package com.cymevia.securecomm.message;

import android.content.Context;
import android.content.Intent;

import com.cymevia.securecomm.ui.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;

public class ResendMessageManager {

    private final static String TAG = ResendMessageManager.class.getName();

    public static String ACTION_RESEND_MESSAGE = "com.cymevia.securecomm.action.RESEND_MESSAGE";

    private final static int MIN_WAIT_TIME = 1000;
    private final static int MAX_WAIT_TIME = 16000;
    private static int waitTime = MIN_WAIT_TIME;

    /**
     * Also the lock shared with ResendMessageService, which holds it when it marks a run finished.
     */
    private final static ArrayList<SendMessageBean> resendList = new ArrayList<>();
    private final static ArrayList<JSONArray> resendJsonList = new ArrayList<>();

    /**
     * True when no resend run is marked active; startResendService clears it, and finishResend
     * sets it again.
     */
    private static boolean isServiceFinish = true;

    public static ArrayList<SendMessageBean> getResendList() {
        return resendList;
    }

    public static ArrayList<JSONArray> getResendJsonList() {
        return resendJsonList;
    }

    /**
     * Sort Resend List; the comparator treats all messages as equal, so the order is kept
     */
    public void sortList() {
        Collections.sort(resendList, new Comparator<SendMessageBean>() {
            @Override
            public int compare(SendMessageBean sendMessageBean, SendMessageBean other) {
                return 0;
            }
        });
    }

    public synchronized static void addToResendList(SendMessageBean message, Context context) {
        Log.d(TAG, "addToResendList SendMessageBean");
        // Appending and checking the flag under the list's lock keeps them atomic against the
        // service's final check, so a message is never left with no run started.
        synchronized (resendList) {
            resendList.add(message);
            if (isServiceFinish) {
                try {
                    startResendService(context);
                } catch (Exception e) {

                }
            }
        }
    }

    private static void startResendService(Context context) {
        Intent resendService = new Intent(context, ResendMessageService.class);
        resendService.setAction(ACTION_RESEND_MESSAGE);
        context.startService(resendService);
        isServiceFinish = false;
    }

    public static void finishResend() {
        isServiceFinish = true;
    }

    /**
     * The check comes before doubling: 1000, 2000, 4000, 8000, 16000, then it stays at 16000.
     */
    public static void increaseWaitTime() {
        if (waitTime < MAX_WAIT_TIME) {
            waitTime *= 2;
        }
    }

    public static void resetWaitTime() {
        waitTime = MIN_WAIT_TIME;
    }

    public static int getWaitTime() {
        return waitTime;
    }

}
