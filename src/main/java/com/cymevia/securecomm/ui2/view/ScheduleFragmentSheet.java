/*
 * Runs a bottom-sheet dialog where the user picks a start date and time, a repeat rule and, for
 * repeating rules, an end date, then hands them to a registered CallbackListener. Three pages
 * share one settings layout: the main page with date, hour and minute pickers, a repeat list, and
 * a calendar for the end date. currentStep and preStep track which page shows and where back
 * leads, and every page change goes through scheduleChangeStep followed by refreshPage. The start
 * time is rebuilt from the three pickers by getStartScheduleTime on each use, so repeat labels,
 * the calendar range and the final result all follow what the pickers hold at that moment.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Dialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.ScheduleRepeatListAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.util.ViewAnimation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ScheduleFragmentSheet extends BottomSheetDialogFragment {
    public static final String TAG = ScheduleFragmentSheet.class.getSimpleName();
    private LinearLayout scheduleSettingLayout, lyt_profile;

    private AppBarLayout app_bar_layout;
    /**
     * Obtained in onCreateDialog from the content view's parent and used again in onStart, which
     * the fragment lifecycle runs after the dialog is created.
     */
    private BottomSheetBehavior mBehavior;
    TextView schedulePageTitleTxt,scheduleRepeatValueTxt,scheduleEndRepeatTitleTxt
            ,scheduleCalendarYearTxt,scheduleCalendarMonthTxt;
    private TextView scheduleEndDateValueTxt;
    TextView scheduleEndRepeatValueTxt;
    ImageView schedulePageBackImg,scheduleEndRepeatImgBtn;
    LinearLayout scheduleMessageContentLayout,scheduleRepeatContentLayout,scheduleEndRepeatContentLayout;
    /**
     * preStep records the page left by the last scheduleChangeStep call and decides where back
     * leads from the end-repeat page; currentStep is the page refreshPage shows and the one
     * doneActionClicked acts on.
     */
    private ScheduleStep preStep = ScheduleStep.ScheduleMessagePage,currentStep =ScheduleStep.ScheduleMessagePage;
    /**
     * Changed only by clicks in the repeat list; read for the repeat label, the repeat page's
     * button label and the result sent to the callback.
     */
    private RepeatType currentRepeatType = RepeatType.None;
    /**
     * Zero means no end date chosen: refreshPage then disables the end-repeat row. Set by a
     * calendar selection or by doneActionClicked, and cleared when leaving the repeat page with
     * None.
     */
    long currentEndRepeatTime = 0;
    String currentEndRepeatStr = "";
    LinearLayout scheduleRepeatLayout,scheduleEndRepeatLayout;
    Button reminderMeDoneBtn;
    CalendarView scheduleCalendarLayout;
    RecyclerView scheduleRepeatListView;
    private ScheduleRepeatListAdapter scheduleRepeatListAdapter;
    NumberPicker numberPicker1,numberPicker2,numberPicker3;



    /**
     * The calendar reports a month numbered from 1, so one is subtracted for Tools.getMonthForInt,
     * matching the startmonth - 1 call in setEndRepeatContentLayout.
     */
    private CalendarView.OnMonthChangeListener mMonthChangeListener = new CalendarView.OnMonthChangeListener() {

        @Override
        public void onMonthChange(int year, int month) {
            scheduleCalendarYearTxt.setText(String.valueOf(year));
            scheduleCalendarMonthTxt.setText(Tools.getMonthForInt(month - 1, Locale.getDefault()));
        }
    };
    /**
     * Bounds of the selectable end-date range, rebuilt by setEndRepeatContentLayout each time the
     * end-repeat page is shown.
     */
    private Calendar startCalendar, endCalendar;
    /**
     * Returning true blocks a day; any day whose time lies before startCalendar or after
     * endCalendar is blocked. Both bounds are assigned before this listener is attached in
     * setEndRepeatContentLayout, so they are set whenever it runs.
     */
    private final CalendarView.OnCalendarInterceptListener mCalendarInterceptListener = new CalendarView.OnCalendarInterceptListener() {
        @Override
        public boolean onCalendarIntercept(Calendar calendar) {
            if(calendar.getTimeInMillis() <startCalendar.getTimeInMillis()){
                //快于开始设置时间
                return true;
            }
            //进步一判断是否慢于最后时间
            if(calendar.getTimeInMillis() > endCalendar.getTimeInMillis() ){
                return true;
            }
            return false;
        }

        @Override
        public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {
        }
    };
    /**
     * The picked day is stored as the end time at once, so the choice is kept even when the user
     * leaves the page with back instead of done.
     */
    private final CalendarView.OnCalendarSelectListener mCalendarSelectListener = new CalendarView.OnCalendarSelectListener() {
        @Override
        public void onCalendarSelect(Calendar calendar, boolean isClick) {
            long selectCalTime = calendar.getTimeInMillis();
            //设置成当天最后一刻
            currentEndRepeatTime = ConstantUtil.getEndTime(selectCalTime).getTime();
            scheduleEndDateValueTxt.setText(Tools.getDateTimeYMDStr(currentEndRepeatTime));
        }

        @Override
        public void onCalendarOutOfRange(Calendar calendar) {
        }
    };

    /**
     * month, hour, min, date and dayofWeek are all derived by Tools from the same StartTime;
     * EndTime is the end-repeat time after doneActionClicked's adjustment.
     */
    public interface CallbackListener {
        void OnDoneClicked(
                long StartTime, long EndTime, RepeatType repeatType,
                int month, int hour, int min, int date, String dayofWeek);
    }

    /**
     * Must be set before the user presses done on the main page, because doneActionClicked invokes
     * the listener without a null check.
     */
    private CallbackListener callbackListener;
    public void setScheduleFragmentSheetCallback(CallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }
    public ScheduleFragmentSheet() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast holds because BottomSheetDialogFragment builds its dialog as a
        // BottomSheetDialog.
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        View view = View.inflate(getContext(), R.layout.schedule_sheet, null);
        // Content has to be set before BottomSheetBehavior.from below, since the behavior belongs
        // to the sheet container that becomes this view's parent.
        dialog.setContentView(view);

        scheduleSettingLayout = view.findViewById(R.id.scheduleSettingLayout);
        schedulePageTitleTxt = view.findViewById(R.id.schedulePageTitleTxt);
        scheduleMessageContentLayout = view.findViewById(R.id.scheduleMessageContentLayout);
        scheduleRepeatContentLayout = view.findViewById(R.id.scheduleRepeatContentLayout);
        scheduleEndRepeatContentLayout = view.findViewById(R.id.scheduleEndRepeatContentLayout);
        scheduleRepeatValueTxt = view.findViewById(R.id.scheduleRepeatValueTxt);
        scheduleEndRepeatTitleTxt = view.findViewById(R.id.scheduleEndRepeatTitleTxt);
        scheduleEndRepeatValueTxt = view.findViewById(R.id.scheduleEndRepeatValueTxt);
        scheduleEndRepeatImgBtn = view.findViewById(R.id.scheduleEndRepeatImgBtn);
        scheduleCalendarLayout = view.findViewById(R.id.scheduleCalendarLayout);
        scheduleCalendarYearTxt = view.findViewById(R.id.scheduleCalendarYearTxt);
        scheduleCalendarMonthTxt = view.findViewById(R.id.scheduleCalendarMonthTxt);
        scheduleEndDateValueTxt = view.findViewById(R.id.scheduleEndDateValueTxt);


        mBehavior = BottomSheetBehavior.from((View) view.getParent());
        // -1 is BottomSheetBehavior.PEEK_HEIGHT_AUTO. The sheet starts expanded here and onStart
        // then switches it to collapsed.
        mBehavior.setPeekHeight(-1);
        mBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // With dragging off the user cannot swipe the sheet away; the callback still dismisses the
        // fragment if the sheet reaches the hidden state some other way.
        mBehavior.setDraggable(false);
        mBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            public void onStateChanged(@NonNull View view, int newState) {
                if (BottomSheetBehavior.STATE_HIDDEN == newState) {
                    dismiss();
                }
            }
            public void onSlide(@NonNull View view, float slideOffset) {
            }
        });
        //设置数据显示
        java.util.Calendar curCal = java.util.Calendar.getInstance();
        numberPicker1 = view.findViewById(R.id.numberPicker1);
        numberPicker2 = view.findViewById(R.id.numberPicker2);
        numberPicker3 = view.findViewById(R.id.numberPicker3);

        // getStartScheduleTime treats index 0 as today and splits any other entry on "-" as year,
        // month and day, so Tools.getDateDisplayStr must produce that form from index 1 on.
        // NumberPicker needs at least max - min + 1 displayed values, which is 365 here.
        numberPicker1.setMinValue(0);
        numberPicker1.setMaxValue(364);
        numberPicker1.setWrapSelectorWheel(false);
        String[] dateStrArray = Tools.getDateDisplayStr(365);
        numberPicker1.setDisplayedValues(dateStrArray);

        //默认十分钟之后
        curCal.add(java.util.Calendar.MINUTE, 10);
        // If now plus ten minutes crosses midnight, the next date entry is preselected. Example:
        // at 23:55 the default becomes 00:05, the day of year differs, so the date picker moves to
        // index 1 and the hour and minute pickers show 0 and 5.
        if(curCal.get(java.util.Calendar.DAY_OF_YEAR) != java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR)){
            numberPicker1.setValue(1);
        }
        int hourValue = curCal.get(java.util.Calendar.HOUR_OF_DAY);
        int minValue = curCal.get(java.util.Calendar.MINUTE);

        // Each display array matches its range: 24 labels for 0..23 here and 60 labels for 0..59
        // in the minute picker.
        numberPicker2.setMinValue(0);
        numberPicker2.setMaxValue(23);
        String [] hourStrArray = Tools.getNumberDisplayStr(24);
        numberPicker2.setDisplayedValues(hourStrArray);
        numberPicker2.setValue(hourValue);

        numberPicker3.setMinValue(0);
        numberPicker3.setMaxValue(59);
        String [] minStrArray = Tools.getNumberDisplayStr(60);
        numberPicker3.setDisplayedValues(minStrArray);
        numberPicker3.setValue(minValue);



        scheduleRepeatLayout = view.findViewById(R.id.scheduleRepeatLayout);
        // Both rows act only while the main page shows; see repeatActionClicked and
        // endRepeatActionClicked.
        scheduleRepeatLayout.setOnClickListener(v->repeatActionClicked());
        scheduleEndRepeatLayout = view.findViewById(R.id.scheduleEndRepeatLayout);
        scheduleEndRepeatLayout.setOnClickListener(v->endRepeatActionClicked());

        reminderMeDoneBtn = view.findViewById(R.id.scheduleDoneBtn);
        // One button serves all three pages; doneActionClicked decides what it does from
        // currentStep and refreshPage sets its label.
        reminderMeDoneBtn.setOnClickListener(v->doneActionClicked());
        schedulePageBackImg = view.findViewById(R.id.schedulePageBackImg);
        schedulePageBackImg.setOnClickListener(v->backActionClicked());
        scheduleRepeatListView = view.findViewById(R.id.scheduleRepeatListView);
        scheduleRepeatListView.setLayoutManager(new LinearLayoutManager(getContext()));
        scheduleRepeatListView.setHasFixedSize(true);

        //添加item
        ArrayList<ScheduleRepeatDataBean> repeatList = new ArrayList<>();
        // The order of these adds is the order the repeat choices appear in the list.
        repeatList.add(new ScheduleRepeatDataBean(RepeatType.None));
        repeatList.add(new ScheduleRepeatDataBean(RepeatType.EveryDay));
        repeatList.add(new ScheduleRepeatDataBean(RepeatType.EveryWeek));
        repeatList.add(new ScheduleRepeatDataBean(RepeatType.EveryMonth));
        // The adapter receives the current start time here, and refreshRepeatList passes it again
        // whenever the date picker changes.
        scheduleRepeatListAdapter = new ScheduleRepeatListAdapter(getContext(),repeatList,getStartScheduleTime());

        scheduleRepeatListView.setAdapter(scheduleRepeatListAdapter);
        currentRepeatType = RepeatType.None;
        // Starts with None, so a fresh sheet yields a non-repeating schedule unless the user picks
        // another rule.
        scheduleRepeatListAdapter.selectItem(currentRepeatType);
        scheduleRepeatListAdapter.setOnItemClickListener((view1, obj, position) -> {
            //点击就是选中即可
            currentRepeatType = obj.getRepeatType();
            // Redrawing the repeat page switches the button label between done for None and next
            // for any other rule.
            refreshPage(currentStep);
        });

        // Runs after the pickers are set up because refreshPage reads them through
        // getRepeatTypeStr.
        refreshPage(currentStep);

        //监听数值变化
        numberPicker1.setOnValueChangedListener((picker, oldVal, newVal) -> {
            refreshRepeatValue();
            //刷新当前repeatlist
            refreshRepeatList();
            //检查当前的时间是否小于当前+10分钟
            checkAndScrollToValidTime();
        });
        numberPicker2.setOnValueChangedListener((picker, oldVal, newVal) -> {
            //检查当前的时间是否小于当前+10分钟
            checkAndScrollToValidTime();
        });
        numberPicker3.setOnValueChangedListener((picker, oldVal, newVal) -> {
            checkAndScrollToValidTime();
        });

        return dialog;
    }

    private void checkAndScrollToValidTime() {
        // 10*60*1000 is 600,000 ms. This fires when the chosen start is less than ten minutes
        // after SyncTimeUtil.getTime(). Hour and minute are then reset from the device clock plus
        // ten minutes, and the date picker moves from today to the next day if that time falls
        // after midnight. NumberPicker.setValue does not call
        // the change listener, so the reset cannot recurse.
        if((getStartScheduleTime() - 10*60*1000)< SyncTimeUtil.getTime()){
            //开始时间小于当前+10分钟;需要重置时间
            //默认可以设为当前+10分钟
            java.util.Calendar curCal = java.util.Calendar.getInstance();
            //默认十分钟之后
            curCal.add(java.util.Calendar.MINUTE, 10);
            int hourValue = curCal.get(java.util.Calendar.HOUR_OF_DAY);
            int minValue = curCal.get(java.util.Calendar.MINUTE);

            numberPicker2.setValue(hourValue);
            numberPicker3.setValue(minValue);
            // The date is advanced only from index 0; with any other date chosen, only hour and
            // minute are reset. Example: at 23:58 the reset gives 00:08, so index 0 moves to 1 and
            // the repeat label and list are refreshed for the new date.
            if(numberPicker1.getValue() == 0 && curCal.get(java.util.Calendar.DAY_OF_YEAR) != java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_YEAR)){
                numberPicker1.setValue(1);
                refreshRepeatValue();
                refreshRepeatList();
            }
        }
    }

    /**
     * Updates only the main page's repeat label; refreshPage sets the same text as part of a full
     * redraw.
     */
    private void refreshRepeatValue() {
        //显示设置的日期
        String repeatStr = getRepeatTypeStr(currentRepeatType);
        scheduleRepeatValueTxt.setText(repeatStr);
    }

    /**
     * The adapter gets the start time read from the pickers before it is asked to redraw.
     */
    private void refreshRepeatList() {
        scheduleRepeatListAdapter.setStartScheduleTime(getStartScheduleTime());
        scheduleRepeatListAdapter.refreshData();
    }

    /**
     * Hides all three pages and the back arrow first, then shows the one for scheduleStep, so
     * exactly one page is visible after each call; any step other than the first two is drawn as
     * the end-repeat page.
     */
    private void refreshPage(ScheduleStep scheduleStep) {
        //设置每一页的显示和隐藏
        schedulePageBackImg.setVisibility(View.GONE);
        scheduleMessageContentLayout.setVisibility(View.GONE);
        scheduleRepeatContentLayout.setVisibility(View.GONE);
        scheduleEndRepeatContentLayout.setVisibility(View.GONE);

        if(scheduleStep == ScheduleStep.ScheduleMessagePage) {
            scheduleMessageContentLayout.setVisibility(View.VISIBLE);
            schedulePageBackImg.setVisibility(View.GONE);
            reminderMeDoneBtn.setText(getString(R.string.btn_done));
            //显示Repeat状态，并显示end Repeat状态,如果end repeat是none，end layout不可用
            String repeatStr = getRepeatTypeStr(currentRepeatType);
            scheduleRepeatValueTxt.setText(repeatStr);
            //显示end repeat
            if(currentEndRepeatTime == 0){
                //end repeat layout不可用
                scheduleEndRepeatLayout.setEnabled(false);
                // With no end time the row is disabled and greyed, so it cannot be opened; colors
                // come from theme attributes through Tools.getAttrColor.
                scheduleEndRepeatTitleTxt.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_disable));
                scheduleEndRepeatValueTxt.setText("");

                scheduleEndRepeatImgBtn.setColorFilter(Tools.getAttrColor(getContext(), R.attr.color_text_disable));
            }else{
                //end repeat layout可用
                scheduleEndRepeatLayout.setEnabled(true);
                scheduleEndRepeatTitleTxt.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_title));
                //显示endtimestr
                scheduleEndRepeatValueTxt.setText(Tools.getDateTimeYMDStr(currentEndRepeatTime));

                scheduleEndRepeatImgBtn.setColorFilter(Tools.getAttrColor(getContext(), R.attr.color_text_title));
            }
            setScheduleContentLayout();
        }
        else if(scheduleStep == ScheduleStep.RepeatPage) {
            // The button label on this page mirrors doneActionClicked: None goes back to the main
            // page, any other rule moves on to the end-repeat page.
            scheduleRepeatContentLayout.setVisibility(View.VISIBLE);
            schedulePageBackImg.setVisibility(View.VISIBLE);
            reminderMeDoneBtn.setText(getString(R.string.btn_next));

            //设置底下的按钮，如果是None显示完成，后面的显示下一页
            if(currentRepeatType == RepeatType.None){
                reminderMeDoneBtn.setText(getString(R.string.btn_done));
            }else{
                reminderMeDoneBtn.setText(getString(R.string.btn_next));
            }
        }
        else {
            //end repeat
            scheduleEndRepeatContentLayout.setVisibility(View.VISIBLE);
            schedulePageBackImg.setVisibility(View.VISIBLE);
            reminderMeDoneBtn.setText(getString(R.string.btn_done));
            // The calendar range is rebuilt from the current start time every time this page
            // shows.
            setEndRepeatContentLayout();
        }
    }
    /**
     * Back is only reachable from the repeat and end-repeat pages, since refreshPage hides the
     * arrow on the main page. From end-repeat it returns to whichever page opened it, as recorded
     * in preStep.
     */
    private void backActionClicked() {
        //根本当前的step和prestep返回到前一页即可
        if(currentStep == ScheduleStep.RepeatPage){
            //该页面返回时始终是进主页
            scheduleChangeStep(ScheduleStep.RepeatPage,ScheduleStep.ScheduleMessagePage);
        }
        else if(currentStep == ScheduleStep.EndRepeatPage){
            //该页面返回需要根据之前的页面
            if(preStep == ScheduleStep.ScheduleMessagePage) {
                scheduleChangeStep(ScheduleStep.EndRepeatPage, ScheduleStep.ScheduleMessagePage);
            }else if(preStep == ScheduleStep.RepeatPage){
                scheduleChangeStep(ScheduleStep.EndRepeatPage, ScheduleStep.RepeatPage);
            }
        }
    }

    /**
     * Builds the start time from the three pickers in the default time zone. Example: picker
     * values 0, 9 and 5 give today at 09:05:00; calendar.set leaves the milliseconds of the
     * current instant, so dividing by 1000 and multiplying back truncates them, turning
     * 09:05:00.734 into 09:05:00.000. The date string's month is 1-based while java.util.Calendar
     * months start at 0, hence the minus one.
     */
    private long getStartScheduleTime(){
        //根据当前界面设置的日期和时间获取相应的设置时间，先设置日期，再设置时分然后清空秒和毫秒
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        int hour = numberPicker2.getValue();//0-23
        int minute = numberPicker3.getValue();//0-59
        if(numberPicker1.getValue()>0) {
            //大于0，根据显示的日期字符串计算日期
            String date = numberPicker1.getDisplayedValues()[numberPicker1.getValue()];//"yyyy-MM-dd"
            calendar.set(Integer.parseInt(date.split("-")[0]),
                    Integer.parseInt(date.split("-")[1])-1,//月份
                    Integer.parseInt(date.split("-")[2]),
                    hour,minute,0);
        }else{
            calendar.set(calendar.get(java.util.Calendar.YEAR),calendar.get(java.util.Calendar.MONTH),calendar.get(java.util.Calendar.DAY_OF_MONTH)
                    ,hour,minute,0);
        }
        //清空毫秒
        return calendar.getTimeInMillis()/1000*1000;
    }

    /**
     * Same computation as getStartScheduleTime, but returns the Calendar itself and keeps the
     * milliseconds of the current instant.
     */
    private java.util.Calendar getStartScheduleCal(){
        //根据当前界面设置的日期和时间获取相应的设置时间，先设置日期，再设置时分然后清空秒
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        int hour = numberPicker2.getValue();//0-23
        int minute = numberPicker3.getValue();//0-59
        if(numberPicker1.getValue()>0) {
            //大于0，根据显示的日期字符串计算日期
            String date = numberPicker1.getDisplayedValues()[numberPicker1.getValue()];//"yyyy-MM-dd"
            calendar.set(Integer.parseInt(date.split("-")[0]),
                    Integer.parseInt(date.split("-")[1])-1,//月份
                    Integer.parseInt(date.split("-")[2]),
                    hour,minute,0);
        }else{
            calendar.set(calendar.get(java.util.Calendar.YEAR),calendar.get(java.util.Calendar.MONTH),calendar.get(java.util.Calendar.DAY_OF_MONTH)
                    ,hour,minute,0);
        }
        return calendar;
    }

    /**
     * On the main page this checks and delivers the result; on the other two pages it only moves
     * between pages.
     */
    private void doneActionClicked() {
        //根据当前页来跳转到对应的页面
        if(currentStep == ScheduleStep.ScheduleMessagePage){
            //当前设置完成了
            long startTime = getStartScheduleTime();
            int month = Tools.getMonthByTimeStamp(startTime);
            int hour = Tools.getHourByTimeStamp(startTime);
            int min = Tools.getMinutesByTimeStamp(startTime);
            int date = Tools.getDateByTimeStamp(startTime);
            String dayofWeek = Tools.getDayOfWeekByTimeStamp(startTime);

            //如果没有设置end repeat时间且不重复，设置为开始当天的最后时刻
            if(currentEndRepeatTime == 0 || currentRepeatType == RepeatType.None){
                if(currentRepeatType == RepeatType.None){
                    //设置为当天最后时分秒毫秒
                    currentEndRepeatTime = ConstantUtil.getEndTime(startTime).getTime();
                }
            }

            // Both checks must pass to send the result and close the dialog; otherwise the sheet
            // stays open with no message. Example: a repeating rule with no end leaves 0, which
            // fails startTime < currentEndRepeatTime. The second check uses
            // SyncTimeUtil.getTime(), so a start that has passed while the sheet was open is
            // refused.
            if(startTime < currentEndRepeatTime){
                //再次判断开始时间和结束时间的大小
                if(startTime > SyncTimeUtil.getTime()){
                    //开始时间要大于现在设置时间
                    callbackListener.OnDoneClicked(startTime,currentEndRepeatTime,currentRepeatType,
                            month,hour,min,date,dayofWeek);
                    //隐藏掉自己
                    if(getDialog() != null) getDialog().dismiss();
                }
            }

        }
        else if(currentStep == ScheduleStep.RepeatPage){
            //确定了repeat的重复时间方式
            if(currentRepeatType == RepeatType.None){
                //时间为none类型需要返回主页
                scheduleChangeStep(ScheduleStep.RepeatPage, ScheduleStep.ScheduleMessagePage);
            }else{
                //其余类型进入endrepeat的设置页面
                scheduleChangeStep(ScheduleStep.RepeatPage, ScheduleStep.EndRepeatPage);
            }
        }
        else if(currentStep == ScheduleStep.EndRepeatPage){
            //设置好了endrepeat的结束时间,退回主页
            scheduleChangeStep(ScheduleStep.EndRepeatPage, ScheduleStep.ScheduleMessagePage);
        }

    }
    /**
     * Reached only when the row is enabled, which refreshPage allows just when an end time is set.
     */
    private void endRepeatActionClicked() {
        //进入end repeat设置页面
        if(currentStep == ScheduleStep.ScheduleMessagePage){
            //主页点击进入end repeat页面
            scheduleChangeStep(ScheduleStep.ScheduleMessagePage,ScheduleStep.EndRepeatPage);
        }
    }
    private void repeatActionClicked() {
        //进入repeat设置页面
        if(currentStep == ScheduleStep.ScheduleMessagePage){
            //主页点击进入repeat页面
            scheduleChangeStep(ScheduleStep.ScheduleMessagePage,ScheduleStep.RepeatPage);
        }
    }

    /**
     * Row item for the repeat list holding one RepeatType; the item click listener reads it back
     * through getRepeatType.
     */
    public static class ScheduleRepeatDataBean{
        RepeatType repeatType;

        public RepeatType getRepeatType() {
            return repeatType;
        }

        public void setRepeatType(RepeatType repeatType) {
            this.repeatType = repeatType;
        }

        public ScheduleRepeatDataBean(RepeatType type){
            this.repeatType = type;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Collapses the sheet that onCreateDialog expanded; with the automatic peek height,
        // BottomSheetBehavior decides the collapsed size.
        mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * Collapses a view by setting its layout height to 0 and applying the params again so the
     * change takes effect; showView sets a given height the same way. Both need the view to
     * already have layout params.
     */
    private void hideView(View view) {
        ViewGroup.LayoutParams params =  view.getLayoutParams();
        params.height = 0;
        view.setLayoutParams(params);
    }

    private void showView(View view, int size) {
        ViewGroup.LayoutParams params =  view.getLayoutParams();
        params.height = size;
        view.setLayoutParams(params);
    }

    /**
     * Reads the theme's actionBarSize attribute as pixels, falling back to 0 when the theme does
     * not define it.
     */
    private int getActionBarSize() {
        final TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
                new int[] { android.R.attr.actionBarSize });
        return (int) styledAttributes.getDimension(0, 0);
    }

    /**
     * preStep always becomes cur; for each handled pair currentStep becomes target, the shared
     * settings layout plays ViewAnimation.fadeOutIn and the title changes, then refreshPage
     * redraws. An unhandled pair leaves currentStep as it was but still sets preStep and redraws.
     */
    private void scheduleChangeStep(ScheduleStep cur,ScheduleStep target){
        if(cur == ScheduleStep.ScheduleMessagePage) {
            preStep = ScheduleStep.ScheduleMessagePage;
            if(target == ScheduleStep.RepeatPage){
                //进入repeat设置页面
                currentStep = ScheduleStep.RepeatPage;
                ViewAnimation.fadeOutIn(scheduleSettingLayout);
                schedulePageTitleTxt.setText(getString(R.string.repeat));
            }
            else if(target == ScheduleStep.EndRepeatPage) {
                //进入end repeat设置页面
                currentStep = ScheduleStep.EndRepeatPage;
                ViewAnimation.fadeOutIn(scheduleSettingLayout);
                schedulePageTitleTxt.setText(getString(R.string.schedule_end_repeat));
            }
        }
        else if(cur == ScheduleStep.RepeatPage){
            preStep = ScheduleStep.RepeatPage;
            if(target == ScheduleStep.ScheduleMessagePage){
                currentStep = ScheduleStep.ScheduleMessagePage;
                ViewAnimation.fadeOutIn(scheduleSettingLayout);
                schedulePageTitleTxt.setText(getString(R.string.title_schedule));

                //如果repeat为none，end date设置为none
                if(currentRepeatType == RepeatType.None){
                    currentEndRepeatTime = 0;
                }
            }else if(target == ScheduleStep.EndRepeatPage){
                currentStep = ScheduleStep.EndRepeatPage;
                ViewAnimation.fadeOutIn(scheduleSettingLayout);
                schedulePageTitleTxt.setText(getString(R.string.schedule_end_repeat));
            }

        }
        else if(cur == ScheduleStep.EndRepeatPage){
            preStep = ScheduleStep.EndRepeatPage;
            if(target == ScheduleStep.ScheduleMessagePage){
                currentStep = ScheduleStep.ScheduleMessagePage;
                ViewAnimation.fadeOutIn(scheduleSettingLayout);
                schedulePageTitleTxt.setText(getString(R.string.title_schedule));
            }else if(target == ScheduleStep.RepeatPage){
                currentStep = ScheduleStep.RepeatPage;
                ViewAnimation.fadeOutIn(scheduleSettingLayout);
                schedulePageTitleTxt.setText(getString(R.string.repeat));
            }
        }
        //刷新页面
        refreshPage(currentStep);
    }

    /**
     * Builds a calendar-view day with a scheme color and text for the marking map; month is
     * 1-based, as setEndRepeatContentLayout passes it.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int color,String text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);
        calendar.setScheme(text);
        return calendar;
    }

    private void setEndRepeatContentLayout() {
        //根据当前预设时间来设置日历范围，从开始时间起一年的范围
        //如果当前已经设置了end repeat时间，直接显示上次设置的时间
        if(currentEndRepeatTime == 0) {
            scheduleEndDateValueTxt.setText("");
        }else{
            scheduleEndDateValueTxt.setText(Tools.getDateTimeYMDStr(currentEndRepeatTime));
        }
        // Marks the first and last selectable days, each keyed by its own toString.
        Map<String, Calendar> map = new HashMap<>();

        java.util.Calendar cal = java.util.Calendar.getInstance();

        cal.setTimeInMillis(getStartScheduleTime());
        int startyear = cal.get(java.util.Calendar.YEAR);
        int startmonth = cal.get(java.util.Calendar.MONTH)+1;
        int startday = cal.get(java.util.Calendar.DAY_OF_MONTH);

        startCalendar = getSchemeCalendar(startyear, startmonth, startday,
                0xFF40db25, "");
        map.put(startCalendar.toString(), startCalendar);

        //获取一年后的时间
        java.util.Calendar cal2 = java.util.Calendar.getInstance();
        // 364 days is 364*24*60*60*1000 = 31,449,600,000 ms, giving 365 selectable days counting
        // the start day, the same span as the date picker's 365 entries.
        cal2.setTimeInMillis(getStartScheduleTime()+364L*24*60*60*1000);
        int endyear = cal2.get(java.util.Calendar.YEAR);
        int endmonth = cal2.get(java.util.Calendar.MONTH)+1;
        int endday = cal2.get(java.util.Calendar.DAY_OF_MONTH);

        endCalendar = getSchemeCalendar(endyear, endmonth, endday,
                0xFF40db25, "");
        map.put(endCalendar.toString(), endCalendar);

        //月视图加载后初始值时间
        scheduleCalendarLayout.setRange(startyear,startmonth,startday,endyear,endmonth,endday);
        scheduleCalendarLayout.setSchemeDate(map);
        scheduleCalendarLayout.setOnCalendarInterceptListener(mCalendarInterceptListener);
        scheduleCalendarLayout.setOnCalendarSelectListener(mCalendarSelectListener);
        scheduleCalendarLayout.setOnMonthChangeListener(mMonthChangeListener);

        scheduleCalendarLayout.setSelectCalendarRange(startCalendar,endCalendar);

        // 滚到指定任意日期
        scheduleCalendarLayout.scrollToCalendar(startCalendar.getYear(), startCalendar.getMonth(), startCalendar.getDay());//跳转到开始日期
        //显示当前
        scheduleCalendarYearTxt.setText(String.valueOf(startyear));
        scheduleCalendarMonthTxt.setText(Tools.getMonthForInt(startmonth - 1, Locale.getDefault()));
    }

    /**
     * Computes the label from the current start time: weekly names the start's weekday, monthly
     * puts its day of month into the string resource, and any other value gives an empty string.
     */
    private String getRepeatTypeStr(RepeatType repeatType){
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(getStartScheduleTime());

        if(repeatType == RepeatType.None){
            return SecureCommApplication.getInstance().getString(R.string.schedule_none);
        }
        else if(repeatType == RepeatType.EveryDay){
            return SecureCommApplication.getInstance().getString(R.string.schedule_every_day);
        }
        else if(repeatType == RepeatType.EveryWeek){
            // EEEE formats the full weekday name in the default locale, for example Tuesday for a
            // start that falls on a Tuesday.
            SimpleDateFormat   simpleDateFormatWeek =   new   SimpleDateFormat( "EEEE" );
            Date date = new Date(getStartScheduleTime());
            return SecureCommApplication.getInstance().getString(R.string.schedule_every_week) + ": " + simpleDateFormatWeek.format(date);
        }
        else if(repeatType == RepeatType.EveryMonth){
            int date = calendar.get(java.util.Calendar.DAY_OF_MONTH);
            // Example: a start on the 31st yields the monthly string with 31 as its argument.
            return SecureCommApplication.getInstance().getString(R.string.schedule_every_month_date,date);
        }
        return "";
    }

    private void setScheduleContentLayout() {
    }


    /**
     * refreshPage draws any value other than the first two as the end-repeat page.
     */
    public enum ScheduleStep{
        ScheduleMessagePage,
        RepeatPage,
        EndRepeatPage
    }

    /**
     * None is the only rule for which doneActionClicked supplies the end time itself; the others
     * need an end date picked on the calendar.
     */
    public enum RepeatType{
        None,
        EveryDay,
        EveryWeek,
        EveryMonth
    }
}
