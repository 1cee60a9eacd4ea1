package com.cymevia.securecomm.ui2.view.adapter;
import android.view.LayoutInflater;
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
import com.google.android.gms.maps.MapView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for a chat room list: builds one row per ChatMessage, on the right for messages whose
 * owner equals account and on the left for others. It also drives selection mode for forwarding
 * and deleting, the date and unread headers, and the unsend button.
 */
public class ChatMessageAdapter extends BaseMessageAdapter {

    /**
     * Selection mode. Only Forward limits which rows can be checked; None and Delete leave every
     * row's checkbox enabled.
     */
    public enum SelectType {
        None,
        Forward,
        Delete,
    }

    /**
     * Static, so all adapter instances share it. -1 means not yet captured; it is set once from
     * the first row ever inflated.
     */
    private static float defaultSize = -1;

    private Contact contact;
    private BaseActivity context;
    private LayoutInflater inflater;
    private ArrayList<ChatMessage> chatList;
    private String account;

    private SimpleDateFormat timeFormat;

    private EventListener listener;
    private OnMediaClickListener mediaClickListener;
    /**
     * When true, rows show the checkbox frame, and a tap on the bubble toggles selection instead
     * of opening the context menu.
     */
    private boolean showCheckBox = false;
    private SelectType selectType = SelectType.None;
    /**
     * Checked messages. contains and remove go through ChatMessage.equals, and the size is
     * reported to mediaClickListener after every change.
     */
    private ArrayList<ChatMessage> selectMessage = new ArrayList<>();
    /**
     * Holds one flag per chatList position and is read with the same index as chatList, so it must
     * be at least as long as chatList.
     */
    private List<Boolean> firstDay;

    /**
     * Maps a message id to the holder last bound to it. Only the current message's key is
     * replaced, so a recycled holder also stays under the ids of messages it showed earlier.
     */
    private HashMap<Long, ChatMessageHolder> holderMap = new HashMap<>();

    private int textReadColor, textEditColor;

    /**
     * Compared by id, not by reference. The row for this message gets the unread label in its
     * header.
     */
    private ChatMessage firstUnreadChatMessage;

