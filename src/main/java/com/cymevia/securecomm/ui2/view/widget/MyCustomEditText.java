/*
 * An EditText that swaps between rounded backgrounds for the normal, focused and verify-error
 * states, and shows a clear icon at its right end whenever it holds text. Tapping inside that
 * icon's width empties the field, and the resulting text change removes the icon again. A boolean
 * styleable attribute, read only by the two-argument constructor, stops initView and
 * onFocusChanged from changing the background. setVerifyError and onTextChanged still set
 * backgrounds when that flag is on. An error shown by setVerifyError(true) lasts only until the
 * next text change.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

import com.cymevia.securecomm.R;

public class MyCustomEditText extends AppCompatEditText {


    /**
     * Set by setVerifyError and cleared by the first text change after it, which also switches to
     * the focused background.
     */
    private boolean isError;
    /**
     * Stays false unless the two-argument constructor reads it from XML.
     */
    private boolean isHideBackground;


    public MyCustomEditText(Context context) {
        super(context);

        initView();
    }

    public MyCustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // No default style attribute or resource is passed, so the value comes only from the XML
        // attributes or the theme.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MyCustomEditText,0, 0);
        try {
            // Reads the first entry of the MyCustomEditText styleable array and defaults to false
            // when it is absent.
            isHideBackground = typedArray.getBoolean(0, false);
        } finally {
            // Recycling in finally returns the TypedArray even if reading it throws.
            typedArray.recycle();
        }
        
        // Must run after the flag is read, because initView checks it.
        initView();
    }

    public MyCustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // This constructor never reads the attribute, so the background is always applied here.
        initView();
    }


    private void initView() {
        if (isHideBackground) return;
        setBackgroundResource(R.drawable.background_round_phone_number);
    }


    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // The error background is dropped on the first edit. The focused background is used on the
        // assumption that the user is typing into this field.
        if (isError) {
            isError = false;
            setBackgroundResource(R.drawable.background_round_phone_number_focus);
        }

        // Checks the view's current text rather than the text parameter. Any non-empty content
        // shows the clear icon, and empty content hides it.
        if (getText().toString().length() > 0) {
            // Keeps the left, top and bottom drawables and replaces only the right one (index 2).
            // With intrinsic bounds, its width is the value onTouchEvent hit-tests against.
            setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0],
                    getCompoundDrawables()[1],
                    getContext().getDrawable(R.drawable.ic_icon_sign_clear),
                    getCompoundDrawables()[3]);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0],
                    getCompoundDrawables()[1],
                    null,
                    getCompoundDrawables()[3]);
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // A release counts as a tap on the clear icon when x is at or beyond the view width
            // minus the icon width. For example, with a width of 300 and an icon 24 wide, any x of
            // 276 or more clears the field.
            if (getCompoundDrawables()[2] != null && event.getX() >= getWidth() - getCompoundDrawables()[2].getBounds().width()) {
                // Clearing triggers onTextChanged, which removes the icon. Returning true consumes
                // the release so super does not handle it.
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }


    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // super runs first so normal focus handling happens even when backgrounds are hidden.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (isHideBackground) return;
        if (focused) {
            setBackgroundResource(R.drawable.background_round_phone_number_focus);
        } else {
            setBackgroundResource(R.drawable.background_round_phone_number);
        }
    }


    /**
     * Sets the background without checking isHideBackground. Passing false restores the unfocused
     * background even if the field has focus.
     */
    public void setVerifyError(boolean isError) {
        this.isError = isError;
        if (isError) {
            setBackgroundResource(R.drawable.background_round_phone_number_verify);
        } else {
            setBackgroundResource(R.drawable.background_round_phone_number);
        }
    }

}
