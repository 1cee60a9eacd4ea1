package com.cymevia.securecomm.api.account;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.DesktopPermissionData;
import com.cymevia.securecomm.api.account.data.DisplayNames;
import com.cymevia.securecomm.api.account.data.InviteCode;
import com.cymevia.securecomm.api.account.data.KeyData;
import com.cymevia.securecomm.api.account.data.LoginDesktopData;
import com.cymevia.securecomm.api.account.data.NewDesktopDatas;
import com.cymevia.securecomm.api.net.PostRequest;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.ServerConstant;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton that sends account-system calls as form POSTs. Each method appends its path to
 * ServerConstant.SERVER_ACCOUNT_SYSTEM, parses the reply with the shared Gson into a data class
 * and reports exactly one outcome to the listener per request.
 */
public class AccountManager {
    private static AccountManager instance;
    private static RequestQueue mRequestQueue;
    private static final String TAG;

    private static String URL_SAVE_REMOTE_CONTROL_ID;
    private static String URL_REMOTE_DELETE;
    private static String URL_RESENT_VERIFY_CODE;
    private static String URL_CHECK_VALIDATE_CODE;
    private static String URL_RESET_PASSWORD;

    private static String URL_GET_PRIVATE_KEY;
    private static String URL_SAVE_PRIVATE_KEY;


    private static String URL_GET_DESKTOP;
    private static String URL_DESKTOP_VERIFY;
    private static String URL_KEY_SYNC_PUT;
    private static String URL_KEY_SYNC_GET;

    private static String URL_GET_LOGIN_DESKTOP;

    private static String URL_SET_DESKTOP_PERMISSION;
    private static String URL_GET_DESKTOP_PERMISSION;
    private Gson gson;
    private static String URL_DESKTOP_LOGOUT;

    private static String URL_SET_DISPLAYNAME;
    private static String URL_GET_DISPLAYNAME;

    public interface OnResponseListener {
        void onRequestSuccess(Object object);

        /**
         * The exception is a VolleyError when the request itself failed, and null when a reply
         * arrived but fromJson returned null for it. Implementations must handle a null argument.
         */
        void onRequestFail(Exception e);
    }

