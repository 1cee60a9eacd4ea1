/*
 * Wraps account-server requests used by the chat room screens and turns each server reply into
 * calls on a small callback interface declared next to its method. Each method looks up the
 * account id and/or token for the given account in PreferenceUtil, then starts an AccountManager
 * request. Replies come back either through an RxJava stream or through an
 * AccountManager.OnResponseListener. Most streams are subscribed on the io scheduler and deliver
 * on the Android main thread. A "status" of 1 is read as success almost everywhere. The class
 * keeps no state besides TAG, so the methods are independent and can be called in any order.
 */
package com.cymevia.securecomm.ui2.model;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.KanbanData;
import com.cymevia.securecomm.db.data.UserProfileBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatRoomRemoteDataSource {
    private static final String TAG = ChatRoomRemoteDataSource.class.getSimpleName();

    /**
     * Receives the outcome of joinGroupRemote; the failure text is the throwable's toString(), not
     * a server message.
     */
    public interface JoinGroupRemoteCallback {
        void JoinGroupRemoteSuccess();
        void JoinGroupRemoteFailed(String s);
    }

    /**
     * Sends the add-friend request and parses the reply into ContactData before handing it to the
     * callback. Any error, whether from the request or from the map step, reaches the error
     * lambda, which reports the throwable's text and then prints its stack trace.
     */
    public void addFriendRemote(long chatroomId, String chatroomName, String inviteCode, int inviteSource, AddFriendRemoteCallback callback) {
        AccountManager.getInstance().addFriend(chatroomId, chatroomName, inviteCode, inviteSource)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(jsonObject -> {
                    // A new Gson is built per reply, and because map comes after observeOn, this
                    // parsing runs on the main thread.
                    Gson gson = new GsonBuilder().create();
                    return DataManager.fromJson(gson, jsonObject.toString(), ContactData.class);
                })
                .subscribe(contactData -> {
                    callback.addFriendRemoteSuccess(contactData);
                }, throwable -> {
                    callback.addFriendRemoteFailed(throwable.toString());
                    throwable.printStackTrace();
                });
    }

    /**
     * Sends the same AccountManager.addFriend request as addFriendRemote but drops the parsed
     * contact and only signals success. The map step is still part of the chain, so an exception
     * thrown while parsing the reply turns into JoinGroupRemoteFailed.
     */
    public void joinGroupRemote(long chatroomId, String chatroomName, String inviteCode, int inviteSource, JoinGroupRemoteCallback callback) {
        AccountManager.getInstance().addFriend(chatroomId, chatroomName, inviteCode, inviteSource)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(jsonObject -> {
                    Gson gson = new GsonBuilder().create();
                    return DataManager.fromJson(gson, jsonObject.toString(), ContactData.class);
                })
                .subscribe(contactData -> {
                    callback.JoinGroupRemoteSuccess();
                }, throwable -> {
                    callback.JoinGroupRemoteFailed(throwable.toString());
                    throwable.printStackTrace();
                });
    }

    /**
     * Has no failure method, so callers hear nothing when the board cannot be fetched.
     */
    public interface GetKanbanRemoteCallback {
        void getKanbanRemoteSuccess(KanbanData data);
    }

    /**
     * Fetches board info and calls back only when "status" is 1; any other status produces no
     * callback at all. getInt throws when "status" is missing, and RxJava routes an exception
     * thrown in the success lambda to the error lambda, which logs it and records it in
     * Crashlytics.
     */
    public void getKanBanInfoRemote(String myAccount, String kanbanId, GetKanbanRemoteCallback callback) {
        AccountManager.getInstance().kanbanGetInfo(PreferenceUtil.getInstance().getAccountId(myAccount),
                PreferenceUtil.getInstance().getToken(myAccount),
                kanbanId
                ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (response.getInt("status") == 1) {
                        // The board is built from the reply's "data" object; if that object is
                        // missing, the exception takes the same error path.
                        callback.getKanbanRemoteSuccess(new KanbanData(response.getJSONObject("data")));
                    }
                }, e -> {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                });
    }

    public interface GetQrcodeInfoRemoteCallback {
        void getQrcodeInfoRemoteSuccess(JSONObject response);
        void getQrcodeInfoRemoteNotFound();
    }

    /**
     * Looks up QR code info for a room. A status of 1 passes the full reply to the success method.
     * Any other status, a request error, or an exception while reading "status" all end in
     * getQrcodeInfoRemoteNotFound, so callers cannot tell "not found" from a network failure.
     */
    public void getQrcodeInfoRemote(String myAccount, String roomId, GetQrcodeInfoRemoteCallback callback) {
        AccountManager.getInstance().getQrcodeInfo(PreferenceUtil.getInstance().getAccountId(myAccount),
                PreferenceUtil.getInstance().getToken(myAccount),
                roomId
                ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
                    if (response.getInt("status") == 1) {
                        callback.getQrcodeInfoRemoteSuccess(response);
                    } else {
                        callback.getQrcodeInfoRemoteNotFound();
                    }
                }, throwable -> {
                    callback.getQrcodeInfoRemoteNotFound();
                });
    }

    public interface QrcodeGroupInviteRemoteCallback {
        void QrcodeGroupInviteRemoteSuccess(JSONObject response);
        void QrcodeGroupInviteRemoteBlock();
    }

    /**
     * Posts the deep link as a QR code action. Status 1 passes the full reply to the success
     * method. Status values other than 1 and 57 produce no callback. Errors are only logged and
     * sent to Crashlytics.
     */
    public void qrCodeGroupInviteRemote(String myAccount, String deepLink, long chatroomId, QrcodeGroupInviteRemoteCallback callback) {
        AccountManager.getInstance().postQrcodeAction(PreferenceUtil.getInstance().getAccountId(myAccount),
                PreferenceUtil.getInstance().getToken(myAccount), deepLink)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Read once so that both status codes are checked against the same value.
                    int status = response.getInt("status");
                    if (status == 1) {
                        callback.QrcodeGroupInviteRemoteSuccess(response);
                    } else if (status == 57) {
                        // status 57: the invite is blocked
                        callback.QrcodeGroupInviteRemoteBlock();
                    }

                }, throwable -> {
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }

    public interface SetDeleteMsgRemoteCallback {
        void SetDeleteMsgRemoteSuccess(long chatroomId);
    }

    /**
     * Listener-based: only a status of 1 calls back, echoing the chatroomId passed in. Other
     * statuses, JSON or cast errors, and request failures all end without any callback.
     */
    public void setDeletedMessagesRemote(String myAccount, long chatroomId, String sn, JSONObject deviceInfoBody, SetDeleteMsgRemoteCallback callback) {
        AccountManager.getInstance().setDeletedMessages(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                try {
                    // The listener hands over an Object; a reply that is not a JSONObject throws
                    // ClassCastException, which the catch below absorbs.
                    JSONObject jObj = (JSONObject) object;
                    if (jObj.getInt("status")==1) {
                        callback.SetDeleteMsgRemoteSuccess(chatroomId);
                    }
                } catch (Exception ex){
                }
            }

            @Override
            public void onRequestFail(Exception e) {

            }
        }, PreferenceUtil.getInstance().getAccountId(myAccount),
                PreferenceUtil.getInstance().getToken(myAccount), sn, deviceInfoBody);
    }

    public interface GetProfileRemoteCallback {
        void GetProfileRemoteSuccess(UserProfileBean data);
        void GetProfileRemoteFailed();
    }

    /**
     * Fetches one user's profile. Success needs a "data" array with at least one element, and the
     * first element is turned into a UserProfileBean by ConstantUtil.handleUserProfile. A missing
     * "data", an empty array, or any exception while reading gives GetProfileRemoteFailed. A
     * request error also records the exception in Crashlytics.
     */
    public void getProfileByIdRemote(String myAccount, long targetId, GetProfileRemoteCallback callback) {
        AccountManager.getInstance().getProfileByUserId(PreferenceUtil.getInstance().getAccountId(myAccount),
                PreferenceUtil.getInstance().getToken(myAccount), targetId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    try {
                        JsonArray dataArray;
                        // The org.json reply is re-serialized and parsed with Gson because
                        // handleUserProfile takes a Gson JsonObject. For example,
                        // {"status":1,"data":[{...}]} yields the inner object. A "data" value that
                        // is not an array throws, and the catch turns that into failure.
                        JsonObject jProfile = new JsonParser().parse(jsonObject.toString()).getAsJsonObject();
                        if (jProfile.has("data")) {
                            dataArray = jProfile.getAsJsonArray("data");

                            if (dataArray.size() > 0) {
                                // Only the first entry is used; any further entries are ignored.
                                JsonElement jsonData = dataArray.get(0);
                                JsonObject dataObj = jsonData.getAsJsonObject();
                                UserProfileBean userProfileBean = ConstantUtil.handleUserProfile(dataObj);
                                callback.GetProfileRemoteSuccess(userProfileBean);
                            } else {
                                callback.GetProfileRemoteFailed();
                            }
                        } else {
                            callback.GetProfileRemoteFailed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callback.GetProfileRemoteFailed();
                    }
                },e -> {
                    callback.GetProfileRemoteFailed();
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                });
    }

    public interface GetPostDataRemoteCallback {
        void GetPostDataRemoteSuccess(JSONObject jsonObject);
        void GetPostDataRemoteFailed();
    }

    /**
     * Forwards the whole reply without checking "status"; the failure method runs only when the
     * request itself fails.
     */
    public void getPostDataRemote(String myAccount, long postId, GetPostDataRemoteCallback callback) {
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                JSONObject jObj = (JSONObject)object;
                callback.GetPostDataRemoteSuccess(jObj);
            }

            @Override
            public void onRequestFail(Exception e) {
                callback.GetPostDataRemoteFailed();
            }
        };
        AccountManager.getInstance().getPost(listener, PreferenceUtil.getInstance().getAccountId(myAccount),
                PreferenceUtil.getInstance().getToken(myAccount), postId);
    }

    public interface GetPostCardDatasRemoteCallback {
        void GetPostCardDatasRemoteSuccess(JSONObject jsonData);
        void GetPostCardDatasRemoteFailed();
    }

    /**
     * Requests the room's note list with fixed false and -1L arguments. Only status 1 counts as
     * success. A different status, a reply without a readable "status", or a request failure all
     * give GetPostCardDatasRemoteFailed.
     */
    public void getPostCardDatasRemote(String myAccount, String chatroomId, GetPostCardDatasRemoteCallback callback) {
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                JSONObject jObj = (JSONObject)object;
                try {
                    if (jObj.getInt("status")==1) {
                        callback.GetPostCardDatasRemoteSuccess(jObj);
                    } else {
                        callback.GetPostCardDatasRemoteFailed();
                    }
                } catch (Exception e) {
                    // Logs the raw reply text so that malformed responses can be inspected.
                    Log.d(TAG, "Get room note list fail json error :" + jObj.toString());
                    callback.GetPostCardDatasRemoteFailed();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.d(TAG, "Get room note list error, read data from cache :" + e.getMessage());
                callback.GetPostCardDatasRemoteFailed();
            }
        };
        AccountManager.getInstance().getRoomNoteList(listener, PreferenceUtil.getInstance().getAccountId(myAccount),
                PreferenceUtil.getInstance().getToken(myAccount), chatroomId, false, -1L);
    }

    public interface GetBotMenuRemoteCallback {
        void GetBotMenuRemoteSuccess(JSONArray jsonArray);
        void GetBotMenuRemoteFailed();
    }

    /**
     * Fetches a bot's menu and, on status 1, passes back only the "actions" array. A missing
     * "actions" array throws JSONException, which is recorded in Crashlytics and reported as
     * failure. Every reply is logged in full before it is checked.
     */
    public void getBotMenuRemote(String myAccount, long botId, GetBotMenuRemoteCallback callback) {
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                try {
                    JSONObject jsonObject = (JSONObject) object;
                    Log.d(TAG, jsonObject.toString());
                    if (jsonObject.getInt("status")==1) {
                        JSONArray actionsBody = jsonObject.getJSONArray("actions");
                        callback.GetBotMenuRemoteSuccess(actionsBody);
                    } else {
                        callback.GetBotMenuRemoteFailed();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    callback.GetBotMenuRemoteFailed();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                callback.GetBotMenuRemoteFailed();
            }
        };
        AccountManager.getInstance().getBotMenu(listener, PreferenceUtil.getInstance().getAccountId(myAccount),
                PreferenceUtil.getInstance().getToken(myAccount), botId);
    }

    public interface BlockContactRemoteCallback {
        void BlockContactRemoteSuccess(JSONObject object);
        void BlockContactRemoteFailed();
    }

    /**
     * Sends the peer id array unchanged to the block endpoint. Status 1 returns the whole reply.
     * Other statuses, read errors and request errors report failure; only read errors are also
     * recorded in Crashlytics.
     */
    public void blockContactRemote(String myAccount, JSONArray peerIds, BlockContactRemoteCallback callback) {
        AccountManager.getInstance().setContactBlock(PreferenceUtil.getInstance().getAccountId(myAccount),
                PreferenceUtil.getInstance().getToken(myAccount), peerIds).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    try {
                        if (jsonObject.getInt("status") == 1) {
                            callback.BlockContactRemoteSuccess(jsonObject);
                        } else {
                            callback.BlockContactRemoteFailed();
                        }
                    } catch (Exception e) {
                        callback.BlockContactRemoteFailed();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }, throwable -> {
                    callback.BlockContactRemoteFailed();
                });
    }

    public interface CreateReminderRemoteCallback {
        void CreateReminderRemoteNoPermission();
        void CreateReminderRemoteFailed();
        void CreateReminderRemoteSuccess(long interval);
    }

    /**
     * The repeat count is derived before the request is sent. Status 1 reports success with the
     * original interval, status 31 reports no permission, and everything else reports failure. An
     * interval of 0 throws ArithmeticException from this method synchronously, before any request
     * starts.
     */
    public void createReminderRemote(String myAccount, long chatroomId, long triggerAt, long interval, String content, CreateReminderRemoteCallback callback) {
        // Long division, then one more. For example, triggerAt 3600000 with interval 600000 gives
        // 6 + 1 = 7. A quotient beyond int range is truncated by the cast.
        int nTimes = (int) (triggerAt / interval) + 1;
        AccountManager.getInstance().createReminder(PreferenceUtil.getInstance().getAccountId(myAccount),
                PreferenceUtil.getInstance().getToken(myAccount),
                myAccount, content, chatroomId, nTimes, interval, false)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(jsonObject -> {
                    // optInt defaults to 0, so a reply without "status" falls into the failure
                    // branch instead of throwing.
                    int status = jsonObject.optInt("status", 0);
                    if (status == 1) {
                        callback.CreateReminderRemoteSuccess(interval);
                    } else if (status == 31) {
                        callback.CreateReminderRemoteNoPermission();
                    } else {
                        callback.CreateReminderRemoteFailed();
                    }
                }, throwable -> {
                    callback.CreateReminderRemoteFailed();
                });
    }

    public interface LeaveAnonGroupRemoteCallback {
        void LeaveAnonGroupRemoteSuccess(long chatroomId);
        void LeaveAnonGroupRemoteFailed();
    }

    /**
     * Unlike the other Rx methods, this one delivers on Schedulers.single(). Both callbacks
     * therefore run on a background thread, and any UI work in them must switch to the main
     * thread. The account string itself, not a looked-up account id, is sent along with the token.
     */
    public void leaveAnonymousGroupRemote(String myAccount, long anonymousRoomId, LeaveAnonGroupRemoteCallback callback) {
        AccountManager.getInstance().anonymousRoomLeave(myAccount, PreferenceUtil.getInstance().getToken(myAccount),
                anonymousRoomId).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(
                        jsonAPIResponse -> {
                            // getInt throws when "status" is absent; that exception reaches the
                            // error lambda and becomes LeaveAnonGroupRemoteFailed.
                            int status = jsonAPIResponse.getInt("status");
                            if (status == 1) {
                                callback.LeaveAnonGroupRemoteSuccess(anonymousRoomId);
                            } else {
                                callback.LeaveAnonGroupRemoteFailed();
                            }
                        }, throwable -> {
                            callback.LeaveAnonGroupRemoteFailed();
                        }
                );
    }

    public interface GetPrevMessagesRemoteCallback {
        void GetPrevMessagesRemoteSuccess(JSONObject jsonObject);
        void GetPrevMessagesRemoteFailed();
    }

    /**
     * Picks the message box path from the room type. Type 0 maps to a chatroom path and every
     * other type to an anonymous path, so type 0 with id 42 gives "chatroom/42/MessageBox". The
     * path is sent along with lastSn, and only a reply with status 1 is passed on.
     */
    public void getPrevMessagesRemote(String myAccount, GroupInfo chatroomData, long lastSn, GetPrevMessagesRemoteCallback callback) {
        String endPoint = chatroomData.getType() == 0 ? "chatroom/%s/MessageBox" : "anonymous/%s/MessageBox";
        // Locale.ENGLISH keeps the number formatting fixed regardless of the device locale.
        endPoint = String.format(Locale.ENGLISH, endPoint, chatroomData.getId());
        String myToken = PreferenceUtil.getInstance().getToken(myAccount);

        AccountManager.getInstance().getPrevMessage(myAccount, myToken, endPoint, lastSn)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    Log.d(TAG, "Get RevMessage:" + result);
                    boolean status_ok = result.optInt("status", 0) == 1;
                    if (status_ok) {
                        callback.GetPrevMessagesRemoteSuccess(result);
                    } else {
                        callback.GetPrevMessagesRemoteFailed();
                    }
                }, throwable -> {
                    callback.GetPrevMessagesRemoteFailed();
                });
    }

    public interface KickFromChatroomRemoteCallback {
        void KickFromChatroomRemoteSuccess();
        void KickFromChatroomRemoteFailed();
    }

    /**
     * The same account string is passed both as the requester and as the final member argument. On
     * success, the callback runs first and the group row is deleted from this account's local
     * database afterwards. Listeners therefore still find the row while they are being notified.
     */
    public void kickFromChatroomRemote(String myAccount, GroupInfo groupInfo, KickFromChatroomRemoteCallback kickFromChatroomRemoteCallback) {
        AccountManager.getInstance().kickFromChatroom(myAccount, PreferenceUtil.getInstance().getToken(myAccount), groupInfo.getId(), myAccount)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    // Statuses 1, 31 and 51 are all treated as success; for example 51 goes to the
                    // success branch, while 0 or a missing status value goes to failure.
                    if (data.getStatus() != 1 && data.getStatus() != 31 && data.getStatus() != 51) {
                        kickFromChatroomRemoteCallback.KickFromChatroomRemoteFailed();
                    } else  {
                        kickFromChatroomRemoteCallback.KickFromChatroomRemoteSuccess();
                        // The local group is removed only in the success branch; on a request
                        // error the local row stays.
                        SecureCommDBManager.getInstance(myAccount).deleteGroup(groupInfo.getId());
                    }
                }, throwable -> {
                    kickFromChatroomRemoteCallback.KickFromChatroomRemoteFailed();
                });
    }

    public interface CheckOtherUserStateRemoteCallback {
        void CheckOtherUserStateRemoteSuccess(boolean isOn2Fa);
        void CheckOtherUserStateRemoteFailed();
    }

    /**
     * Queries the friend's state by account name and reports only the "active2fa" flag. No status
     * is checked, and optBoolean yields false when the key is missing, so an unexpected reply
     * reads as 2FA being off.
     */
    public void checkOtherUserState(String myAccount, Contact friend, CheckOtherUserStateRemoteCallback callback) {
        AccountManager.getInstance().getOtherUserState(myAccount, friend.getAccountName())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    Log.d(TAG, "checkOtherUserState: " + jsonObject);
                    callback.CheckOtherUserStateRemoteSuccess(jsonObject.optBoolean("active2fa"));
                }, throwable -> {
                    callback.CheckOtherUserStateRemoteFailed();
                });
    }

    /**
     * Used by addFriendRemote; the failure text is the throwable's toString().
     */
    public interface AddFriendRemoteCallback {
        void addFriendRemoteFailed(String s);
        void addFriendRemoteSuccess(ContactData data);
    }
}
