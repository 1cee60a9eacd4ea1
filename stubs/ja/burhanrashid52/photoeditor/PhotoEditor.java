/*
 * Stand-in for burhanrashid52 PhotoEditor's ja.burhanrashid52.photoeditor.PhotoEditor. ja.burhanrashid52:photoeditor
 * is not served, and the served com.burhanrashid52:photoeditor:3.0.2 does not match the app (OnSaveBitmap has no
 * onFailure, OnPhotoEditorListener adds onTouchSourceImage), so this package replaces the library. It edits a
 * PhotoEditorView: brush strokes on its drawing layer, texts added as views that can be dragged (and pinched
 * when text scaling is on) and tapped to edit, undo of the last stroke or text, and saveAsBitmap rendering the
 * whole view.
 */
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the brush strokes and the added texts of a PhotoEditorView into one undo list. A stroke
 * enters the list when the StrokeListener reports it finished, and a text when addText adds it;
 * undo removes the newest entry of either kind. Each text here is a plain TextView with a dashed
 * frame and no close button. In the library, an added text has a close icon that deletes it, but
 * in this stub a text can leave the photo only through undo.
 */
public class PhotoEditor {

    /** One undoable edit: a brush stroke or an added text view. */
    private static final class Edit {
        final ViewType type;
        final Object stroke;
        final View view;

        Edit(ViewType type, Object stroke, View view) {
            this.type = type;
            this.stroke = stroke;
            this.view = view;
        }
    }

    private final Context context;
    private final PhotoEditorView parentView;
    private final BrushDrawingView brushDrawingView;
    private final boolean pinchTextScalable;
    private final List<Edit> edits = new ArrayList<>();
    private final List<View> addedViews = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnPhotoEditorListener listener;

    private PhotoEditor(Builder builder) {
        context = builder.context;
        parentView = builder.parentView;
        pinchTextScalable = builder.pinchTextScalable;
        brushDrawingView = parentView.getBrushDrawingView();
        brushDrawingView.setStrokeListener(new BrushDrawingView.StrokeListener() {
            @Override
            public void onStrokeStarted() {
                if (listener != null) {
                    listener.onStartViewChangeListener(ViewType.BRUSH_DRAWING);
                }
            }

            @Override
            public void onStrokeFinished(Object stroke) {
                edits.add(new Edit(ViewType.BRUSH_DRAWING, stroke, null));
                if (listener != null) {
                    listener.onStopViewChangeListener(ViewType.BRUSH_DRAWING);
                    listener.onAddViewListener(ViewType.BRUSH_DRAWING, brushDrawingView.getStrokeCount());
                }
            }
        });
    }

    public void setOnPhotoEditorListener(OnPhotoEditorListener listener) {
        this.listener = listener;
    }

    /** Turns finger drawing on the photo on or off (off lets added texts be dragged and tapped). */
    public void setBrushDrawingMode(boolean brushDrawingMode) {
        brushDrawingView.setBrushEnabled(brushDrawingMode);
    }

    public void setBrushColor(int color) {
        brushDrawingView.setBrushColor(color);
    }

    /** Brush width in pixels, for the strokes drawn from now on. */
    public void setBrushSize(float size) {
        brushDrawingView.setBrushSize(size);
    }

    /** Adds a text in the middle of the photo; brush drawing is turned off so it can be placed. */
    public void addText(String text, TextStyleBuilder styleBuilder) {
        brushDrawingView.setBrushEnabled(false);
        final TextView textView = new TextView(context);
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        textView.setPadding(padding, padding, padding, padding);
        if (styleBuilder != null) {
            styleBuilder.applyStyle(textView);
        }
        textView.setOnTouchListener(new TextTouchListener(textView));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        clearHelperBox();
        parentView.addView(textView, params);
        showHelperBox(textView);
        addedViews.add(textView);
        edits.add(new Edit(ViewType.TEXT, null, textView));
        if (listener != null) {
            listener.onAddViewListener(ViewType.TEXT, addedViews.size());
        }
    }

    /** Changes the text and look of a text added before (the view given to onEditTextChangeListener). */
    public void editText(View view, String inputText, TextStyleBuilder styleBuilder) {
        if (!(view instanceof TextView) || !addedViews.contains(view)) {
            return;
        }
        TextView textView = (TextView) view;
        textView.setText(inputText);
        if (styleBuilder != null) {
            styleBuilder.applyStyle(textView);
        }
    }