    /**
     * Only the row whose message id equals this value can show the unsend button.
     */
    private long unsendMsgId;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Binds chatList[position] into a recycled or newly inflated row. Views a message type
        // does not use must be reset here, because a recycled row keeps everything its previous
        // message set.
        ChatMessageHolder holder = null;
        if (null == convertView) {
            holder = new ChatMessageHolder();
            // attachToRoot is false because an AdapterView rejects addView. The parent is still
            // passed so the row's layout params resolve against it.
            convertView = inflater.inflate(R.layout.item_message, parent, false);

            holder.rightContent = (RelativeLayout) convertView.findViewById(R.id.rightContent);
            holder.leftContent = (RelativeLayout) convertView.findViewById(R.id.leftContent);
            holder.textAnnounce = (TextView)convertView.findViewById(R.id.textAnnounce);
            holder.dateFrame = (RelativeLayout)convertView.findViewById(R.id.dateFrame);
            holder.imageFrameLeft = (LinearLayout)convertView.findViewById(R.id.imageFrameLeft);
            holder.imageFrameRight = (LinearLayout)convertView.findViewById(R.id.imageFrameRight);
            holder.gifFrameLeft = (RelativeLayout)convertView.findViewById(R.id.gifFrameLeft);
            holder.gifFrameRight = (RelativeLayout)convertView.findViewById(R.id.gifFrameRight);
            holder.stickerFrameRight =(RelativeLayout)convertView.findViewById(R.id.stickerFrameRight);
            holder.stickerFrameLeft = (RelativeLayout)convertView.findViewById(R.id.stickerFrameLeft);
            holder.imgLeftMask = (ImageView) convertView.findViewById(R.id.imageLeftMask);
            holder.imgRightMask = (ImageView) convertView.findViewById(R.id.imageRightMask);

            holder.textDate = (TextView)convertView.findViewById(R.id.textDate);
            holder.leftMessage = (RelativeLayout)convertView.findViewById(R.id.leftMessage);
            holder.rightMessage = (RelativeLayout)convertView.findViewById(R.id.rightMessage);
            holder.centerMessage = (RelativeLayout) convertView.findViewById(R.id.centerMessage);
            holder.textUserName = (TextView)convertView.findViewById(R.id.textUserName);
            // Hidden at inflation only. Any later visibility change is left to the per-bind code.
            holder.textUserName.setVisibility(View.GONE);

            holder.textMessageFrameLeft = (LinearLayout)convertView.findViewById(R.id.textMessageFrameLeft);
            holder.frameQuoteLeft = (RelativeLayout)convertView.findViewById(R.id.frameQuoteLeft);
            // Tags this frame as a quote frame for code that reads tag_is_quote_msg_frame. The
            // same marker goes on the right and sticker quote frames.
            holder.frameQuoteLeft.setTag(R.id.tag_is_quote_msg_frame, 1);
            holder.textQuoteTitleLeft = (TextView)convertView.findViewById(R.id.textQuoteTitleLeft);
            holder.textQuoteContentLeft = (TextView)convertView.findViewById(R.id.textQuoteContentLeft);
            holder.textQuoteUnavailableLeft = (TextView)convertView.findViewById(R.id.textQuoteUnavailableLeft);
            holder.imageQuoteLeft = (ImageView)convertView.findViewById(R.id.imageQuoteLeft);
            holder.layoutQuoteLeft = (LinearLayout)convertView.findViewById(R.id.layoutQuoteLeft);
            holder.imageHighlightLeftMask = convertView.findViewById(R.id.imageHighlightLeftMask);
            holder.textMessageLeft = (TextView)convertView.findViewById(R.id.textMessageLeft);
            holder.textHtmlMessageLeft = (TextView)convertView.findViewById(R.id.textHtmlMessageLeft);
            holder.textDelMessageLeft = (TextView)convertView.findViewById(R.id.textDelMessageLeft);
            holder.textTimeLeft = (TextView)convertView.findViewById(R.id.textTimeLeft);

            holder.textMessageFrameRight = (LinearLayout)convertView.findViewById(R.id.textMessageFrameRight);
            holder.frameQuoteRight = (RelativeLayout) convertView.findViewById(R.id.frameQuoteRight);
            holder.frameQuoteRight.setTag(R.id.tag_is_quote_msg_frame, 1);
            holder.textQuoteTitleRight = (TextView) convertView.findViewById(R.id.textQuoteTitleRight);
            holder.textQuoteContentRight = (TextView) convertView.findViewById(R.id.textQuoteContentRight);
            holder.textQuoteUnavailableRight = (TextView) convertView.findViewById(R.id.textQuoteUnavailableRight);
            holder.imageQuoteRight = (ImageView) convertView.findViewById(R.id.imageQuoteRight);
            holder.layoutQuoteRight = (LinearLayout) convertView.findViewById(R.id.layoutQuoteRight);
            holder.imageHighlightRightMask = convertView.findViewById(R.id.imageHighlightRightMask);
            holder.textMessageRight = (TextView)convertView.findViewById(R.id.textMessageRight);
            holder.textHtmlMessageRight = (TextView)convertView.findViewById(R.id.textHtmlMessageRight);
            holder.textTimeRight = (TextView)convertView.findViewById(R.id.textTimeRight);
            holder.textRead = (TextView)convertView.findViewById(R.id.textReaded);

            holder.textCountDownTimeLeft = (TextView) convertView.findViewById(R.id.textCountDownTimeLeft);

            holder.audioMessageLeft = (LinearLayout)convertView.findViewById(R.id.audioMessageLeft);
            holder.textDurationLeft = (TextView)convertView.findViewById(R.id.textDurationLeft);
            holder.audioProgressLeft = (ProgressBar)convertView.findViewById(R.id.audioProgressLeft);
            holder.audioMessageRight = (LinearLayout)convertView.findViewById(R.id.audioMessageRight);
            holder.textDurationRight = (TextView)convertView.findViewById(R.id.textDurationRight);
            holder.audioProgressRight = (ProgressBar)convertView.findViewById(R.id.audioProgressRight);
            holder.imgLeftAudioStatus = (ImageView)convertView.findViewById(R.id.leftAudioStatus);
            holder.imgRightAudioStatus = (ImageView)convertView.findViewById(R.id.rightAudioStatus);
            holder.imgProgress = (ImageView)convertView.findViewById(R.id.imgProgress);
            holder.imgLeft = (ImageView)convertView.findViewById(R.id.imageLeft);
            holder.imgRight = (ImageView)convertView.findViewById(R.id.imageRight);
            holder.imageDetailFrameRightLayout = (RelativeLayout) convertView.findViewById(R.id.imageDetailFrameRightLayout);
            holder.imageDetailFrameLeftLayout = (RelativeLayout) convertView.findViewById(R.id.imageDetailFrameLeftLayout);
            holder.imageMsgLeft = (TextView)convertView.findViewById(R.id.imageMsgLeft);
            holder.imageMsgRight = (TextView)convertView.findViewById(R.id.imageMsgRight);

            holder.gifLeft = convertView.findViewById(R.id.gifLeft);
            holder.gifRight = convertView.findViewById(R.id.gifRight);
            holder.stickerRight = (LottieAnimationView) convertView.findViewById(R.id.stickerRight);
            holder.stickerLeft = (LottieAnimationView) convertView.findViewById(R.id.stickerLeft);

            holder.imgMemberThumb = (ImageView)convertView.findViewById(R.id.imgMemberThumb);
            holder.expiredLeftContainer = (LinearLayout) convertView.findViewById(R.id.expired_left_container);
            holder.imageExpiredLeft = (ImageView) convertView.findViewById(R.id.image_expired_left);
            holder.textExpiredLeft = (TextView) convertView.findViewById(R.id.text_expired_left);
            holder.expiredRightContainer = (LinearLayout) convertView.findViewById(R.id.expired_right_container);
            holder.imageExpiredRight = (ImageView) convertView.findViewById(R.id.image_expired_right);
            holder.textExpiredRight = (TextView) convertView.findViewById(R.id.text_expired_right);

            holder.unPlayedLeft = (ImageView)convertView.findViewById(R.id.unPlayedLeft);
            holder.videoFrameLeft = (LinearLayout)convertView.findViewById(R.id.videoFrameLeft);
            holder.videoFrameRight = (LinearLayout)convertView.findViewById(R.id.videoFrameRight);

            holder.videoExpiredLeft = (ImageView) convertView.findViewById(R.id.image_video_expired_left);
            holder.videoExpiredRight = (ImageView) convertView.findViewById(R.id.image_video_expired_right);
            holder.videoLeft = (ImageView)convertView.findViewById(R.id.videoLeft);
            holder.videoRight = (ImageView)convertView.findViewById(R.id.videoRight);
            holder.videoLeftMask = (ImageView)convertView.findViewById(R.id.videoLeftMask);
            holder.videoRightMask = (ImageView)convertView.findViewById(R.id.videoRightMask);
            holder.videoStatusLeft = (ImageView) convertView.findViewById(R.id.image_video_status_left);
            holder.videoStatusRight = (ImageView) convertView.findViewById(R.id.image_video_status_right);
            holder.textVideoDurationLeft = (TextView) convertView.findViewById(R.id.text_video_duration_left);
            holder.textVideoDurationRight = (TextView) convertView.findViewById(R.id.text_video_duration_right);
            holder.textVideoSizeLeft = (TextView) convertView.findViewById(R.id.text_video_size_left);
            holder.textVideoSizeRight = (TextView) convertView.findViewById(R.id.text_video_size_right);
            holder.expiredVideoLeftContainer = (LinearLayout) convertView.findViewById(R.id.video_expired_left_container);
            holder.expiredVideoRightContainer = (LinearLayout) convertView.findViewById(R.id.video_expired_right_container);
            holder.videoProgressLeft = (DonutProgress) convertView.findViewById(R.id.video_progress_left);
            holder.videoProgressRight = (DonutProgress) convertView.findViewById(R.id.video_progress_right);

            holder.fileFrameRight = (RelativeLayout)convertView.findViewById(R.id.fileFrameRight);
            holder.fileFrameLeft = (RelativeLayout)convertView.findViewById(R.id.fileFrameLeft);
            holder.fileDownloadingFrameRight = (RelativeLayout)convertView.findViewById(R.id.fileDownloadingFrameRight);
            holder.fileDownloadingFrameLeft = (RelativeLayout)convertView.findViewById(R.id.fileDownloadingFrameLeft);
            holder.fileMaskRight = (RelativeLayout)convertView.findViewById(R.id.fileMaskRight);
            holder.fileMaskLeft = (RelativeLayout)convertView.findViewById(R.id.fileMaskLeft);
            holder.textFileNameLeft = (TextView)convertView.findViewById(R.id.fileNameLeft);
            holder.textFileSizeLeft = (TextView)convertView.findViewById(R.id.fileSizeLeft);
            holder.textFileProgressLeft = (TextView)convertView.findViewById(R.id.textFileProgressLeft);
            holder.textFileNameRight = (TextView)convertView.findViewById(R.id.fileNameRight);
            holder.textFileSizeRight = (TextView)convertView.findViewById(R.id.fileSizeRight);
            holder.textFileProgressRight = (TextView)convertView.findViewById(R.id.textFileProgressRight);

            holder.fileProgressRight = (DonutProgress) convertView.findViewById(R.id.file_progress_right);
            holder.fileProgressLeft = (DonutProgress) convertView.findViewById(R.id.file_progress_left);

            holder.checkSelect = (CheckBox)convertView.findViewById(R.id.checkSelect);
            holder.checkFrame = (RelativeLayout)convertView.findViewById(R.id.checkboxFrame);

            holder.audioForwardFrameLeft = (LinearLayout)convertView.findViewById(R.id.audioForwardFrameLeft);
            holder.audioForwardLeft = (TextView)convertView.findViewById(R.id.audioForwardLeft);
            holder.audioForwardFromLeft = (TextView)convertView.findViewById(R.id.audioForwardFromLeft);
            holder.audioForwardFrameRight = (LinearLayout)convertView.findViewById(R.id.audioForwardFrameRight);
            holder.audioForwardRight = (TextView)convertView.findViewById(R.id.audioForwardRight);
            holder.audioForwardFromRight = (TextView)convertView.findViewById(R.id.audioForwardFromRight);
            holder.textForwardFrameLeft = (LinearLayout)convertView.findViewById(R.id.textForwardFrameLeft);
            holder.textForwardLeft = (TextView)convertView.findViewById(R.id.textForwardLeft);
            holder.textForwardFromLeft = (TextView)convertView.findViewById(R.id.textForwardFromLeft);
            holder.textForwardFrameRight = (LinearLayout)convertView.findViewById(R.id.textForwardFrameRight);
            holder.textForwardRight = (TextView)convertView.findViewById(R.id.textForwardRight);
            holder.textForwardFromRight = (TextView)convertView.findViewById(R.id.textForwardFromRight);
            holder.imageForwardFrameLeft = (LinearLayout)convertView.findViewById(R.id.imageForwardFrameLeft);
            holder.imageForwardLeft = (TextView)convertView.findViewById(R.id.imageForwardLeft);
            holder.imageForwardFromLeft = (TextView)convertView.findViewById(R.id.imageForwardFromLeft);
            holder.imageForwardFrameRight = (LinearLayout)convertView.findViewById(R.id.imageForwardFrameRight);
            holder.imageForwardRight = (TextView)convertView.findViewById(R.id.imageForwardRight);
            holder.imageForwardFromRight = (TextView)convertView.findViewById(R.id.imageForwardFromRight);
            holder.videoForwardFrameLeft = (LinearLayout)convertView.findViewById(R.id.videoForwardFrameLeft);
            holder.videoForwardLeft = (TextView)convertView.findViewById(R.id.videoForwardLeft);
            holder.videoForwardFromLeft = (TextView)convertView.findViewById(R.id.videoForwardFromLeft);
            holder.videoForwardFrameRight = (LinearLayout)convertView.findViewById(R.id.videoForwardFrameRight);
            holder.videoForwardRight = (TextView)convertView.findViewById(R.id.videoForwardRight);
            holder.videoForwardFromRight = (TextView)convertView.findViewById(R.id.videoForwardFromRight);
            holder.fileForwardFrameLeft = (LinearLayout)convertView.findViewById(R.id.fileForwardFrameLeft);
            holder.fileForwardLeft = (TextView)convertView.findViewById(R.id.fileForwardLeft);
            holder.fileForwardFromLeft = (TextView)convertView.findViewById(R.id.fileForwardFromLeft);
            holder.fileForwardFrameRight = (LinearLayout)convertView.findViewById(R.id.fileForwardFrameRight);
            holder.fileForwardRight = (TextView)convertView.findViewById(R.id.fileForwardRight);
            holder.fileForwardFromRight = (TextView)convertView.findViewById(R.id.fileForwardFromRight);

            holder.leftRecordFrame = (LinearLayout)convertView.findViewById(R.id.leftRecordFrame);
            holder.leftDisagreeCountText = (TextView)convertView.findViewById(R.id.leftDisagreeCountText);
            holder.leftAgreeCountText = (TextView)convertView.findViewById(R.id.leftAgreeCountText);
            holder.leftHeartCountText = (TextView)convertView.findViewById(R.id.leftHeartCountText);
            holder.leftAgreeImg = (ImageView)convertView.findViewById(R.id.leftAgreeImg);
            holder.leftDisagreeImg = (ImageView)convertView.findViewById(R.id.leftDisagreeImg);
            holder.leftHeartImg = (ImageView)convertView.findViewById(R.id.leftHeartImg);
            holder.rightRecordFrame = (LinearLayout)convertView.findViewById(R.id.rightRecordFrame);
            holder.rightAgreeCountText = (TextView)convertView.findViewById(R.id.rightAgreeCountText);
            holder.rightDisagreeCountText = (TextView)convertView.findViewById(R.id.rightDisagreeCountText);
            holder.rightHeartCountText = (TextView)convertView.findViewById(R.id.rightHeartCountText);
            holder.rightAgreeImg = (ImageView)convertView.findViewById(R.id.rightAgreeImg);
            holder.rightDisagreeImg = (ImageView)convertView.findViewById(R.id.rightDisagreeImg);
            holder.rightHeartImg = (ImageView)convertView.findViewById(R.id.rightHeartImg);

            holder.leftRemindImg = (ImageView)convertView.findViewById(R.id.leftRemindImg);
            holder.rightRemindImg = (ImageView)convertView.findViewById(R.id.rightRemindImg);

            holder.centerContent = (ViewGroup) convertView.findViewById(R.id.centerContent);
            holder.textNoteMessage = (TextView) convertView.findViewById(R.id.textNoteMessage);
            holder.imageNoteFileIcon = (ImageView) convertView.findViewById(R.id.imageNoteFileIcon);
            holder.textNoteFileName = (TextView) convertView.findViewById(R.id.textNoteFileName);
            holder.frameFileCount = (ViewGroup) convertView.findViewById(R.id.frameFileCount);
            holder.textNoteFileCount = (TextView) convertView.findViewById(R.id.textNoteFileCount);

            holder.imgPostMemberThumb = (ImageView) convertView.findViewById(R.id.imgPostMemberThumb);
            holder.textPostUserName = (TextView) convertView.findViewById(R.id.textPostUserName);
            holder.framePostCommentLeft = (ViewGroup) convertView.findViewById(R.id.framePostCommentLeft);
            holder.framePostCommentRight = (ViewGroup) convertView.findViewById(R.id.framePostCommentRight);
            holder.textPostCommentTitleLeft = (TextView) convertView.findViewById(R.id.textPostCommentTitleLeft);
            holder.textPostCommentLeft = (TextView) convertView.findViewById(R.id.textPostCommentLeft);
            holder.textPostCommentTitleRight = (TextView) convertView.findViewById(R.id.textPostCommentTitleRight);
            holder.textPostCommentRight = (TextView) convertView.findViewById(R.id.textPostCommentRight);

            holder.urlPreviewFrameLayoutRight = (FrameLayout) convertView.findViewById(R.id.urlPreviewFrameLayoutRight);
            // URL preview frames start hidden. This runs only when the row is first inflated.
            holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
            holder.urlPreviewFrameLayoutLeft = (FrameLayout) convertView.findViewById(R.id.urlPreviewFrameLayoutLeft);
            holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);

