package com.cymevia.securecomm.ui2.view.adapter;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.core.content.ContextCompat;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * This is a ListView adapter for group chat rows. Each row's GroupChatMessageHolder is kept in the
 * view tag and rebound on every getView. All visibility and listener state is reset per bind
 * because views are reused.
 */
public class GroupChatMessageAdapter extends BaseMessageAdapter {
    private EventListener listener;
    private String account;

    private BaseActivity context;
    private LayoutInflater inflater;
    private SimpleDateFormat timeFormat;
    private Handler mHandler;
    private long unsendMsgId;

    private boolean fNeedRefresh = false;
    private boolean showCheckBox = false;
    private ChatMessageAdapter.SelectType selectType = ChatMessageAdapter.SelectType.None;
    private ArrayList<GroupChatMessage> selectMessage = new ArrayList<>();
    private java.util.List<GroupChatMessage> chatList;
    private GroupChatMessage firstUnreadChatMessage;
    private OnMediaClickListener mediaClickListener;
    private java.util.List<Boolean> firstDay;
    private HashMap<Long, Integer> messageReadCount = new HashMap<>();

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        GroupChatMessageHolder holder;

        if (convertView == null) {
            view       = inflater.inflate(R.layout.item_message, parent, false);
            holder     = initHolder(view, parent);
        } else {
            view = convertView;
            holder = (GroupChatMessageHolder) view.getTag();
        }

        // When position is past the list, the view is returned without binding instead of throwing
        // on get.
        if(position >= chatList.size()) return view;
        if (holder.unPlayedLeft != null) holder.unPlayedLeft.setVisibility(View.GONE);
        GroupChatMessage message = chatList.get(position);
        MqttClientManager.getInstance(account).checkContactProfile(message.getOwner());

        setMessageToTag(holder, message);

        setFeedbackRecord(holder, message);

        boolean isNewMessage;

        // isNewMessage is false only when this recycled row already showed the same message id
        // with the same text. The image, video and sticker handlers receive it as a flag, so it
        // must be computed before holder.message is overwritten below.
        if (holder.message != null && !holder.message.toString().isEmpty() &&
                holder.message.getId() == message.getId() &&
                holder.message.getMsg().equals(message.getMsg())) {
            isNewMessage = false;
        } else {
            isNewMessage = true;
        }
        holder.message = message;

        holder.checkFrame.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
        // The checked state comes from selectMessage, not the view, because rows are recycled
        // across messages.
        holder.checkSelect.setChecked(selectMessage.contains(message));
        holder.shareMediaImgRight.setOnClickListener((v) -> listener.onShowShareFunctionBottomSheet(message));
        holder.shareMediaImgLeft.setOnClickListener((v) -> listener.onShowShareFunctionBottomSheet(message));
        // The share buttons are reset to hidden on every bind, since a recycled row may have shown
        // them.
        holder.shareMediaImgRight.setVisibility(View.GONE);
        holder.shareMediaImgLeft.setVisibility(View.GONE);
        adjustItemInterval(position, message, holder);

        setDialogType(position, message, holder);

        if (selectType == ChatMessageAdapter.SelectType.Forward) {
            // type 0 is always forwardable; types 2, 3, 6, 8 and 34 only within the last 30 days
            long limit = SyncTimeUtil.getTime() - 2592000000L;
            boolean enable = message.getMsgType() == 0
                    || (message.getMsgType() == 2 && message.getTrTime() > limit)
                    || (message.getMsgType() == 3 && message.getTrTime() > limit)
                    || (message.getMsgType() == 6 && message.getTrTime() > limit)
                    || (message.getMsgType() == 8 && message.getTrTime() > limit)
                    || (message.getMsgType() == 34 && message.getTrTime() > limit);

            holder.checkSelect.setEnabled(enable);
            // INVISIBLE rather than GONE keeps the checkbox's space, so forwardable and
            // non-forwardable rows stay aligned.
            holder.checkSelect.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
        } else {
            // The checkbox is re-enabled on every bind because a recycled row may have been
            // disabled during forward selection.
            holder.checkSelect.setEnabled(true);
            holder.checkSelect.setVisibility(View.VISIBLE);
        }

