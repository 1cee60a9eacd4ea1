/*
 * Part of the stand-in for haibin CalendarView (com.haibin:calendarview, not served): the common base of
 * MonthView and RangeMonthView, a page of 6 weeks (Sunday first) around one month.
 */
package com.haibin.calendarview;

import android.content.Context;

public abstract class BaseMonthView extends BaseView {
    static final int ROWS = 6;

    int mYear;
    int mMonth;

    public BaseMonthView(Context context) {
        super(context);
    }

    /** Shows the month year/month (1-12). */
    void setup(int year, int month) {
        mYear = year;
        mMonth = month;
        updateItems();
    }

    @Override
    int getRowCount() {
        return ROWS;
    }

    @Override
    void updateItems() {
        mItems.clear();
        if (mMonth > 0) {
            mItems.addAll(CalendarUtil.getMonthPage(mYear, mMonth));
        }
        applySchemes();
        invalidate();
    }
}
