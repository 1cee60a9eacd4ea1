package com.cymevia.securecomm.api.account;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.cymevia.securecomm.api.account.data.UploadContactData;
import com.cymevia.securecomm.api.net.AccountManagerRequest;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.ServerConstant;

import io.reactivex.rxjava3.core.Observable;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps each account-system endpoint as a Volley request. Every Observable method is cold: nothing
 * is sent until subscription, and each subscription sends a new request. A success emits exactly
 * one JSONObject and then completes. A failure emits only an error.
 */
public class AccountManager {
    private static final String TAG;

    /**
     * These templates are static and shared by every instance, and they are appended to
     * SERVER_ACCOUNT_SYSTEM. Most are passed to String.format, which throws on a null template.
     * That failure would surface as onError.
     */
    private static String URL_CHANGE_USER_PUBLISH_TOKEN;
    private static String URL_GET_RECOMMEND_FRIEND;

    private static String URL_POST_QRCODE_ACTION;
    private static String URL_GET_QRCODE_FRIEND;
    private static String URL_POST_QRCODE_FRIEND;
    private static String URL_DELETE_QRCODE_FRIEND;

    private static String URL_GET_QRCODE_CHATROOM;
    private static String URL_POST_QRCODE_CHATROOM;
    private static String URL_POST_QRCODE_CHATROOM_SWITCH;
    private static String URL_DELETE_QRCODE_CHATROOM;

    private static String URL_POST_INVITE_BOT;
    private static String URL_POST_KICK_BOT;
    private static String URL_POST_PRIVATE_MESSAGE_PERMISSION;

    private static String URL_PUT_MEMBER_ADMIN_LEVEL;
    private static String URL_PUT_SET_MESSAGE_SURVIVAL_TIME;

