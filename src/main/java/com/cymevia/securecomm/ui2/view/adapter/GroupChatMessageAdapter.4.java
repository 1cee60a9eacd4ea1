package com.cymevia.securecomm.ui2.view.adapter;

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
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;

/**
 * Adapter for group chat message rows. Each row layout holds left, right and center variants of
 * every message kind, and the holder keeps a reference to each of them.
 */
public class GroupChatMessageAdapter extends BaseMessageAdapter {
    /**
     * A value of -1 means no size has been captured yet; initHolder replaces it with the first
     * real text size it sees and never changes it after. Being static, it is shared by every
     * adapter instance and outlives any single one.
     */
    private static float defaultSize = -1.0F;
    /**
     * Passed to FontSizeUtil when a holder is built.
     */
    private BaseActivity context;
    /**
     * Receives contact name clicks from the user name view. It is dereferenced without a null
     * check when a name is clicked.
     */
    private OnMediaClickListener mediaClickListener;

    /**
     * Looks up the views of a group chat message row into a new holder, applies the
     * preferred font size and wires up the click handling.
     */
    private GroupChatMessageHolder initHolder(View view, ViewGroup parent) {
        GroupChatMessageHolder holder = new GroupChatMessageHolder();
        holder.rightContent = (RelativeLayout) view.findViewById(R.id.rightContent);
        holder.leftContent = (RelativeLayout) view.findViewById(R.id.leftContent);
        holder.textAnnounce = (TextView) view.findViewById(R.id.textAnnounce);
        holder.groupCallMsgFrame = (FrameLayout) view.findViewById(R.id.groupCallMsgFrame);
        holder.groupCallStartLeft = (FrameLayout) view.findViewById(R.id.groupCallStartLeft);
        holder.groupCallStartRight = (FrameLayout) view.findViewById(R.id.groupCallStartRight);
        holder.joinConferenceTxtLeft = (TextView) view.findViewById(R.id.joinConfereceTxtLeft);
        holder.joinConferenceTxtRight = (TextView) view.findViewById(R.id.joinConfereceTxtRight);
        holder.textGroupCallMsg = (TextView) view.findViewById(R.id.textGroupCallMsg);
        holder.imageFrameLeft = (LinearLayout) view.findViewById(R.id.imageFrameLeft);
        holder.imageFrameRight = (LinearLayout) view.findViewById(R.id.imageFrameRight);
        holder.gifFrameLeft = (RelativeLayout) view.findViewById(R.id.gifFrameLeft);
        holder.gifFrameRight = (RelativeLayout) view.findViewById(R.id.gifFrameRight);
        holder.stickerFrameRight = (RelativeLayout) view.findViewById(R.id.stickerFrameRight);
        holder.stickerFrameLeft = (RelativeLayout) view.findViewById(R.id.stickerFrameLeft);
        holder.dateFrame = (RelativeLayout) view.findViewById(R.id.dateFrame);
        holder.textDate = (TextView) view.findViewById(R.id.textDate);
        holder.leftMessage = (RelativeLayout) view.findViewById(R.id.leftMessage);
        holder.rightMessage = (RelativeLayout) view.findViewById(R.id.rightMessage);
        holder.centerMessage = (RelativeLayout) view.findViewById(R.id.centerMessage);
        holder.textUserName = (TextView) view.findViewById(R.id.textUserName);
        // This is the only lookup here that is guarded, so the row may lack textUserName.
        // findViewById returns null for an id that is not in the inflated layout.
        if(holder.textUserName != null) {
            // The name is read when the user clicks, not when the holder is built, so a rebound
            // row reports its current name. mediaClickListener is also read from the field at
            // click time. It must be set by then, or the click throws a NullPointerException.
            holder.textUserName.setOnClickListener(v -> mediaClickListener.onContactNameClick(holder.textUserName.getText().toString()));
        }
        holder.speakerAnimation = (LottieAnimationView) view.findViewById(R.id.speakerAnimation);



        holder.textMessageFrameLeft = (LinearLayout) view.findViewById(R.id.textMessageFrameLeft);
        holder.frameQuoteLeft = (RelativeLayout) view.findViewById(R.id.frameQuoteLeft);
        // Marks this frame with the tag R.id.tag_is_quote_msg_frame, holding an autoboxed Integer
        // 1. The same tag is set on the right quote frame and both sticker quote frames. Unlike
        // textUserName, the frame is dereferenced without a null check, so the row layout must
        // include frameQuoteLeft.
        holder.frameQuoteLeft.setTag(R.id.tag_is_quote_msg_frame, 1);

        holder.textQuoteTitleLeft = (TextView) view.findViewById(R.id.textQuoteTitleLeft);
        holder.textQuoteContentLeft = (TextView) view.findViewById(R.id.textQuoteContentLeft);
        holder.textQuoteUnavailableLeft = (TextView) view.findViewById(R.id.textQuoteUnavailableLeft);
        holder.imageQuoteLeft = (ImageView) view.findViewById(R.id.imageQuoteLeft);
        holder.layoutQuoteLeft = (LinearLayout) view.findViewById(R.id.layoutQuoteLeft);
        holder.imageHighlightLeftMask = (ImageView) view.findViewById(R.id.imageHighlightLeftMask);

        holder.textMessageLeft = (TextView) view.findViewById(R.id.textMessageLeft);
        holder.textHtmlMessageLeft = (TextView) view.findViewById(R.id.textHtmlMessageLeft);
        holder.textDelMessageLeft = (TextView) view.findViewById(R.id.textDelMessageLeft);
        holder.textTimeLeft = (TextView) view.findViewById(R.id.textTimeLeft);

        holder.textMessageFrameRight = (LinearLayout) view.findViewById(R.id.textMessageFrameRight);
        holder.frameQuoteRight = (RelativeLayout) view.findViewById(R.id.frameQuoteRight);
        // Same quote-frame tag as the left side; the layout must include frameQuoteRight.
        holder.frameQuoteRight.setTag(R.id.tag_is_quote_msg_frame, 1);
        holder.textQuoteTitleRight = (TextView) view.findViewById(R.id.textQuoteTitleRight);
        holder.textQuoteContentRight = (TextView) view.findViewById(R.id.textQuoteContentRight);
        holder.textQuoteUnavailableRight = (TextView) view.findViewById(R.id.textQuoteUnavailableRight);
        holder.imageQuoteRight = (ImageView) view.findViewById(R.id.imageQuoteRight);
        holder.layoutQuoteRight = (LinearLayout) view.findViewById(R.id.layoutQuoteRight);
        holder.imageHighlightRightMask = (ImageView) view.findViewById(R.id.imageHighlightRightMask);

        holder.textMessageRight = (TextView) view.findViewById(R.id.textMessageRight);
        holder.textHtmlMessageRight = (TextView) view.findViewById(R.id.textHtmlMessageRight);
        holder.textDelMessageRight = (TextView) view.findViewById(R.id.textDelMessageRight);
        holder.textTimeRight = (TextView) view.findViewById(R.id.textTimeRight);
        holder.textRead = (TextView) view.findViewById(R.id.textReaded);
        holder.textCountDownTimeLeft = (TextView) view.findViewById(R.id.textCountDownTimeLeft);

        holder.audioMessageLeft = (LinearLayout) view.findViewById(R.id.audioMessageLeft);
        holder.textDurationLeft = (TextView) view.findViewById(R.id.textDurationLeft);
        holder.audioProgressLeft = (ProgressBar) view.findViewById(R.id.audioProgressLeft);
        holder.audioMessageRight = (LinearLayout) view.findViewById(R.id.audioMessageRight);
        holder.textDurationRight = (TextView) view.findViewById(R.id.textDurationRight);
        holder.audioProgressRight = (ProgressBar) view.findViewById(R.id.audioProgressRight);
        holder.imgLeftAudioStatus = (ImageView) view.findViewById(R.id.leftAudioStatus);
        holder.imgRightAudioStatus = (ImageView) view.findViewById(R.id.rightAudioStatus);

        holder.imgProgress = (ImageView) view.findViewById(R.id.imgProgress);
        holder.imgMemberThumb = (ImageView) view.findViewById(R.id.imgMemberThumb);

        holder.imgLeft = (ImageView) view.findViewById(R.id.imageLeft);
        holder.imgRight = (ImageView) view.findViewById(R.id.imageRight);

        holder.imageMsgLeft = (TextView) view.findViewById(R.id.imageMsgLeft);
        holder.imageMsgRight = (TextView) view.findViewById(R.id.imageMsgRight);
        holder.gifLeft = (ImageView) view.findViewById(R.id.gifLeft);
        holder.gifRight = (ImageView) view.findViewById(R.id.gifRight);
        holder.stickerRight = (LottieAnimationView) view.findViewById(R.id.stickerRight);
        holder.stickerLeft = (LottieAnimationView) view.findViewById(R.id.stickerLeft);

        holder.imgLeftMask = (ImageView) view.findViewById(R.id.imageLeftMask);
        holder.imgRightMask = (ImageView) view.findViewById(R.id.imageRightMask);

        holder.expiredLeftContainer = (LinearLayout) view.findViewById(R.id.expired_left_container);
        holder.imageExpiredLeft = (ImageView) view.findViewById(R.id.image_expired_left);
        holder.textExpiredLeft = (TextView) view.findViewById(R.id.text_expired_left);

        holder.expiredRightContainer = (LinearLayout) view.findViewById(R.id.expired_right_container);
        holder.imageExpiredRight = (ImageView) view.findViewById(R.id.image_expired_right);
        holder.textExpiredRight = (TextView) view.findViewById(R.id.text_expired_right);

        holder.textVideoDurationLeft = (TextView) view.findViewById(R.id.text_video_duration_left);
        holder.textVideoDurationRight = (TextView) view.findViewById(R.id.text_video_duration_right);
        holder.textVideoSizeLeft = (TextView) view.findViewById(R.id.text_video_size_left);
        holder.textVideoSizeRight = (TextView) view.findViewById(R.id.text_video_size_right);
        holder.unPlayedLeft = (ImageView) view.findViewById(R.id.unPlayedLeft);
        holder.videoFrameLeft = (LinearLayout) view.findViewById(R.id.videoFrameLeft);
        holder.videoFrameRight = (LinearLayout) view.findViewById(R.id.videoFrameRight);
        holder.videoExpiredLeft = (ImageView) view.findViewById(R.id.image_video_expired_left);
        holder.videoExpiredRight = (ImageView) view.findViewById(R.id.image_video_expired_right);

        holder.videoLeft = (ImageView) view.findViewById(R.id.videoLeft);
        holder.videoRight = (ImageView) view.findViewById(R.id.videoRight);
        holder.videoLeftMask = (ImageView) view.findViewById(R.id.videoLeftMask);
        holder.videoRightMask = (ImageView) view.findViewById(R.id.videoRightMask);

        holder.videoStatusLeft = (ImageView) view.findViewById(R.id.image_video_status_left);
        holder.videoStatusRight = (ImageView) view.findViewById(R.id.image_video_status_right);

        holder.textVideoDurationLeft = (TextView) view.findViewById(R.id.text_video_duration_left);
        holder.textVideoDurationRight = (TextView) view.findViewById(R.id.text_video_duration_right);
        holder.textVideoSizeLeft = (TextView) view.findViewById(R.id.text_video_size_left);
        holder.textVideoSizeRight = (TextView) view.findViewById(R.id.text_video_size_right);
        holder.expiredVideoLeftContainer = (LinearLayout) view.findViewById(R.id.video_expired_left_container);
        holder.expiredVideoRightContainer = (LinearLayout) view.findViewById(R.id.video_expired_right_container);

        holder.videoProgressLeft = (DonutProgress) view.findViewById(R.id.video_progress_left);
        holder.videoProgressRight = (DonutProgress) view.findViewById(R.id.video_progress_right);

        holder.fileFrameRight = (RelativeLayout) view.findViewById(R.id.fileFrameRight);
        holder.fileFrameLeft = (RelativeLayout) view.findViewById(R.id.fileFrameLeft);
        holder.fileDownloadingFrameRight = (RelativeLayout) view.findViewById(R.id.fileDownloadingFrameRight);
        holder.fileDownloadingFrameLeft = (RelativeLayout) view.findViewById(R.id.fileDownloadingFrameLeft);
        holder.fileMaskRight = (RelativeLayout) view.findViewById(R.id.fileMaskRight);
        holder.fileMaskLeft = (RelativeLayout) view.findViewById(R.id.fileMaskLeft);
        holder.textFileNameLeft = (TextView) view.findViewById(R.id.fileNameLeft);
        holder.textFileSizeLeft = (TextView) view.findViewById(R.id.fileSizeLeft);
        holder.textFileProgressLeft = (TextView) view.findViewById(R.id.textFileProgressLeft);

        holder.textFileNameRight = (TextView) view.findViewById(R.id.fileNameRight);
        holder.textFileSizeRight = (TextView) view.findViewById(R.id.fileSizeRight);
        holder.textFileProgressRight = (TextView) view.findViewById(R.id.textFileProgressRight);
        holder.fileProgressRight = (DonutProgress) view.findViewById(R.id.file_progress_right);
        holder.fileProgressLeft = (DonutProgress) view.findViewById(R.id.file_progress_left);

        holder.checkSelect = (CheckBox) view.findViewById(R.id.checkSelect);
        holder.checkFrame = (RelativeLayout) view.findViewById(R.id.checkboxFrame);

        holder.audioForwardFrameLeft = (LinearLayout) view.findViewById(R.id.audioForwardFrameLeft);
        holder.audioForwardLeft = (TextView) view.findViewById(R.id.audioForwardLeft);
        holder.audioForwardFromLeft = (TextView) view.findViewById(R.id.audioForwardFromLeft);
        holder.audioForwardFrameRight = (LinearLayout) view.findViewById(R.id.audioForwardFrameRight);
        holder.audioForwardRight = (TextView) view.findViewById(R.id.audioForwardRight);
        holder.audioForwardFromRight = (TextView) view.findViewById(R.id.audioForwardFromRight);

        holder.textForwardFrameLeft = (LinearLayout) view.findViewById(R.id.textForwardFrameLeft);
        holder.textForwardLeft = (TextView) view.findViewById(R.id.textForwardLeft);
        holder.textForwardFromLeft = (TextView) view.findViewById(R.id.textForwardFromLeft);
        holder.textForwardFrameRight = (LinearLayout) view.findViewById(R.id.textForwardFrameRight);
        holder.textForwardRight = (TextView) view.findViewById(R.id.textForwardRight);
        holder.textForwardFromRight = (TextView) view.findViewById(R.id.textForwardFromRight);

        holder.imageForwardFrameLeft = (LinearLayout) view.findViewById(R.id.imageForwardFrameLeft);
        holder.imageForwardLeft = (TextView) view.findViewById(R.id.imageForwardLeft);
        holder.imageForwardFromLeft = (TextView) view.findViewById(R.id.imageForwardFromLeft);
        holder.imageForwardFrameRight = (LinearLayout) view.findViewById(R.id.imageForwardFrameRight);
        holder.imageForwardRight = (TextView) view.findViewById(R.id.imageForwardRight);
        holder.imageForwardFromRight = (TextView) view.findViewById(R.id.imageForwardFromRight);

        holder.videoForwardFrameLeft = (LinearLayout) view.findViewById(R.id.videoForwardFrameLeft);
        holder.videoForwardLeft = (TextView) view.findViewById(R.id.videoForwardLeft);
        holder.videoForwardFromLeft = (TextView) view.findViewById(R.id.videoForwardFromLeft);
        holder.videoForwardFrameRight = (LinearLayout) view.findViewById(R.id.videoForwardFrameRight);
        holder.videoForwardRight = (TextView) view.findViewById(R.id.videoForwardRight);
        holder.videoForwardFromRight = (TextView) view.findViewById(R.id.videoForwardFromRight);

        holder.fileForwardFrameLeft = (LinearLayout) view.findViewById(R.id.fileForwardFrameLeft);
        holder.fileForwardLeft = (TextView) view.findViewById(R.id.fileForwardLeft);
        holder.fileForwardFromLeft = (TextView) view.findViewById(R.id.fileForwardFromLeft);
        holder.fileForwardFrameRight = (LinearLayout) view.findViewById(R.id.fileForwardFrameRight);
        holder.fileForwardRight = (TextView) view.findViewById(R.id.fileForwardRight);
        holder.fileForwardFromRight = (TextView) view.findViewById(R.id.fileForwardFromRight);

        holder.leftRecordFrame = (LinearLayout) view.findViewById(R.id.leftRecordFrame);
        holder.leftDisagreeCountText = (TextView) view.findViewById(R.id.leftDisagreeCountText);
        holder.leftAgreeCountText = (TextView) view.findViewById(R.id.leftAgreeCountText);
        holder.leftHeartCountText = (TextView) view.findViewById(R.id.leftHeartCountText);
        holder.leftAgreeImg = (ImageView) view.findViewById(R.id.leftAgreeImg);
        holder.leftDisagreeImg = (ImageView) view.findViewById(R.id.leftDisagreeImg);
        holder.leftHeartImg = (ImageView) view.findViewById(R.id.leftHeartImg);

        holder.rightRecordFrame = (LinearLayout) view.findViewById(R.id.rightRecordFrame);
        holder.rightAgreeCountText = (TextView) view.findViewById(R.id.rightAgreeCountText);
        holder.rightDisagreeCountText = (TextView) view.findViewById(R.id.rightDisagreeCountText);
        holder.rightHeartCountText = (TextView) view.findViewById(R.id.rightHeartCountText);
        holder.rightAgreeImg = (ImageView) view.findViewById(R.id.rightAgreeImg);
        holder.rightDisagreeImg = (ImageView) view.findViewById(R.id.rightDisagreeImg);
        holder.rightHeartImg = (ImageView) view.findViewById(R.id.rightHeartImg);

        holder.leftRemindImg = (ImageView) view.findViewById(R.id.leftRemindImg);
        holder.rightRemindImg = (ImageView) view.findViewById(R.id.rightRemindImg);
        holder.replyFrame = (LinearLayout) view.findViewById(R.id.botReplyFrame);

        // No cast is written here; the target type comes from the holder field through the generic
        // findViewById.
        holder.differentAccountInterval = view.findViewById(R.id.differentAccountInterval);

        // url preview
        holder.urlPreviewFrameLayoutRight = view.findViewById(R.id.urlPreviewFrameLayoutRight);
        // Both URL preview frames start hidden when the holder is built. Nothing in this method
        // makes them visible again. As with the quote frames, both ids must exist in the layout,
        // or setVisibility throws.
        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutLeft = view.findViewById(R.id.urlPreviewFrameLayoutLeft);
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);

