/*
 * Backs the schedule screens: it loads scheduled messages for an account by date, by topic, or as
 * already sent, and publishes them through LiveData. Results from ScheduleDataModel come back
 * through callbacks and are posted to LiveData via runOnUIThread. A date query groups its beans by
 * topic into ScheduleItemBean summaries and is guarded by a busy flag, so an overlapping call is
 * dropped. Deletion sends the schedule id to the data model. On status 1 it either reloads the
 * topic or removes the schedule's downloaded attachments from app-private storage.
 */
package com.cymevia.securecomm.ui2.viewmodel;

import static android.content.Context.MODE_PRIVATE;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.db.data.ScheduleItemBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.ScheduleDataModel;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.internal.websocket.Base64;
import org.json.JSONObject;

public class ScheduleViewModel extends AndroidViewModel {
    private static final String TAG = ScheduleViewModel.class.getSimpleName();

    /**
     * Set by both getScheduleInfo and getSentScheduleInfo, so observers see whichever of those
     * requests answered last.
     */
    public final MutableLiveData<ArrayList<ScheduleBean>> scheduleMessageBeans = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<ScheduleItemBean>> scheduleItemBeanList = new MutableLiveData<>();

    /**
     * Timestamps from the overview request; nothing in this class sets the loading flag around it.
     */
    public final MutableLiveData<ArrayList<Long>> scheduleTimeStampList = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    /**
     * True when a date query returned at least loadMorePreTimeCounts raw beans, counted before
     * filtering.
     */
    public final MutableLiveData<Boolean> isNeedLoadMore = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isLike = new MutableLiveData<>();
    private ScheduleDataModel scheduleDataModel;
    /**
     * Busy flag for getScheduleByDate. It is set on the calling thread and cleared on the UI
     * thread after results are posted. A call made while it is set returns at once and is not
     * queued.
     */
    private boolean isHandlingData = false;
    /**
     * Maps a topic to its beans. It is rebuilt for each date query, and HashMap iteration order is
     * undefined, so the item order follows hashing rather than time.
     */
    private HashMap<String, ArrayList<ScheduleBean>> scheduleBeanHashMap;
    /**
     * Threshold for isNeedLoadMore: with 20, a result of 20 beans gives true and one of 19 gives
     * false.
     */
    private static int loadMorePreTimeCounts = 20;
    /**
     * Replaced by a new empty list after a successful delete, so a reference obtained earlier
     * keeps its old contents.
     */
    public ArrayList<ScheduleBean> currentScheduleBeans = new ArrayList<>();
    public ArrayList<ScheduleItemBean> currentScheduleItems = new ArrayList<>();

    public final MutableLiveData<Integer> deleteScheduleMsgStatus = new MutableLiveData<>();

    public ScheduleViewModel(@NonNull Application application) {
        super(application);
        scheduleDataModel = new ScheduleDataModel();
        scheduleBeanHashMap = new HashMap<>();
        // Posted to the UI thread so the initial false is set on the main thread whatever thread
        // builds this ViewModel.
        AndroidUtilities.runOnUIThread(() -> isLoading.setValue(false));
    }

    public ArrayList<ScheduleBean> getCurrentScheduleBeans() {
        return this.currentScheduleBeans;
    }

    /**
     * Stores the given list reference as is; getCurrentScheduleBeans returns this same object.
     */
    public void setCurrentReminderBeans(ArrayList<ScheduleBean> currentScheduleBeans) {
        this.currentScheduleBeans = currentScheduleBeans;
    }

