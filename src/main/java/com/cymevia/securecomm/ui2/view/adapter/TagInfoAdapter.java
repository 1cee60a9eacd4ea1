package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.ui2.view.holder.TagContactHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for displaying tag information and handling tag check changes.
 */
public class TagInfoAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<TagBean> tagInfoList;
    /**
     * Holds only tags checked in this adapter that were not already assigned. Entries are unique
     * by tag id.
     */
    private ArrayList<TagBean> tagCheckedList;
    private onTagCheckedListener listener;
    private boolean showCheckBox;
    /**
     * Tags already assigned. Rows for these start checked whenever checkboxes are shown.
     */
    private ArrayList<TagBean> hasTagList;

    /**
     * Constructor for TagInfoAdapter.
     *
     * @param context Context to use for inflating layouts.
     */
    public TagInfoAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        tagCheckedList = new ArrayList<>();
        hasTagList = new ArrayList<>();
    }

    /**
     * Returns the total number of items in the data set hold by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getCount() {
        // setTagInfoList must be called before the adapter is attached, since the count and every
        // row read tagInfoList directly.
        return tagInfoList.size();
    }

    /**
     * Returns the item at the specified position in the data set.
     *
     * @param position The position of the item within the adapter's data set.
     * @return The object at the specified position in the data set.
     */
    @Override
    public Object getItem(int position) {
        // Positions at or past the end return the last item, which requires a non-empty list.
        if (position >= tagInfoList.size()) {
            return tagInfoList.get(tagInfoList.size() - 1);
        } else {
            return tagInfoList.get(position);
        }
    }

    /**
     * Returns the row id of the item at the specified position in the data set.
     *
     * @param position The position of the item within the adapter's data set.
     * @return the position itself, used as the item id.
     */
    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the list is reordered or resized.
        return position;
    }

    /**
     * Returns whether the checkbox should be shown or not.
     *
     * @return true if the checkbox should be shown, false otherwise.
     */
    public boolean isShowCheckBox() {
        return showCheckBox;
    }

    /**
     * Sets whether the checkbox should be shown or not.
     *
     * @param showCheckBox true if the checkbox should be shown, false otherwise.
     */
    public void setShowCheckBox(boolean showCheckBox) {
        this.showCheckBox = showCheckBox;
    }

    /**
     * Returns the list of tags that are already assigned.
     *
     * @return The list of tags that are already assigned.
     */
    public ArrayList<TagBean> getHasTagList() {
        return hasTagList;
    }

    /**
     * Sets the list of tags that are already assigned.
     *
     * @param hasTagList The list of tags that are already assigned
     */
    public void setHasTagList(ArrayList<TagBean> hasTagList) {
        this.hasTagList = hasTagList;
    }

    /**
     * Get a View that displays the data at the specified position in the data set.
     *
     * @param position    The position of the item within the adapter's data set .
     * @param convertView The old view to reuse, if possible.
     * @param parent      The parent that this view will eventually be attached to.
     * @return A View corresponding to the data at the specified position.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        TagContactHolder holder;
        if (convertView == null) {
            holder = new TagContactHolder();
            convertView = inflater.inflate(R.layout.item_tag_contact, parent, false);
            holder.checkSelect = convertView.findViewById(R.id.checkSelect);
            holder.textTagName = convertView.findViewById(R.id.textTagName);
            holder.mainFrame = convertView.findViewById(R.id.itemTagsFrame);
        } else {
            // The holder was attached by setTag at the end of this view's first bind.
            holder = (TagContactHolder) convertView.getTag();
        }

        final TagBean tagBean = tagInfoList.get(position);

        holder.textTagName.setText(tagBean.getTagName() + " (" + tagBean.getMemberCount() + ")");

        holder.checkSelect.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);

        if (showCheckBox) {
            // The previous row's listener is detached before the checked state is restored.
            // Otherwise setChecked would fire it and record or report this row's tag.
            holder.checkSelect.setOnCheckedChangeListener(null);
            // A reused view keeps the last row's checked state, so it is reset before applying
            // hasTagList and tagCheckedList.
            holder.checkSelect.setChecked(false);
            if (checkContains(hasTagList, tagBean) || checkContains(tagCheckedList, tagBean)) {
                holder.checkSelect.setChecked(true);
            }

            final TagContactHolder finalHolder = holder;
            // Tapping anywhere in the row toggles the box, which fires the change listener below.
            holder.mainFrame.setOnClickListener(v -> finalHolder.checkSelect.toggle());

            holder.checkSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // Membership is by tag id. A tag is added at most once, and never when it
                        // is already assigned.
                        if (!checkContains(hasTagList, tagBean) && !checkContains(tagCheckedList, tagBean)) {
                            tagCheckedList.add(tagBean);
                        }
                    } else {
                        tagCheckedList.remove(tagBean);
                    }
                    // The listener is optional and hears every change, including unchecking an
                    // already assigned tag.
                    if (listener != null) {
                        listener.onTagChecked(tagBean.getTagId(), isChecked);
                    }
                }
            });
        }

        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Set an interface listener for detecting tag check/uncheck events.
     *
     * @param listener An interface for handling tag check changes.
     */
    public void setOnTagCheckedListener(onTagCheckedListener listener) {
        this.listener = listener;
    }

    /**
     * Retrieves a list of checked tag items.
     *
     * @return an ArrayList containing TagBean objects that are marked as checked.
     */
    public ArrayList<TagBean> getTagCheckedList() {
        return tagCheckedList;
    }

    /**
     * Set a list of tag items to be displayed in the adapter.
     *
     * @param mlist The list of tag items to be displayed.
     */
    public void setTagInfoList(List mlist) {
        // Stored as given, not copied. Callers must call notifyDataSetChanged after replacing or
        // changing it.
        this.tagInfoList = mlist;
    }

    /**
     * Determines whether a list contains a specified tag member.
     *
     * @param list      The list to search through.
     * @param tagMember The tag member to search for.
     * @return True if the list contains the specified tag member; false otherwise.
     */
    public boolean checkContains(List<TagBean> list, TagBean tagMember) {
        for (TagBean item : list) {
            // Tags match by id alone. Names and counts are ignored.
            if (item.getTagId() == tagMember.getTagId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The interface for handling the event of checking a tag item.
     * This interface is used to notify the listener that a tag item has been checked.
     */
    public interface onTagCheckedListener {
        void onTagChecked(long _id, boolean state);
    }
}
