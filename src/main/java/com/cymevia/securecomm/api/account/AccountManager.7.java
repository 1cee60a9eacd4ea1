package com.cymevia.securecomm.api.account;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.data.VersionData;
import com.cymevia.securecomm.api.net.AccountManagerRequest;
import com.cymevia.securecomm.api.net.ApiConstant;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.VersionUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds account server requests and queues them through Volley. Every result and error goes back
 * through OnResponseListener.
 */
public class AccountManager {
    private static final String TAG;
    /**
     * The application context, so keeping it in a field does not hold on to an activity.
     */
    private Context mContext = SecureCommApplication.getInstance();

    private static String URL_CHECK_VERSION;
    private static String URL_UNBLOCK_CONTACT;
    private static String URL_UPDATE_PROFILE;
    private static String URL_PHONE_VALID;
    private static String URL_AUTO_REPLY;
    private static String URL_AUTO_REPLY_EDIT;

    private static String URL_GET_TAG;
    private static String URL_SET_TAG;
    private static String URL_DELETE_TAG;
    private static String URL_ADD_TAG_CONTACT;

    public interface OnResponseListener {
        void onRequestSuccess(Object result);

        /**
         * e can be null, because checkVersion passes null when it has no VersionData to deliver.
         */
        void onRequestFail(Exception e);
    }

    @Deprecated
    public void unblockContact(final OnResponseListener listener, String userName, String authToken, JSONArray contact) {
        // contact must not be null, because toString is called on it before anything else.
        Log.d(TAG, " contact " + contact.toString());
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_UNBLOCK_CONTACT;
        Response.Listener<JSONObject> response = object -> {
            Log.d(TAG, "unblockContact:" + object);
            listener.onRequestSuccess(object);
        };
        Response.ErrorListener error = error1 -> {
            Log.d(TAG, "unblockContact error:" + error1.toString());
            // Every error listener passes the failed URL to ServerConstant.switchLink before it
            // tells the caller. All methods keep this order.
            ServerConstant.switchLink(url);
            listener.onRequestFail(error1);
        };
        JSONObject params = new JSONObject();
        try {
            params.put("user_name", userName);
            params.put("token", authToken);
            params.put("contacts", contact);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, response, error,
                authToken, userName);
        // DefaultRetryPolicy adds timeout times multiplier after each failed attempt. With 5000
        // ms, 3 retries and multiplier 1, the attempts time out after 5, 10, 20 and 40 seconds.
        // That is up to 75 seconds before the error listener runs. Every request here except
        // checkVersion uses this policy.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        addToRequestQueue(request);
    }

