/*
 * Opens a web page in a WebView with JavaScript and DOM storage on, after adding the stored
 * marketing token to the URL. A MarketingJsInterface is exposed to the page's scripts as
 * "androidFunction". A Lottie loading animation plays until the first page finishes. The result
 * defaults to cancelled, and the share menu action instead finishes with RESULT_OK and a
 * PARAM_GO_PAGE value of 0.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.airbnb.lottie.LottieAnimationView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.AppLanguageModel;
import com.cymevia.securecomm.ui2.presenter.AppLanguagePresenter;
import com.cymevia.securecomm.ui2.presenter.IAppLanguagePresenter;

public class PlayGameActivity extends BaseActivity {

    public static final String PARAM_TITLE = "PARAM_TITLE";
    public static final String PARAM_WEB_URL = "PARAM_WEB_URL";

    private LottieAnimationView lottieAnimationView;
    private WebView webViewLayout;
    private IAppLanguagePresenter presenter;
    private String title;
    private String websiteUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_game);

        if (getIntent().getExtras() != null) {
            title = getIntent().getExtras().getString(PARAM_TITLE);
            websiteUrl = getIntent().getExtras().getString(PARAM_WEB_URL);
        }
        // Set before anything else, so leaving by back or up reports RESULT_CANCELED unless the
        // share action overrides it.
        setResult(RESULT_CANCELED);

        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        presenter = new AppLanguagePresenter(new AppLanguageModel(this));
        presenter.getDefaultLocale();

        webViewLayout = findViewById(R.id.webViewLayout);
        lottieAnimationView = findViewById(R.id.lottieAnimationView);

        WebSettings webSettings = webViewLayout.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webViewLayout.setWebChromeClient(new WebChromeClient());
        // WebView exposes the object to page scripts as the global androidFunction, so pages can
        // call its JavaScript-interface methods.
        webViewLayout.addJavascriptInterface(new MarketingJsInterface(this, account), "androidFunction");

        showLoadingProgress();
        String jwt = PreferenceUtil.getInstance().getMarketingJWT(account);
        // The cache is cleared before each load, and the token is added with "?", so a URL ending
        // in /game is loaded as /game?token= followed by the JWT.
        webViewLayout.clearCache(true);
        websiteUrl += "?token=" + jwt;
        webViewLayout.loadUrl(websiteUrl);

        // Hides the animation whenever a page finishes loading; later navigations do not show it
        // again.
        webViewLayout.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoadingProgress();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back finishes the whole activity instead of stepping back through the WebView's history.
        finishWithAnimate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Share finishes with RESULT_OK and a PARAM_GO_PAGE of 0; what that value opens is up to
        // the caller.
        if (id == R.id.share_action) {
            Intent intent = new Intent();
            intent.putExtra("PARAM_GO_PAGE", 0);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_share_action, menu);
        MenuItem item = menu.findItem(R.id.share_action);
        item.setIcon(R.drawable.ic_share);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each call restarts the animation from progress 0; if the view has not been looked up yet,
     * nothing happens.
     */
    public void showLoadingProgress() {
        if (lottieAnimationView != null) {
            lottieAnimationView.setVisibility(View.VISIBLE);
            lottieAnimationView.setAnimation("loading_green.json");
            lottieAnimationView.setProgress(0);
            lottieAnimationView.playAnimation();
        }
    }

    public void hideLoadingProgress() {
        if (lottieAnimationView != null) {
            lottieAnimationView.setVisibility(View.GONE);
        }
    }

}