        if (showCheckBox) {
            // In selection mode the context menu is removed, and a tap on the content toggles
            // selection instead.
            unregisterContextMenu(holder);

            final GroupChatMessageHolder finalHolder = holder;
            view.findViewById(R.id.contentFrame).setOnClickListener((v) -> {
                // Only enabled checkboxes toggle, so messages that cannot be forwarded cannot be
                // picked by tapping the content either.
                if (finalHolder.checkSelect.isEnabled()) {
                    finalHolder.checkSelect.toggle();

                    if (selectMessage.contains(message)) {
                        selectMessage.remove(message);
                    } else {
                        selectMessage.add(message);
                    }

                    mediaClickListener.onCheckChange(selectMessage.size());
                }
            });

            holder.btnUnsend.setVisibility(View.GONE);
        } else {
            registerContextMenu(holder);
            // The content click listener is cleared because a recycled row may still carry the
            // selection listener from selection mode.
            view.findViewById(R.id.contentFrame).setOnClickListener(null);

            // The unsend button shows only on the row whose id matches unsendMsgId, and only while
            // enableDeleteForEveryone still allows it.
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

        // The checkbox toggles its own checked state, so this listener only mirrors the change
        // into selectMessage and reports the new count.
        holder.checkSelect.setOnClickListener((v) -> {
            if (selectMessage.contains(message))
                selectMessage.remove(message);
            else
                selectMessage.add(message);

            mediaClickListener.onCheckChange(selectMessage.size());
        });

        holder.btnUnsend.setOnClickListener((v) -> mediaClickListener.onUnsendClick(message));
        // The date comes from the server time, the same time used for the day header.
        final Date date = new Date(message.getServerTime());
        view.setVisibility(View.VISIBLE);

        // firstDay is read by the same position, so it needs at least as many entries as chatList.
        // A day's first message shows the date, with the unread marker on a second line when it is
        // also the first unread.
        if (firstDay.get(position)) {
            String txt = MessageDateTimeConverter.getChatRoomDateTimeString(message.getServerTime());

            if (firstUnreadChatMessage != null && firstUnreadChatMessage.getId() == message.getId())
                txt += "\n" + context.getString(R.string.msg_unread);

            holder.dateFrame.setVisibility(View.VISIBLE);
            holder.textDate.setText(txt);
        } else {
            // A row that is not the first of its day still gets the date frame when it is the
            // first unread message, showing only the unread marker.
            if (firstUnreadChatMessage != null && firstUnreadChatMessage.getId() == message.getId()) {
                String txt = context.getString(R.string.msg_unread);
                holder.dateFrame.setVisibility(View.VISIBLE);
                holder.textDate.setText(txt);
            } else {
                holder.dateFrame.setVisibility(View.GONE);
            }
        }

        handleLastMessageSpace(holder, message);
        // Types 700, 900, 901, 903 and 904 render entirely in the center and return before the
        // own/other branches. Type 100 falls through, and type 130 returns early only when the
        // leave handler reports it handled the row.
        switch (message.getMsgType()) {
            case 700: {
                handleMsgTypeNewPost(holder, message);
                // Every early return sets the tag, because a recycled convertView is read back
                // with getTag and cast to the holder.
                view.setTag(holder);
                return view;
            }
            case 900: {
                handleMsgTypeKanbanNewCard(holder, message);
                view.setTag(holder);
                return view;
            }
            case 901: {
                handleMsgTypeKanbanMoveBoard(holder, message);
                view.setTag(holder);
                return view;
            }
            case 903: {
                handleMsgTypeKanbanExpireSoon(holder, message);
                view.setTag(holder);
                return view;
            }
            case 904: {
                handleMsgTypeKanbanExpired(holder, message);
                view.setTag(holder);
                return view;
            }
            case 100: {
                handleMsgTypeGroupAnnounce(holder, message);
                break;
            }
            case 130: {
                if (isHandleMsgTypeGroupCallLeave(holder, message)) {
                    view.setTag(holder);
                    return view;
                }
                break;
            }
            default: {
                holder.textAnnounce.setVisibility(View.GONE);
                holder.groupCallMsgFrame.setVisibility(View.GONE);
            }
        }

        // Own and received messages handle different type sets. Types 101, 105, 102–104, 400 and
        // 401 are handled only for other members. Any type without a case gets no type-specific
        // rendering.
        if (message.getOwner().equals(account)) {
            MsgContentBean messageContent = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
            initMsgOwn(holder, message, date);
            switch (message.getMsgType()) {
                case 0: {
                    handleMsgTypeMsgOwn(holder, message, messageContent);
                    break;
                }
                case 1: {
                    handleMsgTypeCallOwn(holder, message);
                    break;
                }
                case 2: {
                    handleMsgTypeImageOwn(holder, message, isNewMessage);
                    break;
                }
                case 6: {
                    handleMsgTypeVideoOwn(holder, message, isNewMessage);
                    break;
                }
                case 3: {
                    handleMsgTypeVoiceOwn(holder, message);
                    break;
                }
                case 7: {
                    handleMsgTypeGifOwn(holder, message);
                    break;
                }
                case 33: {
                    handleMsgTypeStickerOwn(holder, message, messageContent, isNewMessage);
                    break;
                }
                case 8: {
                    handleMsgTypeFileOwn(holder, message);
                    break;
                }
                case 34: {
                    handleMsgTypeContactInfoOwn(holder, message);
                    break;
                }
                case 701: {
                    handleMsgTypeSharePostOwn(holder, message, messageContent);
                    break;
                }
                case 702: {
                    handleMsgTypeNewComment(holder, message, messageContent, true);
                    break;
                }
                case 902: {
                    handleMsgTypeKanbanNewComment(holder, message, messageContent, true);
                    break;
                }
                case 906: {
                    handleMsgTypeShareKanbanCard(holder, message, messageContent, true);
                    break;
                }
                case 130: {
                    handleMsgTypeGroupCallOwn(holder, messageContent);
                    break;
                }
                case 402: {
                    handleMsgTypeDecodeFailOwn(holder);
                    break;
                }
            }

            handleNoteTypeOwn(holder, message);
        } else {
            // A type 100 message from another member gets only the announcement drawn above, with
            // no bubble, thumbnail or time.
            if (message.getMsgType() != 100) {
                MsgContentBean messageContent = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);
                initMsgContent(holder);
                handleImageThumb(holder, message);
                switch (message.getMsgType()) {
                    case 0:
                    case 101: {
                        handleMsgTypeMsg(holder, message, messageContent);
                        break;
                    }
                    case 1: {
                        handleMsgTypeCall(holder);
                        break;
                    }
                    case 2: {
                        handleMsgTypeImage(holder, message, isNewMessage);
                        break;
                    }
                    case 6: {
                        handleMsgTypeVideo(holder, message, isNewMessage);
                        break;
                    }
                    case 3: {
                        handleMsgTypeVoice(holder, message);
                        break;
                    }
                    case 7: {
                        handleMsgTypeGif(holder, message);
                        break;
                    }
                    case 33: {
                        handleMsgTypeSticker(holder, message, messageContent, isNewMessage);
                        break;
                    }
                    case 8:
                    case 105: {
                        handleMsgTypeFile(holder, message);
                        break;
                    }
                    case 34: {
                        handleMsgTypeContactInfo(holder, message);
                        break;
                    }
                    case 102: {
                        handleMsgTypeAnnounceImage(holder);
                        break;
                    }
                    case 103: {
                        handleMsgTypeAnnounceUnknown(holder);
                        break;
                    }
                    case 104: {
                        handleMsgTypeAnnounceLoading(holder);
                        break;
                    }
                    case 400: {
                        handleMsgTypeDeleteMsg(holder);
                        break;
                    }
                    case 401: {
                        handleMsgTypeExpiredMsg(holder);
                        break;
                    }
                    case 402: {
                        handleMsgTypeDecodeFail(holder);
                        break;
                    }
                    case 701: {
                        handleMsgTypeSharePost(holder, message, messageContent);
                        break;
                    }
                    case 702: {
                        handleMsgTypeNewComment(holder, message, messageContent, false);
                        break;
                    }
                    case 902: {
                        handleMsgTypeKanbanNewComment(holder, message, messageContent, false);
                        break;
                    }
                    case 906: {
                        handleMsgTypeShareKanbanCard(holder, message, messageContent, false);
                        break;
                    }
                    case 130: {
                        handleMsgTypeGroupCall(holder, messageContent);
                        break;
                    }
                }

                handleNoteType(holder, message);
                handleThumbView(holder, message);
                handleIsReadToDeleteMsg(holder, message);
                adjustThumbAndUserName(position, message, holder);
                holder.textTimeLeft.setText(timeFormat.format(date));
            }
        }

