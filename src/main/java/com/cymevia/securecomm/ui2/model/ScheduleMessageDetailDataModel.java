/*
 * Loads the scheduled messages of a chat or group from the account's local database, and deletes
 * one message on the server and then locally. Loads run on the caller's thread and hand the list
 * straight to the callback. Deletion sends a request through AccountManager with the stored token
 * and account number. The local row is removed, and success reported, only when the server returns
 * an accepted status. Other server statuses, HTTP errors and lack of network are all reported as
 * failures.
 */
package com.cymevia.securecomm.ui2.model;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.VolleyErrorListener;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ScheduleMessageBean;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.viewmodel.FindPeopleNearbyViewModel;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleMessageDetailDataModel {
    private final static String TAG = FindPeopleNearbyViewModel.class.getSimpleName();
    /**
     * Status the delete response must carry to count as success; status 26 is also accepted below.
     */
    private final static int API_STATUS_CODE_SUCCESS = 1;

    public interface onDataReadyCallback {
        void onDataReady(ArrayList<ScheduleMessageBean> datas);
    }

    /**
     * Synchronous: the database query runs on the calling thread, and listener must be non-null.
     */
    public void getScheduleMessages(String accountId, long chatId, onDataReadyCallback listener) {
        SecureCommDBManager dbManager = SecureCommDBManager.getInstance(accountId);
        listener.onDataReady(dbManager.getScheduleMessagesList(chatId, 0));
    }

    public void getScheduleGroupMessages(String accountId, long chatId, onDataReadyCallback listener) {
        SecureCommDBManager dbManager = SecureCommDBManager.getInstance(accountId);
        listener.onDataReady(dbManager.getScheduleGroupMessagesList(chatId, 0));
    }

    public interface onDeleteScheduleMsgCallback {
        void onDeleteScheduleMessageSuccess();
        /**
         * source is 1 when the server answered with a rejecting status, which is passed as
         * errCode. It is 0 for transport failures, where errCode is the HTTP status or -1.
         */
        void onDeleteScheduleMessageFail(int source, int errCode);
    }
    public void deleteScheduleMessage(String accountId, String messageId, boolean isGroup,
                                      onDeleteScheduleMsgCallback callback) {
        // Runs on the server's response. A reply without an int status throws JSONException, which
        // is printed and leaves the callback uncalled. The local row is removed before success is
        // reported, so a callback that reads the database no longer sees the message.
        Response.Listener<JSONObject> response = object -> {
            Log.d(TAG, "deleteScheduleMessage:" + object);
            try {
                int status = object.getInt("status");
                Log.d(TAG, "deleteScheduleMessage Status:" + status);
                if (status == API_STATUS_CODE_SUCCESS || status == 26) {
                    if (isGroup) {
                        SecureCommDBManager.getInstance(accountId).deleteScheduleGroupMessage(messageId);
                    } else {
                        SecureCommDBManager.getInstance(accountId).deleteScheduleMessage(messageId);
                    }
                    if (callback != null) {
                        callback.onDeleteScheduleMessageSuccess();
                    }
                    Log.d(TAG, "deleteScheduleMessage Success.");
                } else {
                    if (callback != null) {
                        callback.onDeleteScheduleMessageFail(1, status);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        };
        VolleyErrorListener errorListener = new VolleyErrorListener(SecureCommApplication.getContext()) {
            @Override
            public void receiveErrorResponse(VolleyError error) {
                Log.d(TAG, "deleteScheduleMessage receiveErrorResponse");
                // networkResponse is null for errors without an HTTP reply, such as timeouts; these
                // are reported with -1 like the offline case.
                try {
                    if (callback != null) {
                        callback.onDeleteScheduleMessageFail(0, error.networkResponse != null
                                ? error.networkResponse.statusCode : -1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void noNetworkHandle() {
                Log.d(TAG, "deleteScheduleMessage receiveErrorResponse");
                if (callback != null) {
                    callback.onDeleteScheduleMessageFail(0, -1);
                }
            }
        };
        // Without a stored token no request is sent, and neither callback method is called.
        String token = PreferenceUtil.getInstance().getToken(accountId);
        if (token != null && !token.equals("")) {
            // The account's numeric id from preferences, not the accountId string, is what the
            // server receives.
            long number = PreferenceUtil.getInstance().getAccountId(accountId);
            AccountManager.getInstance().deleteScheduleMessage(number, token, messageId,
                    response, errorListener);
        }
    }

}
