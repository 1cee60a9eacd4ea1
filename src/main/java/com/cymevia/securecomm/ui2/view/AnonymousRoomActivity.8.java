package com.cymevia.securecomm.ui2.view;
import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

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
 * Chat room screen for one GroupInfo. groupInfo must be set before initView runs, because nearly
 * every step reads it. What gets loaded depends on getRelation(): post cards, pinned messages and
 * wallpaper load only when it is 1.
 */
public class AnonymousRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {

    private static final String TAG = AnonymousRoomActivity.class.getSimpleName();
    public GroupInfo groupInfo;
    private Handler mHandler;
    private GroupChatMessageAdapter adapter;
    private View parentView;
    private SecureCommDBManager dbManager;
    private LinearLayout favoriteLayout, chatGalleryLayout, addMemberLayout, settingLayout, memberLayout, leaveLayout, muteLayout, deleteLayout, searchLayout;
    private TextView txtBurnAfterRead, textAddFav, textLeave, textInvite, textMute, txtClearAll,
            textChatroomSetting, textMember, textUnreadCount;
    private ImageButton favoriteImgBtn, muteImgBtn, chatGalleryBtn, addMemberImgBtn, settingImgBtn,
            memberImgBtn, leaveImgBtn, deleteImgBtn, groupMemberButtonArrow, searchImgBtn;
    private ViewGroup frameIllegalAlert;
    private TextView titleIllegalAlert;
    private View bottomSheet;
    private BottomSheetBehavior mBehavior;
    private RecyclerView groupMemberRecycleView;

