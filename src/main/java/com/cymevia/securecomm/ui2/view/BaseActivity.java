/*
 * Common base for the app's screens. It applies the saved theme and locale before the layout
 * exists, and it runs the forced-logout and app-lock checks each time a screen resumes. It also
 * provides shared progress dialogs, toasts, error reporting and animated navigation helpers.
 * onResume works with SecureCommApplication's record of the last resumed activity and with the
 * useOutsideApp and forceCheckAppLock flags to decide whether returning to a screen shows the lock
 * screen. It also builds the contact card dialog, whose callbacks lead to chat, settings, sharing,
 * tags, calls or an add-friend request; the ones that open another screen close the shared
 * FunctionViewUtil dialog.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.StickerManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.StickerInfoBean;
import com.cymevia.securecomm.db.data.StickerProductBean;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.LocaleUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;
import com.cymevia.securecomm.ui2.view.util.ImageDialog;
import com.cymevia.securecomm.ui2.view.util.IntentUtil;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.util.UpdateApkUtil;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class BaseActivity extends AppCompatActivity implements IBaseView {

    private static final String TAG = BaseActivity.class.getSimpleName();

    private ProgressDialog progressDialog;
    private ProgressDialog nonCancelableprogressDialog;

    private boolean fNeedMqtt = false;
    protected String account;
    /**
     * Set before leaving for another app or a system dialog, so that the next resume of this same
     * activity skips the app lock once; onResume clears it again.
     */
    public boolean useOutsideApp = false;
    /**
     * When true, the next qualifying resume shows the app lock even if useOutsideApp is set; it is
     * cleared as the lock screen is launched.
     */
    protected boolean forceCheckAppLock = false;
    private final static String PATH = Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM
            + File.separator + "Screenshots" + File.separator;
    /**
     * When true, onResume applies the saved font size to the whole layout once and then clears the
     * flag; a subclass can set it false before onResume to skip scaling.
     */
    protected boolean changeFontSize = true;
    /**
     * The latest image viewer shown by showContactImageViewer, kept so that the overlay's back
     * button can dismiss it.
     */
    private StfalconImageViewer mStfalconImageViewer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // account is the main account from preferences; the database, cache and MQTT lookups below
        // are keyed by it.
        account = PreferenceUtil.getInstance().getMainAccount();
        // The theme is chosen before super.onCreate and before any layout is inflated, so views
        // built later use it.
        if(PreferenceUtil.getInstance().getEnableDarkMode()){
            setTheme(R.style.DarkTheme);
            Tools.setDarkStatusBar(BaseActivity.this);
        }
        else{
            setTheme(R.style.LightTheme);
            Tools.setLightStatusBar(BaseActivity.this);
        }

        super.onCreate(savedInstanceState);
        // Applied after super.onCreate but before subclasses call setContentView, so the layout's
        // strings resolve in the saved locale.
        setLocale();
    }

    /** The screens' own name for setContentView; the font size is applied to the layout in onResume. */
    protected void setCustomContentView(int layoutResID) {
        setContentView(layoutResID);
    }

    protected void disableMqtt() {
        fNeedMqtt = false;
    }

    @Override
    public void enableMqtt() {
        fNeedMqtt = true;
    }

    /**
     * Acts only when no dialog exists yet or the existing one is hidden, so a call while it is
     * showing does nothing. The first call builds the dialog in the dark or light style and later
     * calls reuse it. Unlike showProgressDialog, it is not posted to the UI thread, so it has to
     * be called from there.
     */
    public void showNonCancelableProgress() {
        if (nonCancelableprogressDialog == null ||
                (nonCancelableprogressDialog != null && !nonCancelableprogressDialog.isShowing())) {
            if (nonCancelableprogressDialog != null) {
                nonCancelableprogressDialog.dismiss();
            } else {
                if(PreferenceUtil.getInstance().getEnableDarkMode()){
                    nonCancelableprogressDialog = new ProgressDialog(this,R.style.AppCompatAlertDialogStyleDark);
                }
                else{
                    nonCancelableprogressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
                }
                nonCancelableprogressDialog.setMessage(getString(R.string.msg_loading));
            }
            // Re-applied on each show so the user cannot dismiss the dialog by pressing back or
            // tapping outside; in this class only hideProgressDialog closes it.
            nonCancelableprogressDialog.setCancelable(false);
            nonCancelableprogressDialog.show();
        }
    }

    @Override
    public void showProgressDialog() {
        // Posted to the UI thread, so background callers such as Rx subscribers may use it; a
        // dialog that is already showing is dismissed and shown again rather than stacked.
        this.runOnUiThread(() -> {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (progressDialog == null) {
                if(PreferenceUtil.getInstance().getEnableDarkMode()){
                    progressDialog = new ProgressDialog(this,R.style.AppCompatAlertDialogStyleDark);
                }
                else{
                    progressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
                }
                progressDialog.setMessage(getString(R.string.msg_loading));
            }
            progressDialog.show();
        });
    }

    @Override
    public void hideProgressDialog() {
        // Closes both the cancellable and the non-cancellable dialog; errors thrown while
        // dismissing are only printed.
        this.runOnUiThread(() -> {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (nonCancelableprogressDialog != null) {
                    nonCancelableprogressDialog.dismiss();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * False when the non-cancellable dialog was never created.
     */
    public boolean isNonCancelableProgressShowing() {
        if (nonCancelableprogressDialog != null) {
            return nonCancelableprogressDialog.isShowing();
        } else {
            return false;
        }

    }

    public void showToast(String message) {
        // Both toast variants post to the UI thread and are skipped while the activity is
        // finishing.
        this.runOnUiThread(() -> {
            if (!isFinishing()) {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void showToast(int stringResId, int duration) {
        this.runOnUiThread(() -> {
            if (!isFinishing()) {
                Toast.makeText(this, getString(stringResId), duration).show();
            }
        });
    }

    @Override
    public void showErrorToast() {
        // With no network connection, the no-network message is shown instead of the service
        // error, here and in both overloads below.
        if (SecureCommApplication.isNetworkConnected())
            showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
        else
            showToast(R.string.no_network_connection, Toast.LENGTH_SHORT);
    }

    @Override
    public void showErrorToast(int errorCode) {
        // Appends the code in parentheses, so code 403 gives the service-error text followed by
        // "(403)".
        if (SecureCommApplication.isNetworkConnected())
            showToast(getString(R.string.info_service_error) + "(" + errorCode + ")");
        else
            showToast(R.string.no_network_connection, Toast.LENGTH_SHORT);
    }

    @Override
    public void showErrorToast(String error) {
        if (SecureCommApplication.isNetworkConnected())
            showToast(getString(R.string.info_service_error) + "(" + error + ")");
        else
            showToast(R.string.no_network_connection, Toast.LENGTH_SHORT);
    }

    @Override
    public void showBroadcastErrorToast(int count) {
        // The count is passed as a string format argument of info_broadcast_error.
        showToast(getString(R.string.info_broadcast_error, String.valueOf(count)));
    }

    /**
     * Always hides the progress dialogs first, then reports by type. A Throwable gives the generic
     * error toast and is recorded as a non-fatal in Crashlytics. An Integer is shown as an error
     * code. A String is shown and added to the Crashlytics log. Any other object only hides the
     * dialogs.
     */
    @Override
    public void handleErrorLog(Object object) {
        hideProgressDialog();
        if (object instanceof Throwable) {
            Throwable throwable = (Throwable) object;
            showErrorToast();
            throwable.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(throwable);
        } else if (object instanceof Integer) {
            showErrorToast(((Integer) object).intValue());
        } else if (object instanceof String) {
            String error = (String) object;
            showErrorToast(error);
            FirebaseCrashlytics.getInstance().log(error);
        }
    }

    @Override
    public void showToast(int resId) {
        showToast(resId, Toast.LENGTH_SHORT);
    }

    public void showTextLimitToast() {
        showToast(getString(R.string.execeeds_character_limit));
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The up indicator drawable comes from the theme's homeIndicator attribute, so it follows
        // the dark or light theme set in onCreate.
        if (getSupportActionBar() != null)
            getSupportActionBar().setHomeAsUpIndicator(Tools.getResourceId(this, R.attr.homeIndicator));

    }

    @Override
    protected void onResume() {
        super.onResume();

        SecureCommApplication app = (SecureCommApplication) getApplication();
        // The lock screen itself is exempt; otherwise each of its own resumes would launch another
        // lock screen.
        if (!(this instanceof AppLockActivity)) {
            // The checks run only when this activity was also the last one resumed, that is, when
            // it comes back without another screen having become the last activity in between,
            // such as a return from the background or from another app.
            if (app.getLastActivity() == this) {
                // A kicked-off session clears the task and restarts at the login screen.
                if (app.getKickOff()) {
                    Intent intent = new Intent(this, LoginModeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else if (PreferenceUtil.getInstance().getAppLockType() != 0) {
                    // If useOutsideApp was set and no forced check is pending, this one return
                    // skips the lock and the flag is cleared; otherwise the forced flag is cleared
                    // and the lock screen opens.
                    if (useOutsideApp && !forceCheckAppLock) {
                        useOutsideApp = false;
                    } else {
                        forceCheckAppLock = false;

                        Intent intent = new Intent(this, AppLockActivity.class);
                        intent.putExtra("PARAM_FIRST_LAUNCH", false);
                        // The lock screen is opened to verify, not to set up: first-launch and
                        // set-lock are false, and the current lock type is passed along.
                        intent.putExtra("PARAM_LOCK_TYPE", PreferenceUtil.getInstance().getAppLockType());
                        intent.putExtra("PARAM_SET_LOCK", false);
                        startActivity(intent);

                        // bring a pending incoming call back to the front
                        if (app.getIncomingCall()) {
                            // REORDER_TO_FRONT brings an existing call activity forward instead of
                            // creating a new one, and because it is started after the lock screen
                            // it ends up on top of it.
                            Intent incomingIntent = new Intent().setClass(this, RtcCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            startActivity(incomingIntent);
                        }
                    }
                } else {
                    // With no app lock, the outside-app flag is simply cleared.
                    if (useOutsideApp || UpdateApkUtil.getInstance().isUpdatingAPK() )
                        useOutsideApp = false;
                }
            }
        }
        // Recorded only after the checks above, which compare against the previous value;
        // recording it first would make every resume look like a return.
        app.setLastActivity(this);
        // Resuming any screen clears pending call and message notifications.
        NotifyUtil.clearAllCallMessageNotify(this);
        NotifyUtil.clearMessageNotify(this);

        // Done in onResume rather than onCreate so the subclass's layout is already set; the flag
        // limits scaling to once per activity instance.
        if (changeFontSize) {
            View rootView = findViewById(android.R.id.content);
            FontSizeUtil.setTextSize(this, rootView, PreferenceUtil.getInstance().getFontSize());
            changeFontSize = false;
        }

        // Asks for retained messages on every resume.
        RetainMessageHandler.getInstance(this.account).triggerGetRetainMessage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // With an app lock enabled, the window is marked secure when the screen pauses, which
        // blocks screenshots and blanks its preview in the recent-apps list.
        if (PreferenceUtil.getInstance().getAppLockType() != 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }


    /**
     * Uses the right-pushing animation, as finishWithAnimate does, while the goActivity methods
     * use the left-pushing one.
     */
    public void goBackActivity(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Every launch through this overload adds PARAM_SHOW_SECRET_BASE set to true, unlike the
     * Intent overload.
     */
    public void goActivity(Class targetActivity, Bundle bundle) {
        Intent lanuchIntent = new Intent(this, targetActivity);
        if (bundle != null)
            lanuchIntent.putExtras(bundle);
        lanuchIntent.putExtra("PARAM_SHOW_SECRET_BASE", true);
        startActivity(lanuchIntent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void goActivity(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void goActivityForResult(Class targetActivity, Bundle bundle, int resCode) {
        Intent lanuchIntent = new Intent(this, targetActivity);
        if (bundle != null)
            lanuchIntent.putExtras(bundle);
        startActivityForResult(lanuchIntent, resCode);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void goActivityForResult(Intent intent, int resCode) {
        startActivityForResult(intent, resCode);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public void finishWithAnimate() {
        // overridePendingTransition has to follow finish to replace the default exit animation.
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    public void setStatusBar(int nColor) {
        // The argument is OR-ed into the decor view's system UI visibility flags, so it is a flag
        // value such as a light-status-bar flag, not a colour; flags already set are kept and none
        // are cleared. Below API 23 nothing happens.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // get current flags
            int flags = getWindow().getDecorView().getSystemUiVisibility();

            // append the given flags
            flags |= nColor;

            // set flags back
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }
    }

    /**
     * Back always closes with the slide-out animation and leaves the result as set, while the
     * toolbar home button below sets RESULT_CANCELED first.
     */
    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            setResult(RESULT_CANCELED);
            finishWithAnimate();
        }

        // Returns true for every item, so menu items not handled here count as consumed;
        // subclasses handle their own items before calling super or instead of it.
        return true;
    }

    private void setLocale() {
        // An empty saved locale leaves the system locale in place; otherwise both the process
        // default and this activity's resources are switched.
        if (!PreferenceUtil.getInstance().getLocale().isEmpty()) {
            Locale locale = LocaleUtil.stringToLocale(PreferenceUtil.getInstance().getLocale());
            Locale.setDefault(locale);
            Configuration configuration = getResources().getConfiguration();
            configuration.locale = locale;
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }
    }

    @Override
    protected void onDestroy() {
        // The dialogs are dismissed before super.onDestroy; runOnUiThread runs the dismissal at
        // once when called on the UI thread, as it is here.
        hideProgressDialog();
        super.onDestroy();
        // Only logs whether the screen was on when the activity was destroyed.
        PowerManager pm = (PowerManager) getApplication().getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();
        Log.d(TAG, "On Destory screen on " + isScreenOn);
    }

    public void showSavedSuccessfullyToast() {
        this.runOnUiThread(() -> {
            if (!isFinishing()) {
                Toast.makeText(getApplicationContext(), getString(R.string.save_successfully_text), Toast.LENGTH_SHORT).show();
            }
        });
    }

    protected void showAlertDialog(String title, String message, int positiveButton) {
        // getButton returns the button only after show(), which is why the colour is set on the
        // shown dialog.
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, null)
                .setCancelable(true)
                .show();

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }

    public void sendRefreshSafeBoxMessage() {
        // Sent through LocalBroadcastManager, so only receivers in this process that are
        // registered for ACTION_SAFEBOX_REFRESH get it.
        Intent intent = new Intent("ACTION_SAFEBOX_REFRESH");
        intent.putExtra("message_type", "image");
        LocalBroadcastManager.getInstance(SecureCommApplication.getInstance()).sendBroadcast(intent);
    }

    /**
     * A Contact opens the tag screen in contact mode. A GroupInfo opens it in group mode only when
     * ConstantUtil.ENABLE_TAG_GROUP is on; otherwise the method returns with the card still shown.
     * Any other object opens the screen with no tag extras.
     */
    protected void gotoTagActivity(Object object) {
        Intent intent = new Intent(this, TagsCheckActivity.class);
        Bundle bundle = new Bundle();
        if (object instanceof Contact) {
            bundle.putBoolean("PARAM_TAG_IS_GROUP", false);
            bundle.putParcelable("PARAM_TAG_CONTACT", (Contact) object);
        } else if (object instanceof GroupInfo) {
            if (!ConstantUtil.ENABLE_TAG_GROUP) {
                return;
            }
            bundle.putBoolean("PARAM_TAG_IS_GROUP", true);
            bundle.putParcelable("PARAM_TAG_GROUP", (GroupInfo) object);
        }
        intent.putExtras(bundle);
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    protected void showImageDialog(int drawableRes) {
        new ImageDialog(this).show(drawableRes);
    }

    protected void setTagMemberChanged() {
        // Acts only while MainActivity has an instance and its chat-list fragment, found by its
        // class-name tag, implements TagMemberChanged.
        if (MainActivity.getInstance() != null) {
            Fragment fragment = MainActivity.getInstance().getSupportFragmentManager().findFragmentByTag(ChatListFragment.class.getName());
            if (fragment instanceof TagsInfoActivity.TagMemberChanged) {
                ((TagsInfoActivity.TagMemberChanged) fragment).onTagMemberChanged();
            }
        }
    }

    protected void setTagMemberCreate(long tagId) {
        // Same lookup as setTagMemberChanged, passing on the new tag id.
        if (MainActivity.getInstance() != null) {
            Fragment fragment = MainActivity.getInstance().getSupportFragmentManager().findFragmentByTag(ChatListFragment.class.getName());
            if (fragment instanceof TagsInfoActivity.TagMemberChanged) {
                ((TagsInfoActivity.TagMemberChanged) fragment).onTagMemberCreate(tagId);
            }
        }
    }

    protected void showAlertDialog(String title, String message, int positiveButton, DialogInterface.OnClickListener onClickListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, onClickListener)
                .setCancelable(true)
                .show();

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }

    protected boolean isInvalidContext() {
        // True once the activity is finishing or destroyed; callbacks that arrive later should
        // check it before touching views.
        return isDestroyed() || isFinishing();
    }

    protected void goEventTaskActivity(long taskId) {
        Intent i = new Intent(this, EventTaskActivity.class);
        // Opened for a result with request code 52, the same code goToStickerInfo uses.
        goActivityForResult(i, 52);
    }
    /**
     * Opens the sticker screen directly only when the cached sticker info lists this product id.
     * If the cache is missing or empty, or lacks the id (for example id 7 when only products 3 and
     * 5 are cached), both the sticker info and the account's own stickers are requested again, and
     * the info screen opens instead.
     */
    protected void goStickerDetail(int stickerId) {
        StickerInfoBean stickerInfoBean = GlobalData.getStickerInfoBean(BaseActivity.this);
        if(stickerInfoBean == null || stickerInfoBean.getProducts().size() == 0) {
            StickerManager.getInstance(SecureCommApplication.getInstance()).getStickersInfo();
            StickerManager.getInstance(SecureCommApplication.getInstance()).getStickerMine(account);
            goToStickerInfo(stickerId);
        } else {
            boolean isExist = false;
            for(StickerProductBean stickerProductBean : stickerInfoBean.getProducts()) {
                if(stickerProductBean.getProductId() == stickerId) {
                    isExist = true;
                    break;
                }
            }
            if(!isExist) {
                StickerManager.getInstance(SecureCommApplication.getInstance()).getStickersInfo();
                StickerManager.getInstance(SecureCommApplication.getInstance()).getStickerMine(account);
                goToStickerInfo(stickerId);
            } else {
                Intent intent = new Intent(BaseActivity.this, StickersActivity.class);
                intent.putExtra("PARAM_STICKER_PRODUCT_ID", stickerId);
                goActivity(intent);
            }
        }
    }

    protected void goToStickerInfo(int stickerId) {
        Intent i = new Intent(this, StickerInfoActivity.class);
        i.putExtra("PARAM_STICKER_PRODUCT_ID",stickerId);
        goActivityForResult(i, 52);
    }

    /**
     * Makes the status bar transparent, so the window background shows through it. The icon
     * colour flags set before are kept.
     */
    public void transparentStatusBar() {
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    protected void showMessageNotExistsDialog() {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getString(R.string.search_message_disappeared))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    /**
     * Contact card for a contact tapped in a list. The user's own card does not open. Friends get
     * the full card (bots a reduced one), other users the add-friend card.
     */
    public void showUserContactCard(Contact contact) {
        showContactCard(contact);
    }

    private void showContactCard(Contact contact) {
        if (contact.getAccountName().equals(account)) {
            return;
        }

        if (contact.isFriend()) {
            if (contact.isBotAccount()) {
                // Bot card callbacks, in order: favourite toggle, chat-room settings, open chat,
                // and share; a chat room that does not exist yet falls through to the default chat
                // screen in goChatRoom.
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(this, contact, v -> {
                            // Favourite toggle: flips the flag, saves it to the database and the
                            // in-memory contact cache, then swaps the star icon if the clicked
                            // view is an ImageView.
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);

                            if (v instanceof ImageView) {
                                ((ImageView) v).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        v -> goSettingActivity(contact),
                        v -> goChatRoom(contact, SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName())),
                        v -> shareContact(contact), false, account);
            } else {
                // The contact's tag list, passed to the dialog as its selected list.
                ArrayList selectedList = SecureCommDBManager.getInstance(account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(this, contact, selectedList,
                        v -> goContactThumbDetailView(contact),
                        v -> gotoTagActivity(contact),
                        v -> shareContact(contact),
                        v -> {
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);

                            if (v instanceof ImageView) {
                                ((ImageView) v).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        v -> goSettingActivity(contact),
                        v -> {
                            // Chat opens only when the contact has a key or is a bot, and the room
                            // is created if needed; the voice and video call callbacks below
                            // require a key.
                            if (contact.haveKey() || contact.isBotAccount())
                                goChatRoom(contact, getOrCreateChatroom(contact));
                            else
                                showNoKeyDialog();
                        },
                        v -> {
                            if (contact.haveKey())
                                goFreeCallActivity(contact, false);
                            else
                                showNoKeyDialog();
                        },
                        v -> {
                            if (contact.haveKey())
                                goFreeCallActivity(contact, true);
                            else
                                showNoKeyDialog();
                        },
                        contact.getAccountName().equals(account),
                        account);
            }
        } else {
            // Non-friend card: send a friend request, or view the large profile picture.
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(this, contact,
                    v -> {
                        showProgressDialog();
                        // The last argument is 1 for names that do not start with "@" and 0 for
                        // those that do.
                        AccountManager.getInstance().addFriend(
                                PreferenceUtil.getInstance().getAccountId(account),
                                PreferenceUtil.getInstance().getToken(account),
                                contact.getAccountName(),
                                !contact.getAccountName().startsWith("@") ? 1 : 0)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(o -> DataManager.fromJson(new GsonBuilder().create(), o.toString(), ContactData.class))
                                .subscribe(contactData -> {
                                    hideProgressDialog();
                                    // On status 1, the contact becomes a friend and a new friend
                                    // in the database and cache, its profile is fetched, and it is
                                    // removed from the recommended list; a bot card then just
                                    // closes, while a person goes on to the tag screen. Status 802
                                    // closes the card and shows the too-many-friends dialog. Any
                                    // other status shows the service-error toast and leaves the
                                    // card open.
                                    if (contactData.getStatus() == 1) {
                                        contact.setFriend(true);
                                        contact.setNewFriend(true);

                                        SecureCommDBManager.getInstance(account).updateFriend(contact.getAccountName(), true);
                                        SecureCommDBManager.getInstance(account).updateNewFriend(contact.getAccountName(), true);
                                        GlobalData.getInstance(account).addContact(contact);

                                        MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                                        RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);

                                        if (contact.isBotAccount()) {
                                            FunctionViewUtil.getInstance().hideDialog();
                                        } else {
                                            gotoTagActivity(contact);
                                        }
                                    } else if (contactData.getStatus() == 802) {
                                        FunctionViewUtil.getInstance().hideDialog();
                                        DialogUtil.getInstance().showFriendTooMuchWarringDialog(BaseActivity.this);
                                    } else
                                        Toast.makeText(BaseActivity.this, R.string.info_service_error, Toast.LENGTH_LONG).show();

                                }, throwable -> {
                                    // On failure, the progress is hidden and the card stays open.
                                    hideProgressDialog();
                                    Toast.makeText(BaseActivity.this, R.string.info_service_error, Toast.LENGTH_LONG).show();
                                    throwable.printStackTrace();
                                });
                    },
                    v -> goContactThumbDetailView(contact), account);
        }
    }

    private void goSettingActivity(Contact contact) {
        // Settings need a room id, so a room is created first when none exists. The room name
        // passed is "c" plus the account name, so account "user1" gives "cuser1"; the result comes
        // back under request code 21.
        ChatRoom chatRoom = getOrCreateChatroom(contact);
        Intent intent = new Intent(this, ChatroomSettingActivity.class);
        String roomName = "c" + contact.getAccountName();
        intent.putExtra("PARAM_ROOM_DATA", roomName);
        intent.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void shareContact(Contact contact) {
        // The forwarded payload is the MQTT contact-info message for this account, sent through
        // the forward screen as a ShareContact message.
        String payload = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        bundle.putString("PARAM_MESSAGE", payload);
        intent.putExtras(bundle);
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private ChatRoom getOrCreateChatroom(Contact contact) {
        // Repeats create-then-read until a room is read back, so the result is never null.
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            do {
                long chatRoomId = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(chatRoomId);
            } while (chatRoom == null);
        }

        return chatRoom;
    }

    private void goEditNickName(boolean isAdd, Contact contact) {

        Bundle bundle = new Bundle();
        // Update type 0 opens the nickname screen for adding, with no contact; type 1 edits the
        // given contact's nickname.
        if (isAdd) {
            bundle.putInt("PARAM_UPDATE_TYPE", 0);
        } else {
            bundle.putInt("PARAM_UPDATE_TYPE", 1);
            bundle.putParcelable("PARAM_CONTACT", contact);
        }
        goActivity(ChangeNicknameActivity.class, bundle);

        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goChatRoom(Contact contact, ChatRoom chatRoom) {
        // Room type 2 opens the announcement room even when contact is null; other rooms need a
        // contact, and a null one returns with the card still open.
        if (chatRoom != null && chatRoom.getType() == 2) {
            Intent intent = new Intent(this, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            goActivity(intent);
        } else {
            if (contact == null) {
                return;
            }

            Intent intent = new Intent(this, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            goActivity(intent);
        }

        FunctionViewUtil.getInstance().hideDialog();
        // After navigating, the current screen reports RESULT_OK and closes, so the chat takes its
        // place in the back stack.
        setResult(RESULT_OK);
        finish();
    }

    private void goFreeCallActivity(Contact contact, boolean isVideo) {
        // Checks run in order: calls enabled for the device, then camera and microphone
        // permission, then no call already in progress.
        if (!GlobalData.isEnableCall()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            // The permission dialog pauses this screen, so useOutsideApp is set to keep the app
            // lock from showing when the screen resumes.
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }

        TelephonyManager telephonyManager = ((TelephonyManager) this.getSystemService(BaseActivity.TELEPHONY_SERVICE));

        // Because && binds tighter than ||, the line counts as busy when an app call is not idle
        // while its call screen exists, when a group call is not idle, or when the telephony call
        // state is not idle.
        if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle && RtcCallActivity.getInstance() != null || !GroupCallActivity.isGroupCallStateIdle() || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.callout_busy))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            return;
        }

        // The call state is reset unless it is at End or EndTimeout.
        if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEndTimeout &&
                RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEnd)
            RtcPhoneManager.initState();

        Log.writeEventLogToFireBase(Log.K_mobile_Call_invite, null, this);

        String type = isVideo ? "video" : "audio";

        // Set before launching so that returning from the call screen does not trigger the app
        // lock; the call screen is started for a result with request code 500.
        useOutsideApp = true;
        Intent intent;
        intent = IntentUtil.getRtcCallOutIntent(this, contact, type, "GroupChatRoomActivity");
        startActivityForResult(intent, 500);

        FunctionViewUtil.getInstance().hideDialog();
    }

    private void showNoKeyDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getString(R.string.no_key_friend))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    private void goContactThumbDetailView(Contact contact) {
        // The picture path comes from PictureUtil with the "l" argument as given; an empty path
        // means no picture, and nothing opens.
        String thumbPath = PictureUtil.getThumbPath(contact.getAccountName(), "l", account);
        if (!thumbPath.isEmpty()) {
            showContactImageViewer(thumbPath);
        }
    }

    private void showContactImageViewer(String filePath) {
        View overlayView = new ContactCardImageOverlayView(BaseActivity.this);
        overlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener((v) -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });

        // The options menu is refreshed when the viewer opens and again when it is dismissed.
        OnDismissListener listener = () -> invalidateOptionsMenu();

        ArrayList<String> images = new ArrayList<>();
        images.add(filePath);
        invalidateOptionsMenu();
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, images, this::loadImage)
                .withOverlayView(overlayView)
                .withDismissListener(listener)
                .allowSwipeToDismiss(true)
                .show();
    }

    /**
     * Loads the full image from the file path, passing the chat-room background colour attribute
     * to Tools.
     */
    private void loadImage(ImageView imageView, String path) {
        Tools.displayImageFromFilePathFull(BaseActivity.this, imageView, path, R.attr.color_bg_chatroom);
    }
}
