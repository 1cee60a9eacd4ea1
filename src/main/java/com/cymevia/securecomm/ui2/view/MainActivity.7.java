package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.db.data.SpentTimeBean;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.mqtt.handler.RedoHandler;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.cymevia.securecomm.ui2.view.widget.SafeBoxImageOverlayView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements IMainView,
        ContactFragment.OnContactFragmentInteractionListener,
        ChatListFragment.OnFragmentInteractionListener,
        MeFragment.OnMeFragmentInteractionListener,
        SettingFragment.OnSettingFragmentInteractionListener,
        MarketingFragment.OnMarketingFragmentInteractionListener,
        KanbanFragment.OnKanbanFragmentInteractionListener,
        SafeBoxTabContentFragment.OnSafeBoxFragmentInteractionListener,
        SafeBoxFragment.OnSafeBoxFragmentInteractionListener, DeviceFragment.OnDeviceFragmentInteractionListener,
        ProfileFragment.OnProfileFragmentInteractionListener {
    private static final String TAG;

    private BottomNavigationView navigation;
    Toolbar toolbar;

    private BroadcastReceiver mybroadcast;

    private StfalconImageViewer mStfalconImageViewer;

    private MarketingFragment marketingFragment;

    private boolean shouldHideMenuSearchItem = false;

    private void handleLockScreenIncomingCall() {
        // Overlay permission exists as a runtime setting only from API 23. Below that, nothing is
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            // 5469 is the request code that comes back with the settings result.
            startActivityForResult(myIntent, 5469);
        }
    }

    private void apiSpeedTest() {
        List<Observable<SpentTimeBean>> observableList = new ArrayList<>();
        for (int i = 0; i < ServerConstant.serverAccountSystem.length; i++) {
            String url =
                    ServerConstant.serverAccountSystem[i][0] + AccountManager.URL_GET_API_SPEED_TEST;
            observableList.add(AccountManager.getInstance().apiSpeedTest(
                    url,
                    account));
        }

        if (ServerConstant.DOMAIN_LIST != null && ServerConstant.DOMAIN_LIST.size() > 0) {
            for (String domain : ServerConstant.DOMAIN_LIST) {
                String url =
                        domain + AccountManager.URL_GET_API_SPEED_TEST;
                observableList.add(AccountManager.getInstance().apiSpeedTest(
                        url,
                        account));
            }
        }

        // Observable.zip waits for every test and emits once. An error from any source drops the
        // whole round into the error handler below, so a slow or failed host must be reported
        // through its spent time, not as an error. With an empty list, zip emits nothing and the
        // link is left as is.
        Observable.zip(observableList, (spends) -> {
            List<SpentTimeBean> spentTimeBeanList = new ArrayList<>();
            for (int i = 0; i < spends.length; i++) {
                SpentTimeBean spentTimeBean = ((SpentTimeBean) spends[i]);
                // The index is the position in observableList: first the serverAccountSystem rows
                // in order, then DOMAIN_LIST entries. switchLink receives this combined index, so
                // adding or reordering sources above shifts what each index selects.
                spentTimeBean.setIndex(i);
                spentTimeBeanList.add(spentTimeBean);
                Log.d(TAG, "api domain:" + spentTimeBean.getUrl() + ",time:" + spentTimeBean.getSpenTime() + ",index:" + spentTimeBean.getIndex());
            }

            Collections.sort(spentTimeBeanList);

            // After sorting, the first element is the smallest under SpentTimeBean's compareTo. If
            // even that one carries the failure marker, no host is chosen.
            SpentTimeBean maxSpendTime = spentTimeBeanList.get(0);
            // a spent time of one year marks a failed request
            if (maxSpendTime.getSpenTime().longValue() == 31536000000L) {
                return -1;
            } else {
                return maxSpendTime.getIndex();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe((index) -> {
                    if (index != -1) {
                        Log.d(TAG, "api Index:" + String.valueOf(index));
                        ServerConstant.switchLink(index);

                        //api测速结束后记录时间戳到本地
                        PreferenceUtil.getInstance().setSpeedTestTimeStamp(
                                account, SyncTimeUtil.getTime());
                    }
                }, (throwable) -> {
                    throwable.printStackTrace();
                });
    }

    private void s3SpeedTest() {
        List<Observable<SpentTimeBean>> observableList = new ArrayList<>();

        observableList.add(FileManager.getInstance().s3SpeedTest(
                ServerConstant.s3SpeedTest[0], account));

        observableList.add(FileManager.getInstance().s3SpeedTest(
                ServerConstant.s3SpeedTest[1], account));

        if (ServerConstant.FILE_V2_DOMAIN_LIST != null && ServerConstant.FILE_V2_DOMAIN_LIST.size() > 0) {
            for (String domain : ServerConstant.FILE_V2_DOMAIN_LIST) {
                // Only a trailing "file/" is cut, because endsWith guarantees lastIndexOf finds
                // that suffix. The speed-test path is then appended to the bare domain.
                if (domain.endsWith("file/")) {
                    domain = domain.substring(0, domain.lastIndexOf("file/"));
                }
                observableList.add(FileManager.getInstance().s3SpeedTest(
                        domain+FileManager.S3_FILE_SPEED_TEST, account));
            }
        }

        // Indexes 0 and 1 are the two s3SpeedTest entries, and FILE_V2 domains follow from 2.
        // switchS3 depends on this order.
        Observable.zip(observableList, (spends) -> {
            List<SpentTimeBean> spentTimeBeanList = new ArrayList<>();
            for (int i = 0; i < spends.length; i++) {
                SpentTimeBean spentTimeBean = ((SpentTimeBean) spends[i]);
                spentTimeBean.setIndex(i);
                spentTimeBeanList.add(spentTimeBean);
                Log.d(TAG, "s3 domain:" + spentTimeBean.getUrl() + ",time:" + spentTimeBean.getSpenTime() + ",index:" + spentTimeBean.getIndex());
            }

            Collections.sort(spentTimeBeanList);

            SpentTimeBean maxSpendTime = spentTimeBeanList.get(0);
            // a spent time of one year marks a failed request
            if (maxSpendTime.getSpenTime().longValue() == 31536000000L) {
                return -1;
            } else {
                return maxSpendTime.getIndex();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe((index) -> {
                    if (index != -1) {
                        Log.d(TAG, "s3 Index:" + String.valueOf(index));
                        ServerConstant.switchS3(index);

                        //s3测速结束后记录时间戳到本地
                        PreferenceUtil.getInstance().setSpeedTestTimeStamp(account, SyncTimeUtil.getTime());
                    }
                }, (throwable) -> {
                    throwable.printStackTrace();
                });
    }

    /*************************备份通知相关**************************/
    private boolean isShowBackupNotice() {
        if (Tools.isSubAccount(account)) {
            return false;
        }

        if (!Tools.isGooglePlayServicesAvailable(this)) {
            return false;
        }

        // 14 days is 1,209,600,000 ms. The backup notice shows only for non-sub accounts with
        // Google Play services, and only once that much time has passed since the stored notice
        // time.
        if ((System.currentTimeMillis() - PreferenceUtil.getInstance().getBackupNoticeTime() > 14 * 24 * 60 * 60 * 1000L)) {
            return true;
        } else {
            return false;
        }
    }
    /************************服务公告通知**************************/
    private boolean isShowScamNotice() {
        // The interval is 3 days (259,200,000 ms) inside the window checked below and 14 days
        // otherwise. It is measured on the device clock, while the window uses SyncTimeUtil time.
        long subTime = System.currentTimeMillis() - PreferenceUtil.getInstance().getShowScamNoticeTime();
        if (isDuringTheNewYear()) {
            return subTime > 3 * 24 * 60 * 60 * 1000L;
        } else {
            return subTime > 14 * 24 * 60 * 60 * 1000L;
        }
    }

    private boolean isDuringTheNewYear() {
        //1612713600000 -> 2021/2/8 0:0:0; 1613750400000 -> 2021/2/20 0:0:0
        long timeStamp = SyncTimeUtil.getTime();
        return timeStamp > 1612713600000L && timeStamp < 1613750400000L;
    }

    /************************推送设置采集**************************/
    private boolean isShowPushSettingsNotice() {
        long check = PreferenceUtil.getInstance().getShowPushSettingsNoticeTime();
        // A stored -1 turns this notice off permanently.
        if (check == -1) {
            return false;
        }

        //如果不是指定品牌的手机，不做处理
        if (!Tools.checkHelpBrand(Build.BRAND)) return false;

        // 12 hours is 43,200,000 ms since the last recorded time.
        if (System.currentTimeMillis() - check > 12 * 60 * 60 * 1000L) {
            return true;
        } else {
            return false;
        }
    }
    /************************刷新JWT**************************/

    private void refreshJwt(String jwtResult, String key, String hash) {
        AccountManager.getInstance().refreshJwt(
                new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object response) {
                        try {
                            JSONObject res = (JSONObject) response;
                            // Only status 1 replaces the stored token. Any other status, a parse
                            // error or a request failure leaves the saved token unchanged.
                            if (res.has("status")) {
                                if (res.getInt("status") == 1) {
                                    String jwtToken = res.getString("data");
                                    PreferenceUtil.getInstance().setCheckLoginJwtResult(account, jwtToken);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onRequestFail(Exception error) {

                    }
                }, key, hash, jwtResult);
    }

    /************************Notify setting**************************/
    AutoDetectDeviceDialogFragment autoDetectDeviceDialogFragment = null;

    private void showAutoDetectDeviceDialog() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        // While the field is non-null, no second dialog is added. Both callbacks reset it to null
        // so the dialog can be shown again later.
        if (autoDetectDeviceDialogFragment == null) {
            autoDetectDeviceDialogFragment = new AutoDetectDeviceDialogFragment();

                // FragmentManager uses transaction to add fragment into an activity
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.add(android.R.id.content, autoDetectDeviceDialogFragment).addToBackStack(null).commit();


            autoDetectDeviceDialogFragment.setOnCallbackResult(new AutoDetectDeviceDialogFragment.CallbackResult() {
                @Override
                public void setNow() {

                    navigation.setVisibility(View.VISIBLE);
                    // hide 1000 years
                    long time = System.currentTimeMillis()+31536000000000L;
                    // Stores a time far in the future so the setting prompt stays hidden.
                    PreferenceUtil.getInstance().setShowNotifySettingTime(time);
                    autoDetectDeviceDialogFragment = null;
                }

                @Override
                public void onItemClick(View view, MenuItem item) {
                    // An item id not listed below leaves time at 0 and stores that value.
                    long time = 0;
                    switch (item.getItemId()) {
                        case R.id.action_one_hour_later:
                            time = System.currentTimeMillis() + (60 * 60 * 1000);
                            break;
                        case R.id.action_two_hours_later:
                            time = System.currentTimeMillis() + (60 * 60 * 1000 * 2);
                            break;
                        case R.id.action_tonight_nine:
                            time = Tools.getTonightNineMilli();
                            break;
                        case R.id.action_tomorrow_twelve:
                            time = Tools.getTomorrowNoonMilli();
                            break;
                    }
                    PreferenceUtil.getInstance().setShowNotifySettingTime(time);
                    navigation.setVisibility(View.VISIBLE);
                    autoDetectDeviceDialogFragment = null;
                }
            });

        }
    }

    private void checkRemindMute() {
        if (PreferenceUtil.getInstance().getEnablePush(account)) {
            return;
        }

        long lastCheckTime = PreferenceUtil.getInstance().getRemindMute(account);
        long checkTime = SyncTimeUtil.getTime();
        // The check time is stored before the dialog is shown, so the reminder appears at most
        // once per 24 hours (86,400,000 ms), whether the user turns push on or skips.
        if (checkTime > lastCheckTime + 24 * 60 * 60 * 1000L) {
            PreferenceUtil.getInstance().setRemindMute(account, checkTime);

            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.title_remind_mute))
                    .setMessage(getString(R.string.text_remind_mute))
                    .setPositiveButton(R.string.btn_turn_on, ((dialog, which) -> {
                        PreferenceUtil.getInstance().setEnablePush(account, true);
                    }))
                    .setNegativeButton(R.string.btn_skip, null)
                    .show();
            // getButton only returns the buttons after show(), so the colours must be set here and
            // not on the builder.
            alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).
                    setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
            alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).
                    setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
        }
    }

    /**
     * Priority order: the QR log-in dialog closes first, then the marketing activity dialog, and
     * otherwise the activity finishes. super is not called, so back-stack entries such as the
     * device dialog's are not popped by back.
     */
    @Override
    public void onBackPressed() {
        if (isShowQrCodeLogInVerifyDialog()) {
            closeShowQrCodeLogInVerifyDialog();
        } else if (marketingFragment != null && marketingFragment.isShowingActivityDialog()) {
            marketingFragment.dismissActivityDialog();
        } else {
            finish();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void initNetworkCheck(Context context) {
        // NetworkCallback registration needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The callbacks arrive on a system connectivity thread, not the UI thread. onAvailable
            // fires for each network that becomes available, so startRedo can run several times.
            connectivityManager.registerNetworkCallback(new NetworkRequest.Builder().build(),
                    new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            Log.d(TAG, "ConnectivityManager onAvailable");
                            RedoHandler.getInstance(account).startRedo();
                        }

                        @Override
                        public void onLost(Network network) {
                            super.onLost(network);
                            Log.d(TAG, "ConnectivityManager onLost, network: " + network.toString());
                        }

                        @Override
                        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                            Log.d(TAG, "ConnectivityManager onCapabilitiesChanged, network: " + network.toString() + ", networkCapabilities: " + networkCapabilities.toString());
                        }

                        @Override
                        public void onLosing(Network network, int maxMsToLive) {
                            super.onLosing(network, maxMsToLive);
                            Log.d(TAG, "ConnectivityManager onLosing, network: " + network.toString() + ", maxMsToLive: " + maxMsToLive);
                        }

                        @Override
                        public void onUnavailable() {
                            super.onUnavailable();
                            Log.d(TAG, "ConnectivityManager onUnavailable");
                        }
                    }
            );
        }
    }

    public void initScreenDetect() {
        // Screen on and off broadcasts reach only receivers registered at runtime like this, not
        // ones declared in the manifest. This receiver only logs them.
        mybroadcast = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("[BroadcastReceiver]", "MyReceiver");
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    Log.i("[BroadcastReceiver]","Screen ON");
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Log.i("[BroadcastReceiver]","Screen OFF");
                }
            }
        };

        IntentFilter actionOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        this.registerReceiver(mybroadcast, actionOnFilter);
        IntentFilter actionOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        this.registerReceiver(mybroadcast, actionOffFilter);
    }

    @Override
    public void onPlayVideoUri(Uri videoUri, SafeBoxMessageBean safeBoxMessageBean) {
        useOutsideApp = true;
        VideoDownloader.playVideoUri(videoUri, this, safeBoxMessageBean);
    }

    @Override
    public void onShowImageDetail(SafeBoxMessageBean safeBoxMessageBean) {
        // runOnUiThread runs at once when already on the UI thread and posts otherwise, so callers
        // on any thread can open the viewer.
        useOutsideApp = true;
        runOnUiThread(() -> showStfalconImageViewer(safeBoxMessageBean));
    }

    private void showStfalconImageViewer(SafeBoxMessageBean safeBoxMessageBean) {
        Log.i(TAG, "showStfalconImageViewer, safeBoxMessageBean: " + safeBoxMessageBean.toString());
        MsgContentBean input = new MsgContentBean(safeBoxMessageBean.getMsg(), 2, 1);
        SafeBoxImageOverlayView overlayView = new SafeBoxImageOverlayView(this);
        overlayView.findViewById(R.id.posterOverlayBackButton)
                .setOnClickListener((view) -> {
                    if (mStfalconImageViewer != null)
                        mStfalconImageViewer.dismiss();
                });

        overlayView.findViewById(R.id.posterOverlayDownloadButton).setOnClickListener(
                view -> saveImage(input.getImage_path()));
        overlayView.findViewById(R.id.posterOverlayShareButton).setOnClickListener(
                view -> startActivity(getShareImageIntent(this, input.getImage_path())));
        overlayView.findViewById(R.id.posterOverlayOverflowButton).setOnClickListener((view) -> {
            showPopupMenu(view, safeBoxMessageBean);
        });

        final OnDismissListener onDismissListener = () -> {
            toolbar.setBackgroundColor(Tools.getAttrColor(this, R.attr.color_bg_action_bar));
            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                Tools.setDarkStatusBar(this);
            } else {
                Tools.setLightStatusBar(this);
            }
            shouldHideMenuSearchItem = false;
            invalidateOptionsMenu();
        };

        // Need ImageView owner.
        final MainActivity activity = this;
        ArrayList<String> imageArray = new ArrayList<>();
        imageArray.add(input.getImage_path());
        // The toolbar turns black and the search item is hidden while the viewer is open. The
        // dismiss listener restores the themed colour, the status bar style and the flag.
        toolbar.setBackgroundColor(Color.BLACK);
        shouldHideMenuSearchItem = true;
        invalidateOptionsMenu();
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, imageArray, (imageView, image) -> activity.loadImage(imageView, image))
                .withOverlayView(overlayView)
                .withDismissListener(onDismissListener)
                .allowSwipeToDismiss(true)
                .show();
    }

    private void showContactImageViewer(String imagePath) {
        ContactCardImageOverlayView overlayView = new ContactCardImageOverlayView(this);
        overlayView.findViewById(R.id.posterOverlayBackButton)
                .setOnClickListener((view) -> {
                    if (mStfalconImageViewer != null)
                        mStfalconImageViewer.dismiss();
                });

        final OnDismissListener onDismissListener = () -> {
            toolbar.setBackgroundColor(Tools.getAttrColor(this, R.attr.color_bg_action_bar));
            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                Tools.setDarkStatusBar(this);
            } else {
                Tools.setLightStatusBar(this);
            }
            invalidateOptionsMenu();
        };

        // Need ImageView owner.
        final MainActivity activity = this;

        ArrayList<String> imageArray = new ArrayList<>();
        imageArray.add(imagePath);
        // Unlike the other viewers, this one never changes shouldHideMenuSearchItem.
        toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, imageArray, (imageView, image) -> activity.loadImage(imageView, image))
                .withOverlayView(overlayView)
                .withDismissListener(onDismissListener)
                .allowSwipeToDismiss(true)
                .show();
    }


    private void showGroupContactImageViewer(String imagePath) {
        ContactCardImageOverlayView overlayView = new ContactCardImageOverlayView(this);
        overlayView.findViewById(R.id.posterOverlayBackButton)
                .setOnClickListener((view) -> {
                    if (mStfalconImageViewer != null)
                        mStfalconImageViewer.dismiss();
                });

        final OnDismissListener onDismissListener = () -> {
            toolbar.setBackgroundColor(Tools.getAttrColor(this, R.attr.color_bg_action_bar));
            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                Tools.setDarkStatusBar(this);
            } else {
                Tools.setLightStatusBar(this);
            }
            shouldHideMenuSearchItem = false;
            invalidateOptionsMenu();
        };

        final MainActivity activity = this;

        ArrayList<String> imageArray = new ArrayList<>();
        imageArray.add(imagePath);
        toolbar.setBackgroundColor(Color.BLACK);
        shouldHideMenuSearchItem = true;
        invalidateOptionsMenu();
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, imageArray, (imageView, image) -> activity.loadImage2(imageView, image))
                .withOverlayView(overlayView)
                .withDismissListener(onDismissListener)
                .allowSwipeToDismiss(true)
                .show();
    }

    private void loadImage2(ImageView imageView, String imagePath) {
        // The image is decoded at full size on the calling thread. decodeFile returns null for an
        // unreadable file, leaving the view empty.
        imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
    }

    private void saveImage(final String image_path) {
        // Without storage permission, the request is made and nothing is saved this time. The user
        // has to tap download again after granting.
        if (!PermissionUtil.checkPermission(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            return;
        }

        // An empty path does nothing and shows no message.
        if (!image_path.isEmpty()) {
            if (VideoDownloader.isExternalStorageWritable()) {
                File source = new File(image_path);
                // The copy keeps the source file name in the app's album folder.
                File destination = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), source.getName());
                try {
                    // If the image already sits at the destination, no copy is made and success is
                    // still reported.
                    if (!source.getPath().equals(destination.getPath())) {
                        DataGenerator.copyFilePath(source, destination);
                        galleryAddPic(destination);
                        showSavedSuccessfullyToast();
                    } else {
                        showSavedSuccessfullyToast();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showToast("External Storage is Not Available");
                }
            } else
                showToast("External Storage is Not Available");
        }
    }

    private void galleryAddPic(File file) {
        // The media scan broadcast makes the copied file show up in the gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    private void showPopupMenu(View view, SafeBoxMessageBean safeBoxMessageBean) {
        PopupMenu popup = new PopupMenu(this, view);
        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_forward:
                    // Forwarding is posted to Tools.globalQueue, not run in the click handler.
                    // Returning true consumes the click, and any other item returns false.
                    Tools.globalQueue.postRunnable(() -> {
                        ArrayList<SafeBoxMessageBean> safeBoxMessageBeanList = new ArrayList<>();
                        safeBoxMessageBeanList.add(safeBoxMessageBean);
                        goForwardActivitySafeBox(safeBoxMessageBeanList);
                    });
                    return true;
            }
            return false;
        });
        popup.getMenuInflater().inflate(R.menu.img_overlay_safebox, popup.getMenu());
        popup.show();
    }

}
