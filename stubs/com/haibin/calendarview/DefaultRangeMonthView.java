/*
 * Part of the stand-in for haibin CalendarView (com.haibin:calendarview, not served): the month page CalendarView
 * shows in range-selection mode. The selected days are joined by a light band with filled circles on the ends,
 * a day with a scheme gets a dot in its scheme colour, and days outside the month, outside the range or blocked
 * by the intercept listener are grey.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

final class DefaultRangeMonthView extends RangeMonthView {
    private final Paint bandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private float dotRadius;

    DefaultRangeMonthView(Context context) {
        super(context);
    }

    @Override
    protected void onPreviewHook() {
        radius = Math.min(mItemWidth, mItemHeight) * 0.4f;
        dotRadius = Math.max(2f, radius / 8f);
        bandPaint.setColor(mSelectedPaint.getColor());
        bandPaint.setAlpha(0x40);
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme,
                                     boolean isSelectedPre, boolean isSelectedNext) {
        float cx = x + mItemWidth / 2f;
        float cy = y + mItemHeight / 2f;
        if (isSelectedPre) {
            canvas.drawRect(x, cy - radius, isSelectedNext ? x + mItemWidth : cx, cy + radius, bandPaint);
        }
        if (isSelectedNext && !isSelectedPre) {
            canvas.drawRect(cx, cy - radius, x + mItemWidth, cy + radius, bandPaint);
        }
        if (!(isSelectedPre && isSelectedNext)) {
            canvas.drawCircle(cx, cy, radius, mSelectedPaint);
        }
        return true;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y, boolean isSelected) {
        dotPaint.setColor(calendar.getSchemeColor() != 0 ? calendar.getSchemeColor() : mSchemePaint.getColor());
        canvas.drawCircle(x + mItemWidth / 2f, y + mItemHeight - dotRadius * 3, dotRadius, dotPaint);
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme,
                              boolean isSelected) {
        Paint paint;
        if (isSelected) {
            boolean inside = isCalendarSelected(CalendarUtil.getPreCalendar(calendar))
                    && isCalendarSelected(CalendarUtil.getNextCalendar(calendar));
            paint = inside ? mCurMonthTextPaint : mSelectTextPaint;
        } else if (!calendar.isCurrentMonth() || !isInRange(calendar) || onCalendarIntercept(calendar)) {
            paint = mOtherMonthTextPaint;
        } else if (calendar.isCurrentDay()) {
            paint = mCurDayTextPaint;
        } else if (hasScheme) {
            paint = mSchemeTextPaint;
        } else {
            paint = mCurMonthTextPaint;
        }
        canvas.drawText(String.valueOf(calendar.getDay()), x + mItemWidth / 2f, y + mTextBaseLine, paint);
    }
}
