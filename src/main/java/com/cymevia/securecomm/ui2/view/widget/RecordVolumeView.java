/*
 * Draws a recording-volume strip: a solid background (red in delete style, the primary colour
 * otherwise) with white vertical bars centred on the middle line. Each bar stands for one volume
 * sample, is 2dp wide and sits on a 4dp pitch. onMeasure works out how many bars fit, and onDraw
 * shows only the newest samples that fit. The setters only store values, so the caller must
 * invalidate the view to redraw.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class RecordVolumeView extends View {

    private static String TAG = "RecordVolumeView";


    private Paint mPaint;
    /**
     * Holds the caller's list by reference after setVolumeArray, so later additions by the caller
     * show on the next draw.
     */
    private ArrayList<Integer> mVolumeArray = new ArrayList<>();
    private int mCanvasWidth = 0;
    private int mCanvasHeight = 0;
    /**
     * Number of 4dp slots across the width. It is 0 until the first measure.
     */
    private int mDrawVolumeCount = 0;
    private boolean isDeleteStyle = false;


    public RecordVolumeView(Context context) {
        super(context);
        mPaint = new Paint();
    }

    public RecordVolumeView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
    }

    public RecordVolumeView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint = new Paint();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mCanvasWidth = getMeasuredWidth();
        mCanvasHeight = getMeasuredHeight();
        // For example, if Tools.dpToPx(4) returns 8, a 400px-wide view fits 50 bars.
        mDrawVolumeCount = mCanvasWidth / Tools.dpToPx(4);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isDeleteStyle) {
            mPaint.setColor(ContextCompat.getColor(SecureCommApplication.getInstance(), R.color.colorIconRed));
        } else {
            mPaint.setColor(ContextCompat.getColor(SecureCommApplication.getInstance(), R.color.colorPrimary));
        }
        // Fills the whole view with the style colour before the bars are drawn.
        canvas.drawRect(0, 0, getMeasuredWidth(), getMeasuredHeight(), mPaint);

        int left = 0;
        mPaint.setColor(Color.WHITE);

        // Only the most recent volumes that fit into the view width are drawn
        List<Integer> drawArray = new ArrayList<>();
        if (mVolumeArray.size() < mDrawVolumeCount) {
            drawArray = mVolumeArray;
        } else {
            // With 120 samples and room for 50, this takes indices 70 to 119. subList is a view
            // backed by mVolumeArray, not a copy.
            drawArray = mVolumeArray.subList(mVolumeArray.size() - mDrawVolumeCount, mVolumeArray.size());
        }

        for (int volume : drawArray) {
            // Bars have a minimum height of 4dp. Volumes above 4 are drawn at twice their value in
            // dp, so a volume of 10 gives a 20dp bar and a volume of 3 stays at 4dp.
            int calcVolume = Tools.dpToPx(4);
            if (volume > 4) calcVolume = Tools.dpToPx(volume * 2);
            // The bar extends half its height above and half below mCanvasHeight / 2, with x
            // advancing 4dp per sample.
            canvas.drawRect(left, mCanvasHeight / 2 - calcVolume / 2, left + Tools.dpToPx(2), mCanvasHeight / 2 + calcVolume / 2, mPaint);
            left += Tools.dpToPx(4);
        }
    }


    /**
     * Stores the reference only and does not trigger a redraw.
     */
    public void setVolumeArray(ArrayList<Integer> mVolumeArray) {
        this.mVolumeArray = mVolumeArray;
    }


    /**
     * Takes effect on the next onDraw. Nothing here invalidates the view.
     */
    public void setVolumeDeleteStyle(boolean isDelete) {
        this.isDeleteStyle = isDelete;
    }

}
