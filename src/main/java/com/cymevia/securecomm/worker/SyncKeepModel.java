/*
 * Keeps an account's safe-box messages in step with a server-side keep store. It uploads local
 * safe-box rows, pages through the server's keep list to import or delete entries, queues file
 * uploads and downloads as background jobs, and manages the safe-box key. One instance per account
 * comes from getInstance, and every server request goes through FileManager with the account's
 * token, with results coming back through listener callbacks. Both sync directions begin by
 * fetching the server's backup-key record: a hash id of 0 drops the local key, and any other value
 * lets the sync go on. Download progress is shared through GlobalData's unfinished-id list and
 * downloading flag, the isGettingKeepList field and the polling runnable on Tools.safeBoxQueue;
 * the UI only hears about changes through local broadcasts.
 */
package com.cymevia.securecomm.worker;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.GetKeepBackupKeyResponseData;
import com.cymevia.securecomm.api.account.data.GetKeepListResponseData;
import com.cymevia.securecomm.api.account.data.GetKeepSizeResponseData;
import com.cymevia.securecomm.api.account.data.KeepServerData;
import com.cymevia.securecomm.api.account.data.UploadSafeBoxResponseData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.ContactKey;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.service.FileDownloadJobService;
import com.cymevia.securecomm.service.FileUploadJobService;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.HandlePasswordActivity;
import com.cymevia.securecomm.ui2.view.SafeBoxLockActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SyncKeepModel {
    /**
     * One model per account string, filled lazily by getInstance, so every caller using the same
     * account shares one isGettingKeepList flag and one polling runnable.
     */
    private static HashMap<String, SyncKeepModel> instanceMap = new HashMap<>();

    private static String TAG = "SyncKeepModel";

    private String account;
    private final Executor mSyncKeepExecutor = Executors.newSingleThreadExecutor();
    /**
     * Set when startGetKeepList sends its first request. It is cleared after the last page has
     * been handled, when a request fails, when the page list is empty, or when the hash check
     * fails. While it is true, the polling runnable starts no download and does not cancel itself,
     * so downloads wait until the listing has stored its rows.
     */
    private boolean isGettingKeepList = false;

    /**
     * Taken from the application when the model is built, so the safe-box folder lookup and the
     * refresh broadcasts do not depend on any activity's lifetime.
     */
    private Context applicationContext;

    /**
     * Package-private, so code outside this package gets instances only through getInstance and
     * its per-account cache.
     */
    SyncKeepModel(String account) {
        this.account = account;
        applicationContext = SecureCommApplication.getContext();
    }

    /**
     * Creates and stores a model when the account has no entry or maps to null, then returns the
     * cached one. A null account also works as a key, since HashMap allows a null key.
     */
    public static SyncKeepModel getInstance(String account) {
        if (!instanceMap.containsKey(account) || instanceMap.get(account) == null) {
            SyncKeepModel model = new SyncKeepModel(account);
            instanceMap.put(account, model);
        }
        return instanceMap.get(account);
    }

    private static String getParsedKey(int messageType, MsgContentBean msgContentBean) {
        String rightKey = "";
        switch (messageType) {
            case 0: // text
                rightKey = "";
                break;
            case 2: // image
                rightKey = msgContentBean.getImage_key();
                break;
            case 6: // video
                rightKey = msgContentBean.getVideo_key();
                break;
            case 3: // voice
                rightKey = msgContentBean.getVoice_key();
                break;
            case 8: // file
                rightKey = msgContentBean.getFile_key();
                break;
        }

        if (rightKey.contains("@v2")) {
            rightKey = rightKey.replace("@v2", "");
        }
        return rightKey;
    }

    public interface CheckKeyEventListener {
        void onStartGetKeyFlow();
    }

    /**
     * Callback for checkServerSafeBoxKey. On success it gets the server's encrypted key, password
     * hash, hash id and last create time; on failure it gets nothing. The two sync paths in this
     * class read only hashId and leave the failure callback empty.
     */
    public interface EventListener {
        void onCheckServerSafeBoxKeySuccess(String keepBackupKey, String password, long hashId, long lastCreateTime);
        void onCheckServerSafeBoxKeyFail();
    }

    /**
     * Upload direction. It fetches the server key record and, when the safe box is on, sends each
     * pending local row down the upload path that fits its type.
     */
    private void checkSafeBoxKeyFromServer2() {
        checkServerSafeBoxKey(new EventListener() {
            @Override
            public void onCheckServerSafeBoxKeySuccess(String keepBackupKey, String password, long hashId, long lastCreateTime) {

                //  check hash_id == 0, if yes, delete local data
                if (hashId == 0) {
                    deleteLocalSafeBoxKey();
                } else {
                    // is turned on
                    // upload local messages not yet synced
                    ArrayList<SafeBoxMessageBean> safeBoxMessageBeanArray = SecureCommDBManager.getInstance(account).getUnSyncSafeBoxMessagesByObjectId();
                    // Text rows go straight to the upload job with no file. Image, video and file
                    // rows are re-parsed from their stored msg and first checked against the file
                    // server, so an existing server copy can be copied into the keep store instead
                    // of uploaded again. Voice rows are stored as type 8 by saveSafeBoxVoice, so
                    // they take the file branch; other types are skipped.
                    for (SafeBoxMessageBean safeBoxMessageBean : safeBoxMessageBeanArray) {
                        String msg = safeBoxMessageBean.getMsg();
                        int messageType = safeBoxMessageBean.getMessageType();
                        switch (messageType) {
                            case 0: // text
                                uploadSafeBoxFileTask(safeBoxMessageBean.getId(), account);
                                break;
                            case 2: // image
                                MsgContentBean imageMessageContent = new MsgContentBean(msg, 2, 1);
                                File imageFile = getSafeBoxFile(messageType, imageMessageContent);
                                String imageKey = getParsedKey(messageType, imageMessageContent);
                                checkFileServerFileExpire(imageKey, imageFile, safeBoxMessageBean, account);
                                break;
                            case 6: // video
                                MsgContentBean videoMessageContent = new MsgContentBean(msg, 6, 1);
                                File videoFile = getSafeBoxFile(messageType, videoMessageContent);
                                String videoKey = getParsedKey(messageType, videoMessageContent);
                                checkFileServerFileExpire(videoKey, videoFile, safeBoxMessageBean, account);
                                break;
                            case 8: // file
                                MsgContentBean fileMessageContent = new MsgContentBean(msg, 8, 1);
                                File file = getSafeBoxFile(messageType, fileMessageContent);
                                String fileKey = getParsedKey(messageType, fileMessageContent);
                                checkFileServerFileExpire(fileKey, file, safeBoxMessageBean, account);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }

            @Override
            public void onCheckServerSafeBoxKeyFail() {

            }
        });
    }

    /**
     * Public entry for the upload direction. It only starts the key check; all the remaining work
     * runs inside the network callbacks.
     */
    public void uploadSyncToKeepServer() {
        checkSafeBoxKeyFromServer2();
    }

    /**
     * Overload used when a local copy exists. The job also receives the file path, so it can
     * upload the bytes; the public overload sends only the row id and account.
     */
    private void uploadSafeBoxFileTask(File file, long messageId, String account) {
        Intent intent = new Intent(SecureCommApplication.getInstance(), FileUploadJobService.class);
        intent.putExtra("file_path", file.toString());
        intent.putExtra("safe_box_msg_id", messageId);
        intent.putExtra("account", account);
        FileUploadJobService.enqueueWork(SecureCommApplication.getInstance(), intent);
    }

    public void uploadSafeBoxFileTask(long messageId, String account) {
        Intent intent = new Intent(SecureCommApplication.getInstance(), FileUploadJobService.class);
        intent.putExtra("safe_box_msg_id", messageId);
        intent.putExtra("account", account);
        FileUploadJobService.enqueueWork(SecureCommApplication.getInstance(), intent);
    }

    /**
     * Decides per row what to do from the file server's answer about fileKey, and does nothing
     * while ENABLE_SAFEBOX_CLOUD is off. A status other than 1, or a failed request, re-uploads
     * the row from the local file when it exists. The row is deleted from the DB when the file is
     * null or missing, so a row with neither a server copy nor a local copy does not stay pending.
     */
    private void checkFileServerFileExpire(String fileKey, File file, SafeBoxMessageBean safeBoxMessageBean, String account) {
        if (!ConstantUtil.ENABLE_SAFEBOX_CLOUD)
            return;
        FileManager.OnResponseListener onResponseListener = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                Log.d(TAG, "checkFileExpire: " + response.toString());
                try {
                    DefaultData defaultData = (DefaultData) response;
                    boolean isFail = defaultData.getStatus() != 1;
                    if (isFail) {
                        if (file != null) {
                            if (!file.exists()) {
                                SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(safeBoxMessageBean.getId());
                                Log.d(TAG, "delete safebox id: " + safeBoxMessageBean.getId());
                            } else {
                                uploadSafeBoxFileTask(file, safeBoxMessageBean.getId(), account);
                            }
                        } else {
                            SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(safeBoxMessageBean.getId());
                            Log.d(TAG, "delete safebox id: " + safeBoxMessageBean.getId());
                        }
                    } else {    // server file exist
                        // The server still holds the file, so the row's text is encrypted with the
                        // local safe-box key and the envelope goes out with the copy request. The
                        // envelope is set only on the bean handed to file2keep; it is not written
                        // to the DB here.
                        String msg = safeBoxMessageBean.getMsg();
                        String safeBoxKey = SyncKeepModel.getInstance(account).getSafeBoxKeyFromDB();
                        String envelope = SecureKeyUtil.getInstance().getSafeBoxEncryptContent(msg, safeBoxKey);
                        safeBoxMessageBean.setMsg(envelope);

                        copyFile2keepServer(fileKey, safeBoxMessageBean, account);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(String response) {
                Log.d(TAG, "checkFileExpire: " + response);

                if (file != null) {
                    if (!file.exists()) {
                        SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(safeBoxMessageBean.getId());
                        Log.d(TAG, "delete safebox id: " + safeBoxMessageBean.getId());
                    } else {
                        uploadSafeBoxFileTask(file, safeBoxMessageBean.getId(), account);
                    }
                } else {
                    SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(safeBoxMessageBean.getId());
                    Log.d(TAG, "delete safebox id: " + safeBoxMessageBean.getId());
                }
            }
        };
        FileManager.getInstance().checkFileExpire(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), fileKey, account);
    }

    /**
     * Returns the local file named by the content's path for image, video or file types. It
     * returns null for text, for types not listed, and when the null check in a case fails;
     * checkFileServerFileExpire treats null as having no local copy.
     */
    private File getSafeBoxFile(int messageType, MsgContentBean msgContentBean) {
        File file = null;
        switch (messageType) {
            case 0: // text
                break;
            case 2: // image
                if (msgContentBean.getImage_path() != null) {
                    file = new File(msgContentBean.getImage_path());
                }
                break;
            case 6: // video
                if (msgContentBean.getImage_path() != null) {
                    file = new File(msgContentBean.getVideo_path());
                }
                break;
            case 8: // file
                if (msgContentBean.getImage_path() != null) {
                    file = new File(msgContentBean.getFile_path());
                }
                break;
        }
        return file;
    }

    /**
     * Asks the server to copy the file already stored under fileKey into the keep store, sending
     * the bean with its encrypted msg. A failure is only logged and leaves the local row without
     * an object id.
     */
    private void copyFile2keepServer(String fileKey, SafeBoxMessageBean safeBoxMessageBean, String account) {
        Log.d(TAG, "copyFile2keepServer, fileKey: " + fileKey);

        FileManager.OnResponseListener onResponseListener = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                Log.d(TAG, "file2keep: " + response.toString());
                handleCopyFile2keepServerResponse(response, safeBoxMessageBean, account);
            }

            @Override
            public void onRequestFail(String response) {
                Log.d(TAG, "file2keep: " + response);

            }
        };
        FileManager.getInstance().file2keep(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), fileKey, safeBoxMessageBean, account);
    }

    /**
     * Handles image, video, voice and file rows. Status 1 writes the server's object id and create
     * time (held in keepId) onto the row, which lets the download pass match the row by object id
     * instead of importing it twice. Status 31 starts the key confirmation flow. Other statuses,
     * cast failures and text rows change nothing.
     */
    private void handleCopyFile2keepServerResponse(Object response, SafeBoxMessageBean safeBoxMessageBean, String account) {
        int messageType = safeBoxMessageBean.getMessageType();
        switch (messageType) {
            case 0: // text
                break;
            case 2: // image
                try {
                    UploadSafeBoxResponseData uploadSafeBoxResponseData = (UploadSafeBoxResponseData) response;
                    if (uploadSafeBoxResponseData.getStatus() == 1) {
                        KeepServerData keepServerData = uploadSafeBoxResponseData.getKeep();
                        String objectId = keepServerData.getObject_id();
                        long keepId = keepServerData.getCreate_time();
                        Log.d(TAG, "copyFile2keep success IMAGE, update DB, objectId: " + objectId + ", createTime: " + keepId);
                        SecureCommDBManager.getInstance(account).updateSafeBoxObjectIdById(safeBoxMessageBean.getId(), objectId);
                        SecureCommDBManager.getInstance(account).updateSafeBoxCreateTimeById(safeBoxMessageBean.getId(), keepId);
                    } else if (uploadSafeBoxResponseData.getStatus() == 31) {
                        sendConfirmSafeBoxKeyBroadcast();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 6: // video
                try {
                    UploadSafeBoxResponseData uploadSafeBoxResponseData = (UploadSafeBoxResponseData) response;
                    if (uploadSafeBoxResponseData.getStatus() == 1) {
                        KeepServerData keepServerData = uploadSafeBoxResponseData.getKeep();
                        String objectId = keepServerData.getObject_id();
                        long keepId = keepServerData.getCreate_time();
                        Log.d(TAG, "copyFile2keep success VIDEO, update DB, objectId: " + objectId + ", createTime: " + keepId);
                        SecureCommDBManager.getInstance(account).updateSafeBoxObjectIdById(safeBoxMessageBean.getId(), objectId);
                        SecureCommDBManager.getInstance(account).updateSafeBoxCreateTimeById(safeBoxMessageBean.getId(), keepId);
                    } else if (uploadSafeBoxResponseData.getStatus() == 31) {
                        sendConfirmSafeBoxKeyBroadcast();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case 3: // voice
                try {
                    UploadSafeBoxResponseData uploadSafeBoxResponseData = (UploadSafeBoxResponseData) response;
                    if (uploadSafeBoxResponseData.getStatus() == 1) {
                        KeepServerData keepServerData = uploadSafeBoxResponseData.getKeep();
                        String objectId = keepServerData.getObject_id();
                        long keepId = keepServerData.getCreate_time();
                        Log.d(TAG, "copyFile2keep success VOICE, update DB, objectId: " + objectId + ", createTime: " + keepId);
                        SecureCommDBManager.getInstance(account).updateSafeBoxObjectIdById(safeBoxMessageBean.getId(), objectId);
                        SecureCommDBManager.getInstance(account).updateSafeBoxCreateTimeById(safeBoxMessageBean.getId(), keepId);
                        SecureCommDBManager.getInstance(account).getSafeBoxMessageById(safeBoxMessageBean.getId());
                    } else if (uploadSafeBoxResponseData.getStatus() == 31) {
                        sendConfirmSafeBoxKeyBroadcast();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8: // file
                try {
                    UploadSafeBoxResponseData uploadSafeBoxResponseData = (UploadSafeBoxResponseData) response;
                    if (uploadSafeBoxResponseData.getStatus() == 1) {
                        KeepServerData keepServerData = uploadSafeBoxResponseData.getKeep();
                        String objectId = keepServerData.getObject_id();
                        long keepId = keepServerData.getCreate_time();
                        Log.d(TAG, "copyFile2keep success FILE, update DB, objectId: " + objectId + ", createTime: " + keepId);
                        SecureCommDBManager.getInstance(account).updateSafeBoxObjectIdById(safeBoxMessageBean.getId(), objectId);
                        SecureCommDBManager.getInstance(account).updateSafeBoxCreateTimeById(safeBoxMessageBean.getId(), keepId);
                        SecureCommDBManager.getInstance(account).getSafeBoxMessageById(safeBoxMessageBean.getId());
                    } else if (uploadSafeBoxResponseData.getStatus() == 31) {
                        sendConfirmSafeBoxKeyBroadcast();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            default:
                break;
        }
    }

    /**
     * Download direction. It returns at once when the account is empty, its account id is 0 or its
     * token is empty. It then puts every row still not fully downloaded onto GlobalData's
     * unfinished list, skipping ids already there, so interrupted downloads are resumed by the
     * poller along with any new entries.
     */
    public void downloadSyncFromKeepServer() {
        if (account == null || account.isEmpty() || PreferenceUtil.getInstance().getAccountId(account) == 0L || PreferenceUtil.getInstance().getToken(account).isEmpty()) {
            return;
        }
        // check unfinished list
        ArrayList<SafeBoxMessageBean> unFinishedSafeBoxMessageArray = SecureCommDBManager.getInstance(account).getSafeBoxMessagesUnDownloadFinished();
        try {
            for (SafeBoxMessageBean safeBoxMessageBean : unFinishedSafeBoxMessageArray) {
                if (safeBoxMessageBean != null) {
                    Log.d(TAG, "Safebox unfinished: " + safeBoxMessageBean.getKeepId() + ":" + safeBoxMessageBean.getObjectId());
                    long messageId = safeBoxMessageBean.getId();
                    if (!GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().contains(messageId)) {
                        GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().add(Long.valueOf(messageId));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        checkKeepListNeedDownloadAfterKeepId();
    }

    /**
     * Runs the key check and keep listing without first scanning unfinished rows;
     * downloadSyncFromKeepServer calls it after that scan.
     */
    public void checkKeepListNeedDownloadAfterKeepId() {
        checkSafeBoxKeyFromServer();
    }

    /**
     * Pages through the server keep list, starting after the local last keep id. The success
     * listener passes itself to the next request, so one listener handles every page, and each
     * page's rows are stored on Tools.safeBoxQueue.
     */
    private void startGetKeepList() {
        isGettingKeepList = true;
        FileManager.OnResponseListener onResponseListener = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                GetKeepListResponseData getKeepListResponseData = (GetKeepListResponseData) response;
                Log.d(TAG, "getKeepListAfterKeepId: " + getKeepListResponseData.toString());

                // The server hash id must equal the hash id of the local key. With no local key
                // the local side reads 0, so any non-zero server hash id stops the listing and
                // asks the user to confirm the key. For example, a server value of 1700 against a
                // local 1600 also stops it.
                long hashId = getKeepListResponseData.getHash_id();
                // The key is read once per page, before the handler is posted, and that same key
                // decrypts every entry on the page.
                String keepBackupKeyContent = getSafeBoxKeyFromDB();
                if (hashId != getSafeBoxKeyHashIdFromDB().longValue()) {
                    Log.d(TAG, "Safebox key is wrong.");
                    isGettingKeepList = false;

                    sendConfirmSafeBoxKeyBroadcast();
                    return;
                }
                ArrayList<KeepServerData> keepServerDataArrayList = getKeepListResponseData.getKeepList();
                if (keepServerDataArrayList != null && keepServerDataArrayList.size() != 0) {
                    // A full page of 50 is taken to mean more entries follow. Its handling is
                    // posted, the page's last keep id is saved to preferences when larger than the
                    // local one, and the next page is requested from getLocalLastKeepId. For
                    // example, with a local id of 250 and a page ending at 300, the preference
                    // becomes 300 and the next request starts after 300.
                    long newKeepId = keepServerDataArrayList.get(keepServerDataArrayList.size() - 1).getKeep_id();
                    if (keepServerDataArrayList.size() == 50) {
                        Tools.safeBoxQueue.postRunnable(() -> {
                            handleCheckDownloadKeepAfterKeepIdSuccess(response, keepBackupKeyContent);
                        });

                        if (newKeepId > getLocalLastKeepId()) {
                            PreferenceUtil.getInstance().setLastKeepId(account, newKeepId);
                        }
                        FileManager.getInstance().getKeepListAfterKeepId(this, account, PreferenceUtil.getInstance().getToken(account), account, getLocalLastKeepId());

                    } else {
                        // A short page is the last one. The flag is cleared inside the same queued
                        // task, after the rows are stored, so the poller never sees an idle
                        // listing while rows are still being written.
                        Tools.safeBoxQueue.postRunnable(() -> {
                            handleCheckDownloadKeepAfterKeepIdSuccess(response, keepBackupKeyContent);
                            isGettingKeepList = false;
                        });
                    }
                } else {
                    isGettingKeepList = false;
                }
            }

            @Override
            public void onRequestFail(String response) {
                Log.d(TAG, "getKeepListAfterKeepId: " + response);
                isGettingKeepList = false;
            }
        };
        long lastKeepId = getLocalLastKeepId();

        Log.d(TAG, "getKeepListAfterKeepId, lastKeepId: " + lastKeepId);
        FileManager.getInstance().getKeepListAfterKeepId(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), account, lastKeepId);
    }

    /**
     * Download-side key check. When the hash id is non-zero it starts the listing and restarts the
     * poller. Cancelling before posting keeps this call from leaving two copies of the runnable
     * queued.
     */
    private void checkSafeBoxKeyFromServer() {
        checkServerSafeBoxKey(new EventListener() {
            @Override
            public void onCheckServerSafeBoxKeySuccess(String keepBackupKey, String password, long hashId, long lastCreateTime) {

                //  check hash_id == 0, if yes, delete local data
                if (hashId == 0) {
                    deleteLocalSafeBoxKey();
                } else {
                    // is turned on
                    startGetKeepList();
                    if (checkUnFinishListRunnable != null) {
                        Tools.safeBoxQueue.cancelRunnable(checkUnFinishListRunnable);
                        Tools.safeBoxQueue.postRunnable(checkUnFinishListRunnable);
                    }
                }
            }

            @Override
            public void onCheckServerSafeBoxKeyFail() {

            }
        });
    }

    /**
     * Takes the larger of the newest keep id stored in the DB and the one saved in preferences,
     * and 0 when neither is positive. For example, DB 120 and preference 150 give 150. The
     * preference is what lets paging move past pages whose rows are still being written on the
     * queue.
     */
    private long getLocalLastKeepId() {
        long lastKeepId = 0;
        SafeBoxMessageBean safeBoxMessageBean = SecureCommDBManager.getInstance(account).getLocalLastKeepSafeBoxMessage();
        long lastKeepIdPreference = PreferenceUtil.getInstance().getLastKeepId(account);
        if (safeBoxMessageBean != null && safeBoxMessageBean.getKeepId() > 0) {
            lastKeepId = safeBoxMessageBean.getKeepId();
        }
        if (lastKeepIdPreference > lastKeepId) {
            lastKeepId = lastKeepIdPreference;
        }
        return lastKeepId;
    }

    /**
     * Applies one page of server entries to the local DB. With an empty local key nothing is
     * applied and the key confirmation flow starts. Types 70 and 73 remove local rows; types 0, 2,
     * 6 and 8 are imported or linked; every other type is ignored.
     */
    private void handleCheckDownloadKeepAfterKeepIdSuccess(Object response, String key) {
        GetKeepListResponseData uploadSafeBoxResponseData = (GetKeepListResponseData) response;
        ArrayList<KeepServerData> keepServerDataArrayList = uploadSafeBoxResponseData.getKeepList();
        if (!key.isEmpty()) {
            for (KeepServerData keepServerData : keepServerDataArrayList) {
                String content;
                long keepId = keepServerData.getKeep_id();
                int type = keepServerData.getType();
                if (type == 70) { // safebox message destroyed
                    try {
                        // Only the first local row carrying the entry's object id is deleted,
                        // followed by a refresh broadcast. Any error is printed and the loop goes
                        // on to the next entry.
                        ArrayList<SafeBoxMessageBean> safeBoxMessageBeanList = SecureCommDBManager.getInstance(account).getSafeBoxMessagesByObjectId(keepServerData.getObject_id());
                        if (safeBoxMessageBeanList.size() > 0) {
                            SafeBoxMessageBean safeBoxMessageBean = safeBoxMessageBeanList.get(0);
                            SecureCommDBManager.getInstance(account).deleteSafeBoxMessageById(safeBoxMessageBean.getId());
                            sendRefreshSafeBoxMessage();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (type == 73) { // safebox turned off
                    long serverTime = keepServerData.getServer_time();
                    // Deletes every local row whose server time is below this entry's server time,
                    // then asks the UI to refresh.
                    SecureCommDBManager.getInstance(account).deleteSafeBoxMessageLessThanServerTime(serverTime);
                    sendRefreshSafeBoxMessage();
                } else if (type == 2
                        || type == 0
                        || type == 6
                        || type == 8) {
                    // A row that already has this keep id is skipped. A row with the same object
                    // id was uploaded from this device, so it only adopts the server's keep id and
                    // create time. Only entries matching neither are decrypted and stored as new
                    // rows.
                    ArrayList<SafeBoxMessageBean> safeBoxMessageArray = SecureCommDBManager.getInstance(account).getSafeBoxMessagesByKeepId(keepId);
                    if (safeBoxMessageArray.size() > 0) {
                        // already stored locally
                    } else {
                        // check safebox message by objectId
                        // if exist, update keep id and create time
                        String objectId = keepServerData.getObject_id();
                        ArrayList<SafeBoxMessageBean> safeBoxMessageByObjectIdArray = SecureCommDBManager.getInstance(account).getSafeBoxMessagesByObjectId(objectId);
                        if (safeBoxMessageByObjectIdArray.size() > 0) {

                            SafeBoxMessageBean safeBoxMessageBean = safeBoxMessageByObjectIdArray.get(0);
                            SecureCommDBManager.getInstance(account).updateSafeBoxKeepIdById(safeBoxMessageBean.getId(), keepServerData.getKeep_id());
                            SecureCommDBManager.getInstance(account).updateSafeBoxCreateTimeById(safeBoxMessageBean.getId(), keepServerData.getCreate_time());

                        } else {
                            // The server msg is decrypted with the local key before saving. The
                            // new row id then goes on the unfinished list so the poller downloads
                            // its file.
                            String msg = keepServerData.getMsg();
                            content = SecureKeyUtil.getInstance().getSafeBoxDecryptContent(msg, key);

                            keepServerData.setMsg(content);

                            long messageId = getSaveBoxMessageId(keepServerData);

                            GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().add(Long.valueOf(messageId));
                        }
                    }
                }
            }
        } else {
            sendConfirmSafeBoxKeyBroadcast();
        }
    }

    /**
     * Saves a server entry as a new safe-box row with source 1 and returns the row id from
     * saveSafeBoxMessages. For groups, chatroom_id is parsed as a number, so "17" gives room 17,
     * and a non-numeric value throws NumberFormatException. For one-to-one chats the same field is
     * treated as the peer's account name and resolved to a room.
     */
    private long getSaveBoxMessageId(KeepServerData keepServerData) {
        long globalId = keepServerData.getGlobal_id();
        long keepId = keepServerData.getKeep_id();
        long serverTime = keepServerData.getServer_time();
        int type = keepServerData.getType();
        String msg = keepServerData.getMsg();
        long timeMs = keepServerData.getTime_ms();
        String sender = keepServerData.getSender();
        int isGroupInteger = keepServerData.getIs_group();
        String objectId;
        long createTime;
        boolean isGroup = (isGroupInteger == 1);
        long chatRoomId = isGroup ? Long.parseLong(keepServerData.getChatroom_id()) : getOrCreateChatRoomByAccountName(account, keepServerData.getChatroom_id());
        int source = 1;
        Tools.setMarketingMissionLog(12L, account);
        objectId = keepServerData.getObject_id();
        createTime = keepServerData.getCreate_time();
        Log.d(TAG, "Safebox create: " + keepId + ":" + objectId);
        return SecureCommDBManager.getInstance(account).saveSafeBoxMessages(globalId, keepId, serverTime, type, msg, chatRoomId, timeMs, sender, source, isGroup, objectId, createTime);
    }

    /**
     * A lookup result of -1 means no room exists for that account name, so a contact is found or
     * added and a new room is created for its id.
     */
    private long getOrCreateChatRoomByAccountName(String account, String accountName) {
        long chatRoomId = SecureCommDBManager.getInstance(account).getChatRoomIdByAccountName(accountName);
        if (chatRoomId == -1) {
            Contact contact = getOrCreateContact(account, accountName);
            chatRoomId = SecureCommDBManager.getInstance(account).createNewChatRoom(Long.valueOf(contact.getId()));
        }
        return chatRoomId;
    }

    /**
     * An unknown peer is added as a contact with the account name used for both name fields, and
     * its profile is then requested through the MQTT client manager.
     */
    private Contact getOrCreateContact(String account, String accountName) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(accountName, accountName, "", 0L, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromNewAPI(accountName);
        }
        return contact;
    }

    /**
     * The three download entry points differ only in the download_task_type extra (0, 1 or 2) and
     * what goes with it: the row id alone, the whole KeepServerData, or a file key. All three
     * identify the row through safebox_message_id.
     */
    public void downloadUnFinishedSafeBoxFileTask(long messageId, String account) {
        Intent intent = new Intent(SecureCommApplication.getInstance(), FileDownloadJobService.class);
        intent.putExtra("account", account);
        intent.putExtra("download_task_type", 0);
        intent.putExtra("safebox_message_id", messageId);
        FileDownloadJobService.enqueueWork(SecureCommApplication.getInstance(), intent);
    }

    public void downloadSafeBoxFileTask(KeepServerData keepServerData, String account, long messageId) {
        Intent intent = new Intent(SecureCommApplication.getInstance(), FileDownloadJobService.class);
        intent.putExtra("account", account);
        intent.putExtra("download_task_type", 1);
        intent.putExtra("keep_server_data", keepServerData);
        intent.putExtra("safebox_message_id", messageId);
        FileDownloadJobService.enqueueWork(SecureCommApplication.getInstance(), intent);
    }

    public void downloadFileTask(String filePublicName, long messageId, String account) {
        Intent intent = new Intent(SecureCommApplication.getInstance(), FileDownloadJobService.class);
        intent.putExtra("account", account);
        intent.putExtra("download_task_type", 2);
        intent.putExtra("file_key", filePublicName);
        intent.putExtra("safebox_message_id", messageId);
        FileDownloadJobService.enqueueWork(SecureCommApplication.getInstance(), intent);
    }

    // polls the unfinished list every 500 ms and downloads one entry at a time
    private Runnable checkUnFinishListRunnable = new Runnable() {
        // Each run posts one check onto the queue and then re-posts itself with a 500 ms delay, so
        // polling continues until the check cancels it.
        @Override
        public void run() {
            Tools.safeBoxQueue.postRunnable(() -> {
                // Starts a download for the first id only when no listing is running and no
                // download is marked as running. The downloading flag is set before the job is
                // queued, so the next tick cannot start a second download. The id is not removed
                // from the list here.
                if (GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().size() > 0 && !isGettingKeepList && !GlobalData.getInstance(account).isSafeboxDownloading()) {
                    GlobalData.getInstance(account).setSafeboxDownloading(true);
                    downloadUnFinishedSafeBoxFileTask(GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().get(0), account);
                }

                if (GlobalData.getInstance(account).getSafeBoxUnfinishedIdList().size() <= 0 && !isGettingKeepList) {
                    // When this check runs after the delayed repost has been queued, the cancel
                    // removes that pending copy. Polling then stops until
                    // checkSafeBoxKeyFromServer posts the runnable again.
                    Tools.safeBoxQueue.cancelRunnable(checkUnFinishListRunnable);
                }
            });
            Tools.safeBoxQueue.postRunnable(checkUnFinishListRunnable, 500L);
        }
    };

/* clear data.   ----   start      */

    public void deleteKeepServerAndSafeBoxData() {
        // Local files and rows are wiped only after the server confirms deleting every keep entry.
        // On failure the result is only logged and local data is kept.
        FileManager.OnResponseListener onResponseListener = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                Log.d(TAG, "Delete all Keep success");
                deleteAllSafeBoxDbData();
            }

            @Override
            public void onRequestFail(String response) {
                Log.d(TAG, "Delete all Keep fail: " + response);
            }
        };
        FileManager.getInstance().deleteAllKeep(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), account);
    }

    public void deleteAllSafeBoxDbData() {
        // Runs on the safe-box queue: files first, then rows, then a refresh broadcast. Because of
        // this ordering it never overlaps the page handling or the poller's checks posted to the
        // same queue.
        Tools.safeBoxQueue.postRunnable(() -> {
            Tools.deleteSafeBoxFiles(account);
            SecureCommDBManager.getInstance(account).deleteAllSafeBoxMessage();
            sendRefreshSafeBoxMessage();
        });
    }

    /**
     * Server-only variant: it clears the keep store and leaves local files and rows untouched.
     */
    public void deleteAllKeepServerData() {
        FileManager.OnResponseListener onResponseListener = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                Log.d(TAG, "Delete all Keep success");
            }

            @Override
            public void onRequestFail(String response) {
                Log.d(TAG, "Delete all Keep fail: " + response);
            }
        };
        FileManager.getInstance().deleteAllKeep(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), account);
    }

    public interface getKeepSizeListener {
        void getKeepSize(GetKeepSizeResponseData getKeepSizeResponseData);
    }

    /**
     * The listener is called only on success, with the response cast to GetKeepSizeResponseData. A
     * failed request is only logged, so the caller gets no callback.
     */
    public void getKeepSize(getKeepSizeListener responseListener) {
        FileManager.OnResponseListener onResponseListener = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                Log.d(TAG, "getKeepSize: " + response.toString());
                GetKeepSizeResponseData getKeepSizeResponseData = (GetKeepSizeResponseData) response;
                responseListener.getKeepSize(getKeepSizeResponseData);
            }

            @Override
            public void onRequestFail(String response) {
                Log.d(TAG, "getKeepSize: " + response);
            }
        };
        FileManager.getInstance().getKeepSize(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), account);
    }

/*      clear  ----   end          */


/* safe box file       ----   start     */

    public void saveSafeBoxImage(Object messageObject, SafeBoxMessageBean safeBoxMessageBean, String account) {
        // Anything that is not a ChatMessage is cast to GroupChatMessage. The content is parsed as
        // an image, and the server key comes from the safe-box row's own type.
        String imageMessage;
        if (messageObject instanceof ChatMessage) {
            imageMessage = ((ChatMessage) messageObject).getMsg();
        } else {
            imageMessage = ((GroupChatMessage) messageObject).getMsg();
        }
        MsgContentBean messageContent = new MsgContentBean(imageMessage, 2, 1);

        String fileKey = getParsedKey(safeBoxMessageBean.getMessageType(), messageContent);

        // With no local path, or when the copy into the safe-box folder fails, the file is
        // downloaded by key and the server check runs with a null file, so a server miss deletes
        // the row. When the copy works, the row is rewritten to point at it first, and a server
        // miss then re-uploads from that copy.
        if (messageContent.getImage_path().isEmpty()) {
            downloadFileTask(messageContent.getImage_key(), safeBoxMessageBean.getId(), account);
            checkFileServerFileExpire(fileKey, null, safeBoxMessageBean, account);
        } else {
            File file = moveFileToSafeBoxFolder(messageContent.getImage_path(), safeBoxMessageBean);
            if (file == null || !file.exists()) {
                downloadFileTask(messageContent.getImage_key(), safeBoxMessageBean.getId(), account);
                checkFileServerFileExpire(fileKey, null, safeBoxMessageBean, account);
            } else {
                // file copied to safebox, update message
                handleSafeBoxFileExist(messageContent, file, safeBoxMessageBean);
                checkFileServerFileExpire(fileKey, file, safeBoxMessageBean, account);
            }
        }
    }

    /**
     * Same flow as saveSafeBoxImage, using the video path and key and the video thumbnail.
     */
    public void saveSafeBoxVideo(Object messageObject, SafeBoxMessageBean safeBoxMessageBean, String account) {
        String videoMessage;
        if (messageObject instanceof ChatMessage) {
            videoMessage = ((ChatMessage) messageObject).getMsg();
        } else {
            videoMessage = ((GroupChatMessage) messageObject).getMsg();
        }
        MsgContentBean messageContent = new MsgContentBean(videoMessage, 6, 1);

        String fileKey = getParsedKey(safeBoxMessageBean.getMessageType(), messageContent);

        if (messageContent.getVideo_path().isEmpty()) {
            downloadFileTask(messageContent.getVideo_key(), safeBoxMessageBean.getId(), account);
            checkFileServerFileExpire(fileKey, null, safeBoxMessageBean, account);
        } else {
            File file = moveFileToSafeBoxFolder(messageContent.getVideo_path(), safeBoxMessageBean);
            if (file == null || !file.exists()) {
                downloadFileTask(messageContent.getVideo_key(), safeBoxMessageBean.getId(), account);
                checkFileServerFileExpire(fileKey, null, safeBoxMessageBean, account);
            } else {
                // file copied to safebox, update message
                handleSafeBoxFileExist(messageContent, file, safeBoxMessageBean);
                checkFileServerFileExpire(fileKey, file, safeBoxMessageBean, account);
            }
        }
    }

    /**
     * Same flow as saveSafeBoxImage, using the file path and key; file rows have no thumbnail to
     * copy.
     */
    public void saveSafeBoxFile(Object messageObject, SafeBoxMessageBean safeBoxMessageBean, String account) {
        String fileMessage;
        if (messageObject instanceof ChatMessage) {
            fileMessage = ((ChatMessage) messageObject).getMsg();
        } else {
            fileMessage = ((GroupChatMessage) messageObject).getMsg();
        }
        MsgContentBean messageContent = new MsgContentBean(fileMessage, 8, 1);

        String fileKey = getParsedKey(safeBoxMessageBean.getMessageType(), messageContent);
        if (messageContent.getFile_path().isEmpty()) {
            downloadFileTask(messageContent.getFile_key(), safeBoxMessageBean.getId(), account);
            checkFileServerFileExpire(fileKey, null, safeBoxMessageBean, account);
        } else {
            File file = moveFileToSafeBoxFolder(messageContent.getFile_path(), safeBoxMessageBean);
            if (file == null || !file.exists()) {
                downloadFileTask(messageContent.getFile_key(), safeBoxMessageBean.getId(), account);
                checkFileServerFileExpire(fileKey, null, safeBoxMessageBean, account);
            } else {
                // file copied to safe box, update message
                handleSafeBoxFileExist(messageContent, file, safeBoxMessageBean);
                checkFileServerFileExpire(fileKey, file, safeBoxMessageBean, account);
            }
        }
    }

    /**
     * Stores a voice message as a file message. It rewrites the content with type 8, copies the
     * voice path and key into the file fields and names the file after the row's server time, then
     * follows the file flow.
     */
    public void saveSafeBoxVoice(Object messageObject, SafeBoxMessageBean safeBoxMessageBean, String account) {
        String voiceMessage;
        if (messageObject instanceof ChatMessage) {
            voiceMessage = ((ChatMessage) messageObject).getMsg();
        } else {
            voiceMessage = ((GroupChatMessage) messageObject).getMsg();
        }
        MsgContentBean messageContent = new MsgContentBean(voiceMessage, 3, 1);

        File file = new File(messageContent.getVoice_path());
        // File.length returns 0 for a missing file, so a voice message whose recording is gone is
        // recorded with size 0.
        long fileSize = file.length();

        // voice is stored in the safebox as a file message
        messageContent.setMsgType(8);
        messageContent.setFile_path(messageContent.getVoice_path());
        messageContent.setFile_key(messageContent.getVoice_key());
        messageContent.setFile_size(fileSize);
        // Example: the name is "letstalk_audio_", then the formatted server time from
        // Tools.getDateTimeFileNameStr, then ".mp4".
        messageContent.setFile_name("letstalk_audio_" + Tools.getDateTimeFileNameStr(safeBoxMessageBean.getServerTime()) + ".mp4");
        safeBoxMessageBean.setMsg(messageContent.getOriContentForce());
        safeBoxMessageBean.setMessageType(8);
        // Both the content and the type are written to the DB before the copy. Because of this,
        // the key lookup below uses type 8 and reads the file key, which now holds the voice key.
        SecureCommDBManager.getInstance(account).updateSafeBoxMessageById(safeBoxMessageBean.getId(), messageContent.getOriContentForce());
        SecureCommDBManager.getInstance(account).updateSafeBoxMessageTypeById(safeBoxMessageBean.getId(), safeBoxMessageBean.getMessageType());

        String fileKey = getParsedKey(safeBoxMessageBean.getMessageType(), messageContent);

        if (messageContent.getFile_path().isEmpty()) {
            downloadFileTask(messageContent.getFile_key(), safeBoxMessageBean.getId(), account);
            checkFileServerFileExpire(fileKey, null, safeBoxMessageBean, account);
        } else {
            File fileTarget = moveFileToSafeBoxFolder(messageContent.getFile_path(), safeBoxMessageBean);
            if (fileTarget == null || !fileTarget.exists()) {
                downloadFileTask(messageContent.getFile_key(), safeBoxMessageBean.getId(), account);
                checkFileServerFileExpire(fileKey, null, safeBoxMessageBean, account);
            } else {
                // file copied to safe box, update message
                handleSafeBoxFileExist(messageContent, fileTarget, safeBoxMessageBean);
                checkFileServerFileExpire(fileKey, fileTarget, safeBoxMessageBean, account);
            }
        }
    }

    /**
     * Points the row's content at the copied file. Image and video thumbnails are copied as well,
     * and the old thumbnail path is kept when its copy fails. The rewritten content is then saved,
     * the row is given status 100, and a refresh is broadcast.
     */
    protected void handleSafeBoxFileExist(MsgContentBean messageContent, File file, SafeBoxMessageBean safeBoxMessageBean) {
        int messageType = safeBoxMessageBean.getMessageType();
        switch (messageType) {
            case 0: // text
                break;
            case 2: // image
                File thumFile = moveFileToSafeBoxFolder(messageContent.getThumb_path(), safeBoxMessageBean);
                messageContent.setImage_path(file.getAbsolutePath());
                if (thumFile != null && thumFile.exists()) {
                    messageContent.setThumb_path(thumFile.getAbsolutePath());
                }
                break;
            case 6: // video
                File thumFileVideo = moveFileToSafeBoxFolder(messageContent.getThumb_path(), safeBoxMessageBean);
                messageContent.setVideo_path(file.getAbsolutePath());
                if (thumFileVideo != null && thumFileVideo.exists()) {
                    messageContent.setThumb_path(thumFileVideo.getAbsolutePath());
                }
                break;
            case 8: // file
                messageContent.setFile_path(file.getAbsolutePath());
                break;
            default:
                break;
        }

        safeBoxMessageBean.setMsg(messageContent.getOriContent());
        SecureCommDBManager.getInstance(account).updateSafeBoxMessageById(safeBoxMessageBean.getId(), messageContent.getOriContent());
        SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(safeBoxMessageBean.getId(), 100);

        sendRefreshSafeBoxMessage();
    }

    /**
     * Copies filePath into the account's private safe-box directory, which Context.getDir creates
     * when needed. The target name is the row id, an underscore and the source file name; for
     * example, id 42 and "/a/b/photo.jpg" give "42_photo.jpg". It returns null when the source is
     * missing, and also when any step throws, including a null path.
     */
    protected File moveFileToSafeBoxFolder(String filePath, SafeBoxMessageBean safeBoxMessageBean) {
        File safeBoxFile = null;
        String safeBoxFileName;
        try {
            File directory = applicationContext.getDir(ConstantUtil.getFilePath(account, "safebox"), Context.MODE_PRIVATE);
            safeBoxFileName = safeBoxMessageBean.getId() + "_" + filePath.substring(filePath.lastIndexOf("/") + 1);

            File file = new File(filePath);
            if (file.exists()) {
                File targetFile = new File(directory, safeBoxFileName);
                DataGenerator.copyFilePath(file, targetFile);
                safeBoxFile = targetFile;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return safeBoxFile;
    }

    /**
     * The message_type extra is always "image", whatever kind of row changed.
     */
    public void sendRefreshSafeBoxMessage() {
        Intent intent = new Intent("ACTION_SAFEBOX_REFRESH");
        String noticeType = "image";
        intent.putExtra("message_type", noticeType);
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent);
    }

/*       safebox file       ----  end     */

/*       safe box key       ----  start        */

    public String getSafeBoxKeyFromDB() {
        // An empty string stands for having no key row. The page handler checks for that to start
        // the key confirmation flow instead of decrypting.
        ContactKey contactKey = SecureCommDBManager.getInstance(account).getSafeBoxKey();
        return contactKey == null ? "" : contactKey.getKey();
    }

    public Long getSafeBoxKeyHashIdFromDB() {
        // Returns 0 when no key row exists, which is the value the listing compares against the
        // server's hash id.
        ContactKey contactKey = SecureCommDBManager.getInstance(account).getSafeBoxKey();
        if (contactKey == null) {
            return 0L;
        }
        return contactKey.getHashId();
    }

    /**
     * Fetches the server's backup-key record and passes its fields to eventListener. A response
     * that is not a GetKeepBackupKeyResponseData throws inside the callback.
     */
    public void checkServerSafeBoxKey(EventListener eventListener) {
        FileManager.OnResponseListener onResponseListener = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                Log.d(TAG, "getKeepBackKey: " + response.toString());
                GetKeepBackupKeyResponseData getKeepBackupKeyResponseData = (GetKeepBackupKeyResponseData) response;
                String password = getKeepBackupKeyResponseData.getPassword_hash();
                String keepBackupKey = getKeepBackupKeyResponseData.getEncrypted_key();
                long hashId = getKeepBackupKeyResponseData.getHash_id();
                long lastCreateTime = getKeepBackupKeyResponseData.getLast_create_time();
                eventListener.onCheckServerSafeBoxKeySuccess(keepBackupKey, password, hashId, lastCreateTime);
            }

            @Override
            public void onRequestFail(String response) {
                Log.d(TAG, "getKeepBackKey: " + response);
                eventListener.onCheckServerSafeBoxKeyFail();
            }
        };
        FileManager.getInstance().getKeepBackKey(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), account);
    }

    /**
     * Result callback for createSafeBoxKey; failure covers both a non-1 status and a failed
     * request.
     */
    public interface HandlePasswordEventListener {
        void onCreateSafeBoxKeySuccess();

        void onCreateSafeBoxKeyFail();
    }

    /**
     * Result callback for setSafeBoxKey. A non-1 status reports a password error, while a failed
     * request reports a general failure.
     */
    public interface HandleChangePasswordEventListener {
        void onChangeSafeBoxKeyFail();

        void onChangeSafeBoxKeySuccess();

        void onChangeSafeBoxPasswordError();
    }

    /**
     * Creates a new AES key and turns it on at the server. The SHA-256 of the password input
     * encrypts the key object, and its SHA-224 is sent as the password hash. The current synced
     * time becomes the hash id, and the key is saved locally with that hash id only after the
     * server returns status 1.
     */
    public void createSafeBoxKey(String passwordInput, HandlePasswordEventListener handlePasswordEventListener) {
        String safeBoxKey = SecureKeyUtil.getInstance().createAesKey();
        String password = SecureKeyUtil.getInstance().byteToSHA256(passwordInput.getBytes());
        String passwordHash = SecureKeyUtil.getInstance().byteToSHA224(passwordInput.getBytes());
        long hashId = SyncTimeUtil.getTime();
        String keepBackupKeyContent = createSafeBoxKeyObj(safeBoxKey, hashId);

        String keepBackupKeyContentEncrypt = SecureKeyUtil.getInstance().getSafeBoxEncryptContent(keepBackupKeyContent, password);

        FileManager.OnResponseListener onResponseListener = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                Log.d(TAG, "turnOnKeepBackup: " + response.toString());
                if (((DefaultData) response).getStatus() != 1) {
                    handlePasswordEventListener.onCreateSafeBoxKeyFail();
                    return;
                }
                SecureCommDBManager.getInstance(account).saveSafeBoxKey(-1L, hashId, safeBoxKey);
                handlePasswordEventListener.onCreateSafeBoxKeySuccess();
            }

            @Override
            public void onRequestFail(String response) {
                Log.d(TAG, "turnOnKeepBackup: " + response);
                handlePasswordEventListener.onCreateSafeBoxKeyFail();
            }
        };
        FileManager.getInstance().turnOnKeepBackup(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), account,
                keepBackupKeyContentEncrypt, passwordHash, hashId);
    }

    /**
     * Builds the key record as JSON, using the same time value for hash_id and create_date. If
     * building fails, the empty string is returned.
     */
    private String createSafeBoxKeyObj(String key, long hashId) {
        String keepBackupKeyContent = "";
        try {
            JSONObject keepBackupKeyObject = new JSONObject();
            keepBackupKeyObject.put("hash_id", hashId);
            keepBackupKeyObject.put("send_count", 0);
            keepBackupKeyObject.put("key", key);
            keepBackupKeyObject.put("create_date", hashId);
            keepBackupKeyObject.put("hash_type", 3);
            keepBackupKeyObject.put("contact_id", -1);

            keepBackupKeyContent = keepBackupKeyObject.toString();
        } catch (Exception e) {

        }
        return keepBackupKeyContent;
    }

    /**
     * Removes only the local key row. Safe-box messages stay in place, and the next listing then
     * finds a hash id mismatch.
     */
    public void deleteLocalSafeBoxKey() {
        SecureCommDBManager.getInstance(account).delSafeBoxKey();
    }

    /**
     * These two resets clear the link between local rows and server entries. After they run, rows
     * no longer carry an object id or a keep id from the server.
     */
    public void resetAllSafeBoxDbObjectId() {
        SecureCommDBManager.getInstance(account).resetAllSafeBoxDbObjectId();
    }

    public void resetAllSafeBoxDbKeepId() {
        SecureCommDBManager.getInstance(account).resetAllSafeBoxDbKeepId();
    }

    /**
     * Re-wraps the existing local key under a new hash id. The key object is encrypted with the
     * SHA-256 of the old password input. The request carries the SHA-224 of the new password and
     * of the old one. Status 1 saves the same key locally with the new hash id; any other status
     * reports a password error.
     */
    public void setSafeBoxKey(String newPasswordInput, String oldPasswordInput, HandleChangePasswordEventListener handleChangePasswordEventListener) {
        String safeBoxKey = SyncKeepModel.getInstance(account).getSafeBoxKeyFromDB();
        String oldPassword = SecureKeyUtil.getInstance().byteToSHA256(oldPasswordInput.getBytes());
        String newPassword = SecureKeyUtil.getInstance().byteToSHA224(newPasswordInput.getBytes());
        long hashId = SyncTimeUtil.getTime();
        String keepBackupKeyContent = createSafeBoxKeyObj(safeBoxKey, hashId);

        String keepBackupKeyContentEncrypt = SecureKeyUtil.getInstance().getSafeBoxEncryptContent(keepBackupKeyContent, oldPassword);
        String oldPasswordHash = SecureKeyUtil.getInstance().byteToSHA224(oldPasswordInput.getBytes());

        FileManager.OnResponseListener onResponseListener = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                Log.d(TAG, "setKeepBackKey: " + response.toString() );
                DefaultData setSafeBoxKeyResponseData = (DefaultData) response;
                if (setSafeBoxKeyResponseData.getStatus() == 1) {
                    SecureCommDBManager.getInstance(account).saveSafeBoxKey(-1L, hashId, safeBoxKey);
                    handleChangePasswordEventListener.onChangeSafeBoxKeySuccess();
                } else {
                    handleChangePasswordEventListener.onChangeSafeBoxPasswordError();
                }
            }

            @Override
            public void onRequestFail(String response) {
                Log.d(TAG, "setKeepBackKey: " + response);
                handleChangePasswordEventListener.onChangeSafeBoxKeyFail();
            }
        };
        FileManager.getInstance().setKeepBackKey(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), account,
                keepBackupKeyContentEncrypt, newPassword, oldPasswordHash, hashId);
    }

    /**
     * Deletes local rows dated before the create time saved by turnOffKeepBackup.
     */
    public void handleDuplicateData() {
        long lastCreateTime = PreferenceUtil.getInstance().getLastKeepCreateTime(account);
        Log.d(TAG, "handleDuplicateData, lastCreateTime: " + lastCreateTime);
        SecureCommDBManager.getInstance(account).deleteSafeBoxMessageBeforeLastCreateTime(lastCreateTime);
    }

    /**
     * Turns the keep backup off at the server. On success it saves the newest local create time
     * for handleDuplicateData, deletes the local key and resets every row's object id and keep id.
     * eventListener is typed Object and is notified only when it is one of the two
     * TurnOffKeepEventListener types; any other object gets no callback.
     */
    public void turnOffKeepBackup(Object eventListener) {
        FileManager.OnResponseListener onResponseListener = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                SafeBoxMessageBean safeBoxMessageBean = SecureCommDBManager.getInstance(account).getLocalLastCreateTimeSafeBoxMessage();
                if (safeBoxMessageBean != null) {
                    PreferenceUtil.getInstance().setLastKeepCreateTime(account, safeBoxMessageBean.getCreateTime());
                    Log.d(TAG, "turnOffKeepBackup: " + response.toString() + ", lastCreateTime: " + safeBoxMessageBean.getCreateTime());
                }
                // request succeeded, delete local key and reset sync ids
                SecureCommDBManager.getInstance(account).delSafeBoxKey();
                resetAllSafeBoxDbObjectId();
                resetAllSafeBoxDbKeepId();
                if (eventListener instanceof SafeBoxLockActivity.TurnOffKeepEventListener) {
                    ((SafeBoxLockActivity.TurnOffKeepEventListener) eventListener).onTurnOffKeepSuccess();
                } else if (eventListener instanceof HandlePasswordActivity.TurnOffKeepEventListener) {
                    ((HandlePasswordActivity.TurnOffKeepEventListener) eventListener).onTurnOffKeepSuccess();
                }
            }

            @Override
            public void onRequestFail(String response) {
                Log.d(TAG, "turnOffKeepBackup: " + response);
                if (eventListener instanceof SafeBoxLockActivity.TurnOffKeepEventListener) {
                    ((SafeBoxLockActivity.TurnOffKeepEventListener) eventListener).onTurnOffKeepFail();
                } else if (eventListener instanceof HandlePasswordActivity.TurnOffKeepEventListener) {
                    ((HandlePasswordActivity.TurnOffKeepEventListener) eventListener).onTurnOffKeepFail();
                }
            }
        };
        FileManager.getInstance().turnOffKeepBackup(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), account);
    }

    public void sendConfirmSafeBoxKeyBroadcast() {
        // Local broadcast that starts the key confirmation flow. It is sent on a hash id mismatch,
        // an empty local key, or status 31 from a copy request.
        Intent intent = new Intent("ACTION_SAFEBOX_CONFIRM_KEY_FLOW");
        LocalBroadcastManager.getInstance(SecureCommApplication.getInstance()).sendBroadcast(intent);
    }

/*       safe box key    -----   end        */

}
