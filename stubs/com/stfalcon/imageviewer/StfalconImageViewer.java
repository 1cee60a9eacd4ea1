/*
 * Stand-in for stfalcon's com.stfalcon.imageviewer.StfalconImageViewer (StfalconImageViewer, not served). A
 * working replacement: a full-screen dialog paging the images (a ViewPager of ImageViews filled by the
 * ImageLoader), with the overlay view on top, optional swipe up/down to dismiss, and dismiss, back-press and
 * image-change listeners. Pinch zoom of the library's image pages is not part of this stand-in.
 */
package com.stfalcon.imageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.stfalcon.imageviewer.listeners.OnBackPressListener;
import com.stfalcon.imageviewer.listeners.OnDismissListener;
import com.stfalcon.imageviewer.listeners.OnImageChangeListener;
import com.stfalcon.imageviewer.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a full-screen dialog around a ViewPager whose pages are new ImageViews, each filled by
 * the ImageLoader when the pager creates it. The overlay view is stacked on top, inside a black
 * root that handles swipe-to-dismiss. The constructor reads the Builder's settings, but the
 * listeners and swipeToDismiss are read from the Builder again each time an event arrives.
 * Releasing the back key calls the back-press listener and then dismiss(). When the dialog closes,
 * the overlay is detached from the root before the dismiss listener is called. After updateImages,
 * every page is rebuilt.
 */
public class StfalconImageViewer<T> {
    private final Builder<T> builder;
    private final Dialog dialog;
    private final ViewPager pager;
    private final ImagesAdapter<T> adapter;

    private StfalconImageViewer(Builder<T> builder) {
        this.builder = builder;
        Context context = builder.context;

        adapter = new ImagesAdapter<>(builder.images, builder.imageLoader);
        pager = new ViewPager(context);
        pager.setId(View.generateViewId());
        pager.setAdapter(adapter);
        if (builder.startPosition > 0 && builder.startPosition < adapter.getCount()) {
            pager.setCurrentItem(builder.startPosition, false);
        }
        // Added after the start position is set, so only user paging and updates are reported.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (builder.imageChangeListener != null) {
                    builder.imageChangeListener.onImageChange(position);
                }
            }
        });

        SwipeDismissLayout root = new SwipeDismissLayout(context, pager);
        root.addView(pager, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (builder.overlayView != null) {
            ViewGroup oldParent = (ViewGroup) builder.overlayView.getParent();
            if (oldParent != null) {
                oldParent.removeView(builder.overlayView);
            }
            root.addView(builder.overlayView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setOnKeyListener((d, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                if (builder.backPressListener != null) {
                    builder.backPressListener.onBackPressed();
                }
                dismiss();
                return true;
            }
            return false;
        });
        dialog.setOnDismissListener(d -> {
            if (builder.overlayView != null && builder.overlayView.getParent() == root) {
                root.removeView(builder.overlayView);
            }
            if (builder.dismissListener != null) {
                builder.dismissListener.onDismiss();
            }
        });
    }

    /** Shows the viewer. */
    public void show() {
        dialog.show();
    }

    /** Closes the viewer; the dismiss listener is told. */
    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /** The position of the image on screen. */
    public int currentPosition() {
        return pager.getCurrentItem();
    }

    /** Replaces the images, keeping the current position where it still exists. */
    public void updateImages(List<T> images) {
        adapter.setImages(images);
    }

    /** Builds the viewer for images, loaded into their pages by imageLoader. */
    public static class Builder<T> {
        private final Context context;
        private final List<T> images;
        private final ImageLoader<T> imageLoader;
        private View overlayView;
        private OnDismissListener dismissListener;
        private OnImageChangeListener imageChangeListener;
        private OnBackPressListener backPressListener;
        private boolean swipeToDismiss = true;
        private int startPosition;

        public Builder(Context context, List<T> images, ImageLoader<T> imageLoader) {
            this.context = context;
            this.images = images;
            this.imageLoader = imageLoader;
        }

        public Builder<T> withOverlayView(View overlayView) {
            this.overlayView = overlayView;
            return this;
        }

        public Builder<T> withDismissListener(OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public Builder<T> withImageChangeListener(OnImageChangeListener imageChangeListener) {
            this.imageChangeListener = imageChangeListener;
            return this;
        }

        public Builder<T> withBackPressListener(OnBackPressListener backPressListener) {
            this.backPressListener = backPressListener;
            return this;
        }

        public Builder<T> allowSwipeToDismiss(boolean allow) {
            this.swipeToDismiss = allow;
            return this;
        }

        public Builder<T> withStartPosition(int startPosition) {
            this.startPosition = startPosition;
            return this;
        }

        public StfalconImageViewer<T> build() {
            return new StfalconImageViewer<>(this);
        }

        public StfalconImageViewer<T> show() {
            StfalconImageViewer<T> viewer = build();
            viewer.show();
            return viewer;
        }
    }

    private static final class ImagesAdapter<T> extends PagerAdapter {
        private final List<T> images = new ArrayList<>();
        private final ImageLoader<T> imageLoader;

        ImagesAdapter(List<T> images, ImageLoader<T> imageLoader) {
            if (images != null) {
                this.images.addAll(images);
            }
            this.imageLoader = imageLoader;
        }

        void setImages(List<T> newImages) {
            images.clear();
            if (newImages != null) {
                images.addAll(newImages);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            imageLoader.loadImage(imageView, images.get(position));
            return imageView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Pages are rebuilt after updateImages.
            return POSITION_NONE;
        }
    }

    /** The dialog's root: a black backdrop that lets the pager be dragged up or down to close the viewer. */
    private final class SwipeDismissLayout extends FrameLayout {
        private final View target;
        private final int touchSlop;
        private float downX;
        private float downY;
        private boolean swiping;

        SwipeDismissLayout(Context context, View target) {
            super(context);
            this.target = target;
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            setBackgroundColor(Color.BLACK);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (!builder.swipeToDismiss) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getRawX();
                    downY = event.getRawY();
                    swiping = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downX;
                    float dy = event.getRawY() - downY;
                    if (event.getPointerCount() == 1 && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx) * 2) {
                        swiping = true;
                    }
                    break;
                default:
                    break;
            }
            return swiping;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!swiping) {
                return event.getActionMasked() == MotionEvent.ACTION_DOWN && builder.swipeToDismiss;
            }
            float dy = event.getRawY() - downY;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    target.setTranslationY(dy);
                    float fraction = Math.min(1f, Math.abs(dy) / Math.max(1, getHeight() / 2f));
                    getBackground().setAlpha((int) (255 * (1f - fraction)));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    swiping = false;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dy) > getHeight() / 4f) {
                        dismiss();
                    } else {
                        target.animate().translationY(0).setDuration(200).start();
                        getBackground().setAlpha(255);
                    }
                    return true;
                default:
                    return true;
            }
        }
    }
}
