/*
 * Shows reminder messages from the account's database in a RecyclerView. Each row gets a sender
 * name and avatar, a message preview and a setup time, plus a sent time once its trigger time has
 * passed on the synced clock. The constructor and refresh load entries through
 * getReminderMessages(15), and setList can swap in a caller's list instead. In selection mode,
 * switched by showCheckBox, each row shows a checkbox, chosen beans are kept in selectMessage and
 * the count goes to the OnMediaClickListener. Outside that mode, rows are registered for the
 * activity's context menu. refresh and showCheckBox(false) both empty the selection.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.ReminderMessageBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.LocaleUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RemindMessageAdapter extends RecyclerView.Adapter<RemindMessageAdapter.ViewHolder> {
    private final String TAG = RemindMessageAdapter.class.getSimpleName();

    private Activity context;
    private SecureCommDBManager mDBManager;
    private LayoutInflater inflater;

    private ArrayList<ReminderMessageBean> reminderMessageBeans;

    private String account;
    private SimpleDateFormat timeFormat;
    private SimpleDateFormat dateFormat;

    private OnMediaClickListener mediaClickListener;
    private boolean showCheckBox = false;
    /**
     * Beans chosen in selection mode. Membership is tested by getId during binding, while add and
     * remove use the list's own equality. getSelectedMessage hands out this same list object, so
     * callers see later changes to it.
     */
    private ArrayList<ReminderMessageBean> selectMessage = new ArrayList<>();
    /**
     * Passed as a string to ImageCache.getBitmap together with the thumbnail path when loading
     * avatar bitmaps.
     */
    private static final int thumbSize = 38;

    /**
     * Resolved once from theme attributes in the constructor. A row's side line uses the sent
     * color when its trigger time has passed and the unsent color otherwise.
     */
    int colorLineSent, colorLineUnsent;

    /**
     * Takes an Activity because binding registers and unregisters rows for its context menu. The
     * first list is loaded synchronously from the database manager for the given account.
     */
    public RemindMessageAdapter(Activity context, String account) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.account = account;
        this.dateFormat = new SimpleDateFormat("MM/dd(EEE)", Locale.getDefault());
        this.timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        this.mDBManager = SecureCommDBManager.getInstance(account);
        reminderMessageBeans = mDBManager.getReminderMessages(15);

        colorLineSent = Tools.getAttrColor(context, R.attr.color_line_sent);
        colorLineUnsent = Tools.getAttrColor(context, R.attr.color_line_unsent);
    }

    /**
     * Reloads the list with the same limit as the constructor and rebinds all rows. The selection
     * is emptied first, so the next bind shows every checkbox unchecked.
     */
    public void refresh() {
        selectMessage.clear();
        reminderMessageBeans = mDBManager.getReminderMessages(15);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Создание нового элемента пользовательского интерфейса
        // Инфлейт из XML.
        View itemView = inflater.inflate(R.layout.item_remind_message, parent, false);
        // Вернуть holder
        return new ViewHolder(itemView);
    }

    /**
     * The holder and the message frame's tag are updated first, so click handlers created in the
     * ViewHolder reach the bean bound now rather than one from a recycled row.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder1, int position) {
        final ViewHolder holder = holder1;
        ReminderMessageBean reminderMessageBean = reminderMessageBeans.get(position);
        setReminderMessageBeanToTag(holder, reminderMessageBean);

        // Sent state is judged against SyncTimeUtil's clock, not the device clock. A trigger time
        // equal to now already counts as sent, which shows the sent frame with the sent time.
        if (reminderMessageBean.getTriggerTime() <= SyncTimeUtil.getTime()) {
            holder.textSent.setText(context.getString(R.string.text_sent_time, convertTime(reminderMessageBean.getTriggerTime() )));
            holder.lineFrame.setBackgroundColor(colorLineSent);
            holder.sentFrame.setVisibility(View.VISIBLE);
        } else {
            holder.sentFrame.setVisibility(View.GONE);
            holder.lineFrame.setBackgroundColor(colorLineUnsent);
        }

        setThumbAndName(holder, reminderMessageBean);
        setMessageText(holder, reminderMessageBean);

        String createTime = convertTime(reminderMessageBean.getCreateTime());
        String setuptime = context.getString(R.string.text_setup_time, createTime);

        holder.textTime.setText(setuptime);

        if (showCheckBox) {
            holder.checkBox.setVisibility(View.VISIBLE);
            // The frame is unregistered from the context menu while checkboxes show and registered
            // again in the else branch. A recycled holder may carry either state, so both branches
            // must set it.
            context.unregisterForContextMenu(holder.messageFrame);

            boolean isSelected = false;

            // Selection is matched by id, so a bean object that differs from the one stored but
            // has the same id still shows as checked.
            for (ReminderMessageBean message : selectMessage) {
                if (reminderMessageBean.getId() == message.getId()) {
                    isSelected = true;
                    break;
                }
            }

            // The old listener is removed before setChecked. Otherwise, setting the state of a
            // recycled checkbox would fire the previous row's listener and add or remove the wrong
            // bean.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(isSelected);

            // checkbox 가 display 되었다면..
            // message 의 click 시 checkbox 를 toggle 한다.
            holder.messageFrame.setOnClickListener(v -> {
                holder.checkBox.toggle();
            });

            // The list changes only when the state differs: checking an id that is already
            // present, or unchecking one that is absent, does nothing. For example, with two beans
            // selected, checking a third reports onCheckChange(3).
            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                boolean isContains = false;

                for (ReminderMessageBean message : selectMessage) {
                    if (message.getId() == reminderMessageBean.getId()) {
                        isContains = true;
                        break;
                    }
                }

                if (isContains) {
                    if (!isChecked) selectMessage.remove(reminderMessageBean);
                } else {
                    if (isChecked) selectMessage.add(reminderMessageBean);
                }

                if (mediaClickListener != null) mediaClickListener.onCheckChange(selectMessage.size());
            });
        } else {
            holder.checkBox.setVisibility(View.GONE);
            context.registerForContextMenu(holder.messageFrame);
            // Clearing the click listener stops taps from toggling a checkbox that is now hidden.
            holder.messageFrame.setOnClickListener(null);
        }
    }

    /**
     * Types 0 and 101 are parsed through MsgContentBean. When its parse mode is "HTML", the text
     * is set as spanned HTML and the method returns early, skipping the plain setText at the end.
     * Types 2/102, 3, 6, 8/105 and 34 show a fixed string resource instead of the body, and any
     * other type shows the raw message.
     */
    private void setMessageText(ViewHolder holder, ReminderMessageBean reminderMessageBean) {
        String msgBody = "";
        switch (reminderMessageBean.getMessageType()) {
            case 0:
            case 101:
                MsgContentBean msgContent = new MsgContentBean(reminderMessageBean.getMsg(), reminderMessageBean.getMessageType());
                if (msgContent.getParseMode().equals("HTML")) {
                    // The two-argument fromHtml with FROM_HTML_MODE_COMPACT needs API level N, so
                    // older devices use the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        holder.textMessage.setText(Html.fromHtml(msgContent.getMsg(), Html.FROM_HTML_MODE_COMPACT),
                                TextView.BufferType.SPANNABLE);
                    } else {
                        holder.textMessage.setText(Html.fromHtml(msgContent.getMsg()),
                                TextView.BufferType.SPANNABLE);
                    }
                    return;
                }
                msgBody = msgContent.getMsg();
                break;
            case 2:
            case 102:
                msgBody = context.getString(R.string.remind_msg_img);
                break;
            case 3:
                msgBody = context.getString(R.string.remind_msg_voice);
                break;
            case 6:
                msgBody = context.getString(R.string.remind_msg_video);
                break;
            case 8:
            case 105:
                msgBody = context.getString(R.string.remind_msg_file);
                break;
            case 34:
                msgBody = context.getString(R.string.remind_msg_contact_info);
                break;
            default:
                msgBody = reminderMessageBean.getMsg();
                break;
        }

        holder.textMessage.setText(msgBody);
    }

    /**
     * A message whose owner equals the current account gets the self background and the stored
     * nickname. Any other owner gets the contact's display name, and a contact is created if none
     * exists.
     */
    private void setThumbAndName(ViewHolder holder, ReminderMessageBean reminderMessageBean) {
        if (reminderMessageBean.getOwner().equals(account)) {
            holder.messageFrame.setBackground(context.getDrawable(R.drawable.round_background_self_msg));
            holder.textName.setText(PreferenceUtil.getInstance().getNickName(account));
            // The cached thumbnail is used only when a thumb key is stored and the thumbnail file
            // exists on disk. Otherwise getPhoto builds an image from the account and nickname.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(thumbSize));

                if (bitmap != null) {
                    holder.imgThumb.setImageBitmap(bitmap);
                }
            } else {
                Bitmap photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                holder.imgThumb.setImageBitmap(photo);
            }
        } else {
            holder.messageFrame.setBackground(context.getDrawable(R.drawable.round_background_msg));
            Contact contact = getOrCreateContact(reminderMessageBean.getOwner());
            String contactName = contact.getNameForDisplay();
            holder.textName.setText(contactName);

            // getPhoto is the fallback when the contact has no photo key, its thumbnail file is
            // missing, or the cache returns no bitmap. Every path in this branch sets imgThumb.
            if (contact.getPhotoKey() == null || contact.getPhotoKey().isEmpty() || !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                holder.imgThumb.setImageBitmap(photo);
            } else {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    holder.imgThumb.setImageBitmap(bitmap);
                } else {
                    Bitmap photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.imgThumb.setImageBitmap(photo);
                }
            }
        }
    }

    /**
     * An owner with no stored contact gets one added with the owner string as both account and
     * name. Unless the owner is the current account, a profile request is then sent through
     * MqttClientManager.
     */
    private Contact getOrCreateContact(String owner) {
        Contact contact = mDBManager.getContactByAccountName(owner);
        if (contact == null) {
            contact = mDBManager.addContact(owner, owner, "",
                    0L, false, false);
            if (!owner.equals(account)) {
                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
            }
        }

        return contact;
    }

    /**
     * Builds a date pattern from how the time relates to the synced now, then appends " HH:mm". A
     * different year gives yy/MM/dd. In the same month, the same day gives the quoted today text
     * and the previous day gives yesterday. A day under a week earlier with a lower DAY_OF_WEEK
     * gives the full weekday name, and anything else gives MM/dd. For example, if now is Friday
     * the 12th, Tuesday the 9th at 14:05 matches the weekday case (3 < 7 and 6 > 3) and gives the
     * weekday name plus 14:05.
     */
    private String convertTime(long time) {

        Date date1 = new Date(time);

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Date date2 = new Date(SyncTimeUtil.getTime());
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        String dayTime = "MM/dd";

        if (cal2.get(Calendar.YEAR) != cal1.get(Calendar.YEAR)) {
            dayTime = "yy/MM/dd";
        } else {
            if (cal2.get(Calendar.MONTH) == cal1.get(Calendar.MONTH)) {
                // same month: today, yesterday or weekday of this week
                if (cal2.get(Calendar.DAY_OF_MONTH) == cal1.get(Calendar.DAY_OF_MONTH)) {
                    // Resource text is wrapped in single quotes so SimpleDateFormat prints it
                    // literally instead of reading its letters as pattern symbols.
                    dayTime = "'" + context.getString(R.string.text_today) + "'";
                } else if (cal2.get(Calendar.DAY_OF_MONTH) == cal1.get(Calendar.DAY_OF_MONTH) + 1) {
                    dayTime = "'" + context.getString(R.string.text_yesterday) + "'";
                } else if (cal2.get(Calendar.DAY_OF_MONTH) - cal1.get(Calendar.DAY_OF_MONTH) < 7 && cal2.get(Calendar.DAY_OF_WEEK) > cal1.get(Calendar.DAY_OF_WEEK)) {
                    dayTime = "EEEE";
                }
            }
        }

        dayTime += " HH:mm";
        // The formatter uses the locale stored in preferences, so weekday names follow that
        // setting rather than the device default.
        SimpleDateFormat format = new SimpleDateFormat(dayTime, LocaleUtil.stringToLocale(PreferenceUtil.getInstance().getLocale()));
        return format.format(date1);
    }

    /**
     * Plain file-existence test, used only for the current account's own thumbnail. Other senders
     * go through PictureUtil.checkPhotoExists.
     */
    private boolean checkPhotoExists(String photoPath) {
        File file = new File(photoPath);
        return file.exists();
    }

    private void setReminderMessageBeanToTag(ViewHolder holder, ReminderMessageBean reminderMessageBean) {
        holder.reminderMessageBean = reminderMessageBean;
        holder.messageFrame.setTag(reminderMessageBean);
    }

    /**
     * Returns the bean's database id. RecyclerView uses it only when stable ids are enabled on
     * this adapter.
     */
    @Override
    public long getItemId(int position) {
        return reminderMessageBeans.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return reminderMessageBeans.size();
    }

    /**
     * Looks up the row's views once per inflated item. reminderMessageBean is reset on each bind,
     * so the detail-frame click passes the holder with its current bean to onMediaClick.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public FrameLayout lineFrame;
        public LinearLayout messageFrame;
        public RelativeLayout sentFrame;
        public TextView textSent;
        public ImageView imgThumb;
        public TextView textName;
        public TextView textMessage;
        public RelativeLayout frameDetail;
        public TextView textTime;
        public CheckBox checkBox;

        public ReminderMessageBean reminderMessageBean;

        public ViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);
            messageFrame = itemView.findViewById(R.id.messageFrame);
            sentFrame = itemView.findViewById(R.id.sentFrame);
            textSent = itemView.findViewById(R.id.textSent);
            imgThumb = itemView.findViewById(R.id.imgThumb);
            textName = itemView.findViewById(R.id.textName);
            textMessage = itemView.findViewById(R.id.textMessage);
            frameDetail = itemView.findViewById(R.id.frameDetail);
            textTime = itemView.findViewById(R.id.textTime);
            lineFrame = itemView.findViewById(R.id.lineFrame);

            // mediaClickListener is read at click time, so a listener set after holders already
            // exist still receives clicks.
            frameDetail.setOnClickListener(view -> {
                if (mediaClickListener != null) {
                    mediaClickListener.onMediaClick(ViewHolder.this, false);
                }
            });
        }
    }

    /**
     * Replaces the list reference without copying and announces startPos inserted items at
     * position 0. The new items must therefore be at the front of the given list for the rows to
     * line up. The selection is left as it is.
     */
    public void setList(ArrayList<ReminderMessageBean> reminderMessageBeans, int startPos) {
        this.reminderMessageBeans = reminderMessageBeans;
        notifyItemRangeInserted(0, startPos);
    }

    public ArrayList<ReminderMessageBean> getReminderMessageBeans() {
        return reminderMessageBeans;
    }

    /**
     * Removes by equality only and calls no notify method, so the caller must notify the change
     * for the row to disappear.
     */
    public void remove(ReminderMessageBean reminderMessageBean) {
        reminderMessageBeans.remove(reminderMessageBean);
    }

    public void setOnMediaClick(OnMediaClickListener listener) {
        this.mediaClickListener = listener;
    }

    /**
     * Rebinds all rows so each one switches its checkbox visibility and context-menu registration
     * to the new mode.
     */
    public void showCheckBox(boolean show) {
        this.showCheckBox = show;
        if (!show) selectMessage.clear();
        notifyDataSetChanged();
    }

    /**
     * Adds without the id check used by the checkbox listener, so adding a bean that is already
     * selected creates a duplicate entry. No notify method is called, so checkboxes update only on
     * the next bind.
     */
    public void addSelectMessage(ReminderMessageBean message) {
        selectMessage.add(message);
    }

    public ArrayList<ReminderMessageBean> getSelectedMessage() {
        return selectMessage;
    }
}
