/*
 * Helps the app record, pick, check and transcode videos before they are sent. Launch helpers open
 * the gallery, preview and record screens with fixed request codes, and the record path is created
 * in the public Pictures folder. MediaMetadataRetriever checks validity, duration and frames, and
 * StatFs checks free space. Transcoding runs either at once through handleVideo, or queued through
 * startTranscode, which posts a TranscodeRunnable that calls runVideoTranscode. Both write a
 * thumbnail first, then start MediaTranscoder and store its Future in the static sInfos list under
 * a message id, so cancelTranscoder can reach it until a listener callback removes the entry.
 */
package com.cymevia.securecomm.ui.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.ui.activity.VideoPreviewActivity;
import com.cymevia.securecomm.ui.activity.VideoRecordActivity;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.CustomVideoGalleryActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import net.ypresto.androidtranscoder.MediaTranscoder;
import net.ypresto.androidtranscoder.format.MediaFormatStrategy;
import net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets;

/**
 * All helpers are static except startTranscode. The only instance state is a background handler
 * thread, made when the lazily created singleton is built.
 */
@SuppressWarnings("JavaDoc")
public class VideoRecordUtil {
    private static final String TAG = VideoRecordUtil.class.getSimpleName();

    /**
     * Intent extra holding the path VideoRecordActivity should record into.
     * launchVideoRecordActivity fills it with the path from createVideoRecordFile.
     */
    public static final String EXTRA_VIDEO_RECORD_OUTPUT = "EXTRA_VIDEO_RECORD_OUTPUT";

    /**
     * Intent extra holding the video path VideoPreviewActivity should show.
     */
    public static final String EXTRA_VIDEO_PREVIEW_OUTPUT = "EXTRA_VIDEO_PREVIEW_OUTPUT";
    /**
     * Intent extra with a caller-supplied tag telling the preview screen where it was opened from.
     */
    public static final String EXTRA_VIDEO_PREVIEW_FROM = "EXTRA_VIDEO_PREVIEW_FROM";
    /**
     * Intent extra set only by the four-argument preview overload, carrying the sender string.
     */
    public static final String EXTRA_VIDEO_PREVIEW_MESSAGE="EXTRA_VIDEO_PREVIEW_MESSAGE";
    /**
     * Still read by handleVideo: for videos not recorded in the app, this profile's frame size
     * stands in for the real dimensions.
     */
    @Deprecated
    public static final int DEFAULT_CAMCORDERPROFILE = CamcorderProfile.QUALITY_1080P;

    /**
     * The one-argument isSupportedLengthVideo adds the deviation below, so the real limit is
     * 300000 + 500 = 300500 ms.
     */
    public static final int  SUPPORTED_VIDEO_LENGTH = 300000; //ms, total 5 minutes
    /**
     * Tolerance added to every duration limit, so a clip a few hundred milliseconds over the
     * nominal limit still passes.
     */
    public static final int SUPPORTED_VIDEO_DEVIATION_LENGTH = 500; //ms
    /**
     * 180 * 1024 * 1024 = 188,743,680 bytes. The product fits in an int before it is widened to
     * long. Free space must be strictly greater than this.
     */
    public static final long MINIMUM_VIDEO_RECORD_SIZE = 180 * 1024 * 1024; //byte
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, the free-space floor for selecting a video rather than
     * recording one.
     */
    public static final long MINIMUM_VIDEO_SELECT_SIZE = 50 * 1024 * 1024; //byte


    /**
     * Built on the first getInstance call, and held for the process lifetime.
     */
    private static VideoRecordUtil instance;
    /**
     * Shared list of started transcodes. handleVideo and runVideoTranscode append, and removeInfo
     * drops every entry with a given message id when a transcode completes, is canceled or fails.
     */
    public static List<Info> sInfos = new ArrayList<>();
    /**
     * Bound to the looper of mHandlerThread and replaced each time startHandlerThread runs.
     */
    private Handler mBackgroundHandler;
    private HandlerThread mHandlerThread;

