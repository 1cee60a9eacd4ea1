package com.cymevia.securecomm.api.account;
import android.os.Handler;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.data.AccountData;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.InviteeData;
import com.cymevia.securecomm.api.account.data.SearchContactData;
import com.cymevia.securecomm.api.net.AccountManagerRequest;
import com.cymevia.securecomm.api.net.PostRequest;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttMessageManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @ClassName: AccountManager
 * @Description: http api 接口
 */
public class AccountManager {
    private static final String TAG;
    private static RequestQueue mRequestQueue;
    /**
     * The URLs are static and shared by every instance. Those passed through String.format are
     * templates whose placeholders must match the arguments given below. URL_SET_GROUP_POSITION
     * takes userId then groupId and serves both the single and the multi call.
     */
    private static String URL_GET_SEARCH_USER;
    private static String URL_CREATE_CHATROOM_V2;
    private static String URL_GET_CHATROOM_DATA;
    private static String URL_SET_GROUP_POSITION;

    private static String URL_CHECK_ACCOUNT,
            URL_CHANGE_PASSWORD,
            URL_LOGOUT,
            URL_CHANGE_EMAIL,
            URL_REGISTER_V2,
            URL_REGISTER_VERIFY_V2,
            URL_KICK_FROM_CHATROOM,
            URL_CLOSE_CHATROOM,
            URL_SET_BOT_GROUP_POSITION;
    /**
     * Parses the text bodies of the form-post calls.
     */
    private Gson gson;

    /**
     * Reports to handler: 33 with the parsed DefaultData on success, 32 on any request error.
     * handler may be null, and then the result is dropped.
     */
    public void closeChatroom(final Handler handler, final String user_name, final String token,
                                      final Long chatroom_id) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CLOSE_CHATROOM;
        Response.Listener<String> successListener = response -> {
            Log.d(TAG, "closeChatroom:" + response);
            DefaultData defaultData = DataManager.fromJson(gson, response, DefaultData.class);
            // If the body does not parse, the handler receives neither message 33 nor 32.
            if (handler != null && defaultData != null) {
                handler.obtainMessage(33, defaultData).sendToTarget();
            }
        };

