/*
 * Shows one contact's announcements in a RecyclerView over a chat wallpaper and refreshes them
 * when MQTT announcement messages arrive. onCreate reads the Contact from the Intent, builds the
 * list with an AnnounceAdapter and applies the wallpaper; onNewIntent rebuilds the adapter for a
 * new contact. While resumed, the activity registers itself as an MQTT listener unless anti-stress
 * mode is on, and names itself the application's current chat room; onStop undoes both. A context
 * menu deletes an announcement from the database and updates the room's last-message record. Media
 * clicks open images full screen or hand files to FileDownloader.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Announce;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.ui.listener.MqttConnectedListener;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.AnnounceAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Of the implemented callbacks, only messageArrived, onConnected and onMediaClick do any work. All
 * the others have empty bodies.
 */
public class AnnounceRoomActivity extends BaseActivity implements MqttCallback, AbsListView.OnScrollListener, MqttConnectedListener, OnMediaClickListener  {

    private static final String TAG = AnnounceRoomActivity.class.getSimpleName();
    public static final String KEY_CHATROOM = "KEY_CHATROOM";
    public static final String KEY_CONTACT = "KEY_CONTACT";
    public static final String KEY_CHECK_APP_LOCK = "KEY_CHECK_APP_LOCK";

    /**
     * Points at the live activity from onCreate or onNewIntent until onDestroy, and is null after
     * that.
     */
    public static AnnounceRoomActivity instance;
    private Toolbar toolbar;
    private RecyclerView announceList;
    private AnnounceAdapter announceAdapter;
    private Handler mHandler;
    /**
     * Stays true until the first delayed scroll in onResume runs. Later resumes, and onNewIntent,
     * do not reset it, so they keep the current scroll position.
     */
    private boolean mScrollToUnread = true;

