package com.cymevia.securecomm.api.account;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.cymevia.securecomm.api.net.AccountManagerRequest;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.ServerConstant;

import io.reactivex.rxjava3.core.Observable;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps account-system HTTP endpoints as cold Observables. Nothing is sent until subscription, and
 * each subscription builds and queues a new request. A success emits exactly one JSONObject and
 * then completes; a Volley error ends the stream with onError.
 */
public class AccountManager {
    private static final String TAG;
    /**
     * These are relative paths, appended to ServerConstant.SERVER_ACCOUNT_SYSTEM. The kanban ones
     * are String.format templates, so their placeholders must match the arguments each method
     * passes, in the same order and count.
     */
    private static String URL_MARKETING_CHECK_USER_IS_PARTICIPANT;
    private static String URL_MARKETING_CANCEL_CREDIT_TRANSACTION;
    private static String URL_KANBAN_POST_START;
    private static String URL_KANBAN_POST_BOARD;
    private static String URL_KANBAN_POST_CARD;
    private static String URL_KANBAN_POST_REPLY;
    private static String URL_KANBAN_POST_READ;
    private static String URL_KANBAN_POST_DEFAULT_TITLE;
    private static String URL_KANBAN_GET_ALL;
    private static String URL_KANBAN_GET_INFO;
    private static String URL_KANBAN_GET_BOARD;
    private static String URL_KANBAN_GET_CARD_LIST;
    private static String URL_KANBAN_GET_CARD_LIST_BY_FILTER_TYPE;

