/*
 * Handles the second upload in the multi-image send chain, after ThumbUploadThread has uploaded
 * the thumbnail and built a JSON object holding its key and URL. On success it adds the uploaded
 * file's key and URL, the ZIP password and any message text to that same object. It then either
 * uploads destFile2 through ZipUploadListener, which finishes the payload, or hands the payload
 * straight to the presenter's schedule check. A failed upload, or a schedule check that fails
 * twice, is reported through sendScheduleMessageFail(0, -2).
 */
package com.cymevia.securecomm.message;

import com.google.gson.JsonObject;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;

import java.io.File;

/** The type Preview upload listener. */
class PreviewUploadListener implements AccountManager.OnResponseListener {

    /** The Thumb thread. */
    final ThumbUploadThread thumbThread;

    /** The Json object. */
    final JsonObject jsonObject;

    /**
     * Instantiates a new Preview upload listener.
     *
     * @param thumbThread the thumb thread
     * @param jsonObject the json object
     */
    public PreviewUploadListener(ThumbUploadThread thumbThread, JsonObject jsonObject) {
        this.thumbThread = thumbThread;
        this.jsonObject = jsonObject;
    }

    @Override
    public void onRequestSuccess(Object result) {
        // Values are read from the owning MultiImageSendListener here and captured by the worker
        // thread below. The JSON object is the one ThumbUploadThread created, so properties added
        // here sit alongside the thumbnail keys.
        File multiDestFile1 = thumbThread.listener.destFile1;
        JsonObject multiJsonObject = jsonObject;
        String multiZipPassword = thumbThread.listener.zipPassword;
        String multiMsg = thumbThread.listener.msg;
        File[] multiImages = thumbThread.listener.images;
        File multiDestFile2 = thumbThread.listener.destFile2;
        Contact multiContact = thumbThread.listener.contact;
        long multiTaskTime = thumbThread.listener.taskTime;

        // The work runs on a new thread so the callback returns at once. The result is cast to
        // FileData inside that thread, so a result of any other type fails there, not in the
        // caller.
        new Thread(
                () -> {
                    FileData fileData = (FileData) result;

                    multiDestFile1.deleteOnExit();

                    multiJsonObject.addProperty("image_key", fileData.getKey());
                    multiJsonObject.addProperty("original_image_url",
                            ServerConstant.getS3Domain(fileData.getKey()));

                    multiJsonObject.addProperty("zip_password", multiZipPassword);

                    // A null or empty text adds no msg property, so an image-only send carries no
                    // msg key.
                    if (multiMsg != null && !multiMsg.isEmpty()) {
                        multiJsonObject.addProperty("msg", multiMsg);
                    }

                    // Example: three images with a non-empty destFile2 path take the ZIP branch.
                    // Two images, or an empty path, send the payload now without gif_key.
                    if (multiImages.length > 2
                            && !multiDestFile2.toString().isEmpty()) {
                        FileManager.getInstance().uploadFileV3(
                                new ZipUploadListener(this, multiDestFile2, multiJsonObject,
                                        multiContact, multiTaskTime),
                                PreferenceUtil.getInstance().getAccountId
                                        (thumbThread.listener.presenter.account),
                                PreferenceUtil.getInstance().getToken
                                        (thumbThread.listener.presenter.account),
                                multiDestFile2,
                                (i, cnt) -> Log.i(SendMessagePresenterImpl.TAG,
                                        i + " x " + cnt)
                        );
                    } else {
                        String payload = multiJsonObject.toString();
                        // A false result gets one retry after two seconds. The payload string is
                        // passed as both the second and the fourth argument.
                        if (!thumbThread.listener.presenter.checkContactKeyForSchedule(
                                multiContact,
                                payload,
                                multiTaskTime,
                                payload,
                                4)) {
                            new Thread(
                                    () -> {
                                        try {
                                            Thread.sleep(2000L);
                                        } catch (Exception e) {
                                            // ignore it
                                        }
                                        // The contact is re-read by id so the retry uses its
                                        // stored state rather than the object captured when
                                        // sending began.
                                        Contact contact =
                                                thumbThread.listener.presenter.secureCommDBManager
                                                        .getContactById(multiContact.getId());
                                        if (!thumbThread.listener.presenter
                                                .checkContactKeyForSchedule(contact,
                                                        payload, multiTaskTime, payload,
                                                        4)) {
                                            thumbThread.listener.presenter.sendMessageCallBack
                                                    .sendScheduleMessageFail(
                                                            0, -2);
                                        }
                                    }
                            ).start();
                        }
                    }
                }
        ).start();
    }

    /**
     * A failed upload of destFile1 is reported at once, without the delayed retry used after the
     * schedule check.
     */
    @Override
    public void onRequestFail(Exception e) {
        thumbThread.listener.presenter.sendMessageCallBack.sendScheduleMessageFail(0, -2);
    }
}
