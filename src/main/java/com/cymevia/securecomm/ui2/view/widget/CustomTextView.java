/*
 * Shows a text string inside an inflated ConstraintLayout and limits that container's height to
 * the value given to init. onMeasure measures once, then sets safeBoxConsLayout's height from
 * safeBoxMsgContentTxt's measured height or the cap, then measures again. Both views come from
 * init, so init must run before measuring.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.cymevia.securecomm.R;

public class CustomTextView extends ConstraintLayout {

    private static String TAG = CustomTextView.class.getSimpleName();

    private String textContent = "";

    ConstraintLayout safeBoxConsLayout;
    TextView safeBoxMsgContentTxt;

    /**
     * Pixel cap for safeBoxConsLayout; stays zero until init.
     */
    int consMaxHeight = 0;

    public CustomTextView(Context context, String textContent) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
    }

    /**
     * Calling init again inflates a second copy of the layout into this view.
     */
    public void init(Context context, String textContent, int height) {

        consMaxHeight = height;

        inflate(context, R.layout.custom_text_layout, this);

        safeBoxConsLayout = findViewById(R.id.safeBoxConsLayout);
        safeBoxMsgContentTxt = findViewById(R.id.safeBoxMsgContentTxt);

        // The container's height is recomputed from this text in the next onMeasure.
        safeBoxMsgContentTxt.setText(textContent);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures once so the text view's natural height is available to the check below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ViewGroup.LayoutParams layoutParams = safeBoxConsLayout.getLayoutParams();
        ViewGroup.LayoutParams contentLayoutParams = safeBoxMsgContentTxt.getLayoutParams();

        // Sizes the outer safeBoxConsLayout from the text view's measured height, capped at
        // consMaxHeight. A cap of 600 with text at 250 gives 250; text at 800 gives 600. The
        // children are then measured again so the new height applies in this pass.
        if(consMaxHeight > safeBoxMsgContentTxt.getMeasuredHeight()) {
            layoutParams.height = safeBoxMsgContentTxt.getMeasuredHeight();
            invalidate();
        } else {
            layoutParams.height = consMaxHeight;
            invalidate();
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }

}
