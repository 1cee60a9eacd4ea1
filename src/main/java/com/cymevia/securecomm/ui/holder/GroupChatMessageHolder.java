/*
 * Holds, as public mutable fields with no methods or logic, the widget references and one
 * GroupChatMessage needed to render a single group chat row. Most widgets are declared twice, once
 * with a Left and once with a Right suffix (or a left/right prefix), so each side can be filled on
 * its own, while a few, such as the date, read, check-box and center widgets, exist once. Every
 * reference starts out null, apart from the eight-slot delegateLayouts array, and stays null until
 * a caller assigns it. Nothing here checks that a field was set before it is used.
 */
package com.cymevia.securecomm.ui.holder;

import android.view.View;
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
import com.google.android.gms.maps.MapView;
import com.cymevia.securecomm.db.data.GroupChatMessage;

public class GroupChatMessageHolder {
    public FrameLayout groupCallMsgFrame;
    /**
     * Concrete container types such as RelativeLayout here are binding: only that class or a
     * subclass can be stored, unlike the ViewGroup-typed fields further down, which accept any
     * container.
     */
    public RelativeLayout leftMessage;
    public ImageView imgLeft;
    public ImageView videoLeft;
    public ImageView videoStatusLeft;
    public ImageView videoExpiredLeft;
    public ImageView videoExpiredRight;
    public FrameLayout differentAccountInterval;
    /**
     * Typed as plain View, so any widget can fill this slot, but only View methods such as
     * setVisibility are reachable without a cast.
     */
    public View lastMessageSpace;
    public RelativeLayout centerMessage;
    /**
     * Together with centerMessage, this is a single center copy with no Left or Right twin.
     */
    public TextView textGroupCallMsg;

    //GroupCall

    public FrameLayout groupCallStartLeft;
    /**
     * Each group-call side pairs a FrameLayout with its own TextView, so the left and right texts
     * are set independently.
     */
    public TextView joinConferenceTxtLeft;
    public FrameLayout groupCallStartRight;
    public TextView joinConferenceTxtRight;


    /**
     * Has no Left or Right counterpart, unlike every share-post field that follows it.
     */
    public TextView textPostUserName;
    public TextView sharePostContentTxtLeft;
    public TextView sharePostContentTxtRight;
    public LinearLayout sharePostFrameLeft;
    public LinearLayout sharePostFrameRight;
    public LinearLayout sharePostLikeFrameLeft;
    public LinearLayout sharePostLikeFrameRight;
    public ImageView sharePostLikeImgLeft;
    public ImageView sharePostLikeImgRight;
    public TextView sharePostLikeCountTxtLeft;
    public TextView sharePostLikeCountTxtRight;
    public RelativeLayout sharePostDetailFrameLeftLayout;
    public RelativeLayout sharePostDetailFrameRightLayout;
    public ImageView sharePostThumbImgLeft;
    public ImageView sharePostThumbImgRight;
    public ImageView sharePostImgLeft;
    public ImageView sharePostImgRight;
    public ImageView sharePostImgMaskLeft;
    public ImageView sharePostImgMaskRight;
    public ImageView sharePostDocumentImgLeft;
    public ImageView sharePostDocumentImgRight;
    /**
     * The share-post group uses the standard ProgressBar, whereas the video and file groups below
     * use DonutProgress, so their progress calls differ.
     */
    public ProgressBar sharePostProgressBarLeft;
    public ProgressBar sharePostProgressBarRight;
    public TextView sharePostForwardFromLeft;
    public TextView sharePostForwardFromRight;
    public LinearLayout sharePostForwardFrameLeft;
    public LinearLayout sharePostForwardFrameRight;
    public ImageView shareMediaImgLeft;
    public ImageView shareMediaImgRight;

