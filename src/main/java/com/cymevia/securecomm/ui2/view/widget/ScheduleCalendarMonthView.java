/*
 * A month grid for the haibin calendar view that uses the library's selected paint for both the
 * selected-day pill and the scheme dot. Scheme days therefore share the selection colour instead
 * of their own. Day numbers use the same paint rules as the other calendar views.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MonthView;

public class ScheduleCalendarMonthView extends MonthView {
    public ScheduleCalendarMonthView(Context context) {
        super(context);
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
        // Half the gap between cell width and height, as an int division. A 61 x 40 cell gives 10,
        // trimming the longer side to a square.
        float width = Math.abs(mItemWidth - mItemHeight) / 2;

        if (mItemWidth > mItemHeight) {
            // Radius mItemWidth / 2 is larger than half the square's side in this branch, so the
            // square draws as a circle.
            canvas.drawRoundRect(x + width, y, x + mItemWidth - width, y + mItemHeight, mItemWidth / 2, mItemWidth / 2, mSelectedPaint);
        } else {
            canvas.drawRoundRect(x, y + width, x + mItemWidth, y + mItemHeight - width, mItemWidth / 2, mItemWidth / 2, mSelectedPaint);
        }
        // Returning false keeps the library from also drawing the scheme dot on the selected cell.
        return false;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        // A 4 dp square with 4 dp radii, drawn as a dot centred horizontally at the cell bottom.
        float radius = 4 * getContext().getResources().getDisplayMetrics().density;
        float cxt = x + mItemWidth / 2f - radius / 2;
        float cyt = y + mItemHeight - radius;
        canvas.drawRoundRect(cxt, cyt, cxt + radius, cyt + radius, radius, radius, mSelectedPaint);
    }

    @Override
    protected void onPreviewHook() {
        // Switches the library's scheme paint to outline style before the cells are drawn.
        mSchemePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        // The cell-relative baseline is moved down by the row's y.
        final float baselineY = mTextBaseLine + y;
        final int cx = x + mItemWidth / 2;
        final boolean isIntercepted = onCalendarIntercept(calendar);
        // A selected day always uses the selected text paint, whatever its scheme or today state.
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()),
                    cx,
                    baselineY,
                    mSelectTextPaint);
        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY,
                    calendar.isCurrentDay() ? mCurDayTextPaint : mSchemeTextPaint);

        } else {
            // Today uses the current-day paint. Current-month days not blocked by onCalendarIntercept
            // use the month paint. All other days use the scheme text paint.
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY,
                    calendar.isCurrentDay() ? mCurDayTextPaint :
                            calendar.isCurrentMonth() && !isIntercepted ? mCurMonthTextPaint : mSchemeTextPaint);
        }
    }
}
