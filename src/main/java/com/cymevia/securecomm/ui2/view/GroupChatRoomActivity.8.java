package com.cymevia.securecomm.ui2.view;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.GroupChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group chat screen. It binds one GroupInfo to the message list, the action menu in the bottom
 * sheet, the post cards, pinned messages and the saved input draft.
 */
public class GroupChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack,
        OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener,
        GroupChatMessageAdapter.EventListener {

    private static final String TAG;

    public GroupInfo groupInfo;

    private GroupChatMessageAdapter adapter;

    private SecureCommDBManager dbManager;

    private LinearLayout favoriteLayout;
    private LinearLayout muteLayout;
    private LinearLayout chatGalleryLayout;
    private LinearLayout addMemberLayout;
    private LinearLayout settingLayout;
    private LinearLayout memberLayout;
    private LinearLayout leaveLayout;
    private LinearLayout deleteLayout;
    private LinearLayout searchLayout;
    private ImageButton favoriteImgBtn;
    private ImageButton muteImgBtn;
    private ImageButton chatGalleryBtn;
    private ImageButton addMemberImgBtn;
    private ImageButton settingImgBtn;
    private ImageButton memberImgBtn;
    private ImageButton leaveImgBtn;
    private ImageButton deleteImgBtn;
    private ImageButton searchImgBtn;
    private ImageButton groupMemberButtonArrow;

    private View parentView;

    private RecyclerView groupMemberRecycleView;

    private TextView textAddFav;
    private TextView textMute;
    private TextView textInvite;
    private TextView textLeave;
    private TextView txtClearAll;
    private TextView textChatroomSetting;
    private TextView textMember;
    private TextView txtBurnAfterRead;

    private Handler mHandler;

    // 訊息 edittext 上方收到訊息顯示狀態
    private TextView textUnreadCount;

    // 檢舉視窗
    private TextView titleIllegalAlert;
    private ViewGroup frameIllegalAlert;

    private BottomSheetBehavior mBehavior;

    private View bottomSheet;

    /**
     * Rebinds the whole screen to the current groupInfo. It recreates the adapter, restores
     * favorite, mute and draft state, reloads post cards and pins, and redraws the wallpaper.
     */
    private void setGroupChatRoomData() {
        setHeader();

        adapter = new GroupChatMessageAdapter(this, groupInfo.getId(), client, account);
        messageList.setAdapter(adapter);
        adapter.setListener(this);

        if(groupInfo.getFavorite()){
            textAddFav.setText(R.string.btn_remove_favorite);
            showEnableFavoriteImgBtn();
        }else{
            textAddFav.setText(R.string.btn_add_favorite);
            showDisableFavoriteImgBtn();
        }

        if(Tools.isMute(groupInfo)){
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        }else{
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }

        showNoDisturbIcon(getNoDisturbIconType(groupInfo));

        // The draft is stored as a JSON object string. A non-empty value that is not a JSON
        // object, or one that lacks "type", throws here and aborts the rest of this method.
        if (!groupInfo.getInputText().isEmpty()) {
            JsonObject obj = new JsonParser().parse(groupInfo.getInputText()).getAsJsonObject();
            // getAsInt is widened to long. Only the value 1 takes the record-menu branch, and
            // every other value is treated as a text draft that must carry "text".
            long type = obj.get("type").getAsInt();
            if (type == 1) {
                currentState = MenuState.RecordMenu;
                btnRecord.setVisibility(View.GONE);
                btnSend.setVisibility(View.GONE);
                if (btnSendBurn != null) {
                    btnSendBurn.setVisibility(View.GONE);
                }
                imgClose.setVisibility(View.VISIBLE);
                if (reminderDownContainer != null) {
                    reminderDownContainer.setVisibility(View.GONE);
                }
                // mHandler must be assigned before this runs. The keyboard is hidden 200 ms later
                // instead of at once, after the record menu has replaced the input.
                mHandler.postDelayed(() -> {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
                }, 200);
            } else {
                String text = obj.get("text").getAsString();
                // A whitespace-only draft is not restored, so the input keeps its default button
                // state.
                if (text.trim().length() > 0) {
                    editMessage.setText(obj.get("text").getAsString());
                    editMessage.setSelection(editMessage.getText().length());
                    btnRecord.setVisibility(View.GONE);
                    handleBurnRelatedUI();
                    imgClose.setVisibility(View.GONE);
                    if (showTextSizeReminder && reminderDownContainer != null && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
                        reminderDownContainer.setVisibility(View.VISIBLE);
                    }
                }
            }

        }

        LinearLayoutManager mLayoutManager1 = new LinearLayoutManager(this);
        mLayoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
        mPostCardRecyclerView.setLayoutManager(mLayoutManager1);
        mPostCardRecyclerView.setItemAnimator(mItemAnimator);
        // The post hint is shown once. The flag is saved right after, so later openings skip it
        // until the preference is cleared.
        if(!PreferenceUtil.getInstance().getHasHintPost() && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
            FunctionViewUtil.getInstance().showPostHint(this);
            PreferenceUtil.getInstance().setHasHintPost(true);
        }

        getPostCardData();

        // Sets the read-to-delete selector from the group's stored value in milliseconds.
        super.onSetReadToDeleteSelectButton(groupInfo.getRead_to_delete_millisecond());

        // 置頂功能
        createPinMessage(groupInfo.getId(),this,true);

        updateChatWallpaper(true);
    }

    @Override
    protected void initView() {
        // Called before super.initView(), ahead of any view setup.
        SyncTimeUtil.getTime();

        super.initView();
        setSupportActionBar(toolbar);

        backBtn.setVisibility(View.VISIBLE);
        setHeader();

        favoriteLayout = findViewById(R.id.favoriteLayout);
        muteLayout = findViewById(R.id.muteLayout);
        chatGalleryLayout = findViewById(R.id.chatGalleryLayout);
        addMemberLayout = findViewById(R.id.addMemberLayout);
        settingLayout = findViewById(R.id.settingLayout);
        memberLayout = findViewById(R.id.memberLayout);
        leaveLayout = findViewById(R.id.leaveLayout);
        deleteLayout = findViewById(R.id.deleteLayout);
        searchLayout = findViewById(R.id.searchLayout);
        favoriteImgBtn = findViewById(R.id.favoriteImgBtn);
        muteImgBtn = findViewById(R.id.muteImgBtn);
        chatGalleryBtn = findViewById(R.id.chatGalleryBtn);
        addMemberImgBtn = findViewById(R.id.addMemberImgBtn);
        settingImgBtn = findViewById(R.id.settingImgBtn);
        memberImgBtn = findViewById(R.id.memberImgBtn);
        leaveImgBtn = findViewById(R.id.leaveImgBtn);
        deleteImgBtn = findViewById(R.id.deleteImgBtn);
        searchImgBtn = findViewById(R.id.searchImgBtn);
        groupMemberRecycleView = findViewById(R.id.groupMemberRecycleView);

        // 新增RecyclerView item的資訊
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        groupMemberRecycleView.setLayoutManager(mLayoutManager);
        groupMemberRecycleView.setHasFixedSize(true);

        groupMemberButtonArrow = findViewById(R.id.groupMemberButtonArrow);
        groupMemberButtonArrow.setOnClickListener(this);

        // 起始先設為 default way
        setDefaultFireImgBtn();
        setDefaultAddMemberImgBtn();
        setDefaultSettingImgBtn();
        setDefaultMemberImgBtn();
        setDefaultLeaveImgBtn();
        setDefaultClearImgBtn();
        setDefaultSearchImgBtn();

        // textview 和 icon 區塊的按鈕在cover一層
        favoriteImgBtn.setClickable(false);
        muteImgBtn.setClickable(false);
        chatGalleryBtn.setClickable(false);
        addMemberImgBtn.setClickable(false);
        settingImgBtn.setClickable(false);
        memberImgBtn.setClickable(false);
        leaveImgBtn.setClickable(false);
        deleteImgBtn.setClickable(false);
        searchImgBtn.setClickable(false);

        bottomSheet = findViewById(R.id.bottomSheet);
        mBehavior = BottomSheetBehavior.from(bottomSheet);

        // handleMemberBubbleColor runs 50 ms later on Schedulers.single(), not on the main thread.
        // Any view change inside it must be posted back to the UI thread.
        Observable.timer(50, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.single())
                .subscribe(aLong -> {
                    handleMemberBubbleColor();
                });

        // setGroupChatRoomData builds a fresh adapter again. The listener is set on each new
        // instance, because the old one is dropped from messageList.
        adapter = new GroupChatMessageAdapter(this, groupInfo.getId(), client, account);
        messageList.setAdapter(adapter);
        adapter.setListener(this);

        parentView = findViewById(android.R.id.content);

        txtBurnAfterRead = findViewById(R.id.txtChatGallery);
        txtBurnAfterRead.setClickable(false);
        // Each text view has to be looked up before the favorite and mute state below sets its
        // text. Moving these lookups after that code would dereference null fields.
        textAddFav = findViewById(R.id.txtAddFav);
        textAddFav.setClickable(false);
        textInvite = findViewById(R.id.txtInvite);
        textInvite.setClickable(false);
        txtClearAll = findViewById(R.id.txtClearAll);
        txtClearAll.setClickable(false);

        if(groupInfo.getFavorite()){
            textAddFav.setText(R.string.btn_remove_favorite);
            showEnableFavoriteImgBtn();
        }else{
            textAddFav.setText(R.string.btn_add_favorite);
            showDisableFavoriteImgBtn();
        }

        textLeave = findViewById(R.id.txtLeave);
        textLeave.setClickable(false);
        textMute = findViewById(R.id.txtMute);
        textMute.setClickable(false);
        if(Tools.isMute(groupInfo)){
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        }else{
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }
        showNoDisturbIcon(getNoDisturbIconType(groupInfo));

        textChatroomSetting = findViewById(R.id.textChatroomSetting);
        textChatroomSetting.setClickable(false);
        textMember = findViewById(R.id.txtMemberList);
        textMember.setClickable(false);

        if (!groupInfo.getInputText().isEmpty()) {
            JsonObject obj = new JsonParser().parse(groupInfo.getInputText()).getAsJsonObject();
            long type = obj.get("type").getAsInt();
            if (type == 1) {
                currentState = MenuState.RecordMenu;
                btnRecord.setVisibility(View.GONE);
                btnSend.setVisibility(View.GONE);
                if (btnSendBurn != null) {
                    btnSendBurn.setVisibility(View.GONE);
                }
                imgClose.setVisibility(View.VISIBLE);
                if (reminderDownContainer != null) {
                    reminderDownContainer.setVisibility(View.GONE);
                }
                mHandler.postDelayed(() -> {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
                }, 200);
            } else {
                String text = obj.get("text").getAsString();
                if (text.trim().length() > 0) {
                    editMessage.setText(obj.get("text").getAsString());
                    editMessage.setSelection(editMessage.getText().length());
                    btnRecord.setVisibility(View.GONE);
                    handleBurnRelatedUI();
                    imgClose.setVisibility(View.GONE);
                    if (showTextSizeReminder && reminderDownContainer != null && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
                        reminderDownContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        textDate = findViewById(R.id.textDate);

        textUnreadCount = findViewById(R.id.unreadInfo);

        mPostCardRecyclerView = findViewById(R.id.postCardView);
        mPostCardRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager1 = new LinearLayoutManager(this);
        mLayoutManager1.setOrientation(LinearLayoutManager.HORIZONTAL);
        mPostCardRecyclerView.setLayoutManager(mLayoutManager1);
        mPostCardRecyclerView.setItemAnimator(mItemAnimator);

        frameIllegalAlert = findViewById(R.id.frameIllegalAlert);

        titleIllegalAlert = findViewById(R.id.titleIllegalAlert);
        if(!PreferenceUtil.getInstance().getHasHintPost() && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
            FunctionViewUtil.getInstance().showPostHint(this);
            PreferenceUtil.getInstance().setHasHintPost(true);
        }

        initSearchFunction();

        // Only a relation of 1 loads post cards, pins and wallpaper. Any other value shows the
        // invite dialog and hides quick chat instead.
        if(groupInfo.getRelation() != 1){
            showGroupInviteDialog();
            quickChatGoneMode();
        }else{
            handleUiInit();
        }
    }

    /**
     * This is the data-loading part of setGroupChatRoomData, used once the user is a member
     * (relation 1).
     */
    private void handleUiInit() {
        getPostCardData();
        createPinMessage(groupInfo.getId(),this,true);
        updateChatWallpaper(true);
    }


    /**
     * Fetches one post by id and opens its detail screen. Status 1 opens the post, 800 shows a
     * not-found dialog, any other status shows its code as a toast. A parse error shows -2 and a
     * failed request shows -1.
     */
    private void getNewPostDataAndGotoPostDetailActivity(long noteYes) {
        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                JSONObject result = (JSONObject) response;
                try {
                    int status = result.getInt("status");
                    if (status == 1) {
                        PostBean postBean;
                        JSONObject note =  result.getJSONObject("note");
                        long noteId = note.getLong("noteId");
                        String roomId = note.getString("roomId");
                        long creatorId = note.getLong("creatorId");
                        String creatorName = note.getString("creatorName");
                        String payload = note.getString("payload");
                        int postClass = note.getInt("class");
                        long createTime = note.getLong("createTime");
                        long modifyTime = note.getLong("modifyTime");
                        long expireTime = note.getLong("expireTime");
                        int likeCount = 0;
                        boolean isLiked = false;
                        // likeCount and isLiked are optional and default to 0 and false. The other
                        // note fields are required, and a missing one ends in the -2 toast.
                        if (note.has("likeCount")) {
                            likeCount = note.getInt("likeCount");
                        }
                        if (note.has("isLiked")) {
                            isLiked = note.getBoolean("isLiked");
                        }
                        ArrayList<PostFileBean> list = new ArrayList<>();
                        // "files" must be present, even as an empty array. Each entry needs all
                        // six fields or the whole post is dropped with the -2 toast.
                        JSONArray files = note.getJSONArray("files");
                        if (files != null && files.length() > 0) {
                            JSONObject obj;
                            long id;
                            String objectId;
                            long fileCreatorId;
                            String filename;
                            long size;
                            long fileCreateTime;
                            for (int i = 0; i < files.length(); i++) {
                                obj = files.getJSONObject(i);
                                id = obj.getLong("noteId");
                                objectId = obj.getString("objectId");
                                fileCreatorId = obj.getLong("creatorId");
                                filename = obj.getString("filename");
                                size = obj.getLong("size");
                                fileCreateTime = obj.getLong("createTime");

                                list.add(new PostFileBean(id, objectId, fileCreatorId, filename, size, fileCreateTime));
                            }
                        }

                        // A post counts as the user's own when its creator id equals this
                        // account's id. Own posts carry no Contact.
                        boolean isMine = PreferenceUtil.getInstance().getAccountId(account) == creatorId;

                        Contact contact = isMine ? null : getOrCreateContact(creatorName, creatorId);

                        long readTime = SecureCommDBManager.getInstance(account).getPostReadTime(noteId);

                        postBean = new PostBean(noteId, roomId, creatorId, payload, null, postClass, createTime, modifyTime, list, contact, readTime, isMine, likeCount, isLiked, expireTime);
                        ArrayList<PostBean> tmp = new ArrayList<>();
                        tmp.add(postBean);

                        // The bean is stored and the post list is replaced by a one-item list, so
                        // the detail screen sees only this post.
                        GlobalData.getInstance(account).putPostBean(postBean);
                        GlobalData.getInstance(account).setPostBeanList(tmp);

                        hideProgressDialog();
                        gotoPostDetailActivity(noteId, roomId);
                    } else if (status == 800) {
                        hideProgressDialog();
                        // The dialog is built on the UI thread. The empty title leaves only the
                        // not-found message visible.
                        runOnUiThread(() -> new AlertDialog.Builder(GroupChatRoomActivity.this)
                                .setTitle("")
                                .setMessage(getString(R.string.msg_unable_to_find_this_post))
                                .setPositiveButton(getString(R.string.btn_ok), null).show());
                    } else {
                        hideProgressDialog();
                        showErrorToast(status);
                    }
                } catch (Exception e) {
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                hideProgressDialog();
                showErrorToast(-1);
            }
        };


        AccountManager.getInstance().getPost(responseListener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),noteYes);
    }

    /**
     * Looks up the creator by account name. If there is none, it inserts a contact that uses the
     * name as both name fields, then asks the API for the profile. The new contact is returned at
     * once, without waiting for that profile.
     */
    private Contact getOrCreateContact(String creatorName, long creatorId) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(creatorName);
        if(contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(creatorName,creatorName, "", creatorId, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(creatorName);
        }
        return contact;
    }

    /**
     * Loads the room's post cards from the server and falls back to the cached copy when the
     * request fails.
     */
    private void getPostCardData() {
        final String roomId = String.valueOf(groupInfo.getId());
        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                JSONObject result = (JSONObject) response;
                try {
                    int status = result.getInt("status");
                    // "servertime" is read before the status check, so a reply without it lands in
                    // the catch and shows the -2 toast even when status is not 1.
                    long serverTime = result.getLong("servertime");
                    if (status == 1) {
                        // save data to DB
                        dbManager.insertOrReplacePostCache(roomId, response.toString(), serverTime);

                        // transfer data
                        ArrayList<PostBean> list = mPostDataModel.transferPostData(result);

                        // update UI
                        Observable.fromCallable(() -> Tools.isAdmin(groupInfo, account))
                                .subscribeOn(Schedulers.single())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(isAdmin -> {
                                    refreshPostCard(list);
                                });
                    } else {
                        showErrorToast(status);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Get room note list fail json error :" + result.toString());
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.d(TAG, "Get room note list error, read data from cache :" + e.getMessage());
                // api fail, get data from DB
                String postData = dbManager.getPostCacheData(roomId);
                if (postData != null) {
                    JSONObject dataObj = null;
                    try {
                        dataObj = new JSONObject(postData);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    // transfer data
                    ArrayList<PostBean> list = mPostDataModel.transferPostData(dataObj);

                    // update UI
                    Observable.fromCallable(() -> Tools.isAdmin(groupInfo, account))
                            .subscribeOn(Schedulers.single())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(isAdmin -> {
                                refreshPostCard(list);
                            });
                }
            }
        };

        AccountManager.getInstance().getRoomNoteList(responseListener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                String.valueOf(roomId), false, -1L);
    }

    /**
     * Reapplies read times to the current post list and hands the same list back to the card
     * adapter.
     */
    private void refreshPostReadTime() {
        mPostDataModel.refreshReadTime(mPostData);
        mPostCardAdapter.setDataList(mPostData);
    }

}
