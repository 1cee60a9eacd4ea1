package com.cymevia.securecomm.api.account;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.cymevia.securecomm.api.net.AccountManagerRequest;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.ServerConstant;

import io.reactivex.rxjava3.core.Observable;
import org.json.JSONObject;

/**
 * Wraps the kanban endpoints of the account server as RxJava Observables on top of Volley. Every
 * method has the same shape: format a URL pattern onto SERVER_ACCOUNT_SYSTEM, wrap success and
 * failure in Volley listeners, build an AccountManagerRequest with the access token and accountId,
 * set the retry policy, then hand it to addToRequestQueue.
 */
public class AccountManager {
    private static final String TAG;

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //kanban

    //GET
    private static String URL_KANBAN_GET_MY_DUE_CARD_LIST;
    /**
     * Each GET pattern is formatted with accountId first, followed by the ids in the order its
     * method passes them. The placeholder count must match those arguments, or String.format
     * throws.
     */
    private static String URL_KANBAN_GET_DUE_CARD_LIST;
    private static String URL_KANBAN_GET_CARD_DETAIL;
    private static String URL_KANBAN_GET_LOG;
    private static String URL_KANBAN_GET_CARD_LOG;
    private static String URL_KANBAN_GET_ARCHIVE;
    private static String URL_KANBAN_GET_SHARE;

    //PUT
    private static String URL_KANBAN_PUT_INFO;
    /**
     * The PUT patterns are formatted with accountId alone. The kanban, board and card ids for
     * these calls travel in the JSON body instead of the path.
     */
    private static String URL_KANBAN_PUT_BOARD_TITLE;
    private static String URL_KANBAN_PUT_BOARD_POSITION;
    private static String URL_KANBAN_PUT_CARD_POSITION;
    private static String URL_KANBAN_PUT_CARD_TITLE;
    private static String URL_KANBAN_PUT_CARD_ARCHIVE;
    private static String URL_KANBAN_PUT_CARD_UNARCHIVE;

    //DELETE
    private static String URL_KANBAN_DELETE_BOARD;

    /**
     * Fetches due cards for the account. accountId is the only value placed into the path.
     */
    public Observable<JSONObject> kanbanGetMyDueCardList(long accountId, String accessToken) {
        // The Observable is cold: nothing is built or queued until someone subscribes, and each
        // subscriber sends its own request. The URL is formatted inside create, so a retry or
        // resubscribe reads SERVER_ACCOUNT_SYSTEM again. An exception thrown before the try, such
        // as a String.format argument mismatch, still reaches the subscriber as onError, because
        // Observable.create routes it there.
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_MY_DUE_CARD_LIST
                    , accountId);

            // On success the single response is emitted once and the stream completes, so each
            // subscription yields at most one value.
            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanGetMyDueCardList: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanGetMyDueCardList error:" + volleyError.toString() + ", statusCode:" + statusCode);
                // switchLink is given the URL that failed and runs before onError, so anything
                // triggered from onError, such as a resubscribe, runs after it.
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            int method = Request.Method.GET;

