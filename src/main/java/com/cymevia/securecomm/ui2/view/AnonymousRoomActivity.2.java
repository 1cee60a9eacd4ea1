package com.cymevia.securecomm.ui2.view;
import android.Manifest;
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
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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

/**
 * Chat room screen for anonymous group rooms. It plays or downloads video and file messages,
 * searches messages by text or by calendar day, and opens posts, group calls, message details and
 * quotes.
 */
public class AnonymousRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {
    private static final String TAG;
    private GroupChatMessageAdapter adapter;
    private ImageButton btnSearchByDate;
    private ImageButton btnSearchDown;
    private ImageButton btnSearchUp;
    private SecureCommDBManager dbManager;
    private String groupChatRoomTitle;
    public GroupInfo groupInfo;
    CalendarView mCalendarView;
    private SearchMessageAdapter searchAdapter;
    private ArrayList<GroupChatMessage> searchMessagesForCalendar;
    private TextView searchMonth;
    private TextView searchNumber;
    private RecyclerView searchResult;
    private TextView searchTotal;
    private SearchView searchView;
    private TextView searchYear;
    /**
     * Message id to the FileManager task id of its upload, used to cancel the upload when the
     * sender taps a video that is still being sent.
     */
    private HashMap<Long, Integer> uploadFileTask = new HashMap<>();
    private VideoDownloader videoDownloader;
    /**
     * One downloader per message id, so a later tap on the same message can cancel the download
     * started by an earlier tap.
     */
    private HashMap<Long, VideoDownloader> videoDownloaderHashMap = new HashMap<>();
    private HashMap<Long, FileDownloader> fileDownloaderHashMap = new HashMap<>();
    private FileDownloader fileDownloader;
    private LottieAnimationView lottieAnimationView;
    private LottieAnimationView specialEffectsView;
    /**
     * -1 means no search target to scroll to.
     */
    private long scrollToMsgId = -1;
    private UpdateProgressBarHandler updateProgressBarHandler;
    /**
     * Cleared after the first non-missing-file failure, so repeated retries don't stack one toast
     * per failure.
     */
    boolean showDownloadFileFailToast = true;
    private ArrayList<SearchMessage> searchMessages = new ArrayList<>();
    private String queryStr = "";
    /**
     * -1 means no search result is highlighted yet.
     */
    private int mCurrentSearchPosition = -1;

    /**
     * A tap on a video message plays the local file if it exists. Otherwise it toggles the
     * download. Every early return clears the handling flag on videoDownloader.
     */
    private void handleMsgTypeVideo(GroupChatMessage downloadMessage) {
        Log.d(TAG, "onItemClick()... downloadMessage.getStatus()=" + downloadMessage.getStatus());
        MsgContentBean msgContentBean = new MsgContentBean(downloadMessage.getMsg(), 6);
        String videoPath = msgContentBean.getVideo_path();
        File file = new File(videoPath);
        if (file.exists()) {
            downloadMessage.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 4);
            Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(this, SecureCommApplication.getContext().getPackageName() + ".fileprovider", file)
                    : Uri.fromFile(file);
            // Set before launching the external player, because the player leaves this app.
            useOutsideApp = true;
            VideoDownloader.playVideoUri(uri, this, downloadMessage);
            videoDownloader.setIsHandlingMsgTypeVideo(false);
        } else {
            // The sender's own video with status 0, 1 or 2 is still in progress. Its transcoding
            // or upload is cancelled and the message is stored as status 404.
            if (downloadMessage.getOwner().equals(account) && downloadMessage.getStatus() < 3) {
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

            // Play status 1 moves to 2 and falls through to start a download. Status 2 cancels the
            // running download and goes back to 1. Status 5 only shows a toast. Any other status
            // also starts a download.
            int play_status = downloadMessage.getPlay_status();
            if (play_status != 1) {
                if (play_status == 2) {
                    DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 1);
                    if (videoDownloaderHashMap.get(downloadMessage.getId()) != null)
                        videoDownloaderHashMap.get(downloadMessage.getId()).cancelDownload(downloadMessage);
                    downloadMessage.setPlay_status(1);
                    updateProgressBarHandler.removeMessages(0);
                    adapter.removeVideoProgress(downloadMessage.getId());
                    adapter.updateMsgData(downloadMessage);
                    videoDownloader.setIsHandlingMsgTypeVideo(false);
                    return;
                }
                if (play_status == 5) {
                    Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                    videoDownloader.setIsHandlingMsgTypeVideo(false);
                    return;
                }
            } else {
                DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 2);
                downloadMessage.setPlay_status(2);
            }

