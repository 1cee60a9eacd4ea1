package com.cymevia.securecomm.api.account;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.cymevia.securecomm.api.account.data.UploadContactData;
import com.cymevia.securecomm.api.net.AccountManagerRequest;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;

import io.reactivex.rxjava3.core.Observable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

public class AccountManager {

    private static final String TAG;
    private static final String URL_PHONE_BINDING;
    private static final String URL_PHONE_VERIFY;
    private static final String URL_PHONE_BINDING_CANCEL;
    private static final String URL_GET_PHONE_BINDING;
    private static final String URL_UPLOAD_USER_CONTACT;
    private static final String URL_RECOMMEND_CONTACT;
    private static final String URL_CONTACT_NOT_RECOMMEND;
    private static final String URL_SET_CONTACT_BLOCK;
    private static String URL_GET_SINGLE_CHATROOM_DATA;
    private static String URL_GET_ALL_CHATROOM_DATA;
    private static String URL_POST_CHATROOM_MEMBER;
    private static String URL_GET_BLOCK_CHATROOM_LIST;
    private static String URL_GET_RECOMMEND_BUSINESS_BOT;
    private static String URL_GET_JWT_TOKEN;

    private Gson gson;

    public void syncRead(String mainUsername, long timeStamp, String userName, Response.Listener<JSONObject> onSuccess, Response.ErrorListener onFail) {
        // In anti-stress mode this returns at once, and neither onSuccess nor onFail is ever
        // called. Callers must not wait on a callback.
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        // For example, mainUsername "u1" and timeStamp 1700000000 give SERVER_ACCOUNT_SYSTEM +
        // "/message/sync_read/u1/server_time/1700000000".
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format("/message/sync_read/%s/server_time/%d", mainUsername, timeStamp);
        // The url is captured so that the exact address that failed is passed to switchLink. That
        // call comes before onFail. The listener runs only after retries are used up, so
        // switchLink is called once per request, not once per attempt.
        Response.ErrorListener createListener = error -> {
            ServerConstant.switchLink(url);
            onFail.onErrorResponse(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, onSuccess, createListener, userName, mainUsername);
            // Volley's DefaultRetryPolicy adds timeout × multiplier to the timeout after each
            // failed attempt, so a multiplier of 1.0 doubles it. Attempts wait 5 s, 10 s, 20 s and
            // then 40 s, which is up to four tries and about 75 s before the error listener runs.
            // Every request in this class uses this same policy.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Observable<JSONObject> getJwtToken(long userId, String userToken, String userName) {
        // Observable.create is cold: nothing is sent until someone subscribes, and each new
        // subscriber sends its own request. An exception thrown inside this block reaches the
        // subscriber as onError.
        return Observable.create(rxEmitter -> {
            // This endpoint uses getNewApiDomain instead of the SERVER_ACCOUNT_SYSTEM base that
            // the other calls in this class use.
            String url = ServerConstant.getNewApiDomain() + URL_GET_JWT_TOKEN;
            Response.Listener<JSONObject> listener = (response) -> {
                // the response carries the token, so it is not logged
                Log.d(TAG, "getJwtToken: success");
                // Exactly one value is emitted, and completion follows it.
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            // Unlike the other calls in this class, a failed token request does not call
            // switchLink.
            Response.ErrorListener errorListener = (error) -> {
                // networkResponse is null when no HTTP reply arrived, for example on a timeout or
                // a lost connection. In that case the text "null" is logged in place of a status
                // code.
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getJwtToken error:" + error.toString() + ", statusCode:" + statusCode);
                rxEmitter.onError(error);
            };
            JSONObject params = new JSONObject();
            try {
                params.put("userName", userName);
                params.put("token", userToken);
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, userToken, userId, 0);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "getJwtToken request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    /**
     * notRecommend is sent unchanged as "recommend_contact", and its range is not checked here.
     */
    public Observable<JSONObject> setNotRecommend(String userName, String userToken, int notRecommend) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_CONTACT_NOT_RECOMMEND;
            Response.Listener<JSONObject> listener = (response) -> {
                Log.d(TAG, "setNotRecommend: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener errorListener = (error) -> {
                Log.d(TAG, "setNotRecommend error: " + error.toString());
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            JSONObject params = new JSONObject();
            try {
                params.put("user_name", userName);
                params.put("token", userToken);
                params.put("recommend_contact", notRecommend);
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, userToken, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "setNotRecommend request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    /**
     * The user name and token travel both in the JSON body and as constructor arguments to
     * AccountManagerRequest.
     */
    public Observable<JSONObject> getRecommendContact(String userName, String userToken) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_RECOMMEND_CONTACT;
            Response.Listener<JSONObject> listener = (response) -> {
                Log.d(TAG, "getRecommendContact: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener errorListener = (error) -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getRecommendContact error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            JSONObject params = new JSONObject();
            try {
                params.put("user_name", userName);
                params.put("token", userToken);
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, userToken, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "getRecommendContact request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    @Deprecated
    public Observable<JSONObject> uploadUserContact(String userName, String password, UploadContactData uploadContactData) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_UPLOAD_USER_CONTACT;
            Response.Listener<JSONObject> listener = (response) -> {
                Log.d(TAG, "uploadUserContact: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener errorListener = (error) -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "uploadUserContact error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            // The body is the Gson form of uploadContactData read back as a JSONObject. This line
            // sits outside the try, so a parse failure is passed to the subscriber by
            // Observable.create as onError.
            JSONObject params = new JSONObject(gson.toJson(uploadContactData));
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, password, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "uploadUserContact request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> phoneCancelBinding(String userName, String userToken) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_PHONE_BINDING_CANCEL;
            Response.Listener<JSONObject> listener = (response) -> {
                Log.d(TAG, "phoneCancelBinding: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener errorListener = (error) -> {
                Log.d(TAG, "phoneCancelBinding error: " + error.toString());
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            JSONObject params = new JSONObject();
            try {
                params.put("user_name", userName);
                params.put("token", userToken);
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, userToken, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "phoneCancelBinding request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getBindingPhone(String userName, String userToken) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_GET_PHONE_BINDING;
            Response.Listener<JSONObject> listener = (response) -> {
                Log.d(TAG, "getBindingPhone: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener errorListener = (error) -> {
                Log.d(TAG, "getBindingPhone error: " + error.toString());
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            JSONObject params = new JSONObject();
            try {
                params.put("user_name", userName);
                params.put("token", userToken);
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, userToken, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "getBindingPhone request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> phoneBinding(String userName, String userToken, String phoneNumber) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_PHONE_BINDING;
            Response.Listener<JSONObject> listener = (response) -> {
                Log.d(TAG, "phoneBinding: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener errorListener = (error) -> {
                Log.d(TAG, "phoneBinding error: " + error.toString());
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            JSONObject params = new JSONObject();
            try {
                params.put("user_name", userName);
                params.put("token", userToken);
                params.put("phone", phoneNumber);
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, userToken, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "phoneBinding request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> phoneVerify(String userName, String userToken, String smsCode, String phoneNumber) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_PHONE_VERIFY;
            Response.Listener<JSONObject> listener = (response) -> {
                Log.d(TAG, "phoneVerify: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener errorListener = (error) -> {
                Log.d(TAG, "phoneVerify error: " + error.toString());
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            JSONObject params = new JSONObject();
            try {
                params.put("user_name", userName);
                params.put("token", userToken);
                params.put("code", smsCode);
                params.put("phone", phoneNumber);
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, params, listener, errorListener, userToken, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "phoneVerify request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    /**
     * The constructor gets userName and then userId here, an order unlike the userToken and
     * userName pair used by the POST calls.
     */
    public Observable<JSONObject> setContactBlock(long userId, String userName, JSONArray array) {
        return Observable.create(rxEmitter -> {
            // URL_SET_CONTACT_BLOCK is a format template filled in with userId.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_SET_CONTACT_BLOCK, userId);
            Response.Listener<JSONObject> listener = (response) -> {
                Log.d(TAG, "setContactBlock: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener errorListener = (error) -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "setContactBlock error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            JSONObject params = new JSONObject();
            try {
                params.put("targets", array);
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                // This is the only request here sent with PUT. Its body is {"targets": array},
                // with the array passed through as given.
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, url, params, listener, errorListener, userName, userId);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "setContactBlock request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    /**
     * Implementations of this interface are called on a newly started thread, not on the thread
     * Volley delivers on. They must move to the UI thread themselves before touching views.
     */
    public interface OnResponseListener {
        void onRequestSuccess(Object response);

        void onRequestFail(Exception exception);
    }

    public void getSingleChatroomData(OnResponseListener listener, String userName, String password, long gid) {
        // The request is built on a fresh thread, and each callback starts yet another thread, so
        // this method returns at once. If building or queueing the request throws, the exception
        // is only printed and the listener is never called.
        new Thread(() -> {
            // The template takes userName first and gid second.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_SINGLE_CHATROOM_DATA, userName, gid);
            Response.Listener<JSONObject> onSuccess = (response) -> new Thread(() -> {
                Log.d(TAG, "getSingleChatroomData: " + response);
                listener.onRequestSuccess(response);
            }).start();
            Response.ErrorListener onFail = (error) -> new Thread(() -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getSingleChatroomData error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                listener.onRequestFail(error);
            }).start();
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, onSuccess, onFail, password, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "getSingleChatroomData request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * This follows the same threading as getSingleChatroomData. The method returns at once, the
     * listener runs on a new thread, and a failure while building the request reaches no callback.
     */
    public void getAllChatroomData(OnResponseListener listener, String userName, String password) {
        new Thread(() -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_ALL_CHATROOM_DATA, userName);
            Response.Listener<JSONObject> onSuccess = (response) -> new Thread(() -> {
                Log.d(TAG, "getAllChatroomData: " + response);
                listener.onRequestSuccess(response);
            }).start();
            Response.ErrorListener onFail = (error) -> new Thread(() -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getAllChatroomData error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                listener.onRequestFail(error);
            }).start();
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, onSuccess, onFail, password, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "getAllChatroomData request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * This is a convenience overload. A single gid is wrapped in a list, so gid 42 gives a body of
     * {"userName": ..., "rooms": [42]}.
     */
    public Observable<JSONObject> getChatroomMember(String userName, String password, long gid) {
        ArrayList<Long> arrayList = new ArrayList<>();
        arrayList.add(gid);
        return getChatroomMember(userName, password, arrayList);
    }

    /**
     * The list becomes the "rooms" JSON array in list order. An empty list sends "rooms": [].
     */
    public Observable<JSONObject> getChatroomMember(String userName, String password, ArrayList<Long> arrayList) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_CHATROOM_MEMBER;
            Response.Listener<JSONObject> onSuccess = (response) -> {
                Log.d(TAG, "getChatroomMember: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener onFail = (error) -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getChatroomMember error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            JSONObject postBody = new JSONObject();
            try {
                postBody.put("userName", userName);
                postBody.put("rooms", new JSONArray(arrayList));
            } catch (Exception e) {
                rxEmitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, postBody, onSuccess, onFail, password, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "getChatroomMember request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getBlockChatroomList(String userName, String password) {
        return Observable.create(rxEmitter -> {
            // URL_GET_BLOCK_CHATROOM_LIST is a format template filled in with userName.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_BLOCK_CHATROOM_LIST, userName);
            Response.Listener<JSONObject> onSuccess = (response) -> {
                Log.d(TAG, "getBlockChatroomList: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener onFail = (error) -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getBlockChatroomList error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, null, onSuccess, onFail, password, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "getBlockChatroomList request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getRecommendBot(String userName, String password) {
        return Observable.create(rxEmitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_RECOMMEND_BUSINESS_BOT);
            Response.Listener<JSONObject> onSuccess = (response) -> {
                Log.d(TAG, "getRecommendBot: " + response);
                rxEmitter.onNext(response);
                rxEmitter.onComplete();
            };
            Response.ErrorListener onFail = (error) -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getRecommendBot error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                rxEmitter.onError(error);
            };
            Map<String, String> postBody = new HashMap<>();
            postBody.put("user_name", userName);
            try {
                // This request uses a different constructor overload. It takes the user_name map
                // and passes null as the JSON body.
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, url, postBody, null, onSuccess, onFail, password, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        1.0f));
                Log.d(TAG, "getRecommendBot: " + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                rxEmitter.onError(e);
            }
        });
    }
}
