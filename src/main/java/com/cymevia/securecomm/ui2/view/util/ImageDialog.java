/*
 * Each show call builds a new Dialog around a tappable ImageView and keeps it in the dialog field.
 * Tapping the image calls dismiss, which closes that dialog if it is still up and clears the
 * field, so a second dismiss does nothing.
 */
package com.cymevia.securecomm.ui2.view.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

/**
 * A borderless dialog that shows one drawable centred over a dimmed screen. A tap anywhere, or
 * back, closes it.
 */
public class ImageDialog {

    private final Activity activity;
    private Dialog dialog;

    public ImageDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(@DrawableRes int drawableRes) {
        // With no activity, or one that is finishing, nothing is shown and the field keeps
        // whatever it held before.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dialog = new Dialog(activity);
        // This has to come before setContentView, because the window's features are fixed once
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(drawableRes);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        dialog.setContentView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background drops the default dialog frame, so only the image
            // shows over the dim.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The field is cleared even when the dialog was already closed by back or an outside tap.
        dialog = null;
    }
}
