package com.cymevia.securecomm.ui2.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.RedoHandler;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.adapter.PostCardAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.ArrayList;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultChatRoomActivity extends BaseChatRoomActivity
        implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener {
    private static final String TAG;

    private SecureCommDBManager dbManager;
    private ChatRoom chatRoom;
    private Contact contact;

    private ChatMessageAdapter adapter;

    private int unreadCount = 0;
    private boolean isAddNewestMessage;
    private boolean isLoadDataNotFromNewest;
    private boolean showBotMenu;
    private JSONArray botMenuArray;

    private CalendarView mCalendarView;
    private int mCurrentSearchPosition = -1;

    private LinearLayout inputTextFrame;
    private TextView searchYear;
    private TextView searchMonth;
    private SearchView searchView;
    private RecyclerView searchResult;
    private ImageButton btnSearchByDate;
    private ImageButton btnSearchUp;
    private ImageButton btnSearchDown;
    private TextView searchNumber;
    private TextView searchTotal;


    //拉取活動列表
    private void getPostCardData() {
        final String accountId = PreferenceUtil.getInstance().getAccountId(account);
        final String roomId = getRoomIdByUserId(accountId, contact.getUserId());
        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                JSONObject responseObj = (JSONObject) response;
                try {
                    int status = responseObj.getInt("status");
                    long serverTime = responseObj.getLong("servertime");
                    // Only a status of 1 is cached and shown. Any other status shows an error
                    // toast and leaves the current cards as they are.
                    if (status == 1) {
                        // The raw response is stored with the server time. The failure path below
                        // can then rebuild the cards from the last good response.
                        dbManager.insertOrReplacePostCache(roomId, response.toString(), serverTime);
                        ArrayList<PostBean> dataList = mPostDataModel.transferPostData(responseObj);
                        // Card and adapter updates are posted to the UI thread, not done in the
                        // response callback.
                        runOnUiThread(() -> refreshPostCard(dataList));
                    } else {
                        showErrorToast(status);
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "Get room note list fail json error :" + responseObj.toString());
                    // -2 is the status passed when the response has no status or servertime, or
                    // cannot be parsed.
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception ex) {
                Log.d(TAG, "Get room note list error, read data from cache :" + ex.getMessage());
                // On a request failure, the cards come from the cached response for this room.
                // With no cache, nothing is refreshed.
                String cacheData = dbManager.getPostCacheData(roomId);
                if (cacheData != null) {
                    JSONObject retObj = null;
                    try {
                        retObj = new JSONObject(cacheData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ArrayList<PostBean> dataList = mPostDataModel.transferPostData(retObj);
                    runOnUiThread(() -> refreshPostCard(dataList));
                }
            }
        };
        AccountManager.getInstance().getRoomNoteList(responseListener, accountId,
                PreferenceUtil.getInstance().getToken(account), roomId, false, -1L);
    }

    //刷新活動列表的已讀時間
    private void refreshPostReadTime() {
        mPostDataModel.refreshReadTime(mPostData);
        if(mPostCardAdapter != null) {
            mPostCardAdapter.setDataList(mPostData);
        }
    }

    //更新活動卡片
    private void refreshPostCard(ArrayList<PostBean> dataList) {
        // Both flags are cleared before they are recomputed. If mPostCardRecyclerView is null,
        // they stay false and the post menu is not opened.
        this.mPostData = dataList;
        mHasNewPost = false;
        mShowNewPost = false;
        if(mPostCardRecyclerView != null) {
            // The adapter is created on the first load. Later loads reuse it and only reapply read
            // times to the new list.
            if(mPostCardAdapter == null) {
                mPostCardAdapter = new PostCardAdapter(this, mPostData, account, this, false);
                mPostCardRecyclerView.setAdapter(mPostCardAdapter);
            } else {
                refreshPostReadTime();
            }
            for (PostBean postBean : mPostData) {
                // 604800000 ms is 7 days. A post whose last change is older than that never counts
                // as new, even if it is still unread. For example, a post changed 8 days ago gives
                // 691200000 > 604800000, so it is overdue.
                boolean isOverdue = SyncTimeUtil.getTime() - postBean.getModifyTime() > 604800000L;
                if (postBean.getModifyTime() > postBean.getReadTime() && !postBean.isOwnerAccount() && !isOverdue) {
                    mHasNewPost = true;
                    // 259200000 ms is 3 days. An unread post changed within the last 3 days also
                    // opens the post menu. The loop stops at the first such post. Older unread
                    // posts only set mHasNewPost and the loop keeps scanning.
                    if ((postBean.getModifyTime() + 259200000L) > SyncTimeUtil.getTime()) {//超過3天不提醒
                        mShowNewPost = true;
                        break;
                    }
                }
            }
        }

        setPostImage();
        if(mShowNewPost) {
            showMenu(MenuState.PostMenu);
        }
    }

    /**
     * Returns 1 for no-disturb, 2 for muted and 0 for neither. No-disturb is checked first, so a
     * contact with both gets 1.
     */
    private int getNoDisturbIconType(Contact contact) {
        boolean isMute = Tools.isMute(contact);//是否為靜音
        if (NotifyUtil.checkTargetNoDisturb(contact.getAccountName(), account)) {
            return 1;
        } else if (isMute) {
            return 2;
        } else {
            return 0;
        }
    }


    public Contact getContact() {
        return contact;
    }



    //回到語/視訊通話畫面
    private void goRtcCall() {
        try {
            Intent intent = new Intent(this, RtcCallActivity.class);
            // REORDER_TO_FRONT brings the running call screen forward instead of stacking a new
            // one. It is started only when a call instance exists.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (RtcCallActivity.getInstance() != null) {
                RtcCallActivity.getInstance().startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.muteLayout: {
                onClickTxtMute();
                break;
            }
            case R.id.favoriteLayout: {
                onClickTxtAddFav();
                break;
            }
            case R.id.blockLayout: {
                if (contact.getBlock()) {
                    blockContact(false);
                } else {
                    blockContact(true);
                }
                break;
            }
            case R.id.chatGalleryLayout: {
                showMenu(MenuState.Normal);
                goChatGalleryActivity();
                break;
            }
            case R.id.deleteLayout: {
                clearAllChatMessage();
                break;
            }
            case R.id.btnRtcCall: {
                if (isRtcCalling()) {
                    goRtcCall();
                } else {
                    // Tapping again while the call menu is open closes it.
                    if(currentState == MenuState.CallMenu) {
                        showMenu(MenuState.Normal);
                    } else {
                        showMenu(MenuState.CallMenu);
                    }
                }
                break;
            }
            case R.id.settingLayout: {
                showMenu(MenuState.Normal);
                goChatroomSettingActivity();
                break;
            }
            case R.id.btn_scroll_to_bottom: {
                adapter.highLightTargetMessage(false, 0);
                // A full reload is needed only when the list was loaded from an older point and
                // there are unread or missing newest messages. Otherwise it just jumps to the last
                // row.
                if ((unreadCount != 0 || !isAddNewestMessage) && isLoadDataNotFromNewest) {
                    refresh();
                } else {
                    adapter.notifyDataSetChanged();
                    messageList.setSelection(adapter.getCount() - 1);
                }

                textNewMessageCount.setVisibility(View.GONE);
                // After returning to the bottom, the list again counts as loaded from the newest
                // message.
                isLoadDataNotFromNewest = false;
                break;
            }
            case R.id.btnMoreFunction: {//多選圖片轉傳/多選刪除
                if (adapter.getSelectedMessage().size() > 0) {
                    if (currentState == MenuState.ForwardMenu) {
                        // At most 100 selected messages can be forwarded at once. Above that, only
                        // a notice is shown.
                        if(adapter.getSelectedMessage().size() > 100) {
                            showForwardLimitDialog();
                        } else {
                            goForwardActivity(adapter.getSelectedMessage());
                        }
                    } else {
                        showDeleteSelectionDialog(adapter.getSelectedMessage());
                    }
                }
                break;
            }
            //點擊語音/視訊通話
            case R.id.videoCallImgBtn:
            case R.id.videoCallLayout:
            case R.id.audioCallLayout:
            case R.id.audioCallImgBtn: {
                showMenu(MenuState.Normal);
                // Calls need a friend. Non-friends get a prompt whose text depends on whether
                // video or audio was tapped.
                if (!contact.isFriend()) {
                    if (v.getId() == R.id.videoCallLayout || v.getId() == R.id.videoCallImgBtn) {
                        showAddFriendFirstDialog(getString(R.string.add_friend_first_video));
                    } else {
                        showAddFriendFirstDialog(getString(R.string.add_friend_first_audio));
                    }
                } else {
                    if (v.getId() == R.id.videoCallLayout || v.getId() == R.id.videoCallImgBtn) {
                        freeCallAction(contact, true);
                    } else {
                        freeCallAction(contact, false);
                    }

                }
                break;
            }
            case R.id.frameIllegalAlert: {
                FunctionViewUtil.getInstance().showIllegalAlert(this, false, null);
                break;
            }
            case R.id.botMenuBtn: {
                showMenu(MenuState.Normal);
                showSoftKeyboard(false);
                initBotMenu();
                break;
            }
            case R.id.btnMenu1: {
                postBack(0);
                break;
            }
            case R.id.btnMenu2: {
                postBack(1);
                break;
            }
            case R.id.btnMenu3: {
                postBack(2);
                break;
            }
            case R.id.btnChat: {
                inputTextFrame.setVisibility(View.VISIBLE);
                botMenuFrame.setVisibility(View.GONE);
                Tools.safetySetVisibility(featureBarLayout, View.VISIBLE);
                showImageMap(true);
                break;
            }
            case R.id.btnBlock: {
                blockContact(true);
                break;
            }
            case R.id.btnUnBlock: {
                // Unblocking needs a contact. Without one, the click is ignored.
                if (contact == null)
                    return;
                blockContact(false);
                break;
            }
            case R.id.btnAdd: {
                doAddFriend();
                break;
            }
            case R.id.cardViewPost: {
                int position = mPostCardRecyclerView.getChildLayoutPosition(v);
                // Position 0, or an item of view type -2, is the create-post card.
                if (position == 0 || mPostCardAdapter.getItemViewType(position) == -2) {
                    createPostAction();
                } else {
                    // While the new-feature prompt has not been seen, position 1 is the prompt
                    // card. It opens the detail page with note id 0.
                    if(!PreferenceUtil.getInstance().getHasCreatePostOrSeenNewFeaturePrompt() && position == 1) {
                        GlobalData.getInstance(account).setPostBeanList(mPostData);
                        gotoPostDetailActivity(0L, true);
                    } else if(mPostCardAdapter.isShowMoreItem() && position == mPostCardAdapter.getItemCount() - 1) {
                        Intent intent = new Intent(this, PostListActivity.class);
                        String accountId = PreferenceUtil.getInstance().getAccountId(account);
                        final String roomId = getRoomIdByUserId(accountId, contact.getUserId());
                        String postTarget = contact.getAccountName();
                        intent.putExtra("EXTRA_ROOM_ID", roomId);
                        intent.putExtra("EXTRA_POST_TARGET", postTarget);
                        goActivityForResult(intent, 43);
                    } else {
                        // getOffset() removes the leading non-post cards. For example, with an
                        // offset of 2, position 3 maps to mPostData index 1. Out-of-range
                        // positions fall back to the prompt detail page.
                        int realPosition = position - mPostCardAdapter.getOffset();
                        if(realPosition >= 0 && realPosition < mPostData.size()) {
                            PostBean postBean = mPostData.get(realPosition);
                            GlobalData.getInstance(account).putPostBean(postBean);
                            GlobalData.getInstance(account).setPostBeanList(mPostData);
                            gotoPostDetailActivity(postBean.getNoteId(), false);
                        } else {
                            GlobalData.getInstance(account).setPostBeanList(mPostData);
                            gotoPostDetailActivity(0L, true);
                        }
                    }
                }
                break;
            }
            case R.id.btnPostDisplay: {
                showMenu(currentState == MenuState.PostMenu ? MenuState.Normal : MenuState.PostMenu);
                break;
            }
            case R.id.addMemberLayout: {
                showMenu(MenuState.Normal);
                goCreateGroupActivity();
                break;
            }
            case R.id.btnSearchByDate: {
                // Tapping again hides the calendar. Opening it clears the text query and hides the
                // result stepping controls, so only one search mode is visible.
                if(mCalendarView.getVisibility() == View.VISIBLE) {
                    mCalendarView.setVisibility(View.GONE);
                    searchView.requestFocusFromTouch();
                } else {
                    refreshSearchCalendar();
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
            }
            case R.id.btnSearchDown: {
                // Down moves to the previous index and Up to the next one. The index stays within
                // 0 to searchResult.getChildCount() - 1.
                if(mCurrentSearchPosition - 1 >= 0 ) {
                    highlightSearchResultMessage(mCurrentSearchPosition - 1);
                }
                break;
            }
            case R.id.btnSearchUp: {
                if(mCurrentSearchPosition + 1 < searchResult.getChildCount()) {
                    highlightSearchResultMessage(mCurrentSearchPosition + 1);
                }
                break;
            }
            case R.id.mainFrame: {
                // The position is read before the delay. The highlight then runs 100 ms later,
                // after focus is cleared and the stepping controls are shown.
                int position = searchResult.getChildAdapterPosition(v);
                searchView.clearFocus();
                btnSearchUp.setVisibility(View.VISIBLE);
                btnSearchDown.setVisibility(View.VISIBLE);
                searchNumber.setVisibility(View.VISIBLE);
                searchTotal.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> highlightSearchResultMessage(position),100);
                break;
            }
            case R.id.unreadInfo: {
                messageList.setSelection(messageList.getAdapter().getCount() - 1);
                break;
            }
            case R.id.searchLayout: {
                showSearchLayout();
                break;
            }
        }
    }

    private void goChatGalleryActivity() {
        String accountName = contact.getAccountName();
        dbManager.getChatRoomIdByAccountName(accountName);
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
            startActivityForResult(Intent.createChooser(intent, getString(R.string.title_select_file)), 38);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    private void clearAllChatMessage() {
        String content = getString(R.string.clear_chats_dialog_alert,
                contact.getNameForDisplay());
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.btn_delete)
                .setMessage(content)
                .setPositiveButton(R.string.btn_delete, (d, w) -> deleteChat(chatRoom)).setNegativeButton(
                        R.string.btn_cancel, null).show();
    }

    public void deleteChat(ChatRoom room) {
        ArrayList<ChatRoom> roomList = new ArrayList<>();
        roomList.add(room);
        // Local messages are deleted first, whether or not a sync is sent.
        dbManager.deleteChatRoomMessage(roomList);
        if (Tools.getSyncDelete(account) && room.getAccountName() != null && !room.getAccountName().trim().isEmpty()) {
            ArrayList<String> deleteTargetList = new ArrayList<>();
            // Sync delete targets use the "p-" prefix with the account name. They are sent only
            // when sync delete is on and the name is not blank.
            deleteTargetList.add("p-" + room.getAccountName());
            RedoHandler.getInstance(account).sendSyncDeletedChatroom(deleteTargetList, SyncTimeUtil.getTime());
        }
        refresh();
    }

    private void postBack(int index) {
        // The wallpaper is updated before any menu action is dispatched.
        updateChatWallpaper(true);
        // An index past the end of the menu array is ignored.
        if (botMenuArray.length() > index) {
            JSONObject json;
            try {
                json = botMenuArray.getJSONObject(index);
                String actionMsgType = json.getString("type");
                String actionLabel = json.getString("label");
                String actionStr = "";
                // Types not listed here are passed on with an empty action string. A missing field
                // goes to Crashlytics and nothing is sent.
                if (actionMsgType.equals("uri")) {
                    actionStr = json.getString("uri");
                } else if (actionMsgType.equals("postback") || actionMsgType.equals("open_text_input")
                        || actionMsgType.equals("share_content")) {
                    actionStr = json.getString("data");
                } else if (actionMsgType.equals("open_web")) {
                    // open_web is passed on as menu_open_web. This keeps it apart from other
                    // open_web replies.
                    actionMsgType = "menu_open_web";
                    actionStr = json.getString("data");
                } else if (actionMsgType.equals("menu_open_imagemap")) {
                    actionStr = json.getString("data");
                }
                onReplyClick(actionMsgType, actionStr, actionLabel);
            } catch (Exception ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    private void initBotMenu() {
        quickChatGoneMode();
        // If the menu has not arrived yet, showBotMenu marks the menu as still pending. The input
        // area is left unchanged.
        if (botMenuArray == null) {
            showBotMenu = true;
            hideProgressDialog();
            return;
        } else {
            showBotMenu = false;
        }

        // There are only three menu buttons. Entries past the third are never shown, and buttons
        // without an entry are hidden.
        for (int i = 0; i < 3; i++) {
            Button menuBtn = null;
            FrameLayout btnFrame = null;
            switch (i) {
                case 0:
                    menuBtn = btnMenu1;
                    btnFrame = btnMenuFrame1;
                    break;
                case 1:
                    menuBtn = btnMenu2;
                    btnFrame = btnMenuFrame2;
                    break;
                case 2:
                    menuBtn = btnMenu3;
                    btnFrame = btnMenuFrame3;
                    break;
            }
            if (botMenuArray.length() > i) {
                btnFrame.setVisibility(View.VISIBLE);
                try {
                    JSONObject json = botMenuArray.getJSONObject(i);
                    // If an entry has no label, its button keeps its previous text.
                    menuBtn.setText(json.getString("label"));
                } catch (Exception exc) {
                }
            } else {
                btnFrame.setVisibility(View.GONE);
            }
        }
        // Showing the menu hides the text input and the feature bar. btnChat reverses this.
        inputTextFrame.setVisibility(View.GONE);
        botMenuFrame.setVisibility(View.VISIBLE);
        Tools.safetySetVisibility(featureBarLayout, View.GONE);

        hideProgressDialog();
    }

    private void switchBurnToDelete() {
        // The new state is written to the database, then to this contact, then to the shared
        // contact cache. This keeps all three in step.
        boolean nextState = !contact.getBurn_msg_switch();
        dbManager.setBurnMsgSwitch(nextState, contact.getId());
        contact.setBurn_msg_switch(nextState);

        // 若關閉燒隱功能，應把刪除時間歸零，更新資料
        if (!nextState) {
            contact.setRead_to_delete_millisecond(0);
            dbManager.updateContactReadToDeleteMillescond(contact.getId(), 0);
        }
        GlobalData.getInstance(account).addContact(contact);
    }

    private void goBurnSettingActivity() {
        Intent intent = new Intent(this, BurnMsgSettingActivity.class);
        // The room is identified by "c" plus the contact's account name. goChatroomSettingActivity
        // uses the same form.
        intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        goActivityForResult(intent, 24);
    }

    @Override
    protected void goToScheduleDetailPage() {
        Intent intent = new Intent(this, ScheduleMessageDetailActivity.class);
        intent.putExtra("PARAM_CHATROOM_ID", chatRoom.getId());
        intent.putExtra("PARAM_IS_GROUP", false);
        goActivityForResult(intent, 76);
    }

    @Override
    protected void goChatroomSettingActivity() {
        Intent intent = new Intent(this, ChatroomSettingActivity.class);
        intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        intent.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        // The prefix is matched case-insensitively.
        if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")) {
            intent.putExtra("PARAM_SECRET_BASE", true);
        }
        goActivityForResult(intent, 21);
    }


    private void showDeleteSelectionDialog(final ArrayList<ChatMessage> targetChatMessageList) {
        String title = getString(R.string.delete_selection_title);
        // There are two base items: delete for me and cancel. Delete for everyone is added as a
        // middle item only outside a secret base, and only when the selection allows it.
        int size = 2;
        if (!isSecretBase && enableDeleteForEveryone(targetChatMessageList))
            size++;
        CharSequence[] items = new CharSequence[size];
        for (int i = 0; i < items.length; i++) {
            // Index 0 is delete for me and the last index is cancel. With three items, index 1 is
            // delete for everyone. The count-based strings are used for more than one message.
            items[i] = i == 0 ? (targetChatMessageList.size() <= 1 ? getString(R.string.text_delete_for_me_1) :
                    getString(R.string.text_delete_for_me_2, targetChatMessageList.size())) : (i == (items.length - 1) ?
                    getString(R.string.btn_cancel) :
                    (targetChatMessageList.size() <= 1 ? getString(R.string.text_delete_for_everyone_1) :
                            getString(R.string.text_delete_for_everyone_2, targetChatMessageList.size())));
        }

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setCancelable(false)
                .setItems(items, (d, w) -> {
                    if (w == 0) {
                        doDeleteMessage(targetChatMessageList, false);
                    } else if (w == 1 && items.length > 2) {
                        doDeleteMessage(targetChatMessageList, true);
                    }
                })
                .create();
        dialog.show();
    }

    private boolean enableDeleteForEveryone(ArrayList<ChatMessage> targetChatMessageList) {
        return Tools.enableDeleteForEveryone(targetChatMessageList, account);
    }

    private void showForwardLimitDialog() {
        new AlertDialog.Builder(this).setTitle("")
                .setMessage(getString(R.string.forward_limit))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }
}