    public void changeNickname(final OnResponseListener listener, Long Id, String token, String bio, String nickname) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_UPDATE_PROFILE, Id);
        Response.Listener<JSONObject> response = object -> {
            Log.d(TAG, "createChatroom_V2: " + object);
            listener.onRequestSuccess(object);
        };
        Response.ErrorListener error = error2 -> {
            Log.d(TAG, "createChatroom_V2 error: " + error2.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error2);
        };

        JSONObject params = new JSONObject();
        try {
            // Only non-null fields are sent, so the request carries just the fields being changed.
            // With both values null the body is empty.
            if (nickname != null) params.put("nickname", nickname);
            if (bio != null) params.put("bio", bio);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }


        AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, response, error,
                token, Id);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        addToRequestQueue(request);
    }

    public void changeWebsite(final OnResponseListener listener, Long Id, String token, String website) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_UPDATE_PROFILE, Id);
        Response.Listener<JSONObject> response = object -> {
            Log.d(TAG, "changeWebsite: " + object);
            listener.onRequestSuccess(object);
        };
        Response.ErrorListener error = error2 -> {
            Log.d(TAG, "changeWebsite error: " + error2.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error2);
        };

        JSONObject params = new JSONObject();
        try {
            if (website != null) params.put("website", website);
        } catch (Exception e ) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, response, error,
                token, Id);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        addToRequestQueue(request);
    }

    public void changeBubbleColor(final OnResponseListener listener, Long Id, String token, int bubbleColor) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_UPDATE_PROFILE, Id);
        Response.Listener<JSONObject> response = object -> {
            Log.d(TAG, "changeBubbleColor: " + object);
            listener.onRequestSuccess(object);
        };
        Response.ErrorListener error = error2 -> {
            Log.d(TAG, "changeBubbleColor error: " + error2.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error2);
        };

        JSONObject params = new JSONObject();
        try {
            // A negative value is left out, and the PUT then carries an empty body.
            if (bubbleColor >= 0) params.put("textBubbleColor", bubbleColor);
        } catch (Exception e ) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, response, error,
                token, Id);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        addToRequestQueue(request);
    }

    public void checkPhoneValid(final OnResponseListener listener, String phone) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_PHONE_VALID;

        Response.Listener<JSONObject> response = object -> {
            Log.d(TAG, "checkPhoneValid:" + object);
            listener.onRequestSuccess(object);
        };
        Response.ErrorListener error = error1 -> {
            Log.d(TAG, "checkPhoneValid:" + error1.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error1);
        };
        JSONObject params = new JSONObject();
        try {
            params.put("phone", phone);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Unlike the other calls, this is a plain JsonObjectRequest with no token or user ID. Its
        // headers, including Content-Type, are built here.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params, response, error){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("client_ver", "2.9.11");
                params.put("auth_ver", ApiConstant.AUTH_VERSION);
                params.put("os_ver", VersionUtil.getBuildRelease());
                params.put("device", "android");
                params.put("Content-Type", "application/json");
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
        addToRequestQueue(request);
    }

    public void checkVersion(final OnResponseListener listener) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CHECK_VERSION;
        Response.Listener<String> response = object -> {
            Log.d(TAG, "checkVersion:" + object);
            VersionData data = this.currentDeviceData(object);
            if (data != null) listener.onRequestSuccess(data);
            else listener.onRequestFail(null);
        };
        Response.ErrorListener error = error1 -> {
            Log.d(TAG, "checkVersion:" + error1.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error1);
        };
        String version = "";
        try {
            // Flags 0 are enough, since only versionName is read.
            PackageInfo pInfo = this.mContext.getPackageManager().getPackageInfo(this.mContext.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
        }
        // Without a readable version name no request is sent and the listener is never called.
        // Callers must not wait on a callback in that case.
        if (version.isEmpty()) return;
        // The anonymous request below can only capture an effectively final variable, and version
        // is reassigned above.
        final String clientVersion = version;
        // A StringRequest, so the raw body reaches currentDeviceData, which does its own parsing.
        // No retry policy is set here, so Volley's default applies.
        StringRequest checkVersionRequest = new StringRequest(Request.Method.GET, url, response, error) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("client_ver", clientVersion);
                params.put("auth_ver", ApiConstant.AUTH_VERSION);
                params.put("os_ver", VersionUtil.getBuildRelease());
                params.put("device", "android");
                return params;
            }
        };
        Log.d(TAG, "check version start");
        addToRequestQueue(checkVersionRequest);
    }

    /**
     * Always returns a VersionData, never null. The status stays 501 when the body is not JSON,
     * has no "android" entry, or lacks "auth_ver" or "client_ver". Fields parsed before the
     * failure are kept.
     */
    private VersionData currentDeviceData(String object) {
        VersionData data = new VersionData();
        data.setStatus(501);
        data.setMessage("");
        try {
            JSONObject json = this.getVersionObject(new JSONObject(object));
            String authVer = json.getString("auth_ver");
            data.setAuthVer(authVer);
            String clientVer = json.getString("client_ver");
            data.setClientVer(clientVer);
            // The auth version is checked first, so 503 wins over 504 when both server versions
            // are ahead. The literal "2.9.11" matches the client_ver header sent by
            // checkPhoneValid, so change both together.
            if (this.isServerVersionOvered(data.getAuthVer(), ApiConstant.AUTH_VERSION)) {
                data.setStatus(503);
            } else if (this.isServerVersionOvered(data.getClientVer(), "2.9.11")) {
                data.setStatus(504);
            }
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Returns the first element of "versions" whose "device" is "android". Returns null when the
     * array is missing, malformed or has no such entry. An element without "device" ends the
     * search, because the exception leaves the loop.
     */
    private JSONObject getVersionObject(JSONObject json) {
        JSONObject versionObject = null;
        try {
            JSONArray versionsArr = json.getJSONArray("versions");
            for (int i = 0; i < versionsArr.length(); i++) {
                JSONObject tmp = versionsArr.getJSONObject(i);
                String device = tmp.getString("device");
                if (device.equals("android")) {
                    versionObject = tmp;
                    break;
                }
            }
        } catch (Exception e) {

        }
        return versionObject;
    }

    /**
     * Returns true when serverVer is newer than currentVer. Versions are split on dots and
     * compared as numbers, so "2.9.12" beats "2.9.11" and "2.10.0" beats "2.9.11". When the
     * segment counts differ, the longer version counts as newer whatever its values are, so "3.0"
     * against "2.9.11" returns false. Equal versions return false.
     */
    private boolean isServerVersionOvered(String serverVer, String currentVer) {
        String currentArr[] = currentVer.split("\\.");
        int currentIntArr[] = new int[currentArr.length];
        // An unreadable local version counts as outdated. An unreadable server version, checked
        // below, counts as not newer.
        if (!this.parseVersionToInt(currentArr, currentIntArr)) {
            // version error -> update now
            return true;
        }
        String serverArr[] = serverVer.split("\\.");
        int serverArrInt[] = new int[serverArr.length];
        if (!this.parseVersionToInt(serverArr, serverArrInt)) {
            // server version wrong
            return false;
        }
        if (serverArrInt.length != currentIntArr.length) {
            // server version lenght > current version lenght; server new -> update
            return serverArrInt.length > currentIntArr.length;
        }
        for (int i = 0; i < serverArrInt.length; i++) {
            if (serverArrInt[i] != currentIntArr[i]) {
                return serverArrInt[i] > currentIntArr[i];
            }
        }
        return false;
    }

    /**
     * Fills output from input up to output.length, so both arrays must have the same length. Any
     * segment that Integer.parseInt rejects makes this return false with output only partly
     * filled. Examples are "11-beta", or the empty segment in "2..1".
     */
    private boolean parseVersionToInt(String input[], int output[]) {
        try {
            for (int i = 0; i < output.length; i++) {
                output[i] = Integer.parseInt(input[i]);
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public void getBotChatKey(final OnResponseListener listener, String token, String sessionId, long senderId, long senderUserId, String publicKey) {
        // The token and both IDs go into the URL path as they are, without encoding.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + "/user/" + token + "/" + senderId + "/get_chat_key/" + senderUserId;
        Log.d(TAG, "Pub key" + Base64.encodeToString(publicKey.getBytes(), Base64.NO_WRAP));
        Response.Listener<JSONObject> response = object -> {
            Log.d(TAG, "get bot chat key:" + object);
            listener.onRequestSuccess(object);
        };
        Response.ErrorListener error = error1 -> {
            Log.d(TAG, "get bot chat key error:" + error1.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error1);
        };

        Map<String, String> params = new HashMap<>();
        // NO_WRAP keeps the encoded key on one line. getBytes uses the platform default charset,
        // which is UTF-8 on Android.
        params.put("public_key", Base64.encodeToString(publicKey.getBytes(), Base64.NO_WRAP));
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, params, null, response, error,
                    sessionId, token);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Auto reply
     */
    public void getAutoReply(final OnResponseListener listener, long accountID, String token) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_AUTO_REPLY, accountID);
        // Both callbacks hand off to a new thread. For the auto reply and tag calls, the listener
        // therefore runs off Volley's delivery thread, which is the main thread by default, and
        // must post UI work back itself. The other methods call the listener directly on the
        // delivery thread.
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "getAutoReply: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = error1 -> new Thread(() -> {
            Log.d(TAG, "getAutoReply error: " + error1.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error1);
        }).start();
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAutoReply(final OnResponseListener listener, long accountID, String token, String title,
                             String message, boolean isEnable) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_AUTO_REPLY, accountID);
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "setAutoReply: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = error1 -> new Thread(() -> {
            Log.d(TAG, "setAutoReply error: " + error1.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error1);
        }).start();

        JSONObject params = new JSONObject();
        try {
            params.put("title", title);
            params.put("message", message);
            params.put("isEnable", isEnable);
        } catch (Exception e) {
        }

        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void putAutoReply(final OnResponseListener listener, long accountID, String token, String title, String message,
                             boolean isEnable, long autoReplyId) {
        // setAutoReply posts to the account path. This method and deleteAutoReply address one
        // entry by autoReplyId in the path.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_AUTO_REPLY_EDIT, accountID, autoReplyId);
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "putAutoReply: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = error1 -> new Thread(() -> {
            Log.d(TAG, "putAutoReply error: " + error1.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error1);
        }).start();

        JSONObject params = new JSONObject();
        try {
            params.put("title", title);
            params.put("message", message);
            params.put("isEnable", isEnable);
        } catch (Exception e) {
        }

        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteAutoReply(final OnResponseListener listener, long accountID, String token, long autoReplyId) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_AUTO_REPLY_EDIT, accountID, autoReplyId);
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "deleteAutoReply: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = error1 -> new Thread(() -> {
            Log.d(TAG, "deleteAutoReply error: " + error1.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error1);
        }).start();
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.DELETE, url, null, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getTag(final OnResponseListener listener, long accountID, String token) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_TAG, accountID);
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "getTag: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = error1 -> new Thread(() -> {
            Log.d(TAG, "getTag error: " + error1.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error1);
        }).start();
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTag(final OnResponseListener listener, long accountID, String token, String tagName,
                       ArrayList<Long> targetIDList, ArrayList<Integer> typeList) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SET_TAG;
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "setTag: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = error1 -> new Thread(() -> {
            String statusCode = "null";
            // networkResponse is null when no HTTP response arrived, such as on a timeout or a
            // lost connection. The status is then logged as "null".
            if (error1.networkResponse != null) statusCode = String.valueOf(error1.networkResponse.statusCode);
            Log.d(TAG, "setTag error:" + error1.toString() + ", statusCode:" + statusCode);
            ServerConstant.switchLink(url);
            listener.onRequestFail(error1);
        }).start();

        JSONArray targetListObject = new JSONArray();
        if (targetIDList != null && typeList != null) {
            // targetIDList and typeList are paired by index. If an ID has no matching type, get
            // throws inside the try and that target is skipped. Extra types are ignored. If either
            // list is null, "targets" is sent as an empty array.
            for (int i = 0; i < targetIDList.size(); i++) {
                try {
                    JSONObject target = new JSONObject();
                    target.put("userId", targetIDList.get(i));
                    target.put("type", typeList.get(i));
                    targetListObject.put(target);
                } catch (Exception e) {
                }
            }
        }

        JSONObject params = new JSONObject();
        try {
            params.put("userId", accountID);
            params.put("tagName", tagName);
            params.put("targets", targetListObject);
        } catch (Exception e) {
        }

        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            Log.d(TAG, "setTag request:" + request.toString());
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void putTag(final OnResponseListener listener, long accountID, String token, long tagID, String newTagName) {
        // Uses the same URL as setTag, but with PUT. The tag is identified by "tagId" in the body,
        // unlike deleteTag, which puts the tag ID in the path.
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SET_TAG;
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "putTag: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = error1 -> new Thread(() -> {
            Log.d(TAG, "putTag error: " + error1.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error1);
        }).start();

        JSONObject params = new JSONObject();
        try {
            params.put("userId", accountID);
            params.put("tagId", tagID);
            params.put("newTagName", newTagName);
        } catch (Exception e) {
        }

        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteTag(final OnResponseListener listener, long accountID, String token, long tagID) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_DELETE_TAG, accountID, tagID);
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "deleteTag: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = error1 -> new Thread(() -> {
            Log.d(TAG, "deleteTag error: " + error1.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error1);
        }).start();
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.DELETE, url, null, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addTagContact(final OnResponseListener listener, long accountID, String token, long tagID,
                              ArrayList<Long> targetIDList, ArrayList<Integer> typeList) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_ADD_TAG_CONTACT;
        Response.Listener<JSONObject> response = object -> new Thread(() -> {
            Log.d(TAG, "addTagContact: " + object);
            listener.onRequestSuccess(object);
        }).start();
        Response.ErrorListener error = error1 -> new Thread(() -> {
            Log.d(TAG, "addTagContact error: " + error1.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error1);
        }).start();

        JSONArray targetListObject = new JSONArray();
        if (targetIDList != null && typeList != null) {
            // Same index pairing and skipping rules as in setTag.
            for (int i = 0; i < targetIDList.size(); i++) {
                try {
                    JSONObject target = new JSONObject();
                    target.put("userId", targetIDList.get(i));
                    target.put("type", typeList.get(i));
                    targetListObject.put(target);
                } catch (Exception e) {
                }
            }
        }

        JSONObject params = new JSONObject();
        try {
            params.put("userId", accountID);
            params.put("tagId", tagID);
            params.put("targets", targetListObject);
        } catch (Exception e) {
        }

        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, response, error,
                    token, Long.valueOf(accountID));
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
