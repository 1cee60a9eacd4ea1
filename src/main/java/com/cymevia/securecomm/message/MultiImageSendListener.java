package com.cymevia.securecomm.message;

import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.data.Contact;

import java.io.File;

/**
 * First callback of the multi-image chain. Its success starts the thumbnail step, which uploads
 * destFile1 and, for more than two images, destFile2 before the message is sent. Later steps read
 * every field through this instance.
 */
class MultiImageSendListener implements AccountManager.OnResponseListener {

    /** The Presenter. */
    final SendMessagePresenterImpl presenter;

    /** The Dest file 0.*/
    final File destFile0;

    /** The Dest file 1. */
    final File destFile1;

    /** The Dest file 2. */
    final File destFile2;

    /** The ZIP password. */
    final String zipPassword;

    /** The Msg. */
    final String msg;
    /** The Images. */
    final File[] images;

    /** The Contact. */
    final Contact contact;

    /** The Task time. */
    final long taskTime;

    /**
     * Instantiates a new Multi image send listener.
     *
     * @param presenter the presenter
     * @param destFile0 the dest file 0
     * @param destFile1 the dest file 1
     * @param zipPassword the zip password
     * @param msg the msg
     * @param images the images
     * @param destFile2 the dest file 2
     * @param contact the contact
     * @param taskTime the task time
     */
    MultiImageSendListener(SendMessagePresenterImpl presenter,
                           File destFile0, File destFile1, String zipPassword, String msg, File[] images,
                           File destFile2, Contact contact, long taskTime) {
        this.presenter = presenter;
        this.destFile0 = destFile0;
        this.destFile1 = destFile1;
        this.zipPassword = zipPassword;
        this.msg = msg;
        this.images = images;
        this.destFile2 = destFile2;
        this.contact = contact;
        this.taskTime = taskTime;
    }


    @Override
    public void onRequestSuccess(Object result) {
        // result must be a FileData, because the thread casts it.
        new ThumbUploadThread(this, result).start();
    }

    @Override
    public void onRequestFail(Exception e) {
        presenter.sendMessageCallBack.sendScheduleMessageFail(0, -2);
    }


}
