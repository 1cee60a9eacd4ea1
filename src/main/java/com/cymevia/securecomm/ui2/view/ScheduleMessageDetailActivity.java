/*
 * Lists the scheduled messages of one chat room, chosen by the PARAM_CHATROOM_ID and
 * PARAM_IS_GROUP extras, and lets the user copy or delete each one. Data flows through
 * ScheduleMessageDetailViewModel. The activity requests the list on resume, on pull-to-refresh and
 * after a successful delete, and it reacts to the loading, delete-status and list LiveData.
 * Tapping an item opens a bottom sheet whose copy and delete actions apply to that item.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.databinding.ActivityScheduleMessageDetailBinding;
import com.cymevia.securecomm.db.data.ScheduleMessageBean;
import com.cymevia.securecomm.ui2.view.adapter.ScheduleMessageDetailAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleMessageDetailViewModel;
import com.stfalcon.imageviewer.StfalconImageViewer;

import java.util.ArrayList;

public class ScheduleMessageDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private final static String TAG = ScheduleMessageDetailActivity.class.getSimpleName();

    /**
     * When the activity starts without extras, these keep their defaults of 0 and false.
     */
    private long chatRoomId = 0L;
    private boolean isGroup = false;
    private ActivityScheduleMessageDetailBinding binding;
    private ScheduleMessageDetailViewModel scheduleMessageDetailViewModel;
    private LocationCallback locationCallback;
    private FusedLocationProviderClient fusedLocationClient;
    private double latitude = 0d, longitude = 0d;
    private BottomSheetDialog mBottomSheetDialog;
    private BottomSheetBehavior mBehavior;
    private ArrayList<ScheduleMessageBean> scheduleMessageBeans = new ArrayList<>();
    private ScheduleMessageDetailAdapter mAdapter;
    private StfalconImageViewer mStfalconImageViewer;
    private boolean needShowAccessLocationPermission = false, needShowAccessLocationService = false, userDenyAllowPermission = false;
    private View bottomSheet;
    public final static String PARAM_CHATROOM_ID = "PARAM_CHATROOM_ID";
    public final static String PARAM_IS_GROUP = "PARAM_IS_GROUP";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeFontSize = false;
        if (getIntent().getExtras() != null) {
            chatRoomId = getIntent().getExtras().getLong(PARAM_CHATROOM_ID);
            isGroup = getIntent().getExtras().getBoolean(PARAM_IS_GROUP);
        }

        // The ViewModel is bound into the layout before initComponent registers its observers.
        scheduleMessageDetailViewModel = ViewModelProviders.of(this).get(ScheduleMessageDetailViewModel.class);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_schedule_message_detail);
        binding.setViewModel(scheduleMessageDetailViewModel);

        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_schedule);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        mBehavior = BottomSheetBehavior.from(binding.bottomSheet);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setHasFixedSize(true);
        // The adapter starts with an empty list and the inherited account; its rows arrive through
        // the scheduleMessageBeans observer.
        mAdapter = new ScheduleMessageDetailAdapter(this, scheduleMessageBeans, account);
        binding.recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener((v, obj, pos) -> showMoreBottomSheetDialog(obj));


        scheduleMessageDetailViewModel.isLoading.observe(this, isLoading -> {
            if (isLoading) {
                showLoadingProgress();
            } else {
                hideLoadingProgress();
            }
        });

        scheduleMessageDetailViewModel.deleteScheduleMsgStatus.observe(this, resultCode -> {
            // On code 1 the list is reloaded, which closes the screen if the last message was
            // deleted. Any other code goes to showErrorToast.
            if (resultCode == 1) {
                scheduleMessageDetailViewModel.getScheduleMessages(account, chatRoomId, isGroup);
            } else {
                showErrorToast(resultCode);
            }
        });

        scheduleMessageDetailViewModel.scheduleMessageBeans.observe(this, scheduleMessageBeans -> {
            // An empty list finishes the screen, a non-empty list replaces the adapter data, and
            // null only hides the list.
            if (scheduleMessageBeans != null && scheduleMessageBeans.size() == 0) {
                finishWithAnimate();
            } else if (scheduleMessageBeans != null && scheduleMessageBeans.size() > 0) {
                mAdapter.setData(scheduleMessageBeans);
                binding.recyclerView.setVisibility(View.VISIBLE);
            } else {
                binding.recyclerView.setVisibility(View.GONE);
            }
        });

        binding.refreshLayout.setOnRefreshListener(this);
        binding.refreshLayout.setColorSchemeResources(R.color.colorDarkGreenBlue, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so the list shows the current data each time the screen comes
        // back.
        scheduleMessageDetailViewModel.getScheduleMessages(account, chatRoomId, isGroup);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Posted to the UI thread so it can be called from any thread. It restarts the loading
     * animation from the beginning.
     */
    public void showLoadingProgress() {
        AndroidUtilities.runOnUIThread(() -> {
            binding.lottieAnimationView.setVisibility(View.VISIBLE);
            binding.lottieAnimationView.setAnimation("loading_green.json");
            binding.lottieAnimationView.setProgress(0.0f);
            binding.lottieAnimationView.playAnimation();
        });
    }

    public void hideLoadingProgress() {
        AndroidUtilities.runOnUIThread(() -> {
            binding.lottieAnimationView.setVisibility(View.GONE);
            // Also ends the swipe-refresh spinner, so a pull-to-refresh stops spinning once
            // isLoading turns false.
            hideRefreshProgress();
        });
    }

    @Override
    public void onRefresh() {
        scheduleMessageDetailViewModel.getScheduleMessages(account, chatRoomId, isGroup);
    }

    private void showRefreshProgress() {
        binding.refreshLayout.setRefreshing(true);
    }

    private void hideRefreshProgress() {
        binding.refreshLayout.setRefreshing(false);
    }

    /**
     * 顯示更多動作的底部視窗
     */
    private void showMoreBottomSheetDialog(ScheduleMessageBean bean) {
        // A fully expanded persistent sheet is collapsed before the dialog opens.
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.schedule_detail_sheet_list, null);
        view.findViewById(R.id.lyt_copy).setOnClickListener(v -> copyClicked(bean));
        view.findViewById(R.id.lyt_delete).setOnClickListener(v -> deleteClicked(bean));
        // Each listener captures the tapped bean, so the actions apply to the row that opened this
        // sheet.
        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> mBottomSheetDialog.dismiss());

        // A new dialog is built for each tap, and mBottomSheetDialog holds it so the action
        // handlers can dismiss it.
        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null) {
                // The translucent status flag is added only on Lollipop and later, and only when
                // the dialog has a window.
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        // The field is cleared when the sheet closes, so it refers to a dialog only while one is
        // showing.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }


    private void deleteClicked(ScheduleMessageBean bean) {
        // The sheet is dismissed before the delete request, and the list refreshes through the
        // deleteScheduleMsgStatus observer.
        mBottomSheetDialog.dismiss();
        scheduleMessageDetailViewModel.deleteScheduleMessage(account, bean.getTaskId(), isGroup);
    }

    private void copyClicked(ScheduleMessageBean bean) {
        mBottomSheetDialog.dismiss();
        // The clip carries the message text under the label "message". Nothing is copied if the
        // clipboard service is unavailable.
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("message", bean.getMsg());
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }
}
