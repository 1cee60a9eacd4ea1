/*
 * Holds references to the views a broadcast message row can use, together with the
 * BroadcastMessage the row shows and a GoogleMap. Code that binds a row reaches everything through
 * plain fields. There is no constructor or method, so each field is null until the code that
 * inflates the row assigns it, and nothing here checks that it was set. Most views exist twice,
 * with a Left and a Right suffix, while a few exist once or on one side only.
 */
package com.cymevia.securecomm.ui2.view.holder;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.maps.GoogleMap;
import com.cymevia.securecomm.db.data.BroadcastMessage;

public class BroadcastMessageHolder {
    /**
     * checkSelect and checkFrame are single views, not Left and Right pairs, so one selection
     * control serves the whole row.
     */
    public CheckBox checkSelect;
    public ImageView imgLeftMask;
    public ImageView imgRightMask;
    public ImageView imgLeft;
    public ImageView imgRight;
    public TextView textRead;
    public TextView textDelMessageLeft;
    public TextView textDelMessageRight;
    public TextView textFileNameLeft;
    public TextView textFileNameRight;
    public TextView textFileSizeLeft;
    public TextView textFileSizeRight;
    public TextView textVideoDurationLeft;
    public TextView textVideoDurationRight;
    public TextView textVideoSizeLeft;
    public TextView textVideoSizeRight;
    public TextView textDurationLeft;
    public TextView textDurationRight;
    public TextView textFileProgressLeft;
    public TextView textFileProgressRight;
    /**
     * DonutProgress comes from the circleprogress library and draws a ring-shaped progress
     * indicator; both the fileProgress and the videoProgress fields have one per side.
     */
    public DonutProgress fileProgressLeft;
    public DonutProgress fileProgressRight;
    public ImageView imgLeftAudioStatus;
    public ImageView imgRightAudioStatus;
    public ImageView imgMemberThumb;
    public ImageView imgProgress;
    /**
     * textDate, like textRead and dateFrame, exists once per row rather than once per side.
     */
    public TextView textDate;
    public TextView textMessageLeft;
    public TextView textMessageRight;
    public TextView textTimeLeft;
    public TextView textTimeRight;
    /**
     * Has no Right counterpart in this holder.
     */
    public TextView textCountDownTimeLeft;
    public ImageView imageExpiredLeft;
    public ImageView imageExpiredRight;
    public ImageView videoExpiredLeft;
    public ImageView videoExpiredRight;
    public TextView textExpiredLeft;
    public TextView textExpiredRight;
    public LinearLayout imageFrameLeft;
    public LinearLayout imageFrameRight;
    public RelativeLayout checkFrame;
    public RelativeLayout dateFrame;
    public RelativeLayout leftMessage;
    public RelativeLayout rightMessage;
    public LinearLayout videoFrameLeft;
    public LinearLayout videoFrameRight;
    public RelativeLayout fileFrameLeft;
    public RelativeLayout fileFrameRight;
    public RelativeLayout fileDownloadingFrameLeft;
    public RelativeLayout fileDownloadingFrameRight;
    public RelativeLayout fileMaskLeft;
    public RelativeLayout fileMaskRight;
    public LinearLayout audioMessageLeft;
    public LinearLayout audioMessageRight;
    /**
     * Standard Android ProgressBar widgets, unlike the ring-shaped DonutProgress fields used for
     * files and videos.
     */
    public ProgressBar audioProgressLeft;
    public ProgressBar audioProgressRight;
    public ImageView videoLeft;
    public ImageView videoRight;
    public ImageView videoLeftMask;
    public ImageView videoRightMask;
    public DonutProgress videoProgressLeft;
    public DonutProgress videoProgressRight;
    public TextView textAnnounce;
    public RelativeLayout imageDetailFrameRightLayout;
    /**
     * The reaction views pair an ImageView with a TextView count for each of heart, agree and
     * disagree on each side, while the remind image on each side has no count text.
     */
    public ImageView rightHeartImg;
    public TextView rightHeartCountText;
    public ImageView rightAgreeImg;
    public TextView rightAgreeCountText;
    public ImageView rightDisagreeImg;
    public TextView rightDisagreeCountText;
    public ImageView rightRemindImg;
    public ImageView leftHeartImg;
    public TextView leftHeartCountText;
    public ImageView leftAgreeImg;
    public TextView leftAgreeCountText;
    public ImageView leftDisagreeImg;
    public TextView leftDisagreeCountText;
    public ImageView leftRemindImg;
    public TextView textGroupCallMsg;
    public FrameLayout groupCallMsgFrame;