            holder.replyFrame = (LinearLayout) convertView.findViewById(R.id.botReplyFrame);

            holder.differentAccountInterval = (FrameLayout)convertView.findViewById(R.id.differentAccountInterval);

            holder.fileImageRight = (ImageView)convertView.findViewById(R.id.fileImageRight);
            holder.fileImageLeft = (ImageView)convertView.findViewById(R.id.fileImageLeft);
            holder.shareMediaImgRight = (ImageView)convertView.findViewById(R.id.shareMediaImgRight);
            holder.shareMediaImgLeft = (ImageView)convertView.findViewById(R.id.shareMediaImgLeft);

            holder.sharePostFrameRight = (LinearLayout)convertView.findViewById(R.id.sharePostFrameRight);
            holder.sharePostForwardFrameRight = (LinearLayout)convertView.findViewById(R.id.sharePostForwardFrameRight);
            holder.sharePostForwardFromRight = (TextView)convertView.findViewById(R.id.sharePostForwardFromRight);
            holder.sharePostDetailFrameRightLayout = (RelativeLayout) convertView.findViewById(R.id.sharePostDetailFrameRightLayout);
            holder.sharePostImgRight = (ImageView)convertView.findViewById(R.id.sharePostImgRight);
            holder.sharePostThumbImgRight = (ImageView)convertView.findViewById(R.id.sharePostThumbImgRight);
            holder.sharePostLikeFrameRight = (LinearLayout)convertView.findViewById(R.id.sharePostLikeFrameRight);
            holder.sharePostLikeImgRight = (ImageView)convertView.findViewById(R.id.sharePostLikeImgRight);
            holder.sharePostLikeCountTxtRight = (TextView)convertView.findViewById(R.id.sharePostLikeCountTxtRight);
            holder.sharePostContentTxtRight = (TextView)convertView.findViewById(R.id.sharePostContentTxtRight);
            holder.sharePostProgressBarRight = (ProgressBar)convertView.findViewById(R.id.sharePostProgressBarRight);
            holder.sharePostDocumentImgRight = (ImageView)convertView.findViewById(R.id.sharePostDocumentImgRight);
            holder.sharePostImgMaskRight = (ImageView)convertView.findViewById(R.id.sharePostImgMaskRight);

