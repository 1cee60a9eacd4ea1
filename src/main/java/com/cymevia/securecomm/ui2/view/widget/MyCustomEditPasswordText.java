/*
 * Password field whose background tracks focus and a verification error, and whose right-hand
 * compound drawable toggles the text between hidden and visible. The error background set by
 * setVerifyError stays until the next text change or focus change replaces it. A touch released
 * over the icon flips the input type and the icon together in switchPasswordVisible. Callers that
 * set the input type themselves can call setInputTypeView to bring the icon in line.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.cymevia.securecomm.R;

public class MyCustomEditPasswordText extends AppCompatEditText {
    /**
     * Set by setVerifyError; onTextChanged clears it on the next edit and restores the plain
     * background, so the error shows only until the user types.
     */
    private boolean isError;

    public MyCustomEditPasswordText(Context context) {
        super(context);
        initView();
    }

    public MyCustomEditPasswordText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MyCustomEditPasswordText(Context context, AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (isError) {
            isError = false;
            setBackgroundResource(R.drawable.background_round_phone_number);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right-hand compound drawable. A release within the icon's width of
        // the view's right edge toggles visibility and consumes the event.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            if (event.getX() >= (getWidth() - getCompoundDrawables()[2].getBounds().width())) {
                switchPasswordVisible();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setInputTypeView() {
        // Compares the whole input type, so a password type carrying any extra flag counts as
        // visible and gets the open-eye icon.
        if (getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0], this.getCompoundDrawables()[1], ContextCompat.getDrawable(getContext(), R.drawable.ic_visibility_off), this.getCompoundDrawables()[3]);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0], this.getCompoundDrawables()[1], ContextCompat.getDrawable(getContext(), R.drawable.ic_visibility_on), this.getCompoundDrawables()[3]);
        }
    }

    private void switchPasswordVisible() {
        // The typeface is reset after every switch because setInputType may apply a different
        // typeface for password variations; resetting keeps the font the same in both states.
        if (getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0], this.getCompoundDrawables()[1], ContextCompat.getDrawable(getContext(), R.drawable.ic_visibility_on), this.getCompoundDrawables()[3]);
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            setTypeface(Typeface.DEFAULT);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0], this.getCompoundDrawables()[1], ContextCompat.getDrawable(getContext(), R.drawable.ic_visibility_off), this.getCompoundDrawables()[3]);
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            setTypeface(Typeface.DEFAULT);
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // A focus change replaces the error background while isError stays set, so the next text
        // change still runs the reset in onTextChanged.
        if (focused) {
            setBackgroundResource(R.drawable.background_round_phone_number_focus);
        } else {
            setBackgroundResource(R.drawable.background_round_phone_number);
        }
    }

    public void setVerifyError(boolean isError) {
        // Storing the flag lets onTextChanged drop the error look on the next edit without the
        // caller clearing it.
        this.isError = isError;
        if (isError) {
            setBackgroundResource(R.drawable.background_round_phone_number_verify);
        } else {
            setBackgroundResource(R.drawable.background_round_phone_number);
        }
    }

    private void initView() {
        setBackgroundResource(R.drawable.background_round_phone_number);
        // Keeps the left, top and bottom drawables already set and puts the hidden-text icon on
        // the right, where onTouchEvent looks for taps.
        setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0], this.getCompoundDrawables()[1], ContextCompat.getDrawable(getContext(), R.drawable.ic_visibility_off), this.getCompoundDrawables()[3]);
    }
}
