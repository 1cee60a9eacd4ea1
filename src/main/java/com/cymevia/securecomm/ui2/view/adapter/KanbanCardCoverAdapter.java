/*
 * Shows a card's attached files as cover candidates, with a fixed add tile at position 0 and file
 * i shown at position i + 1. Image files get a local preview and a selected mark when they match
 * the cover object by object id or by filename. The holder routes clicks on the add tile, a file
 * tile and the check frame to separate KanbanCoverClickListener callbacks, with positions that
 * count the add tile. Changing the file list or the cover object through the setters redraws every
 * tile.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KanbanCardCoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int VIEW_TYPE_ADD_ITEM = 0;
    public static final int VIEW_TYPE_FILE_ITEM = 1;
    private final static String TAG = KanbanCardCoverAdapter.class.getName();
    /**
     * Always the adapter's own copy of the files passed in, made by the constructor and by both
     * setDataList overloads.
     */
    private List<BoardCardItem.FileBean> list;
    private Context mContext;
    private KanbanCoverClickListener mKanbanCoverClickListener;
    /**
     * Number of leading tiles before the files; getItemCount, getItem and binding all shift by it.
     */
    private int offset = 1;
    /**
     * Compared against each image's object id and filename to decide which tile is the cover.
     */
    private String coverObject;


    public KanbanCardCoverAdapter(Context context, List<BoardCardItem.FileBean> list, String coverObject) {
        this.list = new ArrayList<>(list);
        this.mContext = context;
        this.coverObject = coverObject;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        if (viewType == VIEW_TYPE_ADD_ITEM) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kanban_cover_add, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kanban_cover, parent, false);
        }
        // The listener is handed to the holder when it is created, so setCoverClickListener must
        // be called before tiles are created for those tiles to report clicks.
        return new KanbanCardCoverHolder(v, mKanbanCoverClickListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Payloads are only logged; every bind, partial or not, redraws the tile in full.
        Log.i(TAG, "payload " + payloads.toString());
        onBindHolder(holder, position);

    }

    @Override
    public int getItemCount() {
        // With an empty file list the count is 1, so the add tile always shows.
        return list.size() + offset;
    }

    /**
     * Takes an adapter position, such as the one passed to onCoverClick: position 3 gives list
     * index 2. Position 0 is the add tile and has no file.
     */
    public BoardCardItem.FileBean getItem(int position) {
        position = position - offset;
        return list.get(position);
    }


    private void onBindHolder(RecyclerView.ViewHolder holder, int position) {
        KanbanCardCoverHolder h = (KanbanCardCoverHolder) holder;
        int type = getItemViewType(position);
        switch (type) {
            case VIEW_TYPE_ADD_ITEM:
                break;
            case VIEW_TYPE_FILE_ITEM:
                h.fileBean = list.get(position - offset);
                handlePreviewImage(h);
                break;
        }
    }

    private void handlePreviewImage(KanbanCardCoverHolder h) {
        BoardCardItem.FileBean fileBean = h.fileBean;

        // The extension is taken from the last dot after trimming and lowercasing. "
        // Photo.Final.JPG" gives ".jpg", and a name with no dot gives "", which falls to the
        // default case.
        String s = fileBean.getFilename().trim().toLowerCase();
        if (s.contains(".")) {
            s = s.substring(s.lastIndexOf("."));
        } else {
            s = "";
        }
        // Only these image extensions get a preview and a cover state. Other files get a cleared
        // image and no cover state.
        switch (s) {
            case ".jpg":
            case ".png":
            case ".bmp":
            case ".jpeg":
            case ".gif":
                h.fileImage.setVisibility(View.VISIBLE);
                h.fileImage.setClipToOutline(true);
                // A tile is the cover when coverObject equals the file's object id or its
                // filename.
                h.isCover = coverObject.equals(fileBean.getObjectId()) || coverObject.equals(fileBean.getFilename());
                h.checkSelect.setSelected(h.isCover);
                getPreviewImage(h, fileBean);
                break;
            default:
                h.isCover = false;
                h.checkSelect.setSelected(false);
                h.fileImage.setImageDrawable(null);
                break;
        }
    }

    private void getPreviewImage(KanbanCardCoverHolder holder, BoardCardItem.FileBean fileBean) {
        File imgFile = new File(fileBean.getFilePath());
        // The preview is loaded only when the file exists at its local path. Otherwise the image
        // view is cleared.
        if (imgFile.exists()) {

            Tools.displayImageFromFilePath(mContext, holder.fileImage, fileBean.getFilePath(), R.attr.color_chatroom_dialog_default);
        } else {
            holder.fileImage.setImageDrawable(null);
        }
    }

    public void setDataList(List<BoardCardItem.FileBean> items) {
        this.list = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void setDataList(List<BoardCardItem.FileBean> items, String coverObject) {
        this.coverObject = coverObject;
        this.list = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Returns the adapter's internal copy, so changes made through it show only after a notify
     * call.
     */
    public List<BoardCardItem.FileBean> getDataList() {
        return list;
    }

    public String getCoverObject() {
        return coverObject;
    }

    public void setCoverObject(String coverObject) {
        this.coverObject = coverObject;
        notifyDataSetChanged();
    }

    public static class KanbanCardCoverHolder extends RecyclerView.ViewHolder {
        BoardCardItem.FileBean fileBean;
        ViewGroup mainView;
        ViewGroup checkFrame;
        ImageView fileImage;
        CheckBox checkSelect;
        boolean isCover;

        public KanbanCardCoverHolder(View v, KanbanCoverClickListener listener) {
            super(v);
            mainView = v.findViewById(R.id.mainView);
            checkFrame = v.findViewById(R.id.checkFrame);
            checkSelect = v.findViewById(R.id.checkSelect);
            fileImage = v.findViewById(R.id.fileImage);
            mainView.setOnClickListener(job -> {
                if (listener != null) {
                    // Layout position 0 is the add tile. Other positions are passed on with the
                    // offset still included.
                    if (getLayoutPosition() == 0) {
                        listener.onCoverAddClick();
                    } else {
                        listener.onCoverClick(job, getLayoutPosition());
                    }

                }
            });
            // findViewById returns null when the inflated layout lacks this view, so the select
            // listener is attached only where a check frame exists.
            if(this.checkFrame != null)
            this.checkFrame.setOnClickListener(job -> {
                if (listener != null) {
                    // The isCover flag set during binding decides whether the tap asks to unselect
                    // or to select this tile as the cover.
                    if (this.isCover) {
                        listener.onCoverUnSelectClick(job, getLayoutPosition());
                    } else {
                        listener.onCoverSelectClick(job, getLayoutPosition());
                    }

                }
            });
        }

    }

    public interface KanbanCoverClickListener {
        void onCoverAddClick();

        void onCoverClick(View v, int position);

        void onCoverSelectClick(View v, int position);

        void onCoverUnSelectClick(View v, int position);
    }

    public void setCoverClickListener(KanbanCoverClickListener listener) {
        this.mKanbanCoverClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the add tile; every other position is a file tile.
        if (position == 0) {
            return VIEW_TYPE_ADD_ITEM;
        } else {
            return VIEW_TYPE_FILE_ITEM;
        }
    }
}
