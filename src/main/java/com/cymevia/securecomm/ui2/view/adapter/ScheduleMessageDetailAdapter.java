/*
 * Lists scheduled messages in a RecyclerView through data binding, one row per
 * ScheduleMessageBean. Each bind hands the bean to the generated binding, then sets the message
 * text, with a fixed placeholder for types 4 and 5. It also sets a send-at line formatted against
 * the synced clock. Row taps go to an optional OnItemClickListener with the view, the bean and its
 * position.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.databinding.ItemScheduleMessageDetailBinding;
import com.cymevia.securecomm.db.data.ScheduleMessageBean;
import com.cymevia.securecomm.ui.util.LocaleUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScheduleMessageDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor replaces this empty list with the caller's list as given, while setData
     * installs a copy.
     */
    private List<ScheduleMessageBean> items = new ArrayList<>();
    private Context ctx;
    private OnItemClickListener mOnItemClickListener;
    private String account;

    private static final int thumbSize = 46;

    public ScheduleMessageDetailAdapter(Context context, List<ScheduleMessageBean> items, String account) {
        this.items = items;
        this.ctx = context;
        this.account = account;
    }
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * Copies the given list, so later changes made by the caller do not alter the rows, then
     * rebinds every row.
     */
    public void setData(ArrayList<ScheduleMessageBean> list) {
        items = new ArrayList<>(list);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemScheduleMessageDetailBinding binding = ItemScheduleMessageDetailBinding.inflate(
                LayoutInflater.from(parent.getContext()), parent, false);
        return new OriginalViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof OriginalViewHolder) {
            final ScheduleMessageBean scheduleMessage = items.get(position);
            final OriginalViewHolder oHolder = (OriginalViewHolder) holder;
            // bind applies the binding immediately with executePendingBindings, so the texts set
            // below are written after the binding's own updates.
            oHolder.bind(scheduleMessage);

            String msg = scheduleMessage.getMsg();

            // Types 4 and 5 show fixed string resources instead of the stored body. Every other
            // type shows getMsg unchanged.
            if(scheduleMessage.getMsgType() == 4) {
                msg = ctx.getString(R.string.remind_msg_img);
            }
            else if(scheduleMessage.getMsgType() == 5) {
                msg = ctx.getString(R.string.remind_msg_voice);
            }

            oHolder.binding.scheduleMessageTxt.setText(msg);

            String sendAt = ctx.getString(R.string.schedule_send_at, convertTime(scheduleMessage.getTaskTime()));
            oHolder.binding.scheduleMessageSendTimeTxt.setText(sendAt);
            // position is captured at bind time, and items.get(position) runs at click time
            // against whatever list the adapter holds then.
            oHolder.binding.lytParent.setOnClickListener(view -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, items.get(position), position);
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, ScheduleMessageBean obj, int pos);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Same year, month and day checks as the reminder list's formatter, but without the weekday
     * case. A different year gives yy/MM/dd. Today or the previous day in the same month gives the
     * quoted resource text, and anything else gives MM/dd, with " HH:mm" appended. For example, a
     * time at 09:30 in another month of this year prints month/day followed by 09:30.
     */
    private String convertTime(long time){

        Date date1 = new Date(time);

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);

        Date date2 = new Date(SyncTimeUtil.getTime());
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);

        String dayTime = "MM/dd";

        if(cal2.get(Calendar.YEAR) != cal1.get(Calendar.YEAR)){
            dayTime = "yy/MM/dd";
        }else{
            if( cal2.get(Calendar.MONTH) == cal1.get(Calendar.MONTH)){
                // same month: today or yesterday
                if(cal2.get(Calendar.DAY_OF_MONTH)==cal1.get(Calendar.DAY_OF_MONTH)){
                    dayTime = "'"+ctx.getString(R.string.text_today)+"'";
                }else if(cal2.get(Calendar.DAY_OF_MONTH)==cal1.get(Calendar.DAY_OF_MONTH)+1){
                    dayTime = "'"+ctx.getString(R.string.text_yesterday)+"'";
                }
            }
        }
        dayTime += " HH:mm";
        SimpleDateFormat format = new SimpleDateFormat (dayTime, LocaleUtil.stringToLocale(PreferenceUtil.getInstance().getLocale()));
        return format.format(date1);
    }

    /**
     * Holds the generated binding. bind sets the bean variable and flushes it right away, so the
     * row shows its bound values before the adapter sets its own text.
     */
    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        private final ItemScheduleMessageDetailBinding binding;

        OriginalViewHolder(ItemScheduleMessageDetailBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(ScheduleMessageBean message) {
            binding.setScheduleMessage(message);
            binding.executePendingBindings();
        }
    }
}
