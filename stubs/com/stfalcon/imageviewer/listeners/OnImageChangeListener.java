/*
 * Stand-in for stfalcon's com.stfalcon.imageviewer.listeners.OnImageChangeListener (StfalconImageViewer, not
 * served).
 */
package com.stfalcon.imageviewer.listeners;

public interface OnImageChangeListener {
    /** Called when another image is paged to. */
    void onImageChange(int position);
}
