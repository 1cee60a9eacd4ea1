package com.cymevia.securecomm.api.account;
import android.content.pm.PackageManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.net.AccountManagerRequest;
import com.cymevia.securecomm.api.net.ApiConstant;
import com.cymevia.securecomm.api.net.ApiTrustManager;
import com.cymevia.securecomm.db.data.SpentTimeBean;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.VersionUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.core.Observable;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps account-server calls as Observables around Volley requests. Each call builds its link from
 * ServerConstant.SERVER_ACCOUNT_SYSTEM plus a path template. On error it calls
 * ServerConstant.switchLink with that link before passing the error on.
 */
public class AccountManager {

    private static final String TAG;
    private static String URL_KANBAN_POST_CARD_TAG;
    private static String URL_KANBAN_PUT_CARD_TAG;
    private static String URL_KANBAN_POST_BOARD_SORT;
    private static String URL_GET_FIND_PEOPLE_NEARBY;
    private static String URL_GET_PEOPLE_NEARBY_SETTING;
    private static String URL_PUT_SWITCH_SEARCH_BY_NEARBY;
    private static String URL_PUT_EDIT_CONTACT_PERSON_SETTING;
    private static String URL_DELETE_ACCOUNT;

    /* 聊天室 */

    public static String URL_GET_CHATROOM_SPEAKER;


