package com.cymevia.securecomm.api.account;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.cymevia.securecomm.api.net.AccountManagerRequest;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.ServerConstant;

import io.reactivex.rxjava3.core.Observable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for the account server: every URL is ServerConstant.SERVER_ACCOUNT_SYSTEM followed by one
 * of the path templates below, filled in with String.format. The older methods report through an
 * OnResponseListener. The newer ones return an Observable.
 */
public class AccountManager {

    private static String URL_DELETE_TAG_CONTACT;
    private static String URL_GET_ROOM_NOTE_LIST;
    private static String URL_DELETE_NOTE;
    private static String URL_DELETE_NOTE_BY_ADMIN;
    private static String URL_GET_NOTE;
    private static String URL_GET_LIKE_DETAIL;
    private static String URL_POST_LIKE;
    private static String URL_DELETE_LIKE;
    private static String URL_DELETE_REPLY;
    private static String URL_BROADCAST;
    private static String URL_ADD_FRIEND;
    private static String URL_DELETE_FRIEND;
    private static String URL_POST_USER_SETTING_FILTER_MESSAGE;
    private static String URL_GET_USER_SETTING_FILTER_MESSAGE;
    private static String URL_POST_USER_SETTING_PREVENT_SEARCH;
    private static String URL_GET_USER_SETTING_PREVENT_SEARCH;
    private static String URL_POST_ILLEGAL_REPORT;
    private static String URL_GET_QRCODE_INFO;
    private static final String TAG;

    /**
     * Callback pair for the listener-style methods. Both methods run on a thread started just for
     * that call, not on the thread Volley delivers on, so an implementation that touches views
     * must switch threads itself.
     */
    public interface OnResponseListener {
        void onRequestSuccess(Object object);
        void onRequestFail(Exception exception);
    }

    /**
     * Removes contacts from a tag. contactIdList and contactTypeList are read in pairs by index,
     * so entry i of one list must match entry i of the other.
     */
    public void deleteTagContact(
            final OnResponseListener onResponseListener, final long userId, final String token, final long tagId,
            ArrayList<Long> contactIdList, ArrayList<Integer> contactTypeList
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_DELETE_TAG_CONTACT;

        // A new thread is started for every response, so a slow listener never holds up Volley's
        // delivery thread. Separate calls can finish in any order.
        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "deleteTag: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        // switchLink gets the URL that failed before the caller is told, so any request the caller
        // sends in reaction to the failure runs after the switch.
        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "deleteTag error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        // If either list is null, an empty targets array is sent.
        JSONArray targets = new JSONArray();
        if(contactIdList != null && contactTypeList != null) {
            for(int i = 0; i < contactIdList.size(); i++) {
                // A missing type for index i throws here and is caught, so that contact is left
                // out without notice. For example, 3 ids with 2 types sends 2 targets.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("userId", contactIdList.get(i));
                    jsonObject.put("type", contactTypeList.get(i));
                    targets.put(jsonObject);
                } catch (Exception e){
                }
            }
        }

