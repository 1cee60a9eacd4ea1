/*
 * Stand-in for burhanrashid52 PhotoEditor's ja.burhanrashid52.photoeditor.TextStyleBuilder.
 * ja.burhanrashid52:photoeditor is not served, and the served com.burhanrashid52:photoeditor:3.0.2 does not match
 * the app (OnSaveBitmap has no onFailure, OnPhotoEditorListener adds onTouchSourceImage), so this package replaces
 * the library.
 */
package ja.burhanrashid52.photoeditor;

import android.util.TypedValue;
import android.widget.TextView;

/** The look of a text added with PhotoEditor.addText or changed with editText. */
public class TextStyleBuilder {
    private Float textSizeSp;
    private Integer textColor;

    /** Text size in scaled pixels (sp). */
    public void withTextSize(float size) {
        textSizeSp = size;
    }

    public void withTextColor(int color) {
        textColor = color;
    }

    void applyStyle(TextView textView) {
        if (textSizeSp != null) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        }
        if (textColor != null) {
            textView.setTextColor(textColor);
        }
    }
}