    @Override
    protected void initView() {
        // This runs before super.initView(), so it happens ahead of any view setup done by the
        // base class.
        SyncTimeUtil.getTime();
        super.initView();
        //setting toolbar
        setSupportActionBar(toolbar);

        backBtn.setVisibility(View.VISIBLE);
        setHeader();

        // 底部彈出視窗 (設定)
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
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        groupMemberRecycleView.setLayoutManager(layoutManager);
        groupMemberRecycleView.setHasFixedSize(true);
        groupMemberButtonArrow = findViewById(R.id.groupMemberButtonArrow);
        groupMemberButtonArrow.setOnClickListener(this);

        // 設定Bottom Dialog ImageButton 背景色
        setDefaultFireImgBtn();
        setDefaultAddMemberImgBtn();
        setDefaultSettingImgBtn();
        setDefaultMemberImgBtn();
        setDefaultLeaveImgBtn();
        setDefaultClearImgBtn();
        setDefaultSearchImgBtn();

        // ImageButton 背景色初始化結束後，再設定UnClickable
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

        // handleMemberBubbleColor runs 50 ms later on RxJava's single background thread, not on
        // the main thread.
        Observable<Long> sheetBottomBehaviorDelay = Observable.timer(50, TimeUnit.MILLISECONDS);
        sheetBottomBehaviorDelay.observeOn(Schedulers.single()).subscribe(aLong -> {
            handleMemberBubbleColor();
        });

        // init adapter and listener
        adapter = new GroupChatMessageAdapter(this, groupInfo.getId(), client, account);
        messageList.setAdapter(adapter);
        adapter.setListener(this);

        parentView = findViewById(android.R.id.content);

        txtBurnAfterRead = findViewById(R.id.txtChatGallery);
        txtBurnAfterRead.setClickable(false);

        textAddFav = findViewById(R.id.txtAddFav);
        textAddFav.setClickable(false);

        textInvite = findViewById(R.id.txtInvite);
        textInvite.setClickable(false);

        txtClearAll = findViewById(R.id.txtClearAll);
        txtClearAll.setClickable(false);

        // The label shows the opposite action: a favorite room offers "remove", any other room
        // offers "add".
        if (groupInfo.getFavorite()) {
            textAddFav.setText(R.string.btn_remove_favorite);
            showEnableFavoriteImgBtn();
        } else {
            textAddFav.setText(R.string.btn_add_favorite);
            showDisableFavoriteImgBtn();
        }

        textLeave = findViewById(R.id.txtLeave);
        textLeave.setClickable(false);

        textMute = findViewById(R.id.txtMute);
        textMute.setClickable(false);
        if (Tools.isMute(groupInfo)) {
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        } else {
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }

        int maxTime = getNoDisturbIconType(groupInfo);
        showNoDisturbIcon(maxTime);

        textChatroomSetting = findViewById(R.id.textChatroomSetting);
        textChatroomSetting.setClickable(false);

        textMember = findViewById(R.id.txtMemberList);
        textMember.setClickable(false);

        // The saved draft is a JSON object with an int "type". Type 1 restores the recording menu.
        // Any other type restores "text" only when it is non-blank after trimming. An empty draft
        // string skips restoring entirely, and a non-object string throws from getAsJsonObject.
        if (!groupInfo.getInputText().isEmpty()) {
            JsonObject jsonObject = new JsonParser().parse(groupInfo.getInputText()).getAsJsonObject();
            int type = jsonObject.get("type").getAsInt();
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
                // The soft keyboard is hidden 200 ms later, using imgClose's window token, so the
                // recording menu is left without the keyboard over it.
                mHandler.postDelayed(() -> {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
                }, 200);
            } else {
                if (jsonObject.get("text").getAsString().trim().length() > 0) {
                    editMessage.setText(jsonObject.get("text").getAsString());
                    // Puts the cursor after the restored text so typing continues at the end.
                    editMessage.setSelection(editMessage.getText().length());
                    btnRecord.setVisibility(View.GONE);
                    handleBurnRelatedUI();
                    imgClose.setVisibility(View.GONE);
                    // The text-size reminder needs all three: the feature-prompt flag,
                    // showTextSizeReminder, and a container that exists.
                    if (ConstantUtil.ENABLE_NEW_FEATURE_PROMPT && showTextSizeReminder && reminderDownContainer != null) {
                        reminderDownContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        textDate = findViewById(R.id.textDate);
        textUnreadCount = findViewById(R.id.unreadInfo);

        mPostCardRecyclerView = findViewById(R.id.postCardView);
        mPostCardRecyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mPostCardRecyclerView.setLayoutManager(linearLayoutManager);
        mPostCardRecyclerView.setItemAnimator(mItemAnimator);
        frameIllegalAlert = findViewById(R.id.frameIllegalAlert);
        titleIllegalAlert = findViewById(R.id.titleIllegalAlert);

        // The flag is saved right after the hint is shown, so the post hint appears at most once
        // per installation's preferences.
        if (!PreferenceUtil.getInstance().getHasHintPost() && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
            FunctionViewUtil.getInstance().showPostHint(this);
            PreferenceUtil.getInstance().setHasHintPost(true);
        }

        // 設定搜尋訊息的 Layout View 內容
        initSearchFunction();

        // When relation is not 1, only the invite dialog and quick-chat-gone mode are shown. Post
        // cards, pinned messages and wallpaper are not loaded until handleUiInit runs.
        if ((groupInfo.getRelation() != 1)) {
            showGroupInviteDialog();
            quickChatGoneMode();
        } else {
            handleUiInit();
        }
    }

    private void handleUiInit() {
        getPostCardData();
        createPinMessage(groupInfo.getId(), this, true);
        updateChatWallpaper(true);
    }

    /**
     * Reapplies the initView room state for the current groupInfo with a fresh adapter. Unlike
     * initView, it does not check relation. It also resets the read-to-delete selection from the
     * room's millisecond value.
     */
    private void setGroupChatRoomData() {
        setHeader();

        adapter = new GroupChatMessageAdapter(this, groupInfo.getId(), client, account);
        messageList.setAdapter(adapter);
        adapter.setListener(this);

        if (groupInfo.getFavorite()) {
            textAddFav.setText(R.string.btn_remove_favorite);
            showEnableFavoriteImgBtn();
        } else {
            textAddFav.setText(R.string.btn_add_favorite);
            showDisableFavoriteImgBtn();
        }

        if (Tools.isMute(groupInfo)) {
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        } else {
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }

        int maxTime = getNoDisturbIconType(groupInfo);
        showNoDisturbIcon(maxTime);

        if (!groupInfo.getInputText().isEmpty()) {
            JsonObject jsonObject = new JsonParser().parse(groupInfo.getInputText()).getAsJsonObject();
            int type = jsonObject.get("type").getAsInt();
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
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(imgClose.getWindowToken(), 0);
                }, 200);
            } else {
                if (jsonObject.get("text").getAsString().trim().length() > 0) {
                    editMessage.setText(jsonObject.get("text").getAsString());
                    editMessage.setSelection(editMessage.getText().length());
                    btnRecord.setVisibility(View.GONE);
                    handleBurnRelatedUI();
                    imgClose.setVisibility(View.GONE);
                    if (ConstantUtil.ENABLE_NEW_FEATURE_PROMPT && showTextSizeReminder && reminderDownContainer != null) {
                        reminderDownContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mPostCardRecyclerView.setLayoutManager(linearLayoutManager);
        mPostCardRecyclerView.setItemAnimator(mItemAnimator);

        if (!PreferenceUtil.getInstance().getHasHintPost() && ConstantUtil.ENABLE_NEW_FEATURE_PROMPT) {
            FunctionViewUtil.getInstance().showPostHint(this);
            PreferenceUtil.getInstance().setHasHintPost(true);
        }

        getPostCardData();
        super.onSetReadToDeleteSelectButton(groupInfo.getRead_to_delete_millisecond());
        createPinMessage(groupInfo.getId(), this, true);
        updateChatWallpaper(true);
    }

    /**
     * Fetches one post by note id and opens its detail screen. Every path hides the progress
     * dialog. Status 1 opens the post and status 800 shows a "not found" dialog. Any other status
     * shows that status as an error toast, a parse failure shows -2, and a request failure shows
     * -1.
     */
    private void getNewPostDataAndGotoPostDetailActivity(long noteId) {
        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                try {
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        JSONObject dataJsonObject = jsonObject.getJSONObject("note");
                        long postId = dataJsonObject.getLong("noteId");
                        String postRoomId = dataJsonObject.getString("roomId");
                        long ownerId = dataJsonObject.getLong("creatorId");
                        String creatorName = dataJsonObject.getString("creatorName");
                        String payload = dataJsonObject.getString("payload");
                        int timeClass = dataJsonObject.getInt("class");
                        long updateTime = dataJsonObject.getLong("createTime");
                        long modifyTime = dataJsonObject.getLong("modifyTime");
                        long expireTime = dataJsonObject.getLong("expireTime");
                        int likeCount = 0;
                        // likeCount and isLiked are optional in the response and default to 0 and
                        // false.
                        if (dataJsonObject.has("likeCount")) {
                            likeCount = dataJsonObject.getInt("likeCount");
                        }
                        boolean isLiked = false;
                        if (dataJsonObject.has("isLiked")) {
                            isLiked = dataJsonObject.getBoolean("isLiked");
                        }

                        ArrayList<PostFileBean> files = new ArrayList<>();
                        // getJSONArray throws when "files" is absent, so a post without that key
                        // ends in the catch with error -2. An empty array yields an empty file
                        // list.
                        JSONArray filesObject = dataJsonObject.getJSONArray("files");
                        if (filesObject != null && filesObject.length() > 0) {
                            for (int i = 0; i < filesObject.length(); i++) {
                                JSONObject fileObj = filesObject.getJSONObject(i);
                                // Each file's id is read from its own "noteId" key.
                                long fileId = fileObj.getLong("noteId");
                                String fileObjectId = fileObj.getString("objectId");
                                long fileOwnerId = fileObj.getLong("creatorId");
                                String fileName = fileObj.getString("filename");
                                long fileSize = fileObj.getLong("size");
                                long createTime = fileObj.getLong("createTime");
                                files.add(new PostFileBean(fileId, fileObjectId, fileOwnerId, fileName, fileSize, createTime));
                            }
                        }
                        boolean currentUserIsOwner = false;
                        // A contact is looked up or created only for posts by other users. For the
                        // current user's own post, contact stays null.
                        if (PreferenceUtil.getInstance().getAccountId(account) == ownerId) {
                            currentUserIsOwner = true;
                        }
                        Contact contact = null;
                        if (!currentUserIsOwner) {
                            contact = getOrCreateContact(creatorName, ownerId);
                        }


                        SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
                        long readTime = dbManager.getPostReadTime(postId);
                        PostBean newPost = new PostBean(postId, postRoomId, ownerId, payload, null, timeClass, updateTime, modifyTime, files, contact, readTime, currentUserIsOwner, likeCount, isLiked, expireTime);

                        ArrayList<PostBean> postBeanList = new ArrayList<>();
                        postBeanList.add(newPost);

                        // The post is stored both individually and as a one-element list before
                        // the detail screen opens, so both are in place when it starts.
                        GlobalData.getInstance(account).putPostBean(newPost);
                        GlobalData.getInstance(account).setPostBeanList(postBeanList);
                        hideProgressDialog();
                        gotoPostDetailActivity(postId, postRoomId);
                    } else if (status == 800) {
                        hideProgressDialog();
                        // The dialog is built through runOnUiThread so it is created on the main
                        // thread whichever thread delivers the response.
                        runOnUiThread(() -> new androidx.appcompat.app.AlertDialog.Builder(AnonymousRoomActivity.this)
                                .setTitle("")
                                .setMessage(getString(R.string.msg_unable_to_find_this_post))
                                .setPositiveButton(getString(R.string.btn_ok), null).show());
                    } else {
                        hideProgressDialog();
                        showErrorToast(status);
                    }
                } catch (Exception ex) {
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception ex) {
                hideProgressDialog();
                showErrorToast(-1);
            }
        };
        AccountManager.getInstance().getPost(responseListener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), noteId);
    }

    /**
     * Returns the stored contact for userName. If none exists, it adds one using userName as both
     * names, with an empty third field, and requests that user's profile from the API. Only the
     * lookup result or the new record is returned.
     */
    private Contact getOrCreateContact(String userName, long userId) {
        Contact contact = null;
        SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
        contact = dbManager.getContactByAccountName(userName);
        if (contact == null) {
            contact = dbManager.addContact(userName, userName, "", userId, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(userName);
        }
        return contact;
    }

    /**
     * Loads the room's post cards. On status 1, the raw response is cached per room id with the
     * server time before parsing. When the request fails, the cached response is parsed instead,
     * and nothing is refreshed if no cache exists.
     */
    private void getPostCardData() {
        String roomId = String.valueOf(groupInfo.getId());
        AccountManager.OnResponseListener responseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                JSONObject jsonObject = (JSONObject) object;
                try {
                    int status = jsonObject.getInt("status");
                    // "servertime" is read before status is checked. A response missing it
                    // therefore shows -2 even when the status is not 1.
                    long serverTime = jsonObject.getLong("servertime");
                    if (status == 1) {
                        dbManager.insertOrReplacePostCache(roomId, object.toString(), serverTime);
                        ArrayList<PostBean> postBeanArrayList = mPostDataModel.transferPostData(jsonObject);
                        // Tools.isAdmin is evaluated on the single background thread, and
                        // refreshPostCard then runs on the main thread.
                        Observable.fromCallable(() -> Tools.isAdmin(groupInfo, account)).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> refreshPostCard(postBeanArrayList));
                    } else {
                        showErrorToast(status);
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "Get room note list fail json error :" + jsonObject.toString());
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception ex) {
                Log.d(TAG, "Get room note list error, read data from cache :" + ex.getMessage());
                String cacheData = dbManager.getPostCacheData(roomId);
                if (cacheData != null) {
                    // If the cached text does not parse, jsonObject stays null when passed to
                    // transferPostData.
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(cacheData);
                    } catch (Exception xe) {
                        xe.printStackTrace();
                    }
                    ArrayList<PostBean> postBeanArrayList = mPostDataModel.transferPostData(jsonObject);
                    Observable.fromCallable(() -> Tools.isAdmin(groupInfo, account)).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe(aBoolean -> refreshPostCard(postBeanArrayList));
                }
            }
        };
        AccountManager.getInstance().getRoomNoteList(responseListener, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), String.valueOf(roomId), false, -1);
    }

    /**
     * Recomputes read times on the current post list in place, then hands the same list back to
     * the card adapter.
     */
    private void refreshPostReadTime() {
        mPostDataModel.refreshReadTime(mPostData);
        mPostCardAdapter.setDataList(mPostData);
    }

}
