/*
 * Holds the views of a recommended-friends row: its frame, a contact list text, one thumbnail and
 * a count text, all public and unset until assigned.
 */
package com.cymevia.securecomm.ui2.view.holder;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RecommendFriendHolder {
    public RelativeLayout mainFrame;
    public TextView textContactList;
    public ImageView imgThumb1;
    public TextView textCount;
}
