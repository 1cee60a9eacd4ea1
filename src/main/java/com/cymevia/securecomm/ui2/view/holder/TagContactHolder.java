/*
 * Holds a row's selection checkbox, tag name text and main frame as public fields that start null.
 */
package com.cymevia.securecomm.ui2.view.holder;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

public class TagContactHolder {

    public CheckBox checkSelect;
    public TextView textTagName;
    public ViewGroup mainFrame;
}
