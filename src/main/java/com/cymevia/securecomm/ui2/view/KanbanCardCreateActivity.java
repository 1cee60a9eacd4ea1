/*
 * Collects the fields of a new kanban card and posts it to the server through AccountManager:
 * title, encrypted description, optional deadline, executors, tags, cover color or cover file,
 * checklist items and attachments. onCreate reads the target kanban, board, room and board list
 * from intent extras, and an optional chat message can prefill the title or attach that message's
 * file. Executors, tags, chosen files, pictures and camera photos come back through
 * onActivityResult, keyed by request code. Each result replaces or extends lists that both the
 * views and the post read. The add action is enabled only while the title has text. Pressing it
 * uploads any attachments through presigned links first, then posts the card and finishes with
 * RESULT_OK.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.model.Image;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.model.data.BoardItem;
import com.cymevia.securecomm.ui2.view.adapter.KanbanCardCheckListAdapter;
import com.cymevia.securecomm.ui2.view.adapter.KanbanCardFileAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.KanbanCardDelegatesView;
import com.cymevia.securecomm.ui2.view.widget.KanbanCardTagView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the deadline, executor, board and tag rows, and as the text
 * watcher on the title so the add action follows whether a title exists. The color buttons,
 * calendar, file list and checklist use separate listener fields declared further down.
 */
public class KanbanCardCreateActivity extends KanbanBaseActivity implements View.OnClickListener, TextWatcher {

    private final static String TAG = KanbanCardCreateActivity.class.getSimpleName();

    public static String PARAM_CARD_EDIT = "PARAM_CARD_EDIT";
    public static String PARAM_CARD_ID = "PARAM_CARD_ID";

    /**
     * Color sent as the card's color argument. setChatBubbleSelected parses it from coverObject
     * and falls back to 0 for a non-number. Choosing a file as cover does not touch it, so the
     * last color picked is still posted alongside a file cover.
     */
    private int colorIndex = 0;

    /**
     * Twenty color buttons, one per color index from 0 to 19. onClickListener maps each id to
     * updateCoverColor with its index, and setChatBubbleSelected clears them all through
     * resetAllBtn before selecting the one for an index in that range.
     */
    private ImageButton chatBubbleBtn0;
    private ImageButton chatBubbleBtn1;
    private ImageButton chatBubbleBtn2;
    private ImageButton chatBubbleBtn3;
    private ImageButton chatBubbleBtn4;
    private ImageButton chatBubbleBtn5;
    private ImageButton chatBubbleBtn6;
    private ImageButton chatBubbleBtn7;
    private ImageButton chatBubbleBtn8;
    private ImageButton chatBubbleBtn9;
    private ImageButton chatBubbleBtn10;
    private ImageButton chatBubbleBtn11;
    private ImageButton chatBubbleBtn12;
    private ImageButton chatBubbleBtn13;
    private ImageButton chatBubbleBtn14;
    private ImageButton chatBubbleBtn15;
    private ImageButton chatBubbleBtn16;
    private ImageButton chatBubbleBtn17;
    private ImageButton chatBubbleBtn18;
    private ImageButton chatBubbleBtn19;

    private EditText editTitle;
    private EditText editDesc;
    private ViewGroup deadlineFrame;
    private TextView deadlineDateTxt;
    private ImageView deadlineArrow;
    private ViewGroup executorFrame;
    private TextView executorNameTxt;
    private TextView boardTitleTxt;

    /**
     * Holds a single KanbanCardDelegatesView built from the picked executors; it is emptied and
     * rebuilt on each contact picker result.
     */
    private ViewGroup kanbanCardExcutorListLayout;

    private static final int thumbSize = 36;

    /**
     * Picked executors. A picker result replaces this list as a whole, the list is passed back
     * into the picker so it can preselect, and only each contact's user id is posted.
     */
    private ArrayList<Contact> mSelectedContactList = new ArrayList<>();

    private ViewGroup tagFrame;
    private ViewGroup tagListLayout;
    /**
     * Picked tags. The tag screen's result replaces this list, handleTagLayout draws it, and only
     * the tag ids are posted.
     */
    private ArrayList<BoardCardItem.TagBean> mSelectedTagBeanList = new ArrayList<>();

    /**
     * The add action. It stays null until onCreateOptionsMenu runs, which is why both text watcher
     * methods check it before restyling.
     */
    private MenuItem menuItem;

    /**
     * Boards offered by the board sheet, taken from the intent. boardItem is the one the card goes
     * to, and its id is mirrored in boardId.
     */
    private ArrayList<BoardItem> boardItemList;
    private BoardItem boardItem;

    private View bottomSheet;
    /**
     * Behavior of the bottom sheet in the layout; each sheet dialog method collapses it first when
     * it is expanded.
     */
    private BottomSheetBehavior mBehavior;
    /**
     * The sheet dialog shown last, shared by the board, calendar and add-file sheets. Each show
     * replaces it, and its dismiss listener resets it to null, except where a handler removes that
     * listener before dismissing.
     */
    private BottomSheetDialog mBottomSheetDialog;

    /**
     * Room of the kanban, from the intent. It selects the keys in createEncodeCardMsg, is checked
     * by canEditExecutor and is passed to the contact picker.
     */
    private String roomId;

    private ViewGroup coverFrame;
    private ImageView coverImage;
    private View coverColor;

    private ViewGroup coverColorFrame;
    private ViewGroup actionFrame;
    private ViewGroup kanbanCardAddCommentLayout;

    private ViewGroup checkListFrame;
    private RecyclerView checkListRecycleView;

    private KanbanCardCheckListAdapter checkAdapter;
    /**
     * kanbanId and boardId address the post. boardId can be rewritten in onCreate and by the board
     * sheet, and cardId receives the id the server returns on success.
     */
    private long kanbanId = 0;
    private long boardId = 0;
    private long cardId = 0;

    /**
     * Cover selection: either the decimal text of a color index from "0" to "19", or the file name
     * of an attachment. The code tells the two apart by length and reads anything longer than two
     * characters as a file name, so "7" is a color and "scan.jpg" is a file.
     */
    private String coverObject = "0";

    /**
     * file list
     */
    private ArrayList<Image> imageItems = new ArrayList<>();

    /**
     * Attachments in the order they were added. The choose methods refuse new ones once it holds
     * 10, the file adapter displays it, and uploadKanbanFiles walks it to build the upload.
     */
    List<BoardCardItem.FileBean> kanbanFileBeanList = new ArrayList<>();
    private RecyclerView fileRecycleView;
    private KanbanCardFileAdapter fileAdapter;
    private ViewGroup boardTitleFrame;

    private TextView cardCreateTime;

    /**
     * Calendar
     */
    private Calendar mSelectedCalendar;
    /**
     * Views of the calendar sheet, reassigned each time showCalendarBottomSheet inflates a fresh
     * layout.
     */
    private View mCalendarLayout;
    private TextView mSearchYear;
    private TextView mSearchMonth;
    private CalendarView mCalendarView;

    private ViewGroup mDuetimeFrame;
    private TextView mDuetimeTxt;
    /**
     * Due time: hour 0 to 23, and minute in steps of 5 from showCustomTimeSelector. Both start at
     * 0, so a date picked without a time becomes midnight of that day.
     */
    private int mHour;
    private int mMin;
    private Button positiveButton;
    private NumberPicker numberPicker1;
    private NumberPicker numberPicker2;
    private NumberPicker numberPicker3;

    /**
     * Path returned by PictureUtil.launchCameraApp, read back when the result with request code 2
     * arrives.
     */
    private String mCurrentPhotoPath;
    /**
     * The same list instance checkAdapter was built with, so changing it here and notifying the
     * adapter is enough to redraw the checklist.
     */
    private ArrayList<BoardCardItem.CheckBean> mCheckBeanList = new ArrayList<>();

    /**
     * Chat message to prefill from, either a ChatMessage or a GroupChatMessage; any other type
     * leaves the form unchanged.
     */
    private Object kanbanMessage;

