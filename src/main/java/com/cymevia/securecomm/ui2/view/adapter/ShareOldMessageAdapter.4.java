package com.cymevia.securecomm.ui2.view.adapter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.BaseChatRoomActivity;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Binds one chat message into a recycled ChatMessageHolder. Every bind must set or reset each view
 * it touches, because the holder may still show the previous message's state. contact is the
 * single chat partner; account is the local user.
 */
public class ShareOldMessageAdapter extends BaseMessageAdapter {
    private BaseActivity context;
    private String account;
    private Contact contact;
    private OnMediaClickListener mediaClickListener;
    private Handler mHandler;
    private JsonParser jsonParser;
    private ArrayList<ChatMessage> chatList;
    private boolean fNeedRefresh = false;
    private boolean isSubAccount;
    private ChatMessage lastChatMessage;

    /**
     * Sets the forward banner for the one right-side frame that showingView matches by reference.
     * getForwardType 0 hides it, 1 shows the plain forwarded label, 2 adds the source name. Any
     * other value leaves the banner as it was.
     */
    private void handleRightForwardedMsgUI(ChatMessageHolder holder, ChatMessage message, View showingView) {
        // Built on every call, but only case 2 reads it, for getForwardFrom().
        MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        int forward = getForwardType(message);
        switch (forward) {
            case 0:
                if (showingView == holder.textMessageFrameRight) {
                    holder.textForwardFrameRight.setVisibility(View.GONE);
                } else if (showingView == holder.imageFrameRight) {
                    holder.imageForwardFrameRight.setVisibility(View.GONE);
                } else if (showingView == holder.audioMessageRight) {
                    holder.audioForwardFrameRight.setVisibility(View.GONE);
                } else if (showingView == holder.videoFrameRight) {
                    holder.videoForwardFrameRight.setVisibility(View.GONE);
                } else if (showingView == holder.fileFrameRight) {
                    holder.fileForwardFrameRight.setVisibility(View.GONE);
                }
                break;
            case 1:
                if (showingView == holder.textMessageFrameRight) {
                    holder.textForwardRight.setText(R.string.text_forwarded);
                    // Cleared so that a recycled holder does not keep a source name from an
                    // earlier type-2 message.
                    holder.textForwardFromRight.setText("");
                    holder.textForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (showingView == holder.imageFrameRight) {
                    holder.imageForwardRight.setText(R.string.text_forwarded);
                    holder.imageForwardFromRight.setText("");
                    holder.imageForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (showingView == holder.audioMessageRight) {
                    holder.audioForwardRight.setText(R.string.text_forwarded);
                    holder.audioForwardFromRight.setText("");
                    holder.audioForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (showingView == holder.videoFrameRight) {
                    holder.videoForwardRight.setText(R.string.text_forwarded);
                    holder.videoForwardFromRight.setText("");
                    holder.videoForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (showingView == holder.fileFrameRight) {
                    holder.fileForwardRight.setText(R.string.text_forwarded);
                    holder.fileForwardFromRight.setText("");
                    holder.fileForwardFrameRight.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (showingView == holder.textMessageFrameRight) {
                    holder.textForwardRight.setText(R.string.text_forward_from);
                    holder.textForwardFromRight.setText(messageBean.getForwardFrom());
                    holder.textForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (showingView == holder.imageFrameRight) {
                    holder.imageForwardRight.setText(R.string.text_forward_from);
                    holder.imageForwardFromRight.setText(messageBean.getForwardFrom());
                    holder.imageForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (showingView == holder.audioMessageRight) {
                    holder.audioForwardRight.setText(R.string.text_forward_from);
                    holder.audioForwardFromRight.setText(messageBean.getForwardFrom());
                    holder.audioForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (showingView == holder.videoFrameRight) {
                    holder.videoForwardRight.setText(R.string.text_forward_from);
                    holder.videoForwardFromRight.setText(messageBean.getForwardFrom());
                    holder.videoForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (showingView == holder.fileFrameRight) {
                    holder.fileForwardRight.setText(R.string.text_forward_from);
                    holder.fileForwardFromRight.setText(messageBean.getForwardFrom());
                    holder.fileForwardFrameRight.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Left-side mirror of handleRightForwardedMsgUI with the same 0/1/2 rules. Keep the two in
     * step when adding a frame type.
     */
    private void handleLeftForwardedMsgUI(ChatMessageHolder holder, ChatMessage message, View showingView) {
        MsgContentBean messageBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        int forward = getForwardType(message);
        switch (forward) {
            case 0:
                if (showingView == holder.textMessageFrameLeft) {
                    holder.textForwardFrameLeft.setVisibility(View.GONE);
                } else if (showingView == holder.imageFrameLeft) {
                    holder.imageForwardFrameLeft.setVisibility(View.GONE);
                } else if (showingView == holder.audioMessageLeft) {
                    holder.audioForwardFrameLeft.setVisibility(View.GONE);
                } else if (showingView == holder.videoFrameLeft
                ) {
                    holder.videoForwardFrameLeft.setVisibility(View.GONE);
                } else if (showingView == holder.fileFrameLeft) {
                    holder.fileForwardFrameLeft.setVisibility(View.GONE);
                }
                break;
            case 1:
                if (showingView == holder.textMessageFrameLeft) {
                    holder.textForwardLeft.setText(R.string.text_forwarded);
                    holder.textForwardFromLeft.setText("");
                    holder.textForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (showingView == holder.imageFrameLeft) {
                    holder.imageForwardLeft.setText(R.string.text_forwarded);
                    holder.imageForwardFromLeft.setText("");
                    holder.imageForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (showingView == holder.audioMessageLeft) {
                    holder.audioForwardLeft.setText(R.string.text_forwarded);
                    holder.audioForwardFromLeft.setText("");
                    holder.audioForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (showingView == holder.videoFrameLeft) {
                    holder.videoForwardLeft.setText(R.string.text_forwarded);
                    holder.videoForwardFromLeft.setText("");
                    holder.videoForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (showingView == holder.fileFrameLeft) {
                    holder.fileForwardLeft.setText(R.string.text_forwarded);
                    holder.fileForwardFromLeft.setText("");
                    holder.fileForwardFrameLeft.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (showingView == holder.textMessageFrameLeft) {
                    holder.textForwardLeft.setText(R.string.text_forward_from);
                    holder.textForwardFromLeft.setText(messageBean.getForwardFrom());
                    holder.textForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (showingView == holder.imageFrameLeft) {
                    holder.imageForwardLeft.setText(R.string.text_forward_from);
                    holder.imageForwardFromLeft.setText(messageBean.getForwardFrom());
                    holder.imageForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (showingView == holder.audioMessageLeft) {
                    holder.audioForwardLeft.setText(R.string.text_forward_from);
                    holder.audioForwardFromLeft.setText(messageBean.getForwardFrom());
                    holder.audioForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (showingView == holder.videoFrameLeft) {
                    holder.videoForwardLeft.setText(R.string.text_forward_from);
                    holder.videoForwardFromLeft.setText(messageBean.getForwardFrom());
                    holder.videoForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (showingView == holder.fileFrameLeft) {
                    holder.fileForwardLeft.setText(R.string.text_forward_from);
                    holder.fileForwardFromLeft.setText(messageBean.getForwardFrom());
                    holder.fileForwardFrameLeft.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Centred announcement row, so the left, right, center and full-screen frames are hidden
     * first. An empty msg shows the generic greeting; otherwise msg fills the join text.
     */
    private void handleMsgTypeHello(ChatMessageHolder holder) {
        holder.textAnnounce.setVisibility(View.VISIBLE);
        //hide other frame
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);
        holder.fullScreenImageMessage.setVisibility(View.GONE);

        if (holder.message.getMsg().isEmpty()) {
            holder.textAnnounce.setText(R.string.talk_to_new_friend);
        } else {
            holder.textAnnounce.setText(context.getString(R.string.item_join_letstalk, holder.message.getMsg()));
        }

        // Only the row whose id equals lastChatMessage gets a trailing line break. The
        // concatenation turns the text into a plain String.
        if (lastChatMessage != null) {
            if (lastChatMessage.getId() == holder.message.getId()) {
                holder.textAnnounce.setText(holder.textAnnounce.getText() + "\n");
            }
        }
    }

    private void handleMsgTypeIntroduce(ChatMessageHolder holder, ChatMessage chatMessage) {
        holder.textAnnounce.setVisibility(View.VISIBLE);
        //hide other frame
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);
        holder.fullScreenImageMessage.setVisibility(View.GONE);

        holder.textAnnounce.setText(R.string.talk_to_new_friend);

        // For status 500, msg must hold a decimal number of the new disappearing-message time.
        // Long.parseLong throws on anything else, and nothing here catches it. Here context must
        // be a BaseChatRoomActivity, or the cast fails.
        if (chatMessage.getStatus() == 500) {
            //show the changed disappearing-message time

            long selectedTime = Long.parseLong(chatMessage.getMsg());
            // Zero means the timer was switched off, not set to zero.
            if (selectedTime == 0) {
                holder.textAnnounce.setText(context.getString(R.string.msg_you_disabled_disappearing_messages));
            } else {
                holder.textAnnounce.setText(context.getString(R.string.msg_you_changed_your_disappearing_messages_to,
                        ((BaseChatRoomActivity) context).getTimeName(selectedTime)));
            }
        } else if (chatMessage.getStatus() == 301) {
            holder.textAnnounce.setText(chatMessage.getMsg());
        }

        if (lastChatMessage != null) {
            if (lastChatMessage.getId() == chatMessage.getId()) {
                holder.textAnnounce.setText(holder.textAnnounce.getText() + "\n");
            }
        }
    }

    /**
     * Colour and drawables are reset on each bind because the holder is reused. The name is the
     * local nickname for the user's own posts, otherwise the chat contact's display name.
     */
    private void handlePostUserName(ChatMessageHolder holder, ChatMessage chatMessage) {
        holder.textPostUserName.setVisibility(View.VISIBLE);
        holder.textPostUserName.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        if (chatMessage.getOwner().equals(account)) {
            holder.textPostUserName.setText(context.getString(R.string.msg_receive_new_post, PreferenceUtil.getInstance().getNickName(account)));
        } else {
            holder.textPostUserName.setText(context.getString(R.string.msg_receive_new_post, contact.getNameForDisplay()));
        }
    }

    /**
     * Unlike handlePostThumbView, other members are resolved from the message owner through
     * getOrCreateContact, not from the adapter's contact. That lets any poster's picture be shown.
     */
    private void handleKanbanThumbView(ChatMessageHolder holder, ChatMessage chatMessage) {
        holder.imgPostMemberThumb.setVisibility(View.VISIBLE);
        if (chatMessage.getOwner().equals(account)) {
            // A stored thumbnail is used only when a thumb key is set and the file exists.
            // Otherwise the photo comes from getPhoto using the nickname.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap b = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(18));
                if (b != null) {
                    holder.imgPostMemberThumb.setImageBitmap(b);
                }
            } else {
                Bitmap cache = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.imgPostMemberThumb.setImageBitmap(cache);
            }
        } else {
            Contact c = getOrCreateContact(chatMessage.getOwner(), 0L);
            // Falls back to getPhoto both when there is no usable photo key or file, and when the
            // cached bitmap comes back null.
            if (c.getPhotoKey() != null && !c.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(c.getAccountName(), "s", account))) {
                Bitmap b = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(c.getAccountName(), "s", account), String.valueOf(18));
                if (b != null) {
                    holder.imgPostMemberThumb.setImageBitmap(b);
                } else {
                    Bitmap cache = ImageCache.getInstance().getPhoto(c.getAccountName(), c.getNameForDisplay());
                    holder.imgPostMemberThumb.setImageBitmap(cache);
                }
            } else {
                Bitmap cache = ImageCache.getInstance().getPhoto(c.getAccountName(), c.getNameForDisplay());
                holder.imgPostMemberThumb.setImageBitmap(cache);
            }
        }
    }

    /**
     * Same lookup as handleKanbanThumbView, but every non-own message is shown with the one chat
     * contact's picture.
     */
    private void handlePostThumbView(ChatMessageHolder holder, ChatMessage chatMessage) {
        holder.imgPostMemberThumb.setVisibility(View.VISIBLE);
        if (chatMessage.getOwner().equals(account)) {
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap b = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(18));
                if (b != null) {
                    holder.imgPostMemberThumb.setImageBitmap(b);
                }
            } else {
                Bitmap cache = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.imgPostMemberThumb.setImageBitmap(cache);
            }
        } else {
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap b = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(18));
                if (b != null) {
                    holder.imgPostMemberThumb.setImageBitmap(b);
                } else {
                    Bitmap cache = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgPostMemberThumb.setImageBitmap(cache);
                }
            } else {
                Bitmap cache = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgPostMemberThumb.setImageBitmap(cache);
            }
        }
    }

    /**
     * Text-bubble rendering for a new comment. The frame is shown and enabled before the forward
     * banner is set, and the delivery indicator is set before handleNewComment fills the content.
     */
    private void handleMsgTypeNewComment(ChatMessageHolder holder, ChatMessage message, MsgContentBean messageBean, boolean fRight) {
        LinearLayout textFrame;
        if (fRight) {
            textFrame = holder.textMessageFrameRight;
        } else {
            textFrame = holder.textMessageFrameLeft;
        }

        showContentFrameByType(holder, textFrame);

        if (fRight) {
            enableDialogRightFrame(holder, textFrame);
            handleRightForwardedMsgUI(holder, message, holder.textMessageFrameRight);
        } else {
            enableDialogLeftFrame(holder, textFrame);
            handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);
        }

        // fromDevice 3 always shows the scheduled icon, whatever the status.
        if (message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (message.getStatus()) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);

                    // still unsent after 15 minutes: show as failed
                    if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // fNeedRefresh keeps at most one delayed refresh pending, however many
                        // unsent rows are bound. After 10 s the list is re-sorted, the unsent id
                        // is recomputed and every row is rebound. That re-arms the timer while a
                        // message stays unsent, so its icon switches to failure once it is more
                        // than 900000 ms old.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                // ChatMessage's natural ordering decides row order after the
                                // refresh.
                                Collections.sort(chatList);
                                setUnsendMsgId();
                                notifyDataSetChanged();
                            }, 10000L);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 1:
                    holder.imgProgress.setVisibility(View.GONE);
                    // Status 1 with read-to-delete shows the fire icon and the remaining countdown
                    // at the current synced time.
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        // Drawables are cleared here because a reused row may carry a fire or read
                        // icon.
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.textRead.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    // Status 3 uses a different fire drawable from status 1, and the plain read
                    // tick when the message is not read-to-delete.
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
        // Comment content is filled after the indicator, regardless of fromDevice or status.
        handleNewComment(holder, messageBean, fRight);
    }

    /**
     * Point-transfer bubble. The frame side follows fRight, the text follows ownership, and the
     * check button follows isSubAccount.
     */
    private void handleMsgTypeTransferPoint(ChatMessageHolder holder, ChatMessage message, MsgContentBean messageBean, boolean fRight) {
        FrameLayout transferFrame;
        if (fRight) {
            transferFrame = holder.transferPointMsgRight;
        } else {
            transferFrame = holder.transferPointMsgLeft;
        }

        showContentFrameByType(holder, transferFrame);

        if (fRight) {
            enableDialogRightFrame(holder, transferFrame);
        } else {
            enableDialogLeftFrame(holder, transferFrame);
        }

        // Any parse failure leaves "0" shown: bad JSON, a non-object, a missing "amount" key or a
        // non-numeric value. For example, {"amount":50} shows "50", and {"amount":"x"} shows "0".
        String amount = "0";
        try {
            amount = String.valueOf(jsonParser.parse(message.getMsg()).getAsJsonObject().get("amount").getAsLong());
        } catch (Exception ignored) {
        }

        // The right or left text view is chosen by owner == account, not by fRight. The two must
        // agree for the text to land in the frame that is visible.
        if (message.getOwner().equals(account)) {
            holder.transferPointTxtRight.setText(context.getString(R.string.msg_send_transfer_point, amount, contact.getNameForDisplay()));
        } else {
            holder.transferPointTxtLeft.setText(context.getString(R.string.msg_receive_transfer_point, amount));
        }

        // Only the right side shows delivery state. Statuses 0 to 2 look identical, and only 3
        // adds the read tick.
        if (fRight) {
            switch (message.getStatus()) {
                case 0:
                case 1:
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }

        FrameLayout goToCheckFrame;
        if (fRight) {
            goToCheckFrame = holder.frameGoToCheckRight;
        } else {
            goToCheckFrame = holder.frameGoToCheckLeft;
        }
        // Sub-accounts never see the check button. The listener is still attached on every bind,
        // and mediaClickListener must be non-null when it is tapped.
        goToCheckFrame.setVisibility(isSubAccount ? View.GONE : View.VISIBLE);
        goToCheckFrame.setOnClickListener(v -> mediaClickListener.onGoToCheckClick());
    }
}
