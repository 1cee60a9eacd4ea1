/*
 * Shows release notes for one version in a WebView, with an upgrade button, and changes how the
 * screen can be left depending on how it was opened. The three flags are read from the intent in
 * onCreate and then drive initView, menu creation and back handling. A forced update hides the
 * close menu item and ignores back. Leaving when the screen was opened neither for an update nor
 * from settings starts InitialActivity first.
 */
package com.cymevia.securecomm.ui.activity;

import androidx.appcompat.app.ActionBar;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui.handler.CheckVersionHandler;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.InitialActivity;

public class ReleaseNoteActivity extends AppCompatActivity {
    /**
     * The extra key string differs from the constant's name, so callers must use the constant to
     * set it.
     */
    public static final String PARAM_FROM_UPDATE = "PARAM_FOR_UPDATE";
    public static final String PARAM_FORCE_UPDATE = "PARAM_FORCE_UPDATE";
    public static final String PARAM_FROM_SETTING = "PARAM_FROM_SETTING";
    public static final String PARAM_VERSION = "PARAM_VERSION";

    private static String TAG = "ReleaseNoteActivity";
    private boolean fromUpdate = false;
    private boolean forceUpdate = false;
    private boolean fromSetting = false;
    private String version = "";
    private ActionBar mActionBar;
    private WebView mWebView;
    private Button btnUpdate;
    private CheckVersionHandler checkVersionHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_release_note);

        fromUpdate = getIntent().getBooleanExtra(PARAM_FROM_UPDATE, false);
        forceUpdate = getIntent().getBooleanExtra(PARAM_FORCE_UPDATE, false);
        fromSetting = getIntent().getBooleanExtra(PARAM_FROM_SETTING, false);
        // If the extra is missing, version is null and String.format writes "null" into the URL.
        version = getIntent().getStringExtra(PARAM_VERSION);

        checkVersionHandler = new CheckVersionHandler(this);

        // initView must run before setEvent, because setEvent uses btnUpdate, which initView
        // assigns.
        initView();
        setEvent();
    }

    private void setEvent() {
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    private void initView() {
        //init action bar
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayShowHomeEnabled(false);
        mActionBar.setDisplayHomeAsUpEnabled(false);
        mActionBar.setDisplayShowTitleEnabled(true);
        mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFE6623")));
        mActionBar.setDisplayShowCustomEnabled(false);

        mWebView = findViewById(R.id.content_webview);
        // SERVER_VERSION is a format template with the version substituted into it.
        mWebView.loadUrl(String.format(ServerConstant.SERVER_VERSION, version));

        btnUpdate = findViewById(R.id.btnUpgrade);
        // INVISIBLE keeps the button's layout space, so the page layout does not shift between
        // modes.
        if (fromUpdate || forceUpdate) {
            btnUpdate.setVisibility(View.VISIBLE);
        } else {
            btnUpdate.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With a forced update no close item is inflated, so the menu offers no way out.
        if (!forceUpdate) {
            MenuInflater inflator = getMenuInflater();
            inflator.inflate(R.menu.release_note_close, menu);
        }

        // This uses the mActionBar that initView set during onCreate.
        mActionBar.setTitle(R.string.text_version_info);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_close:
                // Close returns to InitialActivity only when the screen was opened neither for an
                // update nor from settings. Otherwise it just finishes back to the caller.
                if (!(fromUpdate || fromSetting)) {
                    Intent intent = new Intent(this, InitialActivity.class);
                    startActivity(intent);
                }
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // This test uses forceUpdate, where close uses fromSetting. Opened only from settings,
        // back starts InitialActivity, while close just finishes.
        if (!(fromUpdate || forceUpdate)) {
            Intent intent = new Intent(this, InitialActivity.class);
            startActivity(intent);
        }
        // A forced update swallows back, so the screen stays open.
        if (!forceUpdate) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((SecureCommApplication) this.getApplication()).setLastActivity(this);
        NotifyUtil.clearAllCallMessageNotify(this);
    }
}
