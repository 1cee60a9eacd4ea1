package com.cymevia.securecomm.ui2.view.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Announce;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Lists announces for one contact as a chat-style thread. Each row shows a date header when its
 * day differs from the previous group, and a one-time unread marker above the first announce with
 * read count 0.
 */
public class AnnounceAdapter extends RecyclerView.Adapter<AnnounceAdapter.ViewHolder> {

    private final String TAG = AnnounceAdapter.class.getSimpleName();
    private LayoutInflater inflater;
    private Activity context;
    private List<Announce> announces;
    private OnMediaClickListener mediaClickListener;
    private List<Boolean> firstDay;
    private Long chatRoomId;
    private Contact contact;
    private SecureCommDBManager mDBManager;
    private Announce firstUnreadAnnounce;
    private ArrayList<String> downloadFile = new ArrayList<>();
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;
    private ImageCache imageCache;
    private String account;

    /**
     * Loads the announces at once and builds the unread marker and per-row day flags. The firstDay
     * list must stay the same length as announces, because onBindViewHolder indexes both by
     * position.
     */
    public AnnounceAdapter(Activity context, Contact contact, String account) {
        this.account = account;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.contact = contact;
        this.imageCache = ImageCache.getInstance();
        this.dateFormat = new SimpleDateFormat("MM/dd(EEE)", Locale.getDefault());
        this.timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        this.mDBManager = SecureCommDBManager.getInstance(account);
        this.announces = mDBManager.getAnnounce(contact);
        this.chatRoomId = mDBManager.getChatRoomIdByAccountName(contact.getAccountName(), 2);
        this.firstDay = new ArrayList<>();
        findUnreadIndex();
        setFirstDayList();
    }

    /**
     * Reloads from the database and rebuilds the derived state before notifying. If the day flags
     * are not rebuilt, they fall out of step with the new list.
     */
    public void refresh() {
        this.announces = mDBManager.getAnnounce(contact);
        findUnreadIndex();
        setFirstDayList();
        this.notifyDataSetChanged();
    }

    /**
     * Returns the index of the first announce with read count 0, otherwise the last index. An
     * empty list yields -1.
     */
    public int getUnreadPosition(){
        int position = announces.size()-1;

        for (int i = 0; i < announces.size(); i++) {
            Announce announce = announces.get(i);
            if (announce.getReadCount() == 0) {
                position = i;
                break;
            }
        }


        return position;
    }

    private void findUnreadIndex() {
        for (int i = 0; i < announces.size(); i++) {
            Announce announce = announces.get(i);
            if (announce.getReadCount() == 0) {
                firstUnreadAnnounce = announce;
                break;
            }
        }
    }

