package com.cymevia.securecomm.ui2.view;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.RedoHandler;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.GroupChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.adapter.PostCardAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.AdminLevelUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.ArrayList;
import org.eclipse.paho.client.mqttv3.MqttCallback;

public class GroupChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener,
        MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {
    private static final String TAG;

    private SearchView searchView;
    private RecyclerView searchResult;
    private ImageButton btnSearchByDate, btnSearchUp, btnSearchDown, searchImgBtn, memberImgBtn, settingImgBtn, chatGalleryBtn, addMemberImgBtn, deleteImgBtn, leaveImgBtn, favoriteImgBtn, muteImgBtn;
    private TextView searchMonth, searchYear, searchNumber, searchTotal, textAddFav;

    CalendarView mCalendarView;

    public GroupInfo groupInfo;
    private GroupChatMessageAdapter adapter;
    private SecureCommDBManager dbManager;
    private int unreadCount = 0;
    private boolean isLoadDataNotFromNewest, fNeedRefreshContact = false, isAddNewestMessage;

    private int mCurrentSearchPosition = -1;

    /**
     * Replaces the post list and recomputes both flags from false. mHasNewPost means some post by
     * another account was modified after it was read, within the last seven days. mShowNewPost
     * means such a post is also within three days. If the recycler view is null, both flags stay
     * false.
     */
    private void refreshPostCard(ArrayList<PostBean> mPostData) {
        this.mPostData = mPostData;
        mHasNewPost = false;
        mShowNewPost = false;
        if (mPostCardRecyclerView != null) {
            // canEditPost is only evaluated when the adapter is first built. Later calls go
            // through refreshPostReadTime and do not pass it again.
            if (mPostCardAdapter == null) {
                boolean canEditPost = Tools.isAdmin(groupInfo, account)
                        || AdminLevelUtil.isAddEditPost(groupInfo.getAdminLevel());
                mPostCardAdapter = new PostCardAdapter(this, mPostData, account, this, false, canEditPost);
                mPostCardRecyclerView.setAdapter(mPostCardAdapter);
            } else {
                refreshPostReadTime();
            }
            for (PostBean postBean : mPostData) {
                // posts modified more than 7 days ago are not counted as new
                boolean isExpired = SyncTimeUtil.getTime() - postBean.getModifyTime() > 604800000L;
                // A post counts only if it changed after it was last read and is not this
                // account's own. Modify time 1000 with read time 900 counts; read time 1000 does
                // not. 604800000 is 7 × 86,400,000 ms.
                if (postBean.getModifyTime() > postBean.getReadTime() && !postBean.isOwnerAccount() && !isExpired) {
                    mHasNewPost = true;
                    // open the post menu for posts modified within the last 3 days
                    if (postBean.getModifyTime() + 259200000L > SyncTimeUtil.getTime()) {
                        // 259200000 is 3 × 86,400,000 ms. The loop stops at the first such post,
                        // so by then mHasNewPost is already true.
                        mShowNewPost = true;
                        break;
                    }
                }
            }
        }
        // Runs even when the recycler view is null, so the post icon follows the reset flags.
        setPostImage();
        if (mShowNewPost) {
            showMenu(MenuState.PostMenu);
        }
    }

    // 1: no-disturb set for this room, 2: muted, 0: neither
    private int getNoDisturbIconType(GroupInfo info) {
        // The room's no-disturb setting wins over mute, so a room that has both returns 1. For
        // room 42 the key checked is "chatroom#42".
        boolean isMute = Tools.isMute(info);
        if (NotifyUtil.checkTargetNoDisturb("chatroom#" + info.getId(), account)) {
            return 1;
        }
        return isMute ? 2 : 0;
    }

    @Override
    public void onClick(final View v) {
        int vId = v.getId();
        if (vId == R.id.frameIllegalAlert) {
            FunctionViewUtil.getInstance().showIllegalAlert(this, true, null);
        } else if (vId == R.id.txtShareContact) {
            Intent shareContactIntent = new Intent(this, ShareContactActivity.class);
            shareContactIntent.putExtra("PARAM_ROOM_DATA_STR", "");
            goActivityForResult(shareContactIntent, 26);
        } else if (vId == R.id.btn_scroll_to_bottom) {
            onClickBtnScrollToBottom();

            // LinearLayout actions
        } else if (vId == R.id.searchLayout) {
            showSearchLayout();
        } else if (vId == R.id.memberLayout) {
            onClickTxtMemverList();
        } else if (vId == R.id.addMemberLayout) {
            // update the flag
            fNeedRefreshContact = true;

            showMenu(MenuState.Normal);
            goInviteActivity();
        } else if (vId == R.id.deleteLayout) {
            clearAllChatMessage();
        } else if (vId == R.id.favoriteLayout) {
            onClickTxtAddFav();
        } else if (vId == R.id.muteLayout) {
            onClickTxtMute();
        } else if (vId == R.id.leaveLayout) {
            onClickTxtLeave();
        } else if (vId == R.id.settingLayout) {
            showMenu(MenuState.Normal);
            goChatroomSettingActivity();
        } else if (vId == R.id.chatGalleryLayout) {
            showMenu(MenuState.Normal);
            goChatGalleryActivity();
        } else if (vId == R.id.btnMoreFunction) {
            onClickBtnMoreFunction();
        } else if (vId == R.id.unreadInfo) {
            messageList.setSelection(messageList.getAdapter().getCount() - 1);
        } else if (vId == R.id.title_frame) {
            showGroupMemberList();
        } else if (vId == R.id.groupMemberButtonArrow) {
            onClickTxtMemverList();
        } else if (vId == R.id.cardViewPost) {
            // Card layout: position 0 is always the create-post card. Position 1 is the tutorial
            // card until the new-feature prompt is seen or a post is created. With show-more on,
            // the last card opens the full list. Other positions map to mPostData by subtracting
            // getOffset(): with offset 2, position 5 is index 3. Out-of-range positions fall back
            // to the tutorial detail.
            int position = mPostCardRecyclerView.getChildLayoutPosition(v);
            // view type -2 is the create-post card
            if (position == 0 || mPostCardAdapter.getItemViewType(position) == -2) {
                createPostAction();
            } else if (!PreferenceUtil.getInstance().getHasCreatePostOrSeenNewFeaturePrompt()
                    && position == 1) {
                // The list reaches the detail screen through GlobalData; the intent carries only
                // ids and flags.
                GlobalData.getInstance(account).setPostBeanList(mPostData);
                gotoPostDetailActivity(0, true);
            } else {
                if (mPostCardAdapter.isShowMoreItem() &&
                        position == mPostCardAdapter.getItemCount() - 1) {
                    Intent intent = new Intent(this, PostListActivity.class);
                    intent.putExtra("EXTRA_ROOM_ID",
                            String.valueOf(groupInfo.getId()));
                    intent.putExtra("EXTRA_POST_TARGET",
                            groupInfo.getGroupName());
                    goActivityForResult(intent, 43);
                } else {
                    if (position - mPostCardAdapter.getOffset() >= 0 &&
                            position - mPostCardAdapter.getOffset() < mPostData.size()) {
                        PostBean postBean = mPostData.get(position - mPostCardAdapter.getOffset());
                        GlobalData.getInstance(account).putPostBean(postBean);
                        GlobalData.getInstance(account).setPostBeanList(mPostData);
                        // Stores the tapped post as well as the whole list before opening its
                        // detail.
                        gotoPostDetailActivity(postBean.getNoteId(), false);
                    } else {
                        GlobalData.getInstance(account).setPostBeanList(mPostData);
                        gotoPostDetailActivity(0, true);
                    }
                }
            }
        } else if (vId == R.id.btnPostDisplay) {
            // Toggles between the post menu and the normal menu.
            showMenu(currentState == MenuState.PostMenu ? MenuState.Normal : MenuState.PostMenu);
        } else if (vId == R.id.btnRtcCall) {
            // Camera and microphone must both be granted before the call dialog. useOutsideApp is
            // set before the permission prompt, as before leaving for the picture app.
            if (!PermissionUtil.checkPermission(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
                useOutsideApp = true;
                PermissionUtil.askPermission(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
                return;
            }
            showGroupCallConfirmDialog();
        } else if (vId == R.id.btnSearchUp) {
            // Up moves to index + 1 and Down to index - 1, each within 0 and the child count. With
            // nothing selected (-1), Up goes to 0 and Down does nothing. With 5 children at index
            // 4, Up does nothing.
            if ((mCurrentSearchPosition + 1) < searchResult.getChildCount()) {
                highlightSearchResultMessage((mCurrentSearchPosition + 1));
            }
        } else if (vId == R.id.btnSearchDown) {
            if ((mCurrentSearchPosition - 1) >= 0) {
                highlightSearchResultMessage((mCurrentSearchPosition - 1));
            }
        } else if (vId == R.id.mainFrame) {
            // The position is read now and captured for the highlight that runs 100 ms later.
            final int position = searchResult.getChildAdapterPosition(v);
            searchView.clearFocus();
            btnSearchUp.setVisibility(View.VISIBLE);
            btnSearchDown.setVisibility(View.VISIBLE);
            searchNumber.setVisibility(View.VISIBLE);
            searchTotal.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> {
                highlightSearchResultMessage(position);
            }, 100);

        } else if (vId == R.id.btnSearchByDate) {
            // Opening the calendar clears the query without submitting it and hides the result
            // navigation. Closing it returns focus to the search field.
            if (mCalendarView.getVisibility() == View.VISIBLE) {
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

        }
    }

    private void goChatGalleryActivity() {
        Intent chatGalleryIntent = new Intent(this, ChatGalleryActivity.class);
        chatGalleryIntent.putExtra("PARAM_GROUP_ID", groupInfo.getId());
        chatGalleryIntent.putExtra("PARAM_TEXT_TITLE", textTitle.getText().toString());
        startActivityForResult(chatGalleryIntent, 53);
    }

    /**
     * Both overloads use request code 41, so their results cannot be told apart by request code.
     * This one also sets the tutorial flag; the other sends an empty target.
     */
    private void gotoPostDetailActivity(long postId, boolean showTutorial) {
        String roomId = String.valueOf(groupInfo.getId());
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("EXTRA_POST_TARGET",
                groupInfo.getGroupName());
        intent.putExtra("PARAM_POST_NOTE_ID", postId);
        intent.putExtra("EXTRA_ROOM_ID", roomId);
        intent.putExtra("EXTRA_SHOW_TUTORIAL", showTutorial);
        goActivityForResult(intent, 41);
    }

    private void gotoPostDetailActivity(long postId, String roomId) {
        Intent intent = new Intent(this, PostDetailActivity.class);
        intent.putExtra("EXTRA_POST_TARGET",
                "");
        intent.putExtra("PARAM_POST_NOTE_ID", postId);
        intent.putExtra("EXTRA_ROOM_ID", roomId);
        goActivityForResult(intent, 41);
    }

    /**
     * Only the positive button deletes; cancel just closes the dialog.
     */
    private void clearAllChatMessage() {
        String messageText = getString(R.string.clear_chats_dialog_alert, groupInfo.getGroupName());
        AlertDialog.Builder deleteDialogDg = new AlertDialog.Builder(
                GroupChatRoomActivity.this);
        deleteDialogDg.setTitle(R.string.btn_delete).setMessage(messageText)
                .setPositiveButton(R.string.btn_delete,
                        (arg0, arg1) -> deleteGroup(groupInfo)).setNegativeButton(
                R.string.btn_cancel, null).show();
    }

    /**
     * Deletes local messages for this one room only. With sync delete on, it also sends the room
     * as "g-" + id, e.g. "g-42", stamped with the synced clock. Note that the settings screens
     * take "g" + id, e.g. "g42".
     */
    public void deleteGroup(GroupInfo group) {
        ArrayList<Long> groupIds = new ArrayList<>();
        groupIds.add(group.getId());
        dbManager.deleteGroupMessageByGroupId(groupIds);

        if (Tools.getSyncDelete(account)) {
            ArrayList<String> roomMidsToDelete = new ArrayList<>();
            roomMidsToDelete.add("g-" + group.getId());
            RedoHandler.getInstance(account).sendSyncDeletedChatroom(roomMidsToDelete, SyncTimeUtil.getTime());
        }

        refresh();
    }

    /**
     * Both storage permissions must already be granted. Otherwise it asks with request code 0 and
     * returns. Nothing opens while a recording is in progress.
     */
    private void onClickTxtPhoto() {
        if (!PermissionUtil.checkPermission(GroupChatRoomActivity.this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(GroupChatRoomActivity.this,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    0
            );
            return;
        }
        if (recordUtil != null && recordUtil.isRecording()) {
            return;
        }
        useOutsideApp = true;
        PictureUtil.launchImageAppFromChatRoom(GroupChatRoomActivity.this);
    }

    private void onClickTxtMemverList() {
        showMenu(MenuState.Normal);

        DataManager.getInstance()
                .setCurrentGroup(groupInfo);
        Intent groupContact = new Intent(this,
                GroupContactActivity.class);
        groupContact.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        goActivityForResult(groupContact, 16);

        // Set the Flag, need to refresh the new information of the Group
        fNeedRefreshContact = true;
    }

    private void onClickTxtLeave() {
        // getButton is called after show(), because AlertDialog buttons exist only once the dialog
        // is shown.
        new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(getString(R.string.confirm_leave_group))
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                leaveGroup(groupInfo);
                            }
                        }
                )
                .setNegativeButton(R.string.btn_cancel, null)
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
    }

    /**
     * The progress dialog is not dismissed here; LeaveGroupHandler receives the outcome.
     */
    public void leaveGroup(GroupInfo group) {
        showProgressDialog();
        AccountManager
                .getInstance()
                .kickFromChatroom(
                        new LeaveGroupHandler(this, group, account),
                        account,
                        PreferenceUtil.getInstance().getToken(
                                account), group.getId(),
                        account);
    }

    private void onClickTxtAddFav() {
        // The flag is flipped in memory and then persisted. The label then offers the opposite
        // action: a favorite room shows "remove".
        groupInfo.setFavorite(!groupInfo.getFavorite());
        dbManager.updateGroupFavorite(groupInfo);
        if (groupInfo.getFavorite()) {
            textAddFav.setText(R.string.btn_remove_favorite);
            showEnableFavoriteImgBtn();
        } else {
            textAddFav.setText(R.string.btn_add_favorite);
            showDisableFavoriteImgBtn();
        }
    }

    /**
     * Each icon helper skips a null button, so it can run before the menu views are bound.
     */
    private void showEnableFavoriteImgBtn() {
        if (favoriteImgBtn != null) {
            favoriteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_fav_s));
        }
    }

    private void showDisableFavoriteImgBtn() {
        if (favoriteImgBtn != null) {
            favoriteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_fav));
        }
    }

    private void showEnableMuteImgBtn() {
        if (muteImgBtn != null) {
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_mute_s));
        }
    }

    private void showDisableMuteImgBtn() {
        if (muteImgBtn != null) {
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_mute));
        }
    }

    private void setDefaultFireImgBtn() {
        if (chatGalleryBtn != null) {
            chatGalleryBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_gallery));
        }
    }

    private void setDefaultAddMemberImgBtn() {
        if (addMemberImgBtn != null) {
            addMemberImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_add_member));
        }
    }

    private void setDefaultSettingImgBtn() {
        if (settingImgBtn != null) {
            settingImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_settings));
        }
    }

    private void setDefaultMemberImgBtn() {
        if (memberImgBtn != null) {
            memberImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_member));
        }
    }

    private void setDefaultLeaveImgBtn() {
        if (leaveImgBtn != null) {
            leaveImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_leave));
        }
    }

    private void setDefaultClearImgBtn() {
        if (deleteImgBtn != null) {
            deleteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_delete));
        }
    }

    private void setDefaultSearchImgBtn() {
        if (searchImgBtn != null) {
            searchImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_icon_chat_search));
        }
    }

    private void onClickTxtMute() {
        handleClickMute();
        setHeader();
    }

    /**
     * When muted, a duration of 0 clears the mute. Otherwise the bottom sheet picks a duration.
     * setHeader runs right after, before the sheet returns a choice.
     */
    private void handleClickMute() {
        if (Tools.isMute(groupInfo)) {
            updateKeepMuteMillisecond(0);
        } else {
            showMuteBottomSheet();
        }
    }

    private void onClickBtnMoreFunction() {
        // Does nothing with no selection. In the forward menu, 100 messages can be forwarded; 101
        // shows the limit dialog. Any other menu state offers deletion instead.
        if (adapter.getSelectedMessage().size() > 0) {
            if (currentState == MenuState.ForwardMenu) {
                if (adapter.getSelectedMessage().size() > 100)
                    showForwardLimitDialog();
                else
                    goForwardActivity(adapter.getSelectedMessage());
            } else {
                showDeleteSelectionDialog(adapter.getSelectedMessage());
            }
        }
    }

    private void onClickBtnScrollToBottom() {
        adapter.highLightTargetMessage(false, 0);
        // The list is only reused when nothing is unread and the newest message is already loaded.
        // Otherwise it reloads from the bottom. Either way the highlight is cleared and the
        // not-from-newest flag is reset.
        if (unreadCount == 0 && isAddNewestMessage) {
            adapter.notifyDataSetChanged();
            messageList.setSelection(adapter.getCount() - 1);
            Log.d(TAG, "onClickBtnScrollToBottom");
        } else {
            refreshToBottom();
        }
        textNewMessageCount.setVisibility(View.GONE);
        isLoadDataNotFromNewest = false;
    }

    /**
     * The database is written before the in-memory object. Turning burn off also zeroes the
     * read-to-delete time in both places. Turning it on keeps whatever time was stored.
     */
    private void switchBurnToDelete() {
        boolean currentSwitch = groupInfo.getBurn_msg_switch();
        boolean newSwitch = !currentSwitch;
        dbManager.setGroupBurnMsgSwitch(newSwitch, groupInfo.getId());
        groupInfo.setBurn_msg_switch(newSwitch);
        if (!newSwitch) {
            groupInfo.setRead_to_delete_millisecond(0);
            dbManager.updateGroupReadToDeleteMillescond(groupInfo.getId(), 0);
        }
    }

    private void goBurnSettingActivity() {
        Intent intent = new Intent(this, BurnMsgSettingActivity.class);
        // The room is passed as "g" + id, e.g. "g42".
        intent.putExtra("PARAM_ROOM_DATA", "g" + groupInfo.getId());
        goActivityForResult(intent, 24);
    }

    @Override
    protected void goToScheduleDetailPage() {
        Intent scheduleDetailIntent = new Intent(this, ScheduleMessageDetailActivity.class);
        scheduleDetailIntent.putExtra("PARAM_CHATROOM_ID", groupInfo.getId());
        scheduleDetailIntent.putExtra("PARAM_IS_GROUP", true);
        goActivityForResult(scheduleDetailIntent, 76);
    }

    @Override
    protected void goChatroomSettingActivity() {
        Intent intent = new Intent(this, ChatroomSettingActivity.class);
        intent.putExtra("PARAM_ROOM_DATA",
                "g" + groupInfo.getId());
        goActivityForResult(intent, 21);
    }

    private void showForwardLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("").setMessage(getString(R.string.forward_limit));
        builder.setPositiveButton(getString(R.string.btn_ok), null).show();
    }
}