    private SecureCommApplication app;
    private View menuView;
    private Contact contact;
    private TextView toolbarTitle;
    private ImageView backgroundImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        setContentView(R.layout.activity_announce_room2);
        app = (SecureCommApplication)getApplicationContext();
        if (getIntent().getExtras() != null) {
            // contact is required from this point on. setHeader and onResume both call methods on
            // it, so an Intent without KEY_CONTACT fails once initView runs.
            contact = getIntent().getParcelableExtra(KEY_CONTACT);

            boolean checkAppLock = getIntent().getBooleanExtra(KEY_CHECK_APP_LOCK, false);
            // The application's last activity changes only when the extra is present: true records
            // this activity and false clears it. onResume sets it to this activity again in any
            // case.
            if (getIntent().hasExtra(KEY_CHECK_APP_LOCK)) {
                if (checkAppLock) {
                    app.setLastActivity(this);
                } else {
                    app.setLastActivity(null);
                }
            }
        }
        //==> mHandler 생성
        mHandler = new Handler();
        // The Handler is created here on the main thread. messageArrived runs on the MQTT client's
        // callback thread and posts adapter refreshes through this Handler so they run on the UI
        // thread.
        initView();
        setEvent();
    }

    @Override
    public void onNewIntent(Intent intent) {
        instance = this;
        // If the new Intent has no extras, the previous contact is kept. The header and adapter
        // are rebuilt either way.
        if (intent.getExtras() != null) {
            contact = intent.getParcelableExtra(KEY_CONTACT);
        }

        setGroupChatRoomData();
        setEvent();
    }

    private void setHeader() {
        toolbarTitle.setText(contact.getNameForDisplay());
    }

    private void setGroupChatRoomData() {
        setHeader();
        // A fresh LayoutManager and AnnounceAdapter replace the old ones, so the list reloads for
        // the current contact.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        announceList.setLayoutManager(layoutManager); // set LayoutManager to RecyclerView
        announceAdapter = new AnnounceAdapter(this, contact, account);
        announceAdapter.setOnMediaClick(this);
        announceList.setAdapter(announceAdapter);
    }

    private void updateChatWallpaper() {
        String mWallpaperName = PreferenceUtil.getInstance().getDefaultChatBackgroundImageFileName(account);
        // A null or empty wallpaper name falls back to the plain white wallpaper.
        if (mWallpaperName != null && !mWallpaperName.isEmpty()) {
            applyCustomizeRoomWallpaper(mWallpaperName);
        } else {
            Tools.applyDefaultWhiteWallpaper(backgroundImage);
        }
    }

    private void applyCustomizeRoomWallpaper(String mFilePath) {
        // A name that matches a bundled resource is applied directly. Otherwise the name is
        // resolved to a file for this account, with white as the fallback when the path comes back
        // empty.
        if (Tools.checkIsDefaultResource(this, mFilePath)) {
            Tools.applyDefaultWallpaper(this, backgroundImage, mFilePath, false);
        } else {
            String chatWallpaperFilePath = Tools.getChatWallpaperFilePath(this, account, mFilePath);
            if (chatWallpaperFilePath.isEmpty()) {
                Tools.applyDefaultWhiteWallpaper(backgroundImage);
            } else {
                Tools.displayImageFromFilePath(this, backgroundImage, chatWallpaperFilePath);
            }
        }
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // setHeader needs toolbarTitle, which is assigned just above, and contact, which onCreate
        // sets.
        setHeader();

        announceList = findViewById(R.id.listAnnounce);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        announceList.setLayoutManager(layoutManager); // set LayoutManager to RecyclerView
        announceAdapter = new AnnounceAdapter(this, contact, account);
        announceAdapter.setOnMediaClick(this);
        announceList.setAdapter(announceAdapter);

        // set background
        backgroundImage = findViewById(R.id.announceRoomBackgroundImg);
        updateChatWallpaper();
    }

    private void setEvent() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        FontSizeUtil.setTextSize(this, menu, PreferenceUtil.getInstance().getFontSize());
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithAnimate();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SecureCommApplication app = (SecureCommApplication)this.getApplication() ;
        app.setLastActivity(this) ;
        // The current chat room becomes "announce#" followed by the contact's account name. onStop
        // clears it to "".
        app.setCurrentChatRoom("announce#" + contact.getAccountName());
        if (!PreferenceUtil.getInstance().getInAntiStressMode()) {
            // Removing the listener before adding it keeps a single registration across repeated
            // resumes.
            MqttClientManager.getInstance(account).removeMqttListener(AnnounceRoomActivity.this);
            MqttClientManager.getInstance(account).addMqttListener(AnnounceRoomActivity.this);
        }

        // Runs 500 ms later and scrolls to the adapter's unread position, but only on the first
        // resume.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mScrollToUnread) {
                    int position = announceAdapter.getUnreadPosition();
                    announceList.scrollToPosition(position);
                    mScrollToUnread = false;
                }
            }
        }, 500);
    }

    @Override
    protected void onStop() {
        super.onStop();
        app.setCurrentChatRoom("");
        //notify stop to mqtt
        MqttClientManager.getInstance(account).removeMqttListener(this) ;
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {

        // An empty topic always triggers a refresh. Other topics refresh only when MqttMessageUtil
        // classifies them as SysAnnounce, and all other topics are ignored.
        if (topic.isEmpty()) {
            mHandler.post(() -> announceAdapter.refresh());
            return;
        }

        Gson gson = new Gson() ;
        switch (MqttMessageUtil.handleTopic(topic)) {
            case SysAnnounce:
                mHandler.post(() -> announceAdapter.refresh());
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
        super.onCreateContextMenu(menu, v, menuInfo);
        // Keeps the long-pressed view, whose tag onContextItemSelected reads as the Announce. Each
        // row that registers for this menu must therefore carry its Announce as its tag.
        this.menuView = v;
        menu.add(0, v.getId(), 0, R.string.btn_delete);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Announce announce = (Announce) menuView.getTag();
        // The item is matched by title, because its id is just the id of the pressed view.
        if( item.getTitle().equals(getString(R.string.btn_delete))) {
            //메시지 삭제
            SecureCommDBManager.getInstance(account).deleteAnnounce(announce.getId());
            announceAdapter.remove(announce);
            // After removal, the room's last-message record points to the adapter's final
            // announce, using its id and start date. When the list is empty, both values are set
            // to -1.
            if (announceAdapter.getAnnounces().size() > 0) {
                SecureCommDBManager.getInstance(account).updateAnnounceLastMessageID(
                        SecureCommDBManager.getInstance(account).getChatRoomIdByAccountName(contact.getAccountName()),
                        ((Announce) announceAdapter.getAnnounces().get(announceAdapter.getAnnounces().size() -1)).getId(),
                        ((Announce) announceAdapter.getAnnounces().get(announceAdapter.getAnnounces().size() -1)).getStartDate());
            } else {
                SecureCommDBManager.getInstance(account).updateChatRoomLastMessage(
                        SecureCommDBManager.getInstance(account).getChatRoomIdByAccountName(contact.getAccountName()),
                        -1L, -1L);
            }
            announceAdapter.deleteRefresh();
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    public void onConnected() {
        // Rebuilds the options menu once MQTT reports a connection.
        invalidateOptionsMenu();
    }

    @Override
    public void onMediaClick(Object object, boolean isLongClick) {
        AnnounceAdapter.ViewHolder viewHolder = (AnnounceAdapter.ViewHolder) object;
        Announce announce = viewHolder.announce;

        // Message type 102 opens the announce in ImageFullScreenActivity and type 105 passes it to
        // handleMsgTypeFile. Any other type is ignored.
        if (viewHolder.announce.getMsgType() == 102) {
            Intent intent = new Intent(this, ImageFullScreenActivity.class);
            intent.putExtra("PARAM_MESSAGE", announce);
            goActivity(intent);
        } else if (viewHolder.announce.getMsgType() == 105) {
            handleMsgTypeFile(announce);
        }
    }
    @Override
    public void onReplyClick(String name, String text, String type) {}
    @Override
    public void onMapClick(Object object) {}
    @Override
    public void onContactNameClick(String userNumber) {}
    @Override
    public void onUrlPreviewClick(String url) {}
    @Override
    public void onDeleteCheckBox() {}

    @Override
    public void onForwardCheckBox() {}
    @Override
    public void onGoToCheckClick() {}

    @Override
    public void onCheckChange(int count) {}
    @Override
    public void onMediaDoubleClick(Object object) {}
    @Override
    public void onUnsendClick(Object object) {}

    @Override
    protected void onDestroy() {
        // Cleared so that instance no longer refers to this activity once it is destroyed.
        instance = null;
        super.onDestroy();
    }

    public void closeRoom() {
        // Finishes without the animation that the back button and home button use.
        finish();
    }

    // Handle case file MessageCell
    private void handleMsgTypeFile(Announce announce) {
        // A new FileDownloader is created on each call, bound to this activity and account.
        FileDownloader fileDownloader = new FileDownloader(this, account);
        fileDownloader.openAnnounceFile(announce);
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }
}