        holder.urlPreviewTitleTxt = view.findViewById(R.id.urlPreviewTitleTxt);
        holder.urlPreviewDesTxt = view.findViewById(R.id.urlPreviewDesTxt);
        holder.urlPreviewImage = view.findViewById(R.id.urlPreviewImage);
        holder.fileImageRight = view.findViewById(R.id.fileImageRight);
        holder.fileImageLeft = view.findViewById(R.id.fileImageLeft);
        holder.shareMediaImgRight = view.findViewById(R.id.shareMediaImgRight);
        holder.shareMediaImgLeft = view.findViewById(R.id.shareMediaImgLeft);

        holder.centerContent = (ViewGroup) view.findViewById(R.id.centerContent);

        holder.textNoteMessage = (TextView) view.findViewById(R.id.textNoteMessage);
        holder.imageNoteFileIcon = (ImageView) view.findViewById(R.id.imageNoteFileIcon);
        holder.textNoteFileName = (TextView) view.findViewById(R.id.textNoteFileName);
        holder.frameFileCount = (ViewGroup) view.findViewById(R.id.frameFileCount);
        holder.textNoteFileCount = (TextView) view.findViewById(R.id.textNoteFileCount);

        holder.imgPostMemberThumb = (ImageView) view.findViewById(R.id.imgPostMemberThumb);
        holder.textPostUserName = (TextView) view.findViewById(R.id.textPostUserName);
        holder.framePostCommentLeft = (ViewGroup) view.findViewById(R.id.framePostCommentLeft);
        holder.framePostCommentRight = (ViewGroup) view.findViewById(R.id.framePostCommentRight);
        holder.textPostCommentTitleLeft = (TextView) view.findViewById(R.id.textPostCommentTitleLeft);
        holder.textPostCommentLeft = (TextView) view.findViewById(R.id.textPostCommentLeft);
        holder.textPostCommentTitleRight = (TextView) view.findViewById(R.id.textPostCommentTitleRight);
        holder.textPostCommentRight = (TextView) view.findViewById(R.id.textPostCommentRight);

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

