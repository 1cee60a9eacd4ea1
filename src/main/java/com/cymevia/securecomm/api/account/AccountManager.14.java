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
 * Wraps the kanban endpoints of the account server as Observables. Each call builds its URL from
 * SERVER_ACCOUNT_SYSTEM plus a format template, sends an AccountManagerRequest carrying the access
 * token and user id, and maps the Volley callbacks onto the emitter.
 */
public class AccountManager {

    private static final String TAG;
    
    /**
     * Each of these is a String.format template appended to SERVER_ACCOUNT_SYSTEM. Every method
     * fills userId first; the delete, get and notify templates also take further path values in
     * the order their callers pass them.
     */
    private static String URL_KANBAN_PUT_CARD_EDIT;
    private static String URL_KANBAN_PUT_SHARE_INVITE;
    private static String URL_KANBAN_PUT_SHARE_KICK;
    private static String URL_KANBAN_DELETE_CARD;
    private static String URL_KANBAN_DELETE_REPLY;
    private static String URL_KANBAN_NOTIFY_EXPIRE;
    private static String URL_KANBAN_FILE_ADD_POST;
    private static String URL_KANBAN_FILE_DELETE_PUT;
    private static String URL_KANBAN_ARCHIVE_ALL;

    /**
     * The tag templates follow the same rule: the GET and DELETE templates take kanbanId, and the
     * DELETE template also takes tagId, after userId. The POST and PUT templates take only userId
     * and carry the rest in the body.
     */
    private static String URL_KANBAN_DELETE_TAG;
    private static String URL_KANBAN_GET_TAG;
    private static String URL_KANBAN_PUT_TAG;
    private static String URL_KANBAN_POST_TAG;
    
    
    /**
     * Sends days both in the path and as "offset" in a POST body. Emits the server's JSON reply.
     */
    public Observable<JSONObject> kanbanNotifyExpire(long userId, String accessToken, int days) {
        // The Observable is cold. Nothing is sent until subscription, and every subscription sends
        // its own request. On success it emits exactly one JSONObject and then completes.
        return Observable.create(emitter -> {
            // The URL templates take their format arguments in a fixed order. Here that is userId
            // then days. Changing a template's placeholders requires changing this argument list
            // to match.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_NOTIFY_EXPIRE, userId, days);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanNotifyExpire: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                // networkResponse is null when no HTTP response arrived, such as after a timeout
                // or with no connection. In that case the literal text "null" is logged in place
                // of a status code.
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanNotifyExpire error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject params = new JSONObject();
            try {
                // days goes both into the URL and into the body as "offset". Both places must
                // change together.
                params.put("offset", days);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST,
                        url, params, response, error, accessToken, userId);
                // Volley's DefaultRetryPolicy adds timeout × multiplier to the timeout after each
                // failed attempt, so 5000 ms with multiplier 1.0 doubles: 5000, 10000, 20000, then
                // 40000 ms. With 3 retries that is 4 attempts, and up to about 75 s before the
                // error listener runs. Every method in this class uses the same policy.
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Removes the given viewers from a kanban's sharing through a PUT body of kanbanId and a
     * viewers array.
     */
    public Observable<JSONObject> kanbanPutShareKick(long userId, String accessToken, long kanbanId, ArrayList<Long> viewers) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_SHARE_KICK, userId);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanPutShareKick: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPutShareKick error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            // A null viewers list still sends "viewers" as an empty array. A failure on one
            // element skips only that element.
            JSONArray viewersJson = new JSONArray();
            if (viewers != null) {
                for (int i = 0; i < viewers.size(); i++) {
                    try {
                        viewersJson.put(viewers.get(i));
                    } catch (Exception ignored) {

                    }
                }
            }

            JSONObject params = new JSONObject();
            try {
                params.put("kanbanId", kanbanId);
                params.put("viewers", viewersJson);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT,
                        url, params, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Shares a kanban with the given viewers. editAuth is sent as given, with no local check of
     * its range.
     */
    public Observable<JSONObject> kanbanPutShareInvite(long userId, String accessToken, long kanbanId, ArrayList<Long> viewers, int editAuth) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_SHARE_INVITE, userId);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanPutShareInvite: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPutShareInvite error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            // As in kanbanPutShareKick, a null list becomes an empty "viewers" array rather than
            // an omitted key.
            JSONArray viewersJson = new JSONArray();
            if (viewers != null) {
                for (int i = 0; i < viewers.size(); i++) {
                    try {
                        viewersJson.put(viewers.get(i));
                    } catch (Exception ignored) {

                    }
                }
            }

            JSONObject params = new JSONObject();
            try {
                params.put("kanbanId", kanbanId);
                params.put("viewers", viewersJson);
                params.put("editAuth", editAuth);
            } catch (Exception e) {
                emitter.onError(e);
            }
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT,
                        url, params, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Partial card update. Every optional field is omitted when null or -1, and the list fields
     * follow the null, empty or non-empty rule described at the delegates and tagIds branches.
     */
    public Observable<JSONObject> kanbanPutCardEdit(long userId, String accessToken, long kanbanId, long boardId,
                                                long cardId, String title, int color, String payload,
                                                long expire, ArrayList<Long> delegates, ArrayList<Long> cardLabels, String coverObjectId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_CARD_EDIT, userId);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanPutCardEdit: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPutCardEdit error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONArray delegatesJson = new JSONArray();
            // The array is filled only for a non-empty list, matching the branch below that sends
            // it only when the list has entries.
            if (delegates != null && delegates.size() > 0) {
                for (int i = 0; i < delegates.size(); i++) {
                    try {
                        delegatesJson.put(delegates.get(i));
                    } catch (Exception ignored) {

                    }
                }
            }

            JSONArray cardLabelsJson = new JSONArray();
            if (cardLabels != null) {
                for (int i = 0; i < cardLabels.size(); i++) {
                    try {
                        cardLabelsJson.put(cardLabels.get(i));
                    } catch (Exception ignored) {

                    }
                }
            }

            JSONObject params = new JSONObject();
            try {
                params.put("kanbanId", kanbanId);
                params.put("cardId", cardId);
                // The title, coverObject and payload keys are added only when non-null, so a call
                // can change a subset of the card's fields.
                if (title != null) {
                    params.put("title", title);
                }
                if (coverObjectId != null) {
                    params.put("coverObject", coverObjectId);
                }
                // Here -1 means "leave out". The same rule applies to expire and boardId below: a
                // caller passing -1 sends no such key. Any real value of -1 cannot be sent through
                // this method.
                if (color != -1) {
                    params.put("color", color);
                }
                if (payload != null) {
                    params.put("payload", payload);
                }
                if (expire != -1) {
                    params.put("expire", expire);
                }
                if (boardId != -1) {
                    params.put("boardId", boardId);
                }
                // Three cases give three payloads. A null list leaves "delegates" out, an empty
                // list sends an empty string, and a non-empty list sends the JSON array of ids.
                // Callers choose the case by passing null or an empty list.
                if (delegates != null) {
                    if (delegates.size() > 0) {
                        params.put("delegates", delegatesJson);
                    } else {
                        params.put("delegates", "");
                    }
                }
                // The tag ids follow the same three-way rule as delegates, sent under the key
                // "tagIds": null omits the key, empty sends an empty string, and non-empty sends
                // the array.
                if (cardLabels != null) {
                    if (cardLabels.size() > 0) {
                        params.put("tagIds", cardLabelsJson);
                    } else {
                        params.put("tagIds", "");
                    }
                }
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT,
                        url, params, response, error, accessToken, userId);
                // The built request is logged before the retry policy is set, so the logged form
                // shows the request as constructed.
                Log.d(TAG, accountManagerRequest.toString());
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * The ids travel only in the path, in the order userId, kanbanId, replyId. The DELETE carries
     * no body.
     */
    public Observable<JSONObject> kanbanDeleteReply(long userId, String accessToken, long kanbanId, long replyId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_DELETE_REPLY, userId,
                    kanbanId, replyId);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanPostReply: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostReply error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.DELETE,
                        url, null, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Path order is userId, kanbanId, cardId. There is no body.
     */
    public Observable<JSONObject> kanbanDeleteCard(long userId, String accessToken, long kanbanId, long cardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_DELETE_CARD, userId, kanbanId, cardId);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanDeleteCard: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanDeleteCard error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.DELETE,
                        url, null, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Attaches files to a card. fileObjects is passed through as given and is not copied or
     * checked here.
     */
    public Observable<JSONObject> kanbanFileAdd(long userId, String accessToken, long kanbanId,
                                                long cardId, JSONArray fileObjects) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_FILE_ADD_POST, userId);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanFilePost: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanFilePost error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("kanbanId", kanbanId);
                params.put("cardId", cardId);
                // A null or empty fileObjects sends no "files" key. The request still goes out
                // with only kanbanId and cardId.
                if (fileObjects != null && fileObjects.length() > 0) {
                    params.put("files", fileObjects);
                }
            } catch(Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST,
                        url, params, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Archives the cards of one board in a kanban through a PUT of kanbanId and boardId.
     */
    public Observable<JSONObject> kanbanCardArchiveAll(long userId, String accessToken, long kanbanId, long boardId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_ARCHIVE_ALL, userId);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanCardArchiveAll: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanCardArchiveAll error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("kanbanId", kanbanId);
                params.put("boardId", boardId);
            } catch(Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT,
                        url, params, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanCardArchiveAll accountManagerRequest:" + accountManagerRequest.toString());
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Removes files from a card. The ids go under "objectIds" exactly as given.
     */
    public Observable<JSONObject> kanbanFileDelete(long userId, String accessToken, long kanbanId, long cardId, JSONArray fileObjects) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_FILE_DELETE_PUT, userId);

