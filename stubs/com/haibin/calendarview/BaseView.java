/*
 * Part of the stand-in for haibin CalendarView (com.haibin:calendarview, not served): the common base of the
 * month and week views that draw days. It holds the cell size, text baseline and paints the drawing hooks of
 * MonthView, WeekView and RangeMonthView use, fills its days with the CalendarView's schemes, and passes taps
 * on a day to the CalendarView.
 */
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Subclasses refill mItems in updateItems, then applySchemes copies each day's mark from the
 * delegate's map, keyed by yyyyMMdd, and clears marks on days missing from it. onSizeChanged
 * derives the cell size and the baseline that centres text vertically, and resets previewDone so
 * ensurePreview runs onPreviewHook once per size. A tap counts only if the finger moved less than
 * the touch slop on both axes. Its cell is row × 7 + column: on a 700×600 page, a tap at (250,
 * 130) picks item 9. Without a delegate, every day is in range and rows are 50dp.
 */
public abstract class BaseView extends View {
    static final int COLUMNS = 7;

    protected int mItemWidth;
    protected int mItemHeight;
    protected float mTextBaseLine;

    protected Paint mCurMonthTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mOtherMonthTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mCurDayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mSchemeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mSelectTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mSchemePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    CalendarView mDelegate;
    final List<Calendar> mItems = new ArrayList<>();

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean previewDone;

    public BaseView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics());
        int accent = resolveAccentColor(context);
        setupTextPaint(mCurMonthTextPaint, 0xFF333333, textSize);
        setupTextPaint(mOtherMonthTextPaint, 0xFFBBBBBB, textSize);
        setupTextPaint(mCurDayTextPaint, accent, textSize);
        mCurDayTextPaint.setFakeBoldText(true);
        setupTextPaint(mSchemeTextPaint, 0xFF333333, textSize);
        setupTextPaint(mSelectTextPaint, Color.WHITE, textSize);
        mSchemePaint.setStyle(Paint.Style.FILL);
        mSchemePaint.setColor(accent);
        mSelectedPaint.setStyle(Paint.Style.FILL);
        mSelectedPaint.setColor(accent);
    }

    private static void setupTextPaint(Paint paint, int color, float textSize) {
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private static int resolveAccentColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return 0xFF3F51B5;
    }

    /** Called once the cell size is known (and again when it changes), before drawing. */
    protected abstract void onPreviewHook();

    /** Whether the CalendarView's intercept listener blocks this day. */
    protected boolean onCalendarIntercept(Calendar calendar) {
        return mDelegate != null && mDelegate.isIntercepted(calendar);
    }

    /** Whether the day lies inside the CalendarView's range. */
    boolean isInRange(Calendar calendar) {
        return mDelegate == null || mDelegate.isInRange(calendar);
    }

    /** The rows of cells this view shows. */
    abstract int getRowCount();

    /** Refills the days and their schemes. */
    abstract void updateItems();

    void applySchemes() {
        Map<String, Calendar> schemes = mDelegate == null ? null : mDelegate.getSchemeMap();
        for (Calendar day : mItems) {
            Calendar scheme = schemes == null ? null : schemes.get(day.toString());
            if (scheme != null) {
                day.setScheme(scheme.getScheme() != null ? scheme.getScheme() : "");
                day.setSchemeColor(scheme.getSchemeColor());
            } else {
                day.setScheme(null);
                day.setSchemeColor(0);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int itemHeight = mDelegate != null ? mDelegate.getItemHeight()
                : (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
        setMeasuredDimension(width, resolveSize(itemHeight * getRowCount(), heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mItemWidth = w / COLUMNS;
        mItemHeight = getRowCount() > 0 ? h / getRowCount() : h;
        Paint.FontMetrics metrics = mCurMonthTextPaint.getFontMetrics();
        mTextBaseLine = mItemHeight / 2f - (metrics.ascent + metrics.descent) / 2f;
        previewDone = false;
    }

    /** Runs onPreviewHook before the first drawing at the current size. */
    void ensurePreview() {
        if (!previewDone && mItemWidth > 0 && mItemHeight > 0) {
            previewDone = true;
            onPreviewHook();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) < touchSlop && Math.abs(event.getY() - downY) < touchSlop
                        && mItemWidth > 0 && mItemHeight > 0) {
                    int column = Math.min(COLUMNS - 1, (int) (event.getX() / mItemWidth));
                    int row = (int) (event.getY() / mItemHeight);
                    int index = row * COLUMNS + column;
                    if (index >= 0 && index < mItems.size() && mDelegate != null) {
                        performClick();
                        mDelegate.onDayClicked(mItems.get(index));
                    }
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