    /**
     * Set by Clear in the calendar sheet and reset by Done with a selected day. While it is true,
     * the deadline is posted as 0 even if a day was selected earlier.
     */
    private boolean isClearCalendar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kanban_card_create);

        // Extras pick the kanban, board, room, board list and optional prefill message. When
        // boardId is not in the list, the first board is used and boardId is rewritten to match.
        // For example, boardId 5 with boards 3 and 9 ends up as board 3. With no list or an empty
        // one, boardItem stays null.
        if (getIntent().getExtras() != null) {
            kanbanId = getIntent().getExtras().getLong(KanbanBoardActivity.PARAM_KANBAN_ID);
            boardId = getIntent().getExtras().getLong(KanbanBoardActivity.PARAM_BORAD_ID);
            roomId = getIntent().getExtras().getString(KanbanBoardActivity.PARAM_ROOM_ID);
            boardItemList = getIntent().getExtras().getParcelableArrayList(KanbanBoardActivity.PARAM_BOARD_ITEM_LIST);
            kanbanMessage = getIntent().getExtras().getParcelable("EXTRA_KANBAN_MESSAGE");
            if (boardItemList != null && boardItemList.size() > 0) {
                // 確認所在看板
                for (BoardItem item : boardItemList) {
                    if (item.getBoardId() == boardId) {
                        boardItem = item;
                        break;
                    }
                }
                if (boardItem == null) {
                    boardItem = boardItemList.get(0);
                    boardId = boardItem.getBoardId();
                }
            }
        }

        // Both run after the extras are read, because initComponent starts the prefill and shows
        // the board title from the fields set above.
        initToolbar();
        initComponent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the title watcher attached in initComponent.
        editTitle.removeTextChangedListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int key = item.getItemId();
        // Only the add action is handled here; every item is still passed on to the superclass.
        if (key == R.id.add_action) {
            createCard();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_action, menu);
        menuItem = menu.findItem(R.id.add_action);

        // Sets the starting enabled state and color of the add action from the title, since the
        // text watcher skipped restyling while menuItem was still null.
        SpannableString s = new SpannableString(getString(R.string.btn_add));
        if (editTitle.getText().toString().isEmpty()) {
            menuItem.setEnabled(false);
            s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_btn_disable)), 0, s.length(), 0);
        } else {
            menuItem.setEnabled(true);
            s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, s.length(), 0);
        }

        menuItem.setTitle(s);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 建立卡片
     */
    private void createCard() {
        // The progress dialog stays up until the post succeeds or an error is handled. The work
        // moves to the single-thread scheduler so image scaling and request setup run off the main
        // thread. With attachments the card is posted after uploading; otherwise it is posted
        // directly with no upload array.
        showProgressDialog();
        if (kanbanFileBeanList.size() > 0) {
            Observable.just(1).observeOn(Schedulers.single()).subscribe(e -> {
                uploadKanbanFiles();
            });
        } else {
            Observable.just(1).observeOn(Schedulers.single()).subscribe(e -> {
                doCreateCard(null);
            });
        }
    }

    private void doCreateCard(JSONArray uploadObjectArray) {
        // uploadObjectArray is null when nothing was uploaded. Otherwise it holds one object per
        // uploaded file with objectId, filename, filePath and size. Executors and tags are reduced
        // to their ids below.
        ArrayList<Long> userIdList = new ArrayList<>();
        if (mSelectedContactList.size() > 0) {
            for (Contact contact : mSelectedContactList) {
                userIdList.add(contact.getUserId());
            }
        }
        ArrayList<Long> tagIdList = new ArrayList<>();
        if (mSelectedTagBeanList.size() > 0) {
            for (BoardCardItem.TagBean tagBean : mSelectedTagBeanList) {
                tagIdList.add(tagBean.getTagId());
            }
        }
        try {
            // The description is wrapped as a JSON object under the key msg and then encrypted.
            // createEncodeCardMsg throws on failure, which lands in the catch below, so nothing is
            // posted.
            JSONObject msgContent = new JSONObject();
            msgContent.put("msg", editDesc.getText().toString());
            String encodeMsg = createEncodeCardMsg(msgContent.toString());
            // expire stays 0 when no day is set or the deadline was cleared. Otherwise the
            // selected day plus the due time becomes epoch milliseconds in the device time zone.
            // clear() zeroes seconds and milliseconds. The month is lowered by one because
            // java.util.Calendar counts months from 0, so month 3 from the picker becomes index 2.
            long expire = 0;
            if (!isClearCalendar && mSelectedCalendar != null) {
                java.util.Calendar cal = java.util.Calendar.getInstance();
                cal.clear();
                cal.set(mSelectedCalendar.getYear(), mSelectedCalendar.getMonth() - 1, mSelectedCalendar.getDay(), mHour, mMin);
                expire = cal.getTimeInMillis();
            }
            Log.d(TAG, "real expire:" + expire);
            // A color index is posted as it is. For a file cover, the matching upload's objectId
            // replaces the file name: filename scan.jpg with objectId k1 posts k1. With no uploads
            // at all, the cover is posted as null. The match works on the original name because
            // uploadKanbanFiles keeps it even for scaled images.
            String postCoverObject = coverObject;
            if (coverObject.length() > 2) {
                if (uploadObjectArray != null) {
                    JSONObject fileObj;
                    for (int i = 0; i < uploadObjectArray.length(); i++) {
                        fileObj = uploadObjectArray.getJSONObject(i);
                        if (coverObject.equals(fileObj.optString("filename", ""))) {
                            postCoverObject = fileObj.getString("objectId");
                            break;
                        }
                    }
                } else {
                    postCoverObject = null;
                }
            }
            // Checklist rows whose title is blank after trimming are dropped; the others are sent
            // with their title untrimmed.
            ArrayList<String> checkItems = new ArrayList<>();
            if (checkAdapter.getDataList().size() > 0) {
                for (BoardCardItem.CheckBean bean : checkAdapter.getDataList()) {
                    if (!bean.getTitle().trim().isEmpty()) {
                        checkItems.add(bean.getTitle());
                    }
                }
            }

            // The request runs on the io scheduler and its result is handled on the main thread.
            // Status 1 stores the new card's id, closes the progress dialog and finishes with
            // RESULT_OK. Any other status, or an error, goes to handleErrorLog.
            AccountManager.getInstance().kanbanPostCard(PreferenceUtil.getInstance().getAccountId(account),
                    PreferenceUtil.getInstance().getToken(account), kanbanId, boardId, editTitle.getText().toString(), colorIndex,
                    encodeMsg, -1L, expire, userIdList, tagIdList, uploadObjectArray, postCoverObject, checkItems)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(result -> {
                        if (result.getInt("status") == 1) {
                            Tools.setMarketingMissionLog(14, account);
                            cardId = result.getLong("cardId");
                            hideProgressDialog();
                            setResult(RESULT_OK);
                            finishWithAnimate();
                        } else {
                            handleErrorLog(result.getInt("status"));
                        }
                    }, err -> {
                        handleErrorLog(err);
                    });

        } catch (Exception e) {
            handleErrorLog(e);
        }
    }

    private void initComponent() {
        changeFontSize = false;
        editTitle = findViewById(R.id.editTitle);
        editTitle.addTextChangedListener(this);
        // The prefill starts as soon as the title field exists. Its worker thread hands view
        // updates to runOnUiThread, and these run on the main thread only after onCreate returns,
        // so the file adapter created further down already exists when a prefilled file is added.
        if (kanbanMessage != null) {
            handleKanbanMessage(kanbanMessage);
        }
        editDesc = findViewById(R.id.editDesc);
        deadlineFrame = findViewById(R.id.deadlineFrame);
        deadlineFrame.setOnClickListener(this);
        executorFrame = findViewById(R.id.executorFrame);
        executorFrame.setOnClickListener(this);
        executorNameTxt = findViewById(R.id.executorNameTxt);

        deadlineDateTxt = findViewById(R.id.deadlineDateTxt);
        deadlineArrow = findViewById(R.id.deadlineArrow);

        boardTitleTxt = findViewById(R.id.boardTitleTxt);

        bottomSheet = findViewById(R.id.bottomSheet);
        mBehavior = BottomSheetBehavior.from(bottomSheet);

        boardTitleFrame = findViewById(R.id.boardTitleFrame);
        boardTitleFrame.setOnClickListener(this);

        kanbanCardExcutorListLayout = findViewById(R.id.kanbanCardExcutorListLayout);
        coverColorFrame = findViewById(R.id.coverColorFrame);
        coverFrame = findViewById(R.id.coverFrame);

        coverImage = findViewById(R.id.coverImage);
        coverColor = findViewById(R.id.coverColor);

        chatBubbleBtn0 = findViewById(R.id.chatBubbleBtn0);
        chatBubbleBtn0.setOnClickListener(onClickListener);
        chatBubbleBtn1 = findViewById(R.id.chatBubbleBtn1);

        chatBubbleBtn1.setOnClickListener(onClickListener);
        chatBubbleBtn2 = findViewById(R.id.chatBubbleBtn2);
        chatBubbleBtn2.setOnClickListener(onClickListener);
        chatBubbleBtn3 = findViewById(R.id.chatBubbleBtn3);
        chatBubbleBtn3.setOnClickListener(onClickListener);

        chatBubbleBtn4 = findViewById(R.id.chatBubbleBtn4);
        chatBubbleBtn4.setOnClickListener(onClickListener);
        chatBubbleBtn5 = findViewById(R.id.chatBubbleBtn5);
        chatBubbleBtn5.setOnClickListener(onClickListener);
        chatBubbleBtn6 = findViewById(R.id.chatBubbleBtn6);
        chatBubbleBtn6.setOnClickListener(onClickListener);
        chatBubbleBtn7 = findViewById(R.id.chatBubbleBtn7);
        chatBubbleBtn7.setOnClickListener(onClickListener);
        chatBubbleBtn8 = findViewById(R.id.chatBubbleBtn8);
        chatBubbleBtn8.setOnClickListener(onClickListener);
        chatBubbleBtn9 = findViewById(R.id.chatBubbleBtn9);
        chatBubbleBtn9.setOnClickListener(onClickListener);
        chatBubbleBtn10 = findViewById(R.id.chatBubbleBtn10);
        chatBubbleBtn10.setOnClickListener(onClickListener);
        chatBubbleBtn11 = findViewById(R.id.chatBubbleBtn11);
        chatBubbleBtn11.setOnClickListener(onClickListener);
        chatBubbleBtn12 = findViewById(R.id.chatBubbleBtn12);
        chatBubbleBtn12.setOnClickListener(onClickListener);
        chatBubbleBtn13 = findViewById(R.id.chatBubbleBtn13);
        chatBubbleBtn13.setOnClickListener(onClickListener);
        chatBubbleBtn14 = findViewById(R.id.chatBubbleBtn14);
        chatBubbleBtn14.setOnClickListener(onClickListener);
        chatBubbleBtn15 = findViewById(R.id.chatBubbleBtn15);
        chatBubbleBtn15.setOnClickListener(onClickListener);
        chatBubbleBtn16 = findViewById(R.id.chatBubbleBtn16);
        chatBubbleBtn16.setOnClickListener(onClickListener);
        chatBubbleBtn17 = findViewById(R.id.chatBubbleBtn17);
        chatBubbleBtn17.setOnClickListener(onClickListener);
        chatBubbleBtn18 = findViewById(R.id.chatBubbleBtn18);
        chatBubbleBtn18.setOnClickListener(onClickListener);
        chatBubbleBtn19 = findViewById(R.id.chatBubbleBtn19);
        chatBubbleBtn19.setOnClickListener(onClickListener);

        tagFrame = findViewById(R.id.tagFrame);
        tagFrame.setOnClickListener(this);
        tagListLayout = findViewById(R.id.tagListLayout);
        actionFrame = findViewById(R.id.actionFrame);
        actionFrame.setVisibility(View.GONE);
        kanbanCardAddCommentLayout = findViewById(R.id.kanbanCardAddCommentLayout);
        kanbanCardAddCommentLayout.setVisibility(View.GONE);
        cardCreateTime = findViewById(R.id.cardCreateTime);
        cardCreateTime.setVisibility(View.GONE);

        fileRecycleView = findViewById(R.id.fileRecycleView);
        // Matches the starting coverObject value of "0".
        chatBubbleBtn0.setSelected(true);
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        fileRecycleView.setLayoutManager(llm);
        fileRecycleView.setHasFixedSize(true);
        // mKanbanFileClickListener treats position 0 of this list as the add entry. The list
        // starts empty, and its data is replaced through setDataList whenever kanbanFileBeanList
        // changes.
        fileAdapter = new KanbanCardFileAdapter(this, new ArrayList<>(), "", true);
        fileAdapter.setFileClickListener(mKanbanFileClickListener);
        fileRecycleView.setAdapter(fileAdapter);

        checkListFrame = findViewById(R.id.checkListFrame);
        checkListRecycleView = findViewById(R.id.checkListRecycleView);
        LinearLayoutManager checkLLm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        checkListRecycleView.setLayoutManager(checkLLm);
        checkListRecycleView.setHasFixedSize(false);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(checkListRecycleView.getContext(), checkLLm.getOrientation());
        checkListRecycleView.addItemDecoration(dividerItemDecoration);

        // Built on mCheckBeanList itself, so the listener and the context menu edit the list the
        // adapter shows, and doCreateCard reads it back through getDataList.
        checkAdapter = new KanbanCardCheckListAdapter(this, mCheckBeanList, true, true);
        checkAdapter.setCheckListener(mKanbanCheckItemListener);
        checkListRecycleView.setAdapter(checkAdapter);

        // Draws the tags, none yet, and the chosen board's title.
        handleTagLayout();
        changeBoardTitle();

        // With the cover feature flag off, the color row and the cover preview are hidden.
        if (!ConstantUtil.ENABLE_KANBAN_CARD_COVER) {
            coverColorFrame.setVisibility(View.GONE);
            coverFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Draws mSelectedTagBeanList as one KanbanCardTagView in the tag row; called at start-up and
     * after each tag result.
     */
    private void handleTagLayout() {
        if (mSelectedTagBeanList.size() > 0) {
            // The tag view is rebuilt 100 ms later on the main thread. An empty list clears the
            // current views.
            Observable.timer(100, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(res -> {
                KanbanCardTagView kanbanCardTagView = new KanbanCardTagView(this, mSelectedTagBeanList, ConstantUtil.KanbanDisplayMode.NORMAL);
                tagListLayout.removeAllViews();
                tagListLayout.addView(kanbanCardTagView);
            });
        } else {
            tagListLayout.removeAllViews();
        }
    }

    /**
     * Reads the message on a worker thread and applies it on the main thread. Text becomes the
     * title, and a file or video message attaches its file when checkFileIsValid passes. Every
     * branch closes the progress dialog opened here.
     */
    private void handleKanbanMessage(Object message) {
        showProgressDialog();
        new Thread(() -> {
            int sendType = 0;
            String content = "";
            MsgContentBean bean = null;
            // A message of any other type leaves bean null, which skips straight to closing the
            // progress dialog.
            if (message instanceof ChatMessage) {
                ChatMessage chatMessage = (ChatMessage) message;
                sendType = chatMessage.getMsgType();
                content = chatMessage.getMsg();
                bean = new MsgContentBean(content, sendType);
            } else if (message instanceof GroupChatMessage) {
                GroupChatMessage groupChatMessage = (GroupChatMessage) message;
                sendType = groupChatMessage.getMsgType();
                content = groupChatMessage.getMsg();
                bean = new MsgContentBean(content, sendType);
            }
            if (bean != null && bean.isValid()) {
                // message types: 0 text, 2 attachment, 8 file, 6 video
                if (sendType == 0) {
                    String finalContent = bean.getMsg();
                    runOnUiThread(() -> {
                        editTitle.setText(finalContent);
                        hideProgressDialog();
                    });

                } else if (sendType == 2) {
                    hideProgressDialog();
                } else if (sendType == 8 || sendType == 6) {
                    // File messages keep their path in file_path and video messages in video_path.
                    String filePath = sendType == 8 ? bean.getFile_path() : bean.getVideo_path();
                    runOnUiThread(() -> {
                        File file = new File(filePath);
                        // An oversized file or a name that is too long shows a dialog and is not
                        // attached.
                        if (checkFileIsValid(file)) {
                            BoardCardItem.FileBean fileBean
                                    = new BoardCardItem.FileBean(file.getName(), Tools.getFileSize(file.getPath()), file.getPath());
                            if (kanbanFileBeanList != null) {
                                kanbanFileBeanList.add(fileBean);
                            }
                            fileAdapter.setDataList(kanbanFileBeanList);
                        }
                        hideProgressDialog();
                    });
                } else {
                    runOnUiThread(() -> hideProgressDialog());
                }
            } else {
                runOnUiThread(() -> hideProgressDialog());
            }
        }).start();
    }

    /**
     * Opens the full-screen viewer on one attachment. The images gathered from picked and captured
     * pictures are stored in GlobalData under the kanban id first, the same id set on the Image
     * passed along. The action bar title goes along as the display name.
     */
    public void goImageFullScreenActivity(BoardCardItem.FileBean fileBean) {
        Image image = new Image();
        image.imgPath = fileBean.getFilePath();
        image.noteId = kanbanId;
        GlobalData.getInstance(account).putPostImageList(image.noteId, imageItems);
        Intent intent = new Intent(this, ImageFullScreenActivity.class);
        intent.putExtra("PARAM_MESSAGE", image);
        intent.putExtra("PARAM_DISPLAY_NAME", getSupportActionBar().getTitle().toString());
        goActivity(intent);
    }

    private void chooseFromPhotoClicked() {
        String[] permission = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // Without storage permission, the request is made and the method returns; the user has to
        // choose the gallery again after granting.
        if (!PermissionUtil.checkPermission(this, permission)) {
            PermissionUtil.askPermission(this, permission, 0);
            return;
        }
        useOutsideApp = true;
        // At most 10 attachments. The gallery is told how many slots remain, so with 7 files
        // attached it may return 3 more.
        if (kanbanFileBeanList.size() < 10) {
            PictureUtil.launchImageAppFromCreatePost(this, 10 - kanbanFileBeanList.size());
        } else {
            showToast(R.string.kanban_files_upper_limit_prompt, Toast.LENGTH_SHORT);
        }
    }

    private void chooseFormFileClicked() {
        if (kanbanFileBeanList.size() < 10) {
            showFileChooser();
        } else {
            showToast(R.string.kanban_files_upper_limit_prompt, Toast.LENGTH_SHORT);
        }
    }

    private void showFileChooser() {
        // Any openable file type; the result arrives in onActivityResult with request code 38.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Upload"),
                    38);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a dialog and returns false for files larger than 104857600 bytes (100 × 1024 × 1024)
     * or names over 130 bytes in the platform default charset. A name of 44 three-byte characters
     * is 132 bytes, so it is refused although it has only 44 characters.
     */
    private boolean checkFileIsValid(File file) {
        // 100 MB size limit, 130 byte file name limit
        if (file.length() > 104857600L) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.title_size))
                    .setMessage(getString(R.string.text_sizeovered, file.getName()))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .setCancelable(false)
                    .show();
        } else if (file.getName().getBytes().length > 130L) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.file_name_is_too_long))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .setCancelable(false)
                    .show();
        } else {
            return true;
        }
        return false;
    }

    /**
     * Applies the same two limits and dialogs as checkFileIsValid; the file, gallery and camera
     * results go through this one.
     */
    private boolean checkFileLengthIsValid(File file) {
        if (file.length() > 104857600L) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.title_size))
                    .setMessage(getString(R.string.text_sizeovered, file.getName()))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .setCancelable(false)
                    .show();
            return false;
        } else if (file.getName().getBytes().length > 130L) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.file_name_is_too_long))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .setCancelable(false)
                    .show();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        // The menu item's intent carries a bundle under data with the row position and a data_type
        // of checkItem or fileItem. The chosen action is told apart by comparing the item title
        // with the string resources.
        Intent i = item.getIntent();
        Bundle bundle = i.getBundleExtra("data");
        int position = bundle.getInt("position", 0);
        String dataType = bundle.getString("data_type", "");

        if (dataType.equals("checkItem")) {
            // 確認選單是否為刪除
            if (item.getTitle().equals((getString(R.string.btn_delete)))) {
                // mCheckBeanList is the adapter's own list, so removing here and notifying is
                // enough to update the rows.
                mCheckBeanList.remove(position);
                checkAdapter.notifyDataSetChanged();
            }
        } else if (dataType.equals("fileItem")) {
            BoardCardItem.FileBean fileBean = fileAdapter.getItem(position);
            // 確認選單是否為刪除
            if (item.getTitle().toString().equals(getString(R.string.btn_delete))) {
                // When the deleted file was the cover, the cover falls back to color 0, and the
                // adapter receives the new cover together with the new list.
                removeItemFromList(kanbanFileBeanList, fileBean);
                if (fileBean.getFilename().equals(coverObject)) {
                    coverObject = "0";
                    fileAdapter.setDataList(kanbanFileBeanList, coverObject);
                    handleCardCover();
                } else {
                    fileAdapter.setDataList(kanbanFileBeanList);
                }
            } else if (item.getTitle().equals(getString(R.string.kanban_card_set_cover))) {
                // A file cover is kept by its file name, which doCreateCard later swaps for the
                // upload's objectId.
                coverObject = fileBean.getFilename();
                fileAdapter.setCoverObject(coverObject);
                handleCardCover();
            } else if (item.getTitle().equals(getString(R.string.kanban_card_remove_cover))) {
                // Removing the cover resets the value to color 0 and redraws the cover view.
                coverObject = "0";
                fileAdapter.setCoverObject("0");
                handleCardCover();
            }
        }
        return true;
    }

    private void uploadKanbanFiles() {
        // Runs on the single-thread scheduler from createCard. Each attachment is replaced by the
        // scaled copy PictureUtil returns, keeping the original file name, or kept as it is when
        // no copy comes back.
        ArrayList<BoardCardItem.FileBean> uploadList = new ArrayList<>();
        File tmpFiles;
        for (BoardCardItem.FileBean fileBean : kanbanFileBeanList) {
            tmpFiles = PictureUtil.getScaledImage(fileBean.getFilePath(), account);
            // 圖片縮圖
            if (tmpFiles != null) {
                uploadList.add(new BoardCardItem.FileBean(fileBean.getFilename(), tmpFiles.length(), tmpFiles.getAbsolutePath()));
            } else {
                uploadList.add(fileBean);
            }
        }
        // One presigned link is requested per attachment, and link i in the response is paired
        // with attachment i. Attachments whose file no longer exists are skipped, and
        // uploadedBeanList keeps the others in the same order as their upload requests.
        AccountManager.getInstance().getKanbanFilePresignedLink(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), uploadList.size()).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single()).subscribe(res -> {
            if (res.getInt("status") == 1) {
                JSONArray dataArray = res.getJSONArray("data");
                JSONObject obj;
                File file;
                List<Observable<JSONObject>> uploadFileObjList = new ArrayList<>();
                List<BoardCardItem.FileBean> uploadedBeanList = new ArrayList<>();
                for (int i = 0; i < dataArray.length(); i++) {
                    obj = dataArray.getJSONObject(i);
                    file = new File(uploadList.get(i).getFilePath());
                    if (file.exists() && file.isFile()) {
                        uploadFileObjList.add(AccountManager.getInstance().uploadFileByPresignedLink(obj.getString("url"), obj.getJSONObject("fields"), file.getAbsolutePath()));
                        uploadedBeanList.add(uploadList.get(i));
                    }
                }
                // When no file passed the existence check, the card is posted without attachments.
                if (uploadFileObjList.size() > 0) {
                    // zip emits once, after every upload has emitted, with the results in the
                    // order of uploadFileObjList.
                    Observable.zip(uploadFileObjList, results -> {
                        JSONArray uploadObjectArray = new JSONArray();
                        JSONObject eachJSONObj;
                        JSONObject uploadObj;
                        BoardCardItem.FileBean fileBean;
                        // results[j] is paired with uploadedBeanList.get(j) by index. Any status
                        // other than 204 logs it and returns null instead of an array, so the card
                        // is not posted.
                        for (int j = 0; j < results.length; j++) {
                            eachJSONObj = (JSONObject) results[j];
                            fileBean = uploadedBeanList.get(j);
                            if (eachJSONObj.getInt("statusCode") == 204) {
                                uploadObj = new JSONObject();
                                uploadObj.put("objectId", eachJSONObj.getString("key"));
                                uploadObj.put("filename", fileBean.getFilename());
                                uploadObj.put("filePath", fileBean.getFilePath());
                                uploadObj.put("size", fileBean.getSize());
                                uploadObjectArray.put(uploadObj);
                            } else {
                                handleErrorLog(eachJSONObj.getInt("statusCode"));
                                return null;
                            }
                        }
                        return uploadObjectArray;
                    }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(result -> {
                                // From here doCreateCard runs on the main thread; in the branch
                                // without uploads it stays on the single-thread scheduler.
                                if (result != null) {
                                    doCreateCard(result);
                                }
                            }, err -> {
                                handleErrorLog(err);
                            });
                } else {
                    doCreateCard(null);
                }
            } else {
                // A link request with any status other than 1 ends the create through
                // handleErrorLog.
                handleErrorLog(res.getInt("status"));
            }
        }, err -> {
            handleErrorLog(err);
        });
    }

    /**
     * Shows boardItem's title in the board row; nothing changes while no board was resolved in
     * onCreate.
     */
    private void changeBoardTitle() {
        if (boardItem != null) {
            boardTitleTxt.setText(boardItem.getTitle());
        }
    }

    /**
     * Installs the toolbar as action bar with the add-card title and an up arrow;
     * goImageFullScreenActivity later reads this title.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.kanban_add_card);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 66 and 78 come from the contact and tag screens and 38 from the file chooser started in
        // this class; 3 and 2 are handled as picture selection and camera capture.
        if (requestCode == 66) {
            if (resultCode == RESULT_OK && data != null) {
                // A null list leaves the executors unchanged and an empty one clears them and
                // their view. Otherwise, the delegates view is rebuilt from each contact's account
                // name and user id.
                ArrayList<Contact> selectedList = data.getParcelableArrayListExtra("PARAM_TAG_CONTACT_LIST");
                if (selectedList != null) {
                    mSelectedContactList = selectedList;
                    if (mSelectedContactList.size() == 0) {
                        kanbanCardExcutorListLayout.removeAllViews();
                    } else {
                        ArrayList<BoardCardItem.DelegateBean> tmpList = new ArrayList<>();
                        for (Contact contact : mSelectedContactList) {
                            tmpList.add(new BoardCardItem.DelegateBean(contact.getAccountName(), contact.getUserId()));
                        }
                        KanbanCardDelegatesView delegeatesView = new KanbanCardDelegatesView(this, tmpList, account, ConstantUtil.KanbanDisplayMode.NORMAL);
                        kanbanCardExcutorListLayout.removeAllViews();
                        kanbanCardExcutorListLayout.addView(delegeatesView);
                    }
                }
            }
        } else if (requestCode == 38) {
            handleReqSelectFile(resultCode, data);
        } else if (requestCode == 3) {
            handleReqSelectPicture(resultCode, data);
        } else if (requestCode == 2) {
            handleReqTakePicture(resultCode);
        } else if (requestCode == 78) {
            handleReqKanbanTag(resultCode, data);
        }
    }

    private void handleReqKanbanTag(int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            // The tag screen's list replaces the selection and the tag row is redrawn.
            mSelectedTagBeanList = data.getParcelableArrayListExtra("PARAM_KANBAN_TAG_LIST");
            handleTagLayout();
        }
    }

    private void goKanbanTagCreateActivity() {
        Intent intent = new Intent(this, KanbanTagsCreateActivity.class);
        Bundle bundle = new Bundle();
        // The current tags go along so the tag screen starts from them; its result returns with
        // request code 78.
        bundle.putParcelableArrayList("PARAM_KANBAN_TAG_LIST", mSelectedTagBeanList);
        bundle.putLong(KanbanBoardActivity.PARAM_KANBAN_ID, kanbanId);
        intent.putExtras(bundle);
        goActivityForResult(intent, 78);
    }

    private void goPickerContactActivity() {
        Intent intent = new Intent(this, PickContactActivity.class);
        Bundle b = new Bundle();
        // The picker opens in CardExecutor mode with the current executors, room and kanban; its
        // result returns with request code 66.
        b.putSerializable("PARAM_PICKER_TYPE", PickContactActivity.PickerType.CardExecutor);
        b.putParcelableArrayList("PARAM_CONTACT_LIST", mSelectedContactList);
        b.putString(KanbanBoardActivity.PARAM_ROOM_ID, roomId);
        b.putLong(KanbanBoardActivity.PARAM_KANBAN_ID, kanbanId);
        intent.putExtras(b);
        goActivityForResult(intent, 66);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.deadlineFrame:
                // The keyboard is hidden first so it does not stay over the calendar sheet.
                hideSoftKeyboard();
                showCalendarBottomSheet();
                break;
            case R.id.executorFrame:
                // Executors can change only when canEditExecutor allows it for this room;
                // otherwise the tap does nothing.
                if (canEditExecutor(roomId)) {
                    goPickerContactActivity();
                }
                break;
            case R.id.boardTitleFrame:
                showBoardBottomSheet();
                break;
            case R.id.tagFrame:
                goKanbanTagCreateActivity();
                break;
            default:
                break;
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the title's window token, which belongs to the whole window, so it also closes a
        // keyboard opened from the description.
        imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Encrypts the message with keys derived from roomId and returns JSON holding "hash_content"
     * and "hash_content_key". If any step throws, an IllegalStateException is thrown instead, so
     * the card is not posted and the caller reports the error.
     */
    private String createEncodeCardMsg(String message) {
        JSONObject msgObj = new JSONObject();
        try {
            // The content key is derived from room and account, and the main key is the room's AES
            // key from DataManager. keyShuffle combines the two into a pair of hex strings, which
            // are converted to bytes and given to encryptAESMessage. Only the content key travels
            // with the ciphertext, under hash_content_key.
            String tmpContentKey = SecureKeyUtil.getInstance().createHashContentKey(roomId, account);
            String tmpMainKey = DataManager.getInstance().getPostAesKey(roomId);
            String[] arr = SecureKeyUtil.getInstance().keyShuffle(tmpMainKey, tmpContentKey);
            String content = SecureKeyUtil.getInstance().encryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(arr[0]),
                    SecureKeyUtil.getInstance().convertHexStringToByte(arr[1]), message);
            msgObj.put("hash_content", content);
            msgObj.put("hash_content_key", tmpContentKey);

        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return msgObj.toString();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs on every edit. The add action is enabled and highlighted only while the title has
        // text; an empty title disables it and greys it out.
        if (menuItem != null) {
            SpannableString sAdd = new SpannableString(getString(R.string.btn_add));
            if (s.length() == 0) {
                menuItem.setEnabled(false);
                sAdd.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_btn_disable)), 0, sAdd.length(), 0);
            } else {
                menuItem.setEnabled(true);
                sAdd.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, sAdd.length(), 0);
            }
            menuItem.setTitle(sAdd);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Repeats the same restyle with the final text, so both callbacks leave the add action in
        // the same state.
        if (menuItem != null) {
            SpannableString sAdd = new SpannableString(getString(R.string.btn_add));
            if (s.length() == 0) {
                menuItem.setEnabled(false);
                sAdd.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_btn_disable)), 0, sAdd.length(), 0);
            } else {
                menuItem.setEnabled(true);
                sAdd.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, sAdd.length(), 0);
            }
            menuItem.setTitle(sAdd);
        }
    }

    private void showBoardBottomSheet() {
        // Needs boardItemList and boardItem, which onCreate sets when the intent carries a
        // non-empty board list. One row is added per board, each tagged with its BoardItem, and
        // the current board is marked with a check.
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.board_sheet_list, null);
        ViewGroup childContainer = view.findViewById(R.id.childContainer);

        // show board list
        for (BoardItem item : boardItemList) {
            View sheetItem = getLayoutInflater().inflate(R.layout.board_sheet_item, null);
            sheetItem.findViewById(R.id.lytItem).setTag(item);
            sheetItem.findViewById(R.id.lytItem).setOnClickListener(onClickListenerItems);
            ((TextView) sheetItem.findViewById(R.id.textItem)).setText(item.getTitle());
            if (item.getBoardId() == boardItem.getBoardId()) {
                ((TextView) sheetItem.findViewById(R.id.textItem)).setCompoundDrawablesRelativeWithIntrinsicBounds(
                        R.drawable.ic_check, 0, 0, 0);
            }
            childContainer.addView(sheetItem);
        }

        // Cancel only dismisses; the dismiss listener then clears mBottomSheetDialog.
        view.findViewById(R.id.lytCancel).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        // Translucent status bar on API 21 and above, when the dialog has a window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        // Set after show, so the field is reset whenever this sheet is dismissed.
        mBottomSheetDialog.setOnDismissListener((DialogInterface dialog) -> {
            mBottomSheetDialog = null;
        });
    }

    /**
     * Handles a board row tap. The sheet closes with its dismiss listener detached, and the tagged
     * board becomes the target, which updates boardId for doCreateCard and the title in the board
     * row.
     */
    private View.OnClickListener onClickListenerItems = view -> {
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.setOnDismissListener(null);
            mBottomSheetDialog.dismiss();
        }
        boardItem = (BoardItem) view.getTag();
        boardId = boardItem.getBoardId();
        changeBoardTitle();
    };

    private void showCalendarBottomSheet() {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // A fresh layout is inflated on every opening, while mSelectedCalendar, mHour and mMin
        // keep their earlier values across openings.
        mCalendarLayout = getLayoutInflater().inflate(R.layout.bottom_sheet_calendar, null);

        mCalendarLayout.findViewById(R.id.textDone).setOnClickListener(mCalendarClickListener);
        mCalendarLayout.findViewById(R.id.textClear).setOnClickListener(mCalendarClickListener);

        mCalendarView = mCalendarLayout.findViewById(R.id.calendarView);
        mCalendarView.setOnCalendarSelectListener(mCalendarSelectListener);
        mCalendarView.setOnMonthChangeListener(mMonthChangeListener);
        mSearchYear = mCalendarLayout.findViewById(R.id.search_year);
        mSearchMonth = mCalendarLayout.findViewById(R.id.search_month);

        mSearchYear.setText(String.valueOf(mCalendarView.getCurYear()));
        // CalendarView months start at 1, so one is subtracted before getMonthForInt; the month
        // name uses the Chinese locale.
        mSearchMonth.setText(Tools.getMonthForInt(mCalendarView.getCurMonth() - 1, Locale.CHINESE));

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(mCalendarLayout);

        // Duetime
        mDuetimeTxt = mCalendarLayout.findViewById(R.id.duetimeTxt);
        // Shows the current due time as two-digit hours and minutes; hour 9 and minute 5 show as
        // 09:05.
        mDuetimeTxt.setText(String.format(Locale.getDefault(), "%02d:%02d", mHour, mMin));

        mDuetimeFrame = mCalendarLayout.findViewById(R.id.duetimeFrame);
        mDuetimeFrame.setOnClickListener((view) -> {
            showCustomTimeSelector();
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();

        mBottomSheetDialog.setOnDismissListener((DialogInterface dialog) -> {
            mBottomSheetDialog = null;
        });
    }

    private void showCustomTimeSelector() {
        View alertLayout = getLayoutInflater().inflate(R.layout.kanban_time_picker, null);
        numberPicker2 = alertLayout.findViewById(R.id.numberPicker2);
        numberPicker3 = alertLayout.findViewById(R.id.numberPicker3);
        Tools.getNumberDisplayStr(31);
        // The hour picker holds the values 0 to 23, labeled through getNumberDisplayStr(24). The
        // minute picker holds 12 slot indexes, labeled 00, 05 and so on up to 55.
        numberPicker2.setMinValue(0);
        numberPicker2.setMaxValue(23);
        String[] month = Tools.getNumberDisplayStr(24);
        numberPicker2.setDisplayedValues(month);
        numberPicker3.setMinValue(0);
        numberPicker3.setMaxValue(11);
        String[] day = get5MinNumberDisplayStr();
        numberPicker3.setDisplayedValues(day);

        // A zero hour or minute leaves the picker at its start value 0. Otherwise the minute slot
        // is the minute divided by 5, so 35 selects slot 7.
        if (mHour != 0)
            numberPicker2.setValue(mHour);
        if (mMin != 0) {
            numberPicker3.setValue(mMin / 5);
        }

        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.item_kanban_card_edit_duetime);
        alertDialog.setView(alertLayout);
        alertDialog.setCancelable(false)
                .setPositiveButton(getString(R.string.btn_done), (dialog, which) -> {
                    // Done turns the slot back into minutes, slot 7 giving 35, and refreshes the
                    // label. The deadline row changes only when Done is pressed in the calendar
                    // sheet.
                    mHour = numberPicker2.getValue();
                    mMin = numberPicker3.getValue() * 5;
                    mDuetimeTxt.setText(String.format(Locale.getDefault(), "%02d:%02d", mHour, mMin));
                })
                .setNegativeButton(getString(R.string.btn_cancel), (dialog, which) -> {
                    dialog.cancel(); // User cancelled the dialog
                });
        androidx.appcompat.app.AlertDialog dialog = alertDialog.create();
        dialog.show();
        // getButton returns the button only once the dialog has been shown, hence the recolor
        // after show.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }

    private String[] get5MinNumberDisplayStr() {

        // Labels 00, 05, 10 and so on up to 55, one for each of the 12 minute slots.
        String[] str = new String[12];
        for (int i = 0; i < 12; i++) {
            str[i] = String.format(Locale.getDefault(), "%02d", i * 5);
        }
        return str;
    }

    private View.OnClickListener mCalendarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.textDone:
                    // Done with a selected day writes the date and due time to the deadline row
                    // and clears isClearCalendar. Without a selection it only closes the sheet.
                    if (mSelectedCalendar != null) {
                        deadlineArrow.setVisibility(View.GONE);
                        deadlineDateTxt.setVisibility(View.VISIBLE);
                        java.util.Calendar date = java.util.Calendar.getInstance();
                        date.clear();
                        date.set(mSelectedCalendar.getYear(), mSelectedCalendar.getMonth() - 1, mSelectedCalendar.getDay(), mHour, mMin);
                        deadlineDateTxt.setText(Tools.getDateTimeYMDHMStr(date.getTimeInMillis()));
                        isClearCalendar = false;
                    }
                    if (mBottomSheetDialog != null) {
                        mBottomSheetDialog.dismiss();
                    }
                    break;
                case R.id.textClear:
                    // Clear hides the date and sets isClearCalendar, so doCreateCard posts no
                    // deadline. mSelectedCalendar is kept, and a later Done while a day is
                    // selected brings the deadline back.
                    deadlineArrow.setVisibility(View.VISIBLE);
                    deadlineDateTxt.setVisibility(View.GONE);
                    deadlineDateTxt.setText("");
                    isClearCalendar = true;
                    if (mBottomSheetDialog != null) {
                        mBottomSheetDialog.dismiss();
                    }
                    break;
            }
        }
    };

    private CalendarView.OnCalendarSelectListener mCalendarSelectListener = new CalendarView.OnCalendarSelectListener() {
        @Override
        public void onCalendarOutOfRange(Calendar calendar) {

        }

        @Override
        public void onCalendarSelect(Calendar calendar, boolean isClick) {
            // Every selection, by tap or not, replaces the stored day; days out of range are
            // ignored.
            mSelectedCalendar = calendar;
        }
    };

    private CalendarView.OnMonthChangeListener mMonthChangeListener = new CalendarView.OnMonthChangeListener() {
        @Override
        public void onMonthChange(int year, int month) {
            // Keeps the year and month header in step with the page the calendar shows.
            mSearchYear.setText(String.valueOf(year));
            mSearchMonth.setText(Tools.getMonthForInt(month - 1, Locale.CHINESE));
        }
    };

    private KanbanCardFileAdapter.KanbanFileClickListener mKanbanFileClickListener = new KanbanCardFileAdapter.KanbanFileClickListener() {
        @Override
        public void onFileClick(View view, int position) {
            // Position 0 opens the add-file sheet. Other rows open images full screen, judged by
            // file name, and hand any other file to handleKanbanFile.
            if (position == 0) {
                showAddFileBottomSheet();
            } else {
                BoardCardItem.FileBean item = fileAdapter.getItem(position);
                if (Tools.isImageFileName(item.getFilename())) {
                    goImageFullScreenActivity(item);
                } else {
                    handleKanbanFile(item);
                }
            }
        }

        @Override
        public void onFileDeleteClick(View view, int position) {
            // Deleting the file used as cover resets the cover to color 0 and redraws it.
            BoardCardItem.FileBean fileBean = fileAdapter.getItem(position);
            removeItemFromList(kanbanFileBeanList, fileBean);
            if (fileBean.getFilename().equals(coverObject)) {
                coverObject = "0";
                fileAdapter.setDataList(kanbanFileBeanList, coverObject);
                handleCardCover();
            } else {
                fileAdapter.setDataList(kanbanFileBeanList);
            }
        }
    };

    /**
     * 圖片上色
     *
     * @param colorVal
     */
    private void updateCoverColor(int colorVal) {
        // Choosing a color makes it the cover. The adapter learns the new cover value,
        // setChatBubbleSelected updates colorIndex, the buttons and the color preview, and
        // coverObject takes the same decimal text, for example "12".
        fileAdapter.setCoverObject(String.valueOf(colorVal));
        setChatBubbleSelected(String.valueOf(colorVal));
        coverObject = String.valueOf(colorVal);

    }

    private void uploadData() {
    }

    private void takePhoto() {
        String[] permission = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // Missing camera or storage permissions are requested and the method returns; the user has
        // to choose the camera again after granting.
        if (!PermissionUtil.checkPermission(this, permission)) {
            PermissionUtil.askPermission(this, permission, 0);
            return;
        }
        useOutsideApp = true;
        // The returned path is where the photo is expected when the camera result comes back.
        mCurrentPhotoPath = PictureUtil.launchCameraApp(this);
    }

    private void chooseFormCameraClicked() {
        // Same 10-attachment limit as the gallery and the file chooser.
        if (kanbanFileBeanList.size() < 10) {
            takePhoto();
        } else {
            showToast(R.string.kanban_files_upper_limit_prompt, Toast.LENGTH_SHORT);
        }
    }

    private void showAddFileBottomSheet() {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.add_file_sheet_list, null);
        // Each option detaches the dismiss listener before dismissing, then starts its chooser,
        // which checks the 10-attachment limit itself.
        view.findViewById(R.id.lytChooseGallery).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.setOnDismissListener(null);
                mBottomSheetDialog.dismiss();
            }
            chooseFromPhotoClicked();
        });

        view.findViewById(R.id.lytOpenFile).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.setOnDismissListener(null);
                mBottomSheetDialog.dismiss();
            }
            chooseFormFileClicked();
        });

        view.findViewById(R.id.lytTakePhoto).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.setOnDismissListener(null);
                mBottomSheetDialog.dismiss();
            }
            chooseFormCameraClicked();
        });

        view.findViewById(R.id.lytCancel).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener((DialogInterface dialog) -> {
            mBottomSheetDialog = null;
        });
    }

    private void handleReqSelectFile(int resultCode, Intent data) {
        // A result with no Intent is ignored. The URI is resolved to a local path through
        // PictureUtil, and a file that passes checkFileLengthIsValid is appended and the list
        // redrawn.
        if (data == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            Uri uri = data.getData();
            String path = PictureUtil.getPathFromInputStreamUri(SecureCommApplication.getContext(), uri);
            File file = new File(path);
            if (checkFileLengthIsValid(file)) {
                BoardCardItem.FileBean fileBean = new BoardCardItem.FileBean(file.getName(), file.length(), file.getAbsolutePath());
                if (kanbanFileBeanList != null) {
                    kanbanFileBeanList.add(fileBean);
                }
                fileAdapter.setDataList(kanbanFileBeanList);
            }
        }
    }

    private void handleReqSelectPicture(int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            // A single picture arrives as imagePath. Otherwise data holds several paths separated
            // by '|', so "a.jpg|b.png" yields two files. Each accepted picture is also added to
            // imageItems for the full-screen viewer.
            String path = data.getStringExtra("imagePath");
            data.getStringExtra("imageMessage");
            if (path != null && !path.isEmpty()) {
                File file = new File(path);
                if (checkFileLengthIsValid(file)) {
                    BoardCardItem.FileBean fileBean = new BoardCardItem.FileBean(file.getName(), file.length(), path);
                    Image image = new Image();
                    image.noteId = kanbanId;
                    image.imgPath = path;
                    imageItems.add(image);
                    kanbanFileBeanList.add(fileBean);
                    fileAdapter.setDataList(kanbanFileBeanList);
                }
            } else {
                String check = data.getStringExtra("data");
                if (check != null) {
                    String[] files = data.getStringExtra("data").split("\\|");
                    ArrayList<BoardCardItem.FileBean> tmpList = new ArrayList<>();
                    File file;
                    for (String file_p : files) {
                        file = new File(file_p);
                        // If any file in the batch fails the check, the method returns and none of
                        // the batch is added, not even the files that passed.
                        if (checkFileLengthIsValid(file)) {
                            BoardCardItem.FileBean fileBean = new BoardCardItem.FileBean(file.getName(), file.length(), file_p);
                            Image image = new Image();
                            image.noteId = kanbanId;
                            image.imgPath = file_p;
                            imageItems.add(image);
                            tmpList.add(fileBean);
                        } else {
                            return;
                        }
                    }
                    kanbanFileBeanList.addAll(tmpList);
                    fileAdapter.setDataList(kanbanFileBeanList);
                }
            }
        }
    }

    private void handleReqTakePicture(int resultCode) {
        if (resultCode == RESULT_OK) {
            // Uses the path kept by takePhoto. A photo that passes the checks is appended both to
            // the attachment list and to imageItems.
            if (mCurrentPhotoPath != null && !mCurrentPhotoPath.isEmpty()) {
                File file = new File(mCurrentPhotoPath);
                if (checkFileLengthIsValid(file)) {
                    BoardCardItem.FileBean fileBean = new BoardCardItem.FileBean(file.getName(), file.length(), mCurrentPhotoPath);
                    Image image = new Image();
                    image.noteId = kanbanId;
                    image.imgPath = mCurrentPhotoPath;
                    imageItems.add(image);
                    kanbanFileBeanList.add(fileBean);
                    fileAdapter.setDataList(kanbanFileBeanList);
                }
            }
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Each color button id maps to its own index from 0 to 19.
            switch (view.getId()) {
                case R.id.chatBubbleBtn0:
                    updateCoverColor(0);
                    break;
                case R.id.chatBubbleBtn1:
                    updateCoverColor(1);
                    break;
                case R.id.chatBubbleBtn2:
                    updateCoverColor(2);
                    break;
                case R.id.chatBubbleBtn3:
                    updateCoverColor(3);
                    break;
                case R.id.chatBubbleBtn4:
                    updateCoverColor(4);
                    break;
                case R.id.chatBubbleBtn5:
                    updateCoverColor(5);
                    break;
                case R.id.chatBubbleBtn6:
                    updateCoverColor(6);
                    break;
                case R.id.chatBubbleBtn7:
                    updateCoverColor(7);
                    break;
                case R.id.chatBubbleBtn8:
                    updateCoverColor(8);
                    break;
                case R.id.chatBubbleBtn9:
                    updateCoverColor(9);
                    break;
                case R.id.chatBubbleBtn10:
                    updateCoverColor(10);
                    break;
                case R.id.chatBubbleBtn11:
                    updateCoverColor(11);
                    break;
                case R.id.chatBubbleBtn12:
                    updateCoverColor(12);
                    break;
                case R.id.chatBubbleBtn13:
                    updateCoverColor(13);
                    break;
                case R.id.chatBubbleBtn14:
                    updateCoverColor(14);
                    break;
                case R.id.chatBubbleBtn15:
                    updateCoverColor(15);
                    break;
                case R.id.chatBubbleBtn16:
                    updateCoverColor(16);
                    break;
                case R.id.chatBubbleBtn17:
                    updateCoverColor(17);
                    break;
                case R.id.chatBubbleBtn18:
                    updateCoverColor(18);
                    break;
                case R.id.chatBubbleBtn19:
                    updateCoverColor(19);
                    break;
            }
        }
    };

    private KanbanCardCheckListAdapter.KanbanCheckItemListener mKanbanCheckItemListener = new KanbanCardCheckListAdapter.KanbanCheckItemListener() {

        @Override
        public void modifyCheckItemValue(int position, boolean isCheck) {
        }

        @Override
        public void addCheckItem(String item) {
            // New rows are built with -1, the entered text and 0, then appended, and the adapter
            // is told only about the new last row.
            mCheckBeanList.add(new BoardCardItem.CheckBean(-1, item, 0));
            checkAdapter.notifyItemInserted(mCheckBeanList.size() - 1);
        }

        @Override
        public void modifyCheckItemText(int position, String item) {
            checkAdapter.getItem(position);
        }
    };

    /**
     * 依照設定 來顯示CHATBUBBLE上色
     */
    private void setChatBubbleSelected(String coverObject) {
        // A non-number, such as a file name, prints the stack trace and falls back to index 0.
        try {
            this.colorIndex = Integer.parseInt(coverObject);
        } catch (Exception e) {
            e.printStackTrace();
            this.colorIndex = 0;
        }
        coverFrame.setVisibility(View.VISIBLE);
        coverColor.setVisibility(View.VISIBLE);
        coverImage.setVisibility(View.GONE);
        // Index 0 reads the attribute chat_bubble_default; any other index reads chat_bubble_
        // followed by the number, for example chat_bubble_7.
        String attrName = "chat_bubble_" + (colorIndex == 0 ? "default" : colorIndex);
        coverColor.setBackgroundColor(Tools.getAttrColorByName(this, attrName));
        switch (colorIndex) {
            case 0:
                // Index 0 means no color cover, so the preview frame shown above is hidden again.
                resetAllBtn();
                coverFrame.setVisibility(View.GONE);
                chatBubbleBtn0.setSelected(true);
                break;
            case 1:
                resetAllBtn();
                chatBubbleBtn1.setSelected(true);
                break;
            case 2:
                resetAllBtn();
                chatBubbleBtn2.setSelected(true);
                break;
            case 3:
                resetAllBtn();
                chatBubbleBtn3.setSelected(true);
                break;
            case 4:
                resetAllBtn();
                chatBubbleBtn4.setSelected(true);
                break;
            case 5:
                resetAllBtn();
                chatBubbleBtn5.setSelected(true);
                break;
            case 6:
                resetAllBtn();
                chatBubbleBtn6.setSelected(true);
                break;
            case 7:
                resetAllBtn();
                chatBubbleBtn7.setSelected(true);
                break;
            case 8:
                resetAllBtn();
                chatBubbleBtn8.setSelected(true);
                break;
            case 9:
                resetAllBtn();
                chatBubbleBtn9.setSelected(true);
                break;
            case 10:
                resetAllBtn();
                chatBubbleBtn10.setSelected(true);
                break;
            case 11:
                resetAllBtn();
                chatBubbleBtn11.setSelected(true);
                break;
            case 12:
                resetAllBtn();
                chatBubbleBtn12.setSelected(true);
                break;
            case 13:
                resetAllBtn();
                chatBubbleBtn13.setSelected(true);
                break;
            case 14:
                resetAllBtn();
                chatBubbleBtn14.setSelected(true);
                break;
            case 15:
                resetAllBtn();
                chatBubbleBtn15.setSelected(true);
                break;
            case 16:
                resetAllBtn();
                chatBubbleBtn16.setSelected(true);
                break;
            case 17:
                resetAllBtn();
                chatBubbleBtn17.setSelected(true);
                break;
            case 18:
                resetAllBtn();
                chatBubbleBtn18.setSelected(true);
                break;
            case 19:
                resetAllBtn();
                chatBubbleBtn19.setSelected(true);
                break;
        }
    }


    private void resetAllBtn() {
        // Clears the selection on all twenty color buttons so that only the one chosen next
        // appears selected.
        chatBubbleBtn0.setSelected(false);
        chatBubbleBtn1.setSelected(false);
        chatBubbleBtn2.setSelected(false);
        chatBubbleBtn3.setSelected(false);
        chatBubbleBtn4.setSelected(false);
        chatBubbleBtn5.setSelected(false);
        chatBubbleBtn6.setSelected(false);
        chatBubbleBtn7.setSelected(false);
        chatBubbleBtn8.setSelected(false);
        chatBubbleBtn9.setSelected(false);
        chatBubbleBtn10.setSelected(false);
        chatBubbleBtn11.setSelected(false);
        chatBubbleBtn12.setSelected(false);
        chatBubbleBtn13.setSelected(false);
        chatBubbleBtn14.setSelected(false);
        chatBubbleBtn15.setSelected(false);
        chatBubbleBtn16.setSelected(false);
        chatBubbleBtn17.setSelected(false);
        chatBubbleBtn18.setSelected(false);
        chatBubbleBtn19.setSelected(false);
    }

    /**
     * 處理看板封面顯示
     */
    private void handleCardCover() {
        // A file cover clears the color buttons. The first attachment with that file name is shown
        // as the preview when its file still exists on disk; if none matches, the preview is left
        // as it was. A value of two characters or fewer goes through the color path instead.
        if (coverObject.length() > 2) {
            resetAllBtn();
            for (BoardCardItem.FileBean bean : kanbanFileBeanList) {
                if (!coverObject.equals(bean.getFilename())) {
                    continue;
                }
                File file = new File(bean.getFilePath());
                if (file.exists()) {
                    coverFrame.setVisibility(View.VISIBLE);
                    coverColor.setVisibility(View.GONE);
                    coverImage.setVisibility(View.VISIBLE);
                    Tools.displayImageFromFilePath(this, coverImage, bean.getFilePath());
                }
                break;
            }
        } else {
            setChatBubbleSelected(coverObject);
        }
    }


}
