/*
 * Builds and queues the Volley JSON requests for the messaging endpoints: sending and scheduling
 * messages, fetching current and earlier messages, polling for new ones, and reading or setting
 * read state. Each public method takes the same path: it returns at once while the anti-stress
 * preference is on, builds an absolute URL from ServerConstant.SERVER_ACCOUNT_SYSTEM plus a path
 * template, wraps the caller's error listener so the failed URL goes to ServerConstant.switchLink
 * first, attaches a fixed retry policy and hands the request to AccountManager's queue. Headers
 * are rebuilt each time Volley asks for them, from the token and user captured by the method. The
 * methods return nothing; results come back only through the caller's listeners.
 */
package com.cymevia.securecomm.api.message;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.net.ApiConstant;
import com.cymevia.securecomm.message.SendMessagePresenterImpl;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.VersionUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Apart from the singleton reference, each request method works only from its arguments and the
 * static constants, so no per-request state is kept on the shared object.
 */
@Deprecated
public class MessageApiManager {
    /**
     * Log output from setRead is tagged with SendMessagePresenterImpl's class name rather than
     * this class's own.
     */
    private static final String TAG = SendMessagePresenterImpl.class.getName();
    /**
     * Created on the first getInstance call and then shared by every later caller.
     */
    private static MessageApiManager instance = null;
    private int tryTime = 0;
    private SecureCommApplication secureCommApplication;
    /**
     * Header names and values used by every getHeaders override below; "device_model" is the only
     * header name written as a literal instead of a constant.
     */
    private static final String HEADER_KEY_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_VALUE_CHARSET_UTF_8 = "charset=UTF-8";
    private static final String HEADER_VALUE_APPLICATION_JSON = "application/json";
    private static final String HEADER_VALUE_BEARER = "Bearer ";
    private static final String HEADER_VALUE_APPLICATION_FORM = "application/x-www-form-urlencoded; charset=utf-8";
    private static final String HEADER_KEY_AUTHORIZATION = "Authorization";
    private static final String HEADER_KEY_DEVICE_TYPE = "device";
    private static final String HEADER_VALUE_ANDROID = "android";
    private static final String HEADER_KEY_OS_VERSION = "os_ver";
    private static final String HEADER_KEY_CLIENT_VERSION = "client_ver";
    private static final String HEADER_KEY_AUTH_VERSION = "auth_ver";
    private static final String HEADER_KEY_TOPIC="Topic";

    /**
     * Keys written into the JSON bodies of sendMessage, sendScheduleMessage and setRead.
     */
    private static final String BODY_KEY_KEY = "key";
    private static final String BODY_KEY_MESSAGES = "messages";
    private static final String BODY_KEY_USER_NAME = "user_name";
    private static final String BODY_KEY_KEY_ID = "key_id";
    private static final String BODY_KEY_KEY_VER = "key_ver";
    private static final String BODY_KEY_PAYLOAD = "payload";
    private static final String BODY_KEY_TASKTIME = "taskTime";
    private static final String BODY_KEY_TOPIC = "topic";
    private static final String BODY_KEY_TOPICS = "topics";
    private static final String BODY_KEY_TOKEN = "token";
    private static final String BODY_KEY_ADDRESSEE = "addressee";
    private static final String BODY_KEY_MSG_TYPE = "type";