        // JSONException from put is ignored. A key that fails to go in is just missing from the
        // body.
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("userId", userId);
            jsonRequest.put("tagId", tagId);
            jsonRequest.put("targets", targets);
        } catch (Exception e){
        }
        // If building or queueing the request throws, the trace is printed and neither listener
        // method is ever called.
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.POST,
                    url,
                    jsonRequest, responseListener, errorListener,
                    token, userId
            );
            // 5000 ms first timeout, 3 retries, Volley's default backoff multiplier of 1. Each
            // retry adds multiplier × current timeout, giving attempts of 5 s, 10 s, 20 s and 40
            // s, at most four sends. Every method in this class uses the same policy, and a POST
            // or DELETE can reach the server more than once if a reply is late.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Lists notes for a room. isPublic goes into the path as 1 or 0 and again in the body.
     */
    public void getRoomNoteList(
            final OnResponseListener onResponseListener, final long userId, final String token,
            String ownerId, boolean isPublic, long beforePostId
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_GET_ROOM_NOTE_LIST,userId, ownerId, isPublic ? 1 : 0) +
                (beforePostId > -1 ? "" : "/" + beforePostId);

        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "getRoomNoteList: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "getRoomNoteList error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        // This body goes with a GET. The same values are already in the path.
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("userId", userId);
            jsonRequest.put("roomId", ownerId);
            jsonRequest.put("public", isPublic ? 1 : 0);
        } catch (Exception e){
        }
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    jsonRequest, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes one of the caller's own posts. No body is sent; user and post ids are both in the
     * path.
     */
    public void deletePost(
            final OnResponseListener onResponseListener, final long userId, final String token,
            final long postId
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_DELETE_NOTE,userId, postId);

        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "deletePost: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "deletePost error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.DELETE,
                    url,
                    null, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Variant of deletePost that also puts the room's ownerId in the path, between userId and
     * postId.
     */
    public void deletePostByAdmin(
            final OnResponseListener onResponseListener, final long userId, final String token,
            String ownerId, final long postId
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_DELETE_NOTE_BY_ADMIN, userId, ownerId, postId);

        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "deletePostByAdmin: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "deletePostByAdmin error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.DELETE,
                    url,
                    null, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteReply(
            final OnResponseListener onResponseListener, final long userId, final String token,
            final long postId
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_DELETE_REPLY,userId, postId);

        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "deleteReply: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "deleteReply error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.DELETE,
                    url,
                    null, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds a like to a post. The third path argument is always 0 here, so this method cannot send
     * any other value for it.
     */
    public void postLike(
            final OnResponseListener onResponseListener, final long userId, final String token,
            final long postId
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_POST_LIKE,userId, postId, 0);
        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "postLike: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "postLike error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.POST,
                    url,
                    null, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void deleteLike(
            final OnResponseListener onResponseListener, final long userId, final String token,
            final long postId
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_DELETE_LIKE,userId, postId);

        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "deleteLike: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "deleteLike error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.DELETE,
                    url,
                    null, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void getPost(
            final OnResponseListener onResponseListener, final long userId, final String token,
            final long postId
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_GET_NOTE, userId, postId);

        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "getPost: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "getPost error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    null, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void getLikeDetail(
            final OnResponseListener onResponseListener, final long userId, final String token,
            final long postId
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_GET_LIKE_DETAIL, userId, postId);

        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "getLikeDetail: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "getLikeDetail error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    null, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the caller's JSON object as is. Its fields are not checked here.
     */
    public void broadcast(
            final OnResponseListener onResponseListener, final long userId, final String token,
            final JSONObject jsonRequest
    ) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                String.format(URL_BROADCAST, userId);
        Response.Listener<JSONObject> responseListener = response -> new Thread(() -> {
            Log.d(TAG, "broadcast: " + response);
            onResponseListener.onRequestSuccess(response);
        }).start();

        Response.ErrorListener errorListener = error -> new Thread(() -> {
            Log.d(TAG, "broadcast error: " + error.toString());
            ServerConstant.switchLink(url);
            onResponseListener.onRequestFail(error);
        }).start();

        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.POST,
                    url,
                    jsonRequest, responseListener, errorListener,
                    token, userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(
                    5000,
                    3,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each subscription builds and sends a new request. Nothing is sent before subscribe, and a
     * retry or resubscribe sends the DELETE again.
     */
    public Observable<JSONObject> deleteFriend(final long userId, final String token, String userName, int type) {
        return Observable.create(emitter -> {
            String newUserName;
            // Only one leading "@" is dropped: "@bob" becomes "bob", and "@@bob" becomes "@bob". A
            // null userName throws inside create and reaches the subscriber as onError.
            if(userName.startsWith("@")) {
                newUserName = userName.substring(1);
            } else {
                newUserName = userName;
            }
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                    String.format(URL_DELETE_FRIEND, userId, newUserName, type);

            // Unlike the listener methods, these lambdas call the emitter directly on Volley's
            // delivery thread. Subscribers see that thread unless they use observeOn.
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "deleteFriend: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            // Error path matches the listener methods: switchLink runs first, then the error goes
            // downstream.
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "deleteFriend error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.DELETE,
                        url,
                        null, responseListener, errorListener,
                        token, userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                addToRequestQueue(request);
            } catch (Exception e) {
                emitter.onError(e);
                e.printStackTrace();
            }
        });

    }
    /**
     * Wraps the single name in a list of one, so it goes through the same "@" stripping and
     * request body as the list form.
     */
    public Observable<JSONObject> addFriend(final long userId, final String token, String userName, int type) {
        return addFriend(userId,token,Arrays.asList(userName), type);
    }

    /**
     * Sends all names in one POST as targets: [{"userName": ...}, ...], with the single type value
     * applied to all of them.
     */
    public Observable<JSONObject> addFriend(final long userId, final String token, List<String> userNames, int type) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                    String.format(URL_ADD_FRIEND, userId);

            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "addFriend: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "addFriend error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            JSONArray jsonUserNames = new JSONArray();
            // A null list sends an empty targets array and still posts the request.
            if(userNames != null) {
                for (int i = 0; i < userNames.size(); i++) {
                    try {
                        String newUserName;
                        String userName = userNames.get(i);
                        if(userName.startsWith("@")) {
                            newUserName = userName.substring(1);
                        } else {
                            newUserName = userName;
                        }
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("userName", newUserName);
                        jsonUserNames.put(jsonObject);
                    } catch (Exception e){
                        emitter.onError(e);
                    }
                }
            }


            JSONObject jsonRequest = new JSONObject();
            try {
                jsonRequest.put("type", type);
                jsonRequest.put("targets", jsonUserNames);
            } catch (Exception e){
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.POST,
                        url,
                        jsonRequest, responseListener, errorListener,
                        token, userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * filter is written into the path with String.format. There is no request body.
     */
    public Observable<JSONObject> setFilterMessage(final long userId, final String token, int filter) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                    String.format(URL_POST_USER_SETTING_FILTER_MESSAGE, userId, filter);

            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "setFilterMessage: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "setFilterMessage error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.POST,
                        url,
                        null, responseListener, errorListener,
                        token, userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });

    }

    public Observable<JSONObject> getFilterMessage(final long userId, final String token) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                    String.format(URL_GET_USER_SETTING_FILTER_MESSAGE, userId);

            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getFilterMessage: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getFilterMessage error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.GET,
                        url,
                        null, responseListener, errorListener,
                        token, userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });

    }

    /**
     * preventSearch is written into the path. There is no request body.
     */
    public Observable<JSONObject> setPreventSearch(final long userId, final String token, int preventSearch) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                    String.format(URL_POST_USER_SETTING_PREVENT_SEARCH, userId, preventSearch);

            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "setPreventSearch: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "setPreventSearch error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.POST,
                        url,
                        null, responseListener, errorListener,
                        token, userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });

    }

    public Observable<JSONObject> getPreventSearch(final long userId, final String token) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                    String.format(URL_GET_USER_SETTING_PREVENT_SEARCH, userId);

            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getPreventSearch: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getPreventSearch error: " + error.toString());
                error.printStackTrace();
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.GET,
                        url,
                        null, responseListener, errorListener,
                        token, userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });

    }

    /**
     * type, contentId and reportType go into the path. Only the two text fields go into the body.
     */
    public Observable<JSONObject> sendIllegalReport(final long userId, final String token, int type, long contentId, int reportType, String descripition, String attach) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                    String.format(URL_POST_ILLEGAL_REPORT, userId, type, contentId, reportType);

            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "illegalReport: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "illegalReport error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            // org.json removes a key when put is given null, so a null descripition or attach
            // leaves that field out of the body.
            JSONObject jsonRequest = new JSONObject();
            try {
                jsonRequest.put("descripition", descripition);
                jsonRequest.put("attach", attach);
            } catch (Exception e){
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.POST,
                        url,
                        jsonRequest, responseListener, errorListener,
                        token, userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });

    }

    /**
     * qrcodeBody is put into the URL exactly as given, with no escaping, so any characters with
     * meaning in a URL stay as they are.
     */
    public Observable<JSONObject> getQrcodeInfo(final long userId, final String token, String qrcodeBody) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM +
                    String.format(URL_GET_QRCODE_INFO, userId, qrcodeBody);

            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getQrcodeInfo: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getQrcodeInfo error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.GET,
                        url,
                        null, responseListener, errorListener,
                        token, userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(
                        5000,
                        3,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                ));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });

    }

}