            holder.sharePostFrameLeft = (LinearLayout)convertView.findViewById(R.id.sharePostFrameLeft);
            holder.sharePostForwardFrameLeft = (LinearLayout)convertView.findViewById(R.id.sharePostForwardFrameLeft);
            holder.sharePostForwardFromLeft = (TextView)convertView.findViewById(R.id.sharePostForwardFromLeft);
            holder.sharePostDetailFrameLeftLayout = (RelativeLayout) convertView.findViewById(R.id.sharePostDetailFrameLeftLayout);
            holder.sharePostImgLeft = (ImageView)convertView.findViewById(R.id.sharePostImgLeft);
            holder.sharePostThumbImgLeft = (ImageView)convertView.findViewById(R.id.sharePostThumbImgLeft);
            holder.sharePostLikeFrameLeft = (LinearLayout)convertView.findViewById(R.id.sharePostLikeFrameLeft);
            holder.sharePostLikeImgLeft = (ImageView)convertView.findViewById(R.id.sharePostLikeImgLeft);
            holder.sharePostLikeCountTxtLeft = (TextView)convertView.findViewById(R.id.sharePostLikeCountTxtLeft);
            holder.sharePostContentTxtLeft = (TextView)convertView.findViewById(R.id.sharePostContentTxtLeft);
            holder.sharePostProgressBarLeft = (ProgressBar)convertView.findViewById(R.id.sharePostProgressBarLeft);
            holder.sharePostDocumentImgLeft = (ImageView)convertView.findViewById(R.id.sharePostDocumentImgLeft);
            holder.sharePostImgMaskLeft = (ImageView)convertView.findViewById(R.id.sharePostImgMaskLeft);

