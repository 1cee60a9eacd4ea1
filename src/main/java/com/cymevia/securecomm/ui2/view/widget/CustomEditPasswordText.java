package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.cymevia.securecomm.R;

/**
 * Password field with a trailing eye icon that toggles visibility. The other compound drawables
 * (for example an underline set as the bottom drawable) are kept when the icon changes.
 */
public class CustomEditPasswordText extends AppCompatEditText {

    public CustomEditPasswordText(Context context) {
        super(context);
        setInputTypeView();
    }

    public CustomEditPasswordText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputTypeView();
    }

    public CustomEditPasswordText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setInputTypeView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Index 2 is the right-hand compound drawable. A release on it toggles visibility.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            if (event.getX() >= (getWidth() - getCompoundDrawables()[2].getBounds().width())) {
                switchPasswordVisible();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Puts the eye icon matching the current input type in the right slot. Call it after the
     * compound drawables were replaced from outside.
     */
    public void setInputTypeView() {
        if (getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0], getCompoundDrawables()[1], ContextCompat.getDrawable(getContext(), R.drawable.ic_visibility_off), getCompoundDrawables()[3]);
        } else {
            setCompoundDrawablesWithIntrinsicBounds(getCompoundDrawables()[0], getCompoundDrawables()[1], ContextCompat.getDrawable(getContext(), R.drawable.ic_visibility_on), getCompoundDrawables()[3]);
        }
    }

    private void switchPasswordVisible() {
        int selection = getSelectionEnd();
        if (getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        // Changing the input type resets the typeface and the cursor.
        setTypeface(Typeface.DEFAULT);
        setInputTypeView();
        if (selection >= 0 && getText() != null && selection <= getText().length()) {
            setSelection(selection);
        }
    }
}