    /**
     * A row starts a day group when its "MM/dd(EEE)" text differs from the first row of the
     * current group. lastDateTime only moves forward on a change, so each run of equal dates gets
     * a single true. Example: dates 3/1, 3/1, 3/2 give true, false, true.
     */
    private void setFirstDayList() {
        this.firstDay.clear();
        Date lastDateTime = null;
        for (int i = 0; i < this.announces.size(); i++) {
            Date announceDate = new Date(this.announces.get(i).getStartDate());
            if (lastDateTime != null) {
                if (dateFormat.format(lastDateTime).equals(dateFormat.format(announceDate))) {
                    this.firstDay.add(false);
                } else {
                    this.firstDay.add(true);
                    lastDateTime = announceDate;
                }
            } else {
                this.firstDay.add(true);
                lastDateTime = announceDate;
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_announce, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The avatar is set on every bind, so a recycled row never keeps another image.
        holder.imgMemberThumb.setImageResource(Tools.getResourceId(context, R.attr.drawable_avatar_offcial));
        Announce announce = announces.get(position);
        setAnnounceToTag(holder, announce);
        // The unread label is matched by id, not by object. It is added to the date header or, on
        // a row without a header, shown alone in the date frame.
        if (firstDay.get(position)) {
            String dateTimeString = MessageDateTimeConverter.getChatRoomDateTimeString(announce.getStartDate());
            if (this.firstUnreadAnnounce != null && this.firstUnreadAnnounce.getId() == announce.getId()) {
                dateTimeString += "\n" + context.getString(R.string.msg_unread);
            }
            holder.dateFrame.setVisibility(View.VISIBLE);
            holder.textDate.setText(dateTimeString);
        } else {
            if (this.firstUnreadAnnounce != null && this.firstUnreadAnnounce.getId() == announce.getId()) {
                String dateTimeString = context.getString(R.string.msg_unread);
                holder.dateFrame.setVisibility(View.VISIBLE);
                holder.textDate.setText(dateTimeString);
            } else {
                holder.dateFrame.setVisibility(View.GONE);
            }
        }

        // 判斷News是否為相同資料
        boolean isDiffContent = !(holder.announce != null && !holder.announce.toString().isEmpty()
                && holder.announce.getId() == announce.getId()
                && holder.announce.getContent().equals(announce.getContent()));
        holder.announce = announce;

        // Message types handled here: 101 text, 102 image, 103 unsupported attachment, 104
        // attachment not yet fetched, 105 file.
        if (announce.getMsgType() == 101) {
            showContentFrameByType(holder, holder.textAnnounce);
            try {
                holder.textAnnounce.setText("[" + announce.getSubject() + "]\n" + announce.getContent());
            } catch (Exception e) {
                holder.textAnnounce.setText(" ");
            }
        } else if (announce.getMsgType() == 102) {
            showContentFrameByType(holder, holder.imageFrameLeft);
            holder.imageLeftMask.setVisibility(View.GONE);
            try {
                // The stored content is lenient JSON holding image_path, image_key and an optional
                // expired flag; a missing flag counts as 0.
                JsonReader jsReader = new JsonReader(new StringReader(holder.announce.getContent()));
                jsReader.setLenient(true);
                JsonElement jsElement = new JsonParser().parse(jsReader);
                JsonObject jsonObj = jsElement.getAsJsonObject();
                final File file = new File(jsonObj.get("image_path").getAsString());
                int expired = jsonObj.get("expired") != null ? jsonObj.get("expired").getAsInt() : 0;

                if (file.exists()) {
                    holder.imgLeft.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.imgLeft.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.expiredLeftContainer.setVisibility(View.GONE);
                    holder.imgLeft.setBackgroundResource(android.R.color.transparent);
                    if (isDiffContent) {
                        holder.imgLeft.setImageResource(android.R.color.transparent);
                    }
                    // The mask view travels as the image view's tag before the cache task is
                    // started with it.
                    holder.imgLeft.setTag(holder.imageLeftMask);
                    imageCache.newTask(context, holder.imgLeft)
                            .executeOnExecutor(Executors.getInstance(), file.getAbsolutePath());

                    if (expired == 1) {
                        holder.imageLeftMask.setVisibility(View.VISIBLE);
                        holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                        holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon);
                    }
                } else {
                    // Placeholder box of 146 dp converted to pixels. For example, density 2.0
                    // gives 292 px.
                    holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                    holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                    if (expired == 1) {
                        holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                    } else {
                        holder.expiredLeftContainer.setVisibility(View.INVISIBLE);
                    }
                    holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                    holder.imgLeft.setImageResource(android.R.color.transparent);
                    holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);

                    // An attachment is fetched only when it is not expired and its key is not in
                    // downloadFile.
                    if (expired == 0 && !downloadFile.contains(jsonObj.get("image_key").getAsString())) {
                        FileManager.getInstance().downloadAnnounceAttach(

                                new AccountManager.OnResponseListener() {
                                    // The counter is per listener, so each download gets retries
                                    // at counts 0, 1 and 2: up to four attempts in all.
                                    int retry = 0;

                                    @Override
                                    public void onRequestSuccess(Object result) {
                                        try {
                                            JsonReader jsReader = new JsonReader(new StringReader(holder.announce.getContent()));
                                            jsReader.setLenient(true);
                                            JsonElement jsElement = new JsonParser().parse(jsReader);
                                            JsonObject jsonObj = jsElement.getAsJsonObject();
                                            // The fetched path is written back into the content. A
                                            // result that is not an image turns the row into type
                                            // 103.
                                            jsonObj.addProperty("image_path", (String) result);
                                            mDBManager.updateAnnounceById(holder.announce.getId(), jsonObj.toString());
                                            if (!PictureUtil.checkIsImage((String) result)) {
                                                mDBManager.updateAnnounceTypeById(holder.announce.getId(), 103);
                                            }
                                            notifyDataSetChanged();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.e(TAG, e.getMessage());
                                        }
                                    }

                                    @Override
                                    public void onRequestFail(Exception e) {
                                        // FileNotFoundException ends retries at once. On giving
                                        // up, the key leaves downloadFile so a later bind can try
                                        // again.
                                        if (retry < 3 && !(e instanceof FileNotFoundException)) {
                                            FileManager.getInstance().downloadAnnounceAttach(this,
                                                    account,
                                                    PreferenceUtil.getInstance().getToken(account),
                                                    jsonObj.get("image_key").getAsString(),
                                                    jsonObj.get("image_key").getAsString(),
                                                    null,
                                                    account);
                                        } else {
                                            downloadFile.remove(jsonObj.get("image_key").getAsString());
                                        }
                                        retry++;
                                    }
                                }, account, PreferenceUtil.getInstance().getToken(account),
                                jsonObj.get("image_key").getAsString(), jsonObj.get("image_key").getAsString(), null, account);
                    }
                }
            } catch (Exception e) {
                // Any parse or lookup failure falls back to the placeholder box with the expired
                // container shown.
                holder.imgLeft.getLayoutParams().width = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.imgLeft.getLayoutParams().height = (int) (146 * context.getResources().getDisplayMetrics().density);
                holder.expiredLeftContainer.setVisibility(View.VISIBLE);
                holder.imgLeft.setBackgroundResource(R.drawable.image_background);
                holder.imgLeft.setImageResource(android.R.color.transparent);
                holder.imageExpiredLeft.setImageResource(R.drawable.expired_icon_2);
            }

        } else if (announce.getMsgType() == 103) {
            showContentFrameByType(holder, holder.textAnnounce);
            try {
                holder.textAnnounce.setText(R.string.announce_attach_not_support);
            } catch (Exception e) {
                holder.textAnnounce.setText(" ");
            }
        } else if (announce.getMsgType() == 105) {
            showContentFrameByType(holder, holder.fileFrameLeft);
            try {
                JsonReader jsReader = new JsonReader(new StringReader(holder.announce.getContent()));
                jsReader.setLenient(true);
                JsonElement jsElement = new JsonParser().parse(jsReader);
                JsonObject jsonObj = jsElement.getAsJsonObject();
                holder.textFileNameLeft.setText(jsonObj.get("file_name").getAsString());
                // A size of 0 or a missing size hides the size label instead of showing
                // "0.00Byte".
                if (jsonObj.get("file_size") != null && jsonObj.get("file_size").getAsLong() > 0) {
                    double size = jsonObj.get("file_size").getAsDouble();
                    setFileSize(holder.textFileSizeLeft, size);
                } else {
                    holder.textFileSizeLeft.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {

            }

        } else if (announce.getMsgType() == 104) {
            showContentFrameByType(holder, holder.textAnnounce);
            try {
                holder.textAnnounce.setText(R.string.msg_loading);
            } catch (Exception e) {
                holder.textAnnounce.setText(" ");
            }
            JsonReader jsReader = new JsonReader(new StringReader(holder.announce.getContent()));
            jsReader.setLenient(true);
            JsonElement jsElement = new JsonParser().parse(jsReader);
            // This parse is outside any try, so malformed content throws out of onBindViewHolder.
            final JsonObject jsonObj = jsElement.getAsJsonObject();

            if (!downloadFile.contains(jsonObj.get("image_key").getAsString())) {
                FileManager.getInstance().downloadAnnounceAttach(

                        new AccountManager.OnResponseListener() {

                            int retry = 0;

                            @Override
                            public void onRequestSuccess(Object result) {
                                try {
                                    String imagePath = (String) result;
                                    // The downloaded file decides the final type: images become
                                    // 102 with fresh local content, anything else becomes 105 with
                                    // its file name and size.
                                    if (PictureUtil.checkIsImage(imagePath)) {
                                        String content = MqttMessageUtil.createLocalAnnounceImageMessage(jsonObj.get("image_key").getAsString(), imagePath, 0);

                                        mDBManager.updateAnnounceById(announce.getId(), content);
                                        mDBManager.updateAnnounceTypeById(announce.getId(), 102);
                                    } else {
                                        long size = Tools.getFileSize(imagePath);
                                        String fileName = jsonObj.has("file_name") ? jsonObj.get("file_name").getAsString() : "";
                                        String content =
                                                MqttMessageUtil.createLocalAnnounceFileMessage(jsonObj.get("image_key").getAsString(), fileName, size, imagePath);

                                        mDBManager.updateAnnounceById(announce.getId(), content);
                                        mDBManager.updateAnnounceTypeById(announce.getId(), 105);
                                    }
                                    notifyDataSetChanged();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e(TAG, e.getMessage());
                                }
                            }

                            @Override
                            public void onRequestFail(Exception e) {
                                if (retry < 3 && !(e instanceof FileNotFoundException)) {
                                    FileManager.getInstance().downloadAnnounceAttach(this,
                                            account,
                                            PreferenceUtil.getInstance().getToken(account),
                                            jsonObj.get("image_key").getAsString(),
                                            jsonObj.get("image_key").getAsString() + ".jpg",
                                            null,
                                            account);
                                } else {
                                    downloadFile.remove(jsonObj.get("image_key").getAsString());
                                }
                                retry++;
                            }
                        }, account, PreferenceUtil.getInstance().getToken(account),
                        jsonObj.get("image_key").getAsString(), jsonObj.get("image_key").getAsString() + ".jpg", null, account);
            }
        }
        holder.textTime.setText(this.timeFormat.format(announce.getStartDate()));
        // The in-memory count is set first, so a rebind before the write finishes does not start
        // another thread. The database update runs off the UI thread.
        if (announce.getReadCount() == 0) {
            announce.setReadCount(1);
            new Thread() {
                @Override
                public void run() {
                    mDBManager.updateAnnounceReadCount(announce.getId(), 1);
                }
            }.start();
        }
    }

    /**
     * Divides by 1024 at most twice, only when strictly above 1024. For example, 1536 becomes
     * "1.50KB", and 1048576 becomes "1024.00KB". Locale.ENGLISH keeps the decimal point a dot.
     */
    private void setFileSize(TextView textFileSize, double size) {
        String unit = "Byte";
        if (size > 1024) {
            size = size / 1024;
            unit = "KB";
        }

        if (size > 1024) {
            size = size / 1024;
            unit = "MB";
        }

        textFileSize.setVisibility(View.VISIBLE);
        textFileSize.setText(context.getString(R.string.size) + ": " + String.format(Locale.ENGLISH, "%.2f", size) + unit);
    }

    /**
     * Tagging the views with the announce lets context-menu handlers find which item was pressed.
     */
    private void setAnnounceToTag(ViewHolder holder, Announce announce) {
        holder.imageFrameLeft.setTag(announce);
        holder.textAnnounce.setTag(announce);
    }

    /**
     * RecyclerView uses this only when stable ids are enabled on the adapter.
     */
    @Override
    public long getItemId(int position) {
        return announces.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return announces.size();
    }

    /**
     * This is an inner class so it can reach the adapter's activity and click listener. The font
     * size is applied once per inflated row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public Announce announce;

        public TextView textAnnounce;

        public TextView textDate;
        public TextView textTime;
        public RelativeLayout dateFrame;
        public ImageView imgMemberThumb;

        public RelativeLayout imageFrameLeft;
        public ImageView imgLeft;
        public ImageView imageLeftMask;
        public ImageView imageExpiredLeft;
        public LinearLayout expiredLeftContainer;

        public RelativeLayout fileFrameLeft;
        public TextView textFileNameLeft;
        public TextView textFileSizeLeft;

        public ViewHolder(View view) {
            super(view);

            textAnnounce = view.findViewById(R.id.textAnnounce);
            // Long press on the text or the image frame opens the activity's context menu.
            context.registerForContextMenu(textAnnounce);
            FontSizeUtil.setTextSize(context, view, PreferenceUtil.getInstance().getFontSize());

            textDate = view.findViewById(R.id.textDate);
            textTime = view.findViewById(R.id.textTime);
            dateFrame = view.findViewById(R.id.dateFrame);
            imgMemberThumb = view.findViewById(R.id.imgMemberThumb);

            imageFrameLeft = view.findViewById(R.id.imageFrameLeft);
            imageExpiredLeft = view.findViewById(R.id.image_expired_left);
            imageFrameLeft.setOnClickListener(view1 -> {
                if (mediaClickListener != null) {
                    mediaClickListener.onMediaClick(this, false);
                }
            });
            context.registerForContextMenu(imageFrameLeft);
            imgLeft = view.findViewById(R.id.imageLeft);
            imageLeftMask = view.findViewById(R.id.imageLeftMask);
            expiredLeftContainer = view.findViewById(R.id.expired_left_container);

            fileFrameLeft = view.findViewById(R.id.fileFrameLeft);
            fileFrameLeft.setPadding(0, 0, 0, 0);
            fileFrameLeft.setOnClickListener(view1 -> {
                if (mediaClickListener != null) {
                    mediaClickListener.onMediaClick(this, false);
                }
            });
            textFileNameLeft = view.findViewById(R.id.fileNameLeft);
            textFileSizeLeft = view.findViewById(R.id.fileSizeLeft);
        }
    }

    /**
     * Exactly one of the three content frames is visible. Otherwise a recycled holder would keep
     * showing the frame of its previous type.
     */
    private void showContentFrameByType(ViewHolder holder, View visibleView) {
        View[] views = {holder.textAnnounce,
                holder.imageFrameLeft,
                holder.fileFrameLeft
        };

        for (View view : views) {
            view.setVisibility(view == visibleView ? View.VISIBLE : View.GONE);
        }
    }

    public List<Announce> getAnnounces() {
        return this.announces;
    }

    /**
     * Does not notify or rebuild the day flags. Call deleteRefresh afterwards so firstDay matches
     * the list again.
     */
    public void remove(Announce announce) {
        this.announces.remove(announce);
    }

    public void deleteRefresh() {
        this.firstDay.clear();
        findUnreadIndex();
        setFirstDayList();
        notifyDataSetChanged();
    }

    public void setOnMediaClick(OnMediaClickListener mediaClickListener) {
        this.mediaClickListener = mediaClickListener;
    }
}