    /**
     * Creates the handler only after start(), because getLooper() returns the looper only once the
     * thread is running.
     */
    public void startHandlerThread() {
        mHandlerThread = new HandlerThread("UploadThread");
        mHandlerThread.start();
        mBackgroundHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Private, so getInstance is the only way to build the one instance.
     */
    private VideoRecordUtil() {
        startHandlerThread();
    }

    /**
     * Creates the instance lazily on the first call, which also starts the background thread.
     * Later calls return the same object.
     */
    public static VideoRecordUtil getInstance() {
        if (instance == null) {
            instance = new VideoRecordUtil();
        }
        return instance;
    }

    /**
     * Passes the allowed duration as the SUPPORT_DURATION extra. The result comes back with
     * request code 5, through BaseActivity.goActivityForResult when the caller is a BaseActivity.
     */
    public static void launchVideoGalleryActivity(Activity activity, long supportDuration) {
        Intent intent = new Intent(activity, CustomVideoGalleryActivity.class);
        intent.putExtra("SUPPORT_DURATION", supportDuration);
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).goActivityForResult(intent, 5);
        } else {
            activity.startActivityForResult(intent, 5);
        }
    }

    /**
     * Same launch and request code 5 as the other overload, but with no SUPPORT_DURATION extra.
     */
    public static void launchVideoGalleryActivity(Activity activity) {
        Intent intent = new Intent(activity, CustomVideoGalleryActivity.class);
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).goActivityForResult(intent, 5);
        } else {
            activity.startActivityForResult(intent, 5);
        }
    }

    /**
     * The preview result arrives with request code 17, so the caller's result handler must test
     * for that value.
     */
    public static void launchVideoPreviewActivity(Activity activity, String outPath, String previewFrom) {
        Intent intent = new Intent(activity, VideoPreviewActivity.class);
        intent.putExtra(EXTRA_VIDEO_PREVIEW_OUTPUT, outPath);
        intent.putExtra(EXTRA_VIDEO_PREVIEW_FROM, previewFrom);
        if (activity instanceof BaseActivity) {
            activity.startActivityForResult(intent, 17);
        } else {
            activity.startActivityForResult(intent, 17);
        }
    }

    /**
     * Like the three-argument overload plus the sender extra. This one routes through
     * BaseActivity.goActivityForResult when it can, and still uses request code 17.
     */
    public static void launchVideoPreviewActivity(Activity activity, String outPath, String previewFrom, String sender) {
        Intent intent = new Intent(activity, VideoPreviewActivity.class);
        intent.putExtra(EXTRA_VIDEO_PREVIEW_OUTPUT, outPath);
        intent.putExtra(EXTRA_VIDEO_PREVIEW_FROM, previewFrom);
        intent.putExtra(EXTRA_VIDEO_PREVIEW_MESSAGE, sender);
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).goActivityForResult(intent, 17);
        } else {
            activity.startActivityForResult(intent, 17);
        }
    }

    /**
     * Returns the path the recorder will write to, or an empty string when no file could be
     * prepared. In that case no activity starts. The caller must keep the returned path to find
     * the recording after request code 4 comes back.
     */
    public static String launchVideoRecordActivity(Activity activity) {
        Intent intent = new Intent(activity, VideoRecordActivity.class);
        File videoRecordFile = null;
        try {
            // An IOException is only printed, and any other exception goes to Crashlytics. Either
            // way videoRecordFile stays null and the launch is skipped.
            videoRecordFile = VideoRecordUtil.createVideoRecordFile(activity);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        String videoPath = "";
        if (videoRecordFile != null) {
            intent.putExtra(VideoRecordUtil.EXTRA_VIDEO_RECORD_OUTPUT, videoRecordFile.getPath());
            if (activity instanceof BaseActivity) {
                ((BaseActivity)activity).goActivityForResult(intent, 4);
            } else {
                activity.startActivityForResult(intent, 4);
            }

            videoPath = videoRecordFile.getPath();
            Log.i(TAG, "launchVideoRecordActivity()... videoRecordFile.getPath()=" + videoRecordFile.getPath());
        }
        return videoPath;

    }

    /**
     * Builds the path only and never creates the file itself. The name is VIDEO_ plus a timestamp
     * to the second plus .mp4, so two calls in the same second give the same name. Returns null
     * when no directory can be made.
     */
    private static File createVideoRecordFile(Context context) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String videoFileName = "VIDEO_" + timeStamp + ".mp4";

        File rootDir = null;
        File storageDir = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                ),
                context.getString(R.string.app_name));
        // The app-name folder under the public Pictures directory is tried first.
        if (!storageDir.exists()) {
            if (!storageDir.mkdirs()) {
                Log.i(TAG, "failed to create directory:" + storageDir.getPath());

                // The fallback applies only when mkdirs failed and external storage reports
                // MEDIA_MOUNTED. Otherwise rootDir stays null and the method returns null.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    rootDir = Environment.getExternalStorageDirectory();
                }
                if (rootDir == null) {
                    return null;
                }


                // The fallback is the plain Pictures folder under the storage root, without the
                // app-name subfolder.
                storageDir = new File(rootDir, Environment.DIRECTORY_PICTURES);
                if (!storageDir.exists()) {
                    if (!storageDir.mkdirs()) {
                        Log.i(TAG, "failed to create directory:" + storageDir.getPath());
                        return null;
                    }
                }
            }
        }

        // Reached when the preferred or fallback folder exists or was just made.
        return new File(storageDir, videoFileName);
    }

    public static void galleryAddPic(Context context, String videoPath) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(videoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * The boolean from delete() is ignored, so the scan is sent whether or not deletion worked.
     */
    public static void deleteVideoFile(Context context, String videoPath) {
        File file = new File(videoPath);
        file.delete();
        galleryAddPic(context, videoPath);
    }

    private static ParcelFileDescriptor getFromFileProvider(Context context, ContentResolver resolver, File file) {
        ParcelFileDescriptor parcelFileDescriptor = null;
        try {
            Uri fileUri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    file);
            parcelFileDescriptor = resolver.openFileDescriptor(fileUri, "r");
        } catch (Exception e) {
        }

        return parcelFileDescriptor;
    }


    /**
     * Cancels every entry with this message id, interrupting if running. The entries stay in
     * sInfos until a listener callback calls removeInfo.
     */
    public static void cancelTranscoder(long messageId) {
        for (int i = 0; i < sInfos.size(); i++) {
            if (sInfos.get(i).messageId == messageId) {
                sInfos.get(i).future.cancel(true);
            }
        }
    }

    /**
     * Bundles the id, source path and transcoder future into one sInfos entry.
     */
    private static Info newInfo(long messageId, String path, Future<Void> future) {
        Info info = new Info();
        info.messageId = messageId;
        info.path = path;
        info.future = future;
        return info;
    }

    /**
     * Removes every entry with the id.
     */
    private static void removeInfo(long messageId) {
        for (int i = 0; i < sInfos.size(); i++) {
            if (sInfos.get(i).messageId == messageId) {
                // The i-- keeps the element that shifts into index i from being skipped. For ids
                // [7, 7, 3], removing 7 at i=0 leaves [7, 3], and i returns to 0, so the second 7
                // is checked too.
                sInfos.remove(i--);
            }
        }
    }
    /**
     * True only when METADATA_KEY_HAS_VIDEO is exactly "yes". Calling equals on the literal means
     * a null metadata value gives false. Any error from an unreadable path also gives false.
     */
    public static boolean isValidVideo(String path) {
        boolean isValidVideo = false;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);
            String hasVideo = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
            String validVideo = "yes";
            isValidVideo = validVideo.equals(hasVideo);
        } catch (Exception e) {

        } finally {
            releaseRetriever(mediaMetadataRetriever);
        }

        return isValidVideo;
    }

    /**
     * timeUs is in microseconds. Returns null if the source cannot be opened or no frame is found.
     * The retriever is released either way.
     */
    public static Bitmap getVideoFrameByTime(String path, long timeUs) {
        Bitmap bitmap = null;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);
            bitmap = mediaMetadataRetriever.getFrameAtTime(timeUs);
        } catch (Exception e) {

        } finally {
            releaseRetriever(mediaMetadataRetriever);
        }

        return bitmap;
    }

    /**
     * Duration metadata is in milliseconds. For example, with maxDuration 60000 a 60400 ms clip
     * passes (limit 60500) and a 60600 ms clip fails. Missing metadata makes parseInt throw, which
     * is caught and gives false.
     */
    public static boolean isSupportedLengthVideo(String path, long maxDuration) {
        boolean isSupported = false;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);
            String duration_s = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int duration_i = Integer.parseInt(duration_s);
            Log.i(TAG, "isSupportedLengthVideo()... duration=" + duration_i);
            if (duration_i <= maxDuration + SUPPORTED_VIDEO_DEVIATION_LENGTH) {
                isSupported = true;
            }
        } catch (Exception e) {

        } finally {
            releaseRetriever(mediaMetadataRetriever);
        }

        return isSupported;
    }

    /**
     * Same check with the fixed 300500 ms limit.
     */
    public static boolean isSupportedLengthVideo(String path) {
        boolean isSupported = false;
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(path);
            String duration_s = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int duration_i = Integer.parseInt(duration_s);
            Log.i(TAG, "isSupportedLengthVideo()... duration=" + duration_i);
            if (duration_i <= (SUPPORTED_VIDEO_LENGTH + SUPPORTED_VIDEO_DEVIATION_LENGTH)) {
                isSupported = true;
            }
        } catch (Exception e) {

        } finally {
            releaseRetriever(mediaMetadataRetriever);
        }

        return isSupported;
    }

    /**
     * Space check done before recording, against the 180 MiB floor.
     */
    public static boolean isSufficientVideoRecordStorage() {
        return getAvailableExternalMemorySize() > MINIMUM_VIDEO_RECORD_SIZE;
    }
    /**
     * Space check done before picking from the gallery, against the 50 MiB floor.
     */
    public static boolean isSufficientVideoSelectStorage() {
        return getAvailableExternalMemorySize() > MINIMUM_VIDEO_SELECT_SIZE;
    }

    private static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Free bytes are available blocks times block size. For example, 50,000 blocks of 4096 bytes
     * is 204,800,000 bytes, enough for recording. Returns 0 when storage is not mounted, so both
     * sufficiency checks fail.
     */
    private static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize, availableBlocks;
            // Before API 18 only the int getters exist. Their values widen into the long locals,
            // so the product is still computed in long.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
            } else {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
            }
            return availableBlocks * blockSize;
        } else {
            return 0;
        }
    }

    /**
     * Total capacity by the same block arithmetic as the free-space helper, and 0 when not
     * mounted.
     */
    public static long getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize, totalBlocks;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                blockSize = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
            } else {
                blockSize = stat.getBlockSizeLong();
                totalBlocks = stat.getBlockCountLong();
            }
            return totalBlocks * blockSize;
        } else {
            return 0;
        }
    }


    /**
     * Divides by 1024 at most twice with truncation, so the largest unit is MB. For example,
     * 1,234,567,890 becomes 1205632 KB, then 1177 MB, then "1,177MB". Values under 1024 get no
     * suffix, such as "512".
     */
    public static String formatSize(long size) {
        String suffix = null;

        if (size >= 1024) {
            suffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                suffix = "MB";
                size /= 1024;
            }
        }

        StringBuilder resultBuffer = new StringBuilder(Long.toString(size));

        // Inserts commas every three digits from the right. "1205632" takes commas at offsets 4
        // and 1, giving "1,205,632". The loop stops before offset 0, so no leading comma appears.
        int commaOffset = resultBuffer.length() - 3;
        while (commaOffset > 0) {
            resultBuffer.insert(commaOffset, ',');
            commaOffset -= 3;
        }

        if (suffix != null) {
            resultBuffer.append(suffix);
        }

        return resultBuffer.toString();
    }


    /************************* transcode *********************************/
    public static class Info {
        /**
         * Key that cancelTranscoder and removeInfo match on.
         */
        long messageId;
        /**
         * Source video path, as passed to the transcode call.
         */
        String path;
        /**
         * Future from MediaTranscoder. Canceling it stops that transcode.
         */
        Future<Void> future;
    }

    /**
     * Unlike getVideoFrameByTime, this catches nothing, so a bad path throws to the caller.
     */
    public static Bitmap getThumbAtTime(String path, long timeUs) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);

        return mediaMetadataRetriever.getFrameAtTime(timeUs);
    }

    /**
     * Swallows release errors so cleanup in a finally block cannot replace the method's result or
     * exception.
     */
    private static void releaseRetriever(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
        }
    }

    /**
     * Close errors are ignored. The transcoder callbacks call this once they finish with the
     * source.
     */
    private static void closeDescriptor(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException e) {
        }
    }

    /**
     * Takes the frame at time 0 and writes it as JPEG at quality 20 to keep the file small. If no
     * frame comes back, nothing is written, yet both callers still report the thumbnail path.
     * Errors from setDataSource are not caught here.
     */
    public static void processThumbFile(File videoFile, File thumbFile) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        Bitmap bitmap;
        try {
            mediaMetadataRetriever.setDataSource(videoFile.getAbsolutePath());

            bitmap = mediaMetadataRetriever.getFrameAtTime(0);
        } finally {
            releaseRetriever(mediaMetadataRetriever);
        }
        if (bitmap == null) {
            return;
        }
        try {
            OutputStream out = new FileOutputStream(thumbFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 20, out);
            out.flush();
            out.close();
            bitmap.recycle();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs on the caller's thread. It names outputs in a per-account private folder, opens a read
     * descriptor, writes the thumbnail, chooses an output format from the video size, and starts
     * MediaTranscoder. For input clip.mov the outputs are clip_transcode_<time>.mp4 and
     * clip_thumb.jpg. If the descriptor cannot be opened, it returns before any listener call.
     */
    public static void handleVideo(final Context context, final long messageId, final String videoPath, final MediaTranscoderUIListener listener, final boolean isRecordedVideo, String account) {
        Log.i(TAG, "handleVideo()... path:" + videoPath);
        final File inputFile  = new File(videoPath);
        // The extension is the text after the last dot in the whole path, and it is replaced in
        // the file name to build both output names.
        String []parts = videoPath.split("\\.");
        File folder = context.getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
        Log.i(TAG, "handleVideo()... folder:" + folder);
        // The time from SyncTimeUtil keeps repeat transcodes of one source from sharing a name.
        // The thumbnail name has no time, so it is overwritten.
        final long currentTimeStamp = SyncTimeUtil.getTime();
        final File transcodeFile = new File(folder, inputFile.getName().replace("." + parts[parts.length-1], "_transcode_" + currentTimeStamp + ".mp4"));
        final File thumbFile = new File(folder, inputFile.getName().replace("." + parts[parts.length-1], "_thumb.jpg"));

        Log.i(TAG, "handleVideo()... transcodeFile.getAbsolutePath():" + transcodeFile.getAbsolutePath());
        Log.i(TAG, "handleVideo()... thumbFile.getAbsolutePath():" + thumbFile.getAbsolutePath());

        ParcelFileDescriptor parcelFileDescriptor = null;
        FileDescriptor fileDescriptor = null;
        ContentResolver resolver = context.getContentResolver();
        try {
            // A FileNotFoundException ends the method. Any other exception tries the FileProvider
            // route and reports the error. A null result from either path also ends it.
            parcelFileDescriptor = resolver.openFileDescriptor(Uri.fromFile(inputFile), "r");
        } catch (FileNotFoundException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
            return;
        } catch (Exception e) {
            parcelFileDescriptor = getFromFileProvider(context, resolver, inputFile);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        if (parcelFileDescriptor == null) {
            return;
        }
        fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        // Final copy so the anonymous listener can close the descriptor in whichever end callback
        // runs.
        final ParcelFileDescriptor openedDescriptor = parcelFileDescriptor;

        // The thumbnail is written and announced before transcoding starts, so the listener gets
        // onThumbCompleted first.
        processThumbFile(inputFile,thumbFile);
        listener.onThumbCompleted(thumbFile);

        final MediaTranscoder.Listener transcodeListener = new MediaTranscoder.Listener() {
            @Override
            public void onTranscodeProgress(double progress) {
                listener.onUITranscodeProgress(progress);
            }

            @Override
            public void onTranscodeCompleted() {
                Log.i(TAG, "handleVideo()... onTranscodeCompleted");
                // The descriptor is closed before completion handling, which may copy or delete
                // the source.
                closeDescriptor(openedDescriptor);

                handleTransCodeComplete(context, inputFile, thumbFile, transcodeFile, messageId, isRecordedVideo, listener);
            }

            @Override
            public void onTranscodeCanceled() {
                Log.i(TAG, "handleVideo()... onTranscodeCanceled");
                closeDescriptor(openedDescriptor);
                removeInfo(messageId);
                listener.onUITranscodeCanceled();
            }

            @Override
            public void onTranscodeFailed(Exception exception) {
                Log.i(TAG, "handleVideo()... onTranscodeFailed");
                closeDescriptor(openedDescriptor);
                // On failure the source is copied to the transcode path, so the message can still
                // go out untranscoded. Only if that copy fails does the user see a toast and the
                // listener get onUITranscodeFailed.
                if(DataGenerator.copyFilePath(inputFile, transcodeFile)) {
                    Log.i(TAG, "handleVideo()... try skip transcode.");
                    handleTransCodeComplete(context, inputFile, thumbFile, transcodeFile, messageId, isRecordedVideo, listener);
                } else {
                    Log.i(TAG, "handleVideo()... onTranscodeFailed");
                    Toast.makeText(context, "Transcode Failed!", Toast.LENGTH_LONG).show();
                    removeInfo(messageId);
                    listener.onUITranscodeFailed();
                }
            }
        };

        int orgWidth = 0;
        int orgHeight = 0;
        int androidRotation = 0;
        int isPortRatio = 0;
        int osPortRatio = 0;
        float widthHeightRatio = 0f;
        float heightWidthRatio = 0f;
        // Starting sizes for the aspect-ratio fit below. Only one of the two is recomputed.
        int desiredWidth = 320;
        int desiredHeight = 568;

        // Recorded clips report their real frame size. Other clips assume the default camcorder
        // profile's frame size.
        if( isRecordedVideo ) {
            final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(videoPath);
                Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime();
                androidRotation = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

                // Rotation 90 or 270 means the stored frame is sideways. A 1920x1080 frame with
                // rotation 90 gives orgWidth 1080 and orgHeight 1920.
                if (androidRotation == 90 || androidRotation == 270) {
                    orgWidth = bitmap.getHeight();
                    orgHeight = bitmap.getWidth();
                } else {
                    orgWidth = bitmap.getWidth();
                    orgHeight = bitmap.getHeight();
                }

            } catch (Exception e) {
                // Any failure, such as missing rotation metadata or a null frame, falls back to a
                // 568x320 landscape size.
                orgWidth = 568;
                orgHeight = 320;
            } finally {
                releaseRetriever(mediaMetadataRetriever);
            }
        } else {
            orgWidth = CamcorderProfile.get(DEFAULT_CAMCORDERPROFILE).videoFrameWidth;
            orgHeight = CamcorderProfile.get(DEFAULT_CAMCORDERPROFILE).videoFrameHeight;
        }

        widthHeightRatio = (float)orgWidth / (float)orgHeight;
        heightWidthRatio = (float)orgHeight / (float)orgWidth;

        // Landscape keeps width 320 and scales height. For 1920x1080 the ratio is 0.5625, and 320
        // / 0.5625 = 568.9, truncated to 568. Portrait keeps height 568 and scales width.
        if( orgWidth > orgHeight ) {
            desiredHeight = (int)(desiredWidth / heightWidthRatio);
        } else {
            desiredWidth = (int)(desiredHeight / widthHeightRatio);
        }

        // Remainders of 0 or 1 show whether each desired dimension is even.
        osPortRatio = desiredHeight % 2;
        isPortRatio = desiredWidth % 2;

        MediaFormatStrategy mediaFormatStrategy;
        // Sources of at most 518400 pixels keep their own size through the custom strategy. For
        // example, 640x480 = 307,200 stays as is, while 1920x1080 = 2,073,600 uses the 960x540
        // preset at bitrate 1600.
        if (orgWidth * orgHeight <= 518400) {
            mediaFormatStrategy = MediaFormatStrategyPresets.createAndroidCustomStrategy(orgWidth, orgHeight);
        } else {
            int bitrate = 1600;
            mediaFormatStrategy = MediaFormatStrategyPresets.createExportPreset960x540Strategy(bitrate);
        }

        // The Future is stored under messageId so cancelTranscoder can find it. Callbacks remove
        // it again through removeInfo.
        Future<Void> future = MediaTranscoder.getInstance().transcodeVideo(context, fileDescriptor, inputFile.getAbsolutePath(), transcodeFile.getAbsolutePath(), mediaFormatStrategy, transcodeListener);
        sInfos.add(newInfo(messageId, videoPath, future));
    }

    /**
     * For gallery picks, the transcoded file is copied into the public album folder, and the
     * source is deleted only if that copy reports success. A media scan of the source path
     * follows. Recorded clips stay where they are. The listener always gets the private thumbnail
     * and transcoded file, in that order.
     */
    private static void handleTransCodeComplete(Context context, File inputFile, File thumbFile, File transcodeFile, long messageId, boolean isRecordedVideo, MediaTranscoderUIListener listener) {
        if(VideoDownloader.isExternalStorageWritable()) {
            File file = new File(Tools.getAlbumStorageDir(context.getString(R.string.app_name)),
                    transcodeFile.getName());

            try {
                if(!isRecordedVideo) {
                    if (DataGenerator.copyFilePath(transcodeFile, file)) {
                        inputFile.delete();
                    }
                    galleryAddPic(context, inputFile.getPath());
                }
                removeInfo(messageId);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context,
                        "External Storage is Not Available",
                        Toast.LENGTH_SHORT).show();
            }
        }
        // Runs even when external storage is not writable. In that case the sInfos entry is left
        // in place.
        listener.onUITranscodeCompleted(new File[] {thumbFile, transcodeFile});
    }

    /**
     * Instance entry point that queues the work on Tools.transcodeQueue instead of running it on
     * the caller's thread.
     */
    public void startTranscode(long messageId, String path, MediaTranscoderUIListener mediaTranscoderUIListener, String account, boolean isRecordedVideo) {
        final TranscodeRunnable transcodeRunnable = new TranscodeRunnable(messageId, path, mediaTranscoderUIListener, account, isRecordedVideo);
        Log.i(TAG, "UploadTask>>>startTranscode, messageId: " + messageId);
        Tools.transcodeQueue.postRunnable(transcodeRunnable);
    }

    /**
     * Holds the arguments of startTranscode until the queue runs it, then hands them to
     * runVideoTranscode.
     */
    private static class TranscodeRunnable implements Runnable{

        long messageId;
        String path;
        MediaTranscoderUIListener mediaTranscoderUIListener;
        boolean isRecordedVideo;
        String account;
        TranscodeRunnable(long messageId, String path, MediaTranscoderUIListener mediaTranscoderUIListener, String account, boolean isRecordedVideo) {
            this.messageId = messageId;
            this.path = path;
            this.account = account;
            this.mediaTranscoderUIListener = mediaTranscoderUIListener;
            this.isRecordedVideo = isRecordedVideo;
        }

        public void run() {
            VideoRecordUtil.runVideoTranscode(messageId, path, mediaTranscoderUIListener, account, isRecordedVideo);
        }
    }

    /**
     * Queued variant of handleVideo. It uses the application context, passes the input File rather
     * than an opened descriptor, reads dimensions from the file whatever isRecordedVideo says, and
     * finishes through the six-argument handleTransCodeComplete, which copies nothing to the
     * album.
     */
    public static void runVideoTranscode(final long messageId, final String videoPath, final MediaTranscoderUIListener listener, String account, final boolean isRecordedVideo) {
        Log.i(TAG, "UploadTask>>>runVideoTranscode()... path:" + videoPath);
        final File inputFile  = new File(videoPath);
        String []parts = videoPath.split("\\.");
        File folder = SecureCommApplication.getContext().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
        Log.i(TAG, "UploadTask>>>runVideoTranscode()... folder:" + folder);
        final long currentTimeStamp = SyncTimeUtil.getTime();
        // Same naming as handleVideo: the text after the path's last dot is swapped for
        // _transcode_<time>.mp4 and _thumb.jpg.
        final File transcodeFile = new File(folder, inputFile.getName().replace("." + parts[parts.length-1], "_transcode_" + currentTimeStamp + ".mp4"));
        final File thumbFile = new File(folder, inputFile.getName().replace("." + parts[parts.length-1], "_thumb.jpg"));

        Log.i(TAG, "UploadTask>>>runVideoTranscode()... transcodeFile.getAbsolutePath():" + transcodeFile.getAbsolutePath());
        Log.i(TAG, "UploadTask>>>runVideoTranscode()... thumbFile.getAbsolutePath():" + thumbFile.getAbsolutePath());

        // As in handleVideo, the thumbnail comes before any transcode callback.
        processThumbFile(inputFile,thumbFile);
        listener.onThumbCompleted(thumbFile);

        final MediaTranscoder.Listener transcodeListener = new MediaTranscoder.Listener() {
            @Override
            public void onTranscodeProgress(double progress) {
                listener.onUITranscodeProgress(progress);
            }

            @Override
            public void onTranscodeCompleted() {
                Log.i(TAG, "UploadTask>>>runVideoTranscode()... onTranscodeCompleted");

                handleTransCodeComplete(SecureCommApplication.getContext(), inputFile, thumbFile, transcodeFile, messageId, listener);
            }

            @Override
            public void onTranscodeCanceled() {
                Log.i(TAG, "UploadTask>>>runVideoTranscode()... onTranscodeCanceled");
                removeInfo(messageId);
                listener.onUITranscodeCanceled();
            }

            @Override
            public void onTranscodeFailed(Exception exception) {
                Log.i(TAG, "UploadTask>>>runVideoTranscode()... onTranscodeFailed: "+exception.toString());

                // Same untranscoded-copy fallback as handleVideo, reported through the application
                // context.
                if(DataGenerator.copyFilePath(inputFile, transcodeFile)) {
                    Log.i(TAG, "UploadTask>>>try skip transcode.");
                    handleTransCodeComplete(SecureCommApplication.getContext(), inputFile, thumbFile, transcodeFile, messageId,  listener);
                } else {
                    Log.i(TAG, "UploadTask>>>handleVideoSelected()... onTranscodeFailed");
                    Toast.makeText(SecureCommApplication.getContext(), "Transcode Failed!", Toast.LENGTH_LONG).show();
                    removeInfo(messageId);
                    listener.onUITranscodeFailed();
                }

            }
        };

        int orgWidth = 0;
        int orgHeight = 0;
        int androidRotation = 0;
        int isPortRatio = 0;
        int osPortRatio = 0;
        float widthHeightRatio = 0f;
        float heightWidthRatio = 0f;
        int desiredWidth = 320;
        int desiredHeight = 568;


        // Always probes the real frame size. Rotation 90 or 270 swaps the sides, and errors fall
        // back to 568x320.
        final MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(videoPath);
            Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime();
            androidRotation = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));

            if( androidRotation == 90 || androidRotation == 270){
                orgWidth = bitmap.getHeight();
                orgHeight = bitmap.getWidth();
            } else {
                orgWidth = bitmap.getWidth();
                orgHeight = bitmap.getHeight();
            }
            Log.i(TAG, "UploadTask>>>MediaMetadataRetriever, orgWidth: " + orgWidth +  ", orgHeight: " + orgHeight);

        } catch (Exception e) {
            orgWidth = 568;
            orgHeight = 320;
        } finally {
            releaseRetriever(mediaMetadataRetriever);
        }

        widthHeightRatio = (float)orgWidth / (float)orgHeight;
        heightWidthRatio = (float)orgHeight / (float)orgWidth;

        // Same aspect fit as handleVideo. A 1080x1920 portrait source keeps height 568 and gets
        // width 568 / 0.5625 = 1009.
        if( orgWidth > orgHeight ) {
            desiredHeight = (int)(desiredWidth / heightWidthRatio);
        } else {
            desiredWidth = (int)(desiredHeight / widthHeightRatio);
        }

        osPortRatio = desiredHeight % 2;
        isPortRatio = desiredWidth % 2;

        MediaFormatStrategy mediaFormatStrategy;
        // Same pixel-area threshold and presets as handleVideo.
        if (orgWidth * orgHeight <= 518400) {
            mediaFormatStrategy = MediaFormatStrategyPresets.createAndroidCustomStrategy(orgWidth, orgHeight);
        } else {
            int bitrate = 1600;
            mediaFormatStrategy = MediaFormatStrategyPresets.createExportPreset960x540Strategy(bitrate);
        }


        // This overload takes the input File directly, so no descriptor needs opening or closing
        // in the callbacks.
        Future<Void> future = MediaTranscoder.getInstance().transcodeVideo(SecureCommApplication.getContext(), inputFile, transcodeFile.getAbsolutePath(), mediaFormatStrategy, transcodeListener);
        sInfos.add(newInfo(messageId, videoPath, future));
    }
    /**
     * Only drops the sInfos entry, and only when external storage is writable, then always reports
     * the thumbnail and transcoded file.
     */
    private static void handleTransCodeComplete(Context context, File inputFile, File thumbFile, File transcodeFile, long messageId, MediaTranscoderUIListener listener) {
        if(VideoDownloader.isExternalStorageWritable()) {
            try {
                removeInfo(messageId);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context,
                        "External Storage is Not Available",
                        Toast.LENGTH_SHORT).show();
            }
        }
        Log.i(TAG, "UploadTask>>>endTranscode, messageId: " + messageId);
        listener.onUITranscodeCompleted(new File[] {thumbFile, transcodeFile});
    }

    /**
     * Walks from 1080p down to QCIF and returns the first profile the camera supports. If none
     * match it returns 0, the value of CamcorderProfile.QUALITY_LOW.
     */
    public static int getDefaultCamcorderProfile(int cameraId) {
        int camcorderProfile = 0;
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
            camcorderProfile = CamcorderProfile.QUALITY_1080P;
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
            camcorderProfile = CamcorderProfile.QUALITY_720P;
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
            camcorderProfile = CamcorderProfile.QUALITY_480P;
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QVGA)) {
            camcorderProfile = CamcorderProfile.QUALITY_QVGA;
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_CIF)) {
            camcorderProfile = CamcorderProfile.QUALITY_CIF;
        } else if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_QCIF)) {
            camcorderProfile = CamcorderProfile.QUALITY_QCIF;
        }
        return camcorderProfile;
    }

    /**
     * Callers get onThumbCompleted first, then progress updates, then a completed, canceled or
     * failed call. The completed call passes the thumbnail at index 0 and the transcoded file at
     * index 1.
     */
    public interface MediaTranscoderUIListener {
        void onUITranscodeProgress(double progress);
        void onUITranscodeCompleted(File[] files);
        void onUITranscodeCanceled();
        void onUITranscodeFailed();
        void onThumbCompleted(File file);
    }
}
