/*
 * Fetches reminders from the account service, links each one to the local database of the given
 * account, and hands results to caller-supplied callbacks. Each loader sends the account name and
 * stored token, runs the request on the RxJava IO scheduler, and on status 1 passes the "data"
 * array to handleReminderInfo. That method turns entries into ReminderBean objects joined to a
 * contact or group and to the stored message. The last parsed list is kept in a shared field that
 * the loaders' error paths pass on. Deletion and overview calls follow the same
 * request-then-callback shape, while like and unlike use a listener-based call instead.
 */
package com.cymevia.securecomm.ui2.model;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.ReminderBean;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class ReminderDataModel {
    private final static String TAG = ReminderDataModel.class.getSimpleName();

    /**
     * Most recent list built by handleReminderInfo in any loader, written on an IO thread. The
     * error handlers pass this field on, so before the first successful load they deliver null,
     * and later they deliver the previous result.
     */
    private ArrayList<ReminderBean> reminderBeans;

    public ReminderDataModel() {

    }

    /**
     * Loads reminders for createTime through getReminder with the stored account id and token.
     * Both subscribeOn and observeOn use Schedulers.io(), so the callback runs on an IO thread and
     * the caller must move any UI work to the main thread. A status other than 1, or an exception
     * while building the list, produces no callback at all.
     */
    public void getReminderByCreateTimeAction(String accountName, long createTime, onDataReadyCallback callback) {
        AtomicInteger tryAgain = new AtomicInteger();
        AccountManager.getInstance().getReminder(
                        PreferenceUtil.getInstance().getAccountId(accountName),
                        PreferenceUtil.getInstance().getToken(accountName),
                        accountName,
                        createTime)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(result -> {
                    JsonObject retObj = new JsonParser().parse(result.toString()).getAsJsonObject();
                    int returnCode = retObj.get("status").getAsInt();
                    if (returnCode == 1) {
                        try {
                            JsonArray dataObj = retObj.get("data").getAsJsonArray();

                            // The field is assigned before the callback, and the error handler
                            // below reads it.
                            reminderBeans = handleReminderInfo(dataObj, accountName);

                            callback.onDataReady(reminderBeans, tryAgain.get());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, error -> {
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                    callback.onDataReady(reminderBeans, tryAgain.get());
                });
    }

    /**
     * Same flow as getReminderByCreateTimeAction, but through getReminderEndTime, which also takes
     * the endTime boundary and the desc ordering flag. The raw response is logged before parsing.
     */
    public void getReminderByEndTimeAction(String accountName, long endTime, boolean desc, onDataReadyCallback callback) {
        AtomicInteger tryAgain = new AtomicInteger();
        AccountManager.getInstance().getReminderEndTime(
                        PreferenceUtil.getInstance().getAccountId(accountName),
                        PreferenceUtil.getInstance().getToken(accountName),
                        accountName,
                        endTime,
                        desc)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(result -> {
                    Log.d(TAG, "getReminderByEndTimeAction, isDesc: " + desc + ", data: " + result.toString());
                    JsonObject retObj = new JsonParser().parse(result.toString()).getAsJsonObject();
                    int returnCode = retObj.get("status").getAsInt();
                    if (returnCode == 1) {
                        try {
                            JsonArray dataObj = retObj.get("data").getAsJsonArray();

                            reminderBeans = handleReminderInfo(dataObj, accountName);
                            callback.onDataReady(reminderBeans, tryAgain.get());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, error -> {
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                    callback.onDataReady(reminderBeans, tryAgain.get());
                });
    }

    /**
     * Builds one ReminderBean per JSON entry, copying only the fields that are present, so absent
     * ones keep the bean's defaults. The topic decides the link: "user/<name>" looks up a contact
     * by the second path segment, and "chatroom/<id>" parses that segment as a long group id.
     * Entries whose topic starts with neither are dropped, so the result can be shorter than the
     * input. A non-numeric chatroom id, or a topic with no second segment, throws out of this
     * method, and the caller's catch then skips the callback for the whole batch.
     */
    private ArrayList<ReminderBean> handleReminderInfo(JsonArray dataObj, String accountName) {
        ArrayList<ReminderBean> reminders = new ArrayList<>();
        for (int i = 0; i < dataObj.size(); i++) {
            ReminderBean reminderBean = new ReminderBean();

            JsonObject reminderObj = dataObj.get(i).getAsJsonObject();
            if (reminderObj.has("id")) {
                reminderBean.setId(reminderObj.get("id").getAsString());
            }
            if (reminderObj.has("messageId")) {
                reminderBean.setMessageId(reminderObj.get("messageId").getAsLong());
            }
            if (reminderObj.has("topic")) {
                reminderBean.setTopic(reminderObj.get("topic").getAsString());
            }
            if (reminderObj.has("every")) {
                reminderBean.setEvery(reminderObj.get("every").getAsLong());
            }
            if (reminderObj.has("limit")) {
                reminderBean.setLimit(reminderObj.get("limit").getAsInt());
            }
            if (reminderObj.has("createTime")) {
                reminderBean.setCreateTime(reminderObj.get("createTime").getAsLong());
            }
            if (reminderObj.has("self")) {
                reminderBean.setSelf(reminderObj.get("self").getAsInt());
            }

            // End time: with self == 1 it is one interval after createTime, otherwise limit - 1
            // intervals after it. Example: createTime 1000, every 60, limit 3 gives 1000 + 60 * 2
            // = 1120, and with self 1 it gives 1060. A limit of 0 yields an end time one interval
            // before createTime.
            if (reminderBean.getSelf() == 1) {
                reminderBean.setEndTime(reminderBean.getCreateTime() + reminderBean.getEvery());
            } else {
                reminderBean.setEndTime(reminderBean.getCreateTime() + reminderBean.getEvery() * (reminderBean.getLimit() - 1));
            }

            if (reminderBean.getTopic().startsWith("user")) {
                String[] topicArray = reminderBean.getTopic().split("/");
                String contactAccountName = topicArray[1];
                // The contact may be null when the name is not in the local contacts, and it is
                // set on the bean either way.
                Contact contact = SecureCommDBManager.getInstance(accountName).getContactByAccountName(contactAccountName);
                reminderBean.setContact(contact);

                // The reminder's messageId is used as a global message id. When no such message is
                // stored locally, the bean gets neither a message object nor a section type.
                ChatMessage message = SecureCommDBManager.getInstance(accountName).getMessageByGlobalId(reminderBean.getMessageId());
                if (message != null) {
                    handleReminderType(reminderBean, message);
                    reminderBean.setMessageObj(message);
                }

                reminders.add(reminderBean);
            } else if (reminderBean.getTopic().startsWith("chatroom")) {
                String[] topicArray = reminderBean.getTopic().split("/");
                long voiceGroupId = Long.parseLong(topicArray[1]);
                GroupInfo groupInfo = SecureCommDBManager.getInstance(accountName).getGroupInfoById(voiceGroupId);
                reminderBean.setGroupInfo(groupInfo);

                // Group reminders use the group-message lookup with the same messageId. A miss
                // likewise leaves message and section type unset.
                GroupChatMessage chatMessage = SecureCommDBManager.getInstance(accountName).getGroupMessageByGlobalId(reminderBean.getMessageId());
                if (chatMessage != null) {
                    handleGroupReminderType(reminderBean, chatMessage);
                    reminderBean.setMessageObj(chatMessage);
                }

                reminders.add(reminderBean);
            }
        }

        return reminders;
    }

    /**
     * Copies the chat message's type into the bean's section type, using 0 when there is no
     * message.
     */
    private void handleReminderType(ReminderBean reminderBean, ChatMessage message) {
        if (message == null) {
            reminderBean.setSectionType(0);
        } else {
            reminderBean.setSectionType(message.getMsgType());
        }
    }

    /**
     * Group counterpart of handleReminderType, with the same mapping.
     */
    private void handleGroupReminderType(ReminderBean reminderBean, GroupChatMessage message) {
        if (message == null) {
            reminderBean.setSectionType(0);
        } else {
            reminderBean.setSectionType(message.getMsgType());
        }
    }

    /**
     * Sends deleteLike for the post's noteId using the stored id and token for username. A noteId
     * of 0 returns before any request is made.
     */
    public void markUnLike(PostBean postBean, String username) {
        if (postBean.getNoteId() == 0) {
            return;
        }

        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                JSONObject retObj = (JSONObject) response;
                try {
                    retObj.getInt("status");
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestFail(Exception e) {
            }
        };

        AccountManager.getInstance().deleteLike(responseListener, PreferenceUtil.getInstance().getAccountId(username),
                PreferenceUtil.getInstance().getToken(username),
                postBean.getNoteId());
    }

    /**
     * Sends postLike for the post's noteId with the same noteId-0 guard as markUnLike.
     */
    public void markIsLike(PostBean postBean, String username) {
        if (postBean.getNoteId() == 0) {
            return;
        }

        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                JSONObject retObj = (JSONObject) response;
                try {
                    retObj.getInt("status");
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestFail(Exception e) {
            }
        };

        AccountManager.getInstance().postLike(responseListener, PreferenceUtil.getInstance().getAccountId(username),
                PreferenceUtil.getInstance().getToken(username),
                postBean.getNoteId());
    }

    /**
     * Deletes one reminder by id and maps the outcome to an int: 1 when the server status is 1,
     * and 0 for any other status or a request error. If the callback itself throws while handling
     * 1, it is called a second time with 0.
     */
    public void deleteReminderAction(String accountName, String reminderId, onDeleteReminderCallback callback) {
        AtomicInteger tryAgain = new AtomicInteger();
        AccountManager.getInstance().deleteReminder(
                        PreferenceUtil.getInstance().getAccountId(accountName),
                        PreferenceUtil.getInstance().getToken(accountName),
                        accountName,
                        reminderId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(result -> {
                    JsonObject retObj = new JsonParser().parse(result.toString()).getAsJsonObject();
                    int returnCode = retObj.get("status").getAsInt();
                    if (returnCode == 1) {
                        try {
                            callback.onDeleteReminder(returnCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onDeleteReminder(0);
                        }
                    } else {
                        callback.onDeleteReminder(0);
                    }
                }, error -> {
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                    callback.onDeleteReminder(0);
                });
    }

    /**
     * Loads reminders for dateTime through getReminder and logs the requested time as a readable
     * date. Parsing, the shared field and the callback rules match getReminderByCreateTimeAction.
     */
    public void getReminderByDateAction(String accountName, long dateTime, onDataReadyCallback callback) {
        Log.d(TAG, "getReminderByDateAction, currentTime: " + dateTime + ", detail: " + Tools.getDateTimeYMDHMStr(dateTime));
        AtomicInteger tryAgain = new AtomicInteger();
        AccountManager.getInstance().getReminder(
                        accountName,
                        PreferenceUtil.getInstance().getToken(accountName),
                        accountName,
                        dateTime)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(result -> {
                    JsonObject retObj = new JsonParser().parse(result.toString()).getAsJsonObject();
                    Log.i(TAG, "getReminderByDateAction, dataObj: " + retObj.toString());
                    int returnCode = retObj.get("status").getAsInt();
                    if (returnCode == 1) {
                        try {
                            JsonArray dataObj = retObj.get("data").getAsJsonArray();

                            reminderBeans = handleReminderInfo(dataObj, accountName);

                            callback.onDataReady(reminderBeans, tryAgain.get());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, error -> {
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                    callback.onDataReady(reminderBeans, tryAgain.get());
                });
    }

    /**
     * Fetches the overview for dateTime and converts each "data" entry, read as a string, into a
     * Long. The list is created per call, so the error callback never receives another request's
     * values. A status other than 1, or a non-numeric entry, gives no callback.
     */
    public void getReminderOverviewAction(String accountName, long dateTime, onOverviewDataReadyCallback callback) {
        ArrayList<Long> cachedContacts = new ArrayList<>();
        AtomicInteger tryAgain = new AtomicInteger();
        AccountManager.getInstance().getReminderOverview(
                        accountName,
                        PreferenceUtil.getInstance().getToken(accountName),
                        accountName,
                        dateTime)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(result -> {
                    JsonObject retObj = new JsonParser().parse(result.toString()).getAsJsonObject();
                    int returnCode = retObj.get("status").getAsInt();
                    if (returnCode == 1) {
                        try {
                            JsonArray dataArray = retObj.get("data").getAsJsonArray();
                            for (int i = 0; i < dataArray.size(); i++) {
                                cachedContacts.add(Long.parseLong(dataArray.get(i).getAsString()));
                            }
                            callback.onOverviewDataReady(cachedContacts, tryAgain.get());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, error -> {
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                    callback.onOverviewDataReady(cachedContacts, tryAgain.get());
                });
    }

    /**
     * Called on an IO thread. On the error path the list may be null, or may be an earlier result.
     */
    public interface onDataReadyCallback {
        void onDataReady(ArrayList<ReminderBean> reminderBeans, int i);
    }

    public interface onMarkLikeCallback {
        void onMarkIsLikeSuccess();

        void onMarkUnLikeSuccess();
    }

    /**
     * Receives 1 on success and 0 on any failure, on an IO thread.
     */
    public interface onDeleteReminderCallback {
        void onDeleteReminder(int i);
    }

    /**
     * Receives the overview values parsed to Long, on an IO thread.
     */
    public interface onOverviewDataReadyCallback {
        void onOverviewDataReady(ArrayList<Long> cachedContacts, int i);
    }
}
