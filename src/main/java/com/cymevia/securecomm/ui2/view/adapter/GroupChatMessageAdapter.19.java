package com.cymevia.securecomm.ui2.view.adapter;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.HashMap;
import java.util.List;

public class GroupChatMessageAdapter extends BaseMessageAdapter {

    private BaseActivity context;
    /**
     * True while a delayed refresh is posted on mHandler and not yet run.
     */
    private boolean fNeedRefresh = false;

    private boolean highLight;

    private String account;
    private long targetGlobalId;
    /**
     * -1 means no refresh has happened yet, so the first progress update always notifies.
     */
    private long lastNotifyTime = -1;

    private Handler mHandler;

    private HashMap<Long, Integer> messageReadCount = new HashMap<>();


    public void setUploadVideoProgress(long globalId, int progress) {
        // An update equal to the stored progress is dropped, so repeats never trigger a refresh.
        // The stored Integer is unboxed for the comparison.
        if (DataManager.getInstance().getUploadVideoGroupMessage().get(globalId) != null && DataManager.getInstance().getUploadVideoGroupMessage().get(globalId) == progress) {
            return;
        }
        // Progress above 100 means the entry is finished. It is removed from the DataManager map
        // and the list is always refreshed.
        if (progress > 100) {
            removeUploadVideoProgress(globalId);
        } else {
            DataManager.getInstance().getUploadVideoGroupMessage().put(globalId, progress);
            // Progress refreshes are throttled to one per 300 SyncTimeUtil time units. An update
            // at 100 always refreshes, so the final state is drawn. lastNotifyTime is shared with
            // file uploads, so a video update can suppress a file refresh and the other way round.
            if (progress == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 300) {
                lastNotifyTime = SyncTimeUtil.getTime();
                notifyDataSetChanged();
            }
        }
    }

    public void setUploadFileProgress(long globalId, int progress) {
        if (DataManager.getInstance().getUploadingFileGroupMessage().get(globalId) != null && DataManager.getInstance().getUploadingFileGroupMessage().get(globalId) == progress) {
            return;
        }
        if (progress > 100) {
            removeUploadFileProgress(globalId);
        } else {
            DataManager.getInstance().getUploadingFileGroupMessage().put(globalId, progress);
            if (progress == 100 || lastNotifyTime == -1 || SyncTimeUtil.getTime() - lastNotifyTime > 300) {
                lastNotifyTime = SyncTimeUtil.getTime();
                notifyDataSetChanged();
            }
        }
    }


    private void removeUploadVideoProgress(long globalId) {
        DataManager.getInstance().getUploadVideoGroupMessage().remove(globalId);
        notifyDataSetChanged();
    }

    private void removeUploadFileProgress(long globalId) {
        DataManager.getInstance().getUploadingFileGroupMessage().remove(globalId);
        notifyDataSetChanged();
    }


    private void handleMsgTypeSharePostOwn(GroupChatMessageHolder holder, GroupChatMessage message, MsgContentBean c) {
        // 動態 share post
        showContentFrameByType(holder, holder.sharePostFrameRight);
        enableDialogRightFrame(holder, holder.sharePostFrameRight);

        handlePostTextOwn(holder, c);
        handlePreviewImageOwn(holder, c);
        setThumbViewOwn(holder, c);
        handleLikeCountOwn(holder, c);


        String forwardFrom = context.getString(R.string.msg_share_post_from, c.getCreatorDisplayName());
        holder.sharePostForwardFromRight.setText(forwardFrom);
        holder.sharePostForwardFrameRight.setVisibility(View.VISIBLE);
        holder.sharePostFrameRight.setPadding(0,0,0,0);



        // Messages synced from another device never show a read count. They only show the schedule
        // icon.
        if (message.getFromDevice() == 3) {
            // sync from other device
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            int status = message.getStatus();
            switch (status) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // Status 0 is pending. After 900000 since getTrTime it shows as failed. Until
                    // then, one delayed refresh is scheduled after 10000 ms so the row is
                    // re-evaluated.
                    if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // fNeedRefresh allows only one pending refresh at a time across all rows.
                        // It is cleared inside the posted callback before notifying.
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
                // In a shared post, statuses 1 to 3 all look up the read count. With no reads,
                // only the burn timer is shown, or nothing at all.
                case 1:
                case 2:
                case 3:
                    int count = getMessageReadCount(message);
                    if (count == 0) {
                        holder.imgProgress.setVisibility(View.GONE);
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
                            // Counts above 99 are capped at " 99+". The leading space separates
                            // the number from the drawable on the left.
                            holder.textRead.setText(count > 99 ? " 99+" : " " + count);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                        }
                    }
                    break;
                // Unknown statuses clear the text but leave visibility as the recycled row had it.
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
    }

