/*
 * A dialog that shows a title and a body text, both given through setters before it is shown. Its
 * back button only reports through CallbackResult.closeDialog and never dismisses the dialog
 * itself.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.cymevia.securecomm.R;

/**
 * A dialog fragment that shows a title and a plain text content.
 */

public class PureTextDialogFragment extends DialogFragment {
    private static final String TAG = "PureTextDialogFragment";

    private View root_view;
    private TextView contentTxt, pureTitleTxt;
    private ImageButton backBtn;
    /**
     * The back button calls closeDialog on this, so the owner sets it with setOnCallbackResult and
     * does the dismissing in that callback.
     */
    public CallbackResult callbackResult;
    String textContent, textTitle;

    public interface CallbackResult {
        void closeDialog();
    }

    public void setOnCallbackResult(CallbackResult callbackResult) {
        this.callbackResult = callbackResult;
    }

    /**
     * The title and content are read only in onCreateView, so setting them after the view exists
     * does not change what is shown.
     */
    public void setTextTitle(String textTitle){
        this.textTitle = textTitle;
    }
    public void setTextContent(String textContent){
        this.textContent = textContent;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root_view = inflater.inflate(R.layout.dialog_pure_text_fragment, container, false);

        contentTxt = root_view.findViewById(R.id.contentTxt);
        pureTitleTxt = root_view.findViewById(R.id.pureTitleTxt);
        backBtn = root_view.findViewById(R.id.backBtn);
        contentTxt.setText(textContent);
        pureTitleTxt.setText(textTitle);

        backBtn.setOnClickListener(v-> callbackResult.closeDialog());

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
        // The title bar must be removed before content is set, which is why this runs straight
        // after the dialog is built.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
