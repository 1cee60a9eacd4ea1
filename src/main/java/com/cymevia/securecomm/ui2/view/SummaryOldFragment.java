/*
 * Shows a strip of the last seven days and, for the chosen day, one card per chat room or group
 * the database returns for that day, each listing up to ten recent lines. mRunnable builds chat
 * cards and then group cards on a background Thread, sorts them newest first, caches them in
 * GlobalData and posts them to mHandler, which binds them to the RecyclerView. A card opens a
 * detail dialog whose message callback opens an action sheet for reminders, forwarding, deletion,
 * jumping to the room or saving to the safe box. The loader checks its snapshot of
 * startTimeSelected against the live field to drop stale days.
 */
package com.cymevia.securecomm.ui2.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BaseMessageBean;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.SummaryDataModel;
import com.cymevia.securecomm.ui2.view.adapter.SummaryChatCardAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.CustomSummaryDialogView;
import com.cymevia.securecomm.worker.SyncKeepModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SummaryOldFragment extends Fragment {
    private static final String TAG = "SummaryFragment";
    /**
     * Message codes for mHandler. REFRESH is posted by mRunnable after a fresh load. PRELOAD is
     * posted by showCacheData with the cached list; after binding it falls through into the
     * REFRESH branch, so both share the stale-date check and the visibility update.
     */
    private static final int REFRESH_SUMMARY_CHAT_ADAPTER = 1;
    private static final int PRELOAD_SUMMARY_CHAT_ADAPTER = 2;
    /**
     * Thumbnail size passed to ImageCache.getBitmap as the string "46" when card avatars are
     * built; the detail-dialog avatar methods pass the same value as a literal.
     */
    private final static int thumbSize = 46;
    /**
     * One shared instance handed out by getInstance. getNewInstance replaces it and clearInstance
     * drops it; nothing in this class resets it when the fragment is destroyed.
     */
    public static SummaryOldFragment instance;
    private Context mContext;
    private RecyclerView mChatMessageRecyclerView;
    private SummaryChatCardAdapter mSummaryChatCardAdapter;
    private BottomSheetDialog mBottomSheetDialog;
    private BottomSheetDialog mReminderBottomSheetDialog;
    private OnSummaryFragmentInteractionListener mListener;
    private BottomSheetBehavior mBehavior;
    private View bottomSheet;
    /**
     * Main account name read in onAttach. It scopes the database manager, the GlobalData cache,
     * preference lookups, thumbnail paths and server requests.
     */
    private String account;
    /**
     * Start of the selected day in epoch milliseconds, as returned by getDayStartTime. Click
     * handlers write it on the UI thread, and mRunnable reads it from the loader thread to notice
     * that the user picked another day mid-load.
     */
    private long startTimeSelected;
    /**
     * Which of the seven date cells is highlighted. onCreateView derives it from
     * startTimeSelected, and setDefaultDateState turns it back into a highlight and a fresh start
     * time, so a recreated view keeps the earlier choice.
     */
    private TIME currentDate;
    /**
     * Shading over the top of the list, shown only while the list is scrolled away from its top;
     * see the scroll listener in onViewCreated.
     */
    private ImageView summaryTopMask;
    /**
     * The seven date cells run from oldest to newest: every One view shows the day six days back
     * (getDayStartTime(6)), and every Seven view shows today (getDayStartTime(0)). Each cell has a
     * clickable layout, a background image whose selected state marks the choice, a weekday label
     * and a day-of-month label.
     */
    private ImageView dateOneDateBg;
    private ImageView dateTwoDateBg;
    private ImageView dateThreeDateBg;
    private ImageView dateFourDateBg;
    private ImageView dateFiveDateBg;
    private ImageView dateSixDateBg;
    private ImageView dateSevenDateBg;
    private TextView dateOneDate;
    private TextView dateTwoDate;
    private TextView dateThreeDate;
    private TextView dateFourDate;
    private TextView dateFiveDate;
    private TextView dateSixDate;
    private TextView dateSevenDate;
    private LinearLayout dateOneLayout;
    private LinearLayout dateTwoLayout;
    private LinearLayout dateThreeLayout;
    private LinearLayout dateFourLayout;
    private LinearLayout dateFiveLayout;
    private LinearLayout dateSixLayout;
    private LinearLayout dateSevenLayout;
    private TextView dateOneWeek;
    private TextView dateTwoWeek;
    private TextView dateThreeWeek;
    private TextView dateFourWeek;
    private TextView dateFiveWeek;
    private TextView dateSixWeek;
    private TextView dateSevenWeek;
    private LinearLayout noDataLayout;
    private TextView noDataTitleTxt;
    private TextView noDataDesTxt;
    private ProgressBar progressBar;
    private SecureCommDBManager dbManager;
    /**
     * Most recent detail dialog from goChatCardDetailDialog. The two-argument navigation methods
     * and deleteClicked dismiss it, so they expect a card to have been opened first.
     */
    private Dialog cardDetailDialog = null;
    /**
     * Thread running the latest mRunnable. loadData inspects it to decide whether a new load may
     * start, and onDestroy interrupts it.
     */
    private Thread mLoadMySpaceSummaryThread;
    /**
     * True only between onCreateView and onDestroyView. Handler messages can arrive after the view
     * is gone, so showProgressBar checks this flag before touching the progress bar.
     */
    private boolean isFragmentActive = false;

    public SummaryOldFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the shared fragment on first use and returns the same object on later calls, until
     * getNewInstance or clearInstance changes it.
     */
    public static SummaryOldFragment getInstance() {
        if (instance == null) {
            instance = newInstance();
        }
        return instance;
    }

    /**
     * Always builds a new fragment and makes it the shared one. Earlier callers keep their own
     * reference, but getInstance returns the new object from now on.
     */
    public static SummaryOldFragment getNewInstance() {
        instance = newInstance();
        return instance;
    }

    public static void clearInstance() {
        instance = null;
    }

    private static SummaryOldFragment newInstance() {
        return new SummaryOldFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        // onAttach runs before onCreate in the fragment lifecycle, so account is already set when
        // the per-account database manager is fetched here.
        this.dbManager = SecureCommDBManager.getInstance(account);
        // Each new fragment starts on today. A day picked earlier survives a view being recreated,
        // because onCreate does not run again for it.
        this.startTimeSelected = getDayStartTime(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Set before inflating, so messages handled by mHandler from now until onDestroyView may
        // show or hide the progress bar.
        this.isFragmentActive = true;
        // Converts the kept start time back into a date cell. setDefaultDateState, reached from
        // onViewCreated through setDateBtn, then highlights the same day after the view is
        // rebuilt.
        this.currentDate = getCurrentDate(startTimeSelected);
        return inflater.inflate(R.layout.fragment_summary, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.account = PreferenceUtil.getInstance().getMainAccount();
        // The host activity must implement the listener; any other host makes attach fail with a
        // RuntimeException. Forwarding, safe-box toasts and error toasts all go through mListener.
        if (context instanceof OnSummaryFragmentInteractionListener) {
            mListener = (OnSummaryFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSafeBoxFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so a load that finishes after the view is gone leaves the progress bar alone.
        this.isFragmentActive = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The in-layout bottom sheet's behavior is kept so showBottomSheetDialog and
        // showReminderBottomSheet can collapse it before opening a dialog sheet.
        bottomSheet = view.findViewById(R.id.bottomSheet);
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        mChatMessageRecyclerView = view.findViewById(R.id.chatMessageRecyclerView);
        summaryTopMask = view.findViewById(R.id.summaryTopMask);
        // Hidden at start because the list begins at its top.
        Tools.safetySetVisibility(summaryTopMask, View.GONE);
        noDataLayout = view.findViewById(R.id.noDataLayout);
        noDataTitleTxt = view.findViewById(R.id.noDataTitleTxt);
        noDataDesTxt = view.findViewById(R.id.noDataDesTxt);
        progressBar = view.findViewById(R.id.progressBar);

        dateOneLayout = view.findViewById(R.id.dateOneLayout);
        dateTwoLayout = view.findViewById(R.id.dateTwoLayout);
        dateThreeLayout = view.findViewById(R.id.dateThreeLayout);
        dateFourLayout = view.findViewById(R.id.dateFourLayout);
        dateFiveLayout = view.findViewById(R.id.dateFiveLayout);
        dateSixLayout = view.findViewById(R.id.dateSixLayout);
        dateSevenLayout = view.findViewById(R.id.dateSevenLayout);
        dateOneWeek = view.findViewById(R.id.dateOneWeek);
        dateOneDate = view.findViewById(R.id.dateOneDate);
        dateTwoWeek = view.findViewById(R.id.dateTwoWeek);
        dateTwoDate = view.findViewById(R.id.dateTwoDate);
        dateThreeWeek = view.findViewById(R.id.dateThreeWeek);
        dateThreeDate = view.findViewById(R.id.dateThreeDate);
        dateFourWeek = view.findViewById(R.id.dateFourWeek);
        dateFourDate = view.findViewById(R.id.dateFourDate);
        dateFiveWeek = view.findViewById(R.id.dateFiveWeek);
        dateFiveDate = view.findViewById(R.id.dateFiveDate);
        dateSixWeek = view.findViewById(R.id.dateSixWeek);
        dateSixDate = view.findViewById(R.id.dateSixDate);
        dateSevenWeek = view.findViewById(R.id.dateSevenWeek);
        dateSevenDate = view.findViewById(R.id.dateSevenDate);
        dateOneDateBg = view.findViewById(R.id.dateOneDateBg);
        dateTwoDateBg = view.findViewById(R.id.dateTwoDateBg);
        dateThreeDateBg = view.findViewById(R.id.dateThreeDateBg);
        dateFourDateBg = view.findViewById(R.id.dateFourDateBg);
        dateFiveDateBg = view.findViewById(R.id.dateFiveDateBg);
        dateSixDateBg = view.findViewById(R.id.dateSixDateBg);
        dateSevenDateBg = view.findViewById(R.id.dateSevenDateBg);
        // Every weekday and date label starts in the default colour. setDateBtn then calls
        // setDefaultDateState, which recolours only the chosen date label.
        dateOneWeek.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateOneDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateTwoWeek.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateTwoDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateThreeWeek.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateThreeDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateFourWeek.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateFourDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateFiveWeek.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateFiveDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateSixWeek.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateSixDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateSevenWeek.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateSevenDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));

        // A grid with a span count of 1 lays the cards out as a single vertical column.
        GridLayoutManager linearLayoutManager =
                new GridLayoutManager(mContext, 1);
        mChatMessageRecyclerView.setLayoutManager(linearLayoutManager);

        mChatMessageRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(-1) is true when content lies above the visible area.
                // Example: at the very top with dy = 0 the mask is hidden; after scrolling down 30
                // px, dy = 30 and the mask shows; scrolling back up to the top makes both tests
                // false and hides it again.
                if (recyclerView.canScrollVertically(-1) || dy > 0) {
                    Tools.safetySetVisibility(summaryTopMask, View.VISIBLE);
                } else {
                    Tools.safetySetVisibility(summaryTopMask, View.GONE);
                }
            }
        });

        // Order matters here. setDateBtn needs the date views found above, and showCacheData posts
        // cached cards before onResume starts a fresh load through loadData.
        setDateBtn();
        showCacheData();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Gives the list an immediate picture from the last load kept in GlobalData for this account.
     * The list is first copied into a new ArrayList, so the handler works on its own list object.
     * An empty cache posts nothing and leaves the no-data and list views untouched until the
     * loader answers.
     */
    private void showCacheData() {
        List<SummaryDataModel> tmpList = new ArrayList<>(GlobalData.getInstance(account).getSummaryDataList());
        if (tmpList.size() > 0) {
            Message msg = new Message();
            msg.what = PRELOAD_SUMMARY_CHAT_ADAPTER;
            msg.obj = tmpList;
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Orders cards by lastUpdateTime, newest first. Example: cards with times 1000, 3000 and 2000
     * become 3000, 2000, 1000. Collections.sort is stable, so cards with equal times keep the
     * order in which chat cards and then group cards were added.
     */
    private void sortList(List<SummaryDataModel> list) {
        Collections.sort(list, (p1, p2) -> {
            if (p1.getLastUpdateTime() > p2.getLastUpdateTime()) {
                return -1;
            } else if (p1.getLastUpdateTime() < p2.getLastUpdateTime()) {
                return 1;
            } else {
                return 0;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs the marketing mission event on every resume, then loads without force, so a load
        // already running is left alone.
        Tools.setMarketingMissionLog(40, account);
        loadData(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only the change to visible triggers the log and a load; hiding the fragment does
        // nothing.
        if (!hidden) {
            Tools.setMarketingMissionLog(40, account);
            loadData(false);
        }
    }

    /**
     * Starts mRunnable on a new thread and shows the progress bar. With forceReload, as used by
     * the date cells, any previous thread is interrupted and replaced at once. mRunnable does not
     * test the interrupt flag, so a replaced run keeps going; the startTimeSelected comparisons
     * inside mRunnable are what keep its result off the screen. Without force, a new thread starts
     * only if none exists or the last one has finished, so calls made during a load are ignored.
     */
    private void loadData(boolean forceReload) {
        if (forceReload) {
            if (this.mLoadMySpaceSummaryThread != null) {
                try {
                    this.mLoadMySpaceSummaryThread.interrupt();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
            this.mLoadMySpaceSummaryThread = new Thread(mRunnable);
            this.mLoadMySpaceSummaryThread.start();
            showProgressBar(true);
        } else {
            if (this.mLoadMySpaceSummaryThread != null) {
                if (!this.mLoadMySpaceSummaryThread.isAlive()) {
                    this.mLoadMySpaceSummaryThread = new Thread(mRunnable);
                    this.mLoadMySpaceSummaryThread.start();
                    showProgressBar(true);
                }
            } else {
                this.mLoadMySpaceSummaryThread = new Thread(mRunnable);
                this.mLoadMySpaceSummaryThread.start();
                showProgressBar(true);
            }
        }
    }

    /**
     * Labels each date cell with its weekday ("E") and day of month ("d") in the default locale,
     * and wires each cell's click. A click clears every highlight and colour, marks its own cell,
     * moves startTimeSelected and currentDate to its day, and forces a reload. The final
     * setDefaultDateState call restores the highlight for currentDate.
     */
    private void setDateBtn() {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("E", Locale.getDefault());
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("d", Locale.getDefault());
        // Example: if getDayStartTime(0) falls on a Wednesday the 15th, the Seven cell reads "Wed"
        // / "15" under an English locale. The Six cell, one day of 86,400,000 ms earlier, reads
        // "Tue" / "14".
        Timestamp timestamp0 = new Timestamp(getDayStartTime(0));
        String dayOfTheWeek = simpleDateFormat.format(timestamp0);
        String time = simpleDateFormat2.format(timestamp0);
        this.dateSevenWeek.setText(dayOfTheWeek);
        this.dateSevenDate.setText(time);
        this.dateSevenLayout.setOnClickListener(v -> {
            // Both clear calls run before the new highlight, so exactly one cell ends up selected
            // and coloured.
            clearAllDateSelected();
            clearAllDateColor();
            this.dateSevenDateBg.setSelected(true);
            this.dateSevenDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            this.startTimeSelected = getDayStartTime(0);
            this.currentDate = TIME.TODAY;
            // Forced, so a load still running for the previous day is replaced instead of blocking
            // this one.
            loadData(true);
        });

        Timestamp timestamp1 = new Timestamp(getDayStartTime(1));
        dayOfTheWeek = simpleDateFormat.format(timestamp1);
        time = simpleDateFormat2.format(timestamp1);
        this.dateSixWeek.setText(dayOfTheWeek);
        this.dateSixDate.setText(time);
        this.dateSixLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            this.dateSixDateBg.setSelected(true);
            this.dateSixDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            this.startTimeSelected = getDayStartTime(1);
            this.currentDate = TIME.ONE_DAY_AGO;
            loadData(true);
        });

        Timestamp timestamp2 = new Timestamp(getDayStartTime(2));
        dayOfTheWeek = simpleDateFormat.format(timestamp2);
        time = simpleDateFormat2.format(timestamp2);
        this.dateFiveWeek.setText(dayOfTheWeek);
        this.dateFiveDate.setText(time);
        this.dateFiveLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            this.dateFiveDateBg.setSelected(true);
            this.dateFiveDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            this.startTimeSelected = getDayStartTime(2);
            this.currentDate = TIME.TWO_DAY_AGO;
            loadData(true);
        });

        Timestamp timestamp3 = new Timestamp(getDayStartTime(3));
        dayOfTheWeek = simpleDateFormat.format(timestamp3);
        time = simpleDateFormat2.format(timestamp3);
        this.dateFourWeek.setText(dayOfTheWeek);
        this.dateFourDate.setText(time);
        this.dateFourLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            this.dateFourDateBg.setSelected(true);
            this.dateFourDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            this.startTimeSelected = getDayStartTime(3);
            this.currentDate = TIME.THREE_DAY_AGO;
            loadData(true);
        });

        Timestamp timestamp4 = new Timestamp(getDayStartTime(4));
        dayOfTheWeek = simpleDateFormat.format(timestamp4);
        time = simpleDateFormat2.format(timestamp4);
        this.dateThreeWeek.setText(dayOfTheWeek);
        this.dateThreeDate.setText(time);
        this.dateThreeLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            this.dateThreeDateBg.setSelected(true);
            this.dateThreeDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            this.startTimeSelected = getDayStartTime(4);
            this.currentDate = TIME.FOUR_DAY_AGO;
            loadData(true);
        });

        Timestamp timestamp5 = new Timestamp(getDayStartTime(5));
        dayOfTheWeek = simpleDateFormat.format(timestamp5);
        time = simpleDateFormat2.format(timestamp5);
        this.dateTwoWeek.setText(dayOfTheWeek);
        this.dateTwoDate.setText(time);
        this.dateTwoLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            this.dateTwoDateBg.setSelected(true);
            this.dateTwoDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            this.startTimeSelected = getDayStartTime(5);
            this.currentDate = TIME.FIVE_DAY_AGO;
            loadData(true);
        });

        Timestamp timestamp6 = new Timestamp(getDayStartTime(6));
        dayOfTheWeek = simpleDateFormat.format(timestamp6);
        time = simpleDateFormat2.format(timestamp6);
        this.dateOneWeek.setText(dayOfTheWeek);
        this.dateOneDate.setText(time);
        this.dateOneLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            this.dateOneDateBg.setSelected(true);
            this.dateOneDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            this.startTimeSelected = getDayStartTime(6);
            this.currentDate = TIME.SIX_DAY_AGO;
            loadData(true);
        });
        // Runs after all seven cells are labelled. It also resets startTimeSelected to the start
        // of the remembered day.
        setDefaultDateState();
    }

    /**
     * Appends one card per chat room that has messages on the selected day. The room list and each
     * room's messages are queried with the field startTimeSelected, while the parameter
     * selectedTime is only stamped on the cards; mRunnable compares the two after this call and
     * discards the list if they differ. Rooms whose contact is not found are skipped. A failure
     * while building one card is reported to Crashlytics and skips just that room.
     */
    private void handleChatRoomList(long selectedTime, List<SummaryDataModel> objectList) {
        if (dbManager == null) return;
        ArrayList<ChatRoom> chatRooms = new ArrayList<>();
        this.dbManager.getOneDayChatRoomList(chatRooms, this.startTimeSelected, true);
        for (ChatRoom chatRoom : chatRooms) {
            Contact contact = this.dbManager.getContactById(chatRoom.getContactId());
            if (contact == null) continue;
            Bitmap bitmap = ImageCache.getInstance().
                    getBitmap(PictureUtil.getThumbPath(contact.getAccountName(),
                                    "s", account),
                            String.valueOf(thumbSize));
            ArrayList<ChatMessage> chatMessages = this.dbManager.getSummaryChatMessages(contact, this.startTimeSelected);
            String name = contact.getNameForDisplay();
            List<ChatMessage> chatMessageList;
            // Only the last ten messages are kept. Example: with 25 messages, subList(15, 25)
            // keeps indices 15 to 24; with 7 messages all seven are kept. subList is a view over
            // chatMessages, and both lists are stored on the card.
            if (chatMessages.size() > 10) {
                chatMessageList = chatMessages.subList(chatMessages.size() - 10, chatMessages.size());
            } else if (chatMessages.size() > 0) {
                chatMessageList = chatMessages;
            } else {
                chatMessageList = new ArrayList<>();
            }
            // The card's sort key is the server time of the final message in the kept slice. It
            // stays 0 when the slice is empty, though such a room gets no card.
            long lastUpdateTime = 0;
            if (chatMessageList.size() > 0) {
                ChatMessage chatMessage = chatMessageList.get(chatMessageList.size() - 1);
                lastUpdateTime = chatMessage.getServerTime();
            }
            try {
                if (chatMessageList.size() > 0) {
                    SimpleAdapter mSimpleAdapter = handleChatRoomListItem(chatMessageList);
                    SummaryDataModel summaryBean = new SummaryDataModel(bitmap, name, mSimpleAdapter);
                    summaryBean.setmContact(contact);
                    summaryBean.setmChatRoom(chatRoom);
                    summaryBean.setDataType(1);
                    summaryBean.setmChatMessages(chatMessageList);
                    summaryBean.setmOriginChatMessageList(chatMessages);
                    summaryBean.setSelectedTime(selectedTime);
                    summaryBean.setLastUpdateTime(lastUpdateTime);
                    // A card is added only if at least one message produced visible text. A room
                    // whose messages are all of unlisted types, or whose text fails to parse,
                    // yields an empty adapter and no card.
                    if (mSimpleAdapter.getCount() > 0)
                        objectList.add(summaryBean);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Builds the list adapter shown inside a card. Each message becomes a row map, with its server
     * time formatted as "HH:mm" under the key "time" and its display text under "msg", bound to
     * the two text views of item_summary_chat_card_item. Messages whose text from getMsgContent is
     * empty get no row, so the row count can be less than the input size.
     */
    private SimpleAdapter handleChatRoomListItem(List<ChatMessage> chatMessageList) {
        String time = "time";
        String msg = "msg";
        List<Map<String, Object>> list = new ArrayList<>();
        int msgType;
        String msgBody;
        long createTime;
        for (int i = 0; i < chatMessageList.size(); i++) {
            msgType = chatMessageList.get(i).getMsgType();
            msgBody = chatMessageList.get(i).getMsg();
            createTime = chatMessageList.get(i).getServerTime();
            Timestamp timestamp = new Timestamp(createTime);
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String createdTime = simpleDateFormat.format(timestamp);
            String msgString = getMsgContent(msgType, msgBody);
            Map<String, Object> map = new HashMap<>();
            if (!msgString.isEmpty()) {
                map.put(time, String.valueOf(createdTime));
                map.put(msg, msgString);
                list.add(map);
            }
        }
        return new SimpleAdapter(getContext(), list,
                R.layout.item_summary_chat_card_item, new String[]{time, msg},
                new int[]{R.id.summaryTimeTxt, R.id.summaryMsgTxt}) {
            // Each row's height is forced to 20 dp in pixels. Example: at a display density of
            // 2.75, Math.round(20 * 2.75) = 55 px; at density 1.5 it is 30 px.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // fixed 20dp row height
                View view = super.getView(position, convertView, parent);
                Resources r = mContext.getResources();
                int px = Math.round(20 * r.getDisplayMetrics().density);
                ViewGroup.LayoutParams viewLayoutParams = view.getLayoutParams();
                viewLayoutParams.height = px;
                view.setLayoutParams(viewLayoutParams);
                return view;
            }
        };
    }

    /**
     * Turns a message type and body into one line of card text. Text messages are parsed through
     * MsgContentBean; the other listed types show a fixed string resource. Resources are read only
     * while isAdded() is true, because this runs on the loader thread and the fragment may have
     * been detached. Any type not listed, or any failure, gives an empty string, which tells the
     * callers to drop that row.
     */
    private String getMsgContent(int msgType, String message) {
        String msgString;
        switch (msgType) {
            case 0: // text
                // Starts empty, so a body that MsgContentBean cannot parse still yields "" and the
                // row is left out.
                msgString = "";
                try {
                    msgString = new MsgContentBean(message, 0, 0).getMsg();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 2: // image
                try {
                    if (isAdded()) {
                        msgString = getString(R.string.msg_send_image);
                    } else {
                        msgString = "";
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    msgString = "";
                }
                break;
            case 3: // voice
                try {
                    if (isAdded()) {
                        msgString = getString(R.string.msg_send_voice);
                    } else {
                        msgString = "";
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    msgString = "";
                }
                break;
            case 6: // video
                try {
                    if (isAdded()) {
                        msgString = getString(R.string.msg_send_video);
                    } else {
                        msgString = "";
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    msgString = "";
                }
                break;
            case 7: // gif
                try {
                    if (isAdded()) {
                        msgString = getString(R.string.you_send_gif);
                    } else {
                        msgString = "";
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    msgString = "";
                }
                break;
            case 8: // file
                try {
                    if (isAdded()) {
                        msgString = getString(R.string.msg_send_file);
                    } else {
                        msgString = "";
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    msgString = "";
                }
                break;
            case 33: // sticker
                try {
                    if (isAdded()) {
                        msgString = getString(R.string.msg_send_sticker);
                    } else {
                        msgString = "";
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    msgString = "";
                }
                break;
            case 34: // contact
                try {
                    if (isAdded()) {
                        msgString = getString(R.string.msg_send_contact);
                    } else {
                        msgString = "";
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    msgString = "";
                }
                break;
            // For 400, 401 and 402 the break sits inside both the try and the catch, so none of
            // them falls through into the next case.
            case 400: // removed
                try {
                    if (isAdded()) {
                        msgString = getString(R.string.removed_message);
                    } else {
                        msgString = "";
                    }
                    break;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    msgString = "";
                    break;
                }
            case 401: // expired
                try {
                    if (isAdded()) {
                        msgString = getString(R.string.expired_message);
                    } else {
                        msgString = "";
                    }
                    break;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    msgString = "";
                    break;
                }
            case 402: // decode failed
                try {
                    if (isAdded()) {
                        msgString = getString(R.string.decode_fail_message);
                    } else {
                        msgString = "";
                    }
                    break;
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    msgString = "";
                    break;
                }
            default:
                msgString = "";
                break;
        }

        return msgString;
    }

    /**
     * Group counterpart of handleChatRoomList. The group list uses the field startTimeSelected,
     * while each group's messages use the selectedTime parameter. Groups without messages are
     * skipped before their thumbnail is loaded. Cards get data type 2 and carry the group instead
     * of a contact and chat room.
     */
    private void handleGroupRoomList(long selectedTime, List<SummaryDataModel> objectList) {
        if (dbManager == null) return;
        ArrayList<GroupInfo> groupInfoList = new ArrayList<>();
        this.dbManager.getOneDayGroupList(groupInfoList, this.startTimeSelected, true);
        for (GroupInfo groupInfo : groupInfoList) {
            ArrayList<GroupChatMessage> chatMessages = this.dbManager.getSummaryGroupMessages(groupInfo, selectedTime);
            if (chatMessages.size() == 0) continue;
            // Group thumbnails are looked up by group id with the "s" size tag, under the same
            // size key as chat avatars.
            Bitmap bitmap = ImageCache.getInstance().
                    getBitmap(PictureUtil.getGroupThumbPath(getContext(), groupInfo.getId().toString(),
                                    "s", account),
                            String.valueOf(thumbSize));
            String name = groupInfo.getGroupName();
            List<GroupChatMessage> chatMessageList;
            if (chatMessages.size() > 10) {
                // Same trimming as for chat rooms: 14 messages keep subList(4, 14), which is the
                // last ten.
                chatMessageList = chatMessages.subList(chatMessages.size() - 10, chatMessages.size());
            } else if (chatMessages.size() > 0) {
                chatMessageList = chatMessages;
            } else {
                chatMessageList = new ArrayList<>();
            }
            long lastUpdateTime = 0;
            if (chatMessageList.size() > 0) {
                GroupChatMessage chatMessage = chatMessageList.get(chatMessageList.size() - 1);
                lastUpdateTime = chatMessage.getServerTime();
            }

            try {
                if (chatMessageList.size() > 0) {
                    SimpleAdapter mSimpleAdapter = handleGroupRoomListItem(chatMessageList);
                    SummaryDataModel summaryBean = new SummaryDataModel(bitmap, name, mSimpleAdapter);
                    summaryBean.setmGroupInfo(groupInfo);
                    summaryBean.setDataType(2);
                    summaryBean.setmGroupChatMessages(chatMessageList);
                    summaryBean.setmOriginGroupChatMessageList(chatMessages);
                    summaryBean.setSelectedTime(selectedTime);
                    summaryBean.setLastUpdateTime(lastUpdateTime);
                    if (mSimpleAdapter.getCount() > 0)
                        objectList.add(summaryBean);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Same row building as handleChatRoomListItem, for group messages: each row holds the "HH:mm"
     * server time and display text, rows with empty text are left out, and each row is forced to
     * 20 dp high.
     */
    private SimpleAdapter handleGroupRoomListItem(List<GroupChatMessage> chatMessageList) {
        String time = "time";
        String msg = "msg";
        List<Map<String, Object>> list = new ArrayList<>();
        int msgType;
        String msgBody;
        long createTime;
        for (int i = 0; i < chatMessageList.size(); i++) {
            msgType = chatMessageList.get(i).getMsgType();
            msgBody = chatMessageList.get(i).getMsg();
            createTime = chatMessageList.get(i).getServerTime();
            Timestamp timestamp = new Timestamp(createTime);
            @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String createdTime = simpleDateFormat.format(timestamp);
            String msgString = getMsgContent(msgType, msgBody);
            Map<String, Object> map = new HashMap<>();
            if (!msgString.isEmpty()) {
                map.put(time, String.valueOf(createdTime));
                map.put(msg, msgString);
                list.add(map);
            }
        }
        return new SimpleAdapter(getContext(), list,
                R.layout.item_summary_chat_card_item, new String[]{time, msg},
                new int[]{R.id.summaryTimeTxt, R.id.summaryMsgTxt}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // fixed 20dp row height
                View view = super.getView(position, convertView, parent);
                Resources r = mContext.getResources();
                int px = Math.round(20 * r.getDisplayMetrics().density);
                ViewGroup.LayoutParams viewLayoutParams = view.getLayoutParams();
                viewLayoutParams.height = px;
                view.setLayoutParams(viewLayoutParams);
                return view;
            }
        };
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void showNoDataLayout() {
        // INVISIBLE rather than GONE keeps the list's place in the layout while the empty-state
        // text shows.
        this.noDataLayout.setVisibility(View.VISIBLE);
        this.mChatMessageRecyclerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Both branches require an active view and a found progress bar, so calls made before
     * onViewCreated or after onDestroyView do nothing.
     */
    private void showProgressBar(boolean show) {
        if (show) {
            if (this.isFragmentActive && this.progressBar != null) {
                this.progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (this.isFragmentActive && this.progressBar != null) {
                this.progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loader body, run on the thread started by loadData. It snapshots startTimeSelected, builds
     * chat cards and then group cards, and after each stage returns without output if the
     * selection has changed. The sorted list goes into the GlobalData cache before the last
     * comparison. So the cache can hold a list for a day the user has just left, while the handler
     * message is posted only if the day still matches.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            long tempSelectedTime = startTimeSelected;
            ArrayList<SummaryDataModel> summaryDataList = new ArrayList<>();
            handleChatRoomList(tempSelectedTime, summaryDataList);
            if (tempSelectedTime != startTimeSelected) return;
            handleGroupRoomList(tempSelectedTime, summaryDataList);
            if (tempSelectedTime != startTimeSelected) return;
            sortList(summaryDataList);
            GlobalData.getInstance(account).setSummaryDataList(summaryDataList);
            Message msg = new Message();
            msg.what = REFRESH_SUMMARY_CHAT_ADAPTER;
            msg.obj = summaryDataList;
            if (tempSelectedTime != startTimeSelected) return;
            mHandler.sendMessage(msg);
        }
    };
    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that constructs the fragment. handleMessage runs there, not on the loader thread, and it is
     * the only place the card adapter is created or given data.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PRELOAD_SUMMARY_CHAT_ADAPTER:
                    // The first binding creates the adapter and its click listener, which opens
                    // the detail dialog for the tapped card. Later bindings reuse the adapter with
                    // new data and set it on the RecyclerView again.
                    List<SummaryDataModel> tmpSummaryList = (List<SummaryDataModel>) msg.obj;
                    if (mSummaryChatCardAdapter == null) {
                        mSummaryChatCardAdapter = new SummaryChatCardAdapter(getContext(),
                                tmpSummaryList, account);
                        mSummaryChatCardAdapter.setOnItemClickListener(((view, obj, position) -> goChatCardDetailDialog(obj)));
                        mChatMessageRecyclerView.setAdapter(mSummaryChatCardAdapter);
                    } else {
                        mSummaryChatCardAdapter.setSummaryChatCardAdapter(getContext(),
                                tmpSummaryList);
                        mChatMessageRecyclerView.setAdapter(mSummaryChatCardAdapter);
                    }
                    // falls through to update the list visibility
                case REFRESH_SUMMARY_CHAT_ADAPTER:
                    List<SummaryDataModel> summaryList = (List<SummaryDataModel>) msg.obj;
                    // Drops a list made for a day other than the one now selected, judged by the
                    // first card's selectedTime. Returning here skips the progress-bar update,
                    // which the newer load performs. An empty list carries no time, so it always
                    // passes and shows the empty state.
                    if (summaryList.size() > 0 && summaryList.get(0).getSelectedTime() != startTimeSelected) return;
                    if (summaryList.size() == 0) {
                        showNoDataLayout();
                    } else {
                        // Hides the empty state and shows the list, building the adapter on first
                        // use just as the PRELOAD branch does.
                        noDataLayout.setVisibility(View.INVISIBLE);
                        mChatMessageRecyclerView.setVisibility(View.VISIBLE);
                        if (mSummaryChatCardAdapter == null) {
                            mSummaryChatCardAdapter = new SummaryChatCardAdapter(getContext(),
                                    summaryList, account);
                            mSummaryChatCardAdapter.setOnItemClickListener(((view, obj, position) -> goChatCardDetailDialog(obj)));
                            mChatMessageRecyclerView.setAdapter(mSummaryChatCardAdapter);
                        } else {
                            mSummaryChatCardAdapter.setSummaryChatCardAdapter(getContext(),
                                    summaryList);
                            mChatMessageRecyclerView.setAdapter(mSummaryChatCardAdapter);
                        }
                    }
                    showProgressBar(false);
                    break;
                default:
                    showProgressBar(false);
                    break;
            }
        }
    };

    /**
     * Opens a full-width, title-less dialog with a transparent background for one card. The header
     * shows the card's name and an avatar chosen by data type: 1 uses the contact, anything else
     * the group. The body gets 70% of the screen height from MainActivity's window manager, or 400
     * dp when that manager is null. Example: heightPixels 2400 gives (int) (2400 * 0.7) = 1680 px.
     * Its callback opens the action sheet for the message the user picks.
     */
    private void goChatCardDetailDialog(SummaryDataModel summaryBean) {
        cardDetailDialog = new Dialog(mContext);
        cardDetailDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        cardDetailDialog.setContentView(R.layout.summary_detail_item);
        cardDetailDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        cardDetailDialog.setCancelable(true);
        // A copy of the window attributes with MATCH_PARENT width. It is applied only after
        // show(), once the dialog is on screen.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        if (cardDetailDialog.getWindow() != null) {
            layoutParams.copyFrom(cardDetailDialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            DisplayMetrics metrics = new DisplayMetrics();

            ImageView postCreatorImg = cardDetailDialog.findViewById(R.id.postCreatorImg);
            TextView summarySendToTxt = cardDetailDialog.findViewById(R.id.summarySendToTxt);
            summarySendToTxt.setText(summaryBean.getmName());
            if (summaryBean.getDataType() == 1) {
                setChatRoomThumbView(summaryBean.getmContact(), postCreatorImg);
            } else {
                setGroupThumbView(summaryBean.getmGroupInfo(), postCreatorImg);
            }

            int mDialogHeight;

            if (MainActivity.getInstance().getWindowManager() != null) {
                MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                mDialogHeight = (int) (metrics.heightPixels * 0.7);
            } else {
                mDialogHeight = Tools.dpToPx(400);
            }

            CustomSummaryDialogView customSummaryDialogLayout = cardDetailDialog.findViewById(R.id.customSummaryDialogLayout);
            customSummaryDialogLayout.init(getContext(), summaryBean, mDialogHeight,
                    obj -> showBottomSheetDialog(obj));
            customSummaryDialogLayout.invalidate();
            cardDetailDialog.show();
            cardDetailDialog.getWindow().setAttributes(layoutParams);
        }
    }

    /**
     * Bot contacts load a remote thumbnail from ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/"
     * + the photo key, or a themed default avatar when there is no key. Other contacts use the
     * cached local "s" thumbnail when a photo key is set and the file exists. Otherwise, or when
     * the bitmap cannot be read, they get an image from ImageCache.getPhoto built from the account
     * and display name.
     */
    private void setChatRoomThumbView(Contact contact, ImageView imageView) {
        if (contact.isBotAccount()) {
            if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                Tools.displayOfficialThumb(mContext, imageView,
                        ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey());
            } else {
                imageView.setImageResource(Tools.getResourceId(mContext, R.attr.drawable_avatar_offcial));
            }
        } else {
            if (contact.getPhotoKey() != null &&
                    !contact.getPhotoKey().isEmpty() &&
                    PictureUtil.checkPhotoExists(
                            PictureUtil.getThumbPath(contact.getAccountName(),
                                    "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(
                        PictureUtil.getThumbPath(contact.getAccountName(),
                                "s", account),
                        String.valueOf(46));
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
                }
            } else {
                imageView.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
            }
        }
    }

    /**
     * Same fallback chain for groups, using the "m" size tag of the group thumbnail, and
     * ImageCache.getGroupPhoto built from the group id and title.
     */
    private void setGroupThumbView(GroupInfo groupInfo, ImageView imageView) {
        if (groupInfo.getPhotoKey() != null &&
                !groupInfo.getPhotoKey().isEmpty() &&
                PictureUtil.checkPhotoExists(
                        PictureUtil.getGroupThumbPath(this.mContext,
                                String.valueOf(groupInfo.getId()),
                                "m", account))) {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(
                    PictureUtil.getGroupThumbPath(this.mContext,
                            String.valueOf(groupInfo.getId()),
                            "m", account),
                    String.valueOf(46));
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setImageBitmap(ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle()));
            }
        } else {
            imageView.setImageBitmap(ImageCache.getInstance().getGroupPhoto(groupInfo.getId(), groupInfo.getTitle()));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts a loader that may still be running; as noted for loadData, mRunnable itself
        // does not test the flag.
        if (this.mLoadMySpaceSummaryThread != null) {
            this.mLoadMySpaceSummaryThread.interrupt();
        }
    }

    interface OnMySpaceFragmentInteractionListener {
    }

    /**
     * Callbacks the host activity provides. Of these, this class calls forwardMessage,
     * showSavedSuccessfullyToast and showErrorToast.
     */
    public interface OnSummaryFragmentInteractionListener {
        void onOpenFile(File file, String file_type);

        void onShowImageDetail(SafeBoxMessageBean imageMessageBean);

        void onPlayVideoUri(Uri videoUri, SafeBoxMessageBean videoMessageBean);

        void showProgressDialog();

        void hideProgressDialog();

        void showSavedSuccessfullyToast();

        void showErrorToast();

        void forwardMessage(Object obj);
    }

    /**
     * Records the group in DataManager before starting the room activity, which receives only the
     * group id. It dismisses cardDetailDialog, so a detail dialog must have been opened.
     */
    private void goGroupChatRoom(GroupInfo groupInfo) {
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(mContext, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        this.cardDetailDialog.dismiss();
        this.mContext.startActivity(intent);
    }

    /**
     * Chat rooms of type 2 open AnnounceRoomActivity, even with a null contact. Other rooms need a
     * contact and open DefaultChatRoomActivity. Both paths dismiss cardDetailDialog before
     * starting.
     */
    public void goChatRoom(Contact contact, ChatRoom chatRoom) {
        if (chatRoom != null && chatRoom.getType() == 2) {
            Intent intent = new Intent(this.mContext, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            this.cardDetailDialog.dismiss();
            this.mContext.startActivity(intent);
        } else {
            if (contact == null) return;
            Intent intent = new Intent(this.mContext, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            this.cardDetailDialog.dismiss();
            this.mContext.startActivity(intent);
        }
    }

    /**
     * Highlights the cell for currentDate and recomputes startTimeSelected for that day from the
     * current getDayStartTime result, so the kept start time follows the present start value.
     */
    private void setDefaultDateState() {
        switch (this.currentDate) {
            case TODAY:
                this.dateSevenDateBg.setSelected(true);
                this.dateSevenDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                this.startTimeSelected = getDayStartTime(0);
                break;
            case ONE_DAY_AGO:
                this.dateSixDateBg.setSelected(true);
                this.dateSixDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                this.startTimeSelected = getDayStartTime(1);
                break;
            case TWO_DAY_AGO:
                this.dateFiveDateBg.setSelected(true);
                this.dateFiveDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                this.startTimeSelected = getDayStartTime(2);
                break;
            case THREE_DAY_AGO:
                this.dateFourDateBg.setSelected(true);
                this.dateFourDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                this.startTimeSelected = getDayStartTime(3);
                break;
            case FOUR_DAY_AGO:
                this.dateThreeDateBg.setSelected(true);
                this.dateThreeDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                this.startTimeSelected = getDayStartTime(4);
                break;
            case FIVE_DAY_AGO:
                this.dateTwoDateBg.setSelected(true);
                this.dateTwoDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                this.startTimeSelected = getDayStartTime(5);
                break;
            case SIX_DAY_AGO:
                this.dateOneDateBg.setSelected(true);
                this.dateOneDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                this.startTimeSelected = getDayStartTime(6);
                break;
        }
    }

    /**
     * Maps a start time back to a day offset by exact equality with getDayStartTime(1) through
     * getDayStartTime(6). Anything that matches none of them, including today's start, becomes
     * TODAY. Example: a value equal to getDayStartTime(3) gives THREE_DAY_AGO. If getStartTime has
     * since moved to a new value, no offset matches and TODAY is returned.
     */
    private TIME getCurrentDate(long startTime) {
        if (startTime == getDayStartTime(1)) {
            return TIME.ONE_DAY_AGO;
        } else if (startTime == getDayStartTime(2)) {
            return TIME.TWO_DAY_AGO;
        } else if (startTime == getDayStartTime(3)) {
            return TIME.THREE_DAY_AGO;
        } else if (startTime == getDayStartTime(4)) {
            return TIME.FOUR_DAY_AGO;
        } else if (startTime == getDayStartTime(5)) {
            return TIME.FIVE_DAY_AGO;
        } else if (startTime == getDayStartTime(6)) {
            return TIME.SIX_DAY_AGO;
        } else {
            return TIME.TODAY;
        }
    }

    /**
     * Clears the selected state of all seven background images, removing the highlight from every
     * cell before one is marked again.
     */
    private void clearAllDateSelected() {
        this.dateOneDateBg.setSelected(false);
        this.dateTwoDateBg.setSelected(false);
        this.dateThreeDateBg.setSelected(false);
        this.dateFourDateBg.setSelected(false);
        this.dateFiveDateBg.setSelected(false);
        this.dateSixDateBg.setSelected(false);
        this.dateSevenDateBg.setSelected(false);
    }

    private void clearAllDateColor() {
        this.dateOneDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        this.dateTwoDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        this.dateThreeDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        this.dateFourDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        this.dateFiveDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        this.dateSixDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        this.dateSevenDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
    }

    /**
     * Subtracts whole days of 86,400,000 ms from ConstantUtil.getStartTime(). Example: minusDay 3
     * subtracts 259,200,000 ms, and minusDay 0 returns the start time unchanged. The long literal
     * keeps the product in long arithmetic.
     */
    private long getDayStartTime(int minusDay) {
        return ConstantUtil.getStartTime().getTime() - (minusDay * 86400000L);
    }

    /**
     * Opens the per-message action sheet that the detail dialog's callback asks for, collapsing
     * the in-layout sheet first if it is expanded. Reminder, forward and safe-box entries are
     * hidden for GIF messages, and reminder alone is also hidden when Tools.isSupportReminder() is
     * false; go-to-room, delete and cancel always show. A new BottomSheetDialog is built each time
     * and the field is reset to null on dismiss, which is why every action checks it for null
     * before dismissing.
     */
    private void showBottomSheetDialog(Object obj) {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.summary_sheet_list, null);

        view.findViewById(R.id.lyt_reminder).setOnClickListener(v -> reminderClicked(obj));

        view.findViewById(R.id.lyt_forward).setOnClickListener(v -> forwardClicked(obj));

        view.findViewById(R.id.lyt_safebox).setOnClickListener(v -> addToSafeBoxClicked(obj));

        // GIF messages (type 7) can't be reminded, forwarded or saved
        if (obj instanceof ChatMessage) {
            if (((ChatMessage) obj).getMsgType() == 7) {
                view.findViewById(R.id.lyt_reminder).setVisibility(View.GONE);
                view.findViewById(R.id.lyt_forward).setVisibility(View.GONE);
                view.findViewById(R.id.lyt_safebox).setVisibility(View.GONE);
            }
        } else if (obj instanceof GroupChatMessage) {
            if (((GroupChatMessage) obj).getMsgType() == 7) {
                view.findViewById(R.id.lyt_reminder).setVisibility(View.GONE);
                view.findViewById(R.id.lyt_forward).setVisibility(View.GONE);
                view.findViewById(R.id.lyt_safebox).setVisibility(View.GONE);
            }
        }

        if (!Tools.isSupportReminder()) {
            view.findViewById(R.id.lyt_reminder).setVisibility(View.GONE);
        }

        view.findViewById(R.id.lyt_go_to_chat_room).setOnClickListener(v -> goToChatRoomClicked(obj));

        view.findViewById(R.id.lyt_delete).setOnClickListener(v -> deleteClicked(obj));

        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> mBottomSheetDialog.dismiss());

        mBottomSheetDialog = new BottomSheetDialog(mContext);
        mBottomSheetDialog.setContentView(view);

        if (mBottomSheetDialog.getWindow() != null)
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }


    /**
     * Re-reads the message by global id, so a message removed since the card was built shows an
     * alert instead. A group message gets the topic "chatroom#" plus its group id. A chat message
     * gets the contact's account name, found through its chat room, and nothing opens if the room
     * or contact is gone. The action sheet is dismissed in every case.
     */
    private void reminderClicked(Object obj) {
        Log.writeEventLogToFireBase(Log.k_safe_box_reminder, null,
                getContext());
        BaseMessageBean messageBean;
        boolean isGroupMsg = obj instanceof GroupChatMessage;

        if (isGroupMsg) {
            messageBean = this.dbManager.getGroupMessageByGlobalId(((GroupChatMessage) obj).getGlobalId(), true);
        } else {
            messageBean = this.dbManager.getMessageByGlobalId(((ChatMessage) obj).getGlobalId(), true);
        }

        if (messageBean != null) {
            if (isGroupMsg) {
                showReminderBottomSheet(messageBean, "chatroom#" + ((GroupChatMessage) obj).getGroupId());
            } else {
                ChatRoom chatRoom = this.dbManager.getChatRoomByID(((ChatMessage)obj).getChatRoomId());
                if (chatRoom != null) {
                    Contact contact = this.dbManager.getContactById(chatRoom.getContactId());
                    if (contact != null) {
                        showReminderBottomSheet(messageBean, contact.getAccountName());
                    }
                }
            }
        } else {
            showAlertDialog();
        }

        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
    }

    private void showAlertDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle("")
                .setMessage(R.string.search_message_disappeared)
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    /**
     * Builds the reminder choice sheet. Each preset label uses DataGenerator.getTimeName with a
     * millisecond duration that matches the minutes passed to setReminder. Each choice dismisses
     * the sheet and calls setReminder with a scheduleTime of -1. Customize opens the date and time
     * picker instead.
     */
    private void showReminderBottomSheet(Object obj, String topic) {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.reminder_me_sheet_list_old, null);

        TextView inFiveMinTxt = view.findViewById(R.id.lyt_inFiveMinTxt);
        // 300,000 ms = 5 × 60,000, matching the 5 passed by the lyt_inFiveMin click. The later
        // labels pair 900,000 with 15, 3,600,000 with 60, 10,800,000 with 180, 21,600,000 with 360
        // and 43,200,000 with 720.
        inFiveMinTxt.setText(getString(R.string.text_remind_selection,
                DataGenerator.getTimeName(300000L)));
        TextView inFifteenMinTxt = view.findViewById(R.id.lyt_inFifteenMinTxt);
        inFifteenMinTxt.setText(getString(R.string.text_remind_selection,
                DataGenerator.getTimeName(900000L)));
        TextView inAnHourTxt = view.findViewById(R.id.lyt_inAnHourTxt);
        inAnHourTxt.setText(getString(R.string.text_remind_selection,
                DataGenerator.getTimeName(3600000L)));
        TextView inThreeHoursTxt = view.findViewById(R.id.lyt_inThreeHoursTxt);
        inThreeHoursTxt.setText(getString(R.string.text_remind_selection,
                DataGenerator.getTimeName(10800000L)));
        TextView inSixHoursTxt = view.findViewById(R.id.lyt_inSixHoursTxt);
        inSixHoursTxt.setText(getString(R.string.text_remind_selection,
                DataGenerator.getTimeName(21600000L)));
        TextView inTwelveHoursTxt = view.findViewById(R.id.lyt_inTwelveHoursTxt);
        inTwelveHoursTxt.setText(getString(R.string.text_remind_selection,
                DataGenerator.getTimeName(43200000L)));

        view.findViewById(R.id.lyt_inFiveMin).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(5, obj, topic, (obj instanceof GroupChatMessage), -1);
        });

        view.findViewById(R.id.lyt_inFifteenMin).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(15, obj, topic, (obj instanceof GroupChatMessage), -1);
        });

        view.findViewById(R.id.lyt_inAnHour).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(60, obj, topic, (obj instanceof GroupChatMessage), -1);
        });

        view.findViewById(R.id.lyt_inThreeHours).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(180, obj, topic, (obj instanceof GroupChatMessage), -1);
        });

        view.findViewById(R.id.lyt_inSixHours).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(360, obj, topic, (obj instanceof GroupChatMessage), -1);
        });

        view.findViewById(R.id.lyt_inTwelveHours).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(720, obj, topic, (obj instanceof GroupChatMessage), -1);
        });

        view.findViewById(R.id.lyt_customize).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            customizeClicked(obj, topic, obj instanceof GroupChatMessage);
        });

        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
        });

        mReminderBottomSheetDialog = new BottomSheetDialog(mContext);
        mReminderBottomSheetDialog.setContentView(view);
        // FLAG_TRANSLUCENT_STATUS is added only on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && mReminderBottomSheetDialog.getWindow() != null)
            mReminderBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mReminderBottomSheetDialog.show();
        mReminderBottomSheetDialog.setOnDismissListener(dialog -> mReminderBottomSheetDialog = null);
    }

    /**
     * Turns a choice into a delay and an absolute time. The six preset minute values map to fixed
     * millisecond delays counted from SyncTimeUtil.getTime(). The value 1000 marks a picked time:
     * scheduleTime is absolute and the delay is its distance from now. Example: a pick two hours
     * ahead gives triggerIn 7,200,000. Any other minutes value leaves triggerIn at 0. The
     * message's note type is set to 1 in the database before the request and whatever its outcome.
     * A server reminder is created only when triggerIn is positive.
     */
    private void setReminder(int minutes, Object obj, String topic, boolean isGroupMsg, long scheduleTime) {
        long rowID = isGroupMsg ?
                ((GroupChatMessage) obj).getId() : ((ChatMessage) obj).getId();
        long globalID = isGroupMsg ?
                ((GroupChatMessage) obj).getGlobalId() : ((ChatMessage) obj).getGlobalId();
        long chatRoomID = isGroupMsg ?
                ((GroupChatMessage) obj).getGroupId() : ((ChatMessage) obj).getChatRoomId();

        long triggerIn = 0;

        long remindTime = 0;

        switch (minutes) {
            case 5:
                triggerIn = 300000L;
                remindTime = SyncTimeUtil.getTime() + triggerIn;
                break;
            case 15:
                triggerIn = 900000L;
                remindTime = SyncTimeUtil.getTime() + triggerIn;
                break;
            case 60:
                triggerIn = 3600000L;
                remindTime = SyncTimeUtil.getTime() + triggerIn;
                break;
            case 180:
                triggerIn = 10800000L;
                remindTime = SyncTimeUtil.getTime() + triggerIn;
                break;
            case 360:
                triggerIn = 21600000L;
                remindTime = SyncTimeUtil.getTime() + triggerIn;
                break;
            case 720:
                triggerIn = 43200000L;
                remindTime = SyncTimeUtil.getTime() + triggerIn;
                break;
            case 1000:
                // customized mode
                triggerIn = scheduleTime - SyncTimeUtil.getTime();
                remindTime = scheduleTime;
                break;
        }

        if (isGroupMsg) {
            SecureCommDBManager.getInstance(account).updateGroupMessageNoteType(rowID, 1);
        } else {
            SecureCommDBManager.getInstance(account).updateMessageNoteType(rowID, 1);
        }
        // The server topic comes from getReminderTopic, looked up from the room id; it is null
        // when the room or group is missing.
        String mapTopic = getReminderTopic(isGroupMsg, chatRoomID);

        // setup server remind me
        if (triggerIn > 0) {
            // remindTime is assigned in several branches, so it is not effectively final; this
            // copy is what the lambda below can capture.
            long timeNow = remindTime;
            // The request runs on the RxJava io scheduler, and its result is handled on the
            // Android main thread. Status 1 shows a confirmation with remindTime as "yyyy-MM-dd
            // HH:mm" and logs the event. Any other status shows an error toast with that status,
            // and a thrown error shows one with -1.
            AccountManager.getInstance().createReminder(
                    PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                    account, mapTopic,
                    globalID, 1, triggerIn, true)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object -> {
                        int status = object.optInt("status", 0);
                        switch (status) {
                            case 1:
                                @SuppressLint("SimpleDateFormat") String dateString = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(timeNow));
                                showAlertDialog(getString(R.string.title_note),
                                        getString(R.string.text_remind_added, dateString),
                                        R.string.btn_remind_ok);
                                Log.writeEventLogToFireBase(Log.K_set_reminder,
                                        null,
                                        mContext);
                                Tools.setMarketingMissionLog(8, account);
                                break;
                            default:

                                showErrorToast(status);
                                break;
                        }
                    }, throwable -> showErrorToast(-1));
        }
    }

    /**
     * Builds the reminder topic. A group gives "chatroom/<group id>/MessageBox", for example
     * "chatroom/42/MessageBox" for group 42. A chat gives "user/<own account name>/MessageBox"
     * from the chat room's own contact. Returns null if the group, the chat room or its own
     * contact cannot be found.
     */
    private String getReminderTopic(boolean isGroupMsg, long roomId) {
        String mapTopic = null;
        if (isGroupMsg) {
            GroupInfo groupInfo
                    = SecureCommDBManager.getInstance(account)
                    .getGroupInfoById(roomId);
            if (groupInfo != null) {
                mapTopic = String.format("chatroom/%s/MessageBox", groupInfo.getId());
            }
        } else {
            ChatRoom chatRoom
                    = SecureCommDBManager.getInstance(account)
                    .getChatRoomByID(roomId);
            if (chatRoom != null) {
                if (chatRoom.getOwnContact() != null) {
                    mapTopic = String.format("user/%s/MessageBox", chatRoom.getOwnContact().getAccountName());
                }
            }
        }
        return mapTopic;
    }

    /**
     * With a network connection, the service-error text carries the status, e.g. the error text
     * followed by "(-1)" after a thrown error. Without one, a fixed unstable-network message is
     * shown and the status is not used.
     */
    public void showErrorToast(int status) {
        if (SecureCommApplication.isNetworkConnected()) {
            showToast(getString(R.string.info_service_error) + "(" + status + ")");
        } else {
            showToast(R.string.network_connection_unstable_try_again, Toast.LENGTH_SHORT);
        }

    }

    /**
     * Posts to the UI thread through AndroidUtilities, so it can be called from any thread; the
     * toast is skipped once the activity is finishing.
     */
    public void showToast(int msgID, int toastLength) {
        AndroidUtilities.runOnUIThread(() -> {
            if (getActivity().isFinishing()) {
                return;
            }
            Toast.makeText(mContext, this.getString(msgID), toastLength).show();
        });
    }

    /**
     * String variant of the toast above. It is always short and uses the same UI-thread posting
     * and finishing check.
     */
    public void showToast(String msg) {
        AndroidUtilities.runOnUIThread(() -> {
            if (getActivity().isFinishing()) {
                return;
            }
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * Framework AlertDialog with an optional title. The positive button is recoloured after
     * show(), because AlertDialog returns its buttons from getButton only once the dialog has been
     * created.
     */
    private void showAlertDialog(String title, String message, int btn_msgID) {
        android.app.AlertDialog mDialog = new android.app.AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(btn_msgID, null)
                .setCancelable(true)
                .show();
        Button positive = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setTextColor(Tools.getAttrColor(mContext, R.attr.color_text_highlight));
    }

    private String getNotifyText(String streamName, int streamFeedType, String name) {
        String showText = getString(R.string.btn_reminder) + ": " + getString(R.string.notify_msg);
        if (PreferenceUtil.getInstance().getNotifyMode(name) == 2) {
            showText = getString(R.string.btn_reminder) + ": " +
                    DataGenerator.getFullDisplayText(streamName, streamFeedType);
        }
        return showText;
    }

    protected void customizeClicked(Object o, String topic, boolean isGroupMsg) {
        showReminderScheduleTimeSelector(o, topic, isGroupMsg);
    }

    /**
     * Custom reminder picker with three NumberPickers: a day from 30 entries labelled by
     * Tools.getDateDisplayStr, an hour from 0 to 23 and a minute from 0 to 59. Hour and minute
     * start ten minutes from now, and the day picker keeps its default index 0. The dialog cannot
     * be cancelled from outside, only through its buttons, and both buttons are recoloured after
     * show().
     */
    private void showReminderScheduleTimeSelector(Object object, String topic, boolean isGroupMsg) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.schedule_time_picker, null);

        Calendar c = Calendar.getInstance();

        NumberPicker dateInput = view.findViewById(R.id.numberPicker1);
        NumberPicker timeInputHr = view.findViewById(R.id.numberPicker2);
        NumberPicker timeInputMin = view.findViewById(R.id.numberPicker3);

        dateInput.setMinValue(0);
        dateInput.setMaxValue(29);
        dateInput.setDisplayedValues(Tools.getDateDisplayStr());
        // Example: at 14:52 the pickers start at hour 15 and minute 2.
        c.add(Calendar.MINUTE, 10);
        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        timeInputHr.setMinValue(0);
        timeInputHr.setMaxValue(23);
        timeInputHr.setDisplayedValues(Tools.getNumberDisplayStr(24));
        timeInputHr.setValue(hour);

        timeInputMin.setMinValue(0);
        timeInputMin.setMaxValue(59);
        timeInputMin.setDisplayedValues(Tools.getNumberDisplayStr(60));
        timeInputMin.setValue(minute);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
        dialogBuilder.setTitle(getString(R.string.text_reminder_me));
        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(false)
                .setPositiveButton(getString(R.string.btn_done), (dialog, id) -> {
                    Calendar c1 = Calendar.getInstance();
                    int selectedHour = timeInputHr.getValue();
                    int selectedMin = timeInputMin.getValue();
                    // Index 0 means today and keeps the calendar's current date. Any other index
                    // is read from its label, split on "-" into year, month and day, with the
                    // month reduced by one because Calendar months start at 0. The five-argument
                    // set leaves seconds and milliseconds as they were at the moment of tapping.
                    if (dateInput.getValue() > 0) {
                        String dateStr = dateInput.getDisplayedValues()[dateInput.getValue()];
                        c1.set(Integer.parseInt(dateStr.split("-")[0]), Integer.parseInt(dateStr.split("-")[1]) - 1, Integer.parseInt(dateStr.split("-")[2]), selectedHour, selectedMin);
                    } else {
                        c1.set(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DATE), selectedHour, selectedMin);
                    }
                    long reminderTime = c1.getTimeInMillis();
                    // Past times are rejected with an alert and no reminder is set. Valid ones go
                    // to setReminder with the custom code 1000 and the absolute time.
                    if (checkReminderTimeValid(reminderTime)) {
                        setReminder(1000, object, topic, isGroupMsg, reminderTime);
                    }
                })
                .setNegativeButton(getString(R.string.btn_cancel), (dialog, id) -> dialog.cancel());

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        Button negative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negative.setTextColor(Tools.getAttrColor(mContext, R.attr.color_text_highlight));
        Button positive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positive.setTextColor(Tools.getAttrColor(mContext, R.attr.color_text_highlight));
    }

    /**
     * Returns false and shows an alert when the time is earlier than SyncTimeUtil.getTime(); the
     * same time or later passes.
     */
    private boolean checkReminderTimeValid(long reminderTime) {
        boolean bool = true;
        if (reminderTime < SyncTimeUtil.getTime()) {
            showAlertDialog(getString(R.string.btn_reminder),
                    getString(R.string.text_reminder_time_invalid),
                    R.string.btn_ok);
            bool = false;
        }
        return bool;
    }

    private boolean checkTaskTimeValid(long reminderTime) {
        boolean bool = true;
        if (reminderTime < SyncTimeUtil.getTime() + 480000L) {
            showAlertDialog(getString(R.string.title_schedule),
                    getString(R.string.text_schedule_time_invalid),
                    R.string.btn_ok);
            bool = false;
        }
        return bool;
    }

    /**
     * Re-reads the message by global id and opens its room scrolled to that message. A group
     * message needs its group to still exist. A chat message needs its chat room; the contact is
     * then looked up and handed to goChatRoom. A missing message or group shows the not-found
     * dialog, while a missing chat room does nothing. The action sheet is dismissed in every case,
     * and the detail dialog stays open.
     */
    private void goToChatRoomClicked(Object obj) {

        Log.writeEventLogToFireBase(Log.k_safe_box_go_to_room,
                null, getContext());

        BaseMessageBean messageBean;
        boolean isGroupMessage = obj instanceof GroupChatMessage;
        if (isGroupMessage) {
            messageBean = this.dbManager.getGroupMessageByGlobalId(((GroupChatMessage) obj).getGlobalId(), true);
        } else {
            messageBean = this.dbManager.getMessageByGlobalId(((ChatMessage) obj).getGlobalId(), true);
        }

        if (messageBean == null) {
            showMessageNotExistsDialog();
        } else {
            if (isGroupMessage) {
                GroupInfo groupInfo = this.dbManager.getGroupInfoById(((GroupChatMessage) obj).getGroupId());
                if (groupInfo == null) {
                    showMessageNotExistsDialog();
                } else {
                    goGroupChatRoom(groupInfo, ((GroupChatMessage) messageBean).getId());
                }
            } else {
                if (messageBean instanceof ChatMessage) {
                    ChatRoom chatRoom = this.dbManager.getChatRoomByID(((ChatMessage) obj).getChatRoomId());
                    if (chatRoom != null) {
                        Contact contact = this.dbManager.getContactById(chatRoom.getContactId());
                        goChatRoom(contact, chatRoom, ((ChatMessage) messageBean).getId());
                    }
                } else {
                    showMessageNotExistsDialog();
                }
            }
        }

        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
    }

    private void showMessageNotExistsDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle("")
                .setMessage(getString(R.string.search_message_disappeared))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    /**
     * Announcement rooms (type 2) open without the message id. Other rooms receive the row id
     * under KEY_MSG_ID and KEY_SCROLL_TYPE 3, so DefaultChatRoomActivity can jump to it. Unlike
     * the two-argument overload, this one leaves cardDetailDialog open.
     */
    public void goChatRoom(Contact contact, ChatRoom chatRoom, long rowID) {
        if (chatRoom != null && chatRoom.getType() == 2) {
            Intent intent = new Intent(mContext, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            mContext.startActivity(intent);
        } else {
            if (contact == null) return;
            Intent intent = new Intent(mContext, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            intent.putExtra("KEY_MSG_ID", rowID);
            intent.putExtra("KEY_SCROLL_TYPE", 3);
            mContext.startActivity(intent);
        }
    }

    /**
     * Group variant: stores the group in DataManager, then passes the group id, the row id and
     * KEY_SCROLL_TYPE 3.
     */
    private void goGroupChatRoom(GroupInfo groupInfo, long rowID) {
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(mContext, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        intent.putExtra("KEY_MSG_ID", rowID);
        intent.putExtra("KEY_SCROLL_TYPE", 3);
        mContext.startActivity(intent);
    }

    /**
     * Logs the event and closes the action sheet before handing the message object to the host,
     * which does the forwarding.
     */
    private void forwardClicked(Object obj) {
        Log.writeEventLogToFireBase(Log.k_safe_box_forward, null, getContext());
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
        if (mListener != null) {
            mListener.forwardMessage(obj);
        }
    }

    /**
     * Deletes one message. When sync delete is on for the account, the server sync is queued
     * first, then the local row is deleted. Both dialogs are closed and a non-forced reload runs,
     * which starts only if no load is already in progress.
     */
    private void deleteClicked(Object obj) {
        if (obj instanceof GroupChatMessage) {
            ArrayList<GroupChatMessage> selectedMessageList = new ArrayList<>();
            selectedMessageList.add((GroupChatMessage) obj);
            if (Tools.getSyncDelete(account)) {
                syncGroupDeletedMessages(selectedMessageList);
            }
            this.dbManager.deleteGroupMessage(selectedMessageList, 0, false);
        } else {
            ArrayList<ChatMessage> selectedMessageList = new ArrayList<>();
            selectedMessageList.add((ChatMessage) obj);
            if (Tools.getSyncDelete(account)) {
                syncDeletedMessages(selectedMessageList);
            }
            this.dbManager.deleteMessage(selectedMessageList, 0);
        }
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
        if (cardDetailDialog != null) {
            cardDetailDialog.dismiss();
        }
        loadData(false);
    }

    /**
     * Records each message with a positive global id as deleted at the synced time. If there is at
     * least one, it stores a pending task holding {"chatroomName": topic, "requestBody":
     * {"globalId": [...]}} before sending the request, so the task survives until the server
     * confirms. The topic comes from the first message's room. Any exception, including one from a
     * missing contact, is caught and logged at info level with its message.
     */
    private void syncDeletedMessages(ArrayList<ChatMessage> selectedMsgList) {
        try {
            JSONArray globalIdArray = new JSONArray();
            for (ChatMessage msg : selectedMsgList) {
                if (msg.getGlobalId() > 0) {
                    globalIdArray.put(msg.getGlobalId());
                    this.dbManager.saveDeletedMessage(msg.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }
            if (globalIdArray.length() == 0) {
                return;
            }

            JSONObject bodyObj = new JSONObject();
            bodyObj.put("globalId", globalIdArray);
            JSONObject mapObject = new JSONObject();
            ChatRoom chatRoom = this.dbManager.getChatRoomByID(selectedMsgList.get(0).getChatRoomId());
            if (chatRoom == null) {
                return;
            }
            Contact contact = this.dbManager.getContactById(chatRoom.getContactId());
            String chatRoomTopic;
            // The prefix test ignores case, and substring(12) drops exactly the twelve characters
            // of "#secretbase_" while keeping the rest in its original case. Example: a contact
            // named "#SecretBase_x9" gives "sb-x9", and a contact "abc" gives "p-abc".
            if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                chatRoomTopic = "sb-" + contact.getAccountName().substring(12);
            } else {
                chatRoomTopic = "p-" + contact.getAccountName();
            }
            mapObject.put("chatroomName",
                    chatRoomTopic);
            mapObject.put("requestBody", bodyObj);
            long taskId = this.dbManager.saveUnfinishedTask(72L,
                    mapObject.toString());
            setDeletedMessages(taskId, chatRoomTopic, bodyObj);

        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Group counterpart of syncDeletedMessages, with the same deleted-record and pending-task
     * steps. The topic is "g-" plus the first message's group id, for example "g-42" for group 42.
     */
    private void syncGroupDeletedMessages(ArrayList<GroupChatMessage> selectedMsgList) {
        try {
            JSONArray globalIdArray = new JSONArray();
            for (GroupChatMessage msg : selectedMsgList) {
                if (msg.getGlobalId() > 0) {
                    globalIdArray.put(msg.getGlobalId());
                    this.dbManager.saveDeletedMessage(msg.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }
            if (globalIdArray.length() == 0) {
                return;
            }

            JSONObject bodyObj = new JSONObject();
            bodyObj.put("globalId", globalIdArray);
            JSONObject mapObject = new JSONObject();

            String chatRoomTopic = "g-" + selectedMsgList.get(0).getGroupId();
            mapObject.put("chatroomName",
                    chatRoomTopic);
            mapObject.put("requestBody", bodyObj);
            long taskId = this.dbManager.saveUnfinishedTask(72L,
                    mapObject.toString());
            setDeletedMessages(taskId, chatRoomTopic, bodyObj);

        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Sends the deletion request. The stored task is removed only when the response's status is 1.
     * A failure, another status or an unparsable response leaves the task stored, and those
     * outcomes are not reported here.
     */
    private void setDeletedMessages(long taskId, String chatRoomTopic, JSONObject bodyObj) {
        AccountManager.getInstance().setDeletedMessages(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                try {
                    JSONObject jsonObject = (JSONObject) object;
                    if (jsonObject.getInt("status") == 1) {
                        dbManager.removeUnfinishedTask(taskId);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void onRequestFail(Exception e) {

            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                chatRoomTopic, bodyObj);
    }

    private void addToSafeBoxClicked(final Object obj) {
        safeToSafeBox(obj);
    }

    /**
     * Checks that the safe box is enabled, then re-reads the message by its row id, so a message
     * deleted since the card was built shows the not-found dialog instead of being saved.
     */
    private void safeToSafeBox(Object obj) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }
        boolean isChatMessage = obj instanceof ChatMessage;
        long selectedMsgId;
        if (isChatMessage) {
            selectedMsgId = ((ChatMessage) obj).getId();
        } else {
            selectedMsgId = ((GroupChatMessage) obj).getId();
        }

        if (isChatMessage) {
            ChatMessage selectedMsg = this.dbManager.
                    getMessageById(selectedMsgId);
            if (selectedMsg == null) {
                showMessageNotExistsDialog();
            } else {
                safeDefaultMsgToSaveBox(selectedMsg);
            }
        } else {
            GroupChatMessage selectedMsg = this.dbManager.
                    getGroupMessageById(selectedMsgId);
            if (selectedMsg == null) {
                showMessageNotExistsDialog();
            } else {
                safeGroupMsgToSaveBox(selectedMsg);
            }
        }
    }

    /**
     * Copies every needed field on the calling thread. Then, on a new thread, it inserts the
     * safe-box row and builds a SafeBoxMessageBean from the returned id and the same values. The
     * two save methods differ only in the source of the room id and in the boolean argument, which
     * is false here and true in the group variant. A failure is reported to the host through
     * showErrorToast.
     */
    private void safeDefaultMsgToSaveBox(ChatMessage selectedMsg) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }
        Tools.setMarketingMissionLog(12, account);
        long globalId = selectedMsg.getGlobalId();
        long serverTime = selectedMsg.getServerTime();
        int msgType = selectedMsg.getMsgType();
        String msg = selectedMsg.getMsg();
        long chatRoomId = selectedMsg.getChatRoomId();
        // The saved time uses the device clock from System.currentTimeMillis(), while the message
        // keeps its own server time.
        long createTime = System.currentTimeMillis();
        String owner = selectedMsg.getOwner();
        new Thread(() -> {
            long messageId;
            SafeBoxMessageBean baseMessageBean;
            try {
                messageId =
                        SecureCommDBManager.getInstance(account).saveSafeBoxMessages(
                                globalId,
                                -1, serverTime, msgType, msg, chatRoomId, createTime,
                                owner, 1, false, "", 0);
                baseMessageBean = new SafeBoxMessageBean(
                        messageId,
                        globalId,
                        -1, serverTime, msgType, msg, chatRoomId, createTime,
                        owner, 1, false, "", 0);

                handleSafeBoxByMsgType(msgType, selectedMsg, (SafeBoxMessageBean) baseMessageBean);

            } catch (Exception e) {
                mListener.showErrorToast();
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Group variant: the room id is the group id, and the boolean argument passed to
     * saveSafeBoxMessages and to the bean is true.
     */
    private void safeGroupMsgToSaveBox(GroupChatMessage selectedMsg) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }
        Tools.setMarketingMissionLog(12, account);
        long globalId = selectedMsg.getGlobalId();
        long serverTime = selectedMsg.getServerTime();
        int msgType = selectedMsg.getMsgType();
        String msg = selectedMsg.getMsg();
        long chatRoomId = selectedMsg.getGroupId();
        long createTime = System.currentTimeMillis();
        String owner = selectedMsg.getOwner();
        new Thread(() -> {
            long messageId;
            SafeBoxMessageBean baseMessageBean;
            try {
                messageId =
                        SecureCommDBManager.getInstance(account).saveSafeBoxMessages(
                                globalId,
                                -1, serverTime, msgType, msg, chatRoomId, createTime,
                                owner, 1, true, "", 0);
                baseMessageBean = new SafeBoxMessageBean(
                        messageId,
                        globalId,
                        -1, serverTime, msgType, msg, chatRoomId, createTime,
                        owner, 1, true, "", 0);

                handleSafeBoxByMsgType(msgType, selectedMsg, (SafeBoxMessageBean) baseMessageBean);

            } catch (Exception e) {
                mListener.showErrorToast();
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Runs on the save thread. getDir creates or opens the private directory named by
     * ConstantUtil.getFilePath(account, "safebox"). The success toast and the sheet dismissal come
     * before the per-type work, so they happen whatever that work does. Text entries queue an
     * upload for the new row and set its status to 100; images, videos and files go to the
     * matching SyncKeepModel method; other types keep only the database row. Each step's errors go
     * to Crashlytics. The returned string is always empty.
     */
    private String handleSafeBoxByMsgType(int msgType, Object message, SafeBoxMessageBean baseMessageBean) {
        BaseMessageBean selectedMsg;
        if (message instanceof ChatMessage) {
            selectedMsg = (ChatMessage) message;
        } else {
            selectedMsg = (GroupChatMessage) message;
        }
        mContext.getDir(ConstantUtil.getFilePath(account, "safebox"), Context.MODE_PRIVATE);
        mListener.showSavedSuccessfullyToast();
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
        switch (msgType) {
            case 0: // text
                try {
                    SyncKeepModel.getInstance(account).uploadSafeBoxFileTask(baseMessageBean.getId(), account);
                    SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(baseMessageBean.getId(), 100);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 2: // image
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxImage(selectedMsg, baseMessageBean, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 6: // video
                try {
                    SyncKeepModel.getInstance(account)
                            .saveSafeBoxVideo(selectedMsg, baseMessageBean, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;

            case 8: // file
                try {
                    SyncKeepModel.getInstance(account)
                            .saveSafeBoxFile(selectedMsg, baseMessageBean, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return "";
    }

    /**
     * Day offsets in ordinal order: TODAY is 0 and SIX_DAY_AGO is 6, the same numbers passed to
     * getDayStartTime for each cell.
     */
    enum TIME {
        TODAY, ONE_DAY_AGO, TWO_DAY_AGO, THREE_DAY_AGO, FOUR_DAY_AGO, FIVE_DAY_AGO, SIX_DAY_AGO
    }
}
