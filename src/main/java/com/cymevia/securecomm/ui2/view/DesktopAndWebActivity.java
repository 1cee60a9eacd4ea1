/*
 * Shows the devices linked to the signed-in account and handles QR codes scanned from this screen.
 * While the screen is resumed, a handler asks the server for the device list every 5 seconds and
 * rebuilds the list view; the logout-all action logs out each listed device. Each scan result is
 * first tried as a login payload. If it decrypts, the local contact keys, group keys and private
 * key are packed into a zipped Base64 string and uploaded, and the ticket is authorized once the
 * user confirms in a dialog. A code that does not decrypt is handled as a contact, group, sticker
 * or event code and opens the matching card or screen.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.account.data.GetBotChatKeyBean;
import com.cymevia.securecomm.api.account.data.GetBotInfoBean;
import com.cymevia.securecomm.api.account.data.SearchContactData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.ContactKey;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.GroupKey;
import com.cymevia.securecomm.db.data.StickerProductBean;
import com.cymevia.securecomm.db.data.UserProfileBean;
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
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.model.DeviceManagementDataModel;
import com.cymevia.securecomm.ui2.view.util.IntentUtil;
import com.cymevia.securecomm.ui2.view.util.QRCodeUtil;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.net.util.Base64;
import org.json.JSONObject;

/**
 * Extends BaseActivity, whose account field, progress dialog, toasts and navigation helpers are
 * used throughout. Each AccountManager call here passes the token stored for that account.
 */
public class DesktopAndWebActivity extends BaseActivity {
    private static final String TAG = "DesktopAndWebActivity";

    /**
     * Device type codes for DeviceManagementDataModel; the device list parser sets IMAC on every
     * parsed entry.
     */
    private static final int ANDROID_PHONE = 0;
    private static final int IPHONE = 1;
    private static final int IMAC = 2;
    private static final int WINDOWS_PC = 3;

    private Toolbar toolbar;

    private FrameLayout connectedDeviceListLayout;
    private RelativeLayout scanQrCodeFrame;
    private RelativeLayout codeGeneratorFrame;
    private TextView loginManagementTitle;

    private StfalconImageViewer mStfalconImageViewer;
    private Context mContext;
    private Button btnLogoutAllDevices;

    /**
     * Main-thread handler that drives device polling and the delayed refresh after a web login. It
     * is created in onCreate, before onResume first posts the polling runnable on it.
     */
    private Handler mHandler;
    /**
     * Counts finished logout callbacks, success or failure, so the progress dialog is hidden only
     * after every request of a logout-all run has returned.
     */
    int handleCompletedIndex = 0;
    /**
     * Set when any parsed device reports status 3 (logged in); decides whether the logout-all
     * button is shown.
     */
    boolean hasDeviceLogged = false;
    /**
     * Ticket id from a decrypted login QR. It is stored only after the key upload succeeds and is
     * used when the user confirms the login.
     */
    private String mTicketId = "";
    /**
     * Token of the last scanned profile or group QR code. It is cleared before each contact scan
     * and sent back when the user accepts a group invite.
     */
    private String qrCodeToken = "";
    /**
     * Header for the group chat, built when an invite is accepted and handed to the group chat
     * screen after joining.
     */
    private String tempHeader="";

    /**
     * Devices from the latest successful poll. The list is cleared and refilled on each response
     * and iterated by logoutAllDevices.
     */
    List<DeviceManagementDataModel> deviceManagementDataModelList = new ArrayList<>();

    // Polls the device list every 5 seconds while the screen is visible
    private Runnable checkDeviceInfoRunnable = new Runnable() {
        @Override
        public void run() {
            getUserAllDevicesPermission();
            // Re-posts itself, so polling goes on until stopCheckDeviceInfo removes the callback.
            mHandler.postDelayed(this, 5000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_desktop_and_web);

        initToolbar();
        initComponent();

        // Created before onResume can post checkDeviceInfoRunnable on it.
        mHandler = new Handler();

        // Filled by getContactKeyString with contacts keyed by id, so key rows can be mapped back
        // to their contact.
        contactSparseArray = new SparseArray<>();
        // Used by goFreeCallActivity to refuse outgoing calls while a phone call is active.
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Shows an up arrow in place of the app icon; a tap on the arrow arrives as android.R.id.home
     * in onOptionsItemSelected.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.desktop_and_web);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        mContext = this;

        connectedDeviceListLayout = findViewById(R.id.connectedDeviceList);
        scanQrCodeFrame = findViewById(R.id.scanQrCodeFrame);
        codeGeneratorFrame = findViewById(R.id.codeGeneratorFrame);
        loginManagementTitle = findViewById(R.id.loginManagementTitle);
        // The title and the logout-all button stay hidden until a device list response with at
        // least one device arrives.
        loginManagementTitle.setVisibility(View.GONE);

        scanQrCodeFrame.setOnClickListener(view -> goQRCodeScanner());
        codeGeneratorFrame.setOnClickListener(view -> goCodeGenerator());

        btnLogoutAllDevices = findViewById(R.id.btnLogoutAllDevices);
        btnLogoutAllDevices.setOnClickListener(view -> showConfirmLogoutAllDialog());
        btnLogoutAllDevices.setVisibility(View.GONE);
    }

    /**
     * Opens the ZXing scanner with QRCodeScannerActivity as the capture screen, limited to QR
     * format, with QRCODE_SCAN_TYPE 1 as an extra. The result comes back through onActivityResult,
     * where IntentIntegrator.parseActivityResult extracts it.
     */
    private void goQRCodeScanner() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.setCaptureActivity(QRCodeScannerActivity.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.addExtra("QRCODE_SCAN_TYPE", 1);
        integrator.initiateScan();
    }

    private void goCodeGenerator() {
        Intent intent = new Intent(mContext, CodeGeneratorActivity.class);
        goActivity(intent);
    }

    /**
     * Sends one logout request per listed device, all with the same account id and token, without
     * waiting between them. handleCompletedIndex counts every callback; with three devices, the
     * third callback to return hides the progress dialog. Each success starts a fresh device list
     * request, and each failure shows an error toast.
     */
    private void logoutAllDevices() {
        showProgressDialog();
        handleCompletedIndex = 0;
        long accountID = PreferenceUtil.getInstance().getAccountId(account);
        String keyToken = PreferenceUtil.getInstance().getToken(account);
        // Captured once, so the target count stays fixed even if a poll refills the list while
        // requests are pending.
        int deviceListSize = deviceManagementDataModelList.size();
        for (DeviceManagementDataModel deviceManagementDataModel: deviceManagementDataModelList) {
            AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object responseObject) {
                    handleCompletedIndex++;
                    if (handleCompletedIndex >= deviceListSize) {
                        hideProgressDialog();
                        hasDeviceLogged = false;
                    }
                    // Reloads the list after each successful logout so the view follows the
                    // server.
                    refreshDeviceListLayout();
                }

                @Override
                public void onRequestFail(Exception errorException) {
                    handleCompletedIndex++;
                    if (handleCompletedIndex >= deviceListSize) {
                        hideProgressDialog();
                    }
                    showErrorToast();
                }
            };