    /**
     * Builds one ScheduleItemBean per topic from the schedules on the selected date and publishes
     * the list through scheduleItemBeanList.
     */
    public void getScheduleByDate(String account, long currentTimeSelected) {
        if (isHandlingData){
            return;
        }
        isHandlingData = true;
        // New containers per query, so the list already published to observers is not changed by
        // this run.
        currentScheduleItems = new ArrayList<>();
        scheduleBeanHashMap = new HashMap<>();
        AndroidUtilities.runOnUIThread(() -> isLoading.setValue(true));
        scheduleDataModel.getScheduleByDateAction(account, currentTimeSelected, (scheduleBeans, statusCode) -> {
            if (scheduleBeans != null) {
                // Uses the full result size, including beans that the loop below drops.
                AndroidUtilities.runOnUIThread(() -> isNeedLoadMore.setValue(scheduleBeans.size() >= loadMorePreTimeCounts));
                for (ScheduleBean scheduleBean : scheduleBeans) {
                    // Only beans with a non-empty id and a non-zero next send time become part of
                    // an item.
                    if (!Tools.isNullOrEmpty(scheduleBean.getId()) && scheduleBean.getNextSendTime() != 0) {
                        // Groups beans by topic, keeping the order in which the data model
                        // returned them.
                        if (scheduleBeanHashMap.containsKey(scheduleBean.getTopic())) {
                            ArrayList<ScheduleBean> items = scheduleBeanHashMap.get(scheduleBean.getTopic());
                            items.add(scheduleBean);
                            scheduleBeanHashMap.put(scheduleBean.getTopic(), items);
                        } else {
                            ArrayList<ScheduleBean> scheduleBeanList = new ArrayList<>();
                            scheduleBeanList.add(scheduleBean);
                            scheduleBeanHashMap.put(scheduleBean.getTopic(), scheduleBeanList);
                        }
                    }
                }

                Iterator iterator = scheduleBeanHashMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    ScheduleItemBean scheduleItemBean = new ScheduleItemBean();
                    Map.Entry entry = (Map.Entry) iterator.next();
                    ArrayList<ScheduleBean> value = (ArrayList<ScheduleBean>) entry.getValue();
                    scheduleItemBean.setScheduleBeans(value);
                    // Every list in the map holds at least one bean, because a list is created
                    // only with its first bean, so index 0 is safe.
                    String topic = value.get(0).getTopic();
                    scheduleItemBean.setTopic(topic);
                    // Takes the next send time of the last bean in the group: for beans returned
                    // with times A, B and C in that order, the item gets C.
                    scheduleItemBean.setNextSendTime(value.get(value.size() - 1).getNextSendTime());
                    // Marks the item as to be sent when the selected time is at or after the start
                    // time ConstantUtil derives from the synced current time. The result depends
                    // only on the selected time, so every item in a run gets the same value.
                    if (currentTimeSelected >= ConstantUtil.getStartTime(SyncTimeUtil.getTime()).getTime()) {
                        scheduleItemBean.setToBeSend(true);
                    } else {
                        scheduleItemBean.setToBeSend(false);
                    }
                    // The topic prefix decides what the row shows: "user" attaches the first
                    // bean's contact, "chatroom" its group info, and any other prefix attaches
                    // neither.
                    if (topic.startsWith("user")) {
                        scheduleItemBean.setContact(value.get(0).getContact());
                    } else if (topic.startsWith("chatroom")) {
                        scheduleItemBean.setGroupInfo(value.get(0).getGroupInfo());
                    }
                    currentScheduleItems.add(scheduleItemBean);
                }

                // Publishes the items and releases the busy flag in one UI-thread task, so a new
                // query can start only after observers have the list.
                AndroidUtilities.runOnUIThread(() -> {
                    Log.d(TAG, "getScheduleByDate, currentScheduleItems: " + currentScheduleItems.toString());
                    scheduleItemBeanList.setValue(currentScheduleItems);
                    isLoading.setValue(false);
                    isHandlingData = false;
                });
            } else {
                // release the busy flag so later requests are not ignored
                AndroidUtilities.runOnUIThread(() -> {
                    // On a null result the item list and isNeedLoadMore keep their previous
                    // values.
                    isLoading.setValue(false);
                    isHandlingData = false;
                });
            }
        });
    }

    /**
     * Chooses a deletion helper by message type; any other type leaves the files alone. An
     * exception in a helper, such as a topic without a "/" segment, is printed here. Any files the
     * helper had not yet reached are then left in place, and the caller sees no error.
     */
    private void deleteScheduleFiles (String accountKey, ScheduleBean scheduleBean){

        try {
            switch (scheduleBean.getType()) {
                case 604: // image
                    deleteScheduleImage(accountKey, scheduleBean);
                    break;
                case 605: // voice
                    deleteScheduleVoice(accountKey, scheduleBean);
                    break;
                case 606: // video
                    deleteScheduleVideo(accountKey, scheduleBean);
                    break;
                case 608: // file
                    deleteScheduleFile(accountKey, scheduleBean);
                    break;
                default:
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Derives the download path from the message content: the app-private dir named by
     * ConstantUtil.getFilePath(accountKey, "download"), then the topic's second "/" segment, then
     * the schedule id, then the Base64 form of file_key. For an example topic "user/42", the
     * folder is "42".
     */
    private void deleteScheduleFile (String accountKey, ScheduleBean scheduleBean){
        String messageContent = scheduleBean.getMessageContent();
        String fileKey = "";
        try {
            // If the content is not valid JSON, the exception is printed and the method goes on
            // with the initial key value.
            JSONObject msgContentJsonObj = new JSONObject(messageContent);
            fileKey = msgContentJsonObj.optString("file_key");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both branches build the same path shape and differ only in which Tools check matches; a
        // topic that matches neither keeps its file.
        if (Tools.isUserTopic(scheduleBean.getTopic())){ // user topic
            String topicName = scheduleBean.getTopic().split("/")[1];
            File file_rootDirectory = new File(SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(accountKey, "download"), MODE_PRIVATE), topicName);
            String encodeFileKey = Base64.encode(fileKey);
            File fileFile = new File(file_rootDirectory, scheduleBean.getId() + "/"+encodeFileKey);
            // Deletes only the file, not the schedule-id folder that contains it, and ignores the
            // delete result.
            if (fileFile.exists()){
                fileFile.delete();
            }

        } else if (Tools.isChatroomTopic(scheduleBean.getTopic())){ // chatroom topic
            String groupId = scheduleBean.getTopic().split("/")[1];
            File file_rootDirectory = new File(SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(accountKey, "download"), MODE_PRIVATE), String.valueOf(groupId));
            String encodeFileKey = Base64.encode(fileKey);
            File fileFile = new File(file_rootDirectory, scheduleBean.getId() + "/"+encodeFileKey);
            if (fileFile.exists()){
                fileFile.delete();
            }
        }
    }

    /**
     * Same path rule as deleteScheduleFile, using the voice_key field of the message content.
     */
    private void deleteScheduleVoice (String accountKey, ScheduleBean scheduleBean){
        String messageContent = scheduleBean.getMessageContent();
        String voiceKey = "";
        try {
            JSONObject msgContentJsonObj = new JSONObject(messageContent);
            voiceKey = msgContentJsonObj.optString("voice_key");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Tools.isUserTopic(scheduleBean.getTopic())){ // user topic
            String topicName = scheduleBean.getTopic().split("/")[1];
            File file_rootDirectory = new File(SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(accountKey, "download"), MODE_PRIVATE), topicName);
            String encodeVoiceKey = Base64.encode(voiceKey);
            File voiceFile = new File(file_rootDirectory, scheduleBean.getId() + "/"+encodeVoiceKey);
            if (voiceFile.exists()){
                voiceFile.delete();
            }

        } else if (Tools.isChatroomTopic(scheduleBean.getTopic())){ // chatroom topic
            String groupId = scheduleBean.getTopic().split("/")[1];
            File file_rootDirectory = new File(SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(accountKey, "download"), MODE_PRIVATE), String.valueOf(groupId));
            String encodeVoiceKey = Base64.encode(voiceKey);
            File voiceFile = new File(file_rootDirectory, scheduleBean.getId() + "/"+encodeVoiceKey);
            if (voiceFile.exists()){
                voiceFile.delete();
            }

        }
    }

    /**
     * Same path rule as deleteScheduleFile, but it removes two files under the schedule-id folder,
     * named from thumb_key and video_key.
     */
    private void deleteScheduleVideo (String accountKey, ScheduleBean scheduleBean) {

        String messageContent = scheduleBean.getMessageContent();

        String videoKey = "";
        String thumbKey = "";
        try {
            // optString does not throw for a missing field, so a content without one key still
            // lets the other file be removed.
            JSONObject msg_content_jsonObj = new JSONObject(messageContent);
            thumbKey = msg_content_jsonObj.optString("thumb_key");
            videoKey = msg_content_jsonObj.optString("video_key");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Tools.isUserTopic(scheduleBean.getTopic())){ // user topic
            String topicName = scheduleBean.getTopic().split("/")[1];
            File file_rootDirectory = new File(SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(accountKey, "download"), MODE_PRIVATE), topicName);
            String encodeThumbKey = Base64.encode(thumbKey);
            File thumbFile = new File(file_rootDirectory, scheduleBean.getId() + "/"+encodeThumbKey);
            String encodeVideoKey = Base64.encode(videoKey);
            File videoFile = new File(file_rootDirectory,  scheduleBean.getId() + "/"+encodeVideoKey);
            // The thumbnail and the video are checked and deleted independently, so a missing
            // thumbnail does not stop the video from being deleted.
            if (thumbFile.exists()){
                thumbFile.delete();
            }
            if (videoFile.exists()){
                videoFile.delete();
            }

        } else if (Tools.isChatroomTopic(scheduleBean.getTopic())){ // chatroom topic
            String groupId = scheduleBean.getTopic().split("/")[1];
            File file_rootDirectory = new File(SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(accountKey, "download"), MODE_PRIVATE), String.valueOf(groupId));

            String encodeThumbKey = Base64.encode(thumbKey);
            File thumbFile = new File(file_rootDirectory, scheduleBean.getId() + "/"+encodeThumbKey);

            String encodeVideoKey = Base64.encode(videoKey);
            File videoFile = new File(file_rootDirectory,  scheduleBean.getId() + "/"+encodeVideoKey);

            if (thumbFile.exists()){
                thumbFile.delete();
            }
            if (videoFile.exists()){
                videoFile.delete();
            }
        }
    }

    /**
     * Same path rule as deleteScheduleFile for up to three files, named from thumb_key, image_key
     * and gif_key.
     */
    private void deleteScheduleImage (String accountKey, ScheduleBean scheduleBean) {
        String messageContent = scheduleBean.getMessageContent();

        String thumbKey = "";
        String imageKey = "";
        String gifKey = "";
        try {
            JSONObject msg_content_jsonObj = new JSONObject(messageContent);
            thumbKey = msg_content_jsonObj.optString("thumb_key");
            imageKey = msg_content_jsonObj.optString("image_key");
            gifKey = msg_content_jsonObj.optString("gif_key");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Tools.isUserTopic(scheduleBean.getTopic())){ // user topic
            String topicName = scheduleBean.getTopic().split("/")[1];
            File file_rootDirectory = new File(SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(accountKey, "download"), MODE_PRIVATE), topicName);

            String encodeThumbKey = Base64.encode(thumbKey);
            File thumbFile = new File(file_rootDirectory, scheduleBean.getId() + "/"+encodeThumbKey);

            String encodeImageKey = Base64.encode(imageKey);
            File imageFile = new File(file_rootDirectory, scheduleBean.getId() + "/"+encodeImageKey);

            String encodeGifKey = Base64.encode(gifKey);
            File gifFile = new File(file_rootDirectory, scheduleBean.getId() + "/"+encodeGifKey);

            // Each of the three files is checked on its own, since a message may carry only some
            // of them.
            if (thumbFile.exists()){
                thumbFile.delete();
            }
            if (imageFile.exists()){
                imageFile.delete();
            }
            if (gifFile.exists()){
                gifFile.delete();
            }

        } else if (Tools.isChatroomTopic(scheduleBean.getTopic())){ // chatroom topic
            String groupId = scheduleBean.getTopic().split("/")[1];
            File file_rootDirectory = new File(SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(accountKey, "download"), MODE_PRIVATE), String.valueOf(groupId));

            String encodeThumbKey = Base64.encode(thumbKey);
            File thumbFile = new File(file_rootDirectory, scheduleBean.getId() + "/"+encodeThumbKey);

            String encodeImageKey = Base64.encode(imageKey);
            File imageFile = new File(file_rootDirectory, scheduleBean.getId() + "/"+encodeImageKey);

            String encodeGifKey = Base64.encode(gifKey);
            File gifFile = new File(file_rootDirectory, scheduleBean.getId() + "/"+encodeGifKey);

            if (thumbFile.exists()){
                thumbFile.delete();
            }
            if (imageFile.exists()){
                imageFile.delete();
            }
            if (gifFile.exists()){
                gifFile.delete();
            }
        }
    }

    /**
     * Requests the timestamps that have schedules around the selected time and posts them to
     * scheduleTimeStampList, leaving isLoading untouched.
     */
    public void getScheduleOverview(String account, long currentTimeSelected) {
        Log.d(TAG, "getScheduleOverview, currentTime: "+currentTimeSelected+", detail: "+Tools.getDateTimeYMDHMStr(currentTimeSelected));
        scheduleDataModel.getScheduleOverviewAction(account, currentTimeSelected, (scheduleTimestamps, msgType) -> {
            Log.d(TAG, "getScheduleOverview, scheduleTimestamps: "+scheduleTimestamps.toString());
            AndroidUtilities.runOnUIThread(() ->{
                scheduleTimeStampList.setValue(scheduleTimestamps);
            });

        });
    }

    /**
     * Loads one topic's schedules for the selected time. Unlike the detail screen's version, the
     * loading flag is posted, so this may be called from any thread.
     */
    public void getScheduleInfo(String account, long currentTimeSelected, String topic) {
        AndroidUtilities.runOnUIThread(() -> isLoading.setValue(true));
        scheduleDataModel.getScheduleByTopicAction(account, currentTimeSelected, topic, new ScheduleDataModel.onDataReadyCallback() {
            @Override
            public void onDataReady(ArrayList<ScheduleBean> scheduleBeans, int msgType) {
                Log.d(TAG, "getScheduleInfo(), scheduleBeans: " + scheduleBeans.toString());
                AndroidUtilities.runOnUIThread(() -> {
                    isLoading.setValue(false);
                    scheduleMessageBeans.setValue(scheduleBeans);
                });
                // Caches the list under its topic in the account's GlobalData map, on the callback
                // thread.
                GlobalData.getInstance(account).getTopicSchedulesMap().put(topic, scheduleBeans);
            }
        });
    }

    /**
     * Loads schedules already sent for the topic into the same LiveData as getScheduleInfo, and
     * does not touch the GlobalData cache.
     */
    public void getSentScheduleInfo(String account, long currentTimeSelected, String topic) {
        AndroidUtilities.runOnUIThread(() -> isLoading.setValue(true));
        scheduleDataModel.getSentScheduleByTopicAction(account, currentTimeSelected, topic, new ScheduleDataModel.onDataReadyCallback() {
            @Override
            public void onDataReady(ArrayList<ScheduleBean> scheduleBeans, int msgType) {
                Log.d(TAG, "getSentScheduleInfo(), scheduleBeans: " + scheduleBeans.toString());
                AndroidUtilities.runOnUIThread(() -> {
                    isLoading.setValue(false);
                    scheduleMessageBeans.setValue(scheduleBeans);
                });
            }
        });
    }

    public void deleteSchedule(String account, String scheduleId, long currentTimeSelected, String topic) {
        AndroidUtilities.runOnUIThread(() -> isLoading.setValue(true));
        Log.i(TAG, "deleteSchedule, scheduleId: " + scheduleId + ", currentTimeSelected: "+ currentTimeSelected);
        scheduleDataModel.deleteScheduleAction(account, scheduleId, statusCode -> {
            // Status code 1 is the only success value; success ends loading and then reloads the
            // topic through getScheduleInfo.
            if (statusCode == 1) {
                AndroidUtilities.runOnUIThread(() -> {
                    isLoading.setValue(false);
                    getScheduleInfo(account, currentTimeSelected, topic);
                });
            } else {
                AndroidUtilities.runOnUIThread(() ->{
                    isLoading.setValue(false);
                });
            }
        });
    }

    /**
     * Deletes by the bean's id and, on success, removes its downloaded attachments; it does not
     * reload any list, and currentTimeSelected is only logged.
     */
    public void deleteScheduleOnServer(String account,  ScheduleBean scheduleBean, long currentTimeSelected) {
        AndroidUtilities.runOnUIThread(() -> isLoading.setValue(true));
        Log.i(TAG, "deleteScheduleOnServer, scheduleBean: " + scheduleBean.toString());
        Log.i(TAG, "deleteScheduleOnServer, scheduleId: " + scheduleBean.getId() + ", currentTimeSelected: "+ currentTimeSelected);
        scheduleDataModel.deleteScheduleAction(account, scheduleBean.getId(), statusCode -> {
            if (statusCode == 1) {
                // Runs on the callback thread, before the UI-thread task that deletes the files.
                currentScheduleBeans = new ArrayList<>();
                AndroidUtilities.runOnUIThread(() -> {
                    isLoading.setValue(false);
                    // File removal waits until the server reports success, so a failed delete
                    // keeps the local attachments.
                    deleteScheduleFiles(account, scheduleBean);
                });
            } else {
                AndroidUtilities.runOnUIThread(() ->{
                    isLoading.setValue(false);
                });
            }
        });
    }

    /**
     * Picks the delete request by the bean's global id: zero sends only the schedule id, as
     * deleteScheduleOnServer does, and any other value also sends the global id through
     * deleteScheduleRecordAction. Both paths handle success and failure the same way.
     */
    public void deleteScheduleRecord(String account,  ScheduleBean scheduleBean, long currentTimeSelected) {
        AndroidUtilities.runOnUIThread(() -> isLoading.setValue(true));
        Log.i(TAG, "deleteScheduleRecord, scheduleBean: " + scheduleBean.toString());
        Log.i(TAG, "deleteScheduleRecord, scheduleId: " + scheduleBean.getId() + ", currentTimeSelected: "+ currentTimeSelected);
        if(scheduleBean.getGlobalId() == 0){
            scheduleDataModel.deleteScheduleAction(account, scheduleBean.getId(), statusCode -> {
                if (statusCode == 1) {
                    currentScheduleBeans = new ArrayList<>();
                    AndroidUtilities.runOnUIThread(() -> {
                        isLoading.setValue(false);
                        deleteScheduleFiles(account, scheduleBean);
                    });
                } else {
                    AndroidUtilities.runOnUIThread(() ->{
                        isLoading.setValue(false);
                    });
                }
            });
        } else {
            scheduleDataModel.deleteScheduleRecordAction(account, scheduleBean.getId(), scheduleBean.getGlobalId(), statusCode -> {
                if (statusCode == 1) {
                    // Same success handling as the zero-id branch: reset the current list, then
                    // remove the attachments on the UI thread.
                    currentScheduleBeans = new ArrayList<>();
                    AndroidUtilities.runOnUIThread(() -> {
                        isLoading.setValue(false);
                        deleteScheduleFiles(account, scheduleBean);
                    });
                } else {
                    AndroidUtilities.runOnUIThread(() ->{
                        isLoading.setValue(false);
                    });
                }
            });
        }

    }

}
