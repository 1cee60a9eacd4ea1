/*
 * Holds a section TextView and a status ImageView as public fields, each null until assigned.
 */
package com.cymevia.securecomm.ui.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class MoreSearchHolder {
    public TextView textSection;
    public ImageView status;
}
