/*
 * Stand-in for stfalcon's com.stfalcon.imageviewer.listeners.OnBackPressListener (StfalconImageViewer, not
 * served).
 */
package com.stfalcon.imageviewer.listeners;

public interface OnBackPressListener {
    /** Called when back is pressed while the viewer shows; the viewer then closes. */
    void onBackPressed();
}
