/*
 * Stand-in for ExoPlayer's com.google.android.exoplayer2.ExoPlayerFactory, which ExoPlayer removed after 2.11
 * (the served exoplayer-core is 2.14.2, and 2.9-2.11 are not served). It builds the player with the served
 * 2.14.2 API, SimpleExoPlayer.Builder.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, RenderersFactory renderersFactory,
                                                    TrackSelector trackSelector, LoadControl loadControl) {
        return new SimpleExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();
    }
}
