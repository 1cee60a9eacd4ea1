/*
 * Holds the views of a chat list row, such as its banner, empty state, failure text, search bar
 * and selection checkbox, plus the data object the row stands for. Every field is public, and each
 * starts as null, or 0 for type, until the building code sets it. The five model fields, contact,
 * groupInfo, serviceRoomBean, tagBean and combinedSearchMessage, sit side by side.
 */
package com.cymevia.securecomm.ui2.view.holder;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.cymevia.securecomm.db.data.CombinedSearchMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.ServiceRoomBean;
import com.cymevia.securecomm.db.data.TagBean;

public class ChatListHolder {
    public RelativeLayout mainFrame;
    public ImageView imgGroupIcon;
    public ImageView imgPrivateThumb;
    public ImageView imgFavorite;
    public TextView timeText;
    public TextView textUnreadCount;
    public TextView textContact;
    public TextView lastMessage;
    public CheckBox checkBox;
    public ViewGroup emptyFrame;
    public TextView emptyTextView;
    public ImageView imgMemberThumb;
    public ImageView imgEditChatList;
    public LinearLayout failFrame;
    public RelativeLayout checkBoxFrame;
    public TextView textFail;
    public TextView textFailSpace;
    public ViewGroup bannerFrame;
    public ImageView imageBanner;
    public ViewGroup textBannerFrame;
    public TextView textBannerTitle;
    public TextView textBannerMessage;
    public ImageButton btnClose;
    public ImageView imageFullScreenBanner;
    public Contact contact;
    public GroupInfo groupInfo;
    public ServiceRoomBean serviceRoomBean;
    public TagBean tagBean;
    public CombinedSearchMessage combinedSearchMessage;
    /**
     * A plain int with no constants defined here; its values come from the code that fills the
     * holder.
     */
    public int type;
    /**
     * These search bar fields repeat those of SearchBarHolder by name and type, just as emptyFrame
     * and emptyTextView repeat EmptyStateHolder.
     */
    public RelativeLayout searchBarLayout;
    public TextView searchTxt;
    public ImageView qrcodeImgClickArea;
    public ImageView qrcodeImg;
    public ImageView searchImg;
    public LottieAnimationView lottieAnimationView;
}
