/*
 * Declares the same two fields as MoreSearchHolder, a section TextView and a status ImageView,
 * each null until assigned.
 */
package com.cymevia.securecomm.ui.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class SearchGapHolder {
    public TextView textSection;
    public ImageView status;
}
