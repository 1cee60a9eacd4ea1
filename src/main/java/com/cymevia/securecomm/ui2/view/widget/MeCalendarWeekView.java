/*
 * A one-row week strip for the haibin calendar view, drawn like the month grid. The selected day
 * is a gradient pill, scheme days get a dot in their scheme colour, and the day-number paint
 * follows selection, scheme, today and month state. Since the row is its own canvas, every
 * vertical position starts at 0 instead of a row offset.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import androidx.core.content.ContextCompat;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.WeekView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;

public class MeCalendarWeekView extends WeekView {
    private Paint circlePaint;

    public MeCalendarWeekView(Context context) {
        super(context);
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, boolean hasScheme) {
        // A week view has one row, so the cell top is always 0.
        int top = 0;

        // Half the gap between cell width and height, as an int division. A 60 x 40 cell gives 10,
        // used to trim the longer side to a square.
        float width = Math.abs(mItemWidth - mItemHeight) / 2;

        Context context = SecureCommApplication.getContext();

        int startColor = ContextCompat.getColor(context, R.color.color_tags_tab_start);
        int endColor = ContextCompat.getColor(context, R.color.color_tags_tab_end);

        circlePaint = new Paint();
        // A new gradient is built on each draw, running from the cell's top-left toward its lower
        // right between the two tab colours.
        Shader mShader = new LinearGradient(x, top, x + mItemWidth - width, top + mItemHeight, new int[] {startColor, endColor}, new float[] {0, 1}, Shader.TileMode.CLAMP);
        circlePaint.setShader(mShader);

        if (mItemWidth > mItemHeight) {
            // With radius mItemWidth / 2, larger than half the square's side in this branch, the
            // square draws as a circle.
            canvas.drawRoundRect(x + width, top, x + mItemWidth - width, top + mItemHeight, mItemWidth / 2, mItemWidth / 2, circlePaint);
        } else {
            canvas.drawRoundRect(x, top + width, x + mItemWidth, top + mItemHeight - width, mItemWidth / 2, mItemWidth / 2, circlePaint);
        }
        // Returning false keeps the library from also drawing the scheme dot on the selected cell.
        return false;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x) {
        // A 4 dp round dot centred horizontally at the cell bottom; at density 3 it is 12 px wide.
        float radius = 4 * getContext().getResources().getDisplayMetrics().density;
        float cx = x + mItemWidth / 2f - radius / 2;
        float cy = 0 + mItemHeight - radius;
        Paint paint = new Paint();
        paint.setColor(calendar.getSchemeColor());
        canvas.drawRoundRect(cx, cy, cx + radius, cy + radius, radius, radius, paint);
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, boolean hasScheme, boolean isSelected) {
        // No row offset is added, since the single row starts at the top.
        final float baselineY = mTextBaseLine ;
        final int cx = x + mItemWidth / 2;
        final boolean isIntercepted = onCalendarIntercept(calendar);
        if (isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()), cx, baselineY, mSelectTextPaint);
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

    @Override
    protected void onPreviewHook() {
        // Sets the library's scheme paint to outline style before drawing begins.
        mSchemePaint.setStyle(Paint.Style.STROKE);
    }
}