            holder.shareKanbanCardFrameRight = (ViewGroup)convertView.findViewById(R.id.shareKanbanCardFrameRight);
            holder.shareKanbanCardFrameLeft = (ViewGroup)convertView.findViewById(R.id.shareKanbanCardFrameLeft);
            holder.shareKanbanCardForwardFromRight = (TextView)convertView.findViewById(R.id.shareKanbanCardForwardFromRight);
            holder.shareKanbanCardForwardFromLeft = (TextView)convertView.findViewById(R.id.shareKanbanCardForwardFromLeft);
            holder.shareKanbanCardTitleTxtRight = (TextView)convertView.findViewById(R.id.shareKanbanCardTitleTxtRight);
            holder.shareKanbanCardTitleTxtLeft = (TextView)convertView.findViewById(R.id.shareKanbanCardTitleTxtLeft);
            holder.shareKanbanCardTimeTxtRight = (TextView)convertView.findViewById(R.id.shareKanbanCardTimeTxtRight);
            holder.shareKanbanCardTimeTxtLeft = (TextView)convertView.findViewById(R.id.shareKanbanCardTimeTxtLeft);
            holder.shareKanbanCardExecutorRight = (LinearLayout)convertView.findViewById(R.id.shareKanbanCardExecutorRight);
            holder.shareKanbanCardExecutorLeft = (LinearLayout)convertView.findViewById(R.id.shareKanbanCardExecutorLeft);

            holder.btnUnsend = (ImageView) convertView.findViewById(R.id.btnUnsend);
            holder.lastMessageSpace = convertView.findViewById(R.id.lastMessageSpace);

            holder.urlPreviewLayoutRight = (LinearLayout)convertView.findViewById(R.id.urlPreviewLayoutRight);
            holder.urlPreviewTitleTxtRight = (TextView)convertView.findViewById(R.id.urlPreviewTitleTxtRight);
            holder.urlPreviewDesTxtRight = (TextView)convertView.findViewById(R.id.urlPreviewDesTxtRight);
            holder.urlPreviewImageRight = (ImageView)convertView.findViewById(R.id.urlPreviewImageRight);
            holder.urlPreviewLayoutLeft = (LinearLayout)convertView.findViewById(R.id.urlPreviewLayoutLeft);
            holder.urlPreviewTitleTxtLeft = (TextView)convertView.findViewById(R.id.urlPreviewTitleTxtLeft);
            holder.urlPreviewDesTxtLeft = (TextView)convertView.findViewById(R.id.urlPreviewDesTxtLeft);
            holder.urlPreviewImageLeft = (ImageView)convertView.findViewById(R.id.urlPreviewImageLeft);

            holder.transferPointMsgRight = (FrameLayout)convertView.findViewById(R.id.transferPointMsgRight);
            holder.transferPointMsgLeft = (FrameLayout)convertView.findViewById(R.id.transferPointMsgLeft);
            holder.transferPointTxtRight = (TextView)convertView.findViewById(R.id.transferPointTxtRight);
            holder.transferPointTxtLeft= (TextView)convertView.findViewById(R.id.transferPointTxtLeft);
            holder.frameGoToCheckRight = (FrameLayout)convertView.findViewById(R.id.frameGoToCheckRight);
            holder.frameGoToCheckLeft = (FrameLayout)convertView.findViewById(R.id.frameGoToCheckLeft);

            holder.fullScreenImageMessage = (LinearLayout)convertView.findViewById(R.id.fullScreenImageMessage);
            holder.fullScreenImage = (ImageView)convertView.findViewById(R.id.fullScreenImage);
            holder.fullScreenReadTimeText = (TextView)convertView.findViewById(R.id.fullScreenReadTimeText);

            holder.mapViewRight = (MapView) convertView.findViewById(R.id.mapViewRight);
            holder.mapViewLeft = (MapView) convertView.findViewById(R.id.mapViewLeft);
            holder.mapImageViewRight = (ImageView) convertView.findViewById(R.id.mapImageViewRight);
            holder.mapImageViewLeft = (ImageView) convertView.findViewById(R.id.mapImageViewLeft);
            holder.mapViewLayoutRight = (ViewGroup) convertView.findViewById(R.id.mapViewLayoutRight);
            holder.mapViewLayoutLeft = (ViewGroup) convertView.findViewById(R.id.mapViewLayoutLeft);