        holder.shareKanbanCardFrameRight = (ViewGroup) view.findViewById(R.id.shareKanbanCardFrameRight);
        holder.shareKanbanCardFrameLeft = (ViewGroup) view.findViewById(R.id.shareKanbanCardFrameLeft);
        holder.shareKanbanCardForwardFromRight = (TextView) view.findViewById(R.id.shareKanbanCardForwardFromRight);
        holder.shareKanbanCardForwardFromLeft = (TextView) view.findViewById(R.id.shareKanbanCardForwardFromLeft);
        holder.shareKanbanCardTitleTxtRight = (TextView) view.findViewById(R.id.shareKanbanCardTitleTxtRight);
        holder.shareKanbanCardTitleTxtLeft = (TextView) view.findViewById(R.id.shareKanbanCardTitleTxtLeft);
        holder.shareKanbanCardTimeTxtRight = (TextView) view.findViewById(R.id.shareKanbanCardTimeTxtRight);
        holder.shareKanbanCardTimeTxtLeft = (TextView) view.findViewById(R.id.shareKanbanCardTimeTxtLeft);
        holder.shareKanbanCardExecutorRight = (LinearLayout) view.findViewById(R.id.shareKanbanCardExecutorRight);
        holder.shareKanbanCardExecutorLeft = (LinearLayout) view.findViewById(R.id.shareKanbanCardExecutorLeft);

