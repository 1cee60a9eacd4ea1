/*
 * Stand-in for panavtec DrawableView's me.panavtec.drawableview.DrawableView. The served 0.6.0 lacks setContext,
 * setCallbackListener and refresh, so this replaces the library: a View for finger drawing on a canvas of the
 * configured size, over the configured background bitmap. One finger draws a stroke with the config's current
 * colour and width; two fingers zoom between the config's min and max zoom and pan. undo() drops the last
 * stroke; obtainBitmap() renders background and strokes at canvas size.
 */
package me.panavtec.drawableview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class DrawableView extends View {

    /** Told about every touch event on the view. */
    public interface CallbackListener {
        void onTouchEvent(MotionEvent event);
    }

    private static final class Stroke {
        final Path path = new Path();
        final Paint paint;

        Stroke(int color, float width) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(color);
            paint.setStrokeWidth(width);
        }
    }

    private final List<Stroke> strokes = new ArrayList<>();
    private final Paint boundsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF canvasRect = new RectF();
    private final ScaleGestureDetector scaleDetector;

    private DrawableViewConfig config = new DrawableViewConfig();
    private Context hostContext;
    private CallbackListener callbackListener;

    private Stroke currentStroke;
    private float lastX;
    private float lastY;
    private float scale = 1f;
    private float translateX;
    private float translateY;
    private float panFocusX;
    private float panFocusY;
    private boolean zooming;

    public DrawableView(Context context) {
        this(context, null);
    }

    public DrawableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        hostContext = context;
        boundsPaint.setStyle(Paint.Style.STROKE);
        boundsPaint.setColor(Color.GRAY);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newScale = clampScale(scale * detector.getScaleFactor());
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();
                // Keep the canvas point under the fingers in place, then follow the fingers' movement.
                translateX = focusX - (focusX - translateX) * newScale / scale + (focusX - panFocusX);
                translateY = focusY - (focusY - translateY) * newScale / scale + (focusY - panFocusY);
                panFocusX = focusX;
                panFocusY = focusY;
                scale = newScale;
                clampTranslation();
                invalidate();
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                panFocusX = detector.getFocusX();
                panFocusY = detector.getFocusY();
                return true;
            }
        });
        refreshBoundsStroke();
    }

    public void setConfig(DrawableViewConfig config) {
        this.config = config != null ? config : new DrawableViewConfig();
        scale = clampScale(scale);
        clampTranslation();
        invalidate();
    }

    /** The context the view takes its display metrics from. */
    public void setContext(Context context) {
        if (context != null) {
            hostContext = context;
            refreshBoundsStroke();
        }
    }

    public void setCallbackListener(CallbackListener callbackListener) {
        this.callbackListener = callbackListener;
    }

    /** Takes up changes of the config (canvas size, bitmap, zoom limits) and redraws. */
    public void refresh() {
        refreshBoundsStroke();
        scale = clampScale(scale);
        clampTranslation();
        requestLayout();
        invalidate();
    }

    public void undo() {
        if (!strokes.isEmpty()) {
            Stroke removed = strokes.remove(strokes.size() - 1);
            if (removed == currentStroke) {
                currentStroke = null;
            }
            invalidate();
        }
    }

    /** Background bitmap and strokes rendered at canvas size (the view's size when no canvas size is set). */
    public Bitmap obtainBitmap() {
        int width = canvasWidth();
        int height = canvasHeight();
        Bitmap result = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        drawContent(canvas, width, height);
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (callbackListener != null) {
            callbackListener.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                zooming = false;
                startStroke(toCanvasX(event.getX()), toCanvasY(event.getY()));
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger turns the gesture into zoom and pan; the stroke just begun is dropped.
                zooming = true;
                if (currentStroke != null) {
                    strokes.remove(currentStroke);
                    currentStroke = null;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!zooming && currentStroke != null) {
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        extendStroke(toCanvasX(event.getHistoricalX(i)), toCanvasY(event.getHistoricalY(i)));
                    }
                    extendStroke(toCanvasX(event.getX()), toCanvasY(event.getY()));
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!zooming && currentStroke != null) {
                    currentStroke.path.lineTo(lastX, lastY);
                    invalidate();
                }
                currentStroke = null;
                break;
            case MotionEvent.ACTION_CANCEL:
                if (currentStroke != null) {
                    strokes.remove(currentStroke);
                    currentStroke = null;
                    invalidate();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(translateX, translateY);
        canvas.scale(scale, scale);
        int width = canvasWidth();
        int height = canvasHeight();
        canvas.clipRect(0, 0, width, height);
        drawContent(canvas, width, height);
        canvas.restore();
        if (config.isShowCanvasBounds()) {
            float half = boundsPaint.getStrokeWidth() / 2;
            canvas.drawRect(translateX + half, translateY + half,
                    translateX + width * scale - half, translateY + height * scale - half, boundsPaint);
        }
    }

    private void drawContent(Canvas canvas, int width, int height) {
        Bitmap background = config.getBitmap();
        if (background != null && !background.isRecycled()) {
            canvasRect.set(0, 0, width, height);
            canvas.drawBitmap(background, null, canvasRect, bitmapPaint);
        }
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }

    private void startStroke(float x, float y) {
        currentStroke = new Stroke(config.getStrokeColor(), config.getStrokeWidth());
        currentStroke.path.moveTo(x, y);
        // A tap alone leaves a dot.
        currentStroke.path.lineTo(x + 0.1f, y + 0.1f);
        strokes.add(currentStroke);
        lastX = x;
        lastY = y;
        invalidate();
    }

    private void extendStroke(float x, float y) {
        currentStroke.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
        lastX = x;
        lastY = y;
    }

    private float toCanvasX(float viewX) {
        return (viewX - translateX) / scale;
    }

    private float toCanvasY(float viewY) {
        return (viewY - translateY) / scale;
    }

    private int canvasWidth() {
        return config.getCanvasWidth() > 0 ? config.getCanvasWidth() : getWidth();
    }

    private int canvasHeight() {
        return config.getCanvasHeight() > 0 ? config.getCanvasHeight() : getHeight();
    }

    private float clampScale(float value) {
        float min = config.getMinZoom() > 0 ? config.getMinZoom() : 1f;
        float max = Math.max(min, config.getMaxZoom());
        return Math.max(min, Math.min(max, value));
    }

    /** Keeps the zoomed canvas covering the view where it can, and at the origin when it fits. */
    private void clampTranslation() {
        float scaledWidth = canvasWidth() * scale;
        float scaledHeight = canvasHeight() * scale;
        translateX = scaledWidth <= getWidth() ? 0 : Math.max(getWidth() - scaledWidth, Math.min(0, translateX));
        translateY = scaledHeight <= getHeight() ? 0 : Math.max(getHeight() - scaledHeight, Math.min(0, translateY));
    }

    private void refreshBoundsStroke() {
        boundsPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                hostContext.getResources().getDisplayMetrics()));
    }
}