        Response.ErrorListener errorListener = volleyError -> {
            Log.d(TAG, "closeChatroom:" + volleyError.toString());
            // Every error path passes the failed url to switchLink before the caller is told.
            ServerConstant.switchLink(url);
            if (handler != null) {
                handler.sendEmptyMessage(32);
            }
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, successListener, errorListener, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                // A null chatroom_id is sent as the text "null", because string concatenation does
                // not throw on null.
                params.put("chatroom_id", chatroom_id + "");

                return params;
            }
        };
        // Volley's DefaultRetryPolicy adds timeout × multiplier after each timeout, so 1.0F
        // doubles it. Attempts wait 5000, 10000, 20000 and 40000 ms, about 75 s in all, before the
        // error listener runs. Every request in this class uses the same policy, POSTs included,
        // so a POST that times out can reach the server more than once.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    /**
     * Reports to handler: 29 with the parsed InviteeData on success, 30 on any request error.
     * handler may be null.
     */
    public void kickFromChatroom(final Handler handler, final String user_name, final String token,
                                 final Long chatroom_id, String invitee) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_KICK_FROM_CHATROOM;
        Response.Listener<String> successListener = response -> {
            Log.d(TAG, "kickFromChatroom:" + response);
            InviteeData inviteeData = DataManager.fromJson(gson, response, InviteeData.class);
            // If the body does not parse, the handler receives neither message 29 nor 30.
            if (handler != null && inviteeData != null) {
                handler.obtainMessage(29, inviteeData).sendToTarget();
            }
        };

        Response.ErrorListener errorListener = volleyError -> {
            String statusCode = null;
            // networkResponse is null when no HTTP response arrived, as on a timeout or a lost
            // connection, and then "null" is logged as the status.
            if (volleyError.networkResponse != null) {
                statusCode = String.valueOf(volleyError.networkResponse.statusCode);
            } else {
                statusCode = "null";
            }
            Log.d(TAG, "kickFromChatroom error:" + volleyError.toString() + ", statusCode:" + statusCode);
            ServerConstant.switchLink(url);
            if (handler != null) {
                handler.sendEmptyMessage(30);
            }
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, successListener, errorListener, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                params.put("chatroom_id", chatroom_id + "");
                params.put("invitee", invitee);
                // getParams runs whenever Volley builds the body, so this line logs again on each
                // retry.
                Log.d(TAG, "kickFromChatroom param:" + params);

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        Log.d(TAG, "kickFromChatroom request:" + request.toString());
        addToRequestQueue(request);
    }

    public void changeEmail(final OnResponseListener onResponseListener, final String user_name, final String token, final String email) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CHANGE_EMAIL;

        Response.Listener<String> successListener = response -> {
            Log.d(TAG, "changeEmail:" + response);
            DefaultData defaultData = DataManager.fromJson(gson, response, DefaultData.class);
            // onRequestFail gets null when the body did not parse and the VolleyError when the
            // request itself failed, so listeners must accept both. onResponseListener is used
            // without a null check and must be non-null.
            if (defaultData == null) {
                onResponseListener.onRequestFail(null);
            } else {
                onResponseListener.onRequestSuccess(defaultData);
            }
        };

        Response.ErrorListener errorListener = volleyError -> {
            String statusCode = null;
            if (volleyError.networkResponse != null) {
                statusCode = String.valueOf(volleyError.networkResponse.statusCode);
            } else {
                statusCode = "null";
            }
            Log.d(TAG, "changeEmail error:" + volleyError.toString() + ", statusCode:" + statusCode);
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, successListener, errorListener, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                params.put("email", email);

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        Log.d(TAG, "changeEmail request:" + request.toString());
        addToRequestQueue(request);
    }

    public void changePassword(final OnResponseListener onResponseListener, final String user_name,
                               final String oldPassword, final String password, final String token, final String uuid) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CHANGE_PASSWORD;
        Response.Listener<String> successListener = response -> {
            Log.d(TAG, "changePassword:" + response);
            DefaultData defaultData = DataManager.fromJson(gson, response, DefaultData.class);
            if (defaultData == null) {
                onResponseListener.onRequestFail(null);
            } else {
                onResponseListener.onRequestSuccess(defaultData);
            }
        };

        Response.ErrorListener errorListener = volleyError -> {
            Log.d(TAG, "changePassword error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, successListener, errorListener, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("password", password);
                params.put("old_password", oldPassword);
                params.put("uuid", uuid);
                // Only token is optional here; the other fields are put even when null.
                if (token != null) {
                    params.put("token", token);
                }

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        Log.d(TAG, "changePassword request:" + request.toString());
        addToRequestQueue(request);
    }

    public void logout(final String user_name, final String token) {
        // user_name must be non-null. Only logging out the main account hangs up the RTC call.
        if (user_name.equals(PreferenceUtil.getInstance().getMainAccount())) {
            hangupRtcCall();
        }
        // Sub-accounts log out through webLogout and return here, so URL_LOGOUT is never posted
        // for them.
        if (Tools.isSubAccount(user_name)) {
            webLogout(new OnResponseListener() {
                @Override
                public void onRequestSuccess(Object response) {
                    try {
                        // A response that is not a JSONObject, or a status that is not an integer,
                        // is caught below and only printed. Status 1 or 4 clears all MQTT
                        // messages, and 61 resets all stored data for user_name. Any other status
                        // changes neither.
                        JSONObject object = (JSONObject) response;
                        if (object.has("status")) {
                            int status = object.getInt("status");
                            if (status == 1 || status == 4) {
                                MqttMessageManager.getInstance(SecureCommApplication.getInstance()).clearAllMessages();
                            }else if (status == 61) {
                                Log.d(TAG, "web logout reset all data.");
                                Tools.resetAllData(user_name);
                            }
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // A failed sub-account logout is ignored.
                @Override
                public void onRequestFail(Exception data) {
                }
            }, PreferenceUtil.getInstance().getCheckLoginJwtResult(user_name), user_name);
            return;
        }

        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_LOGOUT;

        // This logout gives the caller no callback on success or on failure.
        Response.Listener<String> successListener = response -> {
            Log.d(TAG, "logout:" + response);
        };

        Response.ErrorListener errorListener = volleyError -> {
            Log.d(TAG, "logout:" + volleyError.toString());
            ServerConstant.switchLink(url);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, successListener, errorListener, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void registerVerifyV2(final OnResponseListener onResponseListener, String ticketId, String code, int remoteDelete, String uuid,
                                 String deviceName, int suffix, String deviceId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_REGISTER_VERIFY_V2;

        // Both listeners hand off to a fresh thread, so onRequestSuccess and onRequestFail never
        // run on the thread Volley delivers on. A listener that touches views must post back to
        // the UI thread itself.
        Response.Listener<JSONObject> successListener = response -> new Thread(() -> {
                Log.d(TAG, "registerVerifyV2: " + response);
                onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
                Log.d(TAG, "registerVerifyV2 error: " + error.toString());
                ServerConstant.switchLink(url);
                onResponseListener.onRequestFail(error);
        }).start();

        // Android's JSONObject.put drops the key when the value is null, so a null ticketId, code,
        // deviceName, uuid or deviceId is left out of the body rather than sent as null. A
        // JSONException is swallowed, and whatever was put before it is kept.
        JSONObject params = new JSONObject();
        try {
            params.put("ticketId", ticketId);
            params.put("code", code);
            params.put("deviceName", deviceName);
            params.put("remoteDelete", remoteDelete);
            params.put("uuid", uuid);
            params.put("suffix", suffix);
            params.put("deviceId", deviceId);
        } catch (Exception e) {
        }

        // Sent with null in place of the token and user name that the later GET and PUT calls
        // pass.
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, successListener, errorListener, null, null);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void registerV2(final OnResponseListener onResponseListener, String userName, String phone, String deviceId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_REGISTER_V2;

        Response.Listener<JSONObject> successListener = response -> new Thread(() -> {
            Log.d(TAG, "registerV2: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "registerV2 error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        JSONObject params = new JSONObject();
        try {
            params.put("userName", userName);
            params.put("phone", phone);
            params.put("deviceId", deviceId);
        } catch (Exception e) {
        }

        // Sent with null token and user name, as in registerVerifyV2. Null values are left out of
        // the body.
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, successListener, errorListener, null, null);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void checkAccountValid(final OnResponseListener onResponseListener, final String account) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CHECK_ACCOUNT;

        Response.Listener<String> successListener = response -> {
            Log.d(TAG, "checkAccountValid:" + response);
            AccountData accountData = DataManager.fromJson(gson, response, AccountData.class);
            if (accountData == null) {
                onResponseListener.onRequestFail(null);
            } else {
                onResponseListener.onRequestSuccess(accountData);
            }
        };

        Response.ErrorListener errorListener = volleyError -> {
            Log.d(TAG, "checkAccountValid error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(volleyError);
        };

        // null takes the place of the user name that the other PostRequest calls pass.
        PostRequest request = new PostRequest(Request.Method.POST, url, successListener, errorListener, null) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", account);

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void searchUser(final OnResponseListener onResponseListener,
            final String user_name, final String token, final long userId, final String search) {
        // Uses type 2 when the caller gives none.
        searchUser(onResponseListener, user_name, token, userId, 2, search);
    }

    public void searchUser(final OnResponseListener onResponseListener,
            final String user_name, final String token, final long userId, int type, final String search) {
        // Arguments fill the template in this order: userId, type, search.
        String uri = String.format(URL_GET_SEARCH_USER, userId, type, search);
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + uri;
        Response.Listener<JSONObject> successListener = response -> {
            Log.d(TAG, "getSearchUser:" + response);
            Gson gson2 = new GsonBuilder().create();
            // The JSONObject is turned back into text so DataManager.fromJson can parse it with a
            // fresh default Gson instead of the gson field.
            SearchContactData data = DataManager.fromJson(gson2, response.toString(), SearchContactData.class);
            if (data == null) {
                onResponseListener.onRequestFail(null);
            } else {
                onResponseListener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener errorListener = volleyError -> {
            Log.d(TAG, "getSearchUser error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(volleyError);
        };

        AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                errorListener, token, user_name);
        Log.d(TAG, "getSearchUser:" + request.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void getBotInfoById(final OnResponseListener onResponseListener,
            final String user_name, final String token, final long botId) {
        // user_name goes into the path as given.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + "/user/" + user_name + "/" + botId + "/get_info_by_id/";
        Response.Listener<JSONObject> successListener = response -> {
            Log.d(TAG, "getBotInfoById:" + response);
            onResponseListener.onRequestSuccess(response);
        };
        Response.ErrorListener errorListener = volleyError -> {
            Log.d(TAG, "getBotInfoById error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(volleyError);
        };

        AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                errorListener, token, user_name);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void getBotInfo(final OnResponseListener onResponseListener,
            final String user_name, final String token, final String bot_name) {
        // Drops the first character, so "b123" gives "123". An empty bot_name throws
        // StringIndexOutOfBoundsException before anything is queued.
        String botId = bot_name.substring(1);
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + "/user/" + user_name + "/" + botId + "/get_info/";
        Response.Listener<JSONObject> successListener = response -> {
            Log.d(TAG, "get bot info:" + response);
            onResponseListener.onRequestSuccess(response);
        };

        Response.ErrorListener errorListener = volleyError -> {
            Log.d(TAG, "get bot info error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(volleyError);
        };

        AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                errorListener, token, user_name);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void getBotMenu(final OnResponseListener onResponseListener,
            final long user_id, final String token, final long bot_id) {
        // The numeric user_id fills both the path and the request's user argument.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + "/user/" + user_id + "/" + bot_id + "/menu/";
        Response.Listener<JSONObject> successListener = response -> {
            Log.d(TAG, "get bot menu:" + response);
            onResponseListener.onRequestSuccess(response);
        };
        Response.ErrorListener errorListener = volleyError -> {
            Log.d(TAG, "get bot info menu:" + volleyError.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(volleyError);
        };
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                errorListener, token, user_id);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void createChatroomV2(
            OnResponseListener onResponseListener, long userId, String token, JSONObject body) {
        String uri = String.format(URL_CREATE_CHATROOM_V2, userId);
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + uri;
        Response.Listener<JSONObject> successListener = response -> new Thread(() -> {
            Log.d(TAG, "createChatroom_V2: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();
        Response.ErrorListener errorListener = volleyError -> new Thread(() -> {
            Log.d(TAG, "createChatroom_V2 error: " + volleyError.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(volleyError);
        }).start();
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, body, successListener,
                errorListener, token, userId);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void getChatroomData(
            OnResponseListener onResponseListener, long userId, String token, String roomId) {
        // Built and queued on a new thread, as in setGroupPosition. The method returns before the
        // request is queued, and the order between consecutive calls is not kept.
        new Thread(() -> {
            String uri = String.format(URL_GET_CHATROOM_DATA, userId, roomId);
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + uri;
            Response.Listener<JSONObject> successListener = response -> new Thread(() -> {
                Log.d(TAG, "getChatroomData: " + response);
                onResponseListener.onRequestSuccess(response);
            }).start();

            Response.ErrorListener errorListener = error -> new Thread(() -> {
                String statusCode = null;
                if (error.networkResponse != null) {
                    statusCode = String.valueOf(error.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }
                Log.d(TAG, "getChatroomData error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                onResponseListener.onRequestFail(error);
            }).start();

            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, successListener,
                    errorListener, token, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
            Log.d(TAG, "getChatroomData request:" + request.toString());
            addToRequestQueue(request);
        }).start();
    }

    public void setGroupPosition(OnResponseListener onResponseListener, long userId,
                                 String token, long groupId, long contactId, int position) {
        // The request is built and queued on a new thread, so this method returns before anything
        // is queued. Two calls made back to back may reach the queue in either order.
        new Thread(() -> {
            String uri = String.format(URL_SET_GROUP_POSITION, userId, groupId);
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + uri;
            Response.Listener<JSONObject> successListener = response -> new Thread(() -> {
                Log.d(TAG, "setGroupPosition: " + response);
                onResponseListener.onRequestSuccess(response);
            }).start();

            Response.ErrorListener errorListener = error -> new Thread(() -> {
                Log.d(TAG, "setGroupPosition error: " + error.toString());
                ServerConstant.switchLink(url);
                onResponseListener.onRequestFail(error);
            }).start();

            JSONObject params = new JSONObject();
            try {
                params.put("userId", contactId);
                params.put("position", position);
            } catch (Exception e) {
            }

            AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, successListener,
                    errorListener, token, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
            addToRequestQueue(request);
        }).start();
    }

    public void setMultiGroupPosition(OnResponseListener onResponseListener, long userId,
            String token, long groupId, ArrayList<Contact> contacts, int position) {
        String uri = String.format(URL_SET_GROUP_POSITION, userId, groupId);
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + uri;
        Response.Listener<JSONObject> successListener = response -> new Thread(() -> {
            Log.d(TAG, "setMultiGroupPosition: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "setMultiGroupPosition error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        // Contact ids go out as an array under the same userId key that setGroupPosition fills
        // with a single id. An empty list sends an empty array, and a null list throws here.
        // Unlike setGroupPosition, this runs on the caller's thread.
        JSONArray values = new JSONArray();
        for (Contact contact : contacts) {
            values.put(contact.getUserId());
        }
        JSONObject params = new JSONObject();
        try {
            params.put("userId", values);
            params.put("position", position);
        } catch (Exception e) {
        }

        AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, successListener,
                errorListener, token, userId);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
        addToRequestQueue(request);
    }

    public void setBotGroupPosition(OnResponseListener onResponseListener, String userName,
                                    String token, long roomId, String userId, int position) {
        // Built and queued on a new thread, so the method returns before anything is queued.
        new Thread(() -> {
            // With no arguments, the template comes back unchanged only if it holds no specifier
            // other than %% or %n. Any other specifier throws MissingFormatArgumentException here,
            // on the background thread, and nothing is queued.
            String uri = String.format(URL_SET_BOT_GROUP_POSITION);
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + uri;
            Response.Listener<JSONObject> successListener = response -> new Thread(() -> {
                Log.d(TAG, "setBotGroupPosition: " + response);
                onResponseListener.onRequestSuccess(response);
            }).start();

            Response.ErrorListener errorListener = error -> new Thread(() -> {
                Log.d(TAG, "setBotGroupPosition error: " + error.toString());
                ServerConstant.switchLink(url);
                onResponseListener.onRequestFail(error);
            }).start();

            JSONObject params = new JSONObject();
            try {
                params.put("userName", userName);
                params.put("roomId", roomId);
                // The userId argument is sent under the key botName.
                params.put("botName", userId);
                params.put("position", position);
            } catch (Exception e) {
            }

            AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, successListener,
                    errorListener, token, userName);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
            addToRequestQueue(request);
        }).start();
    }

    public <T> void addToRequestQueue(Request<T> request) {
        // Every request shares TAG, so RequestQueue.cancelAll(TAG) cancels all requests from this
        // class at once.
        request.setTag(TAG);
        mRequestQueue.add(request);
        // Counted once per call here, not once per Volley retry, and always in the main account's
        // database, whatever account the request belongs to.
        boolean enableTestApiCount = ConstantUtil.getTestApiCount();
        if (enableTestApiCount) {
            String accountName = PreferenceUtil.getInstance().getMainAccount();
            SecureCommDBManager.getInstance(accountName).saveApiCount(request.getUrl());
        }
    }


    /**
     * The response object depends on the call. It is DefaultData, AccountData or SearchContactData
     * where the body is parsed, and the raw JSONObject otherwise.
     */
    public interface OnResponseListener {
        void onRequestSuccess(Object response);

        void onRequestFail(Exception error);
    }
}
