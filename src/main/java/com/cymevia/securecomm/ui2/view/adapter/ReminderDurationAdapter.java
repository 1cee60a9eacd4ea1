/*
 * Shows a list of long duration values in a RecyclerView, one item_reminder_period row per value
 * with its text from Tools.getTimePeriodString. The row whose value equals the selected value gets
 * the primary color and a visible check image. The owner passes the list to the constructor,
 * registers a listener to learn which value a tap picked, and calls selectItem to move the mark. A
 * tap only reports the value, so the mark moves only when selectItem is called.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class ReminderDurationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor replaces this initial list with the caller's list.
     */
    private List<Long> items = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;
    public interface OnItemClickListener {
        /**
         * Receives the tapped row view, the value stored at that position and the position itself.
         */
        void onItemClick(View view, long obj, int position);
    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public ReminderDurationAdapter(Context context, List<Long> items) {
        // The list is kept by reference, not copied, so getItemCount and binding read the caller's
        // list directly.
        this.items = items;
        ctx = context;
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout reminderPeriodItem;
        public TextView reminderPeriodTxt;
        public ImageView reminderPeriodCheckImg;

        public OriginalViewHolder(View v) {
            super(v);

            reminderPeriodItem = v.findViewById(R.id.reminderPeriodItem);
            reminderPeriodTxt = v.findViewById(R.id.reminderPeriodTxt);
            reminderPeriodCheckImg = v.findViewById(R.id.reminderPeriodCheckImg);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder vh;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reminder_period, parent, false);
        vh = new OriginalViewHolder(v);
        return vh;
    }

    private Context ctx;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            final OriginalViewHolder view = (OriginalViewHolder) holder;
            // Compared with currentPeriod by exact long equality, so two equal values in the list
            // would both be marked.
            final long period = items.get(position);
            final String periodStr = Tools.getTimePeriodString(period);

            view.reminderPeriodTxt.setText(periodStr);

            // Rows are recycled, so both branches set the color and the check visibility;
            // otherwise a reused row would keep the mark of the row it showed before.
            if(period == currentPeriod){
                view.reminderPeriodTxt.setTextColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorPrimary));
                view.reminderPeriodCheckImg.setVisibility(View.VISIBLE);
            }else{
                view.reminderPeriodTxt.setTextColor(Tools.getAttrColor(SecureCommApplication.getContext(), R.attr.color_text_title));
                view.reminderPeriodCheckImg.setVisibility(View.GONE);
            }

            view.reminderPeriodItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // The position is captured at bind time, and the value is read from items
                        // again when the row is tapped.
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
     * Stays 0 until selectItem is called, so before that only an entry of 0 would be marked.
     */
    private long currentPeriod;

    public void selectItem(long currentPeriod){
        this.currentPeriod = currentPeriod;
        // Rebinds every row so the old mark is cleared and the new one drawn; a value not in the
        // list leaves no row marked.
        notifyDataSetChanged();
    }

}
