/*
 * Shows the signed-in account's profile screen (photo, nickname, ID, bound phone, e-mail, password
 * and status markers) from values held in PreferenceUtil, and sends each tap to the matching
 * editing screen. On creation it asks the server for the bound phone number through an Rx chain,
 * stores the answer in preferences and redraws. Each resume redraws from preferences and may
 * upload the phone's contacts, which then triggers a fetch of recommended friends into GlobalData.
 * Profile photos go through camera or gallery, then CropImageActivity, and come back through
 * onActivityResult, where the cached thumbnail is replaced.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.GetBindingPhoneData;
import com.cymevia.securecomm.api.account.data.RecommendContactData;
import com.cymevia.securecomm.api.account.data.UploadContactData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.api.retrofit.net.HeaderUtil;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ContactUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.ICallBack;
import com.cymevia.securecomm.ui2.model.PhoneSettingModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 帳號
 */
@Deprecated
public class AccountActivity extends BaseActivity {
    /**
     * Request code passed to PermissionUtil.askPermission when the camera and storage permissions
     * are missing before a photo change. onRequestPermissionsResult only defers to the base class,
     * so the result is not acted on here.
     */
    private final static int REQ_PERMISSION_SMS = 0;
    /**
     * Request code for the READ_CONTACTS and GET_ACCOUNTS prompt raised by checkContactPermission.
     */
    private final static int REQ_PERMISSION_CONTACT = 1;

    /**
     * Size key for the profile thumbnail. It is passed to ImageCache.getBitmap as the string "72".
     */
    private final static int thumbSize = 72;
    Toolbar toolbar;
    ImageView imgThumb;
    TextView textNickname;
    TextView textAccountID;
    TextView textPhone;
    TextView textStatus;
    TextView textEmail;
    FrameLayout mailRedDot;
    FrameLayout statusRedDot;
    FrameLayout phoneRedDot;
    FrameLayout passwordRedDot;



    /**
     * Path returned by PictureUtil.launchCameraApp. Case 2 of onActivityResult reads it after the
     * camera returns. It is saved in onSaveInstanceState and restored in onCreate, so it survives
     * the activity being recreated while the camera app is open.
     */
    String thumbPath;
    /**
     * Set only when a binding-phone lookup returns status 1. While it is false, a tap on the phone
     * row runs a new lookup before navigating, instead of opening the phone page at once.
     */
    boolean getPhoneSuccess=false;

    private RelativeLayout changeEmailLayout,phoneNumberLayout,changePasswordLayout;
    private ImageView emailArrow,phoneArrow;
    private PhoneSettingModel model;
    private Gson gson = new GsonBuilder().create();

    /**
     * Holds only the binding-phone lookups, so onDestroy can dispose them together.
     */
    CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        // Flag inherited from the base activity, cleared before any view is set up.
        changeFontSize = false;
        // Restores the camera output path so a photo taken just before the activity was recreated
        // can still be cropped.
        if (savedInstanceState != null) {
            thumbPath = savedInstanceState.getString("thumbPath");
        }

        toolbar = findViewById(R.id.toolbar);
        imgThumb = findViewById(R.id.imgThumb);
        textNickname = findViewById(R.id.textNickname);
        textAccountID = findViewById(R.id.textAccountID);
        textPhone = findViewById(R.id.textPhone);
        textStatus = findViewById(R.id.textStatus);
        textEmail = findViewById(R.id.textEmail);
        mailRedDot = findViewById(R.id.mailRedDot);
        statusRedDot = findViewById(R.id.statusRedDot);
        passwordRedDot = findViewById(R.id.passwordRedDot);
        phoneRedDot = findViewById(R.id.phoneRedDot);
        changeEmailLayout = findViewById(R.id.changeMailFrame);
        emailArrow = findViewById(R.id.emailArrow);
        phoneNumberLayout = findViewById(R.id.phoneFrame);
        phoneArrow = findViewById(R.id.phoneArrow);
        changePasswordLayout = findViewById(R.id.passwordFrame);

