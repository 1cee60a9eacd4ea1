/*
 * Handles the second upload in the single-image chain, after SingleImageThumbThread has stored the
 * thumbnail key and set the message status to 1. On success it reloads the message, merges the
 * uploaded file's key and URL into its JSON and stores it with status 2. It then either uploads
 * destFile2 through SingleImageGifListener or sends the message and releases its SendImageBean.
 * The message row in the database, not an in-memory object, carries the JSON between steps, so
 * each step builds on what the previous one stored. A failure only rechecks the send list after a
 * wait.
 */
package com.cymevia.securecomm.message;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.SendImageBean;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;

import java.io.File;

/** The type Single image preview listener. */
class SingleImagePreviewListener implements AccountManager.OnResponseListener {

    /** The Thumb thread. */
    final SingleImageThumbThread thumbThread;

    /**
     * Instantiates a new single image preview listener.
     * @param thumbThread the thumb thread
     */
    public SingleImagePreviewListener(SingleImageThumbThread thumbThread) {
        this.thumbThread = thumbThread;
    }

    @Override
    public void onRequestSuccess(Object result) {
        // These values are copied from the SingleImageSendListener that started the chain and are
        // used by the worker thread below.
        final long messageId = thumbThread.listener.messageId;
        final File destFile1 = thumbThread.listener.destFile1;
        final  File[] images = thumbThread.listener.images;
        final File destFile2 = thumbThread.listener.destFile2;
        final Contact contact = thumbThread.listener.contact;
        final SendImageBean sendImageBean = thumbThread.listener.sendImageBean;

        new Thread(
                () -> {
                    FileData fileData = (FileData) result;

                    ChatMessage message =
                            thumbThread.listener.presenter.secureCommDBManager.getMessageById(messageId);
                    // A deleted message ends the chain; the bean is removed from sendImageList
                    // and the list is rechecked.
                    if (message == null) {
                        thumbThread.listener.presenter.sendImageList.remove(sendImageBean);
                        thumbThread.listener.presenter.checkSendImageList();
                        return;
                    }
                    destFile1.deleteOnExit();
                    // Parsing the stored text keeps the thumb_key and preview_image_url written by
                    // SingleImageThumbThread, and the new properties are added next to them.
                    JsonObject jsonObject = (new JsonParser()).parse(message.getMsg()).getAsJsonObject();
                    jsonObject.addProperty("image_key", fileData.getKey());
                    jsonObject.addProperty("original_image_url",
                            ServerConstant.getS3Domain(fileData.getKey()));

                    //update message content after the image upload
                    thumbThread.listener.presenter.secureCommDBManager.updateMessageById(messageId,
                            jsonObject.toString());
                    //update message status after the image upload
                    thumbThread.listener.presenter.secureCommDBManager.updateMessageStatusById(messageId,
                            2);

                    // With more than two images and a non-empty destFile2 path, destFile2 is
                    // uploaded next. The send, the bean removal and the list recheck are then left
                    // to SingleImageGifListener. Otherwise they all happen here.
                    if (images.length > 2
                            && !destFile2.toString().isEmpty()) {
                        FileManager.getInstance().uploadFileV3(
                                new SingleImageGifListener(this, messageId, destFile2, contact, sendImageBean),
                                PreferenceUtil.getInstance().getAccountId(
                                        thumbThread.listener.presenter.account),
                                PreferenceUtil.getInstance().getToken(
                                        thumbThread.listener.presenter.account),
                                destFile2,
                                (i, cnt) -> Log.i(SendMessagePresenterImpl.TAG,
                                        i + " x " + cnt)
                        );
                    } else {
                        //send single image
                        thumbThread.listener.presenter.sendMessageById(contact,
                                messageId, 4);
                        //remove sent image from send list
                        thumbThread.listener.presenter.sendImageList.remove(sendImageBean);
                        //check the image send list again
                        thumbThread.listener.presenter.checkSendImageList();
                    }
                }
        ).start();
    }

    /**
     * On failure the bean stays in sendImageList, and this listener does not change the message
     * status. Only checkSendImageList runs again, after the wait.
     */
    @Override
    public void onRequestFail(Exception e) {
        new Thread(() -> {
            try {
                // Joining the current thread cannot complete, so this waits the full two seconds.
                // An interrupt skips the recheck, because the recheck sits inside the try.
                Thread.currentThread().join(2000L);
                //check the image send list again
                thumbThread.listener.presenter.checkSendImageList();
            } catch (Exception ee) {

            }
        }).start();
    }
}
