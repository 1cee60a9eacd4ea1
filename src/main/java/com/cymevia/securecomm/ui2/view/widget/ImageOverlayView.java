package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cymevia.securecomm.R;

/**
 * Overlay of the full-screen image viewer: a toolbar with back, title and position count, and a
 * bottom bar with share, download, forward, safe box, delete, grid and draw buttons. The hosting
 * screen wires the buttons.
 */
public class ImageOverlayView extends RelativeLayout {

    public ImageOverlayView(Context context) {
        super(context);
        init();
    }

    public ImageOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_image_overlay, this);
    }
}
