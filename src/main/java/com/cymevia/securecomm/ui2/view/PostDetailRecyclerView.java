/*
 * Lets child views keep drags that are mostly sideways, while drags that are mostly vertical still
 * go to the list's normal interception and scrolling. The DOWN event records where the finger
 * started, and each MOVE compares the distance moved across with the distance moved down from that
 * point.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class PostDetailRecyclerView extends RecyclerView {
    /**
     * Raw screen coordinates of the last ACTION_DOWN, which later MOVE events measure from.
     */
    int downX, downY;
    float offsetX, offsetY;
    int dragthreshold = 30;
    private static final String TAG = "PostDetailRecyclerView";

    public PostDetailRecyclerView(@NonNull Context context) {
        super(context);
    }

    public PostDetailRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public PostDetailRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) e.getRawX();
                downY = (int) e.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                int moveX = (int) e.getRawX();
                int moveY = (int) e.getRawY();
                // For example, a move of 30 px across and 40 px down gives 0.75, which is above
                // 0.6, so interception is declined. With no vertical movement the ratio is
                // Infinity and interception is declined. With no movement at all it is NaN, which
                // fails the test.
                offsetX = Math.abs(moveX - downX);
                offsetY = Math.abs(moveY - downY);
                // Mostly horizontal moves are left to the children
                if (offsetX / offsetY > 0.6)
                    return false;
        }
        // DOWN events and mostly vertical moves leave the decision to RecyclerView.
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