    /**
     * Paths appended to ServerConstant.SERVER_ACCOUNT_SYSTEM; %s slots take user names, addressees
     * or ids and %d slots take a long. The send and set-read paths end in a slash because the user
     * name is concatenated onto them rather than formatted in.
     */
    private static final String URL_SEND_MESSAGE = "/message/send_message/";
    private static final String URL_DELETE_SCHEDULE_MESSAGE = "/message/v2/schedule/%d/task/%s";
    private static final String URL_SCHEDULE_MESSAGE="/message/v2/schedule/%d";
    private static final String URL_SET_CHAT_KEY = "/AccountSystem/seccom/user_service/set_chat_key";
    private static final String URL_GET_PREV_MESSAGE = "/message/get_prev_message/%s?server_time=%d";
    /**
     * count=50 is part of the template, so getMessage cannot request a different page size.
     */
    private static final String URL_GET_MESSAGE = "/message/get_message/%s/sequence_id/%s?count=50&server_time=%d";
    private static final String URL_HAVE_NEW_MESSAGE = "/message/have_new_message/%s/sequence_id/%s";
    private static final String URL_GET_CHAT_KEY = "/AccountSystem/seccom/user_service/get_chat_key";
    private static final String URL_GET_LAST_SEQ_ID = "/message/get_last_seq_id/%s";
    private static final String URL_SET_LAST_SEQ_ID = "/message/set_last_seq_id/%s/sequence_id/%s";
    private static final String URL_SET_READ = "/message/set_read/";
    private static final String URL_GET_PERSONAL_READ = "/message/get_personal_read/%s/reader/%s";
    private static final String URL_GET_CHATROOM_READ = "/message/get_chatroom_read/%s";
    private static final String URL_SYNC_READ = "/message/sync_read/%s/server_time/%d";

    /**
     * Private so that getInstance is the only way to obtain the object.
     */
    private MessageApiManager(){
        secureCommApplication = SecureCommApplication.getInstance();
    }

    /**
     * Returns the shared instance, creating it on the first call. VolleyLog.DEBUG is cleared on
     * every call, so Volley debug logging that was switched on elsewhere is turned off again
     * whenever this is called.
     */
    public static MessageApiManager getInstance(){
        VolleyLog.DEBUG = false;
        if(instance == null){
            instance = new MessageApiManager();
        }
        return instance;
    }

