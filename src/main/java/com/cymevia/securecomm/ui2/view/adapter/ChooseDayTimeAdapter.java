/*
 * Shows a single-choice list of durations in milliseconds, each row a label with a checkbox ticked
 * when its value equals the current choice. When the last array entry is -1, that row opens a
 * dialog with day, hour and minute pickers; confirming computes a new duration, relabels the last
 * row and calls the listener's onDoneClick. A starting value not among the presets is put into the
 * last slot at construction with a label built by convertDeleteTime. Both arrays are edited in
 * place, and totals under five minutes are refused.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.util.Tools;

/**
 * Also acts as the change listener for the three pickers, so it can enable Done only for totals of
 * five minutes or more.
 */
public class ChooseDayTimeAdapter extends RecyclerView.Adapter<ChooseDayTimeAdapter.ViewHolder>
        implements NumberPicker.OnValueChangeListener {

    /**
     * Parallel to timeName: index i holds the duration in ms for label i. Both are the caller's
     * arrays and are written to in place.
     */
    private long[] chooseTime;
    private String[] timeName;
    /**
     * The chosen duration in ms; starts as the caller's value, changes on a preset tap or a
     * confirmed custom pick, and is read back through getCurrenChooseTime.
     */
    private long currentChooseTime;
    private Context context;
    private EventListener listener;
    /**
     * The picker and button fields are set only while the custom dialog is built; onValueChange
     * reads them and is registered only on these pickers.
     */
    private NumberPicker numberPicker1;
    private NumberPicker numberPicker2;
    private NumberPicker numberPicker3;
    private Button positiveButton;
    /**
     * True when the caller's last entry was the -1 marker, fixed at construction before that entry
     * may be overwritten.
     */
    private boolean isShowCustomTime;

    public ChooseDayTimeAdapter(long[] chooseTime, String[] timeName, long currentChooseTime, Context context, EventListener listener) {
        this.chooseTime = chooseTime;
        this.timeName = timeName;
        this.currentChooseTime = currentChooseTime;
        this.context = context;
        this.listener = listener;
        AddCustomTime();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                                            .inflate(R.layout.item_with_check, parent, false));
    }

    @Override
    public void onBindViewHolder(ChooseDayTimeAdapter.ViewHolder holder, int position) {
        // Every row whose value equals the current choice is ticked.
        holder.checkSelect.setChecked(chooseTime[position] == currentChooseTime);
        holder.textFontSize.setText(timeName[position]);
    }

    @Override
    public int getItemCount() {
        return chooseTime.length;
    }

    public long getCurrenChooseTime() {
        return currentChooseTime;
    }

    /**
     * Expects a non-empty array. isShowCustomTime is read first, so the last row still opens the
     * picker after its -1 is replaced. Example: presets {3600000, 86400000, -1} with a current
     * value of 7200000 become {3600000, 86400000, 7200000}, and the last label becomes the
     * customize text with the two-hour text in brackets.
     */
    public void AddCustomTime() {
        isShowCustomTime = chooseTime[chooseTime.length - 1] == -1;
        boolean notHasTime = true;
        for (long time : chooseTime) {
            if (time == currentChooseTime) {
                notHasTime = false;
                break;
            }
        }
        if (notHasTime) {
            chooseTime[chooseTime.length - 1] = currentChooseTime;
            timeName[chooseTime.length - 1] =
                    context.getString(R.string.btn_cutomize) + " ( " + convertDeleteTime(currentChooseTime) + " )";

        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

        long day = numberPicker1.getValue();
        long hour = numberPicker2.getValue();
        long minute = numberPicker3.getValue();
        // Done stays disabled for totals under five minutes, e.g. 0 d 0 h 4 min; any day or hour
        // above zero enables it whatever the minutes.
        if (day == 0 && hour == 0 && minute < 5) {
            positiveButton.setTextColor(Tools.getAttrColor(context, R.attr.color_btn_disable));
            positiveButton.setEnabled(false);
        } else {
            positiveButton.setTextColor(Tools.getAttrColor(context, R.attr.color_text_highlight));
            positiveButton.setEnabled(true);
        }
    }

    /**
     * Splits milliseconds into days, hours and whole minutes, skips units that come out zero,
     * drops leftover seconds and adds the plural suffix for values above 1. Example: 95400000 ms
     * is 1 day (86400000), then 2 hours (7200000), then 30 minutes (1800000). Under 60000 ms the
     * result is an empty string.
     */
    private String convertDeleteTime(long lifetime) {

        StringBuffer sb = new StringBuffer();
        long value;

        if (lifetime >= 24 * 3600 * 1000) {
            value = lifetime / (24 * 3600 * 1000);
            lifetime %= 24 * 3600 * 1000;
            sb.append(value)
              .append(' ')
              .append(context.getString(R.string.day));

            if (value > 1) {
                sb.append(context.getString(R.string.plural));
            }

            sb.append(' ');
        }

        if (lifetime >= 3600 * 1000) {
            value = lifetime / (3600 * 1000);
            lifetime %= 3600 * 1000;
            sb.append(value)
              .append(' ')
              .append(context.getString(R.string.hour));

            if (value > 1) {
                sb.append(context.getString(R.string.plural));
            }

            sb.append(' ');
        }

        if (lifetime >= 60 * 1000) {
            value = lifetime / (60 * 1000);
            sb.append(value)
              .append(' ')
              .append(context.getString(R.string.min));

            if (value > 1) {
                sb.append(context.getString(R.string.plural));
            }

            sb.append(' ');
        }

        return sb.toString()
                 .trim();
    }

    private void showCustomTimeSelector() {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View delete_time_picker = inflater.inflate(R.layout.delete_time_picker, null);

        numberPicker1 = delete_time_picker.findViewById(R.id.numberPicker1);
        numberPicker2 = delete_time_picker.findViewById(R.id.numberPicker2);
        numberPicker3 = delete_time_picker.findViewById(R.id.numberPicker3);
        numberPicker1.setMinValue(0);
        // Day values run 0 to 30 with 31 display labels to match; hours and minutes below follow
        // the same pattern with 24 and 60.
        numberPicker1.setMaxValue(30);
        String[] dayNumStr = Tools.getNumberDisplayStr(31);
        numberPicker1.setDisplayedValues(dayNumStr);

        numberPicker2.setMinValue(0);
        numberPicker2.setMaxValue(23);
        numberPicker1.setOnValueChangedListener(this);
        numberPicker2.setOnValueChangedListener(this);
        numberPicker3.setOnValueChangedListener(this);

        String[] hourNumStr = Tools.getNumberDisplayStr(24);
        numberPicker2.setDisplayedValues(hourNumStr);

        numberPicker3.setMinValue(0);
        numberPicker3.setMaxValue(59);
        String[] minNumStr = Tools.getNumberDisplayStr(60);
        numberPicker3.setDisplayedValues(minNumStr);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.btn_cutomize));
        builder.setView(delete_time_picker);
        builder.setCancelable(false);
        // The five-minute check is repeated here; a valid pick updates the choice and the last
        // row's label. Example: 1 d 2 h 30 min gives 86400000 + 7200000 + 1800000 = 95400000 ms.
        builder.setPositiveButton(context.getString(R.string.btn_done), (dialog, which) -> {
            long day = numberPicker1.getValue();
            long hour = numberPicker2.getValue();
            long minute = numberPicker3.getValue();
            if (day == 0 && hour == 0 && minute < 5) {
                showAlertDialog(context.getString(R.string.auto_destruction_msg), R.string.btn_ok);
            } else {
                currentChooseTime = day * 24 * 3600 * 1000 + hour * 3600 * 1000 + minute * 60 * 1000;
                timeName[chooseTime.length - 1] =
                        context.getString(R.string.btn_cutomize) + " ( " + convertDeleteTime(currentChooseTime) + " )";
                listener.onDoneClick();
            }

        });
        // Cancel closes without changing the choice; with setCancelable(false), the two buttons
        // are the only way to close the dialog.
        builder.setNegativeButton(context.getString(R.string.btn_cancel), (dialog, which) -> dialog.cancel());

        AlertDialog alert = builder.create();
        alert.show();

        alert.getButton(DialogInterface.BUTTON_NEGATIVE)
             .setTextColor(Tools.getAttrColor(context, R.attr.color_text_highlight));

        // Dialog buttons exist only after show(). Done starts disabled because the pickers open at
        // 0, 0 and 0, below the five-minute minimum.
        positiveButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(Tools.getAttrColor(context, R.attr.color_btn_disable));
        positiveButton.setEnabled(false);
    }

    private void showAlertDialog(String message, int buttonMessage) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        android.app.AlertDialog alert = builder.setMessage(message)
                                               .setPositiveButton(buttonMessage, null)
                                               .setCancelable(true)
                                               .show();
        alert.getButton(DialogInterface.BUTTON_POSITIVE)
             .setTextColor(Tools.getAttrColor(context, R.attr.color_text_highlight));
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
                // A tap on the last row opens the picker only when that row was the -1 marker; any
                // other tap selects that preset and redraws all rows to move the tick.
                if (isShowCustomTime && getLayoutPosition() == chooseTime.length - 1) {
                    showCustomTimeSelector();
                } else {
                    currentChooseTime = chooseTime[getLayoutPosition()];
                    notifyDataSetChanged();
                }
            });
            // The checkbox is not clickable, so taps go to the row frame and the tick follows
            // currentChooseTime alone.
            checkSelect.setClickable(false);
        }

    }

    /**
     * Called after a valid custom duration is confirmed, not after preset taps.
     */
    public interface EventListener {
        void onDoneClick();
    }
}
