/*
 * Draws a blurred shadow whose top two corners are rounded, shifted down by 10 dp, in a shadow
 * colour picked from the dark-mode preference. All the work happens in onDraw. The constructors
 * only clear the will-not-draw flag.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class CustomTopRoundShadowView extends View {
    private static final String TAG = CustomTopRoundShadowView.class.getSimpleName();
    Paint paint;
    int mainColor;
    int shadowColor;

    public CustomTopRoundShadowView(Context context) {
        super(context);

        // Clears the will-not-draw flag so the framework calls onDraw for this view.
        setWillNotDraw(false);
    }

    public CustomTopRoundShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWillNotDraw(false);
    }

    public CustomTopRoundShadowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Context context = SecureCommApplication.getContext();

        mainColor = Color.RED;
        int shadowColor;
        // The preference is read on every draw, so a theme change shows up at the next redraw.
        if(PreferenceUtil.getInstance().getEnableDarkMode()) {
            shadowColor = ContextCompat.getColor(context, R.color.color_shadow_dark);
        } else {
            shadowColor = ContextCompat.getColor(context, R.color.color_shadow_light);
        }

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        int dy = Tools.dpToPx(10);
        int blurRadius = Tools.dpToPx(10);
        paint.setColor(shadowColor);
        // The blur softens every edge by blurRadius pixels, so the shadow fades out instead of
        // ending in a hard line.
        paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        Path path = new Path();

        int roundRadius = Tools.dpToPx(32);
        int width = getWidth();
        int height = getHeight();
        // The eight radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the top corners are rounded. Moving the rect down by dy pushes its bottom edge past
        // the view's height.
        path.addRoundRect(new RectF(0, dy, width, height + dy), new float[]{roundRadius, roundRadius, roundRadius, roundRadius, 0, 0, 0, 0}, Path.Direction.CW);
        canvas.drawPath(path, paint);
        super.onDraw(canvas);
    }
}