    public Observable<JSONObject> postQrcodeAction(long userId, String languageCode, String token) {
        // Observable.create routes an exception thrown in this lambda to onError. A String.format
        // or substring failure outside the try blocks therefore still reaches the subscriber
        // instead of crashing the caller.
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_QRCODE_ACTION;
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "postQrcodeAction: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "postQrcodeAction error: " + error.toString());
                // switchLink is called with the failed URL on every error, before the subscriber
                // sees the error. Anything the subscriber does from onError therefore runs after
                // the switch. Every method in this class keeps this order.
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject content = new JSONObject();
            try {
                // Both the id and the token go in the JSON body. The URL is the bare template and
                // is not formatted.
                content.put("userId", userId);
                content.put("token", token);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST, url, content, responseListener, errorListener, languageCode, userId);
                // With DefaultRetryPolicy(5000, 3, 1f) the timeout grows by itself after each
                // timeout: 5 s, 10 s, 20 s, 40 s. That is up to 4 attempts and about 75 s before
                // the error listener runs. A POST that times out is sent again, so the server can
                // receive it more than once.
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getQrcodeFriend(long userId, String languageCode) {
        return Observable.create(emitter -> {
            // userId fills the only format specifier in the template.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_QRCODE_FRIEND, userId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getQrcodeFriend: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getQrcodeFriend error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                // GET requests pass a null body. The server reads everything from the URL.
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.GET, url, null, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> postQrcodeFriend(long userId, String languageCode) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_QRCODE_FRIEND;
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "postQrcodeAction: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "postQrcodeAction error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject content = new JSONObject();
            try {
                content.put("userId", userId);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST, url, content, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> deleteQrcodeFriend(long userId, String languageCode) {
        return Observable.create(emitter -> {
            // The id travels in the URL and the DELETE carries no body.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_DELETE_QRCODE_FRIEND, userId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "deleteQrcodeFriend: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "deleteQrcodeFriend error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.DELETE, url, null, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getQrcodeChatroom(long userId, String languageCode, long roomId) {
        return Observable.create(emitter -> {
            // Arguments fill the template's format specifiers in order: userId first, then roomId.
            // The template must list them in that order.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_QRCODE_CHATROOM, userId, roomId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getQrcodeChatroom: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getQrcodeChatroom error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.GET, url, null, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> syncUserContact(String token, String env, List<UploadContactData.ContactsBean> contacts) {
        return Observable.create(emitter -> {
            // The path is a literal rather than one of the static templates, so it is unaffected
            // by whatever values those templates hold.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + "/letstalk/user/address-book/sync";
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "syncUserContact response: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                String statusCode = "null";
                // networkResponse is null when no HTTP response arrived, such as on a timeout or a
                // lost connection. The log then shows the text "null" instead of a status code.
                if (error.networkResponse != null) {
                    statusCode = String.valueOf(error.networkResponse.statusCode);
                }
                Log.d(TAG, "syncUserContact error:" + error.toString() + ", statusCode:" + statusCode);
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                JSONObject content = new JSONObject();
                // Gson turns the list into a JSON string and JSONArray parses it back. An empty
                // list sends "contacts": []. A null list serializes to "null", which JSONArray
                // rejects, so the catch below reports it through onError.
                content.put("contacts", new JSONArray(new Gson().toJson(contacts)));
                // This overload takes env and the token twice in place of languageCode and userId.
                // Its arguments do not line up with the other methods' calls.
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST, url, content, responseListener, errorListener, env, token, token) {
                    @Override
                    public byte[] getBody() {
                        return super.getBody();
                    }
                };
                // Contact sync allows a 30 s first timeout and one retry that doubles it to 60 s.
                // That is at most 2 attempts, about 90 s in the worst case.
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1f));
                Log.d(TAG, "syncUserContact request:" + accountManagerRequest.toString());
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> postQrcodeChatroom(long userId, String languageCode, long roomId) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_QRCODE_CHATROOM;
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "postQrcodeChatroom: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "postQrcodeChatroom error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject content = new JSONObject();
            try {
                content.put("userId", userId);
                content.put("room", roomId);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST, url, content, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> postQrcodeChatroomSwitch(long userId, String languageCode, long roomId, boolean state) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_QRCODE_CHATROOM_SWITCH;
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "postQrcodeChatroomSwitch: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "postQrcodeChatroomSwitch error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject content = new JSONObject();
            try {
                content.put("userId", userId);
                content.put("room", roomId);
                // The flag is sent as the integer 1 or 0, not as a JSON boolean.
                content.put("state", state ? 1 : 0);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST, url, content, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> deleteQrcodeChatroom(long userId, String languageCode, long roomId) {
        return Observable.create(emitter -> {
            // Uses the same argument order as the GET for a chatroom: userId, then roomId.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_DELETE_QRCODE_CHATROOM, userId, roomId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "deleteQrcodeChatroom: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "deleteQrcodeChatroom error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.DELETE, url, null, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getRecommendFriend(long userId, String languageCode) {
        return Observable.create(emitter -> {
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_GET_RECOMMEND_FRIEND, userId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getRecommendFriend: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getRecommendFriend error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.GET, url, null, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> postInviteBot(long userId, String languageCode, String userName, long roomId, String botNameWithPrefix) {
        return Observable.create(emitter -> {
            // An empty name throws StringIndexOutOfBoundsException and a null name throws
            // NullPointerException. Both reach the subscriber as onError before any request is
            // built.
            String botName = botNameWithPrefix.substring(1); // drop the leading prefix character
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_INVITE_BOT;
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "postInviteBot: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "postInviteBot error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject content = new JSONObject();
            try {
                content.put("user_name", userName);
                content.put("room_id", roomId);
                content.put("bot_name", botName);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST, url, content, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> postKickBot(long userId, String languageCode, String userName, long roomId, String botNameWithPrefix) {
        return Observable.create(emitter -> {
            // The same rule applies here: the name needs at least one character, or the subscriber
            // gets an error and no request is sent.
            String botName = botNameWithPrefix.substring(1); // drop the leading prefix character
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + URL_POST_KICK_BOT;
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "postKickBot: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "postKickBot error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject content = new JSONObject();
            try {
                content.put("user_name", userName);
                content.put("room_id", roomId);
                content.put("bot_name", botName);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST, url, content, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> postPrivateMessagePermission(long userId, String languageCode, long userIdTo, boolean privateMessagePermission) {
        return Observable.create(emitter -> {
            // The sender's id fills the first specifier and the target user's id fills the second.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_POST_PRIVATE_MESSAGE_PERMISSION, userId, userIdTo);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "postPrivateMessagePermission: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "postPrivateMessagePermission error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject content = new JSONObject();
            try {
                // Sent as 1 or 0, like the chatroom switch state.
                content.put("privateMessagePermission", privateMessagePermission ? 1 : 0);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.POST, url, content, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> setMemberAdminLevel(long userId, String languageCode, long roomId, long adminLevel) {
        return Observable.create(emitter -> {
            // Only adminLevel goes in the body; the user and room are identified by the URL.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_PUT_MEMBER_ADMIN_LEVEL, userId, roomId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "setMemberAdminLevel: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "setMemberAdminLevel error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            JSONObject content = new JSONObject();
            try {
                content.put("adminLevel", adminLevel);
            } catch (Exception e) {
                emitter.onError(e);
            }

            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT, url, content, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> setMessageSurvivalTime(long userId, String languageCode, long roomId, long survivalTime) {
        return Observable.create(emitter -> {
            // The survival time is placed in the URL as the third format argument, after userId
            // and roomId. The PUT carries no body.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_PUT_SET_MESSAGE_SURVIVAL_TIME, userId, roomId, survivalTime);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "setMessageSurvivalTime: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "setMessageSurvivalTime error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT, url, null, responseListener, errorListener, languageCode, userId);
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    public Observable<JSONObject> getMemberAdminLevel(long userId, String languageCode, long roomId) {
        return Observable.create(emitter -> {
            // This read uses the same template as setMemberAdminLevel with GET instead of PUT.
            // Editing URL_PUT_MEMBER_ADMIN_LEVEL changes both calls.
            String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_PUT_MEMBER_ADMIN_LEVEL, userId, roomId);
            Response.Listener<JSONObject> responseListener = response -> {
                Log.d(TAG, "getMemberAdminLevel: " + response);
                emitter.onNext(response);
                emitter.onComplete();
            };
            Response.ErrorListener errorListener = error -> {
                Log.d(TAG, "getMemberAdminLevel error: " + error.toString());
                ServerConstant.switchLink(url);
                emitter.onError(error);
            };
            try {
                AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.GET, url, null, responseListener, errorListener, languageCode, userId);
                Log.i(TAG, "getMemberAdminLevel, accountManagerRequest: " + accountManagerRequest.toString());
                accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
                addToRequestQueue(accountManagerRequest);
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            }
        });
    }

    /**
     * Unlike the Observable methods, this sends as soon as it is called and reports through the
     * listener. The listener must be non-null, because both callbacks are invoked without a check.
     * The given JSON is sent unchanged as the PUT body.
     */
    public void updatePublishToken(OnResponseListener listener, long userId, String languageCode, JSONObject jsonObject) {
        String url = ServerConstant.SERVER_ACCOUNT_SYSTEM + String.format(URL_CHANGE_USER_PUBLISH_TOKEN, userId);
        Response.Listener<JSONObject> responseListener = response -> {
            Log.d(TAG, "updatePublishToken: " + response);
            listener.onRequestSuccess(response);
        };
        Response.ErrorListener errorListener = error -> {
            Log.d(TAG, "updatePublishToken error: " + error.toString());
            ServerConstant.switchLink(url);
            listener.onRequestFail(error);
        };
        try {
            AccountManagerRequest accountManagerRequest = new AccountManagerRequest(Request.Method.PUT, url, jsonObject, responseListener, errorListener, languageCode, userId);
            accountManagerRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 3, 1f));
            Log.d(TAG, "updatePublishToken request: " + accountManagerRequest.toString());
            addToRequestQueue(accountManagerRequest);
        } catch (Exception e) {
            // If building or queueing the request throws, the exception is only printed. Neither
            // listener callback is called, so the caller gets no result.
            e.printStackTrace();
        }
    }

    /**
     * Result callback for updatePublishToken. onRequestSuccess receives the response JSONObject,
     * and onRequestFail receives the Volley error after switchLink has run.
     */
    public interface OnResponseListener {
        void onRequestSuccess(Object success);
        void onRequestFail(Exception error);
    }
}
