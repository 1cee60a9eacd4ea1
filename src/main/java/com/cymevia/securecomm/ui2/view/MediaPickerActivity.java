/*
 * Reads an optional image id from the launching intent, shows that MediaStore image's mini
 * thumbnail, and after a short delay sizes a drawing canvas to the image view's width and the
 * thumbnail's aspect ratio, centered vertically over the image. The delayed setup and the buttons
 * all change one shared DrawableViewConfig, and the undo and save buttons act on the same
 * DrawableView. Saving compresses the drawn bitmap to a PNG in the cache directory, returns its
 * file Uri and finishes the activity.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import me.panavtec.drawableview.DrawableView;
import me.panavtec.drawableview.DrawableViewConfig;

/**
 * Lets the user draw over the thumbnail of a picked MediaStore image and returns the drawing as a
 * PNG file.
 */
public class MediaPickerActivity extends AppCompatActivity {

    private static final String TAG = "MediaPickerActivity";

    private DrawableView drawableView;
    private DrawableViewConfig config = new DrawableViewConfig();
    private ImageView preImageView;
    private Context mContext;

    private Handler mHandler = new Handler();
    /**
     * -1 means no image, and it stays so when the intent carries no extras; only ids above zero
     * trigger the thumbnail and canvas setup.
     */
    private int imageResourceId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_picker);
        mContext = MediaPickerActivity.this;
        if (getIntent().getExtras() != null) {
            // A missing extra reads as 0, which is treated like no image, since every later check
            // requires an id above zero.
            imageResourceId = getIntent().getIntExtra("imageResourceId", 0);
            if (imageResourceId > 0) {
                Log.d(TAG, "imageResourceId: " + imageResourceId);
                Toast.makeText(this, "imageResourceId: " + imageResourceId, Toast.LENGTH_SHORT).show();
            }
        }

        initUi();
    }

    private void initUi() {
        drawableView = findViewById(R.id.paintView);
        preImageView = findViewById(R.id.preImageView);

        if (imageResourceId > 0) {
            // Update the ImageView with the thumbnail of the picked image
            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(SecureCommApplication.getContext().getContentResolver(), imageResourceId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            final Drawable d = new BitmapDrawable(getResources(), bitmap);
            d.getMinimumHeight();
            Tools.displayImageDrawable(MediaPickerActivity.this, preImageView, d);
            Log.d(TAG, "preImageView>>>MaxHeight: " + preImageView.getMaxHeight() + ", Minimum: " + preImageView.getMinimumHeight() +
                    ", Height: " + preImageView.getHeight() + ", Measured: " + preImageView.getMeasuredHeight() + ", state: " + preImageView.getMeasuredHeightAndState() +
                    ", dMinHeight" + d.getMinimumHeight() + ", dWidth: " + d.getMinimumWidth() + ", dIntrinsicHeight" +
                    d.getIntrinsicHeight() + ", dIntrinsicWidth: " + d.getIntrinsicWidth());

            // Wait for the layout so the ImageView has its final size
            mHandler.postDelayed(() -> {
                Log.d(TAG, "preImageView>>>MaxHeight: " + preImageView.getMaxHeight() + ", Minimum: " + preImageView.getMinimumHeight() +
                        ", Height: " + preImageView.getHeight() + ", Measured: " + preImageView.getMeasuredHeight() + ", state: " + preImageView.getMeasuredHeightAndState() +
                        ", dMinHeight" + d.getMinimumHeight() + ", dWidth: " + d.getMinimumWidth() + ", dIntrinsicHeight" +
                        d.getIntrinsicHeight() + ", dIntrinsicWidth: " + d.getIntrinsicWidth());

                config.setStrokeColor(getResources().getColor(android.R.color.black));
                config.setShowCanvasBounds(true); // If the view is bigger than canvas, with this the user will see the bounds
                // The stroke starts at 20, so one click of the minus button reaches its floor of
                // 10.
                config.setStrokeWidth(20.0f);
                // Zoom is limited to between 1x and 3x.
                config.setMinZoom(1f);
                config.setMaxZoom(3f);

                // The canvas keeps the thumbnail's aspect ratio. For example, a 512x384 thumbnail
                // gives a ratio of 0.75, and a view 1080 px wide then gets an 810 px tall canvas.
                float imageRatio = (float) d.getMinimumHeight() / d.getMinimumWidth();
                // The width is read inside the delayed task because a view that has not been laid
                // out yet reports a width of 0.
                config.setCanvasWidth(preImageView.getWidth());
                int canvasHeight = (int) (preImageView.getWidth() * imageRatio);
                config.setCanvasHeight(canvasHeight);
                drawableView.setConfig(config);
                // Center the canvas vertically over the image
                float yMargin = preImageView.getHeight() - canvasHeight;
                // For example, a 1200 px tall view and an 810 px canvas give a margin of (1200 -
                // 810) / 2 = 195 px. A canvas taller than the view gives a negative margin and is
                // shifted upward.
                yMargin = yMargin / 2;
                drawableView.setY(yMargin);
            }, 500);
        }

        // The variable names are crossed with the ids: increaseButton holds the minus button and
        // decreaseButton holds the plus button. The listeners below follow the ids.
        Button increaseButton = findViewById(R.id.strokeWidthMinusButton);
        Button decreaseButton = findViewById(R.id.strokeWidthPlusButton);
        Button changeColorButton = findViewById(R.id.changeColorButton);
        Button undoButton = findViewById(R.id.undoButton);
        Button obtainBitmap = findViewById(R.id.obtainButton);

        // Each click of the plus button adds 10 to the stroke width.
        decreaseButton.setOnClickListener(v -> config.setStrokeWidth(config.getStrokeWidth() + 10));

        // Each click subtracts 10 but never goes below 10. For example, 20 becomes 10, and 15 also
        // becomes 10 because max(5, 10) is 10.
        increaseButton.setOnClickListener(v -> config.setStrokeWidth(Math.max(config.getStrokeWidth() - 10, 10)));

        changeColorButton.setOnClickListener(v -> {
            Random random = new Random();
            // Alpha is fixed at 255, so every new colour is opaque, and each channel is drawn from
            // 0 to 255.
            config.setStrokeColor(Color.argb(255, random.nextInt(256),
                    random.nextInt(256), random.nextInt(256)));
        });

        undoButton.setOnClickListener(v -> drawableView.undo());

        obtainBitmap.setOnClickListener(v -> {
            Bitmap bitmap = drawableView.obtainBitmap();

            Intent result = new Intent();
            // A bitmap of the canvas is too large for the result intent, so the drawing is saved as a
            // PNG in the cache and the caller reads that file from the data Uri of an OK result. When
            // it cannot be saved, the result stays RESULT_CANCELED.
            File file = new File(getCacheDir(), "media_picker_drawing.png");
            // The same file name is used on every save, so a new drawing overwrites the previous
            // one.
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    result.setData(Uri.fromFile(file));
                    setResult(RESULT_OK, result);
                }
            } catch (IOException e) {
            }
            // The activity finishes whether or not the save worked.
            finish();
        });
    }
}
