/*
 * A bottom sheet that lists deletion intervals in milliseconds for one account, marks the current
 * one and reports the user's pick to a listener. newInstance packs account, title, list index and
 * current value into the arguments. onCreate reads them, and onViewCreated binds the views and
 * calls setData, which builds the interval array and its labels and hands both to the inner
 * adapter. The adapter holds the live selection; tapping the action view passes it to
 * doneChangeDayTime. The last row can open CustomDayTimePickerFragment, which gets the same
 * ChooseDayTimeListener so it reports straight to the caller.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class ChooseDayTimeFragment extends BottomSheetDialogFragment{

    /**
     * Argument keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    public static final String PARAM_DAY_TIME_TITLE = "PARAM_DAY_TIME_TITLE";
    public static final String PARAM_DAY_TIME_LIST_INDEX = "PARAM_DAY_TIME_LIST_INDEX";
    public static final String PARAM_CURRENT_CHOOSE_TIME = "PARAM_CURRENT_CHOOSE_TIME";
    public static final String PARAM_ACCOUNT = "PARAM_ACCOUNT";

    private String account;
    private String mTitle = "Choose Day And Time";
    /**
     * Filled by setData from getChooseTime. The adapter keeps this same array and may overwrite
     * its last slot.
     */
    private long[] mChooseTime;
    private int mIndex = 0;
    /**
     * -1 stays only when there are no arguments; it then matches the trailing -1 entry, so Done
     * with no other pick ends in onFinish.
     */
    private long mCurrentChooseTime = -1;
    private RecyclerView listDayTime;
    private ChooseDayTimeAdapter adapter;
    private TextView title;
    private TextView action;
    private ChooseDayTimeListener chooseDayTimeListener;
    /**
     * Gives the adapter the same Done behaviour as the action view.
     */
    private EventListener eventListener = new EventListener() {
        @Override
        public void onDoneClick() {
            doneChangeDayTime(adapter.getCurrenChooseTime());
        }
    };

    public interface EventListener {
        void onDoneClick();
    }

    public interface ChooseDayTimeListener{
        void onChooseDone(long currentChooseTime);
        void onFinish();
    }

    /**
     * Passing 0 as currentChooseTime makes setData use the account's value from PreferenceUtil
     * instead.
     */
    public static ChooseDayTimeFragment newInstance(String account, String title, int chooseListIndex, long currentChooseTime) {
        ChooseDayTimeFragment fragment = new ChooseDayTimeFragment();
        Bundle args = new Bundle();
        args.putString(PARAM_ACCOUNT, account);
        args.putString(PARAM_DAY_TIME_TITLE, title);
        args.putInt(PARAM_DAY_TIME_LIST_INDEX, chooseListIndex);
        args.putLong(PARAM_CURRENT_CHOOSE_TIME, currentChooseTime);
        fragment.setArguments(args);
        return fragment;
    }

    public void setChooseDayTimeListener(ChooseDayTimeListener listener){
        this.chooseDayTimeListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run here, before the dialog is built, for the bottom sheet theme to take
        // effect.
        setStyle(BottomSheetDialogFragment.STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
        Bundle bundle = getArguments();
        if (bundle != null) {
            account = bundle.getString(PARAM_ACCOUNT);
            // Replaces the default title; this is null if the arguments lack the key.
            mTitle = bundle.getString(PARAM_DAY_TIME_TITLE);
            mIndex = bundle.getInt(PARAM_DAY_TIME_LIST_INDEX, 0);
            // Defaults to 0, not -1, when the key is absent, so setData then falls back to the
            // stored preference.
            mCurrentChooseTime = bundle.getLong(PARAM_CURRENT_CHOOSE_TIME, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view itself.
        return inflater.inflate(R.layout.fragment_choose_day_time_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        listDayTime = view.findViewById(R.id.listDayTime);
        title = view.findViewById(R.id.title);
        action = view.findViewById(R.id.action);
        // setData needs all three views, so it must run after they are found.
        setData();
    }

    public void setData(){
        title.setText(mTitle);
        // adapter is assigned further down in this method, before any click can reach this
        // listener.
        action.setOnClickListener(view -> {
            doneChangeDayTime(adapter.getCurrenChooseTime());
        });
        // Only indexes 0, 1 and 2 give an interval array; any other index returns null.
        mChooseTime = getChooseTime(mIndex);
        String[] timeName = getChooseTimeName(mChooseTime);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listDayTime.getContext(),
                layoutManager.getOrientation());
        listDayTime.setLayoutManager(layoutManager);
        listDayTime.addItemDecoration(dividerItemDecoration);
        // 0 means the caller gave no current value, so the account's stored value is used for the
        // initial check mark.
        if(mCurrentChooseTime == 0){
            mCurrentChooseTime = PreferenceUtil.getInstance().getMsgDeleteMillisecond(account);
        }
        adapter = new ChooseDayTimeAdapter(mChooseTime, timeName, mCurrentChooseTime, getContext(), eventListener);
        listDayTime.setAdapter(adapter);
    }

    public void doneChangeDayTime(long currentChooseTime){
        if (chooseDayTimeListener != null){
            // -1 is the customize placeholder, so no concrete interval was picked and the listener
            // only hears onFinish. Nothing is sent when no listener is set.
            if (currentChooseTime != -1){
                chooseDayTimeListener.onChooseDone(currentChooseTime);
            }else{
                chooseDayTimeListener.onFinish();
            }

        }
    }

    // Intervals in milliseconds; 1261440000000 means "no delete", the trailing -1 is the customize entry
    private long[] getChooseTime(int chooseListType){
        // Each case builds a new array, so the adapter's change to the last slot never leaks into
        // a later call. Case 0 has 14 entries, case 1 has 13 (no 5 minutes), case 2 has 6.
        switch (chooseListType){
            case 0:
                return new long[]{1261440000000L, 300000L,
                            1800000L, 3600000L,
                            21600000L, 43200000L,
                            86400000L, 172800000L,
                            259200000L, 432000000L,
                            604800000L, 1296000000L,
                            2592000000L, -1L};
            case 1:
                return new long[]{1261440000000L, 1800000L,
                        3600000L, 21600000L,
                        43200000L, 86400000L,
                        172800000L, 259200000L,
                        432000000L, 604800000L,
                        1296000000L, 2592000000L,
                        -1L};
            case 2:
                return new long[]{1261440000000L, 300000L,
                        1800000L, 3600000L,
                        21600000L, -1L};
        }
        return null;
    }

    private String[] getChooseTimeName(long[] chooseTime){
        String[] timeName = new String[chooseTime.length];
        // Each entry is scaled to the largest unit it reaches. For example, 300000 is under an
        // hour, so 300000/60000 = 5 and the label is "5 min" plus plural. 86400000 gives 1 day
        // with no plural.
        for(int i = 0; i < chooseTime.length; i++){
            long timeCurrent = chooseTime[i];
            if(timeCurrent == 0L){
                timeName[i] = getString(R.string.default_value);
            }else if( timeCurrent == -1L){
                timeName[i] = getString(R.string.btn_cutomize);
            }else{
               if(timeCurrent < 3600000L){
                   timeCurrent = timeCurrent / 60000L;
                   timeName[i] = timeCurrent + " " + getString(R.string.min);
               }else if(timeCurrent < 86400000L){
                   timeCurrent = timeCurrent / 3600000L;
                   timeName[i] = timeCurrent + " " + getString(R.string.hour);
               }else{
                   if (timeCurrent == 1261440000000L){
                       timeName[i] = getString(R.string.no_delete);
                   }else {
                       timeCurrent = timeCurrent / 86400000L;
                       timeName[i] = timeCurrent + " " + getString(R.string.day);
                   }
               }
            }
            // timeCurrent now holds the scaled count, except for the no-delete value, which is
            // left unscaled and excluded here. The plural resource is appended with no space. For
            // example, 21600000 becomes 6 hours plus plural, while 0 and -1 get none.
            if (timeCurrent > 1 && timeCurrent != 1261440000000L){
                timeName[i] = timeName[i] + getString(R.string.plural);
            }
        }
        return timeName;
    }

    private class ChooseDayTimeAdapter extends RecyclerView.Adapter<ChooseDayTimeAdapter.ViewHolder> implements NumberPicker.OnValueChangeListener {

        private long[] chooseTime;
        private long currentChooseTime;
        private String[] timeName;
        private Context context;
        private EventListener listener;
        /**
         * Set once in addCustomTime. It stays true after the last slot is overwritten, so the last
         * row still opens the picker.
         */
        private boolean isShowCustomTime;
        private NumberPicker numberPicker1, numberPicker2, numberPicker3;
        private Button positiveButton;


        @Override
        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {

        }

        private class ViewHolder extends RecyclerView.ViewHolder{
            final TextView textItem;
            final ImageView imageCheck;
            final RelativeLayout itemFrame;
            ViewHolder(LayoutInflater inflater, ViewGroup parent) {
                super(inflater.inflate(R.layout.fragment_choose_day_time_list_dialog_item, parent, false));
                textItem = itemView.findViewById(R.id.textItem);
                imageCheck = itemView.findViewById(R.id.imageCheck);
                itemFrame = itemView.findViewById(R.id.itemFrame);
                itemFrame.setOnClickListener(view -> {
                        // getLayoutPosition indexes chooseTime, so rows and array entries must
                        // stay one to one.
                        if(isShowCustomTime && getLayoutPosition() == chooseTime.length -1){
                            showCustomTimeSelector();
                        }else{
                            currentChooseTime = chooseTime[getLayoutPosition()];
                            // Rebinds every row so the check mark moves to the new selection.
                            notifyDataSetChanged();
                        }
                });
            }
        }

        ChooseDayTimeAdapter(long[] chooseTime, String[] timeName, long currentChooseTime, Context context, EventListener listener) {
            this.chooseTime = chooseTime;
            this.timeName = timeName;
            this.currentChooseTime = currentChooseTime;
            this.context = context;
            this.listener = listener;
           // Must run after the fields are set, because it reads chooseTime, currentChooseTime and
           // context.
           addCustomTime();

        }

        @Override
        public ChooseDayTimeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            return new ViewHolder(layoutInflater, parent);
        }

        @Override
        public void onBindViewHolder(ChooseDayTimeAdapter.ViewHolder holder, int position) {
            // The check mark shows on every row whose value equals the selection. Normally that is
            // one row, because addCustomTime puts a value that is in no other row into the last
            // slot.
            holder.imageCheck.setVisibility(chooseTime[position] == currentChooseTime ? View.VISIBLE : View.INVISIBLE);
            holder.textItem.setText(timeName[position]);
        }

        @Override
        public int getItemCount() {
            return chooseTime.length;
        }

        public long getCurrenChooseTime(){
            return currentChooseTime;
        }

        public void addCustomTime(){
            // Decides from the final entry alone whether the last row is the customize entry.
            isShowCustomTime = chooseTime[chooseTime.length -1] == -1L;
            boolean isNewCustomTime = true;
            for(long time : chooseTime){
                if(time == currentChooseTime){
                    isNewCustomTime = false;
                    break;
                }
            }
            // A current value that is in no row takes the last slot, so it is shown and checked.
            // Because the fragment passed its own arrays, mChooseTime and the label array change
            // too.
            if(isNewCustomTime){
                chooseTime[chooseTime.length - 1] = currentChooseTime;
                timeName[chooseTime.length -1] = context.getString(R.string.btn_cutomize) + " ( " + convertDeleteTime(currentChooseTime) + " )";
            }
        }

        private void showCustomTimeSelector(){
            CustomDayTimePickerFragment dayTimePickerFragment = CustomDayTimePickerFragment.newInstance(account, mTitle);
            dayTimePickerFragment.setChooseDayTimeListener(chooseDayTimeListener);
            // The new fragment is not yet added, so its tag is null here.
            // getSupportFragmentManager requires the host to be a FragmentActivity.
            dayTimePickerFragment.show(getActivity().getSupportFragmentManager(), dayTimePickerFragment.getTag());
        }

        /**
         * Splits the value into days, hours and minutes in that order, each unit taking what
         * remains after the one before. For example, 93900000 is 1 day (86400000) with 7500000
         * left, then 2 hours with 300000 left, then 5 minutes, giving "1 day 2 hour+plural 5
         * min+plural". Seconds are dropped, so values under 60000 give an empty string.
         */
        private String convertDeleteTime(long deleteMillisecond) {
            StringBuffer buffer = new StringBuffer();
            if (deleteMillisecond >= 86400000L) {
                long days = deleteMillisecond / 86400000L;
                deleteMillisecond %= 86400000L;
                buffer.append(days);
                buffer.append(" ");
                buffer.append(context.getString(R.string.day));
                if (days > 1) buffer.append(context.getString(R.string.plural));
                buffer.append(" ");
            }
            if (deleteMillisecond >= 3600000L) {
                long hours = deleteMillisecond / 3600000L;
                deleteMillisecond %= 3600000L;
                buffer.append(hours);
                buffer.append(" ");
                buffer.append(context.getString(R.string.hour));
                if (hours > 1) buffer.append(context.getString(R.string.plural));
                buffer.append(" ");
            }
            if ( deleteMillisecond >= 60000L) {
                long minutes = deleteMillisecond / 60000L;
                buffer.append(minutes);
                buffer.append(" ");
                buffer.append(context.getString(R.string.min));
                if (minutes > 1) buffer.append(context.getString(R.string.plural));
                buffer.append(" ");
            }
            // trim removes the space left after the last unit.
            return buffer.toString().trim();
        }

        private void showAlertDialog(String title, int id) {
            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setMessage(title)
                    .setPositiveButton(id, null)
                    .setCancelable(true)
                    .show();

            // getButton is read after show(), because the buttons do not exist until the dialog is
            // built.
            Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            b.setTextColor(Tools.getAttrColor(context, R.attr.color_text_highlight));
        }

    }

}
