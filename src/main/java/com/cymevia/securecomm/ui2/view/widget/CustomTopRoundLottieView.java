/*
 * Hosts a Lottie animation view, inflated by init, in a FrameLayout clipped to rounded top corners
 * the same way as CustomTopRoundImageView. init also stores the listener that
 * onInterceptTouchEvent calls on touches. The two play methods load an animation from an asset
 * path or a URL and restart it from the beginning.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class CustomTopRoundLottieView extends FrameLayout {

    private static String TAG = CustomTopRoundLottieView.class.getSimpleName();

    LottieAnimationView fullCoverLottieView;

    OnCallbackListener onCallbackListener;

    public interface OnCallbackListener {
        void OnLottieViewClicked();
    }

    public CustomTopRoundLottieView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        setWillNotDraw(false);
    }

    public CustomTopRoundLottieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public CustomTopRoundLottieView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void init(Context context, OnCallbackListener onCallbackListener) {

        inflate(context, R.layout.custom_top_round_lottie_layout, this);

        fullCoverLottieView = findViewById(R.id.fullCoverLottieView);

        this.onCallbackListener = onCallbackListener;
    }

    /**
     * Every touch event that passes through interception calls the listener, so it can fire more
     * than once per gesture. It is called without a null check, so init must have set it.
     * Returning super's result normally leaves the event for the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        onCallbackListener.OnLottieViewClicked();
        return super.onInterceptTouchEvent(event);
    }

    public void playLottieAnimation(String lottiePath) {

        // Does nothing before init or for an empty path; a null path throws on isEmpty.
        if(fullCoverLottieView != null && !lottiePath.isEmpty()) {
            fullCoverLottieView.setAnimation(lottiePath);
            // Resetting progress to 0 before playing restarts a view that already showed an
            // animation.
            fullCoverLottieView.setProgress(0);
            fullCoverLottieView.playAnimation();
        }
    }

    public void playLottieUrlAnimation(String lottiePath) {

        if(fullCoverLottieView != null && !lottiePath.isEmpty()) {
            // Loads the animation from the network by URL instead of from assets.
            fullCoverLottieView.setAnimationFromUrl(lottiePath);
            fullCoverLottieView.setProgress(0);
            fullCoverLottieView.playAnimation();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Path path = new Path();
        int radius = Tools.dpToPx(32);

        int width = this.getWidth();
        int height = this.getHeight();
        float[] r = { 0, 0, 0, 0, 0, 0, 0, 0 };

        // only the top corners are rounded; the bottom radii stay 0
        r[0] = radius; //top-left radius in px
        r[1] = radius; //top-left radius in px
        r[2] = radius; //top-right radius in px
        r[3] = radius; //top-right radius in px

        path.addRoundRect(new RectF(0, 0, width, height), r, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
