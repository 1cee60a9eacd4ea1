/*
 * Shows and edits the signed-in account's profile: photo, nickname, status, bound phone, email,
 * password state, website page and auto-reply. The text shown is read from PreferenceUtil for
 * `account`, and refreshView re-reads it on every resume and after each server reply that changes
 * it. Taps go through one shared click listener, either to editor screens or to AccountManager
 * calls whose RxJava subscriptions are kept in compositeDisposable until onDestroy. A photo change
 * is a chain: the camera or picker, then CropImageActivity, then handleThumbPhoto uploads the
 * file, uploadProfile saves the returned key, and handleThumb writes local thumbnail files and
 * redraws the photo.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.GetBindingPhoneData;
import com.cymevia.securecomm.api.retrofit.net.HeaderUtil;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.ICallBack;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

	private static final String TAG = ProfileActivity.class.getName();
	/**
	 * Collects every subscription started here so that onDestroy can dispose of them all at once
	 * and no pending reply reaches the views after the activity is gone.
	 */
	private CompositeDisposable compositeDisposable = new CompositeDisposable();
	private ViewGroup frameName;
	private ViewGroup frameStatus;
	private ViewGroup framePhone;
	private ViewGroup frameEmail;
	private ViewGroup frameChangePassword;
	private ViewGroup frameAutoReply;
	private TextView myPageDesTxt;
	private TextView textName;
	private TextView textId;
	private TextView textStatus;
	private TextView textPhone;
	private TextView textEmail;
	private TextView textAutoReply;
	private TextView changePasswordTxt;
	private TextView textRemoveInfo;
	private ViewGroup frameRemovePhone;
	private Button btnRemove;

	ImageView btnPhoto;
	private View bottomSheet;
	private BottomSheetBehavior mBehavior;
	private BottomSheetDialog mBottomSheetDialog;
	/**
	 * Passed as a string to ImageCache.getBitmap when setThumb loads the stored large thumbnail.
	 */
	private static final int thumbSize = 72;
	private Gson gson;
	/**
	 * Set true only by a binding-phone lookup whose reply has status 1. Until then, tapping the
	 * phone row runs checkBindingPhone first instead of opening the binding screen directly.
	 */
	private boolean getPhoneSuccess = false;
	private ViewGroup frameMyPage;
	/**
	 * Path returned by PictureUtil.launchCameraApp. It is saved in onSaveInstanceState and
	 * restored in onCreate so that the camera result (request 2) can still find the file if the
	 * activity was recreated while the camera app was open.
	 */
	private String thumbPath;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCustomContentView(R.layout.activity_profile);
		changeFontSize = true;
		gson = new GsonBuilder().create();
		if (savedInstanceState != null) {
			thumbPath = savedInstanceState.getString("thumbPath");
		}

		// Starts the silent phone lookup before the views are bound. Its reply is delivered
		// through the main-thread scheduler, so it arrives after onCreate returns, and refreshView
		// in its callback finds the views already set up by initComponent.
		preCheckBindingPhone();
		initToolbar();
		initComponent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reads every displayed value from preferences, so changes made in the editor screens
		// launched from here show up when the user comes back.
		refreshView();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("thumbPath", thumbPath);
	}

	@Override
	protected void onDestroy() {
		compositeDisposable.dispose();
		super.onDestroy();
	}

	Toolbar toolbar;
	private ImageView phoneArrow;
	private ImageView emailArrow;
	private void initToolbar() {
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		if (getSupportActionBar() != null){
			getSupportActionBar().setTitle(R.string.profile_title);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	private void initComponent() {
		frameName = findViewById(R.id.frameName);
		frameStatus = findViewById(R.id.frameStatus);
		framePhone = findViewById(R.id.framePhone);
		frameEmail = findViewById(R.id.frameEmail);
		frameChangePassword = findViewById(R.id.frameChangePassword);
		frameAutoReply = findViewById(R.id.frameAutoReply);
		frameMyPage = findViewById(R.id.frameMyPage);
		// The website row is shown only when ConstantUtil.ENABLE_SET_WEBSITE_FEATURE is set. Its
		// listener is still attached below, but a GONE row cannot be tapped.
		frameMyPage.setVisibility(ConstantUtil.ENABLE_SET_WEBSITE_FEATURE ? View.VISIBLE : View.GONE);
		myPageDesTxt = findViewById(R.id.myPageDesTxt);
		textAutoReply = findViewById(R.id.textAutoReply);
		textPhone = findViewById(R.id.textPhone);
		textEmail = findViewById(R.id.textEmail);
		changePasswordTxt = findViewById(R.id.changePasswordTxt);
		frameRemovePhone = findViewById(R.id.frameRemovePhone);
		btnRemove = findViewById(R.id.btnRemove);

		bottomSheet = findViewById(R.id.bottomSheet);
		mBehavior = BottomSheetBehavior.from(bottomSheet);
		btnPhoto = findViewById(R.id.btnPhoto);
		// Lets the photo be clipped to the outline of the view's background instead of drawing as
		// a plain rectangle.
		btnPhoto.setClipToOutline(true);
		btnPhoto.setOnClickListener(onClickListener);
		setThumb();

		textId = findViewById(R.id.textId);
		// The ID label is formatted from the app name and the account string. The same view, when
		// tapped, copies the ID through Tools.copyLetstalkId.
		String letstalkId = getString(R.string.letstalk_id_text, getString(R.string.app_name), account);
		textId.setText(letstalkId);
		textId.setOnClickListener(onClickListener);
		textName = findViewById(R.id.textName);
		textStatus = findViewById(R.id.textStatus);

		frameName.setOnClickListener(onClickListener);
		frameStatus.setOnClickListener(onClickListener);
		frameMyPage.setOnClickListener(onClickListener);
		framePhone.setOnClickListener(onClickListener);
		frameEmail.setOnClickListener(onClickListener);
		frameChangePassword.setOnClickListener(onClickListener);
		frameAutoReply.setOnClickListener(onClickListener);
		btnRemove.setOnClickListener(onClickListener);

		// When account settings may not be modified, the phone and email rows lose their arrows
		// and listeners, and the password row is hidden. This block must run after the listeners
		// are attached above, because clearing them is what disables those rows.
		if(!GlobalData.isEnableModifyAccountSettings()){
			phoneArrow = findViewById(R.id.phoneArrow);
			emailArrow = findViewById(R.id.emailArrow);
			phoneArrow.setVisibility(View.INVISIBLE);
			emailArrow.setVisibility(View.INVISIBLE);
			frameChangePassword.setVisibility(View.GONE);
			framePhone.setOnClickListener(null);
			frameEmail.setOnClickListener(null);
			frameChangePassword.setOnClickListener(null);
		}

	}

	private void refreshView(){
		// An empty stored phone shows the "not added" text and hides the remove row. Otherwise the
		// number itself is shown.
		if (PreferenceUtil.getInstance().getBindPhone(account).isEmpty()) {
			textPhone.setText(R.string.not_added);
			frameRemovePhone.setVisibility(View.GONE);
		} else {
			textPhone.setText(PreferenceUtil.getInstance().getBindPhone(account));
			// the remove option is only offered for this one number
			if (PreferenceUtil.getInstance().getBindPhone(account).equals("+15555550100")){
				frameRemovePhone.setVisibility(View.VISIBLE);
			}else{
				frameRemovePhone.setVisibility(View.GONE);
			}
		}

		String nickname = PreferenceUtil.getInstance().getNickName(account);
		textName.setText(nickname);

		String statusMessage = PreferenceUtil.getInstance().getStatusMessage(account);
		textStatus.setText(statusMessage);

		// Empty mail shows the "not set" text instead of a blank field.
		String mail = PreferenceUtil.getInstance().getMail(account);
		if (mail.isEmpty()) {
			textEmail.setText(R.string.not_set);
		} else {
			textEmail.setText(mail);
		}

		// A stored value of 1 means a password is configured. Any other value shows "not set".
		if (PreferenceUtil.getInstance().getHasPassword(account) == 1){
			changePasswordTxt.setText(R.string.text_configured);
		}else{
			changePasswordTxt.setText(R.string.not_set);
		}

		// An empty stored website shows the prompt to add one. Otherwise the URL is shown as
		// stored.
		if (PreferenceUtil.getInstance().getWebsite(account).isEmpty() || PreferenceUtil.getInstance().getWebsite(account).length() == 0){
			myPageDesTxt.setText(R.string.my_page_add_website);
		}else{
			myPageDesTxt.setText(PreferenceUtil.getInstance().getWebsite(account));
		}

		handleAutoReplyText();
	}

	private void setThumb() {
		// The generated photo from ImageCache.getPhoto, based on the nickname, is used when no
		// thumb key is stored, when the large ("l") thumbnail file is missing, or when that file
		// fails to load as a bitmap.
		if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty()
				|| !new File(PictureUtil.getMyThumbPath("l", account)).exists()) {
			Bitmap result = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
			btnPhoto.setImageBitmap(result);
		} else {
			Bitmap result = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));
			if (result != null) {
				btnPhoto.setImageBitmap(result);
			} else {
				result = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
				btnPhoto.setImageBitmap(result);
			}
		}
	}

	/**
	 * Dispatches on the tapped view's id. For the phone row, once an earlier lookup has succeeded
	 * it goes straight to the binding screen. Otherwise it runs checkBindingPhone, which opens the
	 * binding screen only after a successful reply.
	 */
	private View.OnClickListener onClickListener = view -> {
		switch (view.getId()) {
			case R.id.btnPhoto:
				showChangePhotoBottomSheet();
				break;

			case R.id.frameName:
				goEditNameActivity();
				break;

			case R.id.frameMyPage:
				goMyPageActivity();
				break;

			case R.id.frameStatus:
				goEditStatusActivity();
				break;

			case R.id.framePhone:
				if (getPhoneSuccess) {
					goBindingPage();
				} else {
					checkBindingPhone();
				}
				break;

			case R.id.frameEmail:
				goActivity(ChangeEmailActivity.class, null);
				break;

			case R.id.frameChangePassword:
				goChangePasswordActivity();
				break;

			case R.id.frameAutoReply:
				goActivity(AutoReplyActivity.class, null);
				break;

			case R.id.btnRemove:
				removeBindingPhone();
				break;

			case R.id.textId:
				Tools.copyLetstalkId(this, account);
				break;
		}
	};

	private void goEditNameActivity() {
		Intent toEditName = new Intent(this, EditProfileActivity.class);
		// This activity sends PARAM_EDIT_PROFILE as 0 from the name row and as 1 from the status
		// row, so EditProfileActivity is opened with a different extra for each field.
		toEditName.putExtra("PARAM_EDIT_PROFILE", 0);
		goActivity(toEditName);
	}

	private void goEditStatusActivity() {
		Intent toEditStatus = new Intent(this, EditProfileActivity.class);
		toEditStatus.putExtra("PARAM_EDIT_PROFILE", 1);
		goActivity(toEditStatus);
	}

	private void goChangePasswordActivity() {
		Intent toChangePassword = new Intent(this, ChangePasswordActivity.class);
		toChangePassword.putExtra("PARAM_FROM_ME_PROFILE", 1);
		goActivity(toChangePassword);
	}

	private void goMyPageActivity(){
		Intent toMyPage = new Intent(this, MyPageActivity.class);
		goActivity(toMyPage);
	}

	/**
	 * With no stored phone, VerifyPhoneActivity opens without extras. With a stored phone,
	 * goVerifyPhoneActivity adds PARAM_CHANGE_NUMBER = true.
	 */
	private void goBindingPage() {
		if (PreferenceUtil.getInstance().getBindPhone(account).isEmpty()) {
			goActivity(VerifyPhoneActivity.class, null);
		} else {
			goVerifyPhoneActivity();
		}
	}

	private void goVerifyPhoneActivity() {
		Intent toVerifyPhone = new Intent(this, VerifyPhoneActivity.class);
		toVerifyPhone.putExtra("PARAM_CHANGE_NUMBER", true);
		goActivity(toVerifyPhone);
	}

	/**
	 * A background lookup with no dialog and no error display. Failures and non-1 statuses are
	 * ignored, which leaves getPhoneSuccess false, so a later tap on the phone row retries through
	 * checkBindingPhone. A phone of "" or "0" is stored as no binding, with contact recommendation
	 * allowed. Any other phone is stored, and recommendation is allowed only when recommendContact
	 * is 1.
	 */
	private void preCheckBindingPhone() {
		ICallBack callBack = new ICallBack() {
			@Override
			public void onSuccess(Object data) {
				if (data instanceof GetBindingPhoneData) {
					GetBindingPhoneData getBindingPhoneData = (GetBindingPhoneData) data;
					if (getBindingPhoneData.getStatus() == 1) {
						getPhoneSuccess = true;
						if (getBindingPhoneData.getPhone().isEmpty() || getBindingPhoneData.getPhone().equals("0")) {
							PreferenceUtil.getInstance().setBindPhone(account, "");
							PreferenceUtil.getInstance().setCanRecommendContact(account, true);
						} else {
							PreferenceUtil.getInstance().setBindPhone(account, getBindingPhoneData.getPhone());
							PreferenceUtil.getInstance().setCanRecommendContact(account, getBindingPhoneData.getRecommendContact() == 1);
						}

						refreshView();
					}
				}
			}

			@Override
			public void onFail() {

			}
		};
		// The request runs on the io scheduler. The map step comes after observeOn, so JSON
		// parsing happens on the main thread. A parse error reaches the error consumer and so
		// calls onFail.
		Disposable disposable = AccountManager.getInstance()
				.getBindingPhone(account, PreferenceUtil.getInstance().getToken(account))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.map(o -> DataManager.fromJson(gson, o.toString(), GetBindingPhoneData.class))
				.subscribe(callBack::onSuccess, throwable -> callBack.onFail());
		compositeDisposable.add(disposable);
	}

	/**
	 * Shows the title of the selected auto-reply entry. For example, with two stored entries and a
	 * selected index of 3, the index is reset to 0 and the first title is shown. An empty array
	 * shows blank text. Malformed JSON or a missing "title" is only logged, leaving the previous
	 * text in place.
	 */
	private void handleAutoReplyText() {
		if (PreferenceUtil.getInstance().getAutoReplyEnable(account)) {
			try {
				JSONArray jsonArray = new JSONArray(PreferenceUtil.getInstance().getAutoReplyData(account));
				int selected = PreferenceUtil.getInstance().getAutoReplySelected(account);
				if (jsonArray.length() > selected) {
					JSONObject jsonObject = jsonArray.getJSONObject(selected);
					String title = jsonObject.getString("title");
					textAutoReply.setText(title);
				} else {
					if (jsonArray.length() > 0) {
						PreferenceUtil.getInstance().setAutoReplySelected(account, 0);
						JSONObject jsonObject = jsonArray.getJSONObject(0);
						String title = jsonObject.getString("title");
						textAutoReply.setText(title);
					} else {
						textAutoReply.setText("");
					}
				}
			} catch (Exception e) {
				Log.i(TAG, e.getMessage());
			}
		} else {
			textAutoReply.setText("");
		}
	}

	/**
	 * Runs the same lookup as preCheckBindingPhone, but in the foreground. It shows a progress
	 * dialog, shows an error toast on failure, on a non-1 status or on an unexpected reply type,
	 * and on success saves the phone and then opens the binding page.
	 */
	private void checkBindingPhone() {
		showProgressDialog();
		ICallBack callBack = new ICallBack() {
			@Override
			public void onSuccess(Object data) {
				hideProgressDialog();
				if (data instanceof GetBindingPhoneData) {
					GetBindingPhoneData getBindingPhoneData = (GetBindingPhoneData) data;
					if (getBindingPhoneData.getStatus() == 1) {
						getPhoneSuccess = true;
						if (getBindingPhoneData.getPhone().isEmpty() || getBindingPhoneData.getPhone().equals("0")) {
							PreferenceUtil.getInstance().setBindPhone(account, "");
							PreferenceUtil.getInstance().setCanRecommendContact(account, true);
						} else {
							PreferenceUtil.getInstance().setBindPhone(account, getBindingPhoneData.getPhone());
							PreferenceUtil.getInstance().setCanRecommendContact(account, getBindingPhoneData.getRecommendContact() == 1);
						}
						refreshView();
						// Runs after refreshView has saved the new phone, so goBindingPage picks
						// the plain or change-number screen from the just-saved value.
						goBindingPage();
					} else {
						showErrorToast();
					}
				} else {
					showErrorToast();
				}
			}

			@Override
			public void onFail() {
				hideProgressDialog();
				showErrorToast();
			}
		};
		Disposable disposable = AccountManager.getInstance()
				.getBindingPhone(account, PreferenceUtil.getInstance().getToken(account))
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.map(o -> DataManager.fromJson(gson, o.toString(), GetBindingPhoneData.class))
				.subscribe(callBack::onSuccess, throwable -> callBack.onFail());
		compositeDisposable.add(disposable);
	}

	@Deprecated
	private void removeBindingPhone() {
		showProgressDialog();
		Map<String, String> headers = HeaderUtil.getDefaultHeadersContainsJwt(account);
		String fromAccount = account;
		String fromTk = PreferenceUtil.getInstance().getToken(account);
		ICallBack callBack = new ICallBack() {
			@Override
			public void onSuccess(Object data) {
				hideProgressDialog();
				if (data instanceof DefaultData) {
					DefaultData defaultData = (DefaultData) data;
					if (defaultData.getStatus() == 1) {
						PreferenceUtil.getInstance().setBindPhone(account, "");
						PreferenceUtil.getInstance().setCountryCode("");
						PreferenceUtil.getInstance().setCountryCode3("");
						PreferenceUtil.getInstance().setDiaNumber("");
						PreferenceUtil.getInstance().setCanRecommendContact(account, true);
						GlobalData.getInstance(account).setRecommendContactData(null);
						PreferenceUtil.getInstance().setRecommendContactTime(account, 0L);
						refreshView();
					} else {
						showErrorToast(defaultData.getStatus());
					}
				}
			}

			@Override
			public void onFail() {
				hideProgressDialog();
				showErrorToast();
			}
		};
		doRemoveBinding(headers, fromAccount, fromTk, callBack);
	}

	/**
	 * The account and token parameters shadow the field. The call uses exactly the values captured
	 * by removeBindingPhone, and the reply is parsed as DefaultData on the main thread.
	 */
	private void doRemoveBinding(Map<String, String> headers, String account, String token, ICallBack callBack) {
		compositeDisposable.add(AccountManager.getInstance()
				.phoneCancelBinding(account, token)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.map(o -> DataManager.fromJson(gson, o.toString(), DefaultData.class))
				.subscribe(callBack::onSuccess, throwable -> callBack.onFail()));
	}

	//===================change photo
	public void takePhotoClicked() {
		// If any of the camera or storage permissions is missing, the method only requests them
		// with code 0 and returns. The camera is not launched during that tap.
		String[] perList = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
		if (!PermissionUtil.checkPermission(this, perList)) {
			PermissionUtil.askPermission(this, perList, 0);
			return;
		}
		useOutsideApp = true;
		thumbPath = PictureUtil.launchCameraApp(this);
	}

	public void photosClicked() {
		useOutsideApp = true;
		PictureUtil.launchInternalImageApp(this);
	}

	/**
	 * "0" is the photo key that uploadProfile treats as deleting the photo. The progress dialog is
	 * hidden in uploadProfile's callbacks.
	 */
	private void deleteThumbPhoto() {
		showProgressDialog();
		uploadProfile(null, null, null, "0");
	}

	/**
	 * Builds a new sheet view and dialog on each tap. The delete option is shown only when a thumb
	 * key is stored. Each option dismisses the dialog before it acts.
	 */
	private void showChangePhotoBottomSheet() {
		if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
		}

		View view = getLayoutInflater().inflate(R.layout.change_photo_sheet_list, null);
		view.findViewById(R.id.lyt_take_photo).setOnClickListener(v -> {
			if (mBottomSheetDialog != null) {
				mBottomSheetDialog.dismiss();
			}

			takePhotoClicked();
		});
		view.findViewById(R.id.lyt_photos).setOnClickListener(v -> {
			if (mBottomSheetDialog != null) {
				mBottomSheetDialog.dismiss();
			}

			photosClicked();
		});
		if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()) {
			view.findViewById(R.id.lyt_delete).setVisibility(View.VISIBLE);
			view.findViewById(R.id.lyt_delete).setOnClickListener(v -> {
				if (mBottomSheetDialog != null) {
					mBottomSheetDialog.dismiss();
				}
				deleteThumbPhoto();
			});
		} else {
			view.findViewById(R.id.lyt_delete).setVisibility(View.GONE);
		}

		mBottomSheetDialog = new BottomSheetDialog(this);
		mBottomSheetDialog.setContentView(view);
		if (mBottomSheetDialog.getWindow() != null) {
			mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		mBottomSheetDialog.show();
		// Clearing the field on dismiss keeps the option handlers' null checks from dismissing a
		// dialog that is already closed.
		mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// camera capture
			case 2:
				if (resultCode == RESULT_OK) {
					// An empty path from the camera launch means there is no capture file to crop,
					// so only an error toast is shown.
					if (thumbPath.isEmpty()) {
						Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
					} else {
						Intent toCropImage = new Intent(this, CropImageActivity.class);
						toCropImage.putExtra("PARAM_PATH", thumbPath);
						toCropImage.putExtra("PARAM_ONLY_GET_CROP_IMAGE_PATH", true);
						goActivityForResult(toCropImage, 6);
					}
				}
				break;
			// picked from the internal image app
			case 3:
				if (resultCode == RESULT_OK) {
					if(data == null) return;
					Uri selectedImage = data.getData();
					// The picked content URI is turned into a file path by PictureUtil, because
					// CropImageActivity takes a path in PARAM_PATH.
					String filePath = PictureUtil.getPathFromInputStreamUri(this, selectedImage);
					Intent toCropImage = new Intent(this, CropImageActivity.class);
					toCropImage.putExtra("PARAM_PATH", filePath);
					toCropImage.putExtra("PARAM_ONLY_GET_CROP_IMAGE_PATH", true);
					goActivityForResult(toCropImage, 7);
				}
				break;
			// cropped camera photo
			case 6:
				// The crop screen returns the cropped file path in the "imagePath" extra. Both
				// crop results, 6 and 7, end in handleThumbPhoto.
				if (resultCode == RESULT_OK && data.hasExtra("imagePath")) {
					String filePath = data.getStringExtra("imagePath");
					handleThumbPhoto(filePath);
				}
				break;
			// cropped picked image; cancelling goes back to the picker
			case 7:
				if (resultCode == RESULT_OK) {
					if (data.hasExtra("imagePath")) {
						String filePath = data.getStringExtra("imagePath");
						handleThumbPhoto(filePath);
					}
				} else if (resultCode == RESULT_CANCELED) {
					useOutsideApp = true;
					PictureUtil.launchInternalImageApp(this);
				}
				break;
		}
	}

	/**
	 * Does nothing, with no dialog and no message, unless the path is a non-empty path to an
	 * existing regular file. It first asks for a presigned upload link with type 1, then uploads
	 * the file to it. A statusCode of 204 marks an accepted upload, and the returned key goes to
	 * uploadProfile. All callbacks here run on Schedulers.single, not the main thread.
	 */
	private void handleThumbPhoto(String filePath) {
		if (!filePath.isEmpty() && new File(filePath).exists() && new File(filePath).isFile()) {
			showProgressDialog();
			compositeDisposable.add(AccountManager.getInstance()
					.getFileServerPresignedLink(PreferenceUtil.getInstance().getAccountId(account),
							PreferenceUtil.getInstance().getToken(account),
							1)
					.subscribeOn(Schedulers.io())
					.observeOn(Schedulers.single())
					.subscribe(s -> {
						int status;
						if ((status = s.getInt("status")) == 1) {
							// Only the first entry of "data" is used. Its "url" is passed through
							// Tools.getPresignedLinkUrl, and its "fields" object goes with the
							// file in the upload.
							JSONObject object = s.getJSONArray("data").getJSONObject(0);
							compositeDisposable.add(AccountManager.getInstance().uploadFileByPresignedLink(
											Tools.getPresignedLinkUrl(object.getString("url")),
											object.getJSONObject("fields"),
											filePath
									).subscribeOn(Schedulers.io())
									.observeOn(Schedulers.single())
									.subscribe(object1 -> {
										if (object1.getInt("statusCode") == 204) {
											uploadProfile(null, null, filePath, object1.getString("key"));
										} else {
											handleErrorLog(object1.getInt("statusCode"));
										}
									}, this::handleErrorLog));
						} else {
							handleErrorLog(status);
						}
					}, this::handleErrorLog));
		}
	}

	/**
	 * Sends the nickname, status and photo key to the server. On status 1, each non-null argument
	 * is applied locally. Only the photo paths call this here: an upload passes imgPath and a new
	 * key, and deletion passes "0". Exceptions are recorded to Crashlytics, and the dialog is
	 * hidden on every path.
	 */
	private void uploadProfile(String nickname, String status, String imgPath, String photoKey) {
		AccountManager.getInstance().updateProfile(new AccountManager.OnResponseListener() {
			@Override
			public void onRequestSuccess(Object response) {
				try {
					JSONObject jsonObject = (JSONObject) response;
					int resp = jsonObject.getInt("status");
					// optString yields "" when the reply has no photoKey. In that case the local
					// thumbnail files are not rewritten even after a successful upload, and the
					// key stored is the one from the reply, not the argument.
					String photokey = jsonObject.optString("photoKey");
					if (resp == 1) {
						if (nickname != null) {
							Tools.setMarketingMissionLog(25L, account);
							PreferenceUtil.getInstance().setNickName(account, nickname);
							PreferenceUtil.getInstance().setHasNickName(true);
						}
						if (status != null) {
							Tools.setMarketingMissionLog(24L, account);
							PreferenceUtil.getInstance().setStatusMessage(account, status);
						}
						if (imgPath != null && !photokey.isEmpty()) {
							handleThumb(imgPath, photokey);
						}
						// "0" means the photo was deleted
						if (photoKey != null) {
							if (photoKey.equals("0")) {
								PreferenceUtil.getInstance().setThumbKey(account, "");
								PictureUtil.deleteAllThumbFile(account);
								setThumb();
							}
						}
					} else {
						handleErrorLog(resp);
					}

					hideProgressDialog();
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().recordException(e);
					e.printStackTrace();
					hideProgressDialog();
				}
			}

			@Override
			public void onRequestFail(Exception exception) {
				hideProgressDialog();
				// The toast is posted to the UI thread because this callback may arrive on the
				// upload chain's single-thread scheduler.
				runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
			}
		}, Long.valueOf(PreferenceUtil.getInstance().getAccountId(account)), PreferenceUtil.getInstance().getToken(account), status, nickname, photoKey);
	}

	/**
	 * Moves the cropped file into thumb.png in the account's private download directory and stores
	 * the key. It then re-encodes the decoded bitmap as PNG into thumb_o.png, derives thumb_l,
	 * thumb_m and thumb_s at 450, 300 and 150, drops the cached thumbnail and redraws.
	 */
	private void handleThumb(String filePath, String photokey) {
		File localFilesDir = getDir(ConstantUtil.getFilePath(account, "download"), MODE_PRIVATE);
		Tools.setMarketingMissionLog(26L, account);
		File fileLarge = new File(filePath);
		File file = new File(localFilesDir, "thumb.png");
		try {
			// Removes any earlier thumb.png so the cropped file can be renamed into its place.
			file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}

		fileLarge.renameTo(file);
		PreferenceUtil.getInstance().setThumbKey(account, photokey);
		File fileOriginal = new File(localFilesDir, "thumb_o.png");
		Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());

		try {
			fileOriginal.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// A quality of 100 is ignored for PNG, which is lossless, so thumb_o.png holds the full
		// decoded image.
		b.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
		byte[] bytes = byteArrayOutputStream.toByteArray();

		try (FileOutputStream fileOutputStream = new FileOutputStream(fileOriginal)) {
			fileOutputStream.write(bytes);
			fileOutputStream.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		PictureUtil.createOrCopyBitmap(this, account, b, 450, "thumb_l.png", false, account);
		PictureUtil.createOrCopyBitmap(this, account, b, 300, "thumb_m.png", false, account);
		PictureUtil.createOrCopyBitmap(this, account, b, 150, "thumb_s.png", false, account);
		// The cached thumbnail is removed before setThumb runs, so the redraw comes after the
		// cache reset for this account.
		ImageCache.getInstance().removeThumb(account);
		// Recycled only after all three sizes are derived, because the bitmap cannot be drawn from
		// once recycled.
		b.recycle();
		setThumb();
	}
}
