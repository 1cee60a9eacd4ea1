/*
 * Shows a list of tags as colored, clickable chips followed by one trailing text-entry row. The
 * adapter keeps two lists: oriTagList holds the full set and tagList holds what is displayed.
 * getFilter narrows tagList by a case-insensitive substring match on each tag's title. The click,
 * text-change and key listeners are stored by their setters and attached only when a holder is
 * created, so they must be set before the list first lays out. clearTagEdit sets a one-shot flag
 * that empties the text row on its next bind.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KanbanTagDeleteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    private static final String TAG = "KanbanTagDeleteAdapter";

    private static final String PARAM_DATA = "PARAM_DATA";

    private final int NORMAL_VIEW_TYPE = 0;
    private final int EDIT_VIEW_TYPE = 1;

    private Context ctx;
    private String account;
    private ArrayList<BoardCardItem.TagBean> tagList;
    private ArrayList<BoardCardItem.TagBean> oriTagList;

    /**
     * One-shot request set by clearTagEdit and reset in onBindViewHolder once the edit row's text
     * is cleared, so only the first bind of that row after the request empties it.
     */
    private boolean isClearTagEdit;

    public KanbanTagDeleteAdapter(Context context, String account) {
        this.tagList = new ArrayList<>();
        this.oriTagList = new ArrayList<>();

        this.ctx = context;
        this.account = account;
    }


    private OnItemClickListener mOnItemClickListener;
    private TextWatcher mTextWatcher;
    private View.OnKeyListener mOnKeyListener;

    @Override
    public Filter getFilter() {
        // Each call resets tagList to a shallow copy of oriTagList, so every tag shows until
        // results are published. publishResults then clears and refills this copy, and oriTagList
        // is never changed by filtering.
        tagList = (ArrayList<BoardCardItem.TagBean>) oriTagList.clone();

        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> allData = (HashMap<String, Object>) results.values;
                // The PARAM_DATA entry holds either the newly filtered list or oriTagList itself
                // when the query was empty.
                List<BoardCardItem.TagBean> filteredArrList = (List<BoardCardItem.TagBean>) allData.get(PARAM_DATA);
                // tagList is always a separate list from oriTagList, set by clone or by setItems,
                // so clearing it cannot empty the list about to be copied in.
                tagList.clear();

                for (BoardCardItem.TagBean tmpData : filteredArrList) {
                    tagList.add(tmpData);
                }

                notifyDataSetChanged();
            }

            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching lowercases both the query and each title. For example, "Ur" becomes
                // "ur" and matches both "Urgent" and "Feature". An empty query returns the whole
                // of oriTagList.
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

    public void setTextWatcher(TextWatcher textWatcher) {
        this.mTextWatcher = textWatcher;
    }

    public void setOnKeyListener(View.OnKeyListener listener) {
        this.mOnKeyListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // The slot just past the last tag is the edit row that getItemCount adds. With 3 tags,
        // positions 0 to 2 are chips and position 3 is the edit row.
        if (position == tagList.size()) {
            return EDIT_VIEW_TYPE;
        } else {
            return NORMAL_VIEW_TYPE;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View v = null;

        // Any view type other than the edit type falls through and inflates a tag chip.
        switch (viewType) {

            case EDIT_VIEW_TYPE: {
                v = LayoutInflater.from((parent.getContext())).inflate(R.layout.item_kanban_tag_edit, parent, false);
                return new EditViewHolder(v);
            }

            // Case 0 and any other!!
            case NORMAL_VIEW_TYPE:
            default: {
                v = LayoutInflater.from((parent.getContext())).inflate(R.layout.item_kanban_tag, parent, false);
                return new OriginalViewHolder(v);
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder tHolder = (OriginalViewHolder) holder;

            BoardCardItem.TagBean tmpData = tagList.get(position);

            tHolder.tagTitle.setText(tmpData.getTitle());

            // A color of 0 uses the default tag drawable. Any other value is turned into a theme
            // attribute name, so color 3 looks up "chat_bubble_3" in ctx and passes the result to
            // Tools.getCustomDialog with four values of 100.
            String colorName = "chat_bubble_" + tmpData.getColor();

            if (tmpData.getColor() == 0) {
                tHolder.tagTitle.setBackgroundResource(R.drawable.item_tag_background);
            } else {
                tHolder.tagTitle.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(ctx, colorName),
                        100, 100, 100, 100));
            }

        } else if (holder instanceof EditViewHolder) {
            // Only the edit row reacts to the flag; the flag is reset before the text is cleared,
            // so later rebinds leave typed text alone.
            if (isClearTagEdit) {
                isClearTagEdit = false;

                EditViewHolder tHolder = (EditViewHolder) holder;
                tHolder.tagEdit.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the edit row, so the text field still shows when there are no tags.
        return tagList.size() + 1;
    }


    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public int type;
        public TextView tagTitle;

        public OriginalViewHolder(@NonNull View itemView) {
            super(itemView);
            tagTitle = itemView.findViewById(R.id.tagTitle);

            tagTitle.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    // Chips fill the positions before the edit row, so the layout position is also
                    // the index into tagList.
                    mOnItemClickListener.onItemClick(v, tagList.get(getLayoutPosition()), getLayoutPosition());
                }
            });
        }
    }

    public class EditViewHolder extends RecyclerView.ViewHolder {
        public int type;
        public EditText tagEdit;

        public EditViewHolder(@NonNull View itemView) {
            super(itemView);

            tagEdit = itemView.findViewById(R.id.tagEdit);
            // Whatever watcher and key listener are set at creation time stay on this field;
            // calling the setters later does not reach edit rows that already exist.
            tagEdit.addTextChangedListener(mTextWatcher);
            tagEdit.setOnKeyListener(mOnKeyListener);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, BoardCardItem.TagBean data, int layoutPosition);
    }


    /**
     * Replaces the displayed list and oriTagList, which filtering reads.
     */
    public void setItems(List<BoardCardItem.TagBean> tags) {
        // Both lists get their own copies of the caller's list, so later changes to the caller's
        // list do not alter the display or the filter source.
        this.tagList = new ArrayList<>(tags);
        this.oriTagList = new ArrayList<>(tags);

        notifyDataSetChanged();
    }

    /**
     * Rebinds every row so the edit row gets bound and can apply the flag.
     */
    public void clearTagEdit(boolean clear) {
        this.isClearTagEdit = clear;
        notifyDataSetChanged();
    }

}