    /** Takes back the last stroke or added text; false when there is nothing to undo. */
    public boolean undo() {
        if (edits.isEmpty()) {
            return false;
        }
        Edit edit = edits.remove(edits.size() - 1);
        if (edit.type == ViewType.BRUSH_DRAWING) {
            brushDrawingView.removeStroke(edit.stroke);
            if (listener != null) {
                listener.onRemoveViewListener(ViewType.BRUSH_DRAWING, brushDrawingView.getStrokeCount());
            }
        } else {
            parentView.removeView(edit.view);
            addedViews.remove(edit.view);
            if (listener != null) {
                listener.onRemoveViewListener(edit.type, addedViews.size());
            }
        }
        return true;
    }

    /** Removes the selection frame from every added text. */
    public void clearHelperBox() {
        for (View view : addedViews) {
            view.setBackground(null);
        }
    }

    /** Renders the photo with its strokes and texts (without selection frames) into a bitmap. */
    public void saveAsBitmap(final OnSaveBitmap onSaveBitmap) {
        Runnable render = () -> {
            Bitmap bitmap;
            try {
                clearHelperBox();
                int width = parentView.getWidth();
                int height = parentView.getHeight();
                if (width <= 0 || height <= 0) {
                    throw new IllegalStateException("PhotoEditorView has not been laid out");
                }
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                parentView.draw(new Canvas(bitmap));
            } catch (Exception e) {
                onSaveBitmap.onFailure(e);
                return;
            }
            onSaveBitmap.onBitmapReady(bitmap);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            render.run();
        } else {
            mainHandler.post(render);
        }
    }

    private void showHelperBox(View view) {
        GradientDrawable frame = new GradientDrawable();
        float density = context.getResources().getDisplayMetrics().density;
        frame.setColor(Color.TRANSPARENT);
        frame.setStroke(Math.max(1, (int) (2 * density)), Color.WHITE, 6 * density, 4 * density);
        view.setBackground(frame);
    }

    /** Drags an added text, scales it with two fingers when allowed, and reports a tap for editing. */
    private final class TextTouchListener implements View.OnTouchListener {
        private final TextView textView;
        private final ScaleGestureDetector scaleDetector;
        private final int touchSlop;
        private float downRawX;
        private float downRawY;
        private float startTranslationX;
        private float startTranslationY;
        private boolean moved;

        TextTouchListener(TextView textView) {
            this.textView = textView;
            this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            this.scaleDetector = new ScaleGestureDetector(context,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            float scale = Math.max(0.5f, Math.min(10f,
                                    textView.getScaleX() * detector.getScaleFactor()));
                            textView.setScaleX(scale);
                            textView.setScaleY(scale);
                            moved = true;
                            return true;
                        }
                    });
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (brushDrawingView.isBrushEnabled()) {
                return false;
            }
            if (pinchTextScalable) {
                scaleDetector.onTouchEvent(event);
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    startTranslationX = textView.getTranslationX();
                    startTranslationY = textView.getTranslationY();
                    moved = false;
                    clearHelperBox();
                    showHelperBox(textView);
                    textView.bringToFront();
                    if (listener != null) {
                        listener.onStartViewChangeListener(ViewType.TEXT);
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                        float dx = event.getRawX() - downRawX;
                        float dy = event.getRawY() - downRawY;
                        if (moved || Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                            moved = true;
                            textView.setTranslationX(startTranslationX + dx);
                            textView.setTranslationY(startTranslationY + dy);
                        }
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (listener != null) {
                        listener.onStopViewChangeListener(ViewType.TEXT);
                        if (!moved) {
                            listener.onEditTextChangeListener(textView, textView.getText().toString(),
                                    textView.getCurrentTextColor());
                        }
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (listener != null) {
                        listener.onStopViewChangeListener(ViewType.TEXT);
                    }
                    return true;
                default:
                    return true;
            }
        }
    }

    public static class Builder {
        private final Context context;
        private final PhotoEditorView parentView;
        private boolean pinchTextScalable = true;

        public Builder(Context context, PhotoEditorView photoEditorView) {
            this.context = context;
            this.parentView = photoEditorView;
        }

        public Builder setPinchTextScalable(boolean pinchTextScalable) {
            this.pinchTextScalable = pinchTextScalable;
            return this;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }
}
