/*
 * Stand-in for chrisbanes PhotoView's com.github.chrisbanes.photoview.OnPhotoTapListener
 * (com.github.chrisbanes:PhotoView 2.x is not served; the served 1.2.x uses the old uk.co.senab package).
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    /**
     * A tap on the displayed photo.
     *
     * @param x where the tap fell, from 0 (left edge of the photo) to 1 (right edge)
     * @param y where the tap fell, from 0 (top edge of the photo) to 1 (bottom edge)
     */
    void onPhotoTap(ImageView view, float x, float y);
}
