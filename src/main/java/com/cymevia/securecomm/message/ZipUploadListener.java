/*
 * Finishes the multi-image chain after the destFile2 upload. It adds gif_key to the JSON object
 * built by the earlier steps and submits the result through the presenter's schedule check. A
 * false check is retried once after two seconds with a freshly loaded contact. A second false
 * result, or a failed upload, is reported through sendScheduleMessageFail(0, -2).
 */
package com.cymevia.securecomm.message;

import com.google.gson.JsonObject;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.db.data.Contact;

import java.io.File;

/** The type Zip upload listener. */
class ZipUploadListener implements AccountManager.OnResponseListener {

    /** The Preview listener. */
    final PreviewUploadListener previewListener;

    /** The Dest file 2. */
    final File destFile2;

    /** The Json object. */
    final JsonObject jsonObject;

    /** The Contact. */
    final Contact contact;

    /** The Task time. */
    final long taskTime;

    /**
     * Instantiates a new Zip upload listener.
     *
     * @param previewListener the preview listener
     * @param destFile2 the dest file 2
     * @param jsonObject the json object
     * @param contact the contact
     * @param taskTime the task time
     */
    public ZipUploadListener(PreviewUploadListener previewListener, File destFile2, JsonObject jsonObject, Contact contact, long taskTime) {
        // previewListener is kept only to reach the presenter through thumbThread.listener.
        this.previewListener = previewListener;
        this.destFile2 = destFile2;
        this.jsonObject = jsonObject;
        this.contact = contact;
        this.taskTime = taskTime;
    }

    @Override
    public void onRequestSuccess(Object result) {
        new Thread(
                () -> {
                    FileData fileData = (FileData) result;

                    destFile2.deleteOnExit();

                    // gif_key is the last property added, after the thumbnail keys, image keys,
                    // ZIP password and optional msg.
                    jsonObject.addProperty("gif_key", fileData.getKey());

                    // The payload is serialized once and passed as both the second and the fourth
                    // argument on each attempt.
                    String payload = jsonObject.toString();
                    if (!previewListener.thumbThread.listener.presenter.checkContactKeyForSchedule(
                            contact,
                            payload,
                            taskTime,
                            payload,
                            4)) {
                        // The retry runs on its own thread. An interrupted sleep is ignored, so
                        // the retry then runs at once.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(2000L);
                                } catch (Exception e) {
                                    //ignore it
                                }
                                // The contact is re-read by id so the retry sees it as currently
                                // stored.
                                Contact newContact =
                                        previewListener.thumbThread.listener.presenter.secureCommDBManager
                                                .getContactById(contact.getId());
                                if (!previewListener.thumbThread.listener.presenter
                                        .checkContactKeyForSchedule(newContact, payload, taskTime,
                                                payload, 4)) {
                                    previewListener.thumbThread.listener.presenter.sendMessageCallBack
                                            .sendScheduleMessageFail(0, -2);
                                }
                            }
                        }).start();
                    }
                }
        ).start();
    }

    @Override
    public void onRequestFail(Exception e) {
        // Failure is reported even if the wait is interrupted, because the report sits outside the
        // try.
        new Thread(() -> {
            try {
                Thread.currentThread().join(2000L);
            } catch (Exception ee) {

            }
            previewListener.thumbThread.listener.presenter.sendMessageCallBack
                    .sendScheduleMessageFail(0, -2);
        }).start();
    }
}
