/*
 * Binds a grid of image cells from a mixed list of chat, group, broadcast and announcement
 * messages plus plain local images. Plain images are shown straight from their path. Message items
 * carry a JSON body whose image_path (type 102) or thumb_path names a local file. When that file
 * is missing and the item isn't marked expired, the thumbnail is fetched by its thumb_key through
 * FileManager, unzipped first if the body holds a zip_password, and the new path is written back
 * into the message object and its database row before the cell is refreshed. A server-side missing
 * file marks the message expired, so later binds show an expired icon instead of downloading
 * again.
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

/**
 * The list is held by reference, so download callbacks that edit a message object are seen by the
 * next bind of that row.
 */
public class ChatGalleryMediaAdapter extends RecyclerView.Adapter<ChatGalleryMediaAdapter.ViewHolder> {
    private final String TAG = ChatGalleryMediaAdapter.class.getSimpleName();
    /**
     * Cast from the constructor's context; used for image loading and for posting refreshes back
     * to the main thread.
     */
    private BaseActivity mContext;
    /**
     * Mixed list of ChatMessage, GroupChatMessage, BroadcastMessage, Announce and Image objects.
     * Download callbacks find their row again with indexOf, so a row refreshes only while its
     * object is still found in whichever list is current.
     */
    private ArrayList<Object> mData;
    private LayoutInflater mInflater;
    /**
     * Null until setClickListener is called; clicks are ignored while it is null.
     */
    private ItemClickListener mClickListener;
    /**
     * Filled once in the constructor with the display size in pixels; later size changes are not
     * picked up by this adapter.
     */
    private Point screenSize = new Point();
    /**
     * Selects the per-account database instance and the saved token used for downloads and
     * write-backs.
     */
    private String account;

    /**
     * The context must be a BaseActivity, or the cast throws ClassCastException. The given list is
     * stored as is, not copied.
     */
    public ChatGalleryMediaAdapter(Context context, ArrayList<Object> galleryList, String account) {
        this.account = account;
        this.mContext = (BaseActivity) context;
        this.mInflater = LayoutInflater.from(context);
        mData = galleryList;
        mContext.getWindowManager().getDefaultDisplay().getSize(screenSize);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each cell's layout must contain an ImageView with id imgRecycler, which the holder looks
        // up once.
        View view = LayoutInflater.from(parent.getContext())
                                 .inflate(R.layout.item_img_recyclerview, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Starts as type 2 with an empty body, the same type ChatMessage uses. An object of any
        // other class keeps the empty body, which fails to parse as a JSON object below and is
        // recorded by the outer catch.
        String msg = "";
        int messageType = 2;
        if (mData.get(position) instanceof ChatMessage) {
            msg = ((ChatMessage) mData.get(position)).getMsg();
            messageType = 2;
        } else if (mData.get(position) instanceof GroupChatMessage) {
            msg = ((GroupChatMessage) mData.get(position)).getMsg();
            messageType = ((GroupChatMessage) mData.get(position)).getMsgType();
        } else if (mData.get(position) instanceof BroadcastMessage) {
            msg = ((BroadcastMessage) mData.get(position)).getMsg();
            messageType = ((BroadcastMessage) mData.get(position)).getMsgType();
        } else if (mData.get(position) instanceof Announce) {
            msg = ((Announce) mData.get(position)).getContent();
            messageType = ((Announce) mData.get(position)).getMsgType();
        } else if (mData.get(position) instanceof Image) {
            // 88 marks Image items so the switch below loads their file directly instead of
            // parsing a message body.
            messageType = 88;
        }

        // Usable width is the screen width minus two 0 dp margins and two 2 dp margins, converted
        // with the system density. Example: 1080 px at density 3 gives 1080 - 0 - 12 = 1068, so
        // each cell is set to 1068 / 3 = 356 px tall.
        int screenWidth = (int) (screenSize.x - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                                          0,
                                                                          Resources.getSystem().getDisplayMetrics())
                * 2 - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                                2,
                                                Resources.getSystem().getDisplayMetrics())
                * 2);

