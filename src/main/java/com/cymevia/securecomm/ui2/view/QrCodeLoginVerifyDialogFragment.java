/*
 * A dialog that shows a device name, set through setDeviceName before it is shown, with a back
 * button and a login button. Both buttons only forward to CallbackResult, so the owner decides
 * whether to log the device in and when to dismiss the dialog.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.cymevia.securecomm.R;

/**
 * A dialog fragment that shows a device name and lets the user confirm its login.
 */

public class QrCodeLoginVerifyDialogFragment extends DialogFragment {
    private static final String TAG = "QrCodeLoginVerifyDialogFragment";

    private View root_view;
    private TextView deviceNameTxt;
    private ImageButton backBtn;
    private Button btnLogin;

    private String deviceName;

    /**
     * The owner sets this through setOnCallbackResult, and both buttons call it directly.
     */
    public CallbackResult callbackResult;

    public interface CallbackResult {
        void closeDialog();
        /**
         * Called from the login button; the dialog itself performs no login.
         */
        void loginDevice();
    }

    public void setOnCallbackResult(CallbackResult callbackResult) {
        this.callbackResult = callbackResult;
    }

    public void setDeviceName(String deviceName){
        // Read only in onCreateView, so calling this after the view exists does not update the
        // label.
        this.deviceName = deviceName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root_view = inflater.inflate(R.layout.dialog_qrcode_login_verify_fragment, container, false);

        deviceNameTxt = root_view.findViewById(R.id.deviceNameTxt);
        backBtn = root_view.findViewById(R.id.backBtn);
        btnLogin = root_view.findViewById(R.id.btnLogin);

        deviceNameTxt.setText(deviceName);

        backBtn.setOnClickListener(v-> callbackResult.closeDialog());
        btnLogin.setOnClickListener(v-> callbackResult.loginDevice());

        return root_view;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar before content is set, so only the inflated layout is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
