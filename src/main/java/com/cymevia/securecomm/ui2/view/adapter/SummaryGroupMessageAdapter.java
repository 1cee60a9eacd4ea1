/*
 * Turns a list of group chat messages into RecyclerView summary rows, each showing an
 * hour-and-minute send time and a short preview. It uses the same item layout and the same
 * type-to-text rules as the one-to-one summary adapter, but reads GroupChatMessage items. Each
 * bind hides both text views, then setViewByMsgType shows and fills them for known types or leaves
 * them hidden. Clicks reach an optional OnItemClickListener with the group message at the row's
 * current position. The list is kept by reference and read on every count, bind and click.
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
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * Adapter to display summary group messages in a
 * RecyclerView.
 */
public class SummaryGroupMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Set only in the constructor and never copied or modified here; changes made by the caller
     * must be followed by a RecyclerView notify call so positions stay valid.
     */
    private List<GroupChatMessage> mGroupMessageList; // List of group messages to display.

    /**
     * May stay null, in which case clicks are ignored; read when a click happens, not when a row
     * is bound.
     */
    private OnItemClickListener mOnItemClickListener;

    /**
     * Constructor for SummaryGroupMessageAdapter.
     *
     * @param groupMessageList List of group chat messages to display.
     */
    public SummaryGroupMessageAdapter(List<GroupChatMessage> groupMessageList) {
        // A null list is accepted here but makes getItemCount and every bind throw later.
        this.mGroupMessageList = groupMessageList;
    }

    /**
     * Can be called at any time; rows already bound pick up the new listener on their next click.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    /**
     * The view type is not used, so every row shares one holder class and layout.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate the layout for a message item
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.item_summary_chat_message, parent, false
        );
        // Return a new ViewHolder for the view
        return new OriginalViewHolder(view);
    }

    /**
     * Called for new and recycled holders alike, so all visibility, text and click state is set
     * again here.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OriginalViewHolder) {

            OriginalViewHolder mHolder = (OriginalViewHolder) holder;
            int msgType = mGroupMessageList.get(position).getMsgType();
            String msg = mGroupMessageList.get(position).getMsg();
            long serverTime = mGroupMessageList.get(position).getServerTime();

            // Resets a recycled holder to hidden views before setViewByMsgType decides what to
            // show.
            clearAllView(mHolder);
            setViewByMsgType(mHolder, msgType, msg, serverTime);
            // Looks up the position when clicked instead of using position, since rows can move
            // without a rebind. A NO_POSITION result, seen after removal or before layout, skips
            // the callback.
            mHolder.itemView.setOnClickListener(v -> {
                int pos = mHolder.getBindingAdapterPosition();
                if (mOnItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    mOnItemClickListener.onItemClick(v, mGroupMessageList.get(pos), pos);
                }
            });
        }
    }

    /**
     * Populates the text views in the ViewHolder based on the message type and content.
     *
     * @param holder     ViewHolder to populate.
     * @param msgType    Message type.
     * @param msg        Message content.
     * @param serverTime Server time of the message in milliseconds.
     */
    private void setViewByMsgType(
            OriginalViewHolder holder, int msgType, String msg, long serverTime
    ) {
        // Only the time of day is shown, in the device zone: epoch 0 becomes 00:00 under UTC and
        // 08:00 under UTC+8.
        Timestamp timestamp = new Timestamp(serverTime);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        // Made visible here so known types only need to set text; the default branch hides them
        // again.
        holder.serverTimeTextView.setVisibility(View.VISIBLE);
        holder.chatMessageTextView.setVisibility(View.VISIBLE);
        switch (msgType) {
            case 0:
                //text message
                try {
                    // The displayed text is MsgContentBean.getMsg() for the stored body, built
                    // with a third argument of 0. On any exception it is reported to Crashlytics
                    // and printed, and the bind goes on without new text.
                    MsgContentBean msgContentBean = new MsgContentBean(
                            msg, msgType, 0
                    );
                    holder.serverTimeTextView.setText(String.valueOf(sdf.format(timestamp)));
                    holder.chatMessageTextView.setText(msgContentBean.getMsg());
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            // Non-text types do not read msg; each maps to a fixed string resource shown with the
            // time.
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
            // Same as the cases above, but wrapped so an exception is recorded instead of reaching
            // RecyclerView.
            case 400:
                //removed message
                try {
                    holder.serverTimeTextView.setText(String.valueOf(sdf.format(timestamp)));
                    holder.chatMessageTextView.setText(R.string.removed_message);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 401:
                //expired message
                try {
                    holder.serverTimeTextView.setText(String.valueOf(sdf.format(timestamp)));
                    holder.chatMessageTextView.setText(R.string.expired_message);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 402:
                //message that failed to decode
                try {
                    holder.serverTimeTextView.setText(String.valueOf(sdf.format(timestamp)));
                    holder.chatMessageTextView.setText(R.string.decode_fail_message);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            // Types not listed, for example 1, 4 or 5, end with both text views GONE.
            default:
                clearAllView(holder);
                break;
        }
    }

    /**
     * Returns the live size of the shared list.
     */
    @Override
    public int getItemCount() {
        return mGroupMessageList.size();
    }

    /**
     * The callback receives the clicked view, the GroupChatMessage at the row's current position,
     * and that position.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, GroupChatMessage message, int position);
    }

    /**
     * ViewHolder for message items.
     */
    public class OriginalViewHolder extends RecyclerView.ViewHolder {

        // View components for message item
        public TextView serverTimeTextView;
        public TextView chatMessageTextView;

        /**
         * Constructor for ViewHolder.
         *
         * @param view Message item view.
         */
        public OriginalViewHolder(View view) {
            super(view);

            // Both views are found once per holder; a layout without either id leaves it null and
            // the first bind throws.
            serverTimeTextView = view.findViewById(R.id.serverTimeTextView);
            chatMessageTextView = view.findViewById(R.id.chatMessageTextView);
        }
    }

    /**
     * Clears all view components in the ViewHolder.
     *
     * @param holder ViewHolder to clear.
     */
    private void clearAllView(OriginalViewHolder holder) {
        // GONE removes the views from layout entirely, unlike INVISIBLE.
        holder.serverTimeTextView.setVisibility(View.GONE);
        holder.chatMessageTextView.setVisibility(View.GONE);
    }
}
