/*
 * Stand-in for haibin CalendarView's com.haibin.calendarview.WeekView (com.haibin:calendarview, not served): one
 * week row (Sunday first) whose subclasses draw each day through the same hooks as MonthView, without y.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

public abstract class WeekView extends BaseView {
    private Calendar mWeekDay;

    public WeekView(Context context) {
        super(context);
    }

    /** Shows the week holding day. */
    void setup(Calendar day) {
        mWeekDay = day;
        updateItems();
    }

    @Override
    int getRowCount() {
        return 1;
    }

    @Override
    void updateItems() {
        mItems.clear();
        if (mWeekDay != null) {
            mItems.addAll(CalendarUtil.getWeekPage(mWeekDay));
        }
        applySchemes();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ensurePreview();
        for (int i = 0; i < mItems.size(); i++) {
            Calendar calendar = mItems.get(i);
            int x = i * mItemWidth;
            boolean isSelected = mDelegate != null && mDelegate.isSingleSelected(calendar);
            boolean hasScheme = calendar.hasScheme();
            if (hasScheme) {
                boolean drawScheme = true;
                if (isSelected) {
                    drawScheme = onDrawSelected(canvas, calendar, x, true);
                }
                if (drawScheme) {
                    onDrawScheme(canvas, calendar, x);
                }
            } else if (isSelected) {
                onDrawSelected(canvas, calendar, x, false);
            }
            onDrawText(canvas, calendar, x, hasScheme, isSelected);
        }
    }

    /** Draws the selection of a day; returns whether its scheme should be drawn as well. */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme,
                                       boolean isSelected);
}
