package com.cymevia.securecomm.ui2.view.adapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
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
 * Builds each chat row from one shared item_message layout. Every bind hides or shows the left,
 * right, center and full-screen parts so a recycled row never mixes two messages.
 */
public class ShareOldMessageAdapter extends BaseMessageAdapter {
    /**
     * Static, so it is shared by every adapter instance and read only once, from the first
     * inflated row. A negative value means it is still unread. It is read after
     * FontSizeUtil.setTextSize has run on that row.
     */
    private static float defaultSize = -1.0F;
    private ChatMessage firstUnreadChatMessage;
    private EventListener listener;
    private OnMediaClickListener mediaClickListener;
    private int textEditColor;
    private int textReadColor;
    private long unsendMsgId;
    private boolean showCheckBox = false;
    private SelectType selectType = SelectType.None;
    private ArrayList<ChatMessage> selectMessage = new ArrayList<>();
    private HashMap<Long, ChatMessageHolder> holderMap = new HashMap<>();
    private String account;
    private LayoutInflater inflater;
    private Contact contact;
    private BaseActivity context;
    private List<Boolean> firstDay;
    private SimpleDateFormat timeFormat;
    private ArrayList<ChatMessage> chatList;

    /**
     * Forward limits which rows can be ticked. None and Delete leave all rows selectable.
     */
    public enum SelectType {
        None,
        Forward,
        Delete
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessageHolder holder;
        View view;
        if (convertView == null) {
			holder = new ChatMessageHolder();
            // attachToRoot is false because the list view adds the returned row itself.
            view = inflater.inflate(R.layout.item_message, parent, false);
            holder.textAnnounce = view.findViewById(R.id.textAnnounce);
            holder.dateFrame = view.findViewById(R.id.dateFrame);
            holder.imageFrameLeft = view.findViewById(R.id.imageFrameLeft);
            holder.imageFrameRight = view.findViewById(R.id.imageFrameRight);
            holder.gifFrameLeft = view.findViewById(R.id.gifFrameLeft);
            holder.gifFrameRight = view.findViewById(R.id.gifFrameRight);
            holder.stickerFrameRight = view.findViewById(R.id.stickerFrameRight);
            holder.stickerFrameLeft = view.findViewById(R.id.stickerFrameLeft);
            holder.imgLeftMask = (ImageView) view.findViewById(R.id.imageLeftMask);
            holder.imgRightMask = (ImageView) view.findViewById(R.id.imageRightMask);
            holder.textDate = view.findViewById(R.id.textDate);
            holder.leftMessage = view.findViewById(R.id.leftMessage);
            holder.rightMessage = view.findViewById(R.id.rightMessage);
            holder.centerMessage = view.findViewById(R.id.centerMessage);
            holder.textUserName = view.findViewById(R.id.textUserName);
            // Hidden at creation. adjustThumbAndUserName decides per bind for incoming rows.
            holder.textUserName.setVisibility(View.GONE);
            holder.textMessageFrameLeft = view.findViewById(R.id.textMessageFrameLeft);
            holder.frameQuoteLeft = view.findViewById(R.id.frameQuoteLeft);
            // Both quote frames carry this tag with value 1 so code reading tag_is_quote_msg_frame
            // can tell them from other views.
            holder.frameQuoteLeft.setTag(R.id.tag_is_quote_msg_frame, 1);
            holder.textQuoteTitleLeft = view.findViewById(R.id.textQuoteTitleLeft);
            holder.textQuoteContentLeft = view.findViewById(R.id.textQuoteContentLeft);
            holder.textQuoteUnavailableLeft = view.findViewById(R.id.textQuoteUnavailableLeft);
            holder.imageQuoteLeft = view.findViewById(R.id.imageQuoteLeft);
            holder.layoutQuoteLeft = view.findViewById(R.id.layoutQuoteLeft);
            holder.imageHighlightLeftMask = (ImageView) view.findViewById(R.id.imageHighlightLeftMask);
            holder.textMessageLeft = view.findViewById(R.id.textMessageLeft);
            holder.textDelMessageLeft = view.findViewById(R.id.textDelMessageLeft);
            holder.textTimeLeft = view.findViewById(R.id.textTimeLeft);
            holder.textMessageFrameRight = view.findViewById(R.id.textMessageFrameRight);
            holder.frameQuoteRight = view.findViewById(R.id.frameQuoteRight);
            holder.frameQuoteRight.setTag(R.id.tag_is_quote_msg_frame, 1);
            holder.textQuoteTitleRight = view.findViewById(R.id.textQuoteTitleRight);
            holder.textQuoteContentRight = view.findViewById(R.id.textQuoteContentRight);
            holder.textQuoteUnavailableRight = view.findViewById(R.id.textQuoteUnavailableRight);
            holder.imageQuoteRight = view.findViewById(R.id.imageQuoteRight);
            holder.layoutQuoteRight = view.findViewById(R.id.layoutQuoteRight);
            holder.imageHighlightRightMask = (ImageView) view.findViewById(R.id.imageHighlightRightMask);
            holder.textMessageRight = view.findViewById(R.id.textMessageRight);
            holder.textTimeRight = view.findViewById(R.id.textTimeRight);
            holder.textRead = view.findViewById(R.id.textReaded);
            holder.textCountDownTimeLeft = view.findViewById(R.id.textCountDownTimeLeft);
            holder.audioMessageLeft = view.findViewById(R.id.audioMessageLeft);
            holder.textDurationLeft = view.findViewById(R.id.textDurationLeft);
            holder.audioProgressLeft = view.findViewById(R.id.audioProgressLeft);
            holder.audioMessageRight = view.findViewById(R.id.audioMessageRight);
            holder.textDurationRight = view.findViewById(R.id.textDurationRight);
            holder.audioProgressRight = view.findViewById(R.id.audioProgressRight);
            holder.imgLeftAudioStatus = view.findViewById(R.id.leftAudioStatus);
            holder.imgRightAudioStatus = view.findViewById(R.id.rightAudioStatus);
            holder.imgProgress = view.findViewById(R.id.imgProgress);
            holder.imgLeft = (ImageView) view.findViewById(R.id.imageLeft);
            holder.imgRight = (ImageView) view.findViewById(R.id.imageRight);
            holder.imageDetailFrameRightLayout = view.findViewById(R.id.imageDetailFrameRightLayout);
            holder.imageDetailFrameLeftLayout = view.findViewById(R.id.imageDetailFrameLeftLayout);
            holder.imageMsgLeft = (TextView) view.findViewById(R.id.imageMsgLeft);
            holder.imageMsgRight = (TextView) view.findViewById(R.id.imageMsgRight);
            holder.gifLeft = (ImageView) view.findViewById(R.id.gifLeft);
            holder.gifRight = (ImageView) view.findViewById(R.id.gifRight);
            holder.stickerRight = (LottieAnimationView) view.findViewById(R.id.stickerRight);
            holder.stickerLeft = (LottieAnimationView) view.findViewById(R.id.stickerLeft);
            holder.imgMemberThumb = (ImageView) view.findViewById(R.id.imgMemberThumb);
            holder.expiredLeftContainer = view.findViewById(R.id.expired_left_container);
            holder.imageExpiredLeft = view.findViewById(R.id.image_expired_left);
            holder.textExpiredLeft = view.findViewById(R.id.text_expired_left);
            holder.expiredRightContainer = view.findViewById(R.id.expired_right_container);
            holder.imageExpiredRight = view.findViewById(R.id.image_expired_right);
            holder.textExpiredRight = view.findViewById(R.id.text_expired_right);
            holder.unPlayedLeft = (ImageView) view.findViewById(R.id.unPlayedLeft);
            holder.videoFrameLeft = view.findViewById(R.id.videoFrameLeft);
            holder.videoFrameRight = view.findViewById(R.id.videoFrameRight);
            holder.videoExpiredLeft = view.findViewById(R.id.image_video_expired_left);
            holder.videoExpiredRight = view.findViewById(R.id.image_video_expired_right);
            holder.videoLeft = (ImageView) view.findViewById(R.id.videoLeft);
            holder.videoRight = (ImageView) view.findViewById(R.id.videoRight);
            holder.videoLeftMask = (ImageView) view.findViewById(R.id.videoLeftMask);
            holder.videoRightMask = (ImageView) view.findViewById(R.id.videoRightMask);
            holder.videoStatusLeft = view.findViewById(R.id.image_video_status_left);
            holder.videoStatusRight = view.findViewById(R.id.image_video_status_right);
            holder.textVideoDurationLeft = view.findViewById(R.id.text_video_duration_left);
            holder.textVideoDurationRight = view.findViewById(R.id.text_video_duration_right);
            holder.textVideoSizeLeft = view.findViewById(R.id.text_video_size_left);
            holder.textVideoSizeRight = view.findViewById(R.id.text_video_size_right);
            holder.expiredVideoLeftContainer = view.findViewById(R.id.video_expired_left_container);
            holder.expiredVideoRightContainer = view.findViewById(R.id.video_expired_right_container);
            holder.videoProgressLeft = view.findViewById(R.id.video_progress_left);
            holder.videoProgressRight = view.findViewById(R.id.video_progress_right);
            holder.fileFrameRight = view.findViewById(R.id.fileFrameRight);
            holder.fileFrameLeft = view.findViewById(R.id.fileFrameLeft);
            holder.fileDownloadingFrameRight = view.findViewById(R.id.fileDownloadingFrameRight);
            holder.fileDownloadingFrameLeft = view.findViewById(R.id.fileDownloadingFrameLeft);
            holder.fileMaskRight =(RelativeLayout) view.findViewById(R.id.fileMaskRight);
            holder.fileMaskLeft = (RelativeLayout) view.findViewById(R.id.fileMaskLeft);
            holder.textFileNameLeft = view.findViewById(R.id.fileNameLeft);
            holder.textFileSizeLeft = view.findViewById(R.id.fileSizeLeft);
            holder.textFileProgressLeft = view.findViewById(R.id.textFileProgressLeft);
            holder.textFileNameRight = view.findViewById(R.id.fileNameRight);
            holder.textFileSizeRight = view.findViewById(R.id.fileSizeRight);
            holder.textFileProgressRight = view.findViewById(R.id.textFileProgressRight);
            holder.fileProgressRight = view.findViewById(R.id.file_progress_right);
            holder.fileProgressLeft = view.findViewById(R.id.file_progress_left);
            holder.checkSelect = view.findViewById(R.id.checkSelect);
            holder.checkFrame = view.findViewById(R.id.checkboxFrame);
            holder.audioForwardFrameLeft = view.findViewById(R.id.audioForwardFrameLeft);
            holder.audioForwardLeft = view.findViewById(R.id.audioForwardLeft);
            holder.audioForwardFromLeft = view.findViewById(R.id.audioForwardFromLeft);
            holder.audioForwardFrameRight = view.findViewById(R.id.audioForwardFrameRight);
            holder.audioForwardRight = view.findViewById(R.id.audioForwardRight);
            holder.audioForwardFromRight = view.findViewById(R.id.audioForwardFromRight);
            holder.textForwardFrameLeft = view.findViewById(R.id.textForwardFrameLeft);
            holder.textForwardLeft = view.findViewById(R.id.textForwardLeft);
            holder.textForwardFromLeft = view.findViewById(R.id.textForwardFromLeft);
            holder.textForwardFrameRight = view.findViewById(R.id.textForwardFrameRight);
            holder.textForwardRight = view.findViewById(R.id.textForwardRight);
            holder.textForwardFromRight = view.findViewById(R.id.textForwardFromRight);
            holder.imageForwardFrameLeft = view.findViewById(R.id.imageForwardFrameLeft);
            holder.imageForwardLeft = view.findViewById(R.id.imageForwardLeft);
            holder.imageForwardFromLeft = view.findViewById(R.id.imageForwardFromLeft);
            holder.imageForwardFrameRight = view.findViewById(R.id.imageForwardFrameRight);
            holder.imageForwardRight = view.findViewById(R.id.imageForwardRight);
            holder.imageForwardFromRight = view.findViewById(R.id.imageForwardFromRight);
            holder.videoForwardFrameLeft = view.findViewById(R.id.videoForwardFrameLeft);
            holder.videoForwardLeft = view.findViewById(R.id.videoForwardLeft);
            holder.videoForwardFromLeft = view.findViewById(R.id.videoForwardFromLeft);
            holder.videoForwardFrameRight = view.findViewById(R.id.videoForwardFrameRight);
            holder.videoForwardRight = view.findViewById(R.id.videoForwardRight);
            holder.videoForwardFromRight = view.findViewById(R.id.videoForwardFromRight);
            holder.fileForwardFrameLeft = view.findViewById(R.id.fileForwardFrameLeft);
            holder.fileForwardLeft = view.findViewById(R.id.fileForwardLeft);
            holder.fileForwardFromLeft = view.findViewById(R.id.fileForwardFromLeft);
            holder.fileForwardFrameRight = view.findViewById(R.id.fileForwardFrameRight);
            holder.fileForwardRight = view.findViewById(R.id.fileForwardRight);
            holder.fileForwardFromRight = view.findViewById(R.id.fileForwardFromRight);
            holder.leftRecordFrame = view.findViewById(R.id.leftRecordFrame);
            holder.leftDisagreeCountText = (TextView) view.findViewById(R.id.leftDisagreeCountText);
            holder.leftAgreeCountText = (TextView) view.findViewById(R.id.leftAgreeCountText);
            holder.leftHeartCountText = (TextView) view.findViewById(R.id.leftHeartCountText);
            holder.leftAgreeImg = view.findViewById(R.id.leftAgreeImg);
            holder.leftDisagreeImg = view.findViewById(R.id.leftDisagreeImg);
            holder.leftHeartImg = view.findViewById(R.id.leftHeartImg);
            holder.rightRecordFrame = view.findViewById(R.id.rightRecordFrame);
            holder.rightAgreeCountText = (TextView) view.findViewById(R.id.rightAgreeCountText);
            holder.rightDisagreeCountText = (TextView) view.findViewById(R.id.rightDisagreeCountText);
            holder.rightHeartCountText = (TextView) view.findViewById(R.id.rightHeartCountText);
            holder.rightAgreeImg = view.findViewById(R.id.rightAgreeImg);
            holder.rightDisagreeImg = view.findViewById(R.id.rightDisagreeImg);
            holder.rightHeartImg = view.findViewById(R.id.rightHeartImg);
            holder.leftRemindImg = view.findViewById(R.id.leftRemindImg);
            holder.rightRemindImg = view.findViewById(R.id.rightRemindImg);
            holder.centerContent = view.findViewById(R.id.centerContent);
            holder.textNoteMessage = view.findViewById(R.id.textNoteMessage);
            holder.imageNoteFileIcon = view.findViewById(R.id.imageNoteFileIcon);
            holder.textNoteFileName = view.findViewById(R.id.textNoteFileName);
            holder.frameFileCount = view.findViewById(R.id.frameFileCount);
            holder.textNoteFileCount = view.findViewById(R.id.textNoteFileCount);
            holder.imgPostMemberThumb = (ImageView) view.findViewById(R.id.imgPostMemberThumb);
            holder.textPostUserName = view.findViewById(R.id.textPostUserName);
            holder.framePostCommentLeft = view.findViewById(R.id.framePostCommentLeft);
            holder.framePostCommentRight = view.findViewById(R.id.framePostCommentRight);
            holder.textPostCommentTitleLeft = view.findViewById(R.id.textPostCommentTitleLeft);
            holder.textPostCommentLeft = view.findViewById(R.id.textPostCommentLeft);
            holder.textPostCommentTitleRight = view.findViewById(R.id.textPostCommentTitleRight);
            holder.textPostCommentRight = view.findViewById(R.id.textPostCommentRight);
            holder.urlPreviewFrameLayoutRight = view.findViewById(R.id.urlPreviewFrameLayoutRight);
            holder.urlPreviewFrameLayoutLeft = view.findViewById(R.id.urlPreviewFrameLayoutLeft);
            holder.replyFrame = view.findViewById(R.id.botReplyFrame);
            holder.differentAccountInterval = view.findViewById(R.id.differentAccountInterval);
            holder.fileImageRight = view.findViewById(R.id.fileImageRight);
            holder.fileImageLeft = view.findViewById(R.id.fileImageLeft);
            holder.shareMediaImgRight = (ImageView) view.findViewById(R.id.shareMediaImgRight);
            holder.shareMediaImgLeft = (ImageView) view.findViewById(R.id.shareMediaImgLeft);
            holder.sharePostFrameRight = (LinearLayout) view.findViewById(R.id.sharePostFrameRight);
            holder.sharePostForwardFrameRight = (LinearLayout) view.findViewById(R.id.sharePostForwardFrameRight);
            holder.sharePostForwardFromRight = (TextView) view.findViewById(R.id.sharePostForwardFromRight);
            holder.sharePostDetailFrameRightLayout = (RelativeLayout) view.findViewById(R.id.sharePostDetailFrameRightLayout);
            holder.sharePostImgRight = (ImageView) view.findViewById(R.id.sharePostImgRight);
            holder.sharePostThumbImgRight = (ImageView) view.findViewById(R.id.sharePostThumbImgRight);
            holder.sharePostLikeFrameRight = (LinearLayout) view.findViewById(R.id.sharePostLikeFrameRight);
            holder.sharePostLikeImgRight = (ImageView) view.findViewById(R.id.sharePostLikeImgRight);
            holder.sharePostLikeCountTxtRight = (TextView) view.findViewById(R.id.sharePostLikeCountTxtRight);
            holder.sharePostContentTxtRight = (TextView) view.findViewById(R.id.sharePostContentTxtRight);
            holder.sharePostProgressBarRight = (ProgressBar) view.findViewById(R.id.sharePostProgressBarRight);
            holder.sharePostDocumentImgRight = (ImageView) view.findViewById(R.id.sharePostDocumentImgRight);
            holder.sharePostImgMaskRight = (ImageView) view.findViewById(R.id.sharePostImgMaskRight);
            holder.sharePostFrameLeft = (LinearLayout) view.findViewById(R.id.sharePostFrameLeft);
            holder.sharePostForwardFrameLeft = (LinearLayout) view.findViewById(R.id.sharePostForwardFrameLeft);
            holder.sharePostForwardFromLeft = (TextView) view.findViewById(R.id.sharePostForwardFromLeft);
            holder.sharePostDetailFrameLeftLayout = (RelativeLayout) view.findViewById(R.id.sharePostDetailFrameLeftLayout);
            holder.sharePostImgLeft = (ImageView) view.findViewById(R.id.sharePostImgLeft);
            holder.sharePostThumbImgLeft = (ImageView) view.findViewById(R.id.sharePostThumbImgLeft);
            holder.sharePostLikeFrameLeft = (LinearLayout) view.findViewById(R.id.sharePostLikeFrameLeft);
            holder.sharePostLikeImgLeft = (ImageView) view.findViewById(R.id.sharePostLikeImgLeft);
            holder.sharePostLikeCountTxtLeft = (TextView) view.findViewById(R.id.sharePostLikeCountTxtLeft);
            holder.sharePostContentTxtLeft = (TextView) view.findViewById(R.id.sharePostContentTxtLeft);
            holder.sharePostProgressBarLeft = (ProgressBar) view.findViewById(R.id.sharePostProgressBarLeft);
            holder.sharePostDocumentImgLeft = (ImageView) view.findViewById(R.id.sharePostDocumentImgLeft);
            holder.sharePostImgMaskLeft = (ImageView) view.findViewById(R.id.sharePostImgMaskLeft);
            holder.btnUnsend = (ImageView) view.findViewById(R.id.btnUnsend);
            holder.lastMessageSpace = view.findViewById(R.id.lastMessageSpace);
            holder.urlPreviewLayoutRight = (LinearLayout) view.findViewById(R.id.urlPreviewLayoutRight);
            holder.urlPreviewTitleTxtRight = (TextView) view.findViewById(R.id.urlPreviewTitleTxtRight);
            holder.urlPreviewDesTxtRight = (TextView) view.findViewById(R.id.urlPreviewDesTxtRight);
            holder.urlPreviewImageRight = (ImageView) view.findViewById(R.id.urlPreviewImageRight);
            holder.urlPreviewLayoutLeft = (LinearLayout) view.findViewById(R.id.urlPreviewLayoutLeft);
            holder.urlPreviewTitleTxtLeft = (TextView) view.findViewById(R.id.urlPreviewTitleTxtLeft);
            holder.urlPreviewDesTxtLeft = (TextView) view.findViewById(R.id.urlPreviewDesTxtLeft);
            holder.urlPreviewImageLeft = (ImageView) view.findViewById(R.id.urlPreviewImageLeft);
            holder.transferPointMsgRight = view.findViewById(R.id.transferPointMsgRight);
            holder.transferPointMsgLeft =  view.findViewById(R.id.transferPointMsgLeft);
            holder.transferPointTxtRight = (TextView) view.findViewById(R.id.transferPointTxtRight);
            holder.transferPointTxtLeft = (TextView) view.findViewById(R.id.transferPointTxtLeft);
            holder.frameGoToCheckRight = view.findViewById(R.id.frameGoToCheckRight);
            holder.frameGoToCheckLeft = view.findViewById(R.id.frameGoToCheckLeft);
            holder.fullScreenImageMessage = view.findViewById(R.id.fullScreenImageMessage);
            holder.fullScreenImage = view.findViewById(R.id.fullScreenImage);
            holder.fullScreenReadTimeText = view.findViewById(R.id.fullScreenReadTimeText);
            holder.mapViewLayoutRight = view.findViewById(R.id.mapViewLayoutRight);
            holder.mapViewLayoutLeft = view.findViewById(R.id.mapViewLayoutLeft);
            // The font size is applied only when a row is inflated. Recycled rows keep the size
            // they were created with, so a changed preference shows only on newly inflated rows.
            FontSizeUtil.setTextSize(context, view, PreferenceUtil.getInstance().getFontSize());
            if (defaultSize < 0){
                defaultSize = holder.textMessageLeft.getTextSize();
            }
            // Listeners set here are attached once per inflated row, not on every bind.
            setClickListner(holder);
        } else {
			// Relies on every binding path ending with view.setTag(holder). The early-return
			// message types set it before returning for the same reason.
			holder = (ChatMessageHolder) convertView.getTag();
            view = convertView;
        }
        // Positions past the end of chatList return the view unbound.
        if (position >= chatList.size()) {
            return view;
        }
        // Reset on every bind because a recycled row may still show the unplayed marker from its
        // previous message.
        holder.unPlayedLeft.setVisibility(View.GONE);
        ChatMessage message = chatList.get(position);
        setMessageToTag(holder, message);
        setFeedbackRecord(holder, message);
        // Keyed by message id. Entries for messages this holder showed on earlier binds are not
        // removed here, so one holder can be reachable under several ids and an older id can
        // return a holder now showing another message.
        holderMap.remove(message.getId());
        holderMap.put(message.getId(), holder);
        // isNewUIData is false only when this same holder was last bound to the same message id
        // with an identical getMsg() text. The image, video and sticker handlers receive it, so a
        // rebind of an unchanged row can be told apart from a new one.
        boolean isNewUIData = true;
        if (holder.message != null && !holder.message.toString().isEmpty()) {
            if (holder.message.getId() == message.getId() && holder.message.getMsg().equals(message.getMsg())) {
                isNewUIData = false;
            }
        }
        // Must stay after the isNewUIData comparison, which reads the message this holder showed
        // before.
        holder.message = message;
        holder.checkFrame.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
        // Selection state comes from selectMessage, not from the recycled view, so a reused row
        // never carries another message's tick. contains() goes through ChatMessage.equals.
        holder.checkSelect.setChecked(selectMessage.contains(message));
        // Listeners are bound here, but both share buttons start hidden on every bind. Only a type
        // handler below can show them.
        holder.shareMediaImgRight.setOnClickListener((View.OnClickListener) v -> listener.onShowShareFunctionBottomSheet(message));
        holder.shareMediaImgLeft.setOnClickListener((View.OnClickListener) v -> listener.onShowShareFunctionBottomSheet(message));
        holder.shareMediaImgRight.setVisibility(View.GONE);
        holder.shareMediaImgLeft.setVisibility(View.GONE);
        // Runs before the type handlers, so they can override the spacing it sets.
        adjustItemInterval(position, message, holder);
        setDialogType(position, message, holder);
        if (selectType == SelectType.Forward) {
            // apart from type 0, only messages from the last 30 days can be forwarded
            long forwardLimit = SyncTimeUtil.getTime() - (30 * 24 * 3600 * 1000L);
            // Only type 0 is always forwardable. Types 2, 3, 6, 8 and 34 qualify only while
            // getTrTime() is newer than the limit, and every other type is never selectable in
            // Forward mode. The check uses getTrTime(), not the server time used for the date
            // header.
            boolean enable = message.getMsgType() == 0
                    || ((message.getMsgType() == 2
                    || message.getMsgType() == 3
                    || message.getMsgType() == 6
                    || message.getMsgType() == 8
                    || message.getMsgType() == 34) && message.getTrTime() > forwardLimit);
            holder.checkSelect.setEnabled(enable);
            // INVISIBLE rather than GONE keeps the checkbox column width, so rows stay aligned
            // whether or not they can be selected.
            holder.checkSelect.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        } else {
            // None and Delete modes leave every row selectable, undoing the Forward-mode state a
            // recycled row may carry.
            holder.checkSelect.setEnabled(true);
            holder.checkSelect.setVisibility(View.VISIBLE);
        }
        // In selection mode, a tap on the content frame toggles the checkbox itself and then
        // updates selectMessage. The context menu is unregistered so a long press does not compete
        // with selection.
        if (showCheckBox) {
            unregisterContextMenu(holder);
            // The lambda needs an effectively final variable, and holder is assigned in both
            // branches above.
            ChatMessageHolder finalHolder = holder;
            view.findViewById(R.id.contentFrame).setOnClickListener((View.OnClickListener) v -> {
                // Disabled rows, such as messages too old to forward, ignore the row tap. The
                // checkbox's own listener needs no such check, because a disabled view does not
                // deliver clicks.
                if(!finalHolder.checkSelect .isEnabled()) {
                    return;
                }
                finalHolder.checkSelect.toggle();
                if (selectMessage.contains(message)) {
                    selectMessage.remove(message);
                } else {
                    // Adding a message is delegated to handleUnselectedMsg, and only removal is
                    // done inline.
                    handleUnselectedMsg(message, position);
                }
                mediaClickListener.onCheckChange(selectMessage.size());
            });
            holder.btnUnsend.setVisibility(View.GONE);
        } else {
            registerContextMenu(holder);
            // Clears any selection-mode listener left on a recycled row.
            view.findViewById(R.id.contentFrame).setOnClickListener(null);
            // The unsend button appears only on the row whose id equals unsendMsgId, and only
            // while enableDeleteForEveryone allows it. Otherwise the button is hidden and
            // setUnsendMsgId() is called.
            if (message.getId() == unsendMsgId) {
                if (enableDeleteForEveryone(message)) {
                    holder.btnUnsend.setVisibility(View.VISIBLE);
                } else {
                    holder.btnUnsend.setVisibility(View.GONE);
                    setUnsendMsgId();
                }
            } else {
                holder.btnUnsend.setVisibility(View.GONE);
            }
        }
        // Re-set on every bind because the lambda captures this row's message and position. Unlike
        // the row tap, nothing here toggles the checkbox, since the CheckBox toggles itself before
        // the listener runs.
        holder.checkSelect.setOnClickListener((View.OnClickListener) v -> {
            if (selectMessage.contains(message)) {
                selectMessage.remove(message);
            } else {
                handleUnselectedMsg(message, position);
            }
            mediaClickListener.onCheckChange(selectMessage.size());
        });
        holder.btnUnsend.setOnClickListener((View.OnClickListener) v -> {
            mediaClickListener.onUnsendClick(message);
        });