    /**
     * fDialogRight selects the outgoing (right) or incoming (left) set of views. Every view below
     * comes from that one side.
     */
    private void handleMsgTypeShareKanbanCard(GroupChatMessageHolder holder, GroupChatMessage message, MsgContentBean c, boolean fDialogRight) {
        ViewGroup frame = fDialogRight ? holder.shareKanbanCardFrameRight : holder.shareKanbanCardFrameLeft;
        TextView kanbanCardFrom = fDialogRight ? holder.shareKanbanCardForwardFromRight : holder.shareKanbanCardForwardFromLeft;
        TextView kanbanCardTitleTxt = fDialogRight ? holder.shareKanbanCardTitleTxtRight : holder.shareKanbanCardTitleTxtLeft;
        TextView kanbanCardTimeTxt = fDialogRight ? holder.shareKanbanCardTimeTxtRight : holder.shareKanbanCardTimeTxtLeft;
        LinearLayout kanbanCardExecutor = fDialogRight ? holder.shareKanbanCardExecutorRight : holder.shareKanbanCardExecutorLeft;

        showContentFrameByType(holder, frame);
        if (fDialogRight) {
            enableDialogRightFrame(holder, frame);
        } else {
            enableDialogLeftFrame(holder, frame);
        }

        kanbanCardTitleTxt.setText(c.getCardTitle());
        handleKanbanCardTimeStr(kanbanCardTimeTxt, c);
        // Slots 0 to 7 are written here, so holder.delegateLayouts needs at least 8 entries.
        // setDelegateView then loops over the whole array.
        holder.delegateLayouts[0] = kanbanCardExecutor.findViewById(R.id.delegateFrame1);
        holder.delegateLayouts[1] = kanbanCardExecutor.findViewById(R.id.delegateFrame2);
        holder.delegateLayouts[2] = kanbanCardExecutor.findViewById(R.id.delegateFrame3);
        holder.delegateLayouts[3] = kanbanCardExecutor.findViewById(R.id.delegateFrame4);
        holder.delegateLayouts[4] = kanbanCardExecutor.findViewById(R.id.delegateFrame5);
        holder.delegateLayouts[5] = kanbanCardExecutor.findViewById(R.id.delegateFrame6);
        holder.delegateLayouts[6] = kanbanCardExecutor.findViewById(R.id.delegateFrame7);
        holder.delegateLayouts[7] = kanbanCardExecutor.findViewById(R.id.delegateFrame8);
        List<BoardCardItem.DelegateBean> delegateBeans = c.getDelegateBeans();
        if (delegateBeans != null && delegateBeans.size() > 0) {
            kanbanCardExecutor.setVisibility(View.VISIBLE);
            setDelegateView(holder, delegateBeans);
        } else {
            kanbanCardExecutor.setVisibility(View.GONE);
        }

        String forwardFrom = context.getString(R.string.item_kanban_card_from, c.getKanbanTitle());
        kanbanCardFrom.setText(forwardFrom);

        // Only outgoing cards on the right show send and read state. Incoming cards skip this
        // block.
        if (fDialogRight) {
            if (message.getFromDevice() == 3) {
                // sync from other device
                holder.textRead.setVisibility(View.INVISIBLE);
                holder.textRead.setText("");
                holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
                holder.imgProgress.setVisibility(View.VISIBLE);
            } else {
                int status = message.getStatus();
                switch (status) {
                    case 0:
                        holder.textRead.setVisibility(View.INVISIBLE);
                        holder.imgProgress.setVisibility(View.VISIBLE);
                        if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L) {
                            holder.imgProgress.setImageResource(R.drawable.chta_failure);
                        } else {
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
                    // Unlike shared posts, kanban cards show a read count only at status 3.
                    // Statuses 1 and 2 show at most the burn timer.
                    case 1:
                    case 2:
                        holder.imgProgress.setVisibility(View.GONE);
                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setVisibility(View.VISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            holder.textRead.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case 3:
                        int count = getMessageReadCount(message);
                        holder.imgProgress.setVisibility(View.GONE);
                        holder.textRead.setVisibility(View.VISIBLE);
                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            holder.textRead.setText(count > 99 ? " 99+" : " " + count);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                        }
                        break;
                    default:
                        holder.textRead.setText("");
                        break;
                }
            }
        }
        frame.setPadding(0,0,0,0);
    }

