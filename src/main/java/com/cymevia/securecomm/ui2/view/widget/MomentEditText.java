/*
 * A Material text field that notifies registered listeners after a paste from the text context
 * menu. Cut and copy reach empty hooks.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;

public class MomentEditText extends TextInputEditText {
    public interface MomentEditTextListener {
        void onUpdate();
    }

    /**
     * Listeners run in the order they were added.
     */
    ArrayList<MomentEditTextListener> listeners = new ArrayList<>();

    public MomentEditText(Context context) {
        super(context);
    }

    public MomentEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MomentEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addListener(MomentEditTextListener listener) {
        try {
            listeners.add(listener);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        // The default action runs first, so pasted text is already in the field when listeners are
        // told.
        boolean consumed =  super.onTextContextMenuItem(id);

        switch (id){
            case android.R.id.cut:
                onTextCut();
                break;
            case android.R.id.copy:
                onTextCopy();
                break;
            case android.R.id.paste:
                onTextPaste();
                break;
        }
        return consumed;
    }

    /**
     * Calls onUpdate on each listener; the menu path reaches it only for a paste.
     */
    public void onTextPaste() {
        for (MomentEditTextListener l : listeners) {
            l.onUpdate();
        }
    }

    public void onTextCopy() {
    }

    public void onTextCut() {
    }
}
