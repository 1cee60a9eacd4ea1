/*
 * Shows a per-day digest of one-to-one and group chat messages for the main account, with seven
 * day buttons covering today and the six days before it. Picking a day stores that day's start
 * time in startTimeSelected and starts a worker thread. The thread reads that day's chat rooms and
 * groups from the database, builds one card model per conversation, sorts the cards newest first,
 * caches them in GlobalData and posts them to a main-thread handler. The handler ignores any list
 * built for a day other than the current selection, then fills the card list or shows the empty
 * layout. Tapping a card opens a dialog listing that conversation's messages for the day, with a
 * button that opens the matching chat room.
 */
package com.cymevia.securecomm.ui2.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.model.SummaryDataModel;
import com.cymevia.securecomm.ui2.view.adapter.SummaryChatCardAdapter;
import com.cymevia.securecomm.ui2.view.adapter.SummaryChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.adapter.SummaryGroupMessageAdapter;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SummaryFragment extends Fragment {
    private static final String TAG = "SummaryFragment";
    /**
     * Static reference handed out by getInstance. getNewInstance replaces it and clearInstance
     * sets it back to null, so callers decide when a fresh fragment is made.
     */
    public static SummaryFragment instance;

    // Detail dialog, dismissed when going to a chat room
    private Dialog dialog = null;

    /**
     * The seven selectable days, from today back to six days ago. Each constant's declaration
     * position equals the day offset given to getDayStartTime; for example, THREE_DAY_AGO pairs
     * with getDayStartTime(3). The button layouts run the other way: dateSeven is today and
     * dateOne is six days ago.
     */
    enum TIME {
        TODAY, ONE_DAY_AGO, TWO_DAY_AGO, THREE_DAY_AGO, FOUR_DAY_AGO, FIVE_DAY_AGO, SIX_DAY_AGO
    }
    /**
     * Passed as text, together with the thumbnail path, to ImageCache.getBitmap whenever an avatar
     * is read for a card or for the detail dialog.
     */
    private static final int thumbSize = 46;   // Thumb size
    /**
     * True from onCreateView until onDestroyView. showProgressBar checks it, so a handler message
     * that arrives after the view is gone does not touch the progress bar.
     */
    private boolean isFragmentActive = false;

    private Context mContext;
    /**
     * Day whose button is highlighted. onCreateView recomputes it from startTimeSelected, so a
     * recreated view highlights the day that was chosen before.
     */
    private TIME currentDate;
    /**
     * Fetched in onCreate for the account that onAttach read. handleChatRoomList and
     * handleGroupRoomList add nothing while it is null.
     */
    private SecureCommDBManager dbManager;
    private RecyclerView mChatMessageRecyclerView;
    private SummaryChatCardAdapter mSummaryChatCardAdapter;
    private LinearLayout noDataLayout;
    private TextView noDataTitleTxt, noDataDesTxt;
    private ProgressBar progressBar;
    /**
     * Worker thread running mRunnable. loadData replaces it, and onDestroy interrupts it.
     */
    private Thread mLoadMySpaceSummaryThread;
    /**
     * Main account read in onAttach. It selects the database manager, the GlobalData cache and the
     * thumbnail paths.
     */
    private String account;
    /**
     * As wired in setDateBtn, dateSevenLayout is today and dateOneLayout is six days ago; the
     * Week, Date and DateBg fields below follow the same numbering.
     */
    private LinearLayout dateOneLayout, dateTwoLayout, dateThreeLayout, dateFourLayout, dateFiveLayout, dateSixLayout, dateSevenLayout;
    private TextView dateOneWeek, dateOneDate, dateTwoWeek, dateTwoDate, dateThreeWeek, dateThreeDate,
            dateFourWeek, dateFourDate, dateFiveWeek, dateFiveDate, dateSixWeek, dateSixDate, dateSevenWeek, dateSevenDate;
    private ImageView dateOneDateBg, dateTwoDateBg, dateThreeDateBg, dateFourDateBg, dateFiveDateBg, dateSixDateBg, dateSevenDateBg;
    /**
     * Start time of the chosen day, as returned by getDayStartTime. It also tells loads apart: a
     * loader run or a handler list that carries a different value is discarded.
     */
    private long startTimeSelected;     // Store the time selected by date
    /**
     * REFRESH is posted by the worker thread with freshly queried cards. PRELOAD is posted by
     * showCacheData with the list cached by the last load, so cards show before the query
     * finishes.
     */
    private static final int REFRESH_SUMMARY_CHAT_ADAPTER = 1;
    private static final int PRELOAD_SUMMARY_CHAT_ADAPTER = 2;

    // Non-static handler keeps a reference to the fragment; lint warning suppressed
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PRELOAD_SUMMARY_CHAT_ADAPTER:
                    List<SummaryDataModel> summaryLists = (List<SummaryDataModel>) msg.obj;
                    // Each card records the selectedTime it was built for. If the first card's
                    // time differs from the current selection, the list belongs to another day and
                    // is dropped, and the progress bar stays up for the load that replaces it. An
                    // empty list carries no time, so it is always accepted.
                    if (summaryLists.size() > 0 && summaryLists.get(0).getSelectedTime() != startTimeSelected) {
                        return;
                    }

                    // Load cache data of chat card when fragment start
                    if (mSummaryChatCardAdapter == null) {
                        mSummaryChatCardAdapter = new SummaryChatCardAdapter(getContext(), summaryLists, account);
                        mSummaryChatCardAdapter.setOnItemClickListener((v, SummaryChatCardModel, position) -> goChatCardDetailDialog(SummaryChatCardModel));
                        mChatMessageRecyclerView.setAdapter(mSummaryChatCardAdapter);
                    } else {
                        mSummaryChatCardAdapter.setSummaryChatCardAdapter(getContext(), summaryLists);
                        mChatMessageRecyclerView.setAdapter(mSummaryChatCardAdapter);
                    }
                    // fall through
                case REFRESH_SUMMARY_CHAT_ADAPTER:
                    // Reached from the worker thread and also by falling through from PRELOAD. A
                    // cached list therefore repeats the same time check and adapter update and
                    // also sets the visibility of the empty layout and the list. A cached list is
                    // never empty, because showCacheData only posts non-empty ones.
                    List<SummaryDataModel> summaryListModels = (List<SummaryDataModel>) msg.obj;
                    if (summaryListModels.size() > 0 && summaryListModels.get(0).getSelectedTime() != startTimeSelected) {
                        return;
                    }
                    // No cards for the chosen day shows the empty layout in place of the list.
                    if (summaryListModels.size() == 0) {
                        showNoDataLayout();
                    } else {
                        // INVISIBLE hides a view but keeps its layout space, and showNoDataLayout
                        // uses the same setting the other way round.
                        noDataLayout.setVisibility(View.INVISIBLE);
                        mChatMessageRecyclerView.setVisibility(View.VISIBLE);
                        if (mSummaryChatCardAdapter == null) {
                            mSummaryChatCardAdapter = new SummaryChatCardAdapter(getContext(), summaryListModels, account);
                            mSummaryChatCardAdapter.setOnItemClickListener((v, SummaryChatCardModel, position) -> goChatCardDetailDialog(SummaryChatCardModel));
                            mChatMessageRecyclerView.setAdapter(mSummaryChatCardAdapter);
                        } else {
                            mSummaryChatCardAdapter.setSummaryChatCardAdapter(getContext(), summaryListModels);
                            mChatMessageRecyclerView.setAdapter(mSummaryChatCardAdapter);
                        }
                    }
                    break;
                default:
                    break;
            }
            // Runs after every accepted message, including unknown codes. Lists dropped by the
            // time checks return earlier and skip this.
            showProgressBar(false);
        }
    };

    public SummaryFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the shared fragment on first call and returns the same object afterwards, until
     * clearInstance or getNewInstance changes it.
     */
    public static SummaryFragment getInstance() {
        if (instance == null) {
            instance = newInstance();
        }
        return instance;
    }

    /**
     * Always builds a new fragment and makes it the shared one; the old one stays alive only as
     * long as something else refers to it.
     */
    public static SummaryFragment getNewInstance() {
        instance = newInstance();
        return instance;
    }

    /**
     * After this, the next getInstance call builds a new fragment.
     */
    public static void clearInstance() {
        instance = null;
    }

    private static SummaryFragment newInstance() {
        return new SummaryFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        dbManager = SecureCommDBManager.getInstance(account);
        startTimeSelected = getDayStartTime(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // currentDate is derived from the stored start time instead of being reset, so a view
        // rebuilt for the same fragment keeps the chosen day. If that time no longer matches any
        // of the seven days, getCurrentDate falls back to TODAY.
        isFragmentActive = true;
        currentDate = getCurrentDate(startTimeSelected);
        return inflater.inflate(R.layout.fragment_summary, container, false);
    }

    @Override
    public void onDestroyView() {
        // From here on showProgressBar ignores calls until the next onCreateView.
        super.onDestroyView();
        isFragmentActive = false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        mChatMessageRecyclerView = view.findViewById(R.id.chatMessageRecyclerView);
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
        // Every label starts in the unselected colour. setDateBtn then calls setDefaultDateState,
        // which colours only the chosen day's date text.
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
        // A GridLayoutManager with a span count of 1 lays the cards out in a single vertical
        // column.
        GridLayoutManager mLayoutManager = new GridLayoutManager(getContext(), 1);
        mChatMessageRecyclerView.setLayoutManager(mLayoutManager);
        setDateBtn();

        // Posts the last cached cards straight away; onResume starts the fresh query afterwards.
        showCacheData();

        super.onViewCreated(view, savedInstanceState);
    }

    private void showCacheData() {
        // Works on a new ArrayList, so the adapter does not share the same list object with
        // GlobalData.
        List<SummaryDataModel> dataList = new ArrayList<>(GlobalData.getInstance(account).getSummaryDataList());
        // Nothing is posted when the cache is empty; the load that onResume starts fills the list
        // instead.
        if (dataList.size() > 0) {
            Message msg = new Message();
            msg.what = PRELOAD_SUMMARY_CHAT_ADAPTER;
            msg.obj = dataList;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        account = PreferenceUtil.getInstance().getMainAccount();
    }

    /**
     * Sorts cards by lastUpdateTime from newest to oldest. For example, times 100, 300 and 200
     * come out as 300, 200, 100. The values are compared directly rather than subtracted, so large
     * values cannot overflow, and Collections.sort is stable, so cards with equal times keep their
     * order.
     */
    private void sortList(List<SummaryDataModel> list) {
        Collections.sort(list, (SummaryDataModel s1, SummaryDataModel s2) -> {
            long s1Value = s1.getLastUpdateTime();
            long s2Value = s2.getLastUpdateTime();
            if (s1Value > s2Value) {
                return -1;
            }
            if (s1Value < s2Value) {
                return 1;
            }
            return 0;
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Tools.setMarketingMissionLog(40L, account);
        loadData(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            Tools.setMarketingMissionLog(40L, account);
            loadData(false);
        }
    }

    /**
     * Day buttons pass forceStart: any running loader is interrupted and a new one always starts,
     * because the old one is for the previous day. Without forceStart a thread starts only when
     * none is alive, so repeated resumes do not stack loaders. mRunnable itself notices an
     * outdated run by comparing selectedTime with startTimeSelected.
     */
    private void loadData(boolean forceStart) {
        if (forceStart) {
            if (mLoadMySpaceSummaryThread != null) {
                try {
                    mLoadMySpaceSummaryThread.interrupt();
                } catch (Exception tr) {
                    FirebaseCrashlytics.getInstance().recordException(tr);
                }
            }
            mLoadMySpaceSummaryThread = new Thread(mRunnable);
            mLoadMySpaceSummaryThread.start();
            // Show the loading icon while switching date range
            showProgressBar(true);
        } else {
            if (mLoadMySpaceSummaryThread == null || !mLoadMySpaceSummaryThread.isAlive()) {
                mLoadMySpaceSummaryThread = new Thread(mRunnable);
                mLoadMySpaceSummaryThread.start();
                // Show the loading icon
                showProgressBar(true);
            }
        }
    }

    /**
     * Labels each button with the weekday abbreviation and day of month in the default locale, and
     * gives every button the same click steps. A click clears all highlights and colours, selects
     * the tapped background, colours its date, stores that day's start time and currentDate, then
     * forces a new load. Labels are set only here, when the view is built.
     */
    private void setDateBtn() {
        // The pattern "E" gives the short weekday name and "d" the day of month without a leading
        // zero, such as "Tue" and "5".
        SimpleDateFormat simpleDateWeekFormat = new SimpleDateFormat("E", Locale.getDefault());
        SimpleDateFormat simpleDateDDFormat = new SimpleDateFormat("d", Locale.getDefault());
        // A Timestamp is a Date, so the formatters can turn the start time in milliseconds into
        // text.
        Timestamp startTimestamp = new Timestamp(getDayStartTime(0));
        String weekDayDate = simpleDateWeekFormat.format(startTimestamp);
        String dayDate = simpleDateDDFormat.format(startTimestamp);
        dateSevenWeek.setText(weekDayDate);
        dateSevenDate.setText(dayDate);
        dateSevenLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            dateSevenDateBg.setSelected(true);
            dateSevenDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            // startTimeSelected is written before loadData, so the new thread snapshots the new
            // day and any older thread sees a mismatch at its next check and stops.
            startTimeSelected = getDayStartTime(0);
            currentDate = TIME.TODAY;
            loadData(true);
        });
        Timestamp dayOneAgoStartTimestamp = new Timestamp(getDayStartTime(1));
        String dayOneAgoDayDate = simpleDateDDFormat.format(dayOneAgoStartTimestamp);
        String dayOneAgoWeekDayDate = simpleDateWeekFormat.format(dayOneAgoStartTimestamp);
        dateSixWeek.setText(dayOneAgoWeekDayDate);
        dateSixDate.setText(dayOneAgoDayDate);
        dateSixLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            dateSixDateBg.setSelected(true);
            dateSixDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(1);
            currentDate = TIME.ONE_DAY_AGO;
            loadData(true);
        });
        Timestamp twoDayAgoStartTimestamp = new Timestamp(getDayStartTime(2));
        String twoDayAgoDayDate = simpleDateDDFormat.format(twoDayAgoStartTimestamp);
        String twoDayAgoWeekDayDate = simpleDateWeekFormat.format(twoDayAgoStartTimestamp);
        dateFiveWeek.setText(twoDayAgoWeekDayDate);
        dateFiveDate.setText(twoDayAgoDayDate);
        dateFiveLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            dateFiveDateBg.setSelected(true);
            dateFiveDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(2);
            currentDate = TIME.TWO_DAY_AGO;
            loadData(true);
        });
        Timestamp threeDayAgoStartTimestamp = new Timestamp(getDayStartTime(3));
        String threeDayAgoDayDate = simpleDateDDFormat.format(threeDayAgoStartTimestamp);
        String threeDayAgoWeekDayDate = simpleDateWeekFormat.format(threeDayAgoStartTimestamp);
        dateFourWeek.setText(threeDayAgoWeekDayDate);
        dateFourDate.setText(threeDayAgoDayDate);
        dateFourLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            dateFourDateBg.setSelected(true);
            dateFourDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(3);
            currentDate = TIME.THREE_DAY_AGO;
            loadData(true);
        });
        Timestamp fourDayAgoStartTimestamp = new Timestamp(getDayStartTime(4));
        String fourDayAgoDayDate = simpleDateDDFormat.format(fourDayAgoStartTimestamp);
        String fourDayAgoWeekDayDate = simpleDateWeekFormat.format(fourDayAgoStartTimestamp);
        dateThreeWeek.setText(fourDayAgoWeekDayDate);
        dateThreeDate.setText(fourDayAgoDayDate);
        dateThreeLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            dateThreeDateBg.setSelected(true);
            dateThreeDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(4);
            currentDate = TIME.FOUR_DAY_AGO;
            loadData(true);
        });
        Timestamp fiveDayAgoStartTimestamp = new Timestamp(getDayStartTime(5));
        String fiveDayAgoDayDate = simpleDateDDFormat.format(fiveDayAgoStartTimestamp);
        String fiveDayAgoWeekDayDate = simpleDateWeekFormat.format(fiveDayAgoStartTimestamp);
        dateTwoWeek.setText(fiveDayAgoWeekDayDate);
        dateTwoDate.setText(fiveDayAgoDayDate);
        dateTwoLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            dateTwoDateBg.setSelected(true);
            dateTwoDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(5);
            currentDate = TIME.FIVE_DAY_AGO;
            loadData(true);
        });
        Timestamp sixDayAgoStartTimestamp = new Timestamp(getDayStartTime(6));
        String sixDayAgoDayDate = simpleDateDDFormat.format(sixDayAgoStartTimestamp);
        String sixDayAgoWeekDayDate = simpleDateWeekFormat.format(sixDayAgoStartTimestamp);
        dateOneWeek.setText(sixDayAgoWeekDayDate);
        dateOneDate.setText(sixDayAgoDayDate);
        dateOneLayout.setOnClickListener(v -> {
            clearAllDateSelected();
            clearAllDateColor();
            dateOneDateBg.setSelected(true);
            dateOneDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
            startTimeSelected = getDayStartTime(6);
            currentDate = TIME.SIX_DAY_AGO;
            loadData(true);
        });
        // Highlights the button for the currentDate computed in onCreateView and sets
        // startTimeSelected to match it.
        setDefaultDateState();
    }

    /**
     * Adds one card with data type 1 for each one-to-one chat room returned for the chosen day.
     * For each room it looks up the contact and skips rooms without one, reads the contact's small
     * thumbnail from the image cache, then loads the day's messages. The last ten messages feed
     * the card preview, while the full list is kept for the detail dialog. A card is added only if
     * at least one message converts to visible text.
     */
    private void handleChatRoomList(long selectedTime, List<SummaryDataModel> summaryData) {
        // dbManager is null, return
        if (dbManager == null) {
            return;
        }
        ArrayList<ChatRoom> chatRoomList = new ArrayList<>();
        // chatRoomList is passed in to be filled by the database manager for the day starting at
        // startTimeSelected.
        dbManager.getOneDayChatRoomList(chatRoomList, startTimeSelected, true);
        for (ChatRoom chatRoom :
                chatRoomList) {
            Contact chatRoomContact = dbManager.getContactById(chatRoom.getContactId());
            if (chatRoomContact == null) {
                continue;
            }
            String avatarPathString = PictureUtil.getThumbPath(chatRoomContact.getAccountName(), "s", account);
            // The card gets whatever bitmap the image cache returns for the contact's small
            // thumbnail path and the thumbSize key.
            Bitmap avatarBitmap = ImageCache.getInstance().getBitmap(avatarPathString, String.valueOf(thumbSize));
            List<ChatMessage> chatMessageList = dbManager
                    .getSummaryChatMessages(chatRoomContact, startTimeSelected);
            String contactName = chatRoomContact.getNameForDisplay();
            List<ChatMessage> slimChatMessages;
            // Keep only the last 10 messages
            if (chatMessageList.size() > 10) {
                slimChatMessages = chatMessageList.subList(chatMessageList.size() - 10,
                        chatMessageList.size());
            } else if (chatMessageList.size() > 0) {
                slimChatMessages = chatMessageList;
            } else {
                slimChatMessages = new ArrayList<>();
            }
            // The card's sort key is the server time of the last kept message, which is also the
            // last element of the full list. A room with no messages keeps 0 and gets no card
            // anyway.
            long lastUpdateTime = 0;
            if (slimChatMessages.size() > 0) {
                lastUpdateTime = slimChatMessages.get(slimChatMessages.size() - 1).getServerTime();
            }
            // If building the adapter or the model throws, only this room's card is lost: the
            // exception is reported to Crashlytics and the loop goes on to the next room.
            try {
                if (slimChatMessages.size() > 0) {
                    SimpleAdapter adapter = handleChatRoomListItem(slimChatMessages);
                    SummaryDataModel summaryDataModel = new SummaryDataModel(avatarBitmap, contactName, adapter);
                    summaryDataModel.setmContact(chatRoomContact);
                    summaryDataModel.setmChatRoom(chatRoom);
                    summaryDataModel.setDataType(1);
                    summaryDataModel.setmChatMessages(slimChatMessages);
                    summaryDataModel.setmOriginChatMessageList(chatMessageList);
                    summaryDataModel.setSelectedTime(selectedTime);
                    summaryDataModel.setLastUpdateTime(lastUpdateTime);
                    // getCount is the number of preview rows, which is the number of kept messages
                    // that converted to non-empty text. For example, ten kept messages of which
                    // three are text give a card with three rows, and ten unsupported ones give no
                    // card.
                    if (adapter.getCount() > 0) {
                        summaryData.add(summaryDataModel);
                    }
                }
            } catch (Exception fe) {
                FirebaseCrashlytics.getInstance().recordException(fe);
            }
        }
    }

    /**
     * Builds the preview adapter. Each row maps "time" to the server time formatted as HH:mm, for
     * example 14:05, and "msg" to the converted text, bound to summaryTimeTxt and summaryMsgTxt in
     * the row layout. Messages whose converted text is empty get no row.
     */
    private SimpleAdapter handleChatRoomListItem(List<ChatMessage> chatMessages) {
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < chatMessages.size(); i++) {
            Map<String, String> map = new HashMap<>();
            int curDisplayType = chatMessages.get(i).getMsgType();
            String curMsg = chatMessages.get(i).getMsg();
            long curTime = chatMessages.get(i).getServerTime();
            Timestamp timestamp = new Timestamp(curTime);
            SimpleDateFormat simpleHourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String convertedMsg = getMsgContent(curDisplayType, curMsg);
            if (!convertedMsg.isEmpty()) {
                map.put("time", String.valueOf(simpleHourFormat.format(timestamp)));
                map.put("msg", convertedMsg);
                list.add(map);
            }
        }
        return new SimpleAdapter(getContext(),        // Context
                list,            // List<Map<String, String>>
                R.layout.item_summary_chat_card_item,                                   // Current layout resource
                new String[]{"time", "msg"},    // Key of title and sub-title
                new int[]{R.id.summaryTimeTxt, R.id.summaryMsgTxt}       // Show key to this layout
        ) {
            // Override getView to change the height
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Fixes each row at 20 dp, converted to pixels as 20 times the display density and
                // rounded; at a density of 2.75 that is 55 px. It reads mContext, which onCreate
                // sets.
                int heightPx = Math.round(20 * mContext.getResources().getDisplayMetrics().density);
                params.height = heightPx;
                view.setLayoutParams(params);
                return view;
            }
        };
    }

    /**
     * Turns a message type code into preview text. Type 0 is parsed through MsgContentBean for its
     * text. Types 2, 3, 6, 7, 8, 33, 34, 400, 401 and 402 each give the string resource named in
     * their branch, such as msg_send_image for 2 or expired_message for 401. Any other type
     * returns an empty string, which the row builders use to skip the message.
     */
    private String getMsgContent(int displayType, String msg) {
        String convertedMsg = "";
        switch (displayType) {
            case 0:
                // Text message
                try {
                    // If parsing fails the result stays empty, so this message is left out of the
                    // preview rather than failing the whole card.
                    convertedMsg = new MsgContentBean(msg, displayType, 0).getMsg();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    // getString needs the fragment attached, so a detached fragment gets an empty
                    // string here and the row is skipped. This runs on the worker thread, so a
                    // fragment detached during a load loses these rows.
                    if (isAdded()) {
                        convertedMsg = getString(R.string.msg_send_image);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    if (isAdded()) {
                        convertedMsg = getString(R.string.msg_send_voice);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 34:
                try {
                    if (isAdded()) {
                        convertedMsg = getString(R.string.msg_send_contact);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 8:
                try {
                    if (isAdded()) {
                        convertedMsg = getString(R.string.msg_send_file);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    if (isAdded()) {
                        convertedMsg = getString(R.string.msg_send_video);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 33:
                try {
                    if (isAdded()) {
                        convertedMsg = getString(R.string.msg_send_sticker);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 7:
                try {
                    if (isAdded()) {
                        convertedMsg = getString(R.string.you_send_gif);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 400:
                try {
                    if (isAdded()) {
                        convertedMsg = getString(R.string.removed_message);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 401:
                try {
                    if (isAdded()) {
                        convertedMsg = getString(R.string.expired_message);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 402:
                try {
                    if (isAdded()) {
                        convertedMsg = getString(R.string.decode_fail_message);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        return convertedMsg;
    }

    /**
     * Adds one card with data type 2 for each group returned for the chosen day. It follows the
     * same steps as handleChatRoomList: small group thumbnail, the day's group messages, the last
     * ten for the preview, the full list for the dialog, and a card only when some message
     * converts to text. Group cards carry group info but no contact or chat room.
     */
    private void handleGroupRoomList(long selectedTime, List<SummaryDataModel> summaryData) {
        // dbManager is null, return
        if (dbManager == null) {
            return;
        }
        ArrayList<GroupInfo> groupInfoList = new ArrayList<>();
        // groupInfoList is passed in to be filled by the database manager for the day starting at
        // startTimeSelected.
        dbManager.getOneDayGroupList(groupInfoList, startTimeSelected, true);
        for (GroupInfo groupInfo :
                groupInfoList) {
            String avatarPathString = PictureUtil.getGroupThumbPath(getContext(),
                    groupInfo.getId().toString(), "s", account);
            Bitmap avatarBitmap = ImageCache.getInstance().getBitmap(avatarPathString, String.valueOf(thumbSize));
            String contactName = groupInfo.getGroupName();
            List<GroupChatMessage> groupChatMessagesList = dbManager
                    .getSummaryGroupMessages(groupInfo, selectedTime);
            List<GroupChatMessage> slimChatMessages;
            // Keep only the last 10 messages
            if (groupChatMessagesList.size() > 10) {
                // With more than ten messages only the newest ten, still in their original order,
                // feed the preview; with 12 it keeps indices 2 to 11.
                slimChatMessages = groupChatMessagesList.subList(groupChatMessagesList.size() - 10,
                        groupChatMessagesList.size());
            } else if (groupChatMessagesList.size() > 0) {
                slimChatMessages = groupChatMessagesList;
            } else {
                slimChatMessages = new ArrayList<>();
            }
            long lastUpdateTime = 0;
            if (slimChatMessages.size() > 0) {
                lastUpdateTime = slimChatMessages.get(slimChatMessages.size() - 1).getServerTime();
            }
            try {
                if (slimChatMessages.size() > 0) {
                    SimpleAdapter adapter = handleGroupRoomListItem(slimChatMessages);
                    SummaryDataModel summaryDataModel = new SummaryDataModel(avatarBitmap, contactName, adapter);
                    summaryDataModel.setmGroupInfo(groupInfo);
                    summaryDataModel.setDataType(2);
                    summaryDataModel.setmGroupChatMessages(slimChatMessages);
                    summaryDataModel.setmOriginGroupChatMessageList(groupChatMessagesList);
                    summaryDataModel.setSelectedTime(selectedTime);
                    summaryDataModel.setLastUpdateTime(lastUpdateTime);
                    // A group whose kept messages all convert to empty text gets no card, the same
                    // rule as for one-to-one rooms.
                    if (adapter.getCount() > 0) {
                        summaryData.add(summaryDataModel);
                    }
                }
            } catch (Exception fe) {
                FirebaseCrashlytics.getInstance().recordException(fe);
            }
        }
    }

    /**
     * Same preview rows as handleChatRoomListItem, built from group messages: an HH:mm time and
     * the converted text, and rows with empty text are skipped.
     */
    private SimpleAdapter handleGroupRoomListItem(List<GroupChatMessage> groupChatMessages) {
        List<Map<String, String>> list = new ArrayList<>();
        for (int i = 0; i < groupChatMessages.size(); i++) {
            Map<String, String> map = new HashMap<>();
            int curDisplayType = groupChatMessages.get(i).getMsgType();
            String curMsg = groupChatMessages.get(i).getMsg();
            long curTime = groupChatMessages.get(i).getServerTime();
            Timestamp timestamp = new Timestamp(curTime);
            SimpleDateFormat simpleHourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            String convertedMsg = getMsgContent(curDisplayType, curMsg);
            if (!convertedMsg.isEmpty()) {
                map.put("time", String.valueOf(simpleHourFormat.format(timestamp)));
                map.put("msg", convertedMsg);
                list.add(map);
            }
        }
        return new SimpleAdapter(getContext(),        // Context
                list,            // List<Map<String, String>>
                R.layout.item_summary_chat_card_item,                                   // Current layout resource
                new String[]{"time", "msg"},    // Key of title and sub-title
                new int[]{R.id.summaryTimeTxt, R.id.summaryMsgTxt}       // Show key to this layout
        ) {
            // Override getView to change the height
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Same 20 dp row height as the one-to-one preview, rounded from the display
                // density.
                int heightPx = Math.round(20 * mContext.getResources().getDisplayMetrics().density);
                params.height = heightPx;
                view.setLayoutParams(params);
                return view;
            }
        };
    }

    // Sub-thread Runnable, for loading the summary data
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the worker thread started by loadData. selectedTime is snapshotted once, so
            // both queries and every card use the same day even if a button is tapped mid-run.
            List<SummaryDataModel> summaryData = new ArrayList<>();
            // Keep the selected time to detect a date change while loading
            long selectedTime = startTimeSelected;
            // Add chat room data
            handleChatRoomList(selectedTime, summaryData);
            // Checked after each stage. If a day button was tapped in the meantime, this run stops
            // without sorting, caching or posting, and the thread started by that tap supplies the
            // result. For example, tapping yesterday while today's rooms are loading changes
            // startTimeSelected, and this run returns here.
            if (selectedTime != startTimeSelected) {
                return;
            }
            // Add group data
            handleGroupRoomList(selectedTime, summaryData);
            if (selectedTime != startTimeSelected) {
                return;
            }
            // Sort by time
            sortList(summaryData);

            // Cache data
            GlobalData.getInstance(account).setSummaryDataList(summaryData);

            // The list just stored in GlobalData is also the one posted, so the next showCacheData
            // starts from these cards.
            Message msg = new Message();
            msg.what = REFRESH_SUMMARY_CHAT_ADAPTER;
            msg.obj = summaryData;
            if (selectedTime != startTimeSelected) {
                return;
            }
            // Hands the list to mHandler, which checks the first card's time against the selection
            // again on the main thread before showing it.
            mHandler.sendMessage(msg);
        }
    };

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Used when the chosen day has no cards; the handler's non-empty branch reverses both
     * visibilities.
     */
    private void showNoDataLayout() {
        noDataLayout.setVisibility(View.VISIBLE);
        mChatMessageRecyclerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Both branches do nothing while the view is not active or the progress bar is not bound yet,
     * so calls after onDestroyView are ignored.
     */
    private void showProgressBar(boolean show) {
        if (show) {
            if (isFragmentActive && progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            if (isFragmentActive && progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a new dialog for each tap and stores it in dialog, which goChatRoom and
     * goGroupChatRoom dismiss before starting an activity. The width matches the parent, and the
     * height is 80% of the display height read through MainActivity's window manager; a display
     * 2400 px tall gives 1920 px. Content is set up only when the dialog has a window.
     */
    private void goChatCardDetailDialog(SummaryDataModel summaryDataModel) {
        dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.summary_detail_item);
        dialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Set custom dialog view size
        if (dialog.getWindow() != null) {
            lp.copyFrom(dialog.getWindow().getAttributes());
            int width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.width = width;
            DisplayMetrics dm = new DisplayMetrics();
            if (MainActivity.getInstance().getWindowManager() != null) {
                MainActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
                // The cast truncates, so 0.8 times 2401 px, which is 1920.8, becomes 1920.
                int height = (int) (dm.heightPixels * 0.8);
                lp.height = height;
            }

            // Set post info
            ImageView postCreatorImg = dialog.findViewById(R.id.postCreatorImg);
            TextView summarySendToTxt = dialog.findViewById(R.id.summarySendToTxt);
            RecyclerView chatMessageDetailRecyclerView = dialog.findViewById(R.id.chatMessageDetailRecyclerView);
            Button goChatRoomBtn = dialog.findViewById(R.id.goChatRoomBtn);
            ImageButton btClose = dialog.findViewById(R.id.bt_close);

            // Set recyclerView info
            chatMessageDetailRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));

            // Dialog - Set close button listener
            btClose.setOnClickListener(v -> {
                dialog.dismiss();
            });
            summarySendToTxt.setText(summaryDataModel.getmName());
            // Data type 1 marks a one-to-one card from handleChatRoomList; any other value is
            // handled as a group card. The dialog lists the day's full origin message list, not
            // the ten-message preview shown on the card.
            if (summaryDataModel.getDataType() == 1) {
                setChatRoomThumbView(summaryDataModel.getmContact(), postCreatorImg);
                SummaryChatMessageAdapter summaryChatMessageAdapter = new SummaryChatMessageAdapter(summaryDataModel.getmOriginChatMessageList());
                chatMessageDetailRecyclerView.setAdapter(summaryChatMessageAdapter);
            } else {
                setGroupThumbView(summaryDataModel.getmGroupInfo(), postCreatorImg);
                SummaryGroupMessageAdapter summaryGroupMessageAdapter = new SummaryGroupMessageAdapter(summaryDataModel.getmOriginGroupChatMessageList());
                chatMessageDetailRecyclerView.setAdapter(summaryGroupMessageAdapter);
            }

            goChatRoomBtn.setOnClickListener(v -> {
                if (summaryDataModel.getDataType() == 1) {
                    goChatRoom(summaryDataModel.getmContact(), summaryDataModel.getmChatRoom());
                } else {
                    goGroupChatRoom(summaryDataModel.getmGroupInfo());
                }
            });

            // The window attributes are applied after show(), replacing the window size with the
            // width and height prepared in lp.
            dialog.show();
            dialog.getWindow().setAttributes(lp);
        }
    }

    /**
     * Bot contacts with a photo key load a rounded photo from the server domain through Glide,
     * showing the official avatar if loading fails; bots without a key get that avatar directly.
     * Other contacts use the cached small thumbnail when a photo key exists and the file is
     * present and it decodes. Otherwise they get the bitmap that ImageCache.getPhoto returns for
     * the account name and display name.
     */
    private void setChatRoomThumbView(Contact contact, ImageView postCreatorImg) {
        if (contact.isBotAccount()) {
            // Get BotPhoto by URL. If it fails or there is no key, use default
            if (contact.getPhotoKey() != null && contact.getPhotoKey().length() > 0) {
                GlideApp.with(mContext)
                        .load(ServerConstant.S3_PERSISTENCE_DOMAIN + "BotPhoto/" + contact.getPhotoKey())
                        .error(Tools.getResourceId(mContext, R.attr.drawable_avatar_offcial))
                        .transform(new GlideRoundTransform(4))
                        .into(postCreatorImg);
            } else {
                postCreatorImg.setImageResource(Tools.getResourceId(mContext, R.attr.drawable_avatar_offcial));
            }
        } else if (contact.getPhotoKey() == null || contact.getPhotoKey().isEmpty() ||
                !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
            // There is no avatar in cache
            postCreatorImg.setImageBitmap(ImageCache.getInstance().getPhoto(
                    contact.getAccountName(), contact.getNameForDisplay()));
        } else {
            // Use the cached avatar, or the default one if it can't be loaded
            Bitmap avatar = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
            if (avatar != null) {
                postCreatorImg.setImageBitmap(avatar);
            } else {
                postCreatorImg.setImageBitmap(ImageCache.getInstance().getPhoto(
                        contact.getAccountName(), contact.getNameForDisplay()));
            }
        }
    }

    /**
     * Same choice as for contacts, using the group's "m" thumbnail path for both the existence
     * check and the load. Without a photo key or a file, or when decoding fails, it falls back to
     * ImageCache.getGroupPhoto for the group id and title.
     */
    private void setGroupThumbView(GroupInfo groupInfo, ImageView postCreatorImg) {
        if (groupInfo.getPhotoKey() == null || groupInfo.getPhotoKey().isEmpty() ||
                !PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(mContext, String.valueOf(groupInfo.getId()), "m", account))) {
            // Cache no avatar
            postCreatorImg.setImageBitmap(ImageCache.getInstance().getGroupPhoto(groupInfo.getId(),
                    groupInfo.getTitle()));
        } else {
            // Use the cached avatar, or the default one if it can't be loaded
            Bitmap avatar = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(mContext, String.valueOf(groupInfo.getId()), "m", account), String.valueOf(thumbSize));
            if (avatar != null) {
                postCreatorImg.setImageBitmap(avatar);
            } else {
                postCreatorImg.setImageBitmap(ImageCache.getInstance().getGroupPhoto(groupInfo.getId(),
                        groupInfo.getTitle()));
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mLoadMySpaceSummaryThread != null) {
            mLoadMySpaceSummaryThread.interrupt();
        }
    }

    /**
     * Sets the group as DataManager's current group, then starts GroupChatRoomActivity with the
     * group id under KEY_GROUP_INFO. It is called from the dialog's button, so dialog is already
     * set when it is dismissed here.
     */
    private void goGroupChatRoom(GroupInfo groupInfo) {
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent toGroupChat = new Intent(mContext, GroupChatRoomActivity.class);
        toGroupChat.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        // Close the detail dialog before going to chat room
        dialog.dismiss();
        mContext.startActivity(toGroupChat);
    }

    /**
     * A chat room of type 2 opens AnnounceRoomActivity, even when contact is null. Otherwise a
     * null contact returns without closing the dialog, and any other contact opens
     * DefaultChatRoomActivity. Both paths dismiss dialog, so callers must have opened one through
     * goChatCardDetailDialog first.
     */
    public void goChatRoom(Contact contact, ChatRoom chatRoom) {
        // Check if the chat room is a Channel
        if (chatRoom != null && chatRoom.getType() == 2) {
            // Go Channel Chat Room
            Intent toChatRoom = new Intent(mContext, AnnounceRoomActivity.class);
            toChatRoom.putExtra("KEY_CONTACT", contact);
            // Close the detail dialog before going to chat room
            dialog.dismiss();
            mContext.startActivity(toChatRoom);
        } else {
            if (contact == null) {
                return;
            }
            // Go 1-to-1 Chat Room
            Intent toChatRoom = new Intent(mContext, DefaultChatRoomActivity.class);
            toChatRoom.putExtra("KEY_CONTACT", contact);
            // Close the detail dialog before going to chat room
            dialog.dismiss();
            mContext.startActivity(toChatRoom);
        }
    }

    /**
     * Highlights the button for currentDate and resets startTimeSelected to that day's start,
     * computed at the time of the call. The switch has a branch for each of the seven values.
     */
    private void setDefaultDateState() {
        switch (currentDate) {
            case TODAY:
                dateSevenDateBg.setSelected(true);
                dateSevenDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(0);
                break;
            case ONE_DAY_AGO:
                dateSixDateBg.setSelected(true);
                dateSixDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(1);
                break;
            case TWO_DAY_AGO:
                dateFiveDateBg.setSelected(true);
                dateFiveDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(2);
                break;
            case THREE_DAY_AGO:
                dateFourDateBg.setSelected(true);
                dateFourDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(3);
                break;
            case FOUR_DAY_AGO:
                dateThreeDateBg.setSelected(true);
                dateThreeDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(4);
                break;
            case FIVE_DAY_AGO:
                dateTwoDateBg.setSelected(true);
                dateTwoDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(5);
                break;
            case SIX_DAY_AGO:
                dateOneDateBg.setSelected(true);
                dateOneDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_date_selected));
                startTimeSelected = getDayStartTime(6);
                break;
        }
    }

    /**
     * Get the date of timestamp (compared with today )
     * @param timestamp the selected time
     * @return TIME enum, which date it is compared with today
     */
    private TIME getCurrentDate(long timestamp) {
        // Only exact start times for offsets 1 to 6 match; any other value, including today's
        // start, maps to TODAY. For example, a choice made for three days ago becomes FOUR_DAY_AGO
        // once midnight passes, because the same value now equals getDayStartTime(4).
        if (timestamp == getDayStartTime(1)) {
            return TIME.ONE_DAY_AGO;
        } else if (timestamp == getDayStartTime(2)) {
            return TIME.TWO_DAY_AGO;
        } else if (timestamp == getDayStartTime(3)) {
            return TIME.THREE_DAY_AGO;
        } else if (timestamp == getDayStartTime(4)) {
            return TIME.FOUR_DAY_AGO;
        } else if (timestamp == getDayStartTime(5)) {
            return TIME.FIVE_DAY_AGO;
        } else if (timestamp == getDayStartTime(6)) {
            return TIME.SIX_DAY_AGO;
        }
        return TIME.TODAY;
    }

    /**
     * Clears the selected state of all seven date backgrounds before a button marks its own.
     */
    private void clearAllDateSelected() {
        dateOneDateBg.setSelected(false);
        dateTwoDateBg.setSelected(false);
        dateThreeDateBg.setSelected(false);
        dateFourDateBg.setSelected(false);
        dateFiveDateBg.setSelected(false);
        dateSixDateBg.setSelected(false);
        dateSevenDateBg.setSelected(false);
    }

    /**
     * Returns all seven date texts to the unselected colour; weekday texts keep the colour set in
     * onViewCreated.
     */
    private void clearAllDateColor() {
        dateOneDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateTwoDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateThreeDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateFourDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateFiveDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateSixDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
        dateSevenDate.setTextColor(Tools.getAttrColor(getContext(), R.attr.color_text_summary_black));
    }

    /**
     * Get time x days ago from today 00:00:00 am.
     * (Today is 0 day.)
     *
     * @param day x days
     * @return the start timestamp
     */
    private long getDayStartTime(int day) {
        // Subtracts whole days of 86,400,000 ms from the start time ConstantUtil gives; day 2
        // gives that value minus 172,800,000. The long literal makes the multiplication long, so
        // it cannot overflow int.
        return ConstantUtil.getStartTime().getTime() - day * 86400000L;
    }

    interface OnMySpaceFragmentInteractionListener {
    }
}