    public TextView textUserName;
    public TextView textAnnounce;
    /**
     * The check frame and its CheckBox exist once per row rather than per side.
     */
    public RelativeLayout checkFrame;
    public CheckBox checkSelect;
    public RelativeLayout leftContent;
    public ImageView imgLeftMask;
    public ImageView imgLeftAudioStatus;
    public TextView textTimeLeft;
    public TextView textDurationLeft;
    public TextView textExpiredLeft;
    public TextView textExpiredRight;
    public LinearLayout expiredLeftContainer;
    public LinearLayout expiredRightContainer;
    public LinearLayout expiredVideoLeftContainer;//video
    public LinearLayout expiredVideoRightContainer;//video
    public TextView imageMsgLeft;
    public TextView imageMsgRight;


    /**
     * ViewGroup-typed, so any container class can be assigned here.
     */
    public ViewGroup centerContent;
    public RelativeLayout dateFrame;
    public TextView textDate;
    public TextView textRead;
    /**
     * The only data field besides the map. It stores a reference to the GroupChatMessage, not a
     * copy, so changes made to that object through other references show up here as well.
     */
    public GroupChatMessage message;

    public RelativeLayout rightContent;
    public TextView textDurationRight;
    public ImageView imgRight;
    public ImageView videoRight;
    public ImageView videoStatusRight;
    public TextView textTimeRight;

    public RelativeLayout rightMessage;
    public TextView textDelMessageLeft;
    public TextView textDelMessageRight;
    /**
     * A single unpaired ImageView; there is no left-side variant of it.
     */
    public ImageView btnUnsend;
    public ImageView imgRightMask;
    public ImageView imgRightAudioStatus;
    /**
     * A single GoogleMap shared by both MapView fields. Whichever side stores its map last
     * replaces the other's. Because a GoogleMap is delivered through MapView.getMapAsync's
     * callback, this can still be null after a MapView has been assigned.
     */
    public GoogleMap map;
    public ViewGroup mapViewLayoutLeft;
    public ViewGroup mapViewLayoutRight;
    public ImageView mapImageViewLeft;
    public ImageView mapImageViewRight;
    /**
     * A Maps SDK MapView draws nothing until its host forwards lifecycle calls such as onCreate
     * and onResume to it; storing it here does none of that.
     */
    public MapView mapViewLeft;
    public MapView mapViewRight;

    public LinearLayout audioMessageLeft;
    public LinearLayout audioMessageRight;

    public LinearLayout replyFrame;
    public RelativeLayout fileFrameLeft;
    public RelativeLayout fileFrameRight;
    public LinearLayout imageFrameLeft;
    public LinearLayout imageFrameRight;
    public RelativeLayout imageDetailFrameLeftLayout;
    public RelativeLayout imageDetailFrameRightLayout;
    public ImageView imageHighlightLeftMask;
    public ImageView imageHighlightRightMask;


    public LinearLayout videoFrameLeft;
    public LinearLayout videoFrameRight;
    public LinearLayout audioForwardFrameLeft;
    public LinearLayout audioForwardFrameRight;
    public TextView audioForwardFromLeft;
    public TextView audioForwardFromRight;
    //audio forward message
    public TextView audioForwardLeft;
    public TextView audioForwardRight;

    public LinearLayout fileForwardFrameLeft;
    public LinearLayout fileForwardFrameRight;
    public TextView fileForwardFromLeft;
    public TextView fileForwardFromRight;
    public TextView fileForwardLeft;
    public TextView fileForwardRight;


    public LinearLayout imageForwardFrameLeft;
    public LinearLayout imageForwardFrameRight;
    public TextView imageForwardFromLeft;
    public TextView imageForwardFromRight;
    public TextView imageForwardLeft;
    public TextView imageForwardRight;


    public LinearLayout videoForwardFrameLeft;
    public LinearLayout videoForwardFrameRight;
    public TextView videoForwardFromLeft;
    public TextView videoForwardFromRight;
    public TextView videoForwardLeft;
    public TextView videoForwardRight;

