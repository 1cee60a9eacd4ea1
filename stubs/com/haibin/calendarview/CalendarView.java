/*
 * Stand-in for haibin CalendarView's com.haibin.calendarview.CalendarView (com.haibin:calendarview, not served).
 * A working replacement: a weekday header over a pager of month pages (6 weeks each, Sunday first) between the
 * range's first and last month. Days can be picked one at a time or, after setSelectRangeMode, as a start and
 * an end; days outside the range or blocked by the intercept listener cannot be picked. Schemes from
 * setSchemeDate mark their days. Listeners hear of picks, blocked taps, out-of-range taps and month changes.
 * It shows month pages only (no collapsing into a week row), so the view-change listener is kept but not called.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.Map;

public class CalendarView extends LinearLayout {

    public interface OnCalendarSelectListener {
        /** A tap on a day outside the range. */
        void onCalendarOutOfRange(Calendar calendar);

        /** A day was picked, by a tap (isClick) or by scrollToCalendar. */
        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnCalendarInterceptListener {
        /** Returns true to block the day: it cannot be picked. */
        boolean onCalendarIntercept(Calendar calendar);

        /** A blocked day was tapped. */
        void onCalendarInterceptClick(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        /** The pager moved to another month (1-12). */
        void onMonthChange(int year, int month);
    }

    public interface OnViewChangeListener {
        void onViewChange(boolean isMonthView);
    }

    public interface OnCalendarRangeSelectListener {
        /** A tap on a day outside the range while picking a range. */
        void onCalendarSelectOutOfRange(Calendar calendar);

        /** A picked range would be shorter or longer than allowed. */
        void onSelectOutOfRange(Calendar calendar, boolean isOutOfMinRange);

        /** The range's start (isEnd false) or end (isEnd true) was picked. */
        void onCalendarRangeSelect(Calendar calendar, boolean isEnd);
    }

    private static final int MODE_SINGLE = 0;
    private static final int MODE_RANGE = 1;

    private final MonthPager pager;
    private final MonthAdapter adapter = new MonthAdapter();
    private final int itemHeight;

    private int minYear = 1900;
    private int minMonth = 1;
    private int minDay = 1;
    private int maxYear = 2099;
    private int maxMonth = 12;
    private int maxDay = 31;

    private int selectMode = MODE_SINGLE;
    private Calendar selectedCalendar;
    private Calendar rangeStart;
    private Calendar rangeEnd;
    private Map<String, Calendar> schemeMap = new HashMap<>();
    private int shownYear;
    private int shownMonth;

    private OnCalendarSelectListener calendarSelectListener;
    private OnCalendarInterceptListener calendarInterceptListener;
    private OnMonthChangeListener monthChangeListener;
    private OnViewChangeListener viewChangeListener;
    private OnCalendarRangeSelectListener calendarRangeSelectListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                getResources().getDisplayMetrics());

        LinearLayout weekBar = new LinearLayout(context);
        weekBar.setOrientation(HORIZONTAL);
        String[] names = new DateFormatSymbols().getShortWeekdays();
        int barPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        for (int day = java.util.Calendar.SUNDAY; day <= java.util.Calendar.SATURDAY; day++) {
            TextView label = new TextView(context);
            label.setText(names[day]);
            label.setGravity(Gravity.CENTER);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setTextColor(0xFF888888);
            label.setPadding(0, barPadding, 0, barPadding);
            weekBar.addView(label, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(weekBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        pager = new MonthPager(context);
        pager.setId(View.generateViewId());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onShownMonthChanged(position);
            }
        });
        addView(pager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int start = positionOf(getCurYear(), getCurMonth());
        pager.setCurrentItem(start, false);
        int[] shown = yearMonthAt(start);
        shownYear = shown[0];
        shownMonth = shown[1];
    }

    public int getCurYear() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
    }

    public int getCurMonth() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.MONTH) + 1;
    }

    public int getCurDay() {
        return java.util.Calendar.getInstance().get(java.util.Calendar.DAY_OF_MONTH);
    }

    /** Limits the calendar to the days from minYear/minMonth/minDay to maxYear/maxMonth/maxDay (months 1-12). */
    public void setRange(int minYear, int minMonth, int minDay, int maxYear, int maxMonth, int maxDay) {
        if (new Calendar(minYear, minMonth, minDay).compareTo(new Calendar(maxYear, maxMonth, maxDay)) > 0) {
            return;
        }
        int[] shown = currentYearMonth();
        this.minYear = minYear;
        this.minMonth = minMonth;
        this.minDay = minDay;
        this.maxYear = maxYear;
        this.maxMonth = maxMonth;
        this.maxDay = maxDay;
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(positionOf(shown[0], shown[1]), false);
        onShownMonthChanged(pager.getCurrentItem());
        refreshPages();
    }

    /** Marks the days of the map (keyed by Calendar.toString()) with their scheme; replaces earlier marks. */
    public void setSchemeDate(Map<String, Calendar> schemeDates) {
        schemeMap = schemeDates != null ? new HashMap<>(schemeDates) : new HashMap<>();
        refreshPages();
    }

    /** Removes every scheme mark. */
    public void clearSchemeDate() {
        schemeMap = new HashMap<>();
        refreshPages();
    }

    /** Shows the month of the day; in single mode the day is also picked, unless blocked or out of range. */
    public void scrollToCalendar(int year, int month, int day) {
        Calendar calendar = new Calendar(year, month, day);
        pager.setCurrentItem(positionOf(year, month), false);
        if (selectMode == MODE_SINGLE && isInRange(calendar) && !isIntercepted(calendar)) {
            selectedCalendar = calendar;
            refreshPages();
            if (calendarSelectListener != null) {
                calendarSelectListener.onCalendarSelect(withScheme(calendar), false);
            }
        }
    }

    public void clearSingleSelect() {
        selectedCalendar = null;
        refreshPages();
    }

    /** Switches to picking a start and an end day. */
    public void setSelectRangeMode() {
        if (selectMode == MODE_RANGE) {
            return;
        }
        selectMode = MODE_RANGE;
        selectedCalendar = null;
        int current = pager.getCurrentItem();
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(current, false);
    }

    /** Sets the picked range to the days from startCalendar to endCalendar. */
    public void setSelectCalendarRange(Calendar startCalendar, Calendar endCalendar) {
        if (startCalendar == null || endCalendar == null || startCalendar.compareTo(endCalendar) > 0) {
            return;
        }
        rangeStart = new Calendar(startCalendar.getYear(), startCalendar.getMonth(), startCalendar.getDay());
        rangeEnd = new Calendar(endCalendar.getYear(), endCalendar.getMonth(), endCalendar.getDay());
        refreshPages();
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        calendarSelectListener = listener;
    }

    public void setOnCalendarInterceptListener(OnCalendarInterceptListener listener) {
        calendarInterceptListener = listener;
        refreshPages();
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthChangeListener = listener;
    }

    public void setOnViewChangeListener(OnViewChangeListener listener) {
        viewChangeListener = listener;
    }

    public void setOnCalendarRangeSelectListener(OnCalendarRangeSelectListener listener) {
        calendarRangeSelectListener = listener;
    }

    // ---- used by the day views

    int getItemHeight() {
        return itemHeight;
    }

    Map<String, Calendar> getSchemeMap() {
        return schemeMap;
    }

    boolean isIntercepted(Calendar calendar) {
        return calendarInterceptListener != null && calendarInterceptListener.onCalendarIntercept(calendar);
    }

    boolean isInRange(Calendar calendar) {
        return calendar.compareTo(new Calendar(minYear, minMonth, minDay)) >= 0
                && calendar.compareTo(new Calendar(maxYear, maxMonth, maxDay)) <= 0;
    }

    boolean isSingleSelected(Calendar calendar) {
        return selectMode == MODE_SINGLE && calendar.isSameDay(selectedCalendar);
    }

    boolean isInSelectedRange(Calendar calendar) {
        if (rangeStart == null) {
            return false;
        }
        if (rangeEnd == null) {
            return calendar.isSameDay(rangeStart);
        }
        return calendar.compareTo(rangeStart) >= 0 && calendar.compareTo(rangeEnd) <= 0;
    }

    void onDayClicked(Calendar day) {
        Calendar calendar = withScheme(day);
        if (selectMode == MODE_RANGE) {
            onRangeDayClicked(calendar);
            return;
        }
        if (!isInRange(calendar)) {
            if (calendarSelectListener != null) {
                calendarSelectListener.onCalendarOutOfRange(calendar);
            }
            return;
        }
        if (isIntercepted(calendar)) {
            if (calendarInterceptListener != null) {
                calendarInterceptListener.onCalendarInterceptClick(calendar, true);
            }
            return;
        }
        selectedCalendar = calendar;
        showMonthOf(calendar);
        refreshPages();
        if (calendarSelectListener != null) {
            calendarSelectListener.onCalendarSelect(calendar, true);
        }
    }

    private void onRangeDayClicked(Calendar calendar) {
        if (!isInRange(calendar)) {
            if (calendarRangeSelectListener != null) {
                calendarRangeSelectListener.onCalendarSelectOutOfRange(calendar);
            }
            return;
        }
        if (isIntercepted(calendar)) {
            if (calendarInterceptListener != null) {
                calendarInterceptListener.onCalendarInterceptClick(calendar, true);
            }
            return;
        }
        boolean isEnd = rangeStart != null && rangeEnd == null && calendar.compareTo(rangeStart) >= 0;
        if (isEnd) {
            rangeEnd = calendar;
        } else {
            rangeStart = calendar;
            rangeEnd = null;
        }
        showMonthOf(calendar);
        refreshPages();
        if (calendarRangeSelectListener != null) {
            calendarRangeSelectListener.onCalendarRangeSelect(calendar, isEnd);
        }
    }

    // ---- internals

    /** A copy of the day carrying its scheme from the scheme map, as handed to the listeners. */
    private Calendar withScheme(Calendar day) {
        Calendar calendar = new Calendar(day.getYear(), day.getMonth(), day.getDay());
        calendar.setCurrentMonth(day.isCurrentMonth());
        Calendar scheme = schemeMap.get(calendar.toString());
        if (scheme != null) {
            calendar.setScheme(scheme.getScheme() != null ? scheme.getScheme() : "");
            calendar.setSchemeColor(scheme.getSchemeColor());
        }
        return calendar;
    }

    private void showMonthOf(Calendar calendar) {
        int position = positionOf(calendar.getYear(), calendar.getMonth());
        if (position != pager.getCurrentItem()) {
            pager.setCurrentItem(position, true);
        }
    }

    private int monthCount() {
        return (maxYear - minYear) * 12 + maxMonth - minMonth + 1;
    }

    /** The pager position of year/month, kept inside the range. */
    private int positionOf(int year, int month) {
        int position = (year - minYear) * 12 + month - minMonth;
        return Math.max(0, Math.min(monthCount() - 1, position));
    }

    /** Reports the month at position to the month-change listener when it is not the month shown before. */
    private void onShownMonthChanged(int position) {
        int[] yearMonth = yearMonthAt(position);
        // A range change renumbers the pages; only a move to another month is reported.
        if (yearMonth[0] == shownYear && yearMonth[1] == shownMonth) {
            return;
        }
        shownYear = yearMonth[0];
        shownMonth = yearMonth[1];
        if (monthChangeListener != null) {
            monthChangeListener.onMonthChange(shownYear, shownMonth);
        }
    }

    private int[] currentYearMonth() {
        return yearMonthAt(pager.getCurrentItem());
    }

    private int[] yearMonthAt(int position) {
        int months = minMonth - 1 + position;
        return new int[]{minYear + months / 12, months % 12 + 1};
    }

    /** Refills and redraws the month pages on screen. */
    private void refreshPages() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof BaseView) {
                ((BaseView) child).updateItems();
            }
        }
    }

    private BaseMonthView createMonthView(int position) {
        BaseMonthView view = selectMode == MODE_RANGE
                ? new DefaultRangeMonthView(getContext()) : new DefaultMonthView(getContext());
        view.mDelegate = this;
        int[] yearMonth = yearMonthAt(position);
        view.setup(yearMonth[0], yearMonth[1]);
        return view;
    }

    private final class MonthAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return monthCount();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            BaseMonthView view = createMonthView(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Pages are rebuilt after a range or mode change.
            return POSITION_NONE;
        }
    }

    /** A ViewPager as tall as a month page (6 rows), as ViewPager does not measure its pages. */
    private final class MonthPager extends ViewPager {
        MonthPager(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = itemHeight * BaseMonthView.ROWS + getPaddingTop() + getPaddingBottom();
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }
}