    /**
     * Shows at most 8 delegate avatars. With more than 8 delegates, slot 7 shows "+N" instead of
     * an avatar, where N = size - 7. For example, 10 delegates give 7 avatars plus "+3". Slots
     * with no delegate are hidden.
     */
    private void setDelegateView(GroupChatMessageHolder holder, List<BoardCardItem.DelegateBean> list) {
        for (int i = 0; i < holder.delegateLayouts.length; i++) {
            if (list.size() > i) {
                if (i < 8) {
                    holder.delegateLayouts[i].setVisibility(View.VISIBLE);
                    holder.delegateLayouts[i].getLayoutParams().width = getThumbUnitWidth();
                    holder.delegateLayouts[i].getLayoutParams().height = getThumbUnitWidth();
                    ImageView img = holder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateImg);
                    img.setClipToOutline(true);
                    ConstraintLayout countLayout = holder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateCountLayout);
                    if (i == 8 - 1 && list.size() > 8) {
                        countLayout.setVisibility(View.VISIBLE);
                        img.setVisibility(View.GONE);
                        String countStr = "+" + (list.size() - 8 + 1);
                        TextView txt = holder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateTxt);
                        txt.setText(countStr);
                    } else {
                        countLayout.setVisibility(View.GONE);
                        img.setVisibility(View.VISIBLE);

                        // 照片
                        getThumbBitmap(list.get(i), img);
                    }
                } else {
                    holder.delegateLayouts[i].setVisibility(View.GONE);
                }
            } else {
                holder.delegateLayouts[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Delegate avatars are 24dp squares, converted to pixels.
     */
    private int getThumbUnitWidth() {
        return Tools.dpToPx(24);
    }

    /**
     * Avatar lookup order for a delegate. For the own account or a known contact, a cached
     * thumbnail is used when a photo key exists and the thumb file is present. Otherwise a
     * generated photo from the name is used, and it is also the fallback when the cached bitmap is
     * null. For an unknown user with a photo name, the image loads from the server URL and the
     * method returns before setImageBitmap.
     */
    private void getThumbBitmap(BoardCardItem.DelegateBean delegateBean, ImageView img) {
        Bitmap bitmap;
        if (delegateBean.getUserName().equals(account)) {
            // account
            if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty() ||
                    !checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
            } else {
                bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(24));
                if (bitmap == null) {
                    bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                }
            }
        } else {
            Contact c = GlobalData.getInstance(account).getContact(delegateBean.getUserName());
            if (c != null) {
                if (c.getPhotoKey() == null || c.getPhotoKey().isEmpty() ||
                        !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(c.getAccountName(), "s", account))) {
                    bitmap = ImageCache.getInstance().getPhoto(c.getAccountName(), c.getNameForDisplay());
                } else {
                    bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(c.getAccountName(), "s", account), String.valueOf(24));
                    if (bitmap == null) {
                        bitmap = ImageCache.getInstance().getPhoto(c.getAccountName(), c.getNameForDisplay());
                    }
                }
            } else {
                // getPhoto must not be null here. An empty photo name falls through to the
                // generated avatar.
                if (!delegateBean.getPhoto().isEmpty()) {
                    String url = String.format("https://files.example/%s/", ServerConstant.PHOTO_DOC) + delegateBean.getPhoto();

                    Tools.displayImageFromUrl(context, img, url);
                    return;
                }
                bitmap = ImageCache.getInstance().getPhoto(delegateBean.getUserName(), delegateBean.getNickName());
            }
        }
        img.setImageBitmap(bitmap);
    }

    /**
     * A create time of 0 gives empty text. A modify time later than the create time shows both
     * dates. Otherwise only the create date is shown.
     */
    private void handleKanbanCardTimeStr(TextView timeTxt, MsgContentBean c) {
        String createTimeStr = Tools.getDateTimeYMDStr(c.getKanbanCardCreateTime());
        StringBuffer str = new StringBuffer();
        if (c.getKanbanCardCreateTime() == 0) {
            str.append("");
        } else  if (c.getKanbanCardModifyTime() > c.getKanbanCardCreateTime()) {
            // update
            String updateTimeStr = Tools.getDateTimeYMDStr(c.getKanbanCardModifyTime());
            str.append(context.getString(R.string.item_kanban_card_refresh_time, updateTimeStr, createTimeStr));
        } else {
            str.append(context.getString(R.string.item_kanban_card_create_time, createTimeStr));
        }

        timeTxt.setText(str.toString());
    }




    private void handleMsgTypeSharePost(GroupChatMessageHolder holder, GroupChatMessage message, MsgContentBean c) {
        // 動態 share post
        showContentFrameByType(holder, holder.sharePostFrameLeft);
        enableDialogLeftFrame(holder, holder.sharePostFrameLeft);


        handlePostText(holder, c);
        handlePreviewImage(holder, c);
        setThumbView(holder, c);
        handleLikeCount(holder, c);

        String forwardFrom = context.getString(R.string.msg_share_post_from, c.getCreatorDisplayName());
        holder.sharePostForwardFromLeft.setText(forwardFrom);
        holder.sharePostForwardFrameLeft.setVisibility(View.VISIBLE);

        // Reset both text views first, because the holder may carry the HTML state from a
        // previously bound row.
        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textHtmlMessageLeft.setVisibility(View.GONE);

        // getParseMode must not be null, since a string switch on null throws. HTML hides the
        // plain text view. CUSTOM_STYLE applies the custom size in sp. Any other mode shows plain
        // text with the size left as it was.
        switch (c.getParseMode()) {
            case "HTML":
                holder.textMessageLeft.setVisibility(View.GONE);
                holder.textHtmlMessageLeft.setVisibility(View.VISIBLE);
                String htmlMsg = c.getMsg();
                htmlMsg = transferHtmlTag(htmlMsg);
                // From API 24 (N) the compact mode with list bullets is used. Older versions only
                // have the single-argument fromHtml.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.textHtmlMessageLeft.setText(Html.fromHtml(htmlMsg,
                            Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_LIST_ITEM_BULLET));
                } else {
                    holder.textHtmlMessageLeft.setText(Html.fromHtml(htmlMsg));
                }
                handleHtmlBackground(holder, false);
                break;
            case "CUSTOM_STYLE":
                holder.textMessageLeft.setText(c.getMsg());
                holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, c.getCustomFontSize());
                break;
            default:
                holder.textMessageLeft.setText(c.getMsg());
                break;
        }
        String msgText = c.getMsg();
        // A message is shown at double size only when its first char is an emoji and the whole
        // string is exactly two chars of type OTHER_SYMBOL or SURROGATE. A single emoji outside
        // the BMP is one surrogate pair, so 2 chars, and is doubled. Two such emoji make 4 chars
        // and are not. Any other char type sets the count to 3 and stops the scan.
        if (msgText.length() > 0 && RegexUtil.isEmojiCharacter(msgText.charAt(0))) {
            int emojiCount = 0;
            for (int i = 0 ; i < msgText.length() ; i++) {
                int type = Character.getType(msgText.charAt(i));
                if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                    emojiCount++;
                    if (emojiCount > 2) {
                        break;
                    }
                } else {
                    emojiCount = 3;
                    break;
                }
            }
            if (emojiCount == 2) {
                // message is exactly two symbol/surrogate chars: show it at double size
                float oldSize = holder.textMessageLeft.getTextSize();
                float newSize = oldSize * 2;
                holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                // The bubble background is kept for the highlighted target message, forwarded
                // messages and quoted messages. For all other double-size emoji it is removed.
                if ((highLight && holder.message.getGlobalId() == targetGlobalId) || //system reply msg or specific msg
                        !c.getForwardFrom().isEmpty() || //转发的语言
                        c.isQuoteMsg() //有引用消息
                ) {
                    // set light
                    // 有背景
                } else {
                    holder.textMessageFrameLeft.setBackground(null);
                }
            }
        }
        holder.sharePostFrameLeft.setPadding(0,0,0,0);
    }


    private void handlePostText(GroupChatMessageHolder holder, MsgContentBean c) {
        // A note with text is coloured as a post when it has a file or image, otherwise as menu
        // text. With no note text, the file name is shown instead, or empty text.
        if (!c.getNoteMsg().isEmpty()) {
            if (c.isNoteHaveFile() || c.isNoteHaveImage()) {
                holder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
            } else {
                holder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_menu));
            }
            holder.sharePostContentTxtLeft.setText(c.getNoteMsg());
        } else if (c.isNoteHaveFile()) {
            holder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
            // The file name is trimmed and lowercased before the paperclip is appended.
            String str = c.getNoteFileName().trim().toLowerCase();
            String extName = "";
            if (str.contains(".")) {
                extName = str.substring(str.lastIndexOf("."));
            }
            // Emoji 回紋針
            str += "\uD83D\uDCCE";
            holder.sharePostContentTxtLeft.setText(str);
        } else {
            holder.sharePostContentTxtLeft.setText("");
        }
    }

}