        // Built from getServerTime(), the same value the date header uses. Both sides' time labels
        // use timeFormat on it.
        Date date = new Date(message.getServerTime());
        view.setVisibility(View.VISIBLE);
        // firstDay is indexed by the same position as chatList and must be at least as long, or
        // get() throws.
        if (firstDay.get(position)) {
            String strDate = MessageDateTimeConverter.getChatRoomDateTimeString(message.getServerTime());
            // When the first unread message also starts a day, the unread label goes on a second
            // line under the date, in the same dateFrame. Matching is by id, not by object
            // identity.
            if (firstUnreadChatMessage != null && firstUnreadChatMessage.getId() == message.getId()) {
                strDate = strDate + "\n" + context.getString(R.string.msg_unread);
            }
            holder.dateFrame.setVisibility(View.VISIBLE);
            holder.textDate.setText(strDate);
        } else if (firstUnreadChatMessage != null && firstUnreadChatMessage.getId() == message.getId()) {
            String strDate = context.getString(R.string.msg_unread);
            holder.dateFrame.setVisibility(View.VISIBLE);
            holder.textDate.setText(strDate);
        } else {
            holder.dateFrame.setVisibility(View.GONE);
        }

        handleLastMessageSpace(holder, message);
        // Kanban types 900, 901, 903, 904 and post type 700 are fully rendered by their handlers
        // and return early. They skip the own and incoming bubble code and the note handlers
        // below. Types 100 and 300 fall through.
        switch (message.getMsgType()) {
            case 100:
                handleMsgTypeIntroduce(holder, message);
                break;
            case 300:
                handleMsgTypeHello(holder);
                break;
            case 900:
                handleMsgTypeKanbanNewCard(holder, message);
                view.setTag(holder);
                return view;
            case 901:
                handleMsgTypeKanbanMoveBoard(holder, message);
                view.setTag(holder);
                return view;
            case 903:
                handleMsgTypeKanbanExpireSoon(holder, message);
                view.setTag(holder);
                return view;
            case 904:
                handleMsgTypeKanbanExpired(holder, message);
                view.setTag(holder);
                return view;
            case 700:
                handleMsgTypeNewPost(holder, message);
                view.setTag(holder);
                return view;
            // Hides the announcement text left from a recycled 100 or 300 row.
            default:
                holder.textAnnounce.setVisibility(View.GONE);
                break;
        }
        // Own messages are recognised only by getOwner() equal to the account and are drawn on the
        // right. Everything else goes to the left branch.
        if (message.getOwner().equals(account)) {
            MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
            holder.leftMessage.setVisibility(View.GONE);
            holder.rightMessage.setVisibility(View.VISIBLE);
            holder.centerMessage.setVisibility(View.GONE);
            holder.fullScreenImageMessage.setVisibility(View.GONE);
            holder.textTimeRight.setText(timeFormat.format(date));

            // The read label switches to textEditColor only for read-to-delete messages with a
            // positive burn time. All other own messages use textReadColor.
            if (message.isReadToDeleteMsg() && message.getBurn_time() > 0) {
                holder.textRead.setTextColor(textEditColor);
            } else {
                holder.textRead.setTextColor(textReadColor);
            }

            switch (message.getMsgType()) {
                case 0:
                    handleMsgTypeMsgOwn(holder, message, bean);
                    break;
                case 2:
                    handleMsgTypeImageOwn(holder, message, bean, isNewUIData);
                    break;
                case 6:
                    handleMsgTypeVideoOwn(holder, message, isNewUIData);
                    break;
                case 8:
                    handleMsgTypeFileOwn(holder, message, bean);
                    break;
                case 3:
                    handleMsgTypeVoiceOwn(holder, message);
                    break;
                case 33:
                    handleMsgTypeStickerOwn(holder, message, bean, isNewUIData);
                    break;
                case 34:
                    handleMsgTypeContactInfoOwn(holder, message);
                    break;
                case 7:
                    handleMsgTypeGifOwn(holder, message);
                    break;
                case 702:
                    handleMsgTypeNewComment(holder, message, bean, true);
                    break;
                case 701:
                    handleMsgTypeSharePostOwn(holder, message, bean);
                    break;
                case 800:
                    handleMsgTypeTransferPoint(holder, message, bean,true);
                    break;
                case 1:
                    handleMsgTypeCallOwn(holder, message);
                    break;
                default:
                    break;
            }
            // Runs for every own message type after the type switch, including types with no case.
            handleNoteTypeOwn(holder, message);
        } else if (message.getMsgType() != 300 && message.getMsgType() != 100) {
			MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
            holder.leftMessage.setVisibility(View.VISIBLE);
            holder.rightMessage.setVisibility(View.GONE);
            holder.centerMessage.setVisibility(View.GONE);
            holder.fullScreenImageMessage.setVisibility(View.GONE);
            switch (message.getMsgType()) {
                case 0:
                    handleMsgTypeMsg(holder, message, bean, view);
                    break;
                case 2:
                    // Incoming images either take the full-screen layout or the normal left
                    // bubble, depending on Tools.isFullScreenImg.
                    if (Tools.isFullScreenImg(message.getMsg(), message.getMsgType())) {
                        handleMsgTypeFullScreenImage(holder, date);
                    } else {
                        handleMsgTypeImage(holder, message, isNewUIData);
                    }
                    break;
                case 6:
                    handleMsgTypeVideo(holder, message, bean, isNewUIData);
                    break;
                case 8:
                    handleMsgTypeFile(holder, message, bean);
                    break;
                case 3:
                    handleMsgTypeVoice(holder, message);
                    break;
                case 34:
                    handleMsgTypeContactInfo(holder, message);
                    break;
                case 7:
                    handleMsgTypeGif(holder, message);
                    break;
                case 33:
                    handleMsgTypeSticker(holder, bean, isNewUIData);
                    break;
                case 702:
                    handleMsgTypeNewComment(holder, message, bean, false);
                    break;
                case 701:
                    handleMsgTypeSharePost(holder, message, bean);
                    break;
                case 800:
                    handleMsgTypeTransferPoint(holder, message, bean, false);
                    break;
                case 1:
                    handleMsgTypeCall(holder, message);
                    break;
                // Types 400, 401 and 402 are handled only for incoming messages. Own messages of
                // these types match no case.
                case 400:
                    handleMsgTypeDeleteMsg(holder);
                    break;
                case 401:
                    handleMsgTypeExpiredMsg(holder);
                    break;
                case 402:
                    handleMsgTypeDecodeFail(holder);
                    break;
                default:
                    break;
            }
            handleNoteType(holder, message);
            // These run after the type switch for every incoming type that reaches here.
            handleMsgIsReadToDelete(holder, message);
            holder.textTimeLeft.setText(timeFormat.format(date));
            handleThumbView(holder, contact);
            adjustThumbAndUserName(position, message, holder);

        }
        // Every path that binds a message must end here or at one of the early returns with the
        // tag set, since reuse reads the holder from it.
        view.setTag(holder);
        return view;
    }

}
