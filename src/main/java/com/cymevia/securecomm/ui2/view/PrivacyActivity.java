/*
 * Shows a page in a WebView with a toolbar title taken from the extras. With no extras it opens
 * the privacy policy URL. Otherwise the first extra present chooses the source: web_url is a path
 * under the support server, open_web is a local file read into a string, and menu_open_web is HTML
 * passed in directly. The close menu item and the back key both end the screen through
 * finishWithAnimate.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PrivacyActivity extends BaseActivity {
    private final static String HTML_PATH = "file:///android_asset/html/";
    private final static String HTML_PRIVACY = "privacy_policy.html";
    // UI components
    Toolbar toolbar;
    WebView contentWebview;
    // intent param
    String web_url;
    String html_path;
    String html_data;
    String title;
    private static String TAG = PrivacyActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy2);
        changeFontSize = false;
        Bundle bundle = getIntent().getExtras();
        // With no extras, the privacy URL and its string-resource title are used.
        if (bundle == null) {
            web_url = ServerConstant.SERVER_PRIVACY;
            title = getString(R.string.item_privacy);
        } else {
            if (bundle.getString("web_url") != null) {
                // The extra is appended to the support server base, so it is a relative path. It
                // takes precedence over open_web and menu_open_web.
                web_url = ServerConstant.SERVER_SUPPORT + bundle.getString("web_url");
            } else if (bundle.getString("open_web") != null) {
                html_path = bundle.getString("open_web");
            } else if (bundle.getString("menu_open_web") != null) {
                html_data = bundle.getString("menu_open_web");
            }
            // The title is read for any non-null bundle, so a bundle without "title" leaves the
            // toolbar title null.
            title = bundle.getString("title");
        }
        initView();
    }

    private void initView() {
        contentWebview = findViewById(R.id.content_webview);
        toolbar = findViewById(R.id.toolbar);

        // Config webview
        contentWebview.getSettings().setJavaScriptEnabled(true);
        contentWebview.getSettings().setDomStorageEnabled(true);
        contentWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The dialog is shown only for URL loads, but it is hidden when any page finishes.
                hideProgressDialog();
            }
        });
        contentWebview.setWebChromeClient(new WebChromeClient());

        // Config toolbar
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle(title);

        // Init webview content
        if (web_url != null) {
            // The progress dialog appears only for network URLs and is dismissed in
            // onPageFinished.
            showProgressDialog();
            contentWebview.loadUrl(web_url);
        } else if (html_path != null) {
            String html_data = loadHtmlData(html_path);
            // The HTML is passed as Base64 with the "base64" encoding, so characters such as '#'
            // and '%' are not read as URL syntax.
            contentWebview.loadData(Base64.encodeToString(html_data.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
        } else if (html_data != null) {
            contentWebview.loadData(Base64.encodeToString(html_data.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING), "text/html; charset=UTF-8", "base64");
        }
    }

    /**
     * The file is read from the file system, not from assets. A '\n' follows each line, including
     * the last. On an IOException the text read so far is returned, which may be empty.
     */
    private String loadHtmlData(String path) {
        String line = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            File file = new File(path);
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                stringBuilder.append('\n');
            }
            bufferedReader.close();
        } catch (IOException ex) {
            // Whatever was read so far is returned
        }
        return stringBuilder.toString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Applies the stored font size preference to the menu items.
        FontSizeUtil.setTextSize(this, menu, PreferenceUtil.getInstance().getFontSize());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close finishes with the animation and still passes the item on to super.
        if (item.getItemId() == R.id.action_close) {
            finishWithAnimate();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Back behaves the same as the close item.
     */
    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }
}
