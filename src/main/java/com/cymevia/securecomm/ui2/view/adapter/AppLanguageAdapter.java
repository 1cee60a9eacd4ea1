/*
 * Supplies an expandable list with one blank group whose children are seven language names, each
 * row with a checkbox ticked only at the selected index. Tapping a row's frame or its checkbox
 * stores that child position as the selection, reports it to the listener if one is set, and
 * redraws the list so one box stays checked. The starting index comes from the constructor and is
 * read back through getSelectNum.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.holder.ContactHolder;

public class AppLanguageAdapter extends BaseExpandableListAdapter {

    private Context context;
    private String[] groupList;
    private String[] localeList;
    /**
     * Selected child position; a value outside 0 to 6 leaves every box unchecked.
     */
    private int defaultNum;
    private LayoutInflater inflater;
    private AppLanguageEventListener listener;

    public AppLanguageAdapter(Context context, int num) {
        this.context = context;
        // A single untitled group, drawn as an empty FrameLayout, so only the language rows are
        // visible.
        groupList = new String[]{""};
        // A name's position in this array is the number passed to checkedChange; tapping the third
        // name reports 2.
        localeList = new String[]{"English", "繁體中文", "简体中文", "Tiếng Việt", "ภาษาไทย", "日本語", "မြန်မာစာ"};
        this.defaultNum = num;
        this.inflater = LayoutInflater.from(context);
    }

    public int getSelectNum() {
        return defaultNum;
    }

    public interface AppLanguageEventListener {

        void checkedChange(int num);
    }

    @Override
    public int getGroupCount() {
        return groupList.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupPosition == 0 ? localeList.length : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupPosition == 0 ? localeList[childPosition] : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return new FrameLayout(context);
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ContactHolder holder;
        if (convertView == null) {
            holder = new ContactHolder();
            convertView = inflater.inflate(R.layout.item_with_check, parent, false);
            holder.textDisplayName = convertView.findViewById(R.id.textItemName);
            holder.mainFrame = convertView.findViewById(R.id.itemFrame);
            holder.checkBox = convertView.findViewById(R.id.checkSelect);
        } else {
            // Recycled rows reuse the holder stored by setTag at the end of this method.
            holder = (ContactHolder) convertView.getTag();
        }

        // Set on every bind because a recycled view may still show another row's check state.
        holder.checkBox.setChecked(childPosition == defaultNum);
        holder.textDisplayName.setText(localeList[childPosition]);

        // Both click handlers are replaced on each bind so a recycled row reports its current
        // position.
        holder.mainFrame.setOnClickListener(v -> {
            defaultNum = childPosition;
            if (listener != null) {
                listener.checkedChange(childPosition);
            }
            // Rebinding visible rows clears the check from the previously selected one.
            notifyDataSetChanged();
        });

        holder.checkBox.setOnClickListener(v -> {
            defaultNum = childPosition;
            if (listener != null) {
                listener.checkedChange(childPosition);
            }
            notifyDataSetChanged();
        });

        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Until a listener is set, clicks only update the selection.
     */
    public void setEventListener(AppLanguageEventListener l) {
        this.listener = l;
    }
}