    /**
     * Sends a GET with targetId as the "receiver" query parameter. serviceAdId and roomToken go to
     * the request as Strings, unlike the kanban calls, which pass roomToken plus a numeric
     * serviceId.
     */
    public Observable<JSONObject> marketingCheckUserIsPartcipant(String serviceAdId, String roomToken, long targetId) {
        return Observable.create(emitter -> {
            // The base URL is read when a subscriber subscribes, not when the Observable is
            // created.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_CHECK_USER_IS_PARTICIPANT + "?receiver=" + targetId;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingCheckUserIsPartcipant:" + response);
                // onComplete directly after onNext keeps this to a single value, so downstream
                // operators that wait for completion finish.
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "marketingCheckUserIsPartcipant:" + error.toString());
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET,
                        url, null, listener, errorListener, null,
                        serviceAdId, roomToken);
                // Volley grows the timeout by timeout * 1.0 on each retry, giving attempts of
                // 5000, 10000, 20000 and 40000 ms, or up to 75 s in all. A request that times out
                // is sent again, so the server may receive it more than once.
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends a PUT whose JSON body is {targetId, applyId, status: 3}. Unlike the kanban calls, an
     * error here does not call ServerConstant.switchLink.
     */
    public Observable<JSONObject> marketingCancelCreditTransaction(String serviceAdId, String roomToken, long targetId, long applyId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_MARKETING_CANCEL_CREDIT_TRANSACTION;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "marketingCancelCreditTransaction:" + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                // networkResponse is null when no HTTP response arrived, for example on a timeout
                // or with no connection. The log then shows "null" instead of a code.
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "marketingCancelCreditTransaction error:" + error.toString() + ", statusCode:" + statusCode);
                emitter.onError(error);
            };
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("targetId", targetId);
                jsonParams.put("applyId", applyId);
                jsonParams.put("status", 3);
            } catch (Exception e) {}
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.PUT,
                        url, jsonParams, listener, errorListener,
                        null, serviceAdId, roomToken);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends a POST with body {roomId}. serviceId is both formatted into the path and passed to the
     * request.
     */
    public Observable<JSONObject> kanbanPostStart(long serviceId, String roomToken, String roomId) {
        return Observable.create(emitter -> {
            // This runs inside Observable.create. If the template needs more arguments than given,
            // String.format throws, and RxJava delivers that exception to the subscriber as
            // onError.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_START, serviceId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanPostStart: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostStart error:" + error.toString() + ", statusCode:" + statusCode);
                // switchLink runs before onError, so it has already happened by the time any
                // downstream error handling, such as a resubscribe, starts.
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject jsonParams = new JSONObject();
            try {
                // With Android's org.json, putting a null value removes the key, so a null roomId
                // sends an empty object.
                jsonParams.put("roomId", roomId);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST,
                        url, jsonParams, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Sends a POST with body {kanbanId, title}. A null title is left out of the body, not sent as
     * JSON null.
     */
    public Observable<JSONObject> kanbanPostBoard(long serviceId, String roomToken, long kanbanId, String title) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_BOARD, serviceId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanPostBoard: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostBoard error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("kanbanId", kanbanId);
                jsonParams.put("title", title);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request =   new AccountManagerRequest(Request.Method.POST,
                        url, jsonParams, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Sends a POST that creates a card. Some parameters go out under other keys: desc as
     * "payload", startAt as "position", member as "delegates" and label as "tagIds".
     */
    public Observable<JSONObject> kanbanPostCard(long serviceId, String roomToken, long kanbanId, long boardId, String title, int color,
                                                 String desc, long startAt, long expire, ArrayList<Long> member, ArrayList<Long> label,
                                                 JSONArray objects, String coverObject, ArrayList<String> checklists) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_CARD, serviceId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanPostCard: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostCard error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };

            // When member or label is null, an empty array is still sent, so "delegates" and
            // "tagIds" are always present in the body.
            JSONArray jsonMembers = new JSONArray();
            if (member != null) {
                for (int i = 0; i < member.size(); i++) {
                    try {
                        jsonMembers.put(member.get(i));
                    } catch (Exception e) {}
                }
            }
            JSONArray jsonLabels = new JSONArray();
            if (label != null) {
                for (int i = 0; i < label.size(); i++) {
                    try {
                        jsonLabels.put(label.get(i));
                    } catch (Exception e) {}
                }
            }

            // Null or empty checklists leave this null, so "checklistItemTitles" is omitted
            // entirely rather than sent as [].
            JSONArray jsonChecklists = null;
            if (checklists != null && checklists.size() > 0) {
                try {
                    jsonChecklists = new JSONArray(checklists);
                } catch (Exception e) {}
            }

            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("kanbanId", kanbanId);
                jsonParams.put("boardId", boardId);
                // A null title or desc removes that key, because org.json treats put(name, null)
                // as a removal.
                jsonParams.put("title", title);
                jsonParams.put("color", color);
                jsonParams.put("payload", desc);
                jsonParams.put("position", startAt);
                jsonParams.put("expire", expire);
                jsonParams.put("delegates", jsonMembers);
                jsonParams.put("tagIds", jsonLabels);

                // coverObject, files and checklistItemTitles are the only optional keys. Each is
                // sent only when it has content: coverObject when non-null, the other two when
                // non-empty.
                if (coverObject != null) {
                    jsonParams.put("coverObject", coverObject);
                }

                if (objects != null && objects.length()> 0) {
                    jsonParams.put("files", objects);
                }

                if (jsonChecklists != null) {
                    jsonParams.put("checklistItemTitles", jsonChecklists);
                }
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST,
                        url, jsonParams, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                Log.d(TAG, "kanbanPostCard: " + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Sends a POST with body {kanbanId, cardId, payload}. A null desc leaves out "payload".
     */
    public Observable<JSONObject> kanbanPostReply(long serviceId, String roomToken, long kanbanId, long cardId, String desc) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_REPLY, serviceId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanPostReply: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostReply error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("kanbanId", kanbanId);
                jsonParams.put("cardId", cardId);
                jsonParams.put("payload", desc);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST,
                        url, jsonParams, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Sends a POST with body {kanbanId, readType}. readType goes out exactly as the caller gives
     * it.
     */
    public Observable<JSONObject> kanbanPostRead(long serviceId, String roomToken, long kanbanId, int readType) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_READ, serviceId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanPostRead: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostRead error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("kanbanId", kanbanId);
                jsonParams.put("readType", readType);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST,
                        url, jsonParams, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * The path takes serviceAdId as a long here, and the same value is passed to the request as
     * the serviceId.
     */
    public Observable<JSONObject> kanbanPostDefaultTitle(long serviceAdId, String roomToken, ArrayList<String> roomIdsList) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_DEFAULT_TITLE, serviceAdId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanPostDefaultTitle: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostDefaultTitle error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONArray jsonLabels = new JSONArray();
            // A null or empty roomIdsList still produces "roomIds": [] in the body.
            if (roomIdsList != null && roomIdsList.size() >0) {
                for (int i = 0; i < roomIdsList.size(); i++) {
                    try {
                        jsonLabels.put(roomIdsList.get(i));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("roomIds", jsonLabels);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.POST, url, jsonParams, listener, errorListener, roomToken, serviceAdId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                Log.d(TAG, "kanbanPostDefaultTitle request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> kanbanGetAll(long serviceId, String roomToken) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_ALL, serviceId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanGetAll: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanGetAll error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET,
                        url, null, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                Log.d(TAG, "kanbanGetAll request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> kanbanGetInfo(long serviceId, String roomToken, String roomId) {
        return Observable.create(emitter -> {
            // The template takes serviceId and then roomId. roomId is inserted into the URL
            // exactly as given, with no encoding done in this method.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_INFO, serviceId, roomId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanGetInfo: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanGetInfo error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET,
                        url, null, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                Log.d(TAG, "kanbanGetInfo request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> kanbanGetBoard(long serviceId, String roomToken, long kanbanId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_BOARD, serviceId, kanbanId);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanGetBoard: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanGetBoard error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET,
                        url, null, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> kanbanGetCardList(long serviceId, String roomToken, long kanbanId, long boardId, double lastTimestamp) {
        return Observable.create(emitter -> {
            // The template takes four arguments: serviceId, kanbanId, boardId and lastTimestamp.
            // String.format uses the default locale, so a double shown with a numeric conversion
            // follows the device's decimal separator.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_CARD_LIST, serviceId, kanbanId, boardId, lastTimestamp);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanGetCardList: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanGetCardList error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET,
                        url, null, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> kanbanGetCardListByFilterType(long serviceId, String roomToken, long kanbanId,
                                                                long boardId, double lastTimestamp, String querySearch, int filterType) {
        return Observable.create(emitter -> {
            // Arguments are passed with filterType before querySearch, so the template's
            // placeholders must expect them in that order.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_CARD_LIST_BY_FILTER_TYPE, serviceId,
                    kanbanId, boardId, lastTimestamp, filterType, querySearch);
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanGetCardListByFilterType: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanGetCardListByFilterType error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET,
                        url, null, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Calls the same card-list endpoint as kanbanGetCardList and adds one repeated query parameter
     * for each filter value.
     */
    public Observable<JSONObject> kanbanGetCardListFilterByQuery(long serviceId, String roomToken, long kanbanId,
                                                                 long boardId, double lastTimestamp,
                                                                 ArrayList<String> nameList, ArrayList<String> memberList,
                                                                 ArrayList<String> labelList) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_CARD_LIST, serviceId, kanbanId, boardId, lastTimestamp);
            // All three lists must be non-null. A null list throws NullPointerException, which
            // Observable.create turns into onError. Values are appended as given, for example
            // ["a","b"] adds "&filterTitles=a&filterTitles=b". The leading '&' assumes the
            // formatted template already contains a query string.
            if (nameList.size() > 0) {
                for (String name: nameList) {
                    url = url + "&filterTitles=" + name;
                }
            }
            if (memberList.size() > 0) {
                for (String member: memberList) {
                    url = url + "&filterDelegates=" + member;
                }
            }
            if (labelList.size() > 0) {
                for (String label: labelList) {
                    url = url + "&filterTagIds=" + label;
                }
            }
            // url is reassigned above, so the lambda captures this effectively final copy. It
            // holds the same string that is sent.
            String finalUrl = url;
            Response.Listener<JSONObject> listener = response -> {
                Log.d(TAG, "kanbanGetCardListFilterByQuery: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanGetCardListFilterByQuery error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(finalUrl);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest request = new AccountManagerRequest(Request.Method.GET,
                        url, null, listener, errorListener,
                        roomToken, serviceId);
                request.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0F));
                Log.d(TAG, "kanbanGetCardListFilterByQuery request:" + request.toString());
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

}
