/*
 * Plain holder with only public fields, caching the views of a contact-style row: thumbnail,
 * names, status texts, add, kick and edit controls, a checkbox and a remark area. Alongside the
 * views it carries the Contact, GroupInfo and TagBean the row may represent; which of these are
 * set is left to the code that fills it.
 */
package com.cymevia.securecomm.ui.holder;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.TagBean;

public class ContactHolder {

    public ImageView imgMemberThumb;
    public CardView thumbFrame;
    public FrameLayout imgBorder;
    public TextView textAccountName;
    public TextView textDisplayName;
    public RelativeLayout addFrame;
    public RelativeLayout kickFrame;
    public CheckBox checkBox;
    public TextView textPrivileges;
    public TextView textStatus;
    public Contact contact;
    public RelativeLayout mainFrame;
    public ImageView btnAdd;
    public ImageView btnKick;
    public Button btnEdit;
    public ImageView imgGo;
    public TextView invitingCountTxt;
    public ImageView imgGroupIcon;
    public GroupInfo group;

    public ImageView arrowImg;
    public LinearLayout remarkLayout;
    public ImageView remarkImg;
    public TextView remarkTxt;
    public TagBean tagBean;

}