    /**
     * Sends tag ids for a card on a kanban board as POST. The user id fills the only argument of
     * the path template.
     */
    public Observable<JSONObject> kanbanPostCardTag(long userId, String authToken, long kanbanId, long cardId,
                                                    ArrayList<Long> tags) {
        return Observable.create(emitter -> {
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_CARD_TAG, userId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "kanbanPostCardTag response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                // Volley leaves networkResponse null when no reply arrived, as with a timeout or
                // no connection, so the log shows "null" in place of a status.
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostCardTag error:" + error.toString() + ", statusCode:" + code);
                // switchLink runs before onError, so anything the subscriber does in response to
                // the error happens after the switch.
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            // A null tags list still sends tagIds, as an empty array, not an absent field.
            JSONArray jsonArray = new JSONArray();
            if (tags != null) {
                for (int i = 0; i < tags.size(); i++) {
                    try {
                        jsonArray.put(tags.get(i));
                    } catch (Exception e) {
                    }
                }
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("kanbanId", kanbanId);
                jsonObject.put("cardId", cardId);
                jsonObject.put("tagIds", jsonArray);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, link, jsonObject,
                        responseListener, errorListener, authToken, Long.valueOf(userId));
                // Volley adds the backoff multiplier times the current timeout after each failed
                // try, so a multiplier of 1 doubles it: tries wait 5000, 10000, 20000 and 40000
                // ms. That is up to 4 attempts and about 75 s before errorListener fires. Every
                // request in this class uses the same policy.
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                Log.d(TAG, "kanbanPostCardTag request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Builds the same kanbanId, cardId and tagIds body as kanbanPostCardTag, but sends it as PUT
     * to the card-tag PUT template.
     */
    public Observable<JSONObject> kanbanDeleteCardTag(long userId, String authToken, long kanbanId, long cardId,
                                                      ArrayList<Long> tags) {
        return Observable.create(emitter -> {
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_CARD_TAG, userId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "kanbanDeleteCardTag response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanDeleteCardTag error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            JSONArray jsonArray = new JSONArray();
            if (tags != null) {
                for (int i = 0; i < tags.size(); i++) {
                    try {
                        jsonArray.put(tags.get(i));
                    } catch (Exception e) {
                    }
                }
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("kanbanId", kanbanId);
                jsonObject.put("cardId", cardId);
                jsonObject.put("tagIds", jsonArray);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, link, jsonObject,
                        responseListener, errorListener, authToken, Long.valueOf(userId));
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                Log.d(TAG, "kanbanDeleteCardTag request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Format arguments go in the order userName, latitude, longitude and must match the template.
     * String.format uses the default locale, so any %f in the template is rendered with that
     * locale's decimal separator.
     */
    public Observable<JSONObject> findPeopleNearby(String userName, String token, double latitude, double longitude) {
        return Observable.create(emitter -> {
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format(URL_GET_FIND_PEOPLE_NEARBY, userName, latitude, longitude);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "findPeopleNearby: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "findPeopleNearby error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, link, null,
                        responseListener, errorListener, token, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getPeopleNearbySetting(String userName, String token) {
        return Observable.create(emitter -> {

            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_PEOPLE_NEARBY_SETTING, userName);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getPeopleNearbySetting: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getPeopleNearbySetting error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, link, null,
                        responseListener, errorListener, token, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * disable is sent unchanged in the body with userName; the user name also fills the path
     * template.
     */
    public Observable<JSONObject> switchSearchedByNearby(String userName, String token, int disable) {
        return Observable.create(emitter -> {

            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_PUT_SWITCH_SEARCH_BY_NEARBY, userName);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "switchSearchedByNearby: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "switchSearchedByNearby error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("userName", userName);
                jsonObject.put("disable", disable);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, link, jsonObject,
                        responseListener, errorListener, token, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<SpentTimeBean> apiSpeedTest(String url, String mainAccount) {
        // Times one GET to url with 5000 ms connect and read timeouts. It emits a SpentTimeBean
        // with the elapsed milliseconds, or the one-year value on failure.
        return Observable.create(emitter -> {
            HttpsURLConnection httpsURLConnection = null;
            try {
                httpsURLConnection = getURLConnection(url, mainAccount);
                httpsURLConnection.setConnectTimeout(5000);
                httpsURLConnection.setReadTimeout(5000);
                httpsURLConnection.setRequestMethod("GET");
                // The clock starts before connect and stops after getResponseCode, so the time
                // covers the TCP and TLS handshake plus the wait for the status line. It does not
                // cover the body.
                long startTime = System.currentTimeMillis();
                httpsURLConnection.connect();
                long spentTime = 0;
                // Only exactly 200 counts as success; any other status, including other 2xx codes,
                // gets the failure value of 365 × 86,400,000 = 31,536,000,000 ms.
                if (httpsURLConnection.getResponseCode() == 200) {
                    spentTime = System.currentTimeMillis() - startTime;
                } else {
                    // One year in milliseconds marks a failed test
                    spentTime = 31536000000L;
                }
                emitter.onNext(new SpentTimeBean(Long.valueOf(spentTime), url));
                emitter.onComplete();
            } catch (Exception e) {
                // Any exception, such as a timeout, a refused connection or no connection from
                // getURLConnection, takes the same one-year value as a non-200 reply. So this
                // Observable always emits one SpentTimeBean and completes, and never calls
                // onError.
                emitter.onNext(new SpentTimeBean(Long.valueOf(31536000000L), url));
                emitter.onComplete();
            } finally {
                // Runs on success, non-200 and exception paths alike, so the connection is always
                // released once it was opened.
                if (httpsURLConnection != null) {
                    httpsURLConnection.disconnect();
                }
            }
        });
    }

    /**
     * Opens an HTTPS connection to url using ApiTrustManager and the logging host check, wraps it
     * for Firebase Performance, and sets the client headers. It returns null if any step throws,
     * so callers must handle null.
     */
    private HttpsURLConnection getURLConnection(String url, Object mainAccount) {
        SecureCommApplication application = SecureCommApplication.getInstance();
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = new TrustManager[1];
            trustManagers[0] = new ApiTrustManager(application);
            // Null key managers mean no client certificate is offered; only the server's chain is
            // checked, by ApiTrustManager.
            sslContext.init(null, trustManagers, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            // Checks the host name with the platform's default verifier
            HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            // This wrapper only logs; it returns the platform verifier's result unchanged.
            HostnameVerifier hv = (hostname, session) -> {
                boolean result = defaultVerifier.verify(hostname, session);
                Log.d(TAG, "host result:" + result);

                return result;
            };

            URL urlAddress = new URL(url);

            // This sets the process-wide default factory, so every HttpsURLConnection opened after
            // this point uses ApiTrustManager, not only this one. It must run before
            // openConnection, because a connection takes the default factory when it is created.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
            // The cast needs an https URL; a plain http URL throws ClassCastException here, which
            // the catch below turns into a null return.
            HttpsURLConnection httpsConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(urlAddress.openConnection());
            httpsConnection.setHostnameVerifier(hv);
            // apk版號
            try {
                String appVer = application.getPackageManager()
                        .getPackageInfo(application.getPackageName(), 0).versionName;
                httpsConnection.setRequestProperty("client_ver", appVer);

            } catch (PackageManager.NameNotFoundException e) {
                httpsConnection.setRequestProperty("client_ver", "");
                e.printStackTrace();
            }
            // 認證API版號
            httpsConnection.setRequestProperty("auth_ver", ApiConstant.AUTH_VERSION);
            // 手機作業系統版號
            httpsConnection.setRequestProperty("os_ver", VersionUtil.getBuildRelease());
            // 設備名稱
            if (Tools.isSubAccount(mainAccount)) {
                // The device header depends only on Tools.isSubAccount(mainAccount); device_model
                // is "android" in both cases.
                httpsConnection.setRequestProperty("device", "adphone");
            } else {
                httpsConnection.setRequestProperty("device", "android");
            }
            // 設備型號
            httpsConnection.setRequestProperty("device_model", "android");
            return httpsConnection;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public Observable<JSONObject> deleteAccount(String userName, String tokrn, String phone) {
        return Observable.create(emitter -> {
            // String.format is applied even with no arguments, so a literal percent sign in this
            // template would have to be written as %%.
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_DELETE_ACCOUNT);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "deleteAccount: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "deleteAccount error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("userName", userName);
                jsonObject.put("phone", phone);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, link, jsonObject,
                        responseListener, errorListener, tokrn, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Empty or null strings and -1 for the ints leave that field out of the body. So a display
     * name or remark cannot be cleared to empty through this method, and -1 cannot be sent as a
     * value.
     */
    public Observable<JSONObject> editContactPersonSetting(String userName, String token, String targetName, String displayName, String remark, int mute, int block, int favorite) {
        return Observable.create(emitter -> {
            // The template is appended as-is, not formatted; the user and the target go only in
            // the body.
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_PUT_EDIT_CONTACT_PERSON_SETTING;
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "editContactPersonSetting: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "editContactPersonSetting error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("userName", userName);
                jsonObject.put("targetName", targetName);
                if ((displayName != null) && (!displayName.isEmpty())) {
                    jsonObject.put("displayName", displayName);
                }
                if ((remark != null) && (!remark.isEmpty())) {
                    jsonObject.put("remark", remark);
                }
                if (mute != -1) {
                    jsonObject.put("mute", mute);
                }
                if (block != -1) {
                    jsonObject.put("block", block);
                }
                if (favorite != -1) {
                    jsonObject.put("favorite", favorite);
                }
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT, link, jsonObject,
                        responseListener, errorListener, token, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                Log.d(TAG, "editContactPersonSetting: " + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getChatroomSpeaker(String userName, String token, long chatRoomId) {
        return Observable.create(emitter -> {
            // The template takes chatRoomId first and userName second.
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_CHATROOM_SPEAKER, chatRoomId, userName);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getChatroomSpeaker: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getChatroomSpeaker error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, link, null,
                        responseListener, errorListener, token, userName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getStickerKeywords(String authUserName, String token, long version, String language) {
        return Observable.create(emitter -> {
            // language and version go straight into the query string; the language value is not
            // URL-encoded here.
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format("/stickershop/package/keyword?language=%s&version=%d", language, version);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getStickerKeywords: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getStickerKeywords error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            // The user name is passed both as the user_name param and as the request's user
            // identity.
            Map<String, String> params = new HashMap<>();
            params.put("user_name", authUserName);

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, link, params, null,
                        responseListener, errorListener, token, authUserName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * A callback variant with no Observable. The user name comes from PreferenceUtil's main
     * account, not from a parameter. The caller's error listener is wrapped so that switchLink
     * runs first.
     */
    public void getStickersInfo(long shopID, String token, long productId,
                                Response.Listener<JSONObject> listener,
                                Response.ErrorListener errorListener) {
        String userName = PreferenceUtil.getInstance().getMainAccount();
        final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format("/stickershop/%d/product/%d", shopID, productId);
        Response.ErrorListener newErrorListener = error -> {
            ServerConstant.switchLink(link);
            errorListener.onErrorResponse(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, link, null,
                    listener, newErrorListener, token, userName);
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Observable<JSONObject> getStickerMine(String authUserName, String token) {
        return Observable.create(emitter -> {
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + "/stickershop/v2/product/mine";
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getStickerMine: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getStickerMine error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            Map<String, String> params = new HashMap<>();
            params.put("user_name", authUserName);

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, link, params, null,
                        responseListener, errorListener, token, authUserName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public Observable<JSONObject> getStickerDetail(String authUserName, String token, int productId) {
        return Observable.create(emitter -> {
            // productId is an int here, while getStickersInfo takes a long product id.
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format("/stickershop/v2/product/detail?productId=%d", productId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getStickerDetail: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "getStickerDetail error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            Map<String, String> params = new HashMap<>();
            params.put("user_name", authUserName);

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET, link, params, null,
                        responseListener, errorListener, token, authUserName);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Posts the sort choice for one board. The user id fills the path template and also keys the
     * request.
     */
    public Observable<JSONObject> kanbanPostBoardSort(long userId, String authToken, long kanbanId, long boardId,
                                                      int sortBy) {
        return Observable.create(emitter -> {
            final String link = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_BOARD_SORT, userId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "kanbanPostBoardSort: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String code = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostBoardSort error:" + error.toString() + ", statusCode:" + code);
                ServerConstant.switchLink(link);
                emitter.onError(error);
            };

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("kanbanId", kanbanId);
                jsonObject.put("boardId", boardId);
                jsonObject.put("sortBy", sortBy);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, link, jsonObject,
                        responseListener, errorListener, authToken, Long.valueOf(userId));
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }
}