        // When account editing is turned off globally, the e-mail and phone rows stay visible but
        // lose their listeners and arrows, and the password row is hidden.
        if (GlobalData.isEnableModifyAccountSettings()) {
            changeEmailLayout.setOnClickListener(onClickListener);
            phoneNumberLayout.setOnClickListener(onClickListener);
            emailArrow.setVisibility(View.VISIBLE);
            phoneArrow.setVisibility(View.VISIBLE);
            changePasswordLayout.setVisibility(View.VISIBLE);
        } else {
            changeEmailLayout.setOnClickListener(null);
            phoneNumberLayout.setOnClickListener(null);
            emailArrow.setVisibility(View.GONE);
            phoneArrow.setVisibility(View.GONE);
            changePasswordLayout.setVisibility(View.GONE);
        }

        // The photo, nickname and status controls get listeners in every case. The password row
        // gets one too, but it can only be tapped when the block above made it visible.
        findViewById(R.id.imgCamera).setOnClickListener(onClickListener);
        findViewById(R.id.imgEdit).setOnClickListener(onClickListener);
        findViewById(R.id.passwordFrame).setOnClickListener(onClickListener);
        findViewById(R.id.changeStatusFrame).setOnClickListener(onClickListener);

        // The model handles the contact upload in doUploadContact, so it must exist before the
        // first onResume.
        model = new PhoneSettingModel(this,account);

