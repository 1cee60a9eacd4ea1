/*
 * Shows an encrypted login QR code and polls the server until a login for this device is
 * confirmed. On each resume or reload tap, the device id is read from preferences, or fetched once
 * and stored. A login ticket is then requested for that id. A payload holding the ticket, the
 * device id, a freshly generated AES key and the device name is Base64-encoded, AES-encrypted with
 * the key and IV derived in the fields, and drawn as the QR image. Polling then runs every five
 * seconds on the main-thread handler until the server reports success, the five-minute window
 * ends, or the fragment pauses. A poll carrying a JWT supplies the account data, which is saved to
 * preferences before the host is told through loginSuccess.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.DeviceName;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.view.util.JWTUtils;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.Map;

import org.json.JSONObject;

public class ScanQrCodeToLoginDialogFragment extends DialogFragment {

    private static final String TAG = ScanQrCodeToLoginDialogFragment.class.getSimpleName();
    public CallbackResult callbackResult;
    private String authRootKey="YOUR_AUTH_ROOT_KEY";
    private String authRootIv="YOUR_AUTH_ROOT_IV";

    /**
     * Both values are derived once per instance from the constant strings: the IV as an MD5 digest
     * and the key as a SHA-256 digest. Every encryptAESMessage call in getLoginTicket uses them.
     */
    private String ivStr = SecureKeyUtil.getInstance().getMD5(authRootIv);
    private String keyStr = SecureKeyUtil.getInstance().byteToSHA256(authRootKey.getBytes());
    private View root_view;
    private ImageView qrCodeImg;
    private TextView qrcodeToturial,pleaseScanContentTxt,pleaseScanDesTxt;
    private ImageButton backBtn,qrCodeReloadImg;
    private ImageView qrCodeMask;
    /**
     * encodeKey is regenerated for each ticket and is the key stored for the account on login.
     * mDeviceName, mTicketId and mDeviceId are set in getLoginTicket and sent with every
     * checkLogin poll.
     */
    private String encodeKey,mDeviceName,mTicketId;
    private Long mDeviceId;
    /**
     * The handler is created in onCreateView on the main thread, so anything the network callbacks
     * post here runs on the UI thread.
     */
    private Handler mHandler;
    /**
     * Milliseconds the current QR code has been polled. It grows by 5000 per poll and is reset to
     * 0 before each new code.
     */
    private long qrCodeExistTime=0;

    public void setOnCallbackResult(CallbackResult callbackResult) {
        this.callbackResult = callbackResult;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        root_view=inflater.inflate(R.layout.dialog_scan_qrcode_to_login_fragment, container, false);
        qrCodeImg=root_view.findViewById(R.id.qrCodeImg);
        qrCodeMask=root_view.findViewById(R.id.qrCodeMask);
        qrCodeMask.setVisibility(View.GONE);
        qrcodeToturial=root_view.findViewById(R.id.qrcodeToturial);
        pleaseScanContentTxt=root_view.findViewById(R.id.pleaseScanContentTxt);
        pleaseScanDesTxt=root_view.findViewById(R.id.pleaseScanDesTxt);

        backBtn=root_view.findViewById(R.id.backBtn);
        qrCodeReloadImg=root_view.findViewById(R.id.qrCodeReloadImg);
        qrCodeReloadImg.setVisibility(View.GONE);
        // Requests a fresh ticket and QR code after expiry or failure. Resetting the counter keeps
        // the new polling loop from expiring at once.
        qrCodeReloadImg.setOnClickListener(v->{
            qrCodeExistTime=0;
            qrCodeMask.setVisibility(View.GONE);
            qrCodeReloadImg.setVisibility(View.GONE);
            getDeviceId();
        });
        backBtn.setOnClickListener(v->{
            if (callbackResult != null)
                callbackResult.closeDialog();
        });
        qrcodeToturial.setOnClickListener(v->{
            callbackResult.showToturial();
        });

        mHandler=new Handler();
        return root_view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume requests a new ticket, because onPause stops the polling loop for the
        // previous one.
        qrCodeExistTime=0;
        qrCodeMask.setVisibility(View.GONE);
        qrCodeReloadImg.setVisibility(View.GONE);
        getDeviceId();
    }
    private void getDeviceId(){
        String uuid = PreferenceUtil.getInstance().getDeviceUuid();
        // A stored id skips the server request, and a fetched id is stored so later calls reuse
        // it.
        if (uuid.isEmpty()) {
            AccountManager.getInstance().getDeviceId(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object result) {
                    JSONObject jsonObject = (JSONObject) result;
                    try {
                        // If the response has no deviceId key, nothing further happens: no QR code
                        // is drawn and the reload button stays hidden.
                        if (jsonObject.has("deviceId")) {
                            long deviceId = jsonObject.getLong("deviceId");
                            PreferenceUtil.getInstance().setDeviceUuid(String.valueOf(deviceId));
                            getLoginTicket(deviceId);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    // Failure callbacks are posted to the handler so that the views change on the
                    // UI thread.
                    mHandler.post(() -> showReloadQrcodeImage());
                }
            });
        } else {
            getLoginTicket(Long.parseLong(uuid));
        }
    }
    private void getLoginTicket(long deviceId) {
        AccountManager.getInstance().getLoginTicket(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object result) {
                Log.i(TAG, "getDeviceId: "+result.toString());
                JSONObject jsonObject = (JSONObject) result;
                try {
                    if (jsonObject.has("ticketId")) {
                        String ticketId = jsonObject.getString("ticketId");
                        mDeviceName= DeviceName.getDeviceName();
                        // A new AES key for every ticket. It travels inside the QR payload and is
                        // stored for the account in savePrivateData if this ticket leads to a
                        // login.
                        encodeKey = SecureKeyUtil.getInstance().createAesKey();
                        JsonObject login_ticket = new JsonObject();
                        login_ticket.addProperty("ticketId", ticketId);
                        login_ticket.addProperty("uuid", deviceId);
                        login_ticket.addProperty("encodeKey", encodeKey);
                        login_ticket.addProperty("deviceName", mDeviceName);
                        Log.i(TAG, "ticketId: "+ticketId+", deviceName: "+mDeviceName+", deviceId: "+deviceId);
                        // The payload goes from JSON to Base64 to AES with keyStr and ivStr, and
                        // the resulting string is what the QR code encodes.
                        String base64_encodeData=  SecureKeyUtil.getInstance().encodeStringToBase64(login_ticket.toString());
                        String encrptMessageStr = SecureKeyUtil.getInstance().encryptAESMessage(keyStr, ivStr, base64_encodeData);
                        // 260 dp is converted to pixels for a square bitmap.
                        int qrCodeWidth = Tools.dip2px(260);
                        int qrCodeHeight = Tools.dip2px(260);

                        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
                        Bitmap bitmap = barcodeEncoder.encodeBitmap(encrptMessageStr, BarcodeFormat.QR_CODE, qrCodeWidth, qrCodeHeight);
                        mHandler.post(() -> {
                            qrCodeImg.setImageBitmap(bitmap);
                        });
                        // Ticket and device id must be set before the first poll, because
                        // checkLogin sends them.
                        mDeviceId=deviceId;
                        mTicketId=ticketId;
                        // Runs the first poll at once; the runnable then reschedules itself.
                        mHandler.post(checkLoginRunnable);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                mHandler.post(() -> showReloadQrcodeImage());
            }
        }, deviceId);
    }
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }
    /**
     * Polls every 5 s. The counter is checked before it is incremented, so polls run at 0, 5000, …
     * 300000 ms, 61 in all. The 62nd run, with the counter at 305000, shows the reload button and
     * stops instead of polling.
     */
    private Runnable checkLoginRunnable=new Runnable() {
        @Override
        public void run() {
            if(qrCodeExistTime> 1000*60*5){
                showReloadQrcodeImage();
                mHandler.removeCallbacks(this);
                return;
            }
            checkLogin();
            mHandler.postDelayed(this,5000);
            qrCodeExistTime+=1000*5;
        }
    };
    private void showReloadQrcodeImage(){
        qrCodeReloadImg.setVisibility(View.VISIBLE);
        qrCodeMask.setVisibility(View.VISIBLE);
    }
    private void checkLogin(){
        AccountManager.getInstance().checkLogin(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object result) {
                Log.i(TAG, "checkLogin");
                JSONObject jsonObject = (JSONObject) result;
                try {
                    // SUCCESS only stops the loop. Login data is handled separately below whenever
                    // a data field is present.
                    if (jsonObject.has("message")){
                        if (jsonObject.getString("message").equals("SUCCESS")){
                            mHandler.removeCallbacks(checkLoginRunnable);
                        }
                    }
                    if (jsonObject.has("data")){
                        String data=jsonObject.getString("data");
                        // data is a JWT. Its decoded JSON body is parsed in loginDevice, and the
                        // raw token is kept for storage.
                        String dataStr = JWTUtils.getDecodedBody(data);
                        loginDevice(data,dataStr);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Failed polls are ignored, and the loop keeps running until the time limit.
            @Override
            public void onRequestFail(Exception e) {

            }
        },mTicketId,mDeviceId,mDeviceName);
    }
    private void loginDevice(String data,String dataStr){
        Log.i(TAG, "loginDevice");
        try {
            JsonParser parser = new JsonParser();
            JsonObject json = parser.parse(dataStr).getAsJsonObject();
            if (json.has("data")){
                JsonObject dataObj=json.get("data").getAsJsonObject();
                // All seven keys must be present, even though only userId, userName and token are
                // read here. If any key is missing, nothing is saved and loginSuccess is not
                // called.
                if (dataObj.has("userId")&&
                        dataObj.has("userName")&&
                        dataObj.has("token")&&
                        dataObj.has("deviceId")&&
                        dataObj.has("loginTime")&&
                        dataObj.has("msgSendPem")&&
                        dataObj.has("callingPem")){
                    long userId=dataObj.get("userId").getAsLong();
                    String userName=dataObj.get("userName").getAsString();
                    String token=dataObj.get("token").getAsString();
                    savePrivateData(token,userName,userId,data);
                    callbackResult.loginSuccess();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes userName the main account and stores the login under that name, with the sync-key flag
     * set to false. encodeKey is the key that was sent in this fragment's QR payload.
     */
    private void savePrivateData(String token,String userName,long userId,String checkLoginJwtResult){
        PreferenceUtil.getInstance().setMainAccount(userName);
        String uuid = Tools.getUUID(userName);
        PreferenceUtil.getInstance().setUUID(userName, uuid);
        PreferenceUtil.getInstance().setToken(userName, token);
        Tools.getJwtToken(userName);
        PreferenceUtil.getInstance().setAccountId(userName, userId);
        PreferenceUtil.getInstance().setCheckLoginJwtResult(userName,checkLoginJwtResult);
        PreferenceUtil.getInstance().setEncodeKey(userName,encodeKey);
        PreferenceUtil.getInstance().setHasSyncKey(userName,false);
        Map<String,Integer> accountTypeMap=GlobalData.getAccountTypeMap();
        // The account type is recorded under both the user name and the user id as a string; a
        // user id of 42, for example, is stored as "42" mapped to 1.
        accountTypeMap.put(userName, 1);
        accountTypeMap.put(String.valueOf(userId), 1);
        GlobalData.setAccountTypeMap(accountTypeMap);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while the fragment is hidden; onResume starts over with a new ticket.
        mHandler.removeCallbacks(checkLoginRunnable);
    }

    /**
     * Implemented by the host. closeDialog comes from the back button, showToturial from the
     * tutorial link, and loginSuccess after the account has been saved.
     */
    public interface CallbackResult {
        public abstract void closeDialog();
        public abstract void showToturial();
        public abstract void loginSuccess();
    }
}
