package com.cymevia.securecomm.ui2.view.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Builds a tinted copy of a drawable resource:
 * {@code DrawableHelper.withContext(ctx).withColor(R.color.x).withDrawable(R.drawable.y).tint().get()}.
 * The drawable is mutated before tinting, so other users of the same resource keep their colour.
 */
public class DrawableHelper {

    private final Context mContext;
    private int mColor;
    private Drawable mDrawable;
    private Drawable mWrappedDrawable;

    public DrawableHelper(Context context) {
        mContext = context;
    }

    public static DrawableHelper withContext(Context context) {
        return new DrawableHelper(context);
    }

    public DrawableHelper withDrawable(@DrawableRes int drawableRes) {
        mDrawable = ContextCompat.getDrawable(mContext, drawableRes);
        return this;
    }

    /**
     * Tint colour given as a colour resource id.
     */
    public DrawableHelper withColor(@ColorRes int colorRes) {
        mColor = ContextCompat.getColor(mContext, colorRes);
        return this;
    }

    /**
     * Tint colour given as an ARGB value.
     */
    public DrawableHelper withRawColor(@ColorInt int color) {
        mColor = color;
        return this;
    }

    public DrawableHelper tint() {
        if (mDrawable == null) {
            throw new NullPointerException("withDrawable() must be called before tint()");
        }
        mWrappedDrawable = DrawableCompat.wrap(mDrawable.mutate());
        DrawableCompat.setTint(mWrappedDrawable, mColor);
        return this;
    }

    public Drawable get() {
        if (mWrappedDrawable == null) {
            throw new NullPointerException("tint() must be called before get()");
        }
        return mWrappedDrawable;
    }
}
