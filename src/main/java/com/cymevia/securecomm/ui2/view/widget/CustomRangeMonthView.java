/*
 * Draws one month of a range-selection calendar through the calendar library's RangeMonthView
 * hooks. onPreviewHook sets mRadius from the cell size, and onDrawSelected uses it for both the
 * end circles and the band joining selected days, so it is zero until that hook runs. onDrawText
 * picks each day number's paint from selection, scheme and range state.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarUtil;
import com.haibin.calendarview.RangeMonthView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.util.Tools;

/**
 * 范围选择月视图
 */

public class CustomRangeMonthView extends RangeMonthView {

    private int mRadius;
    private Paint mSelectedBackgroundPaint = new Paint();

    public CustomRangeMonthView(Context context) {
        super(context);

        mSelectedBackgroundPaint.setStyle(Paint.Style.FILL);
        mSelectedBackgroundPaint.setAntiAlias(true);
        mSelectedBackgroundPaint.setColor(Tools.getAttrColor(getContext(), R.attr.color_bg_context_menu_selected));
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelectedPre, boolean isSelectedNext) {
        int cx = x + mItemWidth / 2;
        int cy = y + mItemHeight / 2;
        // The neighbours decide the shape. Both neighbours selected gives a full-width band.
        // Previous only gives a left half-band plus a circle (range end). Next only gives a right
        // half-band plus a circle (range start). Neither gives a lone circle. The band is 2 *
        // mRadius tall, matching the circle.
        if (isSelectedPre) {
            if (isSelectedNext) {
                canvas.drawRect(x, cy - mRadius, x + mItemWidth, cy + mRadius, mSelectedBackgroundPaint);
            } else {
                canvas.drawRect(x, cy - mRadius, cx, cy + mRadius, mSelectedBackgroundPaint);
                canvas.drawCircle(cx, cy, mRadius, mSelectedPaint);
            }
        } else {
            if (isSelectedNext) {
                canvas.drawRect(cx, cy - mRadius, x + mItemWidth, cy + mRadius, mSelectedBackgroundPaint);
            }
            canvas.drawCircle(cx, cy, mRadius, mSelectedPaint);
        }
        return false;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y, boolean isSelected) {
        float density = getContext().getResources().getDisplayMetrics().density;
        float base = 4 * density;
        // A 4 dp dot sits at the cell's bottom edge, centred; at density 2 in a 100 px cell at x =
        // 0 it spans 46 to 54.
        float top = y + mItemHeight - base;
        float left = x + (mItemWidth - base) / 2;
        canvas.drawRoundRect(left, top, left + base, top + base, base, base, mSelectedPaint);
    }

    @Override
    protected void onPreviewHook() {
        // Integer division rounds down before doubling: a 90 x 120 cell gives 90 / 4 = 22, so the
        // radius is 44.
        mRadius = Math.min(mItemWidth, mItemHeight) / 4 * 2;
        mSchemePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        final int cx = x + mItemWidth / 2;
        final int top = y;
        final float baselineY = mTextBaseLine + top;
        boolean isInRange = !onCalendarIntercept(calendar);

        if (isSelected) {
            Calendar preCalendar = CalendarUtil.getPreCalendar(calendar);
            Calendar nextCalendar = CalendarUtil.getNextCalendar(calendar);
            boolean isPreCalendarSelected = isCalendarSelected(preCalendar);
            boolean isNextCalendarSelected = isCalendarSelected(nextCalendar);
            // Days inside a range use the scheme text paint; range ends and single selected days
            // use the select text paint.
            if (isPreCalendarSelected && isNextCalendarSelected) {
                canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY, mSchemeTextPaint);
            } else {
                canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY, mSelectTextPaint);
            }
        } else if (hasScheme) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY, calendar.isCurrentDay() ? mCurDayTextPaint :
                    calendar.isCurrentMonth() ? mSchemeTextPaint : mSchemeTextPaint);

        } else {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY,
                    calendar.isCurrentDay() ? mCurDayTextPaint :
                            calendar.isCurrentMonth() && isInRange ? mCurMonthTextPaint : mSchemeTextPaint);
        }
    }
}
