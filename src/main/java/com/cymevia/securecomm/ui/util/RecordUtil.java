/*
 * Wraps MediaRecorder to record mono AAC voice clips into a new MPEG-4 file per recording in an
 * account's private directory. Calls go in the order init, prepareAndStart, stop, and finally
 * release; init must come again after release. stop measures the clip with SyncTimeUtil times,
 * deletes it when cancelled or under one second with a listener set, and otherwise hands the file
 * to the media scanner.
 */
package com.cymevia.securecomm.ui.util;

import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;

import java.io.File;

public class RecordUtil {
    private static final String TAG = RecordUtil.class.getSimpleName();

    /**
     * 120,000 ms; when reached, MediaRecorder stops on its own and reports through the
     * OnInfoListener given to init.
     */
    public static final int MAX_DURATION = 2 * 60 * 1000;

    private MediaRecorder mediaRecorder;

    private Context context;

    //For Amplitude
    private static final int MAX_AMPLITUDE = 32768;
    private static final int MAX_LEVEL = 100;

    private String path = "";

    private boolean fRecording = false;

    private long startTime = 0;
    private long endTime = 0;
    private long audioDuration = 0;

    private AudioTooShortListener audioTooShortListener;

    private RecordUtil(Context context) {
        this.context = context;
    }

    /**
     * Each call returns a separate recorder wrapper.
     */
    public static RecordUtil newInstance(Context context) {
        return new RecordUtil(context);
    }

    /**
     * Creates a fresh MediaRecorder and configures it; the source must be set before the output
     * format and the format before the encoder, which the order below keeps.
     */
    public void init(MediaRecorder.OnInfoListener onInfoListener, AudioTooShortListener audioTooShortListener) {
        mediaRecorder = new MediaRecorder();
        if (onInfoListener != null) {
            mediaRecorder.setOnInfoListener(onInfoListener);
        }
        this.audioTooShortListener = audioTooShortListener;

        //audiosource: mic
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        //The the preferred number of audio channels for recording
        mediaRecorder.setAudioChannels(1);
        // set output file format
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // set audio encoder: AAC
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        // sampling rate
        mediaRecorder.setAudioSamplingRate(8000);
        // encoding bit rate
        mediaRecorder.setAudioEncodingBitRate(12000);
        //set max_duration
        mediaRecorder.setMaxDuration(MAX_DURATION);
    }

    /*
     * 最大音量为32768，把该最大音量换成百分比
     * */
    public int getAmplitude() {
        if (mediaRecorder != null) {
            // Integer arithmetic truncates before Math.round, e.g. 16384 gives 50 and 32767 gives
            // 99. getMaxAmplitude reports the peak since its previous call.
            return Math.round((mediaRecorder.getMaxAmplitude() * MAX_LEVEL) / MAX_AMPLITUDE);
        } else {
            return 0;
        }
    }

    /**
     * Needs init first; a new timestamped path is used on every call, and a failed prepare or
     * start throws with fRecording still false.
     */
    public void prepareAndStart(String account) throws Exception {
        path = createNewAudioFile(account);
        mediaRecorder.setOutputFile(path);
        mediaRecorder.prepare();
        mediaRecorder.start();
        startTime = SyncTimeUtil.getTime();
        fRecording = true;
    }

    private void scanAudio(Context context, File file) {
        // Asks the media scanner to index the finished file.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public String getAudioPath() {
        return path;
    }

    public void stop(boolean isCancelled) {
        try {
            // MediaRecorder.stop throws when no audio was captured, e.g. a stop right after start;
            // the catch below then handles it.
            mediaRecorder.stop();
            endTime = SyncTimeUtil.getTime();
            fRecording = false;
            mediaRecorder.reset();
            File file = new File(path);
            if (!isCancelled) {
                audioDuration = endTime - startTime;
                // A clip from 10,000 to 10,700 ms lasts 700 ms, so with a listener set it is
                // reported as too short and deleted; without a listener it is kept.
                if (audioTooShortListener != null && audioDuration < 1000) {
                    audioTooShortListener.audioTooShort();
                    file.delete();
                }
                scanAudio(context, file);
            } else {
                file.delete();
            }
            startTime = 0;
            endTime = 0;
        } catch (Exception e) {
            // On failure the file is deleted and the listener notified whenever a listener is set,
            // whether or not the recording was cancelled.
            if (audioTooShortListener != null) {
                audioTooShortListener.audioTooShort();
                File file = new File(path);
                file.delete();
            }
            if (isCancelled) {
                new File(path).delete();
            }
            // reset returns the recorder to its idle state, so init must configure it again before
            // the next recording.
            mediaRecorder.reset();
            fRecording = false;
            e.printStackTrace();
        }
    }

    /**
     * While recording this is the live elapsed time; afterwards it is the last completed clip's
     * length, left unchanged by a cancel.
     */
    public long getAudioDuration() {
        if (fRecording) {
            return SyncTimeUtil.getTime() - startTime;
        } else {
            return audioDuration; // if stopped
        }
    }

    public void release() {
        // After release getAmplitude returns 0 and init must run again before another recording.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    public boolean isRecording() {
        return fRecording;
    }

    public interface AudioTooShortListener {
        void audioTooShort();
    }

    private String createNewAudioFile(String account) {
        // getDir creates the private directory when absent; the ".mp4" name matches the MPEG_4
        // output format, and the millisecond timestamp gives each recording its own file.
        File folder = context.getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
        Log.d(TAG, "folder:" + folder);
        File file = new File(folder, "letstalk_audio_" + SyncTimeUtil.getTime() + ".mp4");
        return file.getAbsolutePath();
    }
}
