/*
 * Shows a drawing dialog over a supplied bitmap, where the user can draw with three pen widths and
 * eight colours, undo strokes, and then send back either the unchanged bitmap or the drawn one
 * through a callback. The caller sets the bitmap, request code, message and callback before the
 * view is created. onCreateView then sizes the canvas to fit the screen at the image's aspect
 * ratio, centres it and wires the buttons. The pen-selection methods redraw the button icons
 * through setPenStyle and change stroke settings on the shared DrawableViewConfig. Both exit
 * buttons go through sendDataResult and then dismiss the dialog.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui2.view.util.Tools;

import me.panavtec.drawableview.DrawableView;
import me.panavtec.drawableview.DrawableViewConfig;

public class DrawDialogFragment extends DialogFragment {

    private static final String TAG = DrawDialogFragment.class.getSimpleName();

    /**
     * Sent back unchanged with every result; stays 0 unless setRequestCode is called.
     */
    private int request_code = 0;
    /**
     * While this is null, sendDataResult drops results without reporting anything.
     */
    public CallbackResult callbackResult;

    /**
     * The select methods map these sizes to stroke widths of 5, 13 and 21.
     */
    private enum PenSize {
        SMALL, MEDIUM, LARGE
    }

    /**
     * setPenStyle treats BLACK differently: it uses dedicated icon resources instead of tinting a
     * vector icon with the pen colour.
     */
    private enum ColorMode {
        BROWN, RED, YELLOW, GREEN, BLUE, PURPLE, WHITE, BLACK
    }

    /**
     * Must be set before onCreateView runs, because its size drives the canvas dimensions, it
     * becomes the canvas background, and the close button returns it as is.
     */
    private Bitmap imageBitmap;
    private int resourceId;
    private String imagePath = "";
    /**
     * Passed as the description on both the close path and the drawn-image path.
     */
    private String imageMessage;
    private Handler mHandler = new Handler();


    private View root_view;
    private DrawableView drawableView;
    /**
     * Created in onCreateView and handed to drawableView; the pen methods then change stroke width
     * and colour on this same object.
     */
    private DrawableViewConfig config;
    private ImageButton undoBtn;
    private ImageButton sPenBtn, mPenBtn, lPenBtn;
    private ImageButton brownPenBtn, redPenBtn, yellowPenBtn, greenPenBtn, bluePenBtn, purplePenBtn, whitePenBtn, blackPenBtn;
    private ProgressBar progressBar;
    private ColorMode colorMode;
    private PenSize penSize;
    /**
     * Computed in onCreateView; canvasWidth stays 0 if no activity is attached at that point.
     */
    private int canvasWidth, canvasHeight;

    public void setOnCallbackResult(CallbackResult callbackResult) {
        this.callbackResult = callbackResult;
    }

    /**
     * saveEditResult receives the stored request code, a bitmap and the stored message.
     */
    public interface CallbackResult {
        void saveEditResult(int request_code, Bitmap mediaObject, String description);

        void closeButtonAction();
    }

    /**
     * Builds the editor. It measures the usable screen, fits the image's aspect ratio inside it,
     * configures the drawing canvas with the default red medium pen, and attaches listeners for
     * the pens, undo, touch feedback and the two exit buttons.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        root_view = inflater.inflate(R.layout.dialog_media_picker, container, false);
        config = new DrawableViewConfig();

        drawableView = root_view.findViewById(R.id.paintView);
        progressBar = root_view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        // These defaults must match the red selection, the medium icon and the 13.0f stroke width
        // set further down.
        colorMode = ColorMode.RED;
        penSize = PenSize.MEDIUM;
        int windowsHeight = 0;
        int windowsWidth;
        float offsetY = 0;
        Drawable drawable = new BitmapDrawable(getResources(), imageBitmap);
        float imageHeight = drawable.getMinimumHeight();
        float imageWidth = drawable.getMinimumWidth();
        // Height over width of the image's intrinsic size. For example, a 1000 by 2500 bitmap
        // gives a ratio of 2.5.
        float ratio = imageHeight / imageWidth;
        float paintViewHeight = 0;
        if (getActivity() != null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity()
                    .getWindowManager()
                    .getDefaultDisplay()
                    .getMetrics(displayMetrics);
            windowsHeight = displayMetrics.heightPixels;
            int height = displayMetrics.heightPixels;
            int width = displayMetrics.widthPixels;

            Display display =
                    getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            // getRealSize includes system decorations. When it is taller than the metrics height,
            // the real height minus the navigation bar is used instead; for example, a real height
            // of 2400 with a 120 px bar gives 2280.
            display.getRealSize(size);

            if (size.y > height) {
                height = size.y - Tools.getNavigationBarHeight();
            }

            windowsHeight = height;
            windowsWidth = width;

            Log.i(TAG, "width: " + width + ", height: " + height);

            // The space left for the canvas below the status bar.
            paintViewHeight = (float) windowsHeight - Tools.getStatusBarHeight();

            // If the image is relatively taller than the available area, height is the limiting
            // side. For example, with a 1080 by 2200 area and a ratio of 2.5, canvasWidth is 880
            // and the view shifts right by 100. Otherwise the canvas takes the full width.
            if (ratio > paintViewHeight / windowsWidth) {
                canvasWidth = (int) (paintViewHeight / ratio);
                float offsetX = (windowsWidth - canvasWidth) / 2f;
                drawableView.setX(offsetX);
            } else {
                canvasWidth = width;
            }

        }

        undoBtn = root_view.findViewById(R.id.undo_btn);
        sPenBtn = root_view.findViewById(R.id.s_pen_btn);
        mPenBtn = root_view.findViewById(R.id.m_pen_btn);
        lPenBtn = root_view.findViewById(R.id.l_pen_btn);
        brownPenBtn = root_view.findViewById(R.id.brown_pen_btn);
        redPenBtn = root_view.findViewById(R.id.red_pen_btn);
        yellowPenBtn = root_view.findViewById(R.id.yellow_pen_btn);
        greenPenBtn = root_view.findViewById(R.id.green_pen_btn);
        bluePenBtn = root_view.findViewById(R.id.blue_pen_btn);
        purplePenBtn = root_view.findViewById(R.id.purple_pen_btn);
        whitePenBtn = root_view.findViewById(R.id.white_pen_btn);
        blackPenBtn = root_view.findViewById(R.id.black_pen_btn);

        undoBtn.setOnClickListener(v -> undoAction());

        sPenBtn.setOnClickListener(v -> selectSmallPen());

        mPenBtn.setOnClickListener(v -> selectMediumPen());

        lPenBtn.setOnClickListener(v -> selectLargePen());

        brownPenBtn.setOnClickListener(v -> selectBrownPen());

        redPenBtn.setOnClickListener(v -> selectRedPen());

        yellowPenBtn.setOnClickListener(v -> selectYellowPen());

        greenPenBtn.setOnClickListener(v -> selectGreenPen());

        bluePenBtn.setOnClickListener(v -> selectBluePen());

        purplePenBtn.setOnClickListener(v -> selectPurplePen());

        whitePenBtn.setOnClickListener(v -> selectWhitePen());

        blackPenBtn.setOnClickListener(v -> selectBlackPen());

        // Gives the medium button a red focused icon and marks red as selected, so the toolbar
        // matches the initial pen.
        setPenStyle(colorMode, penSize);
        redPenBtn.setSelected(true);

        // Same colour the red pen button applies later, although here it is read through
        // getResources instead of ContextCompat.
        config.setStrokeColor(getResources().getColor(R.color.colorRedPen));
        config.setShowCanvasBounds(true); // If the view is bigger than canvas, with this the user will see the bounds (Recommended)
        config.setStrokeWidth(13.0f);
        // Equal minimum and maximum zoom pin the zoom level at 1.
        config.setMinZoom(1.0f);
        config.setMaxZoom(1.0f);
        config.setCanvasWidth(canvasWidth);
        config.setBitmap(imageBitmap);
        // Has to follow the final canvasWidth. For example, 880 × 2.5 = 2200, or a width of 1080
        // with a ratio of 1.5 gives 1620.
        canvasHeight = (int) (canvasWidth * ratio);
        Log.i(TAG, "canvasWidth: " + canvasWidth + ", canvasHeight: " + canvasHeight);
        config.setCanvasHeight(canvasHeight);

        drawableView.setConfig(config);
        drawableView.setContext(getContext());
        // Hides both toolbars when a touch goes down and shows them again when it lifts, so they
        // do not cover the canvas while drawing.
        drawableView.setCallbackListener(event -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                root_view.findViewById(R.id.topFunctionLayout).setVisibility(View.INVISIBLE);
                root_view.findViewById(R.id.bottomFunctionLayout).setVisibility(View.INVISIBLE);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                root_view.findViewById(R.id.topFunctionLayout).setVisibility(View.VISIBLE);
                root_view.findViewById(R.id.bottomFunctionLayout).setVisibility(View.VISIBLE);
            }
        });
        // Centres the canvas vertically when it is shorter than the area; for example, (2200 −
        // 1620) / 2 = 290.
        if (canvasHeight < paintViewHeight) {
            offsetY = (paintViewHeight - canvasHeight) / 2f;
            drawableView.setY(offsetY);
        }
        Log.i(TAG, "canvas>>>" + "canvasHeight: " + canvasHeight + ", windowsHeight: "
                + windowsHeight + ", offsetY: " + offsetY
                + ", drawableViewHeight: " + drawableView.getMeasuredHeight());
        drawableView.refresh();

        // Close sends back the original bitmap, not the drawing, before dismissing.
        root_view.findViewById(R.id.bt_close).setOnClickListener(v21 -> {
            sendDataResult(imageBitmap, imageMessage);
            this.dismiss();
        });

        // Sends the drawn result from obtainBitmap, then shows the progress bar and dismisses the
        // dialog.
        root_view.findViewById(R.id.kanbanCopyBtn).setOnClickListener(v1 -> {
            //Send image to callback
            Bitmap bitmap = drawableView.obtainBitmap();
            sendDataResult(bitmap, imageMessage);
            progressBar.setVisibility(View.VISIBLE);
            DrawDialogFragment.this.dismiss();
        });

        return root_view;
    }

    /**
     * Resets all size icons to unfocused, then gives only the selected size button a focused icon.
     * For BLACK this is a fixed resource; for other colours it is a vector tinted with the pen
     * colour. The default branch covers BLACK, but its colour is never used because BLACK takes
     * the fixed-icon path.
     */
    private void setPenStyle(ColorMode colorMode, PenSize penSize) {
        resetAllStrokePen();
        // These starting values are the MEDIUM case, which only changes them for BLACK.
        int penSizeImgId = R.drawable.ic_pen_mid_focus;
        int penColorId = 0;
        ImageButton selectedPen = mPenBtn;
        switch (colorMode) {

            case BROWN:
                penColorId = R.color.colorBrownPen;
                break;

            case RED:
                penColorId = R.color.colorRedPen;
                break;

            case YELLOW:
                penColorId = R.color.colorYellowPen;
                break;

            case GREEN:
                penColorId = R.color.colorGreenPen;
                break;

            case BLUE:
                penColorId = R.color.colorBluePen;
                break;

            case PURPLE:
                penColorId = R.color.colorPurplePen;
                break;

            case WHITE:
                penColorId = R.color.colorWhitePen;
                break;

            default:
                penColorId = R.color.colorWhiteAlpha40;
                break;
        }
        switch (penSize) {
            case SMALL:
                selectedPen = sPenBtn;
                penSizeImgId = R.drawable.ic_pen_s_focus;
                if (colorMode == ColorMode.BLACK) {
                    penSizeImgId = R.drawable.ic_photo_pen_sk;
                }
                break;

            case MEDIUM:
                if (colorMode == ColorMode.BLACK) {
                    penSizeImgId = R.drawable.ic_photo_pen_midk;
                }
                selectedPen = mPenBtn;
                break;

            case LARGE:
                selectedPen = lPenBtn;
                penSizeImgId = R.drawable.ic_pen_l_focus;
                if (colorMode == ColorMode.BLACK) {
                    penSizeImgId = R.drawable.ic_photo_pen_ik;
                }
                break;
        }
        if (colorMode == ColorMode.BLACK) {
            selectedPen.setImageResource(penSizeImgId);
        } else {
            selectedPen.setImageDrawable(Tools.getVectorDrawableWithColor(penColorId, penSizeImgId));
        }

    }

    /**
     * Restores the unfocused icon on all three size buttons, so after setPenStyle exactly one
     * shows as focused.
     */
    private void resetAllStrokePen() {
        sPenBtn.setImageResource(R.drawable.ic_pen_s);
        mPenBtn.setImageResource(R.drawable.ic_pen_mid);
        lPenBtn.setImageResource(R.drawable.ic_pen_l);
    }

    /**
     * Clears the selected state on all eight colour buttons before the caller selects one.
     */
    private void clearAllColorPen() {
        brownPenBtn.setSelected(false);
        redPenBtn.setSelected(false);
        yellowPenBtn.setSelected(false);
        greenPenBtn.setSelected(false);
        bluePenBtn.setSelected(false);
        purplePenBtn.setSelected(false);
        whitePenBtn.setSelected(false);
        blackPenBtn.setSelected(false);
    }

    private void undoAction() {
        drawableView.undo();
    }

    /**
     * The new size is passed straight to setPenStyle, so updating penSize afterwards is safe. The
     * same pattern holds for the medium and large pens.
     */
    private void selectSmallPen() {
        setPenStyle(colorMode, PenSize.SMALL);
        penSize = PenSize.SMALL;
        config.setStrokeWidth(5.0f);
    }

    private void selectMediumPen() {
        setPenStyle(colorMode, PenSize.MEDIUM);
        penSize = PenSize.MEDIUM;
        config.setStrokeWidth(13.0f);
    }

    private void selectLargePen() {
        setPenStyle(colorMode, PenSize.LARGE);
        penSize = PenSize.LARGE;
        config.setStrokeWidth(21.0f);
    }

    /**
     * Each colour selection clears the colour buttons, tints the current size icon in the new
     * colour, stores the mode, marks its button and sets the stroke colour through the application
     * context. The other colours follow the same order.
     */
    private void selectBrownPen() {
        clearAllColorPen();
        setPenStyle(ColorMode.BROWN, penSize);
        colorMode = ColorMode.BROWN;
        brownPenBtn.setSelected(true);
        config.setStrokeColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorBrownPen));
    }

    private void selectRedPen() {
        clearAllColorPen();
        setPenStyle(ColorMode.RED, penSize);
        colorMode = ColorMode.RED;
        redPenBtn.setSelected(true);
        config.setStrokeColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorRedPen));
    }

    private void selectYellowPen() {
        clearAllColorPen();
        setPenStyle(ColorMode.YELLOW, penSize);
        colorMode = ColorMode.YELLOW;
        yellowPenBtn.setSelected(true);
        config.setStrokeColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorYellowPen));
    }

    private void selectGreenPen() {
        clearAllColorPen();
        setPenStyle(ColorMode.GREEN, penSize);
        colorMode = ColorMode.GREEN;
        greenPenBtn.setSelected(true);
        config.setStrokeColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorGreenPen));
    }

    private void selectBluePen() {
        clearAllColorPen();
        setPenStyle(ColorMode.BLUE, penSize);
        colorMode = ColorMode.BLUE;
        bluePenBtn.setSelected(true);
        config.setStrokeColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorBluePen));
    }

    private void selectPurplePen() {
        clearAllColorPen();
        setPenStyle(ColorMode.PURPLE, penSize);
        colorMode = ColorMode.PURPLE;
        purplePenBtn.setSelected(true);
        config.setStrokeColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorPurplePen));
    }

    private void selectWhitePen() {
        clearAllColorPen();
        setPenStyle(ColorMode.WHITE, penSize);
        colorMode = ColorMode.WHITE;
        whitePenBtn.setSelected(true);
        config.setStrokeColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorWhitePen));
    }

    private void selectBlackPen() {
        clearAllColorPen();
        setPenStyle(ColorMode.BLACK, penSize);
        colorMode = ColorMode.BLACK;
        blackPenBtn.setSelected(true);
        config.setStrokeColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorBlackPen));
    }

    /**
     * Forwards the stored request code with the given bitmap and description, but only when a
     * callback is registered.
     */
    private void sendDataResult(Bitmap bitmap, String description) {
        if (callbackResult != null) {
            callbackResult.saveEditResult(request_code, bitmap, description);
        }
    }

    /**
     * Removes the dialog title bar; requestWindowFeature must be called before the dialog's
     * content is added.
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Call before showing the dialog; the value is returned with every result.
     */
    public void setRequestCode(int value) {
        this.request_code = value;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Call before the view is created, because onCreateView reads this bitmap for sizing and as
     * the canvas background.
     */
    public void setBitmap(Bitmap bitmap) {
        this.imageBitmap = bitmap;
    }

    public void setImageMessage(String imageMessage) {
        this.imageMessage = imageMessage;
    }
}
