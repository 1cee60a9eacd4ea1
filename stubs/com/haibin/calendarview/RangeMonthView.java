/*
 * Stand-in for haibin CalendarView's com.haibin.calendarview.RangeMonthView (com.haibin:calendarview, not
 * served): a month page for range selection, whose subclasses draw each day through the hooks. A day of the
 * selected range gets onDrawSelected with whether its neighbours are selected too (returning false skips its
 * scheme), a day with a scheme gets onDrawScheme, then every day gets onDrawText.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;

public abstract class RangeMonthView extends BaseMonthView {

    public RangeMonthView(Context context) {
        super(context);
    }

    /** Whether the day lies in the selected range (the start alone while no end is chosen). */
    protected boolean isCalendarSelected(Calendar calendar) {
        return mDelegate != null && mDelegate.isInSelectedRange(calendar);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ensurePreview();
        for (int i = 0; i < mItems.size(); i++) {
            Calendar calendar = mItems.get(i);
            int x = (i % COLUMNS) * mItemWidth;
            int y = (i / COLUMNS) * mItemHeight;
            boolean isSelected = isCalendarSelected(calendar);
            boolean hasScheme = calendar.hasScheme();
            boolean drawScheme = hasScheme;
            if (isSelected) {
                boolean isSelectedPre = isCalendarSelected(CalendarUtil.getPreCalendar(calendar));
                boolean isSelectedNext = isCalendarSelected(CalendarUtil.getNextCalendar(calendar));
                drawScheme = onDrawSelected(canvas, calendar, x, y, hasScheme, isSelectedPre, isSelectedNext)
                        && hasScheme;
            }
            if (drawScheme) {
                onDrawScheme(canvas, calendar, x, y, isSelected);
            }
            onDrawText(canvas, calendar, x, y, hasScheme, isSelected);
        }
    }

    /** Draws the selection of a day of the range; returns whether its scheme should be drawn as well. */
    protected abstract boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme,
                                              boolean isSelectedPre, boolean isSelectedNext);

    protected abstract void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y, boolean isSelected);

    protected abstract void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme,
                                       boolean isSelected);
}
