/*
 * Holds a time TextView and a selection ImageView as public fields, each null until assigned.
 */
package com.cymevia.securecomm.ui.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class SweepListHolder {
    public TextView textTime;
    public ImageView imgSelect;
}
