/*
 * Runs the screen for finding and adding a contact by phone number, by email or account name, or
 * by QR code, and shows the user's own QR code built from a server-issued token. Searches and
 * scans go to the presenter, which answers through the view callbacks here (updateResultView,
 * showNotFound, showGroupInviteView and others); these open contact or group card dialogs whose
 * buttons toggle favorites, open chats, start calls, share or tag. A second path, subAccountLogin,
 * decrypts sync data and collects contact and group keys into JSON on a worker thread. That JSON
 * is zipped with a password, Base64-encoded and uploaded, and the activity then finishes with the
 * ticketId and device name as its result.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.ContactKey;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.GroupKey;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.presenter.AddContactPresenter;
import com.cymevia.securecomm.ui2.presenter.IAddContactPresenter;
import com.cymevia.securecomm.ui2.view.util.IntentUtil;
import com.cymevia.securecomm.ui2.view.util.QRCodeUtil;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.net.util.Base64;
import org.json.JSONObject;

/**
 * Shares state between click handlers, presenter callbacks and the key-sync thread: the current
 * search mode, the accountId and qrCodeToken used by the add button, the shown QR bitmap, and a
 * contact map that getContactKeyString fills and reads.
 */
public class AddContactActivity extends BaseActivity implements IAddContactView {
    private static final String TAG = "AddContactActivity";
    /**
     * Starts as QRCode, so initView first shows the user's own code; changeMode redraws the panels
     * only when this value actually changes.
     */
    private SearchMode currentSearchMode = SearchMode.QRCode;
    /**
     * Intent extra holding an account name; onResume switches to EmailOrId, fills the field and
     * searches once, then removes the extra so a later resume does not search again.
     */
    public final static String KEY_LETSTALK_ID = "KEY_LETSTALK_ID";
    private String accountId = "";
    private String letstalkId = "";
    /**
     * Stays empty unless the presenter calls saveQRCodeToken; empty makes the add button call
     * modifyContact, non-empty makes it call addFriendByQRCodeToken, and group invites send it
     * too.
     */
    private String qrCodeToken = "";

    private IAddContactPresenter presenter;
    private static final int thumbSize = 100;

    ConstraintLayout frameMember;
    ImageView thumbView;
    TextView userNickname;
    TextView userId;
    Button btnAdd;
    RelativeLayout frameEmailContent;
    EditText editMail;
    ImageView imagePhone;
    TextView textCountryCode;
    EditText editPhoneNumber;
    RelativeLayout framePhoneContent;
    LinearLayout frameQRCode;
    Toolbar toolbar;
    TextView textEmail;
    TextView textQRCode;
    ImageView imageQRCode;
    TextView textPhone;
    ImageView imageEMail;
    RelativeLayout textFrame;
    ImageView imageQRCodeGen;
    RelativeLayout frameQRCodeImage;
    ImageView imageQRCodeProfile;

    private StfalconImageViewer mStfalconImageViewer;
    /**
     * The QR code last put into imageQRCodeGen; onDestroy recycles it.
     */
    private Bitmap bitmap;
    /**
     * Maps a contact id, cast to int, to its Contact; getContactKeyString fills it and then looks
     * up each ContactKey's owner with getContactId, so keys whose contact is not in the map are
     * left out of the JSON.
     */
    private SparseArray<Contact> contactSparseArray;
    /**
     * Subscription of getQRCodeToken; onPause disposes it and sets it to null, so a reply that
     * lands after the pause is not handled.
     */
    private Disposable qrTokenDisposable;

    /**
     * Phone and EmailOrId read the matching text field and search by it; QRCode shows the user's
     * own code and the scan button and hides the result card.
     */
    public enum SearchMode {
        Phone, EmailOrId, QRCode;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The layout must be set before initView, because initView looks up every view with
        // findViewById and fails on a missing layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member2);
        // The presenter is built before setEvent and viewOnCreate, because the editor listeners
        // and the presenter's first callbacks both use it.
        presenter = new AddContactPresenter((SecureCommApplication) getApplication(), this, account);
        initView();
        setEvent();
        presenter.viewOnCreate();

        // getContactKeyString writes into this map; it is created here, once per activity
        // instance.
        contactSparseArray = new SparseArray<>();
    }

    /**
     * Reads the current token from the server; on status 1 it stores and redraws only when the
     * token differs from the stored one, on another status it shows a toast with that status, and
     * on failure it shows a toast and reports the throwable to Crashlytics.
     */
    private void getQRCodeToken() {
        qrTokenDisposable = AccountManager.getInstance().getQrcodeFriend(
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String token = data.getString("token");
                        String currentToken = PreferenceUtil.getInstance().getQRCodeToken(account);
                        // An unchanged token leaves the code already drawn by onResume as it is,
                        // so no second encode runs.
                        if (!token.equals(currentToken)) {
                            PreferenceUtil.getInstance().setQRCodeToken(account, token);
                            genCode();
                        }
                    } else {
                        showErrorToast(jsonObject.getInt("status"));
                    }
                }, throwable -> {
                    showErrorToast();
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }

    /**
     * Asks the server for a new token with a progress dialog; unlike getQRCodeToken it always
     * stores the token and redraws on status 1, and it hides the dialog on every outcome,
     * including failure.
     */
    private void refreshQRCodeToken() {
        showProgressDialog();
        AccountManager.getInstance().postQrcodeFriend(
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String token = data.getString("token");
                        PreferenceUtil.getInstance().setQRCodeToken(account, token);
                        genCode();
                    } else {
                        showErrorToast(jsonObject.getInt("status"));
                    }
                    hideProgressDialog();
                }, throwable -> {
                    hideProgressDialog();
                    showErrorToast();
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }

