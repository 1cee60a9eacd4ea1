package com.cymevia.securecomm.ui2.view.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.List;

/**
 * 群組聊天訊息的 Adapter
 */
public class GroupChatMessageAdapter extends BaseMessageAdapter {
    /**
     * Values passed to setDialogTypeToTag.
     */
    private static final int DIALOG_TYPE_SINGLE = 0;
    private static final int DIALOG_TYPE_INTERVAL = 1;


    private List<GroupChatMessage> chatList;

    private long unsendMsgId;

    private BaseActivity context;

    private void handleKanbanNewComment(GroupChatMessageHolder holder, MsgContentBean chatContentBean, boolean right) {
        ViewGroup framePostComment = right ?
                holder.framePostCommentRight : holder.framePostCommentLeft;
        TextView textPostCommentTitle = right ?
                holder.textPostCommentTitleRight : holder.textPostCommentTitleLeft;
        TextView textPostComment = right ?
                holder.textPostCommentRight : holder.textPostCommentLeft;
        TextView textMessage = right ?
                holder.textMessageRight : holder.textMessageLeft;

        RelativeLayout quoteFrame = right ? holder.frameQuoteRight :
                holder.frameQuoteLeft;
        LinearLayout layoutQuote = right ? holder.layoutQuoteRight :
                holder.layoutQuoteLeft;

        // Type 902 shows the comment frame and hides the text and quote views. Other types only
        // hide the comment frame.
        if (chatContentBean.getMsgType() == 902) {
            framePostComment.setVisibility(View.VISIBLE);
            textMessage.setVisibility(View.GONE);

            layoutQuote.setVisibility(View.GONE);
            quoteFrame.setVisibility(View.GONE);

            // Highlight card name
            String log = context.getString(com.cymevia.securecomm.R.string.kanban_log_19, chatContentBean.getCardTitle());
            CharSequence ssb = Tools.getHighlightStr(
                    log,
                    chatContentBean.getCardTitle(),
                    Tools.getAttrColor(context, com.cymevia.securecomm.R.attr.color_text_title));

            textPostCommentTitle.setText(ssb);
            textPostComment.setText(chatContentBean.getKanbanCommentMsg());
        } else {
            framePostComment.setVisibility(View.GONE);
        }
    }

    private synchronized void setUnsendMsgId() {
        long id = -1;
        // Scans from the newest end and stops at the first match, so the id is the last eligible
        // message, or -1 if none or the list is empty. The extra size check ends the loop if the
        // list shrinks mid-scan.
        for (int index = chatList.size()-1; index >= 0 && chatList.size() > index; index--) {
            if (enableDeleteForEveryone(chatList.get(index))) {
                id = chatList.get(index).getId();
                break;
            }
        }
        unsendMsgId = id;
    }

  
    private void adjustItemInterval(int position, GroupChatMessage message, GroupChatMessageHolder holder) {
        // The gap defaults to visible, so a recycled holder starts fresh and a thrown exception,
        // such as a null owner, leaves it shown.
        holder.differentAccountInterval.setVisibility(View.VISIBLE);

        try {
            // 如果相同成員連續發話，空隙較小
            if (position < chatList.size() - 1) {
                GroupChatMessage previousMessage = chatList.get(position + 1);
                // Minutes are compared by integer division: times 120000 and 179999 both give 2
                // and count as the same minute, while 179999 and 180000 do not.
                if (message.getOwner().equals(previousMessage.getOwner())
                        && (message.getServerTime() / 60000 == previousMessage.getServerTime() / 60000)) {
                    holder.differentAccountInterval.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * 在群組聊天訊息上，如果相同成員連續發言，頭貼不要顯示
     */
    private void adjustThumbAndUserName(int position, GroupChatMessage msg, GroupChatMessageHolder holder) {

        // 尋訪前一筆
        if (position > 0) {
            try {
                GroupChatMessage previousMessage = chatList.get(position-1);
                // A previous message of type 700 always keeps the thumbnail and name shown. This
                // method only hides views and never makes them visible again.
                if (msg.getOwner().equals(previousMessage.getOwner())
                        && previousMessage.getMsgType() != 700
                        && (msg.getServerTime() / 60000 == previousMessage.getServerTime() / 60000)) {
                    holder.imgMemberThumb.setVisibility(View.INVISIBLE);
                    holder.textUserName.setVisibility(View.GONE);
                    holder.speakerAnimation.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

  
    private void setDialogType(int position, GroupChatMessage msg, GroupChatMessageHolder holder) {

        try {
            // Reset first so a recycled holder never keeps INTERVAL; if the comparison throws, the
            // tag stays SINGLE.
            setDialogTypeToTag(holder, DIALOG_TYPE_SINGLE);

            // 前一筆訊息是否同人且同分鐘
            if (position > 0) {
                GroupChatMessage previousMsg = chatList.get(position-1);
                String owner = msg.getOwner();
                if (owner.equals(previousMsg.getOwner())
                        && msg.getServerTime() / 60000L == previousMsg.getServerTime() / 60000L) {
                    setDialogTypeToTag(holder, DIALOG_TYPE_INTERVAL);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