        view.setTag(holder);
        return view;
    }

    /**
     * This is the shared layout for Kanban and post notices. It hides every bubble, note and
     * center content and shows only the center frame, so the callers fill in textPostUserName.
     */
    private void handleMsgTypeKanbanUI(GroupChatMessageHolder holder) {
        holder.groupCallMsgFrame.setVisibility(View.GONE);
        holder.textAnnounce.setVisibility(View.GONE);

        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);

        holder.centerMessage.setVisibility(View.VISIBLE);
        holder.textNoteMessage.setVisibility(View.GONE);

        holder.centerContent.setVisibility(View.GONE);
    }

    private void handleMsgTypeKanbanNewCard(GroupChatMessageHolder holder, GroupChatMessage message) {
        handleMsgTypeKanbanUI(holder);
        handleKanbanThumbView(holder, message);

        holder.imgPostMemberThumb.setClipToOutline(true);
        // The sender is shown with the self label when the owner is this account, otherwise with
        // the contact's display name.
        String displayName = message.getOwner().equals(account) ? context.getString(R.string.msg_last_message_sender_self) : getOrCreateContact(message.getOwner()).getNameForDisplay();
        MsgContentBean messageContent = new MsgContentBean(message.getMsg(), message.getMsgType());

        holder.textPostUserName.setVisibility(View.VISIBLE);
        String txt = displayName + " " + context.getString(R.string.kanban_log_2, messageContent.getCardTitle(), messageContent.getBoardTitle());
        holder.textPostUserName.setText(txt);

        int colorAttr = Tools.getAttrColor(context, R.attr.color_text_title);
        holder.textPostUserName.setTextColor(colorAttr);
        // The compound drawables are cleared because a recycled row may still carry the due-day
        // icon set for expired cards.
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    private void handleMsgTypeKanbanMoveBoard(GroupChatMessageHolder holder, GroupChatMessage message) {
        handleMsgTypeKanbanUI(holder);
        handleKanbanThumbView(holder, message);

        holder.imgPostMemberThumb.setClipToOutline(true);
        String displayName = message.getOwner().equals(account) ? context.getString(R.string.msg_last_message_sender_self) : getOrCreateContact(message.getOwner()).getNameForDisplay();
        MsgContentBean messageContent = new MsgContentBean(message.getMsg(), message.getMsgType());

        holder.textPostUserName.setVisibility(View.VISIBLE);
        String txt = displayName + " " + context.getString(R.string.kanban_log_12, messageContent.getCardTitle(), messageContent.getBoardTitle(), messageContent.getNewBoardTitle());
        holder.textPostUserName.setText(txt);

        int colorAttr = Tools.getAttrColor(context, R.attr.color_text_title);
        holder.textPostUserName.setTextColor(colorAttr);
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    private void handleMsgTypeKanbanExpireSoon(GroupChatMessageHolder holder, GroupChatMessage message) {
        MsgContentBean messageContent = new MsgContentBean(message.getMsg(), message.getMsgType());
        handleMsgTypeKanbanUI(holder);
        // Due-date notices have no actor, so the member thumbnail is hidden.
        holder.imgPostMemberThumb.setVisibility(View.GONE);

        holder.textPostUserName.setVisibility(View.VISIBLE);
        String txt = context.getString(R.string.kanban_card_expire_soon, messageContent.getCardTitle());
        holder.textPostUserName.setText(txt);

        int colorRed = ContextCompat.getColor(context, R.color.colorButtonRed);
        holder.textPostUserName.setTextColor(colorRed);
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    private void handleMsgTypeKanbanExpired(GroupChatMessageHolder holder, GroupChatMessage message) {
        MsgContentBean messageContent = new MsgContentBean(message.getMsg(), message.getMsgType());
        handleMsgTypeKanbanUI(holder);
        holder.imgPostMemberThumb.setVisibility(View.GONE);

        holder.textPostUserName.setVisibility(View.VISIBLE);
        String txt = context.getString(R.string.kanban_card_expired, messageContent.getCardTitle());
        holder.textPostUserName.setText(txt);

        int colorRed = ContextCompat.getColor(context, R.color.colorButtonRed);
        holder.textPostUserName.setTextColor(colorRed);
        holder.textPostUserName.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_card_dueday_red, 0, 0, 0);
        // setCompoundDrawablePadding takes pixels, so this gap does not scale with screen density.
        holder.textPostUserName.setCompoundDrawablePadding(6);
    }

    /**
     * Renders a Kanban comment inside an own (right) or received (left) bubble. It then sets the
     * status icon or read count, and only after that fills the comment content.
     */
    private void handleMsgTypeKanbanNewComment(GroupChatMessageHolder holder, GroupChatMessage message, MsgContentBean messageContent, boolean isOwn) {
        LinearLayout contentFrame = isOwn ? holder.textMessageFrameRight : holder.textMessageFrameLeft;
        (isOwn ? holder.textDelMessageRight : holder.textDelMessageLeft).setVisibility(View.GONE);

        showContentFrameByType(holder, contentFrame);
        if(isOwn) {
            enableDialogRightFrame(holder, contentFrame);
            handleRightForwardedMsgUI(holder, message, holder.textMessageFrameRight);
            holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
        } else {
            enableDialogLeftFrame(holder, contentFrame);
            handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);
            holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
        }

        if (message.getFromDevice() == 3) { //scheduled message
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (message.getStatus()) {
                case 0: {
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // 900000 ms is 15 × 60 × 1000, so a message still at status 0 fifteen minutes
                    // after its trTime is shown as failed instead of sending.
                    if (SyncTimeUtil.getTime() - message.getTrTime() > 900000) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else { //wait 10 seconds, then refresh again
                        // fNeedRefresh allows only one delayed refresh to be pending, however many
                        // status-0 rows bind meanwhile. The flag is cleared before
                        // notifyDataSetChanged, so the rebind can schedule the next one if rows
                        // are still sending.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                notifyDataSetChanged();
                            }, 10000);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                }
                case 1:
                case 2:
                case 3:
                    // Statuses 1 to 3 all show the read state. The icon and count depend on how
                    // many members have read the message.
                    int read = getMessageReadCount(message);

                    if (read == 0) {
                        holder.imgProgress.setVisibility(View.GONE);

                        // For read-to-delete messages the fire icon and countdown text show even
                        // before anyone has read, using the normal icon instead of the nav one.
                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setVisibility(View.VISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            holder.textRead.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        holder.imgProgress.setVisibility(View.GONE);
                        holder.textRead.setVisibility(View.VISIBLE);

                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            // Counts above 99 are capped: 120 readers shows " 99+" and 5 shows "
                            // 5". The leading space separates the number from the read icon.
                            holder.textRead.setText((read > 99) ? " 99+" : " " + read);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                        }
                    }
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
        handleKanbanNewComment(holder, messageContent, isOwn);
    }
}
