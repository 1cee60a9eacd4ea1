/*
 * Runs the next step of the multi-image send chain once the thumbnail (destFile0) upload succeeds.
 * It starts a new JSON object with the thumbnail's key and URL, then uploads destFile1 and passes
 * the object to PreviewUploadListener, which keeps filling it.
 */
package com.cymevia.securecomm.message;

import com.google.gson.JsonObject;
import com.cymevia.securecomm.api.account.data.FileData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;

/** The type Thumb upload thread. */
class ThumbUploadThread extends Thread {
    final Object data;
    final MultiImageSendListener listener;

    public ThumbUploadThread(MultiImageSendListener listener, Object data) {
        this.listener = listener;
        this.data = data;
    }

    @Override
    public void run() {
        FileData fileData = (FileData) data;

        listener.destFile0.deleteOnExit();

        // The object is new rather than read from a stored message, so the multi-image payload
        // exists only in memory until the schedule check.
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("thumb_key", fileData.getKey());
        jsonObject.addProperty("preview_image_url",
                ServerConstant.getS3Domain(fileData.getKey()));


        FileManager.getInstance().uploadFileV3(
                new PreviewUploadListener(this, jsonObject),
                PreferenceUtil.getInstance().getAccountId(listener.presenter.account),
                PreferenceUtil.getInstance().getToken(listener.presenter.account),
                listener.destFile1,
                (i, cnt) -> Log.i(SendMessagePresenterImpl.TAG, i + " x " + cnt)
        );
    }
}
