/*
 * Packs a message's media files into password-protected zip archives and uploads each archive with
 * the account's stored id and token, reporting each result to a caller-supplied listener keyed by
 * message id. Video messages send a thumbnail and a video, and image messages send a thumbnail, a
 * scaled image and, when small enough, a GIF. Both start methods share one static busy flag: a
 * task is posted to the upload queue only when the flag is clear, and otherwise the start call
 * re-posts itself with a delay of 500 until it is. The flag is set when a task is posted and
 * cleared by the final upload callbacks, so tasks of either kind run one at a time.
 */
package com.cymevia.securecomm.service;

import android.os.HandlerThread;

import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.HashMap;

import net.lingala.zip4j.exception.ZipException;

public class ChatUploadService {

    private static final String TAG = "ChatUploadService";

    /**
     * Size limit for the optional GIF: 10 * 1024 * 1024 = 10,485,760 bytes, and only files
     * strictly below it are zipped and uploaded.
     */
    private static final long MAX_GIF_SIZE = 10 * 1024 * 1024;

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static ChatUploadService instance;

    private HandlerThread mHandlerThread;

    private HashMap<Long, Runnable> msgIdRunnableMap = new HashMap<>();
    private HashMap<Long, Integer> msgIdTaskIdMap = new HashMap<>();
    /**
     * Static and shared by the video and image paths, so a pending image task also waits for a
     * running video task and the other way round.
     */
    private static boolean isHandlingUploadTask = false;

    /**
     * Callbacks for a video message, each carrying its message id; onUploadFailed can come from
     * either zip step or either upload, so one message may report more than one failure.
     */
    public interface ChatUploadServiceListener {

        void onUploadFailed(long messageId, String error);

        void onThumbUploaded(long messageId, Object objectThumb);

        void onVideoUploaded(long messageId, Object objectVideo);

        void onVideoUploadProgress(long messageId, int progress);
    }

    /**
     * Callbacks for an image message; the GIF callback fires only when a GIF was small enough to
     * be sent.
     */
    public interface ChatUploadImageServiceListener {

        void onUploadFailed(long messageId, String error);

        void onImageThumbUploaded(long messageId, Object objectImageThumb);

        void onImageScaleUploaded(long messageId, Object objectImageScale);

        void onImageGifUploaded(long messageId, Object objectImageGif);
    }

    private ChatUploadService() {
    }

    public static ChatUploadService getInstance() {
        if (instance == null) {
            instance = new ChatUploadService();
        }

        return instance;
    }

    /**
     * When the busy flag is set, a lambda that calls this method again is posted with a delay of
     * 500, so the call keeps polling until the running task's video callback clears the flag.
     */
    public void startUploadTask(long messageId, File files[], String zipPassword, String account, ChatUploadServiceListener listener) {

        UploadRunnable uploadRunnable = new UploadRunnable(messageId, files, zipPassword, account, listener);

        if (!isHandlingUploadTask) {
            isHandlingUploadTask = true;
            Tools.uploadQueue.postRunnable(uploadRunnable);

        } else {
            Tools.uploadQueue.postRunnable(() -> {
                startUploadTask(messageId, files, zipPassword, account, listener);
            }, 500);
        }
    }


    /**
     * Expects files[0] to be the thumbnail and files[1] the video; an array with fewer than two
     * elements throws ArrayIndexOutOfBoundsException in run.
     */
    private static class UploadRunnable implements Runnable {

        long messageId;
        File files[];
        String zipPassword;
        String account;
        ChatUploadServiceListener listener;

        UploadRunnable(long messageId, File[] files, String zipPassword, String account, ChatUploadServiceListener listener) {
            this.messageId = messageId;
            this.files = files;
            this.zipPassword = zipPassword;
            this.account = account;
            this.listener = listener;
        }

        @Override
        public void run() {
            Log.i(TAG, "UploadTask>>>UploadRunnable, messageId: " + messageId);

            // Each archive sits beside its source with ".zip" appended, for example /data/a.jpg
            // becomes /data/a.jpg.zip.
            File thumbZip = new File(files[0].getAbsolutePath() + ".zip");
            File videoZip = new File(files[1].getAbsolutePath() + ".zip");
            handleZipFile(messageId, thumbZip, videoZip, files, zipPassword, listener);

            // The thumbnail upload is started before the video upload, and only the video
            // callbacks clear the busy flag, so the next queued task waits on the video result.
            uploadFileThumb(messageId, account, thumbZip, listener);

            uploadFileVideo(messageId, account, videoZip, listener);
        }
    }

