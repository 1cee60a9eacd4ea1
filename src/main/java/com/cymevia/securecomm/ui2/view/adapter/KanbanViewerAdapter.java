/*
 * Shows the viewers of a board under a single header row. setData rebuilds two parallel lists,
 * viewTypes and dataList, whose indexes line up. Index 0 holds the header text and each later
 * index holds one KanbanViewerItem. Binding reads the type for a position and casts the dataList
 * entry to match it. Contact rows show a thumbnail, the display name and an editor label, and
 * clicking a contact row passes its item to the listener.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui2.model.data.KanbanViewerItem;

import java.util.ArrayList;
import java.util.List;

public class KanbanViewerAdapter extends RecyclerView.Adapter {
    private static final String TAG = "KanbanViewerAdapter";
    /**
     * Passed to ImageCache.getBitmap as a string alongside the thumbnail path.
     */
    private static final int thumbSize = 36;
    /**
     * Holds a String at the header index and a KanbanViewerItem at every other index, and is read
     * in step with viewTypes.
     */
    private ArrayList<Object> dataList;
    private ArrayList<Integer> viewTypes;
    private Context context;
    private String account;
    private OnContactClickListener listener;
    /**
     * String resources for header rows; setData only ever reads index 0.
     */
    private int[] groupList = {R.string.item_kanban_share_none_member};

    enum ViewType {
        TYPE_HEADER,
        TYPE_CONTACT,
    }

    public KanbanViewerAdapter(Context context, String account) {
        this.account = account;
        this.context = context;
        viewTypes = new ArrayList<>();
        dataList = new ArrayList<>();
    }

    public void setEventListener(OnContactClickListener listener) {
        this.listener = listener;
    }

    /**
     * Both lists are cleared and rebuilt together so their indexes stay matched. Two viewers give
     * viewTypes [0, 1, 1] and dataList [header, item, item]. An empty list still leaves the
     * header, so getItemCount returns 1.
     */
    public void setData(List<KanbanViewerItem> viewers) {
        viewTypes.clear();
        dataList.clear();
        viewTypes.add(ViewType.TYPE_HEADER.ordinal());
        dataList.add(context.getResources().getString(groupList[0]));
        for (KanbanViewerItem item : viewers) {
            viewTypes.add(ViewType.TYPE_CONTACT.ordinal());
            dataList.add(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // viewTypes stores enum ordinals, which are the type values the other methods compare
        // against.
        return viewTypes.get(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        RecyclerView.ViewHolder holder;
        // Any value other than the header ordinal gets a contact holder.
        if (viewType == ViewType.TYPE_HEADER.ordinal()) {
            holder = new HeaderViewHolder(LayoutInflater.from(context).inflate(R.layout.item_section2, parent, false));
        } else {
            holder = new ContactViewHolder(LayoutInflater.from(context).inflate(R.layout.item_contact2, parent, false));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == ViewType.TYPE_HEADER.ordinal()) {
            HeaderViewHolder cHolder = (HeaderViewHolder) holder;
            String content = dataList.get(position).toString();
            cHolder.textHeader.setText(content);
            // The status icon in the header layout is hidden.
            cHolder.imgStatus.setVisibility(View.INVISIBLE);
        } else if (holder.getItemViewType() == ViewType.TYPE_CONTACT.ordinal()) {
            KanbanViewerItem item = (KanbanViewerItem) dataList.get(position);
            Contact contact = item.getContact();
            // A cached thumbnail is tried only when the contact has a non-empty photo key and a
            // thumbnail file exists at the path built from the contact's account name, "s" and
            // this adapter's account. If the cache returns null, the image falls back to getPhoto
            // with the account and display names.
            if (contact != null && contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() &&
                    PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                } else {
                    bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                }
            } else {
                // A missing contact sets a null bitmap, which clears any image left on a recycled
                // holder.
                Bitmap bitmap = contact == null ? null : ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                ((ContactViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
            }
            ContactViewHolder cHolder = (ContactViewHolder) holder;
            // A missing contact gets an empty name instead of keeping a recycled holder's old
            // text.
            cHolder.textContact.setText(contact == null ? "" : contact.getNameForDisplay());
            // An edit-auth value of 1 shows the editor label. Any other value hides the label and
            // clears its text, so a recycled row does not keep an earlier label.
            if (item.getEditAuth() == 1) {
                cHolder.textPrivileges.setVisibility(View.VISIBLE);
                cHolder.textPrivileges.setText(R.string.item_kanban_share_editor);
            } else {
                cHolder.textPrivileges.setVisibility(View.INVISIBLE);
                cHolder.textPrivileges.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textHeader;
        ImageView imgStatus;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            textHeader = itemView.findViewById(R.id.textSection);
            imgStatus = itemView.findViewById(R.id.status);
        }
    }

    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imgMemberThumb;
        TextView textContact;
        TextView textPrivileges;
        TextView textStatus;
        ViewGroup mainFrame;

        public ContactViewHolder(@NonNull View itemView) {
            super(itemView);
            imgMemberThumb = itemView.findViewById(R.id.imgMemberThumb);
            textContact = itemView.findViewById(R.id.textContact);
            textPrivileges = itemView.findViewById(R.id.textPrivileges);
            mainFrame = itemView.findViewById(R.id.mainFrame);
            textStatus = itemView.findViewById(R.id.textStatus);
            // The status text is hidden on every contact row.
            textStatus.setVisibility(View.GONE);
            mainFrame.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Checks the type at the clicked position before casting the dataList entry to a
            // KanbanViewerItem.
            if (viewTypes.get(getLayoutPosition()) == ViewType.TYPE_CONTACT.ordinal()) {
                if (listener != null) {
                    KanbanViewerItem item = (KanbanViewerItem) dataList.get(getLayoutPosition());
                    listener.onContactClick(item);
                }
            }
        }
    }

    public interface OnContactClickListener {
        void onContactClick(KanbanViewerItem viewer);
    }
}
