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

/**
 * Chat room screen for one group; it is its own listener for clicks, list scrolling, MQTT and web
 * socket messages, calendar date search and the message adapter's events.
 */
public class AnonymousRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack
    , OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {

    private static final String TAG;

    public GroupInfo groupInfo;
    private GroupChatMessageAdapter adapter;
    private SecureCommDBManager dbManager;
    private int unreadCount = 0;
    private ImageButton favoriteImgBtn, chatGalleryBtn;
    private boolean isAddNewestMessage;

    //search
    private SearchView searchView;
    private TextView searchNumber, searchTotal, searchYear, searchMonth;
    private ImageButton btnSearchByDate, btnSearchUp, btnSearchDown, muteImgBtn, settingImgBtn, leaveImgBtn, deleteImgBtn, addMemberImgBtn, memberImgBtn, searchImgBtn;
    private RecyclerView searchResult;
    private boolean fNeedRefreshContact = false;
    private int mCurrentSearchPosition = -1;
    private TextView textAddFav;
    private boolean isLoadDataNotFromNewest;
    CalendarView mCalendarView;

    //Post
    private void refreshPostCard(ArrayList<PostBean> postData) {
        // Both flags are reset on every call. If mPostCardRecyclerView is null they stay false,
        // but setPostImage still runs.
        this.mPostData = postData;
        mHasNewPost = false;
        mShowNewPost = false;
        if (null != mPostCardRecyclerView) {
            if (null == mPostCardAdapter) {
                // Edit rights are decided only when the adapter is first built. Later calls keep
                // the existing adapter and only refresh read times.
                boolean isShowEditPost = Tools.isAdmin(groupInfo, account) || AdminLevelUtil.isAddEditPost(groupInfo.getAdminLevel());
                mPostCardAdapter = new PostCardAdapter(this, postData, account, this, false, isShowEditPost);
                mPostCardRecyclerView.setAdapter(mPostCardAdapter);

            } else {
                refreshPostReadTime();
            }

            for (PostBean post : postData) {
                // A post counts as new only if it was modified after it was last read, was not
                // written by this account, and was modified within the last week: 60*60*24*7*1000
                // = 604,800,000 ms.
                boolean isOneWeekBefore = SyncTimeUtil.getTime() - post.getModifyTime() > 60 * 60 * 24 * 7 * 1000L;
                if (post.getModifyTime() > post.getReadTime() && !post.isOwnerAccount() && !isOneWeekBefore) {
                    mHasNewPost = true;
                    // If the post was modified within the last 3 days (259,200,000 ms), the post
                    // menu is also opened. The loop stops at the first such post, since both flags
                    // are then settled. A post edited 5 days ago only sets mHasNewPost.
                    if (post.getModifyTime() + 3 * 24 * 60 * 60 * 1000L > SyncTimeUtil.getTime()) {
                        mShowNewPost = true;
                        break;
                    }
                }
            }
        }
        setPostImage();
        if (mShowNewPost) {
            showMenu(MenuState.PostMenu);
        }
    }

    private int getNoDisturbIconType(GroupInfo group) {
        boolean isMute = Tools.isMute(group);
        // No-disturb wins over mute, checked under the key "chatroom#" + group id. Returns 1 for
        // no-disturb, 2 for muted only, and 0 for neither.
        boolean isNoDisturb = NotifyUtil.checkTargetNoDisturb("chatroom#" + group.getId(), account);
        return isNoDisturb ? 1 : isMute ? 2 : 0;
    }

    // click event
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.txtShareContact:
                Intent intent = new Intent(this, ShareContactActivity.class);
                intent.putExtra("PARAM_ROOM_DATA_STR", "");
                goActivityForResult(intent, 26);
                break;

            case R.id.favoriteLayout:
                onClickTxtAddFav();
                break;


            case R.id.leaveLayout:
                onClickTxtLeave();
                break;

            case R.id.memberLayout:
                onClickTxtMemverList();
                break;

            case R.id.groupMemberButtonArrow:
                onClickTxtMemverList();
                break;

            case R.id.addMemberLayout:
                fNeedRefreshContact = true;
                showMenu(MenuState.Normal);
                goInviteActivity();
                break;

            case R.id.settingLayout:
                showMenu(MenuState.Normal);
                goChatroomSettingActivity();
                break;

            case R.id.title_frame:
                showGroupMemberList();
                break;

            case R.id.frameIllegalAlert:
                FunctionViewUtil.getInstance().showIllegalAlert(this, true, null);
                break;

            case R.id.unreadInfo:
                messageList.setSelection(messageList.getAdapter().getCount() - 1);
                break;

            case R.id.btn_scroll_to_bottom:
                onClickBtnScrollToBottom();
                break;

            case R.id.btnMoreFunction:
                onClickBtnMoreFunction();
                break;

            case R.id.searchLayout:
                showSearchLayout();
                break;

            case R.id.muteLayout:
                onClickTxtMute();
                break;

            case R.id.cardViewPost: {
                int position = mPostCardRecyclerView.getChildLayoutPosition(view);
                // Position 0, or a card of view type -2, starts a new post. Position 1 opens the
                // tutorial until the prompt has been seen. The last card opens the full post list
                // when the adapter shows a "more" item.
                if (position == 0 || mPostCardAdapter.getItemViewType(position) == -2){
                    createPostAction();
                } else {
                    if (!PreferenceUtil.getInstance().getHasCreatePostOrSeenNewFeaturePrompt() && position == 1) {
                        // The post list is put into GlobalData before the detail page is launched.
                        GlobalData.getInstance(account).setPostBeanList(mPostData);
                        gotoPostDetailActivity(0, true);
                    } else if (mPostCardAdapter.isShowMoreItem() && position == mPostCardAdapter.getItemCount() - 1) {
                        Intent postCardListIntent = new Intent(this, PostListActivity.class);
                        postCardListIntent.putExtra("EXTRA_ROOM_ID", String.valueOf(groupInfo.getId()));
                        postCardListIntent.putExtra("EXTRA_POST_TARGET", groupInfo.getGroupName());
                        goActivityForResult(postCardListIntent, 43);
                    } else {
                        // Cards before the posts shift the position by getOffset(). A position
                        // outside mPostData falls back to the tutorial detail page with note id 0.
                        if (position - mPostCardAdapter.getOffset() >= 0 && position - mPostCardAdapter.getOffset() < mPostData.size()){
                            PostBean post = mPostData.get(position - mPostCardAdapter.getOffset());
                            GlobalData.getInstance(account).putPostBean(post);
                            GlobalData.getInstance(account).setPostBeanList(mPostData);
                            gotoPostDetailActivity(post.getNoteId(),false);
                        } else {
                            GlobalData.getInstance(account).setPostBeanList(mPostData);
                            gotoPostDetailActivity(0, true);
                        }

                    }
                }
                break;
            }
            case R.id.btnPostDisplay:
                MenuState state = currentState == MenuState.PostMenu ? MenuState.Normal : MenuState.PostMenu;
                showMenu(state);
                break;

            case R.id.btnRtcCall:
                String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
                // Without camera and microphone permission, permission is requested instead of
                // showing the call dialog.
                if (!PermissionUtil.checkPermission(this, permissions)) {
                    useOutsideApp = true;
                    PermissionUtil.askPermission(this, permissions, 0);
                } else {
                    showGroupCallConfirmDialog();
                }
                break;

            case R.id.btnSearchByDate:
                // Opening the calendar clears the text query and hides the result counter and the
                // up/down buttons. Closing it only hides the calendar and refocuses the search
                // field.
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
                break;

            case R.id.btnSearchUp:
                // mCurrentSearchPosition starts at -1. Up reaches index 0 first, and Down does
                // nothing until the index is at least 1.
                if (mCurrentSearchPosition + 1 < searchResult.getChildCount()) {
                    highlightSearchResultMessage(mCurrentSearchPosition + 1);
                }
                break;

            case R.id.btnSearchDown:
                if (mCurrentSearchPosition - 1 >= 0) {
                    highlightSearchResultMessage(mCurrentSearchPosition - 1);
                }
                break;

            case R.id.mainFrame: {
                // The adapter position is read now. The highlight runs 100 ms later, after the
                // search bar changes below have been made.
                int position = searchResult.getChildAdapterPosition(view);
                searchView.clearFocus();
                btnSearchUp.setVisibility(View.VISIBLE);
                btnSearchDown.setVisibility(View.VISIBLE);
                searchNumber.setVisibility(View.VISIBLE);
                searchTotal.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> highlightSearchResultMessage(position), 100);
                break;
            }

            case R.id.chatGalleryLayout:{
                showMenu(MenuState.Normal);
                goChatGalleryActivity();
            } break;

            case R.id.deleteLayout:{
                this.clearAllChatMessage();
            } break;

            default:
                break;
        }
    }

    private void goChatGalleryActivity() {
        Intent intent = new Intent(this, ChatGalleryActivity.class);
        intent.putExtra("PARAM_GROUP_ID", groupInfo.getId());
        // The title passed on is the header text as currently shown.
        intent.putExtra("PARAM_TEXT_TITLE",  textTitle.getText().toString());
        startActivityForResult(intent, 53);
    }

    private void gotoPostDetailActivity(long postId, boolean showTutorial) {
        String roomId = String.valueOf(groupInfo.getId());
        Intent postIntent = new Intent(this, PostDetailActivity.class);
        postIntent.putExtra("EXTRA_POST_TARGET", groupInfo.getGroupName());
        postIntent.putExtra("PARAM_POST_NOTE_ID", postId);
        postIntent.putExtra("EXTRA_ROOM_ID", roomId);
        postIntent.putExtra("EXTRA_SHOW_TUTORIAL", showTutorial);
        goActivityForResult(postIntent, 41);
    }

    /**
     * Used when only a room id is known: the target title is empty and no tutorial flag is sent.
     * Both overloads use request code 41.
     */
    private void gotoPostDetailActivity(long postId, String roomId) {
        Intent postIntent = new Intent(this, PostDetailActivity.class);
        postIntent.putExtra("EXTRA_POST_TARGET", "");
        postIntent.putExtra("PARAM_POST_NOTE_ID", postId);
        postIntent.putExtra("EXTRA_ROOM_ID", roomId);
        goActivityForResult(postIntent, 41);
    }

    private void clearAllChatMessage() {
        GroupInfo curGroupInfo = groupInfo;
        String title = curGroupInfo.getGroupName();
        String alertMsg = getString(R.string.clear_chats_dialog_alert, title);

        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(R.string.btn_delete)
                .setMessage(alertMsg)
                .setPositiveButton(R.string.btn_delete, (dialog, which) -> {
                    // Reads groupInfo when the button is pressed, not the curGroupInfo captured
                    // for the title.
                    deleteGroup(groupInfo);
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    /**
     * Deletes the stored messages for one group id. When sync delete is on, the queue id "g-" + id
     * is sent with the synced clock time. The view reloads afterwards either way.
     */
    public void deleteGroup(GroupInfo selectedGroup) {
        ArrayList<Long> groupList = new ArrayList<>();
        groupList.add(selectedGroup.getId());
        dbManager.deleteGroupMessageByGroupId(groupList);

        // sync delete chatroom message
        if (Tools.getSyncDelete(account)) {
            ArrayList<String> syncQueueIds = new ArrayList<>();
            syncQueueIds.add("g-" + selectedGroup.getId());
            RedoHandler.getInstance(account).sendSyncDeletedChatroom(syncQueueIds, SyncTimeUtil.getTime());
        }

        refresh();
    }
    private void onClickTxtPhoto() {
        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Storage permission is checked first. While a voice recording is running, the picker is
        // not opened. useOutsideApp is set before the external picker starts.
        if (!PermissionUtil.checkPermission(this, permissions)) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, permissions, 0);
            return;
        }

        // can not select image when voice recording
        if (recordUtil != null && recordUtil.isRecording()) {
            return;
        }

        useOutsideApp = true;
        PictureUtil.launchImageAppFromChatRoom(this);
    }


    private void onClickTxtMemverList() {
        showMenu(MenuState.Normal);

        // The group is set on DataManager before GroupContactActivity starts. fNeedRefreshContact
        // marks contacts for a refresh.
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(this, GroupContactActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        goActivityForResult(intent, 16);
        fNeedRefreshContact = true;
    }

    private void onClickTxtLeave() {
        new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(getString(R.string.confirm_leave_group))
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveGroup(groupInfo);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
    }

    public void leaveGroup(GroupInfo curGroup) {
        // The progress dialog is shown before the request. LeaveGroupHandler receives the result
        // together with this activity and the group.
        showProgressDialog();
        AccountManager.getInstance().kickFromChatroom(new LeaveGroupHandler(this, curGroup, account), account, PreferenceUtil.getInstance().getToken(account), curGroup.getId(), account);
    }

    private void onClickTxtAddFav() {
        // The flag is flipped in memory before it is saved. The label then offers the opposite
        // action.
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

    private void showEnableFavoriteImgBtn() {
        if (null != favoriteImgBtn) {
            favoriteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_fav_s));
        }
    }

    private void showDisableFavoriteImgBtn() {
        if (null != favoriteImgBtn) {
            favoriteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_fav));
        }
    }

    private void showEnableMuteImgBtn() {
        if (null != muteImgBtn) {
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_mute_s));
        }
    }

    private void showDisableMuteImgBtn() {
        if (null != muteImgBtn) {
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_mute));
        }
    }

    private void setDefaultFireImgBtn() {
        if (null != chatGalleryBtn) {
            chatGalleryBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_gallery));
        }
    }

    private void setDefaultAddMemberImgBtn() {
        if (null != addMemberImgBtn) {
            addMemberImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_add_member));
        }
    }

    private void setDefaultSettingImgBtn() {
        if (null != settingImgBtn) {
            settingImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_settings));
        }
    }

    private void setDefaultMemberImgBtn() {
        if (null != memberImgBtn) {
            memberImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_member));
        }
    }

    private void setDefaultLeaveImgBtn() {
        if (null != leaveImgBtn) {
            leaveImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_leave));
        }
    }

    private void setDefaultClearImgBtn() {
        if (null != deleteImgBtn) {
            deleteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_delete));
        }
    }

    private void setDefaultSearchImgBtn() {
        if (null != searchImgBtn) {
            searchImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_icon_chat_search));
        }
    }

    private void onClickTxtMute() {
        handleClickMute();
        setHeader();
    }

    private void handleClickMute() {
        // Tapping while muted unmutes at once by setting the keep-mute time to 0. Otherwise the
        // bottom sheet is shown.
        if (Tools.isMute(groupInfo)) {
            updateKeepMuteMillisecond(0L);

        } else {
            showMuteBottomSheet();
        }
    }

    private void onClickBtnMoreFunction() {
        if (adapter.getSelectedMessage().size() > 0) {
            if (currentState == MenuState.ForwardMenu) {
                // In forward mode, up to 100 selected messages are forwarded, and 101 or more show
                // the limit dialog. Outside forward mode, the selection goes to the delete dialog.
                // Nothing happens with an empty selection.
                if (adapter.getSelectedMessage().size() > 100) {
                    showForwardLimitDialog();
                } else {
                    goForwardActivity(adapter.getSelectedMessage());
                }
            } else {
                showDeleteSelectionDialog(adapter.getSelectedMessage());
            }
        }
    }

    private void onClickBtnScrollToBottom() {
        adapter.highLightTargetMessage(false, 0);
        // With unread messages, or when the newest messages are not loaded, the list is reloaded
        // from the bottom. Otherwise the loaded list is only scrolled to its last row. The
        // highlight is cleared first in both cases.
        if (unreadCount != 0 || !isAddNewestMessage) {
            refreshToBottom();

        } else {
            adapter.notifyDataSetChanged();
            messageList.setSelection(adapter.getCount() - 1);
            Log.d(TAG, "onClickBtnScrollToBottom");
        }

        textNewMessageCount.setVisibility(View.GONE);
        isLoadDataNotFromNewest = false;
    }

    private void switchBurnToDelete() {
        // The switch is inverted, saved to the database, then mirrored in groupInfo. Turning it
        // off also resets the read-to-delete time to 0 in both places.
        boolean isBurn = !groupInfo.getBurn_msg_switch();
        dbManager.setGroupBurnMsgSwitch(isBurn, groupInfo.getId());
        groupInfo.setBurn_msg_switch(isBurn);
        if (!isBurn) {
            groupInfo.setRead_to_delete_millisecond(0L);
            dbManager.updateGroupReadToDeleteMillescond(groupInfo.getId(), 0L);
        }
    }

    private void goBurnSettingActivity() {
        Intent intent = new Intent(this, BurnMsgSettingActivity.class);
        // Room data is the group id prefixed with "g", the same form goChatroomSettingActivity
        // uses.
        intent.putExtra("PARAM_ROOM_DATA", "g" + groupInfo.getId());
        goActivityForResult(intent, 24);
    }

    @Override
    protected void goToScheduleDetailPage() {
        Intent intent = new Intent(this, ScheduleMessageDetailActivity.class);
        intent.putExtra("PARAM_CHATROOM_ID", groupInfo.getId());
        intent.putExtra("PARAM_IS_GROUP", true);
        goActivityForResult(intent, 76);
    }

    @Override
    protected void goChatroomSettingActivity() {
        Intent intent = new Intent(this, ChatroomSettingActivity.class);
        intent.putExtra("PARAM_ROOM_DATA", "g" + groupInfo.getId());
        goActivityForResult(intent, 21);
    }

    private void showForwardLimitDialog() {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getString(R.string.forward_limit))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }
}
