package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.cymevia.securecomm.R;

/**
 * Overlay shown over a contact or group photo opened from a contact card. It only carries a back
 * button, which the hosting screen wires to dismiss the viewer.
 */
public class ContactCardImageOverlayView extends RelativeLayout {

    public ContactCardImageOverlayView(Context context) {
        super(context);
        init();
    }

    public ContactCardImageOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContactCardImageOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_contact_card_image_overlay, this);
    }
}