    public LinearLayout textForwardFrameLeft;
    public LinearLayout textForwardFrameRight;
    public TextView textForwardFromLeft;
    public TextView textForwardFromRight;
    public TextView textForwardLeft;
    public TextView textForwardRight;


    /**
     * imgProgress, unPlayedLeft and speakerAnimation have no Right twins, so code filling the
     * right side has no slot for them.
     */
    public ImageView imgProgress;
    public ImageView unPlayedLeft;
    public ProgressBar audioProgressLeft;
    public ProgressBar audioProgressRight;
    /**
     * LottieAnimationView is an ImageView subclass from the Lottie library that plays animation
     * files, so it also accepts ordinary image calls.
     */
    public LottieAnimationView speakerAnimation;

    /**
     * This countdown text exists only on the left side.
     */
    public TextView textCountDownTimeLeft;
    public TextView textHtmlMessageLeft;
    public TextView textHtmlMessageRight;
    public LinearLayout textMessageFrameLeft;
    public TextView textMessageLeft;
    public TextView textMessageRight;
    public LinearLayout textMessageFrameRight;

    //Notes Preview Info
    public ImageView imageNoteFileIcon;
    /**
     * The note preview fields are declared once, with no Left or Right split.
     */
    public TextView textNoteFileName;
    public TextView textNoteFileCount;
    public TextView textNoteMessage;

    /**
     * The reaction fields put the side first rather than as a suffix. Agree, heart and disagree
     * each pair an ImageView with a count TextView, while remind has only an image.
     */
    public ImageView leftRemindImg;
    public ImageView leftAgreeImg;
    public ImageView leftHeartImg;
    public ImageView leftDisagreeImg;
    public TextView leftAgreeCountText;
    public TextView leftHeartCountText;
    public TextView leftDisagreeCountText;
    public ImageView rightRemindImg;
    public ImageView rightAgreeImg;
    public ImageView rightHeartImg;
    public ImageView rightDisagreeImg;
    public TextView rightAgreeCountText;
    public TextView rightHeartCountText;
    public TextView rightDisagreeCountText;

    public LinearLayout leftRecordFrame;
    public LinearLayout rightRecordFrame;
    public ImageView gifLeft;
    public ImageView gifRight;
    public ImageView imageExpiredLeft;
    public ImageView imageExpiredRight;
    public RelativeLayout gifFrameLeft;
    public RelativeLayout gifFrameRight;
    public RelativeLayout stickerFrameLeft;
    public RelativeLayout stickerFrameRight;
    /**
     * The sticker slots are LottieAnimationViews rather than the plain ImageViews that the gif
     * slots use.
     */
    public LottieAnimationView stickerLeft;
    public LottieAnimationView stickerRight;
    /**
     * Declared with the sticker fields, not with the sticker-quote group further down.
     */
    public ImageView imageStickerQuoteLeft;
    public ImageView imageStickerQuoteRight;

    //Quote (Reply) Layout
    //Quote left
    public RelativeLayout frameQuoteLeft;
    public LinearLayout layoutQuoteLeft;
    public TextView textQuoteTitleLeft;
    public TextView textQuoteContentLeft;
    public TextView textQuoteUnavailableLeft;
    public ImageView imageQuoteLeft;
    //Quote right
    public RelativeLayout frameQuoteRight;
    public LinearLayout layoutQuoteRight;
    public TextView textQuoteTitleRight;
    public TextView textQuoteContentRight;
    public TextView textQuoteUnavailableRight;
    public ImageView imageQuoteRight;

    //Sticker Quote list layout
    public RelativeLayout frameStickerQuoteLeft;
    /**
     * Unlike the plain quote groups above, the sticker-quote groups carry no ImageView, only a
     * frame, a layout and three TextViews.
     */
    public LinearLayout layoutStickerQuoteLeft;
    public TextView textStickerQuoteTitleLeft;
    public TextView textStickerQuoteContentLeft;
    public TextView textStickerQuoteUnavailableLeft;