            AccountManager.getInstance().logoutUserDevice(listener, accountID, deviceManagementDataModel.getDeviceId(), keyToken);
        }
    }

    /**
     * Fetches the device list once, outside the polling cycle.
     */
    private void refreshDeviceListLayout() {
        getUserAllDevicesPermission();
    }

    /**
     * Home finishes with the base activity's animation; any other item only toasts its title. Both
     * paths still reach the superclass handler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finishWithAnimate();
        } else {
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back also leaves through finishWithAnimate rather than the default finish.
        finishWithAnimate();
    }

    // region Check device info
    @Override
    protected void onResume() {
        super.onResume();
        // Sub accounts skip device polling.
        if (!Tools.isSubAccount(account))
            startCheckDeviceInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling when the screen leaves the foreground; onResume starts it again with an
        // immediate first run.
        stopCheckDeviceInfo();
    }

    private void startCheckDeviceInfo() {
        // Runs the first poll at once; later runs are spaced by the 5 second delay inside the
        // runnable.
        mHandler.post(checkDeviceInfoRunnable);
    }

    private void stopCheckDeviceInfo() {
        mHandler.removeCallbacks(checkDeviceInfoRunnable);
    }

    /**
     * Asks for confirmation before logoutAllDevices; cancel does nothing.
     */
    private void showConfirmLogoutAllDialog() {
        String message = getResources().getString(R.string.log_out_from_devices) + "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.item_logout, (dialog, which) -> logoutAllDevices());
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.show();
    }

    /**
     * Fetches all devices of the account and, on success, rebuilds deviceManagementDataModelList
     * and the list view. A response without a devices key leaves both unchanged. Any parse
     * exception is printed and ignored, and a failed request shows an error toast. This runs from
     * the polling runnable, after each successful logout, and 3 seconds after a web login.
     */
    private void getUserAllDevicesPermission() {
        // Reset before the request so that only devices in this response can set it again.
        hasDeviceLogged = false;
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object responseObject) {
                try {
                    JsonParser parser = new JsonParser();
                    JsonObject jsonObject = parser.parse(responseObject.toString()).getAsJsonObject();
                    if (jsonObject.has("devices")) {
                        // Cleared only once a devices key is present, so a response without one
                        // keeps the previous list.
                        deviceManagementDataModelList.clear();
                        JsonArray devicesArray = jsonObject.get("devices").getAsJsonArray();
                        for (int i = 0; i < devicesArray.size(); i++) {
                            JsonObject deviceObj = devicesArray.get(i).getAsJsonObject();

                            // Each field falls back to a default when absent or JSON null: an
                            // empty string for id and name, 0 for the last live time, and false
                            // for every permission flag.
                            String deviceId = deviceObj.has("deviceId") && !deviceObj.get("deviceId").isJsonNull() ? deviceObj.get("deviceId").getAsString() : "";
                            String deviceName = deviceObj.has("deviceName") && !deviceObj.get("deviceName").isJsonNull() ? deviceObj.get("deviceName").getAsString() : "";
                            boolean deviceIsLogin = false;
                            // Status 3 marks a device as logged in; any other value, or no status,
                            // counts as logged out.
                            if (deviceObj.has("status") && !deviceObj.get("status").isJsonNull() && deviceObj.get("status").getAsInt() == 3) {
                                deviceIsLogin = true;
                                hasDeviceLogged = true;
                            }
                            long deviceLastLoginTime = deviceObj.has("lastLiveTime") && !deviceObj.get("lastLiveTime").isJsonNull() ? deviceObj.get("lastLiveTime").getAsLong() : 0;
                            boolean msgSendPem = deviceObj.has("msgSendPem") && !deviceObj.get("msgSendPem").isJsonNull() ? deviceObj.get("msgSendPem").getAsBoolean() : false;
                            boolean msgDelPem = deviceObj.has("msgDelPem") && !deviceObj.get("msgDelPem").isJsonNull() ? deviceObj.get("msgDelPem").getAsBoolean() : false;
                            boolean callingPem = deviceObj.has("callingPem") && !deviceObj.get("callingPem").isJsonNull() ? deviceObj.get("callingPem").getAsBoolean() : false;
                            boolean safeBoxPem = deviceObj.has("safeBoxPem") && !deviceObj.get("safeBoxPem").isJsonNull() ? deviceObj.get("safeBoxPem").getAsBoolean() : false;

                            DeviceManagementDataModel deviceManagementDataModel = new DeviceManagementDataModel();
                            deviceManagementDataModel.setDeviceId(deviceId);
                            // Every device is typed IMAC, so the row icon depends only on login
                            // state.
                            deviceManagementDataModel.setDeviceType(IMAC);
                            deviceManagementDataModel.setDeviceName(deviceName);
                            deviceManagementDataModel.setDeviceIsLogin(deviceIsLogin);
                            deviceManagementDataModel.setDeviceLastLoginTime(deviceLastLoginTime);
                            deviceManagementDataModel.setMsgSendPem(msgSendPem);
                            deviceManagementDataModel.setMsgDelPem(msgDelPem);
                            deviceManagementDataModel.setCallingPem(callingPem);
                            deviceManagementDataModel.setSafeBoxPem(safeBoxPem);
                            deviceManagementDataModelList.add(deviceManagementDataModel);
                        }

                        // View changes are posted to the UI thread because the callback thread is
                        // not known here.
                        runOnUiThread(() -> {
                            connectedDeviceListLayout.removeAllViews();
                            if (deviceManagementDataModelList.size() > 0) {
                                if (hasDeviceLogged)
                                    btnLogoutAllDevices.setVisibility(View.VISIBLE);
                                else
                                    btnLogoutAllDevices.setVisibility(View.GONE);

                                loginManagementTitle.setVisibility(View.VISIBLE);
                                // The title counts every parsed device, including those that
                                // addDeviceLayout skips for having no name.
                                String title = getString(R.string.device_management_linked_devices, deviceManagementDataModelList.size());
                                loginManagementTitle.setText(title);

                                // removeAllViews above empties the container first, so each poll
                                // replaces the list instead of stacking another copy.
                                addDeviceLayout(connectedDeviceListLayout, deviceManagementDataModelList);
                            } else {
                                loginManagementTitle.setVisibility(View.GONE);
                                btnLogoutAllDevices.setVisibility(View.GONE);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(Exception errorException) {
                showErrorToast();
            }
        };

        long accountID = PreferenceUtil.getInstance().getAccountId(account);
        String keyToken = PreferenceUtil.getInstance().getToken(account);
        AccountManager.getInstance().getAllDevice(listener, accountID, keyToken);
    }

    /**
     * Builds one vertical LinearLayout of inflated device rows and adds it to the frame. Rows are
     * made only for devices with a non-empty name. Tapping a row opens
     * DeviceManagementInfoActivity with that model as an extra.
     */
    private void addDeviceLayout(FrameLayout frameLayout, List<DeviceManagementDataModel> deviceManagementDataModelList) {
        LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        int devicesSize = deviceManagementDataModelList.size();
        for (DeviceManagementDataModel deviceManagementDataMode: deviceManagementDataModelList) {
            if (deviceManagementDataMode.getDeviceName() != null && !deviceManagementDataMode.getDeviceName().isEmpty()) {
                View contactItemView = LayoutInflater.from(this).inflate(R.layout.device_management_item, frameLayout, false);
                contactItemView.setOnClickListener(v -> {
                    Intent intent = new Intent(this, DeviceManagementInfoActivity.class);
                    intent.putExtra("deviceManagementDataModel", deviceManagementDataMode);
                    goActivity(intent);
                });

                ImageView imageView = contactItemView.findViewById(R.id.imgDeviceIcon);
                TextView deviceNameTxt = contactItemView.findViewById(R.id.deviceNameTxt);
                TextView deviceDescriptionTxt = contactItemView.findViewById(R.id.deviceDescriptionTxt);
                FrameLayout bottomDivideLine = contactItemView.findViewById(R.id.bottomDivideLine);

                deviceNameTxt.setText(deviceManagementDataMode.getDeviceName());

                String deviceDescription = getDeviceDescriptionStr(deviceManagementDataMode.getDeviceLastLoginTime());
                // Both branches show the same last-access text; only the icon differs, on for
                // logged-in devices and off for the rest.
                if (deviceManagementDataMode.isDeviceIsLogin()) {
                    deviceDescriptionTxt.setText(deviceDescription);
                    imageView.setImageResource(R.drawable.ic_desktop);
                } else {
                    deviceDescriptionTxt.setText(deviceDescription);
                    imageView.setImageResource(R.drawable.ic_desktop_off);
                }
                contactItemView.setBackgroundColor(Tools.getAttrColor(this, R.attr.color_bg_base_white));

                // Counts down from the full list size once per rendered row. With three named
                // devices it reaches 0 on the third row, whose bottom divider is hidden.
                devicesSize--;
                if (devicesSize == 0)
                    bottomDivideLine.setVisibility(View.GONE);

                linearLayout.addView(contactItemView);
            }
        }

        frameLayout.addView(linearLayout);
    }

    /**
     * Joins the localized last-access label, a space, and the time formatted by
     * MessageDateTimeConverter.getSafeBoxDateTimeString.
     */
    private String getDeviceDescriptionStr(long lastLoginTime) {
        return getResources().getString(R.string.last_access_date) + " " + MessageDateTimeConverter.getSafeBoxDateTimeString(lastLoginTime);
    }
    // endregion

    // region Scan QR and Logic
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every scan result first goes through subAccountLogin. A payload that cannot be decrypted
        // or parsed throws, and the catch then handles it as a contact, group, sticker or event
        // code.
        super.onActivityResult(requestCode, resultCode, data);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            // A cancelled scan returns null contents and is ignored.
            if (result.getContents() == null)
                return;

            String textResult = result.getContents();
            // SecureKeyUtil derives the key and token for the login payload from fixed strings, so
            // they are the same for every scan.
            String encryptKey = SecureKeyUtil.getInstance().getMD5("BcHViwzKTenQvTkJUTFz");
            String keyToken = SecureKeyUtil.getInstance().byteToSHA256("bKXuEHiFLzucCkjmpUCBf".getBytes());

            try {
                subAccountLogin(encryptKey, keyToken, textResult);
            } catch (Exception ex) {
                // Polling stops while a contact or group code is handled and starts again only
                // through onResume.
                stopCheckDeviceInfo();
                checkQRCodeContact(result.getContents());
            }
        }
    }

    /**
     * Generic not-found alert used by the search paths and the QR info paths.
     */
    private void showNotFound() {
        new AlertDialog.Builder(mContext)
                .setTitle("")
                .setMessage(getString(R.string.msg_not_found))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    /**
     * Shown when the scanned text is not a valid contact QR or yields an empty user name.
     */
    private void showInvalidContactDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle("")
                .setMessage(getString(R.string.invalid_contact))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    /**
     * Returns the stored contact for the name, or inserts a new one with the given nickname. For a
     * newly inserted contact other than the signed-in account, a profile fetch is requested
     * through MqttClientManager.
     */
    private Contact getOrCreateContact(String username, String nickname) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(username);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(username, nickname, "", 0, false, false);
            if (!username.equals(account))
                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
        }
        return contact;
    }

    /**
     * Maps each listed @-name to the same name without the @. checkQRCodeContact uses only the
     * keys, sending these names to the normal user search rather than the bot search. A new map is
     * built on each call.
     */
    private static HashMap<String, String> getCSDSearchInfo(){
        HashMap<String, String> infos = new HashMap<>();
        infos.put("@maxbet", "maxbet");
        infos.put("@bong88", "bong88");
        infos.put("@keo68", "keo68");
        infos.put("@eu88", "eu88");
        infos.put("@eu88csd", "eu88csd");
        infos.put("@maxbetcsd", "maxbetcsd");
        infos.put("@bong88csd", "bong88csd");
        infos.put("@keo68csd", "keo68csd");
        infos.put("@maxbet_agent", "maxbet_agent");
        infos.put("@eu88_agent", "eu88_agent");
        infos.put("@bong88_agent", "bong88_agent");
        return infos;
    }

    /**
     * Requests the chat key of a bot, sending this account's public key wrapped in PEM BEGIN and
     * END lines. The response is parsed into a GetBotChatKeyBean; a failed request shows an error
     * toast.
     */
    private void getBotAccountKey(long botAccountID, long keyVer) {
        String encodedPublicKey = "-----BEGIN PUBLIC KEY-----\n" +
                PreferenceUtil.getInstance().getPublicKey(account) + "\n-----END PUBLIC KEY-----";

        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object responseObject) {
                JSONObject object = (JSONObject) responseObject;
                GetBotChatKeyBean getBotChatKeyBean = new GetBotChatKeyBean();
                getBotChatKeyBean.parseFromJsonObject(object);
            }

            @Override
            public void onRequestFail(Exception errorException) {
                showErrorToast();
            }
        };

        AccountManager.getInstance().getBotChatKey(listener, account,
                PreferenceUtil.getInstance().getToken(account), botAccountID, keyVer, encodedPublicKey);
    }

    /**
     * Resolves the contact for a search result and shows its card, refreshing the photo first when
     * needed. For names starting with @, the server photo key is copied into the in-memory contact
     * and the card is shown at once. For other names, a non-empty photo key that differs from the
     * stored one starts a download first.
     */
    private void updateResultView(String userName, String nickname, String photoKey) {
        Contact contact = getOrCreateContact(userName, nickname);
        if (userName.startsWith("@")) {
            if (photoKey != null && photoKey.length() > 0)
                contact.setPhotoKey(photoKey);
            showContactCard(contact);
        } else if (!Tools.isEmptyThumbKey(photoKey)) {
            if (!Tools.isEmptyThumbKey(contact.getPhotoKey()) && contact.getPhotoKey().equals(photoKey)) {
                showContactCard(contact);
            } else {
                PictureUtil.downloadPhotoFile(SecureCommApplication.getInstance(), userName, new PictureUtil.OnFinishListener() {
                    @Override
                    public void finish() {
                        // Drops the cached thumb so the card does not show the old photo.
                        ImageCache.getInstance().removeContactThumb(userName, account);
                        // The download can finish after the user has left, so the card is shown
                        // only while the activity is resumed.
                        if (Tools.isActivityResumed(DesktopAndWebActivity.this)) {
                            runOnUiThread(() -> {
                                // Looks the contact up again rather than reusing the instance
                                // captured before the download.
                                Contact newContact = getOrCreateContact(userName, nickname);
                                showContactCard(newContact);
                            });
                        }
                    }
                }, photoKey, account);
            }
        } else
            showContactCard(contact);
    }

    /**
     * Searches a user by name and shows the card only when the response has status 1 and a data
     * type of 1 or 4. Any other result, or a failed request, hides the progress dialog and shows
     * not found.
     */
    private void searchNormalUser(String key) {
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object responseObject) {
                SearchContactData data = (SearchContactData) responseObject;
                if (data.getStatus() == 1 && data.getData() != null && (data.getData().getType() == 1 ||
                        data.getData().getType() == 4)) {
                    updateResultView(data.getData().getUserName(), data.getData().getNickname(), data.getData().getPhoto());
                } else {
                    hideProgressDialog();
                    showNotFound();
                }
            }

            @Override
            public void onRequestFail(Exception errorException) {
                hideProgressDialog();
                showNotFound();
            }
        };

        showProgressDialog();
        AccountManager.getInstance().searchUser(listener, account, PreferenceUtil.getInstance().getToken(account),
                PreferenceUtil.getInstance().getAccountId(account), key);
    }

    /**
     * Looks up a bot by its @-name. The key is written into the bean as the bot account name, so
     * the contact is stored under the scanned name. After either the card or not-found is shown,
     * the bot chat key is requested with the parsed bot id and key version.
     */
    private void searchBotAccount(String key) {
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object responseObject) {
                Log.d(TAG, "searchBotAccount success: " + responseObject);
                JSONObject object = (JSONObject) responseObject;
                GetBotInfoBean getBotInfoBean = new GetBotInfoBean();
                getBotInfoBean.parseFromJsonObject(object);
                getBotInfoBean.setBotAccountName(key);
                if (getBotInfoBean.getStatus() == 1) {
                    updateResultView(getBotInfoBean.getBotAccountName(), getBotInfoBean.getDisplayName(), getBotInfoBean.getPhotoKey());
                } else {
                    showNotFound();
                }

                getBotAccountKey(getBotInfoBean.getBotAccountID(), getBotInfoBean.getKeyVer());
                hideProgressDialog();
            }

            @Override
            public void onRequestFail(Exception errorException) {
                hideProgressDialog();
                showNotFound();
            }
        };

        showProgressDialog();
        AccountManager.getInstance().getBotInfo(listener, account, PreferenceUtil.getInstance().getToken(account), key);
    }

    /**
     * Entry point for scanned codes that are not login payloads. In anti-stress mode every code
     * reports not found. A valid code carrying a token goes to getQrcodeInfo. Otherwise its
     * account id is searched: @-names in the getCSDSearchInfo map go to the user search without
     * the @, other @-names go to the bot search, and plain names go to the user search.
     */
    private void checkQRCodeContact(String barcode) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            showNotFound();
            return;
        }

        if (!QRCodeUtil.checkValidQRCodeContent(barcode)) {
            showInvalidContactDialog();
        } else {
            // Cleared so a token from an earlier scan cannot be used for a later group join.
            this.qrCodeToken = "";

            String token = QRCodeUtil.getQRCodeToken(barcode);
            if (!token.isEmpty()) {
                getQrcodeInfo(token);
            } else {
                String username = QRCodeUtil.getAddContactAccountID(barcode).trim();
                if (username.isEmpty()) {
                    showInvalidContactDialog();
                    return;
                } else {
                    if (username.startsWith("@")) {
                        if (getCSDSearchInfo().containsKey(username)) {
                            // For example, '@maxbet' is searched as 'maxbet'.
                            searchNormalUser(username.substring(1));
                        } else {
                            searchBotAccount(username);
                        }
                    } else {
                        searchNormalUser(username);
                    }
                }
            }
        }
    }

    /**
     * Resolves a QR token on the server, and the response type picks the action. creator means a
     * user id for type 0, a group id for type 1 and an event id for type 4, while type 3 carries a
     * sticker product. Types 0 and 1 keep the token in qrCodeToken for a later join. A status
     * other than 1 shows an error toast and not found; a request error shows not found.
     */
    private void getQrcodeInfo(String token) {
        showProgressDialog();

        AccountManager.getInstance().getQrcodeInfo(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), token)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object -> {
                    if (object.getInt("status") == 1) {
                        JSONObject data = object.getJSONObject("data");
                        long creator = data.getLong("creator");
                        int type = data.getInt("type");
                        switch (type) {
                            case 0 : {
                                // The progress dialog stays up here; getProfileById hides it when
                                // the profile arrives or fails.
                                getProfileById(creator);
                                this.qrCodeToken = token;
                                break;
                            }

                            case 1 : {
                                this.qrCodeToken = token;

                                hideProgressDialog();

                                String groupName = data.getString("title");
                                int memberCount = data.getInt("memberCount");
                                String photoKey = data.getString("photoKey");
                                GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(creator);

                                // If the local group lists the signed-in account as a member, the
                                // group card is shown instead of an invite.
                                if (groupInfo != null && Tools.getGroupMemberList(groupInfo.getMemberList()).contains(account)) {
                                    showGroupContactDialog(groupInfo);
                                } else {
                                    // With a photo key, the invite waits for the group photo
                                    // download; a download error still shows the invite, without a
                                    // photo.
                                    if (!photoKey.isEmpty() && !Tools.isNullOrEmpty(photoKey)) {
                                        FileManager.getInstance().downloadGroupPhotoByPhotoKey(creator, photoKey, account)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(photoPath -> {
                                                    showGroupInviteView(creator, photoPath, groupName, memberCount);
                                                }, error -> {
                                                    showGroupInviteView(creator, null, groupName, memberCount);
                                                });
                                    } else {
                                        showGroupInviteView(creator, null, groupName, memberCount);
                                    }
                                }
                                break;
                            }

                            case 3 : {
                                hideProgressDialog();
                                StickerProductBean noticeBean = new StickerProductBean(data.getJSONObject("product"));
                                // Caches the product in GlobalData under its id, then opens the
                                // detail screen for that id.
                                GlobalData.getInstance(account).putStickerProductBean(noticeBean.getProductId(), noticeBean);
                                goStickerDetail(noticeBean.getProductId());
                                break;
                            }

                            case 4 : {
                                hideProgressDialog();
                                // For type 4, creator carries the event id.
                                long eventId = data.getLong("creator");
                                goEventTaskActivity(eventId);
                                break;
                            }

                            default: {
                                hideProgressDialog();
                                showNotFound();
                                break;
                            }
                        }
                    } else {
                        hideProgressDialog();
                        showErrorToast();
                        showNotFound();
                    }
                }, error -> {
                    hideProgressDialog();
                    showNotFound();
                });
    }

    /**
     * Shows the group card only while the activity is resumed, since the call can follow an
     * asynchronous download. The card actions are photo viewer, tags, settings, favorite toggle,
     * chat and member list.
     */
    public void showGroupContactDialog(GroupInfo groupInfo) {
        if (Tools.isActivityResumed(this)) {
            ArrayList tagList = SecureCommDBManager.getInstance(account).getTagList(groupInfo);
            FunctionViewUtil.getInstance().showGroupContactDialog(this, groupInfo, tagList,
                    view -> goGroupThumbDetailView(groupInfo),
                    view -> gotoTagActivity(groupInfo),
                    view -> goSettingActivity(groupInfo),
                    view -> {
                        // Flips the favorite flag, saves it, and swaps the star icon when the
                        // tapped view is an ImageView.
                        groupInfo.setFavorite(!groupInfo.getFavorite());
                        SecureCommDBManager.getInstance(account).updateGroupFavorite(groupInfo);
                        if (view instanceof ImageView) {
                            ((ImageView) view).setImageResource(groupInfo.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                        }
                    },
                    view -> goGroupChatRoom(groupInfo),
                    view -> goGroupMemberList(groupInfo),
                    account);
        }
    }

    /**
     * Decodes the whole file at full size on the calling thread; a file that cannot be decoded
     * yields a null bitmap.
     */
    private void loadImage2(ImageView imageView, String url) {
        Bitmap myBitmap = BitmapFactory.decodeFile(url);
        imageView.setImageBitmap(myBitmap);
    }

    /**
     * Sets the group in DataManager, then opens the chat with request code 16 and closes the card
     * dialog.
     */
    public void goGroupChatRoom(GroupInfo currentGroup) {
        DataManager.getInstance().setCurrentGroup(currentGroup);
        Intent intent = new Intent(this, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", currentGroup.getId());
        goActivityForResult(intent, 16);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goSettingActivity(GroupInfo groupInfo) {
        Intent intentChatRoomSetting = new Intent(this, ChatroomSettingActivity.class);
        // Room data is 'g' followed by the group id, for example 'g42'; the screen is opened with
        // request code 21.
        intentChatRoomSetting.putExtra("PARAM_ROOM_DATA", "g" + groupInfo.getId());
        goActivityForResult(intentChatRoomSetting, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Opens the viewer only when PictureUtil returns a non-empty path for the 'o' group thumb.
     */
    private void goGroupThumbDetailView(GroupInfo groupInfo) {
        String fileKey = String.valueOf(groupInfo.getId());
        String thumbPath = PictureUtil.getGroupThumbPath(this, fileKey, "o", account);
        if (!thumbPath.isEmpty()) {
            showGroupContactImageViewer(thumbPath);
        }
    }

    /**
     * Single-image viewer for a group photo. The toolbar turns black while the viewer is open and
     * back to white on dismiss, and the options menu is rebuilt each time. The overlay back button
     * dismisses the viewer through mStfalconImageViewer.
     */
    private void showGroupContactImageViewer(String imageFileName) {
        ContactCardImageOverlayView contactCardImageOverlayView = new ContactCardImageOverlayView(this);
        contactCardImageOverlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(v -> {
            if (mStfalconImageViewer != null) mStfalconImageViewer.dismiss();
        });

        OnDismissListener listener = () -> {
            toolbar.setBackgroundColor(Color.WHITE);
            invalidateOptionsMenu();
        };

        List<String> images = new ArrayList<>();
        images.add(imageFileName);

        toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();

        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, images,
                (iView, fileName) -> loadImage2(iView, fileName))
                .withOverlayView(contactCardImageOverlayView)
                .withDismissListener(listener)
                .allowSwipeToDismiss(true)
                .show();
    }

    /**
     * Sets the group in DataManager, opens its member list by group id and closes the card dialog.
     */
    private void goGroupMemberList(GroupInfo groupInfo) {
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(this, GroupContactActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Loads a user profile by id and shows its card, using only the first entry of the data array.
     * A missing or empty array, or a parse exception, shows an error toast and hides the progress
     * dialog. A request error does the same and is also sent to Crashlytics.
     */
    @SuppressLint({"CheckResult", "TimberArgCount"})
    private void getProfileById(long id) {
        AccountManager.getInstance().getProfileByUserId(
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), id)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object -> {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject jsonObject = parser.parse(object.toString()).getAsJsonObject();
                        if (jsonObject.has("data")) {
                            JsonArray jsonArrayData = jsonObject.getAsJsonArray("data");
                            if (jsonArrayData.size() > 0) {
                                JsonObject userInfo = jsonArrayData.get(0).getAsJsonObject();
                                UserProfileBean bean = ConstantUtil.handleUserProfile(userInfo);
                                updateResultView(bean.getUserName(), bean.getNickname(), bean.getPhoto());
                                hideProgressDialog();
                            } else {
                                showErrorToast();
                                hideProgressDialog();
                            }
                        } else {
                            showErrorToast();
                            hideProgressDialog();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showErrorToast();
                        hideProgressDialog();
                    }
                }, t -> {
                    showErrorToast();
                    hideProgressDialog();
                    t.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(t);
                });
    }

    /**
     * Sends the stored QR token to join the group. Status 1 creates a local group record and opens
     * its chat, and status 57 shows the blocked dialog. Other statuses only hide the progress
     * dialog. Errors are printed and sent to Crashlytics.
     */
    @SuppressLint("CheckResult")
    public void groupInviteByQRCodeToken(String token, long groupId) {
        showProgressDialog();
        AccountManager.getInstance().postQrcodeAction(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), token)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(object -> {
                    hideProgressDialog();
                    int responseCode = object.getInt("status");
                    if (responseCode == 1) {
                        // The local group row is written before the chat screen is started for
                        // that id.
                        createGroup(groupId);
                        goGroupChatActivity(groupId);
                    } else if (responseCode == 57)
                        showBlockByChatroomDialog();
                }, t -> {
                    hideProgressDialog();
                    t.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(t);
                });
    }

    public void goGroupChatActivity(long groupID) {
        Intent intent = new Intent(this, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupID);
        // Passes tempHeader, set when the invite was accepted, as the chat header.
        intent.putExtra("KEY_GROUP_TEMP_HEADER", tempHeader);
        goActivity(intent);
    }

    public void showBlockByChatroomDialog() {
        new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(getString(R.string.item_join_group_invalid_desc))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .setCancelable(true)
                .show();
    }

    /**
     * Shown only while the activity is resumed. Accepting closes the dialog, builds tempHeader and
     * joins with qrCodeToken.
     */
    public void showGroupInviteView(long groupID, String photoPath, String groupName, int memberCount) {
        if (Tools.isActivityResumed(this)) {
            FunctionViewUtil.getInstance().showGroupInviteDialog(this, groupID, photoPath, groupName, memberCount,
                    view -> {
                        FunctionViewUtil.getInstance().hideDialog();
                        // Counts the joining user: 'Team' with 4 members gives 'Team(5)'.
                        tempHeader = groupName + "(" + (memberCount + 1) + ")";
                        groupInviteByQRCodeToken(qrCodeToken, groupID);
                    }, account);
        }
    }

    /**
     * Creates a local group with empty key, key version, iv and encode fields, version 1 and type
     * 1.
     */
    private void createGroup(long groupId) {
        String key = "";
        String keyVersion = "";
        String iv = "";
        String encodeKey = "";
        String encodeKeyVersion = "";
        int version = 1;
        int type = 1;

        SecureCommDBManager.getInstance(account).createNewGroup(groupId, key, keyVersion, iv, encodeKey, encodeKeyVersion, version, type);
    }
    // endregion

    // region SubAccount Login Logic
    private void subAccountLogin(String encryptKey, String keyToken, String content) throws Exception {
        // Decrypts the scanned text with the given token and key, Base64-decodes the result and
        // parses it as a JSON object. Any failure in these steps throws to onActivityResult, which
        // then handles the code as a contact QR.
        String dataJson = SecureKeyUtil.getInstance().decryptAESMessage(keyToken, encryptKey, content);
        byte[] databyte = null;
        databyte = Base64.decodeBase64(dataJson);
        // Decoded with the platform default charset.
        String contactNameDecode = new String(databyte);

        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(contactNameDecode).getAsJsonObject();

        // Missing fields become empty strings rather than failing the parse.
        String encodeKey = jsonObject.has("encodeKey") ? jsonObject.get("encodeKey").getAsString() : "";
        String uuid = jsonObject.has("uuid") ? jsonObject.get("uuid").getAsString() : "";
        String ticketId = jsonObject.has("ticketId") ? jsonObject.get("ticketId").getAsString() : "";
        String deviceInfo = jsonObject.has("deviceName") ? jsonObject.get("deviceName").getAsString() : "";

        keySyncPut(uuid, encodeKey, ticketId, deviceInfo);
    }
    // endregion

    private void showInvalidQr(){
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getString(R.string.wrong_qr_code))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    // region Sync key
    private void keySyncPut(final String uuid, final String encodeKey, String ticketId, String deviceInfo) {
        // Runs on a plain background thread. It builds the key JSON and writes its Base64 to the
        // file 'sync' in the app-private 'temp' directory. ZipUtil then zips it with encodeKey
        // into 'temp.zip', the zip is read back and Base64-encoded with NO_WRAP, and the result is
        // uploaded with the ticket id. Both temporary files are deleted after use.
        showProgressDialog();
        new Thread() {
            @Override
            public void run() {
                // The database reads for the bundle run here, off the main thread.
                String keyString = getContactKeyString();
                File cacheDir = DesktopAndWebActivity.this.getDir("temp", Context.MODE_PRIVATE);
                File keySyncTempFile = new File(cacheDir, "sync");
                try (FileWriter fileWriter = new FileWriter(keySyncTempFile)) {
                    String encodeString = android.util.Base64.encodeToString(keyString.getBytes(), android.util.Base64.NO_WRAP);
                    fileWriter.write(encodeString);
                } catch (IOException e) {
                    e.printStackTrace();
                    showErrorToast();
                    return;
                }

                // Same path as keySyncTempFile; the zip is built from the file just written.
                File keySyncTargetFile = new File(cacheDir, "sync");
                File keySyncZipFile = new File(cacheDir, "temp.zip");
                try {
                    // Deletes any temp.zip left from an earlier run before zipping.
                    if (keySyncZipFile.exists()) {
                        keySyncZipFile.delete();
                    }
                    ZipUtil.zipFile(keySyncZipFile.getAbsolutePath(), keySyncTargetFile, encodeKey);
                    keySyncTempFile.delete();
                } catch (ZipException ze) {
                    ze.printStackTrace();
                    keySyncTempFile.delete();
                    hideProgressDialog();
                    showErrorToast();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String encodeString;
                byte[] image = new byte[(int) keySyncZipFile.length()];

                try (FileInputStream fileInputStream = new FileInputStream(keySyncZipFile);
                     BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream)) {
                    // Reads the whole zip in one call into a buffer sized to the file length.
                    bufferedInputStream.read(image, 0, image.length);

                    encodeString = android.util.Base64.encodeToString(image, android.util.Base64.NO_WRAP);
                    keySyncZipFile.delete();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    showErrorToast();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    showErrorToast();
                    return;
                }

                // An empty result is reported as an error rather than uploaded.
                if (encodeString.isEmpty()) {
                    showErrorToast();
                } else {
                    uploadSyncKey(ticketId, encodeString, deviceInfo);
                }
            }
        }.start();
    }

    /**
     * Uploads the encoded key bundle. Only status 1 saves the ticket id to mTicketId and shows the
     * confirm dialog with the device name; any other status or a failed request hides progress and
     * shows an error toast.
     */
    private void uploadSyncKey(final String ticketId, final String syncKey, String deviceInfo) {
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object responseObject) {
                if (((DefaultData) responseObject).getStatus() == 1) {
                    mTicketId = ticketId;
                    hideProgressDialog();
                    showQrCodeLogInVerifyDialog(deviceInfo);
                } else {
                    hideProgressDialog();
                    showErrorToast();
                }
            }

            @Override
            public void onRequestFail(Exception errorException) {
                hideProgressDialog();
                showErrorToast();
            }
        };

        AccountManager.getInstance().uploadSyncKey(listener, account, PreferenceUtil.getInstance().getToken(account), syncKey);
    }

    /**
     * Authorizes the ticket from the login QR with a body holding this account id. On success it
     * shows the success alert and dismisses the confirm dialog; a failure hides progress and shows
     * an error toast.
     */
    private void doWebAuth(final String ticketId) {
        long accountID = PreferenceUtil.getInstance().getAccountId(account);
        JSONObject requestBody = createLoginAuthRequestBody(accountID);
        AccountManager.getInstance().loginAuth(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object responseObject) {
                Log.i(TAG, "loginAuth: " + responseObject.toString());

                showLoginSuccessfulDialog();
                if (qrCodeLoginVerifyDialogFragment != null && qrCodeLoginVerifyDialogFragment.isAdded()) {
                    qrCodeLoginVerifyDialogFragment.dismiss();
                    qrCodeLoginVerifyDialogFragment = null;
                }

                // Waits 3 seconds before reloading the device list so the newly authorized device
                // can be listed.
                mHandler.postDelayed(() -> getUserAllDevicesPermission(), 3000);
            }

            @Override
            public void onRequestFail(Exception errorException) {
                hideProgressDialog();
                showErrorToast();
            }
        }, ticketId, PreferenceUtil.getInstance().getToken(account), requestBody);
    }

    /**
     * Builds the key bundle sent during key sync. For each contact from getAllContacts(true), it
     * takes every key whose hash id equals the contact's encode hash id plus at most 5 others; for
     * each group, at most its first 5 keys. All keys are sorted newest first and at most 500 are
     * written. The JSON holds a user array (user_name, encode_keys, decode_keys), a group array
     * (group_id, group_keys) and pri_key.
     */
    private String getContactKeyString() {
        List<Object> allKeyList = new ArrayList<>();

        List<Contact> friendList = SecureCommDBManager.getInstance(account).getAllContacts(true);
        for (int i = 0; i < friendList.size(); i++) {
            Contact contact = friendList.get(i);
            // Fills contactSparseArray by id, cast to int, so key rows can be joined to their
            // contact below.
            contactSparseArray.put((int) contact.getId(), contact);
            ArrayList<ContactKey> contactKeyList = SecureCommDBManager.getInstance(account).getContactKeyByContact(contact);
            if (contactKeyList.size() > 0) {
                int num = 0;
                for (int j = 0; j < contactKeyList.size(); j++) {
                    ContactKey contactKey = contactKeyList.get(j);
                    if (contactKey.getHashId() == contact.getEncodeHashID()) {
                        allKeyList.add(contactKey);
                    } else {
                        // A contact with 8 keys, one of them matching its encode hash id,
                        // contributes that key plus the first 5 of the other 7.
                        if (num < 5) {
                            allKeyList.add(contactKey);
                            num++;
                        }
                    }
                }
            }
        }

        ArrayList<GroupInfo> groupList = SecureCommDBManager.getInstance(account).getGroupList();
        for (int i = 0; i < groupList.size(); i++) {
            GroupInfo groupInfo = groupList.get(i);
            ArrayList<GroupKey> groupKeyList = SecureCommDBManager.getInstance(account).getGroupKeyByGroupID(groupInfo.getId());
            if (groupKeyList.size() > 0) {
                int num = 0;
                // j and num advance together, so only the first 5 keys in list order are taken.
                for (int j = 0; j < groupKeyList.size() && num < 5; j++, num++) {
                    GroupKey groupKey = groupKeyList.get(j);
                    allKeyList.add(groupKey);
                }
            }
        }

        // Orders by create time, newest first. For equal times, two keys of the same kind put the
        // higher id first, and mixed kinds put the contact key before the group key.
        Collections.sort(allKeyList, (o1, o2) -> {
            int ret = 0;
            if (o1 instanceof ContactKey) {
                if (o2 instanceof ContactKey) {
                    long time1 = ((ContactKey) o1).getCreateTime();
                    long time2 = ((ContactKey) o2).getCreateTime();
                    if (time1 == time2) {
                        long id1 = ((ContactKey) o1).getId();
                        long id2 = ((ContactKey) o2).getId();
                        ret = Long.compare(id2, id1);
                    } else {
                        ret = time1 <= time2 ? 1 : -1;
                    }
                } else if (o2 instanceof GroupKey) {
                    long time1 = ((ContactKey) o1).getCreateTime();
                    long time2 = ((GroupKey) o2).getCreateTime();
                    if (time1 == time2)
                        ret = -1;
                    else
                        ret = time1 <= time2 ? 1 : -1;
                }
            } else if (o1 instanceof GroupKey) {
                if (o2 instanceof ContactKey) {
                    long time1 = ((GroupKey) o1).getCreateTime();
                    long time2 = ((ContactKey) o2).getCreateTime();
                    if (time1 == time2)
                        ret = 1;
                    else
                        ret = time1 <= time2 ? 1 : -1;
                } else if (o2 instanceof GroupKey) {
                    long time1 = ((GroupKey) o1).getCreateTime();
                    long time2 = ((GroupKey) o2).getCreateTime();
                    if (time1 == time2) {
                        long id1 = ((GroupKey) o1).getId();
                        long id2 = ((GroupKey) o2).getId();
                        ret = Long.compare(id2, id1);
                    } else {
                        ret = time1 <= time2 ? 1 : -1;
                    }
                }
            }

            return ret;
        });

        JsonObject object = new JsonObject();
        JsonArray users = new JsonArray();
        JsonArray groups = new JsonArray();
        // Caps the written keys at 500 after sorting, so the oldest keys are the ones dropped.
        for (int i = 0; i < allKeyList.size() && i < 500; i++) {
            Object serializable = allKeyList.get(i);
            if (serializable instanceof ContactKey) {
                ContactKey contactKey = (ContactKey) serializable;
                int key = (int) contactKey.getContactId();
                Contact contact = contactSparseArray.get(key);
                // A key whose contact was not loaded above is skipped but still counts toward the
                // 500.
                if (contact == null)
                    continue;
                JsonObject user = getContactKeyObject(users, contact);
                JsonObject item = new JsonObject();
                item.addProperty("key", contactKey.getKey());
                item.addProperty("hash_id", contactKey.getHashId());

                // The key matching the contact's encode hash id goes to encode_keys; the others go
                // to decode_keys, at most 5 per user.
                if (contactKey.getHashId() == contact.getEncodeHashID()) {
                    JsonArray encodeKey = user.has("encode_keys") ? user.get("encode_keys").getAsJsonArray() : new JsonArray();
                    if (!user.has("encode_keys"))
                        user.add("encode_keys", encodeKey);
                    encodeKey.add(item);
                } else {
                    JsonArray decodeKey = user.has("decode_keys") ? user.get("decode_keys").getAsJsonArray() : new JsonArray();
                    if (!user.has("decode_keys"))
                        user.add("decode_keys", decodeKey);
                    if (decodeKey.size() < 5)
                        decodeKey.add(item);
                }

                // getContactKeyObject returns the object already in users when there is one, so
                // this check keeps it from being added twice.
                if (!users.contains(user))
                    users.add(user);
            } else if (serializable instanceof GroupKey) {
                GroupKey groupKey = (GroupKey) serializable;
                // Groups are matched by group_id, giving one entry per group that holds all its
                // selected keys.
                JsonObject group = getGroupKeyObject(groups, groupKey.getGroupId());
                group.addProperty("group_id", groupKey.getGroupId());
                JsonObject groupItem = new JsonObject();
                groupItem.addProperty("key", groupKey.getKey());
                groupItem.addProperty("hash_id", groupKey.getHashId());
                JsonArray groupKeys = group.has("group_keys") ? group.get("group_keys").getAsJsonArray() : new JsonArray();
                if (!group.has("group_keys")) group.add("group_keys", groupKeys);
                groupKeys.add(groupItem);

                if (!groups.contains(group))
                    groups.add(group);
            }
        }
        object.add("user", users);
        object.add("group", groups);
        String priKey = PreferenceUtil.getInstance().getPrivateKey(account);
        // The private key is passed through SecureKeyUtil.shuffleRSAPrivateKey before it is added.
        priKey = SecureKeyUtil.getInstance().shuffleRSAPrivateKey(priKey);
        object.addProperty("pri_key", priKey);
        return object.toString();
    }

    /**
     * Finds the user entry whose user_name equals the contact's account name, or returns a new
     * unattached object with that name for the caller to add.
     */
    private JsonObject getContactKeyObject(JsonArray users, Contact contact) {
        JsonObject object = null;
        for (JsonElement user : users) {
            JsonObject item = user.getAsJsonObject();
            String username = item.get("user_name").getAsString();
            if (username.equals(contact.getAccountName())) {
                object = item;
                break;
            }
        }
        if (object == null) {
            object = new JsonObject();
            object.addProperty("user_name", contact.getAccountName());
        }
        return object;
    }

    /**
     * Compares group_id as strings, so a stored 42 reads back as '42'. A new unattached object is
     * returned when no entry matches.
     */
    private JsonObject getGroupKeyObject(JsonArray groups, long groupId) {
        JsonObject object = null;
        for (JsonElement group : groups) {
            JsonObject item = group.getAsJsonObject();
            String id = item.get("group_id").getAsString();
            if (id.equals(String.valueOf(groupId))) {
                object = item;
                break;
            }
        }
        if (object == null) {
            object = new JsonObject();
            object.addProperty("group_id", groupId);
        }
        return object;
    }

    /**
     * Body for loginAuth holding userId; a JSON error is reported to Crashlytics and the object is
     * returned without that field.
     */
    private JSONObject createLoginAuthRequestBody(long accountID) {
        JSONObject params = new JSONObject();
        try {
            params.put("userId", accountID);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return params;
    }
    // endregion

    // region QR Code Login Verify Dialog
    QrCodeLoginVerifyDialogFragment qrCodeLoginVerifyDialogFragment;
    /**
     * Adds the confirm fragment over android.R.id.content on the back stack, allowing state loss
     * since this is reached from a network callback. Nothing happens while a fragment is already
     * held. The field is cleared on close or successful login, so the next scan can show the
     * dialog again. Confirming calls doWebAuth with mTicketId.
     */
    private void showQrCodeLogInVerifyDialog(String deviceInfo) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (qrCodeLoginVerifyDialogFragment == null) {
            qrCodeLoginVerifyDialogFragment = new QrCodeLoginVerifyDialogFragment();
            qrCodeLoginVerifyDialogFragment.setDeviceName(deviceInfo);
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(android.R.id.content, qrCodeLoginVerifyDialogFragment).addToBackStack(null).commitAllowingStateLoss();

            qrCodeLoginVerifyDialogFragment.setOnCallbackResult(new QrCodeLoginVerifyDialogFragment.CallbackResult() {
                @Override
                public void loginDevice() {
                    doWebAuth(mTicketId);
                }

                @Override
                public void closeDialog() {
                    if (qrCodeLoginVerifyDialogFragment != null && qrCodeLoginVerifyDialogFragment.isAdded()) {
                        qrCodeLoginVerifyDialogFragment.dismiss();
                        qrCodeLoginVerifyDialogFragment = null;
                    }
                }
            });
        }
    }

    /**
     * Posts to the UI thread because it is called from the loginAuth callback.
     */
    private void showLoginSuccessfulDialog() {
        String message = getString(R.string.qrcode_login_scccess);
        runOnUiThread(() -> showAlertDialog(null, message, R.string.btn_ok));
    }
    // endregion

    // region Contact, Group handler
    private SparseArray<Contact> contactSparseArray;
    private TelephonyManager telephonyManager;

    /**
     * Add-friend action for the non-friend card: shows progress and sends the friend request
     * through modifyContact.
     */
    public class AddFriendOnClickListener implements View.OnClickListener {
        Contact contact;

        AddFriendOnClickListener(Contact contact) {
            this.contact = contact;
        }

        @Override
        public void onClick(View v) {
            showProgressDialog();
            modifyContact(contact);
        }
    }

    /**
     * Picks the card for a contact: nothing for the signed-in account itself, a bot card for
     * friend bots, a full card for other friends and an add-friend card for non-friends. In the
     * full card, chat needs a key unless the contact is a bot, and voice and video calls always
     * need a key; otherwise the no-key dialog is shown.
     */
    public void showContactCard(Contact contact) {
        if (contact.getAccountName().equals(account)) {
            return;
        }

        if (contact.isFriend()) {
            if (contact.isBotAccount()) {
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(
                        this,
                        contact,
                        view -> {
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            // Puts the updated contact into GlobalData after saving the flag to
                            // the database.
                            GlobalData.getInstance(account).addContact(contact);
                            if (view instanceof ImageView) {
                                ((ImageView) view).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        view -> goSettingActivity(contact),
                        view -> goChatRoom(contact, SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName()), true),
                        view -> shareContact(contact),
                        false,
                        account
                );
            } else {
                ArrayList tagList = SecureCommDBManager.getInstance(account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(
                        this,
                        contact,
                        tagList,
                        view -> goContactThumbDetailView(contact),
                        view -> goTagActivity(contact),
                        view -> shareContact(contact),
                        view -> {
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (view instanceof ImageView) {
                                ((ImageView) view).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        view -> goSettingActivity(contact),
                        view -> {
                            if (contact.haveKey() || contact.isBotAccount()) {
                                goChatRoom(contact, getOrCreateChatroom(contact), true);
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        view -> {
                            if (contact.haveKey()) {
                                goFreeCallActivity(contact, false);
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        view -> {
                            if (contact.haveKey()) {
                                goFreeCallActivity(contact, true);
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        contact.getAccountName().equals(account),
                        account
                );
            }
        } else {
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(
                    this,
                    contact,
                    new AddFriendOnClickListener(contact),
                    view -> goContactThumbDetailView(contact),
                    account
            );
        }
    }

    /**
     * Makes sure a chat room exists for the contact, then opens settings with 'c' plus the account
     * name and the room id, using request code 21.
     */
    private void goSettingActivity(Contact contact) {
        ChatRoom chatRoom = getOrCreateChatroom(contact);
        Intent intentChatRoomSetting = new Intent(this, ChatroomSettingActivity.class);
        intentChatRoomSetting.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        intentChatRoomSetting.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        goActivityForResult(intentChatRoomSetting, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Builds a contact info message for the account name and opens ForwardActivity in
     * share-contact mode.
     */
    private void shareContact(Contact contact) {
        String contentJson = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());
        Intent forwardIntent = new Intent(this, ForwardActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        bundle.putString("PARAM_MESSAGE", contentJson);
        forwardIntent.putExtras(bundle);
        goActivity(forwardIntent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Opens the tag picker for a single contact rather than a group, then closes the card dialog.
     */
    private void goTagActivity(Contact contact) {
        Intent intent = new Intent(this, TagsCheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("PARAM_TAG_IS_GROUP", false);
        bundle.putParcelable("PARAM_TAG_CONTACT", contact);
        intent.putExtras(bundle);
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Returns the existing room for the account name, or creates one for the contact id. Creation
     * is repeated until the new room can be read back by its id, so the loop runs as long as that
     * read returns null.
     */
    private ChatRoom getOrCreateChatroom(Contact contact) {
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            long chatRoomId;
            do {
                chatRoomId = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(chatRoomId);
            } while (chatRoom == null);
        }

        return chatRoom;
    }

    /**
     * Sends a friend request. The local variable account shadows the field, so this.account is
     * used for the signed-in user. emailOrMobile is 0 for @-names and 1 for all other names.
     */
    private void modifyContact(Contact contact) {

        int emailOrMobile = 0;
        String account = contact.getAccountName();
        if (!account.startsWith("@")) {
            emailOrMobile = 1;
        }

        AccountManager.getInstance().addFriend(PreferenceUtil.getInstance().getAccountId(this.account),
                PreferenceUtil.getInstance().getToken(this.account), contact.getAccountName(), emailOrMobile)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .map(object -> DataManager.fromJson(new GsonBuilder().create(), object.toString(), ContactData.class))
                .subscribe(res -> {
                    hideProgressDialog();
                    // On status 1 the contact is marked as friend and new friend in the database
                    // and in memory, its profile is fetched, and it is dropped from
                    // recommendations. A bot then gets its card again, and anyone else goes to the
                    // tag picker. Status 802 shows the too-many-friends warning; any other status
                    // shows an error toast.
                    if (res.getStatus() == 1) {
                        contact.setFriend(true);
                        contact.setNewFriend(true);
                        SecureCommDBManager.getInstance(this.account).updateFriend(contact.getAccountName(), true);
                        SecureCommDBManager.getInstance(this.account).updateNewFriend(contact.getAccountName(), true);
                        GlobalData.getInstance(this.account).addContact(contact);

                        MqttClientManager.getInstance(this.account).getUserProfileFromAPI(contact.getAccountName());
                        RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), this.account);
                        FunctionViewUtil.getInstance().hideDialog();

                        if (contact.isBotAccount()) {
                            showContactCard(contact);
                        } else {
                            goTagActivity(contact);
                        }
                    } else if (res.getStatus() == 802) {
                        FunctionViewUtil.getInstance().hideDialog();
                        DialogUtil.getInstance().showFriendTooMuchWarringDialog(this);
                    } else {
                        showErrorToast();
                    }
                }, t -> {
                    hideProgressDialog();
                    showErrorToast();
                    t.printStackTrace();
                });
    }

    /**
     * Opens the viewer only when a path for the contact's 'o' thumb is returned.
     */
    private void goContactThumbDetailView(Contact contact) {
        String fileKey = contact.getAccountName();
        String thumbPath = PictureUtil.getThumbPath(fileKey, "o", account);
        if (!thumbPath.isEmpty()) {
            showContactImageViewer(thumbPath);
        }
    }

    /**
     * Same viewer as for groups, but the toolbar colors are left unchanged and dismissing does
     * nothing extra.
     */
    private void showContactImageViewer(String imageFileName) {
        ContactCardImageOverlayView contactCardImageOverlayView = new ContactCardImageOverlayView(this);
        contactCardImageOverlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(v -> {
            if (mStfalconImageViewer != null) mStfalconImageViewer.dismiss();
        });

        OnDismissListener listener = () -> {

        };

        List<String> images = new ArrayList<>();
        images.add(imageFileName);

        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, images,
                (iView, fileName) -> loadImage(iView, fileName))
                .withOverlayView(contactCardImageOverlayView)
                .withDismissListener(listener)
                .allowSwipeToDismiss(true)
                .show();
    }

    /**
     * Loads through Tools.displayImageFromFilePathFull rather than decoding directly as loadImage2
     * does.
     */
    private void loadImage(ImageView imageView, String url) {
        Tools.displayImageFromFilePathFull(this, imageView, url);
    }

    /**
     * Opens ChangeNicknameActivity with update type 1 and the contact, then closes the card
     * dialog.
     */
    private void goEditNickName(Contact contact) {
        // Change nickname
        Bundle bundle = new Bundle();
        bundle.putInt("PARAM_UPDATE_TYPE", 1);
        bundle.putParcelable("PARAM_CONTACT", contact);
        goActivity(ChangeNicknameActivity.class, bundle);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Shown when chat or a call is tried with a contact that has no key.
     */
    private void showNoKeyDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle("")
                .setMessage(mContext.getString(R.string.no_key_friend))
                .setPositiveButton(mContext.getResources().getString(R.string.btn_ok), null)
                .show();
    }

    /**
     * Starts a voice or video call. If GlobalData has calls disabled, a permission alert is shown.
     * Without camera and microphone permission, it asks for both with request code 0 and returns,
     * so the user must tap again.
     */
    public void goFreeCallActivity(Contact contact, boolean isVideo) {
        boolean enableCall = GlobalData.isEnableCall();
        if (!enableCall) {
            String message = getString(R.string.device_no_permission);
            showAlertDialog(null, message, R.string.btn_ok);
            return;
        }

        boolean checkCall = PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        if (!checkCall) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
            return;
        } else {
            // The call goes ahead only when no RTC call is active or no RtcCallActivity exists, no
            // group call is running and the phone is idle; every other state ends at the busy
            // dialog below.
            if (RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateIdle
                    || RtcCallActivity.getInstance() == null) {
                if (GroupCallActivity.isGroupCallStateIdle() && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    if ((RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle
                            && RtcCallActivity.getInstance() != null)
                            || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        new AlertDialog.Builder(this)
                                .setTitle("")
                                .setMessage(getString(R.string.callout_busy))
                                .setPositiveButton(getString(R.string.btn_ok), null)
                                .show();
                        return;
                    }

                    Log.writeEventLogToFireBase(Log.K_mobile_Call_invite, null, DesktopAndWebActivity.this);
                    String callType = "audio";
                    if (isVideo)
                        callType = "video";

                    useOutsideApp = true;
                    // Logs the invite event, then starts the call screen with request code 500 and
                    // the call type 'audio' or 'video'.
                    Intent intent = IntentUtil.getRtcCallOutIntent(this, contact, callType, "DeviceFragment");
                    startActivityForResult(intent, 500);
                    FunctionViewUtil.getInstance().hideDialog();
                    return;
                }
            }

            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.callout_busy))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
        }
    }

    @SuppressLint("CheckResult")
    public void goChatRoom(Contact currentContact, ChatRoom chatRoom, boolean isFromContactCard) {
        // Type 2 rooms open AnnounceRoomActivity and all others open DefaultChatRoomActivity, both
        // with request code 16. The card dialog is closed only when the call comes from a contact
        // card, and a null contact returns early only on the default path.
        if (chatRoom != null && chatRoom.getType() == 2) {
            Intent intent = new Intent(mContext, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", currentContact);
            goActivityForResult(intent, 16);
            if (isFromContactCard)
                FunctionViewUtil.getInstance().hideDialog();
        } else {
            if (currentContact == null) return;

            Intent intent = new Intent(mContext, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", currentContact);
            goActivityForResult(intent, 16);
            if (isFromContactCard)
                FunctionViewUtil.getInstance().hideDialog();
        }
    }
    // endregion
}
