package com.cymevia.securecomm.api.account;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.cymevia.securecomm.api.net.AccountManagerRequest;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;

import io.reactivex.rxjava3.core.Observable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends HTTP requests to ServerConstant.SERVER_ACCOUNT_SYSTEM through AccountManagerRequest. The
 * kanban methods return an Observable that emits one JSONObject and completes, or errors. The
 * message methods report through Volley listeners and send nothing in anti-stress mode. Every
 * request uses the same retry policy, and on a network failure passes its URL to
 * ServerConstant.switchLink before reporting the error.
 */
public class AccountManager {

    private static final String TAG;

    /**
     * These are format patterns filled with String.format. Callers pass userId alone to CARD_COPY,
     * FAVORITE, CARD_SHARE and MODIFY_CHECK_LIST. They pass userId then kanbanId to
     * DELETE_FAVORITE, and userId, kanbanId, cardId and itemId to DELETE_CHECK_LIST.
     * URL_SEND_MESSAGE is not formatted; userId is appended to it instead. A pattern with more
     * specifiers than these arguments throws when it is formatted.
     */
    private static String URL_SEND_MESSAGE;
    private static String URL_KANBAN_POST_CARD_COPY;
    private static String URL_KANBAN_POST_FAVORITE;
    private static String URL_KANBAN_DELETE_FAVORITE;
    private static String URL_KANBAN_CARD_SHARE;
    private static String URL_KANBAN_MODIFY_CHECK_LIST;
    private static String URL_KANBAN_DELETE_CHECK_LIST;

