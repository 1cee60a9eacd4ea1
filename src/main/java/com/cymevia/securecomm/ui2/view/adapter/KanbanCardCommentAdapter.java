/*
 * Shows a card's activity feed in a RecyclerView built from one untyped list. ReplyBean entries
 * become comment rows, null entries become a loading spinner, and any other entry becomes a log
 * row that is filled only for KanbanLogBean. For comment and log rows, getOrCreateContact turns
 * the author's account name into a Contact and setThumb picks its avatar. getOrCreateContact may
 * add a contact to the account's database and request its profile during a bind. Log text comes
 * from getLogMsg, which maps the action type to a localized sentence, and a long press on a
 * comment passes the creator and reply ids to the OnItemClickListener.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.KanbanLogBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class KanbanCardCommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_COMMENT = 0;
    private static final int VIEW_TYPE_LOG = 1;
    private static final int VIEW_TYPE_LOADING = 2;

    private Context context;
    /**
     * The signed-in account. It selects the per-account database and MQTT client and marks the
     * rows that show the user's own entries.
     */
    private String account;
    private String roomId;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Entries may be null; each null marks a loading row.
     */
    private List<Object> replyList = new ArrayList<>();
    private SimpleDateFormat dateFormat;

    public KanbanCardCommentAdapter(Context context, String roomId, String account) {
        this.context = context;
        this.account = account;
        this.roomId = roomId;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setData(List<Object> list) {
        // Copies the given list, so later changes to the caller's list do not reach the rows until
        // setData runs again.
        this.replyList = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = null;

        // Any type other than loading or comment is given the log layout.
        if (viewType == VIEW_TYPE_LOADING) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progressbar, parent, false);
            return new ViewHolderLoading(itemView);
        } else if (viewType == VIEW_TYPE_COMMENT) {
            inflater = LayoutInflater.from(context);
            View chatView = inflater.inflate(R.layout.item_kanban_card_comment, parent, false);
            return new CommentViewHolder(chatView);
        } else {
            inflater = LayoutInflater.from(context);
            View logView = inflater.inflate(R.layout.item_kanban_log, parent, false);
            return new LogViewHolder(logView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Null means loading. Anything not a ReplyBean counts as a log, whatever its class.
        if (replyList.get(position) == null) {
            return VIEW_TYPE_LOADING;
        } else {
            if (replyList.get(position) instanceof BoardCardItem.ReplyBean) {
                return VIEW_TYPE_COMMENT;
            } else {
                return VIEW_TYPE_LOG;
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The spinner is set to indeterminate on every bind because the row has no progress value.
        if (holder instanceof ViewHolderLoading) {
            ((ViewHolderLoading) holder).progressBar.setIndeterminate(true);

        } else if (holder instanceof CommentViewHolder) {

            CommentViewHolder commentViewHolder = (CommentViewHolder) holder;
            Object reply = replyList.get(position);
            if (reply instanceof BoardCardItem.ReplyBean) {
                BoardCardItem.ReplyBean item = (BoardCardItem.ReplyBean) reply;

                // Resolving the author can add a contact and request its profile if the account
                // name is not yet in the database.
                Contact contact = getOrCreateContact(item.getCreatorName(), item.getCreatorId());
                String timestamp = MessageDateTimeConverter.getSafeBoxDateTimeString(item.getCreateTime());
                setThumb(commentViewHolder.kanbanCardReplyImg, contact);

                // The title is the display name, one space, then the formatted creation time.
                String title = contact.getNameForDisplay() + " " + timestamp;
                String content = item.getPayload();
                commentViewHolder.kanbanCardReplyTitleTxt.setText(title);
                commentViewHolder.kanbanCardReplyContentTxt.setText(content);

                // The handler is set again on every bind so that it uses the item now shown. It
                // returns false, so the long press is not consumed.
                commentViewHolder.commentLayout.setOnLongClickListener(v -> {
                    mOnItemClickListener.showCommentSheet(item.getCreatorId(), item.getReplyId());
                    return false;
                });
            }
        } else if (holder instanceof LogViewHolder) {
            LogViewHolder logViewHolder = (LogViewHolder) holder;
            Object log = replyList.get(position);

            if (log instanceof KanbanLogBean) {
                KanbanLogBean item = (KanbanLogBean) log;

                // Log entries carry no user id, so 0 is passed as the id used if a new contact
                // must be added.
                Contact contact = getOrCreateContact(item.getUserName(), 0);
                String timestamp = MessageDateTimeConverter.getSafeBoxDateTimeString(item.getCreateTime());
                setThumb(logViewHolder.kanbanLogImg, contact);
                String title = contact.getNameForDisplay() + " " + timestamp;
                String content = getLogMsg(item);

                logViewHolder.kanbanLogTitleTxt.setText(title);
                logViewHolder.kanbanLogContentTxt.setText(content);
            }
        }
    }

    /**
     * Turns the numeric action type into a localized sentence. Some types add the action value,
     * card title or board title. Codes not listed, such as 1 or 5, fall to the default, which
     * shows the raw type and value, so type 5 with value "x" shows "5-x".
     */
    private String getLogMsg(KanbanLogBean item) {

        String content;
        switch (item.getActionType()) {
            case 0:
                content = context.getString(R.string.kanban_log_0);
                break;

            case 2:
                content = context.getString(R.string.card_log_2);
                break;

            case 3:
                content = context.getString(R.string.kanban_log_3);
                break;

            case 4:
                content = context.getString(R.string.kanban_log_4);
                break;

            case 7:
                content = context.getString(R.string.card_log_7, item.getActionValue(), item.getCardTitle());
                break;

            case 8:
                content = context.getString(R.string.card_log_8);
                break;

            case 9:
                content = context.getString(R.string.card_log_9);
                break;

            case 10:
                // The action value is a comma-separated list of account names, turned into display
                // names.
                content = context.getString(R.string.card_log_10, getDisplayName(item.getActionValue()));
                break;

            case 11:
                // The action value holds a time as text. It is converted to a long and formatted
                // the same way as the row timestamps.
                long timeStamp = Tools.transferToLong(item.getActionValue());
                String endDate = MessageDateTimeConverter.getSafeBoxDateTimeString(timeStamp);
                content = context.getString(R.string.card_log_11, endDate);
                break;

            case 12:
                content = context.getString(R.string.card_log_12, item.getActionValue(), item.getBoardTitle());
                break;

            case 13:
                content = context.getString(R.string.card_log_13);
                break;

            case 14:
                content = context.getString(R.string.card_log_14);
                break;

            case 15:
                // As in type 10, the value is an account list shown as display names.
                content = context.getString(R.string.kanban_log_15, getDisplayName(item.getActionValue()));
                break;

            case 19:
                content = context.getString(R.string.kanban_log_19, item.getCardTitle());
                break;

            case 21:
                content = context.getString(R.string.kanban_log_21, item.getCardTitle());
                break;

            case 22:
                content = context.getString(R.string.kanban_log_22, item.getCardTitle());
                break;

            case 23:
                content = context.getString(R.string.kanban_log_23, item.getBoardTitle());
                break;

            default:
                content = item.getActionType() +"-"+ item.getActionValue();
        }
        return content;
    }

    private String getDisplayName(String accountNames) {

        // ac1,ac2
        String[] accounts = accountNames.split(",");
        // Splits the names on commas and looks each one up. A known account shows its display name
        // and an unknown one keeps its raw name. Results are joined by commas without spaces, so
        // "a,b" with only a known as "Ann" becomes "Ann,b". Unlike getOrCreateContact, this never
        // adds a contact.
        StringBuffer sb = new StringBuffer();
        for (String accountName : accounts) {

            Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
            String displayName = accountName;
            if (contact != null) {
                displayName = contact.getNameForDisplay();
            }

            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(displayName);
        }

        return sb.toString();
    }

    private Contact getOrCreateContact(String senderAccount, long senderId) {
        Contact dbContact = null;
        // The user's own entries use the self contact and skip the database lookup.
        if(account.equals(senderAccount)) {
            dbContact = Tools.getSelfContact(account);
        }else {
            dbContact = SecureCommDBManager.getInstance(account).getContactByAccountName(senderAccount);
            if(dbContact == null) {
                // A missing author is added with the account name as both names and the given id.
                // A profile request is then sent, so later binds find the contact in the database.
                dbContact = SecureCommDBManager.getInstance(account).addContact (senderAccount, senderAccount, "", senderId, false, false);
                // 如果聯絡人的profile不存在，從API sync profile
                MqttClientManager.getInstance(account).getUserProfileFromAPI(senderAccount);
            }
        }
        return dbContact;
    }


    private void setThumb(ImageView imageView, Contact contact) {
        // Own entries read the stored thumbnail key and the user's nickname; other contacts use
        // their photo key and display name.
        if (contact.getAccountName().equals(account)) {
            // this is a self entry
            if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty()
                    || !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                // no thumb exists, set photo with display name
                imageView.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
            } else {
                // If loading the bitmap gives null for the self entry, the photo made from the
                // display name is set instead.
                Bitmap bitmapThumb = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(thumbSize));
                // When the thumbnail file exists but loading it returns null, a photo drawn from
                // the nickname is used instead.
                if (bitmapThumb != null) {
                    imageView.setImageBitmap(bitmapThumb);
                } else {
                    imageView.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
                }
            }

        } else {
            // client entry

            if (contact.getPhotoKey() == null || contact.getPhotoKey().isEmpty()) {
                // No photo key means a photo drawn from the display name, without checking for a
                // file.
                imageView.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));

            } else if (PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                // thumb exists, do the job
                Bitmap bitmapThumb = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                // As for the user's own entries, a null bitmap falls back to a photo drawn from
                // the display name.
                if (bitmapThumb != null) {
                    imageView.setImageBitmap(bitmapThumb);
                } else {
                    imageView.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
                }
            } else {
                // no thumb exists, set photo with display name
                imageView.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Loading placeholders are counted as rows.
        return replyList.size();
    }

    /**
     * Holds the views of one comment row; they are looked up once when the holder is created.
     */
    public class CommentViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout commentLayout;
        private ImageView kanbanCardReplyImg;
        private TextView kanbanCardReplyTitleTxt;
        private TextView kanbanCardReplyContentTxt;

        public CommentViewHolder(View itemView) {
            super(itemView);

            commentLayout = itemView.findViewById(R.id.commentLayout);
            kanbanCardReplyImg = itemView.findViewById(R.id.kanbanCardReplyImg);
            kanbanCardReplyTitleTxt = itemView.findViewById(R.id.kanbanCardReplyTitleTxt);
            kanbanCardReplyContentTxt = itemView.findViewById(R.id.kanbanCardReplyContentTxt);
        }
    }

    /**
     * Holds the views of one log row, filled only when the bound entry is a KanbanLogBean.
     */
    class LogViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout kanbanLogLayout;
        private ImageView kanbanLogImg;
        private TextView kanbanLogTitleTxt;
        private TextView kanbanLogContentTxt;

        LogViewHolder(View itemView) {
            super(itemView);

            kanbanLogLayout = itemView.findViewById(R.id.kanbanLogLayout);
            kanbanLogImg = itemView.findViewById(R.id.kanbanLogImg);
            kanbanLogTitleTxt = itemView.findViewById(R.id.kanbanLogTitleTxt);
            kanbanLogContentTxt = itemView.findViewById(R.id.kanbanLogContentTxt);
        }
    }

    /**
     * Holder for the spinner row shown for null entries.
     */
    class ViewHolderLoading extends RecyclerView.ViewHolder{

        public ProgressBar progressBar;

        public ViewHolderLoading(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.itemProgressbar);
        }
    }

    public interface OnItemClickListener {
        /**
         * Receives the comment's creator id and reply id when a comment is long-pressed.
         */
        void showCommentSheet(long senderId, long replyId);
    }

    /**
     * Passed as a string to ImageCache.getBitmap along with each thumbnail path.
     */
    private static final int thumbSize = 46;

}
