/*
 * A month grid for the haibin calendar view. It draws the selected day as a gradient pill and
 * marks scheme days with a small dot in the scheme's own colour. The day number's paint is chosen
 * by selection, scheme, today and month state. The library calls these hooks for each day cell it
 * draws.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import androidx.core.content.ContextCompat;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.MonthView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;

public class MeCalendarMonthView extends MonthView {
    private Paint circlePaint;

    public MeCalendarMonthView(Context context) {
        super(context);
    }

    @Override
    protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean isSelected) {
        // Half the difference between cell width and height, used to trim the longer side to a
        // square. The division is on ints, so a 61 x 40 cell gives 10, not 10.5.
        float width = Math.abs(mItemWidth - mItemHeight) / 2;

        Context context = SecureCommApplication.getContext();

        int startColor = ContextCompat.getColor(context, R.color.color_tags_tab_start);
        int endColor = ContextCompat.getColor(context, R.color.color_tags_tab_end);

        circlePaint = new Paint();
        // A new paint and gradient are made on each draw. Colours run from the cell's top-left
        // toward its lower right, and CLAMP repeats the end colours beyond the stops.
        Shader mShader = new LinearGradient(x, y, x + mItemWidth - width, y + mItemHeight, new int[] {startColor, endColor}, new float[] {0, 1}, Shader.TileMode.CLAMP);
        circlePaint.setShader(mShader);

        if (mItemWidth > mItemHeight) {
            // The radius is half the cell width, larger than half the square's side in this
            // branch, so the square draws as a circle. A 60 x 40 cell gives a 40 px circle from x
            // + 10 to x + 50.
            canvas.drawRoundRect(x + width, y, x + mItemWidth - width, y + mItemHeight, mItemWidth / 2, mItemWidth / 2, circlePaint);
        } else {
            canvas.drawRoundRect(x, y + width, x + mItemWidth, y + mItemHeight - width, mItemWidth / 2, mItemWidth / 2, circlePaint);
        }
        // Returning false tells the library not to also draw the scheme dot on the selected cell.
        return false;
    }

    @Override
    protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
        // A 4 dp square with 4 dp corner radii draws as a round dot. At density 2 it is 8 px wide,
        // centred horizontally and resting on the cell bottom.
        float radius = 4 * getContext().getResources().getDisplayMetrics().density;
        float cx = x + mItemWidth / 2f - radius / 2;
        float cy = y + mItemHeight - radius;

        Paint paint = new Paint();
        paint.setColor(calendar.getSchemeColor());
        canvas.drawRoundRect(cx, cy, cx + radius, cy + radius, radius, radius, paint);
    }

    @Override
    protected void onPreviewHook() {
        // Sets the library's scheme paint to outline style before drawing; the dot above uses its
        // own paint.
        mSchemePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
        // The library's baseline is relative to the cell, so the row's y is added.
        final float baselineY = mTextBaseLine + y;
        final int cx = x + mItemWidth / 2;
        final boolean isIntercepted = onCalendarIntercept(calendar);
        // A selected day always uses the selected text paint, even if it is today or has a scheme.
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
