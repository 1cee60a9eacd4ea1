/*
 * An image view that is always square, sized from the width it is offered.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class GridViewItem extends AppCompatImageView {
    public GridViewItem(@NonNull Context context) {
        super(context);
    }

    public GridViewItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions and heightMeasureSpec is ignored, so an
        // exact 120 px width gives a 120 px height.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
