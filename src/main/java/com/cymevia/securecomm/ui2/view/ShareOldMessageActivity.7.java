package com.cymevia.securecomm.ui2.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.haibin.calendarview.Calendar;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.SearchMessage;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.PostCardAdapter;
import com.cymevia.securecomm.ui2.view.adapter.SearchMessageAdapter;
import com.cymevia.securecomm.ui2.view.adapter.ShareOldMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

/**
 * Shows a chat room's past messages with search by text and by date, post cards, and call and menu
 * actions. Its main exit returns the selected messages to the caller.
 */
public class ShareOldMessageActivity extends BaseChatRoomActivity implements View.OnClickListener,
    MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
    OnMediaClickListener, SendMessageCallBack,
    OnPinMessageClickListener,
    CalendarView.OnCalendarSelectListener,
    CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener,
    WebSocketManager.OnWebSocketMessageArriveListener {

    private final static String TAG = ShareOldMessageActivity.class.getSimpleName();

    private int unreadCount = 0;
    /**
     * -1 means no message is targeted for scrolling.
     */
    private long scrollToMsgId = -1L;
    private boolean isLoadDataNotFromNewest;
    private boolean isAddNewestMessage;

    //region search related variables
    CalendarView mCalendarView;
    private ImageButton btnSearchUp;
    private ImageButton btnSearchDown;
    private ImageButton btnSearchByDate;
    private TextView searchNumber;
    private TextView searchTotal;
    private TextView searchMonth;
    private TextView searchYear;
    private RecyclerView searchResult;
    private ArrayList<SearchMessage> searchMessages = new ArrayList<>();

    private SearchMessageAdapter searchAdapter;
    private SearchView searchView;
    private String queryStr = "";
    /**
     * -1 means no search result is highlighted.
     */
    private int mCurrentSearchPosition = -1;
    private ArrayList<ChatMessage> searchMessagesForCalendar;
    //endregion

    private ShareOldMessageAdapter adapter;
    private ChatRoom chatRoom;
    private SecureCommDBManager dbManager;
    private Contact contact;

    private RelativeLayout inputTextFrame;

    private void refreshSearchCalendar() {
        searchMessagesForCalendar = dbManager.getMessageByChatRoomIdForCalendar(chatRoom.getId());
        // With no messages the range shrinks to today alone, so the calendar still opens but has
        // nothing to pick.
        if (searchMessagesForCalendar.size() == 0) {
            mCalendarView.setRange(mCalendarView.getCurYear(), mCalendarView.getCurMonth(), mCalendarView.getCurDay(), mCalendarView.getCurYear(), mCalendarView.getCurMonth(), mCalendarView.getCurDay());
            mCalendarView.setOnCalendarInterceptListener(this);
            searchYear.setText(String.valueOf(mCalendarView.getCurYear()));
            // Month names take a zero-based index, while CalendarView months are 1-based, so March
            // (3) is passed as 2.
            searchMonth.setText(Tools.getMonthForInt(mCalendarView.getCurMonth() - 1, Locale.ENGLISH));
        } else {
            Map<String, Calendar> map = new HashMap<>();
            for (ChatMessage m : searchMessagesForCalendar) {
                String[] strs = m.getDate().split("-");
                Calendar c = getSchemeCalendar(Integer.parseInt(strs[0]), Integer.parseInt(strs[1]), Integer.parseInt(strs[2]), 0xFF40DB25, String.valueOf(m.getId()));
                // Keys come from Calendar.toString(), so several messages on one day share a key
                // and the later message's id overwrites the earlier one. Picking that day scrolls
                // to the message that was put last.
                map.put(c.toString(), c);
            }
            String[] strs = searchMessagesForCalendar.get(0).getDate().split("-");
            String[] strs_ = searchMessagesForCalendar.get(searchMessagesForCalendar.size() - 1).getDate().split("-");
            // The range runs from the first entry's date to the last entry's date, so the order
            // the query returns sets the bounds. Each date must be "year-month-day" with numeric
            // parts, or parseInt throws.
            mCalendarView.setRange(Integer.parseInt(strs[0]), Integer.parseInt(strs[1]), Integer.parseInt(strs[2]), Integer.parseInt(strs_[0]), Integer.parseInt(strs_[1]), Integer.parseInt(strs_[2]));
            mCalendarView.setSchemeDate(map);
            // The intercept listener is detached while the view jumps to the last date and clears
            // the selection, and reattached once the header is updated, so the "only dates with
            // messages" rule applies again to the user's own picks.
            mCalendarView.setOnCalendarInterceptListener(null);
            mCalendarView.scrollToCalendar(Integer.parseInt(strs_[0]), Integer.parseInt(strs_[1]), Integer.parseInt(strs_[2]));
            mCalendarView.clearSingleSelect();
            searchYear.setText(strs_[0]);
            searchMonth.setText(Tools.getMonthForInt(Integer.parseInt(strs_[1]) - 1, Locale.ENGLISH));
            mCalendarView.setOnCalendarInterceptListener(this);
        }
    }

    /**
     * The message id is stored as the scheme and 0xFF40DB25 is an opaque ARGB color for the marked
     * day.
     */
    private Calendar getSchemeCalendar(int year, int month, int day, int color, String id) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setSchemeColor(color);
        calendar.setScheme(id);
        return calendar;
    }

    private void doQueryTextChange(String newText) {
        // An empty query hides the results and clears queryStr but leaves the previous
        // searchMessages in place.
        if (TextUtils.isEmpty(newText)) {
            searchResult.setVisibility(View.GONE);
            queryStr = "";
        } else {
            searchResult.setVisibility(View.VISIBLE);
            queryStr = newText;
            searchMessages = dbManager.getSearchMessageByChatRoomId(newText, chatRoom.getId());
            searchAdapter.setDataAndRefresh(newText, searchMessages);
        }
    }

    private void highlightSearchResultMessage(int newPosition) {
        mCurrentSearchPosition = newPosition;
        searchNumber.setText(String.valueOf(mCurrentSearchPosition + 1));
        // The total and the up/down bounds use the number of child views currently in
        // searchResult, and position 0 is shown as "1".
        searchTotal.setText("/" + searchResult.getChildCount());
        scrollToMsgId = searchAdapter.getItemId(mCurrentSearchPosition);
        // Up moves to a higher index and down to a lower one; each arrow is dimmed to 0.3 alpha at
        // its end of the list.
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
        // -1 means no search target is selected yet.
        scrollToMsgId = -1L;
        showMenu(MenuState.SearchMenu);
        chatFrame.setVisibility(View.GONE);
        frameSearchFunction.setVisibility(View.VISIBLE);
        searchView.setIconified(false);
    }

    @Override
    public boolean onCalendarIntercept(Calendar calendar) {
        // Returning true blocks a day; only days carrying a scheme, meaning days with at least one
        // message, can be selected.
        return !calendar.hasScheme();
    }

    @Override
    public void onCalendarSelect(Calendar calendar, boolean b) {
        // The scheme holds a message id written as a decimal string by getSchemeCalendar. It is
        // acted on only when the selection comes from a click and the scheme is not blank.
        if (b && !StringUtil.isBlank(calendar.getScheme())) {
            scrollToSearchMessage(Long.parseLong(calendar.getScheme()));
        }
    }

    @Override
    public void onMonthChange(int i, int i1) {
        searchYear.setText(String.valueOf(i));
        searchMonth.setText(Tools.getMonthForInt(i1 - 1, Locale.ENGLISH));
    }

    //region post card group of methods
    private void getPostCardData() {
        String accountId = PreferenceUtil.getInstance().getAccountId(account);
        final String roomId = getRoomIdByUserId(accountId, contact.getUserId());
        final String token = PreferenceUtil.getInstance().getToken(account);

        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                JSONObject json = (JSONObject) response;
                try {
                    int status = json.getInt("status");
                    long serverTime = json.getLong("servertime");
                    // Only status 1 is cached, together with the server time. Any other status
                    // shows that status as an error, and a JSON error shows -2.
                    if (status == 1) {
                        dbManager.insertOrReplacePostCache(roomId, response.toString(), serverTime);
                        ArrayList<PostBean> postData = mPostDataModel.transferPostData(json);
                        // refreshPostCard updates views, so it is posted to the UI thread.
                        runOnUiThread(() -> refreshPostCard(postData));
                    } else {
                        showErrorToast(status);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Get room note list fail json error :" + json.toString());
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.d(TAG, "Get room note list error, read data from cache :" + e.getMessage());
                String cacheData = dbManager.getPostCacheData(roomId);
                JSONObject json = null;
                // Without a cache entry the fail path leaves the cards as they are. If the cached
                // text cannot be parsed, json stays null and null is what goes to
                // transferPostData.
                if (cacheData != null) {
                    try {
                        json = new JSONObject(cacheData);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    ArrayList<PostBean> postData = mPostDataModel.transferPostData(json);
                    runOnUiThread(() -> refreshPostCard(postData));
                }
            }
        };
        AccountManager.getInstance().getRoomNoteList(responseListener, accountId, token, roomId, false,
            -1L);
    }

    private void refreshPostReadTime() {
        mPostDataModel.refreshReadTime(mPostData);
        if(mPostCardAdapter != null) {
            mPostCardAdapter.setDataList(mPostData);
        }
    }

    private void refreshPostCard(ArrayList<PostBean> postData) {
        // Both flags are reset first, so a list with no unread posts clears a previous "new"
        // state.
        mPostData = postData;
        mHasNewPost = false;
        mShowNewPost = false;
        // Without the post RecyclerView both flags stay false, yet setPostImage runs either way.
        if (mPostCardRecyclerView != null) {
            if (mPostCardAdapter == null) {
                mPostCardAdapter = new PostCardAdapter(this, postData,
                    account, this, false);
                mPostCardRecyclerView.setAdapter(mPostCardAdapter);
            } else {
                refreshPostReadTime();
            }
            // Any unread post by someone else sets mHasNewPost, but the banner shows only if such
            // a post was modified within 259200000 ms (3 × 24 × 3600 × 1000, three days). The loop
            // stops at the first one found.
            for (PostBean postBean : mPostData) {
                if (postBean.getModifyTime() > postBean.getReadTime()
                    && !postBean.isOwnerAccount()) {
                    mHasNewPost = true;
                    // posts modified within the last three days are shown as new
                    if (postBean.getModifyTime() + 259200000L >
                        System.currentTimeMillis()) {
                        mShowNewPost = true;
                        break;
                    }
                }
            }
        }
        setPostImage();
        if (mShowNewPost) {
            showMenu(BaseChatRoomActivity.MenuState.PostMenu);
        }
    }
    //endregion

    private int getNoDisturbIconType(Contact contact) {
        boolean isMute = Tools.isMute(contact);
        boolean isNoDisturb = NotifyUtil.checkTargetNoDisturb(contact.getAccountName(), account);
        // No-disturb takes precedence over mute: 1 means no-disturb, 2 means mute, 0 means
        // neither.
        if (isNoDisturb) {
            return 1;
        }
        if (isMute) {
            return 2;
        }
        return 0;
    }

    public Contact getContact() {
        return contact;
    }

    private void goRtcCall() {
        try {
            Intent intent = new Intent(this, RtcCallActivity.class);
            // REORDER_TO_FRONT brings the existing call screen forward. Nothing starts when
            // RtcCallActivity has no instance, and any exception is only printed.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (RtcCallActivity.getInstance() != null) {
                RtcCallActivity.getInstance().startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBlock:
                blockContact(true);
                break;
            case R.id.btnUnBlock:
                // Unblocking needs a contact; blocking does not check for one.
                if (contact == null)
                    return;
                blockContact(false);
                break;
            case R.id.unreadInfo:
                // Jumps to the last row of the message list.
                messageList.setSelection(messageList.getAdapter().getCount() - 1);
                break;
            case R.id.btnRtcCall:
                if (isRtcCalling()) {
                    goRtcCall();
                } else {
                    if (currentState == MenuState.CallMenu) {
                        showMenu(MenuState.Normal);
                    } else {
                        showMenu(MenuState.CallMenu);
                    }
                }
                break;
            case R.id.btnChat:
                inputTextFrame.setVisibility(View.VISIBLE);
                botMenuFrame.setVisibility(View.GONE);
                break;
            case R.id.btnAdd:
                doAddFriend();
                break;
            case R.id.btn_scroll_to_bottom:
                adapter.highLightTargetMessage(false, 0L);
                // && binds tighter than ||, so this reads (unreadCount == 0 && isAddNewestMessage)
                // || !isLoadDataNotFromNewest. When it holds, the loaded list already reaches the
                // newest message and only needs a jump to the end; otherwise refresh() reloads the
                // data.
                if (unreadCount == 0 && isAddNewestMessage || !isLoadDataNotFromNewest) {
                    adapter.notifyDataSetChanged(); //refresh view
                    messageList.setSelection(adapter.getCount() - 1);
                } else {
                    refresh();
                }
                textNewMessageCount.setVisibility(View.GONE);
                isLoadDataNotFromNewest = false;
                break;
            case R.id.mainFrame:
                int position = searchResult.getChildAdapterPosition(v);
                searchView.clearFocus();
                btnSearchUp.setVisibility(View.VISIBLE);
                btnSearchDown.setVisibility(View.VISIBLE);
                searchNumber.setVisibility(View.VISIBLE);
                searchTotal.setVisibility(View.VISIBLE);
                // The adapter position is captured before the delay; the highlight runs 100 ms
                // later on a Handler bound to the current thread's looper.
                new Handler().postDelayed(() -> highlightSearchResultMessage(position), 100);
                break;
            case R.id.btnSearchByDate:
                if (mCalendarView.getVisibility() == View.VISIBLE) {
                    mCalendarView.setVisibility(View.GONE);
                    searchView.requestFocusFromTouch();
                } else {
                    refreshSearchCalendar();
                    // The query is cleared without submitting, and the result navigation is hidden
                    // while the date picker is shown.
                    searchView.setQuery("", false);
                    searchView.clearFocus();
                    mCalendarView.setVisibility(View.VISIBLE);
                    btnSearchByDate.setImageResource(R.drawable.ic_close);
                    searchYear.setVisibility(View.VISIBLE);
                    searchMonth.setVisibility(View.VISIBLE);
                    btnSearchUp.setVisibility(View.GONE);
                    btnSearchDown.setVisibility(View.GONE);
                    searchNumber.setVisibility(View.GONE);
                    searchTotal.setVisibility(View.GONE);
                }
                break;
            case R.id.btnSearchDown:
                // Bounds keep the index within 0 and the child count minus one.
                if (mCurrentSearchPosition - 1 >= 0)
                    highlightSearchResultMessage(mCurrentSearchPosition - 1);
                break;
            case R.id.btnSearchUp:
                if (mCurrentSearchPosition + 1 < searchResult.getChildCount())
                    highlightSearchResultMessage(mCurrentSearchPosition + 1);
                break;
            case R.id.addMemberLayout:
                showMenu(MenuState.Normal);
                goCreateGroupActivity();
                break;
            case R.id.muteLayout:
                onClickTxtMute();
                break;
            case R.id.favoriteLayout:
                onClickTxtAddFav();
                break;
            case R.id.deleteLayout:
                clearAllChatMessage();
                break;
            case R.id.btnPostDisplay:
                showMenu(currentState == MenuState.PostMenu ? MenuState.Normal : MenuState.PostMenu);
                break;
            case R.id.videoCallImgBtn:
                showMenu(MenuState.Normal);
                if (contact.isFriend())
                    goFreeCallActivity(contact, true);
                else
                    showAddFriendFirstDialog(getString(R.string.add_friend_first_video));
                break;
            case R.id.audioCallImgBtn:
                showMenu(MenuState.Normal);
                if (contact.isFriend())
                    goFreeCallActivity(contact, false);
                else
                    showAddFriendFirstDialog(getString(R.string.add_friend_first_audio));
                break;
            case R.id.botMenuBtn:
                showMenu(MenuState.Normal);
                showSoftKeyboard(false);
                initBotMenu();
                break;
            case R.id.cardViewPost:
                int postPosition = mPostCardRecyclerView.getChildLayoutPosition(v);
                // view type -2 is the empty placeholder card
                if (postPosition != 0 && mPostCardAdapter
                    .getItemViewType(postPosition) != -2) {
                    // While the new-feature prompt has not been seen, the card at position 1 opens
                    // the post detail in its 0L/true mode.
                    if (!PreferenceUtil.getInstance().getHasCreatePostOrSeenNewFeaturePrompt() &&
                        postPosition == 1) {
                        GlobalData.getInstance(account).setPostBeanList(mPostData);
                        gotoPostDetailActivity(0L, true);
                    } else if (mPostCardAdapter.isShowMoreItem() &&
                        postPosition == mPostCardAdapter.getItemCount() - 1) {
                        Intent intent = new Intent(ShareOldMessageActivity.this, PostListActivity.class);
                        String accountId = PreferenceUtil.getInstance().getAccountId(account);
                        String roomId = getRoomIdByUserId(accountId, contact.getUserId());
                        String postTarget = contact.getAccountName();
                        intent.putExtra("EXTRA_ROOM_ID", roomId);
                        intent.putExtra("EXTRA_POST_TARGET", postTarget);
                        goActivityForResult(intent, 43);
                    } else {
                        // Cards before the data are counted by getOffset(), so the post index is
                        // position minus offset. An index outside mPostData falls back to the
                        // 0L/true detail.
                        if (postPosition - mPostCardAdapter.getOffset() >= 0 &&
                            postPosition - mPostCardAdapter.getOffset() < mPostData.size()) {
                            PostBean postBean =
                                mPostData.get(postPosition - mPostCardAdapter.getOffset());
                            GlobalData.getInstance(account).putPostBean(postBean);
                            GlobalData.getInstance(account).setPostBeanList(mPostData);
                            gotoPostDetailActivity(postBean.getNoteId(), false);
                        }else{
                            GlobalData.getInstance(account).setPostBeanList(mPostData);
                            gotoPostDetailActivity(0L, true);
                        }
                    }
                } else {
                    createPostAction();
                }
                break;
            case R.id.btnMoreFunction:
                // Only with at least one message selected does this return the selection under
                // "selectedMsg" with RESULT_OK and close the screen.
                if (adapter.getSelectedMessage().size() > 0) {
                    MenuState lastMenuState = currentState;
                    MenuState ms = MenuState.ForwardMenu;
                    Intent intent = new Intent();
                    intent.putExtra("selectedMsg", adapter.getSelectedMessage());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
            case R.id.settingLayout:
                showMenu(MenuState.Normal);
                goChatroomSettingActivity();
                break;
            case R.id.blockLayout:
                // Toggles the block state of the current contact.
                if (contact.getBlock()) {
                    blockContact(false);
                } else {
                    blockContact(true);
                }
                break;
            case R.id.btnMenu1:
                postBack(0);
                break;
            case R.id.btnMenu2:
                postBack(1);
                break;
            case R.id.btnMenu3:
                postBack(2);
                break;
            case R.id.chatGalleryLayout:
                showMenu(MenuState.Normal);
                goChatGalleryActivity();
                break;
            case R.id.searchLayout:
                showSearchLayout();
                break;
        }
    }

    private void goChatGalleryActivity(){
        dbManager.getChatRoomIdByAccountName(contact.getAccountName());
        Intent intent = new Intent(this, ChatGalleryActivity.class);
        intent.putExtra("PARAM_CONTACT", contact);
        intent.putExtra("PARAM_TEXT_TITLE", textTitle.getText().toString());
        startActivityForResult(intent, 53);
    }

    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            // The result comes back with request code 38. When no app can handle the chooser, a
            // toast is shown instead.
            startActivityForResult(
                Intent.createChooser(intent, getString(R.string.title_select_file)),
                38);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    private void clearAllChatMessage() {
        String alertMsg = getString(R.string.clear_chats_dialog_alert, contact.getNameForDisplay());
        // Messages are deleted only after the user confirms; a null cancel listener just closes
        // the dialog.
        new AlertDialog.Builder(this)
            .setTitle(R.string.btn_delete)
            .setMessage(alertMsg)
            .setPositiveButton(R.string.btn_delete, (dialog, which) -> deleteChat(chatRoom))
            .setNegativeButton(R.string.btn_cancel, null)
            .show();
    }
}
