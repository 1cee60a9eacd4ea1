/*
 * Enlarges text at runtime by an increment scaled with display density. The View overload walks a
 * view tree and adds the increment to each TextView's current size. The Menu overload sets every
 * item title to an absolute size of 16 plus the increment.
 */
package com.cymevia.securecomm.ui2.view.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;

public class FontSizeUtil {

    public static void setTextSize(Context context, View view, int increment) {
        // A root that is not a ViewGroup, such as a lone TextView, is left unchanged.
        if (view instanceof ViewGroup) {
            // Button extends TextView, so the Button test must come first. An AppBarLayout's whole
            // subtree is skipped, not just the bar itself.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // buttons and app bars keep their size
                if (((ViewGroup) view).getChildAt(i) instanceof Button) {
                }
                else if (((ViewGroup) view).getChildAt(i) instanceof AppBarLayout) {
                } else if (((ViewGroup) view).getChildAt(i) instanceof TextView) {
                    TextView textView = (TextView) ((ViewGroup) view).getChildAt(i);
                    // This adds to the current size, so every call grows the text again. Example:
                    // 14 px text with increment 2 at density 3.0 becomes 20 px.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() + spToPixel(context, increment));
                } else {
                    setTextSize(context, ((ViewGroup) view).getChildAt(i), increment);
                }
            }
        }
    }

    public static void setTextSize(Context context, Menu menu, int increment) {
        MenuItem mi;
        SpannableString mNewTitle;
        AbsoluteSizeSpan ass;
        for (int i = 0; i < menu.size(); i++) {
            mi = menu.getItem(i);
            mNewTitle = new SpannableString(mi.getTitle());
            // The size is absolute, not additive: increment 2 at density 2.0 gives (2+16)*2 = 36
            // px whatever the earlier size was. dip=false means the value is in pixels.
            ass = new AbsoluteSizeSpan((int) spToPixel(context, increment + 16), false);
            mNewTitle.setSpan(ass, 0, mNewTitle.length(), 0);
            mi.setTitle(mNewTitle);
        }
    }

    public static float spToPixel(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * (metrics.density);
    }
}