    // Card复制
    public Observable<JSONObject> kanbanPostCardCopy(final long userId,
                                                     final String token,
                                                     final long sourceKanbanId,
                                                     final long targetKanbanId,
                                                     final long sourceCardId,
                                                     final long targetBoardId,
                                                     final String payload,
                                                     final int copyFile,
                                                     final int copyTag,
                                                     final int copyExpire,
                                                     final int copyDelegate,
                                                     final int copyReply) {
        // The request is built and queued only when something subscribes, and again on every new
        // subscription. An exception thrown inside this lambda, including one from String.format,
        // reaches the subscriber as onError.
        return Observable.create(emitter -> {
            // The base address is read when the subscription runs, not when the Observable is
            // created.
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format(URL_KANBAN_POST_CARD_COPY, userId);

            // Emits exactly one response, then completes.
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanPostCardCopy: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            // Runs only after Volley has used up all retries. statusCode is "null" when no HTTP
            // response arrived, for example on a timeout or with no connection. switchLink gets
            // the failed URL before the subscriber sees the error, so anything the subscriber
            // starts from onError runs after it.
            Response.ErrorListener errorListener = error -> {
                String statusCode =
                        error != null && error.networkResponse != null ?
                                (error.networkResponse.statusCode + "") : "null";
                Log.d(TAG, "kanbanPostCardCopy error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject body = new JSONObject();
            try {
                body.put("sourceKanbanId", sourceKanbanId);
                body.put("targetKanbanId", targetKanbanId);
                body.put("sourceCardId", sourceCardId);
                body.put("sourceCardId", sourceCardId);
                body.put("targetBoardId", targetBoardId);
                // A null payload is left out of the body rather than sent as JSON null.
                if (payload != null) {
                    body.put("payload", payload);
                }
                body.put("copyFile", copyFile);
                body.put("copyTag", copyTag);
                body.put("copyExpire", copyExpire);
                body.put("copyDelegate", copyDelegate);
                body.put("copyReply", copyReply);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.POST,
                        url,
                        body,
                        listener,
                        errorListener,
                        token,
                        userId
                );
                // With a multiplier of 1.0, Volley doubles the timeout on each retry. The attempts
                // wait 5000, 10000, 20000 and 40000 ms, so the error listener can fire about 75
                // seconds after queueing. Volley also retries a POST on timeout, so the server may
                // receive this body more than once.
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanPostCardCopy request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    // 收藏 Board
    public Observable<JSONObject> kanbanPostFavorite(final long userId,
                                                     final String token,
                                                     final long kanbanId) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format(URL_KANBAN_POST_FAVORITE, userId);

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanPostFavorite response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode =
                        error != null && error.networkResponse != null ?
                                (error.networkResponse.statusCode + "") : "null";
                Log.d(TAG, "kanbanPostFavorite error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject body = new JSONObject();
            try {
                body.put("kanbanId", kanbanId);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.POST,
                        url,
                        body,
                        listener,
                        errorListener,
                        token,
                        userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanPostFavorite request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    // 删除收藏
    public Observable<JSONObject> kanbanDeleteFavorite(final long userId,
                                                       final String token,
                                                       final long kanbanId) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format(URL_KANBAN_DELETE_FAVORITE, userId, kanbanId);

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanDeleteFavorite response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode =
                        error != null && error.networkResponse != null ?
                                (error.networkResponse.statusCode + "") : "null";
                Log.d(TAG, "kanbanDeleteFavorite error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.DELETE,
                        url,
                        null,
                        listener,
                        errorListener,
                        token,
                        userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanDeleteFavorite request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    // 分享卡片
    public Observable<JSONObject> kanbanCardShare(final long userId,
                                                  final String token,
                                                  final long kanbanId,
                                                  final long cardId,
                                                  final String kanbanTitle,
                                                  final ArrayList<String> topics) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format(URL_KANBAN_CARD_SHARE, userId);

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanCardShare response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode =
                        error != null && error.networkResponse != null ?
                                (error.networkResponse.statusCode + "") : "null";
                Log.d(TAG, "kanbanCardShare error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            // Topics keep their list order, and an empty list sends "topic": []. A null list
            // throws here, and the subscriber receives that as onError.
            JSONArray topicArr = new JSONArray();
            for (String topic : topics) {
                topicArr.put(topic);
            }
            JSONObject body = new JSONObject();
            try {
                body.put("kanbanId", kanbanId);
                body.put("cardId", cardId);
                body.put("kanbanTitle", kanbanTitle);
                body.put("topic", topicArr);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.POST,
                        url,
                        body,
                        listener,
                        errorListener,
                        token,
                        userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanCardShare request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    // GET 简单board列表
    public Observable<JSONObject> kanbanGetAllSimple(final long userId,
                                                     final String token) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format("/message/v2/kanban/%d/all/simple", userId);

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanGetAllSimple: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode =
                        error != null && error.networkResponse != null ?
                                (error.networkResponse.statusCode + "") : "null";
                Log.d(TAG, "kanbanGetAllSimple error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.GET,
                        url,
                        null,
                        listener,
                        errorListener,
                        token,
                        userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanGetAllSimple request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    // 添加checklist
    public Observable<JSONObject> kanbanCheckListAdd(final long userId,
                                                     final String token,
                                                     final long kanbanId,
                                                     final long cardId,
                                                     final String title) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format(URL_KANBAN_MODIFY_CHECK_LIST, userId);

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanCheckListAdd response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode =
                        error != null && error.networkResponse != null ?
                                (error.networkResponse.statusCode + "") : "null";
                Log.d(TAG, "kanbanCheckListAdd error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            JSONObject body = new JSONObject();
            try {
                body.put("kanbanId", kanbanId);
                body.put("cardId", cardId);
                body.put("title", title);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.POST,
                        url,
                        body,
                        listener,
                        errorListener,
                        token,
                        userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanCheckListAdd request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    // 更新checklist
    public Observable<JSONObject> kanbanCheckListModify(final long userId,
                                                        final String token,
                                                        final long kanbanId,
                                                        final long cardId,
                                                        final long itemId,
                                                        final String title,
                                                        final int checked) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format(URL_KANBAN_MODIFY_CHECK_LIST, userId);

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanCheckListModify response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode =
                        error != null && error.networkResponse != null ?
                                (error.networkResponse.statusCode + "") : "null";
                Log.d(TAG, "kanbanCheckListModify error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            JSONObject body = new JSONObject();
            try {
                body.put("kanbanId", kanbanId);
                body.put("cardId", cardId);
                body.put("itemId", itemId);
                // A null title and a checked of -1 leave those fields out, so only what changed is
                // sent. For example, title null and checked 1 gives {kanbanId, cardId, itemId,
                // checked: 1}.
                if (title != null) {
                    body.put("title", title);
                }
                if (checked != -1) {
                    body.put("checked", checked);
                }
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.PUT,
                        url,
                        body,
                        listener,
                        errorListener,
                        token,
                        userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanCheckListModify request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    // 删除checklist
    public Observable<JSONObject> kanbanCheckListDelete(final long userId,
                                                        final String token,
                                                        final long kanbanId,
                                                        final long cardId,
                                                        final long itemId) {
        return Observable.create(emitter -> {
            final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                    + String.format(URL_KANBAN_DELETE_CHECK_LIST, userId, kanbanId, cardId, itemId);

            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanCheckListDelete response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode =
                        error != null && error.networkResponse != null ?
                                (error.networkResponse.statusCode + "") : "null";
                Log.d(TAG, "kanbanCheckListDelete error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            try {
                AccountManagerRequest request = new AccountManagerRequest(
                        Request.Method.DELETE,
                        url,
                        null,
                        listener,
                        errorListener,
                        token,
                        userId
                );
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanCheckListDelete request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Callback-style: the caller's listeners receive the result directly. Exceptions while
     * building or queueing the request are only printed and never reach errorListener.
     */
    public void sendMessage(final String userId,
                            final String token,
                            final JSONArray messages,
                            final Response.Listener<JSONObject> listener,
                            final Response.ErrorListener errorListener) {
        // In anti-stress mode this returns without sending anything and without calling either
        // listener, so a caller must not wait on a callback. Every callback-style method below
        // does the same.
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("messages", messages);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // userId is appended as-is after URL_SEND_MESSAGE; no separator is added here.
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_SEND_MESSAGE + userId;
        // switchLink runs before the caller's errorListener, which must be non-null. This wrapper
        // is only invoked on a network failure.
        Response.ErrorListener wrappedErrorListener = error -> {
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.POST,
                    url,
                    body,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteScheduleMessage(final long userId,
                                      final String token,
                                      final String taskId,
                                      final Response.Listener<JSONObject> listener,
                                      final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format(Locale.getDefault(), "/message/v2/schedule/%d/task/%s", userId, taskId);
        Response.ErrorListener wrappedErrorListener = error -> {
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.DELETE,
                    url,
                    null,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendScheduleMessage(final long userId,
                                    final String token,
                                    final String topic,
                                    final String payload,
                                    final long taskTime,
                                    final int type,
                                    final Response.Listener<JSONObject> listener,
                                    final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("topic", topic);
            body.put("payload", payload);
            // taskTime is sent as a long and type as an int; neither is checked here.
            body.put("taskTime", taskTime);
            body.put("type", type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format(Locale.getDefault(), "/message/v2/schedule/%d", userId);
        Response.ErrorListener wrappedErrorListener = error -> {
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.POST,
                    url,
                    body,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getPrevMessage(final String userId,
                               final String token,
                               final String topic,
                               final long serverTime,
                               final Response.Listener<JSONObject> listener,
                               final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format("/message/get_prev_message/%s?server_time=%d", userId, serverTime);
        Response.ErrorListener wrappedErrorListener = error -> {
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        Map<String, String> headers = new HashMap<>();
        headers.put("Topic", topic);
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    headers,
                    null,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getMessage(final String userId,
                           final long sequenceId,
                           final String token,
                           final String topic,
                           final long serverTime,
                           final Response.Listener<JSONObject> listener,
                           final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format("/message/get_message/%s/sequence_id/%s?count=50&server_time=%d",
                userId, sequenceId, serverTime);
        Response.ErrorListener wrappedErrorListener = error -> {
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        Map<String, String> headers = new HashMap<>();
        headers.put("Topic", topic);
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    headers,
                    null,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void haveNewMessage(final String userId,
                               final long sequenceId,
                               final String token,
                               final Response.Listener<JSONObject> listener,
                               final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format("/message/have_new_message/%s/sequence_id/%s", userId, sequenceId);
        Response.ErrorListener wrappedErrorListener = error -> {
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    null,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            Log.d(TAG, "haveNewMessage: " + request.toString());
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRead(final String userId,
                        final String token,
                        final JSONArray topics,
                        final Response.Listener<JSONObject> listener,
                        final Response.ErrorListener errorListener,
                        final int disable) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("topics", topics);
            // topics and the disable flag are sent together in one PUT body.
            body.put("disable", disable);
        } catch (Exception e) {
            Log.d(TAG, "setRead body json error:" + e);
            e.printStackTrace();
        }
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + "/message/set_read/" + userId;
        Response.ErrorListener wrappedErrorListener = error -> {
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.PUT,
                    url,
                    body,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            Log.d(TAG, "setRead: " + request.toString());
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getPersonalRead(final String userId,
                                final String token,
                                final String readerId,
                                final String topic,
                                final Response.Listener<JSONObject> listener,
                                final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format("/message/get_personal_read/%s/reader/%s", userId, readerId);
        Response.ErrorListener wrappedErrorListener = error -> {
            Log.d(TAG, "getPersonalRead error: " + error.toString());
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        Map<String, String> headers = new HashMap<>();
        headers.put("Topic", topic);
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    headers,
                    null,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            Log.d(TAG, "getPersonalRead request:" + request.toString());
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getChatroomRead(final String userId,
                                final String token,
                                final String topic,
                                final Response.Listener<JSONObject> listener,
                                final Response.ErrorListener errorListener) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            return;
        }
        // Only userId is in the path; the topic is sent only in the "Topic" header.
        final String url = ServerConstant.SERVER_ACCOUNT_SYSTEM
                + String.format("/message/get_chatroom_read/%s", userId);
        Response.ErrorListener wrappedErrorListener = error -> {
            ServerConstant.switchLink(url);
            errorListener.onErrorResponse(error);
        };
        Map<String, String> headers = new HashMap<>();
        headers.put("Topic", topic);
        try {
            AccountManagerRequest request = new AccountManagerRequest(
                    Request.Method.GET,
                    url,
                    headers,
                    null,
                    listener,
                    wrappedErrorListener,
                    token,
                    userId
            );
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
            addToRequestQueue(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
