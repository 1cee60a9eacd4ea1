/*
 * Shows the account's linked devices and turns scanned QR codes into actions. While the view is
 * visible, a handler loop asks the server for the device list every five seconds and rebuilds the
 * rows; the user can also log out every listed device at once. A scanned code is first tried as an
 * encrypted device-link payload: the contact and group keys and the private key are packed into
 * JSON, zipped with a password taken from the payload, and uploaded. If that decoding throws, the
 * code is handled as a contact, group, event or sticker code, which leads to server lookups,
 * contact cards, group invites and the chat or call screens. The host activity must implement
 * OnDeviceFragmentInteractionListener, which receives progress, error and navigation requests.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.facebook.react.bridge.UiThreadUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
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
import com.cymevia.securecomm.api.account.data.KeyData;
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
import io.reactivex.rxjava3.core.Observable;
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
import java.util.Iterator;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.net.util.Base64;
import org.json.JSONObject;

/**
 * Fragment with one shared instance in the static field; onAttach rejects any host that does not
 * implement OnDeviceFragmentInteractionListener.
 */
public class DeviceFragment extends Fragment {
    /**
     * Shared instance set by getInstance and getNewInstance and cleared only by clearInstance, so
     * it outlives the fragment's own lifecycle until that call is made.
     */
    public static DeviceFragment instance = null;

    private static final int PRELOAD_SUMMARY_CHAT_ADAPTER = 2;
    private static final int REFRESH_SUMMARY_CHAT_ADAPTER = 1;
    private static final int thumbSize = 46;
    private static final String TAG = "DeviceFragment";

    /**
     * Device type codes; the device list parser tags every device with IMAC, and each row's icon
     * follows its login state, not this type.
     */
    private static final int ANDROID_PHONE = 0;
    private static final int IPHONE = 1;
    private static final int IMAC = 2;
    private static final int WINDOWS_PC = 3;

    private Context mContext;
    private Handler mHandler;
    private OnDeviceFragmentInteractionListener mListener;
    private Activity mActivity;
    private TextView loginManagementTitle;
    private Button btnLogoutAllDevices;
    private FrameLayout connectedDeviceListLayout;
    private LinearLayout noOtherLoggedDevicesLayout;
    private ScrollView deviceManagementLayout;
    private String photoKey;
    private RelativeLayout scanQrCodeFrame;
    /**
     * Read by goFreeCallActivity to refuse an outgoing call while a phone call is in progress.
     */
    private TelephonyManager telephonyManager;
    /**
     * Filled by getContactKeyString with each contact under its id cast to int, then used to find
     * the owning contact of each ContactKey.
     */
    private SparseArray<Contact> contactSparseArray;
    /**
     * Last response from searchNormalUser, kept after the callback returns.
     */
    private SearchContactData accountData;
    /**
     * Bot lookup results: the info bean from searchBotAccount and the chat key bean from
     * getBotAccountKey.
     */
    private GetBotInfoBean tempBotInfoBean;
    private GetBotChatKeyBean tempBotChatKeyBean;
    /**
     * Kept so the overlay's back button can dismiss the viewer it belongs to.
     */
    private StfalconImageViewer mStfalconImageViewer;


    /**
     * Rebuilt on each successful device poll; logoutAllDevices sends one request per entry, and
     * the UI uses its size for the title count.
     */
    List<DeviceManagementDataModel> deviceManagementDataModelList = new ArrayList<>();
    /**
     * Counts finished logout callbacks, success or failure, against the device count taken when
     * the logout loop starts.
     */
    int handleCompletedIndex = 0;
    /**
     * True when at least one device in the last parsed response had status 3; decides whether the
     * log-out-all button is shown.
     */
    boolean hasDeviceLogged = false;
    /**
     * True from onCreateView until onDestroyView; poll results that arrive outside that window
     * update the list but no views.
     */
    private boolean isFragmentActive = false;
    /**
     * Main account read once when the fragment is built; every preference, database and request
     * call in this class is keyed by it.
     */
    private String account = PreferenceUtil.getInstance().getMainAccount();
    private KeyData chatKeyData = null;

    /**
     * Set when a poll request starts and cleared by its success or failure callback or by
     * stopCheckDeviceInfo, so a slow server never has two polls in flight from this loop.
     */
    private boolean isCheckingDeviceInfo = false;