            holder.frameStickerQuoteRight = (RelativeLayout)convertView.findViewById(R.id.frameStickerQuoteRight);
            holder.frameStickerQuoteRight.setTag(R.id.tag_is_quote_msg_frame,1);
            holder.textStickerQuoteTitleRight = (TextView)convertView.findViewById(R.id.textStickerQuoteTitleRight);
            holder.textStickerQuoteContentRight = (TextView)convertView.findViewById(R.id.textStickerQuoteContentRight);
            holder.textStickerQuoteUnavailableRight = (TextView)convertView.findViewById(R.id.textStickerQuoteUnavailableRight);
            holder.imageStickerQuoteRight = (ImageView)convertView.findViewById(R.id.imageStickerQuoteRight);
            holder.layoutStickerQuoteRight = (LinearLayout)convertView.findViewById(R.id.layoutStickerQuoteRight);
            holder.frameStickerQuoteLeft = (RelativeLayout)convertView.findViewById(R.id.frameStickerQuoteLeft);
            holder.frameStickerQuoteLeft.setTag(R.id.tag_is_quote_msg_frame,1);
            holder.textStickerQuoteTitleLeft = (TextView)convertView.findViewById(R.id.textStickerQuoteTitleLeft);
            holder.textStickerQuoteContentLeft = (TextView)convertView.findViewById(R.id.textStickerQuoteContentLeft);
            holder.textStickerQuoteUnavailableLeft = (TextView)convertView.findViewById(R.id.textStickerQuoteUnavailableLeft);
            holder.imageStickerQuoteLeft = (ImageView)convertView.findViewById(R.id.imageStickerQuoteLeft);
            holder.layoutStickerQuoteLeft = (LinearLayout)convertView.findViewById(R.id.layoutStickerQuoteLeft);

            holder.promptDescMsgTxt = (TextView)convertView.findViewById(R.id.promptDescMsgTxt);
            // Initial state for a new row. Lines after the type switch set these two again on
            // every bind, because type 999 flips both.
            holder.promptDescMsgTxt.setVisibility(View.GONE);
            holder.contentFrame = (RelativeLayout)convertView.findViewById(R.id.contentFrame);
            holder.contentFrame.setVisibility(View.VISIBLE);

