/*
 * Shows image thumbnails in a RecyclerView for a list that mixes local Image models with chat,
 * group, broadcast and announcement messages. For messages, the body is parsed as JSON that
 * carries the file paths, a thumb_key and an optional expired flag. When a message's thumbnail
 * file is missing and the message is not expired, the file is downloaded by thumb_key through
 * FileManager. A successful download, unzipped first when the JSON has a zip_password, writes the
 * new thumb_path into both the in-memory message and the per-account database and then rebinds
 * that item. A FileNotFoundException marks the message expired; other failures are retried. Taps
 * are passed to ItemClickListener with the adapter position.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Announce;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.model.Image;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.util.ArrayList;

public class ImageRecyclerViewAdapter extends RecyclerView.Adapter<ImageRecyclerViewAdapter.ViewHolder> {
    private final String TAG = ImageRecyclerViewAdapter.class.getSimpleName();

    /**
     * Mixed element types; onBindViewHolder picks the handling for each item by its runtime class.
     */
    private ArrayList<Object> mData;
    private LayoutInflater mInflater;
    private ItemClickListener mClickListener;
    /**
     * Selects the per-account database instance and stored token for downloads and updates.
     */
    private String account;
    private Point screenSize = new Point();
    /**
     * The constructor's context must be a BaseActivity; it is used for image loading, the display
     * size and posting back to the UI thread.
     */
    private BaseActivity mContext;


    // data is passed into the constructor
    public ImageRecyclerViewAdapter(Context context, ArrayList<Object> data, String account) {
        this.account = account;
        mContext = (BaseActivity) context;
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        // Read once here; every bind derives the cell height from this width.
        mContext.getWindowManager().getDefaultDisplay().getSize(screenSize);
    }

    // inflates the item layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_img_recyclerview, parent, false);
        return new ViewHolder(view);
    }

    // binds the image of each item to its view
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Image items keep msg empty and are given 88 below; unmatched types keep 0 and go down
        // the JSON path with an empty body.
        int msgType = 0;
        String msg = "";
        if (mData.get(position) instanceof ChatMessage) {
            msg = ((ChatMessage) mData.get(position)).getMsg();
            // Chat messages are always treated as type 2; only the other message classes supply
            // their own type.
            msgType = 2;
        } else if (mData.get(position) instanceof GroupChatMessage) {
            msg = ((GroupChatMessage) mData.get(position)).getMsg();
            msgType = ((GroupChatMessage) mData.get(position)).getMsgType();
        } else if (mData.get(position) instanceof BroadcastMessage) {
            msg = ((BroadcastMessage) mData.get(position)).getMsg();
            msgType = ((BroadcastMessage) mData.get(position)).getMsgType();
        } else if (mData.get(position) instanceof Announce) {
            msg = ((Announce) mData.get(position)).getContent();
            msgType = ((Announce) mData.get(position)).getMsgType();
        } else if (mData.get(position) instanceof Image) {
            // 88 is this adapter's own marker for local Image items and does not come from the
            // data.
            msgType = 88;
        }
        //Setting size of images in 3 per row
        Resources r = Resources.getSystem();
        float px16 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics());
        float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
        float spaceWidth = screenSize.x - px16 * 2 - px2 * 2;
        // The cast applies to spaceWidth before the integer division; for example, a width of 1080
        // px at density 3 gives (1080 - 12) / 3 = 356 px.
        int sizeInPx = (int) spaceWidth / 3;
        /**
         * msgType 88 marks a local Image item;
         * for msgType 102 the full image path is shown instead of the thumbnail
         */
        if (msgType == 88) {
            Image imgObj = (Image) mData.get(position);
            File file = new File(imgObj.imgPath);
            // Only an existing local file is shown for Image items.
            if (file.exists()) {
                holder.imgRecycler.getLayoutParams().height = sizeInPx;
                Tools.displayImageFromFilePath(mContext, holder.imgRecycler, file.getPath());
            }
        } else {
            try {
                // Lenient parsing accepts loosely formed message bodies; malformed JSON or a
                // missing path key throws into the catch at the end.
                JsonReader reader = new JsonReader(new StringReader(msg));
                reader.setLenient(true);

                JsonObject imgData = new JsonParser().parse(reader).getAsJsonObject();
                File imgFile;
                // Type 102 shows the full image_path instead of thumb_path, and below it is never
                // downloaded when missing.
                if (msgType == 102)
                    imgFile = new File(imgData.get("image_path").getAsString());
                else
                    imgFile = new File(imgData.get("thumb_path").getAsString());

                // An absent expired key counts as 0, meaning not expired.
                int isExpired = imgData.get("expired") != null ? imgData.get("expired").getAsInt() : 0;

                // The cell height is only set when there is a file to show.
                if (imgFile.exists()) {
                    holder.imgRecycler.getLayoutParams().height = sizeInPx;
                    Tools.displayImageFromFilePath(mContext, holder.imgRecycler, imgFile.getPath());
                } else {
                    // Clears the recycled image so a missing file does not leave another item's
                    // picture in place.
                    holder.imgRecycler.setImageDrawable(null);
                    // Only non-expired, non-102 items download; an expired item instead gets the
                    // expired icon in the branch below.
                    if (isExpired == 0 && msgType != 102) {
                        // Keeps the message object rather than its position, because the item may
                        // move or be removed before the callback arrives.
                        Object objectMessage = mData.get(position);
                        FileManager.getInstance().downloadFileByExecutor(new AccountManager.OnResponseListener() {
                                                                             // One listener instance serves the first request and
                                                                             // every retry, so this count grows across attempts.
                                                                             int retry = 0;

                                                                             @Override
                                                                             public void onRequestSuccess(Object data) {
                                                                                 try {
                                                                                     // Re-reads the body and id from the object when the
                                                                                     // callback runs, so the update starts from the
                                                                                     // message's current JSON.
                                                                                     String msg = "";
                                                                                     long id = 0L;
                                                                                     if (objectMessage instanceof ChatMessage) {
                                                                                         msg = ((ChatMessage) objectMessage).getMsg();
                                                                                         id = ((ChatMessage) objectMessage).getId();
                                                                                     } else if (objectMessage instanceof GroupChatMessage) {
                                                                                         msg = ((GroupChatMessage) objectMessage).getMsg();
                                                                                         id = ((GroupChatMessage) objectMessage).getId();
                                                                                     } else if (objectMessage instanceof Announce) {
                                                                                         msg = ((Announce) objectMessage).getContent();
                                                                                         id = ((Announce) objectMessage).getId();
                                                                                     } else if (objectMessage instanceof BroadcastMessage) {
                                                                                         msg = ((BroadcastMessage) objectMessage).getMsg();
                                                                                         id = ((BroadcastMessage) objectMessage).getId();
                                                                                     }

                                                                                     long finalId = id;
                                                                                     JsonReader reader = new JsonReader(new StringReader(msg));
                                                                                     reader.setLenient(true);
                                                                                     JsonObject objectMsg = new JsonParser().parse(reader).getAsJsonObject();

                                                                                     // A zip_password means the download is an archive;
                                                                                     // it is extracted and its first file becomes the
                                                                                     // thumbnail.
                                                                                     if (objectMsg.has("zip_password")) {
                                                                                         // Extraction and database writes run on a new
                                                                                         // thread; only the adapter notification is posted
                                                                                         // back to the UI thread.
                                                                                         new Thread(() -> {
                                                                                             try {
                                                                                                 // For example, data "/files/abc" is extracted into
                                                                                                 // the folder "/files/abc_folder".
                                                                                                 ZipUtil.extractAll((String) data, data + "_folder", objectMsg.get("zip_password").getAsString());

                                                                                                 File bulkFile = new File(data + "_folder");
                                                                                                 // Takes the first name File.list returns from the
                                                                                                 // extracted folder.
                                                                                                 objectMsg.addProperty("thumb_path", new File(bulkFile, bulkFile.list()[0]).getAbsolutePath());

                                                                                                 // Deletes the downloaded archive once its contents
                                                                                                 // have been extracted.
                                                                                                 new File(data.toString()).delete();

                                                                                                 // Updating both the object and the database means
                                                                                                 // the next bind finds thumb_path on disk and does
                                                                                                 // not download again.
                                                                                                 if (objectMessage instanceof ChatMessage) {
                                                                                                     ((ChatMessage) objectMessage).setMsg(objectMsg.toString());
                                                                                                     SecureCommDBManager.getInstance(account).updateMessageById(finalId, objectMsg.toString());
                                                                                                 } else if (objectMessage instanceof GroupChatMessage) {
                                                                                                     ((GroupChatMessage) objectMessage).setMsg(objectMsg.toString());
                                                                                                     SecureCommDBManager.getInstance(account).updateGroupMessageById(finalId, objectMsg.toString());
                                                                                                 } else if (objectMessage instanceof Announce) {
                                                                                                     ((Announce) objectMessage).setContent(objectMsg.toString());
                                                                                                     SecureCommDBManager.getInstance(account).updateAnnounceById(finalId, objectMsg.toString());
                                                                                                 } else if (objectMessage instanceof BroadcastMessage) {
                                                                                                     ((BroadcastMessage) objectMessage).setMsg(objectMsg.toString());
                                                                                                     SecureCommDBManager.getInstance(account).updateBroadcastMessageById(finalId, objectMsg.toString());
                                                                                                 }

                                                                                                 // Runs on the UI thread because RecyclerView
                                                                                                 // notifications belong there.
                                                                                                 mContext.runOnUiThread(() -> {
                                                                                                     // Looks up the item's current index; if it has left
                                                                                                     // the list, -1 skips the refresh. The payload string
                                                                                                     // is never read here, so the default full bind runs.
                                                                                                     int pos = mData.indexOf(objectMessage);
                                                                                                     if (pos >= 0) notifyItemChanged(pos, "payload " + pos);
                                                                                                 });

                                                                                             } catch (Exception ex) {
                                                                                                 // Extraction or update failures are printed and
                                                                                                 // reported to Crashlytics; the item stays without a
                                                                                                 // thumbnail.
                                                                                                 ex.printStackTrace();
                                                                                                 FirebaseCrashlytics.getInstance().recordException(ex);
                                                                                             }
                                                                                         }).start();
                                                                                     } else {
                                                                                         // For a plain file, the downloaded path itself
                                                                                         // becomes thumb_path.
                                                                                         objectMsg.addProperty("thumb_path", data.toString());

                                                                                         if (objectMessage instanceof ChatMessage) {
                                                                                             ((ChatMessage) objectMessage).setMsg(objectMsg.toString());
                                                                                             SecureCommDBManager.getInstance(account).updateMessageById(finalId, objectMsg.toString());
                                                                                         } else if (objectMessage instanceof GroupChatMessage) {
                                                                                             ((GroupChatMessage) objectMessage).setMsg(objectMsg.toString());
                                                                                             SecureCommDBManager.getInstance(account).updateGroupMessageById(finalId, objectMsg.toString());
                                                                                         } else if (objectMessage instanceof Announce) {
                                                                                             ((Announce) objectMessage).setContent(objectMsg.toString());
                                                                                             SecureCommDBManager.getInstance(account).updateAnnounceById(finalId, objectMsg.toString());
                                                                                         } else if (objectMessage instanceof BroadcastMessage) {
                                                                                             ((BroadcastMessage) objectMessage).setMsg(objectMsg.toString());
                                                                                             SecureCommDBManager.getInstance(account).updateBroadcastMessageById(finalId, objectMsg.toString());
                                                                                         }
                                                                                         // Same index lookup and refresh as in the zip
                                                                                         // branch, done directly in this callback.
                                                                                         int pos = mData.indexOf(objectMessage);
                                                                                         if (pos >= 0) notifyItemChanged(pos, "payload " + pos);
                                                                                     }
                                                                                 } catch (Exception ex) {
                                                                                     // Parse or update failures in this callback are
                                                                                     // reported to Crashlytics without a retry.
                                                                                     ex.printStackTrace();
                                                                                     FirebaseCrashlytics.getInstance().recordException(ex);
                                                                                 }

                                                                             }

                                                                             @Override
                                                                             public void onRequestFail(Exception e) {
                                                                                 // Non-FileNotFound failures are retried: with retry
                                                                                 // at 0, 1 and 2 a new request is made, and the
                                                                                 // fourth failure (retry 3) stops, so there are at
                                                                                 // most three retries after the first attempt.
                                                                                 if (retry < 3 && !(e instanceof FileNotFoundException)) {
                                                                                     // Passes this same listener, so the retry count and
                                                                                     // the captured message carry over to the next
                                                                                     // attempt.
                                                                                     FileManager.getInstance().downloadFileByExecutor(this,
                                                                                             account,
                                                                                             PreferenceUtil.getInstance().getToken(account),
                                                                                             imgData.get("thumb_key").getAsString(),
                                                                                             imgData.get("thumb_key").getAsString(), null, account, Executors.getDownloadInstance());
                                                                                 } else if (e instanceof FileNotFoundException) {
                                                                                     if (objectMessage instanceof ChatMessage) {
                                                                                         String msgText = ((ChatMessage) objectMessage).getMsg();
                                                                                         long id = ((ChatMessage) objectMessage).getId();

                                                                                         JsonObject objectMsg = new JsonParser().parse(msgText).getAsJsonObject();
                                                                                         // Saved as expired = 1 in the database and the
                                                                                         // object, so a later bind shows the expired icon and
                                                                                         // skips the download.
                                                                                         objectMsg.addProperty("expired", 1);

                                                                                         SecureCommDBManager.getInstance(account).updateMessageById(id, objectMsg.toString());
                                                                                         ((ChatMessage) objectMessage).setMsg(objectMsg.toString());
                                                                                     } else if (objectMessage instanceof GroupChatMessage) {
                                                                                         String msgText = ((GroupChatMessage) objectMessage).getMsg();
                                                                                         long id = ((GroupChatMessage) objectMessage).getId();

                                                                                         JsonObject objectMsg = new JsonParser().parse(msgText).getAsJsonObject();
                                                                                         objectMsg.addProperty("expired", 1);

                                                                                         SecureCommDBManager.getInstance(account).updateGroupMessageById(id, objectMsg.toString());
                                                                                         ((GroupChatMessage) objectMessage).setMsg(objectMsg.toString());
                                                                                     } else if (objectMessage instanceof Announce) {
                                                                                         String msgText = ((Announce) objectMessage).getContent();
                                                                                         long id = ((Announce) objectMessage).getId();

                                                                                         JsonObject objectMsg = new JsonParser().parse(msgText).getAsJsonObject();
                                                                                         objectMsg.addProperty("expired", 1);

                                                                                         SecureCommDBManager.getInstance(account).updateAnnounceById(id, objectMsg.toString());
                                                                                         ((Announce) objectMessage).setContent(objectMsg.toString());
                                                                                     } else if (objectMessage instanceof BroadcastMessage) {
                                                                                         String msgText = ((BroadcastMessage) objectMessage).getMsg();
                                                                                         long id = ((BroadcastMessage) objectMessage).getId();

                                                                                         JsonObject objectMsg = new JsonParser().parse(msgText).getAsJsonObject();
                                                                                         objectMsg.addProperty("expired", 1);

                                                                                         SecureCommDBManager.getInstance(account).updateBroadcastMessageById(id, objectMsg.toString());
                                                                                         ((BroadcastMessage) objectMessage).setMsg(objectMsg.toString());
                                                                                     }
                                                                                 }
                                                                                 // Counts every failure, including the one that
                                                                                 // marked the message expired.
                                                                                 retry++;
                                                                             }
                                                                         }, account, PreferenceUtil.getInstance().getToken(account),
                                imgData.get("thumb_key").getAsString(),
                                imgData.get("thumb_key").getAsString(), null, account, Executors.getDownloadInstance());
                    } else if (isExpired == 1) {
                        // Expired items show a fixed icon instead of a thumbnail.
                        holder.imgRecycler.setImageResource(R.drawable.expired_icon);
                    }
                }
            } catch (Exception ex) {
                // Any parse, key or download-setup error is only recorded; the cell is left as
                // bound so far.
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    // total number of items
    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Returns the raw element, which may be any of the supported message types or an Image.
     */
    public Object getItem(int position) {
        return mData.get(position);
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imgRecycler;

        /**
         * Looks the image view up once per holder; the whole item view is the click target.
         */
        ViewHolder(View itemView) {
            super(itemView);
            imgRecycler = itemView.findViewById(R.id.imgRecycler);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the adapter is
            // updating, and that value is passed on unchanged.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    // allows clicks events to be caught
    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // receives item click events
    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Replaces the list reference and redraws everything; downloads already running still look
     * their objects up in the new list when they finish.
     */
    public void setData(ArrayList<Object> data) {
        this.mData = data;
        notifyDataSetChanged();
    }

}
