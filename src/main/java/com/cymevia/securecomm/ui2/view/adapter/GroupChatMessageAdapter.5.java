package com.cymevia.securecomm.ui2.view.adapter;
import android.view.View;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.GroupAnncounceContent;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.BaseChatRoomActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Binds group chat messages to holders. When highLight is set, the message whose global id equals
 * targetGlobalId is drawn highlighted, and lastChatMessage marks the newest message for extra
 * spacing.
 */
public class GroupChatMessageAdapter extends BaseMessageAdapter {
    private BaseActivity context;
    private String account;
    private SimpleDateFormat timeFormat;
    private boolean highLight;
    private long targetGlobalId;
    private int textEditColor, textReadColor;
    private int PADDING_BUBBLE;
    private GroupChatMessage lastChatMessage;



    /**
     * Shows only the announcement text and hides the call frame and the left, right and centre
     * bubbles. The message status decides how the text is built.
     */
    private void handleMsgTypeGroupAnnounce(GroupChatMessageHolder holder, GroupChatMessage message) {
        holder.groupCallMsgFrame.setVisibility(View.GONE);
        holder.textAnnounce.setVisibility(View.VISIBLE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);

        // mechanism to handle different announcement types
        int status = message.getStatus();
        // Statuses 100 and 301 carry plain text, 500 carries a timer value, and every other status
        // carries JSON that is parsed into GroupAnncounceContent.
        if (status == 100 || status == 301) {
            // plain text announcement
            holder.textAnnounce.setText(message.getMsg());
        } else if (status == 500) {
            // disappearing message timer, the message holds the time value
            long burnTime = Long.parseLong(message.getMsg());
            // A timer of 0 means disappearing messages were switched off.
            if (burnTime == 0L) {
                holder.textAnnounce.setText(context.getString(R.string.msg_you_disabled_disappearing_messages));
            } else {
                // This requires the adapter's context to be a BaseChatRoomActivity, otherwise the
                // cast throws ClassCastException.
                String timeName = ((BaseChatRoomActivity) context).getTimeName(burnTime);
                holder.textAnnounce.setText(context.getString(R.string.msg_you_changed_your_disappearing_messages_to, timeName));
            }
        } else {
            // JSON announcement
            GroupAnncounceContent groupAnncounceContent = DataManager.fromJson(new Gson(),
                    message.getMsg(), GroupAnncounceContent.class);
            // If parsing yields null, no announcement text is set in this branch.
            if (groupAnncounceContent != null) {
                String content;
                switch (message.getStatus()) {
                    case 12://12: change title
                        // When actor and message are equal, the shorter format that takes only the
                        // actor is used.
                        if (groupAnncounceContent.getActor().equals(groupAnncounceContent.getMessage())) {
                            content = context.getString(R.string.group_announce_12_2, groupAnncounceContent.getActor());
                            holder.textAnnounce.setText(content);
                        } else {
                            // The comma list is only respaced for display, for example "a,b,c"
                            // becomes "a, b, c".
                            String newListName = groupAnncounceContent.getMessage().replace(",", ", ");
                            content = context.getString(R.string.group_announce_12_1, groupAnncounceContent.getActor(), newListName);
                            holder.textAnnounce.setText(content);
                        }
                        break;
                    case 18:
                        content = context.getString(R.string.group_announce_18, groupAnncounceContent.getActor());
                        holder.textAnnounce.setText(content);
                        break;
                    case 70:
                        content = groupAnncounceContent.getMessage();
                        content = context.getString(R.string.group_announce_70, content);
                        holder.textAnnounce.setText(content);
                        break;
                    case 23:
                        // This case reads the top-level "content" field from the raw message
                        // itself, not from the parsed bean. Lenient mode accepts relaxed JSON
                        // syntax.
                        JsonReader groupAnnounceReader = new JsonReader(new StringReader(message.getMsg()));
                        groupAnnounceReader.setLenient(true);
                        JsonObject groupAnnounceJson = new JsonParser().parse(groupAnnounceReader).getAsJsonObject();
                        content = groupAnnounceJson.get("content").getAsString();
                        content = context.getString(R.string.group_announce_12_2, content);
                        holder.textAnnounce.setText(content);
                        break;
                    case 13://13: change icon
                        // The message field may itself be JSON carrying a "title". Any failure
                        // while reading it falls through to the catch block, which shows the raw
                        // message instead.
                        try {
                            JsonReader groupIconReader = new JsonReader(new StringReader(groupAnncounceContent.getMessage()));
                            groupIconReader.setLenient(true);
                            JsonObject groupIconMessage = new JsonParser().parse(groupIconReader).getAsJsonObject();
                            content = context.getString(R.string.group_announce_13, groupAnncounceContent.getActor(), groupIconMessage.get("title").getAsString());
                            holder.textAnnounce.setText(content);
                        } catch (Exception e) {
                            // Fall back to the raw message when it is not JSON
                            content = context.getString(R.string.group_announce_13, groupAnncounceContent.getActor(), groupAnncounceContent.getMessage());
                            holder.textAnnounce.setText(content);
                        }
                        break;
                    case 26:
                        // Only this case checks the message for null. When it is null, nothing is
                        // shown.
                        if (groupAnncounceContent.getMessage() != null) {
                            String newRole = groupAnncounceContent.getMessage().replace(",", ", ");
                            content = context.getString(R.string.group_announce_26, groupAnncounceContent.getActor(), newRole);
                            holder.textAnnounce.setText(content);
                        }
                        break;
                    case 27:
                        String newListMember = groupAnncounceContent.getMessage().replace(",", ", ");
                        content = context.getString(R.string.group_announce_27, groupAnncounceContent.getActor(), newListMember);
                        holder.textAnnounce.setText(content);
                        break;
                    case 28:
                        // State 0 selects the 28_0 text; any other state selects 28_1.
                        int state = groupAnncounceContent.getState();
                        String userName = groupAnncounceContent.getUserName();
                        if (state == 0) {
                            content = context.getString(R.string.group_announce_28_0, userName);
                            holder.textAnnounce.setText(content);
                        } else {
                            content = context.getString(R.string.group_announce_28_1, userName);
                            holder.textAnnounce.setText(content);
                        }
                        break;
                    case 17:
                        content = groupAnncounceContent.getActor();
                        content = context.getString(R.string.group_announce_12_2, content);
                        holder.textAnnounce.setText(content);
                        break;
                    case 11:
                        String newListName = groupAnncounceContent.getMessage().replace(",", ", ");
                        content = context.getString(R.string.group_announce_11, groupAnncounceContent.getActor(), newListName);
                        holder.textAnnounce.setText(content);
                        break;
                    case 500:
                        String actor_name = groupAnncounceContent.getActor();
                        content = context.getString(R.string.group_announce_18, actor_name);
                        holder.textAnnounce.setText(content);
                        break;
                }
            }
        }

        // add a trailing line break to the latest message
        if (lastChatMessage != null && lastChatMessage.getId() == message.getId()) {
            String text = holder.textAnnounce.getText() + "\n";
            holder.textAnnounce.setText(text);
        }
    }

