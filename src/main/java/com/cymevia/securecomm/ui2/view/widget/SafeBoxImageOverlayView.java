/*
 * A RelativeLayout whose every constructor inflates the safebox_view_image_overlay layout into
 * itself.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cymevia.securecomm.R;

public class SafeBoxImageOverlayView extends RelativeLayout {


    public SafeBoxImageOverlayView(Context context) {
        super(context);
        init();
    }

    public SafeBoxImageOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SafeBoxImageOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Passing this as the root attaches the inflated children directly to this layout.
        inflate(getContext(), R.layout.safebox_view_image_overlay, this);
    }


}
