package com.cymevia.securecomm.ui2.view.adapter;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.ArrayList;
import java.util.Collections;

public class ShareOldMessageAdapter extends BaseMessageAdapter {

    // messages older than 30 days can no longer be forwarded (except text)
    private static long expiredTime = SyncTimeUtil.getTime() - 30L * 24 * 3600 * 1000;

    private BaseActivity context;
    /**
     * Holds the selected messages in selection order, as arranged by handleUnselectedMsg.
     */
    private ArrayList<ChatMessage> selectMessage = new ArrayList<>();
    private long targetGlobalId;
    /**
     * Set to -1 when no message qualifies.
     */
    private long unsendMsgId;
    /**
     * True while a delayed refresh is posted and not yet run.
     */
    private boolean fNeedRefresh = false;
    private String account;
    private Handler mHandler;
    private ObjectAnimator mAnimator;

    private int PADDING_BUBBLE;

    /**
     * Cleared after the first image highlight is shown.
     */
    private boolean highLight;

    private ArrayList<ChatMessage> chatList;

    /**
     * Selecting a message also selects every forwardable message after it in chatList. A later
     * message that is already selected is removed and re-appended, so those entries end up in
     * chatList order after this one. Example: with chatList [A, B, C] and selected [C], tapping B
     * at position 1 gives [C, B], and then moving C gives [B, C]. The tapped message itself is
     * added without a forwardability check.
     */
    private void handleUnselectedMsg(ChatMessage message, int position) {
        selectMessage.add(message);
        for (int i = position + 1; i < chatList.size(); i++) {
            if (isCouldForwardMsg(chatList.get(i))) {
                if (!selectMessage.contains(chatList.get(i))) {
                    selectMessage.add(chatList.get(i));
                } else {
                    selectMessage.remove(chatList.get(i));
                    selectMessage.add(chatList.get(i));
                }

            }
        }
        notifyDataSetChanged();
    }


    /**
     * Type 0 is forwardable at any age. Types 2, 3, 6, 8 and 34 are forwardable only while trTime
     * is later than expiredTime, and every other type never is. expiredTime is a static computed
     * once when the class loads, so the 30-day cutoff stays fixed for the life of the process.
     */
    private boolean isCouldForwardMsg(ChatMessage message) {
        return ((message.getMsgType() == 0) ||
                (message.getMsgType() == 2 && message.getTrTime() > expiredTime) ||
                (message.getMsgType() == 3 && message.getTrTime() > expiredTime) ||
                (message.getMsgType() == 6 && message.getTrTime() > expiredTime) ||
                (message.getMsgType() == 8 && message.getTrTime() > expiredTime) ||
                (message.getMsgType() == 34 && message.getTrTime() > expiredTime));
    }