    public RelativeLayout frameStickerQuoteRight;
    public LinearLayout layoutStickerQuoteRight;
    public TextView textStickerQuoteTitleRight;
    public TextView textStickerQuoteContentRight;
    public TextView textStickerQuoteUnavailableRight;

    //Video Message
    public ImageView videoLeftMask;
    /**
     * DonutProgress comes from the circleprogress library and draws progress as a ring; each side
     * has its own instance.
     */
    public DonutProgress videoProgressLeft;
    public TextView textVideoSizeLeft;
    public TextView textVideoDurationLeft;
    public ImageView videoRightMask;
    public DonutProgress videoProgressRight;
    public TextView textVideoSizeRight;
    public TextView textVideoDurationRight;

    //new file message
    public RelativeLayout fileMaskLeft;
    /**
     * The file group mirrors the video group: a mask, a DonutProgress, an icon and three TextViews
     * per side.
     */
    public DonutProgress fileProgressLeft;
    public ImageView fileImageLeft;
    public TextView textFileProgressLeft;
    public TextView textFileNameLeft;
    public TextView textFileSizeLeft;

    public RelativeLayout fileMaskRight;
    public DonutProgress fileProgressRight;
    public ImageView fileImageRight;
    public TextView textFileProgressRight;
    public TextView textFileNameRight;
    public TextView textFileSizeRight;

    /**
     * The downloading frames are separate from fileMaskLeft and fileMaskRight, so each of them can
     * be shown or hidden independently.
     */
    public RelativeLayout fileDownloadingFrameLeft;
    public RelativeLayout fileDownloadingFrameRight;

    //Post Comment transfer
    public ViewGroup framePostCommentLeft;
    /**
     * The matching thumbnail among the Right post-comment fields is declared as imgMemberThumb,
     * not with a Right suffix.
     */
    public ImageView imgPostMemberThumb;
    public TextView textPostCommentTitleLeft;
    public TextView textPostCommentLeft;
    public ViewGroup framePostCommentRight;
    public ImageView imgMemberThumb;
    public TextView textPostCommentTitleRight;
    public TextView textPostCommentRight;

    /**
     * A single ViewGroup-typed slot, so any container fits.
     */
    public ViewGroup frameFileCount;

    /**
     * Allocated with exactly eight slots when the holder is built, each null until assigned. Valid
     * indexes are 0 to 7, and any index of 8 or more throws ArrayIndexOutOfBoundsException. The
     * field is not final, so storing a new array of another length changes that bound.
     */
    public RelativeLayout[] delegateLayouts = new RelativeLayout[8];

    //Link Preview Layout
    public TextView urlPreviewTitleTxt;
    public TextView urlPreviewDesTxt;
    public ImageView urlPreviewImage;
    public LinearLayout urlPreviewLayoutLeft;
    public FrameLayout urlPreviewFrameLayoutLeft;
    public TextView urlPreviewTitleTxtLeft;
    public TextView urlPreviewDesTxtLeft;
    public ImageView urlPreviewImageLeft;
    public LinearLayout urlPreviewLayoutRight;
    public TextView urlPreviewTitleTxtRight;
    public TextView urlPreviewDesTxtRight;
    public ImageView urlPreviewImageRight;
    public FrameLayout urlPreviewFrameLayoutRight;

    //Share Kanban card
    public ViewGroup shareKanbanCardFrameLeft;
    /**
     * Each Kanban side has a ViewGroup frame, three TextViews and a LinearLayout for executors.
     */
    public TextView shareKanbanCardTimeTxtLeft;
    public TextView shareKanbanCardTitleTxtLeft;
    public TextView shareKanbanCardForwardFromLeft;
    public LinearLayout shareKanbanCardExecutorLeft;
    public ViewGroup shareKanbanCardFrameRight;
    public TextView shareKanbanCardTimeTxtRight;
    public TextView shareKanbanCardTitleTxtRight;
    public TextView shareKanbanCardForwardFromRight;
    public LinearLayout shareKanbanCardExecutorRight;
}
