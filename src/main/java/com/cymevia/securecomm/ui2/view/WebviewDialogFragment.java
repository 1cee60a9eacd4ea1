/*
 * Shows a web page inside a dialog with no title bar. onCreateView inflates the layout, hides the
 * progress bar, routes the close button to the registered callback and keeps links inside the
 * WebView. onResume then loads the URL passed to setWebSiteUrl. Callers set the URL and the
 * callback before the dialog is shown.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.cymevia.securecomm.R;

public class WebviewDialogFragment extends DialogFragment {

    private static final String TAG = "WebviewDialogFragment";
    public CallbackResult callbackResult;
    private View root_view;

    private WebView webViewLayout;
    private ProgressBar progressBar;
    private ImageButton closeBtn;
    private String websiteUrl;

    private Activity activity;
    private Context context;

    public void setOnCallbackResult(CallbackResult callbackResult) {
        this.callbackResult = callbackResult;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root_view = inflater.inflate(R.layout.dialog_webview_fragment, container, false);
        webViewLayout = root_view.findViewById(R.id.webViewLayout);
        progressBar = root_view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
        closeBtn = root_view.findViewById(R.id.bt_close);
        // The listener only forwards the click, so dismissing the dialog is left to the callback.
        // A callback must be registered before the button is pressed.
        closeBtn.setOnClickListener(v -> callbackResult.closeButtonAction());
        webViewLayout.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes followed links load in this WebView instead of opening
        // another app.
        webViewLayout.setWebViewClient(new WebViewClient());
        return root_view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This runs on every resume, so returning to the dialog reloads the page from websiteUrl.
        if (webViewLayout != null) webViewLayout.loadUrl(websiteUrl);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed here, before the dialog receives its content view.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * This value is read only in onResume, so a URL set later takes effect on the next resume.
     */
    public void setWebSiteUrl(String websiteUrl) {
        this.websiteUrl = websiteUrl;
    }

    public interface CallbackResult {
        void closeButtonAction();
    }
}
