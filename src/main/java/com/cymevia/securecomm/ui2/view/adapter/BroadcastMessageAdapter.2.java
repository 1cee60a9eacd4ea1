package com.cymevia.securecomm.ui2.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.holder.BroadcastMessageHolder;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;

/**
 * Adapter for broadcast message rows. Each row layout carries both a left and a right variant of
 * every message kind: text, quote, audio, image, GIF, sticker, video, file, forward header,
 * reactions and URL preview. All of them are bound into one holder.
 */
public class BroadcastMessageAdapter extends BaseMessageAdapter {
    /**
     * Shared by all adapter instances and holders. The value -1 means no size has been captured
     * yet. Once set, it keeps the text size read from the first holder built in this process.
     */
    private static float defaultSize = -1;
    /**
     * Activity passed to FontSizeUtil when scaling text in newly created rows.
     */
    private BaseActivity context;
    /**
     * Receives contact-name clicks from the user-name view in each row.
     */
    private OnMediaClickListener mediaClickListener;

    // Creates a BroadcastMessageHolder and binds every view of a message row to it.
    private BroadcastMessageHolder initHolder( View view, ViewGroup parent) {
        // findViewById returns null for ids that are absent from this row layout. Holder fields
        // for such views stay null. The exceptions are textMessageLeft, frameQuoteLeft and
        // frameQuoteRight, which are dereferenced in this method.
        BroadcastMessageHolder holder = new BroadcastMessageHolder();
        holder.textAnnounce = view.findViewById(R.id.textAnnounce);

        holder.groupCallMsgFrame = view.findViewById(R.id.groupCallMsgFrame);
        holder.groupCallStartLeft = view.findViewById(R.id.groupCallStartLeft);
        holder.groupCallStartRight = view.findViewById(R.id.groupCallStartRight);
        // The layout ids for the join-conference texts are spelled joinConfereceTxtLeft and
        // joinConfereceTxtRight. Search by id, not by field name, when editing the XML.
        holder.joinConferenceTxtLeft = view.findViewById(R.id.joinConfereceTxtLeft);
        holder.joinConferenceTxtRight = view.findViewById(R.id.joinConfereceTxtRight);
        holder.textGroupCallMsg = view.findViewById(R.id.textGroupCallMsg);

        holder.imageFrameLeft = view.findViewById(R.id.imageFrameLeft);
        holder.imageFrameRight = view.findViewById(R.id.imageFrameRight);
        holder.gifFrameLeft = view.findViewById(R.id.gifFrameLeft);
        holder.gifFrameRight = view.findViewById(R.id.gifFrameRight);
        holder.stickerFrameRight = view.findViewById(R.id.stickerFrameRight);
        holder.stickerFrameLeft = view.findViewById(R.id.stickerFrameLeft);
        // This cast requires dateFrame to be a RelativeLayout or a subclass in the layout.
        // Otherwise holder creation throws ClassCastException. The same rule applies to the other
        // explicit RelativeLayout and LinearLayout casts below.
        holder.dateFrame = (RelativeLayout) view.findViewById(R.id.dateFrame);
        holder.textDate = view.findViewById(R.id.textDate);
        holder.leftMessage = (RelativeLayout) view.findViewById(R.id.leftMessage);
        holder.rightMessage = (RelativeLayout) view.findViewById(R.id.rightMessage);
        holder.textUserName = view.findViewById(R.id.textUserName);
        // The user-name view is optional in this layout. Without it, no name click handler is
        // attached.
        if (holder.textUserName != null) {
            // The listener field is read when the click happens, not when the holder is built, so
            // it can be assigned after holders exist. The handler receives the name text shown at
            // click time, not an identifier.
            holder.textUserName.setOnClickListener(v -> mediaClickListener.onContactNameClick(holder.textUserName.getText().toString()));
        }
        // 左侧信息框
        holder.textMessageFrameLeft = view.findViewById(R.id.textMessageFrameLeft);
        holder.frameQuoteLeft = view.findViewById(R.id.frameQuoteLeft);
        // Marks this frame as a quote frame with tag value 1, so code that inspects views can
        // recognise it. There is no null check here, so every row layout must include
        // frameQuoteLeft.
        holder.frameQuoteLeft.setTag(R.id.tag_is_quote_msg_frame, 1);
        holder.textQuoteTitleLeft = view.findViewById(R.id.textQuoteTitleLeft);
        holder.textQuoteContentLeft = view.findViewById(R.id.textQuoteContentLeft);
        holder.textQuoteUnavailableLeft = view.findViewById(R.id.textQuoteUnavailableLeft);
        holder.imageQuoteLeft = view.findViewById(R.id.imageQuoteLeft);
        holder.layoutQuoteLeft = view.findViewById(R.id.layoutQuoteLeft);
        holder.imageHighlightLeftMask = view.findViewById(R.id.imageHighlightLeftMask);
        holder.textMessageLeft = view.findViewById(R.id.textMessageLeft);
        holder.textDelMessageLeft = view.findViewById(R.id.textDelMessageLeft);
        holder.textTimeLeft = view.findViewById(R.id.textTimeLeft);
        // 右侧信息框
        holder.textMessageFrameRight = view.findViewById(R.id.textMessageFrameRight);
        holder.frameQuoteRight = view.findViewById(R.id.frameQuoteRight);
        // Same quote-frame marker as on the left side. frameQuoteRight must also exist in every
        // row layout.
        holder.frameQuoteRight.setTag(R.id.tag_is_quote_msg_frame, 1);
        holder.textQuoteTitleRight = view.findViewById(R.id.textQuoteTitleRight);
        holder.textQuoteContentRight = view.findViewById(R.id.textQuoteContentRight);
        holder.textQuoteUnavailableRight = view.findViewById(R.id.textQuoteUnavailableRight);
        holder.imageQuoteRight = view.findViewById(R.id.imageQuoteRight);
        holder.layoutQuoteRight = view.findViewById(R.id.layoutQuoteRight);
        holder.imageHighlightRightMask = view.findViewById(R.id.imageHighlightRightMask);
        holder.textMessageRight = view.findViewById(R.id.textMessageRight);
        holder.textDelMessageRight = view.findViewById(R.id.textDelMessageRight);
        holder.textTimeRight = view.findViewById(R.id.textTimeRight);
        // textRead is bound to the view with id textReaded.
        holder.textRead = view.findViewById(R.id.textReaded);
        holder.textCountDownTimeLeft = view.findViewById(R.id.textCountDownTimeLeft);

        holder.audioMessageLeft = (LinearLayout) view.findViewById(R.id.audioMessageLeft);
        holder.textDurationLeft = view.findViewById(R.id.textDurationLeft);

        holder.audioProgressLeft = view.findViewById(R.id.audioProgressLeft);

        holder.audioMessageRight = (LinearLayout) view.findViewById(R.id.audioMessageRight);
        holder.textDurationRight = view.findViewById(R.id.textDurationRight);
        holder.audioProgressRight = view.findViewById(R.id.audioProgressRight);

        holder.imgLeftAudioStatus = view.findViewById(R.id.leftAudioStatus);
        holder.imgRightAudioStatus = view.findViewById(R.id.rightAudioStatus);
        holder.imgProgress = view.findViewById(R.id.imgProgress);
        holder.imgMemberThumb = view.findViewById(R.id.imgMemberThumb);
        holder.imgLeft = view.findViewById(R.id.imageLeft);
        holder.imgRight = view.findViewById(R.id.imageRight);
        holder.imageMsgLeft = view.findViewById(R.id.imageMsgLeft);
        holder.imageMsgRight = view.findViewById(R.id.imageMsgRight);


        holder.gifLeft = view.findViewById(R.id.gifLeft);
        holder.gifRight = view.findViewById(R.id.gifRight);

        holder.stickerRight = view.findViewById(R.id.stickerRight);
        holder.stickerLeft = view.findViewById(R.id.stickerLeft);

        holder.imgLeftMask = view.findViewById(R.id.imageLeftMask);
        holder.imgRightMask = view.findViewById(R.id.imageRightMask);
        holder.expiredLeftContainer = view.findViewById(R.id.expired_left_container);
        holder.imageExpiredLeft = view.findViewById(R.id.image_expired_left);
        holder.textExpiredLeft = view.findViewById(R.id.text_expired_left);

        holder.expiredRightContainer = view.findViewById(R.id.expired_right_container);
        holder.imageExpiredRight = view.findViewById(R.id.image_expired_right);
        holder.textExpiredRight = view.findViewById(R.id.text_expired_right);


        holder.textVideoDurationLeft = view.findViewById(R.id.text_video_duration_left);
        holder.textVideoDurationRight = view.findViewById(R.id.text_video_duration_right);
        holder.textVideoSizeLeft = view.findViewById(R.id.text_video_size_left);
        holder.textVideoSizeRight = view.findViewById(R.id.text_video_size_right);
        holder.unPlayedLeft = view.findViewById(R.id.unPlayedLeft);
        holder.videoFrameLeft = view.findViewById(R.id.videoFrameLeft);
        holder.videoFrameRight = view.findViewById(R.id.videoFrameRight);
        holder.videoExpiredLeft = view.findViewById(R.id.image_video_expired_left);
        holder.videoExpiredRight = view.findViewById(R.id.image_video_expired_right);
        holder.videoLeft = view.findViewById(R.id.videoLeft);
        holder.videoRight = view.findViewById(R.id.videoRight);
        holder.videoLeftMask = view.findViewById(R.id.videoLeftMask);
        holder.videoRightMask = view.findViewById(R.id.videoRightMask);
        holder.videoStatusLeft = view.findViewById(R.id.image_video_status_left);
        holder.videoStatusRight = view.findViewById(R.id.image_video_status_right);

        // These four fields are assigned again from the same ids used above, so the result is
        // unchanged.
        holder.textVideoDurationLeft = view.findViewById(R.id.text_video_duration_left);
        holder.textVideoDurationRight = view.findViewById(R.id.text_video_duration_right);
        holder.textVideoSizeLeft = view.findViewById(R.id.text_video_size_left);
        holder.textVideoSizeRight = view.findViewById(R.id.text_video_size_right);

        // Containers shown for expired videos. These are separate from the image expiry container
        // bound above.
        holder.expiredVideoLeftContainer = view.findViewById(R.id.video_expired_left_container);
        holder.expiredVideoRightContainer = view.findViewById(R.id.video_expired_right_container);

        holder.videoProgressLeft = view.findViewById(R.id.video_progress_left);
        holder.videoProgressRight = view.findViewById(R.id.video_progress_right);

        holder.fileFrameRight = view.findViewById(R.id.fileFrameRight);
        holder.fileFrameLeft = view.findViewById(R.id.fileFrameLeft);
        holder.fileDownloadingFrameRight = view.findViewById(R.id.fileDownloadingFrameRight);
        holder.fileDownloadingFrameLeft = view.findViewById(R.id.fileDownloadingFrameLeft);
        holder.fileMaskRight = view.findViewById(R.id.fileMaskRight);
        holder.fileMaskLeft = view.findViewById(R.id.fileMaskLeft);
        holder.textFileNameLeft = view.findViewById(R.id.fileNameLeft);
        holder.textFileSizeLeft = view.findViewById(R.id.fileSizeLeft);
        holder.textFileProgressLeft = view.findViewById(R.id.textFileProgressLeft);

        holder.textFileNameRight = view.findViewById(R.id.fileNameRight);
        holder.textFileSizeRight = view.findViewById(R.id.fileSizeRight);
        holder.textFileProgressRight = view.findViewById(R.id.textFileProgressRight);

        holder.fileProgressRight = view.findViewById(R.id.file_progress_right);
        holder.fileProgressLeft = view.findViewById(R.id.file_progress_left);

        // Selection checkbox and its frame. This is the only container in this block that is cast
        // to RelativeLayout.
        holder.checkSelect = view.findViewById(R.id.checkSelect);
        holder.checkFrame = (RelativeLayout) view.findViewById(R.id.checkboxFrame);

        holder.audioForwardFrameLeft = (LinearLayout) view.findViewById(R.id.audioForwardFrameLeft);
        holder.audioForwardLeft = view.findViewById(R.id.audioForwardLeft);
        holder.audioForwardFromLeft = view.findViewById(R.id.audioForwardFromLeft);

        holder.audioForwardFrameRight = (LinearLayout) view.findViewById(R.id.audioForwardFrameRight);
        holder.audioForwardRight = view.findViewById(R.id.audioForwardRight);
        holder.audioForwardFromRight = view.findViewById(R.id.audioForwardFromRight);


        holder.textForwardFrameLeft = (LinearLayout) view.findViewById(R.id.textForwardFrameLeft);
        holder.textForwardLeft = view.findViewById(R.id.textForwardLeft);
        holder.textForwardFromLeft = view.findViewById(R.id.textForwardFromLeft);

        holder.textForwardFrameRight = (LinearLayout) view.findViewById(R.id.textForwardFrameRight);
        holder.textForwardRight = view.findViewById(R.id.textForwardRight);
        holder.textForwardFromRight = view.findViewById(R.id.textForwardFromRight);


        holder.imageForwardFrameLeft = (LinearLayout) view.findViewById(R.id.imageForwardFrameLeft);
        holder.imageForwardLeft = view.findViewById(R.id.imageForwardLeft);
        holder.imageForwardFromLeft = view.findViewById(R.id.imageForwardFromLeft);

        holder.imageForwardFrameRight = (LinearLayout) view.findViewById(R.id.imageForwardFrameRight);
        holder.imageForwardRight = view.findViewById(R.id.imageForwardRight);
        holder.imageForwardFromRight = view.findViewById(R.id.imageForwardFromRight);


        holder.videoForwardFrameLeft = view.findViewById(R.id.videoForwardFrameLeft);
        holder.videoForwardLeft = view.findViewById(R.id.videoForwardLeft);
        holder.videoForwardFromLeft = view.findViewById(R.id.videoForwardFromLeft);

        holder.videoForwardFrameRight = view.findViewById(R.id.videoForwardFrameRight);
        holder.videoForwardRight = view.findViewById(R.id.videoForwardRight);
        holder.videoForwardFromRight = view.findViewById(R.id.videoForwardFromRight);


        holder.fileForwardFrameLeft = (LinearLayout) view.findViewById(R.id.fileForwardFrameLeft);
        holder.fileForwardLeft = view.findViewById(R.id.fileForwardLeft);
        holder.fileForwardFromLeft = view.findViewById(R.id.fileForwardFromLeft);

        holder.fileForwardFrameRight = (LinearLayout) view.findViewById(R.id.fileForwardFrameRight);
        holder.fileForwardRight = view.findViewById(R.id.fileForwardRight);
        holder.fileForwardFromRight = view.findViewById(R.id.fileForwardFromRight);

        // Reaction counters and icons, each bound separately for the left and right variants.
        holder.leftRecordFrame = view.findViewById(R.id.leftRecordFrame);
        holder.leftDisagreeCountText = view.findViewById(R.id.leftDisagreeCountText);
        holder.leftAgreeCountText = view.findViewById(R.id.leftAgreeCountText);
        holder.leftHeartCountText = view.findViewById(R.id.leftHeartCountText);
        holder.leftAgreeImg = view.findViewById(R.id.leftAgreeImg);
        holder.leftDisagreeImg = view.findViewById(R.id.leftDisagreeImg);
        holder.leftHeartImg = view.findViewById(R.id.leftHeartImg);

        holder.rightRecordFrame = view.findViewById(R.id.rightRecordFrame);
        holder.rightAgreeCountText = view.findViewById(R.id.rightAgreeCountText);
        holder.rightDisagreeCountText = view.findViewById(R.id.rightDisagreeCountText);
        holder.rightHeartCountText = view.findViewById(R.id.rightHeartCountText);
        holder.rightAgreeImg = view.findViewById(R.id.rightAgreeImg);
        holder.rightDisagreeImg = view.findViewById(R.id.rightDisagreeImg);
        holder.rightHeartImg = view.findViewById(R.id.rightHeartImg);

        holder.leftRemindImg = view.findViewById(R.id.leftRemindImg);
        holder.rightRemindImg = view.findViewById(R.id.rightRemindImg);

        // replyFrame is bound to the view with id botReplyFrame.
        holder.replyFrame = view.findViewById(R.id.botReplyFrame);

        holder.differentAccountInterval = view.findViewById(R.id.differentAccountInterval);

        holder.urlPreviewFrameLayoutRight = view.findViewById(R.id.urlPreviewFrameLayoutRight);
        holder.urlPreviewFrameLayoutLeft = view.findViewById(R.id.urlPreviewFrameLayoutLeft);
        holder.urlPreviewTitleTxt = view.findViewById(R.id.urlPreviewTitleTxt);
        holder.urlPreviewDesTxt = view.findViewById(R.id.urlPreviewDesTxt);
        holder.urlPreviewImage = view.findViewById(R.id.urlPreviewImage);
        holder.shareMediaImgRight = view.findViewById(R.id.shareMediaImgRight);
        holder.fileImageRight = view.findViewById(R.id.fileImageRight);

        // Font scaling is applied once, at holder creation, to every text view under the row. It
        // uses the preference value current at that moment.
        FontSizeUtil.setTextSize(context, view, PreferenceUtil.getInstance().getFontSize());
        // Runs after FontSizeUtil.setTextSize, so the stored size already includes the font-size
        // preference that was in effect when the first holder was built. Later changes to the
        // preference do not update it, because the check only passes while the value is still
        // negative.
        if (defaultSize < 0) {
            // The row layout must contain textMessageLeft. A missing view would fail here, and
            // only on the first call while defaultSize is still negative.
            defaultSize = holder.textMessageLeft.getTextSize();
        }
        // Runs before mapViewLayoutRight and mapViewLayoutLeft are assigned. Anything
        // setClickListner reads from those two fields will still be null at this point. Move their
        // lookups above this call if listeners need them.
        setClickListner(holder);
        holder.mapViewLayoutRight = view.findViewById(R.id.mapViewLayoutRight);
        holder.mapViewLayoutLeft = view.findViewById(R.id.mapViewLayoutLeft);
        return holder;
    }
}
