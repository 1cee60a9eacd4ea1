/*
 * Wraps an ImageView, inflated by init, in a FrameLayout whose onDraw clips the canvas to a
 * rectangle with rounded top corners. Callers pick the picture from a wallpaper string, a theme
 * color, a drawable, a file path or a URL; the last three delegate loading to Tools.
 * applyDefaultWallpaper and applyDefaultWhiteWallpaper do nothing before init, while the other
 * setters and display methods use imageBackground directly and need init to have run.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.data.NotificationMessage;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class CustomTopRoundImageView extends FrameLayout {

    private static String TAG = CustomTopRoundImageView.class.getSimpleName();

    ImageView imageBackground;

    public interface OnCallbackListener {
        void OnCashOutClick(NotificationMessage notificationMessage);
        void OnMessageClick(int position, NotificationMessage notificationMessage);
    }

    public CustomTopRoundImageView(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        // A FrameLayout normally skips onDraw when it has no background; clearing this flag makes
        // the clipping onDraw run.
        setWillNotDraw(false);
    }

    public CustomTopRoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public CustomTopRoundImageView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void init(Context context) {

        inflate(context, R.layout.custom_top_round_imageview_layout, this);

        imageBackground = findViewById(R.id.imageBackground);
    }

    public void setImageResource(int imageId) {
        imageBackground.setImageResource(imageId);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        imageBackground.setScaleType(scaleType);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageBackground.setImageBitmap(bitmap);
    }

    /**
     * wallPaperString is either the prefix DEFAULT_WALLPAPER_INDEX: followed by a wallpaper index,
     * or a drawable resource id as decimal text. Both forms are parsed as integers, so other text
     * throws NumberFormatException.
     */
    public void applyDefaultWallpaper(Context activity, String wallPaperString, boolean isAdjustableSize) {

        SyncTimeUtil.getTime();

        String defaultWallPaperIndex = wallPaperString;

        if(imageBackground != null) {

            int resourceid = 0;

            if(defaultWallPaperIndex.startsWith("DEFAULT_WALLPAPER_INDEX:")) {

                // Stripping the prefix from DEFAULT_WALLPAPER_INDEX:3 leaves 3, the index looked
                // up below.
                int defaultWallPaperIndexID = Integer.parseInt(defaultWallPaperIndex.replaceAll("DEFAULT_WALLPAPER_INDEX:", ""));

                // Dark mode looks the index up in the dark wallpaper set, otherwise in the light
                // set.
                if(PreferenceUtil.getInstance().getEnableDarkMode() == true) {
                    resourceid = DataGenerator.getDarkWallPaperResourceIdFromIndex(activity, defaultWallPaperIndexID);
                } else {
                    resourceid = DataGenerator.getWallPaperResourceIdFromIndex(activity, defaultWallPaperIndexID);
                }

                if (isAdjustableSize == true) {
                    // With adjustable size, index 1 is shown centred at its own size and every
                    // other index is cropped to fill the view.
                    if(defaultWallPaperIndexID == 1) {
                        imageBackground.setScaleType(ImageView.ScaleType.CENTER);
                    } else {
                        imageBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                } else {
                    //setImage에 비율을 깨트리지 않고 View안에 배치함
                    imageBackground.setScaleType(ImageView.ScaleType.CENTER);
                }
            } else { // the string holds a drawable resource id

                resourceid = Integer.valueOf(defaultWallPaperIndex);

                if (isAdjustableSize == true) {
                    // With adjustable size, the resource that DataGenerator reports as the default
                    // 00 image is centred and others are cropped to fill. Without adjustable size
                    // a resource id is always cropped, unlike the index form, which is then always
                    // centred.
                    if (DataGenerator.isDefault00ImageResourceId(activity, resourceid) == true) {
                        imageBackground.setScaleType(ImageView.ScaleType.CENTER);
                    } else {
                        imageBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }
                } else {
                    imageBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }

            imageBackground.setImageResource(resourceid);
        }
    }

    public void applyDefaultWhiteWallpaper() {

        if(imageBackground != null) {

            imageBackground.setScaleType(ImageView.ScaleType.CENTER);

            if (PreferenceUtil.getInstance().getEnableDarkMode() == true) {
                imageBackground.setImageResource(R.drawable.dark_wallpaper_00);
            } else {
                imageBackground.setImageResource(R.drawable.wallpaper_00);
            }
        }
    }

    /**
     * Sets the ImageView's background color from a theme attribute; an image already set is still
     * drawn over that color.
     */
    public void displayBackgroundByColor(Activity activity, int attributeid) {
        imageBackground.setScaleType(ImageView.ScaleType.CENTER);
        imageBackground.setBackgroundColor(Tools.getAttrColor(activity, attributeid));
    }

    public void displayImageByDrawable(Activity activity, int drawableID) {
        imageBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Tools.displayImageOriginal(activity, imageBackground, drawableID);
    }

    public void displayImageFromFilePath(Activity activity, String positionGoogleImage) {
        imageBackground.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Tools.displayImageFromFilePath(activity, imageBackground, positionGoogleImage);
    }

    /**
     * Unlike the other display methods, this one keeps the current scale type.
     */
    public void displayImageFromUrlWithCache(Activity activity, String googleImageURL) {
        Tools.displayImageFromUrlWithCache(activity, imageBackground, googleImageURL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Path path = new Path();
        int radius = Tools.dpToPx(32);

        int width = this.getWidth();
        int height = this.getHeight();
        // Radii come in x, y pairs per corner, clockwise from top-left: top-left, top-right,
        // bottom-right, bottom-left.
        float[] r = { 0, 0, 0, 0, 0, 0, 0, 0 };

        // only the top corners are rounded; the bottom radii stay 0
        r[0] = radius; //top-left radius in px
        r[1] = radius; //top-left radius in px
        r[2] = radius; //top-right radius in px
        r[3] = radius; //top-right radius in px

        path.addRoundRect(new RectF(0, 0, width, height), r, Path.Direction.CW);
        // The clip is applied before super.onDraw, so later drawing on this canvas is limited to
        // the rounded shape. The path is rebuilt from the current size on each draw, so it follows
        // resizes.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