        holder.imageDetailFrameRightLayout = (RelativeLayout) view.findViewById(R.id.imageDetailFrameRightLayout);
        holder.imageDetailFrameLeftLayout = (RelativeLayout) view.findViewById(R.id.imageDetailFrameLeftLayout);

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

        // Map
        holder.mapViewRight = view.findViewById(R.id.mapViewRight);
        holder.mapViewLeft = view.findViewById(R.id.mapViewLeft);

        holder.mapImageViewRight = view.findViewById(R.id.mapImageViewRight);
        holder.mapImageViewLeft = view.findViewById(R.id.mapImageViewLeft);
        holder.mapViewLayoutRight = view.findViewById(R.id.mapViewLayoutRight);
        holder.mapViewLayoutLeft = view.findViewById(R.id.mapViewLayoutLeft);


        holder.frameStickerQuoteRight = (RelativeLayout) view.findViewById(R.id.frameStickerQuoteRight);
        // Sticker quote frames carry the same tag as the text quote frames, so anything reading
        // R.id.tag_is_quote_msg_frame treats them alike. The layout must include
        // frameStickerQuoteRight.
        holder.frameStickerQuoteRight.setTag(R.id.tag_is_quote_msg_frame, 1);
        holder.textStickerQuoteTitleRight = (TextView) view.findViewById(R.id.textStickerQuoteTitleRight);
        holder.textStickerQuoteContentRight = (TextView) view.findViewById(R.id.textStickerQuoteContentRight);
        holder.textStickerQuoteUnavailableRight = (TextView) view.findViewById(R.id.textStickerQuoteUnavailableRight);
        holder.imageStickerQuoteRight = (ImageView) view.findViewById(R.id.imageStickerQuoteRight);
        holder.layoutStickerQuoteRight = (LinearLayout) view.findViewById(R.id.layoutStickerQuoteRight);

