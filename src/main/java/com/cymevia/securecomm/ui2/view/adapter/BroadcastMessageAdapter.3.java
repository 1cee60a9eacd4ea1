package com.cymevia.securecomm.ui2.view.adapter;

import android.animation.ObjectAnimator;
import android.view.View;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.mqtt.data.GroupAnncounceContent;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.BaseChatRoomActivity;
import com.cymevia.securecomm.ui2.view.holder.BroadcastMessageHolder;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adapter that binds broadcast messages into a BroadcastMessageHolder. Own messages go in the
 * right-hand views and others in the left-hand ones. The highLight flag and targetGlobalId mark
 * one message to flash once with a yellow frame and an animated mask.
 */
public class BroadcastMessageAdapter extends BaseMessageAdapter{

    private BaseActivity context;
    private SimpleDateFormat timeFormat;
    private boolean highLight;
    private ObjectAnimator mAnimator;

    private int textReadColor;
    private int textEditColor;

    private long targetGlobalId;

    private void handleMsgTypeGroupAnnounce(BroadcastMessageHolder holder, BroadcastMessage message) {
        holder.groupCallMsgFrame.setVisibility(View.GONE);
        holder.textAnnounce.setVisibility(View.VISIBLE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        int status = message.getStatus();
        // Status 100 and 301 show the body as plain text, and 500 treats it as a number. Every
        // other status parses the body as a GroupAnncounceContent JSON object.
        if (status == 100 || status == 301) {
            holder.textAnnounce.setText(message.getMsg());
        } else if (status == 500) {
            // the message body holds the disappearing-message time, 0 means disabled
            long timeUpdate = Long.parseLong(message.getMsg());
            // Long.parseLong throws NumberFormatException if the body is not a plain integer, for
            // example empty text.
            if (timeUpdate == 0) {
                holder.textAnnounce.setText(context.getString(R.string.msg_you_disabled_disappearing_messages));
            } else {
                // This requires context to be a BaseChatRoomActivity, or the cast throws
                // ClassCastException.
                holder.textAnnounce.setText(context.getString(R.string.msg_you_changed_your_disappearing_messages_to, ((BaseChatRoomActivity) context).getTimeName(timeUpdate)));
            }
        } else {
            Gson gson = new Gson();
            Object object = DataManager.fromJson(gson, message.getMsg(), GroupAnncounceContent.class);
            // If parsing gives null, or the status has no case below, textAnnounce is not set and
            // keeps whatever text the holder last showed.
            if (object != null) {
                GroupAnncounceContent annouce = (GroupAnncounceContent) object;
                String date;
                switch (message.getStatus()) {
                    case 11:
                        // The message is a comma-joined list, so a space is added after each comma
                        // for display, for example "amy,bob" becomes "amy, bob".
                        date = annouce.getMessage().replace(",", ", ");
                        date = context.getString(R.string.group_announce_11, annouce.getActor(), date);
                        holder.textAnnounce.setText(date);
                        break;
                    case 17:
                        date = context.getString(R.string.group_announce_12_2, annouce.getActor());
                        holder.textAnnounce.setText(date);
                        break;
                    case 23: {
                        // Unlike the other cases, this reads the raw message body rather than the
                        // parsed announce message. There is no try here, so a parse failure, a
                        // non-object value or a missing "content" key throws.
                        JsonReader reader = new JsonReader(new StringReader(message.getMsg()));
                        // Lenient mode lets the reader accept JSON that is not strictly well
                        // formed, such as unquoted names.
                        reader.setLenient(true);
                        JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                        date = context.getString(R.string.group_announce_12_2, jsonObject.get("content").getAsString());
                        holder.textAnnounce.setText(date);
                        break;
                    }
                    case 18:
                    case 500:
                        date = context.getString(R.string.group_announce_18, annouce.getActor());
                        holder.textAnnounce.setText(date);
                        break;
                    case 12:
                        // When the actor and the message are the same name, the event concerns
                        // only the actor, so the single-name wording is used.
                        if (annouce.getActor().equals(annouce.getMessage())) {
                            date = context.getString(R.string.group_announce_12_2, annouce.getActor());
                            holder.textAnnounce.setText(date);
                        } else {
                            date = annouce.getMessage().replace(",", ", ");
                            date = context.getString(R.string.group_announce_12_1, annouce.getActor(), date);
                            holder.textAnnounce.setText(date);
                        }
                        break;
                    case 13:
                        // The message may be a JSON object with a "title", or plain text. Any
                        // failure to parse or read it falls back to showing the raw message as the
                        // title.
                        try {
                            JsonReader reader = new JsonReader(new StringReader(annouce.getMessage()));
                            reader.setLenient(true);
                            JsonObject jsonObject = new JsonParser().parse(reader).getAsJsonObject();
                            date = context.getString(R.string.group_announce_13, annouce.getActor(), jsonObject.get("title").getAsString());
                            holder.textAnnounce.setText(date);
                        } catch (Exception e) {
                            date = context.getString(R.string.group_announce_13, annouce.getActor(), annouce.getMessage());
                            holder.textAnnounce.setText(date);
                        }
                        break;
                    case 70:
                        date = annouce.getMessage();
                        date = context.getString(R.string.group_announce_70, date);
                        holder.textAnnounce.setText(date);
                        break;
                    case 28:
                        // State 0 picks one wording, and any other state picks the second.
                        if (annouce.getState() == 0) {
                            date = context.getString(R.string.group_announce_28_0, annouce.getUserName());
                            holder.textAnnounce.setText(date);
                        } else {
                            date = context.getString(R.string.group_announce_28_1, annouce.getUserName());
                            holder.textAnnounce.setText(date);
                        }
                        break;
                    case 26:
                        date = annouce.getMessage().replace(",", ", ");
                        date = context.getString(R.string.group_announce_26, annouce.getActor(), date);
                        holder.textAnnounce.setText(date);
                        break;
                    case 27:
                        date = annouce.getMessage().replace(",", ", ");
                        date = context.getString(R.string.group_announce_27, annouce.getActor(), date);
                        holder.textAnnounce.setText(date);
                        break;
                }
            }
        }
    }

    /**
     * All three message areas are hidden first. The method returns true only when the
     * conference-call value is 2. Otherwise the group-call frame is hidden too, so every area of
     * the holder ends up hidden.
     */
    private boolean isHandleMsgTypeGroupCallLeave(BroadcastMessageHolder holder, BroadcastMessage message) {
        holder.textAnnounce.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        boolean isLeaveGroupCall = false;
        MsgContentBean content = new MsgContentBean(message.getMsg(), message.getMsgType());
        // 2: someone left the conference call
        if (content.getConferenceCall() == 2) {
            isLeaveGroupCall = true;
            String owner = message.getOwnerName();
            holder.groupCallMsgFrame.setVisibility(View.VISIBLE);
            String msg = context.getString(R.string.leave_conference_call, owner);
            holder.textGroupCallMsg.setText(msg);

        } else {
            holder.groupCallMsgFrame.setVisibility(View.GONE);
        }
        return isLeaveGroupCall;
    }


    /**
     * Own messages use only the right-hand area, and the reminder image there is always hidden.
     */
    private void initMsgOwn(BroadcastMessageHolder holder, BroadcastMessage item, Date dateCreate) {
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.VISIBLE);
        holder.rightRemindImg.setVisibility(View.GONE);
        String date = timeFormat.format(dateCreate);
        holder.textTimeRight.setText(date);

        // The edit color is used only when the message is not read-to-delete and its burn time is
        // above zero. A read-to-delete message keeps the read color even with a positive burn
        // time.
        if (item.isReadToDeleteMsg()) {
            holder.textRead.setTextColor(textReadColor);
        } else if (item.getBurn_time() > 0){
            holder.textRead.setTextColor(textEditColor);
        } else {
            holder.textRead.setTextColor(textReadColor);
        }

    }