    /**
     * The instance is created lazily on the first call, and the constructor reads the
     * application's request queue. SecureCommApplication.getInstance() must therefore be usable
     * before the first call here.
     */
    public static AccountManager getInstance() {
        // This is reset on every call, not only on first creation, so Volley's debug logging stays
        // off whenever this manager is used.
        VolleyLog.DEBUG = false;
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    private AccountManager() {
        // The queue field is static but assigned from the constructor, so it holds whatever queue
        // the application returned when the singleton was first built.
        mRequestQueue = SecureCommApplication.getInstance()
                .getVolleyRequestQueue();
        gson = new GsonBuilder().create();
    }

    /**
     * Sends the user name, token, an integer action and a contacts string, and delivers a
     * DefaultData on success.
     */
    @Deprecated
    public void setDisplayName(final OnResponseListener listener, String user_name, final String token, final int action, final String contacts) {
        // The url is built once per call and captured by both lambdas and the request, so Volley's
        // retries of this request all go to the same address.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SET_DISPLAYNAME;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "setDisplayName:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            // A null result from DataManager.fromJson is reported through onRequestFail with a
            // null exception, the same path a network error takes but with no VolleyError
            // attached.
            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "setDisplayName error:" + volleyError.toString());
            // switchLink runs before the listener is told, so anything the listener starts next
            // already sees the switched link. This request keeps the url string it was built with.
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        // getParams is overridden inline so the form body is read from the captured arguments when
        // Volley asks for it. The user name is passed both as the last constructor argument and as
        // a form field.
        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                // The int action is sent as its decimal text, for example 1 becomes "1".
                params.put("action", String.valueOf(action));
                params.put("contacts", contacts);
                return params;
            }
        };

        // Volley's DefaultRetryPolicy adds timeout times multiplier after each failure, so with
        // 5000 ms, 3 retries and a multiplier of 1.0 the attempts time out at 5 s, 10 s, 20 s and
        // 40 s. That is four sends and up to about 75 s before the error listener runs, and every
        // method here uses the same policy.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Fetches display names for the token's user and delivers a DisplayNames object.
     */
    public void getDisplayName(final OnResponseListener listener, String user_name, final String token) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_DISPLAYNAME;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "getNameForDisplay:" + userJson);
            DisplayNames datas = DataManager.fromJson(gson, userJson, DisplayNames.class);

            if (datas == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(datas);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "getNameForDisplay error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }
    /**
     * Logs out a desktop session. remote_delete is sent as its decimal text.
     */
    public void desktopLogout(final OnResponseListener listener, String user_name, final String token, final int remote_delete) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_DESKTOP_LOGOUT;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "desktopLogout:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "desktopLogout error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                params.put("remote_delete", String.valueOf(remote_delete));
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }
    /**
     * Fetches desktop entries for the user and delivers a NewDesktopDatas object.
     */
    public void getNewDesktopDatas(final OnResponseListener listener, String user_name, final String token) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_DESKTOP;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "getDesktopDatas:" + userJson);
            NewDesktopDatas datas = DataManager.fromJson(gson, userJson, NewDesktopDatas.class);

            if (datas == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(datas);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "getDesktopDatas error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Sends a desktop's uuid and code together with the user's token and delivers a DefaultData.
     */
    public void desktopVerify(final OnResponseListener listener, String user_name, final String token, final String uuid, final String code) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_DESKTOP_VERIFY;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "desktopVerify:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "desktopVerify error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                params.put("uuid", uuid);
                params.put("code", code);
                // only the parameter names are logged, the values hold the token and code
                Log.d(TAG, "desktopVerify params:" + params.keySet());

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Uploads a key for the user's token and delivers a DefaultData.
     */
    public void uploadSyncKey(final OnResponseListener listener, String user_name, final String token, final String key) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_KEY_SYNC_PUT;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "uploadSyncKey:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "uploadSyncKey error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                // String concatenation turns a null key into the four-letter text "null", so a
                // null key is still sent with a value.
                params.put("key", "" + key);

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Fetches the key stored for the user's token.
     */
    public void getSyncKey(final OnResponseListener listener, String user_name, final String token) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_KEY_SYNC_GET;
        Response.Listener<String> response = (String userJson) -> {
            // the response carries the key, so its content is not logged
            Log.d(TAG, "getSyncKey: response received");
            // The reply is parsed into KeyData although the local is typed DefaultData, so the
            // listener still receives a KeyData object and callers may cast to it.
            DefaultData data = DataManager.fromJson(gson, userJson, KeyData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "getSyncKey error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Fetches the logged-in desktop data and delivers a LoginDesktopData object.
     */
    public void getLoginDesktop(final OnResponseListener listener, String user_name, final String token) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_LOGIN_DESKTOP;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "getLoginDesktop:" + userJson);
            LoginDesktopData data = DataManager.fromJson(gson, userJson, LoginDesktopData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "getLoginDesktop error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Sends an integer permission action for the user's token and delivers a DefaultData.
     */
    public void setDesktopPermission(final OnResponseListener listener, String user_name, final String token, final int action) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SET_DESKTOP_PERMISSION;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "getDesktopPermission:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "getDesktopPermission error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                params.put("action", "" + action);

                return params;
            }
        };

        // With the shared retry policy the server may receive this same permission change up to
        // four times if replies are slow.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }
    /**
     * Reads the current desktop permission and delivers a DesktopPermissionData object.
     */
    public void getDesktopPermission(final OnResponseListener listener, String user_name, final String token) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_DESKTOP_PERMISSION;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "getDesktopPermission:" + userJson);
            DesktopPermissionData data = DataManager.fromJson(gson, userJson, DesktopPermissionData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "getDesktopPermission error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Stores a key for the user's token and delivers a DefaultData.
     */
    public void savePrivateKey(final OnResponseListener listener, String user_name, final String token, final String key) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SAVE_PRIVATE_KEY;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "savePrivateKey:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "savePrivateKey error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                // The key goes into the map as given, so unlike uploadSyncKey a null key stays
                // null here.
                params.put("key", key);

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Fetches the key saved by savePrivateKey's endpoint and delivers a KeyData object.
     */
    public void getPrivateKey(final OnResponseListener listener, String user_name, final String token) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_PRIVATE_KEY;
        Response.Listener<String> response = (String userJson) -> {
            // the response carries the private key, so its content is not logged
            Log.d(TAG, "getPrivateKey: response received");
            KeyData data = DataManager.fromJson(gson, userJson, KeyData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "getPrivateKey error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Requests a password reset by email alone, with no user name or token, and parses the reply
     * as InviteCode.
     */
    public void resetPassword(final OnResponseListener listener, final String email) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_RESET_PASSWORD;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "resetPassword:" + userJson);
            InviteCode data = DataManager.fromJson(gson, userJson, InviteCode.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "resetPassword error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        // No user name exists for this call, so null is passed in the slot the other methods fill
        // with user_name.
        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, null) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Checks a code for a user name and uuid. No token is sent, so this call can run before a
     * token exists.
     */
    public void checkVerifyCode(final OnResponseListener listener, String user_name, final String code, final String uuid) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CHECK_VALIDATE_CODE;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "checkVerifyCode:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "checkVerifyCode error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("code", code);
                params.put("uuid", uuid);

                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Asks for the verification code to be sent again. Only the user name is posted.
     */
    public void resentVerifyCode(final OnResponseListener listener, String user_name) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_RESENT_VERIFY_CODE;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "resentVerifyCode:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "resentVerifyCode error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };


        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }
    /**
     * Sends the user name and uuid without a token and delivers a DefaultData.
     */
    public void getRemoteDelete(final OnResponseListener listener, String user_name, final String uuid) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_REMOTE_DELETE;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "getRemoteDelete:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "getRemoteDelete error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };


        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("uuid", uuid);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }

    /**
     * Saves a numeric id and an integer type for the user's token and delivers a DefaultData.
     */
    public void saveRemoteControlId(final OnResponseListener listener, String user_name, final String token, final long id, final int type) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SAVE_REMOTE_CONTROL_ID;
        Response.Listener<String> response = (String userJson) -> {
            Log.d(TAG, "saveRemoteControlId:" + userJson);
            DefaultData data = DataManager.fromJson(gson, userJson, DefaultData.class);

            if (data == null) {
                listener.onRequestFail(null);
            } else {
                listener.onRequestSuccess(data);
            }
        };

        Response.ErrorListener error = volleyError -> {
            Log.d(TAG, "saveRemoteControlId error:" + volleyError.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(volleyError);
        };

        PostRequest request = new PostRequest(Request.Method.POST, url, response, error, user_name) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_name", user_name);
                params.put("token", token);
                // A long is written in full decimal, for example 1234567890123 becomes
                // "1234567890123", so no digits are lost in the form body.
                params.put("id", "" + id);
                // An int type of 2 is sent as the text "2".
                params.put("type", "" + type);
                return params;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
        addToRequestQueue(request);
    }
}
