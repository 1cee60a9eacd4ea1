package com.cymevia.securecomm.ui2.view.util;

import android.view.View;

/**
 * Small view animations shared by screens.
 */
public class ViewAnimation {

    private static final long FADE_DURATION = 150;

    /**
     * Fades the view out and back in, so content swapped into it while hidden appears with a
     * cross-fade.
     */
    public static void fadeOutIn(final View view) {
        view.animate().cancel();
        view.animate()
                .alpha(0f)
                .setDuration(FADE_DURATION)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.animate()
                                .alpha(1f)
                                .setDuration(FADE_DURATION)
                                .start();
                    }
                })
                .start();
    }
}
