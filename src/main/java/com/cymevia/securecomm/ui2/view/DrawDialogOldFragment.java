/*
 * Shows a full-width drawing dialog over the image at imagePath. The user draws with three stroke
 * widths and seven colours, can undo, and then sends or closes. The caller sets the path, request
 * code and callback before the view is created, because onCreateView decodes the file and builds
 * the DrawableView canvas there. The canvas takes the window width and the image's aspect ratio,
 * and it is centred vertically below the status bar when it is shorter than the window. Pen
 * buttons change the shared DrawableViewConfig, and the send button passes the drawn bitmap and
 * the request code back through CallbackResult.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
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

import me.panavtec.drawableview.DrawableView;
import me.panavtec.drawableview.DrawableViewConfig;

public class DrawDialogOldFragment extends DialogFragment {
	private static final String TAG = "DrawDialogOldFragment";
	/**
	 * Receives the drawn bitmap on send and a notice on close; sending is skipped while it is
	 * null.
	 */
	public CallbackResult callbackResult;
	/**
	 * Passed back unchanged in sendResult so the caller can tell which request produced the
	 * bitmap.
	 */
	private int request_code = 0;
	private int resourceId;
	/**
	 * Read once by onCreateView through BitmapFactory.decodeFile, so setImagePath has to be called
	 * before the view is created.
	 */
	private  String imagePath = "";

	/**
	 * Shared by the canvas and every pen button: after setConfig, the select methods change stroke
	 * width and colour on this same object.
	 */
	private DrawableViewConfig config;
	private DrawableView drawableView;

	private View root_view;
	private ProgressBar progressBar;
	private ImageButton undoBtn;
	private ImageButton sPenBtn;
	private ImageButton mPenBtn;
	private ImageButton lPenBtn;
	private ImageButton brownPenBtn;
	private ImageButton redPenBtn;
	private ImageButton yellowPenBtn;
	private ImageButton greenPenBtn;
	private ImageButton bluePenBtn;
	private ImageButton purplePenBtn;
	private ImageButton whitePenBtn;

	/**
	 * canvasWidth is set to the window width in onCreateView, and canvasHeight is derived from it
	 * and the image ratio.
	 */
	private int canvasWidth;
	private int canvasHeight;

	private Handler mHandler = new Handler();
	private Bitmap imageBitmap;

	/**
	 * sendResult gets the request code and the bitmap from drawableView.obtainBitmap();
	 * closeButtonAction runs after dismiss() has been called.
	 */
	public interface CallbackResult {
		void sendResult(int requestCode, Bitmap bitmap);
		void closeButtonAction();
	}

	public void setOnCallbackResult(CallbackResult callbackResult) {
		this.callbackResult = callbackResult;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int windowHeight = 0;
		root_view = inflater.inflate(R.layout.dialog_media_picker_old, container, false);
		config = new DrawableViewConfig();
		drawableView = root_view.findViewById(R.id.paintView);
		progressBar = root_view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap;
		bitmap = BitmapFactory.decodeFile(imagePath, options);

		// Wrapping the bitmap in a BitmapDrawable gives a width and height scaled for the
		// resources' density, and these set the aspect ratio below.
		Drawable drawable = new BitmapDrawable(getResources(), bitmap);
		int drawableWidth = drawable.getMinimumWidth();
		int drawableHeight = drawable.getMinimumHeight();
		// Height over width, so an 800x600 image gives 0.75.
		float imgRatio = (float)drawableHeight / (float)drawableWidth;

		int top = 0;
		if(getActivity() != null) {
			DisplayMetrics windowMetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(windowMetrics);
			windowHeight = windowMetrics.heightPixels;
			//Use the whole window
			int windowsWidth = windowMetrics.widthPixels;
			Log.d(TAG,"width: " + windowsWidth + ", height: "+ windowHeight);
			canvasWidth = windowsWidth;

			Rect rectangle = new Rect();
			Window window = getActivity().getWindow();
			window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
			// The top of the visible display frame is the status bar height, which is taken off
			// the usable height when centring.
			int statusBarHeight = rectangle.top;
			window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
			top = statusBarHeight;
		}
		config.setStrokeColor(getResources().getColor(R.color.colorRedPen));
		config.setShowCanvasBounds(true); // If the view is bigger than canvas, with this the user will see the bounds (Recommended)
		config.setStrokeWidth(13f);
		config.setMinZoom(1f);
		// Equal minimum and maximum zoom of 1 fix the scale, so the canvas cannot be zoomed.
		config.setMaxZoom(1f);
		config.setCanvasWidth(canvasWidth);
		config.setBitmap(bitmap);

		// Keeps the image's proportions at full window width: a width of 1080 px and a ratio of
		// 0.75 give 810 px, truncated to int.
		canvasHeight = (int) (canvasWidth * imgRatio);
		config.setCanvasHeight(canvasHeight);
		drawableView.setConfig(config);
		drawableView.setContext(getContext());
		// Hide the toolbars while drawing
		drawableView.setCallbackListener(event -> {
			// Only DOWN and UP are handled, so MOVE and other actions leave the toolbar visibility
			// as it is.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				root_view.findViewById(R.id.topFunctionLayout).setVisibility(View.INVISIBLE);
				root_view.findViewById(R.id.bottomFunctionLayout).setVisibility(View.INVISIBLE);
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				root_view.findViewById(R.id.topFunctionLayout).setVisibility(View.VISIBLE);
				root_view.findViewById(R.id.bottomFunctionLayout).setVisibility(View.VISIBLE);
			}
		});

		float offsetY = 0;
		float windowsHeightF;
		// With no activity attached, windowHeight and top both stay 0, so the check below fails
		// and no centring happens.
		windowsHeightF = ((float)windowHeight-(float)top);
		if(canvasHeight < windowsHeightF){
			// Center the canvas vertically
			offsetY = ((windowsHeightF-(float)canvasHeight)/2.0F);
			// Example: a 2340 px window, a 72 px status bar and an 810 px canvas give (2268 - 810)
			// / 2 = 729 px.
			drawableView.setY(offsetY);
		}
		Log.d(TAG,"canvas>>>canvasHeight: " + canvasHeight + ", windowsHeight: " + windowHeight + ", offsetY: " + offsetY + ", drawableViewHeight: " + drawableView.getMeasuredHeight());
		//Refresh canvas
		drawableView.refresh();

		root_view.findViewById(R.id.bt_close).setOnClickListener(view -> {
			// The dialog is dismissed before the caller is told of the close.
			this.dismiss();
			callbackResult.closeButtonAction();
		});

		root_view.findViewById(R.id.bt_send).setOnClickListener(view -> {
			// Nothing here dismisses the dialog; the progress bar is shown after the bitmap has
			// been handed to the callback.
			sendDataResult(drawableView.obtainBitmap());
			progressBar.setVisibility(View.VISIBLE);
		});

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

		undoBtn.setOnClickListener(view -> undoAction());
		sPenBtn.setOnClickListener(view -> selectSmallPen());
		mPenBtn.setOnClickListener(view -> selectMediumPen());
		// Medium and red are marked selected to match the 13f width and the red colour already set
		// on config.
		mPenBtn.setSelected(true);
		lPenBtn.setOnClickListener(view -> selectLargePen());
		brownPenBtn.setOnClickListener(view -> selectBrownPen());
		redPenBtn.setOnClickListener(view -> selectRedPen());
		redPenBtn.setSelected(true);
		yellowPenBtn.setOnClickListener(view -> selectYellowPen());
		greenPenBtn.setOnClickListener(view -> selectGreenPen());
		bluePenBtn.setOnClickListener(view -> selectBluePen());
		purplePenBtn.setOnClickListener(view -> selectPurplePen());
		whitePenBtn.setOnClickListener(view -> selectWhitePen());

		return root_view;
	}

	/**
	 * Stroke buttons and colour buttons form two separate single-choice groups; each select method
	 * clears its own group before marking one button.
	 */
	private void clearAllStrokePen(){
		sPenBtn.setSelected(false);
		mPenBtn.setSelected(false);
		lPenBtn.setSelected(false);
	}

	private void clearAllColorPen(){
		brownPenBtn.setSelected(false);
		redPenBtn.setSelected(false);
		yellowPenBtn.setSelected(false);
		greenPenBtn.setSelected(false);
		bluePenBtn.setSelected(false);
		purplePenBtn.setSelected(false);
		whitePenBtn.setSelected(false);
	}

	private void undoAction(){
		drawableView.undo();
	}

	private void selectSmallPen(){
		clearAllStrokePen();
		sPenBtn.setSelected(true);
		// Widths 5f, 13f and 21f are the small, medium and large pens, with medium matching the
		// initial config.
		config.setStrokeWidth(5f);
	}

	private void selectMediumPen(){
		clearAllStrokePen();
		mPenBtn.setSelected(true);
		config.setStrokeWidth(13f);
	}

	private void selectLargePen(){
		clearAllStrokePen();
		lPenBtn.setSelected(true);
		config.setStrokeWidth(21f);
	}

	private void selectBrownPen(){
		clearAllColorPen();
		brownPenBtn.setSelected(true);
		// Colours here are resolved with the application context, while the initial red in
		// onCreateView uses the fragment's resources.
		config.setStrokeColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorBrownPen));
	}

	private void selectRedPen(){
		clearAllColorPen();
		redPenBtn.setSelected(true);
		config.setStrokeColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorRedPen));
	}

	private void selectYellowPen(){
		clearAllColorPen();
		yellowPenBtn.setSelected(true);
		config.setStrokeColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorYellowPen));
	}

	private void selectGreenPen(){
		clearAllColorPen();
		greenPenBtn.setSelected(true);
		config.setStrokeColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorGreenPen));
	}

	private void selectBluePen(){
		clearAllColorPen();
		bluePenBtn.setSelected(true);
		config.setStrokeColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorBluePen));
	}

	private void selectPurplePen(){
		clearAllColorPen();
		purplePenBtn.setSelected(true);
		config.setStrokeColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorPurplePen));
	}

	private void selectWhitePen(){
		clearAllColorPen();
		whitePenBtn.setSelected(true);
		config.setStrokeColor(ContextCompat.getColor(SecureCommApplication.getContext(), R.color.colorWhitePen));
	}

	/**
	 * Does nothing when no callback is set, so the bitmap is dropped in that case.
	 */
	private void sendDataResult(Bitmap bitmap) {
		if (callbackResult != null) {
			callbackResult.sendResult(
					request_code,
					bitmap);
		}
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// requestWindowFeature has to come before the dialog content is set, which DialogFragment
		// does later, so it is called right after creation.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	public void setRequestCode(int code) {
		this.request_code = code;
	}
	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
}
