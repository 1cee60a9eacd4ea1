/*
 * Shows a user's identity and bank profile for a verification request, fills the fields from a
 * JSON extra, and switches between read-only and edit states based on the stored review status.
 * Bank and branch come back from BankCodeActivity, ID card photos from TakePhotoActivity, and the
 * birthday from a three-wheel date dialog. Each returning result re-runs checkData to colour the
 * Done button. On Done, both photos are uploaded through presigned links when either upload key is
 * missing from GlobalData, and then the form and keys are sent with marketingInsertUserAuth. The
 * per-account GlobalData instance is the shared state: it holds the photo paths and upload keys,
 * which a retake clears and a successful submission resets.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

/**
 * Acts as its own click, picker-change and text-change listener; the TextWatcher part is shared by
 * four fields, while textId gets a separate watcher.
 */
public class MyPersonalDataActivity extends BaseActivity implements View.OnClickListener, NumberPicker.OnValueChangeListener, TextWatcher {

    private final static String TAG = "MyPersonalDataActivity";
    Toolbar toolbar;
    private ViewGroup frameCamera;
    private Button btnTakePhoto;
    private Button btnDone;
    private ViewGroup framePhoto;
    private ImageView imageFrontPhoto;
    private ImageView imageBackPhoto;
    private TextView textBankCode;
    private TextView textBranchCode;
    private EditText textBankAccount;
    private EditText textAccountName;
    private EditText textAddress;
    private TextView textBirthDay;
    private EditText textId;
    private TextView textUploadStatusFail;
    private TextView textUploadStatusSuccess;
    private TextView textUploadStatusDesc;
    /**
     * Parsed from the PARAM_AUTHAPPLY_DATA extra; stays null when the extra is absent or is not
     * valid JSON, and the screen then opens as a blank new application.
     */
    private JSONObject authapplyData;
    /**
     * Stays -1 unless a "status" is read from authapplyData; 0 shows the in-review state, 1
     * approved, and any other value rejected with failComment. A successful submit sets it to 0.
     */
    private int verifyStatus = -1;
    /**
     * Either the part of the loaded bank text before its first space, or the code returned by the
     * bank picker; the branch picker will not open while this is null or empty.
     */
    private String bankCode;
    private String branchCode;
    /**
     * Together with verifyStatus, decides whether onCreateOptionsMenu adds the edit item.
     */
    private boolean isEditMode;
    private ViewGroup frameVerifyFailHint;
    private TextView textVerifyFailHint;
    private MenuItem menuEditItem;

    /**
     * Extra key whose value must be a JSON object string; onCreate parses it into authapplyData.
     */
    public static final String PARAM_AUTHAPPLY_DATA = "PARAM_AUTHAPPLY_DATA";
    private NumberPicker numberPicker1;
    private NumberPicker numberPicker2;
    private NumberPicker numberPicker3;
    private Button positiveButton;

