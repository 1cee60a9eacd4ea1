/*
 * Shows a web page in a WebView for the URL passed in PARAM_WEB_URL, with the current account's
 * marketing token added as a query parameter. JavaScript and DOM storage are enabled, the cache is
 * cleared before loading, and a MarketingJsInterface is exposed to the page under the name
 * androidFunction. The toolbar title comes from the marketing text unless a non-empty PARAM_TITLE
 * is given.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class GameRulesActivity extends BaseActivity {
    private String websiteUrl = "";
    private String title = "";
    private WebView webViewLayout;
    public static final String PARAM_WEB_URL = "PARAM_WEB_URL";
    public static final String PARAM_TITLE = "PARAM_TITLE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_game);
        if (getIntent().getExtras() != null) {
            this.websiteUrl = getIntent().getExtras().getString(PARAM_WEB_URL);
            if (getIntent().hasExtra(PARAM_TITLE)) {
                this.title = getIntent().getExtras().getString(PARAM_TITLE);
            }
        }
        // The result is set to canceled before anything loads, so leaving by back press reports
        // cancellation unless a result is set later.
        setResult(Activity.RESULT_CANCELED);
        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Tools.getMarketingDrawText("marketing_game_rule_title"));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Runs after the action bar takes the marketing title, so a passed title replaces that
        // default.
        if (!title.isEmpty()) {
            toolbar.setTitle(title);
        }
    }

    private void initComponent() {
        webViewLayout = findViewById(R.id.webViewLayout);

        WebSettings webSettings = this.webViewLayout.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        this.webViewLayout.setWebChromeClient(new WebChromeClient());
        // Passing true also clears cached files on disk, not just memory, so the page is fetched
        // fresh.
        this.webViewLayout.clearCache(true);
        String token = PreferenceUtil.getInstance().getMarketingJWT(account);
        // The token is appended as is, so a URL ending in /rules becomes /rules?token= followed by
        // the token.
        this.websiteUrl = this.websiteUrl + "?token=" + token;
        this.webViewLayout.loadUrl(websiteUrl);
        this.webViewLayout.addJavascriptInterface(new MarketingJsInterface(this, account), "androidFunction");
    }

    @Override
    public void onBackPressed() {
        this.finishWithAnimate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