        holder.frameStickerQuoteLeft = (RelativeLayout) view.findViewById(R.id.frameStickerQuoteLeft);
        // Same tag for the left sticker quote frame; the layout must include
        // frameStickerQuoteLeft.
        holder.frameStickerQuoteLeft.setTag(R.id.tag_is_quote_msg_frame, 1);
        holder.textStickerQuoteTitleLeft = (TextView) view.findViewById(R.id.textStickerQuoteTitleLeft);
        holder.textStickerQuoteContentLeft = (TextView) view.findViewById(R.id.textStickerQuoteContentLeft);
        holder.textStickerQuoteUnavailableLeft = (TextView) view.findViewById(R.id.textStickerQuoteUnavailableLeft);
        holder.imageStickerQuoteLeft = (ImageView) view.findViewById(R.id.imageStickerQuoteLeft);
        holder.layoutStickerQuoteLeft = (LinearLayout) view.findViewById(R.id.layoutStickerQuoteLeft);

        // Applies the preferred font size to the whole row before defaultSize is read. Swapping
        // the order would store the layout's own size instead of the adjusted one.
        FontSizeUtil.setTextSize(context, view, PreferenceUtil.getInstance().getFontSize());

        // Captured only once per process, from the first holder built by any instance of this
        // adapter, since the field is static. It is read after FontSizeUtil.setTextSize has run on
        // the row, so it holds whatever size that call left on textMessageLeft, in pixels as
        // getTextSize returns them. Later changes to the font size preference do not update it.
        // The layout must contain textMessageLeft, or this line throws a NullPointerException.
        if (defaultSize < 0) {
            defaultSize = holder.textMessageLeft.getTextSize();
        }

        // Runs last, after every holder field has been looked up and the font size applied.
        // Anything it reads from the holder is therefore already set; moving it earlier would
        // expose null fields.
        setClickListner(holder);
        return holder;
    }

}
