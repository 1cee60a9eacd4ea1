/*
 * Shows the due dates of one kanban board as calendar markers beside a list of due cards grouped
 * under date headers. onCreate reads the kanban id, room id, board list and edit flag from the
 * intent, and onResume asks the view model for cards that have a due date. The observer on the
 * view model's list rebuilds the sectioned list and the calendar markers. Selecting a calendar day
 * scrolls the list to that day's header. Tapping a card opens the card editor with the same room
 * and board extras.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.databinding.ActivityKanbanCalendarBinding;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.model.data.BoardItem;
import com.cymevia.securecomm.ui2.view.adapter.KanbanCalendarAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.viewmodel.KanbanCalendarViewModel;
import com.stfalcon.imageviewer.StfalconImageViewer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class KanbanCalendarActivity extends BaseActivity {
    private static final String TAG = KanbanCalendarActivity.class.getSimpleName();
    private TextView mSearchYear, mSearchMonth;
    private View mCalendarLayout;
    private CalendarView mCalendarView;
    private Calendar mSelectedCalendar;
    private ViewGroup mDuetimeFrame;
    private int mHour, mMin;
    private TextView mDuetimeTxt;
    private ActivityKanbanCalendarBinding binding;
    private KanbanCalendarViewModel kanbanCalendarViewModel;
    private StfalconImageViewer mStfalconImageViewer;
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    private double latitude = 0, longitude = 0;
    /**
     * Shared by the observer, which rebuilds it, and the adapter, which displays it. It mixes
     * section header items with real cards.
     */
    private ArrayList<BoardCardItem> boardCardDueItems = new ArrayList<>();
    private KanbanCalendarAdapter mAdapter;
    private LinearLayoutManager linearLayoutManager;
    private boolean needShowAccessLocationPermission = false;
    private boolean needShowAccessLocationService = false;
    private boolean userDenyAllowPermission = false;
    /**
     * -1 means no kanban id came with the intent, and in that case onResume loads nothing.
     */
    private long kanbanId = -1;
    private boolean isEditable;
    private String roomId = "";
    private ArrayList<BoardItem> boardList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent extras are read before layout, so the adapter created in initComponent
        // already has roomId.
        changeFontSize = false;
        if (getIntent().getExtras() != null) {
            kanbanId = getIntent().getExtras().getLong(KanbanBoardActivity.PARAM_KANBAN_ID);
            roomId = getIntent().getExtras().getString(KanbanBoardActivity.PARAM_ROOM_ID);
            boardList = getIntent().getExtras().getParcelableArrayList(KanbanBoardActivity.PARAM_BOARD_ITEM_LIST);
            isEditable = getIntent().getExtras().getBoolean(KanbanBoardActivity.PARAM_IS_VIEWER_EDITABLE, false);
        }

        kanbanCalendarViewModel = ViewModelProviders.of(this).get(KanbanCalendarViewModel.class);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_kanban_calendar);
        binding.setViewModel(kanbanCalendarViewModel);

        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.kanban_calendar_title);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        binding.kanbanDueCardRecyclerView.setLayoutManager(linearLayoutManager);
        binding.kanbanDueCardRecyclerView.setHasFixedSize(true);

        mAdapter = new KanbanCalendarAdapter(this, boardCardDueItems, account, roomId);
        mAdapter.setOnItemClickListener(new KanbanCalendarAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, BoardCardItem model, int position) {
                goKanbanCardEditActivity(model);
            }
        });
        binding.kanbanDueCardRecyclerView.setAdapter(mAdapter);

        kanbanCalendarViewModel.boardCardList.observe(this, new Observer<List<BoardCardItem>>() {
                    @Override
                    public void onChanged(List<BoardCardItem> boardCardItemList) {
                        // "yyyy-MM-dd" must match the pattern used in onCalendarSelect, because
                        // headers are found by comparing these strings.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        boardCardDueItems.clear();
                        if (boardCardItemList != null && boardCardItemList.size() > 0) {
                            binding.kanbanDueCardEmptyLayout.setVisibility(View.GONE);
                            binding.kanbanDueCardRecyclerView.setVisibility(View.VISIBLE);
                            // insert a section header before the first card of each due date
                            String section = "";
                            // A header is inserted whenever the due day differs from the previous
                            // card's, so cards due D1, D1, D2 become header D1, card, card, header
                            // D2, card. This relies on cards of the same day arriving next to each
                            // other, otherwise that day gets another header.
                            for (int i = 0; i < boardCardItemList.size(); i++) {
                                if (!section.equals(simpleDateFormat.format(new Date(boardCardItemList.get(i).getExpire())))) {
                                    section = simpleDateFormat.format(new Date(boardCardItemList.get(i).getExpire()));
                                    BoardCardItem item = new BoardCardItem();
                                    item.setTitle(section);
                                    item.setSection(true);
                                    boardCardDueItems.add(item);
                                }
                                boardCardDueItems.add(boardCardItemList.get(i));
                            }
                            AndroidUtilities.runOnUIThread(() -> {
                                mAdapter.setData(boardCardDueItems);
                            });

                            // Markers are keyed by their string form, so markers whose strings
                            // match collapse to the last card put. The card id is stored as the
                            // marker text.
                            Map<String, Calendar> map = new HashMap<>();
                            for (BoardCardItem item : boardCardItemList) {
                                long millis = item.getExpire();
                                java.util.Calendar calendar = java.util.Calendar.getInstance();
                                calendar.setTimeInMillis(millis);
                                int year = calendar.get(java.util.Calendar.YEAR);
                                // java.util.Calendar months run from 0, while the calendar view's
                                // months run from 1.
                                int month = calendar.get(java.util.Calendar.MONTH) + 1;
                                int day = calendar.get(java.util.Calendar.DAY_OF_MONTH);
                                Calendar scheme = getSchemeCalendar(year, month, day, 0xFF40DB25, String.valueOf(item.getCardId()));
                                map.put(scheme.toString(), scheme);
                            }
                            binding.kanbanCalendarLayout.setSchemeDate(map);


                            // The year and month labels are reset to the current server-synced
                            // time, not to the month being viewed.
                            java.util.Calendar calendar = java.util.Calendar.getInstance();
                            calendar.setTimeInMillis(SyncTimeUtil.getTime());
                            int year = calendar.get(java.util.Calendar.YEAR);
                            int month = calendar.get(java.util.Calendar.MONTH) + 1;

                            binding.kanbanCalendarYearTxt.setText(String.valueOf(year));
                            binding.kanbanCalendarMonthTxt.setText(Tools.getMonthForInt(month - 1, Locale.getDefault()));
                        } else {
                            binding.kanbanDueCardEmptyLayout.setVisibility(View.VISIBLE);
                            binding.kanbanDueCardRecyclerView.setVisibility(View.GONE);
                            binding.kanbanCalendarLayout.clearSchemeDate();
                            mAdapter.setData(boardCardDueItems);
                        }

                    }
                }
        );

        binding.kanbanCalendarLayout.setOnCalendarSelectListener(mCalendarSelectListener);
        binding.kanbanCalendarLayout.setOnMonthChangeListener(mMonthChangeListener);
    }

    /**
     * Builds a calendar-view day carrying a marker color and text, used as an entry in the scheme
     * map.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int color, String text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);
        calendar.setScheme(text);
        return calendar;
    }

    /**
     * Searches a snapshot of the list on a background queue, so the observer can rebuild the live
     * list meanwhile. The last item whose title equals the date wins.
     */
    private void scrollToSpecificDate(String date) {
        List<BoardCardItem> items = new ArrayList<>(boardCardDueItems);
        Tools.globalQueue.postRunnable(() -> {
            int position = -1;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getTitle().equals(date)) {
                    position = i;
                }
            }
            if (position != -1) {
                int newPosition = position;
                AndroidUtilities.runOnUIThread(() -> {
                    // Puts the header at the top of the list, then marks that date as highlighted
                    // in the adapter.
                    linearLayoutManager.scrollToPositionWithOffset(newPosition, 0);
                    mAdapter.highlightTargetDate(true, date, newPosition);
                });
                // A second refresh of the same row is posted 300 ms later.
                AndroidUtilities.runOnUIThread(() -> mAdapter.notifyItemChanged(newPosition), 300);

            }

        });
    }

    private CalendarView.OnMonthChangeListener mMonthChangeListener = new CalendarView.OnMonthChangeListener() {
        @Override
        public void onMonthChange(int year, int month) {
            binding.kanbanCalendarYearTxt.setText(String.valueOf(year));
            binding.kanbanCalendarMonthTxt.setText(Tools.getMonthForInt(month - 1, Locale.getDefault()));
        }
    };

    private final CalendarView.OnCalendarSelectListener mCalendarSelectListener = new CalendarView.OnCalendarSelectListener() {

        @Override
        public void onCalendarSelect(Calendar calendar, boolean isClick) {
            // A null selection is ignored. Otherwise the day is formatted like the section headers
            // and the list scrolls to it.
            mSelectedCalendar = calendar;
            if (mSelectedCalendar != null) {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                String targetDate = simpleDateFormat.format(new Date(calendar.getTimeInMillis()));
                scrollToSpecificDate(targetDate);
            }
        }

        @Override
        public void onCalendarOutOfRange(Calendar calendar) {

        }
    };

    private final CalendarView.OnCalendarInterceptListener mCalendarInterceptListener = new CalendarView.OnCalendarInterceptListener() {
        @Override
        public boolean onCalendarIntercept(Calendar calendar) {
            // Returns true to intercept days without a marker, so only days with due cards pass
            // through.
            return !calendar.hasScheme();
        }

        @Override
        public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {

        }
    };

    @Override
    public void onBackPressed() {
        // Closes with the activity's exit animation instead of the default back handling.
        finishWithAnimate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Reloads on every resume, so edits made in the card editor show up on return.
        super.onResume();
        if (kanbanId != -1) {
            kanbanCalendarViewModel.getKanbanCardListHasDueDay(account, kanbanId);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Forwards the room, board, board list and edit flag this screen received, plus the tapped
     * card's id and the card itself.
     */
    private void goKanbanCardEditActivity(BoardCardItem item) {
        Intent intent = new Intent(KanbanCalendarActivity.this,
                KanbanCardEditActivity.class);
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomId);
        intent.putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, kanbanId);
        intent.putExtra(KanbanBoardActivity.PARAM_CARD_ID, item.getCardId());
        intent.putExtra(KanbanBoardActivity.PARAM_BOARD_ITEM_LIST, boardList);
        intent.putExtra(KanbanBoardActivity.PARAM_BOARD_CARD_ITEM, item);
        intent.putExtra(KanbanBoardActivity.PARAM_IS_VIEWER_EDITABLE, isEditable);
        startActivity(intent);
    }
}
