/*
 * Lists the repeat choices for a schedule, labelling each one from the schedule's start time and
 * marking the one in currentRepeatType with the primary color and a check mark. Tapping a row
 * reports it to OnItemClickListener and then makes it the current choice through selectItem, which
 * redraws every row. Labels depend on startScheduleTime, so after setStartScheduleTime the caller
 * must call refreshData for them to change.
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
import com.cymevia.securecomm.ui2.view.ScheduleFragmentSheet;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScheduleRepeatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The data.
     */
    private List<ScheduleFragmentSheet.ScheduleRepeatDataBean> scheduleRepeatDataBeans = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;
    private Context ctx;
    private long startScheduleTime;

    /**
     * Null until selectItem is first called, so at first no row is marked.
     */
    private ScheduleFragmentSheet.RepeatType currentRepeatType;

    /**
     * Define the listener interface
     */
    public interface OnItemClickListener {
        void onItemClick(View view, ScheduleFragmentSheet.ScheduleRepeatDataBean scheduleRepeatDataBean, int position);
    }

    /**
     * Creates a list adapter.
     */
    public ScheduleRepeatListAdapter(Context ctx, List<ScheduleFragmentSheet.ScheduleRepeatDataBean> data, long startScheduleTime) {
        this.scheduleRepeatDataBeans = data;
        this.startScheduleTime = startScheduleTime;
        this.ctx = ctx;
    }


    /**
     * Sets the listener.
     */
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_reminder_me_time, parent, false);
        return new OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder view = (OriginalViewHolder) holder;

            ScheduleFragmentSheet.ScheduleRepeatDataBean scheduleRepeatDataBean = scheduleRepeatDataBeans.get(position);
            String repeatTypeStr = getRepeatTypeStr(scheduleRepeatDataBean.getRepeatType());
            view.reminderMeTimeTxt.setText(repeatTypeStr);

            // Both branches set the text color and the check mark visibility, since a recycled row
            // may still show the previous selection.
            if (scheduleRepeatDataBean.getRepeatType() == currentRepeatType){
                view.reminderMeTimeTxt.setTextColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorPrimary));
                view.reminderMeTimeCheckImg.setVisibility(View.VISIBLE);
            }else {
                view.reminderMeTimeTxt.setTextColor(Tools.getAttrColor(SecureCommApplication.getContext(), R.attr.color_text_title));
                view.reminderMeTimeCheckImg.setVisibility(View.GONE);
            }

            view.reminderMeTimeItem.setOnClickListener((v) -> {
                // With no listener registered, a tap does nothing, not even changing the
                // selection.
                if(this.mOnItemClickListener != null)
                {
                    this.mOnItemClickListener.onItemClick(v, scheduleRepeatDataBeans.get(position), position);
                    // Runs after the listener, so the listener still sees the old
                    // currentRepeatType.
                    selectItem(scheduleRepeatDataBean.getRepeatType());
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return scheduleRepeatDataBeans.size();
    }


    public void selectItem(ScheduleFragmentSheet.RepeatType repeatType){
        this.currentRepeatType = repeatType;
        // Redraws all rows, because both the old and the new selection change how they look.
        notifyDataSetChanged();
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout reminderMeTimeItem;
        public TextView reminderMeTimeTxt;
        public ImageView reminderMeTimeCheckImg;
        public OriginalViewHolder(View view) {
            super(view);
            reminderMeTimeItem = view.findViewById(R.id.reminderMeTimeItem);
            reminderMeTimeTxt = view.findViewById(R.id.reminderMeTimeTxt);
            reminderMeTimeCheckImg = view.findViewById(R.id.reminderMeTimeCheckImg);
        }
    }

    /**
     * Builds the label for one repeat type from startScheduleTime; any type not handled below gets
     * an empty string.
     */
    private String getRepeatTypeStr(ScheduleFragmentSheet.RepeatType repeatType){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(startScheduleTime);

        if (repeatType == ScheduleFragmentSheet.RepeatType.None) {
            return SecureCommApplication.getInstance().getString(R.string.schedule_none);

        } else if (repeatType == ScheduleFragmentSheet.RepeatType.EveryDay) {

            return SecureCommApplication.getInstance().getString(R.string.schedule_every_day);

        } else if (repeatType == ScheduleFragmentSheet.RepeatType.EveryWeek) {

            // Full weekday name in the default locale: a start time on a Monday gives the
            // every-week text, a colon and Monday.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
            Date d = new Date(startScheduleTime);
            String dayOfTheWeek = sdf.format(d);

            return SecureCommApplication.getInstance().getString(R.string.schedule_every_week)+": "+dayOfTheWeek;
        } else if (repeatType == ScheduleFragmentSheet.RepeatType.EveryMonth) {
            // Day of month in the default time zone, for example 15 for the 15th, filled into the
            // every-month string resource.
            int day = c.get(Calendar.DAY_OF_MONTH);

            return SecureCommApplication.getInstance().getString(R.string.schedule_every_month_date, day);
        }

        return "";
    }

    /**
     * Does not redraw the list; call refreshData after it.
     */
    public void setStartScheduleTime(long startScheduleTime) {
        this.startScheduleTime = startScheduleTime;

    }

    /**
     * Rebinds every row so the labels are rebuilt from the current start time.
     */
    public void refreshData() {
        notifyDataSetChanged();
    }
}