        // Initial lookup with goNextPage false: a failure only hides the progress dialog and shows
        // no toast.
        checkBindingPhone(false);
    }

    /**
     * Fetches the bound phone for the account and caches it in preferences. goNextPage is true
     * when the user tapped the phone row; then success opens the binding page and failure shows a
     * service-error toast. With false, failures are silent.
     */
    final void checkBindingPhone(boolean goNextPage){
        showProgressDialog();
        ICallBack iCallBack = new ICallBack() {
            @Override
            public void onSuccess(Object object) {
                hideProgressDialog();
                if (object instanceof GetBindingPhoneData) {
                    GetBindingPhoneData getBindingPhoneData = (GetBindingPhoneData) object;
                    // Only status 1 counts as a valid answer. Any other status, a payload that is
                    // not GetBindingPhoneData, or a network error leaves getPhoneSuccess and the
                    // cached phone unchanged.
                    if (getBindingPhoneData.getStatus() == 1) {
                        getPhoneSuccess=true;
                        // An empty phone or the literal "0" both mean no number is bound. For
                        // example, phone "0" stores "" and sets canRecommend to true, so initView
                        // shows "not added" with the red dot. A real number stores itself and
                        // takes the recommend flag from getRecommendContact() == 1.
                        if (!getBindingPhoneData.getPhone().isEmpty() && !getBindingPhoneData.getPhone().equals("0")) {
                            PreferenceUtil.getInstance().setBindPhone(account, getBindingPhoneData.getPhone());
                            PreferenceUtil.getInstance().setCanRecommendContact(account, getBindingPhoneData.getRecommendContact()==1);
                        }else {
                            PreferenceUtil.getInstance().setBindPhone(account, "");
                            PreferenceUtil.getInstance().setCanRecommendContact(account, true);
                        }
                        // Redraws right away so the phone row matches the value just stored,
                        // before any navigation.
                        initView();
                        if (goNextPage) {
                            goBindingPage();
                        }
                    }else {
                        if (goNextPage) {
                            showToast(R.string.info_service_error,0);
                        }
                    }
                }else{
                    if (goNextPage) {
                        showToast(R.string.info_service_error,0);
                    }
                }
            }

            @Override
            public void onFail() {
                hideProgressDialog();
                if (goNextPage) {
                    showToast(R.string.info_service_error,0);
                }
            }
        };


        // The request runs on the io scheduler. Because observeOn comes before map, both the JSON
        // mapping and the callbacks run on the main thread and can touch views. A mapping error
        // reaches the throwable handler and so onFail.
        Disposable disposable = AccountManager.getInstance().getBindingPhone(account, PreferenceUtil.getInstance().getToken(account))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(object -> DataManager.fromJson(gson, object.toString(), GetBindingPhoneData.class))
                .subscribe(iCallBack::onSuccess, throwable -> iCallBack.onFail());
        compositeDisposable.add(disposable);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Both steps run on every resume, so changes made on the nickname, status, e-mail or
        // password screens show up when the user returns here.
        initView();
        doUploadContact();
    }

    /**
     * Returns true when both permissions are granted. If either is missing and no rationale is due
     * for either, it requests both and returns false. If a rationale is due for either one, it
     * returns true without asking; the worker thread in doUploadContact then checks permissions
     * again itself.
     */
    private boolean checkContactPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.GET_ACCOUNTS}, REQ_PERMISSION_CONTACT);
                return false;
            }
            return true;
        }
    }

    /**
     * Uploads the device contacts only when the permission check passes, a phone is bound, and the
     * stored refresh time is 0. Contact reading and the upload run on a new plain thread, not on
     * the main thread.
     */
    private void doUploadContact() {
        if (checkContactPermission()) {
            if (!PreferenceUtil.getInstance().getBindPhone(account).isEmpty()) {
                if (PreferenceUtil.getInstance().getRefreshRecommendContactTime(account) == 0) {
                    new Thread(() -> {
                        // Checked again on the worker thread because checkContactPermission can
                        // return true without READ_CONTACTS granted. The thread ends quietly if
                        // READ_CONTACTS or WRITE_EXTERNAL_STORAGE is missing.
                        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_CONTACTS,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                            return;
                        }

                        List<UploadContactData.ContactsBean> contactsBeans = ContactUtil.getContactData(this);

                        UploadContactData uploadContactData = new UploadContactData();
                        uploadContactData.setUserName(account);
                        uploadContactData.setToken(PreferenceUtil.getInstance().getToken(account));
                        uploadContactData.setContacts(contactsBeans);
                        // The request uses headers that carry a JWT for the account, as well as
                        // the token placed in the body.
                        model.doUploadContact(HeaderUtil.getDefaultHeadersContainsJwt(account), uploadContactData, new ICallBack() {
                            @Override
                            public void onSuccess(Object object) {
                                if (object instanceof RecommendContactData) {
                                    // Only a RecommendContactData reply with status 1 starts the
                                    // friend fetch and stores the current time from SyncTimeUtil.
                                    // A failure stores nothing, so the gate in doUploadContact
                                    // stays open for the next resume.
                                    if (((RecommendContactData) object).getStatus() == 1) {
                                        getRecommendFriend();
                                        PreferenceUtil.getInstance().setRecommendContactTime(account, SyncTimeUtil.getTime());
                                    }
                                }
                            }

                            @Override
                            public void onFail() {

                            }
                        });
                    }).start();
                }
            }
        }
    }

    /**
     * Loads friend suggestions into GlobalData for the account. There is no observeOn, so parsing
     * and the database work in getOrCreateContact run on the io thread. A reply whose status is
     * not 1 leaves the stored suggestions unchanged. JSON or network errors are printed and
     * recorded with Crashlytics.
     */
    final void getRecommendFriend() {
        AccountManager.getInstance().getRecommendFriend(PreferenceUtil.getInstance().getAccountId(account),PreferenceUtil.getInstance().getToken(account))
                .subscribeOn(Schedulers.io())
                .subscribe(jsonObject -> {
                    if (jsonObject.getInt("status") == 1) {
                        JSONArray dataArray = jsonObject.getJSONArray("data");
                        if (dataArray.length() > 0) {
                            RecommendContactData recommendContactData = new RecommendContactData();
                            List<RecommendContactData.RecommendContactBean> recommendContactBeanList = new ArrayList<>();
                            recommendContactData.setStatus(1);
                            // Only entries with type 0 are kept. For example, a data array typed
                            // [0, 1, 0] yields two beans and two contact lookups. An array with
                            // entries but none of type 0 clears the stored suggestions, the same
                            // as an empty array.
                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject data = dataArray.getJSONObject(i);

                                int type = data.getInt("type");
                                // type 0:建議
                                if (type == 0) {
                                    RecommendContactData.RecommendContactBean bean = new RecommendContactData.RecommendContactBean();
                                    bean.setUserName(data.getString("userName"));
                                    bean.setNickname(data.getString("nickname"));
                                    bean.setPhoto(data.getString("photoKey"));
                                    recommendContactBeanList.add(bean);

                                    // Makes sure each suggested user also exists as a local
                                    // contact, keyed by userName and userId from the same entry.
                                    getOrCreateContact(data.getString("userName"), data.getLong("userId"));
                                }
                            }
                            if (recommendContactBeanList.size() > 0) {
                                recommendContactData.setRecommendContact(recommendContactBeanList);
                                GlobalData.getInstance(account).setRecommendContactData(recommendContactData);
                            }else{
                                GlobalData.getInstance(account).setRecommendContactData(null);
                            }
                        }else{
                            GlobalData.getInstance(account).setRecommendContactData(null);
                        }
                    }
                }, e -> {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                });
    }

    /**
     * Looks up a contact by account name in the account's database. If none exists, it adds one
     * with the user name as both name arguments and an empty third string, then asks
     * MqttClientManager to load that user's profile from the API. An existing contact is returned
     * unchanged, with no profile request.
     */
    private Contact getOrCreateContact(String userName, long userId) {
        // 不存在 建新Contact
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(userName);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(userName, userName, "", userId, false, false);

            MqttClientManager.getInstance(account).getUserProfileFromAPI(userName);
        }

        return contact;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.imgCamera:
                    // If any of the camera or storage permissions is missing, the tap only raises
                    // the permission prompt and opens no dialog, so the user has to tap again once
                    // the permissions are granted.
                    if (!PermissionUtil.checkPermission(AccountActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
                        // Inherited flag, set before each permission prompt and each launch of the
                        // camera or gallery app below.
                        useOutsideApp =true;
                        PermissionUtil.askPermission(AccountActivity.this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, REQ_PERMISSION_SMS);
                    }else {
                        // With no thumb key stored, the user is offered take, choose and cancel.
                        // With a key, a fourth option to delete the photo is added.
                        if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty()) {
                            FunctionViewUtil.getInstance()
                                    .showThreeOptionDialog(AccountActivity.this, null, null,
                                            getString(R.string.btn_take_photo), getString(R.string.btn_choose_photo), getString(R.string.btn_cancel),
                                            view1 -> {
                                                useOutsideApp =true;
                                                // The returned path is kept in the field so case 2
                                                // of onActivityResult can hand it to the crop
                                                // screen.
                                                thumbPath = PictureUtil.launchCameraApp(AccountActivity.this);
                                            }, view1 -> {
                                                useOutsideApp =true;
                                                PictureUtil.launchInternalImageApp(AccountActivity.this);
                                            }, null,
                                            R.drawable.button_selector, R.drawable.button_selector, R.drawable.disable_button_selector, true, null);
                        } else {
                            FunctionViewUtil.getInstance()
                                    .showFourOptionDialog(AccountActivity.this, null, null, getString(R.string.btn_take_photo), getString(R.string.btn_choose_photo), getString(R.string.btn_delete_photo),
                                            getString(R.string.btn_cancel), view1 -> {
                                                useOutsideApp =true;
                                                thumbPath = PictureUtil.launchCameraApp(AccountActivity.this);
                                            }, view1 -> {
                                                useOutsideApp =true;
                                                PictureUtil.launchInternalImageApp(AccountActivity.this);
                                            }, view1 -> {
                                                showProgressDialog();

                                                // The server delete runs on a new thread. The
                                                // progress dialog shown before it is hidden in both
                                                // callbacks.
                                                Thread thread = new Thread(() -> FileManager.getInstance().deletePhoto(new AccountManager.OnResponseListener() {
                                                    @Override
                                                    public void onRequestSuccess(Object object) {
                                                        hideProgressDialog();
                                                        // On status 1 the local copies go in this order: the
                                                        // cached bitmap, the thumb files, then the thumb
                                                        // key. Clearing the key before setThumb makes
                                                        // setThumb take its fallback branch and draw the
                                                        // generated placeholder. Any other status leaves the
                                                        // photo as it is and shows the service-error toast.
                                                        if (((DefaultData) object).getStatus() == 1) {
                                                            // 移除快取
                                                            ImageCache.getInstance().removeThumb(account);

                                                            // 刪除所有thumb檔案
                                                            PictureUtil.deleteAllThumbFile(account);

                                                            PreferenceUtil.getInstance().setThumbKey(account, "");
                                                            setThumb();
                                                        }else{
                                                            showToast(R.string.info_service_error, 0);
                                                        }
                                                    }

                                                    @Override
                                                    public void onRequestFail(Exception e) {
                                                        hideProgressDialog();
                                                        showToast(R.string.info_service_error, 0);
                                                    }
                                                }, account, PreferenceUtil.getInstance().getToken(account)));
                                                thread.start();
                                            }, null, R.drawable.button_selector, R.drawable.button_selector,
                                            R.drawable.button_selector, R.drawable.disable_button_selector, true);
                        }
                    }
                    break;
                case R.id.imgEdit:
                    Bundle bundle = new Bundle();
                    // PARAM_UPDATE_TYPE 0 with request code 0 opens ChangeNicknameActivity for the
                    // nickname. Type 3 with code 29 below opens it for the status message.
                    // onActivityResult ignores both codes, and onResume's initView shows the new
                    // text.
                    bundle.putInt("PARAM_UPDATE_TYPE", 0);
                    goActivityForResult(ChangeNicknameActivity.class, 0,bundle);
                    break;
                case R.id.changeStatusFrame:
                    bundle = new Bundle();
                    bundle.putInt("PARAM_UPDATE_TYPE", 3);
                    goActivityForResult(ChangeNicknameActivity.class, 29, bundle);
                    break;
                case R.id.changeMailFrame:
                    goActivity(ChangeEmailActivity.class, null);
                    break;
                case R.id.phoneFrame:
                    // After one successful lookup, navigation uses the cached phone directly.
                    // Otherwise the lookup is retried with goNextPage true, so the page opens only
                    // once the server answers with status 1.
                    if(getPhoneSuccess){
                        goBindingPage();
                    }else{
                        checkBindingPhone(true);
                    }
                    break;
                case R.id.passwordFrame:
                    goActivity(ChangePasswordActivity.class, null);
                    break;
            }
        }
    };

    /**
     * Redraws every field from PreferenceUtil; it makes no network call. It is called on each
     * resume and after a successful binding lookup, and sets up the toolbar again each time with
     * the up arrow enabled.
     */
    private void initView() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        textNickname.setText(PreferenceUtil.getInstance().getNickName(account));
        textAccountID.setText(getString(R.string.letstalk_id_text, account));
        setThumb();
        // An empty bound phone shows "not added" with the red dot. Otherwise the number is shown
        // and the dot is INVISIBLE, which keeps its layout space.
        if (PreferenceUtil.getInstance().getBindPhone(account).isEmpty()) {
            textPhone.setText(R.string.not_added);
            phoneRedDot.setVisibility(View.VISIBLE);
        } else {
            textPhone.setText(PreferenceUtil.getInstance().getBindPhone(account));
            phoneRedDot.setVisibility(View.INVISIBLE);
        }
        // The mail red dot is set VISIBLE when no mail is stored and INVISIBLE otherwise.
        if(PreferenceUtil.getInstance().getMail(account).isEmpty()) {
            mailRedDot.setVisibility(View.VISIBLE);
        }else {
            textEmail.setText(PreferenceUtil.getInstance().getMail(account));
            mailRedDot.setVisibility(View.INVISIBLE);
        }
        // Any value other than 1 from getHasPassword, including 0, shows the password red dot.
        if(PreferenceUtil.getInstance().getHasPassword(account)!=1) {
            passwordRedDot.setVisibility(View.VISIBLE);
        } else {
            passwordRedDot.setVisibility(View.INVISIBLE);
        }
        // An empty status message shows the "not set" text instead of a blank row.
        if(PreferenceUtil.getInstance().getStatusMessage(account).isEmpty() || PreferenceUtil.getInstance().getStatusMessage(account).length()==0) {
            textStatus.setText(R.string.not_set);
        }else {
            textStatus.setText(PreferenceUtil.getInstance().getStatusMessage(account));
        }
    }

    /**
     * Uses the large thumbnail file only when a thumb key is stored and the file exists on disk,
     * loading it at thumbSize through ImageCache. If that bitmap is null, or either condition
     * fails, it shows ImageCache.getPhoto built from the account and nickname.
     */
    final void setThumb() {
        Bitmap thumb;
        if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && new File(PictureUtil.getMyThumbPath("l", account)).exists()) {
            thumb = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));
            if(thumb!=  null) {
                imgThumb.setImageBitmap(thumb);
            }else {
                thumb = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                imgThumb.setImageBitmap(thumb);
            }
        } else {
            thumb = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
            imgThumb.setImageBitmap(thumb);
        }
    }

    /**
     * Sends users with no bound phone to verification, and users with a bound phone to the phone
     * settings page. The choice is based on the value last stored in preferences.
     */
    final void goBindingPage() {
        if (PreferenceUtil.getInstance().getBindPhone(account).isEmpty()) {
            goActivity(VerifyPhoneActivity.class, null);
        } else {
            goActivity(PhoneSettingActivity.class, null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 0 and 29 come back from the nickname and status screens and need no work here.
        // Codes 6 and 7 come from the crop screen started below.
        switch (requestCode) {
            case 0:
                break;

            case 29:
                break;

            //拍照
            case 2:
                // The camera result is passed to the crop screen with code 6, using the path saved
                // when the camera was launched. An empty path gives a toast instead.
                if (resultCode == RESULT_OK) {
                    if (thumbPath.isEmpty()) {
                        Toast.makeText(AccountActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Intent moveToThumbPreviewIntent = new Intent(AccountActivity.this, CropImageActivity.class);
                        moveToThumbPreviewIntent.putExtra("PARAM_PATH", thumbPath);
                        goActivityForResult(moveToThumbPreviewIntent, 6);
                    }
                }
                break;

            //相簿或圖庫
            case 3:
                if (resultCode == RESULT_OK) {
                    // A missing result intent ends the case with nothing done. Otherwise the
                    // picked Uri is turned into a file path through PictureUtil and cropped with
                    // code 7.
                    if (data == null) {
                        break;
                    }
                    String imagePath = PictureUtil.getPathFromInputStreamUri(AccountActivity.this, data.getData());
                    Intent moveToThumbPreviewIntent = new Intent(AccountActivity.this, CropImageActivity.class);
                    moveToThumbPreviewIntent.putExtra("PARAM_PATH", imagePath);
                    goActivityForResult(moveToThumbPreviewIntent, 7);
                }
                break;

            //相機回來
            case 6:
                // The account's cached thumbnail is dropped before the large thumb path is loaded
                // again at thumbSize and shown. The local thumbPath shadows the field, so the
                // saved camera path is left as it is.
                if (resultCode == RESULT_OK) {
                    //change thumb
                    ImageCache.getInstance().removeThumb(account);
                    String thumbPath = PictureUtil.getMyThumbPath("l", account);
                    Bitmap photo = ImageCache.getInstance().getBitmap(thumbPath, String.valueOf(thumbSize));
                    imgThumb.setImageBitmap(photo);
                }
                break;
            //圖片庫回來
            case 7:
                if (resultCode == RESULT_OK) {
                    //change thumb
                    ImageCache.getInstance().removeThumb(account);
                    String thumbPath = PictureUtil.getMyThumbPath("l", account);
                    Bitmap photo = ImageCache.getInstance().getBitmap(thumbPath, String.valueOf(thumbSize));
                    imgThumb.setImageBitmap(photo);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    // 取消時重新開啟相簿
                    useOutsideApp =true;
                    PictureUtil.launchInternalImageApp(AccountActivity.this);
                }
                break;
        }
    }

    /**
     * Builds an explicit intent for the class, copies the bundle's extras when a bundle is given,
     * and passes it to the Intent overload with the same request code.
     */
    public void goActivityForResult(Class<?> cls, int requestCode, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        goActivityForResult(intent, requestCode);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("thumbPath", thumbPath);
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling with the base activity's animated finish.
        finishWithAnimate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Disposing cancels pending binding-phone lookups, so their callbacks do not update views
        // or start navigation after the activity is destroyed.
        compositeDisposable.dispose();
    }
}
