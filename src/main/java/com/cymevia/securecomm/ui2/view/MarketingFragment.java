/*
 * Builds the marketing tab, which shows point and credit balances, daily and event tasks, profile
 * review status and a horizontal strip of campaign cards, and routes taps to the matching screens.
 * Each time the tab is resumed or unhidden, reloadUI refreshes the localized titles, prunes the
 * app cache and starts five independent RxJava requests whose callbacks fill views and set the
 * availability flags and URLs that the click handlers later check. Because those requests finish
 * asynchronously and in no fixed order, a tap made before a request returns sees the earlier or
 * default value. A static instance field gives other code a shared handle and is cleared when the
 * view is destroyed.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.data.MarketActivityBean;
import com.cymevia.securecomm.db.data.MarketActivityData;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.data.MissionItem;
import com.cymevia.securecomm.ui2.model.data.TaskItem;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketingFragment extends Fragment {
    /**
     * Used as the log tag by the static cache-pruning helpers at the end of the class.
     */
    private static String TAG = "MarketingFragment";
    private static final int thumbSize = 46;

    private SecureCommApplication mContext;
    /**
     * Cast to BaseActivity throughout for navigation, error toasts and error logging, so the host
     * must be a BaseActivity as well as implement the listener checked in onAttach.
     */
    private Activity mActivity;
    private OnMarketingFragmentInteractionListener mListener;

    private LinearLayout activityPanel;
    private HorizontalScrollView activityFrame;
    /**
     * Holds the raw length of the last non-empty activities array, counted before invalid entries
     * are filtered out; it only decides whether the card strip is made visible.
     */
    private int activitySize = 0;
    private OnActivityClickListener onActivityClickListener;
    private WebviewDialogFragment webviewDialogFragment;
    /**
     * Set when the web dialog is opened and cleared by that dialog's callback, so the host can ask
     * whether it is up.
     */
    private boolean isShowingActivityDialog = false;
    private RelativeLayout activityWillExpiredPromptLayout;
    private TextView activityWillExpiredPromptTxt;
    /**
     * Both URLs stay empty until the activity-info response supplies them; while infoUrl is empty
     * the help tile does nothing, and the credit screen receives the empty lCoinInfoUrl.
     */
    private String infoUrl = "";
    private String lCoinInfoUrl = "";
    /**
     * Mirrors the server's showInfo value, where 0 hides the help tile and any other value shows
     * it.
     */
    private int showInfo = 1;

    private RelativeLayout myPointFrame;
    private RelativeLayout myCoinFrame;
    private RelativeLayout taskOfDaysFrame;
    private TextView myPointStatusTxt, myCoinStatusTxt, taskOfDaysStatusTxt;
    /**
     * Each flag becomes true only after its balance or task request succeeds and is not set back
     * to false, so taps on those tiles are ignored until the first successful load.
     */
    private boolean isMyPointAvailable = false;
    private boolean isMyCreditAvailable = false;
    private boolean isTaskOfDaysAvailable = false;

    private RelativeLayout myVoucherFrame;
    private RelativeLayout discountAndShareFrame;
    private RelativeLayout myInfoFrame;
    private RelativeLayout helpFrame;
    private TextView myInfoStatusTxt;

    /**
     * The latest profile-review payload, forwarded as a JSON string when the profile screen is
     * opened.
     */
    private JSONObject authapplyData;
    private TaskItem taskOfDayItem; //任務
    /**
     * The first valid campaign from the last successful activity load, or null after a failed or
     * empty load; goFirstGameActivity launches it.
     */
    private MarketActivityBean firstMarketActivityBean;
    /**
     * A one-shot request, set from outside and consumed in onResume, to open the point screen once
     * the tab is visible.
     */
    private boolean goToMyPoint = false;
    private TaskItem eventTaskItem;
    private ImageView movableFloatingImg;
    /**
     * Timestamp of the last accepted campaign-card tap, shared by every card, used to ignore taps
     * within one second of it.
     */
    private long lastGameTime = 0;
    /**
     * Set by the task request when event tasks exist; reloadUI reads it before the new request
     * returns, so it reflects the previous load.
     */
    private boolean isNeedShowFloatingImg = false;

    //多語系標題文字
    private TextView myPointTitleTxt, myCoinTitleTxt, myVoucherTitleTxt, discountAndShareTitleTxt, myInfoTitleTxt, helpTitleTxt, taskOfDaysTitleTxt;

    /**
     * Main account read from preferences in onAttach; it keys every preference lookup and
     * marketing request in this class.
     */
    private String account;


    private ImageView myPointImg;
    private ImageView myCoinImg;
    private ImageView myVoucherImg;
    private ImageView discountAndShareImg;
    private ImageView myInfoImg;
    private ImageView helpImg;
    private ImageView taskOfDaysImg;


    public MarketingFragment() {
        // Required empty public constructor
    }

    /**
     * Attaches an empty argument bundle; the fragment takes no arguments and gets its state from
     * preferences and network calls.
     */
    public static MarketingFragment newInstance() {
        MarketingFragment fragment = new MarketingFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shared handle to the current fragment, replaced by getNewInstance and cleared by
     * clearInstance or onDestroyView.
     */
    public static MarketingFragment instance;

    /**
     * Always creates a fresh fragment and makes it the shared instance, discarding any previous
     * one.
     */
    public static MarketingFragment getNewInstance() {
        instance = newInstance();
        return instance;
    }

    /**
     * Lazily creates the shared fragment if none is held, otherwise returns the existing one.
     */
    public static MarketingFragment getInstance() {
        if (instance == null) instance = newInstance();
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * The account must be read here because onCreateView's loadIcon and every later request depend
     * on it; a host that does not implement the listener fails at attach time with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        account = PreferenceUtil.getInstance().getMainAccount();
        if (context instanceof OnMarketingFragmentInteractionListener) {
            mListener = (OnMarketingFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSettingFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used for inflating campaign cards and loading images so those
        // calls do not depend on the activity, while mActivity is used for dialogs and intents.
        mContext = SecureCommApplication.getInstance();
        mActivity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_marketing, container, false);
        // The campaign strip starts hidden and is only shown once a load returns at least one
        // activity; every tile and the floating image share one click listener that switches on
        // the view id.
        movableFloatingImg = view.findViewById(R.id.movableFloatingImg);
        activityFrame = view.findViewById(R.id.activityFrame);
        activityFrame.setVisibility(View.GONE);
        myPointFrame = view.findViewById(R.id.myPointFrame);
        myCoinFrame = view.findViewById(R.id.myCoinFrame);
        taskOfDaysFrame = view.findViewById(R.id.taskOfDaysFrame);
        myPointStatusTxt = view.findViewById(R.id.myPointStatusTxt);
        myCoinStatusTxt = view.findViewById(R.id.myCoinStatusTxt);
        taskOfDaysStatusTxt = view.findViewById(R.id.taskOfDaysStatusTxt);
        myVoucherFrame = view.findViewById(R.id.myVoucherFrame);
        discountAndShareFrame = view.findViewById(R.id.discountAndShareFrame);
        myInfoFrame = view.findViewById(R.id.myInfoFrame);
        helpFrame = view.findViewById(R.id.helpFrame);
        myInfoStatusTxt = view.findViewById(R.id.myInfoStatusTxt);
        //-----這邊是定義活動
        activityPanel = view.findViewById(R.id.activityPanel);
        myPointTitleTxt = view.findViewById(R.id.myPointTitleTxt);
        myCoinTitleTxt = view.findViewById(R.id.myCoinTitleTxt);
        myVoucherTitleTxt = view.findViewById(R.id.myVoucherTitleTxt);
        discountAndShareTitleTxt = view.findViewById(R.id.discountAndShareTitleTxt);
        myInfoTitleTxt = view.findViewById(R.id.myInfoTitleTxt);
        helpTitleTxt = view.findViewById(R.id.helpTitleTxt);
        taskOfDaysTitleTxt = view.findViewById(R.id.taskOfDaysTitleTxt);
        myPointFrame.setOnClickListener(onClickListener);
        myCoinFrame.setOnClickListener(onClickListener);
        myVoucherFrame.setOnClickListener(onClickListener);
        discountAndShareFrame.setOnClickListener(onClickListener);
        myInfoFrame.setOnClickListener(onClickListener);
        helpFrame.setOnClickListener(onClickListener);
        taskOfDaysFrame.setOnClickListener(onClickListener);
        movableFloatingImg.setOnClickListener(onClickListener);
        myPointImg = view.findViewById(R.id.myPointImg);
        myCoinImg = view.findViewById(R.id.myCoinImg);
        myVoucherImg = view.findViewById(R.id.myVoucherImg);
        discountAndShareImg = view.findViewById(R.id.discountAndShareImg);
        myInfoImg = view.findViewById(R.id.myInfoImg);
        helpImg = view.findViewById(R.id.helpImg);
        taskOfDaysImg = view.findViewById(R.id.taskOfDaysImg);
        activityWillExpiredPromptLayout = view.findViewById(R.id.activityWillExpiredPromptLayout);
        activityWillExpiredPromptTxt = view.findViewById(R.id.activityWillExpiredPromptTxt);

        // Chooses the tile icons from the account's themed-UI preference, which is why account
        // must already be set in onAttach.
        loadIcon();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh runs before the pending point-screen request so the balances start loading even
        // when the tab is immediately left for the point screen.
        reloadUI();
        if (goToMyPoint) {
            goToMyPoint = false;
            goMyPoint();
        }
    }

    public void setGoToMyPoint() {
        goToMyPoint = true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Show and hide transactions do not trigger onResume, so the data is refreshed here
        // whenever the fragment becomes visible again.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            reloadUI();
        }
    }

    private void reloadUI() {
        myPointTitleTxt.setText(Tools.getMarketingDrawText("marketing_my_point"));
        myCoinTitleTxt.setText(Tools.getMarketingDrawText("marketing_my_l_point"));
        myVoucherTitleTxt.setText(Tools.getMarketingDrawText("marketing_my_prize"));
        discountAndShareTitleTxt.setText(Tools.getMarketingDrawText("marketing_get_promotions_and_share"));
        myInfoTitleTxt.setText(Tools.getMarketingDrawText("marketing_my_profile"));
        helpTitleTxt.setText(Tools.getMarketingDrawText("marketing_game_instructions"));
        taskOfDaysTitleTxt.setText(Tools.getMarketingDrawText("marketing_today_mission"));
        activityWillExpiredPromptTxt.setText(Tools.getMarketingDrawText("marketing_countdown_banner_title"));
        // Passing 0 as the age makes clearCacheFolder delete every file in the app cache directory
        // that was modified before this moment.
        clearCache(mActivity, 0);//刪除快取

        // These five requests run concurrently and update views from their own callbacks; the
        // floating image visibility set at the end of this method uses the flag from the previous
        // task load, and loadTaskOfDays corrects it when it returns.
        loadMarketingActivity();
        loadPoint();
        loadCoin();
        loadTaskOfDays(); //每日任務
        checkInfoValidation();

        // The preference flag is cleared before the dialog is shown, so the expiry notice appears
        // at most once per account while the banner condition holds; the banner below appears on
        // every refresh during that period.
        if (PreferenceUtil.getInstance().getIsNeedShowMarketingWillExpiredSoonDialog(account) && isNeedShowActivityWillExpiredSoonBanner()) {
            //顯示活動即將過期提示框
            PreferenceUtil.getInstance().setIsNeedShowMarketingWillExpiredSoonDialog(false, account);
            showActivityWillExpiredSoonDialog();
        }

        if (isNeedShowActivityWillExpiredSoonBanner()) {
            //顯示活動即將過期Banner
            activityWillExpiredPromptLayout.setVisibility(View.VISIBLE);
        } else {
            activityWillExpiredPromptLayout.setVisibility(View.GONE);
        }

        // A nonzero stored daily point is reset to 0 before the dialog is shown, so the same award
        // is announced only once; the host's marketing badge is hidden at the same time.
        int point = PreferenceUtil.getInstance().getMarketingDailyPoint(account);
        if (point != 0) {
            PreferenceUtil.getInstance().setMarketingDailyPoint(account, 0);
            mListener.hideMarketingBadge();
            showGetPointDialog(point);
        }
        //顯示浮動圖片
        movableFloatingImg.setVisibility(isNeedShowFloatingImg ? View.VISIBLE : View.GONE);
    }

    //依據halloween評價圖標
    private void loadIcon() {
        // The themed branch resolves icons through theme attributes of the activity, while the
        // default branch uses fixed drawables; the task tile icon is left unchanged by both.
        if (PreferenceUtil.getInstance().getIsEnableHalloweenUi(account)) {
            myPointImg.setImageResource(Tools.getResourceId(mActivity, R.attr.halloween_promote_point));
            myCoinImg.setImageResource(Tools.getResourceId(mActivity, R.attr.halloween_promote_money));
            myVoucherImg.setImageResource(Tools.getResourceId(mActivity, R.attr.halloween_promote_coupon));
            discountAndShareImg.setImageResource(Tools.getResourceId(mActivity, R.attr.halloween_promote_heart));
            myInfoImg.setImageResource(Tools.getResourceId(mActivity, R.attr.halloween_promote_my_info));
            helpImg.setImageResource(Tools.getResourceId(mActivity, R.attr.halloween_promote_game_info));
        } else {
            myPointImg.setImageResource(R.drawable.ic_promote_everyday_point);
            myCoinImg.setImageResource(R.drawable.ic_promote_letstalk_point);
            myVoucherImg.setImageResource(R.drawable.ic_promote_coupon);
            discountAndShareImg.setImageResource(R.drawable.ic_promote_heart);
            myInfoImg.setImageResource(R.drawable.ic_promote_myinfo);
            helpImg.setImageResource(R.drawable.ic_promote_game_info);
        }
    }

    //顯示活動即將過期提示框
    private void showActivityWillExpiredSoonDialog() {
        // Non-cancelable dialog, so it can only be closed through the acknowledge button; the
        // wrap-content size is copied from the window defaults and applied after show().
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_activity_expire);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        TextView title = dialog.findViewById(R.id.title);
        title.setText(Tools.getMarketingDrawText("marketing_countdown_announce_alert_title"));
        TextView desc = dialog.findViewById(R.id.desc);
        desc.setText(Tools.getMarketingDrawText("marketing_countdown_announce_alert_sub"));
        TextView iKnowTxt = dialog.findViewById(R.id.iKnowTxt);
        iKnowTxt.setText(Tools.getMarketingDrawText("marketing_got_it"));
        View iKnowLayout = dialog.findViewById(R.id.iKnowLayout);
        iKnowLayout.setOnClickListener( view -> dialog.dismiss());
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    private void showGetPointDialog(int point) {
        final Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_get_point);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // A point value of exactly 1 selects the singular text key and any other value the plural
        // key, with the number passed as the format argument, for example 3 uses the plural text
        // with "3".
        String text = point == 1 ? Tools.getMarketingDrawText("marketing_daily_login_tip", String.valueOf(point)) : Tools.getMarketingDrawText("marketing_daily_login_tip_points", String.valueOf(point));
        TextView title = dialog.findViewById(R.id.title);
        title.setText(text);
        TextView goMyPointTxt = dialog.findViewById(R.id.goMyPointTxt);
        goMyPointTxt.setText(Tools.getMarketingDrawText("marketing_go_to_my_point"));
        TextView iKnowTxt = dialog.findViewById(R.id.iKnowTxt);
        iKnowTxt.setText(Tools.getMarketingDrawText("marketing_got_it"));
        View goMyPointLayout = dialog.findViewById(R.id.goMyPointLayout);
        // Opening the point screen is skipped while the balance has not loaded yet, but the dialog
        // is dismissed either way.
        goMyPointLayout.setOnClickListener(view -> {
            if (isMyPointAvailable) {
                goMyPoint();
            }
            dialog.dismiss();
        });
        View iKnowLayout = dialog.findViewById(R.id.iKnowLayout);
        iKnowLayout.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    //取得活動資訊
    private void loadMarketingActivity() {
        // Results are observed on a new background thread rather than the main thread, so every
        // view change here is posted through runOnUIThread while fields such as infoUrl and
        // firstMarketActivityBean are written off the main thread.
        AccountManager.getInstance()
                .marketingGetActivityInfo(account)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(response -> {
                    int code = response.getInt("status");
                    if (code == 1) {
                        // Cleared before parsing so a response without valid activities leaves no
                        // stale first campaign.
                        firstMarketActivityBean = null;
                        if (response.has("activities")) {
                            JSONArray jsonArray = response.getJSONArray("activities");
                            if (jsonArray != null) {
                                if (jsonArray.length() > 0) {
                                    activitySize = jsonArray.length();
                                    List<MarketActivityBean> activityList = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject data = jsonArray.getJSONObject(i);
                                        // Entries are kept only when the parsed id is nonzero and
                                        // the name is non-empty; for example, an entry with id 0
                                        // is dropped even if it has a website and image.
                                        MarketActivityData marketActivityData = new MarketActivityData(data);
                                        //只有當id、name都存在時才加入
                                        if (marketActivityData.id != 0L && !marketActivityData.name.isEmpty()) {
                                            activityList.add(new MarketActivityBean(marketActivityData.id,
                                                    marketActivityData.name, marketActivityData.openWebsite,
                                                    marketActivityData.website, marketActivityData.imageUrl));
                                        }
                                    }
                                    // The first kept entry, not the first array element, becomes
                                    // the campaign used by goFirstGameActivity.
                                    if (activityList.size() > 0) {
                                        firstMarketActivityBean = activityList.get(0);
                                    }
                                    AndroidUtilities.runOnUIThread(() -> {
                                        // The fragment may have been detached while the request
                                        // was running, so the strip is only rebuilt while it is
                                        // still attached to an activity.
                                        if (getActivity() != null && isAdded()) {
                                            addMarketActivityLayout(activityFrame, activityList);
                                            if (activitySize > 0) {
                                                activityFrame.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        // Each optional key overwrites the stored value only when present, so an
                        // absent key keeps the value from an earlier load.
                        if (response.has("infoUrl")) {
                            infoUrl = response.getString("infoUrl");
                        }
                        if (response.has("lCoinInfoUrl")) {
                            lCoinInfoUrl = response.getString("lCoinInfoUrl");
                        }
                        if (response.has("showInfo")) {
                            showInfo = response.getInt("showInfo");
                            // A showInfo of 0 hides the help tile; any other value shows it again.
                            if (showInfo == 0) {
                                AndroidUtilities.runOnUIThread(() -> {
                                    helpFrame.setVisibility(View.GONE);
                                });
                            } else {
                                AndroidUtilities.runOnUIThread(() -> {
                                    helpFrame.setVisibility(View.VISIBLE);
                                });
                            }
                        }

                    } else {
                        ((BaseActivity) mActivity).showErrorToast(response.getInt("status"));
                        firstMarketActivityBean = null;
                    }
                }, e -> {
                    // A failed request also clears the first campaign so goFirstGameActivity does
                    // nothing until a later successful load.
                    e.printStackTrace();
                    firstMarketActivityBean = null;
                    FirebaseCrashlytics.getInstance().recordException(e);
                });
    }
    //將活動加到活動面板裡，並設定每一個活動的邊界與圖片
    private void addMarketActivityLayout(FrameLayout activityFrame, List<MarketActivityBean> activityList) {
        //將先前保留的活動、刪除掉
        activityPanel.removeAllViews();

        //判斷活動寬度並設定單一活動的邊界寬度
        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Spacing is based on the full screen width and a fixed card width of 170 dp converted to
        // pixels with the display density.
        int width = displayMetrics.widthPixels;
        int iconWidth = (int) (170 * getResources().getDisplayMetrics().density);
        int iconCount = width / iconWidth;
        iconCount = Math.min(activityList.size(), iconCount);
        int iconMarginTotal = width - ((int) (iconCount * 170 * getResources().getDisplayMetrics().density));
        // Example: a 1080 px screen at density 3 gives 510 px cards, so 2 fit; with 5 activities
        // iconCount stays 2, the leftover is 1080 - 1020 = 60 px and the margin is 60 / 3 = 20 px,
        // while an empty list gives iconCount 0 and a margin equal to the full width.
        int iconMargin = iconMarginTotal / (iconCount + 1);

        int idx = 0;
        View view = null;
        for (MarketActivityBean bean : activityList) {
            //如果標題不為空
            if (!bean.getTitle().isEmpty()) {
                //設定物件
                view = LayoutInflater.from(mContext).inflate(R.layout.marketing_activity_layout, activityFrame, false);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                //定義單一活動邊界
                if (idx == 0) {
                    // Only the first card gets a leading margin; every card gets the same trailing
                    // margin, so the gaps come out even across the visible cards.
                    layoutParams.setMargins(iconMargin, 0, iconMargin, 0);
                } else {
                    layoutParams.setMargins(0, 0, iconMargin, 0);
                }
                idx++;
                view.setLayoutParams(layoutParams);
                view.setOnClickListener(v -> {
                    // A tap is ignored when it falls strictly within one second after the last
                    // accepted tap, for example last at 10000 and tap at 10500; a tap at 11000, or
                    // any time not later than the stored one, is accepted and becomes the new
                    // stored time.
                    if (lastGameTime + 1000 > SyncTimeUtil.getTime() && lastGameTime < SyncTimeUtil.getTime()) {
                        // 再短的時間內不能重複點，避免開啟太多網頁畫面
                        return;
                    } else {
                        // update
                        lastGameTime = SyncTimeUtil.getTime();
                    }
                    String url = bean.getWebsite();//活動網址
                    // The timestamp is updated before this check, so a tap on a card without a
                    // website or with openWebsite other than 1 still starts the one-second
                    // lockout.
                    if (url != null && !url.isEmpty() && bean.getOpenWebsite() == 1) {
                        //點擊後、進入該連結網址
                        Intent intent = new Intent(mActivity, PlayGameActivity.class);
                        intent.putExtra("PARAM_TITLE", bean.getTitle());
                        intent.putExtra("PARAM_WEB_URL", url);
                        ((BaseActivity) mActivity).goActivityForResult(intent, 60);
                    }
                });
                //帶入活動圖片
                ImageView marketActivityImg = view.findViewById(R.id.marketActivityImg);
                // Each card's image is loaded from its own URL through the shared Tools helper
                // using the application context.
                Tools.displayImageFromUrl(mContext, marketActivityImg, bean.getImageUrl());
                //最後設定單一活動的格式
                activityPanel.addView(view);
            }//if(title)
        }//for end

    }

    /**
     * Stores the callback; the click handling shown in this class launches the game screen
     * directly and does not call it.
     */
    public void setOnActivityClick(OnActivityClickListener onActivityClickListener) {
        this.onActivityClickListener = onActivityClickListener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference here means any request callback that runs after detach and
        // reaches mListener finds it null.
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the shared handle together with the view, so getInstance afterwards creates a new
        // fragment.
        instance = null;
    }

    /**
     * Contract the host activity must implement; the hideMarketingBadge method is called when the
     * daily point is announced or all of today's missions are collected.
     */
    public interface OnMarketingFragmentInteractionListener {
        void goActivityForResult(Class<?> cls, int requestCode);

        void goActivity(Class<?> cls);

        void hideMarketingBadge();
    }

    private void showActivityDialog(String url) {
        // Marks the dialog as showing before the transaction so callers polling
        // isShowingActivityDialog see it immediately.
        isShowingActivityDialog = true;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        webviewDialogFragment = new WebviewDialogFragment();
        webviewDialogFragment.setContext(mActivity);
        webviewDialogFragment.setActivity(mActivity);
        webviewDialogFragment.setWebSiteUrl(url);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Added over the activity's root content view with a back stack entry, so Back removes it;
        // commitAllowingStateLoss lets the commit proceed even after state has been saved.
        transaction.add(android.R.id.content, webviewDialogFragment).addToBackStack(null).commitAllowingStateLoss();
        // When the web content reports back, the dismissal and flag reset are posted to the UI
        // thread after 100 ms, and only if the dialog is still added.
        webviewDialogFragment.setOnCallbackResult(() -> {
            if (webviewDialogFragment != null && webviewDialogFragment.isAdded()) {
                AndroidUtilities.runOnUIThread(() -> {
                    isShowingActivityDialog = false;
                    webviewDialogFragment.dismiss();
                }, 100);
            }
        });
    }

    public void dismissActivityDialog() {
        // Dismisses the last created web dialog if any; the showing flag is left as it is.
        if (webviewDialogFragment != null) webviewDialogFragment.dismiss();
    }

    public boolean isShowingActivityDialog() {
        return isShowingActivityDialog;
    }

    /**
     * Tiles backed by a loaded balance or task list are guarded by their availability flags; the
     * voucher, share, profile and help tiles act on every tap.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.myPointFrame:
                    if (isMyPointAvailable) {
                        goMyPoint();
                    }
                    break;
                case R.id.myCoinFrame:
                    if (isMyCreditAvailable) {
                        goMyCreditInfoActivity();
                    }
                    break;
                case R.id.myVoucherFrame:
                    goMyVoucherActivity();
                    break;
                case R.id.discountAndShareFrame:
                    goDiscountAndShare();
                    break;
                case R.id.myInfoFrame:
                    goMyPersonalDataActivity();
                    break;
                case R.id.helpFrame:
                    goGameRulesActivity();
                    break;
                case R.id.taskOfDaysFrame:
                    if (isTaskOfDaysAvailable) {
                        goTaskOfDaysActivity();
                    }
                    break;
                case R.id.movableFloatingImg:
                    handleFloatingImgClick();
                    break;
            }
        }
    };

    /**
     * Callback type stored through setOnActivityClick, receiving a website string.
     */
    public interface OnActivityClickListener {
        void onActivityClick(String website);
    }

    /**
     * Sends the stored marketing token with the account; on success it shows the amount followed
     * by the localized unit, for example 120 plus the unit text, and enables the point tile.
     */
    private void loadPoint() {
        AccountManager.getInstance()
                .marketingGetPointBalance(account, PreferenceUtil.getInstance().getMarketingJWT(account))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    int code = response.getInt("status");
                    if (code == 1) {
                        long amount = response.getLong("amount");
                        // The null check guards the status view before the balance is written.
                        if (myPointStatusTxt != null) {
                            String text = amount + Tools.getMarketingDrawText("marketing_my_point_unit");
                            myPointStatusTxt.setText(text);
                            isMyPointAvailable = true;
                        }
                    } else {
                        ((BaseActivity) mActivity).showErrorToast(response.getString("message"));
                    }
                }, e -> {
                    e.printStackTrace();
                    ((BaseActivity) mActivity).showErrorToast(e.getMessage());
                });
    }

    /**
     * Same pattern as loadPoint for the credit balance, except that a non-success status is
     * ignored without a toast and the credit tile stays disabled.
     */
    private void loadCoin() {
        AccountManager.getInstance()
                .marketingGetCreditBalance(account, PreferenceUtil.getInstance().getMarketingJWT(account))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    int code = response.getInt("status");
                    if (code == 1) {
                        long amount = response.getLong("amount");
                        String text = amount + Tools.getMarketingDrawText("marketing_my_l_point_unit");
                        myCoinStatusTxt.setText(text);
                        isMyCreditAvailable = true;
                    }
                }, e -> {
                    e.printStackTrace();
                    ((BaseActivity) mActivity).showErrorToast(e.getMessage());
                });
    }

    /**
     * 每日任務
     */
    private void loadTaskOfDays() {
        // Uses only the first entry of tasks and of eventTasks; both arrays are read with
        // optJSONArray, so a missing key yields null instead of throwing.
        AccountManager.getInstance()
                .marketingMissionToday(account, PreferenceUtil.getInstance().getMarketingJWT(account))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    int code = response.getInt("status");
                    if (code == 1) {
                        JSONArray jsonArray = response.optJSONArray("tasks");
                        JSONArray eventTaskJsonArr = response.optJSONArray("eventTasks");
                        if (jsonArray != null) {
                            if (jsonArray.length() > 0) {
                                JSONObject data = jsonArray.getJSONObject(0);
                                taskOfDayItem = new TaskItem(data);
                                // The parsed task is also stored in the account's global data, and
                                // an empty task list stores an empty TaskItem, so other screens
                                // read the same current state.
                                GlobalData.getInstance(account).setTaskItem(taskOfDayItem);
                                // The tile is shown and enabled only when the first task has at
                                // least one mission; otherwise it is hidden.
                                ArrayList<MissionItem> missionItems = taskOfDayItem.getMissions();
                                //3. 判斷是否有子任務，有才開放進去打任務
                                if (missionItems.size() > 0) {
                                    //有任務
                                    isTaskOfDaysAvailable = true;
                                    taskOfDaysFrame.setVisibility(View.VISIBLE);
                                    // Counts unfinished missions, for example missions with
                                    // complete/goal of 2/3, 1/1 and 0/2 give a count of 2, which
                                    // is shown as a badge with the first background color.
                                    int count = 0;
                                    for (MissionItem item : missionItems) {
                                        if (item.getCompleteCount() < item.getGoalNumber()) {
                                            //+1
                                            count++;
                                        }
                                    }
                                    if (count > 0) {
                                        taskOfDaysStatusTxt.setVisibility(View.VISIBLE);
                                        taskOfDaysStatusTxt.setText(String.valueOf(count));
                                        taskOfDaysStatusTxt.setBackground(Tools.getCustomDialog(Color.parseColor("#FBA300"), 0, 6, 6, 6));
                                    } else {
                                        // With every mission complete, a collection time of 0
                                        // shows the claim label with the second background color;
                                        // any other collection time hides the label and the host's
                                        // marketing badge.
                                        if (taskOfDayItem.getCollectionTime() == 0) {
                                            taskOfDaysStatusTxt.setVisibility(View.VISIBLE);
                                            taskOfDaysStatusTxt.setText(Tools.getMarketingDrawText("marketing_btn_claim_points"));
                                            taskOfDaysStatusTxt.setBackground(Tools.getCustomDialog(Color.parseColor("#2FC86A"), 0, 6, 6, 6));
                                        } else {
                                            taskOfDaysStatusTxt.setVisibility(View.GONE);
                                            mListener.hideMarketingBadge();
                                        }
                                    }
                                } else {
                                    taskOfDaysFrame.setVisibility(View.GONE);
                                }
                            } else {
                                GlobalData.getInstance(account).setTaskItem(new TaskItem());
                                taskOfDaysFrame.setVisibility(View.GONE);
                            }
                        } else {
                            taskOfDaysFrame.setVisibility(View.GONE);
                        }
                        // A null eventTasks array clears the floating image flag, while an empty
                        // array leaves the flag from the previous load unchanged.
                        if (eventTaskJsonArr != null) {
                            if (eventTaskJsonArr.length() > 0) {
                                isNeedShowFloatingImg = true;
                                JSONObject eventTaskData = eventTaskJsonArr.getJSONObject(0);
                                eventTaskItem = new TaskItem(eventTaskData);
                                GlobalData.getInstance(account).setEventTaskItem(eventTaskItem);
                                try {
                                    // The event image is loaded into the floating view with a
                                    // crossfade and automatic disk caching; an exception thrown
                                    // while starting the load hides the view and is printed.
                                    GlideApp.with(mContext)
                                            .load(eventTaskItem.getImgUrl())
                                            .transition(DrawableTransitionOptions.withCrossFade())
                                            .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                            .into(movableFloatingImg);
                                } catch (Exception e) {
                                    if (movableFloatingImg != null) {
                                        movableFloatingImg.setVisibility(View.GONE);
                                    }
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            isNeedShowFloatingImg = false;
                        }
                        // Re-applies visibility now that the flag reflects this response,
                        // correcting the value reloadUI applied from the previous load.
                        movableFloatingImg.setVisibility(isNeedShowFloatingImg ? View.VISIBLE : View.GONE);
                    } else {
                        taskOfDaysFrame.setVisibility(View.GONE);
                    }
                }, e -> {
                    ((BaseActivity) mActivity).handleErrorLog(e);
                });
    }

    /**
     * Reads the user's profile review state; any status other than 0, 1 or 2, or a non-success
     * response, leaves the label as it was.
     */
    private void checkInfoValidation() {
        AccountManager.getInstance()
                .marketingGetUserAuth(account, PreferenceUtil.getInstance().getMarketingJWT(account))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    int code = response.getInt("status");
                    if (code == 1) {
                        JSONObject data = response.getJSONObject("data");
                        // Kept so the profile screen receives the full payload when opened.
                        authapplyData = data;
                        int status = data.getInt("status");
                        if (status == 0) {
                            myInfoStatusTxt.setText(Tools.getMarketingDrawText("marketing_my_profile_setting_status_in_review"));
                            myInfoStatusTxt.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_highlight));
                        } else if (status == 1) {
                            // Only an approved profile stores its authId in preferences, and only
                            // when the key is present.
                            if (data.has("authId")) {
                                long authId = data.getLong("authId");
                                PreferenceUtil.getInstance().setMarketingAuthId(account, authId);
                            }
                            myInfoStatusTxt.setText(Tools.getMarketingDrawText("marketing_my_profile_setting_status_approve"));
                            myInfoStatusTxt.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_highlight));
                        } else if (status == 2) {
                            myInfoStatusTxt.setText(Tools.getMarketingDrawText("marketing_my_profile_setting_status_reject"));
                            myInfoStatusTxt.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_red));
                        }
                    }
                }, e -> {
                    e.printStackTrace();
                    ((BaseActivity) mActivity).showErrorToast(e.getMessage());
                });
    }

    //我的點數
    public void goMyPoint() {
        // Uses request code 61; the campaign launches use 60 and the task and credit screens use
        // 0, so the host can tell the results apart.
        Intent intent = new Intent(mActivity, MyPointActivity.class);
        ((BaseActivity) mActivity).goActivityForResult(intent, 61);
    }

    //優惠與分享
    public void goDiscountAndShare() {
        // Plain launch with no result expected.
        Intent intent = new Intent(mActivity, DiscountShareActivity.class);
        ((BaseActivity) mActivity).goActivity(intent);
    }

    //每日任務
    public void goTaskOfDaysActivity() {
        // Opened for a result with request code 0.
        Intent intent = new Intent(mActivity, TaskOfDaysActivity.class);
        ((BaseActivity) mActivity).goActivityForResult(intent, 0);
    }

    //我的點幣
    public void goMyCreditInfoActivity() {
        // Passes the credit info URL from the activity-info response, which is still empty if that
        // load has not finished.
        Intent intent = new Intent(mActivity, MyCreditInfoActivity.class);
        intent.putExtra("PARAM_L_COIN_INFO_URL", lCoinInfoUrl);
        ((BaseActivity) mActivity).goActivityForResult(intent, 0);
    }

    //我的兌獎
    public void goMyVoucherActivity() {
        // Plain launch with no extras.
        Intent intent = new Intent(mActivity, MyVoucherActivity.class);
        ((BaseActivity) mActivity).goActivity(intent);
    }

    //我的資訊
    public void goMyPersonalDataActivity() {
        // The review payload is attached only when the profile request has succeeded at least
        // once; otherwise the screen opens without it.
        Intent intent = new Intent(mActivity, MyPersonalDataActivity.class);
        if (authapplyData != null) {
            intent.putExtra("PARAM_AUTHAPPLY_DATA", authapplyData.toString());
        }
        ((BaseActivity) mActivity).goActivity(intent);
    }

    //遊戲資訊
    public void goGameRulesActivity() {
        // Does nothing until the activity-info response has provided a non-empty rules URL.
        if (infoUrl != null && !infoUrl.isEmpty()) {
            Intent intent = new Intent(mActivity, GameRulesActivity.class);
            intent.putExtra("PARAM_WEB_URL", infoUrl);
            ((BaseActivity) mActivity).goActivity(intent);
        }
    }

    //進入到第一個活動的遊戲內
    public void goFirstGameActivity() {
        // Unlike a card tap, this launches the first campaign without checking openWebsite or the
        // one-second tap guard, and does nothing when no valid campaign was loaded.
        if (firstMarketActivityBean != null) {
            String url = firstMarketActivityBean.getWebsite();
            Intent intent = new Intent(mActivity, PlayGameActivity.class);
            intent.putExtra("PARAM_TITLE", firstMarketActivityBean.getTitle());
            intent.putExtra("PARAM_WEB_URL", url);
            ((BaseActivity) mActivity).goActivityForResult(intent, 60);
        }
    }

    public void handleFloatingImgClick() {
        // Opens the event task only when one was parsed and it has at least one mission, passing
        // its task id to the host.
        if (eventTaskItem != null && eventTaskItem.getMissions().size() > 0) {
            ((BaseActivity) mActivity).goEventTaskActivity(eventTaskItem.getTaskId());
        }
    }

    //每日任務裡的表情圖:前往購買貼圖
    private void goStickersActivity() {
        // Requires eventTaskItem to be set; the prize amount is narrowed to an int and passed as
        // the sticker product id.
        Intent intent = new Intent(mActivity, StickersActivity.class);
        intent.putExtra("PARAM_STICKER_PRODUCT_ID", (int) eventTaskItem.getPrizeAmount());
        ((BaseActivity) mActivity).goActivity(intent);
    }

    //刪除資料夾內超過指定天數的檔案，回傳刪除數量
    static int clearCacheFolder(File dir, int maxDays) {
        // Walks the tree depth first, so a subdirectory's old files are removed before the
        // subdirectory itself is tested; a directory is only counted if File.delete succeeds on
        // it.
        int deletedFiles = 0;
        if (dir != null && dir.isDirectory()) {
            try {
                for (File file : dir.listFiles()) {
                    if (file.isDirectory()) {
                        deletedFiles += clearCacheFolder(file, maxDays);
                    }
                    // The cutoff is now minus maxDays whole days of 86400000 ms each, for example
                    // maxDays 2 at time T keeps files modified at or after T - 172800000; the long
                    // literal keeps the product from overflowing int.
                    if (file.lastModified() < new Date().getTime() - maxDays * 86400000L) {
                        if (file.delete()) {
                            deletedFiles++;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure inside the walk stops this directory's loop and is logged, and the
                // count gathered so far is still returned.
                Log.e(TAG, String.format("Failed to clean the cache, error %s", e.getMessage()));
            }
        }
        return deletedFiles;
    }

    //刪除快取檔案
    public static void clearCache(Context context, int maxFiles) {
        // The second argument is used as an age in days, not a file count, and only the context's
        // internal cache directory is pruned.
        Log.i(TAG, String.format("Starting cache prune, deleting files older than %d days", maxFiles));
        int count = 0;
        count += clearCacheFolder(context.getCacheDir(), maxFiles);
        Log.i(TAG, String.format("Cache pruning completed, %d files deleted", count));
    }

    public static boolean isNeedShowActivityWillExpiredSoonBanner() {
        // Compares the server-synced clock against a fixed cutoff, so the expiry banner and dialog
        // are shown only up to and including that instant and never afterwards.
        return SyncTimeUtil.getTime() <= 1605456000000L;
    }
}
