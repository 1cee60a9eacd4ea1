/*
 * Shows a four-tab safe box pager and decides when its content may appear. On first resume, or
 * when the fragment is unhidden, checkUIWhenShow runs in order: a one-time alert for the account,
 * then a lock overlay if an app lock is set and the last unlock is over five minutes old, then a
 * key check against the server through SyncKeepModel. Matching key hash ids reveal the tabs and
 * start a sync; a missing or mismatched local key hides them and asks the host for the password.
 * Throttled "ACTION_SAFEBOX_REFRESH" broadcasts refresh every tab through a Handler.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.SyncKeepModel;

import java.util.ArrayList;
import java.util.List;

public class SafeBoxFragment extends Fragment {

    /**
     * Shared instance handed out by the static factories; getInstance reuses it, while
     * getNewInstance and getNewInstanceFromActivity replace it.
     */
    public static SafeBoxFragment instance;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static String TAG = "SafeBoxFragment";

    private String mParam1;
    private String mParam2;

    private Context mContext;
    private FragmentManager mFragmentManager;
    private Fragment mContent;

    private Button safeBoxBtn;
    private Button summaryBtn;
    private FrameLayout meContentLayout;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private OnSafeBoxFragmentInteractionListener mListener;
    private LinearLayout safeBoxLockedLayout;
    private TextView safeBoxLockedTitleTxt;
    private TextView safeBoxLockedDesTxt;
    /**
     * True when any app lock type other than None is configured; recomputed on every call to
     * shouldShowSafeBoxLockedLayout.
     */
    private boolean isSafeBoxLocked = true;
    /**
     * Per-account time of the last safe box unlock in milliseconds, reloaded from preferences on
     * each lock check.
     */
    private long unLockTimeStamp = 0;
    /**
     * Set in onCreate so that only the first onResume runs checkUIWhenShow; later resumes only set
     * the server key check flag again.
     */
    private boolean isFirstCreateSafeBoxFragment;
    private String account;
    private ProgressBar progressBar;
    private LinearLayout safeBoxSyncLayout;
    private Button safeBoxSyncBtn;

    /**
     * Static, so the value set by the most recent factory call is what setupViewPager passes to
     * every tab, even for an instance created earlier.
     */
    private static boolean isFromActivity;
    private SafeBoxTabContentFragment safeBoxTabContentFragment;

    SafeBoxTabContentFragment safeBoxTabContentAllFragment;
    SafeBoxTabContentFragment safeBoxTabContentMediaFragment;
    SafeBoxTabContentFragment safeBoxTabContentTextFragment;
    SafeBoxTabContentFragment safeBoxTabContentFileFragment;

    /**
     * Created in onCreate and shared with the receiver, so an accepted broadcast becomes a delayed
     * refresh of all tabs on the thread that created the handler.
     */
    UpdateSafeBoxHandler mUpdateSafeBoxHandler;
    SafeBoxBroadcastReceiver safeBoxBroadcastReceiver;

    /**
     * Holds a direct reference to the fragment; message code 0 is the only one acted on, and it
     * calls refreshAllSafeBoxContent.
     */
    private static class UpdateSafeBoxHandler extends Handler {
        SafeBoxFragment safeBoxFragment;
        UpdateSafeBoxHandler(SafeBoxFragment safeBoxFragment) {
            this.safeBoxFragment = safeBoxFragment;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                if (safeBoxFragment != null) {
                    safeBoxFragment.refreshAllSafeBoxContent();
                }
            }
        }
    }

    /**
     * Throttles refresh broadcasts per account. GlobalData keeps the time of the last accepted
     * broadcast, and a new one is accepted only if more than 1000 ms have passed since then.
     */
    private static class SafeBoxBroadcastReceiver extends BroadcastReceiver {
        String account;
        UpdateSafeBoxHandler updateSafeboxHandler;

        SafeBoxBroadcastReceiver(String account, UpdateSafeBoxHandler updateSafeboxHandler) {
            this.account = account;
            this.updateSafeboxHandler = updateSafeboxHandler;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final long currentTime = System.currentTimeMillis();
            final long refreshBroadcastTime = GlobalData.getInstance(account).getSafeboxRefreshBroadcastTime();
            Message msg = new Message();
            msg.what = 0;
            // Example: last accepted at 10,000 ms, a broadcast at 10,800 gives 800 and is dropped;
            // one at 11,200 gives 1,200, posts the refresh 1000 ms later and stores 11,200 as the
            // new reference.
            if (currentTime - refreshBroadcastTime > 1000) {
                intent.getStringExtra("message_type");
                // The timestamp is stored only when a refresh is actually posted, so without a
                // handler later broadcasts are not held back.
                if(updateSafeboxHandler != null) {
                    updateSafeboxHandler.sendMessageDelayed(msg, 1000);
                    GlobalData.getInstance(account).setSafeboxRefreshBroadcastTime(currentTime);
                }
            }
        }
    }

    public SafeBoxFragment() {

    }

    /**
     * Lazily creates the shared instance without touching isFromActivity, so its tabs use whatever
     * flag was last set.
     */
    public static SafeBoxFragment getInstance() {
        if (instance == null) {
            instance = newInstance();
        }

        return instance;
    }

    public static SafeBoxFragment getNewInstance() {
        instance = newInstance();
        isFromActivity = false;

        return instance;
    }

    public static SafeBoxFragment getNewInstanceFromActivity() {
        instance = newInstance();
        isFromActivity = true;
        return instance;
    }

    private static SafeBoxFragment newInstance() {
        return new SafeBoxFragment();
    }

    /**
     * Drops the shared reference so the next getInstance builds a fresh fragment.
     */
    public static void clearInstance() {
        instance = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Kept for dialogs, string lookups and unregistering the receiver in onDetach.
        mContext = getContext();

        if (getActivity() != null) {
            mFragmentManager = getActivity().getSupportFragmentManager();
        }

        isFirstCreateSafeBoxFragment = true;

        mUpdateSafeBoxHandler = new UpdateSafeBoxHandler(this);
        // account was set in onAttach, which runs before onCreate, so the receiver throttles
        // against the main account's GlobalData.
        safeBoxBroadcastReceiver = new SafeBoxBroadcastReceiver(account, mUpdateSafeBoxHandler);
        // The registration lasts from onCreate to onDetach.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(safeBoxBroadcastReceiver, new IntentFilter("ACTION_SAFEBOX_REFRESH"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_safe_box, container, false);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = view.findViewById(R.id.view_pager);
        tabLayout = view.findViewById(R.id.tab_layout);
        safeBoxLockedLayout = view.findViewById(R.id.safeBoxLockedLayout);
        safeBoxLockedTitleTxt = view.findViewById(R.id.safeBoxLockedTitleTxt);
        safeBoxLockedDesTxt = view.findViewById(R.id.safeBoxLockedDesTxt);

        progressBar = view.findViewById(R.id.safeBoxProgressBar);
        // The bar is shown only while a server key check is in flight.
        progressBar.setVisibility(View.GONE);

        // Tapping the overlay opens AppLockActivity in safe box mode with the configured lock
        // type. It is started from the host activity with request code 51, so the result goes to
        // the activity, not to this fragment.
        safeBoxLockedLayout.setOnClickListener((View view1) -> {
            Intent intent = new Intent(getContext(), AppLockActivity.class);
            intent.putExtra("PARAM_FIRST_LAUNCH", false);
            intent.putExtra("PARAM_LOCK_TYPE", PreferenceUtil.getInstance().getAppLockType());
            intent.putExtra("PARAM_SAFEBOX_MODE", true);
            if(getActivity() != null) {
                getActivity().startActivityForResult(intent, 51);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must be attached before the tabs are bound to the pager.
        setupViewPager(viewPager);
        // setupWithViewPager waits until the TabLayout has been laid out; the listener removes
        // itself after the first call, so the binding happens once.
        if (ViewCompat.isLaidOut(tabLayout)) {
            setViewPagerListener();
        } else {
            tabLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    setViewPagerListener();
                    tabLayout.removeOnLayoutChangeListener(this);
                }
            });
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if(isFirstCreateSafeBoxFragment) {
            isFirstCreateSafeBoxFragment = false;
            checkUIWhenShow();
        }
        else {
            // Later resumes skip the UI check and only make sure the next checkSafeBoxKey goes to
            // the server.
            if(!GlobalData.getInstance(account).getIsNeedCheckSafeBoxKeyOnServer()) {
                GlobalData.getInstance(account).setIsNeedCheckSafeBoxKeyOnServer(true);
            }

        }
    }

    /**
     * The listener hides the progress bar on both outcomes. On success it saves the server's
     * encrypted key, password hash and hash id for a later password prompt, then branches on
     * whether the server and the local store hold a key. On failure the tabs are left as they
     * were, which after checkUIWhenShow means hidden.
     */
    private void checkSafeBoxKeyFromServerAndHandleData() {
        // Reads the main account from preferences instead of the field; the listener below closes
        // over this local value.
        String account = PreferenceUtil.getInstance().getMainAccount();
        SyncKeepModel.EventListener listener = new SyncKeepModel.EventListener() {
            @Override
            public void onCheckServerSafeBoxKeySuccess(String safeBoxKey, String passwordHash, long lastHashId, long lastCreateTime) {
                if(progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                safeBoxEncryptAesKey = safeBoxKey;
                safeBoxPassWordHash = passwordHash;
                safeBoxEncryptAesKeyHashId = lastHashId;
                Log.i(TAG, "checkServerSafeBoxKey, lastCreateTime: " + lastCreateTime);
                // Example: with a stored time of 500 and a server time of 800, 800 is stored and a
                // sub account runs duplicate handling; a server time of 500 or less changes
                // nothing.
                if(lastCreateTime > PreferenceUtil.getInstance().getLastKeepCreateTime(account)) {
                    PreferenceUtil.getInstance().setLastKeepCreateTime(account, lastCreateTime);
                    if(Tools.isSubAccount(account)) {
                        SyncKeepModel.getInstance(account).handleDuplicateData();
                    }
                }
                if(safeBoxKey != null && !safeBoxKey.isEmpty()) {
                    // A server key with no local key means the key has not been decrypted on this
                    // device yet, so the user must enter the password and the tabs stay hidden.
                    if(safeBoxLocalKey.isEmpty()) {
                        Log.d(TAG, "Safebox Server has key, local no key");
                        safeBoxSyncRequestPassword();
                        hideSafeBoxContent();
                    }
                    else {
                        Log.d(TAG, "Server has key, local has key");
                        // Both sides have a key, so only their hash ids are compared.
                        compareLocalAndServerSafeBoxKey(lastHashId);
                    }
                }
                else {
                    // With no server key the local key is deleted, and only sub accounts also lose
                    // all local safe box rows; the tabs are then shown and reloaded.
                    Log.d(TAG, "Server no key, delete all data");
                    if(Tools.isSubAccount(account)) {
                        SyncKeepModel.getInstance(account).deleteLocalSafeBoxKey();
                        SyncKeepModel.getInstance(account).deleteAllSafeBoxDbData();
                    }
                    else {
                        SyncKeepModel.getInstance(account).deleteLocalSafeBoxKey();
                    }
                    showSafeBoxContent();
                    refreshAllSafeBoxContent();
                }
            }

            @Override
            public void onCheckServerSafeBoxKeyFail() {
                if(progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        };
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        SyncKeepModel.getInstance(account).checkServerSafeBoxKey(listener);
    }

    private void safeBoxSyncRequestPassword() {
        //Show Password pair screen
        if(mListener != null) {
            // Passes the server values saved by the last successful key check; until such a check
            // succeeds they keep their initial values.
            mListener.goHandlePasswordActivity(safeBoxEncryptAesKey, safeBoxPassWordHash, safeBoxEncryptAesKeyHashId, ConstantUtil.HandlePasswordMode.CheckSafeBoxPassword);
        }
    }

    /**
     * Returns isSafeBoxLocked && !visible and reports that same value to the host. Example with a
     * lock set: unlocked at 1,000,000 ms and checked at 1,200,000 gives 200,000 < 300,000, so
     * false; at 1,400,000 it gives 400,000, so true. With no lock type the result is false
     * whatever the timestamp.
     */
    private boolean shouldShowSafeBoxLockedLayout() {
        int lockType = PreferenceUtil.getInstance().getAppLockType();
        isSafeBoxLocked = (lockType != AppLockActivity.LockType.None.ordinal());
        boolean visible = false;

        unLockTimeStamp = PreferenceUtil.getInstance().getSafeBoxUnLockTimeStamp(account);
        // Unlocked within the last five minutes
        visible  = (System.currentTimeMillis() - unLockTimeStamp) < 300000L;

        if(mListener != null) {
            mListener.onSafeBoxLockStatus(isSafeBoxLocked && !visible);
        }

        if(isSafeBoxLocked && visible) {
            return false;
        }
        return isSafeBoxLocked;
    }

    private void showSafeBoxLockedLayout() {
        safeBoxLockedLayout.setVisibility(LinearLayout.VISIBLE);
        safeBoxLockedTitleTxt.setText(mContext.getString(R.string.safebox_locked_title));
        safeBoxLockedDesTxt.setText(mContext.getString(R.string.safebox_locked_des));

        // The tabs are hidden as well, so they are not visible under the overlay.
        hideSafeBoxContent();
    }

    /**
     * INVISIBLE keeps the overlay's space in the layout. This method makes the tabs visible, so a
     * caller that needs them hidden must hide them afterwards, as checkUIWhenShow does.
     */
    private void hideSafeBoxLockedLayout() {
        if(safeBoxLockedLayout != null) {
            safeBoxLockedLayout.setVisibility(LinearLayout.INVISIBLE);
        }

        showSafeBoxContent();
    }

    private void showSafeBoxContent() {
        if(tabLayout != null) {
            tabLayout.setVisibility(TabLayout.VISIBLE);
        }
        if(viewPager != null) {
            viewPager.setVisibility(ViewPager.VISIBLE);
        }
    }

    private void syncSafeBoxData() {
        // Upload and download run in one task on Tools.safeBoxQueue, so local changes are sent
        // before server data is pulled.
        Tools.safeBoxQueue.postRunnable(new Runnable() {
            @Override
            public void run() {
                // upload first
                SyncKeepModel.getInstance(account).uploadSyncToKeepServer();
                // then download
                SyncKeepModel.getInstance(account).downloadSyncFromKeepServer();
            }
        });
    }

    private void hideSafeBoxContent() {
        if(tabLayout != null) {
            tabLayout.setVisibility(TabLayout.INVISIBLE);
        }
        if(viewPager != null) {
            viewPager.setVisibility(ViewPager.INVISIBLE);
        }
    }

    /**
     * The indices 0 to 3 given to each tab must match the order the tabs are added and the
     * positions checked in onPageSelected; changing one order means changing all three.
     */
    private void setupViewPager(ViewPager pager) {
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        safeBoxTabContentAllFragment = SafeBoxTabContentFragment.getNewInstance(0, isFromActivity);
        safeBoxTabContentMediaFragment = SafeBoxTabContentFragment.getNewInstance(1, isFromActivity);
        safeBoxTabContentTextFragment = SafeBoxTabContentFragment.getNewInstance(2, isFromActivity);
        safeBoxTabContentFileFragment = SafeBoxTabContentFragment.getNewInstance(3, isFromActivity);
        viewPagerAdapter.addFragment(safeBoxTabContentAllFragment, getString(R.string.safebox_all_title));
        viewPagerAdapter.addFragment(safeBoxTabContentMediaFragment, getString(R.string.safebox_photos_title));
        viewPagerAdapter.addFragment(safeBoxTabContentTextFragment, getString(R.string.safebox_test_title));
        viewPagerAdapter.addFragment(safeBoxTabContentFileFragment, getString(R.string.safebox_files_title));
        pager.setAdapter(viewPagerAdapter);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only the selected tab is refreshed here; broadcasts and unhiding refresh all of
                // them.
                if(position == 0) {
                    refreshTabAll();
                }
                else if(position == 1) {
                    refreshTabMedia();
                }
                else if(position == 2) {
                    refreshTabText();
                }
                else if(position == 3) {
                    refreshTabFile();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void setViewPagerListener() {
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // account is fixed to the main account here, before onCreate uses it. A context that does
        // not implement the listener interface makes attachment fail with a RuntimeException.
        account = PreferenceUtil.getInstance().getMainAccount();
        if (context instanceof OnSafeBoxFragmentInteractionListener) {
            mListener = (OnSafeBoxFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnChatGalleryFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Removes the receiver registered in onCreate.
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(safeBoxBroadcastReceiver);
    }

    /**
     * Fragments and titles sit in two parallel lists indexed by tab position, so addFragment must
     * be called in tab order.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Callbacks the host activity must provide: progress dialogs, lock status, opening app lock
     * setup, and the password screen used to check a server key.
     */
    public interface OnSafeBoxFragmentInteractionListener {
        void showBaseProgressDialog();
        void hideBaseProgressDialog();
        void goSetAppLockActivity();
        void onSafeBoxLockStatus(boolean isLocked);
        void goHandlePasswordActivity(String safeBoxEncryptAesKey, String safeBoxPassWordHash, long safeBoxEncryptAesKeyHashId, ConstantUtil.HandlePasswordMode handlePasswordMode);
    }

    /**
     * Each tab refresh skips a fragment that is not created yet or not added, so this can run from
     * the handler or the key check at any point.
     */
    void refreshAllSafeBoxContent() {
        refreshTabAll();
        refreshTabMedia();
        refreshTabText();
        refreshTabFile();
    }

    void refreshTabAll() {
        if(safeBoxTabContentAllFragment != null && safeBoxTabContentAllFragment.isAdded()) {
            safeBoxTabContentAllFragment.refreshAllData();
        }
    }

    void refreshTabMedia() {
        if(safeBoxTabContentMediaFragment != null && safeBoxTabContentMediaFragment.isAdded()) {
            safeBoxTabContentMediaFragment.refreshAllData();
        }
    }

    void refreshTabText() {
        if(safeBoxTabContentTextFragment != null && safeBoxTabContentTextFragment.isAdded()) {
            safeBoxTabContentTextFragment.refreshAllData();
        }
    }

    void refreshTabFile() {
        if(safeBoxTabContentFileFragment != null && safeBoxTabContentFileFragment.isAdded()) {
            safeBoxTabContentFileFragment.refreshAllData();
        }
    }

    /**
     * Values from the last successful server key check, handed to the password screen.
     */
    private String safeBoxEncryptAesKey = "";
    private String safeBoxPassWordHash = "";
    private long safeBoxEncryptAesKeyHashId = 0;
    /**
     * Local key read in checkSafeBoxKey; when empty, the key check asks for the password.
     */
    private String safeBoxLocalKey = "";
    /**
     * Checks a password by comparing the SHA-224 of its bytes (platform default charset) with the
     * server's hash. On a match, the SHA-256 of the same bytes is the AES password that decrypts
     * the server's encrypted key, and the result is saved locally with id -1 and the synced time.
     * On a mismatch nothing is saved and the caller is not told.
     */
    void compareSafeBoxHashPassword(String currentHashPassword, String safeBoxEncryptAesKey, String safeBoxPassWordHash) {
        String currentHash1 = SecureKeyUtil.getInstance().byteToSHA224(currentHashPassword.getBytes());
        if(currentHash1.equals(safeBoxPassWordHash)) {
            String currentAESPassword = SecureKeyUtil.getInstance().byteToSHA256(currentHashPassword.getBytes());
            String safeBoxDecryptKey = SecureKeyUtil.getInstance().getSafeBoxDecryptContent(safeBoxEncryptAesKey, currentAESPassword);
            long currentTimeStamp = SyncTimeUtil.getTime();
            SecureCommDBManager.getInstance(account).saveSafeBoxKey(-1L, currentTimeStamp, safeBoxDecryptKey);
        }
    }

    /**
     * Equal hash ids mean the local key is the server's current one, so the tabs are shown and a
     * sync starts; otherwise the password is requested and the tabs are hidden. Example: server 7
     * and local 7 syncs, while server 8 and local 7 prompts.
     */
    private void compareLocalAndServerSafeBoxKey(long serverKeyHashId) {
        String account = PreferenceUtil.getInstance().getMainAccount();
        long localKeyHashId = SyncKeepModel.getInstance(account).getSafeBoxKeyHashIdFromDB();
        if(serverKeyHashId == localKeyHashId) {
            showSafeBoxContent();
            syncSafeBoxData();
        }
        else {
            safeBoxSyncRequestPassword();
            hideSafeBoxContent();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each time the fragment is shown again, the full check runs and all tabs reload.
        if(!hidden) {
            checkUIWhenShow();
            refreshAllSafeBoxContent();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        getUserVisibleHint();
    }

    /**
     * Picks one of four outcomes from the app lock setting and the account's safe box locked flag.
     * Each path records the alert as shown before calling checkUIWhenShow, so that call does not
     * reopen the dialog. The set-password button records it but leaves the next step to the app
     * lock flow. With neither setting, no dialog appears and the check goes on at once.
     */
    private void showSafeBoxAlertDialog() {
        boolean isAppLockStatus = PreferenceUtil.getInstance().getAppLockType() != AppLockActivity.LockType.None.ordinal();
        boolean isSafeBoxLockStatus = PreferenceUtil.getInstance().getSafeBoxLocked(account);
        if(isAppLockStatus && isSafeBoxLockStatus) {
            // The dialogs cannot be cancelled, so the user has to press a button for the flow to
            // continue.
            new AlertDialog.Builder(mContext, Tools.getResourceId(mContext, R.attr.customDialogStyleMoreWidth))
                    .setTitle("")
                    .setMessage(mContext.getString(R.string.item_safebox_pwd_is_removed))
                    .setCancelable(false)
                    .setPositiveButton(mContext.getString(R.string.btn_ok), (dialog, which) -> {
                        PreferenceUtil.getInstance().setSafeBoxShowAlert(account, true);
                        checkUIWhenShow();
                    })
                    .show();
        }
        else if(isAppLockStatus && !isSafeBoxLockStatus) {
            new AlertDialog.Builder(mContext, Tools.getResourceId(mContext, R.attr.customDialogStyleMoreWidth))
                    .setTitle("")
                    .setMessage(mContext.getString(R.string.item_enter_app_lock_pwd))
                    .setCancelable(false)
                    .setPositiveButton(mContext.getString(R.string.btn_ok), (dialog, which) -> {
                        PreferenceUtil.getInstance().setSafeBoxShowAlert(account, true);
                        checkUIWhenShow();
                    })
                    .show();
        }
        else if(!isAppLockStatus && isSafeBoxLockStatus) {
            new AlertDialog.Builder(mContext, Tools.getResourceId(mContext, R.attr.customDialogStyleMoreWidth))
                    .setTitle("")
                    .setMessage(mContext.getString(R.string.item_safebox_pwd_is_sync_to_app_lock))
                    .setCancelable(false)
                    .setNegativeButton(mContext.getString(R.string.setting_later), (dialog, which) -> {
                        PreferenceUtil.getInstance().setSafeBoxShowAlert(account, true);
                        checkUIWhenShow();
                    })
                    .setPositiveButton(mContext.getString(R.string.set_password), (dialog, which) -> {
                        PreferenceUtil.getInstance().setSafeBoxShowAlert(account, true);
                        //Go to set App Lock Activity
                        if(mListener != null) {
                            mListener.goSetAppLockActivity();
                        }
                    })
                    .show();
        }
        else {
            PreferenceUtil.getInstance().setSafeBoxShowAlert(account, true);
            checkUIWhenShow();
        }
    }

    /**
     * Until the alert has been shown for this account, only the dialog path runs and the tabs stay
     * hidden. After that, an expired lock shows the overlay. Otherwise the overlay is removed and
     * the tabs stay hidden until the key check decides.
     */
    public void checkUIWhenShow() {
        if(!PreferenceUtil.getInstance().hasSafeBoxShowAlert(account)) {
            showSafeBoxAlertDialog();
            hideSafeBoxContent();
        }
        else {
            if(shouldShowSafeBoxLockedLayout()) {
                showSafeBoxLockedLayout();
            }
            else {
                hideSafeBoxLockedLayout();
                hideSafeBoxContent();
                checkSafeBoxKey();
            }
        }
    }

    /**
     * Reloads safeBoxLocalKey from the database before any comparison. When the GlobalData flag is
     * clear, the server round trip is skipped this once and the flag is set again, so the tabs
     * stay as checkUIWhenShow left them.
     */
    private void checkSafeBoxKey() {
        String account = PreferenceUtil.getInstance().getMainAccount();
        safeBoxLocalKey = SyncKeepModel.getInstance(account).getSafeBoxKeyFromDB();
        if(GlobalData.getInstance(account).getIsNeedCheckSafeBoxKeyOnServer()) {
            checkSafeBoxKeyFromServerAndHandleData();
        }
        else {
            GlobalData.getInstance(account).setIsNeedCheckSafeBoxKeyOnServer(true);
        }

    }

}
