package com.cymevia.securecomm.message;

import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.SendImageBean;

import java.io.File;

/**
 * First callback of the single-image chain, which works on a stored message found by messageId.
 * Success starts the thumbnail step. sendImageBean is removed from the presenter's send list only
 * when the chain completes.
 */
class SingleImageSendListener implements AccountManager.OnResponseListener {
    /** The Presenter. */
    final SendMessagePresenterImpl presenter;

    /** The Message id.*/
    final long messageId;

    /** The Dest file 0.*/
    final File destFile0;

    /** The Dest file 1. */
    final File destFile1;

    /** The Dest file 2. */
    final File destFile2;

    /** The Images. */
    final File[] images;

    /** The Contact. */
    final Contact contact;

    /** The Send image bean. */
    final SendImageBean sendImageBean;

    /**
     * Instantiates a new single image send listener.
     *
     * @param presenter the presenter
     * @param messageId the message id
     * @param destFile0 the dest file 0
     * @param destFile1 the dest file 1
     * @param images the images
     * @param destFile2 the dest file 2
     * @param contact the contact
     * @param sendImageBean the send image bean
     */
    SingleImageSendListener(SendMessagePresenterImpl presenter,
                           long messageId, File destFile0, File destFile1, File[] images,
                           File destFile2, Contact contact, SendImageBean sendImageBean) {
        this.presenter = presenter;
        this.messageId = messageId;
        this.destFile0 = destFile0;
        this.destFile1 = destFile1;
        this.images = images;
        this.destFile2 = destFile2;
        this.contact = contact;
        this.sendImageBean = sendImageBean;
    }


    @Override
    public void onRequestSuccess(Object result) {
        new SingleImageThumbThread(this, result).start();
    }

    @Override
    public void onRequestFail(Exception e) {
        new Thread(() -> {
            try {
                // A thread joining itself waits the full 2 seconds before the send list is
                // rechecked. The bean is not removed from sendImageList here. An interrupt skips
                // the recheck.
                Thread.currentThread().join(2000L);
                //check the image send list again
                presenter.checkSendImageList();
            } catch (Exception ee) {

            }
        }).start();
    }


}