    /**
     * Kanban log rows show only the center message. The center content and every bubble are
     * hidden, and the text goes into textPostUserName.
     */
    private void handleMsgTypeKanbanUI(ChatMessageHolder holder) {
        holder.textAnnounce.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.VISIBLE);
        holder.textNoteMessage.setVisibility(View.GONE);
        holder.centerContent.setVisibility(View.GONE);
    }

    private void handleMsgTypeKanbanNewCard(ChatMessageHolder holder, ChatMessage message) {
        handleMsgTypeKanbanUI(holder);
        MsgContentBean contentBean;
        String sender;
        handleKanbanThumbView(holder, message);
        holder.imgPostMemberThumb.setClipToOutline(true);
        // getOwner() must not be null. The current account is shown with the self label and anyone
        // else by contact display name.
        if (message.getOwner().equals(account)) {
            sender = context.getString(R.string.msg_last_message_sender_self);
        } else {
            Contact contact = getOrCreateContact(message.getOwner());
            sender = contact.getNameForDisplay();
        }
        contentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        holder.textPostUserName.setVisibility(View.VISIBLE);
        String log = sender + " " + context.getString(R.string.kanban_log_2,

                contentBean.getCardTitle(),
                contentBean.getBoardTitle());
        holder.textPostUserName.setText(log);
        holder.textPostUserName.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));
        // Compound drawables are cleared explicitly because the expired-card row sets an icon on
        // the same view and holders are reused.
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    private void handleMsgTypeKanbanMoveBoard(ChatMessageHolder holder, ChatMessage message) {
        handleMsgTypeKanbanUI(holder);
        MsgContentBean contentBean;
        String sender;
        handleKanbanThumbView(holder, message);
        holder.imgPostMemberThumb.setClipToOutline(true);
        if (message.getOwner().equals(account)) {
            sender = context.getString(R.string.msg_last_message_sender_self);
        } else {
            Contact contact = getOrCreateContact(message.getOwner());
            sender = contact.getNameForDisplay();
        }
        contentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        holder.textPostUserName.setVisibility(View.VISIBLE);
        String log = sender + " " + context.getString(R.string.kanban_log_12,

                contentBean.getCardTitle(),
                contentBean.getBoardTitle(),
                contentBean.getNewBoardTitle());

        holder.textPostUserName.setText(log);
        holder.textPostUserName.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    /**
     * Unlike the other kanban rows, this one shows no thumbnail and uses a red title.
     */
    private void handleMsgTypeKanbanExpireSoon(ChatMessageHolder holder, ChatMessage message) {
        MsgContentBean contentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        handleMsgTypeKanbanUI(holder);
        holder.imgPostMemberThumb.setVisibility(View.GONE);
        holder.textPostUserName.setVisibility(View.VISIBLE);
        String log = context.getString(R.string.kanban_card_expire_soon, contentBean.getCardTitle());
        holder.textPostUserName.setText(log);
        holder.textPostUserName.setTextColor(ContextCompat.getColor(context, R.color.colorButtonRed));
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    private void handleMsgTypeKanbanExpired(ChatMessageHolder holder, ChatMessage message) {
        MsgContentBean contentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        handleMsgTypeKanbanUI(holder);
        holder.imgPostMemberThumb.setVisibility(View.GONE);
        holder.textPostUserName.setVisibility(View.VISIBLE);
        String log = context.getString(R.string.kanban_card_expired, contentBean.getCardTitle());
        holder.textPostUserName.setText(log);
        holder.textPostUserName.setTextColor(ContextCompat.getColor(context, R.color.colorButtonRed));
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card_dueday_red, 0, 0, 0);
        // This padding is in pixels, not dp.
        holder.textPostUserName.setCompoundDrawablePadding(6);
    }

    private void handleMsgTypeKanbanNewComment(ChatMessageHolder holder, ChatMessage message, MsgContentBean contentBean, boolean isMyMsg) {
        LinearLayout dialogFrame;
        if (isMyMsg) {
            dialogFrame = holder.textMessageFrameRight;
        } else {
            dialogFrame = holder.textMessageFrameLeft;
        }
        showContentFrameByType(holder, dialogFrame);
        if (isMyMsg) {
            enableDialogRightFrame(holder, dialogFrame);
            handleRightForwardedMsgUI(holder, message, holder.textMessageFrameRight);
            holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
        } else {
            enableDialogLeftFrame(holder, dialogFrame);
            handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);
            holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
        }

        // fromDevice 3 always shows the schedule icon and skips the status switch entirely.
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
                    // show the failure icon once sending has taken longer than 15 minutes
                    if (SyncTimeUtil.getTime() - message.getTrTime() > 15L * 60 * 1000) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            // Only one delayed refresh is posted at a time, however many bubbles
                            // are pending, and fNeedRefresh is cleared inside the callback. After
                            // 10 seconds the list is re-sorted, the unsend candidate recomputed
                            // and every row rebound, which re-runs the 15-minute check. For
                            // example, a message sent 14 min 55 s ago shows the sending icon now
                            // and the failure icon after the refresh.
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                Collections.sort(chatList);
                                setUnsendMsgId();
                                notifyDataSetChanged();
                            }, 10L * 1000);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 1:
                    holder.imgProgress.setVisibility(View.GONE);

                    // Status 1 shows no read mark. Only read-to-delete messages show the fire icon
                    // and countdown.
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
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
                    if (message.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                // An unknown status only clears the text, so visibility and drawables keep
                // whatever the previous binding set.
                default:
                    holder.textRead.setText("");
                    break;
            }

        }

        handleKanbanNewComment(holder, contentBean, isMyMsg);
    }

    private void handleKanbanNewComment(ChatMessageHolder holder, MsgContentBean contentBean, boolean isMyMsg) {
        ViewGroup frameShow;
        TextView postCommentTitle;
        TextView postComment;
        TextView textMessage;
        RelativeLayout replyFrame;
        LinearLayout replyLayout;
        if (isMyMsg) {
            frameShow = holder.framePostCommentRight;
        } else {
            frameShow = holder.framePostCommentLeft;
        }
        postCommentTitle = isMyMsg ? holder.textPostCommentTitleRight : holder.textPostCommentTitleLeft;
        postComment = isMyMsg ? holder.textPostCommentRight : holder.textPostCommentLeft;
        textMessage = isMyMsg ? holder.textMessageRight : holder.textMessageLeft;
        replyFrame = isMyMsg ? holder.frameQuoteRight : holder.frameQuoteLeft;
        replyLayout = isMyMsg ? holder.layoutQuoteRight : holder.layoutQuoteLeft;
        // Only type 902 shows the comment frame and hides the plain text and quote views. Other
        // types just hide the comment frame and leave those views as set elsewhere.
        if (contentBean.getMsgType() == 902) {
            frameShow.setVisibility(View.VISIBLE);
            textMessage.setVisibility(View.GONE);
            replyLayout.setVisibility(View.GONE);
            replyFrame.setVisibility(View.GONE);
            postCommentTitle.setText(Tools.getHighlightStr(context.getString(R.string.kanban_log_19, contentBean.getCardTitle()),
                    contentBean.getCardTitle(),
                    Tools.getAttrColor(context, R.attr.color_text_title)));
            postComment.setText(contentBean.getKanbanCommentMsg());
        } else {
            frameShow.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the last message in chatList order that enableDeleteForEveryone accepts, or -1 when
     * none does or the list is empty. The loop rechecks the size on every pass, so a list that
     * shrinks during the scan ends the loop instead of reading past the end.
     */
    private synchronized void setUnsendMsgId() {
        long unsend = -1;
        for (int i = chatList.size() - 1; (i >= 0) && chatList.size() > i; i--) {
            ChatMessage message = chatList.get(i);
            if (enableDeleteForEveryone(message)) {
                unsend = message.getId();
                break;
            }
        }
        this.unsendMsgId = unsend;
    }

    private void handleThumbView(ChatMessageHolder holder, Contact contact) {
        holder.imgMemberThumb.setVisibility(View.VISIBLE);
        setThumbView(holder, contact);
        holder.imgMemberThumb.setOnClickListener(v -> showContactCard(contact));
    }

    private void adjustItemInterval(int position, ChatMessage currMsg, ChatMessageHolder holder) {
        // The gap is shown by default, so the last row keeps it, and so does any row whose
        // comparison throws.
        holder.differentAccountInterval.setVisibility(View.VISIBLE);
        try {
            if (position < chatList.size() - 1) {
                ChatMessage nMsg = chatList.get(position + 1);
                if (currMsg.getOwner().equals(nMsg.getOwner())
                        && currMsg.getServerTime() / 60000 == (nMsg.getServerTime() / 60000)) {
                    holder.differentAccountInterval.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * This method only hides views. The thumb becomes INVISIBLE so it keeps its space, and the
     * name becomes GONE. Nothing here makes them visible again, so a reused holder must have them
     * reset before this call.
     */
    private void adjustThumbAndUserName(int position, ChatMessage currentMsg, ChatMessageHolder holder) {
        try {
            if (position > 0) {
                ChatMessage pMsg = chatList.get(position - 1);
                if (currentMsg.getOwner().equals(pMsg.getOwner())
                        && currentMsg.getServerTime() / 60000 == (pMsg.getServerTime() / 60000)) {
                    holder.imgMemberThumb.setVisibility(View.INVISIBLE);
                    holder.textUserName.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void setDialogType(int position, ChatMessage currentMsg, ChatMessageHolder holder) {
        try {
            // Resets the type to 0 first, so a reused holder never keeps the continuation type of
            // a previous row.
            setDialogTypeToTag(holder, 0);
            // Type 1 applies when the previous row has the same owner and the same minute of
            // server time. The first row is always 0.
            if (position > 0) {
                ChatMessage pMsg = chatList.get(position - 1);
                if (currentMsg.getOwner().equals(pMsg.getOwner())
                        && currentMsg.getServerTime() / 60000 == (pMsg.getServerTime() / 60000)) {
                    setDialogTypeToTag(holder, 1);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }


    private void enableDialogRightFrame(ChatMessageHolder holder, View dialogFrame) {

        // The Integer cast unboxes the view tag, so R.id.tag_dialog_type must already be set on
        // this frame, and a missing tag throws NullPointerException. A value of 0 picks the tailed
        // bubble; anything else picks the square continuation bubble.
        int dialogType = (Integer) dialogFrame.getTag(R.id.tag_dialog_type);
        if (highLight && holder.message.getGlobalId() == targetGlobalId) {
            if (dialogType == 0) {
                dialogFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_right_9));

            } else {
                dialogFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
            }
        } else {
            if (dialogType == 0) {
                dialogFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_right_9));

            } else {
                dialogFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
            }
        }
        // Padding is reapplied after setBackgroundResource because a nine-patch background
        // replaces the view's padding with its own.
        dialogFrame.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
    }

    private void enableDialogLeftFrame(ChatMessageHolder holder, View dialogFrame) {
        int dialogType = (Integer) dialogFrame.getTag(R.id.tag_dialog_type);
        if (highLight && holder.message.getGlobalId() == targetGlobalId) {
            if (dialogType == 0) {
                dialogFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_left_9));
            } else {
                dialogFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
            }
        } else {
            if (dialogType == 0) {
                dialogFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_left_9));
            } else {
                dialogFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
            }
        }
        dialogFrame.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
    }


    /**
     * frameType 1 forces the square frame even for the first bubble of a group. Unlike the text
     * frames, no padding is set here.
     */
    private void enableImageDialogRightFrame(ChatMessageHolder holder, View frameRight, int frameType) {

        int dialogType = (Integer) frameRight.getTag(R.id.tag_dialog_type);
        if (highLight && holder.message.getGlobalId() == targetGlobalId) {
            if (dialogType == 0) {
                if (frameType == 1) {
                    frameRight.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                } else {
                    frameRight.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_right_9));
                }
            } else {
                frameRight.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
            }
            showHighlightMaskRight(holder, true);
        } else {
            if (dialogType == 0) {
                if (frameType == 1) {
                    frameRight.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
                } else {
                    frameRight.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_right_9));
                }
            } else {
                frameRight.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
            }
            showHighlightMaskRight(holder, false);
        }
    }

    private void enableImageDialogLeftFrame(ChatMessageHolder holder, View frameLeft, int frameType) {

        int dialogType = (Integer) frameLeft.getTag(R.id.tag_dialog_type);
        if (highLight && holder.message.getGlobalId() == targetGlobalId) {
            if (dialogType == 0) {
                if (frameType == 1) {
                    frameLeft.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                } else {
                    frameLeft.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_left_9));
                }
            } else {
                frameLeft.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
            }
            showHighlightMaskLeft(holder, true);
        } else {
            if (dialogType == 0) {
                if (frameType == 1) {
                    frameLeft.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
                } else {
                    frameLeft.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_left_9));
                }
            } else {
                frameLeft.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
            }
            showHighlightMaskLeft(holder, false);
        }
    }

    private void showHighlightMaskRight(ChatMessageHolder holder, boolean show) {

        if (show) {
            // The mask copies the image's layout size so it covers exactly the image.
            int width = holder.imgRight.getLayoutParams().width;
            int height = holder.imgRight.getLayoutParams().height;
            holder.imageHighlightRightMask.getLayoutParams().width = width;
            holder.imageHighlightRightMask.getLayoutParams().height = height;
            holder.imageHighlightRightMask.requestLayout();

            holder.imageHighlightRightMask.setVisibility(View.VISIBLE);
            // There is a single shared animator, so only the most recently started mask animates.
            mAnimator.setTarget(holder.imageHighlightRightMask);
            mAnimator.start();
            // Clearing highLight makes the image highlight one-shot. Only the first image frame
            // bound for targetGlobalId gets the yellow frame and mask, and later rebinds use the
            // normal frame. enableDialogRightFrame and enableDialogLeftFrame never clear it.
            highLight = false;
        } else {
            holder.imageHighlightRightMask.setVisibility(View.GONE);
        }
    }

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

    private void hideDialogIfNotForwarded(ChatMessageHolder holder, ChatMessage message, View frame) {
        int forward = getForwardType(message);
        if (forward == 0) {
            // Non-forwarded media frames get a transparent background, so the image, video or gif
            // shows without a bubble. Forwarded media and all other frames keep their background.
            if (frame == holder.imageFrameRight || frame == holder.videoFrameRight || frame == holder.gifFrameRight) {
                frame.setBackgroundResource(android.R.color.transparent);
            } else if (frame == holder.imageFrameLeft || frame == holder.videoFrameLeft || frame == holder.gifFrameLeft) {
                frame.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    // 0: not forwarded, 1: forwarded from "*", 2: forwarded from someone else
    private int getForwardType(ChatMessage message) {
        // getForwardFrom must not return null, since isEmpty is called on the result.
        MsgContentBean contentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        String forwardFrom = contentBean.getForwardFrom();
        int forward = 0;
        if (!forwardFrom.isEmpty()) {
            if (forwardFrom.equals("*")) {
                forward = 1;
            } else {
                forward = 2;
            }
        }
        return forward;
    }

    private void handleDialogFrameShoeHide(ChatMessageHolder holder, ChatMessage message, View frame, boolean waitSendCheck) {
        // Applies the same rule as hideDialogIfNotForwarded, but only when waitSendCheck is true.
        // Otherwise nothing changes.
        if (waitSendCheck && getForwardType(message) == 0) {
            if (frame == holder.imageFrameRight || frame == holder.videoFrameRight || frame == holder.gifFrameRight) {
                frame.setBackgroundResource(android.R.color.transparent);
            } else if (frame == holder.imageFrameLeft || frame == holder.videoFrameLeft || frame == holder.gifFrameLeft) {
                frame.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

}
