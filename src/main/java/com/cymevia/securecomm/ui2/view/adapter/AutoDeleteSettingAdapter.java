/*
 * Shows a single-choice list of auto-delete durations in milliseconds, with a check on each row
 * matching the current value. The caller's deleteTime and timeName arrays are held directly and
 * edited in place. The constructor may put the current value into the last slot, and the custom
 * dialog rewrites the last label. Tapping a fixed row stores its value and redraws the list.
 * Tapping the last row, when it was built as a custom slot, opens a day/hour/minute picker; an
 * accepted value becomes currentDeleteTime and triggers the listener's onDoneClick. Callers read
 * the result through getCurrentDeleteTime.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.AutoDeleteSettingActivity;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class AutoDeleteSettingAdapter extends RecyclerView.Adapter<AutoDeleteSettingAdapter.ViewHolder> {
    private static final String TAG = AutoDeleteSettingActivity.class.getSimpleName();

    private long[] deleteTime;
    private String[] timeName;
    /**
     * Selected duration in milliseconds; each row whose deleteTime entry equals it is drawn
     * checked.
     */
    private long currentDeleteTime;
    private Context context;
    private EventListener listener;
    /**
     * True when the last deleteTime entry was -1 at construction; this makes the last row open the
     * custom picker.
     */
    boolean isShowCustomTime;

    public AutoDeleteSettingAdapter(long[] deleteTime, String[] timeName, long currentDeleteTime,
                                    Context context, EventListener listener) {
        this.deleteTime = deleteTime;
        this.timeName = timeName;
        this.currentDeleteTime = currentDeleteTime;
        this.context = context;
        this.listener = listener;

        AddCustomTime();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.item_with_check, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AutoDeleteSettingAdapter.ViewHolder holder, int position) {

        // The check state is set on every bind, so a recycled holder never keeps an earlier row's
        // check.
        holder.checkSelect.setChecked(deleteTime[position] == currentDeleteTime);
        holder.textFontSize.setText(timeName[position]);
    }

    @Override
    public int getItemCount() {
        return deleteTime.length;
    }

    public long getCurrentDeleteTime() {
        return this.currentDeleteTime;
    }

    /**
     * isShowCustomTime is read before the overwrite below, because the last slot loses its -1 once
     * the current value is stored there.
     */
    public void AddCustomTime() {
        isShowCustomTime = (deleteTime[deleteTime.length - 1] == -1);
        boolean isAdd = true;
        for (long item : deleteTime) {
            if (item == currentDeleteTime) {
                isAdd = false;
                break;
            }
        }

        // When currentDeleteTime matches no entry, it takes over the last slot so that row is
        // drawn checked. Its label becomes the customize string followed by the formatted duration
        // in parentheses.
        if (isAdd) {
            deleteTime[deleteTime.length - 1] = currentDeleteTime;
            timeName[deleteTime.length - 1] = context.getString(R.string.btn_cutomize) + " ( " + convertDeleteTime(currentDeleteTime) +" )";
        }
    }
    /**
     * Splits milliseconds into whole days, hours and minutes, skips zero parts, appends the plural
     * string when a count exceeds one, and drops leftover seconds. For 90,000,000, one day
     * (86,400,000) leaves 3,600,000, which is one hour, so the text reads "1", day string, "1",
     * hour string. Any value under one minute gives an empty string.
     */
    private String convertDeleteTime(long deleteTime) {
        long day, hour, min;
        StringBuffer sb = new StringBuffer();
        if (deleteTime >= 60 * 60 * 1000 * 24) {
            day = deleteTime / (60 * 60 * 1000 * 24);
            deleteTime %= (60 * 60 * 1000 * 24);
            sb.append(day);sb.append(' ');
            sb.append(context.getString(R.string.day));
            if(day > 1) sb.append(context.getString(R.string.plural));
            sb.append(' ');
        }
        if (deleteTime >= 60 * 60 * 1000) {
            hour = deleteTime / (60 * 60 * 1000);
            deleteTime %= (60 * 60 * 1000);
            sb.append(hour);sb.append(' ');
            sb.append(context.getString(R.string.hour));
            if(hour > 1) sb.append(context.getString(R.string.plural));
            sb.append(' ');
        }
        if (deleteTime >= 60 * 1000) {
            min = deleteTime / (60 * 1000);
            sb.append(min);sb.append(' ');
            sb.append(context.getString(R.string.min));
            if(min > 1) sb.append(context.getString(R.string.plural));
            sb.append(' ');
        }

        return sb.toString().trim();
    }

    private void showCustomTimeSelector() {
        LayoutInflater li = ((Activity) context).getLayoutInflater();
        View view = li.inflate(R.layout.delete_time_picker, null);

        final NumberPicker npDays = view.findViewById(R.id.numberPicker1);
        final NumberPicker npHours = view.findViewById(R.id.numberPicker2);
        final NumberPicker npMinutes = view.findViewById(R.id.numberPicker3);

        // Pickers cover 0–30 days, 0–23 hours and 0–59 minutes; the display arrays have 31, 24 and
        // 60 entries to match.
        npDays.setMinValue(0);
        npDays.setMaxValue(30);
        npDays.setDisplayedValues(Tools.getNumberDisplayStr(31));
        npHours.setMinValue(0);
        npHours.setMaxValue(23);
        npHours.setDisplayedValues(Tools.getNumberDisplayStr(24));
        npMinutes.setMinValue(0);
        npMinutes.setMaxValue(59);
        npMinutes.setDisplayedValues(Tools.getNumberDisplayStr(60));

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.btn_cutomize));
        builder.setView(view);
        builder.setCancelable(false)
                .setPositiveButton(context.getString(R.string.btn_done), (dialog, id) -> {
                    long day = npDays.getValue(), hour = npHours.getValue(), min = npMinutes.getValue();

                    // Totals under five minutes are refused with a message and leave both
                    // currentDeleteTime and the label unchanged.
                    if ((day == 0) && (hour == 0) && (min < 5)) {
                        showAlertDialog(context.getString(R.string.auto_destruction_msg), R.string.btn_ok);
                        return;
                    }
                    // Uses long arithmetic because the parts are long. Example: 2 days, 3 hours
                    // and 10 minutes gives 172,800,000 + 10,800,000 + 600,000 = 184,200,000 ms.
                    currentDeleteTime = day * 1000 * 60 * 60 * 24 + hour * 1000 * 60 * 60 + min * 1000 * 60;
                    // Only the label in the last slot is rewritten; the deleteTime entry there
                    // stays as it was.
                    timeName[deleteTime.length - 1] = context.getString(R.string.btn_cutomize) + " ( " + convertDeleteTime(currentDeleteTime) +" )";
                    listener.onDoneClick();
                })
                .setNegativeButton(context.getString(R.string.btn_cancel), (dialog, id) -> dialog.cancel());
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // Colors are set after show(), once the dialog's buttons exist.
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Tools.getAttrColor(context, R.attr.color_text_highlight));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(context, R.attr.color_text_highlight));
    }

    private void showAlertDialog(String msg, int res) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setMessage(msg)
                .setPositiveButton(res, null)
                .setCancelable(true);

        android.app.AlertDialog alertDialog = builder.show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).
                setTextColor(Tools.getAttrColor(context, R.attr.color_text_highlight));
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
                // getLayoutPosition is read at click time, so the handler follows whichever row
                // this holder currently shows.
                if (isShowCustomTime && (getLayoutPosition() == deleteTime.length - 1)) {
                    showCustomTimeSelector();
                } else {
                    currentDeleteTime = deleteTime[getLayoutPosition()];
                    notifyDataSetChanged();
                }
            });

            // Taps go to the frame instead, so the check only changes through binding.
            checkSelect.setClickable(false);
        }
    }

    public interface EventListener {
        void onDoneClick();
    }
}