    /**
     * The group call start frames and join texts come in Left and Right pairs, while
     * textGroupCallMsg and groupCallMsgFrame above are single.
     */
    public FrameLayout groupCallStartLeft;
    public FrameLayout groupCallStartRight;
    public TextView joinConferenceTxtLeft;
    public TextView joinConferenceTxtRight;
    public FrameLayout differentAccountInterval;
    public ImageView videoStatusLeft;
    public ImageView videoStatusRight;
    /**
     * unPlayedLeft has no Right counterpart.
     */
    public ImageView unPlayedLeft;

    public TextView textUserName;
    //文件转发
    public LinearLayout fileForwardFrameLeft;
    public LinearLayout fileForwardFrameRight;
    public LinearLayout videoForwardFrameLeft;
    public LinearLayout videoForwardFrameRight;
    public LinearLayout textForwardFrameLeft;
    public LinearLayout textForwardFrameRight;
    public LinearLayout audioForwardFrameLeft;
    public LinearLayout audioForwardFrameRight;
    public LinearLayout imageForwardFrameLeft;
    public TextView textForwardLeft;
    public TextView textForwardFromLeft;
    public TextView textForwardRight;
    public TextView textForwardFromRight;
    public TextView fileForwardLeft;
    public TextView fileForwardFromLeft;
    public TextView fileForwardRight;
    public TextView fileForwardFromRight;
    public TextView audioForwardLeft;
    public TextView audioForwardFromLeft;
    public TextView audioForwardRight;
    public TextView audioForwardFromRight;
    //GIF 图片
    public RelativeLayout gifFrameLeft;
    public RelativeLayout gifFrameRight;
    public ImageView gifLeft;
    public ImageView gifRight;
    /**
     * Right-hand partner of imageForwardFrameLeft, declared apart from it among the GIF views.
     */
    public LinearLayout imageForwardFrameRight;
    public TextView imageForwardLeft;
    public TextView imageForwardFromLeft;
    public TextView imageForwardRight;
    public TextView imageForwardFromRight;
    public TextView videoForwardLeft;
    public TextView videoForwardFromLeft;
    public TextView videoForwardRight;
    public TextView videoForwardFromRight;

    /**
     * The preview title, description and image exist once, while the preview frame has a Left and
     * a Right variant, so both frames share the same inner views.
     */
    public TextView urlPreviewDesTxt;

    public TextView urlPreviewTitleTxt;

    public ImageView urlPreviewImage;

    public FrameLayout urlPreviewFrameLayoutLeft;

    public FrameLayout urlPreviewFrameLayoutRight;
    //图片 视频过期
    public LinearLayout expiredVideoLeftContainer;

    public LinearLayout expiredVideoRightContainer;

    public LinearLayout expiredLeftContainer;

    public LinearLayout expiredRightContainer;

    public LinearLayout leftRecordFrame;

    public LinearLayout rightRecordFrame;

    public TextView imageMsgLeft;

    public TextView imageMsgRight;
    //图片右边的分享icon
    public ImageView shareMediaImgRight;
    //定位
    public ViewGroup mapViewLayoutLeft;

    /**
     * Typed as ViewGroup rather than a specific layout, so any container can be assigned to either
     * map field.
     */
    public ViewGroup mapViewLayoutRight;

    /**
     * Kept beside the views so that code holding only this holder can also reach the message it
     * shows.
     */
    public BroadcastMessage message;

    /**
     * A GoogleMap from Google Play services; like the view fields it stays null until assigned, so
     * code reading it must check first.
     */
    public GoogleMap map;

    public ImageView imageHighlightRightMask;
    public ImageView imageHighlightLeftMask;

    /**
     * The quote views come in Left and Right pairs: a frame, a layout, an image, a title, content
     * text and an unavailable text for each side.
     */
    public RelativeLayout frameQuoteLeft;
    public RelativeLayout frameQuoteRight;
    public LinearLayout layoutQuoteLeft;
    public LinearLayout layoutQuoteRight;
    public ImageView imageQuoteLeft;
    public ImageView imageQuoteRight;
    public TextView textQuoteTitleLeft;
    public TextView textQuoteTitleRight;
    public TextView textQuoteContentLeft;
    public TextView textQuoteContentRight;
    public TextView textQuoteUnavailableLeft;
    public TextView textQuoteUnavailableRight;

    /**
     * replyFrame is a single view with no side variant.
     */
    public LinearLayout replyFrame;

    public LinearLayout textMessageFrameLeft, textMessageFrameRight;

    /**
     * fileImageRight has no Left counterpart.
     */
    public ImageView fileImageRight;

    // Sticker message type
    public RelativeLayout stickerFrameLeft;
    public RelativeLayout stickerFrameRight;
    /**
     * The sticker views are Lottie animation views rather than ImageViews, so they are driven
     * through the Lottie library.
     */
    public LottieAnimationView stickerLeft;
    public LottieAnimationView stickerRight;
}
