/*
 * Shows the user's kanban cards that have a due date in two views: a month calendar with those
 * days marked, and a list grouped by date and then by board. onResume asks the view model to fetch
 * the cards, and the kanbanCardList observer rebuilds kanbanCardItems with header rows, gives it
 * to the adapter and marks the due days on the calendar. Selecting a calendar day scrolls the list
 * to that date's header and highlights it. Tapping a card opens KanbanCardEditActivity.
 * kanbanCardItems is shared by the observer, the adapter and scrollToSpecificDate, which scans a
 * copy of it.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.databinding.ActivityKanbanCalendarBinding;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.data.KanbanCardItem;
import com.cymevia.securecomm.ui2.view.adapter.KanbanMyCalendarAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.viewmodel.KanbanCalendarViewModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 個人行事曆看板活動
 */
public class KanbanMyCalendarActivity extends BaseActivity {

    private static final String TAG = KanbanMyCalendarActivity.class.getSimpleName();

    private ActivityKanbanCalendarBinding binding;
    private KanbanCalendarViewModel kanbanCalendarViewModel;
    private KanbanMyCalendarAdapter mAdapter;
    /**
     * A flattened list for the adapter made of DueDate headers, KanbanTitle headers and the cards
     * themselves, in display order.
     */
    private ArrayList<KanbanCardItem> kanbanCardItems = new ArrayList<>();
    private LinearLayoutManager linearLayoutManager;

    private TextView mSearchYear, mSearchMonth, mDuetimeTxt;
    private View mCalendarLayout;
    private CalendarView mCalendarView;
    private Calendar mSelectedCalendar;
    private ViewGroup mDuetimeFrame;

