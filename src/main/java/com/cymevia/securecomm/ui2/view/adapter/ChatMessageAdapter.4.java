package com.cymevia.securecomm.ui2.view.adapter;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.BaseChatRoomActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;

/**
 * Binds chat message rows for one account. That account selects the GlobalData instance and the
 * preferences read here.
 */
public class ChatMessageAdapter extends BaseMessageAdapter {

    private BaseActivity context;

    private ChatMessage lastChatMessage;

    private ObjectAnimator mAnimator;
    private Animation mShakeAnimation;
    /**
     * One-shot flag. It is cleared as soon as the target message has been shaken or masked.
     */
    private boolean highLight;

    private String account;

    private long targetGlobalId;
    private Contact contact;

    /**
     * Dialog type 0 with a rightDataType other than 1 is the only case whose first corner argument
     * is 0; every other case rounds all four corners by 8. The tag must hold an Integer, because a
     * missing tag throws when it is unboxed.
     */
    private void enableImageDialogLeftFrame(ChatMessageHolder holder, View bubble, int rightDataType) {
        int dialogType = (Integer) bubble.getTag(R.id.tag_dialog_type);
        String colorValue;
        // Builds an attribute name from the owner's color index, e.g. index 3 gives
        // "chat_bubble_3". Index 0 maps to "chat_bubble_default". An owner with no entry in the
        // map gets the name built from 0.
        if (GlobalData.getInstance(account).getMemberBubbleColorHashMap().containsKey(holder.message.getOwner())) {
            int index = (int) GlobalData.getInstance(account).getMemberBubbleColorHashMap().get(holder.message.getOwner());
            colorValue = "chat_bubble_" + index;
            if (index == 0) {
                colorValue = "chat_bubble_" + "default";
            }
        } else {
            colorValue = "chat_bubble_" + 0;
        }

        // With the bubble color feature on, the frame is drawn in the member's color and the
        // target is shaken. Otherwise themed drawables are used, with a yellow frame and an
        // overlay mask for the target.
        if (ConstantUtil.ENABLE_CHAT_BUBBLE_FEATURE && PreferenceUtil.getInstance().getEnableDisplayBubbleColor(account)) {
            // The highlight is applied only while highLight is set and this message is the target.
            // The shake and mask helpers clear the flag, so the effect runs on one bind and a
            // later rebind draws the plain frame.
            if (highLight && holder.message.getGlobalId() == targetGlobalId) {


                if (dialogType == 0) {
                    if (rightDataType == 1) {
                        bubble.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, colorValue), 8, 8, 8, 8));
                    } else {
                        bubble.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, colorValue), 0, 8, 8, 8));
                    }
                } else {
                    bubble.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, colorValue), 8, 8, 8, 8));
                }

                shakeLeftContent(holder);
            } else if (dialogType == 0){
                if (rightDataType == 1) {
                    bubble.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, colorValue), 8, 8, 8, 8));
                } else {
                    bubble.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, colorValue), 0, 8, 8, 8));
                }
            } else {
                bubble.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, colorValue), 8, 8, 8, 8));
            }
        } else {
            if (highLight && holder.message.getGlobalId() == targetGlobalId) {


                if (dialogType == 0) {
                    if (rightDataType == 1) {
                        bubble.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                    } else {
                        bubble.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_left_9));
                    }
                } else {
                    bubble.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                }

                showHighlightMaskLeft(holder, true);
            } else {
                if (dialogType == 0) {
                    if (rightDataType == 1) {
                        bubble.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
                    } else {
                        bubble.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_left_9));
                    }
                } else {
                    bubble.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
                }
                // Hiding the mask on every non-target bind keeps a recycled holder from still
                // showing a mask left by an earlier message.
                showHighlightMaskLeft(holder, false);
            }
        }
    }

    private void shakeRightContent(ChatMessageHolder holder) {

        showShakeAnimation(holder.rightContent);
    }

    private void shakeLeftContent(ChatMessageHolder holder) {

        showShakeAnimation(holder.leftContent);
    }

    /**
     * Resets highLight after starting the shake, so the target message shakes once and not on
     * every rebind.
     */
    private void showShakeAnimation(View bubble) {
        bubble.startAnimation(mShakeAnimation);
        highLight = false;
    }

    /**
     * Moves the view from OFFSET to -OFFSET, then back, because repeat count 1 with REVERSE plays
     * the animation twice. For example, DURATION 100 and OFFSET 10 sweep 20 px each way for 200 ms
     * in total. Returns the same view so calls can be chained.
     */
    public static View makeMeShake(View view, int DURATION, int OFFSET) {
        Animation animation = new TranslateAnimation(
                OFFSET, -OFFSET, 0,0);
        animation.setDuration(DURATION);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(1);
        animation.setInterpolator(new BounceInterpolator());
        view.startAnimation(animation);
        return view;
    }

    /**
     * The mask takes the image's layout size so it covers it exactly. requestLayout is needed
     * because the layout params are changed in place. The single mAnimator is shared by both sides
     * and is retargeted to this mask before it starts.
     */
    private void showHighlightMaskRight(ChatMessageHolder holder, boolean show) {
        if (show) {
            int width = holder.imgRight.getLayoutParams().width;
            int height = holder.imgRight.getLayoutParams().height;
            holder.imageHighlightRightMask.getLayoutParams().width = width;
            holder.imageHighlightRightMask.getLayoutParams().height = height;
            holder.imageHighlightRightMask.requestLayout();
            holder.imageHighlightRightMask.setVisibility(View.VISIBLE);

            mAnimator.setTarget(holder.imageHighlightRightMask);
            mAnimator.start();
            highLight = false;
        } else {
            holder.imageHighlightRightMask.setVisibility(View.GONE);
        }
    }

    /**
     * Left-side counterpart of showHighlightMaskRight, sized from imgLeft.
     */
    private void showHighlightMaskLeft(ChatMessageHolder holder, boolean show) {
        if (show) {
            int width = holder.imgLeft.getLayoutParams().width;
            int height = holder.imgLeft.getLayoutParams().height;
            holder.imageHighlightLeftMask.getLayoutParams().width = width;
            holder.imageHighlightLeftMask.getLayoutParams().height = height;
            holder.imageHighlightLeftMask.requestLayout();
            holder.imageHighlightLeftMask.setVisibility(View.VISIBLE);

            mAnimator.setTarget(holder.imageHighlightLeftMask);
            mAnimator.start();
            highLight = false;
        } else {
            holder.imageHighlightLeftMask.setVisibility(View.GONE);
        }
    }

    /**
     * Only image, video and gif frames are made transparent, and only when the message was not
     * forwarded. Forwarded messages and all other dialog views keep the background they already
     * have.
     */
    private void hideDialogIfNotForwarded(ChatMessageHolder holder, ChatMessage message, View dialog) {
        int forwardType = getForwardType(message);
        if (forwardType == 0) {
            if (dialog == holder.imageFrameRight || dialog == holder.videoFrameRight
                    || dialog == holder.gifFrameRight) {
                dialog.setBackgroundResource(android.R.color.transparent);
            } else if (dialog == holder.imageFrameLeft || dialog == holder.videoFrameLeft
                    || dialog == holder.gifFrameLeft) {
                dialog.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    /**
     *
     * @return 0 - none, 1 - forwarded, 2 - forward from
     */
    private int getForwardType(ChatMessage message) {
        // An empty forward source means the message was not forwarded. "*" means forwarded with no
        // named source, and any other value is the name that is shown.
        int forwardType = 0;
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        if (!msgContentBean.getForwardFrom().isEmpty()) {
            if (msgContentBean.getForwardFrom().equals("*")) {
                // Forwarded
                forwardType = 1;
            } else {
                // Forward from
                forwardType = 2;
            }
        }
        return forwardType;
    }

    /**
     * Acts only when isRightSide is true; otherwise it changes nothing.
     */
    private void handleDialogFrameShoeHide(ChatMessageHolder holder, ChatMessage message, View dialog, boolean isRightSide) {
        if (isRightSide) {
            int forwardType = getForwardType(message);
            if (forwardType == 0) {
                if (dialog == holder.imageFrameRight || dialog == holder.videoFrameRight
                        || dialog == holder.gifFrameRight) {
                    dialog.setBackgroundResource(android.R.color.transparent);
                } else if (dialog == holder.imageFrameLeft || dialog == holder.videoFrameLeft
                        || dialog == holder.gifFrameLeft) {
                    dialog.setBackgroundResource(android.R.color.transparent);
                }
            }
        }
    }

    /**
     * Only text, image, audio, video and file frames have a forward label. Any other dialog, such
     * as a gif frame, is left unchanged.
     */
    private void handleRightForwardedMsgUI(ChatMessageHolder holder, ChatMessage message, View dialog) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        int forwardType = getForwardType(message);

        // Every type sets the label's visibility explicitly, because holders are reused across
        // messages.
        switch (forwardType) {
            case 0: {
                if (dialog == holder.textMessageFrameRight) {
                    holder.textForwardFrameRight.setVisibility(View.GONE);
                } else if (dialog == holder.imageFrameRight) {
                    holder.imageForwardFrameRight.setVisibility(View.GONE);
                } else if (dialog == holder.audioMessageRight) {
                    holder.audioForwardFrameRight.setVisibility(View.GONE);
                } else if (dialog == holder.videoFrameRight) {
                    holder.videoForwardFrameRight.setVisibility(View.GONE);
                } else if (dialog == holder.fileFrameRight) {
                    holder.fileForwardFrameRight.setVisibility(View.GONE);
                }
                break;
            }
            case 1: {
                if (dialog == holder.textMessageFrameRight) {
                    holder.textForwardRight.setText(R.string.text_forwarded);
                    // Clears the source name so a recycled holder does not keep the name from a
                    // previous "forward from" message.
                    holder.textForwardFromRight.setText("");
                    holder.textForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialog == holder.imageFrameRight) {
                    holder.imageForwardRight.setText(R.string.text_forwarded);
                    holder.imageForwardFromRight.setText("");
                    holder.imageForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialog == holder.audioMessageRight) {
                    holder.audioForwardRight.setText(R.string.text_forwarded);
                    holder.audioForwardFromRight.setText("");
                    holder.audioForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialog == holder.videoFrameRight) {
                    holder.videoForwardRight.setText(R.string.text_forwarded);
                    holder.videoForwardFromRight.setText("");
                    holder.videoForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialog == holder.fileFrameRight) {
                    holder.fileForwardRight.setText(R.string.text_forwarded);
                    holder.fileForwardFromRight.setText("");
                    holder.fileForwardFrameRight.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 2: {
                if (dialog == holder.textMessageFrameRight) {
                    holder.textForwardRight.setText(R.string.text_forward_from);
                    holder.textForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.textForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialog == holder.imageFrameRight) {
                    holder.imageForwardRight.setText(R.string.text_forward_from);
                    holder.imageForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.imageForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialog == holder.audioMessageRight) {
                    holder.audioForwardRight.setText(R.string.text_forward_from);
                    holder.audioForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.audioForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialog == holder.videoFrameRight) {
                    holder.videoForwardRight.setText(R.string.text_forward_from);
                    holder.videoForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.videoForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialog == holder.fileFrameRight) {
                    holder.fileForwardRight.setText(R.string.text_forward_from);
                    holder.fileForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.fileForwardFrameRight.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Left-side counterpart of handleRightForwardedMsgUI. It uses the same three forward types and
     * the same five frame kinds.
     */
    private void handleLeftForwardedMsgUI(ChatMessageHolder holder, ChatMessage message, View dialog) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        int forwardType = getForwardType(message);

        switch (forwardType) {
            case 0: {
                if (dialog == holder.textMessageFrameLeft) {
                    holder.textForwardFrameLeft.setVisibility(View.GONE);
                } else if (dialog == holder.imageFrameLeft) {
                    holder.imageForwardFrameLeft.setVisibility(View.GONE);
                } else if (dialog == holder.audioMessageLeft) {
                    holder.audioForwardFrameLeft.setVisibility(View.GONE);
                } else if (dialog == holder.videoFrameLeft) {
                    holder.videoForwardFrameLeft.setVisibility(View.GONE);
                } else if (dialog == holder.fileFrameLeft) {
                    holder.fileForwardFrameLeft.setVisibility(View.GONE);
                }
                break;
            }
            case 1: {
                if (dialog == holder.textMessageFrameLeft) {
                    holder.textForwardLeft.setText(R.string.text_forwarded);
                    // Clears the source name so a recycled holder does not keep a previous
                    // sender's name.
                    holder.textForwardFromLeft.setText("");
                    holder.textForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialog == holder.imageFrameLeft) {
                    holder.imageForwardLeft.setText(R.string.text_forwarded);
                    holder.imageForwardFromLeft.setText("");
                    holder.imageForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialog == holder.audioMessageLeft) {
                    holder.audioForwardLeft.setText(R.string.text_forwarded);
                    holder.audioForwardFromLeft.setText("");
                    holder.audioForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialog == holder.videoFrameLeft) {
                    holder.videoForwardLeft.setText(R.string.text_forwarded);
                    holder.videoForwardFromLeft.setText("");
                    holder.videoForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialog == holder.fileFrameLeft) {
                    holder.fileForwardLeft.setText(R.string.text_forwarded);
                    holder.fileForwardFromLeft.setText("");
                    holder.fileForwardFrameLeft.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 2: {
                if (dialog == holder.textMessageFrameLeft) {
                    holder.textForwardLeft.setText(R.string.text_forward_from);
                    holder.textForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.textForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialog == holder.imageFrameLeft) {
                    holder.imageForwardLeft.setText(R.string.text_forward_from);
                    holder.imageForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.imageForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialog == holder.audioMessageLeft) {
                    holder.audioForwardLeft.setText(R.string.text_forward_from);
                    holder.audioForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.audioForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialog == holder.videoFrameLeft) {
                    holder.videoForwardLeft.setText(R.string.text_forward_from);
                    holder.videoForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.videoForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialog == holder.fileFrameLeft) {
                    holder.fileForwardLeft.setText(R.string.text_forward_from);
                    holder.fileForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.fileForwardFrameLeft.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Shows only the announcement line and hides the left, right, center and full-screen layouts
     * of the reused holder.
     */
    private void handleMsgTypeHello(ChatMessageHolder holder) {
        holder.textAnnounce.setVisibility(View.VISIBLE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);
        holder.fullScreenImageMessage.setVisibility(View.GONE);
        // An empty message shows the generic new-friend text. Otherwise the message text is
        // inserted into the join string.
        if (holder.message.getMsg().isEmpty()) {
            holder.textAnnounce.setText(R.string.talk_to_new_friend);
        } else {
            holder.textAnnounce.setText(context.getString(R.string.item_join_letstalk, holder.message.getMsg()));
        }

        // Add return on separate last item
        if (lastChatMessage != null) {
            // Messages are matched by id, and only the last item gets the trailing newline, which
            // adds space under it.
            if (lastChatMessage.getId() == holder.message.getId()) {
                String text = holder.textAnnounce.getText() + "\n";
                holder.textAnnounce.setText(text);
            }
        }
    }

    /**
     * Starts from the new-friend text, so any status other than 500 or 301 shows it.
     */
    private void handleMsgTypeIntroduce(ChatMessageHolder holder, ChatMessage message) {
        holder.textAnnounce.setVisibility(View.VISIBLE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);
        holder.fullScreenImageMessage.setVisibility(View.GONE);
        holder.textAnnounce.setText(R.string.talk_to_new_friend);

        // For status 500, the message body must be a decimal long, or parseLong throws
        // NumberFormatException. 0 means disappearing messages were turned off. Any other value is
        // turned into a name by the chat room.
        if (message.getStatus() == 500) {
            String currentGlobalId = message.getMsg();
            long autoRemoveId = Long.parseLong(currentGlobalId);
            if (autoRemoveId == 0) {
                holder.textAnnounce.setText(context.getString(R.string.msg_you_disabled_disappearing_messages));
            } else {
                // Requires context to be a BaseChatRoomActivity; any other BaseActivity throws
                // ClassCastException here.
                String name = ((BaseChatRoomActivity) context).getTimeName(autoRemoveId);
                String msg = context.getString(R.string.msg_you_changed_your_disappearing_messages_to, name);
                holder.textAnnounce.setText(msg);
            }
        } else if (message.getStatus() == 301) {
            // For status 301, the message text is shown exactly as stored.
            holder.textAnnounce.setText(message.getMsg());
        }

        // Add return on separate last item
        if (lastChatMessage != null) {
            if (lastChatMessage.getId() == message.getId()) {
                String text = holder.textAnnounce.getText() + "\n";
                holder.textAnnounce.setText(text);
            }
        }
    }

    /**
     * Resets the color and clears compound drawables, so a recycled view does not keep the styling
     * of another row.
     */
    private void handlePostUserName(ChatMessageHolder holder, ChatMessage message) {
        holder.textPostUserName.setVisibility(View.VISIBLE);
        holder.textPostUserName.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        // Your own posts use your own nickname. Other posts use the adapter's contact, which must
        // be set.
        if (message.getOwner().equals(account)) {
            holder.textPostUserName.setText(context.getString(R.string.msg_receive_new_post, PreferenceUtil.getInstance().getNickName(account)));
        } else {
            holder.textPostUserName.setText(context.getString(R.string.msg_receive_new_post, contact.getNameForDisplay()));
        }
    }

    /**
     * The owner's contact is looked up for each message, so each member's own thumbnail is shown.
     */
    private void handleKanbanThumbView(ChatMessageHolder holder, ChatMessage message) {
        holder.imgPostMemberThumb.setVisibility(View.VISIBLE);

        if (message.getOwner().equals(account)) {
            // The stored thumbnail is used only when a thumb key exists and its file is on disk;
            // otherwise a photo is generated from the nickname. If the cached bitmap is null, the
            // view's current image is not changed.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()
                    && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(18));
                if (bitmap != null) {
                    holder.imgPostMemberThumb.setImageBitmap(bitmap);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.imgPostMemberThumb.setImageBitmap(bitmap);
            }
        } else {
            Contact contact = getOrCreateContact(message.getOwner(), 0L);
            // The contact's stored thumbnail is used only when a photo key exists and the file is
            // present. If that file cannot be loaded, the image falls back to the generated photo.
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(18));
                if (bitmap != null) {
                    holder.imgPostMemberThumb.setImageBitmap(bitmap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgPostMemberThumb.setImageBitmap(photo);
                }

            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgPostMemberThumb.setImageBitmap(photo);
            }
        }
    }

    /**
     * Same as handleKanbanThumbView, except that other members' thumbnails come from the adapter's
     * contact field, not from the message owner.
     */
    private void handlePostThumbView(ChatMessageHolder holder, ChatMessage message) {
        holder.imgPostMemberThumb.setVisibility(View.VISIBLE);

        if (message.getOwner().equals(account)) {
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()
                    && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(18));
                if (bitmap != null) {
                    holder.imgPostMemberThumb.setImageBitmap(bitmap);
                }
            } else {
                Bitmap bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.imgPostMemberThumb.setImageBitmap(bitmap);
            }
        } else {
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(18));
                if (bitmap != null) {
                    holder.imgPostMemberThumb.setImageBitmap(bitmap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgPostMemberThumb.setImageBitmap(photo);
                }

            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgPostMemberThumb.setImageBitmap(photo);
            }
        }
    }
}