    /**
     * The view must carry an Integer under R.id.tag_dialog_type. A missing tag fails on unboxing.
     * Type 0 selects the bubble with a side tail, and any other value selects the square frame.
     */
    private void enableDialogRightFrame(BroadcastMessageHolder holder, View view) {
        int dialogType = (int) view.getTag(R.id.tag_dialog_type);
        // The yellow frame appears only while highLight is set and this is the target message.
        if (highLight && holder.message.getGlobalId() == targetGlobalId) {
            if (dialogType == 0) {
                view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_right_9));
            } else {
                view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
            }
        } else {
            if (dialogType == 0) {
                view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_right_9));
            } else {
                view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
            }
        }
    }
    private void enableDialogLeftFrame(BroadcastMessageHolder holder, View view) {
        int dialogType = (int) view.getTag(R.id.tag_dialog_type);
        if (highLight && holder.message.getGlobalId() == targetGlobalId) {
            if (dialogType == 0) {
                view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_left_9));
            } else {
                view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
            }
        } else {
            if (dialogType == 0) {
                view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_left_9));
            } else {
                view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
            }
        }
    }
    /**
     * For images, forwardType 1 forces the square frame even when the dialog type is 0. The
     * highlight mask is toggled on or off here too.
     */
    private void enableImageDialogRightFrame(BroadcastMessageHolder holder, View view, int forwardType) {
        int dialogType = (int) view.getTag(R.id.tag_dialog_type);
        if (highLight && holder.message.getGlobalId() == targetGlobalId) {
            if (dialogType == 0) {
                if (forwardType == 1)
                    view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                else
                    view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_right_9));
            } else {
                view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
            }
            // The frame is chosen before this call because showing the mask clears highLight.
            // Later binds of the same message then get the normal frame.
            showHighlightMaskRight(holder, true);
        } else {
            if (dialogType == 0) {
                if (forwardType == 1)
                    view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
                else
                    view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_right_9));
            } else {
                view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
            }
            // This also hides a mask left on a recycled holder.
            showHighlightMaskRight(holder, false);
        }
    }
    private void enableImageDialogLeftFrame(BroadcastMessageHolder holder, View view, int forwardType) {
        int dialogType = (int) view.getTag(R.id.tag_dialog_type);
        if (highLight && holder.message.getGlobalId() == targetGlobalId) {
            if (dialogType == 0) {
                if (forwardType == 1)
                    view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                else
                    view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_left_9));
            } else {
                view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
            }
            showHighlightMaskLeft(holder, true);
        } else {
            if (dialogType == 0) {
                if (forwardType == 1)
                    view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
                else
                    view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_left_9));
            } else {
                view.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
            }
            showHighlightMaskLeft(holder, false);
        }
    }

    /**
     * Shows the animated highlight mask over the right image, sized like the image.
     */
    private void showHighlightMaskRight(BroadcastMessageHolder holder, boolean isShow) {
        if (isShow) {

            // The mask copies the image's layout size as it stands, including negative
            // MATCH_PARENT or WRAP_CONTENT values.
            int w = holder.imgRight.getLayoutParams().width;
            int h = holder.imgRight.getLayoutParams().height;

            holder.imageHighlightRightMask.getLayoutParams().width = w;
            holder.imageHighlightRightMask.getLayoutParams().height = h;
            // Changing the params object in place does not trigger a layout pass on its own, so
            // one is requested.
            holder.imageHighlightRightMask.requestLayout();

            holder.imageHighlightRightMask.setVisibility(View.VISIBLE);
            // One animator is shared by every holder, so retargeting it moves the animation onto
            // this mask.
            mAnimator.setTarget(holder.imageHighlightRightMask);
            mAnimator.start();
            // Clearing the flag makes the highlight happen only once per request.
            highLight = false;
        } else {
            holder.imageHighlightRightMask.setVisibility(View.GONE);
        }
    }
    private void showHighlightMaskLeft(BroadcastMessageHolder holder, boolean isShow) {
        if (isShow) {

            int w = holder.imgLeft.getLayoutParams().width;
            int h = holder.imgLeft.getLayoutParams().height;

            holder.imageHighlightLeftMask.getLayoutParams().width = w;
            holder.imageHighlightLeftMask.getLayoutParams().height = h;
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
     * Unforwarded image, video and gif frames lose their bubble background and show the media
     * bare. Forwarded ones keep the frame so the forward label has a bubble around it. Other
     * target views are left unchanged.
     */
    private void hideDialogIfNotForwarded (BroadcastMessageHolder holder, BroadcastMessage item, View target) {

        int forwardType = getForwardType(item);
        if (forwardType == 0) {
            if (target == holder.imageFrameRight || target == holder.videoFrameRight || target == holder.gifFrameRight)
                target.setBackgroundResource(android.R.color.transparent);
            else if (target == holder.imageFrameLeft || target == holder.videoFrameLeft || target == holder.gifFrameLeft)
            target.setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * @return 0 if not forwarded, 1 if forwarded without a known origin ("*"), 2 if forwarded from a named origin
     */
    private int getForwardType(BroadcastMessage msg) {
        int forwardType;
        // getForwardFrom is called without a null check, so it must return a non-null string. "*"
        // means forwarded with no named origin.
        MsgContentBean contentBean = new MsgContentBean(msg.getMsg(), msg.getMsgType(), 0);
        /* msg was forwarded */
        if (!contentBean.getForwardFrom().isEmpty()) {
            if (contentBean.getForwardFrom().equals("*"))
                forwardType = 1;
            else
                forwardType = 2;
        } else
            forwardType = 0;

        return forwardType;
    }

    /**
     * Same as hideDialogIfNotForwarded, but only for the owner's own messages. For others the
     * background is left alone.
     */
    private void handleDialogFrameShoeHide (BroadcastMessageHolder holder, BroadcastMessage item, View target, boolean isOwner) {
        if (isOwner) {
            int forwardType = getForwardType(item);
            if (forwardType == 0) {
                if (target == holder.imageFrameRight || target == holder.videoFrameRight || target == holder.gifFrameRight)
                    target.setBackgroundResource(android.R.color.transparent);
                else if (target == holder.imageFrameLeft || target == holder.videoFrameLeft || target == holder.gifFrameLeft)
                    target.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    /**
     * The body is parsed twice, once here for the origin name and once inside getForwardType. Only
     * text, image, audio, video and file targets get a forward label, and any other view leaves
     * the holder unchanged.
     */
    private void handleRightForwardedMsgUI(BroadcastMessageHolder holder, BroadcastMessage item, View target) {
        MsgContentBean contentBean = new MsgContentBean(item.getMsg(), item.getMsgType(), 0);
        int forwardType = getForwardType(item);
        switch (forwardType) {
            case 0:
                if (target == holder.textMessageFrameRight)
                    holder.textForwardFrameRight.setVisibility(View.GONE);
                else if (target == holder.imageFrameRight)
                    holder.imageForwardFrameRight.setVisibility(View.GONE);
                else if (target == holder.audioMessageRight)
                    holder.audioForwardFrameRight.setVisibility(View.GONE);
                else if (target == holder.videoFrameRight)
                    holder.videoForwardFrameRight.setVisibility(View.GONE);
                else if (target == holder.fileFrameRight)
                    holder.fileForwardFrameRight.setVisibility(View.GONE);
                break;
            case 1:
                if (target == holder.textMessageFrameRight) {
                    holder.textForwardRight.setText(R.string.text_forwarded);
                    // The origin field is cleared so a recycled holder does not keep a previous
                    // message's origin.
                    holder.textForwardFromRight.setText("");
                    holder.textForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (target == holder.imageFrameRight) {
                    holder.imageForwardRight.setText(R.string.text_forwarded);
                    holder.imageForwardFromRight.setText("");
                    holder.imageForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (target == holder.audioMessageRight) {
                    holder.audioForwardRight.setText(R.string.text_forwarded);
                    holder.audioForwardFromRight.setText("");
                    holder.audioForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (target == holder.videoFrameRight) {
                    holder.videoForwardRight.setText(R.string.text_forwarded);
                    holder.videoForwardFromRight.setText("");
                    holder.videoForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (target == holder.fileFrameRight) {
                    holder.fileForwardRight.setText(R.string.text_forwarded);
                    holder.fileForwardFromRight.setText("");
                    holder.fileForwardFrameRight.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (target == holder.textMessageFrameRight) {
                    holder.textForwardRight.setText(R.string.text_forward_from);
                    holder.textForwardFromRight.setText(contentBean.getForwardFrom());
                    holder.textForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (target == holder.imageFrameRight) {
                    holder.imageForwardRight.setText(R.string.text_forward_from);
                    holder.imageForwardFromRight.setText(contentBean.getForwardFrom());
                    holder.imageForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (target == holder.audioMessageRight) {
                    holder.audioForwardRight.setText(R.string.text_forward_from);
                    holder.audioForwardFromRight.setText(contentBean.getForwardFrom());
                    holder.audioForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (target == holder.videoFrameRight) {
                    holder.videoForwardRight.setText(R.string.text_forward_from);
                    holder.videoForwardFromRight.setText(contentBean.getForwardFrom());
                    holder.videoForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (target == holder.fileFrameRight) {
                    holder.fileForwardRight.setText(R.string.text_forward_from);
                    holder.fileForwardFromRight.setText(contentBean.getForwardFrom());
                    holder.fileForwardFrameRight.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }
    /**
     * Mirror of handleRightForwardedMsgUI for the left-hand views of messages from others.
     */
    private void handleLeftForwardedMsgUI(BroadcastMessageHolder holder, BroadcastMessage item, View target) {
        MsgContentBean contentBean = new MsgContentBean(item.getMsg(), item.getMsgType(), 0);
        int forwardType = getForwardType(item);
        switch (forwardType) {
            case 0:
                if (target == holder.textMessageFrameLeft)
                    holder.textForwardFrameLeft.setVisibility(View.GONE);
                else if (target == holder.imageFrameLeft)
                    holder.imageForwardFrameLeft.setVisibility(View.GONE);
                else if (target == holder.audioMessageLeft)
                    holder.audioForwardFrameLeft.setVisibility(View.GONE);
                else if (target == holder.videoFrameLeft)
                    holder.videoForwardFrameLeft.setVisibility(View.GONE);
                else if (target == holder.fileFrameLeft)
                    holder.fileForwardFrameLeft.setVisibility(View.GONE);
                break;
            case 1:
                if (target == holder.textMessageFrameLeft) {
                    holder.textForwardLeft.setText(R.string.text_forwarded);
                    holder.textForwardFromLeft.setText("");
                    holder.textForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (target == holder.imageFrameLeft) {
                    holder.imageForwardLeft.setText(R.string.text_forwarded);
                    holder.imageForwardFromLeft.setText("");
                    holder.imageForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (target == holder.audioMessageLeft) {
                    holder.audioForwardLeft.setText(R.string.text_forwarded);
                    holder.audioForwardFromLeft.setText("");
                    holder.audioForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (target == holder.videoFrameLeft) {
                    holder.videoForwardLeft.setText(R.string.text_forwarded);
                    holder.videoForwardFromLeft.setText("");
                    holder.videoForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (target == holder.fileFrameLeft) {
                    holder.fileForwardLeft.setText(R.string.text_forwarded);
                    holder.fileForwardFromLeft.setText("");
                    holder.fileForwardFrameLeft.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (target == holder.textMessageFrameLeft) {
                    holder.textForwardLeft.setText(R.string.text_forward_from);
                    holder.textForwardFromLeft.setText(contentBean.getForwardFrom());
                    holder.textForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (target == holder.imageFrameLeft) {
                    holder.imageForwardLeft.setText(R.string.text_forward_from);
                    holder.imageForwardFromLeft.setText(contentBean.getForwardFrom());
                    holder.imageForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (target == holder.audioMessageLeft) {
                    holder.audioForwardLeft.setText(R.string.text_forward_from);
                    holder.audioForwardFromLeft.setText(contentBean.getForwardFrom());
                    holder.audioForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (target == holder.videoFrameLeft) {
                    holder.videoForwardLeft.setText(R.string.text_forward_from);
                    holder.videoForwardFromLeft.setText(contentBean.getForwardFrom());
                    holder.videoForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (target == holder.fileFrameLeft) {
                    holder.fileForwardLeft.setText(R.string.text_forward_from);
                    holder.fileForwardFromLeft.setText(contentBean.getForwardFrom());
                    holder.fileForwardFrameLeft.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }
}