    /**
     * Deleting any existing archive first means zipFile writes a fresh one rather than adding to a
     * stale file from an earlier attempt.
     */
    private static void handleZipFile(long messageId, File thumbZip, File videoZip, File files[], String zipPassword, ChatUploadServiceListener listener) {
        if (thumbZip.exists()) {
            thumbZip.delete();
        }

        try {
            ZipUtil.zipFile(thumbZip.getAbsolutePath(), files[0], zipPassword);
        } catch (ZipException e) {
            // A thumbnail zip failure is reported and the method returns, so the video file is not
            // zipped at all.
            listener.onUploadFailed(messageId, e.toString());
            e.printStackTrace();
            return;
        }

        if (videoZip.exists()) {
            videoZip.delete();
        }

        // Unlike the thumbnail step, this step also catches any other Exception and reports it
        // without a stack trace.
        try {
            ZipUtil.zipFile(videoZip.getAbsolutePath(), files[1], zipPassword);
        } catch (ZipException e) {
            listener.onUploadFailed(messageId, e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            listener.onUploadFailed(messageId, e.toString());
        }
    }

    /**
     * The account id and token are read from PreferenceUtil for this account on every call; on
     * success the local zip is deleted before the listener gets the response object, and progress
     * is only logged.
     */
    private static void uploadFileThumb(long messageId, String account, File thumbZip, ChatUploadServiceListener listener) {
        Log.i(TAG, "UploadTask>>>uploadFileThumb, messageId: " + messageId);
        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                Tools.deleteFile(thumbZip);
                listener.onThumbUploaded(messageId, object);
            }

            @Override
            public void onRequestFail(Exception e) {
                listener.onUploadFailed(messageId, e.toString());
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), thumbZip, (current, total) -> Log.i(TAG, current + " x " + total));
    }

    /**
     * Both callbacks clear the shared busy flag, which lets a pending startUploadTask or
     * startImageUploadTask retry go ahead on its next attempt; progress calls pass the total
     * argument to onVideoUploadProgress.
     */
    private static void uploadFileVideo(long messageId, String account, File videoZip, ChatUploadServiceListener listener) {
        Log.i(TAG, "UploadTask>>>uploadFileVideo, messageId: " + messageId);
        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                isHandlingUploadTask = false;
                Tools.deleteFile(videoZip);
                listener.onVideoUploaded(messageId, object);
            }

            @Override
            public void onRequestFail(Exception e) {
                isHandlingUploadTask = false;
                listener.onUploadFailed(messageId, e.toString());
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), videoZip, (current, total) -> listener.onVideoUploadProgress(messageId, total));
    }

    /**
     * Uses the same busy flag and delayed self-retry as startUploadTask.
     */
    public void startImageUploadTask(long messageId, File files[], String zipPassword, String account, ChatUploadImageServiceListener listener) {

        UploadImageRunnable uploadImageRunnable = new UploadImageRunnable(messageId, files, zipPassword, account, listener);

        if (!isHandlingUploadTask) {
            isHandlingUploadTask = true;
            Tools.uploadQueue.postRunnable(uploadImageRunnable);

        } else {
            Tools.uploadQueue.postRunnable(() -> {
                startImageUploadTask(messageId, files, zipPassword, account, listener);
            }, 500);
        }
    }

    /**
     * Expects files[0] to be the thumbnail, files[1] the scaled image, and optionally files[2] a
     * GIF.
     */
    private static class UploadImageRunnable implements Runnable {

        long messageId;
        File files[];
        String zipPassword;
        String account;
        ChatUploadImageServiceListener listener;

        UploadImageRunnable(long messageId, File[] files, String zipPassword, String account, ChatUploadImageServiceListener listener) {
            this.messageId = messageId;
            this.files = files;
            this.zipPassword = zipPassword;
            this.account = account;
            this.listener = listener;
        }

        @Override
        public void run() {
            Log.i(TAG, "UploadTask>>>UploadRunnable, messageId: " + messageId);

            File thumbZip = new File(files[0].getAbsolutePath() + ".zip");
            File scaleZip = new File(files[1].getAbsolutePath() + ".zip");
            // A GIF is sent only when a third file exists and is under MAX_GIF_SIZE; for example a
            // 12,000,000-byte GIF fails the check, so only the thumbnail and scaled image are
            // zipped and uploaded.
            if (files.length > 2 && files[2].length() < MAX_GIF_SIZE) {
                File gifZip = new File(files[2].getAbsolutePath() + ".zip");
                handleImageZipFile(messageId, thumbZip, scaleZip, gifZip, files, zipPassword, listener);

                // image thumb
                uploadImageThumb(messageId, account, thumbZip, listener);

                // image scale
                uploadImageScale(messageId, account, scaleZip, listener);

                // image gif
                uploadImageGif(messageId, account, gifZip, listener);

            } else {
                // Passing null as the GIF archive makes handleImageZipFile skip the third zip
                // step.
                handleImageZipFile(messageId, thumbZip, scaleZip, null, files, zipPassword, listener);

                // image thumb
                uploadImageThumb(messageId, account, thumbZip, listener);

                // image scale
                uploadImageScale(messageId, account, scaleZip, listener);
            }
        }
    }

    /**
     * Follows the same delete-then-zip order as handleZipFile for the thumbnail and scaled image,
     * then zips files[2] only when a GIF archive was passed in.
     */
    private static void handleImageZipFile(long messageId, File thumbZip, File scaleZip, File gifZip, File files[], String zipPassword, ChatUploadImageServiceListener listener) {
        if (thumbZip.exists()) {
            thumbZip.delete();
        }

        try {
            ZipUtil.zipFile(thumbZip.getAbsolutePath(), files[0], zipPassword);
        } catch (ZipException e) {
            listener.onUploadFailed(messageId, e.toString());
            e.printStackTrace();
            // As with video, a thumbnail zip failure returns early, so the scaled image and GIF
            // are not zipped.
            return;
        }

        if (scaleZip.exists()) {
            scaleZip.delete();
        }

        try {
            ZipUtil.zipFile(scaleZip.getAbsolutePath(), files[1], zipPassword);
        } catch (ZipException e) {
            listener.onUploadFailed(messageId, e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            listener.onUploadFailed(messageId, e.toString());
        }

        if (gifZip != null) {
            if (gifZip.exists()) {
                gifZip.delete();
            }

            try {
                ZipUtil.zipFile(gifZip.getAbsolutePath(), files[2], zipPassword);
            } catch (ZipException e) {
                listener.onUploadFailed(messageId, e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                listener.onUploadFailed(messageId, e.toString());
            }
        }
    }

    /**
     * Mirrors uploadFileThumb but reports through the image listener, and it leaves the busy flag
     * untouched.
     */
    private static void uploadImageThumb(long messageId, String account, File imageThumbZip, ChatUploadImageServiceListener listener) {
        Log.i(TAG, "UploadTask>>>uploadFileThumb, messageId: " + messageId);
        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                Tools.deleteFile(imageThumbZip);
                listener.onImageThumbUploaded(messageId, object);
            }

            @Override
            public void onRequestFail(Exception e) {
                listener.onUploadFailed(messageId, e.toString());
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), imageThumbZip, (current, total) -> Log.i(TAG, current + " x " + total));
    }

    /**
     * On success or failure this clears the busy flag, including when a GIF upload was also
     * started for the same message.
     */
    private static void uploadImageScale(long messageId, String account, File imageScaleZip, ChatUploadImageServiceListener listener) {
        Log.i(TAG, "UploadTask>>>uploadFileVideo, messageId: " + messageId);
        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                isHandlingUploadTask = false;
                Tools.deleteFile(imageScaleZip);
                listener.onImageScaleUploaded(messageId, object);
            }

            @Override
            public void onRequestFail(Exception e) {
                isHandlingUploadTask = false;
                listener.onUploadFailed(messageId, e.toString());
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), imageScaleZip, (current, total) -> Log.i(TAG, current + " x " + total));
    }

    /**
     * Started only from the GIF branch of UploadImageRunnable; its callbacks also clear the busy
     * flag and delete the local zip on success.
     */
    private static void uploadImageGif(long messageId, String account, File imageGifZip, ChatUploadImageServiceListener listener) {
        Log.i(TAG, "UploadTask>>>uploadFileVideo, messageId: " + messageId);
        FileManager.getInstance().uploadFileV3(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                isHandlingUploadTask = false;
                Tools.deleteFile(imageGifZip);
                listener.onImageGifUploaded(messageId, object);
            }

            @Override
            public void onRequestFail(Exception e) {
                isHandlingUploadTask = false;
                listener.onUploadFailed(messageId, e.toString());
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), imageGifZip, (current, total) -> Log.i(TAG, current + " x " + total));
    }
}
