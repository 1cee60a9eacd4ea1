/*
 * Lets a TextView react to taps on ClickableSpans without allowing free text selection. A touch
 * down highlights the span under the finger as a selection, and the matching touch up calls that
 * span's onClick. A single shared instance is handed out by getInstance.
 */
package com.cymevia.securecomm.utils;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public class ClickableMovementMethod extends BaseMovementMethod {
    // 单例模式
    private static ClickableMovementMethod sInstance;
    public static ClickableMovementMethod getInstance() {
        if (sInstance == null) sInstance = new ClickableMovementMethod();
        return sInstance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts view coordinates into layout coordinates: with left padding 10 and scrollX
            // 30, a touch at x=50 maps to 50-10+30=70.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // 获取点击位置的ClickableSpans，如果找到一个或多个，则处理点击事件
            ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);

            // When spans overlap at the offset, only the first one found is used.
            if (links.length > 0) {
                if (action == MotionEvent.ACTION_UP) {
                    links[0].onClick(widget);
                } else {
                    Selection.setSelection(buffer,
                            buffer.getSpanStart(links[0]),
                            buffer.getSpanEnd(links[0]));
                }
                // 返回true表示我们已经处理了这个事件
                return true;
            } else {
                // A tap outside every span clears any highlight left by an earlier down event, and
                // returning false lets other handlers process the touch.
                Selection.removeSelection(buffer);
            }
        }
        return false;
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
        Selection.removeSelection(text);
    }

    @Override
    public boolean canSelectArbitrarily() {
        return false;
    }
}
