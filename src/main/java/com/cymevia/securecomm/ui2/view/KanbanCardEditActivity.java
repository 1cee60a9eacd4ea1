/*
 * Shows one kanban card and saves the user's edits to it through the AccountManager server calls,
 * each run with RxJava on a background scheduler. boardCardItem holds the last server copy of the
 * card, and it is the baseline that every edit is compared against. The doEdit methods send only
 * changed fields, with -1 or null meaning unchanged, and they copy the new values into
 * boardCardItem once the server accepts them. A failed call usually reloads the card with
 * loadCardDetail. Picked files are scaled, uploaded through presigned links and then registered
 * with the card. The copy dialog lists every kanban, and its titles are filled in before the
 * spinners are populated.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.data.DataManagerCache;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.KanbanData;
import com.cymevia.securecomm.db.data.KanbanLogBean;
import com.cymevia.securecomm.db.data.UserProfileBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.model.Image;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.model.data.BoardItem;
import com.cymevia.securecomm.ui2.view.adapter.AtListAdapter;
import com.cymevia.securecomm.ui2.view.adapter.KanbanCardCheckListAdapter;
import com.cymevia.securecomm.ui2.view.adapter.KanbanCardCommentAdapter;
import com.cymevia.securecomm.ui2.view.adapter.KanbanCardFileAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.KanbanCardDelegatesView;
import com.cymevia.securecomm.ui2.view.widget.KanbanCardTagView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class KanbanCardEditActivity extends KanbanBaseActivity implements View.OnClickListener, KanbanCardCommentAdapter.OnItemClickListener, View.OnFocusChangeListener {
    private static final String TAG = "KanbanCardEditActivity";
    /**
     * Shared by all instances of this screen. It is 1 while the syncAllKanbanInfo request is in
     * flight, so a second call returns at once. It goes back to 0 when the request succeeds or
     * fails.
     */
    private static AtomicInteger isLoadingKanban = new AtomicInteger();
    /**
     * Cover colour index parsed from the card's cover value by setChatBubbleSelected. The batch
     * doEditCard compares it with boardCardItem.getColor() to decide whether to send a colour.
     */
    private int colorIndex = 0;
    /**
     * Intent extra key for the card id, read in onCreate.
     */
    public static String PARAM_CARD_ID = "PARAM_CARD_ID";
    public static String PARAM_CARD_EDIT = "PARAM_CARD_EDIT";
    /**
     * Stays 0 when the intent has no extras. handleKanBanData can overwrite it with the id from
     * the fetched kanban info.
     */
    private long kanbanId = 0L;
    private String kanbanTitle = "";
    /**
     * Defaults to -1 when the extra is absent. changeBoardTitle then fills it from the card's own
     * board id.
     */
    private long boardId = 0L;
    private long cardId = 0L;
    /**
     * Hour and minute of the deadline, starting at 0. The time picker only sets mMin to multiples
     * of 5.
     */
    private int mHour;
    private int mMin;
    /**
     * Last card state received from the server. Each doEdit method compares against it, and each
     * successful edit writes the sent fields back into it.
     */
    private BoardCardItem boardCardItem;
    /**
     * Date chosen in the calendar sheet. Its month is 1-based, so every use subtracts 1 before
     * passing it to java.util.Calendar.
     */
    private Calendar mSelectedCalendar;
    /**
     * Delegates as Contact objects. handleCardDetail rebuilds it from the card, and the contact
     * picker result replaces it.
     */
    private ArrayList<Contact> mSelectedContactList = new ArrayList<>();
    private String roomId;
    /**
     * Set by the Clear button and reset by Done. While it is set, the deadline edit sends 0, which
     * removes the deadline.
     */
    private boolean isClearCalendar;
    /**
     * Starts from the intent extra. The card detail and the archive and unarchive responses later
     * overwrite it.
     */
    private boolean isArchived;
    /**
     * Comes from the intent, or from canEditByViewer once the kanban info is fetched. It gates the
     * more menu, file adding and handleViewEnable.
     */
    private boolean isEditable;
    private EditText editTitle;
    private EditText editDesc;
    private ViewGroup deadlineFrame;
    private ViewGroup executorFrame;
    private TextView executorNameTxt;
    private TextView deadlineDateTxt;
    private ImageView deadlineArrow;
    private TextView boardTitleTxt;
    private View bottomSheet;
    private ViewGroup kanbanCardExcutorListLayout;
    /**
     * Selects the list under the card: 0 shows replies and 1 shows the activity log. Scroll paging
     * only runs on the log.
     */
    private int actionIndex = 0;
    private ImageButton btnSend;
    private MenuItem menuItem;
    private KanbanCardCommentAdapter commentAdapter;
    /**
     * Image entries handed to the full-screen viewer through GlobalData. getPreviewImage writes a
     * path into the entry at the index it recorded when the download started.
     */
    private ArrayList<Image> imageItems = new ArrayList<>();
    private ViewGroup actionFrame;
    private Context mContext;
    private BottomSheetBehavior mBehavior;
    private Gson mGson = new Gson();
    private TextView actionTxt;
    private ImageView kanbanCardCreatorImg;
    private ViewGroup kanbanCardAddCommentLayout;
    private ViewGroup boardTitleFrame;
    private ViewGroup tagFrame;
    private View coverColor;
    private ViewGroup coverColorFrame;
    private ViewGroup coverFrame;
    private ViewGroup checkListFrame;
    private ViewGroup fileFrame;
    private ViewGroup tagListLayout;
    private RecyclerView recyclerView;
    private EditText editMessage;
    private RecyclerView checkListRecycleView;
    private ImageView coverImage;
    private KanbanCardFileAdapter fileAdapter;
    private KanbanCardCheckListAdapter checkAdapter;
    private TextView cardCreateTime;
    /**
     * Only one bottom sheet is tracked at a time. Each sheet's dismiss listener sets this field
     * back to null.
     */
    private BottomSheetDialog mBottomSheetDialog;
    private FrameLayout maskBlankFrame;
    private List<Object> replyList = new ArrayList<>();
    /**
     * Activity log entries. While a further page is being fetched, the list ends with a null
     * placeholder, which loadCardLog removes before it appends.
     */
    private List<Object> kanbanLogList = new ArrayList<>();
    /**
     * Cleared when a log page comes back with fewer than 50 entries, which stops further paging.
     */
    private boolean needLoadMore = true;
    /**
     * Set before the paging thread starts, so scroll events during a fetch start no second fetch.
     * loadCardLog and the empty-list case in loadMoreData clear it.
     */
    private boolean isLoading = false;
    /**
     * Paging starts when the last visible row is within 5 of the end. For example, with 50 rows
     * and row 45 visible, 50 <= 45 + 5 triggers a fetch.
     */
    private int visibleThreshold = 5;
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
    private ViewGroup mDuetimeFrame;
    private TextView mDuetimeTxt;
    private Button positiveButton;
    private NumberPicker numberPicker1;
    private NumberPicker numberPicker2;
    private NumberPicker numberPicker3;
    private AppCompatSpinner kanbanBoardSelectSpn;
    private boolean isInAtSearchMode;
    /**
     * Files shown in the file strip. A newly picked file is added with a null objectId, and
     * refreshFileBeanList fills the id in once the server registers it.
     */
    private List<BoardCardItem.FileBean> kanbanFileBeanList = new ArrayList<>();
    /**
     * Path returned when the camera app is launched. handleReqTakePicture reads the photo from it.
     */
    private String mCurrentPhotoPath;
    /**
     * Number of files already on the card, counted in dispatchFiles and checked against the camera
     * limit of 10. mCurrentAddFilesCount is the count checked by the gallery and file chooser
     * limits.
     */
    private int mCurrentFilesCount = 0;
    private int mCurrentAddFilesCount = 0;
    /**
     * Passed as a string to ImageCache.getBitmap when loading the owner thumbnail.
     */
    private static final int thumbSize = 36;
    private ConstraintLayout atFunctionFrame;
    private AtListAdapter atListAdapter;
    protected RecyclerView atListRecycleView;
    private ImageButton atCloseButton;
    /**
     * Boards of the current kanban, from the intent or from the fetched kanban info. It drives the
     * board sheet and the copy dialog.
     */
    private ArrayList<BoardItem> boardItemList;
    /**
     * Rebuilt from mSelectedContactList in doEditDelegates, so the success handler in doEditCard
     * can store names along with the ids.
     */
    private ArrayList<BoardCardItem.DelegateBean> mSelectedDelegateBeanList = new ArrayList<>();
    private ArrayList<BoardCardItem.TagBean> mSelectedTagBeanList = new ArrayList<>();
    /**
     * Backing list for the checklist adapter. Local additions carry itemId -1 until doAddCheckItem
     * receives the server id.
     */
    private ArrayList<BoardCardItem.CheckBean> mCheckBeanList = new ArrayList<>();

    /**
     * Display title of this room's kanban, used in the share message. handleMyUnknownKanbanDatas
     * may fill it later on a background thread.
     */
    private String myKanbanTitle = "";
    private KanbanData mKanbanData;
    /**
     * One-shot latch. The syncAllKanbanInfo worker blocks on it until handleUnknownKanbanDatas has
     * stored the missing titles or has failed.
     */
    private CountDownLatch syncLatch;

    /**
     * Reads the extras, builds the views, then loads data. initComponent must run before
     * initValues, because handleCardDetail writes into the views it finds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kanban_card_create);
        // Without extras every id keeps its default and roomId stays null.
        if (getIntent().getExtras() != null) {
            kanbanId = getIntent().getExtras().getLong(KanbanBoardActivity.PARAM_KANBAN_ID);
            kanbanTitle = getIntent().getExtras().getString(KanbanBoardActivity.PARAM_KANBAN_TITLE, "");
            boardId = getIntent().getExtras().getLong(KanbanBoardActivity.PARAM_BORAD_ID, -1L);
            roomId = getIntent().getExtras().getString(KanbanBoardActivity.PARAM_ROOM_ID);
            boardItemList = getIntent().getExtras().getParcelableArrayList(KanbanBoardActivity.PARAM_BOARD_ITEM_LIST);
            boardCardItem = (BoardCardItem) getIntent().getExtras().getParcelable(KanbanBoardActivity.PARAM_BOARD_CARD_ITEM);
            cardId = getIntent().getExtras().getLong(PARAM_CARD_ID);
            // Looks up the cached kanban by id. A null result makes initValues fetch the kanban
            // info from the server.
            mKanbanData = (KanbanData) DataManagerCache.getInstance(account).getKanBanHashMap().get(kanbanId);
            isArchived = getIntent().getExtras().getBoolean(KanbanBoardActivity.PARAM_IS_KANBAN_CARD_ARCHIVED, false);
            isEditable = getIntent().getExtras().getBoolean(KanbanBoardActivity.PARAM_IS_VIEWER_EDITABLE, false);
        }

        initToolbar();
        initComponent();

        // An empty title means DataManager has none cached for this room. The default title is
        // then requested from the server, and the reply lands in myKanbanTitle asynchronously.
        myKanbanTitle = DataManager.getInstance().getKanbanTitle(roomId);

        if (myKanbanTitle.isEmpty()) {
            ArrayList<String> roomIdList = new ArrayList<>();
            roomIdList.add(roomId);

            handleMyUnknownKanbanDatas(roomIdList);
        }

        initValues();
        // Assigned last. It is read only later, by the copy dialog's spinner listener and its
        // toast.
        mContext = this;
    }

    /**
     * Adds the remove-cover item to the context menu of the cover image.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // Only the cover image gets this menu, and only when the cover feature flag is on. The
        // attached intent carries data_type coverItem so onContextItemSelected can route the
        // choice.
        if (ConstantUtil.ENABLE_KANBAN_CARD_COVER) {
            if (view.getId() == R.id.coverImage) {
                Bundle bundle = new Bundle();
                bundle.putString("data_type", "coverItem");
                Intent intent = new Intent();
                intent.putExtra("data", bundle);

                MenuItem deleteItem = menu.add(0, view.getId(), 0, R.string.kanban_card_remove_cover);
                deleteItem.setIntent(intent);
            }
        }
    }

    /**
     * With a board list and kanban data already at hand, a passed-in card is rendered at once,
     * then refreshed from the server together with the first log page (lastItemId 0). Otherwise
     * getKanBan fetches the kanban first, and handleKanBanData makes the same two loads.
     */
    private void initValues() {
        if (boardItemList != null && mKanbanData != null) {
            if (boardCardItem != null) {
                handleCardDetail(boardCardItem);
            }
            loadCardDetail();
            loadCardLog(cardId, 0);
        } else {
            getKanBan(roomId);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the title and description when the screen leaves the foreground. Each is sent only if
     * it differs from boardCardItem. With no card loaded yet there is nothing to compare against.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (boardCardItem != null) {
            doEditTitle();
            doEditPayload();
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The more sheet opens only for editable viewers. Every item still falls through to super,
     * which handles the Up button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_kanban_more && isEditable) {
            showKanbanMoreBottomSheet();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_kanban_card_action, menu);
        MenuItem itemMoreKanban = menu.findItem(R.id.action_kanban_more);

        // Keeps a reference to the more action after the menu is inflated.
        menuItem = itemMoreKanban;

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Registers uploaded storage objects with the card. On status 1 the local beans get their
     * object ids. Status 31 shows the no-permission dialog and reloads after it is confirmed. Any
     * other outcome logs and reloads the card, which replaces the unconfirmed local entries.
     */
    private void doAddKanbanFile(JSONArray fileArray) {
        AccountManager.getInstance().kanbanFileAdd(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                kanbanId, cardId, fileArray)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    if (res.getInt("status") == 1) {
                        refreshFileBeanList(fileArray);
                    } else if (res.getInt("status") == 31) {
                        showNoEditPermissionDialog((dialog, which) -> loadCardDetail());
                    } else {
                        handleErrorLog(res.getInt("status"));
                        loadCardDetail();
                    }
                }, error -> {
                    handleErrorLog(error);

                    loadCardDetail();
                });
    }

    /**
     * Matches each registered entry to the first local bean that has no objectId and has the same
     * filename. The break makes one entry claim one bean. For example, with two pending "a.jpg"
     * beans, the first entry fills bean 0 and the second skips bean 0 (its id is now set) and
     * fills bean 1.
     */
    private void refreshFileBeanList(JSONArray fileArray) {
        try {
            for (int i = 0; i < fileArray.length(); i++) {
                JSONObject object = fileArray.getJSONObject(i);

                String fileName = object.getString("filename");
                for (int j = 0; j < kanbanFileBeanList.size(); j++) {
                    BoardCardItem.FileBean fileBean = kanbanFileBeanList.get(j);
                    if (fileBean.getObjectId() == null && fileName.equals(fileBean.getFilename())) {
                        fileBean.setObjectId(object.getString("objectId"));

                        break;
                    }
                }
            }

            // The cover value is passed so the adapter can keep marking the cover file.
            fileAdapter.setDataList(kanbanFileBeanList, boardCardItem.getCoverObject());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller has already removed the file from the local list, so only the server call happens
     * here. Any rejection or error reloads the card to restore the true file list.
     */
    private void doDeleteKanbanFile(BoardCardItem.FileBean fileBean) {
        JSONArray fileArray = new JSONArray();
        fileArray.put(fileBean.getObjectId());

        AccountManager.getInstance().kanbanFileDelete(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                        kanbanId, cardId, fileArray)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    if (res.getInt("status") != 1) {
                        if (res.getInt("status") == 31) {
                            showNoEditPermissionDialog((dialog, which) -> loadCardDetail());
                        } else {
                            handleErrorLog(res.getInt("status"));
                            loadCardDetail();
                        }
                    }
                }, error -> {
                    handleErrorLog(error);

                    loadCardDetail();
                });
    }

    /**
     * Removes the locally cached copy of a file if one exists at its path.
     */
    private void deleteLocalKanbanFile(BoardCardItem.FileBean fileBean){
        File localFile = new File(fileBean.getFilePath());
        if (localFile.exists()) {
            localFile.delete();
        }
    }

    /**
     * expire uses three values: -1 means no change, 0 clears the deadline, and anything else is
     * epoch milliseconds. Clearing is sent only when the card has a deadline to clear.
     */
    private void doEditCalendar() {
        long expire = -1;

        if (isClearCalendar && boardCardItem.getExpire() != 0) {
            expire = 0;
        } else if (mSelectedCalendar != null) {
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            // clear() zeroes seconds and milliseconds, so a deadline set to the same minute
            // compares equal to the stored value. Month 3 from the picker becomes Calendar month
            // index 2.
            calendar.clear();
            calendar.set(mSelectedCalendar.getYear(), mSelectedCalendar.getMonth() - 1, mSelectedCalendar.getDay(),
                    mHour, mMin);
            expire = calendar.getTimeInMillis();
            // Choosing the same deadline again counts as no change, so nothing is sent.
            if (expire == boardCardItem.getExpire()) {
                expire = -1;
            }

            Log.d(TAG, "real expire:" + expire);
        }

        if (expire != -1) {
            doEditCard(-1, null, -1, null, expire, null, null, null);
        }
    }

    /**
     * An emptied title is never sent; the field is refilled with the stored title. A non-empty
     * title is sent only when it differs from the stored one.
     */
    private void doEditTitle() {
        if (editTitle.length() == 0) {
            editTitle.setText(boardCardItem.getTitle());
        } else {
            if (!editTitle.getText().toString().equals(boardCardItem.getTitle())) {
                doEditCard(-1, editTitle.getText().toString(), -1, null, -1, null, null, null);
            }
        }
    }

    /**
     * Compares the plain text with the decrypted current payload. A changed text is wrapped as
     * {"msg": text} and encrypted. A null from createEncodeCardMsg means the encryption failed,
     * and nothing is sent.
     */
    private void doEditPayload() {
        try {
            if (!editDesc.getText().toString().equals(getCardMessage(boardCardItem.getPayload(), roomId))) {
                JSONObject payloadObj = new JSONObject();
                payloadObj.put("msg", editDesc.getText().toString());
                String payload = createEncodeCardMsg(payloadObj.toString());

                if (payload != null) {
                    doEditCard(-1, null, -1, payload, -1, null, null, null);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Rebuilds mSelectedDelegateBeanList before sending, so the success handler in doEditCard can
     * store the user names with the ids. Nothing is sent when the id set matches the card's
     * delegates.
     */
    private void doEditDelegates() {
        ArrayList<Long> userIds = new ArrayList<>();
        mSelectedDelegateBeanList.clear();
        if (mSelectedContactList.size() > 0) {
            for (Contact contact : mSelectedContactList) {
                userIds.add(contact.getUserId());
                mSelectedDelegateBeanList.add(new BoardCardItem.DelegateBean(contact.getAccountName(), contact.getUserId()));
            }
        }

        if (!checkDelegatesIsSame(userIds)) {
            doEditCard(-1, null, -1, null, -1, userIds, null, null);
        }
    }

    /**
     * Collects the selected tag ids and sends them only when they differ from the card's tags.
     */
    private void doEditTags() {
        ArrayList<Long> userIds = new ArrayList<>();

        if (mSelectedTagBeanList.size() > 0) {
            for (BoardCardItem.TagBean tagBean : mSelectedTagBeanList) {
                userIds.add(tagBean.getTagId());
            }
        }

        if (!checkTagIdsIsSame(userIds)) {
            doEditCard(-1, null, -1, null, -1, null, userIds, null);
        }
    }

    /**
     * The cover value is either a colour index such as "0".."19" or a file object id.
     * handleCardCover guarantees the stored value is not null before this runs.
     */
    private void doEditCoverObject(String coverObject) {
        if (!boardCardItem.getCoverObject().equals(coverObject)) {
            doEditCard(-1, null, -1, null, -1, null, null, coverObject);
        }
    }

    /**
     * Single edit call for every field. -1 for numbers and null for objects leave a field
     * unchanged on the server. After status 1, only the fields that were sent are copied into
     * boardCardItem, so later comparisons run against the new state.
     */
    private void doEditCard(long board_id, String title, int color, String payload, long expire,
                            ArrayList<Long> delegates, ArrayList<Long> tags, String cover) {
        AccountManager.getInstance().kanbanPutCardEdit(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                        kanbanId, board_id, cardId, title, color, payload, expire, delegates, tags, cover)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object -> {
                    if (object.getInt("status") == 1) {
                        if (title != null) {
                            boardCardItem.setTitle(title);
                        }

                        if (payload != null) {
                            boardCardItem.setPayload(payload);
                        }

                        if (expire != -1) {
                            boardCardItem.setExpire(expire);
                        }

                        if (tags != null) {
                            // The array is filled from mSelectedTagBeanList, so the stored tags
                            // keep their names, not just the ids that were sent.
                            BoardCardItem.TagBean[] tagsBean = new BoardCardItem.TagBean[tags.size()];
                            mSelectedTagBeanList.toArray(tagsBean);
                            boardCardItem.setTags(tagsBean);
                        }

                        if (delegates != null) {
                            BoardCardItem.DelegateBean[] delegatesBean = new BoardCardItem.DelegateBean[mSelectedDelegateBeanList.size()];
                            mSelectedDelegateBeanList.toArray(delegatesBean);
                            boardCardItem.setDelegates(delegatesBean);
                        }

                        if (cover != null) {
                            boardCardItem.setCoverObject(cover);

                            // Re-renders the cover so the colour strip or image matches the value
                            // just accepted.
                            handleCardCover();
                        }
                    } else if (object.getInt("status") == 31) {
                        showNoEditPermissionDialog((dialog, which) -> loadCardDetail());
                    } else {
                        handleErrorLog(object.getInt("status"));
                        // Reloading happens only while the screen is resumed. Edits sent from
                        // onPause can fail after the user has left, and no reload is started then.
                        if (Tools.isActivityResumed(this)) {
                            loadCardDetail();
                        }
                    }
                }, error -> {
                    handleErrorLog(error);
                    if (Tools.isActivityResumed(this)) {
                        loadCardDetail();
                    }
                });
    }

    /**
     * Batch save. It computes every changed field, sends them in one request and closes the screen
     * on success. If nothing changed it closes without any request. The cover is never sent from
     * here.
     */
    private void doEditCard() {
        ArrayList<Long> userIds = new ArrayList<>();
        if (mSelectedContactList.size() > 0) {
            for (Contact contact : mSelectedContactList) {
                userIds.add(contact.getUserId());
            }
        }

        boolean isDelegatesSame = checkDelegatesIsSame(userIds);

        ArrayList<Long> tagIds = new ArrayList<>();

        if (mSelectedTagBeanList.size() > 0) {
            for (BoardCardItem.TagBean tagBean : mSelectedTagBeanList) {
                tagIds.add(tagBean.getTagId());
            }
        }

        boolean isTagesSame = checkTagIdsIsSame(tagIds);

        try {
            String bodyString = null;
            String titleString = null;
            if (!editDesc.getText().toString().equals(getCardMessage(boardCardItem.getPayload(), roomId))) {
                JSONObject payloadObj = new JSONObject();
                payloadObj.put("msg", editDesc.getText().toString());
                bodyString = createEncodeCardMsg(payloadObj.toString());
            }

            if (!editTitle.getText().toString().equals(boardCardItem.getTitle())) {
                titleString = editTitle.getText().toString();
            }

            // The colour is sent only when colorIndex differs from the card's colour. Likewise
            // newBoardId stays -1 unless a different board was picked.
            int color = -1;
            if (colorIndex != boardCardItem.getColor()) {
                color = colorIndex;
            }

            long newBoardId = -1;
            if (this.boardId != boardCardItem.getBoardId()) {
                newBoardId = boardId;
            }

            long expire = -1;

            // Same deadline rule as doEditCalendar: 0 clears an existing deadline, an unchanged
            // date gives -1, and anything else is epoch milliseconds.
            if (isClearCalendar && boardCardItem.getExpire() != 0) {
                expire = 0;
            } else if (mSelectedCalendar != null) {
                java.util.Calendar calendar = java.util.Calendar.getInstance();
                calendar.clear();
                calendar.set(mSelectedCalendar.getYear(), mSelectedCalendar.getMonth() - 1, mSelectedCalendar.getDay(),
                        mHour, mMin);
                expire = calendar.getTimeInMillis();
                if (expire == boardCardItem.getExpire()) {
                    expire = -1;
                }

                Log.d(TAG, "real expire:" + expire);
            }

            if (isTagesSame && isDelegatesSame && bodyString == null && titleString == null && expire == -1 && color == -1 && newBoardId == -1) {
                hideProgressDialog();
                finishWithAnimate();
            } else {
                // Copied into an effectively final local so the success lambda can test whether
                // the board changed.
                long finalNewBoardId = newBoardId;
                AccountManager.getInstance().kanbanPutCardEdit(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                                kanbanId, newBoardId, cardId, titleString, color, bodyString, expire, isDelegatesSame ? null : userIds, isTagesSame ? null : tagIds, null)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(res -> {
                            if (res.getInt("status") == 1) {
                                if (finalNewBoardId != -1) {
                                    // Records mission log entry 15 only when the card moved to
                                    // another board.
                                    Tools.setMarketingMissionLog(15L, account);
                                }

                                hideProgressDialog();
                                finishWithAnimate();
                            } else {
                                handleErrorLog(res.getInt("status"));
                                loadCardDetail();
                            }
                        }, error -> {
                            handleErrorLog(error);

                            loadCardDetail();
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Treats the ids as a set: the lengths must match and every card delegate must appear in the
     * list. For example, ids [3,5] against delegates {5,3} gives true, and [3,3] against {3,5}
     * gives false because 5 is missing. Both null counts as same, and exactly one null counts as
     * different.
     */
    private boolean checkDelegatesIsSame(ArrayList<Long> userIds) {
        if(userIds == null && boardCardItem.getDelegates() == null){
            return true;
        }else if((userIds == null && boardCardItem.getDelegates() != null) || (userIds != null && boardCardItem.getDelegates() == null)){
            return false;
        }else if(userIds.size() != boardCardItem.getDelegates().length){
            return false;
        }else{
            BoardCardItem.DelegateBean[] delegateBeans = boardCardItem.getDelegates();
            for(BoardCardItem.DelegateBean delegateBean:delegateBeans){
                if(!userIds.contains(delegateBean.getUserId())){
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Same rule as checkDelegatesIsSame, applied to tag ids.
     */
    private boolean checkTagIdsIsSame(ArrayList<Long> tagIds) {
        if(tagIds == null && boardCardItem.getTags() == null){
            return true;
        }else if((tagIds == null && boardCardItem.getTags() != null) || (tagIds != null && boardCardItem.getTags() == null)){
            return false;
        }else if(tagIds.size() != boardCardItem.getTags().length){
            return false;
        }else{
            BoardCardItem.TagBean[] tagBeans = boardCardItem.getTags();
            for(BoardCardItem.TagBean tagBean:tagBeans){
                if(!tagIds.contains(tagBean.getTagId())){
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Hides the comment input bar when the main frame grows back, e.g. after the keyboard closes.
     */
    public View.OnLayoutChangeListener onLayoutChange = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // A larger bottom than before means the frame grew. The zero checks skip the first
            // layout pass, when there is no previous size.
            if (oldBottom != 0 && bottom != 0 && oldBottom < bottom) {
                findViewById(R.id.bottomFunctionLayout).setVisibility(View.GONE);
            }
        }
    };

    private void initComponent() {
        // Turns off the base activity's changeFontSize flag for this screen.
        changeFontSize = false;
        editTitle = findViewById(R.id.editTitle);
        // Leaving either text field triggers onFocusChange, which saves that field.
        editTitle.setOnFocusChangeListener(this);
        editDesc = findViewById(R.id.editDesc);
        editDesc.setOnFocusChangeListener(this);

        deadlineFrame = findViewById(R.id.deadlineFrame);
        deadlineFrame.setOnClickListener(this);
        executorFrame = findViewById(R.id.executorFrame);
        executorFrame.setOnClickListener(this);
        executorNameTxt = findViewById(R.id.executorNameTxt);
        deadlineDateTxt = findViewById(R.id.deadlineDateTxt);
        deadlineArrow = findViewById(R.id.deadlineArrow);
        boardTitleTxt = findViewById(R.id.boardTitleTxt);

        bottomSheet = findViewById(R.id.bottomSheet);
        // The behaviour of the in-layout bottom sheet. Each sheet-opening method collapses it when
        // it is expanded.
        mBehavior = BottomSheetBehavior.from(bottomSheet);

        boardTitleFrame = findViewById(R.id.boardTitleFrame);
        boardTitleFrame.setOnClickListener(this);

        kanbanCardExcutorListLayout = findViewById(R.id.kanbanCardExcutorListLayout);

        coverColorFrame = findViewById(R.id.coverColorFrame);

        coverFrame = findViewById(R.id.coverFrame);
        coverImage = findViewById(R.id.coverImage);
        coverImage.setOnClickListener(this);
        coverColor = findViewById(R.id.coverColor);
        // All 20 colour buttons share onClickListener, which maps each button id to its colour
        // index.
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

        // @-mention search
        atFunctionFrame = findViewById(R.id.atFunctionFrame);
        atListRecycleView = findViewById(R.id.at_list_recycler);
        atCloseButton = findViewById(R.id.imageButton);
        atCloseButton.setOnClickListener(this);

        fileFrame = findViewById(R.id.fileFrame);

        actionTxt = findViewById(R.id.actionTxt);
        actionFrame = findViewById(R.id.actionFrame);
        actionFrame.setOnClickListener(this);
        recyclerView = findViewById(R.id.recyclerView);
        kanbanCardCreatorImg = findViewById(R.id.kanbanCardCreatorImg);
        kanbanCardAddCommentLayout = findViewById(R.id.kanbanCardAddCommentLayout);
        kanbanCardAddCommentLayout.setOnClickListener(this);
        editMessage = findViewById(R.id.inputMessageEdt);
        btnSend = findViewById(R.id.bt_send);
        btnSend.setOnClickListener(this);
        maskBlankFrame = findViewById(R.id.maskBlankFrame);
        maskBlankFrame.setOnClickListener(this);
        View mainFrame = findViewById(R.id.mainFrame);
        // Hides the comment input bar when the frame grows, such as when the keyboard closes.
        mainFrame.addOnLayoutChangeListener(onLayoutChange);

        setOwnerThumb(kanbanCardCreatorImg);

        changeActionTitle();

        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        commentAdapter = new KanbanCardCommentAdapter(this, roomId, account);
        commentAdapter.setOnItemClickListener(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(commentAdapter);
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Pages the activity log while the user scrolls. It is ignored on the reply list and after
        // the last page has arrived.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (actionIndex != 1) {
                    return;
                }

                if (!needLoadMore) {
                    return;
                }

                int totalItemCount = layoutManager.getItemCount();
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                // isLoading is set before the worker thread starts, so scroll events during the
                // fetch do not start another one.
                if (!isLoading && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                    isLoading = true;

                    new Thread(() -> {
                        loadMoreData();
                    }).start();

                }
            }
        });

        fileRecycleView = findViewById(R.id.fileRecycleView);
        LinearLayoutManager fileLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        fileRecycleView.setLayoutManager(fileLayoutManager);
        fileRecycleView.setHasFixedSize(true);
        // Placeholder adapter with no files. refreshFilesLayout and handleViewEnable replace it
        // once the card is loaded.
        fileAdapter = new KanbanCardFileAdapter(this, new ArrayList<>(), "",isEditable);
        fileAdapter.setFileClickListener(mKanbanFileClickListener);
        fileRecycleView.setAdapter(fileAdapter);

        cardCreateTime = findViewById(R.id.cardCreateTime);

        checkListFrame = findViewById(R.id.checkListFrame);
        checkListFrame.setVisibility(View.GONE);
        checkListRecycleView = findViewById(R.id.checkListRecycleView);
        LinearLayoutManager checkListLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        checkListRecycleView.setLayoutManager(checkListLayoutManager);
        checkListRecycleView.setHasFixedSize(false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(checkListRecycleView.getContext(),
                checkListLayoutManager.getOrientation());
        checkListRecycleView.addItemDecoration(dividerItemDecoration);
        // Check items are editable only for editable viewers of a card that is not archived.
        checkAdapter = new KanbanCardCheckListAdapter(this, new ArrayList<>(), isEditable && !isArchived);
        checkAdapter.setCheckListener(mKanbanCheckItemListener);
        checkListRecycleView.setAdapter(checkAdapter);

        // The @-mention list needs the kanban data. If that data is already cached it is built 50
        // ms later on a background thread; otherwise getKanBan builds it after the fetch.
        if (mKanbanData != null) {
            Observable.timer(50,  TimeUnit.MILLISECONDS)
                    .observeOn(Schedulers.single())
                    .subscribe(ret -> {
                        prepareAtFunction();
                    });
        }

        // Long-pressing the cover opens the menu built in onCreateContextMenu.
        registerForContextMenu(coverImage);
    }

    /**
     * Renders the tag chips on the main thread after a 100 ms delay. An empty selection clears the
     * layout at once.
     */
    private void handleTagLayout() {
        if (mSelectedTagBeanList.size() > 0) {
            Observable.timer(100, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ret -> {
                        KanbanCardTagView kanbanCardTagView = new KanbanCardTagView(this, mSelectedTagBeanList, ConstantUtil.KanbanDisplayMode.NORMAL);
                        tagListLayout.removeAllViews();
                        tagListLayout.addView(kanbanCardTagView);
                    });
        } else {
            tagListLayout.removeAllViews();
        }
    }

    /**
     * Replaces boardCardItem with the server copy and re-renders. The progress dialog is hidden on
     * every outcome.
     */
    private void loadCardDetail() {
        AccountManager.getInstance().kanbanGetCardDetail(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                        kanbanId, cardId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object -> {
                    hideProgressDialog();

                    if (object.getInt("status") == 1) {
                        JSONObject dataObj = object.getJSONObject("data");
                        boardCardItem = DataManager.fromJson(mGson, dataObj.toString(), BoardCardItem.class);
                        // A card that is not public and gives this user no auth cannot be read, so
                        // confirming the dialog closes the screen.
                        if (boardCardItem.getPublic() == 0 && boardCardItem.getUserAuth() == 0) {//no auth
                            showNoReadPermissionDialog((dialog, which) -> finishWithAnimate());
                        } else if (isArchived && boardCardItem.getUserAuth() == 0) {//被刪除的卡片
                            new AlertDialog.Builder(KanbanCardEditActivity.this)
                                    .setTitle("")
                                    .setMessage(getString(R.string.item_card_deleted))
                                    .setCancelable(false)
                                    .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> finishWithAnimate())
                                    .show();
                        } else {
                            handleCardDetail(boardCardItem);
                        }
                    } else if (object.getInt("status") == 800) {//已被刪除的卡片
                        new AlertDialog.Builder(KanbanCardEditActivity.this)
                                .setTitle("")
                                .setMessage(getString(R.string.item_card_deleted))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> finishWithAnimate())
                                .show();
                    } else {
                        showErrorToast(object.getInt("status"));
                    }
                }, error -> {
                    hideProgressDialog();
                    error.printStackTrace();

                    // On a network error the screen stays open and shows a generic service error.
                    new AlertDialog.Builder(KanbanCardEditActivity.this)
                            .setTitle("")
                            .setMessage(getString(R.string.info_service_error))
                            .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                            })
                            .show();
                });
    }

    /**
     * Without storage permission it only asks, with request code 0; the user must tap again once
     * permission is granted. useOutsideApp is a base-class flag set before another app opens.
     */
    private void chooseFromPhotoClicked() {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            // If you do not have permission, request it.
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        } else {
            useOutsideApp = true;

            // Lets the picker return at most 10 minus the files already added. For example, 3
            // added allows 7 more.
            if (mCurrentAddFilesCount < 10) {
                PictureUtil.launchImageAppFromCreatePost(this, 10 - mCurrentAddFilesCount);
            } else {
                showToast(R.string.kanban_files_upper_limit_prompt, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Opens the system file chooser only while fewer than 10 files have been added.
     */
    private void chooseFormFileClicked() {
        if (mCurrentAddFilesCount < 10) {
            showFileChooser();
        } else {
            showToast(R.string.kanban_files_upper_limit_prompt, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The camera limit checks mCurrentFilesCount, the number of files already on the card.
     */
    private void chooseFormCameraClicked() {
        if (mCurrentFilesCount < 10) {
            takePhoto();
        } else {
            showToast(R.string.kanban_files_upper_limit_prompt, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Needs camera and storage permissions. Without them it asks and returns, and the user must
     * tap again.
     */
    private void takePhoto() {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            // If you do not have permission, request it.
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        } else {
            useOutsideApp = true;
            mCurrentPhotoPath = PictureUtil.launchCameraApp(this);
        }
    }

    /**
     * Accepts any openable file type. Request code 38 routes the result to handleReqSelectFile.
     * The toast covers devices with no app able to handle the chooser.
     */
    private void showFileChooser() {
        Intent fileChooser = new Intent(Intent.ACTION_GET_CONTENT);
        fileChooser.setType("*/*");
        fileChooser.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(fileChooser, "Select a File to Upload"), 38);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(KanbanCardEditActivity.this, "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a new adapter on the UI thread, because getPreviewImage can finish on later
     * callbacks. A null cover is passed as an empty string.
     */
    private void refreshFilesLayout() {
        runOnUiThread(() -> {
            fileAdapter = new KanbanCardFileAdapter(this, kanbanFileBeanList, (boardCardItem.getCoverObject() == null ? "" : boardCardItem.getCoverObject()), isEditable);
            fileAdapter.setFileClickListener(mKanbanFileClickListener);
            fileRecycleView.setAdapter(fileAdapter);
        });
    }

    private void handleFiles() {
        dispatchFiles();
    }

    /**
     * Rebuilds the file list and image list from the card's files. Cached image files are added at
     * once, images not yet cached are added only after their download, and other files are added
     * with their expected path and no download.
     */
    private void dispatchFiles() {
        if (boardCardItem != null && boardCardItem.getFiles() != null) {
            List<BoardCardItem.FileBean> boardCardFileList = Arrays.asList(boardCardItem.getFiles());

            kanbanFileBeanList.clear();
            imageItems.clear();
            mCurrentFilesCount = 0;

            for (BoardCardItem.FileBean fb : boardCardFileList) {
                int fileTypeIconId = 0;
                // The extension is taken from the last dot of the trimmed, lowercased filename.
                // For example, "Report.Tar.GZ" gives ".gz", and a name without a dot gives "",
                // which falls to the default case.
                String objectId_lowercase = fb.getFilename().trim().toLowerCase();
                String fileExtension = "";

                if (objectId_lowercase.contains(".")) {
                    fileExtension = objectId_lowercase.substring(objectId_lowercase.lastIndexOf("."));
                }

                switch (fileExtension) {
                    case ".gif":
                        fileTypeIconId = 4;
                        break;
                    case ".jpg":
                        fileTypeIconId = 0;
                        break;
                    case ".png":
                        fileTypeIconId = 1;
                        break;
                    case ".jpeg":
                        fileTypeIconId = 3;
                        break;
                    case ".bmp":
                        fileTypeIconId = 2;
                        break;
                    default:
                        fileTypeIconId = -1;
                        break;
                }

                // Any of the five image extensions takes the image path; the ids are used only for
                // this test.
                if (fileTypeIconId == 0 || fileTypeIconId == 1 || fileTypeIconId == 2 || fileTypeIconId == 3 || fileTypeIconId == 4) {
                    Image image = new Image();
                    image.noteId = kanbanId;
                    // Expected local cache file for the object id. If it exists, no download is
                    // needed.
                    File fImgKanbanPreviewImg = Tools.getKanbanFileByObjectId(fb.getObjectId(), account);

                    if (fImgKanbanPreviewImg.exists()) {
                        image.imgPath = fImgKanbanPreviewImg.getAbsolutePath();
                        imageItems.add(image);
                        fb.setFilePath(fImgKanbanPreviewImg.getAbsolutePath());
                        kanbanFileBeanList.add(fb);

                        mCurrentFilesCount++;
                    } else { // no file, download it
                        // A placeholder with an empty path keeps the image's slot in imageItems.
                        // Its index is passed on so the download can fill that slot later.
                        image.imgPath = "";
                        imageItems.add(image);
                        getPreviewImage(fb, imageItems.indexOf(image));
                    }
                } else {
                    // Non-image files are listed with their expected path without being downloaded
                    // here.
                    fb.setFilePath(Tools.getKanbanFilePathByObjectId(fb.getObjectId(), account));
                    kanbanFileBeanList.add(fb);
                    mCurrentFilesCount++;
                }
            }

            refreshFilesLayout();
        }
    }

    /**
     * Downloads one image preview, then adds its bean to the list and fills the imageItems slot at
     * the given position. On success the emitted string is the local file path.
     */
    private void getPreviewImage(BoardCardItem.FileBean fileBean, int position) {
        FileManager.getInstance().downloadKanbanFile(fileBean.getObjectId(), account)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(errors -> {
                    // Retries after waits of 1, 2 and 3 seconds. A FileNotFoundException, or a
                    // fourth failure, ends the retry stream.
                    final AtomicInteger counter = new AtomicInteger();
                    return errors
                            .takeWhile(error -> !(error instanceof FileNotFoundException) && counter.getAndIncrement() != 3)
                            .flatMap(error -> {
                                return Observable.timer(counter.get(), TimeUnit.SECONDS);
                            });
                })
                .subscribe(objectId -> {
                    File previewFile = new File(objectId);

                    if (previewFile.exists() && previewFile.isFile()) {
                        File path = previewFile;

                        fileBean.setFilePath(path.getAbsolutePath());
                        kanbanFileBeanList.add(fileBean);
                        mCurrentFilesCount++;

                        if (imageItems != null) {
                            imageItems.get(position).setImgPath(objectId);
                        }

                        fileAdapter.setDataList(kanbanFileBeanList, boardCardItem.getCoverObject());
                    }
                }, error -> {
                    showErrorToast();
                });
    }

    private void handleReqSelectFile(int resultCode, Intent data) {
        if (data == null) {
            return;
        }

        if (resultCode == RESULT_OK) {
            // Get the Uri of the selected file
            Uri uri = data.getData();
            // PictureUtil resolves the content URI into a local file path that can be measured and
            // uploaded.
            String path = PictureUtil.getPathFromInputStreamUri(SecureCommApplication.getContext(), uri);
            File file = new File(path);

            if (checkFileLengthIsValid(file)) {
                BoardCardItem.FileBean fileBean = new BoardCardItem.FileBean(file.getName(), file.length(), file.getAbsolutePath());

                uploadKanbanFiles(fileBean);

                // The bean joins the list before the upload finishes. Its objectId stays null
                // until refreshFileBeanList matches it by filename.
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

        if (resultCode == RESULT_OK) {//单选
            // A single pick arrives in the imagePath extra.
            String imagePath = data.getStringExtra("imagePath");
            data.getStringExtra("imageMessage");
            if (imagePath != null && !imagePath.isEmpty()) {
                File file = new File(imagePath);

                if (checkFileLengthIsValid(file)) {
                    BoardCardItem.FileBean fileBean = new BoardCardItem.FileBean(file.getName(), file.length(), imagePath);
                    uploadKanbanFiles(fileBean);

                    Image image = new Image();
                    image.noteId = kanbanId;
                    image.imgPath = imagePath;
                    imageItems.add(image);
                    kanbanFileBeanList.add(fileBean);

                    fileAdapter.setDataList(kanbanFileBeanList);
                }
            } else {//多选
                // A multiple pick arrives as one string of paths joined by "|". For example,
                // "a.jpg|b.png" gives two beans.
                imagePath = data.getStringExtra("data");

                if (imagePath != null) {
                    String[] paths = imagePath.split("\\|");

                    ArrayList<BoardCardItem.FileBean> fileBeanList = new ArrayList<>();

                    for (String path : paths) {
                        File file = new File(path);

                        if (checkFileLengthIsValid(file)) {
                            BoardCardItem.FileBean fileBean = new BoardCardItem.FileBean(file.getName(), file.length(), path);
                            Image image = new Image();
                            image.noteId = kanbanId;
                            image.imgPath = path;
                            imageItems.add(image);
                            fileBeanList.add(fileBean);
                        } else {
                            // One invalid file cancels the whole batch and re-renders the card
                            // from boardCardItem.
                            handleCardDetail(boardCardItem);
                            return;
                        }
                    }

                    // The upload is started on the single scheduler, so image scaling runs off the
                    // main thread.
                    Observable.just(fileBeanList)
                            .observeOn(Schedulers.single())
                            .subscribe(object -> {
                                uploadKanbanFiles(object);
                            });

                    // The local list shows the new files at once, without object ids until the
                    // upload is registered.
                    kanbanFileBeanList.addAll(fileBeanList);
                    fileAdapter.setDataList(kanbanFileBeanList);
                }
            }
        }
    }

    private void handleReqTakePicture(int resultCode) {
        // Only a successful capture with a known path is uploaded. The path was stored when the
        // camera was launched.
        if (resultCode == RESULT_OK) {
            if (mCurrentPhotoPath != null && !mCurrentPhotoPath.isEmpty()) {
                File file = new File(mCurrentPhotoPath);

                if (checkFileLengthIsValid(file)) {
                    BoardCardItem.FileBean fileBean = new BoardCardItem.FileBean(file.getName(), file.length(), mCurrentPhotoPath);

                    uploadKanbanFiles(fileBean);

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

    /**
     * Rejects files over 104857600 bytes, and names longer than 130 bytes in the platform default
     * charset (UTF-8 on Android). For example, a name of 50 three-byte CJK characters is 150 bytes
     * and is rejected. Each rejection shows a dialog and returns false.
     */
    private boolean checkFileLengthIsValid(File file) {
        boolean isValid = false;

        if (file.length() > 1024 * 1024 * 100)  // 100MB
        {
            new android.app.AlertDialog.Builder(KanbanCardEditActivity.this).setTitle(getString(R.string.title_size))
                    .setMessage(getString(R.string.text_sizeovered, file.getName())).setPositiveButton(getString(R.string.btn_ok), null).setCancelable(false).show();
        } else if (file.getName().getBytes().length > 130) {
            new android.app.AlertDialog.Builder(KanbanCardEditActivity.this)
                    .setMessage(getString(R.string.file_name_is_too_long)).setPositiveButton(getString(R.string.btn_ok), null).setCancelable(false).show();
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Wraps one file in a list for the batch upload.
     */
    private void uploadKanbanFiles(BoardCardItem.FileBean fileBean) {
        ArrayList<BoardCardItem.FileBean> fileBeanArrayList = new ArrayList<BoardCardItem.FileBean>();
        fileBeanArrayList.add(fileBean);

        uploadKanbanFiles(fileBeanArrayList);
    }

    /**
     * Uploads a batch in three steps: request one presigned link per file, upload all files in
     * parallel, then register the uploaded keys with the card through doAddKanbanFile.
     */
    private void uploadKanbanFiles(ArrayList<BoardCardItem.FileBean> fileBeanList) {
        ArrayList<BoardCardItem.FileBean> resizeImageFileList = new ArrayList<>();
        for (BoardCardItem.FileBean fileBean : fileBeanList) {
            // Uses a scaled copy when PictureUtil produces one and the original file otherwise.
            // The original filename is kept either way.
            File resizeImage = PictureUtil.getScaledImage(fileBean.getFilePath(), account);

            if (resizeImage != null) {
                BoardCardItem.FileBean fileB = new BoardCardItem.FileBean(fileBean.getFilename(), resizeImage.length(), resizeImage.getAbsolutePath());

                resizeImageFileList.add(fileB);
            } else {
                resizeImageFileList.add(fileBean);
            }
        }

        // Asks for as many presigned links as there are files. The response entry at index i is
        // used for the file at index i.
        AccountManager.getInstance().getKanbanFilePresignedLink(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), resizeImageFileList.size())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(obj -> {
                    if (obj.getInt("status") == 1) {
                        JSONArray dataObj = obj.getJSONArray("data");

                        List<Observable<JSONObject>> uploadFileList = new ArrayList<>();

                        for (int i = 0; i < dataObj.length(); i++) {
                            JSONObject item = dataObj.getJSONObject(i);

                            File f = new File(resizeImageFileList.get(i).getFilePath());

                            // A file missing from disk is skipped and gets no upload.
                            if (f.exists() && f.isFile()) {
                                Observable<JSONObject> observable = AccountManager.getInstance().uploadFileByPresignedLink(item.getString("url"), item.getJSONObject("fields"), f.getAbsolutePath());

                                uploadFileList.add(observable);
                            }
                        }

                        if (uploadFileList.size() > 0) {
                            // zip waits for every upload. A 204 status code counts as stored, and
                            // the returned key becomes the file's objectId. Any other status
                            // abandons the batch, and the card is reloaded.
                            Observable.zip(uploadFileList, objects -> {
                                JSONArray fileArray = new JSONArray();
                                for (int i = 0; i < objects.length; i++) {
                                    JSONObject resObj = ((JSONObject) objects[i]);
                                    BoardCardItem.FileBean fileBean = resizeImageFileList.get(i);

                                    if (resObj.getInt("statusCode") == 204) {
                                        JSONObject ob = new JSONObject();
                                        ob.put("objectId", resObj.getString("key"));
                                        ob.put("filename", fileBean.getFilename());
                                        ob.put("size", fileBean.getSize());

                                        fileArray.put(ob);
                                    } else {
                                        return null;
                                    }
                                }
                                return fileArray;
                            }).subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(fileArray -> {
                                        if (fileArray != null) {
                                            doAddKanbanFile(fileArray);
                                        } else {
                                            loadCardDetail();
                                        }
                                    }, error -> {
                                        handleErrorLog(error);
                                        loadCardDetail();
                                    });
                        }
                    }
                }, error -> {
                    handleErrorLog(error);
                });
    }

    /**
     * Opens the delete sheet only for the current user's own comments. After a deletion it reloads
     * the card, which hides the progress dialog, and the first log page.
     */
    @Override
    public void showCommentSheet(long userId, long replyId) {
        if (userId == PreferenceUtil.getInstance().getAccountId(account)) {
            mBehavior = BottomSheetBehavior.from(bottomSheet);
            // Collapses the in-layout sheet so it does not cover the dialog.
            if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            View view = getLayoutInflater().inflate(R.layout.kanban_comment_sheet_list, null);

            LinearLayout kanbanCardDeleteLayout = view.findViewById(R.id.kanbanCardDeleteLayout);
            kanbanCardDeleteLayout.setOnClickListener(v -> {
                if (mBottomSheetDialog != null) {
                    mBottomSheetDialog.dismiss();
                }

                showProgressDialog();

                AccountManager.getInstance().kanbanDeleteReply(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                                kanbanId, replyId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object -> {
                            loadCardDetail();
                            loadCardLog(cardId, 0);
                        }, error -> {
                            handleErrorLog(error);

                            new AlertDialog.Builder(KanbanCardEditActivity.this)
                                    .setTitle("")
                                    .setMessage(getString(R.string.info_service_error))
                                    .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                                    })
                                    .show();
                        });
            });

            View lytCancel = view.findViewById(R.id.lytCancel);
            lytCancel.setOnClickListener(v -> {
                if (mBottomSheetDialog != null) {
                    mBottomSheetDialog.dismiss();
                }
            });

            mBottomSheetDialog = new BottomSheetDialog(this);
            mBottomSheetDialog.setContentView(view);
            // Makes the status bar translucent while the dialog is shown.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            mBottomSheetDialog.show();

            // Clears the shared field on dismissal so the next sheet starts fresh.
            mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mBottomSheetDialog = null;
                }
            });
        }
    }

    /**
     * Copies a card into the views and the pending-edit lists. The order matters: the lists are
     * refilled before the adapters and enablement are rebuilt from them.
     */
    private void handleCardDetail(BoardCardItem boardCardItem) {
        editTitle.setText(boardCardItem.getTitle() != null ? boardCardItem.getTitle() : "");
        // The description is shown decrypted through getCardMessage with this room's keys.
        editDesc.setText(boardCardItem.getPayload() != null ? getCardMessage(boardCardItem.getPayload(), roomId) : "");
        // An expire of 0 means no deadline, which leaves the date text blank.
        deadlineDateTxt.setText(boardCardItem.getExpire() != 0 ? Tools.getDateTimeYMDHMStr(boardCardItem.getExpire()) : "");
        deadlineArrow.setVisibility(View.GONE);
        deadlineDateTxt.setVisibility(View.VISIBLE);

        if (boardCardItem.getDelegates() != null) {
            // The delegate chips are built on the main thread after a 100 ms delay.
            Observable.timer(100, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(ret -> {
                        KanbanCardDelegatesView kanbanCardDelegatesView = new KanbanCardDelegatesView(this, Arrays.asList(boardCardItem.getDelegates()), account, ConstantUtil.KanbanDisplayMode.NORMAL);
                        kanbanCardExcutorListLayout.removeAllViews();
                        kanbanCardExcutorListLayout.addView(kanbanCardDelegatesView);
                    });
        }

        colorIndex = boardCardItem.getColor();

        // The lists are cleared first so a reload never duplicates entries.
        mSelectedContactList.clear();
        mSelectedTagBeanList.clear();
        mCheckBeanList.clear();
        if ((boardCardItem.getDelegates() != null) && (boardCardItem.getDelegates().length > 0)) {
            for (BoardCardItem.DelegateBean delegateBean : boardCardItem.getDelegates()) {
                // Delegates whose contact cannot be found or created are left out of the
                // selection.
                Contact contact = getOrCreateContact(delegateBean.getUserName(), delegateBean.getUserId());

                if (contact != null) {
                    mSelectedContactList.add(contact);
                }
            }
        }
        if ((boardCardItem.getTags() != null) && (boardCardItem.getTags().length > 0)) {
            for (BoardCardItem.TagBean tagBean : boardCardItem.getTags()) {
                mSelectedTagBeanList.add(tagBean);
            }
        }
        if ((boardCardItem.getChecklist() != null) && (boardCardItem.getChecklist().length > 0)) {
            for (BoardCardItem.CheckBean checkBean : boardCardItem.getChecklist()) {
                mCheckBeanList.add(checkBean);
            }
        }
        if ((boardCardItem.getReply() != null) && (boardCardItem.getReply().length > 0)) {
            // Arrays.asList gives a fixed-size list that views the card's reply array.
            replyList = Arrays.asList(boardCardItem.getReply());
        } else {
            replyList = new ArrayList<>();
        }

        isArchived = boardCardItem.getIsArchive() == 1 ? true : false;
        String card_createTime = MessageDateTimeConverter.getSafeBoxDateTimeString(boardCardItem.getCreateTime());
        StringBuffer timeStr = new StringBuffer();
        // A create time of 0 leaves the text blank. A later modify time shows the refresh string
        // with both times; otherwise only the create time is shown.
        if (boardCardItem.getCreateTime() == 0) {
            timeStr.append("");
        } else {
            if (boardCardItem.getModifyTime() > boardCardItem.getCreateTime()) {
                timeStr.append(getString(R.string.item_kanban_card_refresh_time,
                        MessageDateTimeConverter.getSafeBoxDateTimeString(boardCardItem.getModifyTime()),
                        card_createTime));
            } else {
                timeStr.append(getString(R.string.item_kanban_card_create_time,
                        card_createTime));
            }
        }
        cardCreateTime.setText(timeStr.toString());

        setAdapterData();

        handleTagLayout();

        handleFiles();

        changeBoardTitle();

        handleCardCover();

        // Runs last, so file and checklist visibility reflect the lists filled above.
        handleViewEnable(isEditable && !isArchived);
    }

    /**
     * A null cover is stored as "0". Values of at most two characters are colour indexes from "0"
     * to "19"; anything longer is a file object id shown as an image. For example, "7" gives
     * colour 7.
     */
    private void handleCardCover() {
        if (boardCardItem.getCoverObject() == null) {
            boardCardItem.setCoverObject("0");
        }

        if (boardCardItem.getCoverObject().length() > 2) {
            try {
                coverFrame.setVisibility(View.VISIBLE);
                coverColor.setVisibility(View.GONE);
                coverImage.setVisibility(View.VISIBLE);

                // The image URL is the storage base from ServerConstant.getServerS3 followed by
                // the object id.
                String cover_url = ServerConstant.getServerS3() + boardCardItem.getCoverObject();
                Tools.displayImageFromUrl(this, coverImage, cover_url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setChatBubbleSelected(boardCardItem.getCoverObject());
        }
    }

    /**
     * An archived card shows the archive label. A public card the user has no auth for shows a
     * blank title. Otherwise the title of the board matching boardId is shown.
     */
    private void changeBoardTitle() {
        if (isArchived) {
            boardTitleTxt.setText(R.string.item_kanban_card_archive);
        } else {
            if (boardCardItem != null && boardCardItem.getUserAuth() == 0 && boardCardItem.getPublic() == 1) { // 沒有看板權限
                boardTitleTxt.setText("");
            } else {
                if (boardItemList != null) {
                    if (boardId != -1L) {
                        for (BoardItem boardItem : boardItemList) {
                            if (boardItem.getBoardId() == boardId) {
                                boardTitleTxt.setText(boardItem.getTitle());
                                break;
                            }
                        }
                    } else {
                        // When boardId was never given, the card's own board is used and stored in
                        // boardId.
                        if (boardCardItem != null) {
                            for (BoardItem boardItem : boardItemList) {
                                if (boardItem.getBoardId() == boardCardItem.getBoardId()) {
                                    boardId = boardItem.getBoardId();
                                    boardTitleTxt.setText(boardItem.getTitle());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the toolbar title and the Up arrow, without the home icon.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.item_kanban_card);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            // Show the Up button in the action bar.
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Routes each result by request code. 66 comes from the contact picker, 38 from the file
        // chooser, 78 from the tag screen and 79 from sharing, all launched here. 3 and 2 are
        // routed to picture selection and camera capture.
        if (requestCode == 66) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    ArrayList<Contact> contacts = data.getParcelableArrayListExtra("PARAM_TAG_CONTACT_LIST");

                    if (contacts != null) {
                        // The picker result replaces the selection. The chips are redrawn first,
                        // then doEditDelegates sends the new set if it changed.
                        mSelectedContactList = contacts;
                        if (mSelectedContactList.size() == 0) {
                            kanbanCardExcutorListLayout.removeAllViews();
                        } else {
                            ArrayList<BoardCardItem.DelegateBean> selectedDelegateList = new ArrayList<>();
                            for (Contact contact : mSelectedContactList) {
                                selectedDelegateList.add(new BoardCardItem.DelegateBean(contact.getAccountName(), contact.getUserId()));
                            }
                            KanbanCardDelegatesView kanbanCardDelegatesView = new KanbanCardDelegatesView(this, selectedDelegateList, account, ConstantUtil.KanbanDisplayMode.NORMAL);
                            kanbanCardExcutorListLayout.removeAllViews();
                            kanbanCardExcutorListLayout.addView(kanbanCardDelegatesView);
                        }

                        doEditDelegates();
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
        } else if (requestCode == 79) {
            handleReqShareKanbanCard(resultCode, data);
        }
    }

    /**
     * Reuses the share result intent, or a new one, to open the main screen's chat list. The flags
     * clear the activities above it.
     */
    private void handleReqShareKanbanCard(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data == null) {
                data = new Intent();
            }
            data.setClass(this, MainActivity.class);
            data.setAction("ACTION_GOTO_CHAT_LIST");
            data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            data.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            goActivity(data);
        }
    }

    private void handleReqKanbanTag(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (data != null) {
                ArrayList<BoardCardItem.TagBean> tagBeans = data.getParcelableArrayListExtra("PARAM_KANBAN_TAG_LIST");
                // The tag screen's result replaces the selection. The chips are redrawn, then the
                // ids are sent if they changed.
                mSelectedTagBeanList = tagBeans;

                handleTagLayout();

                doEditTags();
            }
        }
    }

    /**
     * Passes the current tags so the tag screen starts from them. The result returns with request
     * code 78.
     */
    private void goKanbanTagCreateActivity() {
        Intent intent = new Intent(this, KanbanTagsCreateActivity.class);

        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("PARAM_KANBAN_TAG_LIST", mSelectedTagBeanList);
        bundle.putLong(KanbanBoardActivity.PARAM_KANBAN_ID, kanbanId);

        intent.putExtras(bundle);

        goActivityForResult(intent, 78);
    }

    /**
     * Only the CardExecutor picker type is handled. The result returns with request code 66.
     */
    private void goPickerContactActivity(PickContactActivity.PickerType pickerType) {
        if (pickerType == PickContactActivity.PickerType.CardExecutor) {
            Intent intent = new Intent(this, PickContactActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("PARAM_PICKER_TYPE", PickContactActivity.PickerType.CardExecutor);
            bundle.putParcelableArrayList("PARAM_CONTACT_LIST", mSelectedContactList);
            bundle.putString(KanbanBoardActivity.PARAM_ROOM_ID, roomId);
            bundle.putLong(KanbanBoardActivity.PARAM_KANBAN_ID, kanbanId);

            intent.putExtras(bundle);

            goActivityForResult(intent, 66);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_send:
                // Sends the typed reply. createKanbanCardReply ignores blank text.
                createKanbanCardReply(editMessage.getText().toString(), account, roomId);
                break;
            case R.id.deadlineFrame:
                hideSoftKeyboard();

                showCalendarBottomSheet();
                break;
            case R.id.executorFrame:
                // The picker opens only when canEditExecutor allows it for this room.
                if (canEditExecutor(roomId)) {
                    goPickerContactActivity(PickContactActivity.PickerType.CardExecutor);
                }
                break;
            case R.id.actionFrame:
                showActionBottomSheet();
                break;
            case R.id.boardTitleFrame:
                showBoardBottomSheet();
                break;
            case R.id.tagFrame:
                goKanbanTagCreateActivity();
                break;
            case R.id.coverImage:
                goCoverFullScreenActivity();
                break;
            // The close button of the @-mention list hides the list.
            case R.id.imageButton:
                atFunctionFrame.setVisibility(View.GONE);
                break;
            case R.id.kanbanCardAddCommentLayout:
                // Comments can be typed only on cards that are not archived.
                if (!isArchived) {
                    showSoftKeyboard();
                }
                break;
            case R.id.maskBlankFrame:
                hideSoftKeyboard();
                break;
        }
    }

    private void hideSoftKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token of any view in the window works; editTitle's is used.
        imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);
    }

    private void showSoftKeyboard() {
        // Delayed 200 ms. It clears the input, shows the input bar, focuses the field and then
        // asks for the keyboard.
        editMessage.postDelayed(new Runnable() {
            @Override
            public void run() {
                editMessage.setText("");
                findViewById(R.id.bottomFunctionLayout).setVisibility(View.VISIBLE);
                editMessage.requestFocusFromTouch();
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(editMessage, 0);
            }
        }, 200);
    }

    /**
     * Builds the encrypted card payload from the room's post key and a hash-content key combined
     * by keyShuffle. Any failure is caught here, and null is then returned so callers send no
     * payload.
     */
    private String createEncodeCardMsg(String plainMsg) {
        JSONObject payload_enc = new JSONObject();
        try {
            String hashContentKey = SecureKeyUtil.getInstance().createHashContentKey(roomId, account);
            String postAesKey = DataManager.getInstance().getPostAesKey(roomId);

            String[] k = SecureKeyUtil.getInstance().keyShuffle(postAesKey, hashContentKey);

            String hash_content = SecureKeyUtil.getInstance().encryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(k[0]),
                    SecureKeyUtil.getInstance().convertHexStringToByte(k[1]), plainMsg);

            payload_enc.put("hash_content", hash_content);
            // The hash content key is stored next to the ciphertext. keyShuffle builds the AES key
            // pair from it and the room's post key, so the pair can be rebuilt from the same two
            // inputs.
            payload_enc.put("hash_content_key", hashContentKey);
        } catch (Exception e) {
            return null;
        }

        return payload_enc.toString();
    }

    /**
     * Same encryption for a given room, which lets a copied card be encrypted for its target
     * kanban. Unlike the other overload it never returns null: a failure returns whatever fields
     * were added, "{}" if key creation failed.
     */
    private String createEncodeCardMsg(String plainMsg, String roomId) {
        JSONObject payload_enc = new JSONObject();
        try {
            String hashContentKey = SecureKeyUtil.getInstance().createHashContentKey(roomId, account);
            String postAesKey = DataManager.getInstance().getPostAesKey(roomId);

            String[] k = SecureKeyUtil.getInstance().keyShuffle(postAesKey, hashContentKey);

            String hash_content = SecureKeyUtil.getInstance().encryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(k[0]),
                    SecureKeyUtil.getInstance().convertHexStringToByte(k[1]), plainMsg);

            payload_enc.put("hash_content", hash_content);
            payload_enc.put("hash_content_key", hashContentKey);
        } catch (Exception e) {
        }

        return payload_enc.toString();
    }

    /**
     * Lists the boards with a check mark on the current one. Picking a board updates the title at
     * once and asks the server to move the card.
     */
    private void showBoardBottomSheet() {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // A viewer of a public card without user auth cannot move it, so no sheet opens.
        if ((boardCardItem != null) && (boardCardItem.getUserAuth() == 0) && (boardCardItem.getPublic() == 1)) {
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.board_sheet_list, null);

        ViewGroup childContainer = view.findViewById(R.id.childContainer);

        for (BoardItem boardItem : boardItemList) {
            View v = getLayoutInflater().inflate(R.layout.board_sheet_item, null);
            // Each row is tagged with its BoardItem so the shared click handler knows which board
            // was picked.
            v.findViewById(R.id.lytItem).setTag(boardItem);

            v.findViewById(R.id.lytItem).setOnClickListener(v1 -> {
                if (mBottomSheetDialog != null) {
                    mBottomSheetDialog.setOnDismissListener(null);
                    mBottomSheetDialog.dismiss();
                }

                boardId = ((BoardItem) v1.getTag()).getBoardId();

                changeBoardTitle();

                handleCardPosition(((BoardItem) v1.getTag()));
            });

            ((TextView) v.findViewById(R.id.textItem)).setText(boardItem.getTitle());

            if (boardItem.getBoardId() == boardId) {
                ((TextView) v.findViewById(R.id.textItem)).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
            }
            childContainer.addView(v);
        }

        View lytCancel = view.findViewById(R.id.lytCancel);
        lytCancel.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mBottomSheetDialog.getWindow() != null) {
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBottomSheetDialog = null;
            }
        });
    }

    /**
     * 选择完日期后点击事件
     */
    private CalendarView.OnCalendarSelectListener mCalendarSelectListener = new CalendarView.OnCalendarSelectListener() {
        @Override
        public void onCalendarOutOfRange(Calendar calendar) {

        }

        @Override
        public void onCalendarSelect(Calendar calendar, boolean isClick) {
            // Only remembers the date. Nothing is sent until Done is pressed.
            mSelectedCalendar = calendar;
        }
    };

    /**
     * Views of the calendar sheet, created again each time the sheet opens.
     */
    private CalendarView mCalendarView;
    private TextView mSearchYear;
    private TextView mSearchMonth;
    private View mCalendarLayout;

    /**
     * 日历改变监听
     */
    private CalendarView.OnMonthChangeListener mMonthChangeListener = new CalendarView.OnMonthChangeListener() {
        @Override
        public void onMonthChange(int year, int month) {
            // The listener's month is 1-based and getMonthForInt takes a 0-based index, hence the
            // -1. Month names always use Locale.CHINESE.
            mSearchYear.setText(String.valueOf(year));
            mSearchMonth.setText(Tools.getMonthForInt(month - 1, Locale.CHINESE));
        }
    };

    /**
     * 日历点击事件
     */
    private View.OnClickListener mCalendarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.textDone:
                    // Done without a chosen date only closes the sheet. With a date, the text
                    // shows it at mHour:mMin and the deadline is sent.
                    if (mSelectedCalendar != null) {
                        deadlineArrow.setVisibility(View.GONE);
                        deadlineDateTxt.setVisibility(View.VISIBLE);
                        java.util.Calendar calendar = java.util.Calendar.getInstance();
                        calendar.clear();
                        calendar.set(mSelectedCalendar.getYear(), mSelectedCalendar.getMonth() - 1, mSelectedCalendar.getDay(),
                                mHour, mMin);
                        deadlineDateTxt.setText(Tools.getDateTimeYMDHMStr(calendar.getTimeInMillis()));

                        isClearCalendar = false;
                        doEditCalendar();
                    }

                    if (mBottomSheetDialog != null) {
                        mBottomSheetDialog.dismiss();
                    }
                    break;
                case R.id.textClear:
                    // Clear shows the empty arrow state and sends expire 0, but only if the card
                    // has a deadline.
                    deadlineArrow.setVisibility(View.VISIBLE);
                    deadlineDateTxt.setVisibility(View.GONE);
                    deadlineDateTxt.setText("");

                    isClearCalendar = true;

                    doEditCalendar();

                    if (mBottomSheetDialog != null) {
                        mBottomSheetDialog.dismiss();
                    }
                    break;
            }
        }
    };

    /**
     * Builds a fresh calendar sheet. The time row shows mHour and mMin padded to two digits, such
     * as 9 and 5 giving "09:05".
     */
    private void showCalendarBottomSheet() {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        mCalendarLayout = getLayoutInflater().inflate(R.layout.bottom_sheet_calendar, null);
        mCalendarLayout.findViewById(R.id.textDone).setOnClickListener(mCalendarClickListener);
        mCalendarLayout.findViewById(R.id.textClear).setOnClickListener(mCalendarClickListener);
        mCalendarView = mCalendarLayout.findViewById(R.id.calendarView);
        mCalendarView.setOnCalendarSelectListener(mCalendarSelectListener);
        mCalendarView.setOnMonthChangeListener(mMonthChangeListener);
        mSearchYear = mCalendarLayout.findViewById(R.id.search_year);
        mSearchMonth = mCalendarLayout.findViewById(R.id.search_month);
        mSearchYear.setText(String.valueOf(mCalendarView.getCurYear()));
        mSearchMonth.setText(Tools.getMonthForInt(mCalendarView.getCurMonth() - 1, Locale.CHINESE));

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(mCalendarLayout);

        mDuetimeTxt = mCalendarLayout.findViewById(R.id.duetimeTxt);
        mDuetimeTxt.setText(String.format(Locale.getDefault(), "%02d:%02d", mHour, mMin));
        mDuetimeFrame = mCalendarLayout.findViewById(R.id.duetimeFrame);
        mDuetimeFrame.setOnClickListener(v -> {
            showCustomTimeSelector();
        });

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mBottomSheetDialog.getWindow() != null) {
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();

        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBottomSheetDialog = null;
            }
        });
    }

    /**
     * Copy appears only on cards that are not archived. Archive and unarchive toggle with the
     * state. Delete appears only once the card is archived. Share needs an editable, non-archived
     * card.
     */
    private void showKanbanMoreBottomSheet() {
        mBehavior = BottomSheetBehavior.from(bottomSheet);

        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.kanban_card_more_sheet_list, null);

        if (!isArchived) {
            LinearLayout kanbanCardCopy = view.findViewById(R.id.kanbanCardCopy);
            kanbanCardCopy.setOnClickListener(v -> {
                if (mBottomSheetDialog != null) {
                    mBottomSheetDialog.dismiss();
                }

                handleCardCopy();
            });
            view.findViewById(R.id.itemCardCopy).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.itemCardCopy).setVisibility(View.GONE);
        }

        TextView kanbanCardArchiveTxt = view.findViewById(R.id.kanbanCardArchiveTxt);
        kanbanCardArchiveTxt.setText(isArchived ? R.string.item_kanban_card_unarchive : R.string.item_kanban_card_archive);
        LinearLayout kanbanCardArchiveLayout = view.findViewById(R.id.kanbanCardArchive);
        kanbanCardArchiveLayout.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }

            if (isArchived) {
                handleCardUnarchive();
            } else {
                handleCardArchive();
            }
        });

        if (isArchived) {
            view.findViewById(R.id.itemCardDelete).setVisibility(View.VISIBLE);
            LinearLayout kanbanCardDeleteLayout = view.findViewById(R.id.kanbanCardDeleteLayout);
            kanbanCardDeleteLayout.setOnClickListener(v -> {
                if (mBottomSheetDialog != null) {
                    mBottomSheetDialog.dismiss();
                }

                showConfirmDialog();
            });
        } else {
            view.findViewById(R.id.itemCardDelete).setVisibility(View.GONE);
        }

        if (isEditable && !isArchived) {
            view.findViewById(R.id.itemCardShare).setVisibility(View.VISIBLE);
            View kanbanCardShareLayout = view.findViewById(R.id.kanbanCardShare);
            kanbanCardShareLayout.setOnClickListener(v -> {
                if (mBottomSheetDialog != null) {
                    mBottomSheetDialog.dismiss();
                }

                goShareKanbanCard();
            });
        } else {
            view.findViewById(R.id.itemCardShare).setVisibility(View.GONE);
        }

        View lytCancel = view.findViewById(R.id.lytCancel);
        lytCancel.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (mBottomSheetDialog.getWindow() != null) {
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();

        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBottomSheetDialog = null;
            }
        });
    }

    /**
     * Offers three sources: gallery, file chooser and camera. Each checks its own 10-file limit
     * before launching.
     */
    private void showAddFileBottomSheet() {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.add_file_sheet_list, null);

        View lytChoose = view.findViewById(R.id.lytChooseGallery);
        lytChoose.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.setOnDismissListener(null);
                mBottomSheetDialog.dismiss();
            }

            chooseFromPhotoClicked();
        });

        View lytOpenFile = view.findViewById(R.id.lytOpenFile);
        lytOpenFile.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.setOnDismissListener(null);
                mBottomSheetDialog.dismiss();
            }

            chooseFormFileClicked();
        });

        View lytTakePhoto = view.findViewById(R.id.lytTakePhoto);
        lytTakePhoto.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.setOnDismissListener(null);
                mBottomSheetDialog.dismiss();
            }

            chooseFormCameraClicked();
        });

        View lytCancel = view.findViewById(R.id.lytCancel);
        lytCancel.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mBottomSheetDialog.getWindow() != null) {
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();

        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBottomSheetDialog = null;
            }
        });
    }

    /**
     * Moves the card to another board with position argument -1.0. On status 1 it records mission
     * log entry 18's sibling entry 15 and stores the board in both boardId and the card. Status 31
     * shows the permission dialog; any other status reloads the card.
     */
    private void handleCardPosition(BoardItem boardItem) {
        AccountManager.getInstance().kanbanPutCardPosition(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                        kanbanId, boardItem.getBoardId(), cardId, -1.0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object -> {
                    if (object.getInt("status") == 1) {
                        Tools.setMarketingMissionLog(15L, account);
                        boardId = boardItem.getBoardId();
                        boardCardItem.setBoardId(boardId);
                    } else if (object.getInt("status") == 31) {
                        showNoEditPermissionDialog((dialog, which) -> loadCardDetail());
                    } else {
                        loadCardDetail();
                    }
                }, error -> {
                    handleErrorLog(error);
                });
    }

    /**
     * The hour picker runs 0..23. The minute picker holds indices 0..11 shown as "00".."55" in
     * steps of 5. For example, a minute of 35 maps to index 7, and Done turns index 7 back into
     * 35.
     */
    private void showCustomTimeSelector() {
        View view = getLayoutInflater().inflate(R.layout.kanban_time_picker, null);

        numberPicker2 = view.findViewById(R.id.numberPicker2);
        numberPicker3 = view.findViewById(R.id.numberPicker3);

        Tools.getNumberDisplayStr(31);

        numberPicker2.setMinValue(0);
        numberPicker2.setMaxValue(23);
        String[] numstr = Tools.getNumberDisplayStr(24);
        numberPicker2.setDisplayedValues(numstr);

        numberPicker3.setMinValue(0);
        numberPicker3.setMaxValue(11);
        numstr = get5MinNumberDisplayStr();
        numberPicker3.setDisplayedValues(numstr);

        // A zero hour or minute leaves its picker at its minimum, which is also 0.
        if (mHour != 0) {
            numberPicker2.setValue(mHour);
        }

        if (mMin != 0) {
            numberPicker3.setValue(mMin / 5);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.item_kanban_card_edit_duetime);
        builder.setView(view);
        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.btn_done), (dialog, which) -> {
                    mHour = numberPicker2.getValue();
                    mMin = numberPicker3.getValue() * 5;
                    mDuetimeTxt.setText(String.format(Locale.getDefault(), "%02d:%02d", mHour, mMin));
                })
                .setNegativeButton(getString(R.string.btn_cancel), (dialog, which) -> dialog.cancel());

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }

    /**
     * Returns twelve labels, i * 5 padded to two digits: "00", "05", and so on up to "55".
     */
    private String[] get5MinNumberDisplayStr() {
        int count = 12;
        String[] str = new String[count];
        for (int i = 0; i < count; i++) {
            str[i] = String.format(Locale.getDefault(), "%02d", i * 5);
        }

        return str;
    }

    /**
     * Blocks the screen with a progress dialog that the later card load hides. The reply is
     * handled on the single scheduler, not the main thread.
     */
    private void getKanBan(String roomId) {
        showNonCancelableProgress();
        AccountManager.getInstance().kanbanGetInfo(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(obj -> {
                    int status = obj.getInt("status");
                    if (status == 1) {
                        mKanbanData = new KanbanData(obj.getJSONObject("data"));
                        handleKanBanData(mKanbanData);
                        prepareAtFunction();
                    } else {
                        handleErrorLog(status);
                    }
                }, error -> {
                    handleErrorLog(error);
                });
    }

    /**
     * Builds the @-mention adapter from this room's contacts off the main thread, then attaches it
     * on the UI thread.
     */
    private void prepareAtFunction() {
        List<Contact> contacts = getAtContactList(roomId, mKanbanData, PreferenceUtil.getInstance().getAccountId(account));
        atListAdapter = new AtListAdapter(this, contacts, account);
        atListAdapter.setOnItemClickListener(new AtListAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, Contact item, int position) {
                isInAtSearchMode = false;
                if (editMessage.getText() != null) {
                    String text = editMessage.getText().toString();
                    // Replaces the text after the last '@' with the chosen name plus a space. For
                    // example, "hi @jo" becomes "hi @Joan ".
                    String text_result = text.substring(0, text.lastIndexOf("@"));
                    editMessage.setText(text_result + "@" + item.getDisplayName() + " ");
                } else {
                    editMessage.setText("@" + item.getDisplayName() + " ");
                }
                editMessage.setSelection(editMessage.getText().length());
            }

            @Override
            public void onDataSetChanged(int totalCount) {
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(atListRecycleView.getLayoutParams());
                // Four or more matches fix the list at 200 dp. One to three get 60 dp each, so 2
                // matches give 120 dp. No matches hide the list.
                if (totalCount >= 4) {
                    layoutParams.height = Tools.dip2px(200);
                    atListRecycleView.setLayoutParams(layoutParams);
                    atFunctionFrame.setVisibility(View.VISIBLE);
                } else if (totalCount >= 1) {
                    layoutParams.height = Tools.dip2px(totalCount * 60);
                    atListRecycleView.setLayoutParams(layoutParams);
                    atFunctionFrame.setVisibility(View.VISIBLE);
                } else {
                    atFunctionFrame.setVisibility(View.GONE);
                }
            }
        });

        AndroidUtilities.runOnUIThread(() -> {
            atListRecycleView.setAdapter(atListAdapter);
            atListRecycleView.setLayoutManager(new GridLayoutManager(this, 1));
        });
    }

    private void changeActionTitle() {
        switch (actionIndex) {
            case 0:
                actionTxt.setText(R.string.title_comment);
                break;
            case 1:
                actionTxt.setText(R.string.title_btn_activity);
                break;
        }
    }

    private void setAdapterData() {
        if (actionIndex == 0) {
            commentAdapter.setData(replyList);
        } else {
            commentAdapter.setData(kanbanLogList);
        }
    }

    /**
     * Without a thumb key, or without the thumb file on disk, a generated image from the nickname
     * is shown. A cached bitmap that turns out null leaves the view unchanged.
     */
    private void setOwnerThumb(ImageView imageView) {
        if (PreferenceUtil.getInstance().getThumbKey(account).isEmpty() || !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(null, "s",account))) {
            imageView.setImageBitmap(ImageCache.getInstance()
                    .getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
        } else {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s",account),
                    String.valueOf(thumbSize));

            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Runs on a worker thread. A trailing null means a page is already being fetched, so it
     * returns at once. Otherwise it appends a null placeholder on the UI thread and asks for
     * entries after the last loaded id.
     */
    private void loadMoreData() {
        if (kanbanLogList.isEmpty()) {
            isLoading = false;
            return;
        }

        if (kanbanLogList.get(kanbanLogList.size() - 1) == null) {
            return;
        }

        Object obj = kanbanLogList.get(kanbanLogList.size() - 1);

        if (obj instanceof KanbanLogBean) {
            long lastItemId = ((KanbanLogBean) obj).getId();
            runOnUiThread(() -> {
                if (actionIndex == 1) {
                    kanbanLogList.add(null);

                    commentAdapter.setData(kanbanLogList);
                }
            });

            loadCardLog(cardId, lastItemId);
        }
    }

    /**
     * Runs on the single scheduler. The options menu is invalidated so it reflects the recomputed
     * isEditable.
     */
    private void handleKanBanData(KanbanData kanbanData) {
        boardItemList = kanbanData.getBoards();
        isEditable = canEditByViewer(roomId, kanbanData, PreferenceUtil.getInstance().getAccountId(account));
        kanbanId = kanbanData.getKanbanId();

        loadCardDetail();
        loadCardLog(cardId, 0);

        invalidateOptionsMenu();
    }

    /**
     * lastItemId 0 fetches the first page and replaces the list; any other value appends entries
     * after that id. Pages hold up to 50 entries. Invalid entries are dropped, and the adapter is
     * refreshed only while the log tab is shown.
     */
    private void loadCardLog(long cardId, long lastItemId) {
        AccountManager.getInstance().kanbanGetCardLog(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                        kanbanId, cardId, lastItemId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object -> {
                    if (object.getInt("status") == 1) {
                        if (lastItemId == 0) {
                            kanbanLogList.clear();
                        }

                        JSONArray dataObj = object.getJSONArray("data");

                        if (dataObj.length() < 50) {
                            needLoadMore = false;
                        }

                        // Removes the loading placeholder before appending the new entries.
                        if (kanbanLogList.size() > 0) {
                            if (kanbanLogList.get(kanbanLogList.size() - 1) == null) {
                                kanbanLogList.remove(kanbanLogList.size() - 1);
                            }
                        }

                        for (int i = 0; i < dataObj.length(); i++) {
                            JSONObject item = dataObj.getJSONObject(i);

                            KanbanLogBean kanbanLogBean = new KanbanLogBean(item);
                            if (kanbanLogBean.isValid()) {
                                kanbanLogList.add(kanbanLogBean);
                            }
                        }

                        runOnUiThread(() -> {
                            if (actionIndex == 1) {
                                setAdapterData();
                            }
                        });

                        isLoading = false;
                    } else {
                        isLoading = false;
                        hideProgressDialog();
                        runOnUiThread(() -> {
                            // On failure the placeholder is removed and a service error is shown.
                            // isLoading is cleared so scrolling can retry.
                            if (kanbanLogList.size() > 0) {
                                if (kanbanLogList.get(kanbanLogList.size() - 1) == null) {
                                    kanbanLogList.remove(kanbanLogList.size() - 1);
                                    setAdapterData();
                                }
                            }

                            new AlertDialog.Builder(this)
                                    .setTitle("")
                                    .setMessage(getString(R.string.info_service_error))
                                    .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                                    })
                                    .show();
                        });
                    }

                }, error -> {
                    isLoading = false;
                    hideProgressDialog();
                    runOnUiThread(() -> {
                        if (kanbanLogList.size() > 0) {
                            if (kanbanLogList.get(kanbanLogList.size() - 1) == null) {
                                kanbanLogList.remove(kanbanLogList.size() - 1);

                                setAdapterData();
                            }
                        }

                        new AlertDialog.Builder(this)
                                .setTitle("")
                                .setMessage(getString(R.string.info_service_error))
                                .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                                })
                                .show();
                    });
                });
    }

    /**
     * Switches the list under the card between replies (0) and the activity log (1), with a check
     * mark on the current choice.
     */
    private void showActionBottomSheet() {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.action_sheet_list, null);

        View lytAction = view.findViewById(R.id.lytAction);
        lytAction.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.setOnDismissListener(null);
                mBottomSheetDialog.dismiss();
            }
            actionIndex = 1;

            changeActionTitle();
            setAdapterData();
        });

        View lytComment = view.findViewById(R.id.lytComment);
        lytComment.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.setOnDismissListener(null);
                mBottomSheetDialog.dismiss();
            }
            actionIndex = 0;

            changeActionTitle();
            setAdapterData();
        });

        View lytCancel = view.findViewById(R.id.lytCancel);
        lytCancel.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        switch (actionIndex) {
            case 0:
                ((TextView) view.findViewById(R.id.textComment)).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
                break;
            case 1:
                ((TextView) view.findViewById(R.id.textAction)).setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
                break;
        }

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mBottomSheetDialog.getWindow() != null) {
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();

        mBottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mBottomSheetDialog = null;
            }
        });
    }

    private void createKanbanCardReply(String msg, String account, String roomId) {
        // Text that is empty or only whitespace sends nothing.
        if (msg != null && !msg.trim().isEmpty()) {
            hideSoftKeyboard();
            showProgressDialog();
            AccountManager.getInstance().kanbanPostReply(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                            kanbanId, cardId, msg)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object -> {
                        // A refused reply keeps the typed text and shows the error.
                        if (object.getInt("status") != 1) {
                            handleErrorLog(object.getInt("status"));
                            return;
                        }
                        // On success it records mission log entry 18, clears the input and reloads
                        // the card (which hides the progress dialog) and the first log page.
                        Tools.setMarketingMissionLog(18L, account);
                        editMessage.setText("");

                        loadCardDetail();
                        loadCardLog(cardId, 0);
                    }, error -> {
                        handleErrorLog(error);
                    });
        }
    }

    /**
     * Enables or disables every editing control. The files and checklist sections stay visible in
     * read-only mode only when they have entries, and their adapters are rebuilt with the matching
     * edit mode.
     */
    private void handleViewEnable(boolean enabled) {
        editTitle.setEnabled(enabled);
        editDesc.setEnabled(enabled);
        boardTitleFrame.setEnabled(enabled);
        deadlineFrame.setEnabled(enabled);
        tagFrame.setEnabled(enabled);
        executorFrame.setEnabled(enabled);
        coverColorFrame.setVisibility(enabled ? View.VISIBLE : View.GONE);

        // With the cover feature off, both cover rows stay hidden whatever the edit state.
        if(!ConstantUtil.ENABLE_KANBAN_CARD_COVER){
            coverColorFrame.setVisibility(View.GONE);
            coverFrame.setVisibility(View.GONE);
        }

        if (enabled || kanbanFileBeanList.size() != 0) {
            fileFrame.setVisibility(View.VISIBLE);

            fileAdapter = new KanbanCardFileAdapter(this, kanbanFileBeanList, (boardCardItem.getCoverObject() == null ? "" : boardCardItem.getCoverObject()), enabled);
            fileAdapter.setFileClickListener(mKanbanFileClickListener);
            fileRecycleView.setAdapter(fileAdapter);
        } else {
            fileFrame.setVisibility(View.GONE);
        }

        if (enabled || mCheckBeanList.size() != 0) {
            checkListFrame.setVisibility(View.VISIBLE);

            checkAdapter = new KanbanCardCheckListAdapter(this, mCheckBeanList, enabled);
            checkAdapter.setCheckListener(mKanbanCheckItemListener);
            checkListRecycleView.setAdapter(checkAdapter);
        } else {
            checkListFrame.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the viewer on the file whose object id equals the cover value. The single-image list
     * is stored in GlobalData under the kanban id for the viewer to read.
     */
    public void goCoverFullScreenActivity() {
        for (BoardCardItem.FileBean fileBean : kanbanFileBeanList) {
            if (boardCardItem.getCoverObject().equals(fileBean.getObjectId())) {
                Image image = new Image();
                image.imgPath = fileBean.getFilePath();
                image.noteId = kanbanId;
                ArrayList<Image> imageItems = new ArrayList<>();
                imageItems.add(image);

                GlobalData.getInstance(account).putPostImageList(image.noteId, imageItems);
                Intent intent = new Intent(this, ImageFullScreenActivity.class);
                intent.putExtra("PARAM_MESSAGE", image);
                intent.putExtra("PARAM_DISPLAY_NAME", getSupportActionBar().getTitle().toString());
                goActivity(intent);

                break;
            }
        }
    }

    /**
     * Hands the viewer the whole imageItems list, keyed by kanban id, together with the tapped
     * image.
     */
    public void goImageFullScreenActivity(BoardCardItem.FileBean fileBean) {
        Image image = new Image();
        image.imgPath = fileBean.getFilePath();
        image.noteId = kanbanId;

        GlobalData.getInstance(account).putPostImageList(image.noteId, imageItems);
        Intent intent = new Intent(this, ImageFullScreenActivity.class);
        intent.putExtra("PARAM_MESSAGE", image);
        intent.putExtra("PARAM_DISPLAY_NAME",getSupportActionBar().getTitle().toString());
        goActivity(intent);
    }

    private KanbanCardFileAdapter.KanbanFileClickListener mKanbanFileClickListener = new KanbanCardFileAdapter.KanbanFileClickListener() {
        @Override
        public void onFileClick(View v, int pos) {
            // Position 0 opens the add-file sheet for editable viewers. Other taps open images in
            // the viewer and pass other files to handleKanbanFile.
            if (pos == 0 && isEditable) {
                showAddFileBottomSheet();
            } else {
                BoardCardItem.FileBean fileBean = fileAdapter.getItem(pos);

                if(Tools.isImageFileName(fileBean.getFilename())){
                    goImageFullScreenActivity(fileBean);
                }else{
                    handleKanbanFile(fileBean);
                }
            }
        }

        @Override
        public void onFileDeleteClick(View v, int pos) {
            BoardCardItem.FileBean fileBean = fileAdapter.getItem(pos);
            // Only files with a server object id can be deleted; uploads still pending are
            // ignored.
            if (fileBean.getObjectId() != null && !fileBean.getObjectId().isEmpty()) {
                new AlertDialog.Builder(KanbanCardEditActivity.this).setMessage(R.string.item_kanban_file_delete_notify)
                        .setPositiveButton(getString(R.string.btn_delete), (dialog, which) -> {
                            // Deleting the cover file resets the cover to colour "0" locally. The
                            // list and adapter update before the server call.
                            if (fileBean.getObjectId().equals(boardCardItem.getCoverObject())) {
                                boardCardItem.setCoverObject("0");
                            }
                            removeItemFromList(kanbanFileBeanList, fileBean);

                            fileAdapter.setDataList(kanbanFileBeanList, boardCardItem.getCoverObject());
                            doDeleteKanbanFile(fileBean);
                        })
                        .setNegativeButton(getString(R.string.btn_cancel), null).show();
            }
        }
    };

    private void handleCardArchive() {
        AccountManager.getInstance().kanbanPutCardArchive(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                kanbanId, cardId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    // On success it records mission log entry 16 and switches the screen to
                    // archived mode: board label, comment bar and disabled controls.
                    if (res.getInt("status") == 1) {
                        Tools.setMarketingMissionLog(16L, account);

                        isArchived = true;
                        changeBoardTitle();
                        handleKanbanCardAddCommentLayout();
                    } else if (res.getInt("status") == 31) {
                        showNoEditPermissionDialog((dialog, which) -> loadCardDetail());
                    } else {
                        handleErrorLog(res.getInt("status"));

                        new AlertDialog.Builder(KanbanCardEditActivity.this)
                                .setTitle("")
                                .setMessage(getString(R.string.info_service_error))
                                .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                                })
                                .show();
                    }

                }, error -> {
                    handleErrorLog(error);

                    new AlertDialog.Builder(KanbanCardEditActivity.this)
                            .setTitle("")
                            .setMessage(getString(R.string.info_service_error))
                            .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                            })

                            .show();
                });
    }

    /**
     * All kanbans fetched by syncAllKanbanInfo for the copy dialog.
     */
    private ArrayList<KanbanData> kanbanDatas = new ArrayList<>();
    /**
     * Spinner positions of the current kanban among the titled kanbans, and of the current board
     * in boardItemList.
     */
    private int currentKanbanIndex = 0;
    private int currentKanbanBoardIndex = 0;
    private AppCompatSpinner kanbanSelectSpn;
    private boolean isKanbanCardCopyFileChecked = false;
    private boolean isKanbanCardCopyTagChecked = false;
    private boolean isKanbanCardCopyDueChecked = false;
    private boolean isKanbanCardCopyExcutorChecked = false;
    private boolean isKanbanCardCopyCommentChecked = false;
    private AppCompatCheckBox kanbanFileCb;
    private AppCompatCheckBox kanbanTagCb;
    private AppCompatCheckBox kanbanDueCb;
    private AppCompatCheckBox kanbanExcutorCb;
    private AppCompatCheckBox kanbanCommentCb;
    private RecyclerView fileRecycleView;
    /**
     * Copy target kanban and board, set by the spinner listeners. The copy button does nothing
     * until both are set.
     */
    private KanbanData mCurrentKanbanDataCopy;
    private BoardItem mCurrentKanbanBoardItemCopy;
    /**
     * With the advanced flag on, the dialog opens at once and syncAllKanbanInfo fills its kanban
     * spinner when it completes. Otherwise the card is copied into the same board with all five
     * options on.
     */
    private void handleCardCopy() {
        if(ConstantUtil.ENABLE_KANBAN_COPY_ADVANCED){
            syncAllKanbanInfo();
            showKanbanCopyDialog();
        }else{
            kanbanDefaultCopy();
        }
    }
    /**
     * Source and target kanban are the same, no new payload is sent, and all five copy options are
     * 1. Success is silent; failures show a dialog.
     */
    private void kanbanDefaultCopy() {
        AccountManager.getInstance().kanbanPostCardCopy(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                        kanbanId, kanbanId, cardId, boardId, null, 1, 1, 1, 1, 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    if (res.getInt("status") != 1) {
                        if (res.getInt("status") == 31) {
                            showNoEditPermissionDialog((dialog, which) -> loadCardDetail());
                        } else {
                            handleErrorLog(res.getInt("status"));

                            new AlertDialog.Builder(KanbanCardEditActivity.this)
                                    .setTitle("")
                                    .setMessage(getString(R.string.info_service_error))
                                    .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                                    })
                                    .show();
                        }
                    }
                }, error -> {
                    handleErrorLog(error);

                    new AlertDialog.Builder(KanbanCardEditActivity.this)
                            .setTitle("")
                            .setMessage(getString(R.string.info_service_error))
                            .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                            })
                            .show();
                });
    }

    /**
     * Re-encrypts the current description with the target room's keys, so the copy is readable in
     * the target kanban. An exception leaves the payload as an empty string. Each checkbox is sent
     * as 1 or 0.
     */
    private void kanbanCustomizeCopy() {
        String hash_content="";
        try{
            JSONObject payloadObj = new JSONObject();
            payloadObj.put("msg", editDesc.getText().toString());
            hash_content = createEncodeCardMsg(payloadObj.toString(),mCurrentKanbanDataCopy.getRoomId());
        }catch (Exception e){

        }

        AccountManager.getInstance().kanbanPostCardCopy(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                        kanbanId, mCurrentKanbanDataCopy.getKanbanId(), cardId, mCurrentKanbanBoardItemCopy.getBoardId(), hash_content,
                kanbanFileCb.isChecked()?1:0,kanbanTagCb.isChecked()?1:0,kanbanDueCb.isChecked()?1:0,kanbanExcutorCb.isChecked()?1:0,kanbanCommentCb.isChecked()?1:0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    if (res.getInt("status") == 1) {
                        Toast.makeText(mContext,R.string.item_copied,Toast.LENGTH_SHORT).show();

                        // A copy within this kanban closes the screen. A copy to another kanban
                        // opens that kanban's board screen.
                        if(mCurrentKanbanDataCopy.getKanbanId() == kanbanId){
                            finishWithAnimate();
                        }else{
                            goAnotherKanbanActivity(mCurrentKanbanDataCopy.getRoomId());
                        }
                    } else if (res.getInt("status") == 31) {
                        showNoEditPermissionDialog((dialog, which) -> loadCardDetail());
                    } else {
                        handleErrorLog(res.getInt("status"));

                        new AlertDialog.Builder(KanbanCardEditActivity.this)
                                .setTitle("")
                                .setMessage(getString(R.string.info_service_error))
                                .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                                })
                                .show();
                    }

                }, error -> {
                    handleErrorLog(error);

                    new AlertDialog.Builder(KanbanCardEditActivity.this)
                            .setTitle("")
                            .setMessage(getString(R.string.info_service_error))
                            .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                            })
                            .show();
                });
    }

    /**
     * Opens the board screen for a room. The flags reuse an existing board activity and clear the
     * activities above it.
     */
    private void goAnotherKanbanActivity(String roomId) {
        Intent intent = new Intent(this, KanbanBoardActivity.class);
        intent.putExtra("PARAM_ROOM_ID",roomId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        goActivity(intent);
    }

    private void handleCardUnarchive() {
        AccountManager.getInstance().kanbanPutCardUnarchive(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                        kanbanId, cardId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    // On success it records mission log entry 17 and switches the screen back to
                    // editable mode.
                    if (res.getInt("status") == 1) {
                        Tools.setMarketingMissionLog(17L, account);

                        isArchived = false;
                        changeBoardTitle();
                        handleKanbanCardAddCommentLayout();
                    } else if (res.getInt("status") == 31) {
                        showNoEditPermissionDialog((dialog, which) -> loadCardDetail());
                    } else {
                        new AlertDialog.Builder(KanbanCardEditActivity.this)
                                .setTitle("")
                                .setMessage(getString(R.string.info_service_error))
                                .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                                })
                                .show();
                    }

                }, error -> {
                    handleErrorLog(error);

                    new AlertDialog.Builder(KanbanCardEditActivity.this)
                            .setTitle("")
                            .setMessage(getString(R.string.info_service_error))
                            .setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
                            })
                            .show();
                });
    }

    private KanbanCardCheckListAdapter.KanbanCheckItemListener mKanbanCheckItemListener = new KanbanCardCheckListAdapter.KanbanCheckItemListener() {
        @Override
        public void modifyCheckItemValue(int pos, boolean isChecked) {
            BoardCardItem.CheckBean checkBean = checkAdapter.getItem(pos);

            doModifyCheckItem(checkBean.getItemId(), isChecked ? 1 : 0, null);
        }

        @Override
        public void addCheckItem(String title) {
            // Shows the item at once with itemId -1. doAddCheckItem replaces the -1 with the
            // server id.
            mCheckBeanList.add(new BoardCardItem.CheckBean(-1L, title, 0));
            checkAdapter.notifyItemInserted(mCheckBeanList.size() - 1);

            doAddCheckItem(title);
        }

        @Override
        public void modifyCheckItemText(int pos, String title) {
            BoardCardItem.CheckBean checkBean = checkAdapter.getItem(pos);

            // Sends the new text with status -1, leaving the checked state unchanged.
            doModifyCheckItem(checkBean.getItemId(), -1, title);
        }
    };

    /**
     * Saves a text field when it loses focus. Each save sends only when the value changed.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            if (v.getId() == R.id.editTitle) {
                doEditTitle();
            } else if (v.getId() == R.id.editDesc) {
                doEditPayload();
            }
        }
    }

    /**
     * The comment entry row is hidden for archived cards, and the editing controls follow the same
     * state.
     */
    private void handleKanbanCardAddCommentLayout() {
        if (isArchived) {
            kanbanCardAddCommentLayout.setVisibility(View.GONE);
        } else {
            kanbanCardAddCommentLayout.setVisibility(View.VISIBLE);
        }

        handleViewEnable((isEditable && !isArchived));
    }

    private void showConfirmDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.item_kanban_delete_card_title)
                .setMessage(R.string.item_kanban_delete_card_desc)
                .setPositiveButton(getString(R.string.btn_delete), (dialog, which) -> {
                    deleteCard();
                })
                .setNegativeButton(getString(R.string.btn_cancel), null).show();
    }

    /**
     * Deletes the card on the server and closes the screen on status 1. Status 31 shows the
     * permission dialog.
     */
    private void deleteCard() {
        showProgressDialog();

        AccountManager.getInstance().kanbanDeleteCard(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                        kanbanId, cardId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    hideProgressDialog();

                    if (res.getInt("status") == 1) {
                        finishWithAnimate();
                    } else if (res.getInt("status") == 31) {
                        showNoEditPermissionDialog((dialog, which) -> loadCardDetail());
                    } else {
                        handleErrorLog(res.getInt("status"));
                    }

                }, error -> {
                    handleErrorLog(error);
                });
    }

    /**
     * Sends a JSON summary of the card to the forward screen. Its result returns with request code
     * 79.
     */
    private void goShareKanbanCard() {
        String message=createShareKanbanCardMessage();

        Intent intent = new Intent(this, ForwardActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareKanbanCard);
        bundle.putString("PARAM_MESSAGE", message);
        intent.putExtras(bundle);

        goActivityForResult(intent, 79);
    }

    /**
     * Builds the JSON summary of the card used for sharing. "Unknow Title" stands in while
     * myKanbanTitle is still empty, for example before handleMyUnknownKanbanDatas replies. A JSON
     * error leaves the object with whatever fields were already added.
     */
    private String createShareKanbanCardMessage() {
        JSONObject object=new JSONObject();

        try{
            object.put("kanbanId",kanbanId);
            object.put("cardId",cardId);
            object.put("roomId",roomId);
            object.put("title",boardCardItem.getTitle());
            if(myKanbanTitle.isEmpty()){
                object.put("kanbanTitle", "Unknow Title");
            }else{
                object.put("kanbanTitle", myKanbanTitle);
            }

            JSONArray delegateArray=new JSONArray();
            if(boardCardItem.getDelegates() != null && boardCardItem.getDelegates().length > 0){
                for(BoardCardItem.DelegateBean delegateBean:boardCardItem.getDelegates()){
                    JSONObject obj=new JSONObject();
                    obj.put("userName",delegateBean.getUserName());
                    obj.put("userId",delegateBean.getUserId());

                    delegateArray.put(obj);
                }
            }

            object.put("delegates",delegateArray);
            object.put("createTime",boardCardItem.getCreateTime());
            object.put("modifyTime",boardCardItem.getModifyTime());
        }catch (Exception e){

        }

        return object.toString();
    }

    /**
     * Both spinners start with only the current kanban title and board title.
     * handleKanbanSpinnerList replaces their adapters once the kanban list arrives. All five copy
     * options start checked.
     */
    private void showKanbanCopyDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.kanban_dialog_copy);

        dialog.setCancelable(true);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        kanbanSelectSpn = dialog.findViewById(R.id.kanbanSelectSpn);
        kanbanBoardSelectSpn = dialog.findViewById(R.id.kanbanBoardSelectSpn);
        kanbanFileCb = dialog.findViewById(R.id.kanbanFileCb);
        kanbanTagCb = dialog.findViewById(R.id.kanbanTagCb);
        kanbanDueCb = dialog.findViewById(R.id.kanbanDueCb);
        kanbanExcutorCb = dialog.findViewById(R.id.kanbanExcutorCb);
        kanbanCommentCb = dialog.findViewById(R.id.kanbanCommentCb);
        kanbanFileCb.setChecked(true);
        kanbanTagCb.setChecked(true);
        kanbanDueCb.setChecked(true);
        kanbanExcutorCb.setChecked(true);
        kanbanCommentCb.setChecked(true);

        String[] kanbans={kanbanTitle};
        ArrayAdapter<String> kanbanArrayAdapter = new ArrayAdapter<>(this,R.layout.simple_spinner_item,kanbans);
        kanbanArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        kanbanSelectSpn.setAdapter(kanbanArrayAdapter);

        String[] bds = {""};
        int gg=0;
        // Finds the current board's position and title. If the board is absent, the title stays ""
        // and the previous index is kept.
        for (BoardItem boardItem:boardItemList){
            if(boardItem.getBoardId() == boardId){
                currentKanbanBoardIndex = gg;
                bds[0] = boardItem.getTitle();
                break;
            }
            gg++;
        }

        ArrayAdapter<String> arrayAdapter3 = new ArrayAdapter<>(this,R.layout.simple_spinner_item,bds);
        arrayAdapter3.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        kanbanBoardSelectSpn.setAdapter(arrayAdapter3);


        dialog.findViewById(R.id.bt_close).setOnClickListener(v -> {
            dialog.dismiss();
        });

        dialog.findViewById(R.id.kanbanCopyBtn).setOnClickListener(v -> {
            if(mCurrentKanbanDataCopy != null && mCurrentKanbanBoardItemCopy != null){
                kanbanCustomizeCopy();
                dialog.dismiss();
            }
        });

        dialog.show();

        // The full-width layout is applied after show().
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Fetches every kanban, fills in missing titles, waits for any server title lookup, then on
     * the UI thread sorts the kanbans and fills the copy spinners. It runs on a new thread, so
     * blocking on the latch does not freeze the UI.
     */
    public void syncAllKanbanInfo() {
        if (isLoadingKanban.get() == 1) {
            return;
        }

        isLoadingKanban.set(1);

        AccountManager.getInstance().kanbanGetAllSimple(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account))
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(obj -> {
                    if (obj.getInt("status") == 1) {
                        ArrayList<String> roomIdList = new ArrayList<>();
                        if (obj.has("data") && obj.getJSONArray("data") != null && obj.getJSONArray("data").length() > 0) {
                            JSONArray dataArray = obj.getJSONArray("data");
                            kanbanDatas.clear();

                            for (int i = 0; i < dataArray.length(); i++) {
                                KanbanData kanbanData = new KanbanData(dataArray.getJSONObject(i));
                                String kanbanTitle;
                                String roomId = kanbanData.getRoomId();
                                //處理title成員及名字
                                if (kanbanData.getTitle() == null || kanbanData.getTitle().isEmpty() || kanbanData.getTitle().equals("null")) {//title為空
                                    // A room id containing "-" is treated as a two-member kanban
                                    // "a-b". For example, "12-34" viewed by user 34 takes its
                                    // title from contact 12.
                                    if (roomId.contains("-")) {//單人kanban
                                        long member1Id = Long.parseLong(roomId.split("-")[0]);
                                        long member2Id = Long.parseLong(roomId.split("-")[1]);
                                        if (member1Id != PreferenceUtil.getInstance().getAccountId(account) && member2Id == PreferenceUtil.getInstance().getAccountId(account)) {//第一個成員非本人id
                                            Contact member1Contact = SecureCommDBManager.getInstance(account).getContactByUserId(member1Id);
                                            if (member1Contact == null) {
                                                // The profile fetch is not awaited. The title comes
                                                // from the DataManager cache, and an empty result
                                                // queues the room for the server lookup.
                                                getProfileById(member1Id);
                                                kanbanTitle = DataManager.getInstance().getKanbanTitle(roomId);
                                                kanbanData.setTitle(kanbanTitle);
                                                if(kanbanTitle.isEmpty()){
                                                    roomIdList.add(roomId);
                                                }
                                            } else {
                                                kanbanData.setTitle(member1Contact.getNameForDisplay());
                                            }
                                        } else if (member1Id == PreferenceUtil.getInstance().getAccountId(account) && member2Id != PreferenceUtil.getInstance().getAccountId(account)) {//第二個成員非本人id
                                            Contact member2Contact = SecureCommDBManager.getInstance(account).getContactByUserId(member2Id);
                                            if (member2Contact == null) {
                                                getProfileById(member2Id);
                                                kanbanTitle = DataManager.getInstance().getKanbanTitle(roomId);
                                                kanbanData.setTitle(kanbanTitle);
                                                if(kanbanTitle.isEmpty() || DataManager.getInstance().neeRefreshTitle(roomId)){
                                                    roomIdList.add(roomId);
                                                }
                                            } else {
                                                kanbanData.setTitle(member2Contact.getNameForDisplay());
                                            }
                                        } else {
                                            // When neither member, or both, is the current user,
                                            // both names are joined with "-" if both contacts are
                                            // known.
                                            Contact member1Contact = SecureCommDBManager.getInstance(account).getContactByUserId(member1Id);
                                            Contact member2Contact = SecureCommDBManager.getInstance(account).getContactByUserId(member2Id);
                                            if (member1Contact != null && member2Contact != null) {
                                                kanbanData.setTitle(member1Contact.getNameForDisplay() + "-" + member2Contact.getNameForDisplay());
                                            } else {
                                                if (member1Contact == null) {
                                                    getProfileById(member1Id);

                                                }
                                                if (member2Contact == null) {
                                                    getProfileById(member2Id);
                                                }

                                                kanbanTitle = DataManager.getInstance().getKanbanTitle(roomId);
                                                kanbanData.setTitle(kanbanTitle);
                                                if(kanbanTitle.isEmpty()){
                                                    roomIdList.add(roomId);
                                                }
                                            }
                                        }
                                    } else {//多人kanban
                                        // Other room ids are parsed as group ids, and the group's
                                        // name is used when it is stored locally.
                                        GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(Long.parseLong(roomId));
                                        if (groupInfo != null) {//在本地找到多人kanban的名稱
                                            kanbanData.setTitle(groupInfo.getGroupName());
                                        } else {
                                            kanbanTitle = DataManager.getInstance().getKanbanTitle(roomId);
                                            kanbanData.setTitle(kanbanTitle);
                                            if (kanbanTitle.isEmpty()) {
                                                roomIdList.add(roomId);
                                            }
                                        }
                                    }
                                } else {//title不為空
                                    kanbanData.setTitle(kanbanData.getTitle());
                                }

                                kanbanDatas.add(kanbanData);
                            }

                            // A new latch for each sync. It is released at once when no titles
                            // need fetching.
                            syncLatch = new CountDownLatch(1);

                            if (roomIdList.size() > 0) {
                                //送API去server拿kanbantitle
                                handleUnknownKanbanDatas(roomIdList);
                            } else {
                                syncLatch.countDown();
                            }

                            try {
                                syncLatch.await();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The sort and spinner update touch views, so they run on the UI
                            // thread after the titles are settled.
                            AndroidUtilities.runOnUIThread(() -> {
                                //排序kanban
                                Tools.sortArrayListByLastLogTime(kanbanDatas);
                                handleKanbanSpinnerList(kanbanDatas);
                            });
                        }
                    }

                    // The guard is released only after the latch wait, so overlapping syncs cannot
                    // interleave.
                    isLoadingKanban.set(0);
                }, error -> {
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);

                    isLoadingKanban.set(0);
                });
    }

    /**
     * Drops kanbans that still have no title. currentKanbanIndex counts only titled kanbans, so it
     * matches the spinner position. For example, A titled, B untitled, C current gives the list
     * [A, C] and index 1.
     */
    private void handleKanbanSpinnerList(ArrayList<KanbanData> kanbanDatas) {
        ArrayList<KanbanData> newKanbanList = new ArrayList<>();
        ArrayList<BoardItem> boardList = new ArrayList<>();
        int i = 0;
        for(KanbanData kanbanData:kanbanDatas){
            if (kanbanData.getTitle().isEmpty()) {
                kanbanData.setTitle(DataManager.getInstance().getKanbanTitle(kanbanData.getRoomId()));
            }

            if(!kanbanData.getTitle().isEmpty()){
                newKanbanList.add(kanbanData);
            }

            ArrayList<BoardItem> cBoardArrayList = kanbanData.getBoards();
            boardList.clear();
            boardList.addAll(cBoardArrayList);

            if (!kanbanData.getTitle().isEmpty() && kanbanData.getKanbanId() == mKanbanData.getKanbanId()) { //如果是當下kanban
                currentKanbanIndex = i;
            }

            if (!kanbanData.getTitle().isEmpty()) {
                i++;
            }
        }

        // The filtered list goes into DataManagerCache. The spinner listener reads the selected
        // kanban from that cache by position, so the cache and the adapter must stay in the same
        // order.
        DataManagerCache.getInstance(account).getKanBanSimpleList().clear();
        DataManagerCache.getInstance(account).getKanBanSimpleList().addAll(newKanbanList);

        //update ui
        ArrayAdapter<KanbanData> arrayAdapter2 = new ArrayAdapter<>(this, R.layout.simple_spinner_item, newKanbanList);
        if (kanbanSelectSpn != null) {
            kanbanSelectSpn.setAdapter(arrayAdapter2);

            kanbanSelectSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    mCurrentKanbanDataCopy = (KanbanData) DataManagerCache.getInstance(account).getKanBanSimpleList().get(position);

                    ArrayAdapter<BoardItem> arrayAdapter2 = new ArrayAdapter<>(mContext, R.layout.simple_spinner_item, mCurrentKanbanDataCopy.getBoards());
                    if (kanbanBoardSelectSpn != null) {
                        kanbanBoardSelectSpn.setAdapter(arrayAdapter2);

                        // The current kanban restores its board and enables every option. Another
                        // kanban starts at its first board, and tags, executors and comments are
                        // disabled and unchecked there.
                        if(mCurrentKanbanDataCopy.getKanbanId() == kanbanId) {
                            kanbanBoardSelectSpn.setSelection(currentKanbanBoardIndex);
                            kanbanFileCb.setEnabled(true);
                            kanbanTagCb.setEnabled(true);
                            kanbanDueCb.setEnabled(true);
                            kanbanExcutorCb.setEnabled(true);
                            kanbanCommentCb.setEnabled(true);
                        }else{
                            kanbanBoardSelectSpn.setSelection(0);
                            kanbanFileCb.setEnabled(true);
                            kanbanTagCb.setEnabled(false);
                            kanbanTagCb.setChecked(false);
                            kanbanDueCb.setEnabled(true);
                            kanbanExcutorCb.setEnabled(false);
                            kanbanExcutorCb.setChecked(false);
                            kanbanCommentCb.setEnabled(false);
                            kanbanCommentCb.setChecked(false);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            kanbanSelectSpn.setSelection(currentKanbanIndex);
        }

        // The board spinner starts with this kanban's boards. Its listener reads the board at the
        // same position from the selected copy target.
        ArrayAdapter<BoardItem> arrayAdapter3 = new ArrayAdapter<>(this, R.layout.simple_spinner_item, boardItemList);
        if (kanbanBoardSelectSpn != null) {
            kanbanBoardSelectSpn.setAdapter(arrayAdapter3);

            kanbanBoardSelectSpn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ArrayList<BoardItem> boards = mCurrentKanbanDataCopy.getBoards();

                    if (boards != null) {
                        if (boards.size() > position) {
                            mCurrentKanbanBoardItemCopy = boards.get(position);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            kanbanBoardSelectSpn.setSelection(currentKanbanBoardIndex);
        }
    }

    /**
     * Fetches one user's profile and stores it as a local contact with its user id, so later title
     * lookups can find the name. Errors are ignored.
     */
    private void getProfileById(long member_id) {
        AccountManager.getInstance().getProfileByUserId(PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), member_id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    try {
                        JsonParser gsonParser = new JsonParser();
                        JsonObject gsonObject = gsonParser.parse(res.toString()).getAsJsonObject();

                        if (gsonObject.has("data")) {
                            JsonArray userArr = gsonObject.getAsJsonArray("data");

                            if (userArr.size() > 0) {
                                UserProfileBean userProfileBean = ConstantUtil.handleUserProfile(userArr.get(0).getAsJsonObject());

                                SecureCommDBManager.getInstance(account).addContact(userProfileBean.getUserName(), userProfileBean.getNickname(), "",
                                        member_id, false, false);

                                SecureCommDBManager.getInstance(account).setContactUserId(userProfileBean.getUserName(), member_id);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, error -> {

                });
    }

    /**
     * Stores the server's titles in DataManager. The latch is released on success, on a
     * non-success status and on error, so syncAllKanbanInfo's wait always ends.
     */
    private void handleUnknownKanbanDatas(ArrayList<String> roomIdList) {
        AccountManager.getInstance()
                .kanbanPostDefaultTitle(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), roomIdList)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(obj -> {
                    if (obj.getInt("status") == 1) {
                        JSONArray dataArray = obj.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject cKanban = dataArray.getJSONObject(i);
                            String roomId = cKanban.getString("roomId");
                            String title = cKanban.getString("title");

                            DataManager.getInstance().setKanbanTitle(roomId, title);
                        }
                    }
                    syncLatch.countDown();
                }, error -> {
                    syncLatch.countDown();
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                });
    }


    /**
     * Same title lookup, without the latch. It also sets myKanbanTitle when the reply includes
     * this screen's room.
     */
    private void handleMyUnknownKanbanDatas(ArrayList<String> roomIdList) {
        AccountManager.getInstance()
                .kanbanPostDefaultTitle(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), roomIdList)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(obj -> {
                    if (obj.getInt("status") == 1) {
                        JSONArray dataArray = obj.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject cKanban = dataArray.getJSONObject(i);
                            String roomId = cKanban.getString("roomId");
                            String title = cKanban.getString("title");

                            DataManager.getInstance().setKanbanTitle(roomId, title);

                            if(this.roomId.equals(roomId)){
                                myKanbanTitle = title;
                            }
                        }
                    }
                }, error -> {
                    error.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(error);
                });
    }

    /**
     * status -1 and a null title leave the matching field unchanged. Success is silent; any
     * failure reloads the card.
     */
    private void doModifyCheckItem(long itemId, int status, String title) {
        AccountManager.getInstance().kanbanCheckListModify(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                        kanbanId, cardId, itemId, title, status)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(obj -> {
                    if (obj.getInt("status") != 1) {
                        if (obj.getInt("status") == 31) {
                            showNoEditPermissionDialog((dialog, which) -> loadCardDetail());
                        } else {
                            loadCardDetail();
                        }
                    }
                }, error -> {
                    handleErrorLog(error);
                    loadCardDetail();
                });
    }

    private void doAddCheckItem(String title) {

        AccountManager.getInstance().kanbanCheckListAdd(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                        kanbanId, cardId, title)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(obj -> {
                    if (obj.getInt("status") == 1) {
                        long itemId = obj.optLong("itemId", -1);

                        // A missing itemId reloads the card instead. Otherwise the first local
                        // item still at -1 with the same title takes the new id.
                        if (itemId == -1) {
                            loadCardDetail();
                        } else {
                            for (BoardCardItem.CheckBean checkBean : mCheckBeanList) {
                                if (checkBean.getItemId() == -1 && checkBean.getTitle().equals(title)) {
                                    checkBean.setItemId(itemId);
                                    break;
                                }
                            }
                        }
                    } else if (obj.getInt("status") == 31) {
                        showNoEditPermissionDialog((dialog, which) -> loadCardDetail());
                    } else {
                        loadCardDetail();
                    }
                }, error -> {
                    handleErrorLog(error);
                    loadCardDetail();
                });
    }

    /**
     * The caller has already removed the item locally. Any failure reloads the card to bring it
     * back.
     */
    private void doDeleteCheckItem(long itemId) {
        AccountManager.getInstance().kanbanCheckListDelete(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                        kanbanId, cardId, itemId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(obj -> {
                    if (obj.getInt("status") != 1) {
                        if (obj.getInt("status") == 31) {
                            showNoEditPermissionDialog((dialog, which) -> loadCardDetail());
                        } else {
                            loadCardDetail();
                        }
                    }
                }, error -> {
                    handleErrorLog(error);
                    loadCardDetail();
                });
    }

    /**
     * Routes the chosen item by the data_type in its intent bundle: checkItem, fileItem or
     * coverItem. Menu titles are matched against string resources, and the position defaults to 0.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        Intent intent = item.getIntent();

        Bundle bundle = intent.getBundleExtra("data");

        int index = bundle.getInt("position", 0);
        String dataType = bundle.getString("data_type", "");

        if (dataType.equals("checkItem")) {
            if (item.getTitle().equals(getString(R.string.btn_delete))) {
                BoardCardItem.CheckBean checkBean = checkAdapter.getItem(index);

                // Only items with a server id can be deleted. Removal is local first, then the
                // server call.
                if (checkBean.getItemId() != -1) {
                    mCheckBeanList.remove(index);
                    checkAdapter.notifyDataSetChanged();

                    doDeleteCheckItem(checkBean.getItemId());
                }
            }
        } else if (dataType.equals("fileItem")) {
            BoardCardItem.FileBean fileBean = fileAdapter.getItem(index);

            if (fileBean.getObjectId() != null && !fileBean.getObjectId().isEmpty()) {
                if (item.getTitle().toString().equals(getString(R.string.btn_delete))) {

                    new AlertDialog.Builder(KanbanCardEditActivity.this).setMessage(R.string.item_kanban_file_delete_notify)
                            .setPositiveButton(getString(R.string.btn_delete), (dialog, which) -> {
                                if (fileBean.getObjectId().equals(boardCardItem.getCoverObject())) {
                                    boardCardItem.setCoverObject("0");

                                    handleCardCover();
                                }
                                removeItemFromList(kanbanFileBeanList, fileBean);

                                fileAdapter.setDataList(kanbanFileBeanList, boardCardItem.getCoverObject());
                                doDeleteKanbanFile(fileBean);
                            })
                            .setNegativeButton(getString(R.string.btn_cancel), null).show();
                } else if (item.getTitle().equals(getString(R.string.kanban_card_set_cover))) {
                    doEditCoverObject(fileBean.getObjectId());

                    fileAdapter.setCoverObject(fileBean.getObjectId());
                    resetAllBtn();
                } else if (item.getTitle().equals(getString(R.string.kanban_card_remove_cover))) {
                    doEditCoverObject("0");

                    fileAdapter.setCoverObject("0");
                }
            }
        } else if (dataType.equals("coverItem")) {
            // Removing the cover falls back to colour 0, which hides the cover frame, and sends
            // "0".
            if (item.getTitle().equals(getString(R.string.kanban_card_remove_cover))) {
                setChatBubbleSelected("0");
                doEditCoverObject("0");

                fileAdapter.setCoverObject("0");
            }
        }

        return true;
    }

    /**
     * A non-numeric cover parses to colour 0. The colour attribute name is "chat_bubble_default"
     * for 0 and "chat_bubble_N" otherwise, so 7 gives "chat_bubble_7". Colour 0 hides the cover
     * frame, and indexes above 19 select no button.
     */
    private void setChatBubbleSelected(String cover) {
        try {
            colorIndex = Integer.parseInt(cover);
        } catch (Exception e) {
            e.printStackTrace();
            colorIndex = 0;
        }

        coverFrame.setVisibility(View.VISIBLE);
        coverColor.setVisibility(View.VISIBLE);
        coverImage.setVisibility(View.GONE);
        String colorStr="chat_bubble_" + (colorIndex == 0 ? "default" : colorIndex);
        coverColor.setBackgroundColor(Tools.getAttrColorByName(this, colorStr));

        switch (colorIndex) {
            case 0:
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

    /**
     * Deselects all 20 colour buttons before one is selected.
     */
    private void resetAllBtn() {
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

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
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

    /**
     * Updates the adapter's cover mark and the colour UI before sending. doEditCoverObject
     * compares with the old stored cover, so a change is still detected and sent.
     */
    private void updateCoverColor(int colorIndex) {
        fileAdapter.setCoverObject(String.valueOf(colorIndex));
        setChatBubbleSelected(String.valueOf(colorIndex));

        doEditCoverObject(String.valueOf(colorIndex));
    }
}
