/*
 * Shows a caller-supplied bitmap in a zoomable PhotoView, with an optional message field, and
 * hands the current image and text to a CallbackResult for sending, saving, drawing or closing.
 * The setters must be called before the view is created, because onCreateView reads imageBitmap,
 * imageMessage, isNeedShowEditTextView and context only once. Rotating replaces imageBitmap, so
 * later send, save and draw actions receive the rotated image. Tapping the photo fades the top and
 * bottom button bars out or back in, and functionLayoutShow records which state is current.
 */
package com.cymevia.securecomm.ui2.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.github.chrisbanes.photoview.PhotoView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class EditImageDialogFragment extends DialogFragment {
	private static final String TAG = "EditImageDialogFragment";

	/**
	 * Passed back unchanged in sendResult, so the caller can tell which request the result belongs
	 * to; it stays 0 unless setRequestCode is called.
	 */
	private int request_code = 0;
	/**
	 * Only sendDataResult checks this for null, while the close, draw and save buttons call it
	 * directly, so it must be set before any of those buttons can be clicked.
	 */
	public CallbackResult callbackResult;
	private Context context;
	private Activity activity;
	private PhotoView photoView;
	private ProgressBar progressBar;
	/**
	 * Holds the image in its current orientation: each rotate tap replaces it with a new rotated
	 * bitmap, and that is the bitmap the callbacks receive.
	 */
	private Bitmap imageBitmap;
	private EditText editText;

	private ImageButton closeBtn;
	private ImageButton sendBtn;
	private ImageButton startDrawBtn;
	private ImageButton downloadBtn;
	private ImageButton rotateBtn;
	private Handler mHandler = new Handler();
	/**
	 * True while the button bars are shown; the photo tap handler flips it on each tap.
	 */
	private boolean functionLayoutShow = true;
	/**
	 * Fade duration in milliseconds, used for both fading out and fading in.
	 */
	private int SHORT_ANINMATION_DURATION = 300;
	/**
	 * Read only in onCreateView; when false the message field is made INVISIBLE, so it still keeps
	 * its place in the layout.
	 */
	private boolean isNeedShowEditTextView;
	private View root_view;
	private ConstraintLayout bottomFunctionLayout;
	private int resourceId;
	private String imagePath = "";
	private String imageMessage;
	RelativeLayout topFunctionLayout;

	public void setOnCallbackResult(CallbackResult callbackResult) {
		this.callbackResult = callbackResult;
	}

	public interface CallbackResult {
		void sendResult(int request_code, Bitmap bitmap, String imageMessage);

		void saveImageAction(Bitmap bitmap);

		void drawButtonAction(Bitmap bitmap, String imageMessage);

		void closeButtonAction();
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root_view = inflater.inflate(R.layout.dialog_edit_image_fragment, container, false);

		topFunctionLayout = root_view.findViewById(R.id.topFunctionLayout);
		bottomFunctionLayout = root_view.findViewById(R.id.bottomFunctionLayout);

		photoView = root_view.findViewById(R.id.photoView);
		progressBar = root_view.findViewById(R.id.progressBar);
		progressBar.setVisibility(View.GONE);

		// Built from the bitmap as it is when the view is created; calling setBitmap later does
		// not change what is displayed.
		BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), imageBitmap);

		editText = root_view.findViewById(R.id.inputMessageEdt);
		if (editText != null){
			editText.setText(imageMessage);
			editText.setVisibility(isNeedShowEditTextView ? View.VISIBLE: View.INVISIBLE);
		}

		//문자 보내기, 닫기, 그리기 화면으로 가기 ,사진 저장하기, 사진 돌리기 Button 셋팅
		closeBtn = root_view.findViewById(R.id.bt_close);
		sendBtn = root_view.findViewById(R.id.bt_send);
		startDrawBtn = root_view.findViewById(R.id.bt_draw);
		downloadBtn = root_view.findViewById(R.id.bt_download);
		rotateBtn = root_view.findViewById(R.id.bt_rotate);

		//닫기 버튼
		closeBtn.setOnClickListener(v ->{
					// The dialog is dismissed before the caller is told, so the callback runs with
					// the dialog already closing.
					dismiss();
					callbackResult.closeButtonAction();
				}
		);

		//그림 그리기 화면
		startDrawBtn.setOnClickListener(v ->{
					dismiss();
					// Passes the possibly rotated bitmap and whatever text is in the field at the
					// moment of the tap.
					callbackResult.drawButtonAction(imageBitmap, editText.getText().toString());
				}
		);

		//사진 저장
		downloadBtn.setOnClickListener(v -> {
					// The dialog stays open after saving, so the user can go on to send or draw.
					callbackResult.saveImageAction(imageBitmap);
				}
		);

		//사진 돌리기
		rotateBtn.setOnClickListener(v -> {
					if (imageBitmap != null){
						Matrix matrix = new Matrix();
						// Each tap turns the image a further 90 degrees, so four taps bring it
						// back to its first orientation, and an 800x600 bitmap becomes 600x800.
						matrix.postRotate(90);
						Bitmap rotated_bitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.getWidth(), imageBitmap.getHeight(), matrix, true);
						BitmapDrawable bitmapDrawable_rotate = new BitmapDrawable(getResources(), rotated_bitmap);
						imageBitmap = rotated_bitmap;
						if (photoView != null){
							photoView.setImageDrawable(bitmapDrawable_rotate);
						}
					}
				}
		);

		//메시지 보내기
		sendBtn.setOnClickListener(v -> {
					// Messages longer than 5000 characters are not sent; a toast is shown instead,
					// but only when an activity has been set, and it must be a BaseActivity for
					// the cast.
					if (editText.getText().toString().length() > 5000) {
						if (activity != null) {
							((BaseActivity)activity).showTextLimitToast();
						}
					}else {
						// The dialog is not dismissed on send; it stays open with the progress bar
						// showing, and nothing in this class hides the bar again.
						progressBar.setVisibility(View.VISIBLE);
						sendDataResult(imageBitmap, editText.getText().toString());
					}
				}
		);

		//사진 보여주기
		Tools.displayImageDrawable(context, photoView, bitmapDrawable);
		photoView.setOnPhotoTapListener((view, x, y) -> {
			if (functionLayoutShow) {
				// Posting with a delay of 0 runs the fade on the next pass of the main loop rather
				// than inside the tap callback.
				mHandler.postDelayed(() -> {
					topFunctionLayout.animate()
							.alpha(0.0f)
							.setDuration(SHORT_ANINMATION_DURATION)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									super.onAnimationEnd(animation);
									// Setting GONE after the fade stops the invisible bars from
									// taking touches or space.
									topFunctionLayout.setVisibility(View.GONE);
								}
							});

					bottomFunctionLayout.animate()
							.alpha(0.0f)
							.setDuration(SHORT_ANINMATION_DURATION)
							.setListener(new AnimatorListenerAdapter() {
								@Override
								public void onAnimationEnd(Animator animation) {
									super.onAnimationEnd(animation);
									bottomFunctionLayout.setVisibility(View.GONE);
								}
							});

					// The flag is flipped at once, not when the fade ends, so a second tap during
					// a fade-out starts the fade-in.
					functionLayoutShow = false;

				}, 0);
			}else {
				mHandler.postDelayed(() -> {
					topFunctionLayout.setVisibility(View.VISIBLE);
					bottomFunctionLayout.setVisibility(View.VISIBLE);
					// Alpha is reset to 0 after making the bars visible, so they start fully
					// transparent and fade up to 1.
					topFunctionLayout.setAlpha(0.0f);
					bottomFunctionLayout.setAlpha(0.0f);

					// setListener(null) removes the hide listener left over from the fade-out;
					// without it, the bars would be set to GONE again as soon as the fade-in
					// finished.
					topFunctionLayout.animate()
							.alpha(1.0f)
							.setDuration(SHORT_ANINMATION_DURATION)
							.setListener(null);
					bottomFunctionLayout.animate()
							.alpha(1.0f)
							.setDuration(SHORT_ANINMATION_DURATION)
							.setListener(null);
					functionLayoutShow = true;
				}, 0);
			}
		});

		return root_view;
	}

	private void sendDataResult(Bitmap bitmap, String s) {
		if (callbackResult != null){
			callbackResult.sendResult(request_code, bitmap, s);
		}
	}

	public void setRequestCode(int request_code) {
		this.request_code = request_code;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	/**
	 * Used only as the context for Tools.displayImageDrawable in onCreateView, so it must be set
	 * before the view is created.
	 */
	public void  setContext(Context context){
		this.context = context;
	}

	public void  setActivity(Activity activity){
		this.activity = activity;
	}

	public void setBitmap(Bitmap bitmap){
		this.imageBitmap = bitmap;
	}

	public void setIsNeedShowEditText(boolean isNeedShowEditText){
		this.isNeedShowEditTextView = isNeedShowEditText;
	}

	public void setImageMessage(String imageMessage) {
		this.imageMessage = imageMessage;
	}

}
