/*
 * Clickable text span, drawn with an underline, that forwards each click to the EventListener
 * given at construction.
 */
package com.cymevia.securecomm.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class TextAgreementClick extends ClickableSpan {
    public EventListener eventListener;

    public TextAgreementClick(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        //显示下划线
        ds.setUnderlineText(true);
    }

    @Override
    public void onClick(View widget) {
        widget.setFocusable(true);
        // The listener is called without a null check, so a non-null one must be supplied.
        eventListener.onClickListener();
    }

    public interface EventListener {
        void onClickListener();
    }
}
