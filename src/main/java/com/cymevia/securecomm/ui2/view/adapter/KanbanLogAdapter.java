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
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;

/**
 * Kanban activity log. An empty list shows one placeholder row, and a null entry shows as a
 * loading row.
 */
public class KanbanLogAdapter extends RecyclerView.Adapter {
    private static final String TAG = "KanbanLogAdapter";
    private ArrayList<KanbanLogBean> kanbanLogList = new ArrayList<>();
    private static final int VIEW_TYPE_EMPTY = 0, VIEW_TYPE_LOADING = 1, VIEW_TYPE_DATA = 2;
    private Context context;
    private String account;
    private long readTime = 0L;
    private static final int thumbSize = 36;
    private EventListener listener;
    public KanbanLogAdapter(Context context, String account) {
        this.account = account;
        this.context = context;
    }

    public void setData(ArrayList<KanbanLogBean> list, long readTime) {
        kanbanLogList = new ArrayList<>(list);
        this.readTime = readTime;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        Context context = parent.getContext();
        if(type == VIEW_TYPE_EMPTY) {
            return new EmptyViewHolder(LayoutInflater.from(context).inflate(R.layout.item_kanban_log_empty_layout, parent, false));
        } else if(type == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_progressbar, parent, false);
            return new ViewHolderLoading(view);
        }
        return  new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_kanban_log, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ViewHolder) {
            ViewHolder vh = (ViewHolder) holder;
            KanbanLogBean bean = kanbanLogList.get(position);
            // Only entries created strictly after readTime get the red dot. With readTime still 0,
            // every entry with a positive create time is marked.
            if(readTime < bean.getCreateTime())
                vh.kanbanLogRedDot.setVisibility(View.VISIBLE);
            else
                vh.kanbanLogRedDot.setVisibility(View.GONE);
            // This may insert a new contact and request its profile while binding the row.
            Contact contact = getOrCreateContact(bean.getUserName());
            String timeStr = MessageDateTimeConverter.getSafeBoxDateTimeString(bean.getCreateTime());
            setThumb(vh.kanbanLogImg, contact);
            String titleTxt = contact.getNameForDisplay() + " " + timeStr;
            String contentTxt = getLogMsg(bean);
            vh.kanbanLogTitleTxt.setText(titleTxt);
            vh.kanbanLogContentTxt.setText(contentTxt);
        } else if (holder instanceof ViewHolderLoading) {
            ViewHolderLoading loadingViewHolder = (ViewHolderLoading) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    // Builds the log text for the action type; unknown types show "type-value"
    private String getLogMsg(KanbanLogBean bean) {
        String msg = "";
        switch (bean.getActionType()) {
            case 0  : msg = context.getString(R.string.kanban_log_0); break;
            case 1  : msg = context.getString(R.string.kanban_log_1, bean.getBoardTitle()); break;
            case 2  : msg = context.getString(R.string.kanban_log_2, bean.getCardTitle(), bean.getBoardTitle()); break;
            case 3  : msg = context.getString(R.string.kanban_log_3); break;
            case 4  : msg = context.getString(R.string.kanban_log_4); break;
            case 5  : msg = context.getString(R.string.kanban_log_5, bean.getBoardTitle(), bean.getActionValue()); break;
            case 6  : msg = context.getString(R.string.kanban_log_6, bean.getBoardTitle()); break;
            case 7  : msg = context.getString(R.string.kanban_log_7, bean.getActionValue(), bean.getCardTitle()); break;
            case 8  : msg = context.getString(R.string.kanban_log_8, bean.getCardTitle()); break;
            case 9  : msg = context.getString(R.string.kanban_log_9, bean.getCardTitle()); break;
            case 10 : msg = context.getString(R.string.kanban_log_10, getDisplayName(bean.getActionValue()), bean.getCardTitle()); break;
            // For this type the action value holds a time as a number string; it is parsed and
            // then formatted like the row time.
            case 11 : String dl = MessageDateTimeConverter.getSafeBoxDateTimeString(Tools.transferToLong(bean.getActionValue()));
                      msg = context.getString(R.string.kanban_log_11, bean.getCardTitle(), dl); break;
            case 12 : msg = context.getString(R.string.kanban_log_12, bean.getCardTitle(), bean.getActionValue(), bean.getBoardTitle()); break;
            case 13 : msg = context.getString(R.string.kanban_log_13, bean.getCardTitle()); break;
            case 14 : msg = context.getString(R.string.kanban_log_14, bean.getCardTitle()); break;
            case 15 : msg = context.getString(R.string.kanban_log_15, getDisplayName(bean.getActionValue())); break;
            case 16 : msg = context.getString(R.string.kanban_log_16, getDisplayName(bean.getActionValue())); break;
            case 17 : msg = context.getString(R.string.kanban_log_17, bean.getBoardTitle()); break;
            case 19 : msg = context.getString(R.string.kanban_log_19, bean.getCardTitle()); break;
            case 21 : msg = context.getString(R.string.kanban_log_21, bean.getCardTitle()); break;
            case 22 : msg = context.getString(R.string.kanban_log_22, bean.getCardTitle()); break;
            case 23 : msg = context.getString(R.string.kanban_log_23, bean.getBoardTitle()); break;
            // Types 18, 20 and anything above 23 land here; e.g. type 18 with value "x" shows
            // "18-x".
            default:    msg = bean.getActionType() + "-" + bean.getActionValue();
        }
        return msg;
    }

    /**
     * Maps a comma-separated list of accounts to display names and keeps the commas. An account
     * with no stored contact stays as written, e.g. "a,b" with only b stored gives "a,<b's name>".
     */
    private String getDisplayName(String participants) {
        String[] names = participants.split(",");
        StringBuffer value = new StringBuffer();
        for(String accountName : names) {
            String displayName;
            Contact c = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
            if(c != null)
                displayName = c.getNameForDisplay();
            else
                displayName = accountName;
            if(value.length() > 0)
                value.append(",");
            value.append(displayName);
        }
        return value.toString();
    }

    /**
     * For the signed-in account, the photo key comes from preferences and the thumb path is built
     * with a null contact. For others, the contact's photo key is used. Without a key or a thumb
     * file, a generated photo from the display name is shown.
     */
    private void setThumb(ImageView view, Contact contact) {
        if(contact.getAccountName().equals(account)) {
            if(PreferenceUtil.getInstance().getThumbKey(account).isEmpty() ||
                    PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(null, "s", account)) == false) {
                view.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
            } else {
                String thumbPath = PictureUtil.getThumbPath(null, "s", account);
                Bitmap bm = ImageCache.getInstance().getBitmap(thumbPath, String.valueOf(thumbSize));
                if(bm != null)
                    view.setImageBitmap(bm);
            }
        } else {
            if(contact.getPhotoKey() == null || contact.getPhotoKey().isEmpty() ||
                    PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account)) == false) {
                view.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
            } else {
                String thumbPath = PictureUtil.getThumbPath(contact.getAccountName(), "s", account);
                Bitmap bm = ImageCache.getInstance().getBitmap(thumbPath, String.valueOf(thumbSize));
                if(bm != null)
                    view.setImageBitmap(bm);
                else
                    view.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
            }
        }
    }

    @Override
    public int getItemCount() {
        // An empty list still shows one placeholder row
        if(kanbanLogList.size() == 0)
            return 1;
        else
            return kanbanLogList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ConstraintLayout kanbanLogLayout;
        private ImageView kanbanLogImg;
        private TextView kanbanLogTitleTxt, kanbanLogContentTxt;
        private View kanbanLogRedDot;
        ViewHolder(View itemView) {
            super(itemView);
            kanbanLogLayout = itemView.findViewById(R.id.kanbanLogLayout);
            kanbanLogImg = itemView.findViewById(R.id.kanbanLogImg);
            kanbanLogTitleTxt = itemView.findViewById(R.id.kanbanLogTitleTxt);
            kanbanLogContentTxt = itemView.findViewById(R.id.kanbanLogContentTxt);
            kanbanLogRedDot = itemView.findViewById(R.id.kanbanLogRedDot);
            // Only data rows get a click listener, so the placeholder and loading rows never index
            // into the list on click.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int index = getLayoutPosition();
            KanbanLogBean bean = kanbanLogList.get(index);
            if(listener != null)
                listener.OnItemClick(bean);
        }
    }

    class ViewHolderLoading extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ViewHolderLoading(View view) {
            super(view);
            progressBar = view.findViewById(R.id.itemProgressbar);
        }
    }

    class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View view) {
            super(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The empty check must come first, because position 0 has no list entry when the list is
        // empty.
        if(kanbanLogList.size() == 0)
            return VIEW_TYPE_EMPTY;
        else if(kanbanLogList.get(position) == null)
            return VIEW_TYPE_LOADING;
        else
            return VIEW_TYPE_DATA;
    }

    public interface EventListener {
        void OnItemClick(KanbanLogBean bean);
    }

    public void setEventListener(EventListener listener) {

        this.listener = listener;
    }

    /**
     * The signed-in account gets its self contact from Tools. Any other account missing from the
     * database is stored through addContact and a profile fetch is started, so a contact is always
     * returned for display.
     */
    private Contact getOrCreateContact(String user) {

        Contact contact;
        if(user.equals(account)) {
            contact = Tools.getSelfContact(account);
        } else {
            contact = SecureCommDBManager.getInstance(account).getContactByAccountName(user);
            if (contact == null) {
                contact = SecureCommDBManager.getInstance(account).addContact(user, user, "", 0l, false, false);
                MqttClientManager.getInstance(account).getUserProfileFromAPI(user);
            }
        }

        return contact;
    }
}
