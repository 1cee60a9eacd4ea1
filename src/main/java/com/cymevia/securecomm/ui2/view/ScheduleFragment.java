/*
 * Shows the signed-in account's scheduled messages one day at a time, with a month calendar and a
 * seven-day strip for choosing the day. ScheduleViewModel loads that day's items and the month's
 * marked dates into LiveData, and the observers in onViewCreated pass them to the RecyclerView
 * adapter and the calendar marks. Tapping an item opens a detail dialog or an action sheet, whose
 * actions open the attached picture, voice, video or file (downloading it into the account's
 * private download directory when it is not already there), jump to the chat room, or delete.
 * Three fields are shared by every path: currentCenterTime anchors the strip, currentTimeSelected
 * is the day being queried, and currentDate records which strip slot is highlighted. The host
 * activity must implement OnScheduleFragmentInteractionListener, because onAttach throws otherwise
 * and all media results are delivered through that interface.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonArray;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.databinding.ScheduleFragmentBinding;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BaseMessageBean;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.db.data.ScheduleItemBean;
import com.cymevia.securecomm.message.DataSendMessage;
import com.cymevia.securecomm.message.SendDataMessagePayload;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.message.SendMessagePresenterImpl;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.ScheduleCardAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.CustomScheduleDialogView;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.internal.websocket.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScheduleFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{
    /**
     * Single shared reference to a fragment. getNewInstance always replaces it, getInstance
     * creates it only when it is null, and clearInstance drops it.
     */
    public static ScheduleFragment instance;
    private final static String TAG = ScheduleFragment.class.getSimpleName();
    /**
     * Thumbnail size, passed as a string to ImageCache.getBitmap when the sender avatar in the
     * detail dialog is loaded.
     */
    private static final int thumbSize = 46;
    /**
     * Main account name. It is read in both onAttach and onCreateView, and it scopes every
     * database, view model, preference and download path call in this class.
     */
    private String account;
    private ScheduleFragmentBinding binding;
    private ScheduleViewModel scheduleViewModel;
    private ScheduleCardAdapter mAdapter;
    private OnScheduleFragmentInteractionListener mListener;
    /**
     * Action sheet for one schedule. It is set back to null in its dismiss listener, which is why
     * the click handlers check it before calling dismiss.
     */
    private BottomSheetDialog mBottomSheetDialog;
    /**
     * Delete-option sheet shown for past days. Like mBottomSheetDialog, it is cleared when
     * dismissed.
     */
    private BottomSheetDialog deleteBottomSheetDialog;
    /**
     * Behavior of the layout's persistent bottom sheet. It is collapsed before either dialog sheet
     * is shown.
     */
    private BottomSheetBehavior mBehavior;
    /**
     * Current day's schedule items. The LiveData observer replaces the whole reference, so the
     * adapter's initial list and later data can be different objects.
     */
    private ArrayList<ScheduleItemBean> scheduleItemBeanList = new ArrayList<>();
    /**
     * Timestamps of the days in the shown month that have schedules. updateCalendarLayout turns
     * them into calendar marks.
     */
    private ArrayList<Long> scheduleTimestampList = new ArrayList<>();
    /**
     * Copied from the view model's isNeedLoadMore LiveData and checked by onLoadMoreListener.
     */
    private boolean isNeedLoadMore = false;

    /**
     * Last detail dialog opened. It is kept so that deleteClicked can close it together with the
     * action sheet.
     */
    private Dialog cardDetailDialog = null;
    private CustomScheduleDialogView customScheduleDialogView;

    /**
     * audioMode comes from preferences. When it is true, or a headset is connected, the
     * speakerphone is switched off before voice playback.
     */
    AudioManager audioManager;
    boolean audioMode = false;

    /**
     * One player per fragment. Each new voice dialog releases the previous player and creates a
     * fresh one.
     */
    MediaPlayer mediaPlayer;
    AppCompatImageView voiceStatusImg;
    AppCompatTextView voiceDurationTxt;
    /**
     * isVoicePlaying and currentMediaPosition drive the play/pause toggle. A position of 0 means a
     * full setup from the file, and a non-zero position means resume from that point.
     */
    private boolean isVoicePlaying = false;
    int currentMediaPosition = 0;
    /**
     * Handler for the playback counter. It is created lazily and set back to null when the voice
     * dialog is dismissed.
     */
    private Handler mHandler;

    /**
     * Start-of-day timestamp of the highlighted strip slot. It is recomputed from
     * currentCenterTime and the slot offset.
     */
    private long startTimeSelected;
    /**
     * startCalendar and endCalendar bound the selectable range (90 days back and 365 days ahead of
     * the synced clock). They are set in setScheduleCalendarLayout and read by
     * mCalendarInterceptListener.
     */
    private Calendar startCalendar;
    private Calendar endCalendar;
    /**
     * Start of the day whose schedules are requested by refreshAllContent. Its month and year also
     * fill the strip header.
     */
    private long currentTimeSelected;
    /**
     * Day shown in the fourth, middle slot of the seven-day strip. Every getDayStartTime offset is
     * measured from it, so changing it shifts all seven labels.
     */
    private long currentCenterTime;
    /**
     * Which of the seven strip slots is highlighted. setDefaultDateState uses it to restore the
     * highlight after the strip is rebuilt.
     */
    private TIME currentDate;
    /**
     * Stored by the constructor (-1 from the no-argument newInstance). The shown code only reads
     * it back through getTargetUserId.
     */
    private long targetUserId;

    /**
     * Seven strip slots relative to currentCenterTime: THREE_DAY_AGO is slot one, TODAY is the
     * centre slot four, and THREE_DAY_LATER is slot seven. TODAY means the centre day, which after
     * a calendar pick need not be the real today.
     */
    enum TIME {
        THREE_DAY_AGO,
        TWO_DAY_AGO,
        ONE_DAY_AGO,
        TODAY,
        ONE_DAY_LATER,
        TWO_DAY_LATER,
        THREE_DAY_LATER
    }

    public ScheduleFragment() {
    }

    public ScheduleFragment(long targetUserId) {
        this.targetUserId = targetUserId;
    }

    /**
     * Uses -1 as the target user id when none is given.
     */
    public static ScheduleFragment newInstance() {
        return new ScheduleFragment(-1);
    }

    public static ScheduleFragment newInstance(long targetUserId) {
        return new ScheduleFragment(targetUserId);
    }

    /**
     * Unlike getInstance, this always builds a new fragment and overwrites the shared reference.
     */
    public static ScheduleFragment getNewInstance() {
        instance = newInstance();
        return instance;
    }

    /**
     * Same as getNewInstance, but the new fragment carries the given target user id.
     */
    public static ScheduleFragment getNewInstance(long targetUserId) {
        instance = newInstance(targetUserId);
        return instance;
    }

    /**
     * Creates the shared fragment on first use and returns the same object on later calls until
     * clearInstance runs.
     */
    public static ScheduleFragment getInstance() {
        if (instance == null) {
            instance = newInstance();
        }
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    public long getTargetUserId() {
        return targetUserId;
    }

    public void setTargetUserId(long targetUserId) {
        this.targetUserId = targetUserId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order of steps matters. The view model and binding must be assigned before
        // refreshAllContent and getOverviewMonth, which return early while scheduleViewModel is
        // null and touch the binding. currentCenterTime must also be set before getDayStartTime(0)
        // is used, because every offset is taken from it.
        final ScheduleFragmentBinding mBinding = DataBindingUtil.inflate(inflater, R.layout.schedule_fragment, container, false);
        scheduleViewModel = new ViewModelProvider(this).get(ScheduleViewModel.class);
        binding = mBinding;
        account = PreferenceUtil.getInstance().getMainAccount();
        // currentTimeSelected and currentCenterTime both start at the beginning of today, taken
        // from the synced clock rather than the device clock.
        currentTimeSelected = ConstantUtil.getStartTime(SyncTimeUtil.getTime()).getTime();
        currentCenterTime = ConstantUtil.getStartTime(SyncTimeUtil.getTime()).getTime();
        startTimeSelected = getDayStartTime(0); // today
        // startTimeSelected equals getDayStartTime(0) here, which matches none of the ±1..±3
        // offsets, so getCurrentDate falls through to TODAY.
        currentDate = getCurrentDate(startTimeSelected);
        setScheduleCalendarLayout(currentTimeSelected); // show current month on the calendar
        refreshAllContent();
        getOverviewMonth(currentTimeSelected); // show the overview data of current month

        // Read on every view creation, so a changed audio-mode preference applies to the next
        // voice playback.
        audioMode = PreferenceUtil.getInstance().getAudioMode();
        audioManager = SecureCommApplication.getAudioManager();
        return mBinding.getRoot();
    }

    /**
     * Maps a start-of-day timestamp to a strip slot by comparing it with each offset from the
     * centre day; positive offsets are past days. For example, with the centre at the 10th 00:00,
     * the 8th 00:00 equals getDayStartTime(2) and gives TWO_DAY_AGO. Any time outside ±3 days, or
     * not exactly a day start, falls back to TODAY.
     */
    private TIME getCurrentDate(long startTime) {
        if (startTime == getDayStartTime(1)) {
            return TIME.ONE_DAY_AGO;
        } else if (startTime == getDayStartTime(2)) {
            return TIME.TWO_DAY_AGO;
        } else if (startTime == getDayStartTime(3)) {
            return TIME.THREE_DAY_AGO;
        } else if (startTime == getDayStartTime(-1)) {
            return TIME.ONE_DAY_LATER;
        } else if (startTime == getDayStartTime(-2)) {
            return TIME.TWO_DAY_LATER;
        } else if (startTime == getDayStartTime(-3)) {
            return TIME.THREE_DAY_LATER;
        } else {
            return TIME.TODAY;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateView, so account is already set by the time the view and
        // adapter are built.
        account = PreferenceUtil.getInstance().getMainAccount();
        // The host must implement the listener. Otherwise a RuntimeException is thrown while the
        // fragment is attaching.
        if (context instanceof OnScheduleFragmentInteractionListener) {
            mListener = (ScheduleFragment.OnScheduleFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnScheduleFragmentInteractionListener");
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When the fragment becomes visible again, the strip, calendar and list are reset to
        // today, just as in onCreateView. The list reload is posted to the UI thread.
        if (!hidden) {
            currentTimeSelected = ConstantUtil.getStartTime(SyncTimeUtil.getTime()).getTime();
            currentCenterTime = ConstantUtil.getStartTime(SyncTimeUtil.getTime()).getTime();
            startTimeSelected = getDayStartTime(0); // today
            currentDate = getCurrentDate(startTimeSelected);
            setScheduleCalendarLayout(currentTimeSelected); // show current month on the calendar
            AndroidUtilities.runOnUIThread(()-> refreshAllContent());
            getOverviewMonth(currentTimeSelected); // show the overview data of current month
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Taken once from the layout's bottom sheet view. Both sheet dialogs later read its state.
        mBehavior = BottomSheetBehavior.from(binding.bottomSheet);

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.recyclerView.setHasFixedSize(true);
        // The adapter gets the view model and account so its rows can query their own data. It
        // starts with the current field list and is later fed through setData.
        mAdapter = new ScheduleCardAdapter(getContext(), scheduleItemBeanList, scheduleViewModel, account);
        binding.recyclerView.setAdapter(mAdapter);
        // Tapping a card opens the full detail dialog, while tapping a single schedule entry
        // inside a card opens the action sheet for that ScheduleBean.
        mAdapter.setOnItemClickListener(new ScheduleCardAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, ScheduleItemBean obj, int pos) {
                goScheduleCardDetailDialog(obj);
            }

            @Override
            public void onListItemClick(ScheduleBean bean) {
                showBottomSheetDialog(bean);
            }
        });
        // The view model's loading flag shows or hides the progress bar.
        scheduleViewModel.isLoading.observe(getViewLifecycleOwner(), isLoading -> {
            if (isLoading) {
                showRefreshProgress();
            } else {
                hideRefreshProgress();
            }
        });

        // A null list is ignored. A non-empty list is handed to the adapter, which resets its
        // loading state and re-registers load-more on the RecyclerView. An empty list only swaps
        // in the empty layout and hides the RecyclerView, so the adapter keeps its old data.
        scheduleViewModel.scheduleItemBeanList.observe(getViewLifecycleOwner(), scheduleList -> {
            if (scheduleList != null) {
                scheduleItemBeanList = scheduleList;
                AndroidUtilities.runOnUIThread(()-> {
                    if (scheduleList.size() > 0) {
                        binding.scheduleEmptyLayout.setVisibility(View.GONE);
                        binding.recyclerView.setVisibility(View.VISIBLE);
                        mAdapter.setData(scheduleItemBeanList);
                        mAdapter.setLoaded();

                        mAdapter.setLoadMore(binding.recyclerView);
                        mAdapter.setOnLoadMoreListener(onLoadMoreListener);
                    } else {
                        binding.scheduleEmptyLayout.setVisibility(View.VISIBLE);
                        binding.recyclerView.setVisibility(View.GONE);
                    }
                });
            }
        });

        // The month overview result arrives here after getOverviewMonth. It is stored, and the
        // calendar marks are redrawn on the UI thread.
        scheduleViewModel.scheduleTimeStampList.observe(getViewLifecycleOwner(), scheduleTimeStamps -> {
            if (scheduleTimeStamps != null) {
                Log.d(TAG, "onViewCreated, scheduleTimeStamps: " + scheduleTimeStamps.toString());
                scheduleTimestampList = scheduleTimeStamps;
                AndroidUtilities.runOnUIThread(()->updateCalendarLayout());
            }

        });

        // Only mirrors the flag; onLoadMoreListener reads it later.
        scheduleViewModel.isNeedLoadMore.observe(getViewLifecycleOwner(), isNeedMoreData -> {
            isNeedLoadMore = isNeedMoreData;
        });

        // The time icon reveals the time-picker layout. Nothing in the shown code hides it again.
        binding.scheduleTimeImg.setOnClickListener(view1 -> binding.scheduleTimePickerLayout.setVisibility(View.VISIBLE));
        binding.scheduleCalendarTimeImg.setOnClickListener(view1 -> {
        });

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Requests the schedules for currentTimeSelected and rebuilds the seven-day strip. The results
     * come back asynchronously through the scheduleItemBeanList observer. It does nothing before
     * onCreateView has created the view model.
     */
    public void refreshAllContent() {
        if (scheduleViewModel == null) {
            return;
        }
        scheduleViewModel.getScheduleByDate(account, currentTimeSelected);
        setDateChooserLayout();
    }

    // get the overview data of the specified month
    public void getOverviewMonth(long monthTimestamp) {
        if (scheduleViewModel == null) {
            return;
        }
        // The marked dates come back through the scheduleTimeStampList observer, which redraws the
        // calendar.
        scheduleViewModel.getScheduleOverview(account, monthTimestamp);
    }

    /**
     * SwipeRefreshLayout callback. It reloads the currently selected day.
     */
    @Override
    public void onRefresh() {
        refreshAllContent();
    }

    private void showRefreshProgress() {
        // Used by the isLoading observer, so it runs only while the view lifecycle is active.
        if (binding.scheduleProgressBar != null) {
            binding.scheduleProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideRefreshProgress() {
        if (binding.scheduleProgressBar != null) {
            binding.scheduleProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a new action sheet each time it is called. "Go to chat room" is hidden when the
     * schedule has no message object, and "Open" is shown only for the media types accepted by
     * isNeedShowOpen. Each action runs first and then dismisses the sheet. The persistent bottom
     * sheet is collapsed first, so the two do not overlap when expanded.
     */
    private void showBottomSheetDialog(final ScheduleBean scheduleBean) {
        Log.d(TAG, "showBottomSheetDialog, scheduleBean: " + scheduleBean.toString());
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.schedule_sheet_list, null);

        // Captured for goToChatRoomClicked, which casts it to GroupChatMessage or ChatMessage.
        // When it is null, the chat room option is hidden, so that click path cannot receive null.
        Object targetMessageObject = scheduleBean.getMessageObj();

        if (targetMessageObject == null) {
            view.findViewById(R.id.lyt_go_to_chat_room).setVisibility(View.GONE);
        }
        view.findViewById(R.id.lyt_open).setVisibility(isNeedShowOpen(scheduleBean.getType()) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.lyt_open).setOnClickListener(view1 -> {
            openClicked(scheduleBean);
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        view.findViewById(R.id.lyt_go_to_chat_room).setOnClickListener(view12 -> {
            goToChatRoomClicked(targetMessageObject);
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        view.findViewById(R.id.lyt_go_to_schedule).setOnClickListener(view1 -> {
            goToSchedulePage(scheduleBean);
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        view.findViewById(R.id.lyt_delete).setOnClickListener(view1 -> {
            deleteClicked(scheduleBean);
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });
        view.findViewById(R.id.lyt_cancel).setOnClickListener(view1 -> {
            mBottomSheetDialog.dismiss();
        });
        // The sheet is built only after every listener is wired into the inflated view.
        // setContentView then hands over that fully prepared view.
        mBottomSheetDialog = new BottomSheetDialog(getContext());
        mBottomSheetDialog.setContentView(view);
        if (mBottomSheetDialog.getWindow() != null) {
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        // Clearing the field on dismiss lets the action handlers and deleteClicked skip dismissing
        // a sheet that is already gone.
        mBottomSheetDialog.setOnDismissListener(dialogInterface -> {
            mBottomSheetDialog = null;
        });

    }

    /**
     * Opens SchedulePageActivity with the topic, schedule id and selected day. The user-topic and
     * chatroom-topic branches send identical extras, and a topic of neither kind does nothing.
     */
    private void goToSchedulePage(ScheduleBean scheduleBean) {
        Log.d(TAG, "goToSchedulePage, scheduleBean: " + scheduleBean.toString());
        if (Tools.isUserTopic(scheduleBean.getTopic())) {
            Intent intent = new Intent(getActivity(), SchedulePageActivity.class);
            intent.putExtra("PARAM_TOPIC", scheduleBean.getTopic());
            intent.putExtra("PARAM_SCHEDULE_ID", scheduleBean.getId());
            intent.putExtra("PARAM_CURRENT_TIME_SELECTED", currentTimeSelected);
            startActivity(intent);
        } else if (Tools.isChatroomTopic(scheduleBean.getTopic())) {
            Intent intent = new Intent(getActivity(), SchedulePageActivity.class);
            intent.putExtra("PARAM_TOPIC", scheduleBean.getTopic());
            intent.putExtra("PARAM_SCHEDULE_ID", scheduleBean.getId());
            intent.putExtra("PARAM_CURRENT_TIME_SELECTED", currentTimeSelected);
            startActivity(intent);
        }
    }

    private void deleteClicked(ScheduleBean scheduleBean) {
        boolean isDeleteOnServer;
        // Today or a later day deletes on the server after a confirmation, while a past day shows
        // the three-choice delete sheet. For example, with today starting at T, selecting
        // yesterday gives T - 86400000 < T, so the sheet is shown.
        if (currentTimeSelected >= ConstantUtil.getStartTime(SyncTimeUtil.getTime()).getTime()) {
            isDeleteOnServer = true;
        } else {
            isDeleteOnServer = false;
        }

        if (isDeleteOnServer) {
            scheduleDeleteServerConfirm(scheduleBean);
        } else {
            showDeleteBottomSheetDialog(scheduleBean);
        }
        // Both the action sheet and the detail dialog are closed after routing, so the
        // confirmation dialog or delete sheet is what stays on screen.
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
        if (cardDetailDialog != null) {
            cardDetailDialog.dismiss();
        }

    }

    /**
     * Dispatches on the schedule's message type code. The handled codes are the same set that
     * isNeedShowOpen uses to show the Open button, and any other code does nothing.
     */
    private void openClicked(ScheduleBean scheduleBean) {
        Log.d(TAG, "openClicked, scheduleBean: " + scheduleBean.toString());
        switch (scheduleBean.getType()) {
            case 604: // picture
                handleScheduleImage(scheduleBean);
                break;
            case 605: // voice
                handleScheduleVoice(scheduleBean);
                break;
            case 606: // video
                handleScheduleVideo(scheduleBean);
                break;
            case 608: // file
                handleScheduleFile(scheduleBean);
                break;
            default:
                break;
        }
    }

    /**
     * Reads file_key, file_name and zip_password from the schedule's JSON content; if parsing
     * fails they stay empty. The cache path is download/<contact or
     * group>/<scheduleId>/<Base64(file_key)>. If that file exists it is opened at once. Otherwise
     * there are three cases: a message that was already sent (globalId > 0) is downloaded using
     * the message's own key; a message that was never sent and is past its send time reports it
     * does not exist; a message still pending is downloaded using the schedule's key.
     */
    private void handleScheduleFile(ScheduleBean scheduleBean) {
        Log.d(TAG, "handleScheduleFile, scheduleBean: " + scheduleBean.toString());
        String content = scheduleBean.getMessageContent();
        String fileKey = "";
        String fileName = "";
        String zipPassword = "";
        try {
            JSONObject jsonObject = new JSONObject(content);
            fileKey = jsonObject.optString("file_key");
            fileName = jsonObject.optString("file_name");
            zipPassword = jsonObject.optString("zip_password");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Tools.isUserTopic(scheduleBean.getTopic())) {
            // The second "/"-separated segment of the topic is used as the contact account and
            // directory name. For example, "user/x" gives "x".
            String contactAccount = scheduleBean.getTopic().split("/")[1];
            // Private app directory for the account's downloads. All four media handlers build
            // their cache paths from it the same way.
            File filePath = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File thumbnailDir = new File(filePath, contactAccount);
            // Base64 of the key becomes the file name. The same name is passed to the downloader
            // as savedFileName, so the next call finds the file through exists().
            String savedFileName = Base64.encode(fileKey);
            File scheduleFile = new File(thumbnailDir, scheduleBean.getId() + "/" + savedFileName);
            if (scheduleFile.exists()) {
                mListener.onOpenFile(scheduleFile, fileName);
            } else {
                // download file
                if (scheduleBean.getGlobalId() > 0) {
                    // For a user topic the attached message object is cast as a one-to-one
                    // ChatMessage.
                    final ChatMessage chatMessage = (ChatMessage) scheduleBean.getMessageObj();
                    if (chatMessage != null) {
                        Log.d(TAG, "handleScheduleFile, chatMessage: " + chatMessage.toString());

                        // The download key comes from the sent message's content, not from the
                        // schedule JSON. The downloader is called with true on this path and false
                        // on the pending path.
                        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                        // The download callback may arrive off the main thread, so opening the
                        // file is posted to the UI thread. The path the downloader reports is the
                        // one opened.
                        PictureUtil.downloadScheduleResource(contactAccount, scheduleBean.getId(), msgContentBean.getVideo_key(), zipPassword, path ->
                                AndroidUtilities.runOnUIThread(()->mListener.onOpenFile(new File(path), msgContentBean.getFile_name())), true, savedFileName, account);
                    } else {
                        mListener.showMessageNotExists();
                    }
                } else if ((scheduleBean.getGlobalId() == 0) &&
                        (scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())) {
                    // globalId 0 with a next send time already in the past means the message was
                    // never created, so it is reported as missing instead of downloaded.
                    mListener.showMessageNotExists();
                } else {
                    // Final copy of fileName so the lambda below can capture it.
                    final String name = fileName;
                    // On this pending-schedule path the callback opens the precomputed
                    // scheduleFile rather than the path the downloader returns.
                    PictureUtil.downloadScheduleResource(contactAccount, scheduleBean.getId(), fileKey, zipPassword, path ->
                            AndroidUtilities.runOnUIThread(()->mListener.onOpenFile(scheduleFile, name)), false, savedFileName, account);
                }
            }
        } else if (Tools.isChatroomTopic(scheduleBean.getTopic())) {
            // For chatroom topics the second segment is the group id. It must parse as a long for
            // the group downloader, or Long.parseLong throws.
            String groupID = scheduleBean.getTopic().split("/")[1];
            File filePath = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File thumbnailDir = new File(filePath, String.valueOf(groupID));
            String savedFileName = Base64.encode(fileKey);
            File scheduleFile = new File(thumbnailDir, scheduleBean.getId() + "/" + savedFileName);
            if (scheduleFile.exists()) {
                mListener.onOpenFile(scheduleFile, fileName);
            } else {
                // download file
                if (scheduleBean.getGlobalId() > 0) {
                    final GroupChatMessage groupchatMessage = (GroupChatMessage) scheduleBean.getMessageObj();
                    if (groupchatMessage != null) {
                        Log.d(TAG, "handleScheduleFile, groupchatMessage: " + groupchatMessage.toString());

                        MsgContentBean msgContentBean = new MsgContentBean(groupchatMessage.getMsg(), groupchatMessage.getMsgType());
                        PictureUtil.downloadScheduleGroupResource(Long.parseLong(groupID), scheduleBean.getId(), msgContentBean.getVideo_key(), zipPassword, path ->
                                AndroidUtilities.runOnUIThread(()->mListener.onOpenFile(new File(path), msgContentBean.getFile_name())), true, savedFileName, account);
                    } else {
                        mListener.showMessageNotExists();
                    }
                } else if ((scheduleBean.getGlobalId() == 0) &&
                        (scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())) {
                    mListener.showMessageNotExists();
                } else {
                    final String name = fileName;
                    PictureUtil.downloadScheduleGroupResource(Long.parseLong(groupID), scheduleBean.getId(), fileKey, zipPassword, path ->
                            AndroidUtilities.runOnUIThread(()->mListener.onOpenFile(scheduleFile, name)), false, savedFileName, account);
                }
            }
        }
    }

    /**
     * Builds a small voice dialog with a play/pause icon and a time label. The duration and keys
     * are read from the schedule JSON. Playback starts straight away through handleVoiceFile, and
     * each tap on the icon goes through handleVoiceFile again to toggle. If the JSON cannot be
     * parsed, the dialog is never shown. Nothing happens when the fragment is detached.
     */
    private void handleScheduleVoice(ScheduleBean scheduleBean) {
        Log.d(TAG, "handleScheduleVoice, scheduleBean: " + scheduleBean.toString());
        if (getActivity() == null) {
            return;
        }
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.item_voice_player);
        dialog.setCancelable(true);

        // The previous player is released before a new one is created, so only one player holds
        // audio resources.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        voiceStatusImg = dialog.findViewById(R.id.voiceStatusImg);
        voiceDurationTxt = dialog.findViewById(R.id.voiceDurationTxt);
        // Copies the window's current attributes and sets only wrap-content size. They are applied
        // after show(), once the window exists.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        String content = scheduleBean.getMessageContent();
        try {
            JSONObject jsonObject = new JSONObject(content);
            long duration = jsonObject.optLong("voice_duration", 0);
            String voiceKey = jsonObject.optString("voice_key", "");
            String zipPassword = jsonObject.optString("zip_password", "");
            try {
                // Shows the recorded duration before playback starts, or 0 if formatting fails.
                voiceDurationTxt.setText(Tools.getCountDownString(duration));
            } catch (Exception e) {
                e.printStackTrace();
                voiceDurationTxt.setText(Tools.getCountDownString(0L));
            }
            voiceStatusImg.setOnClickListener(view -> {
                handleVoiceFile(scheduleBean, voiceKey, zipPassword);
            });
            dialog.show();
            dialog.getWindow().setAttributes(lp);
            // Dismissing stops and resets the player. Because the player is then no longer
            // playing, the pending counter runnable stops rescheduling itself.
            dialog.setOnDismissListener(dialogInterface -> {
                Log.d(TAG, "handleScheduleVoice, onDismiss");
                resetMediaStatus();
                mHandler = null;
            });
            // Starts playback right after the dialog appears. This is the same call the icon tap
            // makes later.
            handleVoiceFile(scheduleBean, voiceKey, zipPassword);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same cache-or-download rules as handleScheduleFile, but the cache file name has no
     * extension and every path ends in handlePlayPause. On a later tap the file already exists, so
     * the call simply toggles play and pause.
     */
    private void handleVoiceFile(ScheduleBean scheduleBean, String voiceKey, String zipPassword) {
        Log.d(TAG, "handleVoiceFile, scheduleBean: " + scheduleBean);
        if (Tools.isUserTopic(scheduleBean.getTopic())) {
            String contactAccount = scheduleBean.getTopic().split("/")[1];
            File filePath = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File thumbnailDir = new File(filePath, contactAccount);
            // The cache name is Base64 of the voice key. It must match what the downloader stores
            // under savedFileName.
            String savedFileName = Base64.encode(voiceKey);
            File scheduleFile = new File(thumbnailDir, scheduleBean.getId() + "/" + savedFileName);
            if (scheduleFile.exists()) {
                handlePlayPause(scheduleFile.getAbsolutePath());
            } else {
                // download file
                if (scheduleBean.getGlobalId() > 0) {
                    final ChatMessage chatMessage = (ChatMessage) scheduleBean.getMessageObj();
                    if (chatMessage != null) {
                        Log.d(TAG, "handleVoiceFile, chatMessage: " + chatMessage.toString());
                        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                        // The callback posts playback to the UI thread, where the player and views
                        // are touched.
                        PictureUtil.downloadScheduleResource(contactAccount, scheduleBean.getId(), msgContentBean.getVideo_key(), zipPassword, path ->
                                AndroidUtilities.runOnUIThread(()->handlePlayPause(path)), true, savedFileName, account);
                    } else {
                        mListener.showMessageNotExists();
                    }
                } else if ((scheduleBean.getGlobalId() == 0) &&
                        (scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())) {
                    mListener.showMessageNotExists();
                } else {
                    PictureUtil.downloadScheduleResource(contactAccount, scheduleBean.getId(), voiceKey, zipPassword, path ->
                            AndroidUtilities.runOnUIThread(()->handlePlayPause(path)), false, savedFileName, account);
                }
            }
        } else if (Tools.isChatroomTopic(scheduleBean.getTopic())) {
            // Group branch. The group id segment names the cache directory and must parse as a
            // long.
            String groupID = scheduleBean.getTopic().split("/")[1];
            File filePath = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File thumbnailDir = new File(filePath, String.valueOf(groupID));
            String savedFileName = Base64.encode(voiceKey);
            File scheduleFile = new File(thumbnailDir, scheduleBean.getId() + "/" + savedFileName);
            if (scheduleFile.exists()) {
                handlePlayPause(scheduleFile.getAbsolutePath());
            } else {
                // download file
                if (scheduleBean.getGlobalId() > 0) {
                    final GroupChatMessage groupchatMessage = (GroupChatMessage) scheduleBean.getMessageObj();
                    if (groupchatMessage != null) {
                        Log.d(TAG, "handleVoiceFile, groupchatMessage: " + groupchatMessage.toString());
                        MsgContentBean msgContentBean = new MsgContentBean(groupchatMessage.getMsg(), groupchatMessage.getMsgType());
                        PictureUtil.downloadScheduleGroupResource(Long.parseLong(groupID), scheduleBean.getId(), msgContentBean.getVideo_key(), zipPassword, path ->
                                AndroidUtilities.runOnUIThread(()->handlePlayPause(path)), true, savedFileName, account);
                    } else {
                        mListener.showMessageNotExists();
                    }
                } else if ((scheduleBean.getGlobalId() == 0) &&
                        (scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())) {
                    mListener.showMessageNotExists();
                } else {
                    PictureUtil.downloadScheduleGroupResource(Long.parseLong(groupID), scheduleBean.getId(), voiceKey, zipPassword, path ->
                            AndroidUtilities.runOnUIThread(()->handlePlayPause(path)), false, savedFileName, account);
                }
            }
        }
    }


    /**
     * Three cases. If it is playing, it pauses and stores the position. If it is stopped at
     * position 0, it does a full reset, loads the data source, prepares and starts. If it is
     * paused at a non-zero position, it resumes and seeks back. The path argument is used only in
     * the full-setup case, so a paused player resumes its current source.
     */
    private void handlePlayPause(String screenPath) {
        if (isVoicePlaying) {
            mediaPlayer.pause();
            isVoicePlaying = false;
            currentMediaPosition = mediaPlayer.getCurrentPosition();
            showPlayBtn();
        } else {
            if (currentMediaPosition == 0) {
                try {
                    Uri contentUri = Uri.parse(screenPath);
                    // Audio goes to the voice-call stream. The speakerphone is turned off when
                    // audioMode is set or a headset is connected; otherwise its routing is left
                    // unchanged.
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    if (audioMode || Tools.isHeadSetConnected(getActivity())) {
                        audioManager.setSpeakerphoneOn(false);
                    }
                    // On completion the state is reset to position 0, so the next tap reloads the
                    // file from the start.
                    mediaPlayer.setOnCompletionListener(player -> {
                        Log.d(TAG, "handlePlayPause media player onCompletion");
                        resetMediaStatus();
                        showPlayBtn();
                    });
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    // reset() returns the player to its idle state, because MediaPlayer accepts
                    // setDataSource only when idle. prepare() is synchronous, so it blocks the UI
                    // thread until the file is ready.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(getActivity(), contentUri);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    isVoicePlaying = true;
                    handleVoiceCountDownUI();
                    showPauseBtn();
                } catch (Exception e) {
                    // Any failure while loading or starting is only logged. isVoicePlaying stays
                    // false and the play icon is unchanged.
                    Log.d(TAG, "playVoice error: " + e.toString());
                }
            } else {
                // Resume path: start, then seek to the position saved when paused or by the
                // counter runnable.
                mediaPlayer.start();
                isVoicePlaying = true;
                mediaPlayer.seekTo(currentMediaPosition);
                handleVoiceCountDownUI();
                showPauseBtn();
            }
        }
    }


    private void showPlayBtn() {
        voiceStatusImg.setImageDrawable(Tools.getVectorDrawableWithAttr(getActivity(), R.attr.color_chatroom_icon, R.drawable.button_send_voice_play));
    }

    private void showPauseBtn() {
        voiceStatusImg.setImageDrawable(Tools.getVectorDrawableWithAttr(getActivity(), R.attr.color_chatroom_icon, R.drawable.button_send_voice_pause));
    }

    /**
     * Returns the player to idle with position 0, so the next handlePlayPause takes the full-setup
     * path.
     */
    private void resetMediaStatus() {
        if (mediaPlayer.isPlaying())
            mediaPlayer.stop();
        mediaPlayer.reset();
        isVoicePlaying = false;
        currentMediaPosition = 0;
    }

    /**
     * Every 100 ms while the player is playing, it shows the elapsed position in the label and
     * saves it in currentMediaPosition. At 2500 ms, for example, the label shows
     * Tools.getCountDownString(2500). It stops rescheduling once the player is no longer playing.
     */
    private void handleVoiceCountDownUI() {
        if(mHandler == null){
            mHandler = new Handler();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer.isPlaying()) {
                        voiceDurationTxt.setText(Tools.getCountDownString(mediaPlayer.getCurrentPosition()));
                        currentMediaPosition = mediaPlayer.getCurrentPosition();
                        mHandler.postDelayed(this, 100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Follows the same cache-or-download rules as the other handlers, with three differences: the
     * cache name gets a ".mp4" suffix, each download is started on a new Thread, and results go to
     * onPlayVideoUri. JSON parse failures leave the key and password empty.
     */
    private void handleScheduleVideo(ScheduleBean scheduleBean) {
        Log.d(TAG, "handleScheduleVideo, scheduleBean: " + scheduleBean.toString());
        String content = scheduleBean.getMessageContent();
        String videoKey = "";
        String zipPassword = "";
        try {
            JSONObject jsonObject = new JSONObject(content);
            videoKey = jsonObject.optString("video_key");
            zipPassword = jsonObject.optString("zip_password");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Final copies of the parsed values so the thread lambdas can capture them.
        final String password = zipPassword;
        final String key = videoKey;

        if (Tools.isUserTopic(scheduleBean.getTopic())) {
            String contactAccount = scheduleBean.getTopic().split("/")[1];
            File filePath = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File thumbnailDir = new File(filePath, contactAccount);
            // The ".mp4" suffix is part of savedFileName, so the cached file and the downloaded
            // file share the same name with the extension.
            String savedFileName = Base64.encode(key) + ".mp4";
            File scheduleFile = new File(thumbnailDir, scheduleBean.getId() + "/" + savedFileName);
            if (scheduleFile.exists()) {
                mListener.onPlayVideoUri(scheduleFile.getAbsolutePath());
            } else {
                // download file
                if (scheduleBean.getGlobalId() > 0) {
                    final ChatMessage chatMessage = (ChatMessage) scheduleBean.getMessageObj();
                    if (chatMessage != null) {
                        Log.d(TAG, "handleScheduleVideo, chatMessage: " + chatMessage.toString());
                        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                        // The download runs on its own thread. Its callback posts the play request
                        // back to the UI thread.
                        new Thread(() ->
                                PictureUtil.downloadScheduleResource(contactAccount, scheduleBean.getId(), msgContentBean.getVideo_key(), password, path ->
                                        AndroidUtilities.runOnUIThread(()->mListener.onPlayVideoUri(path)), true, savedFileName, account)
                        ).start();
                    } else {
                        mListener.showMessageNotExists();
                    }
                } else if ((scheduleBean.getGlobalId() == 0) &&
                        (scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())) {
                    mListener.showMessageNotExists();
                } else {
                    new Thread(() ->
                            PictureUtil.downloadScheduleResource(contactAccount, scheduleBean.getId(), key, password, path ->
                                    AndroidUtilities.runOnUIThread(()->mListener.onPlayVideoUri(path)), false, savedFileName, account)
                    ).start();
                }
            }
        } else if (Tools.isChatroomTopic(scheduleBean.getTopic())) {
            Log.d(TAG, "handleScheduleVideo()-2");
            // Group branch. The id segment must parse as a long in Long.parseLong inside the
            // thread; on failure that thread throws instead of the caller.
            String groupId = scheduleBean.getTopic().split("/")[1];
            File filePath = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File thumbnailDir = new File(filePath, String.valueOf(groupId));
            String savedFileName = Base64.encode(key) + ".mp4";
            File scheduleFile = new File(thumbnailDir, scheduleBean.getId() + "/" + savedFileName);
            if (scheduleFile.exists()) {
                mListener.onPlayVideoUri(scheduleFile.getAbsolutePath());
            } else {
                // download file
                if (scheduleBean.getGlobalId() > 0) {
                    final GroupChatMessage groupchatMessage = (GroupChatMessage) scheduleBean.getMessageObj();
                    if (groupchatMessage != null) {
                        Log.d(TAG, "handleScheduleVideo, groupchatMessage: " + groupchatMessage.toString());
                        MsgContentBean msgContentBean = new MsgContentBean(groupchatMessage.getMsg(), groupchatMessage.getMsgType());
                        new Thread(() ->
                                PictureUtil.downloadScheduleGroupResource(Long.parseLong(groupId), scheduleBean.getId(), msgContentBean.getVideo_key(), password, path ->
                                        AndroidUtilities.runOnUIThread(()->mListener.onPlayVideoUri(path)), true, savedFileName, account)
                        ).start();
                    } else {
                        mListener.showMessageNotExists();
                    }
                } else if ((scheduleBean.getGlobalId() == 0) &&
                        (scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())) {
                    mListener.showMessageNotExists();
                } else {
                    new Thread(() ->
                            PictureUtil.downloadScheduleGroupResource(Long.parseLong(groupId), scheduleBean.getId(), key, password, path ->
                                    AndroidUtilities.runOnUIThread(()->mListener.onPlayVideoUri(path)), false, savedFileName, account)
                    ).start();
                }
            }
        }
    }

    /**
     * Follows the same cache-or-download rules, with results going to onShowFullImage. A non-empty
     * gif_key replaces image_key for the schedule's own file name and pending download. The
     * already-sent path still downloads using the message's image key.
     */
    private void handleScheduleImage(ScheduleBean scheduleBean) {
        Log.d(TAG, "handleScheduleImage, scheduleBean: " + scheduleBean.toString());
        String content = scheduleBean.getMessageContent();
        String imageKey = "";
        String zipPassword = "";
        try {
            JSONObject jsonObject = new JSONObject(content);
            imageKey = jsonObject.optString("image_key");
            String gifKey = jsonObject.optString("gif_key");
            // A non-empty GIF key takes priority, so the GIF file is the one looked up and
            // fetched.
            if (!gifKey.isEmpty()) {
                imageKey = gifKey;
            }
            zipPassword = jsonObject.optString("zip_password");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Tools.isUserTopic(scheduleBean.getTopic())) {
            String contactAccount = scheduleBean.getTopic().split("/")[1];
            File filePath = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File thumbnailDir = new File(filePath, contactAccount);
            String savedFileName = Base64.encode(imageKey);
            File scheduleFile = new File(thumbnailDir, scheduleBean.getId() + "/" + savedFileName);
            if (scheduleFile.exists()) {
                mListener.onShowFullImage(scheduleFile.getAbsolutePath());
            } else {
                // download file
                if (scheduleBean.getGlobalId() > 0) {
                    final ChatMessage chatMessage = (ChatMessage) scheduleBean.getMessageObj();
                    if (chatMessage != null) {
                        Log.d(TAG, "setScheduleContent, chatMessage: " + chatMessage.toString());
                        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                        PictureUtil.downloadScheduleResource(contactAccount, scheduleBean.getId(), msgContentBean.getImage_key(), zipPassword, path ->
                                AndroidUtilities.runOnUIThread(()->mListener.onShowFullImage(path)), true, savedFileName, account);
                    } else {
                        mListener.showMessageNotExists();
                    }
                } else if ((scheduleBean.getGlobalId() == 0) &&
                        (scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())) {
                    mListener.showMessageNotExists();
                } else {
                    PictureUtil.downloadScheduleResource(contactAccount, scheduleBean.getId(), imageKey, zipPassword, new PictureUtil.OnFinishDownloadListener() {
                        @Override
                        public void finish(String screenPath) {
                            AndroidUtilities.runOnUIThread(()->mListener.onShowFullImage(screenPath));
                        }
                    }, false, savedFileName, account);
                }
            }
        } else if (Tools.isChatroomTopic(scheduleBean.getTopic())) {
            // Group branch. The group id names the cache directory and is parsed as a long for the
            // group downloader.
            String groupId = scheduleBean.getTopic().split("/")[1];
            File filePath = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File thumbnailDir = new File(filePath, String.valueOf(groupId));
            String savedFileName = Base64.encode(imageKey);
            File scheduleFile = new File(thumbnailDir, scheduleBean.getId() + "/" + savedFileName);
            if (scheduleFile.exists()) {
                mListener.onShowFullImage(scheduleFile.getAbsolutePath());
            } else {
                // download file
                if (scheduleBean.getGlobalId() > 0) {
                    final GroupChatMessage groupchatMessage = (GroupChatMessage) scheduleBean.getMessageObj();
                    if (groupchatMessage != null) {
                        Log.d(TAG, "setScheduleContent, groupchatMessage: " + groupchatMessage.toString());
                        MsgContentBean msgContentBean = new MsgContentBean(groupchatMessage.getMsg(), groupchatMessage.getMsgType());
                        PictureUtil.downloadScheduleGroupResource(Long.parseLong(groupId), scheduleBean.getId(), msgContentBean.getImage_key(), zipPassword, path ->
                                AndroidUtilities.runOnUIThread(()->mListener.onShowFullImage(path)), true, savedFileName, account);
                    } else {
                        mListener.showMessageNotExists();
                    }
                } else if ((scheduleBean.getGlobalId() == 0) &&
                        (scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())) {
                    mListener.showMessageNotExists();
                } else {
                    PictureUtil.downloadScheduleGroupResource(Long.parseLong(groupId), scheduleBean.getId(), imageKey, zipPassword, path ->
                            AndroidUtilities.runOnUIThread(()->mListener.onShowFullImage(path)), false, savedFileName, account);
                }
            }
        }
    }

    /**
     * Logs the event, then reloads the message from the database by its global id, using the group
     * or the one-to-one lookup. If no row is found, a "message disappeared" dialog is shown.
     * Otherwise it opens the group room or the one-to-one room scrolled to that message's local
     * id. If the one-to-one chat room row is missing, nothing opens.
     */
    private void goToChatRoomClicked(Object messageObject) {
        BaseMessageBean baseMessageBean;
        Log.writeEventLogToFireBase(Log.k_safe_box_go_to_room, null, getContext());
        // The runtime type of the stored object decides which table and which room type are used.
        boolean isGroup = messageObject instanceof GroupChatMessage;
        if (isGroup) {
            long globalId = ((GroupChatMessage) messageObject).getGlobalId();
            baseMessageBean = SecureCommDBManager.getInstance(account).getGroupMessageByGlobalId(globalId, true);
        } else {
            long globalId = ((ChatMessage) messageObject).getGlobalId();
            baseMessageBean = SecureCommDBManager.getInstance(account).getMessageByGlobalId(globalId, true);
        }

        if (baseMessageBean == null) {
            showMessageNotExistsDialog();
        } else if (isGroup) {
            long msgId = ((GroupChatMessage) baseMessageBean).getId();
            // The GroupInfo is looked up from the group id on the original object, while the
            // message id comes from the fresh database copy.
            GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(((GroupChatMessage) messageObject).getGroupId());
            goGroupChatRoom(groupInfo, msgId);
        } else {
            // The database copy must be a ChatMessage before its id can be used; any other result
            // gets the "message disappeared" dialog.
            if (baseMessageBean instanceof ChatMessage) {
                long roomId = ((ChatMessage) messageObject).getChatRoomId();
                ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(roomId);
                Contact contact = null;
                if (chatRoom != null) {
                    contact = SecureCommDBManager.getInstance(account).getContactById(chatRoom.getContactId());
                    long msgId = ((ChatMessage) baseMessageBean).getId();
                    goChatRoom(contact, chatRoom, msgId);
                }
            } else {
                showMessageNotExistsDialog();
            }
        }

        // Closes the action sheet if it is still open after navigating.
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
    }

    /**
     * Stores the group in DataManager before the activity starts, then passes the group id, target
     * message id and scroll type 3 as extras.
     */
    private void goGroupChatRoom(GroupInfo info, long targetMsgId) {
        DataManager.getInstance().setCurrentGroup(info);

        Intent intent = new Intent(getContext(), GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", info.getId());
        intent.putExtra("KEY_MSG_ID", targetMsgId);
        intent.putExtra("KEY_SCROLL_TYPE", 3);
        getContext().startActivity(intent);
    }

    /**
     * Announcement rooms receive only the contact. Default rooms need a non-null contact and also
     * receive the target message id and scroll type 3.
     */
    public void goChatRoom(Contact contact, ChatRoom chatRoom, long targetMsgId) {
        Intent chatRoomIntent;
        // type 2 is the announcement room
        if (chatRoom != null && chatRoom.getType() == 2) {
            chatRoomIntent = new Intent(getContext(), AnnounceRoomActivity.class);
            chatRoomIntent.putExtra("KEY_CONTACT", contact);
            getContext().startActivity(chatRoomIntent);
        } else {
            if (contact == null) return;
            chatRoomIntent = new Intent(getContext(), DefaultChatRoomActivity.class);
            chatRoomIntent.putExtra("KEY_CONTACT", contact);
            chatRoomIntent.putExtra("KEY_MSG_ID", targetMsgId);
            chatRoomIntent.putExtra("KEY_SCROLL_TYPE", 3);
            getContext().startActivity(chatRoomIntent);
        }
    }

    /**
     * Simple notice with an empty title and an OK button that only closes it.
     */
    private void showMessageNotExistsDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle("")
                .setMessage(getString(R.string.search_message_disappeared))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    /**
     * Registered on the adapter each time a non-empty list arrives. It acts only when
     * isNeedLoadMore is set, and then after a 500 ms delay.
     */
    private ScheduleCardAdapter.OnLoadMoreListener onLoadMoreListener = new ScheduleCardAdapter.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (isNeedLoadMore) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (scheduleItemBeanList.size() == 0) {
                                return;
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            }

        }
    };

    /**
     * Marks the given day, limits the widget to 90 days back through 365 days ahead of the synced
     * clock, attaches all calendar listeners, scrolls to the day and fills the year/month header.
     * java.util.Calendar months start at 0, so 1 is added for the widget: a March date gives MONTH
     * 2 and curMonth 3. One is subtracted again for the month-name lookup.
     */
    private void setScheduleCalendarLayout(long currentTimeSelected) {
        Map<String, Calendar> map = new HashMap<>();

        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeSelected);
        int curYear = calendar.get(java.util.Calendar.YEAR);
        int curMonth = calendar.get(java.util.Calendar.MONTH) + 1;
        int curDay = calendar.get(java.util.Calendar.DAY_OF_MONTH);
        Calendar curCalendar = getSchemeCalendar(curYear, curMonth, curDay, 0xFF40db25, "");
        map.put(curCalendar.toString(), curCalendar);

        calendar = java.util.Calendar.getInstance();
        // The int product 90*24*60*60 = 7,776,000 fits in an int. Multiplying by 1000L then gives
        // the long 7,776,000,000 ms, which is 90 days.
        calendar.setTimeInMillis(SyncTimeUtil.getTime() - 90 * 24 * 60 * 60 * 1000l);
        int startYear = calendar.get(java.util.Calendar.YEAR);
        int startMonth = calendar.get(java.util.Calendar.MONTH) + 1;
        int startDay = calendar.get(java.util.Calendar.DAY_OF_MONTH);
        startCalendar = getSchemeCalendar(startYear, startMonth, startDay, 0xFF40db25, "");

        calendar = java.util.Calendar.getInstance();
        // 365*24*60*60 = 31,536,000 still fits in an int before the long multiplication, giving
        // 31,536,000,000 ms, which is 365 days.
        calendar.setTimeInMillis(SyncTimeUtil.getTime() + 365 * 24 * 60 * 60 * 1000l);
        int endYear = calendar.get(java.util.Calendar.YEAR);
        int endMonth = calendar.get(java.util.Calendar.MONTH) + 1;
        int endDay = calendar.get(java.util.Calendar.DAY_OF_MONTH);
        endCalendar = getSchemeCalendar(endYear, endMonth, endDay, 0xFF40db25, "");
        // The widget range uses the same dates stored in startCalendar and endCalendar. Those two
        // fields must be set before the intercept listener below is registered.
        binding.scheduleCalendarLayout.setRange(startYear, startMonth, startDay, endYear, endMonth, endDay);
        binding.scheduleCalendarLayout.setOnCalendarSelectListener(mCalendarSelectListener);
        binding.scheduleCalendarLayout.setOnMonthChangeListener(mMonthChangeListener);
        binding.scheduleCalendarLayout.setOnCalendarInterceptListener(mCalendarInterceptListener);
        binding.scheduleCalendarLayout.setOnViewChangeListener(onViewChangeListener);
        binding.scheduleCalendarLayout.scrollToCalendar(curYear, curMonth, curDay);

        //set calendar header(year and month title) view
        binding.scheduleCalendarYearTxt.setText(String.valueOf(curYear));
        // Header text comes from the selected day, not from the month the widget is showing.
        // mMonthChangeListener updates it again when the user pages.
        binding.scheduleCalendarMonthTxt.setText(Tools.getMonthForInt(curMonth - 1, Locale.getDefault()));

    }

    /**
     * When the user pages to another month, the header is updated and the overview is requested
     * for the start of that month's first day. The widget's month is 1-based, hence month - 1 for
     * the name lookup.
     */
    private CalendarView.OnMonthChangeListener mMonthChangeListener = new CalendarView.OnMonthChangeListener() {
        @Override
        public void onMonthChange(int year, int month) {
            binding.scheduleCalendarYearTxt.setText(String.valueOf(year));
            binding.scheduleCalendarMonthTxt.setText(Tools.getMonthForInt(month - 1, Locale.getDefault()));
            Calendar calendar = new Calendar();
            calendar.setYear(year);
            calendar.setMonth(month);
            calendar.setDay(1);

            getOverviewMonth(ConstantUtil.getStartTime(calendar.getTimeInMillis()).getTime());
        }
    };

    /**
     * Builds one mark per timestamp: the primary color for today and later, the grey color for
     * earlier days. The result replaces the widget's marks. Map keys come from each Calendar's
     * string form, so repeated entries for the same key overwrite one another. With today starting
     * at T, a timestamp of T - 1 is grey and T itself gets the primary color.
     */
    private void updateCalendarLayout() {
        Log.d(TAG, "onViewCreated, scheduleTimestampList: " + scheduleTimestampList.toString());
        Map<String, Calendar> map = new HashMap<>();
        for (Long timestamp : scheduleTimestampList) {
            long aLong = timestamp;
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTimeInMillis(aLong);
            int curYear = calendar.get(java.util.Calendar.YEAR);
            int curMonth = calendar.get(java.util.Calendar.MONTH) + 1;
            int curDay = calendar.get(java.util.Calendar.DAY_OF_MONTH);
            Calendar curCalendar = getSchemeCalendar(curYear, curMonth, curDay, ContextCompat.getColor(getContext(), R.color.colorPrimary), "");
            // past days get a grey mark
            if (aLong < ConstantUtil.getStartTime(SyncTimeUtil.getTime()).getTime()) {
                curCalendar = getSchemeCalendar(curYear, curMonth, curDay, ContextCompat.getColor(getContext(), R.color.color_8D92A6), "");
            }
            map.put(curCalendar.toString(), curCalendar);
        }
        binding.scheduleCalendarLayout.setSchemeDate(map);
    }

    private CalendarView.OnViewChangeListener onViewChangeListener = new CalendarView.OnViewChangeListener() {
        @Override
        public void onViewChange(boolean isMonthView) {

        }
    };

    /**
     * Returns true for dates before startCalendar or after endCalendar, the range computed in
     * setScheduleCalendarLayout, so the widget intercepts them. Dates inside the range return
     * false.
     */
    private CalendarView.OnCalendarInterceptListener mCalendarInterceptListener = new CalendarView.OnCalendarInterceptListener() {
        @Override
        public boolean onCalendarIntercept(Calendar calendar) {
            if (calendar.getTimeInMillis() < startCalendar.getTimeInMillis()) {
                return true;
            } else if (calendar.getTimeInMillis() > endCalendar.getTimeInMillis()) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {

        }
    };

    /**
     * Picking a date makes it both the queried day and the new centre of the strip, with the
     * centre slot highlighted, then reloads. The month overview is not requested here; paging
     * months does that.
     */
    private CalendarView.OnCalendarSelectListener mCalendarSelectListener = new CalendarView.OnCalendarSelectListener() {
        @Override
        public void onCalendarSelect(Calendar calendar, boolean isClick) {
            currentTimeSelected = ConstantUtil.getStartTime(calendar.getTimeInMillis()).getTime();
            currentCenterTime = ConstantUtil.getStartTime(calendar.getTimeInMillis()).getTime();
            currentDate = TIME.TODAY;
            refreshAllContent();
        }

        @Override
        public void onCalendarOutOfRange(Calendar calendar) {

        }
    };

    /**
     * Returns the start of the centre day minus day × 86,400,000 ms; positive values go back in
     * time. For example, with the centre at the 10th 00:00, day = 3 gives the 7th 00:00 and day =
     * -2 gives the 12th 00:00. The L suffix makes the product a long before the subtraction.
     */
    private long getDayStartTime(int day) {
        return ConstantUtil.getStartTime(currentCenterTime).getTime() - day * 86400000L;
    }

    /**
     * Restores the highlight and startTimeSelected from currentDate after setDateChooserLayout has
     * cleared every slot. Slot One is three days back, Four is the centre and Seven is three days
     * ahead.
     */
    private void setDefaultDateState() {
        switch (currentDate) {
            case TODAY:
                binding.dateFourDateBg.setSelected(true);
                binding.dateFourDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(0);
                break;
            case ONE_DAY_AGO:
                binding.dateThreeDateBg.setSelected(true);
                binding.dateThreeDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(1);
                break;
            case TWO_DAY_AGO:
                binding.dateTwoDateBg.setSelected(true);
                binding.dateTwoDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(2);
                break;
            case THREE_DAY_AGO:
                binding.dateOneDateBg.setSelected(true);
                binding.dateOneDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(3);
                break;
            case ONE_DAY_LATER:
                binding.dateFiveDateBg.setSelected(true);
                binding.dateFiveDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(-1);
                break;
            case TWO_DAY_LATER:
                binding.dateSixDateBg.setSelected(true);
                binding.dateSixDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(-2);
                break;
            case THREE_DAY_LATER:
                binding.dateSevenDateBg.setSelected(true);
                binding.dateSevenDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(-3);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the strip: it clears every highlight, sets the header from currentTimeSelected,
     * labels the seven slots from the centre offsets 3 down to -3, and re-attaches their click
     * handlers. Clicking a slot leaves currentCenterTime unchanged, so the strip does not shift;
     * the refresh it triggers calls this method again, and setDefaultDateState re-applies the new
     * highlight.
     */
    private void setDateChooserLayout() {

        clearAllDateSelected();
        clearAllDateColor();

        binding.scheduleTimeMonthTxt.setText(String.valueOf(Tools.getMonthNameByTimeStamp(currentTimeSelected)));
        binding.scheduleTimeYearTxt.setText(String.valueOf(Tools.getYearByTimeStamp(currentTimeSelected)));

        // "E" gives the abbreviated weekday and "d" the day of the month without padding, both in
        // the device's default locale.
        SimpleDateFormat weekSimpleDateFormat = new SimpleDateFormat("E", Locale.getDefault());
        SimpleDateFormat daySimpleDateFormat = new SimpleDateFormat("d", Locale.getDefault());

        // first date
        Timestamp timestampOne = new Timestamp(getDayStartTime(3));
        String weekOne = weekSimpleDateFormat.format(timestampOne);
        String dateOne = daySimpleDateFormat.format(timestampOne);

        binding.dateOneWeek.setText(weekOne);
        binding.dateOneDate.setText(dateOne);

        // Each slot handler highlights its own slot, moves both startTimeSelected and
        // currentTimeSelected to its offset day, and reloads. For example, with the centre on the
        // 10th, tapping slot One queries the 7th. The six handlers below follow the same pattern
        // with their own offsets.
        binding.dateOneLayout.setOnClickListener(view -> {
            clearAllDateSelected();
            clearAllDateColor();
            binding.dateOneDateBg.setSelected(true);
            binding.dateOneDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(3);
            currentDate = TIME.THREE_DAY_AGO;
            currentTimeSelected = getDayStartTime(3);
            refreshAllContent();
        });

        // second date
        Timestamp timestampTwo = new Timestamp(getDayStartTime(2));
        String weekTwo = weekSimpleDateFormat.format(timestampTwo);
        String dateTwo = daySimpleDateFormat.format(timestampTwo);

        binding.dateTwoWeek.setText(weekTwo);
        binding.dateTwoDate.setText(dateTwo);

        binding.dateTwoLayout.setOnClickListener(view -> {
            clearAllDateSelected();
            clearAllDateColor();
            binding.dateTwoDateBg.setSelected(true);
            binding.dateTwoDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(2);
            currentDate = TIME.TWO_DAY_AGO;
            currentTimeSelected = getDayStartTime(2);
            refreshAllContent();
        });

        // third date
        Timestamp timestampThree = new Timestamp(getDayStartTime(1));
        String weekThree = weekSimpleDateFormat.format(timestampThree);
        String dateThree = daySimpleDateFormat.format(timestampThree);

        binding.dateThreeWeek.setText(weekThree);
        binding.dateThreeDate.setText(dateThree);

        binding.dateThreeLayout.setOnClickListener(view -> {
            clearAllDateSelected();
            clearAllDateColor();
            binding.dateThreeDateBg.setSelected(true);
            binding.dateThreeDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(1);
            currentDate = TIME.ONE_DAY_AGO;
            currentTimeSelected = getDayStartTime(1);
            refreshAllContent();
        });

        // fourth date
        Timestamp timestampFour = new Timestamp(getDayStartTime(0));
        String weekFour = weekSimpleDateFormat.format(timestampFour);
        String dateFour = daySimpleDateFormat.format(timestampFour);

        binding.dateFourWeek.setText(weekFour);
        binding.dateFourDate.setText(dateFour);

        binding.dateFourLayout.setOnClickListener(view -> {
            clearAllDateSelected();
            clearAllDateColor();
            binding.dateFourDateBg.setSelected(true);
            binding.dateFourDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(0);
            currentDate = TIME.TODAY;
            currentTimeSelected = getDayStartTime(0);
            refreshAllContent();
        });

        // fifth date
        Timestamp timestampFive = new Timestamp(getDayStartTime(-1));
        String weekFive = weekSimpleDateFormat.format(timestampFive);
        String dateFive = daySimpleDateFormat.format(timestampFive);

        binding.dateFiveWeek.setText(weekFive);
        binding.dateFiveDate.setText(dateFive);

        binding.dateFiveLayout.setOnClickListener(view -> {
            clearAllDateSelected();
            clearAllDateColor();
            binding.dateFiveDateBg.setSelected(true);
            binding.dateFiveDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(-1);
            currentDate = TIME.ONE_DAY_LATER;
            currentTimeSelected = getDayStartTime(-1);
            refreshAllContent();
        });
        // sixth date
        Timestamp timestampSix = new Timestamp(getDayStartTime(-2));
        String weekSix = weekSimpleDateFormat.format(timestampSix);
        String dateSix = daySimpleDateFormat.format(timestampSix);

        binding.dateSixWeek.setText(weekSix);
        binding.dateSixDate.setText(dateSix);

        binding.dateSixLayout.setOnClickListener(view -> {
            clearAllDateSelected();
            clearAllDateColor();
            binding.dateSixDateBg.setSelected(true);
            binding.dateSixDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(-2);
            currentDate = TIME.TWO_DAY_LATER;
            currentTimeSelected = getDayStartTime(-2);
            refreshAllContent();
        });

        // seventh date
        Timestamp timestampSeven = new Timestamp(getDayStartTime(-3));
        String weekSeven = weekSimpleDateFormat.format(timestampSeven);
        String dateSeven = daySimpleDateFormat.format(timestampSeven);

        binding.dateSevenWeek.setText(weekSeven);
        binding.dateSevenDate.setText(dateSeven);

        binding.dateSevenLayout.setOnClickListener(view -> {
            clearAllDateSelected();
            clearAllDateColor();
            binding.dateSevenDateBg.setSelected(true);
            binding.dateSevenDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(-3);
            currentDate = TIME.THREE_DAY_LATER;
            currentTimeSelected = getDayStartTime(-3);
            refreshAllContent();
        });

        // Labels and listeners must be in place before the highlight is restored, because
        // clearAllDateSelected ran at the top of this method.
        setDefaultDateState();
    }

    /**
     * Clears the selected state of all seven slot backgrounds before a single slot is highlighted.
     */
    private void clearAllDateSelected() {
        binding.dateOneDateBg.setSelected(false);
        binding.dateTwoDateBg.setSelected(false);
        binding.dateThreeDateBg.setSelected(false);
        binding.dateFourDateBg.setSelected(false);
        binding.dateFiveDateBg.setSelected(false);
        binding.dateSixDateBg.setSelected(false);
        binding.dateSevenDateBg.setSelected(false);
    }

    /**
     * Resets all seven day numbers to the normal text color taken from the current theme.
     */
    private void clearAllDateColor() {
        binding.dateOneDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        binding.dateTwoDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        binding.dateThreeDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        binding.dateFourDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        binding.dateFiveDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        binding.dateSixDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        binding.dateSevenDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
    }

    /**
     * Builds a widget Calendar for one day with a mark color and text. The month must be 1-based,
     * as the callers compute it.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int color, String text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color); //scheme color
        calendar.setScheme(text);
        return calendar;
    }

    /**
     * Callbacks the host activity must provide. The media handlers report missing messages or pass
     * a local path or file to display, play or open.
     */
    public interface OnScheduleFragmentInteractionListener {
        void showMessageNotExists();

        void onShowFullImage(String screenFilePath);

        void onPlayVideoUri(String path);

        void onOpenFile(File f, String fileName);
    }

    /**********
     * Show detail schedule card dialog
     ************/
    private void goScheduleCardDetailDialog(ScheduleItemBean scheduleItemBean) {
        // Opens a transparent, full-width dialog for one schedule card and shows the sender's name
        // and avatar. The content height is 70% of the screen height, read through MainActivity;
        // for a 2000 px screen that is 1400 px. If the window manager is unavailable it falls back
        // to 400 dp. That height goes to the custom view, not to the window. Entries tapped in the
        // view open the action sheet.
        cardDetailDialog = new Dialog(getContext());
        cardDetailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cardDetailDialog.setContentView(R.layout.schedule_detail_item);
        cardDetailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cardDetailDialog.setCancelable(true);

        WindowManager.LayoutParams mLp = new WindowManager.LayoutParams();

        // When the dialog has no window, nothing below runs and the dialog is never shown.
        if (cardDetailDialog.getWindow() != null) {
            mLp.copyFrom(cardDetailDialog.getWindow().getAttributes());
            mLp.width = WindowManager.LayoutParams.MATCH_PARENT;

            DisplayMetrics displayMetrics = new DisplayMetrics();
            int dialogHeight;
            ImageView scheduleSenderImg = cardDetailDialog.findViewById(R.id.scheduleFromImg);
            ImageView imgGroupIcon = cardDetailDialog.findViewById(R.id.imgGroupIcon);
            TextView scheduleSenderTxt = cardDetailDialog.findViewById(R.id.scheduleFromTxt);
            setSenderName(scheduleSenderTxt, scheduleItemBean);
            setSenderThumb(scheduleSenderImg, imgGroupIcon, scheduleItemBean);

            if (MainActivity.getInstance().getWindowManager() != null) {
                MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                // The cast truncates, so a height of 1999 px gives 1399 px.
                dialogHeight = (int) (displayMetrics.heightPixels * 0.7);
            } else {
                dialogHeight = Tools.dpToPx(400);
            }

            customScheduleDialogView = cardDetailDialog.findViewById(R.id.customScheduleDialogLayout);
            customScheduleDialogView.init(getContext(), scheduleItemBean, scheduleViewModel, account, dialogHeight, scheduleBean -> {
                showBottomSheetDialog(scheduleBean);
            });
            customScheduleDialogView.invalidate();
            cardDetailDialog.show();
            // Width MATCH_PARENT takes effect only when set after show(), once the window exists.
            cardDetailDialog.getWindow().setAttributes(mLp);
        }

    }

    /**
     * A topic starting with "user" shows the contact's display name, one starting with "chatroom"
     * shows the group name, and any other topic leaves the text unchanged.
     */
    private void setSenderName(TextView scheduleSenderTxt, ScheduleItemBean scheduleItemBean) {
        if (scheduleItemBean.getTopic().startsWith("user")) {
            scheduleSenderTxt.setText(scheduleItemBean.getContact().getNameForDisplay());
        } else if (scheduleItemBean.getTopic().startsWith("chatroom")) {
            scheduleSenderTxt.setText(scheduleItemBean.getGroupInfo().getGroupName());
        }
    }

    /**
     * For one-to-one topics the group badge is hidden and the contact's avatar is shown. For
     * chatroom topics the badge is shown with the group avatar.
     */
    private void setSenderThumb(ImageView scheduleSenderImg, ImageView imgGroupIcon, ScheduleItemBean scheduleItemBean) {
        if (scheduleItemBean.getTopic().startsWith("user")) {
            imgGroupIcon.setVisibility(View.GONE);
            setContactThumbView(scheduleSenderImg, scheduleItemBean.getContact());
        } else if (scheduleItemBean.getTopic().startsWith("chatroom")) {
            imgGroupIcon.setVisibility(View.VISIBLE);
            setGroupThumbView(scheduleSenderImg, scheduleItemBean.getGroupInfo());
        }
    }

    /**
     * A null contact leaves the image unchanged. The cached small ("s") thumbnail is used only
     * when the contact has a photo key, the file exists and the cache returns a bitmap. Otherwise
     * a generated photo built from the account and display name is shown.
     */
    private void setContactThumbView(ImageView imageView, Contact contact) {
        if (contact == null) {
            return;
        }

        if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty()
                && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
            Bitmap bm = ImageCache.getInstance()
                    .getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s",
                            account), String.valueOf(thumbSize));
            if (bm != null) {
                imageView.setImageBitmap(bm);
            } else {
                imageView.setImageBitmap(ImageCache.getInstance()
                        .getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
            }
        } else {
            imageView.setImageBitmap(ImageCache.getInstance()
                    .getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
        }
    }

    /**
     * Same fallback order as the contact avatar, but with the medium ("m") group thumbnail and a
     * generated group photo.
     */
    private void setGroupThumbView(ImageView imageView, GroupInfo groupInfo) {

        if (groupInfo.getPhotoKey() != null && !groupInfo.getPhotoKey().isEmpty()
                && PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(getContext(), String.valueOf(groupInfo.getId()), "m", account))) {
            Bitmap bm = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(getContext(),
                    String.valueOf(groupInfo.getId()), "m", account),
                    String.valueOf(thumbSize));
            if (bm != null) {
                imageView.setImageBitmap(bm);
            } else {
                imageView.setImageBitmap(ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle()));
            }
        } else {
            imageView.setImageBitmap(ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle()));
        }

    }

    /**
     * Offers three choices for a past-day schedule: delete for me, delete for everyone, or delete
     * only the record. Each choice opens a confirmation dialog first and then closes this sheet.
     * The field is cleared on dismiss so the null checks skip an already closed sheet.
     */
    public void showDeleteBottomSheetDialog(final ScheduleBean scheduleBean) {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.schedule_delete_sheet_list, null);
        view.findViewById(R.id.lyt_schedule_delete_for_me).setOnClickListener(view1 -> {
            scheduleDeleteForMeConfirm(scheduleBean);
            if (deleteBottomSheetDialog != null) {
                deleteBottomSheetDialog.dismiss();
            }
        });

        view.findViewById(R.id.lyt_schedule_delete_for_everyone).setOnClickListener(view1 -> {
            scheduleDeleteForEveryOneConfirm(scheduleBean);
            if (deleteBottomSheetDialog != null) {
                deleteBottomSheetDialog.dismiss();
            }
        });

        view.findViewById(R.id.lyt_schedule_delete_history).setOnClickListener(view1 -> {
            scheduleDeleteRecordConfirm(scheduleBean);
            if (deleteBottomSheetDialog != null) {
                deleteBottomSheetDialog.dismiss();
            }
        });

        view.findViewById(R.id.lyt_cancel).setOnClickListener(view1 -> {
            deleteBottomSheetDialog.dismiss();
        });
        deleteBottomSheetDialog = new BottomSheetDialog(getActivity());
        deleteBottomSheetDialog.setContentView(view);
        if (deleteBottomSheetDialog.getWindow() != null) {
            deleteBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        deleteBottomSheetDialog.show();
        deleteBottomSheetDialog.setOnDismissListener(dialogInterface -> {
            deleteBottomSheetDialog = null;
        });
    }

    /**
     * Asks the view model to delete on the server, then reloads the selected day 500 ms later on
     * the UI thread. No completion callback is awaited before the reload.
     */
    private void deleteScheduleOnServer(ScheduleBean scheduleBean) {
        scheduleViewModel.deleteScheduleOnServer(account, scheduleBean, SyncTimeUtil.getTime());
        AndroidUtilities.runOnUIThread(()->refreshAllContent(),500);
    }

    /**
     * Removes the local schedule record through the view model, then reloads the list 500 ms
     * later, in the same way as the server path.
     */
    private void deleteScheduleRecord(ScheduleBean scheduleBean) {
        scheduleViewModel.deleteScheduleRecord(account, scheduleBean, SyncTimeUtil.getTime());
        AndroidUtilities.runOnUIThread(()->refreshAllContent(),500);
    }

    private void scheduleDeleteRecordConfirm(ScheduleBean scheduleBean) {
        String confirmMessage = getResources().getString(R.string.schedule_delete_confirm);
        // Every confirmation dialog here is skipped when the fragment has no activity, so nothing
        // is deleted in that case.
        if (getActivity() != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(confirmMessage)
                    .setPositiveButton(R.string.btn_delete, (dialog, which) -> scheduleDeleteRecord(scheduleBean))
                    .setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
                    })
                    .create();
            alertDialog.show();
            // customizeDialog runs after show() because AlertDialog creates its buttons only when
            // shown; getButton returns null before that.
            customizeDialog(alertDialog);
        }

    }

    private void scheduleDeleteRecord(ScheduleBean scheduleBean) {
        deleteScheduleRecord(scheduleBean);
    }

    /******
     * Show delete confirm dialog for schedule deletion from server
     ******/
    private void scheduleDeleteServerConfirm(ScheduleBean scheduleBean) {
        String confirmMessage = getResources().getString(R.string.schedule_delete_confirm);
        if (getActivity() != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(confirmMessage)
                    .setPositiveButton(R.string.btn_delete, (dialog, which) -> scheduleDeleteServer(scheduleBean))
                    .setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
                    })
                    .create();
            alertDialog.show();
            customizeDialog(alertDialog);
        }
    }

    /******
     * Delete schedule from server
     ******/
    private void scheduleDeleteServer(ScheduleBean scheduleBean) {
        deleteScheduleOnServer(scheduleBean);
    }

    /******
     * Show delete confirm dialog for delete_for_everyone
     ******/
    private void scheduleDeleteForEveryOneConfirm(ScheduleBean scheduleBean) {
        String confirmMessage = getResources().getString(R.string.schedule_delete_for_everyone_confirm);
        if (getActivity() != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(confirmMessage)
                    .setPositiveButton(R.string.btn_delete, (dialog, which) -> {
                        // The message is deleted for everyone first, and then the schedule record
                        // is removed.
                        scheduleDeleteForEveryOne(scheduleBean);
                        scheduleDeleteRecord(scheduleBean);
                    })
                    .setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
                    })
                    .create();
            alertDialog.show();
            customizeDialog(alertDialog);
        }
    }

    /******
     * Delete the schedule's message for everyone
     *******/
    private void scheduleDeleteForEveryOne(ScheduleBean scheduleBean) {
        deleteScheduleMessage(scheduleBean, true);
    }

    /******
     * Show delete confirm dialog for delete_for_me
     ******/
    private void scheduleDeleteForMeConfirm(ScheduleBean scheduleBean) {
        String confirmMessage = getResources().getString(R.string.schedule_delete_for_me_confirm);
        if (getActivity() != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setMessage(confirmMessage)
                    .setPositiveButton(R.string.btn_delete, (dialog, which) -> {
                        // The message is deleted only for this user first, and then the schedule
                        // record is removed.
                        scheduleDeleteForMe(scheduleBean);
                        scheduleDeleteRecord(scheduleBean);
                    })
                    .setNegativeButton(R.string.btn_cancel, (dialog, which) -> {
                    })
                    .create();
            alertDialog.show();
            customizeDialog(alertDialog);
        }
    }

    /********
     * Delete the schedule's message for me only
     ********/
    private void scheduleDeleteForMe(ScheduleBean scheduleBean) {
        deleteScheduleMessage(scheduleBean, false);
    }

    /**
     * Uses reflection to reach AlertDialog's private controller and its message TextView to
     * recolor the message. Any failure there is caught and logged, in which case only the two
     * buttons below are recolored, positive red and negative green from theme attributes.
     */
    private void customizeDialog(AlertDialog alertDialog) {
        try {
            Field mAlertController = AlertDialog.class.getDeclaredField("mAlert");
            mAlertController.setAccessible(true);
            Object mAlert = mAlertController.get(alertDialog);

            if (mAlert != null) {

                Field field3 = mAlert.getClass().getDeclaredField("mMessageView");
                field3.setAccessible(true);
                TextView textView = (TextView) field3.get(mAlert);

                if (textView != null)
                    textView.setTextColor(Tools.getAttrColor(getActivity(), R.attr.color_text_title));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(getActivity(), R.attr.color_text_red_logout));
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Tools.getAttrColor(getActivity(), R.attr.color_bg_btn_green_canceled));
    }

    /*******
     * Delete the schedule's message from the local DB; for everyone the deletion is also published
     ********/
    private void deleteScheduleMessage(final ScheduleBean scheduleBean, boolean isForEveryOne) {

        // Dispatches on the message object's type; when it is neither kind, nothing is deleted.
        // Deleting for everyone logs the event and publishes a delete message. Deleting for me
        // syncs the deletion to the server only when sync-delete is enabled for the account. In
        // both cases the message is then removed from the local database.
        Log.d(TAG, "deleteMessage, isForEveryOne: " + isForEveryOne + ", scheduleBean: " + scheduleBean.toString());
        Object object = scheduleBean.getMessageObj();
        boolean isChatMessage = object instanceof ChatMessage;
        if (isChatMessage) {
            ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();
            ChatMessage data = (ChatMessage) object;
            messages.add(data);

            if (isForEveryOne) {
                Log.writeEventLogToFireBase(Log.k_group_delete_for_everyone, null, getActivity());
                Tools.setMarketingMissionLog(10L, account);
                publishDeleteChatMessage(scheduleBean.getContact(), messages);
            } else {
                Log.writeEventLogToFireBase(Log.k_1v1_delete_for_me, null, getActivity());
                if (Tools.getSyncDelete(account)) {
                    syncDeletedMessages(scheduleBean.getContact(), messages);
                }
            }
            // deleteType is 1 only when deleting for everyone and ConstantUtil.SHOW_DELETE_TYPE is
            // set; every other combination gives 0.
            int deleteType = (isForEveryOne && ConstantUtil.SHOW_DELETE_TYPE) ? 1 : 0;
            SecureCommDBManager.getInstance(account).deleteMessage(messages, deleteType);

        } else if (object instanceof GroupChatMessage) {
            ArrayList<GroupChatMessage> messages = new ArrayList<GroupChatMessage>();
            GroupChatMessage data = (GroupChatMessage) object;
            messages.add(data);

            if (isForEveryOne) {
                Log.writeEventLogToFireBase(Log.k_group_delete_for_everyone, null, getActivity());
                Tools.setMarketingMissionLog(10L, account);
                publishDeleteGroupMessage(scheduleBean.getGroupInfo(), messages);
            } else {
                Log.writeEventLogToFireBase(Log.k_group_delete_for_me, null, getActivity());
                if (Tools.getSyncDelete(account)) {
                    syncDeleteGroupMessages(scheduleBean.getGroupInfo(), messages);
                }
            }
            int deleteType = (isForEveryOne && ConstantUtil.SHOW_DELETE_TYPE) ? 1 : 0;
            // The group path applies the same deleteType rule and passes false as the extra flag
            // to deleteGroupMessage.
            SecureCommDBManager.getInstance(account).deleteGroupMessage(messages, deleteType, false);
        }
    }


    /*******
     * Publish a delete message for the given chat messages
     *******/
    private void publishDeleteChatMessage(Contact contact, ArrayList<ChatMessage> list) {

        // Serialises the deleted messages with MqttMessageUtil and sends the JSON through the
        // presenter to the contact. It uses message type code 70, the same code the group path
        // uses.
        JsonArray jsonArray = MqttMessageUtil.getDeleteMessageJsonString(account, list);

        SendMessagePresenterImpl.getInstance(account).sendMessage(contact, jsonArray.toString(), null, "", 70);

    }

    /*******
     * Publish a delete message for the given group chat messages
     ********/
    private void publishDeleteGroupMessage(GroupInfo groupInfo, ArrayList<GroupChatMessage> list) {

        // The group user name and this user's display name in the group fill the payload. Its
        // timestamps are now and now plus the group's send due date, and its read-to-delete time
        // comes from the group settings.
        String groupName = Tools.getGroupUserName(groupInfo, account);
        String myName = Tools.getGroupUserDisplayName(groupInfo, account);
        JsonArray jsonArray = MqttMessageUtil.getDeleteGroupMessageJsonString(groupName, list);
        SendDataMessagePayload messagePayload = new SendDataMessagePayload(groupName, myName, -1, -1, 70, -1, "", "", -1, jsonArray.toString(), 0, -1, "*", SyncTimeUtil.getTime(),
                PreferenceUtil.getInstance().getUUID(account), groupInfo.getRead_to_delete_millisecond(), SyncTimeUtil.getTime() + groupInfo.getSendDueDate());

        DataSendMessage sendMessage;

        // Addressed by group id string. The last flag is true only when the group's type is 1.
        sendMessage = new DataSendMessage(0, 70, groupInfo.getId().toString(), messagePayload, true, groupInfo.getType() == 1);
        SendMessageManager.getInstance(account).sendTextMessage(sendMessage);
    }

    /********
     * Sync deleted group messages to the server
     *********/
    private void syncDeleteGroupMessages(GroupInfo groupInfo, ArrayList<GroupChatMessage> list) {
        // Collects the global ids above 0 and records each one locally as deleted; for example ids
        // 11, 0 and 12 give [11, 12]. If none remain, it stops. Otherwise it stores the request as
        // an unfinished task keyed "g-<groupId>" before calling the server, so the task stays
        // stored unless the server confirms.
        try {
            JSONArray jsonArray = new JSONArray();
            for (GroupChatMessage message : list) {
                if (message.getGlobalId() > 0) {
                    jsonArray.put(message.getGlobalId());
                    SecureCommDBManager.getInstance(account).saveDeletedMessage(message.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }

            if (jsonArray.length() == 0) {
                return;
            }

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("globalId", jsonArray);

            JSONObject requestObj = new JSONObject();
            String jid = "g-" + groupInfo.getId();
            requestObj.put("chatroomName", jid);
            requestObj.put("requestBody", jsonObj);

            long taskId = SecureCommDBManager.getInstance(account).saveUnfinishedTask(72L, requestObj.toString());
            setDeletedMessages(taskId, jid, jsonObj);

        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /******
     * Call server API (SET_DELETED_MESSAGES)
     *******/
    private void setDeletedMessages(final long taskId, String chatroomName, JSONObject requestBody) {
        // A response with status 1 removes the stored task. Any other status, parse error or
        // request failure leaves the task in the database.
        AccountManager.getInstance().setDeletedMessages(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                try {
                    JSONObject response = (JSONObject) object;
                    long res = response.getInt("status");
                    if (res == 1) {
                        //finished this task,so remove it from DB
                        SecureCommDBManager.getInstance(account).removeUnfinishedTask(taskId);
                    }

                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestFail(Exception e) {
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), chatroomName, requestBody);
    }

    /*****
     * Sync deleted chat messages to the server
     ******/
    private void syncDeletedMessages(Contact contact, ArrayList<ChatMessage> list) {
        // Same flow as the group sync, but the room name comes from the contact account. Accounts
        // starting with the prefix tested below, checked case-insensitively, become "sb-" plus the
        // remainder; substring(12) skips exactly that 12-character prefix. All other accounts
        // become "p-" plus the account name.
        try {
            JSONArray jsonArray = new JSONArray();
            for (ChatMessage message : list) {
                if (message.getGlobalId() > 0) {
                    jsonArray.put(message.getGlobalId());
                    SecureCommDBManager.getInstance(account).saveDeletedMessage(message.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }

            if (jsonArray.length() == 0) {
                return;
            }

            JSONObject jsonObj = new JSONObject();
            jsonObj.put("globalId", jsonArray);

            JSONObject requestObj = new JSONObject();

            String jid;
            if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                jid = "sb-" + contact.getAccountName().substring(12);
            } else {
                jid = "p-" + contact.getAccountName();
            }

            requestObj.put("chatroomName", jid);
            requestObj.put("requestBody", jsonObj);

            long taskId = SecureCommDBManager.getInstance(account).saveUnfinishedTask(72L, requestObj.toString());
            setDeletedMessages(taskId, jid, jsonObj);

        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    // picture, voice, video and file messages can be opened
    private boolean isNeedShowOpen(int messageType) {
        // These four codes are the same ones openClicked handles, so the Open button appears only
        // for types that have a handler.
        switch (messageType) {
            case 608:
            case 604:
            case 606:
            case 605:
                return true;

            default:
                return false;

        }
    }
}
