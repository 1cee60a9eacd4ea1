/*
 * Sizes itself to its first child's measured width and height, with the height capped at
 * MAX_HEIGHT dp converted to pixels, so any taller content has to be scrolled. The child is
 * measured directly with the specs this view receives, not with the unbounded height spec a
 * ScrollView normally gives its child. A child must already be attached at index 0 before the
 * first measure pass.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class AutoFitScrollView extends ScrollView {
    private static final String TAG = AutoFitScrollView.class.getSimpleName();
    /**
     * The cap is in dp and is converted to pixels on each measure pass, so its pixel value follows
     * the screen density.
     */
    private static final int MAX_HEIGHT = 286;

    public AutoFitScrollView(Context context) {
        super(context);
    }

    public AutoFitScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoFitScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AutoFitScrollView(Context context,
                             AttributeSet attrs,
                             int defStyle,
                             int defRes) {
        super(context, attrs, defStyle, defRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure the single child with our own specs and take its size.
        View c = getChildAt(0);
        c.measure(widthMeasureSpec, heightMeasureSpec);
        Log.i(TAG, "onMeasure, child.getMeasuredWidth(): " + c.getMeasuredWidth() + ", child" +
                ".getMeasuredHeight(): " + c.getMeasuredHeight());
        // Use the child's width and its height, capped at MAX_HEIGHT dp.
        setMeasuredDimension(
                c.getMeasuredWidth(),
                Math.min(c.getMeasuredHeight(), Tools.dip2px(MAX_HEIGHT)));
    }
}