        switch (messageType) {
            case 88:
                Image img = (Image) mData.get(position);
                File imageFile = new File(img.imgPath);
                // Height and picture are set only when the file exists on disk.
                if (imageFile.exists()) {
                    holder.imgRecycler.getLayoutParams().height = screenWidth / 3;
                    Tools.displayImageFromFilePath(mContext, holder.imgRecycler, imageFile.getPath());
                }
                break;
            default:
                try {
                    // Lenient mode lets the parser accept bodies that are not strict JSON, such as
                    // unquoted names or single-quoted strings.
                    JsonReader reader = new JsonReader(new StringReader(msg));
                    reader.setLenient(true);
                    JsonObject img_info = new JsonParser().parse(reader).getAsJsonObject();

                    File mediaFile;
                    // Type 102 bodies point at the full image through image_path; every other type
                    // shows its thumbnail from thumb_path. A missing key makes get return null and
                    // the getAsString call throw, which the outer catch records.
                    if (messageType == 102) {

                        mediaFile = new File(img_info.get("image_path").getAsString());
                    } else {
                        mediaFile = new File(img_info.get("thumb_path").getAsString());
                    }

                    // Treated as 0 when the key is absent; onRequestFail writes 1 once the server
                    // reports the file as not found.
                    int expired = 0;
                    if (img_info.get("expired") != null) {
                        expired = img_info.get("expired").getAsInt();
                    }
                    // Reset before branching so a recycled holder doesn't keep the previous row's
                    // picture while this row's thumbnail is missing or still downloading.
                    holder.imgRecycler.getLayoutParams().height = screenWidth / 3;
                    holder.imgRecycler.setImageDrawable(null);
                    if (mediaFile.exists()) {
                        holder.imgRecycler.getLayoutParams().height = screenWidth / 3;
                        Tools.displayImageFromFilePath(mContext, holder.imgRecycler, mediaFile.getPath());
                    } else if (expired == 0 && messageType != 102) {
                        // Captured so the callback edits this same object. The refresh afterwards
                        // targets the object's current position in the list.
                        Object objectMessage = mData.get(position);
                        // Requests the thumbnail named by thumb_key with the account's saved token
                        // on the shared download executor. Only items that are not type 102 and
                        // not expired reach here, so full images are never fetched by this
                        // adapter. The listener receives the local path of the fetched file as
                        // result.
                        FileManager.getInstance()
                                   .downloadFileByExecutor(new AccountManager.OnResponseListener() {
                                                               // Counts failed attempts for this one download;
                                                               // onRequestFail passes this same listener back in,
                                                               // so the count carries across retries.
                                                               int retry = 0;

                                                               @Override
                                                               public void onRequestSuccess(Object result) {
                                                                   // Re-reads the object's current body at callback
                                                                   // time rather than reusing the bind-time img_info,
                                                                   // so fields added since the bind are kept in what
                                                                   // gets saved.
                                                                   try {
                                                                       String img_info_string = "";
                                                                       long messageId = 0;
                                                                       // An object of another class leaves the body empty
                                                                       // and the id 0, and the parse below throws into this
                                                                       // method's catch.
                                                                       if (objectMessage instanceof ChatMessage) {
                                                                           img_info_string = ((ChatMessage) objectMessage).getMsg();
                                                                           messageId = ((ChatMessage) objectMessage).getId();
                                                                       } else if (objectMessage instanceof GroupChatMessage) {
                                                                           img_info_string = ((GroupChatMessage) objectMessage).getMsg();
                                                                           messageId = ((GroupChatMessage) objectMessage).getId();
                                                                       } else if (objectMessage instanceof Announce) {
                                                                           img_info_string = ((Announce) objectMessage).getContent();
                                                                           messageId = ((Announce) objectMessage).getId();
                                                                       } else if (objectMessage instanceof BroadcastMessage) {
                                                                           img_info_string = ((BroadcastMessage) objectMessage).getMsg();
                                                                           messageId = ((BroadcastMessage) objectMessage).getId();
                                                                       }

                                                                       // Copied into an effectively final local so the
                                                                       // extraction thread's lambda can read it.
                                                                       long finalMessageId = messageId;
                                                                       JsonReader reader3 = new JsonReader(new StringReader(img_info_string));
                                                                       reader3.setLenient(true);
                                                                       JsonObject img_info = new JsonParser().parse(reader3)
                                                                                                                          .getAsJsonObject();

                                                                       // A zip_password means the download is a
                                                                       // password-protected archive. Extraction runs on a
                                                                       // new thread, and only the main-thread post at its
                                                                       // end touches the adapter.
                                                                       if (img_info.has("zip_password")) {
                                                                           new Thread(() -> {
                                                                               try {
                                                                                   // Extracts into a sibling folder named after the
                                                                                   // download with _folder appended, e.g. /x/abc
                                                                                   // becomes /x/abc_folder.
                                                                                   ZipUtil.extractAll((String) result,
                                                                                                      result + "_folder",
                                                                                                      img_info.get("zip_password")
                                                                                                              .getAsString());
                                                                                   File f = new File(result + "_folder");
                                                                                   // Whatever name the folder listing returns first
                                                                                   // becomes the thumbnail. An empty folder makes the
                                                                                   // index throw, which lands in this thread's catch
                                                                                   // before anything is saved.
                                                                                   img_info.addProperty("thumb_path",
                                                                                                        new File(f,
                                                                                                                 f.list()[0]).getAbsolutePath());
                                                                                   // The archive is no longer needed once extracted,
                                                                                   // so it is removed from disk here.
                                                                                   new File(result.toString()).delete();

                                                                                   // Stores the new body on the in-memory object, so a
                                                                                   // rebind reads the extracted path, and in the
                                                                                   // database row for that message type, so it survives
                                                                                   // a reload.
                                                                                   if (objectMessage instanceof ChatMessage) {
                                                                                       ((ChatMessage) objectMessage).setMsg(img_info.toString());
                                                                                       SecureCommDBManager.getInstance(account)
                                                                                                          .updateMessageById(finalMessageId,
                                                                                                                             img_info.toString());
                                                                                   } else if (objectMessage instanceof GroupChatMessage) {
                                                                                       ((GroupChatMessage) objectMessage).setMsg(img_info.toString());
                                                                                       SecureCommDBManager.getInstance(account)
                                                                                                          .updateGroupMessageById(finalMessageId,
                                                                                                                                  img_info.toString());
                                                                                   } else if (objectMessage instanceof Announce) {
                                                                                       ((Announce) objectMessage).setContent(img_info.toString());
                                                                                       SecureCommDBManager.getInstance(account)
                                                                                                          .updateAnnounceById(finalMessageId,
                                                                                                                              img_info.toString());
                                                                                   } else if (objectMessage instanceof BroadcastMessage) {
                                                                                       ((BroadcastMessage) objectMessage).setMsg(img_info.toString());
                                                                                       SecureCommDBManager.getInstance(account)
                                                                                                          .updateBroadcastMessageById(
                                                                                                                  finalMessageId,
                                                                                                                  img_info.toString());
                                                                                   }
                                                                                   // notifyItemChanged must run on the main thread. The
                                                                                   // position is looked up again because rows may have
                                                                                   // moved during extraction, and an object no longer
                                                                                   // in the list (index -1) is skipped.
                                                                                   mContext.runOnUiThread(() -> {
                                                                                       int pos = mData.indexOf(objectMessage);
                                                                                       // The non-null payload asks for a partial rebind;
                                                                                       // only the two-argument onBindViewHolder is
                                                                                       // overridden, so the whole cell is bound again.
                                                                                       if (pos >= 0) notifyItemChanged(pos, "payload " + pos);
                                                                                   });
                                                                               } catch (Exception e) {
                                                                                   e.printStackTrace();
                                                                                   // Extraction errors are only logged and recorded;
                                                                                   // the object, its row and the cell keep their old
                                                                                   // content.
                                                                                   FirebaseCrashlytics.getInstance().recordException(e);
                                                                               }
                                                                           }).start();
                                                                       } else {
                                                                           // Without a password the downloaded file itself
                                                                           // becomes the thumbnail.
                                                                           img_info.addProperty("thumb_path", result.toString());
                                                                           if (objectMessage instanceof ChatMessage) {
                                                                               ((ChatMessage) objectMessage).setMsg(img_info.toString());
                                                                               SecureCommDBManager.getInstance(account)
                                                                                                  .updateMessageById(finalMessageId,
                                                                                                                     img_info.toString());
                                                                           } else if (objectMessage instanceof GroupChatMessage) {
                                                                               ((GroupChatMessage) objectMessage).setMsg(img_info.toString());
                                                                               SecureCommDBManager.getInstance(account)
                                                                                                  .updateGroupMessageById(finalMessageId,
                                                                                                                          img_info.toString());
                                                                           } else if (objectMessage instanceof Announce) {
                                                                               ((Announce) objectMessage).setContent(img_info.toString());
                                                                               SecureCommDBManager.getInstance(account)
                                                                                                  .updateAnnounceById(finalMessageId,
                                                                                                                      img_info.toString());
                                                                           } else if (objectMessage instanceof BroadcastMessage) {
                                                                               ((BroadcastMessage) objectMessage).setMsg(img_info.toString());
                                                                               SecureCommDBManager.getInstance(account)
                                                                                                  .updateBroadcastMessageById(finalMessageId,
                                                                                                                              img_info.toString());
                                                                           }
                                                                           // Once thumb_path points at an existing file, the
                                                                           // rebind displays it from disk and starts no further
                                                                           // download.
                                                                           int pos = mData.indexOf(objectMessage);
                                                                           if (pos >= 0) notifyItemChanged(pos, "payload " + pos);
                                                                       }
                                                                   } catch (Exception e) {
                                                                       // Parse or database errors in the success path are
                                                                       // recorded, and the cell stays in its reset state.
                                                                       e.printStackTrace();
                                                                       FirebaseCrashlytics.getInstance().recordException(e);
                                                                   }
                                                               }

                                                               @Override
                                                               public void onRequestFail(Exception exception) {

                                                                   // Any error other than FileNotFoundException is
                                                                   // retried with this same listener while retry is
                                                                   // below 3. One bind therefore makes at most four
                                                                   // attempts: the counter is 0, 1 and 2 at the three
                                                                   // retries and 3 at the fourth failure, which is
                                                                   // dropped. The thumb_key comes from the bind-time
                                                                   // img_info.
                                                                   if (retry < 3 && !(exception instanceof FileNotFoundException)) {

                                                                       FileManager.getInstance()
                                                                                  .downloadFileByExecutor(this,
                                                                                                          account,
                                                                                                          PreferenceUtil.getInstance()
                                                                                                                        .getToken(account),
                                                                                                          img_info.get("thumb_key")
                                                                                                                  .getAsString(),
                                                                                                          img_info.get("thumb_key")
                                                                                                                  .getAsString(),
                                                                                                          null,
                                                                                                          account,
                                                                                                          Executors.getDownloadInstance());
                                                                   } else if (exception instanceof FileNotFoundException) {
                                                                       // A FileNotFoundException is taken as the file being
                                                                       // gone: there is no retry, and expired=1 is saved to
                                                                       // the row and the object so the next bind of this
                                                                       // item shows the expired icon instead of
                                                                       // downloading.
                                                                       if (objectMessage instanceof ChatMessage) {
                                                                           String img_info_string = ((ChatMessage) objectMessage).getMsg();
                                                                           long messageId = ((ChatMessage) objectMessage).getId();
                                                                           JsonObject img_info = new JsonParser().parse(img_info_string)
                                                                                                                              .getAsJsonObject();
                                                                           img_info.addProperty("expired", 1);
                                                                           SecureCommDBManager.getInstance(account)
                                                                                              .updateMessageById(messageId, img_info.toString());
                                                                           ((ChatMessage) objectMessage).setMsg(img_info.toString());
                                                                       } else if (objectMessage instanceof GroupChatMessage) {
                                                                           String img_info_string = ((GroupChatMessage) objectMessage).getMsg();
                                                                           long messageId = ((GroupChatMessage) objectMessage).getId();
                                                                           JsonObject img_info = new JsonParser().parse(img_info_string)
                                                                                                                              .getAsJsonObject();
                                                                           img_info.addProperty("expired", 1);
                                                                           SecureCommDBManager.getInstance(account)
                                                                                              .updateGroupMessageById(messageId,
                                                                                                                      img_info.toString());
                                                                           ((GroupChatMessage) objectMessage).setMsg(img_info.toString());
                                                                       } else if (objectMessage instanceof Announce) {
                                                                           String img_info_string = ((Announce) objectMessage).getContent();
                                                                           long messageId = ((Announce) objectMessage).getId();
                                                                           JsonObject img_info = new JsonParser().parse(img_info_string)
                                                                                                                              .getAsJsonObject();
                                                                           img_info.addProperty("expired", 1);
                                                                           SecureCommDBManager.getInstance(account)
                                                                                              .updateAnnounceById(messageId, img_info.toString());
                                                                           ((Announce) objectMessage).setContent(img_info.toString());
                                                                       } else if (objectMessage instanceof BroadcastMessage) {
                                                                           String img_info_string = ((BroadcastMessage) objectMessage).getMsg();
                                                                           long messageId = ((BroadcastMessage) objectMessage).getId();
                                                                           JsonObject img_info = new JsonParser().parse(img_info_string)
                                                                                                                              .getAsJsonObject();
                                                                           img_info.addProperty("expired", 1);
                                                                           SecureCommDBManager.getInstance(account)
                                                                                              .updateBroadcastMessageById(messageId,
                                                                                                                          img_info.toString());
                                                                           ((BroadcastMessage) objectMessage).setMsg(img_info.toString());
                                                                       }
                                                                   }
                                                                   // Incremented after every failure, including ones
                                                                   // that were not retried.
                                                                   retry++;
                                                               }
                                                           }, account,
                                                           PreferenceUtil.getInstance()
                                                                         .getToken(account),
                                                           img_info.get("thumb_key")
                                                                   .getAsString(),
                                                           img_info.get("thumb_key")
                                                                   .getAsString(),
                                                           null,
                                                           account,
                                                           Executors.getDownloadInstance());
                    } else if (expired == 1) {
                        // Used only when the local file is missing. A type 102 item that isn't
                        // expired, or an expired value other than 0 or 1, leaves the cell blank
                        // after the reset above.
                        holder.imgRecycler.setImageResource(R.drawable.expired_icon);
                    }
                } catch (Exception e) {
                    // Catches malformed bodies, missing keys and errors raised while starting the
                    // download; binding of this cell stops at the failing step.
                    FirebaseCrashlytics.getInstance()
                                       .recordException(e);
                }
        }
    }

    @Override
    public int getItemCount() {
        // Counts every entry, whichever of the five classes it is.
        return mData.size();
    }

    /**
     * Returns the raw list entry, which may be a message of any of the four types or an Image.
     */
    public Object getItem(int id) {
        return mData.get(id);
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    /**
     * Swaps the list without notifying RecyclerView, so the caller must trigger a refresh itself.
     * Pending download callbacks look their objects up in whichever list is current when they
     * finish.
     */
    public void setData(ArrayList<Object> mData) {
        this.mData = mData;
    }

    /**
     * Swaps the list and redraws every row.
     */
    public void setItems(ArrayList<Object> mData) {
        this.mData = mData;
        notifyDataSetChanged();
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }


    /**
     * Forwards taps on a whole cell to the registered ItemClickListener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imgRecycler;

        ViewHolder(View itemView) {
            super(itemView);
            imgRecycler = itemView.findViewById(R.id.imgRecycler);
            // The holder handles clicks on the entire row view, not only the image.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) when the row was removed but
            // not yet laid out, so a listener should check it before indexing the list.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

}
