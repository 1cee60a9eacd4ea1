/*
 * Shows a list of long time values in a RecyclerView with one item_reminder_me_time row each,
 * shown as text from Tools.getTimePeriodString. The row equal to the current value gets the
 * primary color and a visible check image. Unlike the other reminder lists, a tap both reports the
 * value to the listener and selects it. Selecting rebinds every row, so the mark moves right away.
 * The owner can also set the value directly with selectItem.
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

public class ReminderMeTimeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Long> items = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;
    public interface OnItemClickListener {
        void onItemClick(View view, long obj, int position);
    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public ReminderMeTimeListAdapter(Context context, List<Long> items) {
        // Kept by reference, not copied; the adapter reads the caller's list on every bind and
        // tap.
        this.items = items;
        ctx = context;
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout reminderMeTimeItem;
        public TextView reminderMeTimeTxt;
        public ImageView reminderMeTimeCheckImg;

        public OriginalViewHolder(View v) {
            super(v);

            reminderMeTimeItem = v.findViewById(R.id.reminderMeTimeItem);
            reminderMeTimeTxt = v.findViewById(R.id.reminderMeTimeTxt);
            reminderMeTimeCheckImg = v.findViewById(R.id.reminderMeTimeCheckImg);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        RecyclerView.ViewHolder vh;
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reminder_me_time, parent, false);
        vh = new OriginalViewHolder(v);
        return vh;
    }

    private Context ctx;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            final OriginalViewHolder view = (OriginalViewHolder) holder;
            // Compared with currentTime by exact equality, so repeated values would all be
            // checked.
            final long time = items.get(position);
            final String timeStr = Tools.getTimePeriodString(time);

            view.reminderMeTimeTxt.setText(timeStr);

            // Both branches set the text color and the check visibility, because a recycled row
            // would otherwise keep the previous row's state.
            if(time == currentTime){
                view.reminderMeTimeTxt.setTextColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorPrimary));
                view.reminderMeTimeCheckImg.setVisibility(View.VISIBLE);
            }else{
                view.reminderMeTimeTxt.setTextColor(Tools.getAttrColor(SecureCommApplication.getContext(), R.attr.color_text_title));
                view.reminderMeTimeCheckImg.setVisibility(View.GONE);
            }

            view.reminderMeTimeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // The listener runs before selectItem, so if it calls selectItem with
                        // another value, the call that follows overwrites that value with the
                        // tapped one.
                        mOnItemClickListener.onItemClick(v, items.get(position), position);
                        // Selection happens only inside the null check, so with no listener
                        // registered a tap neither reports the value nor moves the mark.
                        selectItem(time);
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
     * Stays 0 until a tap or a selectItem call, so at first only an entry of 0 would be checked.
     */
    private long currentTime;

    public void selectItem(long currentTime){
        this.currentTime = currentTime;
        // Rebinds every row so the previous check is removed and the new one drawn.
        notifyDataSetChanged();
    }

}
