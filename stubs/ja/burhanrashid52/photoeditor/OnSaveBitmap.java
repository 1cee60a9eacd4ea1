/*
 * Stand-in for burhanrashid52 PhotoEditor's ja.burhanrashid52.photoeditor.OnSaveBitmap.
 * ja.burhanrashid52:photoeditor is not served, and the served com.burhanrashid52:photoeditor:3.0.2 does not match
 * the app (OnSaveBitmap has no onFailure, OnPhotoEditorListener adds onTouchSourceImage), so this package replaces
 * the library.
 */
package ja.burhanrashid52.photoeditor;

import android.graphics.Bitmap;

/** Result of PhotoEditor.saveAsBitmap, on the main thread. */
public interface OnSaveBitmap {
    void onBitmapReady(Bitmap saveBitmap);

    void onFailure(Exception e);
}
