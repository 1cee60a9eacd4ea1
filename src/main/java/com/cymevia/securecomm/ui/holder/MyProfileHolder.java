/*
 * Holds display name text, a thumbnail ImageView and account ID text as public fields, each null
 * until assigned.
 */
package com.cymevia.securecomm.ui.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class MyProfileHolder {
    public TextView textDisplayName;
    public ImageView imgThumb;
    public TextView textAccountID;
}
