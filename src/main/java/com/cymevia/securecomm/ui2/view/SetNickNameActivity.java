/*
 * Runs the nickname step of onboarding and also lets the user set or delete a profile photo and,
 * optionally, redeem a referral coupon. The send button leads to checkCouponCode. That step either
 * redeems the coupon through an Rx call to marketingCouponExchange or goes straight to
 * setDisplayName, which saves the nickname and opens MainActivity in a cleared task. Photo changes
 * use the camera or gallery, then CropImageActivity. The results come back through
 * onActivityResult, which refreshes the avatar through setThumb. thumbPath, the camera output
 * file, is kept in the saved instance state so a camera result can still be cropped after the
 * activity is recreated. The bottom sheet dialog field is shared between the sheet builder and the
 * delete handler and is cleared when the dialog is dismissed.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.MyCustomEditText;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;

import org.json.JSONObject;

@SuppressLint("CheckResult")
public class SetNickNameActivity extends BaseActivity {

    EditText editNickname;

    TextView textCount;

    TextView textMaxCount;

    Button btnSend;

    ImageView btnPhoto;

    TextView textResult;

    /**
     * File path returned when the camera is launched; read back when request code 2 returns, to
     * know which image to crop.
     */
    private String thumbPath;

    private View bottomSheet;

    /**
     * Behavior of the bottomSheet view in the layout; used only to collapse it before the photo
     * options dialog opens.
     */
    private BottomSheetBehavior mBehavior;

    /**
     * Currently open photo options dialog, or null once it has been dismissed.
     */
    private BottomSheetDialog mBottomSheetDialog;

    /**
     * Requested thumbnail size, passed to ImageCache as a string key when loading the large
     * thumbnail.
     */
    private static final int thumbSize = 72;

    /**
     * Last nickname text accepted by the watcher, 30 characters or fewer; used to undo an edit
     * that would go over the limit.
     */
    private String lastNickName = "";

    public static final String PARAM_COUPON_PAGE = "PARAM_COUPON_PAGE";

    /**
     * True only when the launching intent passed PARAM_COUPON_PAGE with value 1; controls whether
     * the coupon field is shown and used.
     */
    private boolean isShowReferralField = false;

    /**
     * Set after a successful coupon exchange so a later send does not redeem the same code again.
     */
    private boolean hasCouponExchange = false;

    ViewGroup frameCouponCode;
    MyCustomEditText textCouponCode;
    ScrollView scrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_nick_name);

        // A missing extra falls back to 0, which hides the coupon field.
        isShowReferralField = (getIntent().getIntExtra(PARAM_COUPON_PAGE, 0) == 1);

        if (savedInstanceState != null) {
            // Restores the camera output path that was saved before the activity was recreated
            // while the camera app was open.
            thumbPath = savedInstanceState.getString("thumbPath");
        }

        initView();
        initEvent();
        checkPermission();
    }

    private void initView() {
        bottomSheet = findViewById(R.id.bottomSheet);
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        editNickname = findViewById(R.id.editNickname);
        textCount = findViewById(R.id.textCount);
        textMaxCount = findViewById(R.id.textMaxCount);
        btnSend = findViewById(R.id.btnSend);
        btnPhoto = findViewById(R.id.btnPhoto);
        textResult = findViewById(R.id.textResult);
        scrollView = findViewById(R.id.scrollView);

        frameCouponCode = findViewById(R.id.frameCouponCode);
        textCouponCode = findViewById(R.id.textCouponCode);

        if (isShowReferralField) {
            frameCouponCode.setVisibility(View.VISIBLE);
        }

        lastNickName = "";
        // Shows the same 30-character limit that afterTextChanged and setDisplayName enforce.
        textMaxCount.setText(String.valueOf(30));
        String nickName = PreferenceUtil.getInstance().getNickName(account);
        // Prefills only a real stored nickname: an empty value or the app's default placeholder
        // name leaves the field blank, so send stays in its layout state.
        if (!nickName.isEmpty() && !nickName.equals(getString(R.string.default_nick_name))) {
            editNickname.setText(nickName);
            btnSend.setEnabled(editNickname.getText().length() > 0);
        }
        // Clips the photo to its background outline so the image takes the background's shape.
        btnPhoto.setClipToOutline(true);

        setNicknameLength();
    }

    final void setThumb() {
        // Falls back to the generated avatar when no thumbnail key is stored or the large ("l")
        // thumbnail file is missing; otherwise it loads that file at thumbSize.
        if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty() || !(new File(PictureUtil.getMyThumbPath("l", account)).exists())) {
            Bitmap ava = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
            btnPhoto.setImageBitmap(ava);
        } else {
            Bitmap thumb = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));
            if (thumb != null) {
                btnPhoto.setImageBitmap(thumb);
            } else {
                Bitmap ava = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                btnPhoto.setImageBitmap(ava);
            }
        }
    }

    private void initEvent() {
        btnSend.setOnClickListener(onClickListener);
        btnPhoto.setOnClickListener(onClickListener);

        editNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Over-limit input is undone by restoring lastNickName. For example, a paste that
                // makes 31 characters restores the previous 30. That setText fires this watcher
                // again with the restored text, and that pass updates the counter and send state.
                if (s.length() > 30) {
                    editNickname.setText(lastNickName);
                    return;
                }
                lastNickName = s.toString();
                setNicknameLength();
                btnSend.setEnabled(editNickname.getText().length() > 0);
            }
        });
    }

    private void setNicknameLength() {
        textCount.setText(String.valueOf(editNickname.getText().length()));
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btnSend) {
                checkCouponCode();
            } else if (id == R.id.btnPhoto) {
                showChangePhotoBottomSheet();
            }
        }
    };

    private void checkCouponCode() {
        // The exchange is skipped when the coupon field is hidden, holds only whitespace, or a
        // coupon has already been redeemed. In each of these cases the nickname is saved directly.
        if (!isShowReferralField ||
                textCouponCode.getText().toString().trim().isEmpty() ||
                hasCouponExchange) {
            setDisplayName();
        } else { //nhap referral code
            // Clears any earlier coupon result and error highlight before the new request.
            textResult.setText("");
            textCouponCode.setVerifyError(false);

            doCouponExchange(textCouponCode.getText().toString());
        }
    }

    @SuppressLint("SetTextI18n")
    private void doCouponExchange(String code) {
        // The stored marketing JWT is sent as the tag that goes with the coupon code.
        String tag = PreferenceUtil.getInstance().getMarketingJWT(account);
        AccountManager.getInstance().marketingCouponExchange(account, tag, code)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    int status = response.getInt("status");
                    int errorMessageId = -1;

                    switch (status) {
                        case 713:
                        case 715:
                            // 713 and 715 get the -2 marker only to get past the -1 check; the
                            // check after the switch sends both straight on to setDisplayName, and
                            // no message is shown.
                            errorMessageId = -2;
                            break;

                        case 714: //expired code
                            errorMessageId = R.string.item_expired_code;
                            break;

                        case 716: //code not found
                            errorMessageId = R.string.item_code_not_found;
                            break;

                        case 717: //not eligible
                            errorMessageId = R.string.item_you_are_not_eligible;
                            break;

                        case 1:
                            handleErrorLog(status);
                            //thanh cong thi di den man hinh tiep theo
                            hasCouponExchange = true;
                            // Locks the field so the redeemed code cannot be edited.
                            textCouponCode.setEnabled(false);
                            setDisplayName();
                            return;
                        default:
                            // Unknown statuses are logged and leave errorMessageId at -1, so no
                            // message is shown and the user stays on this screen.
                            handleErrorLog(status);
                            break;
                    }

                    if (status == 713 || status == 715) {
                        //thanh cong thi di den man hinh tiep theo
                        setDisplayName();
                    } else {
                        // A known rejection (714, 716 or 717) shows its message in red, scrolls to
                        // the bottom and focuses the coupon field marked as an error so the user
                        // can correct the code.
                        if (errorMessageId != -1) {
                            textResult.setTextColor(getColor(R.color.colorRed_DC3232));
                            textResult.setText(errorMessageId);

                            scrollView.fullScroll(View.FOCUS_DOWN);
                            textCouponCode.requestFocus();
                            textCouponCode.setVerifyError(true);
                        }
                    }
                }, error -> {
                    // A failed request is only logged; the screen shows no message and stays as it
                    // is.
                    handleErrorLog(error);
                });
    }

    private void setDisplayName() {
        // Checks the same 30-character limit a second time before anything is sent.
        if (editNickname.getText().toString().length() > 30) {
            showToast(R.string.info_nickname_max_length, Toast.LENGTH_LONG);
            return;
        }

        showProgressDialog();
        AccountManager.getInstance().changeNickname(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                hideProgressDialog();

                try {
                    // The response is read as a JSON object; if status cannot be read as an int,
                    // the exception is recorded to Crashlytics and the screen stays open.
                    if (((JSONObject)response).getInt("status") == 1) {
                        // On success, the mission log is written and the nickname and has-nickname
                        // flag are stored locally before leaving, so later screens read the new
                        // name.
                        Tools.setMarketingMissionLog(25L, account);
                        PreferenceUtil.getInstance().setNickName(account, editNickname.getText().toString());
                        PreferenceUtil.getInstance().setHasNickName(true);
                        goMainActivity();
                    } else {
                        runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }

            }

            @Override
            public void onRequestFail(Exception e) {
                hideProgressDialog();
                runOnUiThread(() -> showToast(R.string.info_service_error, Toast.LENGTH_SHORT));
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                "", editNickname.getText().toString());
    }

    public void goSetEmailActivity() {
        Intent intent = new Intent(SetNickNameActivity.this, SetEmailActivity.class);
        goActivity(intent);
        finish();
    }

    private void changePhoto() {
        if (!PermissionUtil.checkPermission(this,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            // If camera or storage permission is missing, the user is only asked for it; the photo
            // options appear on a later tap, once the permissions are granted.
            useOutsideApp = true;
            PermissionUtil.askPermission(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    0);
        } else {
            // With no stored thumbnail key there is nothing to delete, so the three-option dialog
            // (take, choose, cancel) is used instead of the four-option one.
            if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty()) {
                FunctionViewUtil.getInstance().showThreeOptionDialog(this,
                        null, null, getString(R.string.btn_take_photo), getString(R.string.btn_choose_photo), getString(R.string.btn_cancel),
                        view -> {
                            useOutsideApp = true;
                            // Keeps the camera's output path so the request code 2 result can find
                            // and crop the image.
                            thumbPath = PictureUtil.launchCameraApp(SetNickNameActivity.this);
                        }, view -> {
                            useOutsideApp = true;
                            PictureUtil.launchInternalImageApp(SetNickNameActivity.this);
                        }, null,
                        R.drawable.button_selector, R.drawable.button_selector, R.drawable.disable_button_selector, true,
                        null);
            } else {
                FunctionViewUtil.getInstance().showFourOptionDialog(this,
                        null, null, getString(R.string.btn_take_photo), getString(R.string.btn_choose_photo), getString(R.string.btn_delete_photo), getString(R.string.btn_cancel),
                        view -> {
                            useOutsideApp = true;
                            thumbPath = PictureUtil.launchCameraApp(SetNickNameActivity.this);
                        }, view -> {
                            useOutsideApp = true;
                            PictureUtil.launchInternalImageApp(SetNickNameActivity.this);
                        }, view -> {
                            showProgressDialog();
                            // Deletion runs on a new thread; on status 1 it clears the thumbnail
                            // key and cached thumbnail files, so setThumb falls back to the
                            // generated avatar.
                            new Thread(() -> {
                                FileManager.getInstance().deletePhoto(new AccountManager.OnResponseListener() {
                                    @Override
                                    public void onRequestSuccess(Object response) {
                                        hideProgressDialog();
                                        DefaultData data = (DefaultData) response;
                                        if (data.getStatus() == 1) {
                                            PreferenceUtil.getInstance().setThumbKey(account, "");
                                            PictureUtil.deleteAllThumbFile(account);
                                            setThumb();
                                        } else {
                                            showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                                        }
                                    }

                                    @Override
                                    public void onRequestFail(Exception e) {
                                        hideProgressDialog();
                                        showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                                    }
                                }, account, PreferenceUtil.getInstance().getToken(account));
                            }).start();
                        }, null,
                        R.drawable.button_selector, R.drawable.button_selector, R.drawable.button_selector, R.drawable.disable_button_selector, true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 3: { // picked from the gallery
                if (resultCode == RESULT_OK) {
                    if (data == null) {
                        return;
                    }
                    // Resolves the picked content URI to a file path for the cropper; a crop
                    // started from the gallery returns with request code 7.
                    String path = PictureUtil.getPathFromInputStreamUri(this, data.getData());
                    Intent cropIntent = new Intent(this, CropImageActivity.class);
                    cropIntent.putExtra("PARAM_PATH", path);
                    goActivityForResult(cropIntent, 7);
                }
                break;
            }
            case 2: { // taken with the camera
                if (resultCode == RESULT_OK) {
                    // An empty camera path means no output file is known, so an error toast is
                    // shown instead of opening the cropper.
                    if (thumbPath.isEmpty()) {
                        Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent cropIntent = new Intent(this, CropImageActivity.class);
                    cropIntent.putExtra("PARAM_PATH", thumbPath);
                    // A crop started from a camera shot returns with request code 6.
                    goActivityForResult(cropIntent, 6);
                }
                break;
            }
            case 6:
                if (resultCode == RESULT_OK) {
                    // Removes the cached thumbnail for this account before reloading, so setThumb
                    // reads the newly cropped file.
                    ImageCache.getInstance().removeThumb(account);
                    setThumb();
                }
                break;
            case 7:
                if (resultCode == RESULT_OK) {
                    ImageCache.getInstance().removeThumb(account);
                    setThumb();
                } else if (resultCode == RESULT_CANCELED) {
                    // Cancelling a gallery crop reopens the gallery so the user can pick another
                    // image.
                    useOutsideApp = true;
                    PictureUtil.launchInternalImageApp(SetNickNameActivity.this);
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the camera output path so it survives recreation while the camera app is in front.
        outState.putString("thumbPath", thumbPath);
    }

    @Override
    protected void onResume() {
        disableMqtt();
        super.onResume();
    }

    private void checkPermission() {
        // Asks for contacts and accounts permissions as soon as the screen opens, with request
        // code 0.
        if (!PermissionUtil.checkPermission(this,
                new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this,
                    new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS},
                    0);
        }
    }

    /**
     * super is not called, so the back key does nothing here.
     */
    @Override
    public void onBackPressed() {
        //ko cho quay lai
    }

    public void goMainActivity() {
        Intent intent = new Intent(SetNickNameActivity.this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK makes MainActivity the root of a new task, so back
        // cannot return to the onboarding screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        goActivity(intent);
        finish();
    }

    public void takePhotoClicked() {
        if (!PermissionUtil.checkPermission(this,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            // Here a missing permission only triggers the prompt, without setting useOutsideApp;
            // the camera opens on a later tap.
            PermissionUtil.askPermission(SetNickNameActivity.this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                    0);
        } else {
            useOutsideApp = true;
            thumbPath = PictureUtil.launchCameraApp(SetNickNameActivity.this);
        }
    }

    public void photosClicked() {
        useOutsideApp = true;
        PictureUtil.launchInternalImageApp(SetNickNameActivity.this);
    }

    private void deleteClicked() {
        // Closes the photo options dialog before the delete request starts.
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }

        showProgressDialog();
        new Thread(() -> {
            FileManager.getInstance().deletePhoto(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object response) {
                    hideProgressDialog();
                    DefaultData data = (DefaultData) response;
                    if (data.getStatus() == 1) {
                        PreferenceUtil.getInstance().setThumbKey(account, "");
                        PictureUtil.deleteAllThumbFile(account);
                        setThumb();
                    } else {
                        showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    hideProgressDialog();
                    showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                }
            }, account, PreferenceUtil.getInstance().getToken(account));
        }).start();
    }

    private void showChangePhotoBottomSheet() {
        // Collapses the sheet embedded in the layout if it is expanded, so it does not sit open
        // behind the dialog.
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // A new sheet view and dialog are built each time, so the delete row reflects the current
        // thumbnail key.
        View view = getLayoutInflater().inflate(R.layout.change_photo_sheet_list, null);

        ((View)view.findViewById(R.id.lyt_take_photo)).setOnClickListener(view1 -> {
            // Each option dismisses the dialog before acting, and the dismiss listener then clears
            // the field.
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            takePhotoClicked();
        });

        ((View)view.findViewById(R.id.lyt_photos)).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            photosClicked();
        });

        // The delete option is shown only when a thumbnail key is stored, because that key is what
        // marks a photo on the server.
        if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty()) {
            ((View)view.findViewById(R.id.lyt_delete)).setVisibility(View.VISIBLE);
            ((View)view.findViewById(R.id.lyt_delete)).setOnClickListener(view1 -> deleteClicked());
        } else {
            ((View)view.findViewById(R.id.lyt_delete)).setVisibility(View.GONE);
        }

        //BottomSheetDialog
        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (mBottomSheetDialog.getWindow() != null) {
            // Adds the translucent status bar flag to the dialog window when it has one.
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Clears the field so the null checks in the option handlers and deleteClicked
                // skip a dialog that is already gone.
                mBottomSheetDialog = null;
            }
        });
    }
}
