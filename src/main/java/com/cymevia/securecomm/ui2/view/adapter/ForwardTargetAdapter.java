/*
 * Shows a mixed list of contacts and groups as rows with a name and an avatar, and passes the
 * tapped item to an OnItemClickListener. Each bind writes the item and its kind into the view
 * holder first, then picks an avatar source: the in-memory ImageCache, a thumbnail file on disk, a
 * generated placeholder, or a Glide load for bot accounts. Glide callbacks run later and check the
 * holder's current contact, so a recycled row is not given another contact's picture. Group
 * thumbnails that exist on disk but miss the cache are deleted on a background thread, and the
 * group's photo key is set to "-1" in the database.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ForwardTargetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = "ForwardTargetAdapter";
    private static final int thumbSize = 46;
    /**
     * Stored in OriginalViewHolder.type on every bind; the Glide callbacks only touch the row
     * while it still holds CONTACT_TYPE.
     */
    private final int CONTACT_TYPE = 0,GROUPINFO_TYPE = 1;

    /**
     * getItemViewType always returns this value, so onCreateViewHolder always inflates the same
     * row layout.
     */
    private final int NORMAL_VIEW_TYPE = 0;

    private OnItemClickListener mOnItemClickListener;

    /**
     * Holds Contact and GroupInfo objects together, and is replaced with a fresh copy by setItems
     * or setContactItems.
     */
    private List<Object> items = new ArrayList<>();
    private Context ctx;
    /**
     * The adapter's own account: contact names are lowercased and compared to it, and it selects
     * thumbnail paths, preferences and the database manager.
     */
    private String account;


    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }
    public ForwardTargetAdapter(Context context,String account) {
        ctx = context;
        this.account = account;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_forward_target, parent, false);
            vh = new OriginalViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            final OriginalViewHolder view = (OriginalViewHolder) holder;

            // Any item that is not a Contact goes down the group branch and is cast to GroupInfo,
            // so any other type fails with ClassCastException.
            final Object item = items.get(position);
            String name;
            if(item instanceof Contact){
                final Contact c = (Contact)item;
                // Type and contact are written before setThumbView starts any async load, so its
                // callbacks compare against the latest binding of this holder.
                view.type = CONTACT_TYPE;
                view.contact = c;
                setThumbView(c,view);

                name = c.getNameForDisplay();
                // Account names that start with "#secretbase_" in any case show a fixed string
                // title instead of the display name, and setThumbView gives them a fixed drawable.
                if(c.getAccountName().toLowerCase().startsWith("#secretbase_")){
                    name = ctx.getString(R.string.secret_base_title);
                }
            }else{
                // The group is stored on the holder first because setGroupThumbView reads
                // everything it needs from the holder.
                view.groupInfo = (GroupInfo) item;
                view.type = GROUPINFO_TYPE;
                name = view.groupInfo.getGroupName();
                setGroupThumbView(view);
            }
            view.forwardTargetNameTxt.setText(name);
            // Set on every bind because rows are recycled and may carry a background from earlier
            // use.
            view.forwardTargetThumbLayout.setBackgroundResource(R.color.transparent);

            view.forwardTargetImg.setClipToOutline(true);

            view.forwardTargetParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, items.get(position), position);
                    }
                }
            });
        }
    }

    /**
     * Picks the contact avatar in three branches: bot accounts loaded through Glide, the adapter's
     * own account from its "l" thumbnail, and all other contacts from their "s" thumbnail or a
     * generated photo.
     */
    private void setThumbView(Contact contact, final OriginalViewHolder holder){

        if(contact.isBotAccount()){
            if(contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0){
                // One string serves as both the Glide load model and the ImageCache lookup path,
                // with the photo key appended after "BotPhoto/".
                String localCachePath = ServerConstant.S3_PERSISTENCE_DOMAIN+"BotPhoto"+"/"+contact.getPhotoKey();

                // The thumbSize value 46 is passed as the string "46", the same suffix used when
                // the cache entry is written below.
                Bitmap bitmap = ImageCache.getInstance().getBitmap(localCachePath,String.valueOf(thumbSize));
                if(bitmap != null){
                    holder.forwardTargetImg.setImageBitmap(bitmap);
                }else{
                    // submit() loads into a target that is not bound to the ImageView, so the
                    // listener applies the result by hand.
                    GlideApp.with(ctx)
                            .asBitmap()
                            .load(localCachePath)
                            .addListener(new RequestListener<Bitmap>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                    // The callback is posted to the UI thread, and the row is
                                    // changed only if it still shows the contact whose account
                                    // started this load.
                                    AndroidUtilities.runOnUIThread(() -> {
                                        if(holder.type==CONTACT_TYPE&&holder.contact!=null&&contact.getAccountName().equals(holder.contact.getAccountName())){
                                            holder.forwardTargetImg.setImageResource(Tools.getResourceId(ctx,R.attr.drawable_avatar_offcial));
                                        }
                                        // Clearing the target releases the request's resources
                                        // once the result has been handled; returning false leaves
                                        // Glide's default handling in place.
                                        GlideApp.with(ctx.getApplicationContext()).clear(target);
                                    });
                                    return false;
                                }
                                @Override
                                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                    AndroidUtilities.runOnUIThread(() -> {
                                        if(holder.type==CONTACT_TYPE&&holder.contact!=null&&contact.getAccountName().equals(holder.contact.getAccountName())){
                                            // The key is the Base64 of the path bytes followed by
                                            // "_46".
                                            String localKey = SecureKeyUtil.getInstance().encodeMessageToBase64(localCachePath.getBytes()) + "_"+thumbSize;
                                            // The bitmap is rounded with a corner value of 4
                                            // before it is cached, so later cache hits are already
                                            // rounded.
                                            Bitmap roundImg = PictureUtil.getRoundedCornerBitmapByDP(resource,4);
                                            ImageCache.getInstance().addBitmapToCache(localKey, roundImg);
                                            holder.forwardTargetImg.setImageBitmap(roundImg);
                                        }
                                        GlideApp.with(ctx.getApplicationContext()).clear(target);
                                    });
                                    return false;
                                }
                            }).submit();
                }
            }else{
                // A bot with a null or empty photo key gets the official avatar drawable, resolved
                // from a theme attribute.
                holder.forwardTargetImg.setImageResource(Tools.getResourceId(ctx,R.attr.drawable_avatar_offcial));
            }
        }else {
            // set photo image
            if (contact.getAccountName().toLowerCase().equals(account)) {
                // Your own thumbnail is used only when a thumb key is stored and the "l" file
                // exists. Otherwise the else branch draws a photo from the account and nickname.
                if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && new File(PictureUtil.getMyThumbPath("l",account)).exists()) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l",account), String.valueOf(thumbSize));
                    if (bitmap != null) {
                        holder.forwardTargetImg.setImageBitmap(bitmap);
                    } else {
                        // A cache miss shows the generated photo instead of decoding the file
                        // here.
                        Bitmap photoBitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                        holder.forwardTargetImg.setImageBitmap(photoBitmap);
                    }
                } else {
                    Bitmap photoBitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    holder.forwardTargetImg.setImageBitmap(photoBitmap);
                }
            } else {
                if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")){
                    // Fixed image for secret base accounts, whatever their photo key is.
                    holder.forwardTargetImg.setImageResource(R.drawable.image_contacts_secretplace);
                } else if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(),"s",account))) {
                    Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(),"s",account), String.valueOf(thumbSize));
                    if (bitmap != null) {
                        holder.forwardTargetImg.setImageBitmap(bitmap);
                    } else {
                        Bitmap photoBitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        holder.forwardTargetImg.setImageBitmap(photoBitmap);
                    }
                } else {
                    // The placeholder is shown right away. A download starts only if the key is
                    // non-empty, is not the "-1" marker and has no file yet, and this bind does
                    // not wait for it.
                    Bitmap photoBitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    holder.forwardTargetImg.setImageBitmap(photoBitmap);
                    if(contact.getPhotoKey()!= null && !contact.getPhotoKey().isEmpty()&&!contact.getPhotoKey().equals("-1")&& !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(),"s",account))) {
                        PictureUtil.downloadPhotoFile(SecureCommApplication.getInstance(),contact.getAccountName(), contact.getPhotoKey(),account);
                    }
                }
            }
        }
    }

    /**
     * Group avatars use the "m" thumbnail path built from the group id, and all data is read from
     * holder.groupInfo.
     */
    private void setGroupThumbView(final OriginalViewHolder holder){
        final String groupThumbPath = PictureUtil.getGroupThumbPath(ctx,String.valueOf(holder.groupInfo.getId()),"m",account);
        if(holder.groupInfo.getPhotoKey() != null && !holder.groupInfo.getPhotoKey().isEmpty()
                && PictureUtil.checkPhotoExists(groupThumbPath)){
            Bitmap bitmap = ImageCache.getInstance().getBitmap(groupThumbPath,String.valueOf(thumbSize));
            if(bitmap != null){
                holder.forwardTargetImg.setImageBitmap(bitmap);
            }else{
                // The placeholder shows at once, while the thread below removes the thumbnail file
                // and writes "-1" to the database.
                Bitmap defBitmap = ImageCache.getInstance().getGroupPhoto(holder.groupInfo.getId(),holder.groupInfo.getTitle());
                holder.forwardTargetImg.setImageBitmap(defBitmap);

                // thumbnail could not be loaded: delete the file and mark the photo key as ignored
                final GroupInfo boundGroup = holder.groupInfo;
                new Thread(() -> {
                    File file = new File(groupThumbPath);
                    if(file.exists()){
                        file.delete();
                    }
                    // "-1" is the value the download condition below rejects, so a group whose key
                    // is read back as "-1" is not downloaded again.
                    SecureCommDBManager.getInstance(account).updateGroupPhotoKey(boundGroup.getId(), "-1");
                }).start();
            }
        }else{
            Bitmap bitmap = ImageCache.getInstance().getGroupPhoto(holder.groupInfo.getId(),holder.groupInfo.getTitle());
            holder.forwardTargetImg.setImageBitmap(bitmap);
            if(holder.groupInfo.getPhotoKey() != null
                    && !holder.groupInfo.getPhotoKey().isEmpty()&& !holder.groupInfo.getPhotoKey().equals("-1")
                    && !PictureUtil.checkPhotoExists(groupThumbPath)){
                // Downloads with a no-op completion callback, so nothing in this adapter reacts
                // when it finishes.
                PictureUtil.downloadGroupPhotoFile(SecureCommApplication.getInstance(),holder.groupInfo.getId().longValue(),holder.groupInfo.getPhotoKey(),()->{},account);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<Object> datas) {
        // Copies the list so later changes to the caller's list do not change what the adapter
        // shows; every row is then redrawn.
        items = new ArrayList<>(datas);
        notifyDataSetChanged();
    }
    public void setContactItems(List<Contact> datas) {
        items = new ArrayList<>(datas);
        notifyDataSetChanged();
    }


    @Override
    public int getItemViewType(int position) {
        return NORMAL_VIEW_TYPE;
    }

    /**
     * Besides the views, the holder keeps the bound item and its kind, which the async avatar
     * callbacks read to check the row is still current.
     */
    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public View forwardTargetParent;
        public TextView forwardTargetNameTxt;
        public ImageView forwardTargetImg;
        public RelativeLayout forwardTargetThumbLayout;
        public int type;
        public Contact contact;
        public GroupInfo groupInfo;

        public OriginalViewHolder(View v) {
            super(v);
            forwardTargetImg = v.findViewById(R.id.forwardTargetImg);
            forwardTargetParent = v.findViewById(R.id.forwardTargetParent);
            forwardTargetNameTxt = v.findViewById(R.id.forwardTargetNameTxt);
            forwardTargetThumbLayout = v.findViewById(R.id.forwardTargetThumbLayout);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view,  Object obj, int position);
    }
}
