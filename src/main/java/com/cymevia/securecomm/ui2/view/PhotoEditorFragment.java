/*
 * Hosts a title-less dialog where the user draws on a supplied bitmap or places text on it, then
 * passes the result to a registered callback. The caller sets the bitmap, message and request code
 * before the view is built. onCreateView sizes the canvas to the image's aspect ratio, wires the
 * tool buttons and creates the editor engine. The colorMode and penSize fields hold the current
 * tool, and each color or size button goes through setPenStyle so the brush, the size icons and
 * the text color stay in step. mEditormode makes the single save button either save the drawing or
 * commit the pending text.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.util.Tools;

import ja.burhanrashid52.photoeditor.OnPhotoEditorListener;
import ja.burhanrashid52.photoeditor.OnSaveBitmap;
import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import ja.burhanrashid52.photoeditor.TextStyleBuilder;
import ja.burhanrashid52.photoeditor.ViewType;

public class PhotoEditorFragment extends DialogFragment implements OnPhotoEditorListener, View.OnClickListener {
    private final static String TAG = "PhotoEditorFragment";

    /**
     * Receives the result; when it is null, sendDataResult does nothing, so the edit is simply
     * dropped on save or close.
     */
    public CallbackResult callbackResult;

    /**
     * Echoed unchanged to saveEditResult so the caller can tell which request the result answers;
     * 0 unless setRequestCode is called.
     */
    private int request_code = 0;
    private int resourceId;
    /**
     * Must be set through setBitmap before onCreateView runs, because both the source image and
     * the aspect ratio are read from it there.
     */
    private Bitmap imageBitmap;
    String imageMessage;
    private String imagePath = "";

    private Handler mHandler = new Handler();

    private int mColorCode = 0;
    private ColorMode colorMode;
    private PenSize penSize;

    // Button
    private ImageButton undoBtn, textBtn;
    private ImageButton sPenBtn, mPenBtn, lPenBtn;
    private ImageButton brownPenBtn, redPenBtn, yellowPenBtn, greenPenBtn, bluePenBtn, purplePenBtn, whitePenBtn, blackPenBtn;

    /* PhotoEditor */
    private PhotoEditorView photoEditorView;
    private PhotoEditor mPhotoEditor;
    /**
     * Pixel size given to the editor view in onCreateView; canvasWidth also sets the width of the
     * text input in textAction.
     */
    private int canvasWidth, canvasHeight;

    private InputMethodManager mInputMethodManager;
    private EditText addTextEdTxt;
    private RelativeLayout addTextLayout;
    private RelativeLayout photoEditActionLayout;
    private Button saveCompleteBtn;

    private View root_view;
    /**
     * The text view the editor handed to onEditTextChangeListener; completeTextEdit replaces its
     * content when isEditingText is true.
     */
    private View currentTextView;
    /**
     * Chooses between editing currentTextView and adding a new text view in completeTextEdit,
     * which resets it to false.
     */
    private boolean isEditingText = false;
    ProgressBar progressBar;

    /**
     * DRAW makes the save button save the bitmap; TEXT makes it commit the typed text.
     */
    private EditorMode mEditormode;

    private enum EditorMode {
        DRAW, TEXT
    }

    private enum PenSize {
        SMALL, MEDIUM, LARGE
    }

    /**
     * Each constant maps to a color resource in the switch blocks of setPenStyle,
     * completeTextEdit, textAction and setEdtColor, so a new color must be added to all of them.
     */
    private enum ColorMode {
        BROWN, RED, YELLOW, GREEN, BLUE, PURPLE, WHITE, BLACK
    }

    /**
     * Implemented by the host; saveEditResult gets the request code, the output bitmap and the
     * message that came in through setImageMessage.
     */
    public interface CallbackResult {
        void saveEditResult(int request_code, Bitmap bitmap, String message);
        void closeButtonAction();
    }

    public void setOnCallbackResult(CallbackResult callbackResult) {
        this.callbackResult = callbackResult;
    }

    /**
     * Called by the editor engine when an existing text view is tapped: opens the text overlay
     * preloaded with that text and color, and flags the next commit as an edit.
     */
    @Override
    public void onEditTextChangeListener(View currentTextView, String text, int colorCode) {
        mEditormode = EditorMode.TEXT;
        isEditingText = true;
        this.currentTextView = currentTextView;
        mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        addTextLayout.setVisibility(View.VISIBLE);
        addTextEdTxt.requestFocus();
        addTextEdTxt.setText(text);
        addTextEdTxt.setTextColor(colorCode);
        // Matches the incoming color against each pen color so the matching color button is
        // highlighted; if none matches, the previous color stays selected. The select call then
        // recolors the input text through setEdtColor.
        if (colorCode == getResources().getColor(R.color.colorBrownPen)) {
            selectBrownPen();
        } else if (colorCode == getResources().getColor(R.color.colorRedPen)) {
            selectRedPen();
        } else if (colorCode == getResources().getColor(R.color.colorYellowPen)) {
            selectYellowPen();
        } else if (colorCode == getResources().getColor(R.color.colorGreenPen)) {
            selectGreenPen();
        } else if (colorCode == getResources().getColor(R.color.colorBluePen)) {
            selectBluePen();
        } else if (colorCode == getResources().getColor(R.color.colorPurplePen)) {
            selectPurplePen();
        } else if (colorCode == getResources().getColor(R.color.colorWhitePen)) {
            selectWhitePen();
        } else if (colorCode == getResources().getColor(R.color.colorBlackPen)) {
            selectBlackPen();
        }
    }

    @Override
    public void onAddViewListener(ViewType viewType, int numberOfAddedViews) {
    }

    @Override
    public void onRemoveViewListener(ViewType viewType, int numberOfAddedViews) {
    }

    @Override
    public void onStartViewChangeListener(ViewType viewType) {
    }

    @Override
    public void onStopViewChangeListener(ViewType viewType) {
    }

    @Override
    public void onClick(View view) {
        // A tap on the canvas removes the selection frame the engine draws around added views.
        if (view.getId() == R.id.photoEditorView) {
            if (mPhotoEditor != null) {
                mPhotoEditor.clearHelperBox();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Initialization order matters: the buttons are looked up before setPenStyle runs at the
        // end, and the engine is built before that call because setPenStyle sets the brush on it.
        root_view = inflater.inflate(R.layout.dialog_photo_editor, container, false);

        photoEditorView = root_view.findViewById(R.id.photoEditorView);
        photoEditorView.getSource().setImageBitmap(imageBitmap);

        mInputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        addTextEdTxt = root_view.findViewById(R.id.addTextEdTxt);

        addTextLayout = root_view.findViewById(R.id.addTextLayout);
        // Tapping the overlay around the input commits the text, so the user can leave text mode
        // without pressing the save button.
        addTextLayout.setOnClickListener(v -> {
            completeTextEdit();
        });
        addTextLayout.setVisibility(View.GONE);

        progressBar = root_view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        photoEditActionLayout = root_view.findViewById(R.id.photoEditActionLayout);

        colorMode = ColorMode.RED;
        penSize = PenSize.MEDIUM;
        mEditormode = EditorMode.DRAW;

        Drawable d = new BitmapDrawable(getResources(), imageBitmap);
        // Height-to-width ratio of the image, used to fit the canvas and to derive canvasHeight
        // from canvasWidth.
        float ratio = d.getMinimumHeight() / (float) d.getMinimumWidth();

        if (getActivity() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point realSize = new Point();
            display.getRealSize(realSize);
            // The metrics height can leave out system decorations; when the real display is
            // taller, the real height minus the navigation bar height from Tools is used.
            if (realSize.y > height)
                height = realSize.y - Tools.getNavigationBarHeight();

            int width = metrics.widthPixels;
            // Fits the canvas into the height left after the status bar and a 120dp reserve.
            // Example: image 1000x2000 gives ratio 2.0; with width 1080 and 1760 px available,
            // 1760/1080 ≈ 1.63 < 2.0, so canvasWidth = 1760/2 = 880 and canvasHeight = 1760. Wider
            // images take the full screen width.
            if (ratio > (height - Tools.getStatusBarHeight() - Tools.dpToPx(120)) / (float) width) {
                canvasWidth = (int) ((height - Tools.getStatusBarHeight() - Tools.dpToPx(120)) / ratio);
            } else {
                canvasWidth = width;
            }
        }

        undoBtn = root_view.findViewById(R.id.undo_btn);
        textBtn = root_view.findViewById(R.id.text_btn);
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

        // event listener
        undoBtn.setOnClickListener(v -> {
            undoAction();
        });

        textBtn.setOnClickListener(v -> {
            textAction();
        });
        sPenBtn.setOnClickListener(v -> {
            selectSmallPen();
        });
        mPenBtn.setOnClickListener(v -> {
            selectMediumPen();
        });
        lPenBtn.setOnClickListener(v -> {
            selectLargePen();
        });
        brownPenBtn.setOnClickListener(v -> {
            selectBrownPen();
        });
        redPenBtn.setOnClickListener(v -> {
            selectRedPen();
        });
        yellowPenBtn.setOnClickListener(v -> {
            selectYellowPen();
        });
        greenPenBtn.setOnClickListener(v -> {
            selectGreenPen();
        });
        bluePenBtn.setOnClickListener(v -> {
            selectBluePen();
        });
        purplePenBtn.setOnClickListener(v -> {
            selectPurplePen();
        });
        whitePenBtn.setOnClickListener(v -> {
            selectWhitePen();
        });
        blackPenBtn.setOnClickListener(v -> {
            selectBlackPen();
        });

        // Draw Mode Default
        redPenBtn.setSelected(true);

        mPhotoEditor = new PhotoEditor.Builder(getContext(), photoEditorView).setPinchTextScalable(true).build();
        mPhotoEditor.setOnPhotoEditorListener(this);
        // Freehand drawing is on from the start; completeTextEdit turns it back on after text
        // entry.
        mPhotoEditor.setBrushDrawingMode(true);
        setPenStyle(colorMode, penSize);

        // ImageSize Change
        photoEditorView.getLayoutParams().width = canvasWidth;
        // Keeps the image's aspect ratio, so the bitmap fills the view without letterboxing.
        canvasHeight = (int) (canvasWidth * ratio);
        photoEditorView.getLayoutParams().height = canvasHeight;
        photoEditorView.setOnClickListener(this);

        //close
        View close_btn = root_view.findViewById(R.id.bt_close);
        // Closing returns the unedited input bitmap and message, so any strokes or text are
        // discarded.
        close_btn.setOnClickListener(v -> {
            sendDataResult(imageBitmap, imageMessage);
            dismiss();
        });

        saveCompleteBtn = root_view.findViewById(R.id.kanbanCopyBtn);
        saveCompleteBtn.setOnClickListener(v -> {
            if (mEditormode == EditorMode.DRAW) {
                // Saving is asynchronous. On failure the progress bar is hidden again, the dialog
                // stays open and no result is sent.
                progressBar.setVisibility(View.VISIBLE);
                // The engine flattens the image with its strokes and text into a new bitmap and
                // returns it through the callback; the dialog is dismissed only after a result has
                // been sent.
                mPhotoEditor.saveAsBitmap(new OnSaveBitmap() {
                    @Override
                    public void onBitmapReady(Bitmap saveBitmap) {
                        sendDataResult(saveBitmap, imageMessage);
                        dismiss();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } else if (mEditormode == EditorMode.TEXT) {
                completeTextEdit();
                loadInterfaceUI(EditorMode.DRAW);
            }
        });

        return root_view;
    }

    /**
     * Applies a color and size to the brush and updates the size buttons: all three size icons are
     * reset to their plain form, then the chosen one gets a focused icon. Black uses dedicated
     * drawables; other colors tint the focused vector with the color resource through
     * Tools.getVectorDrawableWithColor. The caller stores the new color and size in the fields
     * itself.
     */
    private void setPenStyle(ColorMode colorMode, PenSize penSize) {
        resetAllStrokePen();
        // Changing tools also drops any selection frame around a text view.
        clearAllHelperBox();
        int color = 0;
        int penImage = R.drawable.ic_pen_mid_focus;
        ImageButton targetBtn = mPenBtn;

        switch (colorMode) {
            case BROWN:
                color = R.color.colorBrownPen;
                break;
            case RED:
                color = R.color.colorRedPen;
                break;
            case YELLOW:
                color = R.color.colorYellowPen;
                break;
            case GREEN:
                color = R.color.colorGreenPen;
                break;
            case BLUE:
                color = R.color.colorBluePen;
                break;
            case PURPLE:
                color = R.color.colorPurplePen;
                break;
            case WHITE:
                color = R.color.colorWhitePen;
                break;
            case BLACK:
                color = R.color.colorBlackPen;
                break;
            default:
                color = R.color.colorWhiteAlpha40;
        }

        mPhotoEditor.setBrushColor(getResources().getColor(color));

        switch (penSize) {
            case SMALL:
                if (colorMode == ColorMode.BLACK) {
                    penImage = R.drawable.ic_photo_pen_sk;
                } else {
                    penImage = R.drawable.ic_pen_s_focus;
                }
                // Brush widths step 5, 13, 21 for small, medium and large.
                mPhotoEditor.setBrushSize(5);
                targetBtn = sPenBtn;
                break;
            case MEDIUM:
                if (colorMode == ColorMode.BLACK) {
                    penImage = R.drawable.ic_photo_pen_midk;
                } else {
                    penImage = R.drawable.ic_pen_mid_focus;
                }
                mPhotoEditor.setBrushSize(13);
                targetBtn = mPenBtn;
                break;
            case LARGE:
                if (colorMode == ColorMode.BLACK) {
                    penImage = R.drawable.ic_photo_pen_ik;
                } else {
                    penImage = R.drawable.ic_pen_l_focus;
                }
                mPhotoEditor.setBrushSize(21);
                targetBtn = lPenBtn;
                break;
        }
        if (colorMode == ColorMode.BLACK) {
            targetBtn.setImageResource(penImage);
        } else {
            targetBtn.setImageDrawable(Tools.getVectorDrawableWithColor(color, penImage));
        }
    }

    private void clearAllHelperBox() {
        if (mPhotoEditor != null) {
            mPhotoEditor.clearHelperBox();
        }
    }

    /**
     * Restores the unfocused icon on all three size buttons before setPenStyle highlights one.
     */
    private void resetAllStrokePen() {
        sPenBtn.setImageResource(R.drawable.ic_pen_s);
        mPenBtn.setImageResource(R.drawable.ic_pen_mid);
        lPenBtn.setImageResource(R.drawable.ic_pen_l);
    }

    /**
     * Color buttons show selection by their selected state, so exactly one stays selected after
     * each select*Pen call.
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

    /**
     * Turns the overlay input into a text view on the canvas in the current color, then closes the
     * overlay and returns to drawing mode. An empty input adds or changes nothing, but the
     * overlay, keyboard and mode are still reset.
     */
    private void completeTextEdit() {
        int color = 0;
        switch (colorMode) {
            case BROWN:
                color = R.color.colorBrownPen;
                break;
            case RED:
                color = R.color.colorRedPen;
                break;
            case YELLOW:
                color = R.color.colorYellowPen;
                break;
            case GREEN:
                color = R.color.colorGreenPen;
                break;
            case BLUE:
                color = R.color.colorBluePen;
                break;
            case PURPLE:
                color = R.color.colorPurplePen;
                break;
            case WHITE:
                color = R.color.colorWhitePen;
                break;
            default:
                color = R.color.colorBlackPen;
        }
        TextStyleBuilder styleBuilder = new TextStyleBuilder();
        // The EditText reports its size in pixels; dividing by the display density gives
        // density-independent units. For example 48 px at density 3.0 becomes 16.
        styleBuilder.withTextSize(addTextEdTxt.getTextSize() / getResources()
                .getDisplayMetrics().density);
        styleBuilder.withTextColor(getResources().getColor(color));

        if (isEditingText) {
            if (!addTextEdTxt.getText().toString().isEmpty()) {
                // Replaces the content and style of the tapped view rather than creating another
                // one.
                mPhotoEditor.editText(currentTextView, addTextEdTxt.getText().toString(), styleBuilder);
                addTextEdTxt.getText().clear();
            }
        } else {
            if (!addTextEdTxt.getText().toString().isEmpty()) {
                mPhotoEditor.addText(addTextEdTxt.getText().toString(), styleBuilder);
                addTextEdTxt.getText().clear();
            }
        }

        isEditingText = false;
        addTextLayout.setVisibility(View.GONE);
        mInputMethodManager.hideSoftInputFromWindow(addTextEdTxt.getWindowToken(), 0);
        // Text entry may have changed the engine's mode, so brush drawing is enabled again before
        // control returns to the toolbar.
        mPhotoEditor.setBrushDrawingMode(true);
        loadInterfaceUI(EditorMode.DRAW);
        mPhotoEditor.clearHelperBox();
    }

    private void undoAction() {
        mPhotoEditor.undo();
    }

    /**
     * Opens the overlay for a new text view; isEditingText stays false, so completeTextEdit adds
     * instead of edits.
     */
    private void textAction() {
        mEditormode = EditorMode.TEXT;
        mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        addTextLayout.setVisibility(View.VISIBLE);
        addTextEdTxt.requestFocus();

        loadInterfaceUI(EditorMode.TEXT);

        int color = 0;
        switch (colorMode) {
            case BROWN:
                color = R.color.colorBrownPen;
                break;
            case RED:
                color = R.color.colorRedPen;
                break;
            case YELLOW:
                color = R.color.colorYellowPen;
                break;
            case GREEN:
                color = R.color.colorGreenPen;
                break;
            case BLUE:
                color = R.color.colorBluePen;
                break;
            case PURPLE:
                color = R.color.colorPurplePen;
                break;
            case WHITE:
                color = R.color.colorWhitePen;
                break;
            default:
                color = R.color.colorBlackPen;
        }

        // The input spans the canvas width less 16dp on each side, so text wraps at roughly the
        // width it will have on the image.
        addTextEdTxt.getLayoutParams().width = canvasWidth - Tools.dpToPx(16) * 2;
        addTextEdTxt.setTextColor(getResources().getColor(color));
    }

    // draw mode
    private void selectSmallPen() {
        setPenStyle(colorMode, PenSize.SMALL);
        penSize = PenSize.SMALL;
    }

    private void selectMediumPen() {
        setPenStyle(colorMode, PenSize.MEDIUM);
        penSize = PenSize.MEDIUM;
    }

    private void selectLargePen() {
        setPenStyle(colorMode, PenSize.LARGE);
        penSize = PenSize.LARGE;
    }

    /**
     * Keeps the overlay text color in line with the selected color, so switching colors while
     * typing recolors the input at once.
     */
    private void setEdtColor(ColorMode colorMode) {
        int color = 0;
        switch (colorMode) {
            case BROWN:
                color = R.color.colorBrownPen;
                break;
            case RED:
                color = R.color.colorRedPen;
                break;
            case YELLOW:
                color = R.color.colorYellowPen;
                break;
            case GREEN:
                color = R.color.colorGreenPen;
                break;
            case BLUE:
                color = R.color.colorBluePen;
                break;
            case PURPLE:
                color = R.color.colorPurplePen;
                break;
            case WHITE:
                color = R.color.colorWhitePen;
                break;
            default:
                color = R.color.colorBlackPen;
        }
        addTextEdTxt.setTextColor(getResources().getColor(color));
    }

    /**
     * Each select*Pen method follows the same order: clear all color buttons, store the new color,
     * mark this button, reapply the brush with the current size, then recolor the input text.
     */
    private void selectBrownPen() {
        clearAllColorPen();
        colorMode = ColorMode.BROWN;
        brownPenBtn.setSelected(true);
        setPenStyle(colorMode, penSize);
        setEdtColor(colorMode);
    }

    private void selectRedPen() {
        clearAllColorPen();
        colorMode = ColorMode.RED;
        redPenBtn.setSelected(true);
        setPenStyle(colorMode, penSize);
        setEdtColor(colorMode);
    }

    private void selectYellowPen() {
        clearAllColorPen();
        colorMode = ColorMode.YELLOW;
        yellowPenBtn.setSelected(true);
        setPenStyle(colorMode, penSize);
        setEdtColor(colorMode);
    }

    private void selectGreenPen() {
        clearAllColorPen();
        colorMode = ColorMode.GREEN;
        greenPenBtn.setSelected(true);
        setPenStyle(colorMode, penSize);
        setEdtColor(colorMode);
    }

    private void selectBluePen() {
        clearAllColorPen();
        colorMode = ColorMode.BLUE;
        bluePenBtn.setSelected(true);
        setPenStyle(colorMode, penSize);
        setEdtColor(colorMode);
    }

    private void selectPurplePen() {
        clearAllColorPen();
        colorMode = ColorMode.PURPLE;
        purplePenBtn.setSelected(true);
        setPenStyle(colorMode, penSize);
        setEdtColor(colorMode);
    }

    private void selectWhitePen() {
        clearAllColorPen();
        colorMode = ColorMode.WHITE;
        whitePenBtn.setSelected(true);
        setPenStyle(colorMode, penSize);
        setEdtColor(colorMode);
    }

    private void selectBlackPen() {
        clearAllColorPen();
        colorMode = ColorMode.BLACK;
        blackPenBtn.setSelected(true);
        setPenStyle(colorMode, penSize);
        setEdtColor(colorMode);
    }

    /**
     * Package-visible and final; used both for the close button (original bitmap) and for a
     * finished save (rendered bitmap).
     */
    final void sendDataResult(Bitmap outputImage, String imageMessage) {
        if (callbackResult != null)
            callbackResult.saveEditResult(request_code, outputImage, imageMessage);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must be requested before the dialog's content is set, which is why it is done right
        // after the super call.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    // request code passed back with the result
    public void setRequestCode(int code) {
        this.request_code = code;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    /**
     * Stores the reference only; the dialog reads it when its view is created, so it must be
     * called before the dialog is shown.
     */
    public void setBitmap(Bitmap bitmap) {
        this.imageBitmap = bitmap;
    }

    public void setImageMessage(String imageMessage) {
        this.imageMessage = imageMessage;
    }

    /**
     * Sets mEditormode together with the save button label and the visibility of the drawing
     * toolbar, which is hidden while text is typed.
     */
    private void loadInterfaceUI(EditorMode mode) {
        if (mode == EditorMode.DRAW) {
            mEditormode = EditorMode.DRAW;
            saveCompleteBtn.setText(getString(R.string.btn_save));
            photoEditActionLayout.setVisibility(View.VISIBLE);
        } else if (mode == EditorMode.TEXT) {
            mEditormode = EditorMode.TEXT;
            saveCompleteBtn.setText(getString(R.string.btn_ok));
            photoEditActionLayout.setVisibility(View.GONE);
        }

    }
}
