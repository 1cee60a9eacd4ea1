/*
 * Shows one marketing event task with its missions and lets the user claim its prize. Each
 * onResume fetches today's missions, keeps only the first event task, stores it in GlobalData, and
 * closes the screen if there is no task or the request fails. handleUI enables the claim button
 * only when the task is not yet collected and every mission has met its goal. getGift posts
 * completion for the task id. A point prize then opens a dialog, while a sticker prize (prize unit
 * 3) first refreshes the owned stickers and then opens a dialog that leads to the sticker screen.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.db.data.StickerProductBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.data.MissionItem;
import com.cymevia.securecomm.ui2.model.data.TaskItem;
import com.cymevia.securecomm.ui2.view.adapter.TaskOfDaysAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTaskActivity extends BaseActivity {

    private static String TAG = "EventTaskActivity";

    private TaskOfDaysAdapter mAdapter;

    private TextView taskPointTxt, taskStickerDescTxt;
    private TextView taskPointDescTxt;
    private boolean isStickerMineEnable = false;
    private RecyclerView eventTaskRecyclerView;
    private ViewGroup frameGetPoint, frameGetSticker;
    private ImageView imageStickerCover;
    private Button btnGetGift;
    /**
     * Null until the first successful loadTaskOfDays and replaced on every resume; handleUI and
     * getGift return early while it is null, and goStickersActivity reads it without a check.
     */
    private TaskItem eventTaskItem;
    /**
     * Filled by getStickerDetail when the prize is a sticker product; used here only to pick the
     * cover image.
     */
    private StickerProductBean mStickerProductBean;
    private LottieAnimationView lottieAnimationView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_task);

        initToolbar();

        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Tools.getMarketingDrawText("marketing_sticker_task_title"));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        frameGetPoint = findViewById(R.id.frameGetPoint);

        taskPointTxt = findViewById(R.id.taskPointTxt);
        taskPointDescTxt = findViewById(R.id.taskPointDescTxt);

        frameGetSticker = findViewById(R.id.frameGetSticker);
        imageStickerCover = findViewById(R.id.imageStickerCover);
        taskStickerDescTxt = findViewById(R.id.taskStickerDescTxt);

        btnGetGift = findViewById(R.id.btnGetGift);
        btnGetGift.setText(Tools.getMarketingDrawText("marketing_btn_claim_points"));
        // The button starts disabled and only handleUI enables it, once every mission has reached
        // its goal.
        btnGetGift.setClickable(false);
        btnGetGift.setEnabled(false);
        btnGetGift.setOnClickListener(onClickListener);

        taskPointDescTxt.setText(Tools.getMarketingDrawText("marketing_today_mission_detail"));

        eventTaskRecyclerView = findViewById(R.id.eventTaskRecyclerView);
        lottieAnimationView = findViewById(R.id.lottieAnimationView);

        eventTaskRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        eventTaskRecyclerView.setHasFixedSize(true);
        mAdapter = new TaskOfDaysAdapter(this);
        eventTaskRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener((view, obj, position) -> {

        });
    }

    /**
     * Dispatches by view id; btnGetGift is the only view given this listener here.
     */
    private View.OnClickListener onClickListener = (view) -> {

        switch (view.getId()) {

            case R.id.btnGetGift:
                getGift();
                break;

        }
    };

    /**
     * pointValue is inserted into the claim detail text, so a prize amount of 50 shows as "50";
     * the only button just dismisses the dialog.
     */
    private void showGetTaskPointDialog(int pointValue) {

        final Dialog dialog = new Dialog(EventTaskActivity.this);
        //No Header
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_get_task_point);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        // lp copies the dialog's current window attributes with width and height set to wrap
        // content, but it is applied only after dialog.show() at the end.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView titleTxt = dialog.findViewById(R.id.title);
        titleTxt.setText(Tools.getMarketingDrawText("marketing_task_claim_tip_title"));

        TextView messageTxt = dialog.findViewById(R.id.desc);
        messageTxt.setText(Tools.getMarketingDrawText("marketing_task_claim_tip_detail", String.valueOf(pointValue)));

        TextView iKnowTxt = dialog.findViewById(R.id.iKnowTxt);
        iKnowTxt.setText(Tools.getMarketingDrawText("marketing_task_claim_tip_btn_come_back_tomorrow"));

        dialog.findViewById(R.id.iKnowLayout).setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.show();

        dialog.getWindow().setAttributes(lp);

    }

    /**
     * Same layout steps as the point dialog, but it uses the sticker texts and its button also
     * opens the sticker screen for the prize product.
     */
    private void showGetStickerDialog() {

        final Dialog dialog = new Dialog(EventTaskActivity.this);
        //No Header
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_get_task_sticker);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView titleTxt = dialog.findViewById(R.id.title);
        titleTxt.setText(Tools.getMarketingDrawText("marketing_task_claim_tip_title"));

        TextView messageTxt = dialog.findViewById(R.id.desc);
        messageTxt.setText(Tools.getMarketingDrawText("marketing_sticker_task_claim_tip_detail"));

        TextView iKnowTxt = dialog.findViewById(R.id.iKnowTxt);
        iKnowTxt.setText(Tools.getMarketingDrawText("marketing_sticker_task_claim_tip_btn_come_back_tomorrow"));

        dialog.findViewById(R.id.iKnowLayout).setOnClickListener(v -> {

            dialog.dismiss();

            goStickersActivity();
        });

        dialog.show();

        dialog.getWindow().setAttributes(lp);

    }

    @Override
    public void onBackPressed() {
        // Back goes through BaseActivity's finishWithAnimate instead of the default finish.
        finishWithAnimate();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume means returning from StickersActivity or elsewhere refreshes
        // mission progress and collection state.
        loadTaskOfDays();

    }

    private void loadTaskOfDays() {

        showLoadingProgress();

        // Authenticates with the marketing JWT rather than the account token; the request runs on
        // the io scheduler, results come back on the main thread, and doFinally hides the spinner
        // after either success or error.
        AccountManager.getInstance().marketingMissionToday(account, PreferenceUtil.getInstance().getMarketingJWT(account))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::hideLoadingProgress)
                .subscribe(jsonObject -> {

                    if (jsonObject.getInt("status") == 1) {

                        JSONArray eventTaskArr = jsonObject.optJSONArray("eventTasks");
                        // Only the first event task is used; a missing or empty "eventTasks" array
                        // closes the screen.
                        if (eventTaskArr != null && eventTaskArr.length() > 0) {
                            JSONObject eventTaskJSON = eventTaskArr.getJSONObject(0);

                            eventTaskItem = new TaskItem(eventTaskJSON);

                            // Saved per account in GlobalData so other screens can read the
                            // current event task.
                            GlobalData.getInstance(account).setEventTaskItem(eventTaskItem);

                            handleUI();


                        } else {
                            finish();
                        }

                    } else {
                        // A status other than 1 logs the server message and closes the screen, as
                        // does any thrown error below.
                        handleErrorLog(jsonObject.getString("message"));
                        finish();
                    }

                }, throwable -> {
                    handleErrorLog(throwable);
                    finish();
                });
    }

    private void handleUI() {

        if (eventTaskItem == null) {
            return;
        }

        // prize unit 3: the prize is a sticker product
        if (eventTaskItem.getPrizeUnit() == 3) {

            frameGetSticker.setVisibility(View.VISIBLE);

            getStickerDetail((int) eventTaskItem.getPrizeAmount());

            taskStickerDescTxt.setText(eventTaskItem.getTitle());
            btnGetGift.setText(Tools.getMarketingDrawText("marketing_btn_claim_sticker"));
        }

        ArrayList<MissionItem> missionList = eventTaskItem.getMissions();

        /** The gift can be claimed only when every mission has reached its goal */
        boolean enableGrant = true;
        // A positive collection time means the prize was already claimed: the button shows
        // "already done" and stays disabled, and tapping the sticker frame opens the sticker
        // screen.
        if (eventTaskItem.getCollectionTime() > 0) {

            btnGetGift.setText(Tools.getMarketingDrawText("marketing_btn_already_done"));
            btnGetGift.setClickable(false);
            btnGetGift.setEnabled(false);

            frameGetSticker.setOnClickListener(v -> {
                goStickersActivity();
            });

        } else {
            // Any mission below its goal blocks the claim, e.g. missions at 3/3 and 1/2 stop at
            // the second. An empty mission list leaves enableGrant true, which enables the button.
            // When enableGrant ends false, the button is not touched here and keeps its earlier
            // state.
            for (MissionItem missionItem : missionList) {
                if (missionItem.getCompleteCount() < missionItem.getGoalNumber()) {
                    enableGrant = false;
                    break;
                }
            }

            if (enableGrant) {

                btnGetGift.setClickable(true);
                btnGetGift.setEnabled(true);
            }

        }


        // The mission list is handed to the adapter in every case, claimed or not.
        mAdapter.setItems(missionList);

    }

    /**
     * Claims the prize for the current task. On success the button is disabled at once and
     * RESULT_OK is set for the caller. For a sticker prize the spinner stays visible until getStickerMine hides it. On
     * a failed status or an error, the spinner is hidden here.
     */
    private void getGift() {

        if (eventTaskItem == null) {
            return;
        }

        showLoadingProgress();

        // Completion is posted for the task id with the marketing JWT. The response is handled on
        // the main thread.
        AccountManager.getInstance().marketingMissionComplete(account,
                PreferenceUtil.getInstance().
                getMarketingJWT(account), eventTaskItem.getTaskId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {

                    if (jsonObject.getInt("status") == 1) {

                        // For a sticker prize the spinner is left running, and getStickerMine
                        // hides it after refreshing the owned stickers.
                        if (eventTaskItem.getPrizeUnit() == 3) {
                            getStickerMine(account);
                        } else {
                            hideLoadingProgress();
                            showGetTaskPointDialog((int) eventTaskItem.getPrizeAmount());
                        }

                        // This runs right after the sticker request starts, without waiting for
                        // it, so the button is disabled and shows "already done" at once for both
                        // prize types.
                        btnGetGift.setText(Tools.getMarketingDrawText("marketing_btn_already_done"));
                        btnGetGift.setClickable(false);
                        btnGetGift.setEnabled(false);

                        setResult(Activity.RESULT_OK);

                    } else {
                        hideLoadingProgress();
                        showErrorToast(jsonObject.getString("message"));
                    }

                }, throwable -> {
                    hideLoadingProgress();
                    handleErrorLog(throwable);
                });
    }

    /**
     * Each call reloads the animation and restarts it from progress 0 so it plays from the
     * beginning. The null check guards calls made before initComponent has looked up the view.
     */
    public void showLoadingProgress() {

        if (lottieAnimationView != null) {
            lottieAnimationView.setVisibility(View.VISIBLE);
            lottieAnimationView.setAnimation("loading_green.json");
            lottieAnimationView.setProgress(0f);
            lottieAnimationView.playAnimation();
        }
    }

    /**
     * Hiding uses GONE, so the animation view takes no layout space while hidden.
     */
    public void hideLoadingProgress() {

        if (lottieAnimationView != null) {
            lottieAnimationView.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the account's owned sticker products and saves them in GlobalData, then hides the
     * spinner and shows the sticker dialog. Saving and the dialog happen only when the status is 1;
     * otherwise the spinner is just hidden.
     */
    public void getStickerMine(String account) {

        // This call uses the account token, not the marketing JWT used by the mission calls.
        AccountManager.getInstance().getStickerMine(account, PreferenceUtil.getInstance().getToken(account))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    try {
                        // Only status 1 stores the products and shows the sticker dialog. Any
                        // other status just hides the spinner.
                        if (jsonObject.getInt("status") == 1) {

                            JSONArray productsJsonArr = jsonObject.getJSONArray("products");
                            GlobalData.getInstance(account).saveStickerMine(productsJsonArr);

                            hideLoadingProgress();

                            showGetStickerDialog();
                        } else {
                            hideLoadingProgress();
                        }
                    } catch (JSONException e) {
                        Log.d(TAG, "getStickerKeywords response json error :" + e);
                    }
                }, throwable -> {
                    // On a request error the trace is printed, the spinner is hidden and the error
                    // is logged.
                    throwable.printStackTrace();
                    hideLoadingProgress();
                    handleErrorLog(throwable);


                });
    }

    /**
     * The prize amount is cast to int and passed as the product id, so 12.0 becomes 12;
     * eventTaskItem must already be loaded.
     */
    private void goStickersActivity() {
        Intent intent = new Intent(EventTaskActivity.this, StickersActivity.class);
        intent.putExtra("PARAM_STICKER_PRODUCT_ID", (int) eventTaskItem.getPrizeAmount());
        goActivity(intent);
    }

    /**
     * Runs without the spinner and only updates the cover image, so a failure leaves the sticker
     * frame without its cover and only logs the status code or error.
     */
    private void getStickerDetail(int prodId) {

        AccountManager.getInstance().getStickerDetail(account, PreferenceUtil.getInstance().getToken(account), prodId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {

                    int resultCode = jsonObject.getInt("status");
                    if (resultCode == 1) {

                        mStickerProductBean = new StickerProductBean(jsonObject.getJSONObject("product"));

                        // The cover is the second-to-last sticker, so a product with 5 stickers
                        // uses index 3. With fewer than 2 stickers no cover is loaded.
                        if (mStickerProductBean.getStickers().size() > 1) {
                            StickerBean stickerBean = (StickerBean) mStickerProductBean.getStickers().get(mStickerProductBean.getStickers().size() - 2);
                            loadStickerImg(imageStickerCover, stickerBean);
                        }

                    } else {

                        handleErrorLog(resultCode);
                    }

                }, throwable -> {
                    handleErrorLog(throwable);
                });

    }

    private void loadStickerImg(ImageView stickerImg, StickerBean sticker) {

        // The local path comes from GlobalData for this product and sticker id. An existing file
        // is shown directly without a download.
        File imgFile = new File(GlobalData.getStickerPath(sticker.getProductId(), sticker.getStickerId()));
        if (imgFile.exists()) {
            Tools.displayImageFromFilePathWithNoGlide(this, stickerImg, imgFile.getAbsolutePath());
        } else {

            // On success the image is read from the same path computed above. On failure the error
            // is only logged and the image view is left unchanged.
            FileManager.getInstance().downloadSticker(new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object result) {
                    Tools.displayImageFromFilePathWithNoGlide(EventTaskActivity.this, stickerImg, imgFile.getAbsolutePath());
                }

                @Override
                public void onRequestFail(Exception e) {

                    Log.i(TAG, "onRequestFail: " + e.toString());
                }

            }, sticker.getProductId(), sticker.getStickerId(), null, account);
        }
    }


}
