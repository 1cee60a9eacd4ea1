package com.cymevia.securecomm.api.account;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.cymevia.securecomm.api.net.AccountManagerRequest;
import com.cymevia.securecomm.api.net.PostRequest;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.ServerConstant;

import io.reactivex.rxjava3.core.Observable;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

/**
 * Builds account-server requests and queues them. Each URL is ServerConstant.SERVER_ACCOUNT_SYSTEM
 * followed by one of the path constants below, several of which are format strings filled by
 * String.format. Most listener-based calls pass the failing URL to ServerConstant.switchLink
 * before reporting the error.
 */
public class AccountManager {
    private static final String TAG;

    private static String URL_SECONDARY_DEVICE_PUBLISH_TOKEN;
    private static String URL_REMOTE_SETTING;

    private static String URL_SYNC_DELETE_MESSAGE;
    private static String URL_SYNC_DELETE_CHATROOM;
    private static String URL_GET_SYNC_DELETE_MESSAGE;
    private static String URL_GET_SYNC_DELETE_CHATROOM;
    private static String URL_POST_DELETE_ALL_CHATROOM_MESSAGES;
    private static String URL_SEND_MESSAGE;

    private static String URL_LOGIN_V2;
    private static String URL_LOGIN_PHONE_V2;
    private static String URL_LOGIN_VERIFY_V2;
    private static String URL_HANGUP;
    private static String URL_CALL_REPORT;
    private static String URL_MESSAGE_NOTIFY;

    private static String URL_MARKETING_CHECK_IN;
    private static String URL_MARKETING_PRIZE_DRAW;
    private static String URL_MARKETING_PRIZE_ME;
    private static String URL_MARKETING_ACTIVITY_INFORMATION;
    private static String URL_MARKETING_POINT_INFORMATION;
    private static String URL_MARKETING_POINT_LOG;

    /**
     * Callback pair for the listener-based calls. onRequestSuccess receives the response
     * JSONObject as it arrived, and onRequestFail receives the Volley error once retries are
     * exhausted. At most one of them runs per request, and neither runs when building the request
     * throws.
     */
    public interface OnResponseListener {
        void onRequestSuccess(Object bean);

        void onRequestFail(Exception e);
    }