            // Font size is applied only when the row is inflated. A recycled row keeps the size it
            // got when it was created.
            FontSizeUtil.setTextSize(context, convertView, PreferenceUtil.getInstance().getFontSize());
            // Read after setTextSize ran on this view, so it holds whatever size that call left on
            // textMessageLeft.
            if(defaultSize < 0) {
                defaultSize = holder.textMessageLeft.getTextSize();
            }
            // Click listeners that don't depend on the message are attached once per inflated row.
            setClickListner(holder);
        } else {
            // The cast relies on every binding path ending with convertView.setTag(holder). A new
            // early return must do the same.
            holder = (ChatMessageHolder) convertView.getTag();
        }
        // Keeps chatList.get and firstDay.get below from throwing IndexOutOfBoundsException. The
        // row is returned without binding and keeps whatever it showed before.
        if (position >= chatList.size()) {
            return convertView;
        }
        // A recycled row may still show this icon from its previous message, so it is hidden
        // before binding.
        holder.unPlayedLeft.setVisibility(View.GONE);

        final ChatMessage message = chatList.get(position);
        setMessageToTag(holder, message);
        setFeedbackRecord(holder, message);

        // put alone would replace the value. After both calls the map holds exactly this holder
        // under this id.
        holderMap.remove(message.getId());
        holderMap.put(message.getId(), holder);

        // True unless the holder already shows this same message with the same content.
        boolean isRebind = true;
        // holder.message is still the message this row showed last time. The check must run before
        // holder.message is reassigned below.
        if (holder.message == null || holder.message.toString().isEmpty()
                || holder.message.getId() != message.getId()
                || holder.message.getMsg() == null
                || !holder.message.getMsg().equals(message.getMsg()))
            isRebind = true;
        else
            isRebind = false;

        // Reassigned only after isRebind has been computed from the previous message.
        holder.message = message;
        holder.checkFrame.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
        // The CheckBox keeps its checked state across recycling, so it is restored from
        // selectMessage on every bind.
        boolean isChecked = selectMessage.contains(message);
        holder.checkSelect.setChecked(isChecked);
        // Rebound on every bind so the lambda captures this row's current message, not the one the
        // recycled row showed before.
        holder.shareMediaImgRight.setOnClickListener(view-> listener.onShowShareFunctionBottomSheet(message));
        holder.shareMediaImgLeft.setOnClickListener(view-> listener.onShowShareFunctionBottomSheet(message));
        // Hidden by default on every bind. A type handler has to show these buttons again if it
        // wants them.
        holder.shareMediaImgRight.setVisibility(View.GONE);
        holder.shareMediaImgLeft.setVisibility(View.GONE);

        adjustItemInterval(position, message, holder);
        setDialogType(position, message, holder);
        // The cutoff is 60*60*24*30 = 2,592,000 s, times 1000 = 2,592,000,000 ms. That exceeds
        // int's 2,147,483,647, so the 1000L operand makes the product long. The int part before it
        // still fits. The check is strict, so a message exactly at the cutoff is excluded. Type 0
        // (handled as plain text below) has no age limit. Types 2, 3, 6, 8 and 34 go to the image,
        // voice, video, file and contact-info handlers.
        if (selectType == SelectType.Forward) {
            // Only text messages, or the other forwardable types sent within the last 30 days, can be selected.
            long twoDay = SyncTimeUtil.getTime() - (60 * 60 * 24 * 30 * 1000L);
            boolean checkEnable = false;
            if (message.getMsgType() == 0 ||
                    (message.getMsgType() == 2 && message.getTrTime() > twoDay) ||
                    (message.getMsgType() == 3 && message.getTrTime() > twoDay) ||
                    (message.getMsgType() == 6 && message.getTrTime() > twoDay) ||
                    (message.getMsgType() == 8 && message.getTrTime() > twoDay) ||
                    (message.getMsgType() == 34 && message.getTrTime() > twoDay)) {
                checkEnable = true;
            }
            holder.checkSelect.setEnabled(checkEnable);
            // INVISIBLE, not GONE, so the checkbox keeps its space and disabled rows stay aligned
            // with selectable ones.
            holder.checkSelect.setVisibility(checkEnable ? View.VISIBLE : View.INVISIBLE);

        } else {
            // Re-enabled on every bind, because a row recycled from Forward mode may still be
            // disabled or invisible. Whether the frame shows at all is decided by showCheckBox
            // above.
            holder.checkSelect.setEnabled(true);
            holder.checkSelect.setVisibility(View.VISIBLE);
        }

        // In selection mode a tap on the bubble does the same as a tap on the checkbox. Disabled
        // rows ignore the tap. The checkbox state and selectMessage are toggled together so they
        // stay in step.
        if (showCheckBox) {
            unregisterContextMenu(holder);
            final ChatMessageHolder checkHolder = holder;
            convertView.findViewById(R.id.contentFrame).setOnClickListener(v -> {
                if (checkHolder.checkSelect.isEnabled()) {
                    checkHolder.checkSelect.toggle();
                    if (selectMessage.contains(message)) {
                        selectMessage.remove(message);
                    } else {
                        selectMessage.add(message);
                    }
                    mediaClickListener.onCheckChange(selectMessage.size());
                }
            });
            // The unsend button never shows while selecting.
            holder.btnUnsend.setVisibility(View.GONE);
        } else {
            registerContextMenu(holder);
            // Clears the selection click handler, so a row recycled from selection mode stops
            // toggling a checkbox.
            convertView.findViewById(R.id.contentFrame).setOnClickListener(null);
            // The button shows only while enableDeleteForEveryone accepts this message. Otherwise
            // it is hidden and setUnsendMsgId() runs during this bind.
            if (message.getId() == unsendMsgId) {
                if (enableDeleteForEveryone(message))
                    holder.btnUnsend.setVisibility(View.VISIBLE);
                else {
                    holder.btnUnsend.setVisibility(View.GONE);
                    setUnsendMsgId();
                }
            } else {
                holder.btnUnsend.setVisibility(View.GONE);
            }
        }

        // Set on every bind. The CheckBox has already flipped its own state by the time this runs,
        // so only selectMessage is updated here.
        holder.checkSelect.setOnClickListener(v -> {
            if (selectMessage.contains(message)) {
                selectMessage.remove(message);
            } else {
                selectMessage.add(message);
            }
            mediaClickListener.onCheckChange(selectMessage.size());
        });

        holder.btnUnsend.setOnClickListener(view -> {
            mediaClickListener.onUnsendClick(message);
        });

        // Server time feeds the time labels and the full-screen image below. The date header uses
        // the same server time.
        Date date = new Date(message.getServerTime());
        // Reset on every bind in case a recycled row was left hidden.
        convertView.setVisibility(View.VISIBLE);
        // The first message of a day gets a date header. If it is also the first unread message,
        // the unread label goes on a second line. Other rows show the header only when they carry
        // the unread label; otherwise it is hidden.
        if (firstDay.get(position)) {
            String dateStr = MessageDateTimeConverter.getChatRoomDateTimeString(message.getServerTime());
            if (this.firstUnreadChatMessage != null && this.firstUnreadChatMessage.getId() == message.getId()) {
                dateStr += "\n" + context.getString(R.string.msg_unread);
            }
            holder.dateFrame.setVisibility(View.VISIBLE);
            holder.textDate.setText(dateStr);
        } else {
            if (this.firstUnreadChatMessage != null && this.firstUnreadChatMessage.getId() == message.getId()) {
                String dateStr = context.getString(R.string.msg_unread);
                holder.dateFrame.setVisibility(View.VISIBLE);
                holder.textDate.setText(dateStr);
            } else {
                holder.dateFrame.setVisibility(View.GONE);
            }
        }

        handleLastMessageSpace(holder, message);
        // Types 900, 901, 903, 904, 999 and 700 return from inside this switch. Each sets the tag
        // itself and skips the side-specific binding below. Types 100 and 300 run their handler
        // and continue, and they skip the default reset.
        switch (message.getMsgType()) {
            case 100:
                handleMsgTypeIntroduce(holder, message);
                break;
            case 300:
                handleMsgTypeHello(holder);
                break;
            case 900:
                handleMsgTypeKanbanNewCard(holder, message);
                convertView.setTag(holder);
                return convertView;
            case 901:
                handleMsgTypeKanbanMoveBoard(holder, message);
                convertView.setTag(holder);
                return convertView;
            case 903:
                handleMsgTypeKanbanExpireSoon(holder, message);
                convertView.setTag(holder);
                return convertView;
            case 904:
                handleMsgTypeKanbanExpired(holder, message);
                convertView.setTag(holder);
                return convertView;
            // Shown as a prompt line only. The date header and checkbox set above are overridden,
            // so this row is never selectable and never shows a date, even in selection mode.
            case 999:
                String updateText = message.getMsg();
                holder.promptDescMsgTxt.setText(updateText);
                holder.promptDescMsgTxt.setVisibility(View.VISIBLE);
                holder.contentFrame.setVisibility(View.GONE);
                holder.checkSelect.setVisibility(View.GONE);
                holder.dateFrame.setVisibility(View.GONE);
                convertView.setTag(holder);
                return convertView;

            case 700:
                handleMsgTypeNewPost(holder, message);
                convertView.setTag(holder);
                return convertView;
            default:
                holder.textAnnounce.setVisibility(View.GONE);
                holder.fullScreenImageMessage.setVisibility(View.GONE);
                break;
        }

        // Undoes what type 999 sets, for rows recycled from such a message.
        holder.promptDescMsgTxt.setVisibility(View.GONE);
        holder.contentFrame.setVisibility(View.VISIBLE);

        // getOwner() must not be null here, because equals is called on it. For own messages, type
        // 100 and 300 rows also take this right-hand path.
        if (message.getOwner().equals(account)) {
            MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);

            holder.leftMessage.setVisibility(View.GONE);
            holder.rightMessage.setVisibility(View.VISIBLE);
            holder.centerMessage.setVisibility(View.GONE);

            holder.textTimeRight.setText(timeFormat.format(date));
            // Set on every bind, because a recycled row keeps the color of its previous message. A
            // read-to-delete message uses textEditColor only when its burn time is positive.
            if (message.isReadToDeleteMsg() && message.getBurn_time() > 0) {
                holder.textRead.setTextColor(textEditColor);
            } else
                holder.textRead.setTextColor(textReadColor);
            // No default branch: own messages of a type not listed here get no type handler.
            switch (message.getMsgType()) {
                case 1:
                    handleMsgTypeCallOwn(holder, message);
                    break;

                case 7:
                    handleMsgTypeGifOwn(holder, message);
                    break;

                case 33:
                    handleMsgTypeStickerOwn(holder, message, bean, isRebind);
                    break;

                case 3:
                    handleMsgTypeVoiceOwn(holder, message);
                    break;

                case 34:
                    handleMsgTypeContactInfoOwn(holder, message);
                    break;
                case 0:
                    handleMsgTypeMsgOwn(holder, message, bean);
                    break;
                case 2:
                    handleMsgTypeImageOwn(holder, message, bean, isRebind);
                    break;
                case 8:
                    handleMsgTypeFileOwn(holder, message, bean);
                    break;
                case 6:
                    handleMsgTypeVideoOwn(holder, message, isRebind);
                    break;
                case 702:
                    handleMsgTypeNewComment(holder, message, bean, true);
                    break;
                case 902:
                    handleMsgTypeKanbanNewComment(holder, message, bean, true);
                    break;
                case 701:
                    handleMsgTypeSharePostOwn(holder, message, bean);
                    break;
                case 906:
                    handleMsgTypeShareKanbanCard(holder, message, bean, true);
                    break;
                case 800:
                    handleMsgTypeTransferPoint(holder, message, bean, true);
                    break;
            }
            // Runs after the type handler, so it works on views that handler has already set.
            handleNoteTypeOwn(holder, message);
        } else if (message.getMsgType() != 300 && message.getMsgType() != 100) {
            MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);

            holder.leftMessage.setVisibility(View.VISIBLE);
            holder.rightMessage.setVisibility(View.GONE);
            holder.centerMessage.setVisibility(View.GONE);
            holder.fullScreenImageMessage.setVisibility(View.GONE);

            switch (message.getMsgType()) {
                case 1:
                    handleMsgTypeCall(holder, message);
                    break;

                case 7:
                    handleMsgTypeGif(holder, message);
                    break;

                case 33:
                    handleMsgTypeSticker(holder, bean, isRebind);
                    break;

                case 3:
                    handleMsgTypeVoice(holder, message);
                    break;
                case 34:
                    handleMsgTypeContactInfo(holder, message);
                    break;
                case 0:
                    handleMsgTypeMsg(holder, message, bean, convertView);
                    break;
                case 2:
                    // Whether an image is shown full screen depends on the message content. The
                    // full-screen path receives only the server date, not the message.
                    if (Tools.isFullScreenImg(message.getMsg(), message.getMsgType()))
                        handleMsgTypeFullScreenImage(holder, date);
                    else
                        handleMsgTypeImage(holder, message, isRebind);
                    break;
                case 8:
                    handleMsgTypeFile(holder, message, bean);
                    break;
                case 6:
                    handleMsgTypeVideo(holder, message, bean, isRebind);
                    break;
                case 400:
                    handleMsgTypeDeleteMsg(holder);
                    break;
                case 401:
                    handleMsgTypeExpiredMsg(holder);
                    break;
                case 402:
                    handleMsgTypeDecodeFail(holder);
                    break;
                case 702:
                    handleMsgTypeNewComment(holder, message, bean, false);
                    break;
                case 902:
                    handleMsgTypeKanbanNewComment(holder, message, bean, false);
                    break;
                case 701:
                    handleMsgTypeSharePost(holder, message, bean);
                    break;
                case 906:
                    handleMsgTypeShareKanbanCard(holder, message, bean, false);
                    break;
                case 800:
                    handleMsgTypeTransferPoint(holder, message, bean, false);
                    break;
            }
            // These run after the type handler, so they can override views it set. The left time
            // label is filled here rather than before the switch.
            handleNoteType(holder, message);
            handleMsgIsReadToDelete(holder, message);

            holder.textTimeLeft.setText(timeFormat.format(date));

            handleThumbView(holder, contact);
            // Receives the position as well as the message, so the result can differ for the same
            // message at another index.
            adjustThumbAndUserName(position, message, holder);
        }
        // Required for the recycling branch above, which reads the holder back from this tag.
        convertView.setTag(holder);
        return convertView;
    }
}
