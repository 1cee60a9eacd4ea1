/*
 * Shows a web page from the "PARAM_PRE_WEBURL" extra in a JavaScript-enabled WebView. The WebView
 * sits in a panel above the chat wallpaper, with the account nickname as the title. The panel's
 * frame height follows drags on slideImgBtn. On each onResume, when ENABLE_SET_WEBSITE_FEATURE is
 * on, the frame collapses to zero after a short delay; when the flag is off, the whole panel is
 * hidden. The activity registers itself with SecureCommApplication as the last activity and
 * publishes itself through the static instance field, which the touch listener also uses to get
 * the screen height.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class WebsitePreviewActivity extends BaseActivity {

    public static final String KEY_CHECK_APP_LOCK = "KEY_CHECK_APP_LOCK";
    public static final String KEY_CONTACT = "KEY_CONTACT";
    private static final String TAG = WebsitePreviewActivity.class.getSimpleName();

    /**
     * Set in onCreate and onNewIntent and cleared in onDestroy. Being public and static, it lets
     * other classes reach the running screen, for example to call closeRoom.
     */
    public static WebsitePreviewActivity instance;

    private View menuView;

    private ImageView backgroundImage;

    private TextView toolbarTitle;

    private ImageButton back_btn;

    private Toolbar toolbar;

    private SecureCommApplication app;

    private Handler mHandler;

    private FrameLayout chatWebViewFrame;
    private ConstraintLayout chatWebViewLayout;
    private ImageButton slideImgBtn;
    private WebView webViewLayout;

    private String preWebUrl;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_website_preview);
        app = (SecureCommApplication) getApplicationContext();
        // With no extras at all, the app-lock setting is left alone and preWebUrl stays null.
        if (getIntent().getExtras() != null) {
            boolean receiver = getIntent().getBooleanExtra(KEY_CHECK_APP_LOCK, false);
            // The flag acts only when the key is present: true registers this activity as the last
            // activity and false clears it. onResume later sets this activity again regardless.
            if (getIntent().hasExtra(KEY_CHECK_APP_LOCK)) {
                if (receiver) {
                    app.setLastActivity(this);
                } else {
                    app.setLastActivity(null);
                }
            }
            preWebUrl = getIntent().getStringExtra("PARAM_PRE_WEBURL");
        }
        mHandler = new Handler();
        initView();
        setEvent();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // The new intent's extras are not read here, so the loaded URL and the app-lock setting
        // stay as onCreate set them.
        instance = this;
        setEvent();
    }

    private void setEvent() {
    }

    private void setHeader() {
        toolbarTitle.setText(PreferenceUtil.getInstance().getNickName(account));
    }

    private void updateChatWallpaper() {
        String wallpaperFileName = PreferenceUtil.getInstance().getDefaultChatBackgroundImageFileName(account);
        // A null or empty stored name falls back to the plain white wallpaper.
        if (wallpaperFileName != null && !wallpaperFileName.isEmpty()) {
            applyCustomizeRoomWallpaper(wallpaperFileName);
        } else {
            Tools.applyDefaultWhiteWallpaper(backgroundImage);
        }
    }

    private void applyCustomizeRoomWallpaper(String wallpaperFileName) {
        // Names of bundled wallpapers are drawn from resources. Any other name is looked up as a
        // file for this account, and an empty path again falls back to white.
        if (Tools.checkIsDefaultResource(this, wallpaperFileName)) {
            Tools.applyDefaultWallpaper(this, backgroundImage, wallpaperFileName, false);
        } else {
            String backgroundImagePath = Tools.getChatWallpaperFilePath(this, account, wallpaperFileName);
            if (backgroundImagePath.isEmpty()) {
                Tools.applyDefaultWhiteWallpaper(backgroundImage);
            } else {
                Tools.displayImageFromFilePath(this, backgroundImage, backgroundImagePath);
            }
        }
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        back_btn = findViewById(R.id.back_btn);
        back_btn.setVisibility(View.GONE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setHeader();
        backgroundImage = findViewById(R.id.announceRoomBackgroundImg);
        updateChatWallpaper();
        initChatWebSite();
    }

    private void initChatWebSite() {
        final String webUrl = this.preWebUrl;
        slideImgBtn = findViewById(R.id.slideImgBtn);
        slideImgBtn.setOnTouchListener(onTouchListener);
        chatWebViewLayout = findViewById(R.id.chatWebViewLayout);
        // Moves the web panel above its siblings, such as the wallpaper image, in drawing order.
        chatWebViewLayout.bringToFront();
        chatWebViewFrame = findViewById(R.id.chatWebViewFrame);
        webViewLayout = findViewById(R.id.webViewLayout);
        webViewLayout.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webViewLayout.setWebViewClient(new WebViewClient());
        webViewLayout.loadUrl(webUrl);
    }

    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    // event.getY() is relative to the handle, so the frame grows by how far the
                    // finger sits below the handle's top. A 300 px frame with the finger 40 px
                    // down becomes 340 px, and with the finger 60 px above it becomes 240 px.
                    int talkboardHeight = chatWebViewFrame.getHeight() + (int) event.getY();
                    // Resizing happens only while the new height stays positive and the finger is
                    // above the screen height; a finger beyond the bottom leaves the frame
                    // unchanged.
                    if (talkboardHeight > 0 && event.getRawY() < Tools.getScreenHeight(instance)) {
                        chatWebViewFrame.setVisibility(View.VISIBLE);
                        chatWebViewFrame.getLayoutParams().height = talkboardHeight;
                        chatWebViewFrame.requestLayout();
                    } else {
                        // Reached mostly when the drag passes above the frame's top, which hides
                        // the frame. For example, a 100 px frame with the finger 120 px up gives
                        // -20 and hides it.
                        if (!(event.getRawY() > Tools.getScreenHeight(instance))) {
                            chatWebViewFrame.setVisibility(View.GONE);
                            chatWebViewFrame.requestLayout();
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    break;
            }
            // Returning false lets the button's own touch handling run after this listener.
            return false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Menu item text is sized from the stored font size preference before the default menu
        // handling runs.
        FontSizeUtil.setTextSize(this, menu, PreferenceUtil.getInstance().getFontSize());

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Home finishes with the animated transition, and the event still passes on to
                // super.
                finishWithAnimate();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((SecureCommApplication) getApplication()).setLastActivity(this);
        refreshChatWebsite();
    }

    private void refreshChatWebsite() {
        if (ConstantUtil.ENABLE_SET_WEBSITE_FEATURE) {

            // Runs 100 ms later: the panel is made visible but its frame is reset to height 0, so
            // the page stays hidden until the user drags it open.
            mHandler.postDelayed(() -> {
                // 畫面回來調整高度
                chatWebViewLayout.setVisibility(View.VISIBLE);
                chatWebViewFrame.getLayoutParams().height = 0;
                chatWebViewFrame.requestLayout();
            }, 100);
        } else {
            chatWebViewLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        this.menuView = v;
        // Adds a single item whose id is the pressed view's id; onContextItemSelected only defers
        // to super.
        menu.add(0, v.getId(), 0, R.string.btn_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Cleared so the static field does not keep referring to the destroyed activity.
        instance = null;
        super.onDestroy();
    }

    /**
     * Ends the screen with a plain finish, without the animated finish used by back and home.
     */
    public void closeRoom() {
        finish();
    }

}
