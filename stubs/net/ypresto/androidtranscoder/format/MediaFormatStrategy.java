/*
 * Stand-in for ypresto android-transcoder's net.ypresto.androidtranscoder.format.MediaFormatStrategy (the app's
 * calls match a modified fork; not served): says which video format a transcode should produce.
 */
package net.ypresto.androidtranscoder.format;

import android.media.MediaFormat;

public interface MediaFormatStrategy {
    /**
     * The video format to encode to, for an input in inputFormat; null keeps the input's video as it is.
     */
    MediaFormat createVideoOutputFormat(MediaFormat inputFormat);
}
