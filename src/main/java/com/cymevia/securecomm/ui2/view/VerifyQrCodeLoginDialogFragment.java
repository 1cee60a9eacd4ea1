/*
 * Shows a title-less dialog with a QR-code login button and a back button, and reports back to its
 * host through CallbackResult. The host passes the callback with setOnCallbackResult, and the back
 * button calls closeDialog on it. The constructor derives ivStr and keyStr from the two fixed
 * strings with SecureKeyUtil.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;

public class VerifyQrCodeLoginDialogFragment extends DialogFragment {
    private static final String TAG = VerifyQrCodeLoginDialogFragment.class.getSimpleName();
    private String authRootKey = "AUTH_ROOT_KEY_PLACEHOLDER";
    private String authRootIv = "AUTH_ROOT_IV_PLACEHOLDER";
    /**
     * Set once in the constructor: ivStr from getMD5 of authRootIv, and keyStr from byteToSHA256
     * of authRootKey's bytes.
     */
    private String ivStr, keyStr;
    private View root_view;
    private Button qrcodeLoginBtn;
    private ImageButton backBtn;
    /**
     * Must be set before the back button is tapped, because the click handler calls it directly.
     */
    public CallbackResult callbackResult;

    public void setOnCallbackResult(CallbackResult callbackResult) {
        this.callbackResult = callbackResult;
    }

    public interface CallbackResult {
        void loginSuccess();

        void closeDialog();
    }

    /**
     * The fragment system uses this public no-argument constructor when it recreates the fragment,
     * so the two derivations run again on each instance.
     */
    public VerifyQrCodeLoginDialogFragment() {
        ivStr = SecureKeyUtil.getInstance().getMD5(authRootIv);
        keyStr = SecureKeyUtil.getInstance().byteToSHA256(authRootKey.getBytes());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root_view = inflater.inflate(R.layout.verify_qrcode_login_fragment, container, false);
        qrcodeLoginBtn = root_view.findViewById(R.id.qrcodeLoginBtn);
        qrcodeLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        // Back only notifies the host through closeDialog; the fragment does not dismiss itself
        // here.
        backBtn = root_view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(view->{
            callbackResult.closeDialog();
        });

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
        // The title feature must be requested before the window gets content, which is why it
        // comes right after the dialog is built.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //針對如果需要隱藏 title bar
        return dialog;
    }


    @Override
    public void onPause() {
        super.onPause();
    }


}