            // Replaces any earlier downloader stored for this message id.
            VideoDownloader downloader = new VideoDownloader(this);
            videoDownloaderHashMap.put(downloadMessage.getId(), downloader);
            useOutsideApp = downloader.downloadVideoNew(downloadMessage);
            downloadMessage.setPlay_status(2);
            downloadMessage.setProgress(0);
            // Posts progress 0 so the item redraws in its downloading state right away.
            downloader.getGroupDownloadMessageData().postValue(downloadMessage);
        }
    }

    /**
     * Same flow as the video handler, with two differences: the play status is saved to the
     * database, and only messages from other users toggle between 1 and 2. The user's own files
     * always go straight to a new download.
     */
    private void handleMsgTypeFile(GroupChatMessage downloadMessage) {
        MsgContentBean fileBean = new MsgContentBean(downloadMessage.getMsg(), 8);
        String file_path = fileBean.getFile_path();
        File file = new File(file_path);
        if (file.exists()) {
            downloadMessage.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 4);
            useOutsideApp = true;
            FileDownloader.openFileWhitChooser(this, file, fileBean.getFile_name());
            fileDownloader.setIsHandlingMsgTypeFile(false);
        } else {
            Log.d(TAG, "onItemClick()... downloadMessage.getStatus()=" + downloadMessage.getStatus());

            if (!downloadMessage.getOwner().equals(account)) {
                int play_status = downloadMessage.getPlay_status();
                if (play_status != 1) {
                    if (play_status == 2) {
                        if (fileDownloaderHashMap.get(downloadMessage.getId()) != null) {
                            fileDownloaderHashMap.get(downloadMessage.getId()).cancelDownload(downloadMessage);
                        }
                        downloadMessage.setPlay_status(1);
                        dbManager.updateMessagePlayStatusById(downloadMessage.getId(), 1);
                        adapter.removeFileProgress(downloadMessage.getId());
                        refreshNoScroll();
                        fileDownloader.setIsHandlingMsgTypeFile(false);
                        return;
                    }
                    if (play_status == 5) {
                        Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                        fileDownloader.setIsHandlingMsgTypeFile(false);
                        return;
                    }
                } else {
                    downloadMessage.setPlay_status(2);
                    dbManager.updateMessagePlayStatusById(downloadMessage.getId(), 2);
                }
            }

            FileDownloader downloader = new FileDownloader(this, account);
            fileDownloaderHashMap.put(downloadMessage.getId(), downloader);
            downloader.downloadFileNew(downloadMessage);
            downloadMessage.setPlay_status(2);
            downloadMessage.setProgress(0);
            downloader.getGroupDownloadMessageData().postValue(downloadMessage);
        }
    }

    /**
     * A missing remote file (FileNotFoundException) marks the message expired and ends the
     * download with no retry. Any other error retries.
     */
    private void downloadFileFail(GroupChatMessage downloadMessage, Exception e, long resendTime, AccountManager.OnResponseListener listener) {
        if (e instanceof FileNotFoundException) {
            // Message text must be a JSON object, or Gson throws here.
            JsonObject jsonObject = new JsonParser().parse(downloadMessage.getMsg()).getAsJsonObject();
            jsonObject.addProperty("expired", 1);
            dbManager.updateMessageById(downloadMessage.getId(), jsonObject.toString());
            adapter.removeFileProgress(downloadMessage.getId());
            fileDownloaderHashMap.remove(downloadMessage.getId());
            refreshNoScroll();
        } else {
            if (showDownloadFileFailToast) {
                Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                downloadMessage.setPlay_status(5);
                showDownloadFileFailToast = false;
            }

            // Time since resendTime, so the retry window counts from the first attempt and not
            // from this failure.
            long elapsedTime = SyncTimeUtil.getTime() - resendTime;
            Log.d(TAG, "onRequestFail()...elapsedTime=" + elapsedTime);

            // retry the download for up to 15 minutes
            if (elapsedTime <= 15 * 60 * 1000) {
                FileDownloader fileDownloader = new FileDownloader(this, account);
                fileDownloader.downloadFile(downloadMessage, listener, (long nFinished, final int progress) -> adapter.setFileProgress(downloadMessage.getId(), progress));
            } else {
                fileDownloaderHashMap.remove(downloadMessage.getId());
            }
        }
        videoDownloader.setIsHandlingMsgTypeVideo(false);
    }

    /**
     * Bot and broadcast rooms skip this, so every search view field stays null there. The search
     * methods below must not run in those rooms.
     */
    private void initSearchFunction() {
        if (!isBotChatRoom && !isBroadcastRoom) {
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

            EditText textView = searchView.findViewById(R.id.search_src_text);
            textView.setTextColor(Tools.getAttrColor(this, R.attr.color_text_edit));
            textView.setHintTextColor(Tools.getAttrColor(this, R.attr.color_text_hint));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Focusing the query box switches to the result list and hides the result navigation
            // and the calendar. Losing focus hides the list.
            textView.setOnFocusChangeListener((v, hasFocus) -> {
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
                } else
                    searchResultFrame.setVisibility(View.GONE);
            });

            ImageView imageView = searchView.findViewById(R.id.search_button);
            imageView.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));
            ImageView imageView2 = searchView.findViewById(R.id.search_close_btn);
            imageView2.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));
            searchResult.setLayoutManager(new LinearLayoutManager(this));
            searchResult.setAdapter(searchAdapter = new SearchMessageAdapter(this, "", searchMessages, account, this));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    doQueryTextChange(query);
                    // Returning false keeps SearchView's default handling of the submit.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    doQueryTextChange(newText);
                    return false;
                }
            });
            // Restores the normal chat view. The cancel button below repeats the same steps.
            searchView.setOnCloseListener(() -> {
                searchView.setQueryHint(getString(R.string.btn_search));
                searchView.setQuery("", false);
                searchView.clearFocus();
                showMenu(MenuState.Normal);
                chatFrame.setVisibility(View.VISIBLE);
                frameSearchFunction.setVisibility(View.GONE);
                setQuickChatUI(false);
                // Returning false lets SearchView also clear and collapse itself.
                return false;
            });
            findViewById(R.id.search_cancel).setOnClickListener(v -> {
                searchView.setQueryHint(getString(R.string.btn_search));
                searchView.setQuery("", false);
                searchView.clearFocus();
                showMenu(MenuState.Normal);
                chatFrame.setVisibility(View.VISIBLE);
                frameSearchFunction.setVisibility(View.GONE);
                setQuickChatUI(false);
            });
        }
    }

    /**
     * Loads the messages used for calendar marks. With none, the range is collapsed to today.
     * Otherwise it spans the first to the last message, which requires the list in ascending date
     * order.
     */
    private void refreshSearchCalendar() {
        searchMessagesForCalendar = dbManager.getGroupMessageByGroupIdForCalendar(groupInfo.getId());
        if (searchMessagesForCalendar.size() == 0) {
            mCalendarView.setRange(mCalendarView.getCurYear(), mCalendarView.getCurMonth(), mCalendarView.getCurDay(), mCalendarView.getCurYear(), mCalendarView.getCurMonth(), mCalendarView.getCurDay());
            mCalendarView.setOnCalendarInterceptListener(this);
            searchYear.setText(String.valueOf(mCalendarView.getCurYear()));
            searchMonth.setText(Tools.getMonthForInt(mCalendarView.getCurMonth() - 1, Locale.ENGLISH));
        } else {
            Map<String, com.haibin.calendarview.Calendar> map = new HashMap<>();
            for (GroupChatMessage item : searchMessagesForCalendar) {
                // getDate() must be "year-month-day" with three integer parts, or parsing throws.
                String[] value = item.getDate().split("-");
                com.haibin.calendarview.Calendar calendar = getSchemeCalendar(Integer.parseInt(value[0]), Integer.parseInt(value[1]), Integer.parseInt(value[2]), 0xFF40DB25, String.valueOf(item.getId()));
                // Keyed by calendar day, so several messages on one day leave only the last one's
                // id as that day's scheme.
                map.put(calendar.toString(), calendar);
            }
            String[] dateFirst = searchMessagesForCalendar.get(0).getDate().split("-");
            String[] dateLast = searchMessagesForCalendar.get(searchMessagesForCalendar.size() - 1).getDate().split("-");
            mCalendarView.setRange(Integer.parseInt(dateFirst[0]), Integer.parseInt(dateFirst[1]), Integer.parseInt(dateFirst[2]), Integer.parseInt(dateLast[0]), Integer.parseInt(dateLast[1]), Integer.parseInt(dateLast[2]));
            mCalendarView.setSchemeDate(map);
            // The interceptor is detached while the calendar moves to the last message day and
            // clears its selection. It is then reattached so user taps go through
            // onCalendarIntercept again.
            mCalendarView.setOnCalendarInterceptListener(null);
            mCalendarView.scrollToCalendar(Integer.parseInt(dateLast[0]), Integer.parseInt(dateLast[1]), Integer.parseInt(dateLast[2]));
            mCalendarView.clearSingleSelect();
            searchYear.setText(dateLast[0]);
            // The calendar month is 1-based and getMonthForInt takes a 0-based index: month 5
            // becomes index 4.
            searchMonth.setText(Tools.getMonthForInt(Integer.parseInt(dateLast[1]) - 1, Locale.ENGLISH));
            mCalendarView.setOnCalendarInterceptListener(this);
        }
    }

    private com.haibin.calendarview.Calendar getSchemeCalendar(int year, int month, int day, int color, String text) {
        com.haibin.calendarview.Calendar calendar = new com.haibin.calendarview.Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);
        calendar.setScheme(text);
        return calendar;
    }

    /**
     * An empty query hides the list but leaves the previous results in the adapter. A non-empty
     * query hits the database on every keystroke.
     */
    private void doQueryTextChange(String newText) {
        if (TextUtils.isEmpty(newText)) {
            searchResult.setVisibility(View.GONE);
            queryStr = "";
        } else {
            searchResult.setVisibility(View.VISIBLE);
            queryStr = newText;
            searchMessages = dbManager.getSearchMessageByGroupId(newText, groupInfo.getId());
            searchAdapter.setDataAndRefresh(newText, searchMessages);
        }
    }

    private void highlightSearchResultMessage(int position) {
        mCurrentSearchPosition = position;
        // Shown 1-based: position 0 displays "1".
        searchNumber.setText(String.valueOf(mCurrentSearchPosition + 1));
        searchTotal.setText("/" + searchResult.getChildCount());
        scrollToMsgId = searchAdapter.getItemId(mCurrentSearchPosition);

        // Up is dimmed on the last index and down on index 0.
        if (mCurrentSearchPosition == searchResult.getChildCount() - 1)
            btnSearchUp.setAlpha(0.3f);
        else
            btnSearchUp.setAlpha(1f);

        if (mCurrentSearchPosition == 0)
            btnSearchDown.setAlpha(0.3f);
        else
            btnSearchDown.setAlpha(1f);

        scrollToSearchMessage(scrollToMsgId);
    }

    private void showSearchLayout() {
        // Clears any target left from an earlier search.
        scrollToMsgId = -1;
        showMenu(MenuState.SearchMenu);
        chatFrame.setVisibility(View.GONE);
        frameSearchFunction.setVisibility(View.VISIBLE);
        searchView.setIconified(false);
    }

    @Override
    public boolean onCalendarIntercept(com.haibin.calendarview.Calendar calendar) {
        // Returning true blocks selection, so only days carrying a message id can be picked.
        if (!calendar.hasScheme())
            return true;
        return false;
    }

    @Override
    public void onCalendarSelect(com.haibin.calendarview.Calendar calendar, boolean isClick) {
        // Only user clicks scroll. The scheme holds the message id set in getSchemeCalendar.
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
     * Opens the post at once when it is already in the loaded list. Otherwise it fetches the post
     * behind a progress dialog.
     */
    private void handleMsgTypeNewPost(GroupChatMessage msg) {
        long noteId = new MsgContentBean(msg.getMsg(), msg.getMsgType()).getNoteId();
        if (mPostData != null) {
            for (PostBean postBean : mPostData) {
                if (postBean.getNoteId() == noteId) {
                    // The bean and the whole list are cached per account before the detail screen
                    // opens.
                    GlobalData.getInstance(account).putPostBean(postBean);
                    GlobalData.getInstance(account).setPostBeanList(mPostData);
                    gotoPostDetailActivity(noteId, false);
                    return;
                }
            }
        }

        showProgressDialog();
        getNewPostDataAndGotoPostDetailActivity(noteId);
    }

    private void handleMsgTypeGroupCall(GroupChatMessage msg) {
        // Missing camera or microphone permission only triggers the request (code 0). The user has
        // to tap again after granting it.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            // Set because the system permission dialog takes the user out of the screen.
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
        } else {
            MsgContentBean contentBean = new MsgContentBean(msg.getMsg(), msg.getMsgType());
            // Only messages with conferenceCall == 1 offer to join.
            if (contentBean.getConferenceCall() == 1) {
                showGroupCallConfirmDialog();
            }
        }
    }

    private void showGroupCallConfirmDialog() {
        String message;
        String title = getString(R.string.join_conference_call, "");
        // Groups above 16 members get a different hint instead of the room title.
        if (groupInfo.getMemberCount() > 16)
            message = getString(R.string.item_group_talk_hint);
        else
            message = getString(R.string.join_conference_call_of, groupChatRoomTitle);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(R.string.btn_ok, (dialog, whichButton) -> {
            Log.d(TAG, "Try to join conference call.");
            goGroupCallActivity();
        });
        dialogBuilder.setNegativeButton(R.string.btn_cancel, null);
        dialogBuilder.show();
    }

    @Override
    public void onMediaDoubleClick(Object data) {
        // Runs before the in-progress check, so it happens even when the detail screen doesn't
        // open.
        linkQueue(null, 2);
        GroupChatMessage chatMsg = (GroupChatMessage) data;
        if (isMessageInProgress(chatMsg))
            return;

        Intent intent = new Intent(this, MessageDetailActivity.class);
        intent.putExtra("KEY_MESSAGE", chatMsg);
        // Request code 27 identifies this result when it comes back.
        goActivityForResult(intent, 27);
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
     * Stores the quoted item first, so the quote menu has its data. Type-specific quote handling
     * runs only for group chat messages.
     */
    public void onQuoteClick(Object data){
        quoteEditMessage = data;
        showMenu(MenuState.QuoteMenu);

        if(data instanceof GroupChatMessage){
            GroupChatMessage chatMessage = (GroupChatMessage) data;
            handleQuoteByMsgType(chatMessage.getMsgType(), chatMessage);
        }
    }

}
