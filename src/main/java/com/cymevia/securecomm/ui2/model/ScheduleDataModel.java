/*
 * Fetches scheduled messages from the account service, links each one to the local database of the
 * given account, and reports results through caller-supplied callbacks. The loaders (by date, by
 * topic, and already-sent by topic) run the request on the RxJava IO scheduler and parse the
 * response with org.json. On status 1 they pass the "data" array to handleScheduleInfo, which
 * builds ScheduleBean objects carrying decoded message content, a contact or group, and the stored
 * message. Deletion and overview calls parse with Gson and report only a status or a list of
 * values. All callbacks run on an IO thread.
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
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleDataModel {
    private final static String TAG = ScheduleDataModel.class.getSimpleName();

    /**
     * Last list built by handleScheduleInfo in any loader. Error paths here do not reuse it and
     * pass a new empty list instead.
     */
    private ArrayList<ScheduleBean> scheduleBeans;

    public ScheduleDataModel() {

    }

    /**
     * Loads schedules for dateTime. optInt defaults status to 0, so a missing status counts as a
     * failure and gives no callback. optJSONArray returns null for a missing or non-array "data",
     * which makes handleScheduleInfo throw inside the try, so that case also gives no callback.
     */
    public void getScheduleByDateAction(String accountName, long dateTime, onDataReadyCallback callback) {
        Log.d(TAG, "getScheduleByDateAction, currentTime: " + dateTime + ", detail: " + Tools.getDateTimeYMDHMStr(dateTime));
        AtomicInteger tryAgain = new AtomicInteger();
        AccountManager.getInstance().getSchedule(
                        accountName,
                        PreferenceUtil.getInstance().getToken(accountName),
                        accountName,
                        dateTime)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(result -> {
                    JSONObject retObj = new JSONObject(result.toString());
                    Log.i(TAG, "getScheduleByDateAction, dataObj: " + retObj.toString());
                    int returnCode = retObj.optInt("status", 0);
                    if (returnCode == 1) {
                        try {
                            JSONArray dataObj = retObj.optJSONArray("data");

                            scheduleBeans = handleScheduleInfo(dataObj, accountName);
                            Log.i(TAG, "getScheduleByDateAction, scheduleBeans: " + scheduleBeans.toString());
                            callback.onDataReady(scheduleBeans, tryAgain.get());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, error -> {
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                    // Request errors always call back, with an empty list rather than earlier
                    // data.
                    callback.onDataReady(new ArrayList<>(), tryAgain.get());
                });
    }

    /**
     * Builds one ScheduleBean per entry, in input order, and keeps every entry whatever its topic.
     * Fields are copied only when present. hour and minutes become decimal strings of their
     * numeric value, so hour 9 becomes "9" with no padding, and isRepeat is false when absent. A
     * non-numeric chatroom id, or a topic with no second segment, throws out of this method and
     * aborts the whole batch in the caller.
     */
    private ArrayList<ScheduleBean> handleScheduleInfo(JSONArray dataObj, String accountName) {
        ArrayList<ScheduleBean> schedules = new ArrayList<>();
        for (int i = 0; i < dataObj.length(); i++) {
            ScheduleBean scheduleBean = new ScheduleBean();

            // optJSONObject returns null for an element that is not an object, and the has() call
            // below then throws.
            JSONObject scheduleObj = dataObj.optJSONObject(i);
            if (scheduleObj.has("id")) {
                scheduleBean.setId(scheduleObj.optString("id"));
            }
            if (scheduleObj.has("endDate")) {
                scheduleBean.setEndDate(scheduleObj.optLong("endDate"));
            }
            if (scheduleObj.has("nextSendTime")) {
                scheduleBean.setNextSendTime(scheduleObj.optLong("nextSendTime"));
            }
            if (scheduleObj.has("sentTime")) {
                scheduleBean.setSentTime(scheduleObj.optLong("sentTime"));
            }
            if (scheduleObj.has("hour")) {
                scheduleBean.setHour(String.valueOf(scheduleObj.optLong("hour")));
            }
            if (scheduleObj.has("minutes")) {
                scheduleBean.setMinutes(String.valueOf(scheduleObj.optLong("minutes")));
            }
            if (scheduleObj.has("globalId")) {
                scheduleBean.setGlobalId(scheduleObj.optLong("globalId"));
            }
            scheduleBean.setRepeat(scheduleObj.optBoolean("isRepeat"));
            if (scheduleObj.has("message")) {
                JSONObject messageObj = scheduleObj.optJSONObject("message");
                if (messageObj.has("topic")) {
                    scheduleBean.setTopic(messageObj.optString("topic"));
                }
                if (messageObj.has("payload")) {
                    // The payload is a JSON string parsed in its own try. A malformed payload only
                    // leaves content and type unset, and the schedule is still kept.
                    String payloadObj = messageObj.optString("payload");
                    try {
                        JSONObject payloadObjJson = new JSONObject(payloadObj);
                        if (payloadObjJson.has("hash_content")) {
                            String encryptedContent = payloadObjJson.optString("hash_content");
                            // The decoded text is stored on the bean and also written back into
                            // the message JSON under hash_content_msg, so readers of getMessage
                            // see it beside the original field.
                            String content = SecureKeyUtil.getInstance().decodeBase64(encryptedContent);
                            messageObj.put("hash_content_msg", content);
                            scheduleBean.setMessageContent(content);
                        }
                        if (payloadObjJson.has("type")) {
                            scheduleBean.setType(payloadObjJson.optInt("type"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The message JSON is attached after the payload step, so it already carries
                // hash_content_msg when decoding succeeded.
                scheduleBean.setMessage(messageObj);
            }

            // First linking pass: the contact or group is set only when the lookup finds one, so a
            // miss leaves the field unset.
            if (scheduleBean.getTopic().startsWith("user")) {
                String[] topicArray = scheduleBean.getTopic().split("/");
                String contactAccountName = topicArray[1];
                Contact contact = SecureCommDBManager.getInstance(accountName).getContactByAccountName(contactAccountName);
                if (contact != null) {
                    scheduleBean.setContact(contact);
                }
            } else if (scheduleBean.getTopic().startsWith("chatroom")) {
                String[] topicArray = scheduleBean.getTopic().split("/");
                long voiceGroupId = Long.parseLong(topicArray[1]);
                GroupInfo groupInfo = SecureCommDBManager.getInstance(accountName).getGroupInfoById(voiceGroupId);
                if (groupInfo != null) {
                    scheduleBean.setGroupInfo(groupInfo);
                }
            }

            // For a globalId other than -1, the same lookups run again without null checks, so a
            // missing contact or group is set to null. The stored chat or group message with that
            // global id is then attached when it exists.
            if (scheduleBean.getGlobalId() != -1) {
                if (scheduleBean.getTopic().startsWith("user")) {
                    String[] topicArray = scheduleBean.getTopic().split("/");
                    String contactAccountName = topicArray[1];
                    Contact contact = SecureCommDBManager.getInstance(accountName).getContactByAccountName(contactAccountName);
                    scheduleBean.setContact(contact);
                    ChatMessage message = SecureCommDBManager.getInstance(accountName).getMessageByGlobalId(scheduleBean.getGlobalId());
                    if (message != null) {
                        scheduleBean.setMessageObj(message);
                    }
                } else if (scheduleBean.getTopic().startsWith("chatroom")) {
                    String[] topicArray = scheduleBean.getTopic().split("/");
                    long voiceGroupId = Long.parseLong(topicArray[1]);
                    GroupInfo groupInfo = SecureCommDBManager.getInstance(accountName).getGroupInfoById(voiceGroupId);
                    scheduleBean.setGroupInfo(groupInfo);

                    GroupChatMessage message = SecureCommDBManager.getInstance(accountName).getGroupMessageByGlobalId(scheduleBean.getGlobalId());
                    if (message != null) {
                        scheduleBean.setMessageObj(message);
                    }
                }
            }

            schedules.add(scheduleBean);
        }

        return schedules;
    }

    /**
     * Deletes a schedule job by id. The callback gets 1 when the server status is 1, and 0 for any
     * other status or a request error. If the callback throws while handling 1, it is called again
     * with 0.
     */
    public void deleteScheduleAction(String accountName, String id, onDeleteScheduleCallback callback) {
        AtomicInteger tryAgain = new AtomicInteger();
        Log.i(TAG, "deleteScheduleAction, jobId: " + id);

        AccountManager.getInstance().deleteSchedule(
                        PreferenceUtil.getInstance().getAccountId(accountName),
                        PreferenceUtil.getInstance().getToken(accountName),
                        accountName,
                        id)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(result -> {
                    JsonObject retObj = new JsonParser().parse(result.toString()).getAsJsonObject();
                    int returnCode = retObj.get("status").getAsInt();
                    if (returnCode == 1) {
                        try {
                            callback.onDeleteSchedule(returnCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onDeleteSchedule(0);
                        }
                    } else {
                        callback.onDeleteSchedule(0);
                    }
                }, error -> {
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                    callback.onDeleteSchedule(0);
                });
    }

    /**
     * Same outcome mapping as deleteScheduleAction, but deleteScheduleRecord also receives
     * globalId alongside the job id.
     */
    public void deleteScheduleRecordAction(String accountName, String id, long globalId, onDeleteScheduleCallback callback) {
        AtomicInteger tryAgain = new AtomicInteger();
        Log.i(TAG, "deleteScheduleRecordAction, jobId: " + id + ", globalId: " + globalId);
        AccountManager.getInstance().deleteScheduleRecord(
                        PreferenceUtil.getInstance().getAccountId(accountName),
                        PreferenceUtil.getInstance().getToken(accountName),
                        accountName,
                        id,
                        globalId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(result -> {
                    JsonObject retObj = new JsonParser().parse(result.toString()).getAsJsonObject();
                    int returnCode = retObj.get("status").getAsInt();
                    if (returnCode == 1) {
                        try {
                            callback.onDeleteSchedule(returnCode);
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onDeleteSchedule(0);
                        }
                    } else {
                        callback.onDeleteSchedule(0);
                    }
                }, error -> {
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                    callback.onDeleteSchedule(0);
                });
    }

    /**
     * Fetches the schedule overview for dateTime, reading each "data" entry as a string and
     * parsing it to a Long. A status other than 1, or a non-numeric entry caught in the try, gives
     * no callback. Request errors call back with this call's own list.
     */
    public void getScheduleOverviewAction(String accountName, long dateTime, onOverviewDataReadyCallback callback) {
        ArrayList<Long> cachedContacts = new ArrayList<>();
        AtomicInteger tryAgain = new AtomicInteger();
        AccountManager.getInstance().getScheduleOverview(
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
     * Loads schedules for one topic and time through getScheduleByTopic. Response handling matches
     * getScheduleByDateAction: an empty list on request errors, and no callback on a status other
     * than 1.
     */
    public void getScheduleByTopicAction(String accountName, long dateTime, String topic, onDataReadyCallback callback) {
        Log.d(TAG, "getScheduleByTopicAction, currentTime: " + dateTime + ", detail: " + Tools.getDateTimeYMDHMStr(dateTime));
        AtomicInteger tryAgain = new AtomicInteger();
        AccountManager.getInstance().getScheduleByTopic(
                        accountName,
                        topic,
                        PreferenceUtil.getInstance().getToken(accountName),
                        accountName,
                        dateTime)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(result -> {
                    JSONObject retObj = new JSONObject(result.toString());
                    Log.i(TAG, "getScheduleByTopicAction, dataObj: " + retObj.toString());
                    int returnCode = retObj.optInt("status", 0);
                    if (returnCode == 1) {
                        try {
                            JSONArray dataObj = retObj.optJSONArray("data");

                            scheduleBeans = handleScheduleInfo(dataObj, accountName);
                            Log.i(TAG, "getScheduleByTopicAction, scheduleBeans: " + scheduleBeans.toString());
                            callback.onDataReady(scheduleBeans, tryAgain.get());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, error -> {
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                    callback.onDataReady(new ArrayList<>(), tryAgain.get());
                });
    }

    /**
     * Variant for already-sent schedules through getSentScheduleByTopic, with the same parsing and
     * callback rules.
     */
    public void getSentScheduleByTopicAction(String accountName, long dateTime, String topic, onDataReadyCallback callback) {
        Log.d(TAG, "getSentScheduleByTopicAction, currentTime: " + dateTime + ", detail: " + Tools.getDateTimeYMDHMStr(dateTime));
        AtomicInteger tryAgain = new AtomicInteger();
        AccountManager.getInstance().getSentScheduleByTopic(
                        accountName,
                        topic,
                        PreferenceUtil.getInstance().getToken(accountName),
                        accountName,
                        dateTime)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(result -> {
                    JSONObject retObj = new JSONObject(result.toString());
                    Log.d(TAG, "getSentScheduleByTopicAction, dataObj: " + retObj.toString());
                    int returnCode = retObj.optInt("status", 0);
                    if (returnCode == 1) {
                        try {
                            JSONArray dataObj = retObj.optJSONArray("data");

                            scheduleBeans = handleScheduleInfo(dataObj, accountName);
                            Log.i(TAG, "getSentScheduleByTopicAction, scheduleBeans: " + scheduleBeans.toString());
                            callback.onDataReady(scheduleBeans, tryAgain.get());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, error -> {
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                    callback.onDataReady(new ArrayList<>(), tryAgain.get());
                });
    }

    /**
     * Called on an IO thread. The list is never null from this class, and it is empty after a
     * request error.
     */
    public interface onDataReadyCallback {
        void onDataReady(ArrayList<ScheduleBean> scheduleBeans, int i);
    }

    /**
     * Receives 1 on success and 0 on any failure, on an IO thread.
     */
    public interface onDeleteScheduleCallback {
        void onDeleteSchedule(int i);
    }

    /**
     * Receives the overview values parsed to Long, on an IO thread.
     */
    public interface onOverviewDataReadyCallback {
        void onOverviewDataReady(ArrayList<Long> cachedContacts, int i);
    }

}
