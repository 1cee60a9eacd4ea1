/*
 * Lists long interval values in a RecyclerView with one item_reminder_frequency row each, shown as
 * text from Tools.getTimePeriodString. The row matching the selected interval is shown only by the
 * primary text color, with no check image. The owner supplies the list in the constructor, sets
 * the chosen value with selectItem and hears about taps through the registered listener. A tap by
 * itself never changes the highlight.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class ReminderIntervalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Long> items = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;
    public interface OnItemClickListener {
        void onItemClick(View view, long obj, int position);
    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public ReminderIntervalAdapter(Context context, List<Long> items) {
        // Kept by reference, not copied, so later edits the caller makes to the list show up after
        // a notify call.
        this.items = items;
        ctx = context;
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout reminderFrequencyItem;
        public TextView reminderFrequencyTxt;

        public OriginalViewHolder(View v) {
            super(v);

            reminderFrequencyItem = v.findViewById(R.id.reminderFrequencyItem);
            reminderFrequencyTxt = v.findViewById(R.id.reminderFrequencyTxt);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder vh;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reminder_frequency, parent, false);
        vh = new OriginalViewHolder(v);
        return vh;
    }

    private Context ctx;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            final OriginalViewHolder view = (OriginalViewHolder) holder;
            // Matched against currentInterval by exact long equality, so duplicate values in the
            // list would be highlighted together.
            final long period = items.get(position);
            final String periodStr = Tools.getTimePeriodString(period);

            view.reminderFrequencyTxt.setText(periodStr);

            // Both branches set the color because recycled rows would otherwise keep the color of
            // an earlier binding.
            if(period == currentInterval){
                view.reminderFrequencyTxt.setTextColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorPrimary));
            }else{
                view.reminderFrequencyTxt.setTextColor(Tools.getAttrColor(SecureCommApplication.getContext(), R.attr.color_text_title));
            }

            view.reminderFrequencyItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // With no listener registered the tap is ignored; otherwise the listener
                        // gets the value re-read from items at the captured position.
                        mOnItemClickListener.onItemClick(v, items.get(position), position);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Defaults to 0 until selectItem runs, so at first only an entry of 0 would be highlighted.
     */
    private long currentInterval;

    public void selectItem(long currentInterval){
        this.currentInterval = currentInterval;
        // Rebinds all rows so the highlight moves to whichever rows now equal the new interval.
        notifyDataSetChanged();
    }

}
