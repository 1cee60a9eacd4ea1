package com.cymevia.securecomm.ui2.view;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.SearchMessage;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui.util.VideoRecordUtil;
import com.cymevia.securecomm.ui2.view.adapter.GroupChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.adapter.SearchMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.jsoup.helper.StringUtil;

public class GroupChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {
    private static final String TAG;

    private GroupChatMessageAdapter adapter;
    private String groupChatRoomTitle;
    public GroupInfo groupInfo;

    private FileDownloader fileDownloader;
    private VideoDownloader videoDownloader;

    /**
     * Message id to the FileManager upload task id, used to cancel an own upload.
     */
    private HashMap<Long, Integer> uploadFileTask = new HashMap<>();
    /**
     * Message id to the downloader running for it, used to cancel that download.
     */
    private HashMap<Long, VideoDownloader> videoDownloaderHashMap = new HashMap<>();
    private HashMap<Long, FileDownloader> fileDownloaderHashMap = new HashMap<>();
    private UpdateProgressBarHandler updateProgressBarHandler;
    private long scrollToMsgId = -1L;

    boolean showDownloadFileFailToast = true;

    /**
     * Opens the video if it already exists on disk. Otherwise the tap toggles the download: play
     * status 1 starts it, 2 cancels it, 5 only shows the failure toast.
     */
    private void handleMsgTypeVideo(GroupChatMessage downloadMessage) {
        Log.d(TAG, "onItemClick()... downloadMessage.getStatus()=" + downloadMessage.getStatus());
        File file = new File((new MsgContentBean(downloadMessage.getMsg(), 6)).getVideo_path());
        if (file.exists()) {
            downloadMessage.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 4);
            Uri videoUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                videoUri = FileProvider.getUriForFile(GroupChatRoomActivity.this,
                        SecureCommApplication.getContext().getPackageName() + ".fileprovider",
                        file);
            } else {
                videoUri = Uri.fromFile(file);
            }
            useOutsideApp = true;
            VideoDownloader.playVideoUri(videoUri, GroupChatRoomActivity.this, downloadMessage);
            videoDownloader.setIsHandlingMsgTypeVideo(false);
            return;
        }
        // An own message that is still being prepared or uploaded is cancelled and marked as failed
        if (downloadMessage.getOwner().equals(account) && downloadMessage.getStatus() < 3) {
            // Status 0 is cancelled at the transcoder. Statuses 1 and 2 are cancelled through the
            // FileManager task recorded in uploadFileTask, if one exists.
            if (downloadMessage.getStatus() == 0) {
                VideoRecordUtil.cancelTranscoder(downloadMessage.getId());
            } else if (downloadMessage.getStatus() == 1 || downloadMessage.getStatus() == 2) {
                if (uploadFileTask.containsKey(downloadMessage.getId())) {
                    FileManager.getInstance().cancelTask(uploadFileTask.get(downloadMessage.getId()));
                }
            }
            dbManager.updateGroupMessageStatusById(downloadMessage.getId(), 404);
            adapter.removeVideoProgress(downloadMessage.getId());
            adapter.updateMsgData(downloadMessage);
        }
        // Case 1 falls through after the switch to start a new download. Cases 2 and 5 return and
        // clear the handling flag.
        switch (downloadMessage.getPlay_status()) {
            case 1:
                DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 2);
                downloadMessage.setPlay_status(2);
                break;
            case 2:
                DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 1);
                if (videoDownloaderHashMap.get(downloadMessage.getId()) != null) {
                    videoDownloaderHashMap.get(downloadMessage.getId()).cancelDownload(downloadMessage);
                }
                downloadMessage.setPlay_status(1);
                updateProgressBarHandler.removeMessages(0);
                adapter.removeVideoProgress(downloadMessage.getId());
                adapter.updateMsgData(downloadMessage);
                videoDownloader.setIsHandlingMsgTypeVideo(false);
                return;
            case 5:
                Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                videoDownloader.setIsHandlingMsgTypeVideo(false);
                return;
            default:
                break;
        }
        // Each message gets its own downloader, stored by message id, so case 2 can cancel exactly
        // that download. A new tap replaces the previous entry.
        VideoDownloader downloader = new VideoDownloader(this);
        videoDownloaderHashMap.put(downloadMessage.getId(), downloader);
        useOutsideApp = downloader.downloadVideoNew(downloadMessage);
        downloadMessage.setPlay_status(2);
        downloadMessage.setProgress(0);
        // Publishes the message at progress 0 so observers show the download as started.
        downloader.getGroupDownloadMessageData().postValue(downloadMessage);
    }

    /**
     * Like handleMsgTypeVideo, but the cancel and toggle states apply only to files from other
     * members; own files go straight to a download. Here play status is written to the database
     * instead of the in-memory map.
     */
    private void handleMsgTypeFile(GroupChatMessage mDownloadMessage) {
        MsgContentBean msgContent = new MsgContentBean(mDownloadMessage.getMsg(), 8);
        File file = new File(msgContent.getFile_path());
        if (file.exists()) {
            mDownloadMessage.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap().put(mDownloadMessage.getId(), 4);
            useOutsideApp = true;
            FileDownloader.openFileWhitChooser(this, file, msgContent.getFile_name());
            fileDownloader.setIsHandlingMsgTypeFile(false);
            return;
        }
        Log.d(TAG, "onItemClick()... downloadMessage.getStatus()=" + mDownloadMessage.getStatus());
        if (!mDownloadMessage.getOwner().equals(account)) {
            switch (mDownloadMessage.getPlay_status()) {
                case 1:
                    mDownloadMessage.setPlay_status(2);
                    dbManager.updateMessagePlayStatusById(mDownloadMessage.getId(),
                            2);
                    break;
                case 2:
                    if (fileDownloaderHashMap.get(mDownloadMessage.getId()) != null) {
                        fileDownloaderHashMap.get(mDownloadMessage.getId()).cancelDownload(mDownloadMessage);
                    }
                    mDownloadMessage.setPlay_status(1);
                    dbManager.updateMessagePlayStatusById(mDownloadMessage.getId(),
                            1);
                    adapter.removeFileProgress(mDownloadMessage.getId());
                    refreshNoScroll();
                    fileDownloader.setIsHandlingMsgTypeFile(false);
                    return;
                case 5:
                    Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                    fileDownloader.setIsHandlingMsgTypeFile(false);
                    return;
                default:
                    break;
            }
        }
        FileDownloader downloader = new FileDownloader(this, account);
        fileDownloaderHashMap.put(mDownloadMessage.getId(), downloader);
        downloader.downloadFileNew(mDownloadMessage);
        mDownloadMessage.setPlay_status(2);
        mDownloadMessage.setProgress(0);
        downloader.getGroupDownloadMessageData().postValue(mDownloadMessage);
    }

    /**
     * Handles a failed file download. A FileNotFoundException marks the message as expired; any
     * other error retries until 15 minutes have passed since firstDownloadTime.
     */
    private void downloadFileFail(GroupChatMessage downloadMessage,
                                  Exception e, long firstDownloadTime, AccountManager.OnResponseListener responseListener) {
        if (e instanceof FileNotFoundException) {
            // The file no longer exists on the server: mark the message as expired
            JsonElement jsonElement = new JsonParser().parse(downloadMessage.getMsg());
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            jsonObject.addProperty("expired", 1);
            dbManager.updateMessageById(downloadMessage.getId(), jsonObject.toString());
            adapter.removeFileProgress(downloadMessage.getId());
            fileDownloaderHashMap.remove(downloadMessage.getId());
            refreshNoScroll();
        } else {
            // The flag is cleared after the first toast, so retries that fail again do not show
            // the toast again.
            if (showDownloadFileFailToast) {
                Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                downloadMessage.setPlay_status(5);
                showDownloadFileFailToast = false;
            }
            long currentTime = SyncTimeUtil.getTime();
            long elapsedTime = currentTime - firstDownloadTime;
            Log.d(TAG, "onRequestFail()...elapsedTime=" + elapsedTime);
            // Retry for up to 15 minutes after the first attempt
            if (elapsedTime <= 15 * 60 * 1000) {
                FileDownloader retryDownloader = new FileDownloader(this, account);
                retryDownloader.downloadFile(downloadMessage, responseListener, (id, progress1) -> adapter.setFileProgress(downloadMessage.getId(), progress1));
            } else {
                // Past the retry window the downloader entry is dropped, so a later cancel by id
                // finds nothing.
                fileDownloaderHashMap.remove(downloadMessage.getId());
            }
        }
        videoDownloader.setIsHandlingMsgTypeVideo(false);
    }

    private SecureCommDBManager dbManager;
    private LottieAnimationView lottieAnimationView;
    private LottieAnimationView specialEffectsView;
    private SearchView searchView;
    CalendarView mCalendarView;
    private RecyclerView searchResult;
    private TextView searchNumber;
    private TextView searchTotal;
    private TextView searchYear;
    private TextView searchMonth;
    private ImageButton btnSearchUp;
    private ImageButton btnSearchDown;
    private ImageButton btnSearchByDate;

    private SearchMessageAdapter searchAdapter;
    private ArrayList<SearchMessage> searchMessages = new ArrayList<>();
    private ArrayList<GroupChatMessage> searchMessagesForCalendar;
    private String queryStr = "";
    private int mCurrentSearchPosition = -1;

    /**
     * Bot and broadcast rooms return early, so the search views stay unset there. The other search
     * methods rely on this having run.
     */
    private void initSearchFunction() {
        if (isBotChatRoom || isBroadcastRoom){
            return;
        }
        //1.绑定控件
        lottieAnimationView = findViewById(R.id.lottieAnimationView);
        specialEffectsView = findViewById(R.id.specialEffectsView);
        searchResult = findViewById(R.id.search_result);
        searchView = findViewById(R.id.action_search);
        searchView.setQueryHint(getString(R.string.btn_search));
        searchNumber = findViewById(R.id.search_number);
        searchTotal = findViewById(R.id.search_total);
        searchYear = findViewById(R.id.search_year);
        searchMonth = findViewById(R.id.search_month);
        btnSearchUp = findViewById(R.id.btnSearchUp);
        btnSearchDown = findViewById(R.id.btnSearchDown);
        btnSearchByDate = findViewById(R.id.btnSearchByDate);
        mCalendarView = findViewById(R.id.calendarView);
        mCalendarView.setOnCalendarSelectListener(this);
        mCalendarView.setOnMonthChangeListener(this);
        btnSearchUp.setOnClickListener(this);
        btnSearchDown.setOnClickListener(this);
        btnSearchByDate.setOnClickListener(this);
        //2.给控件设置属性和监听

        //2.1 给搜索框设置样式和监听
        EditText searchEditText = searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(Tools.getAttrColor(this, R.attr.color_text_edit));
        searchEditText.setHintTextColor(Tools.getAttrColor(this, R.attr.color_text_hint));
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Focusing the box switches to the text-result list and hides the match navigation and the
        // calendar view.
        searchEditText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                searchResultFrame.setVisibility(View.VISIBLE);
                searchView.setIconified(false);
                searchNumber.setVisibility(View.GONE);
                searchTotal.setVisibility(View.GONE);
                btnSearchUp.setVisibility(View.GONE);
                btnSearchDown.setVisibility(View.GONE);
                mCalendarView.setVisibility(View.GONE);
                btnSearchByDate.setImageResource(R.drawable.ic_base_calander);
                searchYear.setVisibility(View.GONE);
                searchMonth.setVisibility(View.GONE);
            } else {
                searchResultFrame.setVisibility(View.GONE);
            }
        });

        //2.2 设置搜索按钮的颜色
        ImageView button = searchView.findViewById(R.id.search_button);
        button.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));
        ImageView buttonCross = searchView.findViewById(R.id.search_close_btn);
        buttonCross.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));

        //2.3 将适配器配置到搜索结果框
        searchResult.setLayoutManager(new LinearLayoutManager(this));
        searchResult.setAdapter(searchAdapter = new SearchMessageAdapter(this, "", searchMessages, account, this));

        //2.4给搜索框设置监听
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Returning false leaves SearchView's default handling in place.
            @Override
            public boolean onQueryTextChange(String newText) {
                doQueryTextChange(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                doQueryTextChange(query);
                return false;
            }
        });

        // The close listener and the cancel button perform the same reset and must stay in step.
        // Returning false lets SearchView also clear and collapse itself.
        searchView.setOnCloseListener(() -> {
            searchView.setQueryHint(getString(R.string.btn_search));
            searchView.setQuery("", false);
            searchView.clearFocus();
            showMenu(MenuState.Normal);
            chatFrame.setVisibility(View.VISIBLE);
            frameSearchFunction.setVisibility(View.GONE);
            setQuickChatUI(false);
            return false;
        });
        findViewById(R.id.search_cancel).setOnClickListener(v1 -> {
            searchView.setQueryHint(getString(R.string.btn_search));
            searchView.setQuery("", false);
            searchView.clearFocus();
            showMenu(MenuState.Normal);
            chatFrame.setVisibility(View.VISIBLE);
            frameSearchFunction.setVisibility(View.GONE);
            setQuickChatUI(false);
        });
    }

    /**
     * Rebuilds the search calendar from this group's messages. Only days holding a message get a
     * scheme, and only those days can be selected.
     */
    private void refreshSearchCalendar() {
        searchMessagesForCalendar = dbManager.getGroupMessageByGroupIdForCalendar(groupInfo.getId());
        // With no messages the range shrinks to today alone. Today has no scheme, so the intercept
        // listener blocks every day.
        if (searchMessagesForCalendar.size() == 0) {
            mCalendarView.setRange(mCalendarView.getCurYear(), mCalendarView.getCurMonth(), mCalendarView.getCurDay(), mCalendarView.getCurYear(), mCalendarView.getCurMonth(), mCalendarView.getCurDay());
            mCalendarView.setOnCalendarInterceptListener(this);
            searchYear.setText(String.valueOf(mCalendarView.getCurYear()));
            searchMonth.setText(Tools.getMonthForInt(mCalendarView.getCurMonth() - 1, Locale.ENGLISH));
        } else {
            Map<String, Calendar> map = new HashMap<>();
            Calendar cal;
            for (GroupChatMessage chatMessage : searchMessagesForCalendar
            ) {
                // Dates are expected as year-month-day with a 1-based month, e.g. "YYYY-MM-DD"
                // splits into [year, month, day]. Any other shape fails in parseInt or the array
                // index.
                String[] date = chatMessage.getDate().split("-");
                cal = getSchemeCalendar(Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]), 0xFF40DB25, String.valueOf(chatMessage.getId()));
                // The key is the calendar's day, so several messages on one day collapse to one
                // entry: the last message in the list for that day wins.
                map.put(cal.toString(), cal);
            }
            // The first and last entries set the range, so the list must be ordered by date,
            // oldest first.
            String[] date = searchMessagesForCalendar.get(0).getDate().split("-");
            String[] endDate = searchMessagesForCalendar.get(searchMessagesForCalendar.size() - 1).getDate().split("-");
            mCalendarView.setRange(Integer.parseInt(date[0]),
                    Integer.parseInt(date[1]),
                    Integer.parseInt(date[2]),
                    Integer.parseInt(endDate[0]),
                    Integer.parseInt(endDate[1]),
                    Integer.parseInt(endDate[2])
            );
            mCalendarView.setSchemeDate(map);
            // The intercept listener is detached around scrollToCalendar and clearSingleSelect so
            // onCalendarIntercept does not veto these programmatic calls.
            mCalendarView.setOnCalendarInterceptListener(null);
            mCalendarView.scrollToCalendar(Integer.parseInt(endDate[0]), Integer.parseInt(endDate[1]), Integer.parseInt(endDate[2]));
            mCalendarView.clearSingleSelect();
            searchYear.setText(endDate[0]);
            // Calendar months are 1-based and getMonthForInt takes 0-based, hence the - 1; e.g.
            // month 3 becomes index 2.
            searchMonth.setText(Tools.getMonthForInt(Integer.parseInt(endDate[1]) - 1, Locale.ENGLISH));
            mCalendarView.setOnCalendarInterceptListener(this);
        }
    }

    private Calendar getSchemeCalendar(int year, int month, int day, int color, String
            text) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);//如果单独标记颜色、则会使用这个颜色
        calendar.setScheme(text);

        return calendar;
    }


    /**
     * An empty query hides the results and skips the database search. Otherwise the result list is
     * replaced and handed to the adapter.
     */
    private void doQueryTextChange(String str) {
        if (TextUtils.isEmpty(str)) {
            searchResult.setVisibility(View.GONE);
            queryStr = "";
        } else {
            searchResult.setVisibility(View.VISIBLE);
            queryStr = str;
            searchMessages = dbManager.getSearchMessageByGroupId(str, groupInfo.getId());
            searchAdapter.setDataAndRefresh(str, searchMessages);
        }

    }

    /**
     * Shows the match number 1-based: position 0 displays "1". A button is dimmed to 0.3 alpha at
     * the end of its direction: up at the last position, down at position 0.
     */
    private void highlightSearchResultMessage(int position) {
        mCurrentSearchPosition = position;
        searchNumber.setText(String.valueOf(position + 1));
        searchTotal.setText("/" + searchResult.getChildCount());
        scrollToMsgId = searchAdapter.getItemId(position);
        if (mCurrentSearchPosition == searchResult.getChildCount() - 1) {
            btnSearchUp.setAlpha(0.3f);
        } else {
            btnSearchUp.setAlpha(1f);
        }
        if (mCurrentSearchPosition == 0) {
            btnSearchDown.setAlpha(0.3f);
        } else {
            btnSearchDown.setAlpha(1f);
        }
        scrollToSearchMessage(scrollToMsgId);
    }

    private void showSearchLayout() {
        // -1 means no message is targeted for scrolling.
        scrollToMsgId = -1;
        showMenu(MenuState.SearchMenu);
        chatFrame.setVisibility(View.GONE);
        frameSearchFunction.setVisibility(View.VISIBLE);
        searchView.setIconified(false);
    }

    @Override
    public boolean onCalendarIntercept(Calendar calendar) {
        // Days without a scheme, meaning days with no message, cannot be selected.
        return !calendar.hasScheme();
    }

    @Override
    public void onCalendarSelect(Calendar calendar, boolean isClick) {
        // The scheme text is the message id written by getSchemeCalendar. isClick limits this to
        // user taps, so programmatic selection does not scroll the chat.
        if (isClick && !StringUtil.isBlank(calendar.getScheme())) {
            scrollToSearchMessage(Long.parseLong(calendar.getScheme()));
        }
    }


    @Override
    public void onMonthChange(int year, int month) {
        searchYear.setText(String.valueOf(year));
        searchMonth.setText(Tools.getMonthForInt(month - 1, Locale.ENGLISH));
    }

    /**
     * Opens the post from the cached mPostData when it is there. Otherwise it shows a progress
     * dialog and fetches the post first.
     */
    private void handleMsgTypeNewPost(GroupChatMessage message) {
        boolean hasOrigin = false;
        long noteId = new MsgContentBean(message.getMsg(), message.getMsgType()).getNoteId();
        if (mPostData != null) {
            for (PostBean pb : mPostData
            ) {
                if (pb.getNoteId() == noteId) {
                    hasOrigin = true;
                    GlobalData.getInstance(account).putPostBean(pb);
                    GlobalData.getInstance(account).setPostBeanList(mPostData);
                    gotoPostDetailActivity(noteId, false);
                    break;
                }
            }
        }
        if (!hasOrigin) {
            showProgressDialog();
            getNewPostDataAndGotoPostDetailActivity(noteId);
        }
    }

    /**
     * Camera and microphone permission are requested first with request code 0. Without them the
     * tap ends here, and the call dialog appears only for a message whose conference-call value is
     * 1.
     */
    private void handleMsgTypeGroupCall(GroupChatMessage message) {
        String[] permissions = {"android.permission.CAMERA", "android.permission.RECORD_AUDIO"};
        if (!PermissionUtil.checkPermission(this, permissions)) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, permissions, 0);
            return;
        }
        MsgContentBean msgContent = new MsgContentBean(message.getMsg(), message.getMsgType());
        int call = msgContent.getConferenceCall();
        if (call == 1) {
            showGroupCallConfirmDialog();
        }
    }

    private void showGroupCallConfirmDialog() {
        String title = getString(R.string.join_conference_call, "");
        String groupCallHint;
        // Groups larger than 16 members get a different hint text.
        if (groupInfo.getMemberCount() > 16) {
            groupCallHint = getString(R.string.item_group_talk_hint);
        } else {
            groupCallHint = getString(R.string.join_conference_call_of, groupChatRoomTitle);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(groupCallHint);
        alert.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            Log.d(TAG, "Try to join conference call.");
            goGroupCallActivity();
        });

        alert.setNegativeButton(R.string.btn_cancel, null);
        alert.show();
    }

    /**
     * A message that is still in progress is ignored. Otherwise its details open with request code
     * 27.
     */
    @Override
    public void onMediaDoubleClick(Object object) {
        linkQueue(null, 2);
        GroupChatMessage message = (GroupChatMessage) object;
        if (isMessageInProgress(message)) {
            return;
        }
        Intent mIntent = new Intent(this, MessageDetailActivity.class);
        mIntent.putExtra("KEY_MESSAGE", message);
        goActivityForResult(mIntent, 27);
        Log.writeEventLogToFireBase(Log.K_open_message_info_group, null, this);
    }

    @Override
    public void onForwardCheckBox() {
        showMenu(MenuState.ForwardMenu);
    }

    @Override
    public void onDeleteCheckBox() {
        showMenu(MenuState.DeleteMenu);
    }

    /**
     * Any object is kept as the quote target, but type-specific quote handling runs only for a
     * GroupChatMessage.
     */
    public void onQuoteClick(Object object) {
        quoteEditMessage = object;
        showMenu(MenuState.QuoteMenu);
        if (object instanceof GroupChatMessage) {
            GroupChatMessage message = (GroupChatMessage) object;
            handleQuoteByMsgType(message.getMsgType(), message);
        }
    }
}
