/*
 * Stand-in for lzyzsd CircleProgress's com.github.lzyzsd.circleprogress.DonutProgress. The served 1.1.0 lacks
 * get/setStartingDegree, which RtcCallFragment uses, and 1.2.1 is not served, so this replaces the library: a
 * View drawing a donut ring (unfinished ring, finished arc from the starting degree, clockwise) with the
 * percentage in its centre. Default look: 10dp ring, blue arc on a light grey ring, 18sp text.
 */
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class DonutProgress extends View {
    private static final int DEFAULT_FINISHED_COLOR = Color.rgb(66, 145, 241);
    private static final int DEFAULT_UNFINISHED_COLOR = Color.rgb(204, 204, 204);
    private static final int DEFAULT_MAX = 100;
    private static final int DEFAULT_SIZE_DP = 100;

    private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringRect = new RectF();

    private float progress;
    private int max = DEFAULT_MAX;
    private int startingDegree;
    private float strokeWidth;

    public DonutProgress(Context context) {
        this(context, null);
    }

    public DonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The AttributeSet is never read in this stub, so XML attributes such as colours, stroke
        // width or progress have no effect, unlike the library, which reads its styled attributes.
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                getResources().getDisplayMetrics());
        finishedPaint.setColor(DEFAULT_FINISHED_COLOR);
        finishedPaint.setStyle(Paint.Style.STROKE);
        finishedPaint.setStrokeWidth(strokeWidth);
        unfinishedPaint.setColor(DEFAULT_UNFINISHED_COLOR);
        unfinishedPaint.setStyle(Paint.Style.STROKE);
        unfinishedPaint.setStrokeWidth(strokeWidth);
        textPaint.setColor(DEFAULT_FINISHED_COLOR);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
                getResources().getDisplayMetrics()));
    }

    public void setProgress(float progress) {
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setProgress(int progress) {
        setProgress((float) progress);
    }

    public int getStartingDegree() {
        return startingDegree;
    }

    /** The angle the finished arc starts at, clockwise from 3 o'clock. */
    public void setStartingDegree(int startingDegree) {
        this.startingDegree = startingDegree;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_SIZE_DP,
                getResources().getDisplayMetrics());
        setMeasuredDimension(resolveSize(defaultSize, widthMeasureSpec), resolveSize(defaultSize, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height);
        if (diameter <= 0) {
            return;
        }
        float inset = strokeWidth / 2;
        float left = getPaddingLeft() + (width - diameter) / 2;
        float top = getPaddingTop() + (height - diameter) / 2;
        ringRect.set(left + inset, top + inset, left + diameter - inset, top + diameter - inset);

        float sweep = max > 0 ? progress / max * 360f : 0;
        canvas.drawArc(ringRect, startingDegree + sweep, 360f - sweep, false, unfinishedPaint);
        canvas.drawArc(ringRect, startingDegree, sweep, false, finishedPaint);

        String text = Math.round(max > 0 ? progress * 100f / max : 0) + "%";
        float baseline = ringRect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, ringRect.centerX(), baseline, textPaint);
    }
}