    public void updateSecondaryPublishToken(final OnResponseListener listener, long userId, String token,
                                            JSONObject json) {
        // The format string receives userId as its only argument.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(
                URL_SECONDARY_DEVICE_PUBLISH_TOKEN, userId);

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "updateSecondaryPublishToken: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            // "null" marks a failure with no HTTP response at all; otherwise the HTTP status code
            // is logged.
            String errorStr = "null";
            if (error.networkResponse != null) {
                errorStr = String.valueOf(error.networkResponse.statusCode);
            }
            Log.d(TAG, "updateSecondaryPublishToken error:" + error.toString() + ", statusCode:" + errorStr);
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, json,
                    successListener,
                    errorListener, token, userId);
            // Volley retries up to 3 times with a 5000 ms first timeout and the default backoff
            // multiplier of 1, so each retry doubles the timeout. Attempts time out at 5, 10, 20
            // and 40 s, about 75 s in all, before the error listener runs once. Every request in
            // this class uses this same policy.
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Log.d(TAG, "updateSecondaryPublishToken request:"+ request.toString());
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void getRemoteSetting(final OnResponseListener listener, long userId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_REMOTE_SETTING;

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "getRemoteSetting: " + response);
                    listener.onRequestSuccess(response);
                };
        // Unlike the other listener-based calls, a failure here does not call
        // ServerConstant.switchLink.
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "getRemoteSetting error: " + error.toString());
            listener.onRequestFail(error);
        };
        try {
            // This request goes out with no token, only the user id.
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null,
                    successListener,
                    errorListener, null, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDeletedMessages(final OnResponseListener listener, long userId, String token, String messageid, JSONObject json) {
        // The format string is filled with userId first and messageid second.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_SYNC_DELETE_MESSAGE, userId, messageid);

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "setDeletedMessages: " + response + " , requestBody = " + json);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "setDeletedMessages error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };

        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                    errorListener, token, userId);
            // A timed-out attempt is sent again with the same body, so the server can receive this
            // POST more than once.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // json must be non-null here. The request is already built, but this line dereferences
            // json first, so a null ends in the catch: nothing is queued and neither listener
            // callback runs.
            Log.d(TAG, "setDeletedMessages: " + json.toString());
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setDeletedChatroom(final OnResponseListener listener, long userId, String token, long chatroom_id, JSONObject json) {
        // The format string is filled with userId first and chatroom_id second.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_SYNC_DELETE_CHATROOM, userId, chatroom_id);

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "setDeletedChatroom: " + response + " , requestBody = " + json);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "setDeletedChatroom error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };

        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                    errorListener, token, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getDeletedMessages(final OnResponseListener listener, long userId, String token, long lastSyncVersion) {
        // The format string is filled with userId first and lastSyncVersion second.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_SYNC_DELETE_MESSAGE, userId, lastSyncVersion);

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "getDeletedMessages: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "getDeletedMessages error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                    errorListener, token, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Log.d(TAG, "getDeletedMessages request:"+ request.toString());
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void getDeletedChatroom(final OnResponseListener listener, long userId, String token, long chatroom_id) {
        // The format string is filled with userId first and chatroom_id second.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_SYNC_DELETE_CHATROOM, userId, chatroom_id);

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "getDeletedChatroom: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "getDeletedChatroom error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                    errorListener, token, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearAllChatRoomMessages(final OnResponseListener listener, long userId, String token) {
        // The format string receives userId as its only argument.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_POST_DELETE_ALL_CHATROOM_MESSAGES, userId);

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "clearAllChatRoomMessages: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "clearAllChatRoomMessages error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            // This POST carries no body; only the URL, token and userId identify the request.
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, null, successListener,
                    errorListener, token, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendMessage(final OnResponseListener listener, String userName, String token, JSONObject json) {
        // userName is appended without URL encoding, so it must already be valid as the end of a
        // path.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SEND_MESSAGE + userName;

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "sendMessage: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "sendMessage error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                    errorListener, token, userName);
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void loginV2(final OnResponseListener listener, String account, String password, String UUID,
                        int remoteDelete, String deviceId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_LOGIN_V2;

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "loginV2: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "loginV2 error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            JSONObject json = new JSONObject();
            // JSONObject.put only throws for a null key or a non-finite number, and none occur
            // here, so this catch stays silent. A null value removes the key instead of sending a
            // JSON null.
            try {
                // Any account containing "@" is sent as an email and anything else as a user name.
                // A null account throws here and lands in the outer catch, so neither listener
                // callback runs.
                if (account.contains("@")) {
                    json.put("email", account);
                } else {
                    json.put("userName", account);
                }
                json.put("password", password);
                json.put("uuid", UUID);
                json.put("remote_delete", remoteDelete);
                json.put("deviceId", deviceId);
            } catch (Exception ignored) {
            }

            // Login goes out with neither a token nor a user identity.
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                    errorListener, null, null);
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void loginPhoneV2(final OnResponseListener listener, String phone, String UUID,
                        int remoteDelete, String deviceId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_LOGIN_PHONE_V2;

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "loginPhoneV2: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "loginPhoneV2 error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            JSONObject json = new JSONObject();
            try {
                json.put("phone", phone);
                json.put("uuid", UUID);
                json.put("remote_delete", remoteDelete);
                json.put("deviceId", deviceId);
            } catch (Exception ignored) {
            }

            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                    errorListener, null, null);
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loginVerifyV2(final OnResponseListener listener, String ticketId, String code,
                              int remoteDelete, String uuid, String deviceId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_LOGIN_VERIFY_V2;

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "loginVerifyV2: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "loginVerifyV2 error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };

        JSONObject json = new JSONObject();
        try {
            json.put("ticketId", ticketId);
            json.put("code", code);
            // This body names the flag remoteDelete, while loginV2 and loginPhoneV2 send
            // remote_delete.
            json.put("remoteDelete", remoteDelete);
            json.put("uuid", uuid);
            json.put("deviceId", deviceId);
        } catch (Exception ignored) {
        }

        // There is no try/catch around this block, unlike the other calls. An exception while
        // building or queueing the request therefore reaches the caller instead of being printed.
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                errorListener, null, null);
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(request);
    }


    public void doHangup(final OnResponseListener listener, String user_id, String token, String token_call) {
        // token_call is appended without URL encoding, so it must already be valid as the end of a
        // path.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_HANGUP + token_call;

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "doHangup: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "doHangup error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            // This DELETE carries no body; the call is identified by token_call in the path.
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.DELETE, url, null,
                    successListener,
                    errorListener, token, user_id);
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void uploadCallReport(final OnResponseListener listener, String user_id, String token, JSONObject json) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CALL_REPORT;

        com.android.volley.Response.Listener<JSONObject> successListener =
                (com.android.volley.Response.Listener<JSONObject>) response -> {
                    Log.d(TAG, "uploadCallReport: " + response);
                    listener.onRequestSuccess(response);
                };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "uploadCallReport error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                    errorListener, token, user_id);
            request.setRetryPolicy(new DefaultRetryPolicy(5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fire-and-forget call. The outcome is only logged, the caller gets no callback, and a failure
     * does not call switchLink.
     */
    public void messageNotify(String user_name, String token, String receiver) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MESSAGE_NOTIFY;

        Response.Listener<String> listener = response -> Log.d(TAG, "messageNotify:" + response);
        Response.ErrorListener listener1 = error -> Log.d(TAG, "messageNotify error:" + error.toString());
        PostRequest request = new PostRequest(Request.Method.POST, url, listener, listener1, user_name) {
            @Override
            protected Map<String, String> getParams() {
                // Builds a fresh map from the captured arguments on every call.
                Map<String, String> params = new HashMap<>();
                params.put("sender", user_name);
                params.put("token", token);
                params.put("receiver", receiver);
                params.put("type", "1000");
                params.put("message", "");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(request);
    }

    public Observable<JSONObject> marketingChickIn(String userName, String token, String uuid){
        // Observable.create is cold. Nothing is queued until a subscription, and each subscriber
        // sends its own request.
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_CHECK_IN;
            com.android.volley.Response.Listener<JSONObject> successListener = response -> {
                Log.d(TAG, "marketingChickIn:" + response);
                // At most one item is emitted before completion, and the error listener is the
                // only path to onError.
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener listener1 = error -> {
                Log.d(TAG, "marketingChickIn error:" + error.toString());
                emitter.onError(error);
            };
            JSONObject json = new JSONObject();
            try {
                json.put("userName", userName);
                json.put("uuid", uuid);
            } catch (Exception ignored) {}

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                        listener1, token, userName, 0);
                request.setRetryPolicy(new DefaultRetryPolicy(5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                Log.d(TAG, "marketingChickIn request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                // If building or queueing the request throws, the exception is only printed. The
                // emitter then never emits and never terminates.
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> marketingDrawPrize(String userName, String token, long activityId, String uuid){
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_PRIZE_DRAW;
            com.android.volley.Response.Listener<JSONObject> successListener = response -> {
                Log.d(TAG, "marketingDrawPrize:" + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener listener1 = error -> {
                Log.d(TAG, "marketingDrawPrize error:" + error.toString());
                emitter.onError(error);
            };
            JSONObject json = new JSONObject();
            try {
                json.put("userName", userName);
                json.put("activityId", activityId);
                json.put("uuid", uuid);
            } catch (Exception ignored) {}
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, json, successListener,
                        listener1, token, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> marketingGetMyPrizeList(String userId, int type, String token){
        return Observable.create(emitter -> {
            // type goes into a query string, so type 2 adds "?type=2". URL_MARKETING_PRIZE_ME must
            // not already carry a query string, or the result would hold two "?".
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_PRIZE_ME + "?type=" + type;
            com.android.volley.Response.Listener<JSONObject> successListener = response -> {
                Log.d(TAG, "marketingGetMyPrizeList:" + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener listener1 = error -> {
                Log.d(TAG, "marketingGetMyPrizeList error:" + error.toString());
                emitter.onError(error);
            };
            try {
                // Unlike the account calls above, this one passes null in the token position and
                // the token after userId.
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                        listener1, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Only the user id goes with this request; no token is passed.
     */
    public Observable<JSONObject> marketingGetActivityInfo(String userId){
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_ACTIVITY_INFORMATION;
            com.android.volley.Response.Listener<JSONObject> successListener = response -> {
                Log.d(TAG, "marketingGetActivityInfo:" + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener listener1 = error -> {
                Log.d(TAG, "marketingGetActivityInfo error:" + error.toString());
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                        listener1, null, userId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> marketingGetPointBalance(String userId, String token){
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_POINT_INFORMATION;
            com.android.volley.Response.Listener<JSONObject> successListener = response -> {
                Log.d(TAG, "marketingGetPointBalance:" + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener listener1 = error -> {
                Log.d(TAG, "marketingGetPointBalance error:" + error.toString());
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                        listener1, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> marketingGetPointLog(String userId, String token, long filterLogId){
        return Observable.create(emitter -> {
            String url;
            // Only a negative filterLogId drops the filter, and 0 still counts as one. For
            // example, -1 sends no query string, 0 appends "?id=0" and 5 appends "?id=5".
            if (filterLogId < 0){
                url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_POINT_LOG;
            }else{
                url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_POINT_LOG + "?id=" + filterLogId;
            }

            com.android.volley.Response.Listener<JSONObject> successListener = response -> {
                Log.d(TAG, "marketingGetPointLog:" + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener listener1 = error -> {
                Log.d(TAG, "marketingGetPointLog error:" + error.toString());
                emitter.onError(error);
            };
            try {
                // Same argument order as the prize list: null, then userId, then token.
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                        listener1, null, userId, token);
                request.setRetryPolicy(new DefaultRetryPolicy(5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