    // Language
    private TextView textBankCodeTitle;
    private TextView textBranchTitle;
    private TextView textBankAccountTitle;
    private TextView textAccountNameTitle;
    private TextView textAccountPhotoTitle;
    private TextView textBirthDayTitle;
    private TextView textIdTitle;
    private TextView textAddressTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_personal_data);
        changeFontSize = false;

        // region Process Intent
        if (getIntent() != null && getIntent().hasExtra(PARAM_AUTHAPPLY_DATA)) {
            try {
                authapplyData = new JSONObject(getIntent().getStringExtra(PARAM_AUTHAPPLY_DATA));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //endregion

        initView();
        initEvent();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        frameCamera = findViewById(R.id.frameCamera);
        btnTakePhoto = findViewById(R.id.btnTakePhoto);
        btnDone = findViewById(R.id.btnDone);
        framePhoto = findViewById(R.id.framePhoto);
        imageFrontPhoto = findViewById(R.id.imageFrontPhoto);
        imageBackPhoto = findViewById(R.id.imageBackPhoto);
        textBankCode = findViewById(R.id.textBankCode);
        textBranchCode = findViewById(R.id.textBranchCode);
        textBirthDay = findViewById(R.id.textBirthDay);
        textBankAccount = findViewById(R.id.textBankAccount);
        textAccountName = findViewById(R.id.textAccountName);
        textAddress = findViewById(R.id.textAddress);
        textId = findViewById(R.id.textId);
        textUploadStatusSuccess = findViewById(R.id.textUploadStatusSuccess);
        textUploadStatusFail = findViewById(R.id.textUploadStatusFail);
        textUploadStatusDesc = findViewById(R.id.textUploadStatusDesc);
        frameVerifyFailHint = findViewById(R.id.frameVerifyFailHint);
        textVerifyFailHint = findViewById(R.id.textVerifyFailHint);

        textBankCodeTitle = findViewById(R.id.textBankCodeTitle);
        textBranchTitle = findViewById(R.id.textBranchTitle);
        textBankAccountTitle = findViewById(R.id.textBankAccountTitle);
        textAccountNameTitle = findViewById(R.id.textAccountNameTitle);
        textAccountPhotoTitle = findViewById(R.id.textAccountPhotoTitle);
        textBirthDayTitle = findViewById(R.id.textBirthDayTitle);
        textIdTitle = findViewById(R.id.textIdTitle);
        textAddressTitle = findViewById(R.id.textAddressTitle);

        // Clips each photo to its view's outline so the bitmap follows the background shape.
        imageFrontPhoto.setClipToOutline(true);
        imageBackPhoto.setClipToOutline(true);

        // Language
        textBankCode.setHint(Tools.getMarketingDrawText("marketing_my_profile_setting_bank_code_and_name_placeholder"));
        textBranchCode.setHint(Tools.getMarketingDrawText("marketing_my_profile_setting_bank_branch_placeholder"));
        textBankAccount.setHint(Tools.getMarketingDrawText("marketing_my_profile_setting_bank_account_placeholder"));
        textAccountName.setHint(Tools.getMarketingDrawText("marketing_my_profile_setting_bank_account_name_placeholder"));
        textBirthDay.setHint(Tools.getMarketingDrawText("marketing_my_profile_setting_birthday_placeholder"));
        textId.setHint(Tools.getMarketingDrawText("marketing_my_profile_setting_id_card_number_placeholder"));
        textAddress.setHint(Tools.getMarketingDrawText("marketing_my_profile_setting_address_placeholder"));

        textBankCodeTitle.setText(Tools.getMarketingDrawText("marketing_my_profile_setting_bank_code_and_name"));
        textBranchTitle.setText(Tools.getMarketingDrawText("marketing_my_profile_setting_bank_branch"));
        textBankAccountTitle.setText(Tools.getMarketingDrawText("marketing_my_profile_setting_bank_account"));
        textAccountNameTitle.setText(Tools.getMarketingDrawText("marketing_my_profile_setting_bank_account_name"));
        textAccountPhotoTitle.setText(Tools.getMarketingDrawText("marketing_my_profile_setting_id_card_photo"));
        textBirthDayTitle.setText(Tools.getMarketingDrawText("marketing_my_profile_setting_birthday"));
        textIdTitle.setText(Tools.getMarketingDrawText("marketing_my_profile_setting_id_card_number"));
        textAddressTitle.setText(Tools.getMarketingDrawText("marketing_my_profile_setting_address"));

        //region Handle View
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(Tools.getMarketingDrawText("marketing_my_profile"));

        try {
            if (authapplyData != null) {
                // Each getString throws JSONException on a missing key; that jumps to the catch
                // below, so the later fields and the whole status block are not applied.
                textAccountName.setText(authapplyData.getString("realName"));
                textBankCode.setText(authapplyData.getString("bankCode"));
                String bankCodeText = authapplyData.getString("bankCode");
                StringBuilder sb = new StringBuilder(bankCodeText);
                // Requires a space after at least one character: for "012 Bank" bankCode becomes
                // "012", while text with no space or a leading space leaves bankCode null until a
                // bank is picked.
                if (sb.indexOf(" ") > 0) {
                    bankCode = sb.substring(0, sb.indexOf(" "));
                }
                textBankAccount.setText(authapplyData.getString("bankAccount"));
                textBranchCode.setText(authapplyData.getString("bankDep"));
                textId.setText(authapplyData.getString("idNumber"));
                textAddress.setText(authapplyData.getString("address"));
                textBirthDay.setText(authapplyData.getString("birthday"));
                // Any loaded data locks the form before the status decides the rest; only the edit
                // menu item unlocks it.
                setViewEnable(false);
                // Status arrives as a string; a non-numeric value throws NumberFormatException,
                // which the catch below swallows, leaving verifyStatus at -1.
                verifyStatus = Integer.parseInt(authapplyData.getString("status"));
            }

            // Reached only when authapplyData was absent or status was not read; setViewEnable is
            // not called, so the fields keep their initial enabled state.
            if (verifyStatus == -1) { //未申請資料
                isEditMode = true;
            } else if (verifyStatus == 0) { //審核中
                isEditMode = false;
                textUploadStatusSuccess.setVisibility(View.VISIBLE);
                textUploadStatusSuccess.setText(Tools.getMarketingDrawText("marketing_my_profile_setting_status_in_review"));
                textUploadStatusDesc.setVisibility(View.VISIBLE);
                textUploadStatusDesc.setText(Tools.getMarketingDrawText("marketing_my_profile_setting_status_in_review_waitting"));
            } else if (verifyStatus == 1) {  //已審核
                isEditMode = false;
                textUploadStatusSuccess.setVisibility(View.VISIBLE);
                textUploadStatusSuccess.setText(Tools.getMarketingDrawText("marketing_my_profile_setting_status_approve"));
            } else { // 審核不過
                isEditMode = false;
                textUploadStatusFail.setVisibility(View.VISIBLE);
                textUploadStatusFail.setText(Tools.getMarketingDrawText("marketing_my_profile_setting_status_reject"));
                frameVerifyFailHint.setVisibility(View.VISIBLE);
                textVerifyFailHint.setText(authapplyData.getString("failComment"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //endregion
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Re-run by invalidateOptionsMenu, so the item disappears once edit mode starts and comes
        // back after a successful submit sets isEditMode false and verifyStatus 0.
        if (!isEditMode && verifyStatus > -1) { //只有已有資料能夠編輯
            getMenuInflater().inflate(R.menu.menu_edit_action, menu);
            menuEditItem = menu.findItem(R.id.edit_action);
            SpannableString spannableString = new SpannableString(getString(R.string.btn_edit));
            // Colours the whole title, from index 0 to its length, with the theme highlight
            // colour.
            spannableString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, spannableString.length(), 0);
            menuEditItem.setTitle(spannableString);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Entering edit mode unlocks the fields, hides every status view, and blanks both photo
        // views so the capture button shows again; Done is greyed until the form is re-checked.
        if (item.getItemId() == R.id.edit_action) {
            isEditMode = true;
            setViewEnable(true);
            invalidateOptionsMenu();
            textUploadStatusFail.setVisibility(View.GONE);
            textUploadStatusSuccess.setVisibility(View.GONE);
            textUploadStatusDesc.setVisibility(View.GONE);
            frameVerifyFailHint.setVisibility(View.GONE);
            frameCamera.setVisibility(View.VISIBLE);
            imageFrontPhoto.setImageResource(android.R.color.transparent);
            imageBackPhoto.setImageResource(android.R.color.transparent);
            framePhoto.setVisibility(View.GONE);
            btnTakePhoto.setVisibility(View.VISIBLE);
            btnDone.setBackgroundResource(R.color.colorGray_75);
        }
        return super.onOptionsItemSelected(item);
    }

    private void setViewEnable(boolean enable) {
        // Disabling hides the camera frame and Done entirely; btnTakePhoto and framePhoto are not
        // touched here.
        frameCamera.setVisibility(enable ? View.VISIBLE : View.GONE);
        btnDone.setVisibility(enable ? View.VISIBLE : View.GONE);
        textBankCode.setEnabled(enable);
        textBranchCode.setEnabled(enable);
        textBirthDay.setEnabled(enable);
        textId.setEnabled(enable);
        textAddress.setEnabled(enable);
        textBankAccount.setEnabled(enable);
        textAccountName.setEnabled(enable);
    }

    private void initEvent() {
        // The capture button starts a fresh capture; tapping a shown photo asks for a retake of
        // that side, and isFirst picks front (true) or back (false).
        btnTakePhoto.setOnClickListener((view) -> takePhotoClicked(false, true));
        imageFrontPhoto.setOnClickListener((view) -> takePhotoClicked(true, true));
        imageBackPhoto.setOnClickListener((view) -> takePhotoClicked(true, false));
        textBankCode.setOnClickListener(this);
        textBranchCode.setOnClickListener(this);
        btnDone.setOnClickListener(this);
        textBirthDay.setOnClickListener(this);
        textBankAccount.addTextChangedListener(this);
        textAccountName.addTextChangedListener(this);
        textBirthDay.addTextChangedListener(this);
        textAddress.addTextChangedListener(this);
        // Uses the same Done-colour logic as the shared watcher, and also forces the ID to upper
        // case.
        textId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The button colour only updates when the text becomes empty or reaches one
                // character; typing "A1" re-checks at "A" but not at "A1".
                if (editable.length() == 0) {
                    btnDone.setBackgroundResource(R.color.colorGray_75);
                } else if (editable.length() == 1) {
                    if (checkData(false))
                        btnDone.setBackgroundResource(R.drawable.square_button_selector);
                    else
                        btnDone.setBackgroundResource(R.color.colorGray_75);
                }
                //身分證字首不接受小寫
                String original = editable.toString();
                if (!original.equals(original.toUpperCase())) {
                    String upperCase = original.toUpperCase();
                    // setText fires this watcher again, but the text is then already upper case,
                    // so the check fails and the loop stops; setSelection moves the cursor back to
                    // the end.
                    textId.setText(upperCase);
                    textId.setSelection(upperCase.length());
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    /**
     * All three permissions must already be granted; otherwise it asks for them with request code
     * 0 and returns without launching the camera screen, so the tap has to be repeated.
     */
    public void takePhotoClicked(boolean isReshot, boolean isFirst) {
        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        if (!PermissionUtil.checkPermission(this, permissions)) {
            PermissionUtil.askPermission(this,
                    permissions,
                    0);
        } else {
            // A retake sends both flags to TakePhotoActivity; a first capture sends no extras.
            if(isReshot) {
                Intent intent = new Intent(this, TakePhotoActivity.class);
                intent.putExtra("PARAM_IS_FIRST_PHOTO", isFirst);
                intent.putExtra("PARAM_IS_RESHOT", isReshot);
                // Request code 62 is matched in onActivityResult, which reloads both photos.
                goActivityForResult(intent, 62);
            } else {
                goActivityForResult(new Intent(this, TakePhotoActivity.class), 62);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 62) {
            if (resultCode == Activity.RESULT_OK) {
                framePhoto.setVisibility(View.VISIBLE);
                btnTakePhoto.setVisibility(View.GONE);

                // TakePhotoActivity returns no data; both images are read from the paths held in
                // GlobalData. decodeFile returns null for a missing or undecodable file, and
                // setImageBitmap(null) leaves that view empty.
                Bitmap bitmap = BitmapFactory.decodeFile(GlobalData.getInstance(account).getFrontPhotoPath());
                Bitmap bitmapBack = BitmapFactory.decodeFile(GlobalData.getInstance(account).getBackPhotoPath());
                //重拍之後要把先前已上傳的photo key清空 (會無法更新圖片)
                GlobalData.getInstance(account).setFrontPhotoKey(null);
                GlobalData.getInstance(account).setBackPhotoKey(null);
                imageFrontPhoto.setImageBitmap(bitmap);
                imageBackPhoto.setImageBitmap(bitmapBack);
            }
        } else if (requestCode == 64) {
            if (resultCode == Activity.RESULT_OK) {
                // Assumes data is non-null whenever the result is RESULT_OK.
                textBankCode.setText(data.getStringExtra("PARAM_BANK_RESULT"));
                bankCode = data.getStringExtra("PARAM_BANK_CODE");
            }
        } else if (requestCode == 65) {
            if (resultCode == Activity.RESULT_OK) {
                textBranchCode.setText(data.getStringExtra("PARAM_BRANCH_RESULT"));
                branchCode = data.getStringExtra("PARAM_BRANCH_CODE");
            }
        }
        // Runs for every request code and result, cancellations included, so the Done colour
        // always reflects the current form.
        if (checkData(false))
            btnDone.setBackgroundResource(R.drawable.square_button_selector);
        else
            btnDone.setBackgroundResource(R.color.colorGray_75);
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.btnDone:
                // With true, checkData focuses the first failing field and shows a toast; the
                // upload starts only when every check passes.
                if (checkData(true)) {
                    uploadPersonalData();
                }
                break;
            case R.id.textBankCode:
                intent = new Intent(this, BankCodeActivity.class);
                // The branch is cleared before the bank picker opens, so even a cancelled pick
                // leaves it empty and Done grey.
                textBranchCode.setText("");
                goActivityForResult(intent, 64);
                break;
            case R.id.textBranchCode:
                if (bankCode == null || bankCode.isEmpty()) {
                    return;
                }
                intent = new Intent(this, BankCodeActivity.class);
                // The branch picker is given the current bankCode to filter branches by.
                intent.putExtra("PARAM_GET_BRANCH_BY_BANKCODE", bankCode);
                goActivityForResult(intent, 65);
                break;
            case R.id.textBirthDay:
                showCustomTimeSelector();
                break;
        }
    }

    /**
     * Runs both presigned uploads and combines them once each has emitted. object1 must be the
     * front link and object2 the back, matching the photo paths. A missing "url" or "fields"
     * throws JSONException before anything is subscribed.
     */
    private Observable<String> zipUploadFile(JSONObject object1, JSONObject object2) throws JSONException {
        return Observable.zip(AccountManager.getInstance().uploadFileByPresignedLink(object1.getString("url"),
                        object1.getJSONObject("fields"), GlobalData.getInstance(account).getFrontPhotoPath()),
                AccountManager.getInstance().uploadFileByPresignedLink(object2.getString("url"),
                        object2.getJSONObject("fields"), GlobalData.getInstance(account).getBackPhotoPath()),
                (jsonObject, jsonObject2) -> {
                    // Both uploads must report statusCode 204. Otherwise the Throwable reaches the
                    // subscriber's error callback with both codes, for example "Error Code:
                    // object1 status:204,object2 status:403", and no key is stored.
                    if (jsonObject.getInt("statusCode") == 204 && jsonObject2.getInt("statusCode") == 204) {
                        GlobalData.getInstance(account).setFrontPhotoKey(jsonObject.getString("key"));
                        GlobalData.getInstance(account).setBackPhotoKey(jsonObject2.getString("key"));
                        // The subscriber in uploadPersonalData discards this joined string;
                        // doInsertUserAuth reads the keys from GlobalData, which were set just
                        // above.
                        return jsonObject.getString("key") + "_" + jsonObject2.getString("key");
                    } else {
                        throw new Throwable("Error Code: object1 status:" + jsonObject.getInt("statusCode") + ",object2 status:" + jsonObject2.getInt("statusCode"));
                    }
                });
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, so at most one toast appears.
     * With false it only reports validity and is used to colour Done silently.
     */
    private boolean checkData(boolean showToast) {
        if (StringUtil.isBlank(textAccountName.getText().toString())) {
            if (showToast) {
                textAccountName.requestFocus();
                showEmptyFieldToast(textAccountName);
            }
            return false;
        }
        if (StringUtil.isBlank(textBankCode.getText().toString())) {
            if (showToast) {
                textBankCode.requestFocus();
                showEmptyFieldToast(textBankCode);
            }
            return false;
        }
        if (StringUtil.isBlank(textBranchCode.getText().toString())) {
            if (showToast) {
                textBranchCode.requestFocus();
                showEmptyFieldToast(textBranchCode);
            }
            return false;
        }
        if (StringUtil.isBlank(textBankAccount.getText().toString())) {
            if (showToast) {
                textBankAccount.requestFocus();
                showEmptyFieldToast(textBankAccount);
            }
            return false;
        }
        if (StringUtil.isBlank(textAddress.getText().toString())) {
            if (showToast) {
                textAddress.requestFocus();
                showEmptyFieldToast(textAddress);
            }
            return false;
        }
        if (StringUtil.isBlank(textBirthDay.getText().toString())) {
            if (showToast) {
                textBirthDay.requestFocus();
                showEmptyFieldToast(textBirthDay);
            }
            return false;
        }
        if (StringUtil.isBlank(textId.getText().toString())) {
            if (showToast) {
                textId.requestFocus();
                showEmptyFieldToast(textId);
            }
            return false;
        }

        //region checkID
        if (textId.getText().toString().length() != 10 || !RegexUtil.checkStartWithEnglish(textId.getText().toString())) {
            if (showToast) {
                textId.requestFocus();
                showToast(Tools.getMarketingDrawText("marketing_my_profile_setting_error_id_card_number"));
            }
            return false;
        }
        //endregion

        if (StringUtil.isBlank(GlobalData.getInstance(account).getFrontPhotoPath()) ||
                StringUtil.isBlank(GlobalData.getInstance(account).getBackPhotoPath())) {
            if (showToast) {
                showToast("請拍攝" + textAccountPhotoTitle.getText());
            }
            return false;
        }
        return true;
    }

    private void showEmptyFieldToast(TextView textView) {
        // The hint set in initView doubles as the toast text, so the message is that field's
        // placeholder.
        showToast(textView.getHint().toString());
    }

    private void uploadPersonalData() {
        // Every error path below hides the progress dialog; on the success path doInsertUserAuth
        // hides it.
        showProgressDialog();
        if (GlobalData.getInstance(account).getFrontPhotoKey() == null ||
                GlobalData.getInstance(account).getBackPhotoKey() == null) {
            // Requests two links for "jpg" files; the "data" array in the response must hold at
            // least two objects, front first and back second.
            AccountManager.getInstance().getIdCardPresignedLink(PreferenceUtil.getInstance().getAccountId(account),
                            PreferenceUtil.getInstance().getToken(account), 2, "jpg")
                    .subscribeOn(Schedulers.io())
                    .subscribe((jsonObject) -> {
                        if (jsonObject.getInt("status") == 1) {
                            JSONArray jsonArray = jsonObject.getJSONArray("data");
                            zipUploadFile(jsonArray.getJSONObject(0), jsonArray.getJSONObject(1))
                                    .subscribeOn(Schedulers.io())
                                    .subscribe((stringObservable) -> doInsertUserAuth(), (error) -> {
                                        showErrorToast(error.getMessage());
                                        error.printStackTrace();
                                        hideProgressDialog();
                                    });
                        } else {
                            hideProgressDialog();
                            showErrorToast(jsonObject.optString("message"));
                        }
                    }, (error) -> {
                        hideProgressDialog();
                        showErrorToast(error.getMessage());
                    });
        } else {
            // Both keys are still held from an earlier upload, for example one whose insert call
            // failed, so the photos are not sent again.
            doInsertUserAuth();
        }
    }

    private void doInsertUserAuth() {
        // Sends the field texts as displayed; the bank value is the full bank text, not the
        // extracted bankCode. Results are observed on the main thread because the callbacks update
        // views.
        AccountManager.getInstance().marketingInsertUserAuth(account, PreferenceUtil.getInstance().getMarketingJWT(account),
                textAccountName.getText().toString(), textBankCode.getText().toString(),
                textBankAccount.getText().toString(), textBranchCode.getText().toString(), GlobalData.getInstance(account).getFrontPhotoKey(), GlobalData.getInstance(account).getBackPhotoKey(),
                textId.getText().toString(), textAddress.getText().toString(), textBirthDay.getText().toString())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((jsonObject) -> {
                    hideProgressDialog();
                    if (jsonObject.getInt("status") == 1) {
                        doUploadDoneAction();
                    } else {
                        // A messageKey takes priority and is resolved through getMarketingDrawText
                        // into a dialog; otherwise the raw "message" is shown in a toast.
                        String messageKey = jsonObject.optString("messageKey", "");
                        if(!messageKey.isEmpty()){
                            new AlertDialog.Builder(this).setMessage(Tools.getMarketingDrawText(messageKey))
                                    .setPositiveButton(R.string.btn_ok, null)
                                    .setCancelable(true)
                                    .show()
                                    .getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
                        } else {
                            showErrorToast(jsonObject.optString("message"));
                        }
                    }
                }, (error) -> {
                    showErrorToast(error.getMessage());
                    error.printStackTrace();
                    hideProgressDialog();
                });
    }

    private void doUploadDoneAction() {
        // Resetting keys and paths makes the next edit start from scratch, with new photos and new
        // uploads required.
        GlobalData.getInstance(account).setFrontPhotoKey(null);
        GlobalData.getInstance(account).setBackPhotoKey(null);
        GlobalData.getInstance(account).setFrontPhotoPath(null);
        GlobalData.getInstance(account).setBackPhotoPath(null);
        setViewEnable(false);
        isEditMode = false;
        // Puts the screen in the same in-review state that initView shows for status 0.
        verifyStatus = 0;
        textUploadStatusSuccess.setVisibility(View.VISIBLE);
        textUploadStatusSuccess.setText(Tools.getMarketingDrawText("marketing_my_profile_setting_status_in_review"));
        textUploadStatusDesc.setVisibility(View.VISIBLE);
        textUploadStatusDesc.setText(Tools.getMarketingDrawText("marketing_my_profile_setting_status_in_review_waitting"));
        new AlertDialog.Builder(this).setMessage(Tools.getMarketingDrawText("marketing_my_profile_setting_status_in_review_waitting"))
                .setPositiveButton(R.string.btn_ok, null)
                .setCancelable(true)
                .show()
                .getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
        // Removes tempIdFolder from the cache directory; a failed delete is only logged and does
        // not affect the submitted data.
        File folder = new File(getCacheDir(), "tempIdFolder");
        try {
            FileUtils.deleteDirectory(folder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Re-runs onCreateOptionsMenu so the edit item returns now that isEditMode is false and
        // verifyStatus is 0.
        invalidateOptionsMenu();
    }

    /**
     * Builds a new dialog on each call, starting at today's date; the birthday text already in the
     * field is not used as the starting value.
     */
    private void showCustomTimeSelector() {
        LayoutInflater inflater = getLayoutInflater();
        Calendar calendar = Calendar.getInstance();
        int defaultYear = calendar.get(Calendar.YEAR);
        int defaultMonth = calendar.get(Calendar.MONTH);
        int defaultDay = calendar.get(Calendar.DAY_OF_MONTH);


        View dialog_layout = inflater.inflate(R.layout.birth_day_picker, null);
        numberPicker1 = dialog_layout.findViewById(R.id.numberPicker1);
        numberPicker2 = dialog_layout.findViewById(R.id.numberPicker2);
        numberPicker3 = dialog_layout.findViewById(R.id.numberPicker3);

        //====年====
        numberPicker1.setMinValue(1919);
        numberPicker1.setMaxValue(defaultYear);
        numberPicker1.setValue(defaultYear);
        String[] displayed_numbers = Tools.getNumberDisplayYear(1919, defaultYear);
        numberPicker1.setDisplayedValues(displayed_numbers);
        numberPicker1.setOnValueChangedListener(this);

        //====月====
        numberPicker2.setMinValue(1);
        numberPicker2.setMaxValue(12);
        // Calendar.MONTH is zero-based, so March (2) is shown as 3.
        numberPicker2.setValue(defaultMonth + 1);
        numberPicker2.setOnValueChangedListener(this);
        String[] displayed_numbers_month = Tools.getNumberDisplayMonth();
        numberPicker2.setDisplayedValues(displayed_numbers_month);

        //====日====
        numberPicker3.setMinValue(1);
        // The day range starts at 1 to 31. onValueChange on the year or month picker limits it
        // to the days of the selected month.
        numberPicker3.setMaxValue(31);
        numberPicker3.setValue(defaultDay);
        String[] displayed_numbers_day = Tools.getNumberDisplayDay(31);
        numberPicker3.setDisplayedValues(displayed_numbers_day);
        // Calling the listener directly trims the day maximum to the current month before the
        // dialog opens, for example to 28 in February of a non-leap year.
        onValueChange(numberPicker2, 0, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Tools.getMarketingDrawText("marketing_my_profile_setting_birthday_select"));
        builder.setView(dialog_layout);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.btn_done), (dialog, which) -> {
            int selectYear = numberPicker1.getValue();
            int selectMonth = numberPicker2.getValue();
            int selectDay = numberPicker3.getValue();
            // Only month and day are zero-padded: year 2001, month 3, day 7 gives "2001.03.07".
            String date = String.valueOf(selectYear) + "." + String.format(Locale.getDefault(), "%02d", selectMonth) + "." + String.format(Locale.getDefault(), "%02d", selectDay);
            textBirthDay.setText(date);
        }).setNegativeButton(getString(R.string.btn_cancel), (dialog, which) -> {
            // Cancel closes the dialog without changing the birthday text.
            dialog.cancel();
        });
        AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
        positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Same transition-only rule as the ID watcher: Done is re-coloured only when a field
        // becomes empty or reaches one character.
        if (s.length() == 0) {
            btnDone.setBackgroundResource(R.color.colorGray_75);
        } else if (s.length() == 1) {
            if (checkData(false))
                btnDone.setBackgroundResource(R.drawable.square_button_selector);
            else
                btnDone.setBackgroundResource(R.color.colorGray_75);
        }
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        Calendar selected = Calendar.getInstance();
        // Clearing removes the current time fields, and day 1 avoids a rollover, since Jan 31 set
        // into February would move into March.
        selected.clear();
        selected.set(numberPicker1.getValue(), numberPicker2.getValue() - 1, 1);
        // getActualMaximum gives the length of the chosen month, for example 29 for February 2000
        // and 28 for February 2023. NumberPicker lowers the current day when it exceeds the new
        // maximum.
        numberPicker3.setMaxValue(selected.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

}
