/*
 * Part of the stand-in for burhanrashid52 PhotoEditor (ja.burhanrashid52.photoeditor): the drawing layer of a
 * PhotoEditorView, finger strokes kept as paths over the source image. ja.burhanrashid52:photoeditor is not
 * served, and the served com.burhanrashid52:photoeditor:3.0.2 does not match the app (OnSaveBitmap has no
 * onFailure, OnPhotoEditorListener adds onTouchSourceImage), so this package replaces the library.
 */
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps each finger stroke as its own Path and Paint and redraws them all in onDraw, so that
 * PhotoEditor can receive a finished stroke through StrokeListener and later remove that one
 * stroke on undo. There is no eraser mode here, unlike the library's BrushDrawingView.
 */
class BrushDrawingView extends View {

    interface StrokeListener {
        void onStrokeStarted();

        void onStrokeFinished(Object stroke);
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
    private boolean brushEnabled;
    private int brushColor = Color.BLACK;
    private float brushSize = 25f;
    private Stroke currentStroke;
    private float lastX;
    private float lastY;
    private StrokeListener strokeListener;

    BrushDrawingView(Context context) {
        super(context);
    }

    void setStrokeListener(StrokeListener strokeListener) {
        this.strokeListener = strokeListener;
    }

    void setBrushEnabled(boolean enabled) {
        brushEnabled = enabled;
    }

    boolean isBrushEnabled() {
        return brushEnabled;
    }

    void setBrushColor(int color) {
        brushColor = color;
    }

    void setBrushSize(float size) {
        brushSize = size;
    }

    int getStrokeCount() {
        return strokes.size();
    }

    boolean removeStroke(Object stroke) {
        boolean removed = strokes.remove(stroke);
        if (removed) {
            invalidate();
        }
        return removed;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke stroke : strokes) {
            canvas.drawPath(stroke.path, stroke.paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!brushEnabled) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                currentStroke = new Stroke(brushColor, brushSize);
                currentStroke.path.moveTo(x, y);
                currentStroke.path.lineTo(x + 0.1f, y + 0.1f);
                strokes.add(currentStroke);
                lastX = x;
                lastY = y;
                if (strokeListener != null) {
                    strokeListener.onStrokeStarted();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (currentStroke != null) {
                    // Every move event adds a curve segment, however short. The library instead
                    // skips moves smaller than a small touch tolerance.
                    currentStroke.path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (currentStroke != null) {
                    currentStroke.path.lineTo(lastX, lastY);
                    Stroke finished = currentStroke;
                    currentStroke = null;
                    invalidate();
                    if (strokeListener != null) {
                        strokeListener.onStrokeFinished(finished);
                    }
                }
                return true;
            default:
                return true;
        }
    }
}
