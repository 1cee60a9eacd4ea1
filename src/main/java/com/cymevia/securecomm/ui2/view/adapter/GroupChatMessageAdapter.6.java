package com.cymevia.securecomm.ui2.view.adapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.TranslateAnimation;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class GroupChatMessageAdapter extends BaseMessageAdapter {

    private BaseActivity context;
    private ObjectAnimator mAnimator;
    private Animation mShakeAnimation;
    private boolean highLight;
    private long targetGlobalId;
    private String account;

    private void enableImageDialogLeftFrame(GroupChatMessageHolder holder, View frame, int type) {
        // The tag must be set on every frame passed in; a missing tag fails on unboxing to int.
        // Position 0 is the only position that can get the square top-left corner below.
        int position = (int) frame.getTag(R.id.tag_dialog_type);
        // Stays "chat_bubble_0" only when the owner has no entry in the map. An entry of 0 maps to
        // "chat_bubble_default" instead, and any other entry is appended as is, so 3 gives
        // "chat_bubble_3".
        String chatBubbleColorString = "chat_bubble_0";
        if (GlobalData.getInstance(account).getMemberBubbleColorHashMap().containsKey(holder.message.getOwner())) {
            int chatBubbleColor = GlobalData.getInstance(account).getMemberBubbleColorHashMap().get(holder.message.getOwner());
            chatBubbleColorString = "chat_bubble_" + chatBubbleColor;
            if (chatBubbleColor == 0) {
                chatBubbleColorString = "chat_bubble_default";
            }
        }

        // Coloured bubbles need both the build-time feature switch and the per-account preference;
        // otherwise the themed 9-patch drawables are used.
        if (ConstantUtil.ENABLE_CHAT_BUBBLE_FEATURE && PreferenceUtil.getInstance().getEnableDisplayBubbleColor(account)) {
            // Highlighting needs both the one-shot flag and a matching global id, so a recycled
            // holder showing another message is never highlighted.
            if (highLight && holder.message.getGlobalId() == targetGlobalId) {
                // Corners are passed in the order Tools.getCustomDialog takes them. Only position
                // 0 with a type other than 1 gets a 0 first radius, giving the square corner;
                // every other case rounds all four corners by 8.
                if (position == 0) {
                    if (type == 1) {
                        frame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, chatBubbleColorString),
                                8, 8, 8, 8));
                    } else {
                        frame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, chatBubbleColorString),
                                0, 8, 8, 8));
                    }
                } else {
                    frame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, chatBubbleColorString),
                            8, 8, 8, 8));
                }
                // The shake clears highLight, so the target message is shaken once even if it is
                // bound again later.
                shakeLeftContent(holder);
            } else {
                if (position == 0) {
                    if (type == 1) {
                        frame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, chatBubbleColorString),
                                8, 8, 8, 8));
                    } else {
                        frame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, chatBubbleColorString),
                                0, 8, 8, 8));
                    }
                } else {
                    frame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, chatBubbleColorString),
                            8, 8, 8, 8));
                }
            }
        } else {
            if (highLight && holder.message.getGlobalId() == targetGlobalId) {
                if (position == 0) {
                    if (type == 1) {
                        frame.setBackgroundResource(Tools.getResourceId(context,
                                R.attr.drawable_bg_dialog_frame_square_yellow_9));
                    } else {
                        frame.setBackgroundResource(Tools.getResourceId(context,
                                R.attr.drawable_bg_dialog_frame_yellow_left_9));
                    }
                } else {
                    frame.setBackgroundResource(Tools.getResourceId(context,
                            R.attr.drawable_bg_dialog_frame_square_yellow_9));
                }
                // Besides swapping to the yellow frame, this overlays a sized mask on the left
                // image and clears highLight.
                showHighlightMaskLeft(holder, true);
            } else {
                if (position == 0) {
                    if (type == 1) {
                        frame.setBackgroundResource(Tools.getResourceId(context,
                                R.attr.drawable_bg_dialog_frame_square_left_9));
                    } else {
                        frame.setBackgroundResource(Tools.getResourceId(context,
                                R.attr.drawable_bg_dialog_frame_left_9));
                    }
                } else {
                    frame.setBackgroundResource(Tools.getResourceId(context,
                            R.attr.drawable_bg_dialog_frame_square_left_9));
                }
                // Hides any mask left visible by an earlier message bound to this recycled holder.
                // The coloured-bubble branch above never touches the mask.
                showHighlightMaskLeft(holder, false);
            }
        }

    }


    private void shakeRightContent(GroupChatMessageHolder holder) {
        showShakeAnimation(holder.rightContent);
    }

    private void shakeLeftContent(GroupChatMessageHolder holder) {
        showShakeAnimation(holder.leftContent);
    }

    /**
     * All views share the single mShakeAnimation instance. Clearing highLight here makes the
     * highlight one-shot.
     */
    private void showShakeAnimation(View view) {
        view.startAnimation(mShakeAnimation);
        highLight = false;
    }

    /**
     * Slides from +offset to -offset, then plays once in reverse, so one shake lasts 2 * duration
     * ms. With duration 100 and offset 10 it moves 20 px each way over 200 ms in total. Returns
     * the same view it was given.
     */
    public static View makeMeShake(View view, int duration, int offset) {
        Animation anim = new TranslateAnimation(offset, -offset, 0, 0);
        anim.setDuration(duration);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(1);
        //Setting interpolator to the object.
        anim.setInterpolator(new BounceInterpolator());
        view.startAnimation(anim);
        return view;
    }

    private void showHighlightMaskRight(GroupChatMessageHolder holder, boolean isHighlight) {
        if (isHighlight) {
            // The mask copies the image's layout size so it covers exactly the image. A
            // WRAP_CONTENT or MATCH_PARENT value is copied as that constant, not as a pixel size.
            int w = holder.imgRight.getLayoutParams().width;
            int h = holder.imgRight.getLayoutParams().height;
            holder.imageHighlightRightMask.getLayoutParams().width = w;
            holder.imageHighlightRightMask.getLayoutParams().height = h;
            // Assigning width and height on the existing params does not trigger a layout pass on
            // its own.
            holder.imageHighlightRightMask.requestLayout();
            holder.imageHighlightRightMask.setVisibility(View.VISIBLE);
            // mAnimator is one shared instance. Retargeting it moves the animation to this mask,
            // so only one mask animates at a time.
            mAnimator.setTarget(holder.imageHighlightRightMask);
            mAnimator.start();
            highLight = false;
        } else {
            holder.imageHighlightRightMask.setVisibility(View.GONE);
        }

    }

    private void showHighlightMaskLeft(GroupChatMessageHolder holder, boolean isHighlight) {
        if (isHighlight) {
            int w = holder.imgLeft.getLayoutParams().width;
            int h = holder.imgLeft.getLayoutParams().height;
            // Same sizing as the right-hand mask: the mask takes the left image's layout width and
            // height so it overlays it exactly.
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

    private void hideDialogIfNotForwarded(GroupChatMessageHolder holder, GroupChatMessage message, View dialogFrame) {
        // Only a non-forwarded image, video or gif loses its bubble background. A forwarded one
        // keeps the frame behind its forward header. Any other frame is left unchanged.
        if (getForwardType(message) == 0) {
            if (dialogFrame == holder.imageFrameRight || dialogFrame == holder.videoFrameRight || dialogFrame == holder.gifFrameRight) {
                dialogFrame.setBackgroundResource(android.R.color.transparent);
            } else if (dialogFrame == holder.imageFrameLeft || dialogFrame == holder.videoFrameLeft || dialogFrame == holder.gifFrameLeft) {
                dialogFrame.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    // 0: not forwarded, 1: forwarded anonymously ("*"), 2: forwarded from a named sender
    private int getForwardType(GroupChatMessage message) {
        // The message body is parsed again on every call, including the calls from the
        // handle...ForwardedMsgUI methods. Only 0, 1 or 2 is ever returned, so the callers'
        // switches need no default.
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        boolean isForward = !msgContentBean.getForwardFrom().isEmpty();
        String forwardFrom = msgContentBean.getForwardFrom();
        int forwardType;
        if (isForward) {
            if (forwardFrom.equals("*")) {
                forwardType = 1;
            } else {
                forwardType = 2;
            }
        } else {
            forwardType = 0;
        }
        return forwardType;
    }

    private void handleDialogFrameShoeHide(GroupChatMessageHolder holder, GroupChatMessage message, View dialogFrame, boolean isAnimShown) {
        // Same rule as hideDialogIfNotForwarded, but applied only when isAnimShown is true;
        // otherwise the background is left as it is.
        if (isAnimShown && getForwardType(message) == 0) {
            if (dialogFrame == holder.imageFrameRight || dialogFrame == holder.videoFrameRight || dialogFrame == holder.gifFrameRight) {
                dialogFrame.setBackgroundResource(android.R.color.transparent);
            } else if (dialogFrame == holder.imageFrameLeft || dialogFrame == holder.videoFrameLeft || dialogFrame == holder.gifFrameLeft) {
                dialogFrame.setBackgroundResource(android.R.color.transparent);
            }
        }
    }

    private void handleRightForwardedMsgUI(GroupChatMessageHolder holder, GroupChatMessage message, View dialogFrame) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        int forwardType = getForwardType(message);

        // Each case must set the forward views for the matching frame, because holders are
        // recycled. A frame matching none of the branches, such as a gif frame, is left unchanged.
        switch (forwardType) {
            case 1:
                if (dialogFrame == holder.textMessageFrameRight) {
                    holder.textForwardRight.setText(R.string.text_forwarded);
                    // Clears any sender name left by an earlier message bound to this holder. The
                    // anonymous "*" value is never shown.
                    holder.textForwardFromRight.setText("");
                    holder.textForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.imageFrameRight) {
                    holder.imageForwardRight.setText(R.string.text_forwarded);
                    holder.imageForwardFromRight.setText("");
                    holder.imageForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.audioMessageRight) {
                    holder.audioForwardRight.setText(R.string.text_forwarded);
                    holder.audioForwardFromRight.setText("");
                    holder.audioForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.videoFrameRight) {
                    holder.videoForwardRight.setText(R.string.text_forwarded);
                    holder.videoForwardFromRight.setText("");
                    holder.videoForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.fileFrameRight) {
                    holder.fileForwardRight.setText(R.string.text_forwarded);
                    holder.fileForwardFromRight.setText("");
                    holder.fileForwardFrameRight.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (dialogFrame == holder.textMessageFrameRight) {
                    holder.textForwardRight.setText(R.string.text_forward_from);
                    // Shows the raw forwardFrom string as the sender label.
                    holder.textForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.textForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.imageFrameRight) {
                    holder.imageForwardRight.setText(R.string.text_forward_from);
                    holder.imageForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.imageForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.audioMessageRight) {
                    holder.audioForwardRight.setText(R.string.text_forward_from);
                    holder.audioForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.audioForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.videoFrameRight) {
                    holder.videoForwardRight.setText(R.string.text_forward_from);
                    holder.videoForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.videoForwardFrameRight.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.fileFrameRight) {
                    holder.fileForwardRight.setText(R.string.text_forward_from);
                    holder.fileForwardFromRight.setText(msgContentBean.getForwardFrom());
                    holder.fileForwardFrameRight.setVisibility(View.VISIBLE);
                }
                break;
            case 0:
                // Hides the forward header that an earlier forwarded message may have made visible
                // in this recycled holder.
                if (dialogFrame == holder.textMessageFrameRight) {
                    holder.textForwardFrameRight.setVisibility(View.GONE);
                } else if (dialogFrame == holder.imageFrameRight) {
                    holder.imageForwardFrameRight.setVisibility(View.GONE);
                } else if (dialogFrame == holder.audioMessageRight) {
                    holder.audioForwardFrameRight.setVisibility(View.GONE);
                } else if (dialogFrame == holder.videoFrameRight) {
                    holder.videoForwardFrameRight.setVisibility(View.GONE);
                } else if (dialogFrame == holder.fileFrameRight) {
                    holder.fileForwardFrameRight.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void handleLeftForwardedMsgUI(GroupChatMessageHolder holder, GroupChatMessage message, View dialogFrame) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
        int forwardType = getForwardType(message);

        // Mirrors handleRightForwardedMsgUI for the left-side frames and their forward views.
        switch (forwardType) {
            case 1:
                if (dialogFrame == holder.textMessageFrameLeft) {
                    holder.textForwardLeft.setText(R.string.text_forwarded);
                    // Clears any sender name left by an earlier message bound to this holder. The
                    // anonymous "*" value is never shown.
                    holder.textForwardFromLeft.setText("");
                    holder.textForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.imageFrameLeft) {
                    holder.imageForwardLeft.setText(R.string.text_forwarded);
                    holder.imageForwardFromLeft.setText("");
                    holder.imageForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.audioMessageLeft) {
                    holder.audioForwardLeft.setText(R.string.text_forwarded);
                    holder.audioForwardFromLeft.setText("");
                    holder.audioForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.videoFrameLeft) {
                    holder.videoForwardLeft.setText(R.string.text_forwarded);
                    holder.videoForwardFromLeft.setText("");
                    holder.videoForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.fileFrameLeft) {
                    holder.fileForwardLeft.setText(R.string.text_forwarded);
                    holder.fileForwardFromLeft.setText("");
                    holder.fileForwardFrameLeft.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (dialogFrame == holder.textMessageFrameLeft) {
                    holder.textForwardLeft.setText(R.string.text_forward_from);
                    holder.textForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.textForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.imageFrameLeft) {
                    holder.imageForwardLeft.setText(R.string.text_forward_from);
                    holder.imageForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.imageForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.audioMessageLeft) {
                    holder.audioForwardLeft.setText(R.string.text_forward_from);
                    holder.audioForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.audioForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.videoFrameLeft) {
                    holder.videoForwardLeft.setText(R.string.text_forward_from);
                    holder.videoForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.videoForwardFrameLeft.setVisibility(View.VISIBLE);
                } else if (dialogFrame == holder.fileFrameLeft) {
                    holder.fileForwardLeft.setText(R.string.text_forward_from);
                    holder.fileForwardFromLeft.setText(msgContentBean.getForwardFrom());
                    holder.fileForwardFrameLeft.setVisibility(View.VISIBLE);
                }
                break;
            case 0:
                // Hides the forward header that an earlier forwarded message may have made visible
                // in this recycled holder.
                if (dialogFrame == holder.textMessageFrameLeft) {
                    holder.textForwardFrameLeft.setVisibility(View.GONE);
                } else if (dialogFrame == holder.imageFrameLeft) {
                    holder.imageForwardFrameLeft.setVisibility(View.GONE);
                } else if (dialogFrame == holder.audioMessageLeft) {
                    holder.audioForwardFrameLeft.setVisibility(View.GONE);
                } else if (dialogFrame == holder.videoFrameLeft) {
                    holder.videoForwardFrameLeft.setVisibility(View.GONE);
                } else if (dialogFrame == holder.fileFrameLeft) {
                    holder.fileForwardFrameLeft.setVisibility(View.GONE);
                }
                break;
        }
    }



}
