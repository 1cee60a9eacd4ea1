/*
 * Stand-in for stfalcon's com.stfalcon.imageviewer.listeners.OnDismissListener (StfalconImageViewer, not served).
 */
package com.stfalcon.imageviewer.listeners;

public interface OnDismissListener {
    /** Called once the viewer has closed, however it was closed. */
    void onDismiss();
}
