package com.cymevia.securecomm.message;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.SendImageBean;

import java.io.File;

/** The type Single image gif listener. */
class SingleImageGifListener implements AccountManager.OnResponseListener {

    /** The Preview listener. */
    final SingleImagePreviewListener previewListener;

    /** The Message id.*/
    final long messageId;

    /** The Dest file 2. */
    final File destFile2;

    /** The Contact. */
    final Contact contact;

    /** The Send image bean. */
    final SendImageBean sendImageBean;

    /**
     * Instantiates a new single image gif listener.
     *
     * @param previewListener the preview listener
     * @param messageId the message id
     * @param destFile2 the dest file 2
     * @param contact the contact
     * @param sendImageBean the send image bean
     */
    public SingleImageGifListener(SingleImagePreviewListener previewListener, long messageId, File destFile2, Contact contact, SendImageBean sendImageBean) {
        this.previewListener = previewListener;
        this.messageId = messageId;
        this.destFile2 = destFile2;
        this.contact = contact;
        this.sendImageBean = sendImageBean;
    }

    /**
     * Final step of the single-image chain. It adds "gif_key", sets status 2, sends, removes the
     * bean from the send list and rechecks the list.
     */
    @Override
    public void onRequestSuccess(Object result) {
        new Thread(
                () -> {
                    // result must be a FileData from the destFile2 upload.
                    FileData fileData = (FileData) result;

                    ChatMessage message =
                            previewListener.thumbThread.listener.presenter.secureCommDBManager.getMessageById(messageId);
                    // If the message was deleted, the bean is removed from sendImageList and
                    // the list is rechecked.
                    if (message == null) {
                        previewListener.thumbThread.listener.presenter.sendImageList.remove(sendImageBean);
                        previewListener.thumbThread.listener.presenter.checkSendImageList();
                        return;
                    }
                    destFile2.deleteOnExit();
                    // The stored JSON is reread so thumbnail and image keys from earlier steps
                    // remain. Only a key is added for this file, with no URL.
                    JsonObject jsonObject = (new JsonParser()).parse(message.getMsg()).getAsJsonObject();
                    jsonObject.addProperty("gif_key", fileData.getKey());

                    //update message content after the gif upload
                    previewListener.thumbThread.listener.presenter.secureCommDBManager.updateMessageById(messageId,
                            jsonObject.toString());
                    //update message status after the gif upload
                    previewListener.thumbThread.listener.presenter.secureCommDBManager.updateMessageStatusById(messageId,
                            2);
                    //send gif image
                    previewListener.thumbThread.listener.presenter.sendMessageById(contact,
                            messageId, 4);
                    //remove sent image from send list
                    previewListener.thumbThread.listener.presenter.sendImageList.remove(sendImageBean);
                    //check the image send list again
                    previewListener.thumbThread.listener.presenter.checkSendImageList();
                }
        ).start();
    }

    @Override
    public void onRequestFail(Exception e) {
        new Thread(() -> {
            try {
                // Same delay as the earlier steps, followed by a recheck. An interrupt skips the
                // recheck.
                Thread.currentThread().join(2000L);
                //check the image send list again
                previewListener.thumbThread.listener.presenter.checkSendImageList();
            } catch (Exception ee) {

            }
        }).start();
    }
}
