/*
 * Shows the support website in a WebView with JavaScript and DOM storage enabled, behind a toolbar
 * with up navigation. A progress dialog is shown once loading starts and is hidden when a page
 * finishes loading.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;

public class FaqActivity extends BaseActivity {

    private static String TAG = "FaqActivity";

    WebView contentWebview;

    String title;

    private static final String WEBSITE = "https://www.messenger-app.example/support";

    Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_faq);

        // Turns off BaseActivity's changeFontSize flag for this screen before the views are set
        // up.
        changeFontSize = false;

        initView();
    }

    private void initView() {

        contentWebview = findViewById(R.id.content_webview);
        toolbar = findViewById(R.id.toolbar);



        contentWebview.getSettings().setJavaScriptEnabled(true);
        contentWebview.getSettings().setDomStorageEnabled(true);
        // onPageFinished hides the progress dialog and can run again for each page the user opens
        // inside the WebView.
        contentWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                hideProgressDialog();
            }
        });

        contentWebview.setWebChromeClient(new WebChromeClient());
        contentWebview.loadUrl(WEBSITE);

        // loadUrl returns without waiting for the page, so the dialog shown here is hidden later
        // by onPageFinished.
        showProgressDialog();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }

    @Override
    protected void onResume() {
        super.onResume();

    }
    @Override
    public void onBackPressed() {
        // Back goes through BaseActivity's finishWithAnimate instead of the default finish.
        finishWithAnimate();
    }


}
