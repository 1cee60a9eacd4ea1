/*
 * Turns a list of one-to-one chat messages into RecyclerView summary rows, each showing a send
 * time and a one-line preview. onCreateViewHolder inflates the same layout for every row, and
 * onBindViewHolder reads the type, body and server time of the item at the position. It then hides
 * both text views with clearAllView and lets setViewByMsgType show and fill them for known types,
 * or keep them hidden for others. Row clicks go to an optional OnItemClickListener, which gets the
 * item looked up at click time. The message list is shared by reference and read on every count,
 * bind and click.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for creating summary chat messages.
 */
public class SummaryChatMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // list of chat messages
    private List<ChatMessage> mChatMessageList;

    /**
     * Optional; when null, row clicks do nothing. The click lambdas read this field only when a
     * click happens, so a listener set after rows are bound still gets their clicks.
     */
    private OnItemClickListener mOnItemClickListener;

    /**
     * Constructor for creating a new adapter.
     *
     * @param chatMessageList list of chat messages
     */
    public SummaryChatMessageAdapter(List<ChatMessage> chatMessageList) {
        // Keeps the caller's list itself; the adapter never copies or changes it, so the caller
        // must keep it non-null and matching what the RecyclerView was last notified about.
        this.mChatMessageList = chatMessageList;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * viewType is ignored: every row uses item_summary_chat_message, and the message type only
     * changes which text the two views get and whether they are shown.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_summary_chat_message, parent, false
        );
        return new OriginalViewHolder(view);
    }

    /**
     * Runs for both new and recycled holders, so every view property touched here must be set
     * again on each bind.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OriginalViewHolder) {

            OriginalViewHolder mHolder = (OriginalViewHolder) holder;
            int msgType = mChatMessageList.get(position).getMsgType();
            String msg = mChatMessageList.get(position).getMsg();
            long serverTime = mChatMessageList.get(position).getServerTime();

            // Both views start hidden so a recycled holder drops its old state; setViewByMsgType
            // makes them visible again for known types, and its default branch leaves them hidden.
            clearAllView(mHolder);
            setViewByMsgType(mHolder, msgType, msg, serverTime);
            // The listener is replaced on each bind. It asks for the position at click time
            // instead of capturing position, because later inserts or removals can move a row
            // without rebinding it. NO_POSITION means the row is gone or not yet laid out, and
            // such clicks are dropped.
            mHolder.itemView.setOnClickListener(v -> {
                int pos = mHolder.getBindingAdapterPosition();
                if (mOnItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(v, mChatMessageList.get(pos), pos);
                }
            });
        }
    }

    /**
     * Sets the appropriate view based on the message type.
     *
     * @param holder      View holder for the item
     * @param msgType     Type of the message
     * @param msg         Message content
     * @param serverTime  Server time in milliseconds
     */
    private void setViewByMsgType(
            OriginalViewHolder holder, int msgType, String msg, long serverTime
    ) {
        // serverTime is epoch milliseconds, and Timestamp is a java.util.Date, so the formatter
        // accepts it. Only hour and minute in the device time zone are kept: a value of 0 shows as
        // 00:00 under UTC and 08:00 under UTC+8, and the date is lost.
        Timestamp timestamp = new Timestamp(serverTime);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Shown up front so each known case only sets text; the default branch hides them again.
        holder.serverTimeTextView.setVisibility(View.VISIBLE);
        holder.chatMessageTextView.setVisibility(View.VISIBLE);
        switch (msgType) {
            case 0:
                // text message
                try {
                    // The body goes through MsgContentBean with a third argument of 0, and its
                    // getMsg() result is shown. If anything in this block throws, the exception is
                    // sent to Crashlytics and printed, and neither view gets new text on this
                    // bind.
                    MsgContentBean msgContentBean = new MsgContentBean(
                            msg, msgType, 0);
                    holder.serverTimeTextView.setText(String.valueOf(sdf.format(timestamp)));
                    holder.chatMessageTextView.setText(msgContentBean.getMsg());
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            // Media and other non-text types ignore msg and show a fixed string resource chosen by
            // type next to the time.
            case 2:
                holder.serverTimeTextView.setText(String.valueOf(sdf.format(timestamp)));
                holder.chatMessageTextView.setText(R.string.msg_send_image);
                break;
            case 3:
                holder.serverTimeTextView.setText(String.valueOf(sdf.format(timestamp)));
                holder.chatMessageTextView.setText(R.string.msg_send_voice);
                break;
            case 6:
                holder.serverTimeTextView.setText(String.valueOf(sdf.format(timestamp)));
                holder.chatMessageTextView.setText(R.string.msg_send_video);
                break;
            case 7:
                holder.serverTimeTextView.setText(String.valueOf(sdf.format(timestamp)));
                holder.chatMessageTextView.setText(R.string.you_send_gif);
                break;
            case 8:
                holder.serverTimeTextView.setText(String.valueOf(sdf.format(timestamp)));
                holder.chatMessageTextView.setText(R.string.msg_send_file);
                break;
            case 34:
                holder.serverTimeTextView.setText(String.valueOf(sdf.format(timestamp)));
                holder.chatMessageTextView.setText(R.string.msg_send_contact);
                break;
            case 33:
                holder.serverTimeTextView.setText(String.valueOf(sdf.format(timestamp)));
                holder.chatMessageTextView.setText(R.string.msg_send_sticker);
                break;
            // The same work as the cases above, but any exception is recorded rather than failing
            // the bind.
            case 400:
                // removed message
                try {
                    holder.serverTimeTextView.setText(String.valueOf(sdf.format(timestamp)));
                    holder.chatMessageTextView.setText(R.string.removed_message);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 401:
                // expired message
                try {
                    holder.serverTimeTextView.setText(String.valueOf(sdf.format(timestamp)));
                    holder.chatMessageTextView.setText(R.string.expired_message);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 402:
                // message that failed to decode
                try {
                    holder.serverTimeTextView.setText(String.valueOf(sdf.format(timestamp)));
                    holder.chatMessageTextView.setText(R.string.decode_fail_message);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            // Any unlisted type, such as 1, 4 or 5, ends with both text views GONE.
            default:
                clearAllView(holder);
                break;
        }
    }

    /**
     * Reads the live list size; this throws if the list passed to the constructor was null.
     */
    @Override
    public int getItemCount() {
        return mChatMessageList.size();
    }

    /**
     * Gets the clicked row view, the message found at the row's position at click time, and that
     * position.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, ChatMessage message, int position);
    }

    /**
     * ViewHolder class for creating a new ViewHolder.
     */
    public class OriginalViewHolder extends RecyclerView.ViewHolder {

        // view elements
        public TextView serverTimeTextView;
        public TextView chatMessageTextView;

        /**
         * Constructor for creating a new ViewHolder.
         *
         * @param view view to apply the ViewHolder to
         */
        public OriginalViewHolder(View view) {
            super(view);
            // Looked up once per holder; if the layout lacks either id, the field is null and the
            // first bind throws.
            serverTimeTextView = view.findViewById(R.id.serverTimeTextView);
            chatMessageTextView = view.findViewById(R.id.chatMessageTextView);
        }
    }

    /**
     * Clear all view elements for a given ViewHolder.
     *
     * @param holder ViewHolder for the given item
     */
    private void clearAllView(OriginalViewHolder holder) {
        // GONE instead of INVISIBLE, so hidden views take no layout space.
        holder.serverTimeTextView.setVisibility(View.GONE);
        holder.chatMessageTextView.setVisibility(View.GONE);
    }
}
