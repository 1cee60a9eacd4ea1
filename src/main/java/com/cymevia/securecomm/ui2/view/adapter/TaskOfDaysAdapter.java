/*
 * Shows a list of missions in a RecyclerView, one mission_item_layout row per MissionItem, with
 * the mission text, a completed/goal counter and a checkmark once the goal is reached. Callers
 * hand over data through setItems, which replaces the list and redraws every row. Callers may also
 * register an OnItemClickListener, which is told when a row's count area is tapped.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.model.data.MissionItem;

import java.util.ArrayList;
import java.util.List;

public class TaskOfDaysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives the tapped view, the MissionItem at that row and its adapter position; only the
     * count area's click handler calls it.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, MissionItem obj, int position);
    }

    private static final String TAG = "TaskOfDaysAdapter";
    private OnItemClickListener mOnItemClickListener;
    private List<MissionItem> items = new ArrayList<>();
    /**
     * Filled with the completed count first and the goal second, so 3 done out of 5 shows as
     * "3/5".
     */
    private String missionCountFormat = "%d/%d";
    private Context ctx;

    public TaskOfDaysAdapter(Context context) {
        ctx = context;
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * Keeps the given list itself, not a copy, and redraws all rows at once. The list must not be
     * null, since getItemCount calls size on it.
     */
    public void setItems(List<MissionItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to its parent itself; the parent
        // is still passed so the layout params from the XML apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mission_item_layout, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            final OriginalViewHolder view = (OriginalViewHolder) holder;
            MissionItem missionItem = items.get(position);
            view.missionTitleTxt.setText(missionItem.getContent());
            // Example: a complete count of 5 and a goal of 5 give "5/5" and a visible checkmark
            // below; 4 and 5 give "4/5" with the checkmark hidden.
            String display = String.format(missionCountFormat, missionItem.getCompleteCount(), missionItem.getGoalNumber());
            view.textMissionCount.setText(display);

            // Both branches set visibility because a recycled holder keeps whatever state the
            // previously bound row left on it.
            if (missionItem.getCompleteCount() >= missionItem.getGoalNumber()) {
                view.imgCheckPoint.setVisibility(View.VISIBLE);
            } else {
                view.imgCheckPoint.setVisibility(View.GONE);
            }

            // Only the count area is clickable, not the whole row. The listener is read at click
            // time, so one set after binding still gets the tap, and with none set the tap does
            // nothing.
            view.layoutMissionCount.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, items.get(position), position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Looks up the four row views once per inflated row so that binding does not search the layout
     * again.
     */
    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout layoutMissionCount;
        public TextView missionTitleTxt;
        public TextView textMissionCount;
        public ImageView imgCheckPoint;

        public OriginalViewHolder(View v) {
            super(v);
            layoutMissionCount = v.findViewById(R.id.layoutMissionCount);
            missionTitleTxt = v.findViewById(R.id.missionTitleTxt);
            textMissionCount = v.findViewById(R.id.textMissionCount);
            imgCheckPoint = v.findViewById(R.id.imgCheckPoint);
        }
    }
}
