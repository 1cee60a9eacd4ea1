/*
 * Shows the main account's profile screen: avatar, name, ID, phone, email, status message and
 * website, plus actions for changing the photo, logging out, resetting data and deleting the
 * account. Shown values are read from PreferenceUtil for the account captured in onAttach, and
 * refreshView repaints them on resume and whenever the fragment is shown again. A phone-binding
 * lookup starts in onCreate; on success it sets getPhoneSuccess, stores the phone in preferences
 * and repaints. Navigation, progress dialogs and toasts go through the host activity, which must
 * implement the listener interface. Network calls subscribe on the io scheduler, deliver on the
 * main thread and are tracked in a CompositeDisposable that onDestroyView clears.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.GetBindingPhoneData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.api.retrofit.net.HeaderUtil;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.switchAccount.SwitchAccountManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.ICallBack;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.Map;

public class ProfileFragment extends Fragment {
    private static final String TAG = "ProfileFragment";
    private Activity mActivity;
    private Context mContext;
    /**
     * Set in onAttach from the host context. Every navigation, progress and toast call in this
     * fragment goes through it, so those calls need onAttach to have run first.
     */
    OnProfileFragmentInteractionListener mListener;
    private TextView myPageDesTxt;
    private Gson gson;
    /**
     * Becomes true once a binding lookup returns status 1 and is never set back to false here. It
     * decides whether tapping the phone row navigates at once or queries the server first.
     */
    private boolean getPhoneSuccess = false;

    /**
     * Holds whichever modal sheet, photo or logout, is open. Each dialog's dismiss listener sets
     * this back to null, so the null checks before dismiss() skip a sheet that is already gone.
     */
    private BottomSheetDialog mBottomSheetDialog;
    private BottomSheetBehavior mBehavior;
    private View bottomSheet;

    private ImageView imgProfileBackground, imgThumb, imgChangePhoto, phoneArrow, emailArrow;
    private LinearLayout frameDisplayName, frameStatusMessage, frameMyPage, frameId, frameMyQr, framePhone, frameEmail, frameLogout,
            frameClearData, frameDeleteAccount;
    private TextView textDisplayName, textStatusMessage, textId, textPhone, textEmail, logoutAccountItemTxt, clearAccountItemTxt;
    private RelativeLayout frameChangePassword, frameRemovePhone;
    /**
     * Passed to ImageCache.getBitmap as the string "120" in both thumbnail loaders, so they ask
     * for the same cached size.
     */
    private static final int thumbSize = 120;

    private Button btnRemove;
    private TextView textChangePassword;

    /**
     * Shared fragment handed out by getInstance. getNewInstance replaces it and clearInstance
     * drops it, so callers holding an older reference keep the old fragment.
     */
    public static ProfileFragment instance;
    /**
     * Main account read from preferences in onAttach. Every preference read, cache lookup and
     * request in this fragment is keyed on it.
     */
    String account;

    private SecureCommApplication secureCommApplication;

    // Container Activity must implement this interface
    public interface OnProfileFragmentInteractionListener {
        void photosClicked();

        void takePhotoClicked();

        void handleProfileTabImgThumb();

        void goActivity(Class cls, Bundle bundle);

        void goActivity(Intent intent);

        void goActivityForResult(Class cls, Bundle bundle, int requestCode);

        void goActivityForResult(Intent intent, int requestCode);

        /**
         * The network callbacks call these on the main thread, after observeOn.
         */
        void showProgressDialog();
        void showErrorToast();
        void hideProgressDialog();
    }

    /**
     * Cleared in onDestroyView, which disposes the requests in flight; requests added later still
     * deliver.
     */
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Lazily creates the fragment on first call and returns the same one until getNewInstance or
     * clearInstance changes the static field; it has no synchronization.
     */
    public static ProfileFragment getInstance() {
        if (instance == null) {
            instance = newInstance();
        }
        return instance;
    }

    /**
     * Always builds a new fragment and makes it the shared one.
     */
    public static ProfileFragment getNewInstance() {
        instance = newInstance();
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    private static ProfileFragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity and context are captured once here and used later for dialogs, intents and
        // image loading.
        mActivity = getActivity();
        mContext = getContext();
        secureCommApplication = SecureCommApplication.getInstance();
        gson = new GsonBuilder().create();
        // Starts the binding lookup before any view exists. Its disposable goes into
        // compositeDisposable, which onViewCreated checks so it does not start a second lookup.
        preCheckBindingPhone();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profie, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // clear() disposes pending requests so their callbacks no longer repaint a destroyed view.
        // Unlike dispose(), it leaves the container usable for requests added afterwards.
        compositeDisposable.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        initView(view);
        // Finished subscriptions stay in a CompositeDisposable, so after the onCreate lookup the
        // size is 1 and this is skipped. It re-runs only once onDestroyView has cleared the
        // container and no lookup has succeeded yet.
        if (!getPhoneSuccess && compositeDisposable.size() == 0) {
            preCheckBindingPhone();
        }
        super.onViewCreated(view, savedInstanceState);
    }

    private void initView(@NonNull View view) {
        bottomSheet = view.findViewById(R.id.bottomSheet);
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        imgProfileBackground = view.findViewById(R.id.imgProfileBackground);
        imgThumb = view.findViewById(R.id.imgThumb);
        imgChangePhoto = view.findViewById(R.id.imgChangePhoto);
        frameDisplayName = view.findViewById(R.id.frameDisplayName);
        frameStatusMessage = view.findViewById(R.id.frameStatusMessage);
        frameMyPage = view.findViewById(R.id.frameMyPage);
        // The website row is shown only when the build-time feature flag is on.
        frameMyPage.setVisibility(ConstantUtil.ENABLE_SET_WEBSITE_FEATURE ? View.VISIBLE : View.GONE);
        frameId = view.findViewById(R.id.frameId);
        frameMyQr = view.findViewById(R.id.frameMyQr);
        framePhone = view.findViewById(R.id.framePhone);
        frameEmail = view.findViewById(R.id.frameEmail);
        frameChangePassword = view.findViewById(R.id.frameChangePassword);
        frameLogout = view.findViewById(R.id.frameLogout);
        frameClearData = view.findViewById(R.id.frameClearData);
        frameDeleteAccount = view.findViewById(R.id.frameDeleteAccount);
        textDisplayName = view.findViewById(R.id.textDisplayName);
        textStatusMessage = view.findViewById(R.id.textStatusMessage);
        textId = view.findViewById(R.id.textId);
        textPhone = view.findViewById(R.id.textPhone);
        textEmail = view.findViewById(R.id.textEmail);
        textChangePassword = view.findViewById(R.id.textChangePassword);
        logoutAccountItemTxt = view.findViewById(R.id.logoutAccountItemTxt);
        clearAccountItemTxt = view.findViewById(R.id.clearAccountItemTxt);
        frameRemovePhone = view.findViewById(R.id.frameRemovePhone);
        btnRemove = view.findViewById(R.id.btnRemove);
        myPageDesTxt = view.findViewById(R.id.myPageDesTxt);


        imgThumb.setOnClickListener(onClickListener);
        imgChangePhoto.setOnClickListener(onClickListener);
        frameDisplayName.setOnClickListener(onClickListener);
        frameStatusMessage.setOnClickListener(onClickListener);
        frameMyPage.setOnClickListener(onClickListener);
        frameMyQr.setOnClickListener(onClickListener);
        framePhone.setOnClickListener(onClickListener);
        frameEmail.setOnClickListener(onClickListener);
        frameChangePassword.setOnClickListener(onClickListener);
        frameLogout.setOnClickListener(onClickListener);
        frameClearData.setOnClickListener(onClickListener);
        // The clear-data row is hidden for every account, so its dialog cannot be opened from this
        // screen while it stays hidden.
        frameClearData.setVisibility(View.GONE);

        frameDeleteAccount.setOnClickListener(onClickListener);
        frameDeleteAccount.setVisibility(View.GONE);
        // The delete-account row becomes visible only for accounts that Tools.isSubAccount does
        // not report as sub-accounts.
        if (!Tools.isSubAccount(account)) {
            frameDeleteAccount.setVisibility(View.VISIBLE);
        }
        btnRemove.setOnClickListener(onClickListener);

        // When account settings may not be modified, the arrows and the password row are hidden.
        // The phone, email and password listeners set above are removed, so these rows stop
        // responding to taps; this block must run after those setOnClickListener calls to override
        // them.
        if (!GlobalData.isEnableModifyAccountSettings()) {
            phoneArrow = view.findViewById(R.id.phoneArrow);
            emailArrow = view.findViewById(R.id.emailArrow);
            phoneArrow.setVisibility(View.INVISIBLE);
            emailArrow.setVisibility(View.INVISIBLE);
            frameChangePassword.setVisibility(View.GONE);

            framePhone.setOnClickListener(null);
            frameEmail.setOnClickListener(null);
            frameChangePassword.setOnClickListener(null);
        }
    }

    private void goDeleteAccountActivity() {
        // Opened through the host so the host decides how the activity is launched.
        Intent it = new Intent(mContext, DeleteAccountActivity.class);
        mListener.goActivity(it);
    }

    private void goChangePasswordActivity() {
        Intent it = new Intent(mContext, ChangePasswordActivity.class);
        // The integer extra with value 1 is the only extra this fragment adds for the password
        // screen.
        it.putExtra("PARAM_FROM_ME_PROFILE", 1);
        mListener.goActivity(it);
    }

    private void goMyPageActivity() {
        Intent it = new Intent(mContext, MyPageActivity.class);
        mListener.goActivity(it);
    }

    /**
     * Confirming runs clearAccountData, which logs out and resets this account's data; "no" just
     * closes the dialog.
     */
    private void showRemoteAccountDialog() {
        new AlertDialog.Builder(mContext).setTitle(getString(R.string.btn_reset_device))
                .setMessage(getString(R.string.text_reset_desc))
                .setPositiveButton(mContext.getString(R.string.btn_yes), (dialogInterface, i) -> {
                    clearAccountData();
                }).setNegativeButton(mContext.getString(R.string.btn_no), null)
                .show();
    }

    private void showChangePhotoBottomSheet() {
        // Collapses the screen's own bottom sheet before the modal sheet opens over it.
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // Each call inflates a new sheet and replaces mBottomSheetDialog, so only the newest sheet
        // is tracked.
        final View view = getLayoutInflater().inflate(R.layout.change_photo_sheet_list, null);

        view.findViewById(R.id.lyt_take_photo).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            // The sheet is dismissed before the host opens the camera or gallery, so it is not
            // left over the picker.
            mListener.takePhotoClicked();
        });
        view.findViewById(R.id.lyt_photos).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            mListener.photosClicked();
        });

        // This option does not dismiss here; deleteClicked dismisses the sheet itself before
        // showing progress.
        view.findViewById(R.id.lyt_delete).setOnClickListener(view1 -> {
            deleteClicked();
        });
        mBottomSheetDialog = new BottomSheetDialog(mContext);
        mBottomSheetDialog.setContentView(view);

        // Adds the translucent-status flag on API 21 and above. getWindow() is checked because a
        // dialog may have no window yet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (null != mBottomSheetDialog.getWindow()) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();

        // The listener is set after show(). It nulls the field however the sheet closes, whether
        // by option, back press or outside touch.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    /**
     * Builds the logout sheet with three choices: plain logout (confirmed first), logout with data
     * deletion (confirmed first), and cancel.
     */
    private void showLogoutBottomSheet() {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        final View view = this.getLayoutInflater().inflate(R.layout.log_out_sheet_list, null);

        view.findViewById(R.id.lyt_logout).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            showLogoutConfirmDialog();
        });
        view.findViewById(R.id.lyt_logout_and_delete).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            showLogoutAndDeleteDataDialog();
        });
        view.findViewById(R.id.lyt_cancel).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(mContext);
        mBottomSheetDialog.setContentView(view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (null != mBottomSheetDialog.getWindow()) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();

        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    /**
     * Confirming runs the same clearAccountData path as the reset dialog.
     */
    private void showLogoutAndDeleteDataDialog() {
        new AlertDialog.Builder(mContext).setTitle(getString(R.string.logout_and_delete_data))
                .setMessage(getString(R.string.logout_and_delete_data_prompt))
                .setPositiveButton(mContext.getString(R.string.btn_yes), (dialogInterface, i) -> {
                    clearAccountData();
                }).setNegativeButton(mContext.getString(R.string.btn_no), null)
                .show();
    }

    /**
     * Removes the profile photo on the server from a new thread while a progress dialog shows.
     * Status 1 clears the cached bitmap, the thumbnail files and the stored thumb key, so
     * handleImgThumb falls back to the generated photo; the host's tab thumbnail is then refreshed
     * too. Any other status, or a failed request, shows an error toast.
     */
    private void deleteClicked() {
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
        mListener.showProgressDialog();
        new Thread(() -> FileManager.getInstance().deletePhoto(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                mListener.hideProgressDialog();
                if (((DefaultData) response).getStatus() == 1) {
                    ImageCache.getInstance().removeThumb(account);
                    PictureUtil.deleteAllThumbFile(account);
                    // An empty thumb key makes handleImgThumb skip the file path entirely.
                    PreferenceUtil.getInstance().setThumbKey(account, "");

                    handleImgThumb();
                    mListener.handleProfileTabImgThumb();
                } else {
                    mListener.showErrorToast();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                mListener.hideProgressDialog();
                mListener.showErrorToast();
            }
        }, account, PreferenceUtil.getInstance().getToken(account))).start();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The account is read before the host type check, so it is set even when the check then
        // throws.
        account = PreferenceUtil.getInstance().getMainAccount();

        // A host that does not implement the listener interface gets a RuntimeException during
        // attach.
        if (context instanceof OnProfileFragmentInteractionListener)
            mListener = (OnProfileFragmentInteractionListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnSafeBoxFragmentInteractionListener");
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // onHiddenChanged fires on show/hide fragment transactions, where onResume does not,
            // so the screen is also repainted when it becomes visible this way.
            refreshView();
        }
    }

    /**
     * Repaints every profile field from preferences. Empty values get placeholder strings instead
     * of blank text.
     */
    private void refreshView() {
        textDisplayName.setText(PreferenceUtil.getInstance().getNickName(account));
        textId.setText(account);
        handleImgThumb();

        // An empty bound phone shows the "not added" text and always hides the remove-phone row.
        if (PreferenceUtil.getInstance().getBindPhone(account).isEmpty()) {
            textPhone.setText(R.string.not_added);
            frameRemovePhone.setVisibility(View.GONE);
        } else {
            textPhone.setText(PreferenceUtil.getInstance().getBindPhone(account));

            // The remove-phone row becomes visible only when the bound phone equals this exact
            // literal. Any other number leaves it hidden.
            if (PreferenceUtil.getInstance().getBindPhone(account).equals("+886912345678")) {
                frameRemovePhone.setVisibility(View.VISIBLE);
            } else {
                frameRemovePhone.setVisibility(View.GONE);
            }
        }
        textEmail.setText(PreferenceUtil.getInstance().getMail(account));

        // An empty status message shows the "not set" placeholder.
        if (PreferenceUtil.getInstance().getStatusMessage(account).isEmpty() || PreferenceUtil.getInstance().getStatusMessage(account).length() == 0) {
            textStatusMessage.setText(R.string.not_set);
        } else {
            textStatusMessage.setText(PreferenceUtil.getInstance().getStatusMessage(account));
        }
        // With no website stored, the row shows a prompt to add one.
        if (PreferenceUtil.getInstance().getWebsite(account).isEmpty() || PreferenceUtil.getInstance().getWebsite(account).length() == 0) {
            myPageDesTxt.setText(R.string.my_page_add_website);
        } else {
            myPageDesTxt.setText(PreferenceUtil.getInstance().getWebsite(account));
        }

        // The logout and clear-data labels embed the current nickname through format strings.
        String displayName = PreferenceUtil.getInstance().getNickName(account);
        String titleText = getString(R.string.item_logout_account, displayName);
        logoutAccountItemTxt.setText(titleText);

        String desText = getString(R.string.delete_all_data_of_account, displayName);
        clearAccountItemTxt.setText(desText);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Picks the background by the dark-mode setting, then the avatar.
     */
    final void handleImgThumb() {
        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            Tools.displayImageOriginal(mActivity, imgProfileBackground, R.drawable.dark_wallpaper_14);
        } else {
            Tools.displayImageOriginal(mActivity, imgProfileBackground, R.drawable.wallpaper_14);
        }

        // The large ("l") thumbnail file is tried only when the thumb key is non-empty and the
        // file exists. If the cache returns null, or either condition fails, ImageCache.getPhoto
        // builds the image from the account and nickname. For example, a key of "" skips the file
        // check entirely and uses getPhoto.
        if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && new File(PictureUtil.getMyThumbPath("l", account)).exists()) {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                imgThumb.setImageBitmap(bitmap);
            } else {
                bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                imgThumb.setImageBitmap(bitmap);
            }
        } else {
            Bitmap bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
            imgThumb.setImageBitmap(bitmap);
        }
    }

    /**
     * Dismisses any open sheet and loads the large thumbnail at size 120 straight from the cache.
     * Unlike handleImgThumb, it checks neither the thumb key nor the file, and it has no fallback
     * image.
     */
    void refreshImgThumb() {
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }

        Bitmap bitmap = ImageCache.getInstance()
                .getBitmap(PictureUtil.getMyThumbPath("l", account)
                        , String.valueOf(thumbSize)
                );
        imgThumb.setImageBitmap(bitmap);
    }

    void refreshDisplayName() {
        // The null check lets this run before initView has bound the views; in that case it does
        // nothing.
        if (textDisplayName != null) {
            final String nickName = PreferenceUtil.getInstance().getNickName(account);
            textDisplayName.setText(nickName);

            String titleText = getString(R.string.item_logout_account, nickName);
            logoutAccountItemTxt.setText(titleText);
            String desText = getString(R.string.delete_all_data_of_account, nickName);
            clearAccountItemTxt.setText(desText);
        }
    }

    /**
     * An empty status hides the text view, where refreshView shows a placeholder instead. Both
     * methods skip the view when it is not bound yet.
     */
    void refreshStatus() {
        final String statusMessage = PreferenceUtil.getInstance().getStatusMessage(account);
        if (statusMessage.isEmpty()) {
            if (textStatusMessage != null) {
                textStatusMessage.setVisibility(View.GONE);
            }
        } else {
            if (textStatusMessage != null) {
                textStatusMessage.setText(statusMessage);
                textStatusMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * One listener serves every clickable row, dispatching on the view id.
     */
    private View.OnClickListener onClickListener = v -> {
        Bundle param = null;

        switch (v.getId()) {
            case R.id.imgThumb:
                showChangePhotoBottomSheet();
                break;
            case R.id.imgChangePhoto:
                showChangePhotoBottomSheet();
                break;
            case R.id.frameDisplayName:
                param = new Bundle();
                param.putInt("PARAM_UPDATE_TYPE", 0);
                // Nickname editing uses update type 0 with request code 0.
                mListener.goActivityForResult(ChangeNicknameActivity.class, param, 0);
                break;
            case R.id.frameStatusMessage:
                param = new Bundle();
                param.putInt("PARAM_UPDATE_TYPE", 3);
                // The same activity opens with update type 3 and request code 29 for the status
                // message.
                mListener.goActivityForResult(ChangeNicknameActivity.class, param, 29);
                break;
            case R.id.frameMyPage:
                goMyPageActivity();
                break;
            case R.id.frameMyQr:
                mListener.goActivity(MyQRCodeActivity.class, null);
                break;
            case R.id.framePhone:
                // After a successful lookup, navigation happens at once. Otherwise
                // checkBindingPhone queries first and navigates only if the query returns status
                // 1.
                if (getPhoneSuccess) {
                    goBindingPage();
                } else {
                    checkBindingPhone();
                }
                break;
            case R.id.frameEmail:
                mListener.goActivity(ChangeEmailActivity.class, null);
                break;
            case R.id.frameChangePassword:
                goChangePasswordActivity();
                break;
            case R.id.frameLogout:
                showLogoutBottomSheet();
                break;
            case R.id.frameClearData:
                showRemoteAccountDialog();
                break;
            case R.id.frameDeleteAccount:
                goDeleteAccountActivity();
                break;
            case R.id.btnRemove:
                removeBindingPhone();
                break;
            default:
                break;
        }

    };

    /**
     * With no bound phone, the plain verify screen opens to add one; otherwise it opens in
     * change-number mode.
     */
    private void goBindingPage() {
        if (PreferenceUtil.getInstance().getBindPhone(account).isEmpty()) {
            mListener.goActivity(VerifyPhoneActivity.class, null);
        } else {
            goVerifyPhoneActivity();
        }
    }

    private void goVerifyPhoneActivity() {
        Intent it = new Intent(mContext, VerifyPhoneActivity.class);
        it.putExtra("PARAM_CHANGE_NUMBER", true);
        mListener.goActivity(it);
    }

    /**
     * Background lookup with no UI feedback. Failures and non-1 statuses are ignored, and
     * getPhoneSuccess stays false in those cases.
     */
    private void preCheckBindingPhone() {
        ICallBack iCallBack = new ICallBack() {
            @Override
            public void onSuccess(Object result) {
                if (result instanceof GetBindingPhoneData) {
                    GetBindingPhoneData data = (GetBindingPhoneData) result;
                    if (data.getStatus() == 1) {
                        getPhoneSuccess = true;
                        // Both an empty phone and "0" count as no binding. In that case the phone
                        // is stored as "" and contact recommendation is enabled.
                        if (!data.getPhone().isEmpty() && !data.getPhone().equals("0")) {
                            //has binding phone
                            PreferenceUtil.getInstance().setBindPhone(account, data.getPhone());
                            // Recommendation is enabled only when the server field equals 1.
                            PreferenceUtil.getInstance().setCanRecommendContact(account, data.getRecommendContact() == 1);
                        } else {
                            //no binding phone
                            PreferenceUtil.getInstance().setBindPhone(account, "");
                            PreferenceUtil.getInstance().setCanRecommendContact(account, true);
                        }
                        refreshView();
                    }
                }
            }

            @Override
            public void onFail() {

            }
        };
        // map sits after observeOn, so JSON parsing runs on the main thread before the callback.
        Disposable disposable = AccountManager.getInstance().getBindingPhone(account, PreferenceUtil.getInstance().getToken(account)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(object -> DataManager.fromJson(gson, object.toString(), GetBindingPhoneData.class))
                .subscribe(iCallBack::onSuccess, throwable -> iCallBack.onFail());
        compositeDisposable.add(disposable);
    }

    /**
     * The same lookup as preCheckBindingPhone, but with a progress dialog and error toasts, and it
     * opens the binding page on success.
     */
    private void checkBindingPhone() {
        mListener.showProgressDialog();
        ICallBack iCallBack = new ICallBack() {
            @Override
            public void onSuccess(Object result) {
                mListener.hideProgressDialog();
                if (result instanceof GetBindingPhoneData) {
                    GetBindingPhoneData data = (GetBindingPhoneData) result;
                    if (data.getStatus() == 1) {
                        getPhoneSuccess = true;
                        if (!data.getPhone().isEmpty() && !data.getPhone().equals("0")) {
                            //has binding phone
                            PreferenceUtil.getInstance().setBindPhone(account, data.getPhone());
                            PreferenceUtil.getInstance().setCanRecommendContact(account, data.getRecommendContact() == 1);
                        } else {
                            //no binding phone
                            PreferenceUtil.getInstance().setBindPhone(account, "");
                            PreferenceUtil.getInstance().setCanRecommendContact(account, true);
                        }
                        refreshView();
                        // Navigation comes after the phone is stored, so goBindingPage picks the
                        // add or change mode from the fresh value.
                        goBindingPage();
                    } else {
                        mListener.showErrorToast();
                    }
                } else {
                    mListener.showErrorToast();
                }
            }

            @Override
            public void onFail() {
                mListener.hideProgressDialog();
                mListener.showErrorToast();
            }
        };
        Disposable disposable = AccountManager.getInstance().getBindingPhone(account, PreferenceUtil.getInstance().getToken(account)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(object -> DataManager.fromJson(gson, object.toString(), GetBindingPhoneData.class))
                .subscribe(iCallBack::onSuccess, throwable -> iCallBack.onFail());
        compositeDisposable.add(disposable);
    }

    private void showLogoutConfirmDialog() {
        // Uses requireActivity, which throws if the fragment is detached when the dialog is built.
        new AlertDialog.Builder(requireActivity()).setTitle("").setMessage(getString(R.string.confirm_logout))
                .setPositiveButton(getString(R.string.btn_yes), (dialogInterface, i) -> {
                    doLogout();
                }).setNegativeButton(getString(R.string.btn_no), null).show();
    }

    private void doLogout() {
        // In anti-stress mode, a plain logout also wipes the account's data; otherwise it only
        // logs out.
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            clearAccountData();
        } else {
            SwitchAccountManager.doLogout(account);
        }
    }

    private void clearAccountData() {
        // The logout runs first, then all local data for the account is reset.
        SwitchAccountManager.doLogout(account);
        Tools.resetAllData(account);
    }

    /**
     * Casts the host to BaseActivity for progress and error display. Status 1 clears the bound
     * phone, country codes and dial number, re-enables recommendation, drops the cached
     * recommendation data and sets its time to 0. The repaint then hides the remove-phone row
     * because the phone is now empty. Other statuses pass the status code to the toast.
     */
    private void removeBindingPhone() {
        ((BaseActivity) mActivity).showProgressDialog();
        doRemoveBinding(HeaderUtil.getDefaultHeadersContainsJwt(account), account, PreferenceUtil.getInstance().getToken(account), new ICallBack() {
            @Override
            public void onSuccess(Object result) {
                ((BaseActivity) mActivity).hideProgressDialog();
                if (result instanceof DefaultData) {
                    DefaultData data = (DefaultData) result;
                    if (data.getStatus() == 1) {
                        //remove binding phone success
                        PreferenceUtil.getInstance().setBindPhone(account, "");
                        PreferenceUtil.getInstance().setCountryCode("");
                        PreferenceUtil.getInstance().setCountryCode3("");
                        PreferenceUtil.getInstance().setDiaNumber("");
                        PreferenceUtil.getInstance().setCanRecommendContact(account, true);
                        GlobalData.getInstance(account).setRecommendContactData(null);
                        PreferenceUtil.getInstance().setRecommendContactTime(account, 0L);
                        refreshView();
                    } else {
                        ((BaseActivity) mActivity).showErrorToast(data.getStatus());
                    }
                }
            }

            @Override
            public void onFail() {
                ((BaseActivity) mActivity).hideProgressDialog();
                ((BaseActivity) mActivity).showErrorToast();
            }
        });
    }

    /**
     * Sends the cancel-binding request with the account and token and parses the reply as
     * DefaultData on the main thread. The disposable is tracked so onDestroyView disposes it if it
     * is still pending.
     */
    private void doRemoveBinding(Map<String, String> map, String account, String token, ICallBack iCallBack) {
        compositeDisposable.add(AccountManager.getInstance().phoneCancelBinding(account, token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(object -> DataManager.fromJson(gson, object.toString(), DefaultData.class))
                .subscribe(iCallBack::onSuccess, throwable -> iCallBack.onFail()));
    }
}
