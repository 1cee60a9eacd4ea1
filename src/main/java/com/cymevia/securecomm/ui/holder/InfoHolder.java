/*
 * Holds a row's frame, title text, content text and a Switch as public fields, each null until
 * assigned.
 */
package com.cymevia.securecomm.ui.holder;

import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

public class InfoHolder {
    public RelativeLayout mainFrame;
    public TextView textTitle;
    public Switch switchPermission;
    public TextView textContent;
}
