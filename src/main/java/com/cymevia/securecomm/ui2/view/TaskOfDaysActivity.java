/*
 * Shows the account's daily marketing task and lets the user claim its points. On every resume it
 * fetches today's tasks from AccountManager, keeps the first one in taskOfDayItem and in
 * GlobalData, and renders its prize amount and mission list through handleUI. The claim button
 * starts disabled and is enabled only when the task is uncollected and every mission has reached
 * its goal. Clicking it runs getPoint, which reports completion and shows a dialog with the
 * awarded points. Both requests run on the io scheduler, deliver results on the main thread, show
 * the Lottie loading animation while pending, and are held in one CompositeDisposable released in
 * onDestroy.
 */
package com.cymevia.securecomm.ui2.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.data.MissionItem;
import com.cymevia.securecomm.ui2.model.data.TaskItem;
import com.cymevia.securecomm.ui2.view.adapter.TaskOfDaysAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskOfDaysActivity extends BaseActivity {
    private static String TAG = TaskOfDaysActivity.class.getSimpleName();
    private RecyclerView taskOfDaysRecyclerView;
    private TaskOfDaysAdapter mAdapter;
    private TextView taskPointTxt, taskPointDescTxt;
    private Button btnGetPoint;
    private LottieAnimationView lottieAnimationView;
    /**
     * Null until a load returns at least one task; handleUI and getPoint return early while it is
     * null.
     */
    private TaskItem taskOfDayItem;
    /**
     * Collects both network subscriptions so onDestroy can cancel any still pending before their
     * callbacks touch views.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_of_days);
        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(Tools.getMarketingDrawText("marketing_today_mission"));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        taskPointTxt = findViewById(R.id.taskPointTxt);
        btnGetPoint = findViewById(R.id.btnGetPoint);
        btnGetPoint.setText(Tools.getMarketingDrawText("marketing_btn_claim_points"));
        // Disabled here and re-enabled only by handleUI, so the user cannot claim before the
        // missions have been checked.
        btnGetPoint.setClickable(false);
        btnGetPoint.setEnabled(false);
        // The listener field is already assigned at this point, because field initializers run
        // when the activity is constructed, before onCreate.
        btnGetPoint.setOnClickListener(onClickListener);

        taskPointDescTxt = findViewById(R.id.taskPointDescTxt);
        taskPointDescTxt.setText(Tools.getMarketingDrawText("marketing_today_mission_detail"));

        taskOfDaysRecyclerView = findViewById(R.id.taskOfDaysRecyclerView);
        lottieAnimationView = findViewById(R.id.lottieAnimationView);

        taskOfDaysRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        taskOfDaysRecyclerView.setHasFixedSize(true);
        mAdapter = new TaskOfDaysAdapter(this);
        taskOfDaysRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener((view, mission, position) -> {
        });

    }

    /**
     * value is the awarded point count and is inserted into the dialog's detail text.
     */
    private void showGetTaskPointDialog(int value) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_get_task_point);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(true);

        // The current window attributes are copied and changed to WRAP_CONTENT here, but not
        // applied until the dialog has been shown.
        WindowManager.LayoutParams lWindowParams = new WindowManager.LayoutParams();
        lWindowParams.copyFrom(dialog.getWindow().getAttributes());
        lWindowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lWindowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        TextView titleTxt = dialog.findViewById(R.id.title);
        TextView descTxt = dialog.findViewById(R.id.desc);
        TextView iKnowTxt = dialog.findViewById(R.id.iKnowTxt);

        titleTxt.setText(Tools.getMarketingDrawText("marketing_task_claim_tip_title"));
        descTxt.setText(Tools.getMarketingDrawText("marketing_task_claim_tip_detail", String.valueOf(value)));
        iKnowTxt.setText(Tools.getMarketingDrawText("marketing_task_claim_tip_btn_come_back_tomorrow"));

        View iKnowParentView = dialog.findViewById(R.id.iKnowLayout);
        iKnowParentView.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
        // Applied after show() so the wrap-content size is set on the window that is actually
        // displayed.
        dialog.getWindow().setAttributes(lWindowParams);
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the mission progress whenever the user comes back to
        // this screen.
        loadTaskOfDays();
    }

    private void loadTaskOfDays() {
        showLoadingProgress();

        // doFinally hides the animation whether the request succeeds, fails or is disposed.
        disposables.add(AccountManager.getInstance().marketingMissionToday(account, PreferenceUtil.getInstance().getMarketingJWT(account)).
                subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::hideLoadingProgress)
                .subscribe(resultObject -> {
                    // Only status 1 counts as success. A JSONException thrown inside this lambda
                    // is routed by RxJava to the error consumer, handleErrorLog.
                    if (resultObject.getInt("status") == 1) {
                        JSONArray tasks = resultObject.optJSONArray("tasks");
                        if (tasks != null) {
                            // An empty array stores an empty TaskItem in GlobalData but leaves
                            // taskOfDayItem and the screen unchanged; a missing array changes
                            // nothing.
                            if (tasks.length() > 0) {

                                // Only the first task in the array is used; any further tasks are
                                // ignored.
                                JSONObject jsonObject = tasks.getJSONObject(0);
                                taskOfDayItem = new TaskItem(jsonObject);

                                //save data
                                GlobalData.getInstance(account).setTaskItem(taskOfDayItem);

                                //ui
                                handleUI();

                            } else {
                                //clear
                                GlobalData.getInstance(account).setTaskItem(new TaskItem());
                            }
                        }
                    } else {
                        // A non-1 status passes the server's message to handleErrorLog; a missing
                        // message throws and also reaches handleErrorLog.
                        handleErrorLog(resultObject.getString("message"));
                    }
                }, this::handleErrorLog));
    }

    private void handleUI() {
        if (this.taskOfDayItem == null) {
            return;
        }
        taskPointTxt.setText(String.valueOf(taskOfDayItem.getPrizeAmount()));

        ArrayList<MissionItem> missionItems = this.taskOfDayItem.getMissions();

        //check is the missions of the task are all completed?
        long collectionTime = taskOfDayItem.getCollectionTime();
        // A positive collection time means the points were already claimed, so the mission check
        // is skipped.
        if (collectionTime > 0) {
            btnGetPoint.setText(Tools.getMarketingDrawText("marketing_btn_already_done"));
            btnGetPoint.setClickable(false);
            btnGetPoint.setEnabled(false);
        } else {
            // Counts missions still below their goal. For example, missions at 2 of 3 and 1 of 1
            // give unfinished = 1, so the button stays disabled.
            int unfinished = 0;
            for (MissionItem item : missionItems) {
                if (item.getCompleteCount() < item.getGoalNumber()) {
                    unfinished++;
                }
            }

            // No else branch: with unfinished missions the button keeps its current state, which
            // starts disabled. An empty mission list gives 0 and enables it.
            if (unfinished == 0) {
                btnGetPoint.setClickable(true);
                btnGetPoint.setEnabled(true);
            }
        }

        // The adapter gets the mission list on both branches, including when the task is already
        // collected.
        mAdapter.setItems(missionItems);
    }


    @SuppressLint("CheckResult")
    private void getPoint() {
        // Guards against a click before any task has loaded, although the button is normally
        // disabled until then.
        if (taskOfDayItem == null) {
            return;
        }
        showLoadingProgress();

        // Reports the claim for the loaded task's id, using the stored marketing token for the
        // account.
        disposables.add(AccountManager.getInstance().marketingMissionComplete(account, PreferenceUtil.getInstance().getMarketingJWT(account),
                        taskOfDayItem.getTaskId())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doFinally(this::hideLoadingProgress)
                .subscribe(resultObject -> {

                    // On success the button is locked as done straight away, so it cannot be
                    // claimed twice on this screen.
                    if (resultObject.getInt("status") == 1) {
                        //change button states
                        btnGetPoint.setText(Tools.getMarketingDrawText("marketing_btn_already_done"));
                        btnGetPoint.setClickable(false);
                        btnGetPoint.setEnabled(false);

                        //get prize & show prize point
                        JSONObject prize = resultObject.optJSONObject("prize");
                        if (prize != null) {
                            // optInt falls back to 0, so a missing or non-numeric point value, or
                            // no prize object, shows no dialog.
                            int point = prize.optInt("point", 0);
                            if (point > 0) {
                                showGetTaskPointDialog(point);
                            }
                        }

                    } else {
                        // Server refusals show a toast, while transport or parse failures go to
                        // handleErrorLog.
                        showErrorToast(resultObject.getString("message"));
                    }
                }, this::handleErrorLog));
    }


    private View.OnClickListener onClickListener = v -> {
        int id = v.getId();
        if (id == R.id.btnGetPoint) {
            getPoint();
        }
    };

    public void showLoadingProgress() {
        // The null check covers calls made before initComponent has looked up the view. Each call
        // resets progress to 0 and restarts the animation.
        if (lottieAnimationView != null) {
            lottieAnimationView.setVisibility(View.VISIBLE);
            lottieAnimationView.setAnimation("loading_green.json");
            lottieAnimationView.setProgress(0);
            lottieAnimationView.playAnimation();
        }
    }

    public void hideLoadingProgress() {
        if (lottieAnimationView != null) {
            lottieAnimationView.setVisibility(View.GONE);
        }
    }
}