            try {
                // GET requests carry a null body. Every id they need is already in the formatted
                // URL.
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , null
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                // Volley waits 5000 ms for the first attempt and retries up to 3 times. Each retry
                // adds the current timeout times 1.0 to it, so the timeouts run 5000, 10000, 20000
                // and then 40000 ms. That is four attempts in all, and the error listener may fire
                // only after about 75 s. Every method below repeats these values, so a change here
                // has to be made in each of them.
                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                Log.d(TAG, "kanbanGetMyDueCardList request:" + request.toString());
                // No cancellable is set on the emitter, so disposing the subscription does not
                // stop a request that is already queued. A result that arrives after disposal is
                // dropped by onNext. An error that arrives after disposal goes to
                // RxJavaPlugins.onError instead of the subscriber.
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Fetches the due cards of one kanban. The path is formatted with accountId and then kanbanId.
     */
    public Observable<JSONObject> kanbanGetDueCardList(long accountId, String accessToken, long kanbanId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_DUE_CARD_LIST
                    , accountId, kanbanId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanGetDueCardList: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanGetDueCardList error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            int method = Request.Method.GET;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , null
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Fetches one card. The path is formatted with accountId, kanbanId and cardId, in that order.
     */
    public Observable<JSONObject> kanbanGetCardDetail(long accountId, String accessToken, long kanbanId, long cardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_CARD_DETAIL
                    , accountId, kanbanId, cardId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanGetCardDetail: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanGetCardDetail error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            int method = Request.Method.GET;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , null
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Fetches the log of a board. The path is formatted with accountId, kanbanId and boardId.
     */
    public Observable<JSONObject> kanbanGetLog(long accountId, String accessToken, long kanbanId, long boardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_LOG
                    , accountId, kanbanId, boardId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanGetLog: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanGetLog error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            int method = Request.Method.GET;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , null
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Fetches the log of one card. The path takes four values, in order: accountId, kanbanId,
     * boardId, cardId.
     */
    public Observable<JSONObject> kanbanGetCardLog(long accountId, String accessToken, long kanbanId, long boardId, long cardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_CARD_LOG
                    , accountId, kanbanId, boardId, cardId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanGetCardLog: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanGetCardLog error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            int method = Request.Method.GET;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , null
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Fetches archived items of a board. The path is formatted with accountId, kanbanId and
     * boardId.
     */
    public Observable<JSONObject> kanbanGetArchive(long accountId, String accessToken, long kanbanId, long boardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_ARCHIVE
                    , accountId, kanbanId, boardId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanGetArchive: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanGetArchive error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            int method = Request.Method.GET;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , null
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Fetches sharing data for a kanban. The path is formatted with accountId and kanbanId.
     */
    public Observable<JSONObject> kanbanGetShare(long accountId, String accessToken, long kanbanId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_SHARE
                    , accountId, kanbanId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanGetShare: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanGetShare error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            int method = Request.Method.GET;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , null
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Updates a kanban's title and cover or background. Only accountId goes into the path;
     * kanbanId, title and either coverObject or background go into the body.
     */
    public Observable<JSONObject> kanbanPutInfo(long accountId, String accessToken, long kanbanId, String title, int background, String coverObject) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_INFO
                    , accountId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanPutInfo: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanPutInfo error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject jsonBodyObj = new JSONObject();
            try {
                // coverObject must not be null, because isEmpty is called on it. Pass "" to choose
                // the background branch.
                jsonBodyObj.put("kanbanId", kanbanId);
                jsonBodyObj.put("title", title);
                // A non-empty coverObject is sent alone and background is left out. An empty one
                // sends background together with an empty coverObject, so the two are never both
                // meaningful in one body.
                if (!coverObject.isEmpty()) {
                    jsonBodyObj.put("coverObject", coverObject);
                } else {
                    jsonBodyObj.put("background", background);
                    jsonBodyObj.put("coverObject", "");
                }
            } catch (Exception e) {
                emitter.onError(e);
            }

            int method = Request.Method.PUT;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , jsonBodyObj
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                // Under this policy, a PUT that times out is sent again with the same body, up to
                // 3 more times. The server can therefore receive one update more than once before
                // any response is delivered.
                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Renames a board. The body carries kanbanId, boardId and title.
     */
    public Observable<JSONObject> kanbanPutBoardTitle(long accountId, String accessToken, long kanbanId, long boardId, String title) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_BOARD_TITLE
                    , accountId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanPutBoardTitle: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanPutBoardTitle error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject jsonBodyObj = new JSONObject();
            try {
                jsonBodyObj.put("kanbanId", kanbanId);
                jsonBodyObj.put("boardId", boardId);
                jsonBodyObj.put("title", title);
            } catch (Exception e) {
                emitter.onError(e);
            }

            int method = Request.Method.PUT;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , jsonBodyObj
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Moves a board. The body carries kanbanId, boardId and a double position.
     */
    public Observable<JSONObject> kanbanPutBoardPosition(long accountId, String accessToken, long kanbanId, long boardId, double position) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_BOARD_POSITION
                    , accountId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanPutBoardPosition: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanPutBoardPosition error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject jsonBodyObj = new JSONObject();
            try {
                jsonBodyObj.put("kanbanId", kanbanId);
                jsonBodyObj.put("boardId", boardId);
                // JSONObject.put with a double throws JSONException for NaN or infinite values, so
                // position must be a finite number.
                jsonBodyObj.put("position", position);
            } catch (Exception e) {
                emitter.onError(e);
            }

            int method = Request.Method.PUT;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , jsonBodyObj
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Moves a card, possibly to another board. The body carries kanbanId, cardId, the target
     * boardId and a double position.
     */
    public Observable<JSONObject> kanbanPutCardPosition(long accountId, String accessToken, long kanbanId, long boardId, long cardId, double position) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_CARD_POSITION
                    , accountId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanPutCardPosition: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanPutCardPosition error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject jsonBodyObj = new JSONObject();
            try {
                jsonBodyObj.put("kanbanId", kanbanId);
                jsonBodyObj.put("cardId", cardId);
                jsonBodyObj.put("boardId", boardId);
                // As with board positions, position must be finite, or JSONObject.put throws
                // JSONException.
                jsonBodyObj.put("position", position);
            } catch (Exception e) {
                emitter.onError(e);
            }

            int method = Request.Method.PUT;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , jsonBodyObj
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Renames a card. The body carries kanbanId, cardId and title.
     */
    public Observable<JSONObject> kanbanPutCardTitle(long accountId, String accessToken, long kanbanId, long cardId, String title) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_CARD_TITLE
                    , accountId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanPutCardTitle: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanPutCardTitle error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject jsonBodyObj = new JSONObject();
            try {
                jsonBodyObj.put("kanbanId", kanbanId);
                jsonBodyObj.put("cardId", cardId);
                jsonBodyObj.put("title", title);
            } catch (Exception e) {
                emitter.onError(e);
            }

            int method = Request.Method.PUT;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , jsonBodyObj
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Archives a card. The body carries only kanbanId and cardId.
     */
    public Observable<JSONObject> kanbanPutCardArchive(long accountId, String accessToken, long kanbanId, long cardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_CARD_ARCHIVE
                    , accountId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanPutCardArchive: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanPutCardArchive error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject jsonBodyObj = new JSONObject();
            try {
                jsonBodyObj.put("kanbanId", kanbanId);
                jsonBodyObj.put("cardId", cardId);
            } catch (Exception e) {
                emitter.onError(e);
            }

            int method = Request.Method.PUT;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , jsonBodyObj
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Restores an archived card, with the same body shape as kanbanPutCardArchive.
     */
    public Observable<JSONObject> kanbanPutCardUnarchive(long accountId, String accessToken, long kanbanId, long cardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_CARD_UNARCHIVE
                    , accountId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanPutCardUnarchive: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanPutCardUnarchive error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject jsonBodyObj = new JSONObject();
            try {
                jsonBodyObj.put("kanbanId", kanbanId);
                jsonBodyObj.put("cardId", cardId);
            } catch (Exception e) {
                emitter.onError(e);
            }

            int method = Request.Method.PUT;

            try {
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , jsonBodyObj
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Deletes a board. Like the GET calls, every id is placed in the path: accountId, kanbanId,
     * boardId.
     */
    public Observable<JSONObject> kanbanDeleteBoard(long accountId, String accessToken, long kanbanId, long boardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_DELETE_BOARD
                    , accountId, kanbanId, boardId);

            Response.Listener listener = (Response.Listener<JSONObject>) response -> {
                Log.d(TAG, "kanbanDeleteBoard: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };

            Response.ErrorListener errorListener = volleyError -> {
                String statusCode;
                if (volleyError.networkResponse != null) {
                    statusCode = String.valueOf(volleyError.networkResponse.statusCode);
                } else {
                    statusCode = "null";
                }

                Log.d(TAG, "kanbanDeleteBoard error:" + volleyError.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            int method = Request.Method.DELETE;

            try {
                // DELETE is sent with a null body. Under the retry policy it may be sent again
                // after a timeout, even if the first attempt already reached the server.
                AccountManagerRequest request = new AccountManagerRequest(method
                        , url
                        , null
                        , listener
                        , errorListener
                        , accessToken
                        , accountId
                );

                DefaultRetryPolicy policy = new DefaultRetryPolicy(5000
                        , 3
                        , 1.0F);
                request.setRetryPolicy(policy);
                addToRequestQueue(request);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }


}
