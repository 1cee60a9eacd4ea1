/*
 * Stand-in for panavtec DrawableView's me.panavtec.drawableview.DrawableViewConfig. The served 0.6.0 lacks
 * setBitmap (and its DrawableView lacks setContext, setCallbackListener and refresh), so this replaces the
 * library: the pen, zoom limits, canvas size and background bitmap of a DrawableView.
 */
package me.panavtec.drawableview;

import android.graphics.Bitmap;
import android.graphics.Color;

public class DrawableViewConfig {
    private int strokeColor = Color.BLACK;
    private float strokeWidth = 10f;
    private boolean showCanvasBounds;
    private float minZoom = 1f;
    private float maxZoom = 1f;
    private int canvasWidth;
    private int canvasHeight;
    private Bitmap bitmap;

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public boolean isShowCanvasBounds() {
        return showCanvasBounds;
    }

    public void setShowCanvasBounds(boolean showCanvasBounds) {
        this.showCanvasBounds = showCanvasBounds;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public int getCanvasWidth() {
        return canvasWidth;
    }

    public void setCanvasWidth(int canvasWidth) {
        this.canvasWidth = canvasWidth;
    }

    public int getCanvasHeight() {
        return canvasHeight;
    }

    public void setCanvasHeight(int canvasHeight) {
        this.canvasHeight = canvasHeight;
    }

    /** The picture drawn under the strokes and into obtainBitmap(), scaled to the canvas; null for none. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
