/*
 * Shows tags as selectable rows, each with a title on a colored background, a check mark and an
 * edit icon. The current selection is kept in selectedTagList, apart from the displayed tagList,
 * so narrowing the list with getFilter does not lose any selection. Filtering works the same way
 * as in the tag list with the edit row: a case-insensitive substring match on each title against
 * oriTagList. Clicks on a row's frame and on its edit icon go to two separate listener methods.
 * The adapter never changes the selection itself; the caller passes a new selection through
 * setSelectedItems or the two-argument setItems.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KanbanTagSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private static final String TAG = "KanbanTagSelectAdapter";

    private static final String PARAM_DATA = "PARAM_DATA";

    private final int NORMAL_VIEW_TYPE = 0;

    private Context ctx;
    private String account;
    private List<BoardCardItem.TagBean> tagList;
    /**
     * Checked state is decided by comparing getTagId values against this list, not by object
     * identity.
     */
    private List<BoardCardItem.TagBean> selectedTagList;
    private ArrayList<BoardCardItem.TagBean> oriTagList;

    public KanbanTagSelectAdapter(Context context, String account) {
        this.tagList = new ArrayList<>();
        this.oriTagList = new ArrayList<>();
        this.selectedTagList = new ArrayList<>();

        this.ctx = context;
        this.account = account;

    }


    private OnItemClickListener mOnItemClickListener;

    @Override
    public Filter getFilter() {
        // Resets the displayed list to a shallow copy of oriTagList on every call, before
        // filtering runs.
        this.tagList = (ArrayList<BoardCardItem.TagBean>) this.oriTagList.clone();

        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> allData = (HashMap<String, Object>) results.values;
                List<BoardCardItem.TagBean> filteredArrList = (List<BoardCardItem.TagBean>) allData.get(PARAM_DATA);
                // tagList is a copy made by clone or setItems, never oriTagList itself, so
                // clearing it leaves the source list intact.
                tagList.clear();

                for (BoardCardItem.TagBean tmpData : filteredArrList) {
                    tagList.add(tmpData);
                }

                notifyDataSetChanged();
            }

            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Both the query and each title are lowercased. For example, "Ur" becomes "ur" and
                // matches "Urgent" and "Feature". An empty query publishes every tag in
                // oriTagList.
                String strQuery = constraint.toString().toLowerCase();
                FilterResults results = new FilterResults();

                if (constraint.toString().length() > 0) {
                    // do search
                    HashMap<String, Object> param = new HashMap<>();
                    ArrayList<BoardCardItem.TagBean> filteredList = new ArrayList<>();

                    for (BoardCardItem.TagBean tmpDate : oriTagList) {
                        if (tmpDate.getTitle().toLowerCase().contains(strQuery)) {
                            filteredList.add(tmpDate);
                        }
                    }

                    param.put(PARAM_DATA, filteredList);
                    results.values = param;
                    results.count = filteredList.size();

                } else {
                    HashMap<String, Object> param = new HashMap<>();
                    param.put(PARAM_DATA, oriTagList);
                    results.values = param;
                    results.count = oriTagList.size();
                }

                return results;
            }
        };
    }


    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same layout, so only a single type is reported.
        return NORMAL_VIEW_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = null;

        switch (viewType) {
            // Case 0 and any other!!
            case NORMAL_VIEW_TYPE:
            default: {
                v = LayoutInflater.from((parent.getContext())).inflate(R.layout.item_kanban_tag_select, parent, false);
                return new OriginalViewHolder(v);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder tHolder = (OriginalViewHolder) holder;

            BoardCardItem.TagBean tmpData = tagList.get(position);
            tHolder.kanbanTagTitle.setText(tmpData.getTitle());

            // A color of 0 keeps the default drawable. Color 5, for example, builds
            // "chat_bubble_5", reads that theme attribute from ctx and passes it to
            // Tools.getCustomDialog with four values of 100.
            String colorName = "chat_bubble_" + tmpData.getColor();
            if (tmpData.getColor() == 0) {
                tHolder.kanbanTagTitle.setBackgroundResource(R.drawable.item_tag_background);
            } else {
                tHolder.kanbanTagTitle.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(ctx, colorName),
                        100, 100, 100, 100));
            }

            // Uses INVISIBLE rather than GONE, so the check mark's space stays reserved in
            // unchecked rows as well.
            if (isChecked(tmpData)) {
                tHolder.kanbanTagCheck.setVisibility(View.VISIBLE);
            } else {
                tHolder.kanbanTagCheck.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return tagList.size();
    }


    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public int type;
        public TextView kanbanTagTitle;
        public ImageView kanbanTagEdit;
        public ViewGroup kanbanTagFrame;
        public ImageView kanbanTagCheck;

        public OriginalViewHolder(@NonNull View itemView) {
            super(itemView);
            kanbanTagTitle = itemView.findViewById(R.id.kanbanTagTitle);
            kanbanTagEdit = itemView.findViewById(R.id.kanbanTagEdit);
            kanbanTagFrame = itemView.findViewById(R.id.kanbanTagFrame);
            kanbanTagCheck = itemView.findViewById(R.id.kanbanTagCheck);

            // The edit icon and the row frame report through different callbacks, and both pass
            // the tagList entry at the row's layout position.
            kanbanTagEdit.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onEditItemClick(v, tagList.get(getLayoutPosition()), getLayoutPosition());
                }
            });

            kanbanTagFrame.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, tagList.get(getLayoutPosition()), getLayoutPosition());
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, BoardCardItem.TagBean data, int layoutPosition);

        void onEditItemClick(View view, BoardCardItem.TagBean data, int layoutPosition);
    }


    /**
     * oriTagList holds the caller's list itself, not a copy, so later changes the caller makes to
     * it show up in the next filtering pass. tagList is a separate copy.
     */
    public void setItems(ArrayList<BoardCardItem.TagBean> tags) {
        this.oriTagList = tags;
        this.tagList = new ArrayList<>(tags);

        notifyDataSetChanged();
    }

    /**
     * Same as the one-argument form, but also replaces the selection with a copy of selectedTags.
     */
    public void setItems(ArrayList<BoardCardItem.TagBean> tags, List<BoardCardItem.TagBean> selectedTags) {
        this.oriTagList = tags;
        this.tagList = new ArrayList<>(tags);
        this.selectedTagList = new ArrayList<>(selectedTags);

        notifyDataSetChanged();
    }

    /**
     * Copies the new selection and rebinds every row so each check mark is updated.
     */
    public void setSelectedItems(List<BoardCardItem.TagBean> selectedTags) {
        this.selectedTagList = new ArrayList<>(selectedTags);

        notifyDataSetChanged();
    }

    /**
     * A linear scan of the selection run once per bound row. A tag counts as checked when any
     * selected tag has the same getTagId, even if it is a different object.
     */
    private boolean isChecked(BoardCardItem.TagBean tag) {
        for (BoardCardItem.TagBean tmpData : selectedTagList) {
            if (tmpData.getTagId() == tag.getTagId()) {
                return true;
            }
        }

        return false;
    }
}