    /**
     * Returns true only when the conference call value is 2, meaning a member left the call. In
     * that case only the call frame stays visible; otherwise the call frame is hidden too and
     * false is returned.
     */
    private boolean isHandleMsgTypeGroupCallLeave(GroupChatMessageHolder holder, GroupChatMessage message) {
        holder.textAnnounce.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.GONE);

        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        int hasLeaveGroupCall = msgContentBean.getConferenceCall();

        // 2: a member left the conference call
        if (hasLeaveGroupCall == 2) {
            String name = message.getOwnerName();
            holder.groupCallMsgFrame.setVisibility(View.VISIBLE);
            String text = context.getString(R.string.leave_conference_call, name);
            holder.textGroupCallMsg.setText(text);
            return true;
        } else {
            holder.groupCallMsgFrame.setVisibility(View.GONE);
        }
        return false;
    }

    private void handleLastMessageSpace(GroupChatMessageHolder holder, GroupChatMessage message) {
        // The bottom spacer is shown only for the newest message, and never for msgType 100.
        if (message.getMsgType() != 100) {
            if (lastChatMessage != null && lastChatMessage.getId() == message.getId()) {
                holder.lastMessageSpace.setVisibility(View.VISIBLE);
            } else {
                holder.lastMessageSpace.setVisibility(View.GONE);
            }
        } else {
            holder.lastMessageSpace.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a post in the centre bubble. It displays either the first attached file, the attached
     * image, or the note text, in that order of preference.
     */
    private void handleMsgTypeNewPost(GroupChatMessageHolder holder, GroupChatMessage message) {
        holder.groupCallMsgFrame.setVisibility(View.GONE);
        holder.textAnnounce.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.VISIBLE);

        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());

        // show the poster's user name and thumbnail
        handlePostUserName(holder, message);
        handlePostThumbView(holder, message);
        // Clips the thumbnail to its outline, so the image follows the background's shape.
        holder.imgPostMemberThumb.setClipToOutline(true);

        /*if the note has a file or an image then show it here, otherwise show the message text*/
        if (msgContentBean.isNoteHaveFile()) {
            holder.textNoteMessage.setVisibility(View.GONE);
            holder.centerContent.setVisibility(View.VISIBLE);
            holder.textNoteFileName.setText(msgContentBean.getNoteFileName());
            // The extension is compared in lower case with its dot. For example, " Report.PDF "
            // gives ".pdf", "a.tar.gz" gives ".gz", which shows the generic icon, and a name with
            // no dot keeps the generic icon.
            String filename = msgContentBean.getNoteFileName().trim().toLowerCase();
            String ext = "";
            if (filename.contains(".")) {
                ext = filename.substring(filename.lastIndexOf("."));
            }
            int resId = R.drawable.ic_chat_bubble_file;
            switch (ext) {
                case ".rec":
                    resId = R.drawable.ic_chat_bubble_rec;
                    break;
                case ".doc":
                case ".docx":
                    resId = R.drawable.ic_chat_bubble_doc;
                    break;
                case ".ppt":
                case ".pptx":
                    resId = R.drawable.ic_chat_bubble_ppt;
                    break;
                case ".xlsx":
                case ".xls":
                case ".csv":
                    resId = R.drawable.ic_chat_bubble_xls;
                    break;
                case ".pdf":
                    resId = R.drawable.ic_chat_bubble_pdf;
                    break;
                case ".zip":
                    resId = R.drawable.ic_chat_bubble_zip;
                    break;
                case ".txt":
                    resId = R.drawable.ic_chat_bubble_txt;
                    break;
            }
            holder.imageNoteFileIcon.setImageResource(resId);
        } else if (msgContentBean.isNoteHaveImage()) {
            holder.textNoteMessage.setVisibility(View.GONE);
            holder.centerContent.setVisibility(View.VISIBLE);
            holder.imageNoteFileIcon.setImageResource(R.drawable.ic_chat_bubble_img);
            holder.textNoteFileName.setText(msgContentBean.getNoteImageName());
        } else {
            holder.textNoteMessage.setVisibility(View.VISIBLE);
            holder.textNoteMessage.setText(msgContentBean.getNoteMsg());//showing the message only
            holder.centerContent.setVisibility(View.GONE);
        }

        // The badge counts files beyond the first one shown, so 3 files display "+2" and a single
        // file shows no badge.
        if (msgContentBean.getNoteFileCount() > 1) {
            holder.frameFileCount.setVisibility(View.VISIBLE);
            holder.textNoteFileCount.setText("+" + (msgContentBean.getNoteFileCount() - 1));
        } else {
            holder.frameFileCount.setVisibility(View.GONE);
        }
    }

    private void initMsgOwn(GroupChatMessageHolder holder, GroupChatMessage message, Date checkMessageTime) {
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.VISIBLE);
        holder.centerMessage.setVisibility(View.GONE);

        String dateString = timeFormat.format(checkMessageTime);
        holder.textTimeRight.setText(dateString);
        // Read-to-delete messages keep the read colour even when a burn time is set. Only other
        // messages with a positive burn time use the edit colour.
        if (message.isReadToDeleteMsg()) {
            holder.textRead.setTextColor(textReadColor);
        } else if (message.getBurn_time() > 0) {
            holder.textRead.setTextColor(textEditColor);
        } else {
            holder.textRead.setTextColor(textReadColor);
        }
    }

    private void enableDialogRightFrame(GroupChatMessageHolder holder, View rightFrame) {
        // The view must carry an Integer under tag_dialog_type, or the unboxing cast throws. Type
        // 0 passes a single 0 corner radius, so the bubble has one square corner; any other type
        // rounds all four corners with 8.
        int type = (int) rightFrame.getTag(R.id.tag_dialog_type);
        int chatBubbleColor = PreferenceUtil.getInstance().getBubbleColor(account);
        String attrColor;
        // Only values 1 to 19 map to a colour attribute; 0, negatives and values above 19 fall
        // back to chat_bubble_0. For example, 7 becomes "chat_bubble_7" and 25 becomes
        // "chat_bubble_0".
        if (chatBubbleColor > 0 && chatBubbleColor <= 19) {
            attrColor = "chat_bubble_" + chatBubbleColor;
        } else {
            attrColor = "chat_bubble_0";
        }
        // The custom colour is used only when both the global feature flag and this account's
        // display preference are on. Otherwise the themed drawable resources are used.
        if (ConstantUtil.ENABLE_CHAT_BUBBLE_FEATURE && PreferenceUtil.getInstance().getEnableDisplayBubbleColor(account)) {
            // With custom colours, highlighting does not change the colour and only shakes the
            // bubble. In the resource branch below, highlighting swaps in the yellow drawable
            // instead and does not shake.
            if (highLight && (holder.message.getGlobalId() == targetGlobalId)) {
                if (type == 0) {
                    rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 0, 8, 8));
                } else {
                    rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 8, 8, 8));
                }
                shakeRightContent(holder);
            } else {
                if (type == 0) {
                    rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 0, 8, 8));
                } else {
                    rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 8, 8, 8));
                }
            }
        } else {
            if (highLight && (holder.message.getGlobalId() == targetGlobalId)) {
                if (type == 0) {
                    rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_right_9));
                } else {
                    rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                }
            } else {
                if (type == 0) {
                    rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_right_9));
                } else {
                    rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
                }
            }
        }
        // Set the padding again after the background, because on Android giving a view a
        // background drawable that has its own padding, such as a nine-patch, replaces the view's
        // padding.
        rightFrame.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
    }

    private void enableDialogLeftFrame(GroupChatMessageHolder holder, View leftFrame) {
        int type = (int) leftFrame.getTag(R.id.tag_dialog_type);
        String attrColor;
        // Other members' colours come from the per-account map keyed by owner. A missing owner, or
        // a value outside 1 to 19, gives chat_bubble_default rather than chat_bubble_0.
        if (GlobalData.getInstance(account).getMemberBubbleColorHashMap().containsKey(holder.message.getOwner())) {
            int chatBubbleColor = (Integer) GlobalData.getInstance(account).getMemberBubbleColorHashMap().get(holder.message.getOwner());
            if (chatBubbleColor > 0 && chatBubbleColor <= 19) {
                attrColor = "chat_bubble_" + chatBubbleColor;
            } else {
                attrColor = "chat_bubble_default";
            }
        } else {
            attrColor = "chat_bubble_default";
        }

        if (ConstantUtil.ENABLE_CHAT_BUBBLE_FEATURE && PreferenceUtil.getInstance().getEnableDisplayBubbleColor(account)) {
            if (highLight && (holder.message.getGlobalId() == targetGlobalId)) {
                if (type == 0) {
                    leftFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 0, 8, 8, 8));
                } else {
                    leftFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 8, 8, 8));
                }
                shakeLeftContent(holder);
            } else {
                if (type == 0) {
                    leftFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 0, 8, 8, 8));
                } else {
                    leftFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 8, 8, 8));
                }
            }
        } else {
            if (highLight && (holder.message.getGlobalId() == targetGlobalId)) {
                if (type == 0) {
                    leftFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_left_9));
                } else {
                    leftFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                }
            } else {
                if (type == 0) {
                    leftFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_left_9));
                } else {
                    leftFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_left_9));
                }
            }
        }
        leftFrame.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
    }

    private void enableImageDialogRightFrame(GroupChatMessageHolder holder, View rightFrame, int numberOfImages) {
        int type = (int) rightFrame.getTag(R.id.tag_dialog_type);
        // The stored value is used as it is with no range check. For example, 5 becomes
        // "chat_bubble_5".
        String attrColor = "chat_bubble_" + PreferenceUtil.getInstance().getBubbleColor(account);
        if (ConstantUtil.ENABLE_CHAT_BUBBLE_FEATURE && PreferenceUtil.getInstance().getEnableDisplayBubbleColor(account)) {
            if (highLight && (holder.message.getGlobalId() == targetGlobalId)) {
                if (type == 0) {
                    // A single image uses the fully rounded shape, and several images use the
                    // shape with one square corner. The resource branch below keeps the same
                    // pairing with its square and tailed drawables.
                    if (numberOfImages == 1) {
                        rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 8, 8, 8));
                    } else {
                        rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 0, 8, 8));
                    }
                } else {
                    rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 8, 8, 8));
                }
                shakeRightContent(holder);
            } else {
                if (type == 0) {
                    if (numberOfImages == 1) {
                        rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 8, 8, 8));
                    } else {
                        rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 0, 8, 8));
                    }
                } else {
                    rightFrame.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 8, 8, 8, 8));
                }
            }
        } else {
            if (highLight && (holder.message.getGlobalId() == targetGlobalId)) {
                if (type == 0) {
                    if (numberOfImages == 1) {
                        rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                    } else {
                        rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_yellow_right_9));
                    }
                } else {
                    rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_yellow_9));
                }
                // Without custom colours, the highlight is shown with a mask overlay rather than a
                // shake. The mask is switched off again for every other message.
                showHighlightMaskRight(holder, true);
            } else {
                if (type == 0) {
                    if (numberOfImages == 1) {
                        rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
                    } else {
                        rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_right_9));
                    }
                } else {
                    rightFrame.setBackgroundResource(Tools.getResourceId(context, R.attr.drawable_bg_dialog_frame_square_right_9));
                }
                showHighlightMaskRight(holder, false);
            }
        }
    }
}
