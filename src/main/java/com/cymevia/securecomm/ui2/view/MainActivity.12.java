package com.cymevia.securecomm.ui2.view;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.InviteeData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.KanbanData;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.data.BannerData;
import com.cymevia.securecomm.ui2.model.data.MissionItem;
import com.cymevia.securecomm.ui2.model.data.TaskItem;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements IMainView, ContactFragment.OnContactFragmentInteractionListener, ChatListFragment.OnFragmentInteractionListener, MeFragment.OnMeFragmentInteractionListener, SettingFragment.OnSettingFragmentInteractionListener, MarketingFragment.OnMarketingFragmentInteractionListener,
        KanbanFragment.OnKanbanFragmentInteractionListener, SafeBoxTabContentFragment.OnSafeBoxFragmentInteractionListener, SafeBoxFragment.OnSafeBoxFragmentInteractionListener, DeviceFragment.OnDeviceFragmentInteractionListener, ProfileFragment.OnProfileFragmentInteractionListener {
    private static final String TAG;

    private Context mContext;
    private Activity mActivity;
    private Fragment mContent;
    private MarketingFragment marketingFragment;
    private MeFragment meFragment;
    private BottomNavigationView navigation;
    private Gson gson;

    private boolean isMarketingChickIn = false;
    private boolean isMarketingActive = false;

    @Override
    public void goContactActivity() {
        goActivity(ContactActivity.class);
    }

    @Override
    public void goMarketingFragment() {
        // reuses the fragment already registered under the class-name tag; only when none exists
        // is a new one taken from MarketingFragment.getInstance()
        Fragment marketingFragment = this.getSupportFragmentManager().findFragmentByTag(MarketingFragment.class.getName());
        if (marketingFragment != null) {
            this.marketingFragment = (MarketingFragment) marketingFragment;
        } else {
            this.marketingFragment = MarketingFragment.getInstance();
        }
        switchContent(mContent, this.marketingFragment, false);
        navigation.getMenu().findItem(R.id.navigation_marketing).setChecked(true);
    }

    @Override
    public void goEditChatListActivity() {
        // request code 10 identifies the edit screen's result
        goActivityForResult(EditChatActivity.class, 10);
    }

    @Override
    public void showContactCardOrEnterChatroom(String content) {
        Contact contact = GlobalData.getInstance(account).getContact(content);
        if (contact != null && contact.isFriend()) {
            goChatRoom(contact, getOrCreateChatroom(contact), false);
        } else {
            // for a non-friend, "@" content whose key is in getCSDSearchInfo() is searched as a
            // normal user without the "@" (e.g. "@abc" becomes "abc"); any other "@" content is
            // searched as a bot with the "@" kept
            if (content.startsWith("@")) {
                if (getCSDSearchInfo().containsKey(content)) {
                    searchNormalUser(content.substring(1));
                } else {
                    searchBotAccount(content);
                }
            } else {
                searchNormalUser(content);
            }
        }
    }

    @Override
    public void inviteByQRcodeToken(final String qrCodeToken) {
        getQrcodeInfo(qrCodeToken);
    }

    @Override
    public void openWeb(final String url) {
        // the URL is not validated; Uri.parse accepts any string and the chooser lists the apps
        // that can view it
        Intent shareIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(Intent.createChooser(shareIntent, "Open Web"));
    }

    @Override
    public void setChatData() {

    }

    @Override
    public void setContactData() {

    }

    @Override
    public void showBaseProgressDialog() {
    }

    @Override
    public void hideBaseProgressDialog() {
    }

    @Override
    public void onHandleOldGroups() {
    }

    @Override
    public void showChat() {
    }

    private void getMarketingJWT() {
        // isMarketingChickIn is set before the request and cleared in both callbacks, so only one
        // check-in call is in flight; a call made while one is pending returns without doing
        // anything
        if (isMarketingChickIn) {
            return;
        }
        isMarketingChickIn = true;
        // the result is observed on Schedulers.single(), not the main thread, so every UI step
        // below (coin dialog, badge, recreate) is posted through AndroidUtilities.runOnUIThread
        AccountManager
                .getInstance()
                .marketingChickIn(
                        account,
                        PreferenceUtil
                                .getInstance()
                                .getToken(account),
                        PreferenceUtil
                                .getInstance()
                                .getUUID(account)
                )
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(
                        jsonObject -> {
                            // cleared before any parsing so a later call can start again whatever
                            // happens below; a missing "status", "token" or "referralCode" makes
                            // getInt/getString throw JSONException, which RxJava routes to the
                            // error callback
                            isMarketingChickIn = false;
                            int status = jsonObject.getInt("status");
                            // 1: checked in now, 713: already checked in today
                            if (status == 1 || status == 713) {
                                String marketingJWT = jsonObject.getString("token");
                                String referralCode = jsonObject.getString("referralCode");
                                if (status == 1) {
                                    int pointGet = jsonObject.getInt("pointGet");
                                    PreferenceUtil.getInstance().setMarketingDailyPoint(account, pointGet);
                                    // creditGet defaults to 0 when absent, and 0 skips the coin
                                    // dialog
                                    int creditGet = jsonObject.optInt("creditGet", 0);
                                    if (creditGet > 0) {
                                        PreferenceUtil.getInstance().setMarketingDailyCoin(account, creditGet);
                                        if (Tools.isActivityResumed(this))
                                            AndroidUtilities.runOnUIThread(() -> {
                                                showGetCoinDialog(creditGet);
                                                PreferenceUtil.getInstance().setMarketingDailyCoin(account, 0);
                                            });
                                    }
                                    PreferenceUtil.getInstance().setMarketingDailyCoin(account, creditGet);
                                    // the check-in time is stored only for status 1, a fresh
                                    // check-in
                                    PreferenceUtil.getInstance().setMarketingChickInTimeStamp(account, SyncTimeUtil.getTime());
                                }
                                // the badge depends on the stored daily point, so with status 713
                                // a point saved by an earlier check-in still shows it
                                if (PreferenceUtil.getInstance().getMarketingDailyPoint(account) > 0)
                                    AndroidUtilities.runOnUIThread(this::showMarketingBadge);
                                PreferenceUtil.getInstance().setMarketingReferralCode(account, referralCode);
                                // an empty token means marketing is off for this account: the
                                // stored JWT and the banner data are cleared and the tab is
                                // removed
                                if (!marketingJWT.isEmpty()) {
                                    // only a JWT different from the stored one stores it, reloads
                                    // banners and may rebuild the screen; an unchanged JWT skips
                                    // all that but still reloads today's tasks
                                    if (!PreferenceUtil.getInstance().getMarketingJWT(account).equals(marketingJWT)) {
                                        PreferenceUtil.getInstance().setMarketingJWT(account, marketingJWT);
                                        loadMarketingActivity();
                                        if (navigation != null) {
                                            // marketing is on but the tab is not in the menu, so
                                            // the activity is recreated after 1000 ms to rebuild
                                            // the navigation with it
                                            if (navigation.getMenu().findItem(R.id.navigation_marketing) == null) {
                                                isMarketingActive = true;
                                                AndroidUtilities.runOnUIThread(this::recreate, 1000);
                                            }
                                        }
                                    }
                                    loadTaskOfDays();
                                } else {
                                    PreferenceUtil.getInstance().setMarketingJWT(account, "");
                                    GlobalData.getInstance(account).setBannerData(null);
                                    invisibleMarketingNav();
                                }

                            } else {
                                PreferenceUtil.getInstance().setMarketingJWT(account, "");
                                GlobalData.getInstance(account).setBannerData(null);
                                invisibleMarketingNav();
                            }

                        },
                        throwable -> {
                            isMarketingChickIn = false;
                            throwable.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(throwable);
                        }
                );
    }

    /**
     * reads the JWT back from preferences, so it must run after setMarketingJWT has stored the new
     * token; results are observed on the main thread, so showMarketingBadge is called directly
     * here
     */
    private void loadTaskOfDays() {
        String token = PreferenceUtil.getInstance().getMarketingJWT(account);
        AccountManager
                .getInstance()
                .marketingMissionToday(
                        account,
                        token
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        jsonObject -> {
                            int status = jsonObject.getInt("status");
                            if (status == 1) {
                                JSONArray tasks = jsonObject.optJSONArray("tasks");
                                JSONArray eventTasks = jsonObject.optJSONArray("eventTasks");
                                if (tasks != null) {
                                    // only the first task is used; an empty array stores an empty
                                    // TaskItem, while a missing array leaves the previous item in
                                    // GlobalData untouched
                                    if (tasks.length() > 0) {
                                        JSONObject data = tasks.getJSONObject(0);
                                        TaskItem taskItem = new TaskItem(data);
                                        GlobalData.getInstance(account).setTaskItem(taskItem);
                                        ArrayList<MissionItem> missions = taskItem.getMissions();
                                        if (missions.size() > 0) {
                                            // counts missions whose completeCount is still below
                                            // goalNumber; the badge shows only when every mission
                                            // reached its goal and getCollectionTime() is 0, e.g.
                                            // missions at 3/3 and 5/5 with collection time 0 give
                                            // notCollected 0 and show the badge
                                            int notCollected = 0;
                                            for (MissionItem mission: missions) {
                                                if (mission.getCompleteCount() < mission.getGoalNumber())
                                                    notCollected++;
                                            }
                                            if (notCollected <= 0 && taskItem.getCollectionTime() == 0) {
                                                showMarketingBadge();
                                            }
                                        }
                                    } else {
                                        GlobalData.getInstance(account).setTaskItem(new TaskItem());
                                    }
                                }
                                if (eventTasks != null) {
                                    // only the first event task is stored; an empty or missing
                                    // array keeps the previous event item
                                    if (eventTasks.length() > 0) {
                                        JSONObject data = eventTasks.getJSONObject(0);
                                        TaskItem taskItem = new TaskItem(data);
                                        GlobalData.getInstance(account).setEventTaskItem(taskItem);
                                    }
                                }
                            }
                        },
                        throwable -> {
                            ((BaseActivity) mActivity).handleErrorLog(throwable);
                        }
                );
    }

    private void invisibleMarketingNav() {
        if (navigation != null) {
            // the reverse case of getMarketingJWT: marketing is off but the tab is still in the
            // menu, so the activity is recreated after 1000 ms; both paths set isMarketingActive
            // to true first
            if (navigation.getMenu().findItem(R.id.navigation_marketing) != null) {
                isMarketingActive = true;
                AndroidUtilities.runOnUIThread(this::recreate, 1000);
            }
        }
    }

    private void loadMarketingActivity() {
        AccountManager
                .getInstance()
                .marketingGetActivityInfo(account)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(
                        jsonObject -> {
                            int status = jsonObject.getInt("status");
                            // a status other than 1 leaves the banner data as it was; a missing or
                            // empty "ads" array clears it to null
                            if (status == 1) {
                                if (jsonObject.has("ads")) {
                                    JSONArray array = jsonObject.getJSONArray("ads");
                                    if (array != null && array.length() > 0) {
                                        ArrayList<BannerData> bannerDataList = new ArrayList<>();
                                        for (int i = 0; i < array.length(); i++) {
                                            // each ad is parsed by Gson into BannerData, keeping
                                            // the array order
                                            BannerData bannerData = DataManager.<BannerData>fromJson(gson, array.getJSONObject(i).toString(), BannerData.class);
                                            bannerDataList.add(bannerData);
                                        }
                                        GlobalData.getInstance(account).setBannerData(bannerDataList);
                                    } else {
                                        GlobalData.getInstance(account).setBannerData(null);
                                    }
                                } else {
                                    GlobalData.getInstance(account).setBannerData(null);
                                }
                            }
                        },
                        throwable -> {
                            throwable.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(throwable);
                        }
                );
    }

    /**
     * reuses the fragment registered under the class-name tag, otherwise calls the class's static
     * no-argument getInstance() by reflection; returns null when that method is missing or throws
     */
    private <T> T getFragment(Class<T> clazz) {
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(clazz.getName());
        if (fragment != null) {
            return clazz.cast(fragment);
        } else {
            try {
                Method method = clazz.getDeclaredMethod("getInstance");
                method.setAccessible(true);
                return clazz.cast(method.invoke(null));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * never creates a fragment; null when none with the class-name tag is added
     */
    private <T> T getExistedFragment(Class<T> clazz) {
        Fragment fragment = this.getSupportFragmentManager().findFragmentByTag(clazz.getName());
        if (fragment != null) {
            return clazz.cast(fragment);
        }
        return null;
    }

    /**
     * holds the activity weakly so a queued message does not keep a finished activity alive;
     * messages arriving after it is collected are dropped
     */
    private static class KickFromChatRoomHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;
        private String account;
        private GroupInfo groupInfo;

        KickFromChatRoomHandler(MainActivity activity, GroupInfo groupInfo, String account) {
            mActivity = new WeakReference<>(activity);
            this.groupInfo = groupInfo;
            this.account = account;
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            Log.d(TAG, "KickFromChatRoomHandler Looper:" + getLooper());
            // the progress dialog is hidden for every message before dispatching on what
            activity.hideProgressDialog();
            switch (msg.what) {
                case 29:
                    // msg.obj must be an InviteeData when what is 29, otherwise the cast throws
                    // ClassCastException
                    InviteeData data = (InviteeData) msg.obj;
                    // statuses 1, 31 and 51 are handled the same way: the group is deleted locally
                    // before refresh() and before its info is requested again from the API; any
                    // other status shows a service error
                    switch (data.getStatus()) {
                        case 1:
                            activity.hideProgressDialog();
                            // clean groupInfo
                            SecureCommDBManager.getInstance(account).deleteGroup(groupInfo.getId());
                            // refresh main activity
                            activity.refresh();
                            // get group info
                            RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());
                            break;
                        case 31:
                        case 51:
                            activity.hideProgressDialog();
                            // clean groupInfo
                            SecureCommDBManager.getInstance(account).deleteGroup(groupInfo.getId());
                            // refresh main activity
                            activity.refresh();
                            // get group info
                            RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());
                            break;
                        default:
                            activity.hideProgressDialog();
                            activity.showToast(R.string.info_service_error);
                            break;
                    }
                    break;
                case 30:
                    activity.showToast(R.string.info_service_error);
                    break;
                case 31:
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.tittle_no_permission)).setMessage(activity.getString(R.string.text_no_permission)).setPositiveButton(R.string.btn_ok, null)
                            .show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * same flow as KickFromChatRoomHandler, but after deleting the group it does not request the
     * group info from the API again
     */
    private static class LeaveGroupHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;
        private String account;
        private GroupInfo groupInfo;

        LeaveGroupHandler(MainActivity activity, GroupInfo groupInfo, String account) {
            mActivity = new WeakReference<>(activity);
            this.groupInfo = groupInfo;
            this.account = account;
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            Log.d(TAG, "LeaveGroupHandler Looper:" + getLooper());
            activity.hideProgressDialog();
            switch (msg.what) {
                case 29:
                    InviteeData data = (InviteeData) msg.obj;
                    // statuses 1, 31 and 51 all delete the group locally and refresh; any other
                    // status shows a service error
                    switch (data.getStatus()) {
                        case 1:
                            activity.hideProgressDialog();
                            // clean groupInfo
                            SecureCommDBManager.getInstance(account).deleteGroup(groupInfo.getId());
                            // refresh main activity
                            activity.refresh();
                            break;
                        case 31:
                        case 51:
                            activity.hideProgressDialog();
                            // clean groupInfo
                            SecureCommDBManager.getInstance(account).deleteGroup(groupInfo.getId());
                            // refresh main activity
                            activity.refresh();
                            break;
                        default:
                            activity.hideProgressDialog();
                            activity.showToast(R.string.info_service_error);
                            break;
                    }
                    break;
                case 30:
                    activity.showToast(R.string.info_service_error);
                    break;
                case 31:
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.tittle_no_permission)).setMessage(activity.getString(R.string.text_no_permission)).setPositiveButton(R.string.btn_ok, null)
                            .show();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onClickedKanban(KanbanData kanbanData) {
        goKanBan(kanbanData);
    }

    @Override
    public void showKanbanNewActionPrompt(boolean isShow) {
        // without a MeFragment neither the prompt nor the Me badge changes
        if (this.meFragment != null) {
            this.meFragment.showKanbanNewPrompt(isShow);
            if (isShow) this.showMeBadge();
            else this.hideMeBadge();
        }
    }

    public class AddFriendOnClickListener implements View.OnClickListener {
        Contact contact;

        AddFriendOnClickListener(Contact contact) {
            this.contact = contact;
        }

        @Override
        public void onClick(View v) {
            // the progress dialog is shown before modifyContact runs for the contact bound at
            // construction
            showProgressDialog();
            modifyContact(contact);
        }
    }

    private void goKanBan(KanbanData kanbanData) {

        Intent intent = new Intent(mActivity, KanbanBoardActivity.class);
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, kanbanData.getRoomId());
        // request code 72 identifies the board's result; only the room id is passed
        startActivityForResult(intent, 72);
    }

    private void showFileChooserSafebox() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            // request code 75 identifies this pick in the activity result; when no app can handle
            // the request, a toast is shown instead of crashing
            startActivityForResult(Intent.createChooser(intent, getString(R.string.title_select_file)), 75);
        } catch (ActivityNotFoundException ex) {
            showToast("Please install a File Manager.");
        }
    }

    private void pureTextClicked() {
        goAddPureTextDialog();
    }

    private void goAddPureTextDialog() {
        Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.safebox_pure_text_item);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        // when the dialog has no window, nothing is set up and the dialog is never shown
        if (window != null) {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.gravity = Gravity.TOP;
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            TextView pureTextView = (TextView) dialog.findViewById(R.id.addToSafeboxEditTxt);
            Button button = (Button) dialog.findViewById(R.id.addToSafeboxBtn);
            ImageButton ibClosed = (ImageButton) dialog.findViewById(R.id.bt_close);
            button.setOnClickListener(v -> {
                // the typed text is passed to onSave2SafeBox with 0 as the first argument
                onSave2SafeBox(0, pureTextView.getText().toString());
                dialog.dismiss();
            });
            ibClosed.setOnClickListener(v -> {
                dialog.dismiss();
            });
            window.setAttributes(lp);
            // let the dialog take focus so the soft keyboard can show
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.show();
            // focus is requested after show() so the soft keyboard opens on the text field
            pureTextView.setFocusable(true);
            pureTextView.setFocusableInTouchMode(true);
            pureTextView.requestFocus();
        }
    }

    @Override
    public void showPhoneBindingHint() {

    }

    @Override
    public void showAppLockHintDialog() {

    }

    @Override
    public void showSetPasswordOrMailDialog(String Password, String Mail, SetType setType) {

    }

    @Override
    public void showAppLockHint() {

    }

    /**
     * does nothing without a marketing JWT; the info URL extra is always passed as an empty string
     */
    private void goCreditInfoActivity() {
        String jwt = PreferenceUtil.getInstance().getMarketingJWT(account);
        if (!jwt.isEmpty()) {
            Intent intent = new Intent(MainActivity.this, MyCreditInfoActivity.class);
            intent.putExtra("PARAM_L_COIN_INFO_URL", "");
            goActivity(intent);
        }
    }

    private void showGetCoinDialog(int creditGet) {
        Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_get_coin);
        // a transparent window background so only the layout's own shape is visible
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCancelable(true);
        WindowManager.LayoutParams windowManager = new WindowManager.LayoutParams();
        windowManager.copyFrom(dialog.getWindow().getAttributes());
        windowManager.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManager.height = WindowManager.LayoutParams.WRAP_CONTENT;
        String title = Tools.getMarketingDrawText("marketing_new_year_tip_title_1");
        String content = Tools.getMarketingDrawText("marketing_new_year_tip_sub_title_1");

        TextView titleText = dialog.findViewById(R.id.title);
        titleText.setText(title);

        TextView contentText = dialog.findViewById(R.id.content);
        contentText.setText(content);

        ImageView icon = dialog.findViewById(R.id.icon);
        Tools.displayImageFromUrl(this, icon, "https://assets.example/Marketing/ad/android_img_newyear.png");

        TextView getCoinText = dialog.findViewById(R.id.getCoinText);
        getCoinText.setText(Tools.getMarketingDrawText("marketing_new_year_tip_button_title_1"));

        // chains to the check-coin dialog with the same creditGet, then closes this one
        dialog.findViewById(R.id.getCoinText).setOnClickListener(v -> {
            showCheckCoinDialog(creditGet);
            dialog.dismiss();
        });

        dialog.show();
        // the width and height are applied after show(), so they are the values in effect once the
        // window is attached
        dialog.getWindow().setAttributes(windowManager);
    }

    private void showCheckCoinDialog(int creditGet) {
        Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_check_coin);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCancelable(true);
        WindowManager.LayoutParams windowManager = new WindowManager.LayoutParams();
        windowManager.copyFrom(dialog.getWindow().getAttributes());
        windowManager.width = WindowManager.LayoutParams.WRAP_CONTENT;
        windowManager.height = WindowManager.LayoutParams.WRAP_CONTENT;
        String title = Tools.getMarketingDrawText("marketing_new_year_tip_title_2");
        // creditGet is formatted into the coin text first, then that text into the sentence, e.g.
        // creditGet 50 puts the text carrying "50" inside content so the red span covers it
        String coinString = Tools.getMarketingDrawText("marketing_new_year_gift_coin", String.valueOf(creditGet));
        String content = Tools.getMarketingDrawText("marketing_new_year_tip_sub_title_2", coinString);
        // the whole text gets the content color first, then the coin substring is recolored red;
        // coinString must occur in content, since indexOf returning -1 would give setSpan an
        // invalid start
        SpannableString titleSpan = new SpannableString(content);
        titleSpan.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_content)), 0, content.length(), 0);
        titleSpan.setSpan(new ForegroundColorSpan(getColor(R.color.colorRed_EB2123)), content.indexOf(coinString), content.indexOf(coinString) + coinString.length(), 0);

        TextView titleText = dialog.findViewById(R.id.title);
        titleText.setText(title);

        TextView contentText = dialog.findViewById(R.id.content);
        contentText.setText(titleSpan);

        ImageView icon = dialog.findViewById(R.id.icon);
        Tools.displayImageFromUrl(this, icon, "https://assets.example/Marketing/ad/android_img_newyear_open.png");

        TextView checkCoinText = dialog.findViewById(R.id.checkCoinText);
        checkCoinText.setText(Tools.getMarketingDrawText("marketing_new_year_tip_button_title_2"));

        dialog.findViewById(R.id.checkCoinText).setOnClickListener(v -> {
            goCreditInfoActivity();
            dialog.dismiss();
        });

        dialog.show();
        dialog.getWindow().setAttributes(windowManager);
    }

    private void showHideSafeBoxCloudDebugUI(Menu menu) {
    }

    public void goInvitingGroupList() {
        Intent intent = new Intent(MainActivity.this, InvitingGroupListActivity.class);
        goActivity(intent);
    }

    public enum SetType {
        Password, Email, PasswordAndEmail
    }
}
