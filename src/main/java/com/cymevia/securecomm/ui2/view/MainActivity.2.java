package com.cymevia.securecomm.ui2.view;
import android.content.Intent;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.SyncKeepModel;

/**
 * Hosts the bottom-navigation tabs and acts as the interaction listener for every fragment listed
 * here. Tab fragments are shown and hidden, not replaced, so each keeps its state while another
 * tab is visible.
 */
public class MainActivity extends BaseActivity implements IMainView, ContactFragment.OnContactFragmentInteractionListener, ChatListFragment.OnFragmentInteractionListener,
        MeFragment.OnMeFragmentInteractionListener, SettingFragment.OnSettingFragmentInteractionListener, MarketingFragment.OnMarketingFragmentInteractionListener, KanbanFragment.OnKanbanFragmentInteractionListener,
        SafeBoxTabContentFragment.OnSafeBoxFragmentInteractionListener, SafeBoxFragment.OnSafeBoxFragmentInteractionListener,
        DeviceFragment.OnDeviceFragmentInteractionListener, ProfileFragment.OnProfileFragmentInteractionListener {
    // UI reference
    Toolbar toolbar;
    AppBarLayout appBar;
    ImageView imageCenterImg;
    private BottomNavigationView navigation;
    private LinearLayout accountTitleLayout;
    private ImageView meAccountTitleArrowImg;
    private TextView accountTitleTxt;
    private ConstraintLayout meAccountTitleDot;
    private TextView newMessageCountTxt;
    private RadioButton radioContact;
    private RadioButton radioTag;
    private RadioGroup contactToggle;
    private View bottomSheet;
    private FragmentManager mFragmentManager;
    private Fragment mContent;
    private ChatListFragment chatListFragment;
    private ContactFragment contactFragment;
    private MeFragment meFragment;
    private SettingFragment settingFragment;
    private MarketingFragment marketingFragment;
    private boolean shouldHideMenuSearchItem = false;
    private int meFragmentPosition = 1;



    /**
     * Handles toolbar items from every tab's menu. Each case either starts a task or opens a
     * screen, and the SafeBox cases act on the current account only.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_show_keep_server_data:
                showKeepServerData();
                break;
            case R.id.action_download_keep_server_data:
                SyncKeepModel.getInstance(account).downloadSyncFromKeepServer();
                break;
            case R.id.action_delete_keep_server_data:
                SyncKeepModel.getInstance(account).deleteAllKeepServerData();
                break;
            case R.id.action_delete_db_safebox_key:
                SyncKeepModel.getInstance(account).deleteLocalSafeBoxKey();
                break;
            case R.id.action_delete_server_safebox_key:
                SyncKeepModel.getInstance(account).turnOffKeepBackup(null);
                break;
            case R.id.action_delete_safebox_db_data:
                // The file and row deletion runs on a new thread. The sync id resets below run at
                // once on this thread and do not wait for it.
                new Thread(() -> {
                    Tools.deleteSafeBoxFiles(account);
                    SecureCommDBManager.getInstance(account).deleteAllSafeBoxMessage();
                    sendRefreshSafeBoxMessage();
                }).start();
                // no break: also resets the SafeBox sync ids
            case R.id.action_reset_safebox_db_object_id:
                SyncKeepModel.getInstance(account).resetAllSafeBoxDbObjectId();
                SyncKeepModel.getInstance(account).resetAllSafeBoxDbKeepId();
                break;
            case R.id.action_upload_keep_server_data:
                SyncKeepModel.getInstance(account).uploadSyncToKeepServer();
                break;
            case R.id.action_show_safeBox_unsync_db_data:
                showSafeBoxUnUploadToKeepServer();
                break;
            case R.id.action_show_safeBox_all_db_data:
                showSafeBoxAllDbData();
                break;
            case R.id.action_new_safebox_message:
                showNewSafeboxMessageBottomSheet();
                break;
            case R.id.action_safebox_setting:
                goActivity(SafeBoxLockActivity.class);
                break;
            case R.id.action_get_keep_server_size:
                showKeepSize();
                break;
            case R.id.action_new_message:
                showAddContactBottomSheet();
                break;
            case R.id.action_edit_chat:
                // The result comes back to onActivityResult with request code 10, so it must not
                // share a code with the notification screen's 57.
                goActivityForResult(EditChatActivity.class, 10);
                break;
            case R.id.action_scan_qrcode:
                goQRCodeScanner();
                break;
            case R.id.action_notification:
                goNotificationMessage();
                break;
            case R.id.action_kanban_calendar:
                goKanbanCalendarActivity();
                break;
            default:
                break;
        }
        // Handled items still return the superclass result, so they are not reported as consumed
        // here.
        return super.onOptionsItemSelected(item);
    }

    private void goKanbanCalendarActivity() {

        Intent intent = new Intent(this, KanbanMyCalendarActivity.class);
        goActivity(intent);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every menu rebuild locks the SafeBox, and tab switches and toggle changes trigger
        // rebuilds through invalidateOptionsMenu.
        PreferenceUtil.getInstance().setSafeBoxLocked(account, true);
        // Before initView has run there is no navigation view, so the menu stays empty.
        if (navigation != null) {

            if (navigation.getMenu().findItem(R.id.navigation_contact).isChecked()) {
                getMenuInflater().inflate(R.menu.contact, menu);
                MenuItem menuItem = menu.findItem(R.id.action_new_message);
                menuItem.setIcon(R.drawable.ic_icon_chat_menumore);
            } else if (navigation.getMenu().findItem(R.id.navigation_chat).isChecked()) {
                getMenuInflater().inflate(R.menu.chat_list, menu);
                MenuItem menuItem = menu.findItem(R.id.action_new_message);
                MenuItem notificationItem = menu.findItem(R.id.action_notification);
                menuItem.setIcon(R.drawable.ic_icon_chat_menumore);
                // notifications from the last 21 days
                if (SecureCommDBManager.getInstance(account).getNotificationMessageCount(SyncTimeUtil.getTime() - 1814400000L) > 0) {
                    notificationItem.setIcon(R.drawable.ic_icon_chat_notification_dot);
                } else {
                    notificationItem.setIcon(R.drawable.ic_icon_chat_notification_on);
                }
            } else if (navigation.getMenu().findItem(R.id.navigation_me).isChecked()) {
                getMenuInflater().inflate(R.menu.me_fragment, menu);
                MenuItem searchItem = menu.findItem(R.id.action_safebox_setting);
                MenuItem qrCodeItem = menu.findItem(R.id.action_scan_qrcode);
                MenuItem addItem = menu.findItem(R.id.action_new_safebox_message);
                MenuItem calendarItem = menu.findItem(R.id.action_kanban_calendar);
                // All four optional items start hidden, and at most one group is turned back on by
                // meFragmentPosition. Any value other than 2, 3 or 4, including the initial 1,
                // leaves them all hidden.
                searchItem.setVisible(false);
                qrCodeItem.setVisible(false);
                addItem.setVisible(false);
                calendarItem.setVisible(false);
                if (meFragmentPosition == 3) {
                    addItem.setIcon(R.drawable.ic_icon_chat_menumore);
                    addItem.setVisible(true);
                    // The item held in searchItem is the SafeBox-settings action, and
                    // shouldHideMenuSearchItem decides whether it shows.
                    searchItem.setIcon(R.drawable.ic_icon_chat_more);
                    searchItem.setEnabled(true);
                    if (shouldHideMenuSearchItem) {
                        searchItem.setVisible(false);

                    } else {
                        searchItem.setVisible(true);
                    }

                } else if (meFragmentPosition == 4) {
                    qrCodeItem.setVisible(true);
                    qrCodeItem.setIcon(R.drawable.ic_icon_chat_qrcode);
                } else if (meFragmentPosition == 2) {
                    calendarItem.setVisible(true);
                    calendarItem.setIcon(R.drawable.ic_icon_me_calendar);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    public void goNotificationMessage() {
        Intent intent = new Intent(this, NotificationMessageActivity.class);
        goActivityForResult(intent, 57);
    }

    @Override
    public void goQRCodeScanner() {
        // The scan opens QRCodeScannerActivity in either orientation, reads only QR formats and
        // does not beep. The extra is passed to that activity unchanged.
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setBeepEnabled(false);
        integrator.setOrientationLocked(false);
        integrator.setCaptureActivity(QRCodeScannerActivity.class);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.addExtra("QRCODE_SCAN_TYPE", 1);
        integrator.initiateScan();
    }

    /**
     * Binds the toolbar, account title, contact toggle and bottom navigation, then loads the first
     * fragment. initFragment must run last because it relies on the listeners set up here.
     */
    private void initView() {
        // Halloween UI is enabled only within a fixed time range
        Tools.globalQueue.postRunnable(() -> {
            if ((SyncTimeUtil.getTime() > 1602777600000L
                    && SyncTimeUtil.getTime() < 1604160000000L)) {
                PreferenceUtil.getInstance().setIsEnableHalloweenUi(account, true);
            } else {

                PreferenceUtil.getInstance().setIsEnableHalloweenUi(account, false);
            }
        });
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        appBar = (AppBarLayout) findViewById(R.id.appBar);
        setSupportActionBar(toolbar);
        imageCenterImg = findViewById(R.id.imageCenterImg);
        bottomSheet = findViewById(R.id.bottomSheet);
        //account switch
        accountTitleLayout = (LinearLayout) findViewById(R.id.accountTitleLayout);
        accountTitleLayout.setOnClickListener(view -> showSwitchAccount());
        accountTitleTxt = findViewById(R.id.meAccountTitleTxt);
        meAccountTitleArrowImg = (ImageView) findViewById(R.id.meAccountTitleArrowImg);
        meAccountTitleDot = (ConstraintLayout) findViewById(R.id.meAccountTitleDot);
        newMessageCountTxt = (TextView) findViewById(R.id.newMessageCountTxt);

        mFragmentManager = getSupportFragmentManager();
        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        // The Halloween icon takes precedence over dark mode, and both modes use the same
        // Halloween drawable.
        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            if (navigation.getMenu().findItem(R.id.navigation_marketing) != null) {
                if (PreferenceUtil.getInstance().getIsEnableHalloweenUi(
                        account)) {
                    navigation.getMenu().findItem(R.id.navigation_marketing)
                            .setIcon(R.drawable.halloween_ic_tab_points_s);
                } else {
                    navigation.getMenu().findItem(R.id.navigation_marketing)
                            .setIcon(R.drawable.bottom_navigation_marketing_selector_dark);
                }
            }
        } else {
            if (navigation.getMenu().findItem(R.id.navigation_marketing) != null) {
                if (PreferenceUtil.getInstance().getIsEnableHalloweenUi(
                        account)) {
                    navigation.getMenu().findItem(R.id.navigation_marketing)
                            .setIcon(R.drawable.halloween_ic_tab_points_s);
                } else {
                    navigation.getMenu().findItem(R.id.navigation_marketing)
                            .setIcon(R.drawable.bottom_navigation_marketing_selector);
                }
            }
        }
        setMarketingNavUI();
        // The marketing tab may be absent from the menu, so every lookup of it is null-checked
        // first.
        if (navigation.getMenu().findItem(R.id.navigation_marketing) != null)
            navigation.getMenu().findItem(R.id.navigation_marketing)
                    .setTitle(Tools.getMarketingDrawText("marketing_draw_title"));
        // With a null tint list the icons are drawn in their own colours, which lets the selector
        // drawables show the checked state.
        navigation.setItemIconTintList(null);
        radioContact = findViewById(R.id.radioContact);
        radioTag = findViewById(R.id.radioTag);
        contactToggle = findViewById(R.id.contactToggle);
        // The fragment is found by its class-name tag, the same tag switchContent uses when adding
        // it. If it is not added yet, getInstance is used instead. Broadcast mode is on for any
        // checked id other than radioContact.
        contactToggle.setOnCheckedChangeListener((group, checkedId) -> {
            ContactFragment fragment;
            Fragment frag = getSupportFragmentManager().findFragmentByTag(ContactFragment.class.getName());
            if (frag != null) {
                fragment = (ContactFragment) frag;
            } else {
                fragment = ContactFragment.getInstance();
            }

            if (checkedId == R.id.radioContact) {
                fragment.setBroadcastMode(false);
            } else {
                fragment.setBroadcastMode(true);
            }
            fragment.refresh();
            refreshContactToggleView();
        });

        navigation.setOnNavigationItemSelectedListener(
                (MenuItem item) -> {
                    // AppCompat posts the menu rebuild, so it runs after the navigation view has
                    // marked the new item checked, and onCreateOptionsMenu then inflates the new
                    // tab's menu.
                    invalidateOptionsMenu();
                    switch (item.getItemId()) {
                        case R.id.navigation_chat:
                            Fragment frag = getSupportFragmentManager().findFragmentByTag(ChatListFragment.class.getName());
                            if (frag != null) {
                                chatListFragment = (ChatListFragment) frag;
                            } else {
                                chatListFragment = ChatListFragment.getInstance();
                            }
                            // Chat and contact pass true, so pressing the current tab again
                            // scrolls it to the top. Without a reselect listener,
                            // BottomNavigationView sends reselections through this listener too.
                            switchContent(mContent, chatListFragment, true);
                            navigation.getMenu().findItem(R.id.navigation_chat).setIcon(R.drawable.bottom_navigation_chat_selector);
                            return true;
                        case R.id.navigation_contact:
                            Fragment frag2 = getSupportFragmentManager().findFragmentByTag(ContactFragment.class.getName());
                            if (frag2 != null) {
                                contactFragment = (ContactFragment) frag2;
                            } else {
                                contactFragment = ContactFragment.getInstance();
                            }
                            switchContent(mContent, contactFragment, true);
                            navigation.getMenu().findItem(R.id.navigation_contact).setIcon(R.drawable.bottom_navigation_contact_selector);
                            return true;
                        case R.id.navigation_marketing:
                            Fragment frag3 = getSupportFragmentManager().findFragmentByTag(MarketingFragment.class.getName());
                            if (frag3 != null) {
                                marketingFragment = (MarketingFragment) frag3;
                            } else {
                                marketingFragment = MarketingFragment.getInstance();
                            }
                            switchContent(mContent, marketingFragment, false);
                            setMarketingNavUI();
                            return true;
                        case R.id.navigation_me:
                            Fragment frag4 = getSupportFragmentManager().findFragmentByTag(MeFragment.class.getName());
                            if (frag4 != null) {
                                meFragment = (MeFragment) frag4;
                            } else {
                                meFragment = MeFragment.getInstance();
                            }
                            switchContent(mContent, meFragment, false);
                            navigation.getMenu().findItem(R.id.navigation_me).setIcon(R.drawable.bottom_navigation_me_selector);
                            return true;
                        case R.id.navigation_setting:
                            Fragment frag5 = getSupportFragmentManager().findFragmentByTag(SettingFragment.class.getName());
                            if (frag5 != null) {
                                settingFragment = (SettingFragment) frag5;
                            } else {
                                settingFragment = SettingFragment.getInstance();
                            }
                            switchContent(mContent, settingFragment, false);
                            navigation.getMenu().findItem(R.id.navigation_setting).setIcon(R.drawable.bottom_navigation_setting_selector);
                            return true;
                    }
                    // Returning false for an unknown id leaves the current selection unchanged.
                    return false;
                }
        );
        initFragment();
    }

    /**
     * Sets the marketing tab icon from the dark-mode and Halloween preferences. Nothing happens
     * when the menu has no marketing item.
     */
    private void setMarketingNavUI() {
        if (navigation.getMenu().findItem(R.id.navigation_marketing) != null) {
            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                if (PreferenceUtil.getInstance().getIsEnableHalloweenUi(account)) {
                    navigation.getMenu().findItem(R.id.navigation_marketing).setIcon(R.drawable.halloween_ic_tab_points_s);
                } else {

                    navigation.getMenu().findItem(R.id.navigation_marketing).setIcon(R.drawable.bottom_navigation_marketing_selector_dark);
                }
            } else {
                if (PreferenceUtil.getInstance().getIsEnableHalloweenUi(account)) {
                    navigation.getMenu().findItem(R.id.navigation_marketing).setIcon(R.drawable.halloween_ic_tab_points_s);
                } else {
                    navigation.getMenu().findItem(R.id.navigation_marketing).setIcon(R.drawable.bottom_navigation_marketing_selector);
                }
            }
        }

    }

    /**
     * Hides from and shows or adds to, with a slide direction taken from the tab order. Nothing
     * happens if either argument is null, so mContent must already be set before the first tab
     * switch.
     */
    public void switchContent(Fragment from, Fragment to, boolean isSameFragmentPressed) {
        if (from != null && to != null) {
            if (from != to) {
                //to handle fragment transitioning animation
                int oldNavPos = (from instanceof ChatListFragment) ? 0 : (from instanceof ContactFragment) ? 1 : (from instanceof MeFragment) ? 2 : (from instanceof MarketingFragment) ? 3 : (from instanceof SettingFragment) ? 4 : 0;
                int newNavPos = (to instanceof ChatListFragment) ? 0 : (to instanceof ContactFragment) ? 1 : (to instanceof MeFragment) ? 2 : (to instanceof MarketingFragment) ? 3 : (to instanceof SettingFragment) ? 4 : 0;
                // The toolbar and the stored tab selection are updated before the transaction.
                // They change even if the transaction below throws.
                if (to instanceof ChatListFragment) {
                    selectChatListFragment();
                } else if (to instanceof ContactFragment) {
                    selectContactFragment();
                } else if (to instanceof MeFragment) {
                    selectMeFragment();
                } else if (to instanceof MarketingFragment) {
                    selectMarketingFragment();
                } else if (to instanceof SettingFragment) {
                    selectSettingFragment();
                }

                // recolor the marketing tab title when entering or leaving it
                if (newNavPos == 3 || oldNavPos == 3) {
                    SpannableString s = new SpannableString(Tools.getMarketingDrawText("marketing_draw_title"));
                    s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, (newNavPos == 3) ? R.attr.color_marketing_navigation_checked : R.attr.color_text_bottom_navigation_default)), 0, s.length(), 0);
                    navigation.getMenu().findItem(R.id.navigation_marketing).setTitle(s);
                }

                if (mFragmentManager == null) {
                    mFragmentManager = getSupportFragmentManager();
                }

                try {
                    FragmentTransaction menuFragmentTransaction;

                    // A move to a lower position slides right. For example, setting (4) to chat
                    // (0) uses push_right, and contact (1) to me (2) uses push_left.
                    if (oldNavPos > newNavPos) {
                        menuFragmentTransaction = mFragmentManager.beginTransaction().setCustomAnimations(R.anim.push_right_out, R.anim.push_right_in);
                    } else {
                        menuFragmentTransaction = mFragmentManager.beginTransaction().setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out);
                    }

                    // The class name is the tag, and the findFragmentByTag lookups depend on it. A
                    // hidden fragment stays added, so later visits only show it again.
                    if (!to.isAdded()) {
                        // commitAllowingStateLoss does not throw after state has been saved, but
                        // such a transaction can be lost when the activity is recreated.
                        menuFragmentTransaction.hide(from).add(R.id.fragment_container, to, to.getClass().getName()).commitAllowingStateLoss();
                    } else {
                        menuFragmentTransaction.hide(from).show(to).commitAllowingStateLoss();
                    }

                    // mContent only moves forward once the transaction has been committed. If an
                    // exception occurs it is recorded and the previous fragment stays current.
                    mContent = to;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            } else if (isSameFragmentPressed) {
                if (from instanceof ContactFragment) {
                    ((ContactFragment) from).scrollToTop();
                } else if (from instanceof ChatListFragment) {
                    ((ChatListFragment) from).scrollToTop();
                }
            }
        }
    }

    /**
     * Checks the radio button that matches the fragment's broadcast mode and swaps the two text
     * colours, with dark mode inverting which colour marks the checked button. A setChecked here
     * can fire the toggle listener once. That listener calls back into this method, and the
     * recursion stops because the button is then already checked.
     */
    private void refreshContactToggleView() {
        boolean isBroadcast = ContactFragment.getInstance().isBroadcastMode();
        if (isBroadcast) {
            radioTag.setChecked(true);
            radioTag.setTextColor(PreferenceUtil.getInstance().getEnableDarkMode() ? ContextCompat.getColor(this, R.color.colorBlackText) : ContextCompat.getColor(this, R.color.colorWhite));
            radioContact.setTextColor(PreferenceUtil.getInstance().getEnableDarkMode() ? ContextCompat.getColor(this, R.color.colorWhite) : ContextCompat.getColor(this, R.color.colorBlackText));
        } else {
            radioContact.setChecked(true);
            radioContact.setTextColor(PreferenceUtil.getInstance().getEnableDarkMode() ? ContextCompat.getColor(this, R.color.colorBlackText) : ContextCompat.getColor(this, R.color.colorWhite));
            radioTag.setTextColor(PreferenceUtil.getInstance().getEnableDarkMode() ? ContextCompat.getColor(this, R.color.colorWhite) : ContextCompat.getColor(this, R.color.colorBlackText));
        }
        invalidateOptionsMenu();
    }

    private void selectContactFragment() {
        accountTitleLayout.setVisibility(View.GONE);
        toolbar.setTitle("");
        contactToggle.setVisibility(View.VISIBLE);
        refreshContactToggleView();
        invalidateOptionsMenu();
        // The chosen tab is stored per account under these exact strings.
        PreferenceUtil.getInstance().setSelectFragment(account, "FRAGMENT_CONTACT");
    }

    private void selectChatListFragment() {
        contactToggle.setVisibility(View.GONE);
        accountTitleLayout.setVisibility(View.VISIBLE);
        // An empty nickname falls back to showing the account name.
        accountTitleTxt.setText(PreferenceUtil.getInstance().getNickName(account).isEmpty() ? account : PreferenceUtil.getInstance().getNickName(account));
        toolbar.setTitle("");
        setAccountTitleLayoutDot();
        invalidateOptionsMenu();
        PreferenceUtil.getInstance().setSelectFragment(account, "FRAGMENT_CHATLIST");
    }

    private void selectMeFragment() {
        contactToggle.setVisibility(View.GONE);
        accountTitleLayout.setVisibility(View.VISIBLE);
        accountTitleTxt.setText(PreferenceUtil.getInstance().getNickName(account).isEmpty() ? account : PreferenceUtil.getInstance().getNickName(account));
        toolbar.setTitle("");
        setAccountTitleLayoutDot();
        invalidateOptionsMenu();
        PreferenceUtil.getInstance().setSelectFragment(account, "FRAGMENT_ME");
    }

    private void selectMarketingFragment() {
        contactToggle.setVisibility(View.GONE);
        toolbar.setTitle(Tools.getMarketingDrawText("marketing_draw_title"));
        accountTitleLayout.setVisibility(View.GONE);
        invalidateOptionsMenu();
        PreferenceUtil.getInstance().setSelectFragment(account, "FRAGMENT_MARKETING");
    }

    private void selectSettingFragment() {
        contactToggle.setVisibility(View.GONE);
        toolbar.setTitle(R.string.title_setting);
        accountTitleLayout.setVisibility(View.GONE);
        invalidateOptionsMenu();
        PreferenceUtil.getInstance().setSelectFragment(account, "FRAGMENT_SETTING");
    }
}