    /**
     * Encodes the stored token through QRCodeUtil into a square QR bitmap and shows it with the
     * user's photo on top; onResume calls it on a plain thread, so only the encoding runs there
     * and every view update is posted to the UI thread.
     */
    public void genCode() {
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
        float size = 280;
        try {
            // Scales 280 dp to pixels: with a density of 3.0 this gives 840, so the bitmap is 840
            // by 840; the cast to int drops any fraction.
            int scanWidth = (int) (size * getResources().getDisplayMetrics().density);
            int scanHeight = (int) (size * getResources().getDisplayMetrics().density);
            // The token is read once here and compared again inside the posted block, where it may
            // have been replaced by getQRCodeToken in the meantime.
            String token = PreferenceUtil.getInstance().getQRCodeToken(account);
            Bitmap code = barcodeEncoder.encodeBitmap(
                    QRCodeUtil.getFinalContent(QRCodeUtil.getAddContactContent(account, token)),
                    BarcodeFormat.QR_CODE,
                    scanWidth,
                    scanHeight);
            // Posted because this method can run off the main thread, and views may only be
            // touched on the main thread.
            runOnUiThread(() -> {
                // A code encoded from a token that has since been replaced is dropped.
                if (!TextUtils.equals(token, PreferenceUtil.getInstance().getQRCodeToken(account))) {
                    return;
                }
                bitmap = code;
                imageQRCodeGen.setImageBitmap(bitmap);
                // An empty path means no own photo file, so a default picture built from the
                // account and its nickname is shown instead.
                String path = PictureUtil.getMyThumbPath("m", account);
                if (!path.isEmpty()) {
                    // The second argument is the cache size key, passed as the string "46".
                    Bitmap b = ImageCache.getInstance().getBitmap(path, String.valueOf((int) (46 * 1)));
                    imageQRCodeProfile.setImageBitmap(b);
                } else {
                    Bitmap defBitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    imageQRCodeProfile.setImageBitmap(defBitmap);
                }
                imageQRCodeProfile.setVisibility(View.VISIBLE);
            });
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Any exception from recycle is swallowed, so teardown continues.
        if (bitmap != null) {
            try {
                bitmap.recycle();
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onPause() {
        // Disposing stops the token reply from running genCode or a toast after the screen is
        // paused; getQRCodeToken subscribes again on the next resume.
        if (qrTokenDisposable != null) {
            qrTokenDisposable.dispose();
            qrTokenDisposable = null;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Draws the code at once from the stored token, then asks the server; if the server token
        // differs, getQRCodeToken stores it and draws again.
        new Thread(() -> genCode()).start();
        getQRCodeToken();
        // A friend link handed in by intent is checked once and then removed, so returning to this
        // screen does not check it again.
        if (getIntent().hasExtra("PARAM_FRIEND_URI")) {
            presenter.checkQRCodeContact(getIntent().getStringExtra("PARAM_FRIEND_URI"));
            getIntent().removeExtra("PARAM_FRIEND_URI");
        }
        if (getIntent().hasExtra(KEY_LETSTALK_ID)) {
            letstalkId = getIntent().getStringExtra(KEY_LETSTALK_ID);
            getIntent().removeExtra(KEY_LETSTALK_ID);
            changeMode(SearchMode.EmailOrId);
            showSoftKeyboard(true, currentSearchMode);
            editMail.setText(letstalkId);
            editMail.setSelection(editMail.getText().length());
            // The query is lowercased with Locale.ENGLISH, so the result does not depend on the
            // device language; a Turkish locale, for example, would turn "I" into a dotless i.
            presenter.checkContact(currentSearchMode, editMail.getText().toString().toLowerCase(Locale.ENGLISH));
        }
    }

    private void setEvent() {
        // The keyboard's search key runs the same lookup as the search button; other actions
        // return false, so the system handles them as usual.
        editMail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    presenter.checkContact(currentSearchMode, editMail.getText().toString().toLowerCase(Locale.ENGLISH));
                    return true;
                }
                return false;
            }
        });
        editPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    presenter.checkContact(currentSearchMode, editPhoneNumber.getText().toString().toLowerCase(Locale.ENGLISH));
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Binds every view and sends all tab, search, scan, country code and add taps to the one
     * onClickListener, which tells them apart by view id.
     */
    private void initView() {
        imageEMail = findViewById(R.id.imageEMail);
        imagePhone = findViewById(R.id.imagePhone);
        textCountryCode = findViewById(R.id.textCountryCode);
        editPhoneNumber = findViewById(R.id.editPhoneNumber);
        framePhoneContent = findViewById(R.id.framePhoneContent);
        editMail = findViewById(R.id.editMail);
        frameEmailContent = findViewById(R.id.frameEmailContent);
        thumbView = findViewById(R.id.user_thumb);
        userNickname = findViewById(R.id.user_nickname);
        userId = findViewById(R.id.user_id);
        btnAdd = findViewById(R.id.add_member);
        frameMember = findViewById(R.id.frameMember);
        toolbar = findViewById(R.id.toolbar);

        textEmail = findViewById(R.id.textEmail);
        textPhone = findViewById(R.id.textPhone);
        imageQRCode = findViewById(R.id.imageQRCode);
        textQRCode = findViewById(R.id.textQRCode);
        frameQRCode = findViewById(R.id.frameQRCode);
        textFrame = findViewById(R.id.textFrame);
        imageQRCodeGen = findViewById(R.id.imageQRCodeGen);
        imageQRCodeProfile = findViewById(R.id.imageQRCodeProfile);
        frameQRCodeImage = findViewById(R.id.frameQRCodeImage);

        findViewById(R.id.frameEmail).setOnClickListener(onClickListener);
        findViewById(R.id.framePhone).setOnClickListener(onClickListener);
        findViewById(R.id.frameQRCode).setOnClickListener(onClickListener);
        imageEMail.setOnClickListener(onClickListener);
        imagePhone.setOnClickListener(onClickListener);
        imageQRCode.setOnClickListener(onClickListener);
        textEmail.setOnClickListener(onClickListener);
        textPhone.setOnClickListener(onClickListener);
        textQRCode.setOnClickListener(onClickListener);
        findViewById(R.id.btnSearchMember).setOnClickListener(onClickListener);
        textCountryCode.setOnClickListener(onClickListener);
        btnAdd.setOnClickListener(onClickListener);
        findViewById(R.id.btnScanQRCode).setOnClickListener(onClickListener);

        // The toolbar must be set as the action bar before getSupportActionBar is called, or that
        // call returns null.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Applies the starting mode directly, because changeMode would do nothing while the mode
        // is already QRCode.
        setToSearchMode(currentSearchMode);
    }

    /**
     * Checks only whether the path exists on disk; the file may still be empty or a directory.
     */
    private boolean checkPhotoExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * Marks the chosen tab with its selected icon and highlight color, resets the other tabs,
     * clears the input that no longer applies, and shows one panel: the email panel, the phone
     * panel, or the QR image.
     */
    private void setToSearchMode(SearchMode searchMode) {
        switch (searchMode) {
            case EmailOrId:
                imageEMail.setImageResource(R.drawable.ic_add_contact_member_s);
                textEmail.setTextColor(Tools.getAttrColor(this, R.attr.color_text_bottom_navigation));
                imagePhone.setImageResource(R.drawable.ic_add_contact_phone);
                textPhone.setTextColor(Tools.getAttrColor(this, R.attr.color_text_content));
                imageQRCode.setImageResource(R.drawable.ic_add_contact_qrcode);
                textQRCode.setTextColor(Tools.getAttrColor(this, R.attr.color_text_content));
                editPhoneNumber.setText("");

                textFrame.setVisibility(View.VISIBLE);
                frameEmailContent.setVisibility(View.VISIBLE);
                framePhoneContent.setVisibility(View.INVISIBLE);
                frameQRCodeImage.setVisibility(View.INVISIBLE);
                break;
            case Phone:
                imageEMail.setImageResource(R.drawable.ic_add_contact_member);
                textEmail.setTextColor(Tools.getAttrColor(this, R.attr.color_text_content));
                imagePhone.setImageResource(R.drawable.ic_add_contact_phone_s);
                textPhone.setTextColor(Tools.getAttrColor(this, R.attr.color_text_bottom_navigation));
                imageQRCode.setImageResource(R.drawable.ic_add_contact_qrcode);
                textQRCode.setTextColor(Tools.getAttrColor(this, R.attr.color_text_content));
                editMail.setText("");

                textFrame.setVisibility(View.VISIBLE);
                frameEmailContent.setVisibility(View.INVISIBLE);
                framePhoneContent.setVisibility(View.VISIBLE);
                frameQRCodeImage.setVisibility(View.INVISIBLE);
                break;
            case QRCode:
                imageEMail.setImageResource(R.drawable.ic_add_contact_member);
                textEmail.setTextColor(Tools.getAttrColor(this, R.attr.color_text_content));
                imagePhone.setImageResource(R.drawable.ic_add_contact_phone);
                textPhone.setTextColor(Tools.getAttrColor(this, R.attr.color_text_content));
                imageQRCode.setImageResource(R.drawable.ic_add_contact_qrcode_s);
                textQRCode.setTextColor(Tools.getAttrColor(this, R.attr.color_text_bottom_navigation));
                editMail.setText("");
                editPhoneNumber.setText("");

                // QR mode also hides the result card; the two text modes leave frameMember as it
                // is.
                textFrame.setVisibility(View.INVISIBLE);
                frameQRCodeImage.setVisibility(View.VISIBLE);
                frameMember.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * With hasFocus true it focuses the email field in EmailOrId mode and the phone field in any
     * other mode, then forces the keyboard open; with false it clears both fields' focus and
     * closes the keyboard.
     */
    private void showSoftKeyboard(boolean hasFocus, SearchMode searchMode) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            if (hasFocus) {
                if (searchMode == SearchMode.EmailOrId) {
                    editMail.requestFocus();
                } else {
                    editPhoneNumber.requestFocus();
                }
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            } else {
                editMail.clearFocus();
                editPhoneNumber.clearFocus();
                // Any view attached to the window gives the token that hideSoftInputFromWindow
                // needs; btnAdd is used here.
                inputMethodManager.hideSoftInputFromWindow(btnAdd.getWindowToken(), 0);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the keyboard before finishing, so it does not stay open over the
        // previous screen; super is still called for every item.
        switch (item.getItemId()) {
            case android.R.id.home:
                hideKeyboard();
                finishWithAnimate();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnSearchMember:
                    hideKeyboard();
                    // Phone mode always asks the presenter; EmailOrId first looks the name up in
                    // the local database and shows a known contact at once without a request; QR
                    // mode does nothing here.
                    if (currentSearchMode == SearchMode.Phone) {
                        presenter.checkContact(currentSearchMode, editPhoneNumber.getText().toString().toLowerCase(Locale.ENGLISH));
                    } else if (currentSearchMode == SearchMode.EmailOrId) {
                        String searchStr = editMail.getText().toString().toLowerCase(Locale.ENGLISH);
                        Contact c = SecureCommDBManager.getInstance(account).getContactByAccountName(searchStr);
                        if (c != null) {
                            onShowContactCard(c);
                        } else {
                            presenter.checkContact(currentSearchMode, editMail.getText().toString().toLowerCase(Locale.ENGLISH));
                        }
                    }
                    break;
                case R.id.frameEmail:
                case R.id.textEmail:
                case R.id.imageEMail:
                    changeMode(AddContactActivity.SearchMode.EmailOrId);
                    showSoftKeyboard(true, currentSearchMode);
                    break;
                case R.id.framePhone:
                case R.id.textPhone:
                case R.id.imagePhone:
                    changeMode(AddContactActivity.SearchMode.Phone);
                    showSoftKeyboard(true, currentSearchMode);
                    break;
                case R.id.frameQRCode:
                case R.id.textQRCode:
                case R.id.imageQRCode:
                    changeMode(AddContactActivity.SearchMode.QRCode);
                    showSoftKeyboard(false, currentSearchMode);
                    break;
                case R.id.textCountryCode:
                    // Request code 12 is the one onActivityResult matches to reload the country
                    // code.
                    goActivityForResult(CountryCodeActivity.class, 12);
                    break;
                case R.id.add_member:
                    // qrCodeToken decides the add path; both calls send the lowercased accountId.
                    if (qrCodeToken.isEmpty()) {
                        presenter.modifyContact(accountId.toLowerCase(Locale.ENGLISH));
                    } else {
                        presenter.addFriendByQRCodeToken(accountId.toLowerCase(Locale.ENGLISH), qrCodeToken);
                    }
                    break;
                case R.id.btnScanQRCode:
                    goQRCodeScanner();
                    break;
            }
        }
    };

    @Override
    public ImageView getThumbView() {
        return thumbView;
    }

    /**
     * Uses requestCode as the result code, then shows the card for accountId if the local database
     * has that contact, and does nothing more if it does not.
     */
    @Override
    public void back(int requestCode) {
        setResult(requestCode, new Intent());
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountId);
        if (contact == null) {
            return;
        }
        if (contact.isBotAccount()) {
            onShowContactCard(contact);
        } else {
            onShowContactCard(contact);
        }
    }

    /**
     * Picks one of three dialogs: a bot friend, a regular friend, or a non-friend with an add
     * button. Adding a friend reopens this method so that the friend dialog appears.
     */
    public void onShowContactCard(Contact contact) {
        if (contact.isFriend()) {
            if (contact.isBotAccount()) {
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(
                        this,
                        contact,
                        v -> {
                            // Toggling a favorite flips the flag, writes it to the database,
                            // refreshes the GlobalData copy, makes sure a chat room exists when it
                            // becomes a favorite, and swaps the star icon if the tapped view is an
                            // ImageView.
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (contact.getFavorite()) {
                                getOrCreateChatroom(contact);
                            }
                            if (v instanceof ImageView) {
                                ((ImageView) v).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        v -> goSettingActivity(contact),
                        v -> {
                            finishWithAnimate();
                            // The bot chat takes the room as found; when it is null, goChatRoom
                            // opens the default chat activity.
                            ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
                            goChatRoom(contact, chatRoom, true);
                        },
                        v -> shareContact(contact),
                        false,
                        account);
            } else {
                ArrayList items = SecureCommDBManager.getInstance(account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(
                        this,
                        contact,
                        items,
                        v -> goContactThumbDetailView(contact),
                        v -> goTagActivity(contact),
                        v -> shareContact(contact),
                        v -> {
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (contact.getFavorite())
                                getOrCreateChatroom(contact);
                            if (v instanceof ImageView)
                                ((ImageView) v).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                        },
                        v -> goSettingActivity(contact),
                        v -> {
                            // Chat needs the contact to have a key or to be a bot; audio and video
                            // calls below need a key; otherwise a no-key dialog is shown.
                            if (contact.haveKey() || contact.isBotAccount()) {
                                finishWithAnimate();
                                ChatRoom chatRoom = getOrCreateChatroom(contact);
                                goChatRoom(contact, chatRoom, true);
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        v -> {
                            if (contact.haveKey()) {
                                goFreeCallActivity(contact, false);
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        v -> {
                            if (contact.haveKey()) {
                                goFreeCallActivity(contact, true);
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        contact.getAccountName().equals(account),
                        account);
            }
        } else {
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(
                    this,
                    contact,
                    v -> {
                        showProgressDialog();
                        // The last argument is 0 for names that start with "@" and 1 for all
                        // others, the same split that updateResultView uses.
                        AccountManager.getInstance().addFriend(
                                PreferenceUtil.getInstance().getAccountId(account),
                                PreferenceUtil.getInstance().getToken(account),
                                contact.getAccountName(),
                                contact.getAccountName().startsWith("@") ? 0 : 1)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(obj -> DataManager.fromJson(new GsonBuilder().create(), obj.toString(), ContactData.class))
                                .subscribe(data -> {
                                    hideProgressDialog();
                                    // Status 1 marks the contact as a friend and a new friend in
                                    // memory and in the database, asks for its profile, removes it
                                    // from recommendations and reopens the card; status 802 only
                                    // closes the dialog; any other status shows an error toast.
                                    if (data.getStatus() == 1) {
                                        contact.setFriend(true);
                                        contact.setNewFriend(true);
                                        SecureCommDBManager.getInstance(account).updateFriend(contact.getAccountName(), true);
                                        SecureCommDBManager.getInstance(account).updateNewFriend(contact.getAccountName(), true);
                                        GlobalData.getInstance(account).addContact(contact);
                                        MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                                        RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                                        FunctionViewUtil.getInstance().hideDialog();
                                        onShowContactCard(contact);
                                    } else if (data.getStatus() == 802) {
                                        FunctionViewUtil.getInstance().hideDialog();
                                    } else {
                                        showErrorToast();
                                    }
                                }, throwable -> {
                                    hideProgressDialog();
                                    showErrorToast();
                                    throwable.printStackTrace();
                                });
                    },
                    v -> goContactThumbDetailView(contact),
                    account);
        }
    }

    private void showNoKeyDialog() {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getString(R.string.no_key_friend))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    /**
     * Runs checks in order and stops at the first that fails: calls enabled, camera and microphone
     * permission, then no active call of any kind. It then resets the call state when needed, logs
     * the invite and starts the call screen with request code 500.
     */
    public void goFreeCallActivity(Contact contact, boolean isVideoOn) {
        if (!GlobalData.isEnableCall()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }
        if (!PermissionUtil.checkPermission(this,
                new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                })) {
            // When permission is missing it is requested and the method returns, so the user has
            // to tap call again after granting it.
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            }, 0);
            return;
        }
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Busy means an RTC call that is not idle while its call activity exists, a group call
        // that is not idle, or a phone call that is not idle.
        if ((RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle &&
                RtcCallActivity.getInstance() != null) ||
                !GroupCallActivity.isGroupCallStateIdle() ||
                manager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            new AlertDialog.Builder(AddContactActivity.this)
                    .setTitle("")
                    .setMessage(getString(R.string.callout_busy))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            return;
        }
        // initState runs unless the last call state is End or EndTimeout.
        if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEndTimeout &&
                RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEnd) {
            RtcPhoneManager.initState();
        }
        Log.writeEventLogToFireBase(Log.K_mobile_Call_invite, null, AddContactActivity.this);

        String type = (isVideoOn) ? "video" : "audio";
        // Set before leaving for the call screen, as the permission branch above also does.
        useOutsideApp = true;
        startActivityForResult(IntentUtil.getRtcCallOutIntent(AddContactActivity.this, contact, type), 500);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Creates the chat room first, because the settings screen gets its id; the room key is "c"
     * plus the account name, while the group version uses "g" plus the group id.
     */
    private void goSettingActivity(Contact contact) {
        ChatRoom chatRoom = getOrCreateChatroom(contact);
        Intent intent = new Intent(AddContactActivity.this, ChatroomSettingActivity.class);
        intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        intent.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Returns the contact's existing room; if there is none, it creates a room for the contact id
     * and reads it back by the returned id, and repeats until that read returns a room.
     */
    private ChatRoom getOrCreateChatroom(Contact contact) {
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            do {
                long roomId = SecureCommDBManager.getInstance(account).createNewChatRoom(Long.valueOf(contact.getId()));
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(roomId);
            } while (chatRoom == null);
        }
        return chatRoom;
    }

    public void goChatRoom(Contact toContact, ChatRoom chatRoom, boolean dialogShow) {
        // room type 2 is an announcement room
        if (chatRoom != null && chatRoom.getType() == 2) {
            Intent intent = new Intent(this, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", toContact);
            goActivityForResult(intent, 16);
        } else {
            // With no contact and a room that is not type 2, nothing opens and the dialog stays
            // up, because this return comes before hideDialog.
            if (toContact == null) {
                return;
            }
            Intent intent = new Intent(AddContactActivity.this, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", toContact);
            goActivityForResult(intent, 16);
        }
        if (dialogShow) {
            FunctionViewUtil.getInstance().hideDialog();
        }
    }

    /**
     * Builds a contact-info message for the account name and hands it to ForwardActivity as a
     * ShareContact message, so the user picks where to send it.
     */
    private void shareContact(Contact contact) {
        String senderInfo = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());
        Intent intent = new Intent(AddContactActivity.this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        bundle.putString("PARAM_MESSAGE", senderInfo);
        intent.putExtras(bundle);
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Takes a Contact or a GroupInfo; a group opens only when ENABLE_TAG_GROUP is set, and
     * otherwise it returns with the dialog still open; any other object opens the tag screen with
     * an empty bundle.
     */
    private void goTagActivity(Object object) {
        Intent intent = new Intent(AddContactActivity.this, TagsCheckActivity.class);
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

    /**
     * The own account uses its "l" own-thumb path, others use their "o" thumb path; an empty path
     * opens no viewer.
     */
    private void goContactThumbDetailView(Contact contact) {
        String path;
        if (contact != null && contact.getAccountName().equals(account)) {
            path = PictureUtil.getMyThumbPath("l", account);
        } else {
            path = PictureUtil.getThumbPath(contact.getAccountName(), "o", account);
        }
        if (!path.isEmpty()) {
            showContactImageViewer(path);
        }
    }

    /**
     * Shows one image full screen; the toolbar turns black while it is open, the overlay's back
     * button dismisses it, and dismissing restores the theme toolbar color and a dark or light
     * status bar to match the dark-mode setting.
     */
    private void showContactImageViewer(String path) {
        ContactCardImageOverlayView overlayView = new ContactCardImageOverlayView(this);
        overlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(v -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });
        OnDismissListener dismissListener = () -> {
            toolbar.setBackgroundColor(Tools.getAttrColor(this, R.attr.color_bg_action_bar));
            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                Tools.setDarkStatusBar(AddContactActivity.this);
            } else {
                Tools.setLightStatusBar(AddContactActivity.this);
            }
            invalidateOptionsMenu();
        };
        ArrayList<String> thumbs = new ArrayList<>();
        thumbs.add(path);
        toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, thumbs,
                (view, image) -> loadImage(view, image))
                .withOverlayView(overlayView)
                .withDismissListener(dismissListener)
                .allowSwipeToDismiss(true)
                .show();
    }

    private void loadImage(ImageView view, String path) {
        Tools.displayImageFromFilePathFull(this, view, path);
    }

    @Override
    public void showNotFound() {
        // Does nothing while the app is not in front; the card is hidden on the UI thread, and the
        // dialog is shown only if the activity is resumed.
        if (NotifyUtil.isInApp(this)) {
            runOnUiThread(() -> {
                if (frameMember != null) {
                    frameMember.setVisibility(View.GONE);
                }
                if (Tools.isActivityResumed(this)) {
                    new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                            .setTitle("")
                            .setMessage(getString(R.string.msg_not_found))
                            .setPositiveButton(getString(R.string.btn_ok), null)
                            .show();
                }
            });
        }
    }

    /**
     * Gets or creates the local contact, then shows the card at once unless a new photo has to be
     * fetched. Names starting with "@" take a non-empty photoKey and show at once; other names
     * show at once when the key is empty or equal to the stored one, and otherwise download the
     * photo first.
     */
    @Override
    public void updateResultView(String accountName, String nickName, String photoKey) {
        hideProgressDialog();

        Contact nowContact = getOrCreateContact(accountName, nickName);
        if (nowContact == null) {
            return;
        }
        if (accountName.startsWith("@")) {
            if (photoKey != null && photoKey.length() > 0) {
                nowContact.setPhotoKey(photoKey);
            }
            onShowContactCard(nowContact);
        } else {
            if (Tools.isEmptyThumbKey(photoKey)) {
                onShowContactCard(nowContact);
            } else {
                if (!Tools.isEmptyThumbKey(nowContact.getPhotoKey()) && nowContact.getPhotoKey().equals(photoKey)) {
                    onShowContactCard(nowContact);
                } else {
                    PictureUtil.downloadPhotoFile(SecureCommApplication.getInstance(), accountName, new PictureUtil.OnFinishListener() {
                        @Override
                        public void finish() {
                            // The cached thumb is cleared so the card draws the downloaded photo;
                            // the card opens only if the activity is still resumed, and the
                            // contact is read again before it is shown.
                            ImageCache.getInstance().removeContactThumb(accountName, account);
                            if (Tools.isActivityResumed(AddContactActivity.this)) {
                                runOnUiThread(() -> {
                                    Contact oldContact = getOrCreateContact(accountName, nickName);
                                    onShowContactCard(oldContact);
                                });
                            }
                        }
                    }, photoKey, account);
                }
            }
        }
    }

    /**
     * A name not found locally is added as a non-friend with an empty photo key and 0L, and its
     * profile is requested, except for the user's own account.
     */
    private Contact getOrCreateContact(String accountName, String nickName) {
        Contact oldContact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
        if (oldContact == null) {
            oldContact = SecureCommDBManager.getInstance(account).addContact(accountName, nickName, "", 0L, false, false);
            if (!accountName.equals(account)) {
                MqttClientManager.getInstance(account).getUserProfileFromAPI(accountName);
            }
        }
        return oldContact;
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(editPhoneNumber.getWindowToken(), 0);
    }

    @Override
    public void showEnterAccountDialog(boolean phoneEmpty) {
        // phoneEmpty picks the phone-number message; otherwise the message asks for a user
        // address.
        String msg = (phoneEmpty) ? getString(R.string.msg_phone_need) : getString(R.string.info_enter_user_address);
        new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(msg)
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    @Override
    public void showInvalidContactDialog() {
        new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(getString(R.string.invalid_contact))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    @Override
    public void setCountryCode(String code) {
        textCountryCode.setText(code);
    }

    /**
     * Opens the scanner with QRCodeScannerActivity as the capture screen, QR format only, no beep,
     * rotation allowed and scan type 0; onActivityResult receives the result.
     */
    private void goQRCodeScanner() {
        IntentIntegrator integrator = new IntentIntegrator(AddContactActivity.this);
        integrator.setOrientationLocked(false);
        integrator.setBeepEnabled(false);
        integrator.setCaptureActivity(QRCodeScannerActivity.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.addExtra("QRCODE_SCAN_TYPE", 0);
        integrator.initiateScan();
    }

    public void goActivityForResult(Class clazz, int requestCode) {
        Intent intent = new Intent(AddContactActivity.this, clazz);
        goActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult is non-null only for the scanner's request; a null content (a
        // cancelled scan) is ignored, and super is not called in that branch.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            if (result.getContents() != null) {
                presenter.checkQRCodeContact(result.getContents());
            }
        } else {
            // Every other result goes to super; request code 12, the country code picker, first
            // makes the presenter reload the code.
            if (requestCode == 12) {
                presenter.loadCountryCode();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Switching to the mode already shown redraws nothing and keeps the typed text.
     */
    private void changeMode(SearchMode searchMode) {
        if (currentSearchMode != searchMode) {
            currentSearchMode = searchMode;
            setToSearchMode(currentSearchMode);
        }
    }

    /**
     * Decrypts syncData with syncTime and key, Base64-decodes the result and parses it as a JSON
     * object; a missing field becomes an empty string, and parse or decrypt errors reach the
     * caller. The four values then start keySyncPut.
     */
    @Override
    public void subAccountLogin(String syncTime, String syncData, String key) throws Exception {
        byte[] aesKey = Base64.decodeBase64(SecureKeyUtil.getInstance().decryptAESMessage(syncData, syncTime, key));
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(new String(aesKey)).getAsJsonObject();

        String encodeKey = jsonObject.has("encodeKey") ? jsonObject.get("encodeKey").getAsString() : "";

        String uuid = jsonObject.has("uuid") ? jsonObject.get("uuid").getAsString() : "";
        String ticketId = jsonObject.has("ticketId") ? jsonObject.get("ticketId").getAsString() : "";
        String deviceName = jsonObject.has("deviceName") ? jsonObject.get("deviceName").getAsString() : "";

        keySyncPut(uuid, encodeKey, ticketId, deviceName);
    }

    @Override
    public void showSearchTooMuchWarring() {
        // Does nothing when the app is not in front; otherwise it hides the result card and shows
        // the warning on the UI thread.
        if (NotifyUtil.isInApp(this)) {
            runOnUiThread(() -> {
                frameMember.setVisibility(View.GONE);
                new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                        .setTitle("")
                        .setMessage(getString(R.string.search_too_much_warring))
                        .setPositiveButton(getString(R.string.btn_ok), null)
                        .show();
            });
        }
    }

    @Override
    public void showFriendTooMuchWarring() {
        if (NotifyUtil.isInApp(this)) {
            runOnUiThread(() -> {
                frameMember.setVisibility(View.GONE);
                DialogUtil.getInstance().showFriendTooMuchWarringDialog(AddContactActivity.this);
            });
        }
    }

    @Override
    public void saveQRCodeToken(String token) {
        // Kept for the add button and for group invites in showGroupInviteView.
        qrCodeToken = token;
    }

    @Override
    public void showGroupInviteView(long groupId, String groupName, String inviteAccount, int index) {
        // Confirming closes the dialog and asks the presenter to join with qrCodeToken; the invite
        // name is the inviter plus the 1-based index, so index 0 gives "name(1)".
        if (Tools.isActivityResumed(this)) {
            FunctionViewUtil.getInstance().showGroupInviteDialog(
                    AddContactActivity.this,
                    groupId,
                    groupName,
                    inviteAccount,
                    index,
                    v -> {
                        FunctionViewUtil.getInstance().hideDialog();
                        String inviteName = inviteAccount + "(" + (index + 1) + ")";
                        presenter.groupInviteByQRCodeToken(qrCodeToken, groupId, inviteName);
                    },
                    account);
        }
    }

    @Override
    public void goGroupChatActivity(long groupId, String headerString) {
        Intent intent = new Intent(this, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupId);
        intent.putExtra("KEY_GROUP_TEMP_HEADER", headerString);
        goActivity(intent);
    }

    @Override
    public void showGroupContactDialog(GroupInfo info) {
        // Shown only while resumed; the favorite toggle here writes the group flag and the icon
        // but creates no chat room.
        if (Tools.isActivityResumed(this)) {
            ArrayList items = SecureCommDBManager.getInstance(account).getTagList(info);
            FunctionViewUtil.getInstance().showGroupContactDialog(
                    AddContactActivity.this,
                    info,
                    items,
                    v -> goGroupThumbDetailView(info),
                    v -> gotoTagActivity(info),
                    v -> goSettingActivity(info), v -> {
                        info.setFavorite(!info.getFavorite());
                        SecureCommDBManager.getInstance(account).updateGroupFavorite(info);
                        if (v instanceof ImageView) {
                            ((ImageView) v).setImageResource(info.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                        }
                    },
                    v -> goGroupChatRoom(info),
                    v -> goGroupMemberList(info),
                    account);
        }
    }

    @Override
    public void showBlockByChatroomDialog() {
        new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(getString(R.string.item_join_group_invalid_desc))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .setCancelable(true)
                .show();
    }

    @Override
    public void goStickerDetail(int stickerId) {
        super.goStickerDetail(stickerId);
    }

    @Override
    public void goEventTask(long eventId) {
        super.goEventTaskActivity(eventId);
    }

    private void loadImage2(ImageView view, String path) {
        view.setImageBitmap(BitmapFactory.decodeFile(path));
    }

    public void goGroupChatRoom(GroupInfo info) {
        // The current group is set in DataManager before the chat opens; goGroupMemberList does
        // the same.
        DataManager.getInstance().setCurrentGroup(info);
        Intent intent = new Intent(AddContactActivity.this, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", info.getId());
        goActivityForResult(intent, 16);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goSettingActivity(GroupInfo info) {
        Intent intent = new Intent(AddContactActivity.this, ChatroomSettingActivity.class);
        // Group settings get "g" plus the group id and no chat room id, unlike the contact
        // version.
        intent.putExtra("PARAM_ROOM_DATA", "g" + info.getId());
        goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goGroupThumbDetailView(GroupInfo groupInfo) {
        // An empty "o" thumb path for the group opens no viewer.
        String path = PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()), "o", account);
        if (!path.isEmpty()) {
            showGroupContactImageViewer(path);
        }
    }

    /**
     * Like showContactImageViewer, but it decodes the file with BitmapFactory, and dismissing sets
     * the toolbar to white without changing the status bar.
     */
    private void showGroupContactImageViewer(String path) {
        ContactCardImageOverlayView overlayView = new ContactCardImageOverlayView(this);
        overlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(v -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });
        OnDismissListener dismissListener = () -> {
            toolbar.setBackgroundColor(Color.WHITE);
            invalidateOptionsMenu();
        };
        ArrayList<String> thumbs = new ArrayList<>();
        thumbs.add(path);
        toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, thumbs,
                (view, image) -> loadImage2(view, image))
                .withOverlayView(overlayView)
                .withDismissListener(dismissListener)
                .allowSwipeToDismiss(true)
                .show();
    }

    private void goGroupMemberList(GroupInfo info) {
        DataManager.getInstance().setCurrentGroup(info);
        Intent intent = new Intent(AddContactActivity.this, GroupContactActivity.class);
        intent.putExtra("KEY_GROUP_INFO", info.getId());
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * On a worker thread: builds the key JSON, writes it Base64-encoded to "sync", zips that into
     * "temp.zip" with encodeKey as the password, reads the zip back, Base64-encodes it and uploads
     * it. A failure to write or read ends with a toast; a ZipException only hides the progress.
     */
    private void keySyncPut(String uuid, String encodeKey, String ticketId, String deviceName) {
        showProgressDialog();

        new Thread() {
            @Override
            public void run() {
                String keyList = getContactKeyString();

                // getDir with MODE_PRIVATE creates the folder if needed, inside the app's own
                // storage.
                File rootDir = getDir(ConstantUtil.getFilePath(account, "temp"), MODE_PRIVATE);
                File syncFile = new File(rootDir, "sync");
                try {
                    FileWriter wr = new FileWriter(syncFile);
                    wr.write(android.util.Base64.encodeToString(keyList.getBytes(), android.util.Base64.NO_WRAP));
                    wr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // The toast is called from this worker thread, so it relies on showErrorToast
                    // and hideProgressDialog working off the main thread.
                    hideProgressDialog();
                    showErrorToast();
                    return;
                }

                // pack the key file into a password-protected zip
                File syncInput = new File(rootDir, "sync");
                File toFile = new File(rootDir, "temp.zip");
                try {
                    // An old zip is deleted first, so the new archive does not mix with the old
                    // one.
                    if (toFile.exists()) {
                        toFile.delete();
                    }
                    ZipUtil.zipFile(toFile.getAbsolutePath(), syncInput, encodeKey);
                    syncFile.delete();
                } catch (ZipException e) {
                    e.printStackTrace();
                    hideProgressDialog();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String keyData;
                try {
                    // The array is sized to the file length and filled by a single read call; a
                    // zip of 0 bytes yields an empty keyData, which is then reported as an error.
                    byte[] rawData = new byte[(int) toFile.length()];
                    BufferedInputStream buf = new BufferedInputStream(new FileInputStream(toFile));
                    buf.read(rawData, 0, rawData.length);
                    buf.close();
                    keyData = android.util.Base64.encodeToString(rawData, android.util.Base64.NO_WRAP);
                    toFile.delete();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    hideProgressDialog();
                    showErrorToast();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    hideProgressDialog();
                    showErrorToast();
                    return;
                }
                if (keyData.isEmpty()) {
                    hideProgressDialog();
                    showErrorToast();
                } else {
                    uploadSyncKey(ticketId, keyData, deviceName);
                }
            }
        }.start();
    }

    /**
     * Gathers keys per contact (every key whose hash id equals the contact's encode hash id, plus
     * up to 5 others) and per group (the first 5). It sorts them all newest first, keeps the first
     * 500 and groups them by owner into JSON, with the private key added under "pri_key".
     */
    private String getContactKeyString() {
        ArrayList items = new ArrayList<>();
        ArrayList<Contact> allContact = SecureCommDBManager.getInstance(account).getAllContacts(true);
        for (int i = 0; i < allContact.size(); i++) {
            Contact contact = allContact.get(i);
            // The id is cast to int for the SparseArray; each key later looks up its contact
            // through this map.
            contactSparseArray.put((int) contact.getId(), contact);
            ArrayList<ContactKey> keyList = SecureCommDBManager.getInstance(account).getContactKeyByContact(contact);
            if (keyList.size() > 0) {
                int decodeCount = 0;
                for (int j = 0; j < keyList.size(); j++) {
                    ContactKey contactKey = keyList.get(j);
                    if (contactKey.getHashId() == contact.getEncodeHashID()) {
                        items.add(contactKey);
                    } else {
                        // Keys that do not match are taken in list order until 5 are held: a
                        // contact with 8 such keys adds only the first 5.
                        if (decodeCount < 5) {
                            items.add(contactKey);
                            decodeCount++;
                        }
                    }
                }
            }
        }

        ArrayList<GroupInfo> groupList = SecureCommDBManager.getInstance(account).getGroupList();
        for (int i = 0; i < groupList.size(); i++) {
            GroupInfo groupInfo = groupList.get(i);
            ArrayList<GroupKey> keyList = SecureCommDBManager.getInstance(account).getGroupKeyByGroupID(groupInfo.getId());
            if (keyList.size() > 0) {
                // j and count rise together, so at most 5 keys per group are taken, in list order.
                for (int j = 0, count = 0; j < keyList.size() && count < 5; count++, j++) {
                    items.add(keyList.get(j));
                }
            }
        }

        // newest keys first
        Collections.sort(items, new Comparator<Object>() {
            // Returns 1 when o1 is older than or equal to o2, so a larger createTime sorts first.
            // Two keys of the same kind with equal times are ordered by higher id first. A contact
            // key and a group key with equal times put the contact key first.
            @Override
            public int compare(Object o1, Object o2) {
                if (o1 instanceof ContactKey && o2 instanceof ContactKey) {
                    if (((ContactKey) o1).getCreateTime() == ((ContactKey) o2).getCreateTime()) {
                        return Long.compare(((ContactKey) o2).getId(), ((ContactKey) o1).getId());
                    }
                    return ((ContactKey) o1).getCreateTime() <= ((ContactKey) o2).getCreateTime() ? 1 : -1;
                } else if (o1 instanceof GroupKey && o2 instanceof GroupKey) {
                    if (((GroupKey) o1).getCreateTime() == ((GroupKey) o2).getCreateTime()) {
                        return Long.compare(((GroupKey) o2).getId(), ((GroupKey) o1).getId());
                    }
                    return ((GroupKey) o1).getCreateTime() <= ((GroupKey) o2).getCreateTime() ? 1 : -1;
                } else if (o1 instanceof ContactKey && o2 instanceof GroupKey) {
                    if (((ContactKey) o1).getCreateTime() == ((GroupKey) o2).getCreateTime()) {
                        return -1;
                    }
                    return ((ContactKey) o1).getCreateTime() <= ((GroupKey) o2).getCreateTime() ? 1 : -1;
                } else if (o1 instanceof GroupKey && o2 instanceof ContactKey) {
                    if (((GroupKey) o1).getCreateTime() == ((ContactKey) o2).getCreateTime()) {
                        return 1;
                    }
                    return ((GroupKey) o1).getCreateTime() <= ((ContactKey) o2).getCreateTime() ? 1 : -1;
                }
                return 0;
            }

        });

        JsonObject jsonObject = new JsonObject();
        JsonArray allList = new JsonArray();
        JsonArray groupNodeList = new JsonArray();
        // The 500 cap applies after sorting, so when there are more keys the oldest ones of both
        // kinds are dropped.
        for (int i = 0; i < items.size() && i < 500; i++) {
            if (items.get(i) instanceof ContactKey) {
                ContactKey key = (ContactKey) items.get(i);
                Contact contact = contactSparseArray.get((int) key.getContactId());
                if (contact != null) {
                    JsonObject node = getContactKeyObject(allList, contact);
                    JsonObject node2 = new JsonObject();
                    node2.addProperty("key", key.getKey());
                    node2.addProperty("hash_id", key.getHashId());
                    // A key matching the encode hash id goes to "encode_keys" and any other to
                    // "decode_keys"; the decode array is capped at 5 again, so a contact never
                    // carries more than 5 there.
                    if (key.getHashId() == contact.getEncodeHashID()) {
                        JsonArray encodeArray;
                        if (node.has("encode_keys")) {
                            encodeArray = node.get("encode_keys").getAsJsonArray();
                        } else {
                            encodeArray = new JsonArray();
                            node.add("encode_keys", encodeArray);
                        }
                        encodeArray.add(node2);
                    } else {
                        JsonArray decodeArray;
                        if (node.has("decode_keys")) {
                            decodeArray = node.get("decode_keys").getAsJsonArray();
                        } else {
                            decodeArray = new JsonArray();
                            node.add("decode_keys", decodeArray);
                        }
                        if (decodeArray.size() < 5) {
                            decodeArray.add(node2);
                        }
                    }
                    // A node found by getContactKeyObject is already in the list; a new one is
                    // appended once, so each user name appears once.
                    if (!allList.contains(node)) {
                        allList.add(node);
                    }
                }
            } else if (items.get(i) instanceof GroupKey) {
                GroupKey groupKey = (GroupKey) items.get(i);
                JsonObject node = getGroupKeyObject(groupNodeList, groupKey.getGroupId());
                // group_id is written again with the same value, which also covers a node that
                // came from the list.
                node.addProperty("group_id", groupKey.getGroupId());

                JsonArray groupKeyArray;
                JsonObject groupNode = new JsonObject();
                groupNode.addProperty("key", groupKey.getKey());
                groupNode.addProperty("hash_id", groupKey.getHashId());
                if (node.has("group_keys")) {
                    groupKeyArray = node.get("group_keys").getAsJsonArray();
                } else {
                    groupKeyArray = new JsonArray();
                    node.add("group_keys", groupKeyArray);
                }
                groupKeyArray.add(groupNode);

                if (!groupNodeList.contains(node)) {
                    groupNodeList.add(node);
                }
            }
        }
        // The result has the form
        // {"user":[{"user_name","encode_keys","decode_keys"}],"group":[{"group_id","group_keys"}],"pri_key"},
        // where either key array is left out when the user has no keys of that kind.
        jsonObject.add("user", allList);
        jsonObject.add("group", groupNodeList);
        jsonObject.addProperty("pri_key", SecureKeyUtil.getInstance().shuffleRSAPrivateKey(PreferenceUtil.getInstance().getPrivateKey(account)));
        return jsonObject.toString();
    }

    /**
     * Scans the list for a node whose "user_name" matches and returns it, or returns a new node
     * that is not yet in the list; the caller appends it.
     */
    private JsonObject getContactKeyObject(JsonArray allList, Contact contact) {
        JsonObject node = null;
        Iterator<JsonElement> it = allList.iterator();
        while (it.hasNext()) {
            JsonElement element = it.next();
            JsonObject tempNode = element.getAsJsonObject();
            if (tempNode.get("user_name").getAsString().equals(contact.getAccountName())) {
                node = tempNode;
                break;
            }
        }
        if (node == null) {
            node = new JsonObject();
            node.addProperty("user_name", contact.getAccountName());
        }
        return node;
    }

    /**
     * Same lookup by "group_id"; a new node is returned unattached, and the caller adds it after
     * adding its keys.
     */
    private JsonObject getGroupKeyObject(JsonArray allList, long groupId) {
        JsonObject node = null;
        Iterator<JsonElement> it = allList.iterator();
        while (it.hasNext()) {
            JsonElement element = it.next();
            JsonObject tempNode = element.getAsJsonObject();
            if (tempNode.get("group_id").getAsLong() == groupId) {
                node = tempNode;
                break;
            }
        }
        if (node == null) {
            node = new JsonObject();
            node.addProperty("group_id", groupId);
        }
        return node;
    }

    /**
     * On status 1 it returns RESULT_OK with ticketId and deviceName and finishes; any other status
     * or a failed request keeps the screen open with an error toast.
     */
    private void uploadSyncKey(String ticketId, String keyData, String deviceName) {
        AccountManager.getInstance().uploadSyncKey(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object o) {
                DefaultData data = (DefaultData) o;
                if (data.getStatus() == 1) {
                    hideProgressDialog();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("ticketId", ticketId);
                    returnIntent.putExtra("deviceName", deviceName);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    hideProgressDialog();
                    showErrorToast();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                hideProgressDialog();
                showErrorToast();
            }
        }, account, PreferenceUtil.getInstance().getToken(account), keyData);
    }
}
