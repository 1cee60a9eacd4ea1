/*
 * Holds an auth Button and code, PC name and time TextViews as public fields, each null until
 * assigned.
 */
package com.cymevia.securecomm.ui.holder;

import android.widget.Button;
import android.widget.TextView;

public class NewDeviceHolder {
    public Button btnAuth;
    public TextView textCode;
    public TextView textPCName;
    public TextView textTime;
}
