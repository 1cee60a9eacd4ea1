/*
 * Renders chat summary cards, each with an avatar, a title and a short non-scrolling list of
 * message lines supplied by the SimpleAdapter in a SummaryDataModel. Binding first cancels any
 * Glide load on the avatar. It then sets the avatar from a contact when dataType is 1 and from
 * group info otherwise, using a remote bot photo, a fixed secret-base drawable, a cached thumbnail
 * or a photo from ImageCache. The message list is sized to its line count, and taps on the mask
 * layer go to an optional listener with the model and position. setSummaryChatCardAdapter swaps
 * the list and refreshes; setItems only swaps it.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.model.SummaryDataModel;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.List;

public class SummaryChatCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = SummaryChatCardAdapter.class.getSimpleName();
    private Context ctx;
    private List<SummaryDataModel> mSummaryDataModelList;
    /**
     * mName and mSimpleAdapter are scratch values, overwritten by each bind and used only within
     * it.
     */
    private String mName;
    private SimpleAdapter mSimpleAdapter;
    private String account;
    /**
     * Passed as text to ImageCache.getBitmap together with the thumbnail path, for both contacts
     * and groups.
     */
    private static final int thumbSize = 46;

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, SummaryDataModel data, int position);
    }

    public SummaryChatCardAdapter(Context ctx, List<SummaryDataModel> mSummaryDataModelList, String account) {
        this.account = account;
        this.ctx = ctx;
        this.mSummaryDataModelList = mSummaryDataModelList;
    }

    public void setSummaryChatCardAdapter(Context ctx, List<SummaryDataModel> mSummaryDataModelList) {
        this.ctx = ctx;
        this.mSummaryDataModelList = mSummaryDataModelList;
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View layoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_summary_chat_card, viewGroup, false);
        return new ViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        ViewHolder viewHolder = (ViewHolder)holder;
        // Cancels any Glide request started by an earlier bind of this recycled holder, so a late
        // bot-avatar result cannot replace the avatar set below.
        GlideApp.with(ctx).clear(viewHolder.avatarImg);
        mName = mSummaryDataModelList.get(position).getmName();
        mSimpleAdapter = mSummaryDataModelList.get(position).getmSimpleAdapter();
        // Only dataType 1 takes the contact path; any other value is treated as a group.
        if (mSummaryDataModelList.get(position).getDataType() == 1) {
            setChatRoomThumbView(mSummaryDataModelList.get(position).getmContact(), viewHolder);
        } else {
            setGroupThumbView(mSummaryDataModelList.get(position).getmGroupInfo(), viewHolder);
        }

        // Without a message adapter, the title, message list and click handler are cleared for
        // this item.
        if (mSimpleAdapter != null) {
            // The name is lower-cased before the prefix check, so a name such as "#SecretBase_x"
            // also gets the fixed secret-base title.
            if (mName.toLowerCase().startsWith("#secretbase_")) {
                viewHolder.sendToTxt.setText(R.string.secret_base_title);
            } else {
                viewHolder.sendToTxt.setText(mName);
            }

            viewHolder.chatMsgListView.setAdapter(mSimpleAdapter);
            // Size the list to show every message line (20dp per line) without scrolling
            ViewGroup.LayoutParams layoutParams = viewHolder.chatMsgListView.getLayoutParams();
            float scale = ctx.getResources().getDisplayMetrics().density;
            // Each line is 20dp rounded to whole pixels before multiplying. At density 1.5 a line
            // is 30px, so 4 lines give 120px; at density 1.33, 26.6 rounds to 27 and 5 lines give
            // 135px.
            layoutParams.height = mSimpleAdapter.getCount() * Math.round(20.0F * scale);
            viewHolder.chatMsgListView.setLayoutParams(layoutParams);
            // The list is disabled so its rows do not react to touches; taps on the card go to the
            // mask layout set below.
            viewHolder.chatMsgListView.setEnabled(false);
            // The handler reads the model at click time, using the position captured in this bind.
            viewHolder.maskLayout.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(
                            v, mSummaryDataModelList.get(position), position);
                }
            });
        } else {
            // Resets everything a recycled holder may carry from an earlier card: the title, the
            // list adapter, the list height (set to 0) and the click handler.
            viewHolder.sendToTxt.setText(null);
            viewHolder.chatMsgListView.setAdapter(null);
            ViewGroup.LayoutParams layoutParams = viewHolder.chatMsgListView.getLayoutParams();
            layoutParams.height = 0;
            viewHolder.chatMsgListView.setLayoutParams(layoutParams);
            viewHolder.maskLayout.setOnClickListener(null);
        }
    }

    /**
     * Checks in this order. Bot accounts load an image from ServerConstant.S3_PERSISTENCE_DOMAIN
     * plus "BotPhoto/" and the photo key, with rounded corners, or show the official avatar when
     * the key is empty or the load fails. Secret-base accounts get a fixed drawable. Other
     * contacts use the cached "s" thumbnail when a photo key is set and the file exists, and
     * ImageCache.getPhoto otherwise.
     */
    private void setChatRoomThumbView(Contact contact, ViewHolder viewHolder) {
        if (contact.isBotAccount()) {
            if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                GlideApp.with(ctx).load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey())
                        .error(Tools.getResourceId(ctx, R.attr.drawable_avatar_offcial))
                        .transform(new GlideRoundTransform(4)).into(viewHolder.avatarImg);
            } else {
                viewHolder.avatarImg.setImageResource(Tools.getResourceId(ctx, R.attr.drawable_avatar_offcial));
            }
        } else if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")) {
            viewHolder.avatarImg.setImageResource(R.drawable.image_contacts_secretplace);
        } else if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() &&
                PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                viewHolder.avatarImg.setImageBitmap(bitmap);
            } else {
                // When getBitmap returns null, the same getPhoto result as in the final branch is
                // used.
                Bitmap bmp = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                viewHolder.avatarImg.setImageBitmap(bmp);
            }
        } else {
            Bitmap bmp = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
            viewHolder.avatarImg.setImageBitmap(bmp);
        }
    }

    /**
     * Uses the "m" thumbnail keyed by the group id when a photo key is set and the file exists. It
     * falls back to ImageCache.getGroupPhoto when either check fails or getBitmap returns null.
     */
    private void setGroupThumbView(GroupInfo groupInfo, ViewHolder viewHolder) {
        if (groupInfo.getPhotoKey() != null && !groupInfo.getPhotoKey().isEmpty() &&
                PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(ctx, String.valueOf(groupInfo.getId()), "m", account))) {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(ctx, String.valueOf(groupInfo.getId()), "m", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                viewHolder.avatarImg.setImageBitmap(bitmap);
            } else {
                Bitmap bmp = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
                viewHolder.avatarImg.setImageBitmap(bmp);
            }
        } else {
            Bitmap bmp = ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle());
            viewHolder.avatarImg.setImageBitmap(bmp);
        }
    }

    @Override
    public int getItemCount() {
        return mSummaryDataModelList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        public ImageView avatarImg;
        public TextView sendToTxt;
        public ListView chatMsgListView;
        public FrameLayout maskLayout;

        public ViewHolder(View itemView) {
            super(itemView);

            avatarImg = itemView.findViewById(R.id.postCreatorImg);
            sendToTxt = itemView.findViewById(R.id.summarySendToTxt);
            chatMsgListView = itemView.findViewById(R.id.chatMsgListView);
            maskLayout = itemView.findViewById(R.id.maskLayout);
        }
    }

    /**
     * Replaces the list reference without notifying, so the caller must notify the adapter before
     * RecyclerView next reads getItemCount or binds rows.
     */
    public void setItems(List<SummaryDataModel> summaryDataModelList) {
        mSummaryDataModelList = summaryDataModelList;
    }
}
