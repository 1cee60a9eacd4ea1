/*
 * Holds one detail row's widget references plus a FeedbackItemBean reference, as public fields
 * with no logic, each null until assigned. Heart, agree and disagree each get an ImageButton, a
 * separate cancel View and a count TextView.
 */
package com.cymevia.securecomm.ui.holder;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymevia.securecomm.db.data.FeedbackItemBean;

public class MessageDetailHolder {
    public LinearLayout mainFrame;
    public TextView textDisplayName;
    public TextView textTime;
    public RelativeLayout messgeFrame;
    public LinearLayout messgeLayout;
    public TextView imageMessageTxt;
    public TextView messageText;
    public FrameLayout messagePanel;
    public RelativeLayout contactFrame;
    public ImageView ownerThumb;
    public TextView ownerText;
    public RelativeLayout addFrame;
    public ImageView btnAdd;
    public RelativeLayout kickFrame;
    /**
     * Stores a reference to the bean, not a copy, so edits made to that object elsewhere are
     * visible through this field.
     */
    public FeedbackItemBean itemBean;
    public ImageButton heartButton;
    /**
     * The cancel slots are typed as plain View, so any widget fits, but only View methods are
     * reachable without a cast.
     */
    public View cancelHeartButton;
    public ImageButton agreeButton;
    public View cancelAgreeButton;
    public ImageButton disagreeButton;
    public View cancelDisagreeButton;
    public TextView heartCountText;
    public TextView agreeCountText;
    public TextView disagreeCountText;
    public ImageView imgMemberThumb;
    public ImageView imgStatus;
    public ImageButton exportButton;
    public CheckBox checkBox;
    public TextView textComment;
    public FrameLayout imgBorder;
}
