/*
 * Holds a row's logout Button, remote-wipe CheckBox and PC name text as public fields, each null
 * until assigned.
 */
package com.cymevia.securecomm.ui.holder;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

public class LoginDeviceHolder {
    public Button btnLogout;
    public CheckBox checkRemoteWipe;
    public TextView textPCName;
}
