package com.cymevia.securecomm.ui2.view.transfrom;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Marks a GIF frame with a small "GIF" badge in its bottom-left corner: white bold text on a
 * half-transparent dark rounded box, sized relative to the frame. The output keeps the source
 * size; outWidth and outHeight are not used.
 */
public class WaterMarkTransform extends BitmapTransformation {
    private static final String ID = "com.cymevia.securecomm.ui2.view.transfrom.WaterMarkTransform";
    private static final byte[] ID_BYTES = ID.getBytes(StandardCharsets.UTF_8);
    private static final String MARK_TEXT = "GIF";

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        Bitmap.Config config = toTransform.getConfig() != null ? toTransform.getConfig() : Bitmap.Config.ARGB_8888;
        Bitmap result = pool.get(width, height, config);

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(toTransform, 0f, 0f, null);

        // The badge text is an eighth of the shorter side, and never below 8 px.
        float textSize = Math.max(8f, Math.min(width, height) / 8f);
        float padding = textSize / 3f;
        float margin = textSize / 2f;

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setFakeBoldText(true);

        Rect textBounds = new Rect();
        textPaint.getTextBounds(MARK_TEXT, 0, MARK_TEXT.length(), textBounds);

        RectF badge = new RectF(
                margin,
                height - margin - textBounds.height() - padding * 2,
                margin + textBounds.width() + padding * 2,
                height - margin);

        Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        badgePaint.setColor(Color.argb(0x80, 0, 0, 0));
        canvas.drawRoundRect(badge, padding, padding, badgePaint);
        canvas.drawText(MARK_TEXT, badge.left + padding - textBounds.left, badge.bottom - padding - textBounds.bottom, textPaint);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WaterMarkTransform;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
