/*
 * Shows the reminders of one chosen day as cards, with a month calendar and a seven-day strip for
 * picking the day, and opens each reminder's voice, video, image, contact or file content. Picking
 * a day sets currentTimeSelected and currentCenterTime and sends ReminderViewModel requests;
 * results return through LiveData observers that fill ReminderCardAdapter, mark calendar days and
 * toggle paging. Media is looked up under the account's private download directory by topic
 * segment, reminder id and Base64 of the content key, and is downloaded when absent. The host
 * activity displays most content, while voice plays here in a dialog that shares the player
 * fields.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.databinding.ReminderFragmentBinding;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BaseMessageBean;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.ReminderBean;
import com.cymevia.securecomm.db.data.ReminderItemBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.ReminderCardAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.CustomReminderDialogView;
import com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.internal.websocket.Base64;

/**
 * Also serves as the swipe-to-refresh listener, and onRefresh reloads the selected day. The view
 * model must exist before refreshAllContent or getOverviewMonth do anything, so onCreateView
 * creates it first. onResume relies on mAdapter, which is safe to use there only because
 * onViewCreated, which builds it, runs earlier in the lifecycle.
 */
public class ReminderFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = ReminderFragment.class.getSimpleName();
    private ReminderFragmentBinding binding;
    /**
     * Behaviour of the bottom sheet inside the layout; showBottomSheetDialog collapses it when it
     * is expanded before showing its own separate dialog sheet.
     */
    private BottomSheetBehavior mBehavior;
    /**
     * Holds -1 when the fragment is created through newInstance(). Both load-more paths ask the
     * view model for another page only while it is -1, so any other id clears the paging flags and
     * requests nothing.
     */
    private long targetUserId;

    /**
     * The action sheet currently shown, or null. Its dismiss listener sets this back to null, so
     * the click handlers test it before calling dismiss.
     */
    private BottomSheetDialog mBottomSheetDialog;
    private ReminderViewModel reminderViewModel;
    private OnReminderFragmentInteractionListener mListener;
    private CustomReminderDialogView customReminderDialogView;
    private ReminderCardAdapter mAdapter;
    /**
     * Starts as the adapter's backing list and is then replaced by each non-null list the view
     * model publishes. The load-more callbacks read its size to detect an empty day.
     */
    private ArrayList<ReminderItemBean> reminderItemBeanList = new ArrayList<>();
    /**
     * Millisecond timestamps of the days that have reminders in the requested month, as delivered
     * by the overview request; updateCalendarLayout turns each one into a calendar marker.
     */
    private ArrayList<Long> reminderTimestampList = new ArrayList<>();
    /**
     * Day start whose reminders are requested and whose month and year head the date strip.
     * refreshAllContent and deleteClicked pass it to the view model.
     */
    private long currentTimeSelected;
    /**
     * Day start shown in the middle slot of the seven-day strip, from which getDayStartTime
     * measures every slot. Slot clicks leave it unchanged, while a calendar pick or the fragment
     * becoming visible moves it.
     */
    private long currentCenterTime;
    /**
     * Mirrors the view model's flag for onLoadMore. While true, reaching the list edge schedules a
     * request, and the delayed request clears it before asking for data, so the next page needs
     * the view model or the list observer to set it again.
     */
    private boolean isNeedLoadMore = false;
    /**
     * Same role as isNeedLoadMore for onLoadMorePre; it is enabled after a positive scroll
     * position is applied or when the view model sets it.
     */
    private boolean isNeedLoadMorePre = false;
    private boolean isFirstLoaded = false;
    private boolean isLoadingPre = false;

    /**
     * The last card detail dialog opened, kept so deleteClicked can close it along with the action
     * sheet. Nothing sets it back to null on dismiss.
     */
    private Dialog cardDetailDialog = null;
    /**
     * Passed as a string to ImageCache.getBitmap together with the thumbnail path whenever a
     * sender avatar is loaded for the detail dialog.
     */
    private static final int thumbSize = 46;
    /**
     * Bounds of the selectable calendar range, rebuilt by setReminderCalendarLayout. The intercept
     * listener compares the millisecond value of each candidate day against these two.
     */
    private Calendar startCalendar;
    private Calendar endCalendar;

    // media player
    AudioManager audioManager;
    /**
     * A new player is created each time a voice dialog opens and released when that dialog is
     * dismissed. handlePlayPause, resetMediaStatus and the countdown loop all act on whichever
     * player is current.
     */
    MediaPlayer mediaPlayer;
    /**
     * Created lazily by the first countdown and set to null when the voice dialog closes, so the
     * next dialog starts with a new one.
     */
    private Handler mHandler;            // for voice count down timer
    /**
     * Views inside the open voice dialog; the play or pause icon and the elapsed time text are
     * written through them.
     */
    AppCompatImageView voiceStatusImg;
    AppCompatTextView voiceDurationTxt;
    /**
     * When true, or when Tools reports a connected headset, playback turns the speakerphone off
     * before starting.
     */
    boolean audioMode = false;
    /**
     * Play or pause state read by handlePlayPause. Together with currentMediaPosition it chooses
     * between pausing, a fresh start and resuming.
     */
    private boolean isVoicePlaying = false;
    /**
     * Playback offset in milliseconds. A value of 0 means the next play loads the file from the
     * start, and any other value means resume there. It is updated on pause and every 100 ms by
     * the countdown loop, and reset to 0 on completion or dismiss.
     */
    int currentMediaPosition = 0;
    /**
     * Main account name read from preferences in onAttach and again in onCreateView. It scopes
     * every database, cache, download directory and view model call in this class.
     */
    private String account;

    /**
     * Names the seven slots of the date strip, from three days before the centre day to three days
     * after. setDefaultDateState maps each one to a slot view and a day offset.
     */
    enum TIME {
        THREE_DAY_AGO,
        TWO_DAY_AGO,
        ONE_DAY_AGO,
        TODAY,
        ONE_DAY_LATER,
        TWO_DAY_LATER,
        THREE_DAY_LATER,
    }

    /**
     * The strip slot to highlight; setDateChooserLayout applies it again after every rebuild,
     * because the rebuild clears all highlights first.
     */
    private TIME currentDate;
    /**
     * Day start of the highlighted slot, kept in step with currentDate by setDefaultDateState and
     * the slot click handlers.
     */
    private long startTimeSelected;

    /**
     * Shared instance handed out by getInstance and replaced by getNewInstance. clearInstance
     * drops it, so the next getInstance call builds a fresh one with id -1.
     */
    public static ReminderFragment instance;
    public ReminderFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the id used by the paging callbacks; only the value -1 lets them request further
     * pages.
     */
    public ReminderFragment(long id) {
        this.targetUserId = id;
    }

    /**
     * Uses -1 as the target id, which is the value the paging callbacks need before they request
     * more data.
     */
    public static ReminderFragment newInstance() {
        return new ReminderFragment(-1);
    }

    public static ReminderFragment newInstance(long id) {
        return new ReminderFragment(id);
    }

    /**
     * Always builds a new fragment and makes it the shared instance, replacing any earlier one.
     */
    public static ReminderFragment getNewInstance() {
        return instance = ReminderFragment.newInstance();
    }

    public static ReminderFragment getNewInstance(long id) {
        return instance = ReminderFragment.newInstance(id);
    }

    /**
     * Creates the shared instance with id -1 only when none is held; otherwise it returns the
     * existing one with whatever target id that one has.
     */
    public static ReminderFragment getInstance() {
        if (instance == null) {
            instance = ReminderFragment.newInstance();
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

    /**
     * The selected day and the strip centre both start at the day start ConstantUtil.getStartTime
     * gives for SyncTimeUtil's time, so the strip opens with today in the middle slot. The view
     * model is created before refreshAllContent and getOverviewMonth run, because both return
     * early without it. Their results arrive later through the observers set up in onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        binding = DataBindingUtil.inflate(inflater, R.layout.reminder_fragment, container, false);
        reminderViewModel = new ViewModelProvider(this).get(ReminderViewModel.class);
        View view = binding.getRoot();
        account = PreferenceUtil.getInstance().getMainAccount();
        currentTimeSelected = ConstantUtil.getStartTime(SyncTimeUtil.getTime()).getTime();
        currentCenterTime = ConstantUtil.getStartTime(SyncTimeUtil.getTime()).getTime();
        // Must come after currentCenterTime is assigned, since getDayStartTime measures from it.
        startTimeSelected = getDayStartTime(0);
        currentDate = getCurrentDate(startTimeSelected);
        setReminderCalendarLayout(currentTimeSelected);
        refreshAllContent();
        // Requests the days with reminders in the current month, which the timestamp observer
        // turns into calendar markers.
        getOverviewMonth(ConstantUtil.getStartTime(SyncTimeUtil.getTime()).getTime());
        return view;
    }

    /**
     * Finds which strip slot a day start falls on by comparing it with each offset from the
     * centre. A value that matches none of the six other offsets, such as a day a week away, falls
     * back to TODAY. Example: with the centre at day start T, the value T minus 172,800,000 equals
     * getDayStartTime(2) and returns TWO_DAY_AGO.
     */
    private TIME getCurrentDate(long selectedDate) {
        if (selectedDate == getDayStartTime(1)) {
            return TIME.ONE_DAY_AGO;
        } else if (selectedDate == getDayStartTime(2)) {
            return TIME.TWO_DAY_AGO;
        } else if (selectedDate == getDayStartTime(3)) {
            return TIME.THREE_DAY_AGO;
        } else if (selectedDate == getDayStartTime(-1)) {
            return TIME.ONE_DAY_LATER;
        } else if (selectedDate == getDayStartTime(-2)) {
            return TIME.TWO_DAY_LATER;
        } else if (selectedDate == getDayStartTime(-3)) {
            return TIME.THREE_DAY_LATER;
        } else {
            return TIME.TODAY;
        }
    }

    /**
     * Throws a RuntimeException when the host context does not implement the listener. Every
     * content handler calls mListener directly, so a host without it cannot be attached.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        account = PreferenceUtil.getInstance().getMainAccount();
        if (context instanceof OnReminderFragmentInteractionListener) {
            mListener = (OnReminderFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnReminderFragmentInteractionListener");
        }
    }

    /**
     * Shows the reminder list that GlobalData holds for the account, posted to the UI thread.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshFromPostCache();
    }

    /**
     * When the fragment becomes visible again, the strip and calendar go back to today and that
     * day is reloaded, so a day chosen before hiding is not kept. The month overview is not
     * requested again here.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            currentTimeSelected = ConstantUtil.getStartTime(SyncTimeUtil.getTime()).getTime();
            currentCenterTime = ConstantUtil.getStartTime(SyncTimeUtil.getTime()).getTime();
            startTimeSelected = getDayStartTime(0);
            currentDate = getCurrentDate(startTimeSelected);
            setReminderCalendarLayout(currentTimeSelected);
            refreshAllContent();
        }
    }

    /**
     * Wires the adapter and the LiveData observers. The observers are registered with the activity
     * as owner, so they stay active for the activity's lifetime rather than this view's.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mBehavior = BottomSheetBehavior.from(binding.bottomSheet);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.recyclerView.setHasFixedSize(true);
        // The adapter receives the same list object held in reminderItemBeanList. Tapping a card
        // opens the detail dialog, and tapping an entry inside a card opens the action sheet for
        // that reminder.
        mAdapter = new ReminderCardAdapter(getContext(), reminderItemBeanList, reminderViewModel, account);
        binding.recyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new ReminderCardAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, ReminderItemBean obj, int position) {
                goReminderCardDetailDialog(obj);
            }
            @Override
            public void onListItemClick(ReminderBean reminderBean) {
                showBottomSheetDialog(reminderBean);
            }
        });
        // Shows the progress bar while the view model reports loading and hides it otherwise.
        reminderViewModel.isLoading.observe(getActivity(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isLoading) {
                if (isLoading) {
                    showRefreshProgress();
                } else {
                    hideRefreshProgress();
                }
            }
        });

        // Runs each time the view model publishes a list, ignoring null. The field is replaced at
        // once, while all view updates are posted to the UI thread.
        reminderViewModel.reminderItemBeanList.observe(getActivity(), new Observer<ArrayList<ReminderItemBean>>() {
            @Override
            public void onChanged(ArrayList<ReminderItemBean> reminderItemBeans) {
                if(reminderItemBeans != null) {
                    Log.d(TAG, "onViewCreated, reminderItemBeans: " + reminderItemBeans.toString());
                    reminderItemBeanList = reminderItemBeans;
                    AndroidUtilities.runOnUIThread(() -> {
                        if (reminderItemBeans.size() > 0) {
                            binding.reminderEmptyLayout.setVisibility(View.GONE);
                            binding.recyclerView.setVisibility(View.VISIBLE);
                            mAdapter.setData(reminderItemBeanList);
                            // A positive isNeedScrollPos scrolls to that position once and is then
                            // reset to -1, so a later list does not scroll again; position 0 never
                            // triggers a scroll. The earlier-page direction is enabled 100 ms
                            // later, after the scroll has been requested.
                            if ((reminderViewModel.isNeedScrollPos.getValue() > 0)) {
                                binding.recyclerView.scrollToPosition(reminderViewModel.isNeedScrollPos.getValue());
                                reminderViewModel.isNeedScrollPos.setValue(-1);
                                AndroidUtilities.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        isNeedLoadMorePre = true;
                                        mAdapter.setNeedLoadMorePre(true);
                                        mAdapter.setLoaded();
                                    }
                                }, 100);
                            }
                            // For every non-empty list, onLoadMore paging is enabled again after
                            // 100 ms and the adapter is marked loaded, so the next time the list
                            // edge is reached a new request can start.
                            AndroidUtilities.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    isNeedLoadMore = true;
                                    mAdapter.setNeedLoadMore(true);
                                    mAdapter.setLoaded();
                                }
                            }, 100);
                            // The load listener and the scroll hook are attached again on every
                            // non-empty list, not only the first time.
                            AndroidUtilities.runOnUIThread(() -> {
                                mAdapter.setOnLoadMoreListener(onLoadMoreListener);
                                mAdapter.setLoadMore(binding.recyclerView);
                            });
                        } else {
                            // An empty day shows the empty layout and marks the adapter loaded
                            // without enabling either paging direction.
                            binding.reminderEmptyLayout.setVisibility(View.VISIBLE);
                            binding.recyclerView.setVisibility(View.GONE);
                            mAdapter.setLoaded();
                        }
                    });

                    Log.d(TAG, "onViewCreated, isNeedScrollPos: " + reminderViewModel.isNeedScrollPos.getValue()
                            + ", isLoaded: " + mAdapter.getIsLoaded() + ", isNeedLoadMore: " + mAdapter.isNeedLoadMore() + ", isNeedLoadMorePre: " + mAdapter.isNeedLoadMorePre());
                }
            }
        });

        // Stores the month's reminder timestamps and redraws the calendar markers on the UI
        // thread; a null list is ignored.
        reminderViewModel.reminderTimeStampList.observe(getActivity(), new Observer<ArrayList<Long>>() {
            @Override
            public void onChanged(ArrayList<Long> reminderTimestamps) {
                if(reminderTimestamps != null) {
                    Log.d(TAG, "onViewCreated, reminderTimeStamps: " + reminderTimestamps.toString());
                    reminderTimestampList = reminderTimestamps;
                    AndroidUtilities.runOnUIThread(() -> {
                        updateCalendarLayout();
                    });
                }
            }
        });

        // Keeps the fragment flag and the adapter flag equal, because onLoadMore reads the
        // fragment's copy while the adapter reads its own.
        reminderViewModel.isNeedLoadMore.observe(getActivity(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean needLoadMore) {
                isNeedLoadMore = needLoadMore;
                mAdapter.setNeedLoadMore(needLoadMore);
            }
        });

        // Same mirroring for the onLoadMorePre direction.
        reminderViewModel.isNeedLoadMorePre.observe(getActivity(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean needLoadMore) {
                isNeedLoadMorePre = needLoadMore;
                mAdapter.setNeedLoadMorePre(needLoadMore);
            }
        });

        // Tapping the time icon reveals the time picker layout; nothing here hides it again.
        binding.reminderTimeImg.setOnClickListener(v -> {
            binding.reminderTimePickerLayout.setVisibility(View.VISIBLE);
        });

        binding.reminderCalendarTimeImg.setOnClickListener(v -> {

        });

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Requests the reminders for currentTimeSelected and rebuilds the date strip around
     * currentCenterTime. It does nothing until onCreateView has created the view model, and the
     * results come back through the reminderItemBeanList observer.
     */
    public void refreshAllContent() {
        if (reminderViewModel == null) {
            return;
        }
        reminderViewModel.getReminderByDate(account, currentTimeSelected);
        setDateChooserLayout();
    }

    /**
     * Asks for the days with reminders in the month of the given time; the answer arrives through
     * the reminderTimeStampList observer. Does nothing before the view model exists.
     */
    public void getOverviewMonth(long time) {
        if (reminderViewModel == null) {
            return;
        }
        reminderViewModel.getReminderOverview(account, time);
    }

    /**
     * Builds a calendar-view day carrying a marker colour and text. setSchemeDate receives maps of
     * these keyed by each object's toString.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int color, String text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);//如果单独标记颜色、则会使用这个颜色
        calendar.setScheme(text);
        return calendar;
    }

    /**
     * Sets the selectable range from 90 days before to 30 days after the synced current time,
     * attaches the three listeners and scrolls to the given day. Example: 3*30*24*60*60*1000L is
     * 7,776,000,000 ms back and 1*30*24*60*60*1000L is 2,592,000,000 ms ahead. The range is
     * measured from the current time, not from startTime.
     */
    private void setReminderCalendarLayout(long startTime) {
        Map<String, Calendar> map = new HashMap<>();

        java.util.Calendar systemCalendar = java.util.Calendar.getInstance();
        systemCalendar.setTimeInMillis(startTime);
        int year = systemCalendar.get(java.util.Calendar.YEAR);
        // java.util.Calendar counts months from 0, so adding 1 gives 1 to 12 for the calendar
        // view; getMonthForInt below receives month-1 again.
        int month = systemCalendar.get(java.util.Calendar.MONTH) + 1;
        int day = systemCalendar.get(java.util.Calendar.DATE);
        map.put(getSchemeCalendar(year, month, day, 0xFF40db25, "").toString(),
                getSchemeCalendar(year, month, day, 0xFF40db25, ""));

        java.util.Calendar startCalendar = java.util.Calendar.getInstance();
        startCalendar.setTimeInMillis(SyncTimeUtil.getTime() - 3*30*24*60*60*1000L);
        int syear = startCalendar.get(java.util.Calendar.YEAR);
        int smonth = startCalendar.get(java.util.Calendar.MONTH) + 1;
        int sday = startCalendar.get(java.util.Calendar.DATE);
        // Writes the bounds into the fields, which the locals of the same name shadow here; the
        // intercept listener reads only the fields.
        this.startCalendar = getSchemeCalendar(syear, smonth, sday, 0xFF40db25, "");

        java.util.Calendar endCalendar = java.util.Calendar.getInstance();
        endCalendar.setTimeInMillis(SyncTimeUtil.getTime() + 1*30*24*60*60*1000L);
        int eyear = endCalendar.get(java.util.Calendar.YEAR);
        int emonth = endCalendar.get(java.util.Calendar.MONTH) + 1;
        int eday = endCalendar.get(java.util.Calendar.DATE);
        this.endCalendar = getSchemeCalendar(eyear, emonth, eday, 0xFF40db25, "");

        // The range must be set before the listeners and the scroll, so the initial scroll lands
        // inside it.
        binding.reminderCalendarLayout.setRange(syear, smonth, sday, eyear, emonth, eday);
        binding.reminderCalendarLayout.setOnCalendarSelectListener(mCalendarSelectListener);
        binding.reminderCalendarLayout.setOnMonthChangeListener(mMonthChangeListener);
        binding.reminderCalendarLayout.setOnCalendarInterceptListener(mCalendarInterceptListener);

        binding.reminderCalendarLayout.scrollToCalendar(year, month, day);
        binding.reminderCalendarYearTxt.setText(String.valueOf(year));
        binding.reminderCalendarMonthTxt.setText(Tools.getMonthForInt(month-1, Locale.getDefault()));
    }

    /**
     * Replaces all calendar markers with one per timestamp in reminderTimestampList. Days earlier
     * than the start of the current synced day get the color_8D92A6 colour and the rest
     * colorPrimary. map.put keeps the last entry for a repeated key, so several timestamps that
     * build the same key give a single marker. The colour lookups need getContext() to be
     * non-null.
     */
    private void updateCalendarLayout() {
        Log.d(TAG, "onViewCreated, reminderTimeStampList: " + reminderTimestampList.toString());
        Map<String, Calendar> map = new HashMap<>();
        for (long time : reminderTimestampList) {
            java.util.Calendar systemCalendar = java.util.Calendar.getInstance();
            systemCalendar.setTimeInMillis(time);
            int year = systemCalendar.get(java.util.Calendar.YEAR);
            int month = systemCalendar.get(java.util.Calendar.MONTH) + 1;
            int day = systemCalendar.get(java.util.Calendar.DATE);
            Calendar calendar = getSchemeCalendar(year, month, day, ContextCompat.getColor(getContext(), R.color.colorPrimary), "");
            if (time < ConstantUtil.getStartTime(SyncTimeUtil.getTime()).getTime()) {
                calendar = getSchemeCalendar(year, month, day, ContextCompat.getColor(getContext(), R.color.color_8D92A6), "");
            }
            map.put(calendar.toString(), calendar);
        }

        binding.reminderCalendarLayout.setSchemeDate(map);
    }

    /**
     * Fills the adapter from the list cached in GlobalData for this account instead of asking the
     * view model, posted to the UI thread.
     */
    public void refreshFromPostCache() {
        AndroidUtilities.runOnUIThread(() -> {
            ArrayList<ReminderItemBean> data = GlobalData.getInstance(account).getReminderItemBeanList();
            mAdapter.setData(data);
        });
    }

    /**
     * Swipe-to-refresh reloads the selected day and rebuilds the strip; the month overview is not
     * requested again.
     */
    @Override
    public void onRefresh() {
        refreshAllContent();
    }

    /**
     * show refresh progress
     */
    private void showRefreshProgress() {
        if(binding.reminderProgressBar != null) {
            binding.reminderProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * hide refresh progress
     */
    private void hideRefreshProgress() {
        if (binding.reminderProgressBar != null) {
            binding.reminderProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter callbacks for the two paging directions. Each one waits 500 ms on a Handler, clears
     * its flag in both the fragment and the adapter, then asks the view model for another page:
     * onLoadMore through getReminderByEndTime and onLoadMorePre through getReminderByEndTimeDesc.
     * An empty list, or a flag that is already false, only marks the adapter loaded.
     */
    private ReminderCardAdapter.OnLoadMoreListener onLoadMoreListener = new ReminderCardAdapter.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (isNeedLoadMore) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isNeedLoadMore = false;
                        mAdapter.setNeedLoadMore(false);
                        try {
                            // Any exception from the request is printed and swallowed, and the
                            // flag stays cleared until the view model or the list observer sets it
                            // again.
                            if (reminderItemBeanList.size() == 0) {
                                mAdapter.setLoaded();
                                return;
                            }
                            if (targetUserId == -1) {
                                reminderViewModel.getReminderByEndTime(account);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            } else {
                // With paging switched off, only the adapter's loading state is cleared.
                mAdapter.setLoaded();
            }
        }

        @Override
        public void onLoadMorePre() {
            if (isNeedLoadMorePre) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isNeedLoadMorePre = false;
                        mAdapter.setNeedLoadMorePre(false);
                        try {
                            if (reminderItemBeanList.size() == 0) {
                                mAdapter.setLoaded();
                                return;
                            }
                            if (targetUserId == -1) {
                                reminderViewModel.getReminderByEndTimeDesc(account);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 500);
            } else {
                mAdapter.setLoaded();
            }

        }
    };

    //时间选择器
    private CalendarView.OnMonthChangeListener mMonthChangeListener = new CalendarView.OnMonthChangeListener() {
        // Updates the year and month header and requests markers for the first day of the shown
        // month. Example: moving to month 7 builds day 1 of month 7 and passes its day start to
        // getOverviewMonth.
        @Override
        public void onMonthChange(int year, int month) {
            binding.reminderCalendarYearTxt.setText(String.valueOf(year));
            binding.reminderCalendarMonthTxt.setText(Tools.getMonthForInt(month-1, Locale.getDefault()));
            Calendar calendar = new Calendar();
            calendar.setYear(year);
            calendar.setMonth(month);
            calendar.setDay(1);
            getOverviewMonth(ConstantUtil.getStartTime(calendar.getTimeInMillis()).getTime());
        }
    };

    /**
     * Picking a day moves both the selection and the strip centre to it and marks the middle slot,
     * so the rebuilt strip has the picked day in its centre. Out-of-range callbacks do nothing.
     */
    private final CalendarView.OnCalendarSelectListener mCalendarSelectListener = new CalendarView.OnCalendarSelectListener() {
        @Override
        public void onCalendarOutOfRange(Calendar calendar) {

        }

        @Override
        public void onCalendarSelect(Calendar calendar, boolean isClick) {
            currentTimeSelected = ConstantUtil.getStartTime(calendar.getTimeInMillis()).getTime();
            currentCenterTime = ConstantUtil.getStartTime(calendar.getTimeInMillis()).getTime();
            currentDate = TIME.TODAY;
            refreshAllContent();
        }
    };

    /**
     * Intercepts any day earlier than startCalendar or later than endCalendar by comparing
     * millisecond values. Both fields are set in setReminderCalendarLayout before this listener is
     * attached, and clicks on intercepted days do nothing.
     */
    private final CalendarView.OnCalendarInterceptListener mCalendarInterceptListener = new CalendarView.OnCalendarInterceptListener() {
        @Override
        public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {

        }

        @Override
        public boolean onCalendarIntercept(Calendar calendar) {
            if (calendar.getTimeInMillis() < startCalendar.getTimeInMillis()) {
                return true;
            }
            return calendar.getTimeInMillis() > endCalendar.getTimeInMillis();
        }
    };

    /**
     * Builds the action sheet for one reminder. Go to chat room is hidden when the reminder has no
     * message object, which keeps goToChatRoomClicked from receiving null, and Open is shown only
     * for section types that openClicked can route. A new dialog is built on every call.
     */
    private void showBottomSheetDialog(ReminderBean reminderBean) {
        if (mBehavior.getState()  == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.reminder_sheet_list, null);
        if (reminderBean.getMessageObj() == null) {
            view.findViewById(R.id.lyt_go_to_chat_room).setVisibility(View.GONE);
        }
        view.findViewById(R.id.lyt_open).setVisibility(
                isNeedShowOpen(reminderBean.getSectionType()) ? View.VISIBLE : View.GONE
        );
        view.findViewById(R.id.lyt_open).setOnClickListener(v -> {
            openClicked(reminderBean);
            if(mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });
        Object msgObj = reminderBean.getMessageObj();
        view.findViewById(R.id.lyt_go_to_chat_room).setOnClickListener(v -> {
            goToChatRoomClicked(msgObj);
        });
        view.findViewById(R.id.lyt_delete).setOnClickListener(v -> {
            deleteClicked(reminderBean);
        });
        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> {
            mBottomSheetDialog.dismiss();
        });

        mBottomSheetDialog = new BottomSheetDialog(getContext());
        mBottomSheetDialog.setContentView(view);
        if (mBottomSheetDialog.getWindow() != null) {
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        // The dismiss listener is attached after show and clears the field, so later dismiss calls
        // elsewhere skip a closed sheet.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    /**
     * Routes by section type: 3 to voice, 6 to video, 2 to image, 34 to contact card and 8 to
     * file, while other types do nothing. isNeedShowOpen lists the same five values, and the two
     * must change together.
     */
    private void openClicked(ReminderBean reminderBean) {
        Log.d(TAG, "openClicked, reminderBean: " + reminderBean.toString());

        switch (reminderBean.getSectionType()) {
            case 3:
                handleReminderVoice(reminderBean);
                break;
            case 6:
                handleReminderVideo(reminderBean);
                break;
            case 2:
                handleReminderImage(reminderBean);
                break;
            case 34:
                handleReminderContact(reminderBean);
                break;
            case 8:
                handleReminderFile(reminderBean);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the contact account name from the message content and shows that contact's card when
     * this account's database has it. The topic prefix decides whether the message object is cast
     * to ChatMessage or GroupChatMessage, and topics with neither prefix do nothing.
     */
    private void handleReminderContact(ReminderBean reminderBean) {
        Log.d(TAG, "handleReminderContact, reminderBean: " + reminderBean.toString());
        if (reminderBean.getTopic().startsWith("user")) {
            ChatMessage message = (ChatMessage) reminderBean.getMessageObj();
            Log.d(TAG, "handleReminderContact, chatMessage: " + message.toString());
            MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
            String contactName = bean.getContactInfoName();
            Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(contactName);
            if (contact != null) {
                mListener.onShowContactCard(contact);
            }
        } else if (reminderBean.getTopic().startsWith("chatroom")) {
            GroupChatMessage groupChatMessage = (GroupChatMessage) reminderBean.getMessageObj();
            Log.d(TAG, "handleReminderContact, groupChatMessage: " + groupChatMessage.toString());
            MsgContentBean bean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
            String contactName = bean.getContactInfoName();
            Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(contactName);
            if (contact != null) {
                mListener.onShowContactCard(contact);
            }
        }
    }

    /**
     * Looks for the downloaded file at the download directory, then the second topic segment, the
     * reminder id and the Base64 of the file key. It opens the file directly when present and
     * downloads it first otherwise. Example: topic user/abc with reminder id 42 is looked up under
     * abc/42/ inside the account's private download directory.
     */
    private void handleReminderFile(ReminderBean reminderBean) {
        Log.d(TAG, "handleReminderFile, reminderBean: " + reminderBean.toString());
        if (reminderBean.getTopic().startsWith("user")) {
            // split("/")[1] needs the topic to contain a slash; a topic without one throws
            // ArrayIndexOutOfBoundsException.
            String senderAccount = reminderBean.getTopic().split("/")[1];
            File file = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File path = new File(file, senderAccount);
            ChatMessage chatMessage = (ChatMessage) reminderBean.getMessageObj();
            if (chatMessage == null) {
                mListener.showMessageNotExists();
                return;
            }
            Log.d(TAG, "handleReminderFile, chatMessage: " + chatMessage.toString());
            MsgContentBean bean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
            String zipPwd  = bean.getZip_password();
            String fileKey = bean.getFile_key();
            String fileName = bean.getFile_name();
            // The Base64 form of the key is the on-disk file name, and the same string is passed
            // to the download call.
            String parsedFileKey = Base64.encode(fileKey);
            File filePath = new File(path, reminderBean.getId() + "/" + parsedFileKey);
            if(filePath.exists()) {
                mListener.onOpenFile(filePath, fileName);
            } else {
                // The download callback is posted to the UI thread before the listener opens the
                // downloaded path.
                PictureUtil.downloadReminderResource(senderAccount, reminderBean.getId(), fileKey, zipPwd,
                        downloadedPath -> AndroidUtilities.runOnUIThread(() -> {
                            mListener.onOpenFile(new File(downloadedPath), fileName);
                        }), parsedFileKey, account);
            }
        } else if (reminderBean.getTopic().startsWith("chatroom")) {
            // For group topics the second segment is the group id, and it must parse as a long for
            // the group download call.
            String groupId = reminderBean.getTopic().split("/")[1];
            File file = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File path = new File(file, groupId);
            GroupChatMessage groupChatMessage = (GroupChatMessage) reminderBean.getMessageObj();
            if (groupChatMessage == null) {
                mListener.showMessageNotExists();
                return;
            }
            Log.d(TAG, "handleReminderFile, groupChatMessage: " + groupChatMessage.toString());
            MsgContentBean bean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
            String zipPwd  = bean.getZip_password();
            String fileKey = bean.getFile_key();
            String fileName = bean.getFile_name();
            String parsedFileKey = Base64.encode(fileKey);
            File filePath = new File(path, reminderBean.getId() + "/" + parsedFileKey);
            if(filePath.exists()) {
                mListener.onOpenFile(filePath, fileName);
            } else {
                PictureUtil.downloadReminderGroupResource(Long.parseLong(groupId), reminderBean.getId(), fileKey, zipPwd,
                        downloadedPath -> AndroidUtilities.runOnUIThread(() -> {
                            mListener.onOpenFile(new File(downloadedPath), fileName);
                        }), parsedFileKey, account);
            }
        }
    }

    /**
     * Opens a small voice player dialog for the reminder and starts playback at once. Nothing
     * happens when the fragment is not attached to an activity. The duration, voice key and zip
     * password come from whichever message type the reminder holds.
     */
    private void handleReminderVoice(ReminderBean reminderBean) {
        Log.d(TAG, "handleReminderVoice, reminderBean: " + reminderBean.toString());
        if (getActivity() != null) {
            Dialog voicePlayerDialog = new Dialog(getActivity());
            voicePlayerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            voicePlayerDialog.setContentView(R.layout.item_voice_player);
            voicePlayerDialog.setCancelable(true);

            // A fresh player is created per dialog; the dismiss listener below releases it.
            mediaPlayer = new MediaPlayer();
            voiceStatusImg = voicePlayerDialog.findViewById(R.id.voiceStatusImg);
            voiceDurationTxt = voicePlayerDialog.findViewById(R.id.voiceDurationTxt);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(voicePlayerDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            Object obj = reminderBean.getMessageObj();
            // These defaults remain 0 and empty when the message object is neither type, for
            // example null.
            long voiceDuration = 0;
            String voiceKey = "";
            String zipPwd  = "";
            if (obj instanceof ChatMessage) {
                ChatMessage message = (ChatMessage) obj;
                MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
                voiceDuration = bean.getVoice_duration();
                voiceKey = bean.getVoice_key();
                zipPwd = bean.getZip_password();
            } else if (obj instanceof GroupChatMessage) {
                GroupChatMessage message = (GroupChatMessage) obj;
                MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
                voiceDuration = bean.getVoice_duration();
                voiceKey = bean.getVoice_key();
                zipPwd = bean.getZip_password();
            }

            try {
                try {
                    // Falls back to a zero countdown when formatting the duration throws.
                    voiceDurationTxt.setText(Tools.getCountDownString(voiceDuration));
                } catch (Exception e) {
                    e.printStackTrace();
                    voiceDurationTxt.setText(Tools.getCountDownString(0));
                }

                String finalVoiceKey = voiceKey;
                String finalZipPwd = zipPwd;
                // Each tap resolves the file again and toggles play or pause through
                // handlePlayPause.
                voiceStatusImg.setOnClickListener(v -> {
                    handleVoiceFile(reminderBean, finalVoiceKey, finalZipPwd);
                });

                voicePlayerDialog.show();
                // The wrap-content layout parameters are applied after show, once the dialog
                // window exists.
                voicePlayerDialog.getWindow().setAttributes(lp);

                // Closing the dialog stops and resets playback, which also ends the countdown loop
                // through its isPlaying check, then releases the player and drops the handler.
                voicePlayerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        Log.d(TAG, "handleScheduleVoice, onDismiss");
                        resetMediaStatus();
                        mediaPlayer.release();
                        mHandler = null;
                    }
                });

                // Starts playback as soon as the dialog opens, without waiting for a tap.
                handleVoiceFile(reminderBean, voiceKey, zipPwd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Resolves the voice file from the same folder layout the other handlers use and plays or
     * pauses it, downloading it first when absent. Topic kinds are tested through
     * Tools.isUserTopic and Tools.isChatroomTopic, so a topic matching neither does nothing.
     */
    private void handleVoiceFile(ReminderBean obj, String key, String zipPwd) {
        Log.d(TAG, "handleVoiceFile, reminderBean: " + obj);
        if(Tools.isUserTopic(obj.getTopic())) {
            String senderAccount = obj.getTopic().split("/")[1];
            File file = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File path = new File(file, senderAccount);
            String sk = Base64.encode(key);
            File voiceFile = new File(path, obj.getId() + "/" + sk);
            if (voiceFile.exists()) {
                handlePlayPause(voiceFile.getAbsolutePath());
            } else {
                // Without a local file, the message object supplies the voice key for the
                // download; a missing message is reported to the host instead.
                ChatMessage message = (ChatMessage) obj.getMessageObj();
                if (message != null) {
                    Log.d(TAG, "handleVoiceFile, chatMessage: " + message.toString());
                    MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
                    // The downloaded path is played on the UI thread, because handlePlayPause
                    // touches views and the player.
                    PictureUtil.downloadScheduleResource(senderAccount, obj.getId(), bean.getVoice_key(), zipPwd,
                            downloadedPath -> AndroidUtilities.runOnUIThread(() -> {
                                handlePlayPause(downloadedPath);
                            }), true, sk, account);
                } else {
                    mListener.showMessageNotExists();
                }
            }
        } else if (Tools.isChatroomTopic(obj.getTopic())) {
            String groupId = obj.getTopic().split("/")[1];
            File file = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File path = new File(file, groupId);
            String sk = Base64.encode(key);
            File voiceFile = new File(path, obj.getId() + "/" + sk);
            if (voiceFile.exists()) {
                handlePlayPause(voiceFile.getAbsolutePath());
            } else {
                GroupChatMessage message = (GroupChatMessage) obj.getMessageObj();
                if (message != null) {
                    Log.d(TAG, "handleVoiceFile, groupchatMessage: " + message.toString());
                    MsgContentBean bean = new MsgContentBean(message.getMsg(), message.getMsgType());
                    PictureUtil.downloadScheduleGroupResource(Long.parseLong(groupId), obj.getId(), bean.getVoice_key(), zipPwd,
                            downloadedPath -> AndroidUtilities.runOnUIThread(() -> {
                                handlePlayPause(downloadedPath);
                            }), true, sk, account);
                } else {
                    mListener.showMessageNotExists();
                }
            }
        }
    }

    /**
     * Three cases: playing pauses and stores the offset; stopped at offset 0 loads the file and
     * plays from the start; stopped at another offset resumes there. Example: pausing at 4,200 ms
     * stores 4200, and the next tap starts the player and seeks to 4200.
     */
    private void handlePlayPause(String path) {
        if(isVoicePlaying) {
            mediaPlayer.pause();
            isVoicePlaying = false;
            currentMediaPosition = mediaPlayer.getCurrentPosition();
            showPlayBtn();
        } else {
            if (currentMediaPosition == 0) {
                try {
                    Uri myUri = Uri.parse(path);
                    // Routes the audio to the voice call stream; the speakerphone is switched off
                    // only in audio mode or with a headset.
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);

                    audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                    if(audioMode || Tools.isHeadSetConnected(getActivity())) {
                        audioManager.setSpeakerphoneOn(false);
                    }
                    // Completion resets the offset to 0 and shows the play icon, so the next tap
                    // reloads the file from the start.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            Log.d(TAG, "handlePlayPause media player onCompletion");
                            resetMediaStatus();
                            showPlayBtn();
                        }
                    });

                    // Stopping and resetting return the player to the idle state that
                    // setDataSource requires; prepare then runs synchronously before start.
                    if(mediaPlayer.isPlaying()){
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(getActivity(), myUri);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    isVoicePlaying = true;
                    handleVoiceCountDownUI();
                    showPauseBtn();
                } catch (Exception e) {
                    // A failure is only logged, and the state and play icon stay as they were.
                    Log.d(TAG, "playVoice error: " + e.toString());
                }
            } else {
                // Resume path: the player restarts and seeks back to the stored offset, then the
                // countdown loop starts again.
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
     * Stops playback if it is running, resets the player and clears both the play flag and the
     * offset, so the next play starts from the file's beginning.
     */
    private void resetMediaStatus() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        isVoicePlaying = false;
        currentMediaPosition = 0;
    }

    /**
     * Starts a loop on mHandler that writes the played position every 100 ms and stores it in
     * currentMediaPosition. The loop ends on its own once the player stops playing after pause,
     * completion or reset. Each start or resume posts a new loop, and the handler is created on
     * the calling thread the first time.
     */
    private void handleVoiceCountDownUI() {
        if(mHandler == null) {
            mHandler = new Handler();
        }
        // update the played time every 100 ms while playing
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
     * Resolves the video file from the download directory, second topic segment, reminder id and
     * Base64 of the video key, then hands the path to the host for playback. When the file is
     * absent it is downloaded first, with the callback posted to the UI thread; a missing message
     * object is reported as not existing.
     */
    private void handleReminderVideo(ReminderBean reminderBean) {
        Log.d(TAG, "handleReminderVideo, reminderBean: " + reminderBean.toString());
        if (reminderBean.getTopic().startsWith("user")) {
            String senderAccount = reminderBean.getTopic().split("/")[1];
            File file = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File path = new File(file, senderAccount);
            ChatMessage chatMessage = (ChatMessage) reminderBean.getMessageObj();
            if (chatMessage == null) {
                mListener.showMessageNotExists();
                return;
            }
            Log.d(TAG, "handleReminderVideo, chatMessage: " + chatMessage.toString());
            MsgContentBean bean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
            String zipPwd  = bean.getZip_password();
            String videoFileKey = bean.getVideo_key();
            String sk = Base64.encode(videoFileKey);
            File videoFile = new File(path, reminderBean.getId() + "/" + sk);
            if (videoFile.exists()) {
                mListener.onPlayVideoUri(videoFile.getAbsolutePath());
            } else {
                PictureUtil.downloadReminderResource(senderAccount, reminderBean.getId(), videoFileKey, zipPwd,
                        downloadedPath -> AndroidUtilities.runOnUIThread(() -> {
                            mListener.onPlayVideoUri(downloadedPath);
                        }), sk, account);
            }
        } else if (reminderBean.getTopic().startsWith("chatroom")) {
            String groupId = reminderBean.getTopic().split("/")[1];
            File file = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File path = new File(file, groupId);
            GroupChatMessage groupChatMessage = (GroupChatMessage) reminderBean.getMessageObj();
            if (groupChatMessage == null) {
                mListener.showMessageNotExists();
                return;
            }
            Log.d(TAG, "handleReminderVideo, groupChatMessage: " + groupChatMessage.toString());
            MsgContentBean bean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
            String zipPwd  = bean.getZip_password();
            String videoFileKey = bean.getVideo_key();
            String sk = Base64.encode(videoFileKey);
            File videoFile = new File(path, reminderBean.getId() + "/" + sk);
            if (videoFile.exists()) {
                mListener.onPlayVideoUri(videoFile.getAbsolutePath());
            } else {
                PictureUtil.downloadReminderGroupResource(Long.parseLong(groupId), reminderBean.getId(), videoFileKey, zipPwd,
                        downloadedPath -> AndroidUtilities.runOnUIThread(() -> {
                            mListener.onPlayVideoUri(downloadedPath);
                        }), sk, account);
            }
        }
    }

    /**
     * Uses the GIF key when it is non-empty and otherwise the image key. The chosen key names the
     * local file and is also the one downloaded, so a GIF and a still image never share a path.
     * The full-size view is delegated to the host.
     */
    private void handleReminderImage(ReminderBean reminderBean) {
        Log.d(TAG, "handleReminderImage, reminderBean: " + reminderBean.toString());
        if (reminderBean.getTopic().startsWith("user")) {
            String senderAccount = reminderBean.getTopic().split("/")[1];
            File file = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File path = new File(file, senderAccount);
            ChatMessage chatMessage = (ChatMessage) reminderBean.getMessageObj();
            if (chatMessage == null) {
                mListener.showMessageNotExists();
                return;
            }
            Log.d(TAG, "handleReminderImage, chatMessage: " + chatMessage.toString());
            MsgContentBean bean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
            String zipPwd  = bean.getZip_password();
            String imageFileKey = bean.getImage_key();
            String gifFileKey = bean.getGif_key();

            if (gifFileKey.isEmpty()) {
                gifFileKey = imageFileKey;
            }
            String sk = Base64.encode(gifFileKey);
            File imageFile = new File(path, reminderBean.getId() + "/" + sk);
            if (imageFile.exists()) {
                mListener.onShowFullImage(imageFile.getAbsolutePath());
            } else {
                PictureUtil.downloadReminderResource(senderAccount, reminderBean.getId(), gifFileKey, zipPwd,
                        downloadedPath -> AndroidUtilities.runOnUIThread(() -> {
                            mListener.onShowFullImage(downloadedPath);
                        }), sk, account);
            }
        } else if (reminderBean.getTopic().startsWith("chatroom")) {
            String groupId = reminderBean.getTopic().split("/")[1];
            File file = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File path = new File(file, groupId);
            GroupChatMessage groupChatMessage = (GroupChatMessage) reminderBean.getMessageObj();
            if (groupChatMessage == null) {
                mListener.showMessageNotExists();
                return;
            }
            Log.d(TAG, "handleReminderImage, groupChatMessage: " + groupChatMessage.toString());
            MsgContentBean bean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
            String zipPwd  = bean.getZip_password();
            String imageFileKey = bean.getImage_key();
            String gifFileKey = bean.getGif_key();
            if (gifFileKey.isEmpty()) {
                gifFileKey = imageFileKey;
            }
            String sk2 = Base64.encode(gifFileKey);
            File imageFile = new File(path, reminderBean.getId() + "/" + sk2);
            if (imageFile.exists()) {
                mListener.onShowFullImage(imageFile.getAbsolutePath());
            } else {
                PictureUtil.downloadReminderGroupResource(Long.parseLong(groupId), reminderBean.getId(), gifFileKey, zipPwd,
                        downloadedPath -> AndroidUtilities.runOnUIThread(() -> {
                            mListener.onShowFullImage(downloadedPath);
                        }), sk2, account);
            }
        }
    }

    /**
     * Asks the view model to delete the reminder, passing the selected day along with it, then
     * closes the action sheet and any card detail dialog that was opened.
     */
    private void deleteClicked(ReminderBean reminderBean) {
        reminderViewModel.deleteReminderOther(account, reminderBean, currentTimeSelected);
        if(mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
        if(cardDetailDialog != null) {
            cardDetailDialog.dismiss();
        }
    }

    /**
     * Reloads the message from the database by its global id to confirm it still exists before
     * opening its chat. Group messages open the group chat found by the message's group id. Direct
     * messages open through their chat room and its contact, and nothing opens if the room is
     * missing. The action sheet is dismissed in every case.
     */
    private void goToChatRoomClicked(Object msgObj) {
        Log.writeEventLogToFireBase(Log.k_safe_box_go_to_room, null, getContext());
        BaseMessageBean messageBean = null;
        if(msgObj instanceof GroupChatMessage) {
            messageBean = SecureCommDBManager.getInstance(account).getGroupMessageByGlobalId(((GroupChatMessage) msgObj).getGlobalId(), true);
        } else {
            messageBean = SecureCommDBManager.getInstance(account).getMessageByGlobalId(((ChatMessage) msgObj).getGlobalId(), true);
        }
        if (messageBean == null) {
            showMessageNotExistsDialog();
        } else if(msgObj instanceof GroupChatMessage) {
            // The id comes from the reloaded record, not from the reminder's copy, so the chat
            // opens at the message as currently stored.
            long msgId = ((GroupChatMessage) messageBean).getId();
            // group chat
            GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(((GroupChatMessage) msgObj).getGroupId());
            goGroupChatRoom(groupInfo, msgId);
        } else if(messageBean instanceof ChatMessage) {
            // contact chat
            ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(((ChatMessage) msgObj).getChatRoomId());
            if (chatRoom != null) {
                // get contact
                Contact currentContact = SecureCommDBManager.getInstance(account).getContactById(chatRoom.getContactId());
                goChatRoom(currentContact, chatRoom, ((ChatMessage) messageBean).getId());
            }
        } else {
            showMessageNotExistsDialog();
        }
        // dismiss dialog
        if(mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
    }

    /**
     * Stores the group in DataManager before starting the activity, and passes the group id, the
     * message id and scroll type 3 as extras.
     */
    private void goGroupChatRoom(GroupInfo groupInfo, long msgId) {
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(getContext(), GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        intent.putExtra("KEY_MSG_ID", msgId);
        intent.putExtra("KEY_SCROLL_TYPE", 3);
        getContext().startActivity(intent);
    }

    /**
     * Chat rooms of type 2 open AnnounceRoomActivity with only the contact, even when the contact
     * is null, and without message id or scroll type. Other rooms need a non-null contact and open
     * DefaultChatRoomActivity with msgId and scroll type 3.
     */
    public void goChatRoom(Contact contact, ChatRoom chatRoom, long msgId) {
        if (chatRoom != null && chatRoom.getType() == 2) {
            Intent intent = new Intent(getContext(), AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            getContext().startActivity(intent);
        } else {
            if (contact == null) {
                return;
            }

            Intent intent = new Intent(getContext(), DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            intent.putExtra("KEY_MSG_ID", msgId);
            intent.putExtra("KEY_SCROLL_TYPE", 3);
            getContext().startActivity(intent);
        }
    }

    /**
     * Alert with an empty title, the message-disappeared text and a single OK button that only
     * closes it.
     */
    private void showMessageNotExistsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setTitle("");
        alertDialog.setMessage(getString(R.string.search_message_disappeared));
        alertDialog.setPositiveButton(getString(R.string.btn_ok), null);
        alertDialog.show();
    }

    /**
     * Opens a full-width, transparent-background dialog showing one reminder card with its sender
     * name and avatar. The card's list is capped in height and reports taps on its entries back
     * through showBottomSheetDialog. The dialog is kept in cardDetailDialog so a delete can close
     * it.
     */
    private void goReminderCardDetailDialog(ReminderItemBean item) {
        cardDetailDialog = new Dialog(getContext());
        cardDetailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cardDetailDialog.setContentView(R.layout.reminder_detail_item);
        cardDetailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        cardDetailDialog.setCancelable(true);

        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        if(cardDetailDialog.getWindow() != null) {
            lp.copyFrom(cardDetailDialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            DisplayMetrics metrics = new DisplayMetrics();
            ImageView senderImg = cardDetailDialog.findViewById(R.id.reminderFromImg);
            ImageView groupIconImg = cardDetailDialog.findViewById(R.id.imgGroupIcon);
            TextView senderName = cardDetailDialog.findViewById(R.id.reminderFromTxt);
            setSenderName(senderName, item);
            setSenderThumb(senderImg, groupIconImg, item);
            int maxHeight;
            // Caps the card at 70% of the main activity's display height, for example 2,400 px
            // giving 1,680, or at 400 dp converted to pixels when no window manager is available.
            if (MainActivity.getInstance().getWindowManager() != null) {
                MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int height = metrics.heightPixels;
                maxHeight = (int) (height * 0.7);
            } else {
                maxHeight = Tools.dpToPx(400);
            }
            customReminderDialogView = cardDetailDialog.findViewById(R.id.customReminderDialogLayout);
            customReminderDialogView.init(getContext(), item, reminderViewModel, account, maxHeight, bean -> {
                showBottomSheetDialog(bean);
            });
            customReminderDialogView.invalidate();
            cardDetailDialog.show();
            // Width MATCH_PARENT is applied after show, once the dialog window exists.
            cardDetailDialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * For user topics the contact's display name is shown only when a contact is attached; for
     * chatroom topics the group name is shown. Other topics leave the text unchanged.
     */
    private void setSenderName(TextView senderName, ReminderItemBean reminderBean) {
        if (reminderBean.getTopic().startsWith("user")) {
            if (reminderBean.getContact() != null) senderName.setText(reminderBean.getContact().getNameForDisplay());
        } else if (reminderBean.getTopic().startsWith("chatroom")) {
            senderName.setText(reminderBean.getGroupInfo().getGroupName());
        }
    }

    /**
     * Shows the group badge only for chatroom topics and chooses the contact or group avatar by
     * topic prefix.
     */
    private void setSenderThumb(ImageView senderImg, ImageView groupIconImg, ReminderItemBean reminderBean) {
        if (reminderBean.getTopic().startsWith("user")) {
            groupIconImg.setVisibility(View.GONE);
            setContactThumbView(senderImg, reminderBean.getContact());
        } else if (reminderBean.getTopic().startsWith("chatroom")) {
            groupIconImg.setVisibility(View.VISIBLE);
            setGroupThumbView(senderImg, reminderBean.getGroupInfo());
        }
    }

    /**
     * Uses the cached "s" thumbnail when the contact has a non-empty photo key and the file
     * exists; otherwise, or when the cache returns null, it falls back to ImageCache's generated
     * photo for the account and display name. A null contact leaves the image unchanged.
     */
    private void setContactThumbView(ImageView senderImg, Contact contact) {
        if (contact == null) {
            return;
        }
        if (contact.getPhotoKey() != null &&
                !contact.getPhotoKey().isEmpty() &&
                PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                senderImg.setImageBitmap(bitmap);
            } else {
                senderImg.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
            }
        } else {
            senderImg.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
        }
    }

    /**
     * Same fallback order as the contact avatar, using the "m" group thumbnail path and
     * ImageCache's generated group photo for the group id and title.
     */
    private void setGroupThumbView(ImageView senderImg, GroupInfo groupInfo) {
        if (groupInfo.getPhotoKey() != null
                && !groupInfo.getPhotoKey().isEmpty()
                && PictureUtil.checkPhotoExists(
                        PictureUtil.getGroupThumbPath(getContext(), String.valueOf(groupInfo.getId()),"m", account))) {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(getContext(), String.valueOf(groupInfo.getId()), "m", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                senderImg.setImageBitmap(bitmap);
            } else {
                senderImg.setImageBitmap(ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle()));
            }
        } else {
            senderImg.setImageBitmap(ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle()));
        }
    }

    // start of the day that lies the given number of days before the centre date (negative: after it)
    private long getDayStartTime(int date) {
        // currentCenterTime is passed through getStartTime again before subtracting. Example: an
        // offset of 3 subtracts 259,200,000 ms and an offset of -1 adds 86,400,000 ms.
        return ConstantUtil.getStartTime(currentCenterTime).getTime() - date*24*60*60*1000L;
    }

    /**
     * Highlights the strip slot named by currentDate and sets startTimeSelected to that slot's day
     * start: slot one is three days before the centre and slot seven three days after.
     */
    private void setDefaultDateState() {
        switch (currentDate) {
            case THREE_DAY_AGO:
                binding.dateOneDateBg.setSelected(true);
                binding.dateOneDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(3);
                break;
            case TWO_DAY_AGO:
                binding.dateTwoDateBg.setSelected(true);
                binding.dateTwoDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(2);
                break;
            case ONE_DAY_AGO:
                binding.dateThreeDateBg.setSelected(true);
                binding.dateThreeDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(1);
                break;
            case TODAY:
                binding.dateFourDateBg.setSelected(true);
                binding.dateFourDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(0);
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
     * Rebuilds the seven-day strip around currentCenterTime, with slot one at three days before
     * and slot seven at three days after. Each click selects that day and reloads; because the
     * centre stays put, the strip does not shift. Example: with the centre on the 10th the slots
     * show the 7th to the 13th, and tapping slot six selects the 12th.
     */
    private void setDateChooserLayout() {
        clearAllDateSelected();
        clearAllDateColor();
        // The header follows the selected day, not the centre, so it can show a different month
        // than the middle slot.
        binding.reminderTimeMonthTxt.setText(String.valueOf(Tools.getMonthNameByTimeStamp(currentTimeSelected)));
        binding.reminderTimeYearTxt.setText(String.valueOf(Tools.getYearByTimeStamp(currentTimeSelected)));

        // "E" gives the short weekday name and "d" the day of the month without a leading zero,
        // both in the default locale.
        SimpleDateFormat simpleDateFormatWeek = new SimpleDateFormat("E", Locale.getDefault());
        SimpleDateFormat simpleDateFormatDate = new SimpleDateFormat("d", Locale.getDefault());

        Timestamp timestampOne = new Timestamp(getDayStartTime(3));
        String dayOfWeekNormal = simpleDateFormatWeek.format(timestampOne);
        String dayOfDateNormal = simpleDateFormatDate.format(timestampOne);
        binding.dateOneWeek.setText(dayOfWeekNormal);
        binding.dateOneDate.setText(dayOfDateNormal);
        // Each click re-highlights right away, then refreshAllContent rebuilds the strip and
        // setDefaultDateState highlights the same slot again through currentDate.
        binding.dateOneLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            binding.dateOneDateBg.setSelected(true);
            binding.dateOneDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(3);
            currentDate = TIME.THREE_DAY_AGO;
            currentTimeSelected = getDayStartTime(3);
            refreshAllContent();
        });

        Timestamp timestampTwo = new Timestamp(getDayStartTime(2));
        String dayOfWeekTwo = simpleDateFormatWeek.format(timestampTwo);
        String dayOfDateTwo = simpleDateFormatDate.format(timestampTwo);
        binding.dateTwoWeek.setText(dayOfWeekTwo);
        binding.dateTwoDate.setText(dayOfDateTwo);
        binding.dateTwoLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            binding.dateTwoDateBg.setSelected(true);
            binding.dateTwoDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(2);
            currentDate = TIME.TWO_DAY_AGO;
            currentTimeSelected = getDayStartTime(2);
            refreshAllContent();
        });

        Timestamp timestampThree = new Timestamp(getDayStartTime(1));
        String dayOfWeekThree = simpleDateFormatWeek.format(timestampThree);
        String dayOfDateThree = simpleDateFormatDate.format(timestampThree);
        binding.dateThreeWeek.setText(dayOfWeekThree);
        binding.dateThreeDate.setText(dayOfDateThree);
        binding.dateThreeLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            binding.dateThreeDateBg.setSelected(true);
            binding.dateThreeDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(1);
            currentDate = TIME.ONE_DAY_AGO;
            currentTimeSelected = getDayStartTime(1);
            refreshAllContent();
        });

        Timestamp timestampFour = new Timestamp(getDayStartTime(0));
        String dayOfWeekFour = simpleDateFormatWeek.format(timestampFour);
        String dayOfDateFour = simpleDateFormatDate.format(timestampFour);
        binding.dateFourWeek.setText(dayOfWeekFour);
        binding.dateFourDate.setText(dayOfDateFour);
        binding.dateFourLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            binding.dateFourDateBg.setSelected(true);
            binding.dateFourDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(0);
            currentDate = TIME.TODAY;
            currentTimeSelected = getDayStartTime(0);
            refreshAllContent();
        });

        Timestamp timestampFive = new Timestamp(getDayStartTime(-1));
        String dayOfWeekFive = simpleDateFormatWeek.format(timestampFive);
        String dayOfDateFive = simpleDateFormatDate.format(timestampFive);
        binding.dateFiveWeek.setText(dayOfWeekFive);
        binding.dateFiveDate.setText(dayOfDateFive);
        binding.dateFiveLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            binding.dateFiveDateBg.setSelected(true);
            binding.dateFiveDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(-1);
            currentDate = TIME.ONE_DAY_LATER;
            currentTimeSelected = getDayStartTime(-1);
            refreshAllContent();
        });

        Timestamp timestampSix = new Timestamp(getDayStartTime(-2));
        String dayOfWeekSix = simpleDateFormatWeek.format(timestampSix);
        String dayOfDateSix = simpleDateFormatDate.format(timestampSix);
        binding.dateSixWeek.setText(dayOfWeekSix);
        binding.dateSixDate.setText(dayOfDateSix);
        binding.dateSixLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            binding.dateSixDateBg.setSelected(true);
            binding.dateSixDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(-2);
            currentDate = TIME.TWO_DAY_LATER;
            currentTimeSelected = getDayStartTime(-2);
            refreshAllContent();
        });

        Timestamp timestampSeven = new Timestamp(getDayStartTime(-3));
        String dayOfWeekSeven = simpleDateFormatWeek.format(timestampSeven);
        String dayOfDateSeven = simpleDateFormatDate.format(timestampSeven);
        binding.dateSevenWeek.setText(dayOfWeekSeven);
        binding.dateSevenDate.setText(dayOfDateSeven);
        binding.dateSevenLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            binding.dateSevenDateBg.setSelected(true);
            binding.dateSevenDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(-3);
            currentDate = TIME.THREE_DAY_LATER;
            currentTimeSelected = getDayStartTime(-3);
            refreshAllContent();
        });

        // Must run after the two clear calls above, which remove the previous highlight and colour
        // from every slot.
        setDefaultDateState();
    }

    /**
     * Clears the selected background of all seven slots so that only one can be highlighted
     * afterwards.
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
     * Restores the normal text colour on all seven slot dates before one is recoloured as
     * selected.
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
     * True for the same five section types openClicked handles, which decides whether the Open row
     * is shown.
     */
    private boolean isNeedShowOpen(int sectionType) {
        switch (sectionType) {
            case 3:
            case 6:
            case 2:
            case 34:
            case 8:
                return true;
            default:
                return false;
        }
    }

    /**
     * Must be implemented by the host context, as onAttach enforces. It receives the content this
     * fragment does not show itself: video paths, full images, contact cards, files with their
     * display names, and the notice that a message no longer exists.
     */
    public interface OnReminderFragmentInteractionListener {
        void showMessageNotExists();
        void onPlayVideoUri(String filePath);
        void onShowFullImage(String filePath);
        void onShowContactCard(Contact contact);
        void onOpenFile(File file, String fileName);
    }
}