    /**
     * Each tick starts a poll only if none is pending, then always schedules itself again, so the
     * loop runs until removeCallbacks stops it. If a response takes 12 seconds, the ticks at 5 and
     * 10 seconds issue nothing and the tick at 15 seconds sends the next poll.
     */
    private Runnable checkDeviceInfoRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isCheckingDeviceInfo) {
                isCheckingDeviceInfo = true;
                getUserAllDevicesPermission();
            }
            // Rescheduling sits outside the guard so that skipped ticks keep the loop alive.
            mHandler.postDelayed(this, 5000);

        }
    };

    /**
     * Lazily creates the shared instance on first use and then returns that same object.
     */
    public static DeviceFragment getInstance() {
        if (instance == null) {
            instance = DeviceFragment.newInstance();
        }
        return instance;
    }

    /**
     * Always replaces the shared instance with a new fragment, dropping the old reference.
     */
    public static DeviceFragment getNewInstance() {
        instance = DeviceFragment.newInstance();
        return instance;
    }
    public static void clearInstance() {
        instance = null;
    }

    private static DeviceFragment newInstance(){
        return new DeviceFragment();
    }

    /**
     * Caches the context and activity for later dialogs and intents; the no-argument Handler binds
     * to the looper of the calling thread, which is the main thread for lifecycle callbacks, so
     * polling runs there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        mActivity = getActivity();
        mHandler = new Handler();
        contactSparseArray = new SparseArray<>();
        // Needs an attached activity, which holds during onCreate because onAttach has already
        // run.
        this.telephonyManager = ((TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /**
     * Marks the fragment active before the layout exists; views are looked up later in
     * onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isFragmentActive = true;
        return inflater.inflate(R.layout.fragment_device, container, false);
    }

    /**
     * Stops polling and clears the active flag, so responses that arrive after this skip all view
     * updates.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isFragmentActive = false;
        stopCheckDeviceInfo();
    }

    /**
     * Polling is stopped on pause and started again in onResume, so it only runs while the
     * fragment is in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopCheckDeviceInfo();
    }



    /**
     * Binds the views and hides the title, the log-out-all button and the empty-state layout until
     * the first poll result decides which to show.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        connectedDeviceListLayout = view.findViewById(R.id.connectedDeviceList);

        loginManagementTitle = view.findViewById(R.id.loginManagementTitle);
        loginManagementTitle.setVisibility(View.GONE);

        btnLogoutAllDevices = view.findViewById(R.id.btnLogoutAllDevices);
        btnLogoutAllDevices.setOnClickListener(view1 -> {
            showConfirmLogoutAllDialog();
        });
        btnLogoutAllDevices.setVisibility(View.GONE);

        noOtherLoggedDevicesLayout = view.findViewById(R.id.noOtherLoggedDevicesLayout);
        noOtherLoggedDevicesLayout.setVisibility(View.GONE);

        deviceManagementLayout = view.findViewById(R.id.deviceManagementLayout);


        super.onViewCreated(view, savedInstanceState);
    }
    /**
     * Asks for confirmation; only the positive button starts logoutAllDevices, and cancel just
     * closes the dialog.
     */
    private void showConfirmLogoutAllDialog() {
        String message = getResources().getString(R.string.log_out_from_devices) + "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, Tools.getResourceId(mContext, R.attr.customDialogStyleMoreWidth));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.item_logout, (d, w) -> {
            logoutAllDevices();
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.show();
    }

    /**
     * Sends one logout request per device in the current list, all at once, and tracks completion
     * through the shared counter. With 3 devices where 2 succeed and 1 fails, the dialog hides on
     * the third callback, whichever it is, each success triggers a list refresh, and the failure
     * shows a toast. With an empty list no request is sent and nothing here hides the progress
     * dialog.
     */
    private void logoutAllDevices() {
        if(mListener != null) {
            mListener.showProgressDialog();
        }
        long accountId = PreferenceUtil.getInstance().getAccountId(account);
        String token = PreferenceUtil.getInstance().getToken(account);
        // Size taken before the loop so later poll refreshes that change the list do not move the
        // completion target.
        int deviceCounts = deviceManagementDataModelList.size();
        // Reset before sending because every callback of this batch increments the same field.
        handleCompletedIndex = 0;
        for(DeviceManagementDataModel dataModel : deviceManagementDataModelList) {
            AccountManager.getInstance().logoutUserDevice(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object object) {
                    // The last callback to finish hides the progress dialog and clears the
                    // logged-in flag; every success also polls the server again so the list shows
                    // the new states.
                    handleCompletedIndex +=1;
                    if(handleCompletedIndex >= deviceCounts) {
                        if(mListener != null) {
                            mListener.hideProgressDialog();
                        }
                        hasDeviceLogged = false;
                    }
                    refreshDeviceListLayout();
                }

                @Override
                public void onRequestFail(Exception e) {
                    // Failures still count toward completion so the progress dialog closes even if
                    // some logouts fail; each failure shows its own error toast and triggers no
                    // refresh.
                    handleCompletedIndex +=1;
                    if(handleCompletedIndex >= deviceCounts && mListener != null) {
                        mListener.hideProgressDialog();
                    }
                    if(mListener != null) {
                        mListener.showErrorToast();
                    }
                }
            },accountId,dataModel.getDeviceId(), token);
        }
    }

    /**
     * Stores the host as the listener; a host that does not implement the interface makes attach
     * throw a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnDeviceFragmentInteractionListener) {
            mListener = (OnDeviceFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        startCheckDeviceInfo();
    }

    /**
     * When the fragment is shown again through show/hide transactions, polling restarts right
     * away.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            startCheckDeviceInfo();
        }
    }

    /**
     * Removing before posting keeps a single loop alive when onResume and onHiddenChanged both
     * call this; the post runs the first tick on the next looper turn.
     */
    private void startCheckDeviceInfo() {
        mHandler.removeCallbacks(checkDeviceInfoRunnable);
        mHandler.post(checkDeviceInfoRunnable);
    }

    /**
     * Clears the in-flight guard as well, so the next start can send a poll even if an earlier
     * request is still pending; its late callback clears the guard again.
     */
    private void stopCheckDeviceInfo() {
        if(mHandler!=null) {
            mHandler.removeCallbacks(checkDeviceInfoRunnable);
        }
        isCheckingDeviceInfo = false;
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
     * Refresh is the same server poll; the list is rebuilt from the response.
     */
    private void refreshDeviceListLayout() {
        getUserAllDevicesPermission();
    }

    /**
     * Fetches every device of the account, rebuilds deviceManagementDataModelList from the JSON
     * "devices" array and, if the view still exists, redraws the rows on the UI thread. The
     * request uses the account id and token from preferences.
     */
    private void getUserAllDevicesPermission() {
        // Reset before the request; only the parse loop sets it again, when it finds a logged-in
        // device.
        hasDeviceLogged = false;

        AccountManager.getInstance().getAllDevice(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                Log.d(TAG,"getAllDevice: " + object.toString());
                try {
                    // Cleared before parsing so that a parse exception still lets the next tick
                    // send a poll.
                    isCheckingDeviceInfo = false;
                    JsonParser parser = new JsonParser();
                    JsonObject responseObj = parser.parse(object.toString()).getAsJsonObject();
                    // A response without "devices" changes neither the list nor the views.
                    if ( responseObj.has("devices")) {
                        deviceManagementDataModelList.clear();
                        JsonArray deviceArray = responseObj.get("devices").getAsJsonArray();
                        for (int i = 0; i< deviceArray.size(); i++) {
                            JsonObject deviceJsonObj = deviceArray.get(i).getAsJsonObject();
                            // Missing fields fall back to an empty id or name, false permissions
                            // and a last-live time of 0.
                            String deviceId = deviceJsonObj.has("deviceId") ? deviceJsonObj.get("deviceId").getAsString() : "";
                            String deviceName = deviceJsonObj.has("deviceName") ? deviceJsonObj.get("deviceName").getAsString() : "";
                            boolean isLoggedIn = false;
                            if (deviceJsonObj.has("status")) {
                                int deviceStatus = deviceJsonObj.get("status").getAsInt();
                                // Status 3 is the only value treated as logged in; any other
                                // status leaves the device logged out.
                                if(deviceStatus == 3) {
                                    isLoggedIn = true;
                                    hasDeviceLogged = true;
                                }
                            }
                            long deviceLastLiveTime = 0;
                            if (deviceJsonObj.has("lastLiveTime")) {
                                deviceLastLiveTime = deviceJsonObj.get("lastLiveTime").getAsLong();
                            }
                            boolean msgSendPem = false;
                            if (deviceJsonObj.has("msgSendPem")) {
                                msgSendPem = deviceJsonObj.get("msgSendPem").getAsBoolean();
                            }
                            boolean msgDelPem = false;
                            if (deviceJsonObj.has("msgDelPem")) {
                                msgDelPem = deviceJsonObj.get("msgDelPem").getAsBoolean();
                            }
                            boolean callingPem = false;
                            if (deviceJsonObj.has("callingPem")) {
                                callingPem = deviceJsonObj.get("callingPem").getAsBoolean();
                            }
                            boolean safeBoxPem = false;
                            if (deviceJsonObj.has("safeBoxPem")) {
                                safeBoxPem = deviceJsonObj.get("safeBoxPem").getAsBoolean();
                            }
                            DeviceManagementDataModel deviceManagementDataModel = new DeviceManagementDataModel();
                            deviceManagementDataModel.setDeviceId(deviceId);
                            // Every device gets the same IMAC type regardless of the server data.
                            deviceManagementDataModel.setDeviceType(IMAC);
                            deviceManagementDataModel.setDeviceName(deviceName);
                            deviceManagementDataModel.setDeviceIsLogin(isLoggedIn);
                            deviceManagementDataModel.setDeviceLastLoginTime(deviceLastLiveTime);
                            deviceManagementDataModel.setMsgSendPem(msgSendPem);
                            deviceManagementDataModel.setMsgDelPem(msgDelPem);
                            deviceManagementDataModel.setCallingPem(callingPem);
                            deviceManagementDataModel.setSafeBoxPem(safeBoxPem);

                            deviceManagementDataModelList.add(deviceManagementDataModel);
                        }

                        // The list is already updated at this point, so a logout started later
                        // still sees the latest devices even when the views are gone.
                        if(!isFragmentActive) {
                            return;
                        }
                        // The callback thread is set by AccountManager, so view changes are posted
                        // to the UI thread.
                        UiThreadUtil.runOnUiThread(() -> {
                            // Old rows are removed first so that each poll rebuilds the list
                            // instead of appending to it.
                            connectedDeviceListLayout.removeAllViews();
                            if(deviceManagementDataModelList.size() > 0) {
                                if(hasDeviceLogged) {
                                    btnLogoutAllDevices.setVisibility(View.VISIBLE);
                                } else {
                                    btnLogoutAllDevices.setVisibility(View.GONE);
                                }

                                noOtherLoggedDevicesLayout.setVisibility(View.GONE);
                                deviceManagementLayout.setVisibility(View.VISIBLE);
                                loginManagementTitle.setVisibility(View.VISIBLE);
                                // The count includes devices with an empty name, which
                                // addDeviceLayout does not draw; 3 devices with one unnamed give a
                                // title of 3 over 2 rows.
                                String loginManagementTitleStr = getString(R.string.device_management_linked_devices, deviceManagementDataModelList.size());
                                loginManagementTitle.setText(loginManagementTitleStr);
                                addDeviceLayout(connectedDeviceListLayout, deviceManagementDataModelList);
                            } else {
                                noOtherLoggedDevicesLayout.setVisibility(View.VISIBLE);
                                deviceManagementLayout.setVisibility(View.GONE);
                                loginManagementTitle.setVisibility(View.GONE);
                                btnLogoutAllDevices.setVisibility(View.GONE);
                            }

                        });
                    }
                } catch (Exception ex) {
                    // Any malformed field, such as a non-numeric status, lands here and leaves the
                    // previous views unchanged.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.d(TAG,"getAllDevice: " + e);
                isCheckingDeviceInfo = false;
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account));

    }

    /**
     * Builds one vertical LinearLayout holding a row per named device and adds it as a single
     * child of the given FrameLayout; devices with a null or empty name get no row.
     */
    private void addDeviceLayout(FrameLayout layout, List<DeviceManagementDataModel> deviceManagementDataModels) {
        LinearLayout deviceManagementLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        deviceManagementLayout.setLayoutParams(layoutParams);
        deviceManagementLayout.setOrientation(LinearLayout.VERTICAL);
        // Counts down over every model, named or not, and the row where it reaches zero hides its
        // divider. If the last model has no name, no shown row reaches zero and every shown row
        // keeps its divider.
        int dataSize = deviceManagementDataModels.size();
        for(DeviceManagementDataModel dataModel : deviceManagementDataModels) {
            String deviceName = dataModel.getDeviceName();
            if ( deviceName != null && !deviceName.isEmpty()) {
                View device = LayoutInflater.from(mContext).inflate(R.layout.device_management_item, layout, false);
                // Each row opens the device detail screen with its own data model as the extra;
                // the lambda captures that row's model.
                device.setOnClickListener(v -> {
                    Intent intent = new Intent(mContext, DeviceManagementInfoActivity.class);
                    intent.putExtra("deviceManagementDataModel", dataModel);
                    startActivity(intent);
                });
                ImageView imgDeviceIcon = device.findViewById(R.id.imgDeviceIcon);
                TextView deviceNameTxt = device.findViewById(R.id.deviceNameTxt);
                TextView deviceDescriptionTxt = device.findViewById(R.id.deviceDescriptionTxt);
                FrameLayout bottomDivideLine = device.findViewById(R.id.bottomDivideLine);
                deviceNameTxt.setText(dataModel.getDeviceName());
                String deviceDescriptionStr = getDeviceDescriptionStr(dataModel.getDeviceLastLoginTime());
                // Both branches show the same last-access text; only the icon differs between
                // logged-in and logged-out devices.
                if (dataModel.isDeviceIsLogin()) {
                    deviceDescriptionTxt.setText(deviceDescriptionStr);
                    imgDeviceIcon.setImageResource(R.drawable.ic_desktop);
                }
                else {
                    deviceDescriptionTxt.setText(deviceDescriptionStr);
                    imgDeviceIcon.setImageResource(R.drawable.ic_desktop_off);
                }
                device.setBackgroundColor(Tools.getAttrColor(getContext(), R.attr.color_bg_base_white));
                dataSize -= 1;
                if(dataSize == 0) {
                    bottomDivideLine.setVisibility(View.GONE);
                }


                deviceManagementLayout.addView(device);
            }
        }

        layout.addView(deviceManagementLayout);

    }
    /**
     * Joins the last-access label and the time text that MessageDateTimeConverter makes from the
     * stored last-live value.
     */
    private String getDeviceDescriptionStr(long unixTime) {
        return getResources().getString(R.string.last_access_date ) + " " +
                MessageDateTimeConverter.getSafeBoxDateTimeString(unixTime);
    }

    /**
     * Schedules a single poll three seconds later, outside the polling loop and its in-flight
     * guard; before onCreate the handler is null and nothing is scheduled.
     */
    public void refreshDeviceFragmentUI() {
        if (mHandler!=null) {
            DeviceFragment deviceFragment = this;
            mHandler.postDelayed(()->deviceFragment.getUserAllDevicesPermission(),3000);
        }
    }

    /**
     * Parses the scanner result; a cancelled scan or empty contents does nothing. Decoding as a
     * device-link payload is tried first, and any exception from decryption, Base64 or JSON
     * parsing makes the code fall back to a contact code. Only failures up to the start of the
     * key-sync thread reach this catch.
     */
    public void handleQrCodeResult(int requestCode, int resultCode, Intent data) {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null && scanResult.getContents()!=null) {
            SecureKeyUtil secureKeyUtil = SecureKeyUtil.getInstance();
            // Both AES inputs come from fixed strings: key1 is their MD5 digest and key2 their
            // SHA-256 digest, passed to decryptAESMessage as key2 then key1.
            String key1 = secureKeyUtil.getMD5("<QR_SYNC_KEY_1>");
            String key2 = secureKeyUtil.byteToSHA256("<QR_SYNC_KEY_2>".getBytes());
            try {
                subAccountLogin(key1, key2, scanResult.getContents());
            } catch (Exception e) {
                // Polling is stopped before the contact lookups so that device refreshes do not
                // run under the dialogs that follow.
                stopCheckDeviceInfo();
                checkQRCodeContact(scanResult.getContents());
            }
        }
    }

    /**
     * Decrypts the scanned text, Base64-decodes the result and parses it as a JSON object, then
     * starts the key sync. Missing fields become empty strings and the sync still proceeds with
     * them; anything that is not a JSON object throws back to handleQrCodeResult.
     */
    private void subAccountLogin(String key1, String key2, String data) throws Exception {

        String decrypt = SecureKeyUtil.getInstance().decryptAESMessage(key2, key1, data);
        byte[] decrypt64 = Base64.decodeBase64(decrypt);
        JsonParser jsonParser = new JsonParser();
        // new String(bytes) uses the platform default charset, which is UTF-8 on Android.
        JsonObject body = jsonParser.parse(new String(decrypt64)).getAsJsonObject();
        String uuid = body.has("uuid") ? body.get("uuid").getAsString() : "";
        String encodeKey = body.has("encodeKey") ? body.get("encodeKey").getAsString() : "";
        String ticketID = body.has("ticketId") ? body.get("ticketId").getAsString() : "";
        String deviceName = body.has("deviceName") ? body.get("deviceName").getAsString() : "";
        keySyncPut(uuid, encodeKey, ticketID, deviceName);
    }
    private void showInvalidQr() {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setTitle("")
                .setMessage(getString(R.string.wrong_qr_code))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }
    /**
     * Shows progress and then, on a new thread, builds the key JSON, writes it Base64-encoded to a
     * file named "sync" in a private temp directory, zips it with encodeKey as the password, reads
     * the zip back as Base64 and uploads it with the ticket id. Each failing step shows an error
     * toast and returns without uploading.
     */
    private void keySyncPut(final String uuid, final String encodeKey, final String ticketID, final String deviceName) {
        if (mListener != null) {
            mListener.showProgressDialog();
        }
        Thread thread = new Thread() {
            public void run() {
                String contactKeys = getContactKeyString();

                // getDir with MODE_PRIVATE returns the directory inside the app's private storage,
                // creating it if needed.
                File dirFiles = mContext.getDir(ConstantUtil.getFilePath(account, "temp"), Context.MODE_PRIVATE);
                File dataFile = new File(dirFiles, "sync");
                FileWriter fileWriter = null;
                try {
                    fileWriter = new FileWriter(dataFile);
                    // The file holds the Base64 of the JSON text, so the zipped content is ASCII.
                    fileWriter.write(android.util.Base64.encodeToString(contactKeys.getBytes(), android.util.Base64.NO_WRAP));
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (mListener != null) {
                        mListener.showErrorToast();
                    }
                    return;
                }

                // Points to the same path as dataFile; the zip input is the file just written.
                File dataFileZip = new File(dirFiles, "sync");
                File dataFileZip2 = new File(dirFiles, "temp.zip");
                try {
                    // A leftover archive from an earlier sync is removed so zipFile writes a fresh
                    // one.
                    if (dataFileZip2.exists()) {
                        dataFileZip2.delete();
                    }
                    ZipUtil.zipFile(dataFileZip2.getAbsolutePath(), dataFileZip, encodeKey);
                    // The unencrypted sync file is deleted after zipping and also on a
                    // ZipException, so the plain key JSON does not stay on disk in those cases.
                    dataFile.delete();
                }
                catch (ZipException e) {
                    e.printStackTrace();
                    dataFile.delete();
                    if (mListener != null) {
                        mListener.hideProgressDialog();
                        mListener.showErrorToast();
                    }
                    return;
                }
                catch (Exception e) {
                    // Other exceptions are only logged, and the code goes on to read whatever
                    // temp.zip exists.
                    e.printStackTrace();
                }

                String base64String = "";
                try {
                    // The buffer is sized from the file length cast to int and filled with a
                    // single read call.
                    byte[] byteArray = new byte[(int)dataFileZip2.length()];
                    BufferedInputStream bis = new BufferedInputStream(new FileInputStream(dataFileZip2));
                    bis.read(byteArray, 0, byteArray.length);
                    bis.close();
                    base64String = android.util.Base64.encodeToString(byteArray, android.util.Base64.NO_WRAP);
                    // The archive is deleted once its bytes are in memory as Base64.
                    dataFileZip2.delete();
                }
                catch (FileNotFoundException e) {
                    e.printStackTrace();
                    if (mListener != null) {
                        mListener.showErrorToast();
                    }
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    if (mListener != null) {
                        mListener.showErrorToast();
                    }
                    return;
                }

                // An empty archive gives an empty string, which shows the error toast instead of
                // uploading.
                if (base64String.isEmpty()) {
                    if (mListener != null) {
                        mListener.showErrorToast();
                    }
                }
                else {
                    // Called from the background thread; the upload callbacks then update the host
                    // through the listener.
                    uploadSyncKey(ticketID, base64String, deviceName);
                }
            }
        };
        thread.start();
    }
    /**
     * Uploads the Base64 archive for the account. Status 1 stores the ticket id in the host, hides
     * progress and shows the verify dialog with the device name from the code; any other status or
     * a request failure hides progress and shows the error toast.
     */
    private void uploadSyncKey(final String ticketID, final String data, final String deviceName) {
        String token = PreferenceUtil.getInstance().getToken(account);
        AccountManager.getInstance().uploadSyncKey(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                DefaultData data =  (DefaultData) object;
                if(data.getStatus() == 1) {
                    if(mListener != null) {
                        mListener.setTicketId(ticketID);
                        mListener.hideProgressDialog();
                        mListener.showQrCodeLogInVerifyDialog(deviceName);
                    }
                } else if (mListener != null) {
                    mListener.hideProgressDialog();
                    mListener.showErrorToast();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                if(mListener != null) {
                    mListener.hideProgressDialog();
                    mListener.showErrorToast();
                }
            }
        },account, token, data);
    }
    /**
     * Collects contact and group keys, sorts them newest first, keeps at most 500, and returns
     * JSON shaped as {"user":[{user_name, encode_keys, decode_keys}], "group":[{group_id,
     * group_keys}], "pri_key"}. It also fills contactSparseArray as a side effect.
     */
    private String getContactKeyString() {
        List<Object> baseKeyList = new ArrayList<>();
        ArrayList<Contact> contactList = SecureCommDBManager.getInstance(account).getAllContacts(true);
        for (int i=0; i<contactList.size(); ++i) {
            Contact contact = contactList.get(i);
            // Filled here so the later loop can map each ContactKey back to its contact through
            // getContactId.
            contactSparseArray.put((int)contact.getId(), contact);
            ArrayList<ContactKey> contactKeyList = SecureCommDBManager.getInstance(account).getContactKeyByContact(contact);
            if (contactKeyList.size() > 0) {
                int contactKeyCount = 0;
                for (int j=0; j<contactKeyList.size(); ++j) {
                    ContactKey contactKey = contactKeyList.get(j);
                    // A key whose hash id equals the contact's encode hash id is always kept; the
                    // others are kept up to 5 per contact, in the order the database returns them.
                    // A contact with 8 keys, one matching, contributes 6.
                    if (contactKey.getHashId() == contact.getEncodeHashID()) {
                        baseKeyList.add(contactKey);
                    }
                    else {
                        if (contactKeyCount < 5) {
                            baseKeyList.add(contactKey);
                            ++contactKeyCount;
                        }
                    }
                }
            }
        }

        ArrayList<GroupInfo> groupList = SecureCommDBManager.getInstance(account).getGroupList();
        for (int i=0; i<groupList.size(); ++i) {
            GroupInfo groupInfo = groupList.get(i);
            ArrayList<GroupKey> groupKeyList = SecureCommDBManager.getInstance(account).getGroupKeyByGroupID(groupInfo.getId());
            // Groups contribute their first 5 keys in database order.
            if (groupKeyList.size() > 0) {
                int groupKeyCount = 0;
                for (int j=0; j<groupKeyList.size(); ++j) {
                    if (groupKeyCount < 5) {
                        GroupKey groupKey = groupKeyList.get(j);
                        baseKeyList.add(groupKey);
                        ++groupKeyCount;
                    }
                }
            }
        }

        // newest keys first
        Collections.sort(baseKeyList, (o1, o2) -> {
            // Orders by createTime, newest first. On equal times, two keys of the same kind put
            // the higher id first, and a contact key goes before a group key. Times 100 and 200
            // put the 200 key first; any other object types compare as equal.
            if (o1 instanceof ContactKey) {
                if (o2 instanceof ContactKey) {
                    if (((ContactKey)o1).getCreateTime() == ((ContactKey)o2).getCreateTime()) {
                        return Long.compare(((ContactKey)o2).getId(), ((ContactKey)o1).getId());
                    }
                    else {
                        return ((ContactKey)o1).getCreateTime() <= ((ContactKey)o2).getCreateTime()? 1:-1;
                    }
                }
                else if (o2 instanceof GroupKey) {
                    if (((ContactKey)o1).getCreateTime() == ((GroupKey)o2).getCreateTime()) {
                        return -1;
                    }
                    else {
                        return ((ContactKey)o1).getCreateTime() <= ((GroupKey)o2).getCreateTime()? 1:-1;
                    }
                }
            }
            else if (o1 instanceof GroupKey) {
                if (o2 instanceof ContactKey) {
                    if (((GroupKey)o1).getCreateTime() == ((ContactKey)o2).getCreateTime()) {
                        return 1;
                    }
                    else {
                        return ((GroupKey)o1).getCreateTime() <= ((ContactKey)o2).getCreateTime()? 1:-1;
                    }
                }
                else if (o2 instanceof GroupKey) {
                    if (((GroupKey)o1).getCreateTime() == ((GroupKey)o2).getCreateTime()) {
                        return Long.compare(((GroupKey)o2).getId(), ((GroupKey)o1).getId());
                    }
                    else {
                        return ((GroupKey)o1).getCreateTime() <= ((GroupKey)o2).getCreateTime()? 1:-1;
                    }
                }
            }

            return 0;
        });

        JsonObject jsonObject = new JsonObject();
        JsonArray contactArray = new JsonArray();
        JsonArray groupArray = new JsonArray();
        // The cap applies after sorting, so the oldest keys are dropped: from 620 collected keys
        // the oldest 120 are left out.
        final int maxSize = 500;
        for (int i=0; i<baseKeyList.size(); ++i) {

            if (i >= maxSize) {
                break;
            }

            Object keyObject = baseKeyList.get(i);
            if (keyObject instanceof ContactKey) {
                ContactKey contactKey = (ContactKey)keyObject;
                // Keys whose contact is not in contactSparseArray are skipped and add nothing to
                // the JSON.
                Contact contact =  contactSparseArray.get((int)contactKey.getContactId());
                if (contact != null) {
                    // Returns the entry already in contactArray for this user name, or a new
                    // unattached entry that is appended further down.
                    JsonObject contactSyncObject = getContactKeyObject(contactArray, contact);

                    JsonObject keyObj = new JsonObject();
                    keyObj.addProperty("key", contactKey.getKey());
                    keyObj.addProperty("hash_id", contactKey.getHashId());

                    // Keys matching the contact's encode hash go to encode_keys with no limit; all
                    // other keys go to decode_keys, limited again to 5 per contact.
                    if (contactKey.getHashId() == contact.getEncodeHashID()) {
                        JsonArray encodeKeys;
                        if (contactSyncObject.has("encode_keys")) {
                            encodeKeys = contactSyncObject.get("encode_keys").getAsJsonArray();
                        } else {
                            encodeKeys = new JsonArray();
                            contactSyncObject.add("encode_keys", encodeKeys);
                        }
                        encodeKeys.add(keyObj);
                    }
                    else {
                        JsonArray decodeKeys;
                        if (contactSyncObject.has("decode_keys")) {
                            decodeKeys = contactSyncObject.get("decode_keys").getAsJsonArray();
                        } else {
                            decodeKeys = new JsonArray();
                            contactSyncObject.add("decode_keys", decodeKeys);
                        }
                        if (decodeKeys.size() < 5) {
                            decodeKeys.add(keyObj);
                        }
                    }

                    // An entry found by getContactKeyObject is already in the array, so only a
                    // newly created entry gets appended here.
                    if (!contactArray.contains(contactSyncObject)) {
                        contactArray.add(contactSyncObject);
                    }
                }
            }
            else if (keyObject instanceof GroupKey) {
                GroupKey groupKey = (GroupKey)keyObject;
                JsonObject groupSyncObject = getGroupKeyObject(groupArray, groupKey.getGroupId());
                groupSyncObject.addProperty("group_id", groupKey.getGroupId());

                JsonObject keyObj = new JsonObject();
                keyObj.addProperty("key", groupKey.getKey());
                keyObj.addProperty("hash_id", groupKey.getHashId());

                JsonArray groupKeys;
                if (groupSyncObject.has("group_keys")) {
                    groupKeys = groupSyncObject.get("group_keys").getAsJsonArray();
                } else {
                    groupKeys = new JsonArray();
                    groupSyncObject.add("group_keys", groupKeys);
                }
                groupKeys.add(keyObj);

                if (!groupArray.contains(groupSyncObject)) {
                    groupArray.add(groupSyncObject);
                }
            }
        }

        jsonObject.add("user", contactArray);
        jsonObject.add("group", groupArray);

        // The account's private key from preferences passes through shuffleRSAPrivateKey before
        // being stored under "pri_key", so the payload carries a transformed form of it.
        String privateKey = PreferenceUtil.getInstance().getPrivateKey(account);
        SecureKeyUtil secureKeyUtil = SecureKeyUtil.getInstance();
        privateKey = secureKeyUtil.shuffleRSAPrivateKey(privateKey);
        jsonObject.addProperty("pri_key", privateKey);

        return jsonObject.toString();
    }

    /**
     * Linear search of contactArray by user_name. When nothing matches, the new object is returned
     * without being added, and the caller appends it. Every entry must have a string user_name,
     * which holds for entries made here.
     */
    private JsonObject getContactKeyObject(JsonArray contactArray, Contact contact) {
        JsonObject object = null;
        Iterator iterator = contactArray.iterator();
        while (iterator.hasNext()) {
            JsonElement element = (JsonElement)iterator.next();
            JsonObject tempObject = element.getAsJsonObject();
            if (tempObject.get("user_name").getAsString().equals(contact.getAccountName())) {
                object = tempObject;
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
     * Same lookup as getContactKeyObject but matched on the numeric group_id; a new object is
     * again left for the caller to append.
     */
    private JsonObject getGroupKeyObject(JsonArray groupArray, long groupID) {
        JsonObject object = null;

        Iterator iterator = groupArray.iterator();
        while (iterator.hasNext()) {
            JsonElement element = (JsonElement)iterator.next();
            JsonObject tempObject = element.getAsJsonObject();
            if (tempObject.get("group_id").getAsLong() == groupID) {
                object = tempObject;
                break;
            }

        }

        if (object == null) {
            object = new JsonObject();
            object.addProperty("group_id", groupID);
        }

        return object;
    }


    /**
     * Resolves a contact-style QR code. In anti-stress mode the result is always "not found" with
     * no network request. Invalid content shows the invalid-contact dialog. A code with a token
     * goes to the server; otherwise the account id decides: empty is invalid, an "@" id listed in
     * getCSDSearchInfo is searched as a normal user without the "@", any other "@" id as a bot,
     * and the rest as a normal user.
     */
    public void checkQRCodeContact(String qrCode) {
        if (PreferenceUtil.getInstance().getInAntiStressMode()) {
            showNotFound();
            return;
        }

        if (!QRCodeUtil.checkValidQRCodeContent(qrCode)) {
            showInvalidContactDialog();
        }
        else {
            // Cleared so that adding a friend from a code without a token uses addFriend instead
            // of postQrcodeAction; getQrcodeInfo sets it again for friend and group tokens.
            qrCodeToken = "";
            String token = QRCodeUtil.getQRCodeToken(qrCode);

            if (!token.isEmpty()) {
                getQrcodeInfo(token);
            }
            else  {
                String acctID = QRCodeUtil.getAddContactAccountID(qrCode).trim();
                if (acctID.isEmpty()) {
                    showInvalidContactDialog();
                } else  if (acctID.startsWith("@")) {
                    // For example, a listed "@name" is searched as the normal user "name", while
                    // an unlisted "@name" goes through the bot lookup with the "@" kept.
                    if (getCSDSearchInfo().containsKey(acctID)) {
                        String actNm = acctID.substring(1);
                        searchNormalUser(actNm);
                    } else {
                        searchBotAccount(acctID);
                    }
                } else {
                    searchNormalUser(acctID);
                }
            }
        }
    }

    /*****************************
     * scan QR code token
     *************************/
    private void getQrcodeInfo(final String token) {
        if (mListener != null) {
            mListener.showProgressDialog();
        }
        AccountManager manager = AccountManager.getInstance();
        long accountID = PreferenceUtil.getInstance().getAccountId(account);
        String accountToken = PreferenceUtil.getInstance().getToken(account);

        Observable<JSONObject> observable = manager.getQrcodeInfo(accountID, accountToken, token);

        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((JSONObject jsonObject) -> {
                    if (jsonObject.getInt("status") == 1) {
                        JSONObject dataObject = jsonObject.getJSONObject("data");
                        long creator = dataObject.getLong("creator");

                        int type = dataObject.getInt("type");
                        switch (type) {
                            case 0: { // friend
                                getProfileById(creator);
                                // Set right after the profile request starts; the reply comes
                                // later on the main thread, so the token is in place before the
                                // contact card and its add-friend button exist.
                                qrCodeToken = token;
                                break;
                            }
                            case 1: { // group
                                qrCodeToken = token;
                                if (mListener != null) {
                                    mListener.hideProgressDialog();
                                }
                                String title = dataObject.getString("title");
                                int inCount = dataObject.getInt("memberCount");
                                String groupPhotoKey = dataObject.getString("photoKey");


                                // In a group code the "creator" field carries the group id; if the
                                // account is already a member, the group card replaces the invite.
                                GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(creator);
                                if (groupInfo != null) {
                                    boolean isMember = false;
                                    if (Tools.getGroupMemberList(groupInfo.getMemberList()).contains(account)) {
                                        isMember = true;
                                    }
                                    if (isMember) {
                                        showGroupContactDialog(groupInfo);
                                        break;
                                    }
                                }
                                // Without a photo key the invite shows no image, and a failed
                                // download also falls back to a null path, so the invite appears
                                // either way.
                                if (!groupPhotoKey.isEmpty() && !Tools.isNullOrEmpty(groupPhotoKey)) {
                                    FileManager fileManager = FileManager.getInstance();
                                    Observable<String> photoOb = fileManager.downloadGroupPhotoByPhotoKey(creator, groupPhotoKey, account);
                                    photoOb.subscribeOn(Schedulers.io())
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe((filePath) -> {
                                                showGroupInviteView(creator, filePath, title, inCount);
                                            }, throwable -> {
                                                showGroupInviteView(creator, null, title, inCount);
                                            });
                                } else {
                                    showGroupInviteView(creator, null, title, inCount);
                                }

                                break;
                            }
                            // For an event the id comes from the same "creator" field.
                            case 4: // event
                                mListener.hideProgressDialog();
                                long eventId = dataObject.getLong("creator");
                                mListener.goEventTask(eventId);
                                break;
                            case 3: // sticker
                                mListener.hideProgressDialog();
                                JSONObject productObject = dataObject.getJSONObject("product");
                                StickerProductBean productBean = new StickerProductBean(productObject);
                                // The parsed product is cached in GlobalData under its product id
                                // before the host opens the sticker detail by that id.
                                GlobalData.getInstance(account).putStickerProductBean(productBean.getProductId(), productBean);
                                mListener.goStickerDetail(productBean.getProductId());
                                break;
                            default:
                                if (mListener != null) {
                                    mListener.hideProgressDialog();
                                }
                                showNotFound();
                                break;
                        }
                    } else {
                        // A non-1 status hides progress and shows both the error toast and the
                        // not-found dialog.
                        if (mListener != null) {
                            mListener.hideProgressDialog();
                            mListener.showErrorToast();
                        }
                        showNotFound();
                    }
                }, (Throwable t) -> {
                    if (mListener != null) {
                        mListener.hideProgressDialog();
                    }
                    showNotFound();
                });
    }


    /**
     * Inserts a local group row for the joined group id with empty text fields.
     */
    private void createGroup(long groupId) {
        SecureCommDBManager.getInstance(account).createNewGroup(groupId, "", "", "", "", "", 1, 1);
    }

    /**
     * Does nothing unless the host activity is resumed. The six callbacks, in order, open the
     * group photo, the tag screen, the room settings, toggle favorite, open the chat and list the
     * members.
     */
    public void showGroupContactDialog(final GroupInfo groupInfo) {
        if (!Tools.isActivityResumed((AppCompatActivity) mActivity)) {
            return;
        }
        ArrayList tagList = SecureCommDBManager.getInstance(account).getTagList(groupInfo);

        FunctionViewUtil.getInstance().showGroupContactDialog(mActivity, groupInfo, tagList,
                v -> {
                    goGroupThumbDetailView(groupInfo);
                },
                v -> {
                    ((BaseActivity) mActivity).gotoTagActivity(groupInfo);
                },
                v -> {
                    goSettingActivity(groupInfo);
                },
                v -> {
                    // The favorite flag is flipped in memory, saved to the database, and the
                    // tapped icon is swapped to match.
                    groupInfo.setFavorite(!groupInfo.getFavorite());
                    SecureCommDBManager.getInstance(account).updateGroupFavorite(groupInfo);
                    if (v instanceof ImageView) {
                        ((ImageView) v).setImageResource(groupInfo.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                    }
                },
                v -> {
                    goGroupChatRoom(groupInfo);
                },
                v -> {
                    goGroupMemberList(groupInfo);
                }, account);
    }
    private void loadImage2(ImageView imageView, String imageUrl) {
        // decodeFile returns null when the file cannot be decoded, which leaves the ImageView
        // empty.
        Bitmap myBitmap = BitmapFactory.decodeFile(imageUrl);
        imageView.setImageBitmap(myBitmap);
    }
    /**
     * The group is set as current in DataManager before the chat activity starts with request code
     * 16; the card dialog is then closed.
     */
    public void goGroupChatRoom(GroupInfo groupInfo) {

        DataManager.getInstance().setCurrentGroup(groupInfo);

        Intent intent = new Intent(mActivity, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        ((BaseActivity) mActivity).goActivityForResult(intent, 16);

        FunctionViewUtil.getInstance().hideDialog();
    }
    private void goSettingActivity(GroupInfo tag) {
        // Group rooms are keyed as "g" plus the group id for the settings screen, which is opened
        // with request code 21.
        String accountName = "g" + tag.getId();
        Intent intent = new Intent(mActivity, ChatroomSettingActivity.class);
        intent.putExtra("PARAM_ROOM_DATA", accountName);
        ((BaseActivity) mActivity).goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }
    private void goGroupThumbDetailView(GroupInfo groupInfo) {
        // Looks up the "o" variant of the group thumbnail; an empty path opens nothing.
        String imagePath = PictureUtil.getGroupThumbPath(mActivity, String.valueOf(groupInfo.getId()), "o", account);
        if (!imagePath.isEmpty()) {
            showGroupContactImageViewer(imagePath);
        }
    }
    private void showGroupContactImageViewer(String imagePath) {
        ContactCardImageOverlayView contactCardImageOverlayView = new ContactCardImageOverlayView(mActivity);
        contactCardImageOverlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener((View v) -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });
        OnDismissListener onDismissListener = () -> {

        };
        List<String> userImages= new ArrayList<>();
        userImages.add(imagePath);
        // The viewer shows just the single image, and the stored reference lets the overlay's back
        // button dismiss it.
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(mActivity, userImages, (imageView, image) -> loadImage2(imageView, image))
                .withOverlayView(contactCardImageOverlayView)
                .withDismissListener(onDismissListener)
                .allowSwipeToDismiss(true)
                .show();
    }
    private void goGroupMemberList(GroupInfo groupInfo) {

        DataManager.getInstance().setCurrentGroup(groupInfo);

        Intent intent = new Intent(mActivity, GroupContactActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        ((BaseActivity) mActivity).goActivity(intent);

        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Set when a QR token resolves to a friend or group; read by AddFriendOnClickListener and the
     * group invite button, and cleared by checkQRCodeContact.
     */
    private String qrCodeToken = "";
    /**
     * Fetches a profile by user id and shows its card through updateResultView. The JSON reply is
     * parsed again with Gson, and only the first element of "data" is used; an empty or missing
     * "data" array, a parse error or a request failure shows the error toast and hides progress.
     */
    private void getProfileById(long profileID) {

        AccountManager manager = AccountManager.getInstance();
        long accountID = PreferenceUtil.getInstance().getAccountId(account);
        String accountToken = PreferenceUtil.getInstance().getToken(account);

        Observable<JSONObject> observable = manager.getProfileByUserId(accountID, accountToken, profileID);

        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((JSONObject response) -> {
                    try {
                        JsonObject asJsonObject = new JsonParser().parse(response.toString()).getAsJsonObject();

                        if (asJsonObject.has("data")) {
                            com.google.gson.JsonArray array = asJsonObject.getAsJsonArray("data");
                            if (array.size() > 0) {
                                JsonObject data = array.get(0).getAsJsonObject();
                                // The progress dialog hides after updateResultView returns, which
                                // may be before a photo download started there has finished.
                                UserProfileBean bean = ConstantUtil.handleUserProfile(data);
                                updateResultView(bean.getUserName(), bean.getNickname(), bean.getPhoto());
                                if (mListener != null) {
                                    mListener.hideProgressDialog();
                                }

                            } else {
                                if (mListener != null) {
                                    mListener.showErrorToast();
                                    mListener.hideProgressDialog();
                                }
                            }

                        } else {
                            if (mListener != null) {
                                mListener.showErrorToast();
                                mListener.hideProgressDialog();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mListener != null) {
                            mListener.showErrorToast();
                            mListener.hideProgressDialog();
                        }
                    }
                }, (Throwable t) -> {
                    if (mListener != null) {
                        mListener.showErrorToast();
                        mListener.hideProgressDialog();
                    }
                    t.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(t);

                });
    }



    /**
     * Plain one-button dialog, also used by several lookups when nothing is found.
     */
    public void showNotFound() {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setTitle("")
                .setMessage(getString(R.string.msg_not_found))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    public void showInvalidContactDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setTitle("")
                .setMessage(getString(R.string.invalid_contact))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    /**
     * Searches a user by name. It succeeds only with status 1, non-null data and a type of 1 or 4,
     * in which case the card is shown from the result's name, nickname and photo; any other reply
     * or a failure hides progress and shows "not found".
     */
    private void searchNormalUser(final String userName) {

        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                // Stored in the field, so the last search result stays available after this
                // callback.
                accountData = (SearchContactData) object;
                if (accountData.getStatus() == 1 && accountData.getData() != null &&
                        (accountData.getData().getType() == 1 || accountData.getData().getType() == 4)) {
                    updateResultView(accountData.getData().getUserName(), accountData.getData().getNickname(),
                            accountData.getData().getPhoto());
                } else {
                    if (mListener != null) {
                        mListener.hideProgressDialog();
                    }
                    showNotFound();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                if (mListener != null) {
                    mListener.hideProgressDialog();
                }
                showNotFound();
            }
        };

        if (mListener != null) {
            mListener.showProgressDialog();
        }
        AccountManager.getInstance().searchUser(onResponseListener, account,
                PreferenceUtil.getInstance().getToken(account),
                PreferenceUtil.getInstance().getAccountId(account), userName);
    }

    /**
     * Looks up a bot by its "@" name and stores the parsed bean, with the account name taken from
     * the input because it is set after parsing. Status 1 shows its card and any other status
     * shows "not found".
     */
    private void searchBotAccount(final String userName) {
        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                Log.d(TAG, "searchBotAccount success: " + object);
                JSONObject jsonObject = (JSONObject) object;
                GetBotInfoBean bean = new GetBotInfoBean();
                bean.parseFromJsonObject(jsonObject);
                bean.setBotAccountName(userName);
                tempBotInfoBean = bean;
                if (bean.getStatus() == 1) {
                    updateResultView(bean.getBotAccountName(), bean.getDisplayName(), bean.getPhotoKey());
                } else {
                    showNotFound();
                }

                // The bot chat key is requested whatever the status was, using the id and key
                // version from the parsed bean.
                getBotAccountKey(bean.getBotAccountID(), bean.getKeyVer());

                if (mListener != null) {
                    mListener.hideProgressDialog();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                if (mListener != null) {
                    mListener.hideProgressDialog();
                    mListener.showErrorToast();
                }
            }
        };

        if (mListener != null) {
            mListener.showProgressDialog();
        }
        AccountManager.getInstance().getBotInfo(onResponseListener, account, PreferenceUtil.getInstance().getToken(account),
                userName);
    }

    private void getBotAccountKey(long botAccountID, long verNo) {
        // Wraps the stored public key in PEM header and footer lines before sending it with the
        // bot id and key version.
        String publicKey = "-----BEGIN PUBLIC KEY-----\n" + PreferenceUtil.getInstance().getPublicKey(account) + "\n" + "-----END PUBLIC KEY-----";

        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                GetBotChatKeyBean bean = new GetBotChatKeyBean();
                // A successful reply is only stored in the field; failures show the error toast.
                bean.parseFromJsonObject(jsonObject);
                tempBotChatKeyBean = bean;
            }

            @Override
            public void onRequestFail(Exception e) {
                if (mListener != null) {
                    mListener.showErrorToast();
                }
            }
        };
        AccountManager.getInstance().getBotChatKey(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), botAccountID, verNo, publicKey);
    }
    /**
     * Builds a new map on each call with eleven "@" handles, each mapped to the same text without
     * the "@"; checkQRCodeContact only checks its keys.
     */
    public static HashMap<String, String> getCSDSearchInfo() {
        HashMap<String, String> csdSearchInfo = new HashMap<>();
        csdSearchInfo.put("@maxbet","maxbet");
        csdSearchInfo.put("@bong88","bong88");
        csdSearchInfo.put("@keo68","keo68");
        csdSearchInfo.put("@eu88","eu88");
        csdSearchInfo.put("@eu88csd","eu88csd");
        csdSearchInfo.put("@maxbetcsd","maxbetcsd");
        csdSearchInfo.put("@bong88csd","bong88csd");
        csdSearchInfo.put("@keo68csd","keo68csd");
        csdSearchInfo.put("@maxbet_agent","maxbet_agent");
        csdSearchInfo.put("@eu88_agent","eu88_agent");
        csdSearchInfo.put("@bong88_agent","bong88_agent");
        return csdSearchInfo;
    }
    /**
     * Gets or creates the local contact, then shows its card. For "@" names a non-empty photo key
     * is set on the object in memory only. For other names, a non-empty key that differs from the
     * stored one first triggers a photo download, and the card is shown after it ends; a matching
     * or empty key shows the card at once.
     */
    private void updateResultView(String userName, String nickName, String photoKey) {
        Contact contact = getOrCreateContact(userName, nickName);

        if (userName.startsWith("@")) {
            if (photoKey != null && photoKey.length() > 0) {
                contact.setPhotoKey(photoKey);
            }
            showContactCard(contact);
        } else {
            if (!Tools.isEmptyThumbKey(photoKey)) {
                if (!Tools.isEmptyThumbKey(contact.getPhotoKey()) && contact.getPhotoKey().equals(photoKey)) {
                    showContactCard(contact);
                } else {
                    // After the download the cached thumbnail is dropped and the contact is read
                    // again, so the card shows the new photo data.
                    PictureUtil.downloadPhotoFile(SecureCommApplication.getInstance(), userName, new PictureUtil.OnFinishListener() {
                        @Override
                        public void finish() {
                            ImageCache.getInstance().removeContactThumb(userName, account);

                            // The download may finish after the user has left the screen; in that
                            // case no card is shown.
                            if (!Tools.isActivityResumed((AppCompatActivity) mActivity)) {
                                return;
                            }

                            // The download callback thread is not known to be the UI thread, so
                            // the card is posted there.
                            UiThreadUtil.runOnUiThread(() -> {
                                Contact contact = getOrCreateContact(userName, nickName);
                                showContactCard(contact);
                            });
                        }
                    }, photoKey, account);

                }

            } else {
                showContactCard(contact);
            }
        }
    }
    /**
     * Returns the stored contact, or inserts a new non-friend contact with the given nickname. For
     * any name other than the account's own, it also asks the MQTT manager to fetch the profile
     * from the server.
     */
    private Contact getOrCreateContact(String userName, String nickName) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(userName);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(userName, nickName, "", 0L, false, false);
            if (!userName.equals(account)) {
                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
            }
        }
        return contact;
    }

    /**
     * Joins a group with the scanned token. Status 1 creates the local group row and opens the
     * group chat; status 57 shows the blocked dialog; other statuses only hide progress, and a
     * request failure is logged and sent to Crashlytics.
     */
    public void groupInviteByQRCodeToken(final String token, final long groupId) {
        if (mListener != null) {
            mListener.showProgressDialog();
        }

        AccountManager manager = AccountManager.getInstance();
        long accountID = PreferenceUtil.getInstance().getAccountId(account);
        String accountToken = PreferenceUtil.getInstance().getToken(account);

        Observable<JSONObject> observable = manager.postQrcodeAction(accountID, accountToken, token);
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((JSONObject jsonObject) -> {
                    if (mListener != null) {
                        mListener.hideProgressDialog();
                    }
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        createGroup(groupId);
                        goGroupChatActivity(groupId);
                    } else if (status == 57) {
                        showBlockByChatroomDialog();
                    }
                }, (Throwable t) -> {
                    if (mListener != null) {
                        mListener.hideProgressDialog();
                    }
                    t.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(t);

                });
    }
    /**
     * Header text built by the invite button and passed to the group chat as an extra.
     */
    private String tempHeader = "";

    public void goGroupChatActivity(long groupId) {
        Intent intent = new Intent(mActivity, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupId);
        intent.putExtra("KEY_GROUP_TEMP_HEADER", tempHeader);
        ((BaseActivity) mActivity).goActivity(intent);
    }
    public void showBlockByChatroomDialog() {
        AlertDialog alertDialog = null;
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(mContext, Tools.getResourceId(mContext, R.attr.customDialogStyleMoreWidth));
        mAlertBuilder.setTitle("");
        mAlertBuilder.setMessage(getString(R.string.item_join_group_invalid_desc));
        mAlertBuilder.setPositiveButton(getString(R.string.btn_ok), null);
        mAlertBuilder.setCancelable(true);
        alertDialog = mAlertBuilder.show();
    }
    /**
     * Does nothing unless the host activity is resumed. The join button closes the dialog, builds
     * a header that counts the joining user, and posts the join with the stored QR token: "Team"
     * with 4 members gives "Team(5)".
     */
    public void showGroupInviteView(long groupId, String path, String groupName, int memberCount) {
        if (!Tools.isActivityResumed((BaseActivity) mActivity)) {
            return;
        }

        FunctionViewUtil.getInstance().showGroupInviteDialog(mActivity, groupId, path, groupName, memberCount, v -> {
            FunctionViewUtil.getInstance().hideDialog();
            tempHeader = groupName + "(" + (memberCount + 1) + ")";
            groupInviteByQRCodeToken(qrCodeToken, groupId);
        }, account);
    }
    /**
     * Picks a card by contact type: nothing for the account itself, the bot card for bot friends,
     * the full card for other friends, and an add-friend card for non-friends.
     */
    public void showContactCard(Contact contact) {
        if (contact.getAccountName().equals(account)) {
            return;
        }
        // The bot card has four actions in order: toggle favorite, settings, open chat and share.
        if (contact.isFriend()) { // friend.
            if (contact.isBotAccount()) {
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(mActivity, contact, v -> {
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (v instanceof ImageView) {
                                ((ImageView) v).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        v -> {
                            goSettingActivity(contact);
                        },
                        v -> {
                            ChatRoom chatroom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
                            goChatRoom(contact, chatroom, true);
                        },
                        v -> {
                            shareContact(contact);
                        }, false, account);
            } else {
                ArrayList tagList = SecureCommDBManager.getInstance(account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(mActivity, contact, tagList,
                        v -> {
                            goContactThumbDetailView(contact);
                        },
                        v -> {
                            goTagActivity(contact);
                        },
                        v -> {
                            shareContact(contact);
                        },
                        v -> {
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (v instanceof ImageView) {
                                ((ImageView) v).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        v -> {
                            goSettingActivity(contact);
                        },
                        v -> {
                            // Chat, audio and video all require the contact to have a key;
                            // otherwise the no-key dialog is shown.
                            if (contact.haveKey() || contact.isBotAccount()) {
                                goChatRoom(contact, getOrCreateChatroom(contact), true);
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        v -> {
                            // The second argument selects video: false here gives an audio call
                            // and the next action passes true.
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
                        }, contact.getAccountName().equals(account), account);
            }
        } else { // non-friend.
            // For non-friends the card offers only adding the contact and viewing the photo.
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(mActivity, contact,
                    new AddFriendOnClickListener(contact),
                    v -> {
                        goContactThumbDetailView(contact);
                    }, account);
        }
    }
    private void goSettingActivity(Contact contact) {
        // The chat room is created first if needed so its id can go to the settings screen,
        // together with "c" plus the account name as the room key.
        ChatRoom room = getOrCreateChatroom(contact);
        Intent intent = new Intent(mActivity, ChatroomSettingActivity.class);
        intent.putExtra("PARAM_ROOM_DATA", "c"+contact.getAccountName());
        intent.putExtra("EXTRA_CHAT_ROOM_ID", room.getId());
        ((BaseActivity) mActivity).goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }
    /**
     * Builds a contact-info message for the account name and opens the forward screen in
     * share-contact mode with it.
     */
    private void shareContact(Contact contact) {
        String message = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());

        Intent intent = new Intent(mActivity, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        bundle.putString("PARAM_MESSAGE", message);
        intent.putExtras(bundle);
        ((BaseActivity) mActivity).goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }
    private void goTagActivity(Contact contact) {
        Intent intent = new Intent(mActivity, TagsCheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("PARAM_TAG_IS_GROUP", false);
        bundle.putParcelable("PARAM_TAG_CONTACT", contact);
        intent.putExtras(bundle);

        ((BaseActivity) mActivity).goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }
    /**
     * Returns the stored room for the contact; if none exists it keeps creating a room and reading
     * it back until the read returns one, so callers always get a non-null room.
     */
    private ChatRoom getOrCreateChatroom(Contact contact) {
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());

        if (chatRoom == null) {
            while (true) {
                long chatRoomId = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(chatRoomId);
                if (chatRoom != null) {
                    break;
                }
            }
        }

        return chatRoom;
    }

    /**
     * Add-friend button of the non-friend card; it shows progress and then adds through the
     * scanned QR token when one is stored, or through a plain friend request otherwise.
     */
    public class AddFriendOnClickListener implements View.OnClickListener {
        Contact contact;

        AddFriendOnClickListener(Contact contact) {
            this.contact = contact;
        }

        @Override
        public void onClick(View view) {
            if (mListener != null) {
                mListener.showProgressDialog();
            }
            if (!qrCodeToken.isEmpty()) {
                addFriendByQRCodeToken(contact, qrCodeToken);
            } else {
                modifyContact(contact);
            }
        }
    }
    /**
     * Sends a friend request for the contact; the type is 1 for normal names and 0 for "@" names.
     */
    private void modifyContact(final Contact contact) {


        long Id = PreferenceUtil.getInstance().getAccountId(account);
        String token = PreferenceUtil.getInstance().getToken(account);

        AccountManager manager = AccountManager.getInstance();
        Observable<?> observable = manager.addFriend(Id, token, contact.getAccountName(), !contact.getAccountName().startsWith("@") ? 1 : 0);

        // observeOn comes before map, so the Gson mapping of the reply into ContactData runs on
        // the main thread.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(object -> {
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.create();
                    return DataManager.fromJson(gson, object.toString(), ContactData.class);
                })
                .subscribe(contactData -> {
                    if (mListener != null) {
                        mListener.hideProgressDialog();
                    }

                    // Status 1 marks the contact as friend and new friend in memory and in the
                    // database, updates the global cache, refreshes the profile, drops it from
                    // recommendations and closes the card.
                    if (contactData.getStatus() == 1) {
                        contact.setFriend(true);
                        contact.setNewFriend(true);
                        SecureCommDBManager.getInstance(account).updateFriend(contact.getAccountName(), true);
                        SecureCommDBManager.getInstance(account).updateNewFriend(contact.getAccountName(), true);

                        GlobalData.getInstance(account).addContact(contact);
                        MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                        RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);

                        FunctionViewUtil.getInstance().hideDialog();

                        // A bot gets its card shown again, now the friend version; other contacts
                        // go to the tag screen.
                        if (contact.isBotAccount()) {
                            showContactCard(contact);
                        } else {
                            goTagActivity(contact);
                        }

                    } else if (contactData.getStatus() == 802) {
                        // Status 802 means too many friends and shows that warning; other statuses
                        // show the error toast.
                        FunctionViewUtil.getInstance().hideDialog();
                        DialogUtil.getInstance().showFriendTooMuchWarringDialog((AppCompatActivity) mActivity);
                    } else {
                        if (mListener != null) {
                            mListener.showErrorToast();
                        }
                    }
                }, (Throwable t) -> {
                    if (mListener != null) {
                        mListener.hideProgressDialog();
                        mListener.showErrorToast();
                    }
                    t.printStackTrace();
                });
    }
    /**
     * Same result handling as modifyContact, but the request is postQrcodeAction with the scanned
     * token instead of a plain friend request.
     */
    private void addFriendByQRCodeToken(final Contact contact, final String token) {

        AccountManager manager = AccountManager.getInstance();
        long accountID = PreferenceUtil.getInstance().getAccountId(account);
        String accountToken = PreferenceUtil.getInstance().getToken(account);

        Observable<JSONObject> observable = manager.postQrcodeAction(accountID, accountToken, token);

        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(object -> {
                    GsonBuilder builder = new GsonBuilder();
                    Gson gson = builder.create();
                    return DataManager.fromJson(gson, object.toString(), ContactData.class);
                })
                .subscribe(contactData -> {
                    if (mListener != null) {
                        mListener.hideProgressDialog();
                    }

                    if (contactData.getStatus() == 1) {

                        contact.setFriend(true);
                        contact.setNewFriend(true);
                        SecureCommDBManager.getInstance(account).updateFriend(contact.getAccountName(), true);
                        SecureCommDBManager.getInstance(account).updateNewFriend(contact.getAccountName(), true);

                        GlobalData.getInstance(account).addContact(contact);
                        MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                        RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);

                        FunctionViewUtil.getInstance().hideDialog();

                        if (contact.isBotAccount()) {
                            showContactCard(contact);
                        } else {
                            goTagActivity(contact);
                        }
                    } else if (contactData.getStatus() == 802) {
                        FunctionViewUtil.getInstance().hideDialog();
                        DialogUtil.getInstance().showFriendTooMuchWarringDialog((AppCompatActivity) mActivity);
                    } else {
                        if (mListener != null) {
                            mListener.showErrorToast();
                        }
                    }
                }, (Throwable t) -> {
                    if (mListener != null) {
                        mListener.hideProgressDialog();
                        mListener.showErrorToast();
                    }
                    t.printStackTrace();
                });
    }
    /**
     * Opens the "o" variant of the contact's thumbnail in the viewer; an empty path opens nothing.
     */
    private void goContactThumbDetailView(Contact contact) {
        String imagePath = PictureUtil.getThumbPath(contact.getAccountName(), "o", account);
        if (!imagePath.isEmpty()) {
            showContactImageViewer(imagePath);
        }
    }
    private void showContactImageViewer(String imagePath) {
        ContactCardImageOverlayView contactCardImageOverlayView = new ContactCardImageOverlayView(mActivity);
        contactCardImageOverlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener((View v) -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });
        OnDismissListener onDismissListener = () -> {

        };
        List<String> userImages= new ArrayList<>();
        userImages.add(imagePath);
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(mActivity, userImages, (imageView, image) -> loadImage(imageView, image))
                .withOverlayView(contactCardImageOverlayView)
                .withDismissListener(onDismissListener)
                .allowSwipeToDismiss(true)
                .show();
    }
    /**
     * Unlike loadImage2, display goes through Tools instead of decoding the file directly.
     */
    private void loadImage(ImageView imageView, String imageUrl) {
        Tools.displayImageFromFilePathFull(mActivity, imageView, imageUrl);
    }

    private void goEditNickName(Contact contact) {
        Bundle bundle = new Bundle();
        bundle.putInt("PARAM_UPDATE_TYPE", 1); // 1 for update nickname

        bundle.putParcelable("PARAM_CONTACT", contact);
        if (mListener != null) {
            mListener.goActivity(ChangeNicknameActivity.class, bundle);
        }

        FunctionViewUtil.getInstance().hideDialog();
    }
    /**
     * One-button dialog shown when chat or a call is tried with a contact that has no key.
     */
    private void showNoKeyDialog() {
        AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                .setTitle("")
                .setMessage(mContext.getString(R.string.no_key_friend))
                .setPositiveButton(mContext.getResources().getString(R.string.btn_ok), null)
                .show();
    }

    /**
     * Runs checks in order, each of which may stop the call: calling is enabled, camera and
     * microphone permissions are granted (otherwise they are requested and the method returns),
     * and no call is active. Only then does it log the invite event and start the call activity
     * with request code 500.
     */
    public void goFreeCallActivity(Contact contact, boolean isVideo) {
        if (!GlobalData.isEnableCall()) {
            String message = getString(R.string.device_no_permission);
            if (mListener != null) {
                mListener.showAlertDialog(null, message, R.string.btn_ok);
            }
            return;
        }

        if (!PermissionUtil.checkPermission(mActivity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            ((BaseActivity) mActivity).useOutsideApp = true;
            PermissionUtil.askPermission(mActivity, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }

        // Since && binds tighter than ||, the call is busy when an RTC call is not idle and its
        // activity exists, or when a group call is not idle, or when a phone call is in progress.
        if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle && RtcCallActivity.getInstance() != null
                || GroupCallActivity.isGroupCallStateIdle() == false
                || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setTitle("")
                    .setMessage(getString(R.string.callout_busy))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            return;
        }

        if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle && RtcCallActivity.getInstance() != null
                || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setTitle("")
                    .setMessage(getString(R.string.callout_busy))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            return;
        }

        Log.writeEventLogToFireBase(Log.K_mobile_Call_invite, null, mActivity);
        String callType = "audio";
        if (isVideo) {
            callType = "video";
        }

        if (mListener != null) {
            mListener.setUseOutSideApp(true);
        }
        // Started from the fragment with request code 500; the host was flagged just before as
        // being used from outside the app.
        startActivityForResult(IntentUtil.getRtcCallOutIntent(mActivity, contact, callType, TAG), 500);
        FunctionViewUtil.getInstance().hideDialog();
    }
    public void goChatRoom(Contact contact, ChatRoom room, boolean bEndDialog) {
        // A room of type 2 opens the announcement room even if the contact is null; a null contact
        // otherwise returns before the dialog is closed; everything else opens the default chat
        // room. Both use request code 16 through the host.
        if (room != null && room.getType() == 2) {
            Intent intent = new Intent(mContext, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);

            if (mListener != null) {
                mListener.goActivityForResult(intent, 16);
            }
        }
        else if (contact == null) {
            return;
        }
        else {
            Intent intent = new Intent(mContext, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);

            if (mListener != null) {
                mListener.goActivityForResult(intent, 16);
            }
        }
        if (bEndDialog) {
            FunctionViewUtil.getInstance().hideDialog();
        }
    }
    /**
     * Callbacks the host activity must provide: progress and error feedback, navigation, the
     * QR-login verify dialog and ticket storage, call bookkeeping, and the sticker and event
     * screens.
     */
    interface OnDeviceFragmentInteractionListener {
        void showProgressDialog();

        void hideProgressDialog();

        void goActivityForResult(Intent intent, int requestCode);

        void goActivity(Class<?> clsName, Bundle bundle);

        void showErrorToast();

        void showQrCodeLogInVerifyDialog(String deviceName);

        void setTicketId(String ticketId);

        void finishWithAnimate();

        void showAlertDialog(String title, String message, int resourceID);

        void setUseOutSideApp(boolean isUseOutSide);

        void goStickerDetail(int productId);

        void goEventTask(long eventId);
    }
}
