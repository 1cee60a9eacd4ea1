/*
 * Stand-in for ypresto android-transcoder's net.ypresto.androidtranscoder.format.MediaFormatStrategyPresets (the
 * app's calls match a modified fork; not served): the two output-format strategies VideoRecordUtil picks from.
 */
package net.ypresto.androidtranscoder.format;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public final class MediaFormatStrategyPresets {
    private static final int DEFAULT_FRAME_RATE = 30;
    private static final int DEFAULT_I_FRAME_INTERVAL = 3;

    private MediaFormatStrategyPresets() {
    }

    /** H.264 at the given size (rounded down to even numbers), with a bitrate of about 2 bits per pixel per frame. */
    public static MediaFormatStrategy createAndroidCustomStrategy(final int width, final int height) {
        return inputFormat -> {
            int w = Math.max(2, width & ~1);
            int h = Math.max(2, height & ~1);
            return avcFormat(w, h, w * h * 2 * DEFAULT_FRAME_RATE / 8);
        };
    }

    /**
     * H.264 scaled to fit 960x540 (540x960 for portrait input), keeping the aspect ratio, at bitrateKbps kbit/s.
     */
    public static MediaFormatStrategy createExportPreset960x540Strategy(final int bitrateKbps) {
        return inputFormat -> {
            int inWidth = inputFormat != null && inputFormat.containsKey(MediaFormat.KEY_WIDTH)
                    ? inputFormat.getInteger(MediaFormat.KEY_WIDTH) : 960;
            int inHeight = inputFormat != null && inputFormat.containsKey(MediaFormat.KEY_HEIGHT)
                    ? inputFormat.getInteger(MediaFormat.KEY_HEIGHT) : 540;
            boolean portrait = inHeight > inWidth;
            int maxWidth = portrait ? 540 : 960;
            int maxHeight = portrait ? 960 : 540;
            double scale = Math.min(1.0, Math.min((double) maxWidth / inWidth, (double) maxHeight / inHeight));
            int w = Math.max(2, ((int) Math.round(inWidth * scale)) & ~1);
            int h = Math.max(2, ((int) Math.round(inHeight * scale)) & ~1);
            return avcFormat(w, h, bitrateKbps * 1000);
        };
    }

    private static MediaFormat avcFormat(int width, int height, int bitrate) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, DEFAULT_FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, DEFAULT_I_FRAME_INTERVAL);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        return format;
    }
}