    /**
     * Posts a batch of messages for userName. The list goes under the "messages" key exactly as
     * passed, so the caller defines the element format.
     */
    public void sendMessage(String userName, String token, JSONArray jsonMessageInfoList,
                            final Response.Listener<JSONObject> successListener,
                            final Response.ErrorListener errorListener) {
        // Returning here means neither listener is ever called, so a caller waiting on a callback
        // gets none while this preference is set.
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        JSONObject jsonBody = new JSONObject();
        // org.json's put throws only for a null key or a non-finite number, so with a constant key
        // this catch is not expected to run; if it did, the request would still be queued with
        // whatever body had been built.
        try {
            jsonBody.put(MessageApiManager.BODY_KEY_MESSAGES, jsonMessageInfoList);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The user name is appended as-is, e.g. "alice" gives SERVER_ACCOUNT_SYSTEM +
        // "/message/send_message/alice".
        final String urlSend = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                MessageApiManager.URL_SEND_MESSAGE + userName;

        // Volley gets this wrapper instead of the caller's listener: it passes the failed URL to
        // ServerConstant.switchLink first and then forwards the same error unchanged.
        final Response.ErrorListener errorListenerManager = error -> {
            // message api link switch
            ServerConstant.switchLink(urlSend);
            // Volley calls the error listener only once per request, after retries run out or for
            // an error it does not retry, so switchLink sees one call per failed request rather
            // than one per attempt.
            errorListener.onErrorResponse(error);

        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                urlSend,
                jsonBody,
                successListener,
                errorListenerManager){
            // Volley asks for headers when it opens each connection, so a new map is built every
            // time from the token and userName captured from this method's arguments.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Produces "Bearer " followed by the token, e.g. token "t1" gives "Bearer t1".
                String headerAuthorizationInfo =
                        MessageApiManager.HEADER_VALUE_BEARER + token;
                params.put(MessageApiManager.HEADER_KEY_AUTHORIZATION, headerAuthorizationInfo);
                params.put(MessageApiManager.HEADER_KEY_CONTENT_TYPE,
                        MessageApiManager.HEADER_VALUE_APPLICATION_JSON);
                // A user name that Tools.isSubAccount accepts is reported with device "adphone";
                // every other user sends "android".
                if (Tools.isSubAccount(userName)) {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            "adphone");
                }else {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            MessageApiManager.HEADER_VALUE_ANDROID);
                }
                // device_model is always "android", even when the device header above is
                // "adphone".
                params.put("device_model",MessageApiManager.HEADER_VALUE_ANDROID);
                // os_ver comes from VersionUtil.getBuildRelease() and auth_ver from
                // ApiConstant.AUTH_VERSION, while client_ver is a literal repeated in each request
                // method and must be edited in all of them together.
                params.put(MessageApiManager.HEADER_KEY_OS_VERSION,
                        VersionUtil.getBuildRelease());
                params.put(MessageApiManager.HEADER_KEY_AUTH_VERSION,
                        ApiConstant.AUTH_VERSION);
                params.put(MessageApiManager.HEADER_KEY_CLIENT_VERSION,
                        "2.9.11");
                return params;
            }
        };
        // A 5000 ms initial timeout, up to 3 retries and a backoff multiplier of 1: Volley adds
        // timeout × multiplier after each retry, so the attempts time out at 5000, 10000, 20000
        // and 40000 ms, four tries in total before the error listener runs.
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(5000,3,1));
        // The method returns as soon as the request is queued; the response arrives later through
        // the listeners.
        AccountManager.getInstance().addToRequestQueue(jsonObjectRequest);

    }

    /**
     * Deletes one scheduled task of a user with an HTTP DELETE and no body; the user is identified
     * here by numeric id instead of by name.
     */
    public void deleteScheduleMessage(long userId, String token, String taskId, final Response.Listener<JSONObject> successListener,
                                      final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        // %d renders userId with ASCII digits, whatever Locale.getDefault() is.
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format(Locale.ROOT, URL_DELETE_SCHEDULE_MESSAGE, userId, taskId);
        // The failed URL given to switchLink is the formatted one, e.g. userId 7 and taskId "abc"
        // give SERVER_ACCOUNT_SYSTEM + "/message/v2/schedule/7/task/abc".
        final Response.ErrorListener errorListenerManager = error -> {
            // message api link switch
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);

        };

        // With a null body Volley sends no JSON payload for this DELETE.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.DELETE,
                url,
                null,
                successListener,
                errorListenerManager) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String headerAuthorizationInfo =
                        MessageApiManager.HEADER_VALUE_BEARER + token;
                params.put(MessageApiManager.HEADER_KEY_AUTHORIZATION, headerAuthorizationInfo);
                params.put(MessageApiManager.HEADER_KEY_CONTENT_TYPE,
                        MessageApiManager.HEADER_VALUE_APPLICATION_JSON);
                // userId is a long here, so the device header is chosen by the numeric form of
                // isSubAccount instead of the name form used by the name-based methods.
                if (Tools.isSubAccount(userId)) {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            "adphone");
                }else {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            MessageApiManager.HEADER_VALUE_ANDROID);
                }
                params.put("device_model",MessageApiManager.HEADER_VALUE_ANDROID);

                params.put(MessageApiManager.HEADER_KEY_OS_VERSION,
                        VersionUtil.getBuildRelease());
                params.put(MessageApiManager.HEADER_KEY_AUTH_VERSION,
                        ApiConstant.AUTH_VERSION);
                params.put(MessageApiManager.HEADER_KEY_CLIENT_VERSION,
                        "2.9.11");
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(5000,3,1));
        AccountManager.getInstance().addToRequestQueue(jsonObjectRequest);


    }

    /**
     * Posts one message to be delivered at tasktime under the user's schedule path. The body
     * carries topic, payload, taskTime and type, and tasktime is sent as the long passed in, with
     * no unit conversion in this method.
     */
    public void sendScheduleMessage(long userId, String token, String topic, String payload, long tasktime,
                                    int type, Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        JSONObject jsonBody = new JSONObject();
        // For a null topic or payload, org.json's put removes the key instead of throwing, so that
        // field is simply absent from the body that is sent.
        try {
            jsonBody.put(MessageApiManager.BODY_KEY_TOPIC, topic);
            jsonBody.put(MessageApiManager.BODY_KEY_PAYLOAD, payload);
            jsonBody.put(MessageApiManager.BODY_KEY_TASKTIME, tasktime);
            jsonBody.put(MessageApiManager.BODY_KEY_MSG_TYPE, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Locale.ROOT keeps the %d user id in ASCII digits, e.g. userId 7 gives
        // SERVER_ACCOUNT_SYSTEM + "/message/v2/schedule/7".
        final String urlSend = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format(Locale.ROOT, MessageApiManager.URL_SCHEDULE_MESSAGE, userId);

        final Response.ErrorListener errorListenerManager = error -> {
            // message api link switch
            ServerConstant.switchLink(urlSend);
            errorListener.onErrorResponse(error);

        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                urlSend,
                jsonBody,
                successListener,
                errorListenerManager){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String headerAuthorizationInfo =
                        MessageApiManager.HEADER_VALUE_BEARER + token;
                params.put(MessageApiManager.HEADER_KEY_AUTHORIZATION, headerAuthorizationInfo);
                params.put(MessageApiManager.HEADER_KEY_CONTENT_TYPE,
                        MessageApiManager.HEADER_VALUE_APPLICATION_JSON);
                if (Tools.isSubAccount(userId)) {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            "adphone");
                }else {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            MessageApiManager.HEADER_VALUE_ANDROID);
                }
                params.put("device_model",MessageApiManager.HEADER_VALUE_ANDROID);

                params.put(MessageApiManager.HEADER_KEY_OS_VERSION,
                        VersionUtil.getBuildRelease());
                params.put(MessageApiManager.HEADER_KEY_AUTH_VERSION,
                        ApiConstant.AUTH_VERSION);
                params.put(MessageApiManager.HEADER_KEY_CLIENT_VERSION,
                        "2.9.11");
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(5000,3,1));
        AccountManager.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    /**
     * Fetches earlier messages for userName at serverTimeMillis. The topic is not part of the URL,
     * so two topics requested with the same time produce identical URLs and differ only in the
     * Topic header.
     */
    public void getPrevMessage(String userName, String token, String topic, long serverTimeMillis,
                               final Response.Listener<JSONObject> successListener,
                               final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        // Formatted with the default locale, e.g. user "bob" and time 1700 give
        // SERVER_ACCOUNT_SYSTEM + "/message/get_prev_message/bob?server_time=1700" under a locale
        // with ASCII digits.
        final String urlSend = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format(MessageApiManager.URL_GET_PREV_MESSAGE, userName, serverTimeMillis);

        final Response.ErrorListener errorListenerManager = error -> {
            // message api link switch
            ServerConstant.switchLink(urlSend);
            errorListener.onErrorResponse(error);

        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                urlSend,
                null,
                successListener,
                errorListenerManager){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String headerAuthorizationInfo =
                        MessageApiManager.HEADER_VALUE_BEARER + token;
                params.put(MessageApiManager.HEADER_KEY_AUTHORIZATION, headerAuthorizationInfo);
                params.put(MessageApiManager.HEADER_KEY_CONTENT_TYPE,
                        MessageApiManager.HEADER_VALUE_APPLICATION_JSON);
                // The topic argument is sent only here, as the Topic header.
                params.put(MessageApiManager.HEADER_KEY_TOPIC,
                        topic);

                if (Tools.isSubAccount(userName)) {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            "adphone");
                }else {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            MessageApiManager.HEADER_VALUE_ANDROID);
                }
                params.put("device_model",MessageApiManager.HEADER_VALUE_ANDROID);

                params.put(MessageApiManager.HEADER_KEY_OS_VERSION,
                        VersionUtil.getBuildRelease());
                params.put(MessageApiManager.HEADER_KEY_AUTH_VERSION,
                        ApiConstant.AUTH_VERSION);
                params.put(MessageApiManager.HEADER_KEY_CLIENT_VERSION,
                        "2.9.11");
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(5000,3,1));
        AccountManager.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Fetches up to 50 messages of userName from sequenceId, with serverTimeMillis as a query
     * value and the topic in a header. The argument order differs from getPrevMessage: sequenceId
     * comes before token.
     */
    public void getMessage(String userName, long sequenceId, String token, String topic,
                           long serverTimeMillis, final Response.Listener<JSONObject> successListener,
                           final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        // sequenceId fills a %s slot, so it is printed through Long.toString; e.g. "alice", 42 and
        // 1000 give SERVER_ACCOUNT_SYSTEM +
        // "/message/get_message/alice/sequence_id/42?count=50&server_time=1000".
        final String urlSend = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format(MessageApiManager.URL_GET_MESSAGE, userName, sequenceId, serverTimeMillis);

        final Response.ErrorListener errorListenerManager = error -> {
            // message api link switch
            ServerConstant.switchLink(urlSend);
            errorListener.onErrorResponse(error);

        };
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                urlSend,
                null ,
                successListener,
                errorListenerManager){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String headerAuthorizationInfo =
                        MessageApiManager.HEADER_VALUE_BEARER + token;
                params.put(MessageApiManager.HEADER_KEY_AUTHORIZATION, headerAuthorizationInfo);
                params.put(MessageApiManager.HEADER_KEY_CONTENT_TYPE,
                        MessageApiManager.HEADER_VALUE_APPLICATION_JSON);
                params.put(MessageApiManager.HEADER_KEY_TOPIC,
                        topic);
                if (Tools.isSubAccount(userName)) {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            "adphone");
                }else {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            MessageApiManager.HEADER_VALUE_ANDROID);
                }
                params.put("device_model",MessageApiManager.HEADER_VALUE_ANDROID);
                params.put(MessageApiManager.HEADER_KEY_OS_VERSION,
                        VersionUtil.getBuildRelease());
                params.put(MessageApiManager.HEADER_KEY_AUTH_VERSION,
                        ApiConstant.AUTH_VERSION);
                params.put(MessageApiManager.HEADER_KEY_CLIENT_VERSION,
                        "2.9.11");
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(5000,3,1));
        AccountManager.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Asks the server about messages for userName relative to sequenceId. Unlike the other fetches
     * that take a topic, this one sends no Topic header and names only the user.
     */
    public void haveNewMessage(String userName, long sequenceId, String token,
                               final Response.Listener<JSONObject> successListener,
                               final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        // E.g. "alice" and 42 give SERVER_ACCOUNT_SYSTEM +
        // "/message/have_new_message/alice/sequence_id/42".
        final String urlSend = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format(MessageApiManager.URL_HAVE_NEW_MESSAGE, userName, sequenceId);

        final Response.ErrorListener errorListenerManager = error -> {
            // message api link switch
            ServerConstant.switchLink(urlSend);
            errorListener.onErrorResponse(error);

        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                urlSend,
                null,
                successListener,
                errorListenerManager){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String headerAuthorizationInfo =
                        MessageApiManager.HEADER_VALUE_BEARER + token;
                params.put(MessageApiManager.HEADER_KEY_AUTHORIZATION, headerAuthorizationInfo);
                params.put(MessageApiManager.HEADER_KEY_CONTENT_TYPE,
                        MessageApiManager.HEADER_VALUE_APPLICATION_JSON);
                if (Tools.isSubAccount(userName)) {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            "adphone");
                }else {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            MessageApiManager.HEADER_VALUE_ANDROID);
                }
                params.put("device_model",MessageApiManager.HEADER_VALUE_ANDROID);

                params.put(MessageApiManager.HEADER_KEY_OS_VERSION,
                        VersionUtil.getBuildRelease());
                params.put(MessageApiManager.HEADER_KEY_AUTH_VERSION,
                        ApiConstant.AUTH_VERSION);
                params.put(MessageApiManager.HEADER_KEY_CLIENT_VERSION,
                        "2.9.11");
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(5000,3,1));
        AccountManager.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Marks the given topics as read.
     *
     * @param disableAdd value sent as the "disable" field of the request body
     */
    public void setRead(String userName, String token, JSONArray jsonTopicInfoList,
                        Response.Listener<JSONObject> successListener, Response.ErrorListener errorListener, int disableAdd ) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        // The body is {"topics": jsonTopicInfoList, "disable": disableAdd}; disableAdd is written
        // as given, with no range check.
        JSONObject jsonBody = new JSONObject();
        try {
            jsonBody.put(MessageApiManager.BODY_KEY_TOPICS, jsonTopicInfoList);
            jsonBody.put("disable", disableAdd);
        }catch (Exception e){
            // Unlike the other body builders, a failure here is also written to the log under TAG
            // before the stack trace is printed.
            Log.d(TAG,"setRead body json error:"+e);
            e.printStackTrace();
        }

        // The user name follows URL_SET_READ's trailing slash, e.g. "alice" gives
        // SERVER_ACCOUNT_SYSTEM + "/message/set_read/alice".
        final String urlSend = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + MessageApiManager.URL_SET_READ + userName;

        final Response.ErrorListener errorListenerManager = error -> {
            // message api link switch
            ServerConstant.switchLink(urlSend);
            errorListener.onErrorResponse(error);

        };

        // A PUT carrying the JSON body; only three methods here send a body: this one, sendMessage
        // and sendScheduleMessage.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.PUT,
                urlSend,
                jsonBody,
                successListener,
                errorListenerManager){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String headerAuthorizationInfo =
                        MessageApiManager.HEADER_VALUE_BEARER + token;
                params.put(MessageApiManager.HEADER_KEY_AUTHORIZATION, headerAuthorizationInfo);
                params.put(MessageApiManager.HEADER_KEY_CONTENT_TYPE,
                        MessageApiManager.HEADER_VALUE_APPLICATION_JSON);
                if (Tools.isSubAccount(userName)) {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            "adphone");
                }else {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            MessageApiManager.HEADER_VALUE_ANDROID);
                }
                params.put("device_model",MessageApiManager.HEADER_VALUE_ANDROID);

                params.put(MessageApiManager.HEADER_KEY_OS_VERSION,
                        VersionUtil.getBuildRelease());
                params.put(MessageApiManager.HEADER_KEY_AUTH_VERSION,
                        ApiConstant.AUTH_VERSION);
                params.put(MessageApiManager.HEADER_KEY_CLIENT_VERSION,
                        "2.9.11");
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(5000,3,1));
        AccountManager.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Fetches read state between userName and addressee; both go into the URL, and the topic goes
     * into the header.
     */
    public void getPersonalRead(String userName, String token, String addressee, String topic,
                                final Response.Listener<JSONObject> successListener,
                                final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        // E.g. "alice" and "bob" give SERVER_ACCOUNT_SYSTEM +
        // "/message/get_personal_read/alice/reader/bob".
        final String urlSend = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format(MessageApiManager.URL_GET_PERSONAL_READ, userName, addressee);

        final Response.ErrorListener errorListenerManager = error -> {
            // message api link switch
            ServerConstant.switchLink(urlSend);
            errorListener.onErrorResponse(error);

        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                urlSend,
                null,
                successListener,
                errorListenerManager){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String headerAuthorizationInfo =
                        MessageApiManager.HEADER_VALUE_BEARER + token;
                params.put(MessageApiManager.HEADER_KEY_AUTHORIZATION, headerAuthorizationInfo);
                params.put(MessageApiManager.HEADER_KEY_CONTENT_TYPE,
                        MessageApiManager.HEADER_VALUE_APPLICATION_JSON);
                params.put(MessageApiManager.HEADER_KEY_TOPIC,
                        topic);
                if (Tools.isSubAccount(userName)) {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            "adphone");
                }else {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            MessageApiManager.HEADER_VALUE_ANDROID);
                }
                params.put("device_model",MessageApiManager.HEADER_VALUE_ANDROID);

                params.put(MessageApiManager.HEADER_KEY_OS_VERSION,
                        VersionUtil.getBuildRelease());
                params.put(MessageApiManager.HEADER_KEY_AUTH_VERSION,
                        ApiConstant.AUTH_VERSION);
                params.put(MessageApiManager.HEADER_KEY_CLIENT_VERSION,
                        "2.9.11");
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(5000,3,1));
        AccountManager.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Fetches read state for userName and a topic. The URL names only the user, so the Topic
     * header is the only part of the request that varies by topic.
     */
    public void getChatroomRead(String userName, String token, String topic,
                                final Response.Listener<JSONObject> successListener,
                                final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        // E.g. "alice" gives SERVER_ACCOUNT_SYSTEM + "/message/get_chatroom_read/alice" for every
        // topic.
        final String urlSend = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format(MessageApiManager.URL_GET_CHATROOM_READ, userName);

        final Response.ErrorListener errorListenerManager = error -> {
            // message api link switch
            ServerConstant.switchLink(urlSend);
            errorListener.onErrorResponse(error);

        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                urlSend,
                null,
                successListener,
                errorListenerManager){
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                String headerAuthorizationInfo =
                        MessageApiManager.HEADER_VALUE_BEARER + token;
                params.put(MessageApiManager.HEADER_KEY_AUTHORIZATION, headerAuthorizationInfo);
                params.put(MessageApiManager.HEADER_KEY_CONTENT_TYPE,
                        MessageApiManager.HEADER_VALUE_APPLICATION_JSON);
                params.put(MessageApiManager.HEADER_KEY_TOPIC,
                        topic);
                if (Tools.isSubAccount(userName)) {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            "adphone");
                }else {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            MessageApiManager.HEADER_VALUE_ANDROID);
                }
                params.put("device_model",MessageApiManager.HEADER_VALUE_ANDROID);

                params.put(MessageApiManager.HEADER_KEY_OS_VERSION,
                        VersionUtil.getBuildRelease());
                params.put(MessageApiManager.HEADER_KEY_AUTH_VERSION,
                        ApiConstant.AUTH_VERSION);
                params.put(MessageApiManager.HEADER_KEY_CLIENT_VERSION,
                        "2.9.11");
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(5000,3,1));
        AccountManager.getInstance().addToRequestQueue(jsonObjectRequest);
    }

    /**
     * Sends a GET for userName with timeMillis placed in the path as server_time, and no Topic
     * header.
     */
    public void syncRead(String userName, long timeMillis, String token,
                         final Response.Listener<JSONObject> successListener,
                         final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        // Formatted with the default locale, e.g. "alice" and 5000 give SERVER_ACCOUNT_SYSTEM +
        // "/message/sync_read/alice/server_time/5000".
        final String urlSend = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format(MessageApiManager.URL_SYNC_READ, userName, timeMillis);

        final Response.ErrorListener errorListenerManager = error -> {
            // message api link switch
            ServerConstant.switchLink(urlSend);
            errorListener.onErrorResponse(error);

        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                urlSend,
                null,
                successListener,
                errorListenerManager){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String headerAuthorizationInfo =
                        MessageApiManager.HEADER_VALUE_BEARER + token;
                params.put(MessageApiManager.HEADER_KEY_AUTHORIZATION, headerAuthorizationInfo);
                params.put(MessageApiManager.HEADER_KEY_CONTENT_TYPE,
                        MessageApiManager.HEADER_VALUE_APPLICATION_JSON);
                if (Tools.isSubAccount(userName)) {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            "adphone");
                }else {
                    params.put(MessageApiManager.HEADER_KEY_DEVICE_TYPE,
                            MessageApiManager.HEADER_VALUE_ANDROID);
                }
                params.put("device_model",MessageApiManager.HEADER_VALUE_ANDROID);
                params.put(MessageApiManager.HEADER_KEY_OS_VERSION,
                        VersionUtil.getBuildRelease());
                params.put(MessageApiManager.HEADER_KEY_AUTH_VERSION,
                        ApiConstant.AUTH_VERSION);
                params.put(MessageApiManager.HEADER_KEY_CLIENT_VERSION,
                        "2.9.11");
                return params;
            }
        };
        jsonObjectRequest.setRetryPolicy(
                new DefaultRetryPolicy(5000,3,1));
        // Like the other methods, this returns right after queuing, and a failure reaches
        // errorListener only after switchLink has been given the sync_read URL.
        AccountManager.getInstance().addToRequestQueue(jsonObjectRequest);

    }


}
