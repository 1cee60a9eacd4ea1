/*
 * Stand-in for burhanrashid52 PhotoEditor's ja.burhanrashid52.photoeditor.OnPhotoEditorListener.
 * ja.burhanrashid52:photoeditor is not served, and the served com.burhanrashid52:photoeditor:3.0.2 does not match
 * the app (OnSaveBitmap has no onFailure, OnPhotoEditorListener adds onTouchSourceImage), so this package replaces
 * the library.
 */
package ja.burhanrashid52.photoeditor;

import android.view.View;

public interface OnPhotoEditorListener {
    /** An added text was tapped: its view, text and colour, for editing it with PhotoEditor.editText. */
    void onEditTextChangeListener(View rootView, String text, int colorCode);

    void onAddViewListener(ViewType viewType, int numberOfAddedViews);

    void onRemoveViewListener(ViewType viewType, int numberOfAddedViews);

    void onStartViewChangeListener(ViewType viewType);

    void onStopViewChangeListener(ViewType viewType);
}
