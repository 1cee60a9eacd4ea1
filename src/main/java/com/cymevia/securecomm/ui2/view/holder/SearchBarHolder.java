/*
 * Holds the search bar views: a layout, a search icon, the search text, and a QR code image with a
 * separate click-area image, all null until assigned.
 */
package com.cymevia.securecomm.ui2.view.holder;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SearchBarHolder {

    public RelativeLayout searchBarLayout;

    public ImageView searchImg;

    public ImageView qrcodeImgClickArea;
    public ImageView qrcodeImg;

    public TextView searchTxt;

}
