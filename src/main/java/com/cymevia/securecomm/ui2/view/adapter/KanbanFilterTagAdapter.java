/*
 * Shows a list of board tags as chips, marks the ones found in a selection list with a check icon,
 * and narrows the list by tag title through a Filter. Three lists share the state: the full source
 * list, the list the RecyclerView shows, and the selection list. setItems fills the first two and
 * notifyDataSetChanged redraws the rows. The filter then rebuilds the shown list from the full
 * list. Each chip's background color is chosen by the tag's color index. Taps on a row and on its
 * edit icon go to the registered listener along with the tag and its position.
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

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KanbanFilterTagAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private static final String TAG = "KanbanFilterTagAdapter";
    private final int NORMAL_VIEW_TYPE = 0;
    private static final String PARAM_DATA = "PARAM_DATA";
    private Context ctx;
    private OnItemClickListener mOnItemClickListener;
    private String account;
    /**
     * Rows the RecyclerView shows; getItemCount, binding and click lookups all index into this
     * list.
     */
    private List<BoardCardItem.TagBean> tagList = new ArrayList<>();
    /**
     * Unfiltered source list. setItems stores the caller's list here without copying it, so every
     * filter pass searches that list.
     */
    private ArrayList<BoardCardItem.TagBean> oriTagList = new ArrayList<>();
    /**
     * Selected tags. A row shows its check mark when its tag id matches any entry here.
     */
    private List<BoardCardItem.TagBean> selectedTagList = new ArrayList<>();

    public KanbanFilterTagAdapter(Context ctx, String account) {
        this.ctx = ctx;
        this.account = account;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemCountChange(int count);

        void onItemClick(View view, BoardCardItem.TagBean data, int position);

        void onEditItemClick(View view, BoardCardItem.TagBean data, int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;

        // Both branches inflate the same layout into an OriginalViewHolder, since getItemViewType
        // only ever returns NORMAL_VIEW_TYPE.
        if (viewType == NORMAL_VIEW_TYPE) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kanban_filter_tag, parent, false);
            return new OriginalViewHolder(v);
        }

        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kanban_filter_tag, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            final OriginalViewHolder vItem = (OriginalViewHolder) holder;
            BoardCardItem.TagBean d = tagList.get(position);
            vItem.kanbanTagTitle.setText(d.getTitle());
            int idx = d.getColor();
            String atr = "chat_bubble_" + idx;
            // Color index 0 keeps the default tag drawable. Any other index builds a theme
            // attribute name, so index 3 gives "chat_bubble_3". That color is passed to
            // Tools.getCustomDialog with four values of 100 to make the background.
            if(idx == 0)
                vItem.kanbanTagTitle.setBackgroundResource(R.drawable.item_tag_background);
            else {
                View v = vItem.kanbanTagTitle;
                v.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(ctx, atr), 100, 100, 100, 100));
            }
            // INVISIBLE rather than GONE keeps the icon's space, so titles stay aligned whether or
            // not a row is checked.
            vItem.kanbanTagCheck.setVisibility(isChecked(d) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setSelectedItems(List<BoardCardItem.TagBean> selectedItems) {
        // Copies the selection so later changes to the caller's list do not alter the check marks
        // until this is called again.
        selectedTagList = new ArrayList<>(selectedItems);
        notifyDataSetChanged();
    }

    public void setItems(final ArrayList<BoardCardItem.TagBean> items, final List<BoardCardItem.TagBean> selectedItems){
        oriTagList = items;
        tagList = new ArrayList<>(oriTagList);
        selectedTagList = new ArrayList<>(selectedItems);
        notifyDataSetChanged();
    }

    /**
     * Matches by tag id rather than by object, so a selection built from other TagBean instances
     * still marks the right rows. An empty selection leaves every row unchecked.
     */
    private boolean isChecked(BoardCardItem.TagBean item) {
        boolean res = false;
        for(BoardCardItem.TagBean t : selectedTagList) {
            if(t.getTagId() == item.getTagId()) {
                res = true;
                break;
            }
        }
        return res;
    }

    @Override
    public int getItemCount() {
        return tagList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return NORMAL_VIEW_TYPE;
    }

    public void setItems(ArrayList<BoardCardItem.TagBean> items){
        oriTagList = items;
        tagList = new ArrayList<>(oriTagList);
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        // Each call resets the shown rows to a fresh copy of the full list. Because tagList is a
        // separate list, clearing it in publishResults never empties the source.
        tagList = (ArrayList<BoardCardItem.TagBean>)oriTagList.clone();

        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // performFiltering wraps the matched list under PARAM_DATA in a map, and this
                // unwraps it.
                HashMap<String, List> results_map = (HashMap<String, List>)results.values;

                tagList.clear();

                for (BoardCardItem.TagBean data : (List<BoardCardItem.TagBean>)results_map.get(PARAM_DATA)) {
                    tagList.add(data);
                }

                // Reports the number of rows after filtering, for example 2 when two titles match.
                mOnItemClickListener.onItemCountChange(tagList.size());
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Both sides are lowercased before the substring test, so "BU" becomes "bu" and
                // matches a title like "Bug fix".
                String searchTxt = constraint.toString().toLowerCase();
                FilterResults filterResults = new FilterResults();

                if (constraint.toString().length() > 0) {
                    HashMap<String, List> tempResults = new HashMap<>();
                    ArrayList<BoardCardItem.TagBean> newValues = new ArrayList<>();

                    // Case-insensitive match on the tag title
                    for (final BoardCardItem.TagBean data : oriTagList) {
                        if (data.getTitle().toLowerCase().contains(searchTxt)) {
                            newValues.add(data);
                        }
                    }
                    tempResults.put(PARAM_DATA, newValues);

                    filterResults.values = tempResults;
                    filterResults.count = newValues.size();
                } else {
                    HashMap<String, List> tempResults = new HashMap<>();

                    // An empty constraint hands back the full list unchanged, which restores every
                    // tag.
                    tempResults.put(PARAM_DATA, oriTagList);

                    filterResults.values = tempResults;
                    filterResults.count = oriTagList.size();

                }

                return filterResults;
            }
        };
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public TextView kanbanTagTitle;
        public ImageView kanbanTagEdit, kanbanTagCheck;
        public ViewGroup kanbanTagFrame;

        public int type;

        public OriginalViewHolder(View itemView) {
            super(itemView);

            kanbanTagTitle = itemView.findViewById(R.id.kanbanTagTitle);
            kanbanTagEdit = itemView.findViewById(R.id.kanbanTagEdit);
            kanbanTagFrame = itemView.findViewById(R.id.kanbanTagFrame);
            kanbanTagCheck = itemView.findViewById(R.id.kanbanTagCheck);

            kanbanTagEdit.setOnClickListener(view -> {
                // getLayoutPosition gives the row's index in the current tagList, so after
                // filtering the tag passed out is the visible one.
                if(mOnItemClickListener != null)
                    mOnItemClickListener.onEditItemClick(view, tagList.get(getLayoutPosition()), getLayoutPosition());
            });
            // A tap anywhere on the frame counts as selecting the tag. Toggling the selection is
            // left to the listener, which can call setSelectedItems.
            kanbanTagFrame.setOnClickListener(view -> {
                if(mOnItemClickListener != null)
                    mOnItemClickListener.onItemClick(view, tagList.get(getLayoutPosition()), getLayoutPosition());
            });
        }
    }

}
