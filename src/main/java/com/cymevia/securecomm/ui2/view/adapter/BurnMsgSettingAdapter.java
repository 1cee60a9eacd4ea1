/*
 * Single-choice list of burn times, each row labelled with the matching entry of timeName. A row
 * shows checked when its time equals currentBurnTime. A tap on the row or on its checkbox stores
 * that row's time and rebinds every row, and getCurrentBurnTime gives the caller the chosen value.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;

public class BurnMsgSettingAdapter extends RecyclerView.Adapter<BurnMsgSettingAdapter.ViewHolder> {

    /**
     * Parallel to timeName: entry i is labelled by timeName[i], and this array's length sets the
     * row count, so timeName needs at least as many entries.
     */
    private long[] burnTimeList;
    private String[] timeName;
    private long currentBurnTime;
    private Context context;

    public BurnMsgSettingAdapter(Context context, long[] burnTimeList, String[] timeName, long currentBurnTime) {
        this.burnTimeList = burnTimeList;
        this.timeName = timeName;
        this.currentBurnTime = currentBurnTime;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_with_check, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Compares values, so duplicate times in burnTimeList would show several rows checked.
        holder.checkSelect.setChecked(burnTimeList[position] == currentBurnTime);
        holder.textFontSize.setText(timeName[position]);
    }

    @Override
    public int getItemCount() {
        return burnTimeList.length;
    }

    public long getCurrentBurnTime() {
        return currentBurnTime;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkSelect;
        TextView textFontSize;
        RelativeLayout itemFrame;

        public ViewHolder(View itemView) {
            super(itemView);
            checkSelect = itemView.findViewById(R.id.checkSelect);
            textFontSize = itemView.findViewById(R.id.textItemName);
            itemFrame = itemView.findViewById(R.id.itemFrame);
            itemFrame.setOnClickListener(v -> {
                currentBurnTime = burnTimeList[getLayoutPosition()];
                notifyDataSetChanged();
            });
            // The checkbox toggles itself on click, and the rebind then resets it from
            // currentBurnTime, so tapping an already checked box leaves it checked.
            checkSelect.setOnClickListener(v -> {
                currentBurnTime = burnTimeList[getLayoutPosition()];
                notifyDataSetChanged();
            });
        }
    }
}
