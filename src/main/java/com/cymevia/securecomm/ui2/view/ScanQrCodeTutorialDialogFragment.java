/*
 * Shows a dialog without a title that explains how to scan the login QR code. Its only control is
 * a back button, which asks the host to close the dialog through MyCallback.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.cymevia.securecomm.R;

public class ScanQrCodeTutorialDialogFragment extends DialogFragment {

    private static final String TAG = ScanQrCodeTutorialDialogFragment.class.getSimpleName();
    private MyCallback myCallback;
    private View root_view;
    private ImageButton backBtn;


    public void setOnCallbackResult(MyCallback myCallback) {
        this.myCallback = myCallback;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        root_view=inflater.inflate(R.layout.dialog_scan_qrcode_tutorial_fragment, container, false);
        backBtn=root_view.findViewById(R.id.backBtn);
        // setOnCallbackResult must be called before the button is tapped, because this listener
        // calls myCallback directly.
        backBtn.setOnClickListener(v->{
            myCallback.closeDialog();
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
        // request a window without the title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The host decides how the dialog is closed; none of the code here dismisses the fragment
     * itself.
     */
    public interface MyCallback {
        public abstract void closeDialog();
    }
}
