/*
 * A single-line text menu row: a FrameLayout with 18 dp padding on each side, a selector
 * background and one TextView that sits vertically centred at the start and is cut with an
 * ellipsis at the end. The row is always exactly itemHeight dp tall, whatever height its parent
 * offers. Each item carries an integer order and compares by it, so a list of items can be sorted
 * into menu order.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class CustomMenuItem extends FrameLayout implements Comparable<CustomMenuItem> {

    /**
     * Sort key used by compareTo; it defaults to 0 until setOrder is called.
     */
    private int order = 0;
    private TextView textView;
    /**
     * In dp, not pixels; onMeasure converts it on every pass.
     */
    private int itemHeight = 41;

    public CustomMenuItem(Context context) {
        super(context);

        setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);
        setBackgroundResource(R.drawable.menu_item_selector);

        textView = new TextView(context);
        textView.setLines(1);
        textView.setSingleLine(true);
        textView.setGravity(Gravity.LEFT);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTextColor(Tools.getAttrColor(context, R.attr.color_text_title));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        addView(textView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.CENTER_VERTICAL));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width follows the parent's spec, but the height spec is replaced with an EXACTLY
        // spec, so the row ignores both the parent's height limit and the text's own height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(itemHeight), MeasureSpec.EXACTLY));
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public CharSequence getTitle() {
        return textView.getText();
    }

    public TextView getTextView() {
        return textView;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int compareTo(CustomMenuItem m) {
        int k1 = this.getOrder();
        int k2 = m.getOrder();
        //升序排列
        return Integer.compare(k1, k2);
    }
}
