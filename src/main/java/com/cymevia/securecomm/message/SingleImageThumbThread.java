package com.cymevia.securecomm.message;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;

/** The type Single image thumb thread . */
class SingleImageThumbThread extends Thread {
    /** The Listener. */
    final SingleImageSendListener listener;
    /** The Data. */
    final Object data;
    /**
     * Instantiates a new single image thumb thread .
     *
     * @param listener the listener
     * @param data the data
     */
    public SingleImageThumbThread(SingleImageSendListener listener, Object data) {
        this.listener = listener;
        this.data = data;
    }

    @Override
    public void run() {
        // data must be a FileData from the thumbnail upload.
        FileData fileData = (FileData) data;
        ChatMessage message = listener.presenter.secureCommDBManager.getMessageById(listener.messageId);
        // If the message was deleted meanwhile, the chain stops here and nothing further is
        // uploaded or sent; the bean is removed from sendImageList and the list is rechecked.
        if (message == null) {
            listener.presenter.sendImageList.remove(listener.sendImageBean);
            listener.presenter.checkSendImageList();
            return;
        }
        listener.destFile0.deleteOnExit();

        // The stored msg must be a JSON object. Each step rereads it from the database and writes
        // it back, so keys from earlier steps persist.
        JsonObject jsonObject = (new JsonParser()).parse(message.getMsg()).getAsJsonObject();
        jsonObject.addProperty("thumb_key", fileData.getKey());
        jsonObject.addProperty("preview_image_url",
                ServerConstant.getS3Domain(fileData.getKey()));

        //update message content after the thumb upload
        listener.presenter.secureCommDBManager.updateMessageById(listener.messageId,
                                                    jsonObject.toString());
        //update message status after the thumb upload
        listener.presenter.secureCommDBManager.updateMessageStatusById(listener.messageId, 1);

        // Status is 1 at this point, and the image step moves it to 2.
        FileManager.getInstance().uploadFileV3(
                new SingleImagePreviewListener(this),
                PreferenceUtil.getInstance().getAccountId(
                        listener.presenter.account),
                PreferenceUtil.getInstance().getToken(listener.presenter.account),
                listener.destFile1,
                (i, cnt) -> Log.i(SendMessagePresenterImpl.TAG, i + " x " + cnt)
        );
    }
}
