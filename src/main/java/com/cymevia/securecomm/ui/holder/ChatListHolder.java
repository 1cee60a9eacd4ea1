/*
 * Plain holder with public fields and no behaviour, keeping a chat-list row's views together with
 * Contact and GroupInfo fields for the entry that row shows.
 */
package com.cymevia.securecomm.ui.holder;

import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;

public class ChatListHolder {

    public TextView textContact;
    public TextView textUnreadCount;
    public TextView timeText;
    public TextView lastMessage;
    public ImageView imgFail;
    public ImageView imgMemberThumb;
    public ImageView imgPrivate;
    public CheckBox checkBox;
    public FrameLayout imgBorder;

    public Contact contact;
    public GroupInfo groupInfo;

    public RelativeLayout mainFrame;

}
