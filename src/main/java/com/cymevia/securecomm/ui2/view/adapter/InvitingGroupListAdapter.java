/*
 * Shows a list of groups, each row with a thumbnail and a label made of the group's name and
 * member count, and reports row taps by adapter position. onBindViewHolder uses the group's
 * thumbnail file on disk when the group has a photo key and the cache can load that file.
 * Otherwise it uses a generated group photo. The stored group name may be a JSON object holding a
 * title, or plain text, and in both cases the member count is appended.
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

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;

import java.io.File;
import java.util.ArrayList;

public class InvitingGroupListAdapter extends RecyclerView.Adapter {
    /**
     * Passed to ImageCache.getBitmap as the string "36", together with the thumbnail path.
     */
    private static final int thumbSize = 36;
    private ArrayList<GroupInfo> groupList;
    private EventListener listener;
    private Context context;
    /**
     * Account whose storage area is used to resolve group thumbnail paths.
     */
    private String account;

    /**
     * Stores the caller's list reference rather than a copy, then redraws every row, so later
     * edits to that list show up on the next bind.
     */
    public void setData(ArrayList<GroupInfo> groups) {
        groupList = groups;
        notifyDataSetChanged();
    }

    /**
     * Only holders created after this call use the new listener, because each holder captures the
     * listener it was built with in onCreateViewHolder.
     */
    public void setListener(EventListener listener) {
        this.listener = listener;
    }


    public InvitingGroupListAdapter(Context context, ArrayList<GroupInfo> groupList, EventListener eventListener,
                                    String account) {
        this.account = account;
        this.context = context;
        this.groupList = groupList;
        this.listener = eventListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_inviting_group_list, parent, false);
        return new GroupViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ((GroupViewHolder) holder).textStatus.setVisibility(View.GONE);
        // Becomes true only when a thumbnail bitmap is actually shown; it stays false when there
        // is no photo key, the file is missing or the cache returns null.
        boolean bPhotoVisiable = false;
        GroupInfo gi = groupList.get(position);
        ((GroupViewHolder) holder).groupInfo = gi;
        if (gi.getPhotoKey() != null && !gi.getPhotoKey().isEmpty()) {
            // Builds the on-disk thumbnail path from the group id and the adapter's account.
            String thumbPath = PictureUtil.getGroupThumbPath(context, String.valueOf(gi.getId()), "m", account);
            boolean exists = checkPhotoExists(thumbPath);
            if (exists) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(thumbPath, String.valueOf(thumbSize));
                if (bitmap != null) {
                    bPhotoVisiable = true;
                    ((GroupViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
                }
            }
        }

        // No cached thumbnail: fall back to the generated group photo
        if (!bPhotoVisiable) {
            Bitmap bitmap = ImageCache.getInstance().getGroupPhoto(gi.getId(), gi.getTitle());
            ((GroupViewHolder) holder).imgMemberThumb.setImageBitmap(bitmap);
        }

        String nameStr;

        try {
            // A name stored as JSON, such as {"title":"Team"} with 4 members, shows as "Team (4)";
            // a parse error or a missing title throws and drops to the catch branch.
            JsonObject json = new JsonParser().parse(groupList.get(position).getGroupName()).getAsJsonObject();
            nameStr = json.get("title").getAsString()
                    + " (" + gi.getMemberCount() + ")";

            ((GroupViewHolder) holder).textContact.setText(nameStr);

        } catch (Exception e) {
            // A plain-text name is shown as it is, so "Team" with 4 members becomes "Team (4)".
            nameStr = groupList.get(position).getGroupName() +
                    " (" + gi.getMemberCount() + ")";

            ((GroupViewHolder) holder).textContact.setText(nameStr);

        }

    }

    public GroupInfo getItem(int index) {
        return groupList.get(index);
    }

    @Override
    public int getItemCount() {
        return groupList.size();
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public GroupInfo groupInfo;
        RelativeLayout mainFrame;
        ImageView imgMemberThumb;
        TextView textContact;
        TextView textStatus;

        GroupViewHolder(View v, EventListener listener) {
            super(v);

            mainFrame = v.findViewById(R.id.mainFrame);
            imgMemberThumb = v.findViewById(R.id.imgMemberThumb);
            textContact = v.findViewById(R.id.textContact);
            textStatus = v.findViewById(R.id.textStatus);

            mainFrame.setOnClickListener(v1 -> {
                // Reports the holder's current adapter position, which is RecyclerView.NO_POSITION
                // while the row is being removed.
                listener.onGroupClick(getAdapterPosition());
            });
        }
    }

    public interface EventListener {
        void onGroupClick(int index);
    }

    /**
     * Only checks that the file exists; if an existing file cannot be loaded, ImageCache returns
     * null and the generated photo is used.
     */
    private boolean checkPhotoExists(String filePath) {
        File f = new File(filePath);
        return f.exists();
    }

}
