/*
 * Extends AppCompatTextView and turns on text selection in each of its three constructors, so the
 * text can be selected and copied however the view is created.
 */
package com.cymevia.securecomm.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view whose text can be selected and copied.
 */
public class SelectableTextView extends AppCompatTextView {

    public SelectableTextView(Context context) {
        super(context);
        init();
    }

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SelectableTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor calls this after super, so layouts and code get the same selectable view.
     */
    private void init() {
        setTextIsSelectable(true);
    }
}
