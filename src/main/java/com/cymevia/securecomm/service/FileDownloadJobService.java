/*
 * Runs queued background jobs that fetch the attachment of a safebox message and record the result
 * in that account's database. onHandleWork reads the account, a task type and a safebox message id
 * from the intent. Types 0 and 1 use the keep-file download (type 1 takes its object id from a
 * parcelled KeepServerData); any other type uses a file-key download. Text messages (type 0) need
 * no download and are marked status 100 at once. A successful download writes status 50, then
 * fills the matching path into a MsgContentBean, writes the rebuilt content, status 100 and keep
 * id back, and broadcasts ACTION_SAFEBOX_REFRESH.
 */
package com.cymevia.securecomm.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.data.KeepServerData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

public class FileDownloadJobService extends JobIntentService {
    private static final String TAG = "FileDownloadJobService";
    /**
     * JobIntentService expects the same job id each time work is enqueued for this class, so this
     * constant must stay fixed.
     */
    private static final int JOB_ID = 103;

    int downloadSafeBoxFileTaskRetryCount = 0;
    int downloadFileTaskRetryCount = 0;

    public FileDownloadJobService() {
    }

    /**
     * Callers put "account", "download_task_type" and "safebox_message_id" in the intent, plus
     * "keep_server_data" for type 1 or "file_key" for other non-zero types.
     */
    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, FileDownloadJobService.class, JOB_ID, intent);
    }


    /**
     * Every exception is caught, logged and sent to Crashlytics, so a failing message never aborts
     * the job with an error.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            if(intent.getExtras() != null){
                String account = intent.getExtras().getString("account");
                // A missing task type reads as 0, and a missing message id reads as 0, which the
                // id checks below treat as nothing to do.
                int downloadTaskType = intent.getExtras().getInt("download_task_type");
                if(downloadTaskType == 0){
                    long safeId = intent.getExtras().getLong("safebox_message_id");
                    if(safeId != 0){
                        SafeBoxMessageBean bean = SecureCommDBManager.getInstance(account).getSafeBoxMessageById(safeId);
                        if(bean != null){
                            // Message type 0 has no file, so it is completed directly: status 100,
                            // the GlobalData download flag cleared, its id dropped from the
                            // unfinished list, and the list refreshed.
                            if(bean.getMessageType() == 0){
                                SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(bean.getId(), 100);
                                GlobalData.getInstance(account).setSafeboxDownloading(false);
                                GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().remove(bean.getId());
                                sendRefreshSafeBoxMessage();
                            }else{
                                downloadSafeBoxFileTask(bean.getObjectId(), bean, account);
                            }
                        }
                    }
                }else if(downloadTaskType == 1){
                    // Without the parcelled keep data there is no object id to fetch, so the job
                    // returns without touching the database or GlobalData.
                    KeepServerData keepServerData = intent.getExtras().getParcelable("keep_server_data");
                    if(keepServerData == null){
                        return;
                    }
                    long safeId = intent.getExtras().getLong("safebox_message_id");
                    SafeBoxMessageBean bean = SecureCommDBManager.getInstance(account).getSafeBoxMessageById(safeId);
                    if(bean != null){
                        if(bean.getMessageType() == 0){
                            SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(bean.getId(), 100);
                            GlobalData.getInstance(account).setSafeboxDownloading(false);
                            GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().remove(bean.getId());
                            sendRefreshSafeBoxMessage();
                        }else{
                            // Here the object id comes from the keep data in the intent rather
                            // than from the stored bean.
                            downloadSafeBoxFileTask(keepServerData.getObject_id(), bean, account);
                        }
                    }
                }else{
                    long safeId = intent.getExtras().getLong("safebox_message_id");
                    if(safeId != 0){
                        // The file key is handed to FileManager.getFile as the object id.
                        String originalFileKey = intent.getExtras().getString("file_key");
                        SafeBoxMessageBean bean = SecureCommDBManager.getInstance(account).getSafeBoxMessageById(safeId);
                        // If no row matches, bean is null and getMsgContentBean throws
                        // NullPointerException, which the outer catch logs and reports.
                        downloadFileTask(originalFileKey, bean, account);
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG,"Safebox error: " + e.toString());
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * A room id of -1 means no chat room exists for the contact; a contact is then found or added
     * and a new room created for it. Both branches return the id.
     */
    private long getOrCreateChatRoomByAccountName (String account, String contactName) {
            long roomId = SecureCommDBManager.getInstance(account).getChatRoomIdByAccountName(contactName);
            if(roomId == -1){
                Contact contact = getOrCreateContact(account, contactName);
                roomId = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
            }else{
                return roomId;
            }
            return roomId;
    }

    /**
     * A missing contact is added with the account name used as both names, and the MQTT client is
     * asked to fetch that user's profile.
     */
    private Contact getOrCreateContact(String account, String contactName) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(contactName);
        if (contact == null) {
            //not contact in contact list, create an account contact
            contact = SecureCommDBManager.getInstance(account).addContact(contactName, contactName, "", 0, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromNewAPI(contactName);
        }
        return contact;
    }


    /**
     * The content bean is built first because its zip password goes with the request; both
     * callbacks capture bean, contentBean and account.
     */
    private void downloadSafeBoxFileTask(String objectId, SafeBoxMessageBean bean, String account){
        downloadSafeBoxFileTaskRetryCount = 0;
        MsgContentBean contentBean = getMsgContentBean(bean);
        getKeepFile(new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                Log.d(TAG,"Safebox downloaded: " + bean.toString());
                // Status 50 is written before processing; handleSafeBoxFileExist later moves it to
                // 100.
                SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(bean.getId(), 50);
                GlobalData.getInstance(account).setSafeboxDownloading(false);
                GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().remove(bean.getId());

                // The result is taken as a local path; an empty string makes the success handler
                // delete the row.
                String filePath = object.toString();
                downloadSafeBoxFileTaskHandleSuccess(filePath, contentBean, bean, account);

            }

            @Override
            public void onRequestFail(String object) {
                // On failure the GlobalData flag and unfinished list are cleared, but the row's
                // status is left as it was.
                GlobalData.getInstance(account).setSafeboxDownloading(false);
                GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().remove(bean.getId());
                Log.d(TAG,"Safebox error(get keep file fail): " + object);
                FirebaseCrashlytics.getInstance().log(object);
            }
        },account, objectId, contentBean.getZip_password(), bean);
    }

    /**
     * The account string fills the baseUrl parameter, is used to look up the stored token, and is
     * passed to FileManager in two argument slots.
     */
    private void getKeepFile(FileManager.OnResponseListener listener ,String baseUrl, String objectId, String password, SafeBoxMessageBean safeBoxMessageBean){
        FileManager.getInstance().getKeepFile(listener, baseUrl,
                PreferenceUtil.getInstance().getToken(baseUrl),
                objectId, baseUrl, password, safeBoxMessageBean);
    }

    /**
     * Same flow as downloadSafeBoxFileTask, but fetched by file key and leaving GlobalData's
     * download flag and unfinished list as they are.
     */
    private void downloadFileTask(String originalFileKey, SafeBoxMessageBean bean, String account){
        downloadFileTaskRetryCount = 0;
        MsgContentBean contentBean = getMsgContentBean(bean);
        //download safe message file
        getFile(new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                Log.d(TAG,"Safebox downloaded: " + bean.toString());
                SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(bean.getId(), 50);
                String filePath = object.toString();
                downloadSafeBoxFileTaskHandleSuccess(filePath, contentBean, bean, account);
            }

            @Override
            public void onRequestFail(String object) {
                Log.d(TAG,"Safebox error(getFile fail): " + object);
                FirebaseCrashlytics.getInstance().log(object);
            }
        },account, originalFileKey, contentBean.getZip_password(), bean);
    }

    /**
     * Both overloads pass null in FileManager's second argument slot.
     */
    private void getFile(FileManager.OnResponseListener listener, String baseUrl, String objectId){
        FileManager.getInstance().getFile(listener,null, objectId, baseUrl);
    }

    private void getFile(FileManager.OnResponseListener listener, String baseUrl, String objectId, String password, SafeBoxMessageBean safeBoxMessageBean){
        FileManager.getInstance().getFile(listener,null, objectId, baseUrl, password, safeBoxMessageBean);
    }


    /**
     * Maps video (6), image (2) and file (8) to a MsgContentBean parsed from the stored message,
     * with 1 as the third argument; type 0 or any other type gives null, so callers then throw
     * when reading the zip password.
     */
    private MsgContentBean getMsgContentBean(SafeBoxMessageBean bean){
        MsgContentBean item = null;
        switch (bean.getMessageType()) {
            case 0:
                break;
            case 6:
                item = new MsgContentBean(bean.getMsg(), 6, 1);
                break;//video
            case 2:
                item = new MsgContentBean(bean.getMsg(), 2, 1);
                break;//image
            case 8:
                item = new MsgContentBean(bean.getMsg(), 8, 1); //file
                break;
        }
        return item;
    }

    /**
     * Builds the content bean with the two-argument constructor; for a known type the downloaded
     * archive is unpacked, otherwise the row is deleted.
     */
    private void downloadSafeBoxFileTaskSuccess (SafeBoxMessageBean bean, String account, String filePath){
        MsgContentBean contentBean = null;
        switch (bean.getMessageType()) {
            case 0: break;
            case 6: contentBean = new MsgContentBean(bean.getMsg(), 6); break;//video
            case 2: contentBean = new MsgContentBean(bean.getMsg(), 2); break;//image
            case 8: contentBean = new MsgContentBean(bean.getMsg(), 8); break;//file
        }
        if (contentBean != null) {
            handleHasPasswordSafeBoxFile(filePath, contentBean, bean, account);
        } else {
            SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(bean.getId());
            Log.d(TAG,"Safebox id: "+ bean.getId() + ", keep id: " + bean.getKeepId()+ " deleted.");
        }
    }

    /**
     * Returns true once the path has been handled; an empty path or any exception while handling
     * deletes the safebox row, and the exception case returns false.
     */
    protected boolean downloadSafeBoxFileTaskHandleSuccess(String filePath, MsgContentBean msgContentBean, SafeBoxMessageBean bean, String account) {
        try {
            if (!filePath.isEmpty()) {
                handleSafeBoxFileExist(msgContentBean, new File(filePath), bean, account);
            } else {
                SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(bean.getId());
                Log.d(TAG,"Safebox id: "+ bean.getId() + ", keep id: " + bean.getKeepId()+ " deleted.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(bean.getId());
            Log.d(TAG,"Safebox id: "+ bean.getId() + ", keep id: " + bean.getKeepId()+ " deleted.");
            Log.d(TAG,"Safebox error: " + ex.toString());
            FirebaseCrashlytics.getInstance().recordException(ex);
            return false;
        }
        return true;
    }


    protected boolean handleHasPasswordSafeBoxFile(String filePath, MsgContentBean msgContentBean, SafeBoxMessageBean bean, String account) {
        try {
            // Unpacks the archive with the message's zip password into a sibling folder, e.g.
            // ".../abc" into ".../abc_folder".
            ZipUtil.extractAll(filePath, filePath + "_folder", msgContentBean.getZip_password());
            File outDir = new File(filePath + "_folder");
            // Context.getDir creates the private directory if needed, so the copy target always
            // has a parent.
            File exitPath = getDir(ConstantUtil.getFilePath(account, "safebox"), Context.MODE_PRIVATE);
            // Only the first name returned by File.list is used, and that order is not defined; an
            // empty or unreadable folder throws, and the catch deletes the row. With id 42 and
            // entry "clip.mp4" the kept file is "42_clip.mp4".
            String targetFileName = bean.getId() + "_" + outDir.list()[0];
            File realFile = new File(outDir, outDir.list()[0]);
            File keepFile = new File(exitPath, targetFileName);

            Tools.copyFile(realFile, keepFile);

            // The row is completed only if the copy produced the file; otherwise it is deleted.
            if (keepFile.exists()) {
                handleSafeBoxFileExist(msgContentBean, keepFile, bean, account);
            } else {
                SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(bean.getId());
                Log.d(TAG,"safebox id: "+ bean.getId() + ", keep id: " + bean.getKeepId()+ " deleted.");
            }

            // Removes the extracted copy now that it lives in the private directory.
            if (realFile.exists()) {
                realFile.delete();
            }

            File enZipFile = new File(filePath);
            // The downloaded archive is only marked for deletion when the VM exits, not removed
            // here.
            enZipFile.deleteOnExit();


        } catch (Exception ex) {
            ex.printStackTrace();
            SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(bean.getId());
            Log.d(TAG,"safebox id: "+ bean.getId() + ", keep id: " + bean.getKeepId()+ " deleted.");
            Log.d(TAG,"Safebox error: " + ex.toString());
            FirebaseCrashlytics.getInstance().recordException(ex);
            return false;
        }
        return true;
    }


    /**
     * Sets the path field that matches the message type, then stores the result.
     */
    protected void handleSafeBoxFileExist(MsgContentBean msgContentBean, File file, SafeBoxMessageBean bean, String account) {
        switch (bean.getMessageType()) {
            case 0: //text
                break;
            case 6: //video
                String filePath = file.getAbsolutePath();
                // Takes the frame at time 0 and saves it as a JPEG next to the video.
                Bitmap thumb = VideoRecordUtil.getThumbAtTime(filePath, 0);
                String thumbPath = getSaveImagePath(filePath, thumb);
                msgContentBean.setThumb_path(thumbPath);
                msgContentBean.setVideo_path(filePath);
                break;
            case 2: //image
                msgContentBean.setImage_path(file.getAbsolutePath());
                break;
            case 8: //file
                msgContentBean.setFile_path(file.getAbsolutePath());
                break;
        }

        // The in-memory bean is kept in step with the serialised content written to the database
        // just after.
        bean.setMsg(msgContentBean.getOriContentForce());
        Log.d(TAG,"Safebox completed: " + bean.toString());
        // Content is written before status 100 and the keep id, and the refresh broadcast goes out
        // only after all three writes.
        SecureCommDBManager.getInstance(account).updateSafeBoxMessageById(bean.getId(), msgContentBean.getOriContentForce());
        SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(bean.getId(), 100);
        SecureCommDBManager.getInstance(account).updateSafeBoxKeepIdById(bean.getId(), bean.getKeepId());

        sendRefreshSafeBoxMessage();
    }

    /**
     * Sent through LocalBroadcastManager with the application context, so only receivers in this
     * process get it; the "message_type" extra is "image" for every message type.
     */
    public void sendRefreshSafeBoxMessage() {
        Intent intent = new Intent("ACTION_SAFEBOX_REFRESH");
        intent.putExtra("message_type", "image");
        LocalBroadcastManager.getInstance(SecureCommApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * Builds the thumbnail path from the video name, e.g. "/d/42_clip.mp4" gives
     * "/d/thumb42_clip.jpg", and writes JPEG at quality 85.
     */
    private String getSaveImagePath(String videoPath, Bitmap videoThumb) {
        File videoFile = new File(videoPath);
        String videoFileNameWithoutExtension = FilenameUtils.removeExtension(videoFile.getName());
        String thumbImageFileName = "thumb" + videoFileNameWithoutExtension + ".jpg";
        String thumbImageFilePath = new File(videoFile.getParent(), thumbImageFileName).toString();
        try (FileOutputStream out = new FileOutputStream(thumbImageFilePath)) {
            videoThumb.compress(Bitmap.CompressFormat.JPEG, 85, out); // 向缓冲区之中压缩位图
        } catch (IOException e) {
            // A write failure is only printed; the path is still returned whether or not the file
            // was written.
            e.printStackTrace();
        }
        return thumbImageFilePath;
    }
}
