/*
 * Stand-in for burhanrashid52 PhotoEditor's ja.burhanrashid52.photoeditor.PhotoEditorView.
 * ja.burhanrashid52:photoeditor is not served, and the served com.burhanrashid52:photoeditor:3.0.2 does not match
 * the app (OnSaveBitmap has no onFailure, OnPhotoEditorListener adds onTouchSourceImage), so this package replaces
 * the library. A RelativeLayout holding the source ImageView, the brush drawing layer over it, and the texts added
 * by PhotoEditor on top.
 */
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class PhotoEditorView extends RelativeLayout {
    private ImageView source;
    private BrushDrawingView brushDrawingView;

    public PhotoEditorView(Context context) {
        super(context);
        init();
    }

    public PhotoEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoEditorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        source = new ImageView(getContext());
        source.setId(generateViewId());
        source.setAdjustViewBounds(true);
        source.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(source, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        brushDrawingView = new BrushDrawingView(getContext());
        brushDrawingView.setId(generateViewId());
        addView(brushDrawingView,
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The ImageView showing the photo being edited. */
    public ImageView getSource() {
        return source;
    }

    BrushDrawingView getBrushDrawingView() {
        return brushDrawingView;
    }
}
