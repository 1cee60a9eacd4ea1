/*
 * Uploads one stored safe-box message to the keep server in the background, picked by the message
 * id and account in the work intent. onHandleWork loads the message; type 0 goes to
 * uploadSafeBoxText, and any other type goes to uploadSafeBoxFile once a file is found, either
 * from the given path or, when that path is empty, from the stored content through
 * getFilePathByType. Both upload methods encrypt the message JSON with the account's safe-box key,
 * put that ciphertext into the bean's msg and hand the bean to FileManager. A success reply then
 * reaches handleUploadSafeBoxFileResponse, which writes the returned object id and create time
 * back to the message row.
 */
package com.cymevia.securecomm.service;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.api.account.data.KeepServerData;
import com.cymevia.securecomm.api.account.data.UploadSafeBoxResponseData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.worker.SyncKeepModel;

import java.io.File;
import java.io.StringReader;
import java.util.UUID;

import net.lingala.zip4j.exception.ZipException;

public class FileUploadJobService extends JobIntentService {
    private static final String TAG = "FileUploadJobService";
    /**
     * JobIntentService needs one fixed job id per service class, so every enqueueWork call for
     * this service uses this value.
     */
    private static final int JOB_ID = 102;

    /**
     * The intent should carry "safe_box_msg_id" and "account", plus "file_path" for non-text
     * messages, where an empty string asks for the path to be read from the stored content.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, FileUploadJobService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        try {
            int messageType;
            String filePath = null;
            long msgId;
            // Without extras no message id or account can be read, so the job does nothing.
            if(intent.getExtras() != null) {
                filePath = intent.getExtras().getString("file_path");
                // Bundle.getLong yields 0 when the key is absent, so a missing id looks up message
                // 0.
                msgId = intent.getExtras().getLong("safe_box_msg_id");
                String myAccount = intent.getExtras().getString("account");
                SafeBoxMessageBean messageBean = SecureCommDBManager.getInstance(myAccount).getSafeBoxMessageById(msgId);
                // If no message exists for this id, the job ends here without uploading anything.
                if (messageBean == null) {
                    return;
                }
                messageType = messageBean.getMessageType();
                // Type 0 is sent as text, and no file path is consulted for it.
                if(messageType == 0) {
                    uploadSafeBoxText(messageBean, myAccount);
                } else {
                    // For non-text types, a null path skips the upload entirely, while an empty
                    // path means the path is looked up from the message content.
                    if(filePath != null) {
                        File fileObject;
                        if(filePath.isEmpty()) {
                            // No path given: take it from the stored message content
                            MsgContentBean msgContentBean = new MsgContentBean(messageBean.getMsg(), messageType, 1);
                            // Types the lookup does not handle give "", so a message of type 4,
                            // for example, ends here without an upload.
                            String type_filePath = getFilePathByType(msgContentBean, messageType);
                            if(!type_filePath.isEmpty()) {
                                fileObject = new File(type_filePath);
                                // On this route only an existing file is uploaded; a path given by
                                // the caller in the branch below is passed on without this check.
                                if (fileObject.exists()) {
                                    uploadSafeBoxFile(fileObject, messageBean, myAccount);
                                }
                            }
                        } else {
                            fileObject = new File(filePath);
                            uploadSafeBoxFile(fileObject, messageBean, myAccount);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // A failure in any step that runs synchronously, such as a JSON parse error, ends the
            // job with only a log entry and a stack trace.
            Log.d(TAG, "FileUploadJobService, onHandleWork: error: " + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Maps a message type to the content bean's matching path getter: 2 gives the image path, 6
     * the video path and 8 the file path. Type 0, any other type and a getter that throws all give
     * "".
     */
    private String getFilePathByType(MsgContentBean bean, int type) {
        switch (type) {
            case 0:
                break;
            case 2:
                try {
                    return bean.getImage_path();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    return bean.getVideo_path();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8:
                try {
                    return bean.getFile_path();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        return "";
    }

    /**
     * Parses the stored msg as a JSON object and serializes it again, so the text that gets
     * encrypted is compact JSON. The bean's msg is then overwritten in memory with the ciphertext;
     * this method itself writes nothing to the database.
     */
    private void uploadSafeBoxText(SafeBoxMessageBean safeBoxMessageBean, String myAccount) {
        String msg = safeBoxMessageBean.getMsg();
        JsonReader reader = new JsonReader(new StringReader(msg));
        // Lenient mode lets Gson accept relaxed JSON such as unquoted names or single-quoted
        // strings.
        reader.setLenient(true);
        // getAsJsonObject throws if msg holds an array or a primitive; that exception reaches the
        // catch in onHandleWork.
        JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
        String safeBoxMsgContent = jsonObject.toString();
        String safeBoxKeyFromDB = SyncKeepModel.getInstance(myAccount).getSafeBoxKeyFromDB();
        String encryptSafeBoxText = SecureKeyUtil.getInstance().getSafeBoxEncryptContent(safeBoxMsgContent, safeBoxKeyFromDB);
        safeBoxMessageBean.setMsg(encryptSafeBoxText);
        // Success feeds the reply and this same bean into handleUploadSafeBoxFileResponse; failure
        // is only logged.
        FileManager.OnResponseListener responseListener = new FileManager.OnResponseListener(){
            @Override
            public void onRequestSuccess(Object data) {
                Log.d(TAG, "uploadText2Keep: " + data.toString());
                handleUploadSafeBoxFileResponse(data, safeBoxMessageBean, myAccount);
            }

            @Override
            public void onRequestFail(String errMsg) {
                Log.d(TAG, "uploadText2Keep fail: " + errMsg);
            }
        };

        FileManager.getInstance().uploadText2Keep(responseListener, myAccount, PreferenceUtil.getInstance().getToken(myAccount), safeBoxMessageBean, myAccount);
    }

    /**
     * Zips the file next to itself under a random UUID name, protected by a newly created AES key
     * as password. That password is written into the plaintext message JSON in the database before
     * the JSON is encrypted for upload, so the uploaded content carries what is needed to open the
     * zip.
     */
    private void uploadSafeBoxFile(File file, SafeBoxMessageBean safeBoxMessageBean, String myAccount) {
        // getParent is null for a bare file name, and new File(null, name) then resolves the zip
        // against the working directory.
        String filePath = file.getParent();

        // The file is zipped with a fresh random password that is stored in the message content
        String zipPassword = SecureKeyUtil.getInstance().createAesKey();
        String zipUUID = UUID.randomUUID().toString();
        File zipFile = new File(filePath, zipUUID + ".zip");
        // Any leftover file with the same name is removed so the zip is built from scratch.
        if(zipFile.exists()) {
            zipFile.delete();
        }
        try {
            ZipUtil.zipFile(zipFile.getAbsolutePath(), file, zipPassword);
        } catch (ZipException e) {
            e.printStackTrace();
            return;
        }

        String msg = safeBoxMessageBean.getMsg();
        JsonReader reader = new JsonReader(new StringReader(msg));
        reader.setLenient(true);
        JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
        // addProperty replaces an existing zip_password, so after a re-upload only the newest
        // password is kept.
        jsonObject.addProperty("zip_password", zipPassword);
        String safeBoxMsgContent = jsonObject.toString();
        // The plaintext JSON holding the password is stored before the upload starts, so it stays
        // stored even if the upload later fails.
        SecureCommDBManager.getInstance(myAccount).updateSafeBoxMessageById(safeBoxMessageBean.getId(), safeBoxMsgContent);
        String safeBoxKeyFromDB = SyncKeepModel.getInstance(myAccount).getSafeBoxKeyFromDB();
        String encryptSafeBoxText = SecureKeyUtil.getInstance().getSafeBoxEncryptContent(safeBoxMsgContent, safeBoxKeyFromDB);
        safeBoxMessageBean.setMsg(encryptSafeBoxText);

        FileManager.OnResponseListener responseListener = new FileManager.OnResponseListener(){
            @Override
            public void onRequestSuccess(Object data) {
                Log.d(TAG, "upload2Keep: " + data.toString());
                handleUploadSafeBoxFileResponse(data, safeBoxMessageBean, myAccount);
            }

            @Override
            public void onRequestFail(String errMsg) {
                Log.d(TAG, "upload2Keep: " + errMsg);
            }
        };
        // The zip is uploaded, not the original file, and it stays on disk after this call.
        FileManager.getInstance().upload2Keep(responseListener, myAccount, PreferenceUtil.getInstance().getToken(myAccount), zipFile, safeBoxMessageBean, myAccount);
    }

    /**
     * Handles a success reply for types 0, 2, 6 and 8; any other type is ignored. Each case casts
     * data to UploadSafeBoxResponseData. Status 1 stores the server's object_id and create_time on
     * the message row, status 31 triggers SyncKeepModel's confirm-key broadcast, and any other
     * status does nothing. A failed cast or a null keep block is caught and only printed.
     */
    private void handleUploadSafeBoxFileResponse(Object data, SafeBoxMessageBean safeBoxMessageBean, String myAccount) {
        int messageType = safeBoxMessageBean.getMessageType();
        switch (messageType) {
            case 0:
                try {
                    UploadSafeBoxResponseData responseData = (UploadSafeBoxResponseData)data;
                    if(responseData.getStatus() == 1) {
                        KeepServerData keepServerData = responseData.getKeep();
                        String objectId = keepServerData.getObject_id();
                        long createTime = keepServerData.getCreate_time();

                        Log.d(TAG, "upload success MSG, update DB, objectId: " + objectId);
                        // The row is found by the bean's id, which is still valid even though its
                        // msg now holds ciphertext.
                        SecureCommDBManager.getInstance(myAccount).updateSafeBoxObjectIdById(safeBoxMessageBean.getId(), objectId);
                        SecureCommDBManager.getInstance(myAccount).updateSafeBoxCreateTimeById(safeBoxMessageBean.getId(), createTime);
                    } else {
                        if(responseData.getStatus() == 31) {
                            SyncKeepModel.getInstance(myAccount).sendConfirmSafeBoxKeyBroadcast();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // This case and the two below handle the reply exactly as type 0 does; only the log
            // label differs.
            case 6:
                try {
                    UploadSafeBoxResponseData responseData = (UploadSafeBoxResponseData)data;
                    if(responseData.getStatus() == 1) {
                        KeepServerData keepServerData = responseData.getKeep();
                        String objectId = keepServerData.getObject_id();
                        long createTime = keepServerData.getCreate_time();

                        Log.d(TAG, "upload success VIDEO, update DB, objectId: " + objectId);
                        SecureCommDBManager.getInstance(myAccount).updateSafeBoxObjectIdById(safeBoxMessageBean.getId(), objectId);
                        SecureCommDBManager.getInstance(myAccount).updateSafeBoxCreateTimeById(safeBoxMessageBean.getId(), createTime);
                    } else {
                        if(responseData.getStatus() == 31) {
                            SyncKeepModel.getInstance(myAccount).sendConfirmSafeBoxKeyBroadcast();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    UploadSafeBoxResponseData responseData = (UploadSafeBoxResponseData)data;
                    if(responseData.getStatus() == 1) {
                        KeepServerData keepServerData = responseData.getKeep();
                        String objectId = keepServerData.getObject_id();
                        long createTime = keepServerData.getCreate_time();

                        Log.d(TAG, "upload success IMAGE, update DB, objectId: " + objectId);
                        SecureCommDBManager.getInstance(myAccount).updateSafeBoxObjectIdById(safeBoxMessageBean.getId(), objectId);
                        SecureCommDBManager.getInstance(myAccount).updateSafeBoxCreateTimeById(safeBoxMessageBean.getId(), createTime);
                    } else {
                        if(responseData.getStatus() == 31) {
                            SyncKeepModel.getInstance(myAccount).sendConfirmSafeBoxKeyBroadcast();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8:
                try {
                    UploadSafeBoxResponseData responseData = (UploadSafeBoxResponseData)data;
                    if(responseData.getStatus() == 1) {
                        KeepServerData keepServerData = responseData.getKeep();
                        String objectId = keepServerData.getObject_id();
                        long createTime = keepServerData.getCreate_time();

                        Log.d(TAG, "upload success FILE, update DB, objectId: " + objectId);
                        SecureCommDBManager.getInstance(myAccount).updateSafeBoxObjectIdById(safeBoxMessageBean.getId(), objectId);
                        SecureCommDBManager.getInstance(myAccount).updateSafeBoxCreateTimeById(safeBoxMessageBean.getId(), createTime);
                    } else {
                        if(responseData.getStatus() == 31) {
                            SyncKeepModel.getInstance(myAccount).sendConfirmSafeBoxKeyBroadcast();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }

}
