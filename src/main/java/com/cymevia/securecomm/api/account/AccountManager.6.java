package com.cymevia.securecomm.api.account;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.cymevia.securecomm.api.net.AccountManagerRequest;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.ServerConstant;

import io.reactivex.rxjava3.core.Observable;
import java.util.ArrayList;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the account server. Every call builds its URL as ServerConstant.SERVER_ACCOUNT_SYSTEM
 * plus one of the static path fields below, sends it as an AccountManagerRequest with the same
 * retry policy, and calls ServerConstant.switchLink with that full URL on every failure before or
 * after telling the caller.
 */
public class AccountManager {

    private static final String TAG;

    /**
     * Path fields used with String.format must hold exactly the specifiers the call supplies.
     * URL_GET_PROFILE_BY_ID gets one long, URL_GET_USER_ONE_DEVICE_PERMISSION gets a long and a
     * String, and URL_UPDATE_DEVICE_PERMISSIONS gets none. Fields that are only concatenated are
     * not formatted, so a literal % in them is sent as is.
     */
    private static String URL_BLOCK_CONTACT;
    private static String URL_GET_ALL_DEVICES_PERMISSION;
    private static String URL_GET_USER_ONE_DEVICE_PERMISSION;
    private static String URL_UPDATE_DEVICE_PERMISSIONS;
    private static String URL_LOGOUT_USERS_DEVICE;
    private static String URL_CLEAR_USERS_DEVICE;
    private static String URL_MODIFY_DEVICE_NAME;

    private static String URL_LOGIN_AUTH;

    private static String URL_GET_DEVICE_ID;
    private static String URL_GET_LOGIN_TICKET;
    private static String URL_CHECK_LOGIN;

    private static String URL_REFRESH_JWT;

    private static String URL_WEB_LOGOUT;

    private static String URL_WEB_GET_IS_CLEAR;

    private static String URL_GET_PROFILE_BY_ID;
    private static String URL_GET_PROFILE_BY_NAME;

    private static String URL_POST_PROFILE_GET_BY_NAME;
    private static String URL_POST_PROFILE_GET_BY_USER_ID;

    /**
     * For each queued request exactly one of these is called, and in this class the success
     * argument is always the response JSONObject. If building the request throws and the exception
     * is only printed, neither is called, so callers must not wait on this without a timeout.
     */
    public interface OnResponseListener {
        void onRequestSuccess(Object response);

        void onRequestFail(Exception error);
    }