    private int mHour;
    private int mMin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeFontSize = false;
        // ViewModelProviders gives a view model scoped to this activity, so its LiveData outlives
        // configuration changes.
        kanbanCalendarViewModel = ViewModelProviders.of(this).get(KanbanCalendarViewModel.class);
        binding = DataBindingUtil.setContentView(KanbanMyCalendarActivity.this, R.layout.activity_kanban_calendar);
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
        mAdapter = new KanbanMyCalendarAdapter(KanbanMyCalendarActivity.this, kanbanCardItems, account);
        mAdapter.setOnItemClickListener(new KanbanMyCalendarAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, KanbanCardItem obj, int pos) {
                goKanbanCardEditActivity(obj);
            }
        });
        binding.kanbanDueCardRecyclerView.setAdapter(mAdapter);

        kanbanCalendarViewModel.kanbanCardList.observe(this, cards -> {
            // Headers use this yyyy-MM-dd string, which scrollToSpecificDate later matches against
            // the selected day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // rebuilt from scratch on every emission
            kanbanCardItems.clear();
            // A null or empty result shows the empty layout and clears every calendar mark.
            if (cards != null && cards.size() > 0) {
                binding.kanbanDueCardEmptyLayout.setVisibility(View.GONE);
                binding.kanbanDueCardRecyclerView.setVisibility(View.VISIBLE);
                String currentDate = "";
                long currentBoardId = -1L;

                // group cards under a date header, then under a board header
                for (int i = 0; i < cards.size(); i++) {
                    if (currentDate.equals(sdf.format(new Date(cards.get(i).getExpire()))) == false) {
                        // Resetting the board id forces a board header under each new date, even
                        // when the board matches the previous day's last card.
                        currentBoardId = -1L;
                        currentDate = sdf.format(new Date(cards.get(i).getExpire()));
                        KanbanCardItem dateSection = new KanbanCardItem();
                        dateSection.setDuedateTitle(currentDate);
                        dateSection.setSectionType(KanbanCardItem.SectionType.DueDate);
                        kanbanCardItems.add(dateSection);
                    }
                    if (currentBoardId != cards.get(i).getKanbanId()) {
                        currentBoardId = cards.get(i).getKanbanId();
                        KanbanCardItem boardSection = new KanbanCardItem();
                        boardSection.setRoomId(cards.get(i).getRoomId());
                        boardSection.setSectionType(KanbanCardItem.SectionType.KanbanTitle);
                        kanbanCardItems.add(boardSection);
                    }
                    kanbanCardItems.add(cards.get(i));
                }
                AndroidUtilities.runOnUIThread(() -> mAdapter.setData(kanbanCardItems));

                // The map is keyed by the scheme calendar's toString. Entries with equal strings
                // replace each other, so the last card's id wins as the scheme text.
                Map<String, Calendar> dateMap = new HashMap<>();
                for (KanbanCardItem item : cards) {

                    long time = item.getExpire();
                    java.util.Calendar itemCalendar = java.util.Calendar.getInstance();
                    itemCalendar.setTimeInMillis(time);
                    // java.util.Calendar months start at 0, while this calendar view's months
                    // start at 1, hence the +1. The colour and card id become the day's scheme.
                    Calendar calendar = getSchemeCalendar(itemCalendar.get(java.util.Calendar.YEAR), itemCalendar.get(java.util.Calendar.MONTH) + 1, itemCalendar.get(java.util.Calendar.DAY_OF_MONTH), 0xFF40DB25, String.valueOf(item.getCardId()));
                    dateMap.put(calendar.toString(), calendar);
                }
                binding.kanbanCalendarLayout.setSchemeDate(dateMap);

                // The header is reset to the current month taken from SyncTimeUtil.getTime. In
                // March, for example, month is 3 and getMonthForInt receives 2.
                java.util.Calendar calendar = java.util.Calendar.getInstance();
                calendar.setTimeInMillis(SyncTimeUtil.getTime());
                int year = calendar.get(java.util.Calendar.YEAR);
                int month = calendar.get(java.util.Calendar.MONTH) + 1;
                binding.kanbanCalendarYearTxt.setText(String.valueOf(year));
                binding.kanbanCalendarMonthTxt.setText(Tools.getMonthForInt(month - 1, Locale.getDefault()));
            } else {
                binding.kanbanDueCardEmptyLayout.setVisibility(View.VISIBLE);
                binding.kanbanDueCardRecyclerView.setVisibility(View.GONE);
                binding.kanbanCalendarLayout.setSchemeDate(new HashMap<>());
            }
        });

        binding.kanbanCalendarLayout.setOnCalendarSelectListener(mCalendarSelectListener);
        binding.kanbanCalendarLayout.setOnMonthChangeListener(mMonthChangeListener);
    }

    private CalendarView.OnMonthChangeListener mMonthChangeListener = new CalendarView.OnMonthChangeListener() {
        @Override
        public void onMonthChange(int year, int month) {
            binding.kanbanCalendarYearTxt.setText(String.valueOf(year));
            // The view reports 1-based months, while Tools.getMonthForInt is given a 0-based
            // index.
            binding.kanbanCalendarMonthTxt.setText(Tools.getMonthForInt(month - 1, Locale.getDefault()));
        }
    };

    private final CalendarView.OnCalendarSelectListener mCalendarSelectListener =
            new CalendarView.OnCalendarSelectListener() {
                @Override
                public void onCalendarOutOfRange(Calendar calendar) {
                }

                @Override
                public void onCalendarSelect(Calendar calendar, boolean isClick) {
                    mSelectedCalendar = calendar;
                    if (mSelectedCalendar != null) {
                        // The selected day is formatted with the same pattern as the DueDate
                        // headers so the strings can match exactly.
                        String currentDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(calendar.getTimeInMillis()));
                        scrollToSpecificDate(currentDate);
                    }
                }
            };

    private final CalendarView.OnCalendarInterceptListener mCalendarInterceptListener =
            new CalendarView.OnCalendarInterceptListener() {

                @Override
                public boolean onCalendarIntercept(Calendar calendar) {
                    return !calendar.hasScheme();
                }

                @Override
                public void onCalendarInterceptClick(Calendar calendar, boolean isClick) {

                }
            };

    /**
     * Builds a calendar-view day whose scheme colour and text make the day show as marked.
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

    private void scrollToSpecificDate(String date) {
        // A copy is scanned on Tools.globalQueue, so the observer clearing and refilling
        // kanbanCardItems does not change the list during the scan.
        ArrayList<KanbanCardItem> items = new ArrayList<>(kanbanCardItems);
        Tools.globalQueue.postRunnable(() -> {
            int target = -1;
            for (int i = 0; i < items.size(); i++) {
                // The loop runs to the end, so if a date appears more than once, the last matching
                // index is kept.
                if (items.get(i).getDuedateTitle().equals(date)) {
                    target = i;
                }
            }
            if (target != -1) {
                int finalTarget = target;
                AndroidUtilities.runOnUIThread(() -> {
                    // An offset of 0 puts the date header at the top of the list.
                    linearLayoutManager.scrollToPositionWithOffset(finalTarget, 0);
                    mAdapter.highlightTargetDate(true, date, finalTarget);
                });
                // The row is redrawn 300 ms later, after the scroll and highlightTargetDate have
                // been posted.
                AndroidUtilities.runOnUIThread(() -> {
                    mAdapter.notifyItemChanged(finalTarget);
                }, 300);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back finishes with the activity's animation instead of the default transition.
        finishWithAnimate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches again on every resume so that cards changed in the card editor show up on
        // return.
        kanbanCalendarViewModel.getMyKanbanCardListHasDueDay(account);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private void goKanbanCardEditActivity(KanbanCardItem card) {
        Intent intent = new Intent(KanbanMyCalendarActivity.this, KanbanCardEditActivity.class);
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, card.getRoomId());
        intent.putExtra(KanbanBoardActivity.PARAM_KANBAN_ID, card.getKanbanId());
        intent.putExtra(KanbanBoardActivity.PARAM_CARD_ID, card.getCardId());
        startActivity(intent);
    }

}
