/*
 * Shows the files attached to a kanban card as RecyclerView tiles, each with a type icon or an
 * image preview. When the adapter is editable, position 0 is an extra "add" tile and `offset`
 * shifts every file index by one, so file i sits at adapter position i + offset. Binding reads the
 * file's extension to choose an icon, or loads a local preview for images and marks the tile as
 * the cover when `coverObject` matches the file. Each holder sends clicks and long-press context
 * menus (set or remove cover, delete) to the host with the raw adapter position, so the host has
 * to subtract `getOffset()` or call `getItem`. The listener is handed to each holder when it is
 * created, so it has to be set before the list first lays out.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class KanbanCardFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final static String TAG = KanbanCardFileAdapter.class.getName();

    public static final int VIEW_TYPE_ADD_ITEM = 0;
    public static final int VIEW_TYPE_FILE_ITEM = 1;

    /**
     * Holds 1 when the add tile occupies position 0 and 0 otherwise; it is fixed in the
     * constructor from `isEditable`.
     */
    private int offset = 1;

    private List<BoardCardItem.FileBean> list;
    private Context mContext;
    private boolean isEditable;
    private KanbanFileClickListener mKanbanFileClickListener;
    private String coverObject;

    public KanbanCardFileAdapter(Context context, List<BoardCardItem.FileBean> fileList, String coverObject, boolean isEditable) {
        // The adapter works on its own ArrayList copy, so later changes to the caller's list only
        // show after `setDataList`.
        list = new ArrayList<>(fileList);
        mContext = context;
        this.isEditable = isEditable;
        offset = isEditable ? 1 : 0;
        this.coverObject = coverObject;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kanban_file, parent, false);
        KanbanCardFileHolder vh = new KanbanCardFileHolder(view, mKanbanFileClickListener);
        // Only file tiles get a context menu; the add tile has none.
        if (viewType == VIEW_TYPE_FILE_ITEM) {
            vh.itemView.setOnCreateContextMenuListener(vh);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        onBindHolder(holder, position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // Payloads are only logged, so a partial update still rebinds the whole tile.
        Log.i(TAG, "payload " + payloads.toString());
        onBindHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return list.size() + offset;
    }

    /**
     * Takes an adapter position, not a list index: when editable, position 1 maps to index 0, and
     * position 0 (the add tile) would ask for index -1 and throw.
     */
    public BoardCardItem.FileBean getItem(int position) {
        return list.get(position - offset);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0 && isEditable) {
            return VIEW_TYPE_ADD_ITEM;
        } else {
            return VIEW_TYPE_FILE_ITEM;
        }
    }

    /**
     * The add tile hides the delete, preview and icon views and shows only the plus inside the
     * file frame.
     */
    private void onBindHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        KanbanCardFileHolder holderT = (KanbanCardFileHolder) holder;
        if (getItemViewType(position) == VIEW_TYPE_ADD_ITEM) {
            holderT.fileDelete.setVisibility(View.GONE);
            holderT.fileImage.setVisibility(View.GONE);
            holderT.frameFile.setVisibility(View.VISIBLE);
            holderT.fileIcon.setVisibility(View.GONE);
            holderT.fileAdd.setVisibility(View.VISIBLE);
        } else {
            // File tiles always hide the delete button here, so `onFileDeleteClick` fires only if
            // something else makes it visible.
            holderT.fileDelete.setVisibility(View.GONE);
            holderT.fileBean = list.get(position - offset);
            handlePreviewImage(holderT);
        }
    }

    private void handlePreviewImage(KanbanCardFileHolder holderT) {
        BoardCardItem.FileBean fileBean = holderT.fileBean;
        // The trimmed, lowercased name is used both for matching and as the label shown. For
        // example, " Report.PDF" becomes "report.pdf" with type ".pdf", "a.tar.gz" yields ".gz"
        // and gets the generic icon, and a name with no dot leaves the type empty and also falls
        // to the default icon.
        String filename = fileBean.getFilename().trim().toLowerCase();
        String fileType = "";
        int fileIconRes = -1;
        if (filename.contains(".")) {
            fileType = filename.substring(filename.lastIndexOf("."));
        }
        switch (fileType) {
            case ".pdf":
                fileIconRes = R.drawable.ic_files_pdf;
                break;
            case ".ppt":
            case ".pptx":
                fileIconRes = R.drawable.ic_files_ppt;
                break;
            case ".doc":
            case ".docx":
                fileIconRes = R.drawable.ic_files_doc;
                break;
            case ".xlsx":
            case ".xls":
            case ".csv":
                fileIconRes = R.drawable.ic_files_xls;
                break;
            case ".zip":
                fileIconRes = R.drawable.ic_files_zip;
                break;
            case ".txt":
                fileIconRes = R.drawable.ic_files_txt;
                break;
            case ".rec":
                fileIconRes = R.drawable.ic_files_rec;
                break;
            case ".jpg":
            case ".png":
            case ".bmp":
            case ".jpeg":
            case ".gif":
                holderT.frameFile.setVisibility(View.GONE);
                holderT.fileImage.setVisibility(View.VISIBLE);
                holderT.fileImage.setClipToOutline(true);
                holderT.fileName.setText(filename);
                holderT.isPicture = true;
                // `coverObject` must be non-null here because `equals` is called on it. It matches
                // either the object id or the original, untrimmed filename, not the lowercased
                // label.
                if(coverObject.equals(fileBean.getObjectId()) || coverObject.equals(fileBean.getFilename())) {
                    holderT.isCover = true;
                } else {
                    holderT.isCover = false;
                }
                getPreviewImage(holderT, fileBean);
                // Returning here skips the icon layout below, which would otherwise hide the
                // preview just shown.
                return;
            default:
                fileIconRes = R.drawable.ic_files_file;
                break;
        }
        // Holders are recycled, so a tile that earlier showed an image must clear `isPicture`;
        // otherwise its context menu would still offer the cover options.
        holderT.isPicture = false;
        holderT.frameFile.setVisibility(View.VISIBLE);
        holderT.fileImage.setVisibility(View.GONE);
        holderT.fileIcon.setVisibility(View.VISIBLE);
        holderT.fileAdd.setVisibility(View.GONE);
        holderT.fileIcon.setImageResource(fileIconRes);
        holderT.fileName.setText(filename);
    }

    /**
     * If the local file is missing, the preview is cleared so a recycled holder does not keep
     * showing the previous image.
     */
    private void getPreviewImage(KanbanCardFileHolder holderT, BoardCardItem.FileBean fileBean) {
        File file = new File(fileBean.getFilePath());
        if (file.exists()) {
            Tools.displayImageFromFilePath(mContext, holderT.fileImage, fileBean.getFilePath());
        } else {
            holderT.fileImage.setImageDrawable(null);
        }
    }

    public void setDataList(List<BoardCardItem.FileBean> fileList) {
        list = new ArrayList<>(fileList);
        notifyDataSetChanged();
    }

    /**
     * Replaces the files and the cover together, so a single full rebind updates both the preview
     * contents and the cover flags.
     */
    public void setDataList(List<BoardCardItem.FileBean> fileList, String coverObject) {
        this.coverObject = coverObject;
        list = new ArrayList<>(fileList);
        notifyDataSetChanged();
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Returns the adapter's own list. Changes made through it show only after a notify call.
     */
    public List<BoardCardItem.FileBean> getDataList() {
        return list;
    }

    public String getCoverObject() {
        return coverObject;
    }

    /**
     * Every tile is rebound because any image may gain or lose its cover state.
     */
    public void setCoverObject(String coverObject) {
        this.coverObject = coverObject;
        notifyDataSetChanged();
    }

    public void setFileClickListener(KanbanFileClickListener listener) {
        mKanbanFileClickListener = listener;
    }

    /**
     * `fileBean`, `isPicture` and `isCover` are written during binding and read later by
     * `onCreateContextMenu`, so the menu always reflects the last file bound to this holder.
     */
    public static class KanbanCardFileHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        ViewGroup mainView;

        ViewGroup frameFile;
        ImageView fileIcon;
        ImageView fileImage;
        TextView fileName;
        ImageView fileDelete;
        ImageView fileAdd;

        BoardCardItem.FileBean fileBean;
        boolean isPicture;
        boolean isCover;

        public KanbanCardFileHolder(@NonNull View itemView, KanbanFileClickListener listener) {
            super(itemView);
            mainView = itemView.findViewById(R.id.mainView);

            frameFile = itemView.findViewById(R.id.frameFile);
            fileIcon = itemView.findViewById(R.id.fileIcon);
            fileImage = itemView.findViewById(R.id.fileImage);
            fileName = itemView.findViewById(R.id.fileName);
            fileDelete = itemView.findViewById(R.id.fileDelete);
            fileAdd = itemView.findViewById(R.id.fileAdd);

            // `getLayoutPosition` includes the add tile, so the listener receives an adapter
            // position, not a list index.
            mainView.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onFileClick(v, getLayoutPosition());
                }
            });

            fileDelete.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onFileDeleteClick(v, getLayoutPosition());
                }
            });
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The position and a "fileItem" tag go into a Bundle under "data" in an Intent
            // attached to every menu item, so the host's context-item handler can read them back
            // through `item.getIntent()`.
            Bundle data = new Bundle();
            data.putInt("position", getLayoutPosition());
            data.putString("data_type", "fileItem");
            Intent intent = new Intent();
            intent.putExtra("data", data);
            // Cover options appear only when the feature flag is on and the tile shows an image,
            // and the label toggles with `isCover`.
            if (ConstantUtil.ENABLE_KANBAN_CARD_COVER && isPicture) {
                if (isCover) {
                    menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.kanban_card_remove_cover).setIntent(intent);
                } else {
                    menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.kanban_card_set_cover).setIntent(intent);
                }
            }
            SpannableString title = new SpannableString(v.getContext().getString(R.string.btn_delete));
            // The red span covers the whole title, from 0 to its length.
            title.setSpan(new ForegroundColorSpan(v.getContext().getColor(R.color.colorRed_FF3B30)), 0, title.length(), 0);
            // All items share `v.getId()` as their item id. Order 1 keeps Delete after the cover
            // option, which uses order 0.
            menu.add(Menu.NONE, v.getId(), 1, title).setIntent(intent);
        }
    }

    /**
     * Both callbacks receive adapter positions that include `offset`.
     */
    public interface KanbanFileClickListener {
        void onFileClick(View view, int position);

        void onFileDeleteClick(View view, int position);
    }
}