    /**
     * Ends the current call screen if one exists. getInstance may return null when no call is
     * open, and any exception from finishing is printed and swallowed.
     */
    private void hangupRtcCall() {
        try {
            RtcCallActivity instance = RtcCallActivity.getInstance();
            if (instance != null) {
                instance.finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-id form: wraps the id in a one-element list and delegates.
     */
    public Observable<JSONObject> getProfileByUserId(long sdkUserId, String account, long userId) {
        ArrayList<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        return getProfileByUserId(sdkUserId, account, userIds);
    }

    /**
     * Cold Observable: nothing is sent until subscription, and every subscription queues a fresh
     * POST. It emits one JSONObject and then completes, or emits one error. Emissions arrive on
     * the thread Volley delivers responses on, not on a new thread as in the listener-based
     * methods.
     */
    public Observable<JSONObject> getProfileByUserId(long sdkUserId, String account, ArrayList<Long> userIds) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_PROFILE_GET_BY_USER_ID;
            Response.Listener<JSONObject> responseRequestListener = response -> {
                Log.d(TAG, "getProfileByUserId: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorRequestListener = error -> {
                Log.d(TAG, "getProfileByUserId error: " + error.toString());
                // switchLink runs before onError, so subscribers see the error only after it has
                // returned.
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONArray jsonArray = new JSONArray();
            // A null list sends an empty "userIds" array rather than failing.
            if (userIds != null) {
                for (int i = 0; i < userIds.size(); i++) {
                    try {
                        jsonArray.put(userIds.get(i));
                    } catch (Exception e) {
                    }
                }
            }
            JSONObject params = new JSONObject();
            try {
                // "userId" carries the caller's own id; the ids being looked up go in "userIds".
                params.put("userId", sdkUserId);
                params.put("userIds", jsonArray);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, responseRequestListener, errorRequestListener, account, sdkUserId);
                // 5000 ms initial timeout and 3 retries, so up to 4 attempts. With the default
                // backoff multiplier of 1, each retry doubles the timeout: 5 s, 10 s, 20 s, 40 s.
                // That is up to about 75 s before the error listener fires.
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                Log.d(TAG, "getProfileByUserId request: " + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                // Construction or queueing failures reach the subscriber as an error instead of
                // leaving it waiting.
                emitter.onError(e);
            }
        });
    }

    public void getProfileByUserName(OnResponseListener responseListener, long userId, String userName, String account) {
        ArrayList<String> users = new ArrayList<>();
        users.add(userName);
        getProfileByUserName(responseListener, userId, users, account);
    }

    /**
     * Same request shape as getProfileByUserId, but keyed by names and reported through a
     * listener.
     */
    public void getProfileByUserName(OnResponseListener responseListener, long userId, ArrayList<String> userNames, String account) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_PROFILE_GET_BY_NAME;


        // Each callback runs on a newly started thread, not on Volley's delivery thread. Listeners
        // must therefore not touch UI directly, and there is no ordering guarantee between
        // callbacks of different requests.
        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "getProfileByUserName: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "getProfileByUserName error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();

        JSONArray jsonArray = new JSONArray();

        // A null list sends an empty "userNames" array.
        if (userNames != null) {
            for (int i = 0; i < userNames.size(); i++) {
                try {
                    jsonArray.put(userNames.get(i));
                } catch (Exception e) {
                }

            }
        }


        JSONObject params = new JSONObject();
        try {
            params.put("userId", userId);
            params.put("userNames", jsonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Unlike most methods here, construction is not wrapped in a try, so an exception from the
        // constructor propagates to the caller.
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, responseRequestListener, errorRequestListener, account, userId);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(request);
    }

    public void getProfileById(OnResponseListener responseListener, long userId, String account) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_PROFILE_BY_ID, userId);

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "getProfile: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        // networkResponse is null when no HTTP response arrived, such as on a timeout or no
        // connection. In that case the log shows "statusCode:null".
        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            String statusCode = null;
            if (error.networkResponse != null) {
                statusCode = String.valueOf(error.networkResponse.statusCode);
            } else {
                statusCode = "null";
            }
            Log.d(TAG, "getProfile error:" + error.toString() + ", statusCode:" + statusCode);
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();

        AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, responseRequestListener, errorRequestListener, account, userId);
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Log.d(TAG, "getProfile request:" + request.toString());
        addToRequestQueue(request);
    }


    public void getProfileByName(OnResponseListener responseListener, String userName, String account) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_PROFILE_BY_NAME, userName);


        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "getProfileByName: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            String statusCode = null;
            if (error.networkResponse != null) {
                statusCode = String.valueOf(error.networkResponse.statusCode);
            } else {
                statusCode = "null";
            }
            Log.d(TAG, "getProfileByName error:" + error.toString() + ", statusCode:" + statusCode);
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();

        // The last argument is the user name here, where the id-based calls pass a numeric user
        // id.
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, responseRequestListener, errorRequestListener, account, userName);
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Log.d(TAG, "getProfileByName request:" + request.toString());
        addToRequestQueue(request);
    }

    public void getAllDevice(OnResponseListener responseListener, long userId, String account) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_ALL_DEVICES_PERMISSION, userId);

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "getAllDevice: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "getAllDevice error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();


        AccountManagerRequest request =
                new AccountManagerRequest(Request.Method.GET, url, null, responseRequestListener, errorRequestListener, account, userId);
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(request);
    }

    public void getUserDevicePermission(OnResponseListener responseListener, long userId, String deviceId, String account) {
        // The long id fills the first specifier and the device id string fills the second.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_USER_ONE_DEVICE_PERMISSION, userId, deviceId);

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "getUserDevicePermission: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "getUserDevicePermission error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();


        AccountManagerRequest request =
                new AccountManagerRequest(Request.Method.GET, url, null, responseRequestListener, errorRequestListener, account, userId);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(request);
    }


    public void updateDevicePermission(OnResponseListener responseListener, String account, JSONObject params) {
        // String.format with no arguments requires the template to contain no argument specifiers.
        // A %s would throw MissingFormatArgumentException, which is outside the try below and
        // reaches the caller.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_UPDATE_DEVICE_PERMISSIONS);

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "updateDevicePermission: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "updateDevicePermission error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();


        long userId = 0;

        // params must contain a numeric "userId". If it is missing, not numeric, or params is
        // null, the exception is printed, nothing is sent, and the listener is never called.
        try {
            userId = params.getLong("userId");
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.PUT, url, params, responseRequestListener, errorRequestListener, account, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void logoutUserDevice(OnResponseListener responseListener, long userId, String deviceToSignOutId, String account) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_LOGOUT_USERS_DEVICE, userId, deviceToSignOutId);

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "logoutUserDevice: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "logoutUserDevice error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();


        // DELETE with retries: if a timeout hits after the server acted, the same logout can be
        // sent again.
        AccountManagerRequest request =
                new AccountManagerRequest(Request.Method.DELETE, url, null, responseRequestListener, errorRequestListener, account, userId);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(request);
    }


    public void clearUserDevice(OnResponseListener responseListener, long userId, String deviceToClearId, String account) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_CLEAR_USERS_DEVICE, userId, deviceToClearId);

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "clearUserDevice: " + response);
            responseListener.onRequestSuccess(response);
        }).start();


        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "clearUserDevice error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();


        AccountManagerRequest request =
                new AccountManagerRequest(Request.Method.DELETE, url, null, responseRequestListener, errorRequestListener, account, userId);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        addToRequestQueue(request);
    }


    public void modifyDeviceName(OnResponseListener responseListener, String account, JSONObject params) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MODIFY_DEVICE_NAME;

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "modifyDeviceName: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "modifyDeviceName error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();

        long userId = 0;

        // Same rule as updateDevicePermission: without a numeric "userId" in params, nothing is
        // sent and no callback fires.
        try {
            userId = params.getLong("userId");
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.PUT, url, params, responseRequestListener, errorRequestListener, account, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loginAuth(OnResponseListener responseListener, String userName, String account, JSONObject params) {
        // userName fills the path template; the body is the caller's params unchanged.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_LOGIN_AUTH, userName);

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "logintAuth: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "logintAuth error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();

        long userId = 0;

        // A missing or non-numeric "userId" in params means no request and no callback.
        try {
            userId = params.getLong("userId");
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.POST, url, params, responseRequestListener, errorRequestListener, account, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void getDeviceId(OnResponseListener responseListener) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_DEVICE_ID;

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "getDeviceId: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "getDeviceId error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();

        try {
            // No account and no user are attached; this call is made before a device identity
            // exists.
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.GET, url, null, responseRequestListener, errorRequestListener,
                            null, null);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getLoginTicket(OnResponseListener responseListener, long deviceId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_LOGIN_TICKET;


        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "getLoginTicket: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            String statusCode = null;
            if (error.networkResponse != null) {
                statusCode = String.valueOf(error.networkResponse.statusCode);
            } else {
                statusCode = "null";
            }
            Log.d(TAG, "getLoginTicket error:" + error.toString() + ", statusCode:" + statusCode);
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();
        JSONObject params = new JSONObject();
        try {
            params.put("deviceId", deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Uses the account-type constructor with SUB_ACCOUNT instead of the account/user pair
            // the other calls pass.
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.POST, url, params, responseRequestListener, errorRequestListener, AccountManagerRequest.AccountType.SUB_ACCOUNT);
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Log.d(TAG, "getLoginTicket request:" + request.toString());
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void checkLogin(OnResponseListener responseListener, String userName, Long deviceId, String deviceName) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_CHECK_LOGIN, userName);


        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "checkLogin: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            Log.d(TAG, "checkLogin error: " + error.toString());
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();
        JSONObject params = new JSONObject();
        try {
            // A null deviceId removes the key under org.json put semantics, so the body then has
            // only "deviceName".
            params.put("deviceId", deviceId);
            params.put("deviceName", deviceName);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.POST, url, params, responseRequestListener, errorRequestListener, null, "checkLogin");
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshJwt(OnResponseListener responseListener, String account, String jwtString, String jwtId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_REFRESH_JWT;

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "refreshJwt: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            // Here switchLink runs before the listener is notified, and logging happens last.
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
            Log.d(TAG, "refreshJwt:" + error.toString());
        }).start();

        try {
            // Authentication comes from the bearer header built here, not from an account. jwtId
            // fills the user slot.
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.POST, url, null, responseRequestListener, errorRequestListener, null, jwtId) {
                        @Override
                        public Map<String, String> getHeaders() {
                            // The headers from super are kept and Authorization is added on top,
                            // replacing any Authorization super already set. A null jwtString is
                            // sent as "Bearer null".
                            Map<String, String> headers = super.getHeaders();
                            headers.put("Authorization", "Bearer " + jwtString);
                            return headers;
                        }
                    };
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void webLogout(OnResponseListener responseListener, String jwtString, String account) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_WEB_LOGOUT;

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {
            Log.d(TAG, "webLogout: " + response);
            responseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            // Order differs from the other methods: the listener is told first, so a retry issued
            // from inside onRequestFail is built before switchLink runs.
            responseListener.onRequestFail(error);
            Log.d(TAG, "webLogout:" + error.toString());
            ServerConstant.switchLink(url);
        }).start();

        try {
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.POST, url, null, responseRequestListener, errorRequestListener, null, account) {
                        @Override
                        public Map<String, String> getHeaders() {
                            // Same header rule as refreshJwt: super's headers plus a bearer
                            // Authorization taken from jwtString.
                            Map<String, String> headers = super.getHeaders();
                            headers.put("Authorization", "Bearer " + jwtString);
                            return headers;
                        }
                    };
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getIsClear(OnResponseListener responseListener, long userId, String deviceId) {
        // The long fills the first specifier and the device id string fills the second. No account
        // is attached.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_WEB_GET_IS_CLEAR, userId, deviceId);

        Response.Listener<JSONObject> responseRequestListener = response -> new Thread(() -> {

            Log.d(TAG, "getIsClear: " + response);
            responseListener.onRequestSuccess(response);
        }).start();


        Response.ErrorListener errorRequestListener = error -> new Thread(() -> {
            String statusCode = null;
            if (error.networkResponse != null) {
                statusCode = String.valueOf(error.networkResponse.statusCode);
            } else {
                statusCode = "null";
            }
            Log.d(TAG, "getIsClear error:" + error.toString() + ", statusCode:" + statusCode);
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request =
                    new AccountManagerRequest(Request.Method.GET, url, null, responseRequestListener, errorRequestListener,
                            null, userId);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Log.d(TAG, "getIsClear request:" + request.toString());
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Deprecated
    public void blockContact(OnResponseListener responseListener, String account, String token, JSONArray
            blockedUsers) {
        // blockedUsers is dereferenced here first, so a null array throws NullPointerException
        // before any request is built.
        Log.d(TAG, " contact " + blockedUsers.toString());
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_BLOCK_CONTACT;

        // These listeners are not moved to a new thread, so callbacks run on Volley's delivery
        // thread, unlike every other listener-based method here.
        Response.Listener<JSONObject> responseRequestListener = response -> {
            Log.d(TAG, "blockContact:" + response);
            responseListener.onRequestSuccess(response);
        };
        Response.ErrorListener errorRequestListener = error -> {
            String statusCode = null;
            if (error.networkResponse != null) {
                statusCode = String.valueOf(error.networkResponse.statusCode);
            } else {
                statusCode = "null";
            }
            Log.d(TAG, "blockContact error:" + error.toString() + ", statusCode:" + statusCode);
            ServerConstant.switchLink(url);
            responseListener.onRequestFail(error);
        };
        JSONObject params = new JSONObject();
        try {
            // The body repeats the account and token, under snake_case keys.
            params.put("user_name", account);
            params.put("token", token);
            params.put("contacts", blockedUsers);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AccountManagerRequest request =
                new AccountManagerRequest(Request.Method.PUT, url, params, responseRequestListener, errorRequestListener, token, account);
        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                3,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        Log.d(TAG, "blockContact request:" + request.toString());
        addToRequestQueue(request);
    }

}