            Response.Listener<JSONObject> response = responseJSONObj -> {
                Log.d(TAG, "kanbanFileDelete: " + responseJSONObj);
                emitter.onNext(responseJSONObj);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanFileDelete error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("kanbanId", kanbanId);
                params.put("cardId", cardId);
                // org.json's put with a null value removes the key, so a null fileObjects sends no
                // "objectIds" at all.
                params.put("objectIds", fileObjects);
            } catch(Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT,
                        url, params, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Creates a tag. The name is sent under "title" and the colour under "color", with no local
     * checks.
     */
    public Observable<JSONObject> kanbanPostTag(long userId, String accessToken, long kanbanId, String tagName, int tagColor) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_POST_TAG, userId);

            Response.Listener<JSONObject> response = responseJson -> {
                Log.d(TAG, "kanbanPostTag response: " + responseJson);
                emitter.onNext(responseJson);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPostTag error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("kanbanId", kanbanId);
                params.put("title", tagName);
                params.put("color", tagColor);
            } catch(Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST,
                        url, params, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanPostTag request:" + accountManagerRequest.toString());
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Reads a kanban's tags through a GET with kanbanId in the path and no body.
     */
    public Observable<JSONObject> kanbanGetTag(long userId, String accessToken, long kanbanId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_GET_TAG, userId, kanbanId);

            Response.Listener<JSONObject> response = responseJson -> {
                Log.d(TAG, "kanbanGetTag response: " + responseJson);
                emitter.onNext(responseJson);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanGetTag error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.GET,
                        url, null, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanGetTag request:" + accountManagerRequest.toString());
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Path order is userId, kanbanId, tagId. There is no body.
     */
    public Observable<JSONObject> kanbanDeleteTag(long userId, String accessToken, long kanbanId, long tagId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_DELETE_TAG, userId, kanbanId, tagId);

            Response.Listener<JSONObject> response = responseJson -> {
                Log.d(TAG, "kanbanDeleteTag response: " + responseJson);
                emitter.onNext(responseJson);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanDeleteTag error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.DELETE,
                        url, null, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanDeleteTag request:" + accountManagerRequest.toString());
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Updates a tag. The tagId goes in the body, not the path, unlike kanbanDeleteTag.
     */
    public Observable<JSONObject> kanbanPutTag(long userId, String accessToken, long kanbanId, long tagId, String tagName, int tagColor) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_KANBAN_PUT_TAG, userId);

            Response.Listener<JSONObject> response = responseJson -> {
                Log.d(TAG, "kanbanPutTag response: " + responseJson);
                emitter.onNext(responseJson);
                emitter.onComplete();
            };

            Response.ErrorListener error = volleyError -> {
                String statusCode = volleyError.networkResponse != null ? String.valueOf(volleyError.networkResponse.statusCode) : "null";
                Log.d(TAG, "kanbanPutTag error:" + volleyError.toString() + ", statusCode:" + statusCode);

                // 切换节点
                ServerConstant.switchLink(url);
                emitter.onError(volleyError);
            };

            JSONObject params = new JSONObject();
            try {
                params.put("kanbanId", kanbanId);
                params.put("tagId", tagId);
                params.put("title", tagName);
                params.put("color", tagColor);
            } catch(Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT,
                        url, params, response, error, accessToken, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1.0f));
                Log.d(TAG, "kanbanPutTag request:" + accountManagerRequest.toString());
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }
}
