package com.cymevia.securecomm.ui2.view;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.StickerBean;
import com.cymevia.securecomm.message.SendGroupMessagePresenter;
import com.cymevia.securecomm.message.SendGroupMessagePresenterImpl;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.service.DownloadService;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.model.PostDataModel;
import com.cymevia.securecomm.ui2.presenter.MessagesController;
import com.cymevia.securecomm.ui2.view.adapter.AtListAdapter;
import com.cymevia.securecomm.ui2.view.adapter.GroupChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.adapter.GroupMemberAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import org.eclipse.paho.client.mqttv3.MqttCallback;

public class GroupChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener,
        SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener,
        WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {

    public static GroupChatRoomActivity instance;

    public GroupInfo groupInfo;

    private SecureCommDBManager dbManager;

    private long scrollToMsgId = -1;
    private int scrollType = 1;

    private GroupChatMessageAdapter adapter;

    private SendGroupMessagePresenter sendGroupMessagePresenter;
    private SendMessageManager sendMessageManager;

    private HashMap<Integer, Long> sendMessage;

    private TelephonyManager telephonyManager;
    private RecyclerView groupMemberRecycleView;
    private GroupMemberAdapter groupMemberAdapter;

    private VideoDownloader videoDownloader;
    private FileDownloader fileDownloader;

    private boolean isInAtSearchMode = false;

    private boolean hasUnsended = false;


    private SimpleDateFormat dateFormat;
    private HandlerThread mHandlerThread;
    private UiHandler uiHandler;
    private UpdateProgressBarHandler updateProgressBarHandler;
    private CountDownHandler countDownHandler;
    private Handler mHandler;

    private String tempHeader = "";

    private boolean isNeedShowSearchLayout = false;

    @Override
    void sendEditMessage(float lat) {
        // Only a GroupChatMessage can be edited here. The database is updated before the presenter
        // sends, and the in-memory message gets the same edit JSON so the list matches storage
        // when it refreshes.
        if (quoteEditMessage instanceof GroupChatMessage) {
            Log.writeEventLogToFireBase(Log.k_group_send_edit_msg, null, this);
            Tools.setMarketingMissionLog(11, account);
            GroupChatMessage gcm = (GroupChatMessage) quoteEditMessage;
            String msg_content = editMessage.getText().toString();
            // The edit payload is built from the message's original content plus the new text, not
            // from its current msg field.
            String editJson =  getEditJson((GroupChatMessage)quoteEditMessage, msg_content);
            dbManager.updateGroupMessageById(gcm.getId(), editJson);
            dbManager.updateGroupMessageEditById(true, gcm.getId());
            gcm.setMsg(editJson);
            sendGroupMessagePresenter.sendEditMessage(groupInfo, gcm);
            editMessage.setText("");
            showMenu(MenuState.Normal);
            refreshNoScroll();
            hasUnsended =false;
        }
    }

    @Override
    void sendSticker(StickerBean sticker) {
        Bundle bundle = new Bundle();
        bundle.putString("sticker_prd_id", sticker.getProductId() + "");
        bundle.putString("sticker_id", sticker.getStickerId());
        bundle.putString("sticker_name", sticker.getName());
        Log.writeEventLogToFireBase(Log.K_group_send_sticker_msg, bundle, this);
        Tools.setMarketingMissionLog(23, account);
        quoteEditMessage = null;
        sendGroupMessagePresenter.sendStickerMessage(groupInfo, sticker, (GroupChatMessage) quoteEditMessage);
        hasUnsended = false;
        if (quoteEditMessage != null) {
            quoteEditMessage = null;
            showMenu(MenuState.Normal);
        }
    }

    @Override
    void sendScheduleMessage(long schedule_time) {
        // The text is sent exactly as typed, with no trimming, and the progress dialog is shown
        // before the send starts.
        Log.writeEventLogToFireBase(Log.K_group_send_schedule_text_msg, null, this);
        Tools.setMarketingMissionLog(7, account);
        showProgressDialog();
        sendGroupMessagePresenter.sendScheduleMessage(groupInfo, editMessage.getText().toString(),schedule_time);
        hasUnsended = false;
    }

    @Override
    protected void switchBurn(boolean isShow) {
        // Returns before setup has loaded a group, so the burn controls never read a null group.
        if (groupInfo == null) return;
        // When showing, the burn controls switch only if the group's burn switch is already on.
        // Otherwise a group with no read-to-delete setting (0) opens the settings screen first.
        if (isShow) {
            if (groupInfo.getBurn_msg_switch()) {
                switchBurnToDelete();
                onSetReadToDeleteSelectButton(groupInfo.getRead_to_delete_millisecond());
            }

        } else {
            if (groupInfo.getRead_to_delete_setting() == 0) {
                goBurnSettingActivity();
            } else {
                switchBurnToDelete();
                onSetReadToDeleteSelectButton(groupInfo.getRead_to_delete_millisecond());
            }
        }
    }

    @Override
    protected void functionClick(FunctionType type){
        switch (type) {
            case Camera:
                showCameraFunction();
                break;
            case ShareContact:
                // The empty room data string and request code 26 are what the result handler
                // receives for a shared contact.
                Intent intent = new Intent(this, ShareContactActivity.class);
                intent.putExtra("PARAM_ROOM_DATA_STR", "");
                goActivityForResult(intent, 26);
                break;
            case KanBan:
                goKanBan();
                break;
            case Safebox:
                goSafebox();
                break;
            case ShareLocation:
                // Location sharing opens only after the permission and location service check
                // passes; otherwise nothing happens here.
                if (checkPermissionAndServiceOfLocation()) {
                    goShareLocation();
                }
                break;
        }
    }

    private void goSafebox() {
        // The current group is published before starting the safebox screen, and its id is also
        // passed in the intent.
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(mActivity, SafeboxActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        showMenu(MenuState.Normal);
        startActivity(intent);
    }


    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        super.onTextChanged(charSequence, start, before, count);
        // @-search starts when the text is exactly "@" or ends with " @". It stops on empty text,
        // a trailing space or "@@". Any other text keeps the previous mode, so "hi @jo" stays in
        // search after "hi @".
        if (charSequence.toString().equals("@") || charSequence.toString().endsWith(" @")) {
            isInAtSearchMode = true;
        } else if (charSequence.toString().equals("")) {
            isInAtSearchMode = false;
        } else if (charSequence.toString().endsWith(" ")) {
            isInAtSearchMode = false;
        }else if (charSequence.toString().endsWith("@@")){
            isInAtSearchMode = false;
        }
        // A pending sticker lookup is disposed on every change, so only the newest text can show
        // suggestions.
        if (stickerSuggestionDisposable != null && !stickerSuggestionDisposable.isDisposed()) {
            stickerSuggestionDisposable.dispose();
            stickerSuggestionDisposable = null;
        }
        if (isInAtSearchMode) {
            // In quote or edit mode the @ list is shown as a frame, without leaving that menu.
            if (currentState == MenuState.QuoteMenu || currentState == MenuState.EditMenu) {
                atFunctionFrame.setVisibility(View.VISIBLE);
            } else {
                showMenu(MenuState.AtMenu);
            }
            // The keyword is everything after the last "@". For example "hi @jo" filters by "jo".
            int index = charSequence.toString().lastIndexOf("@");
            String keyword = charSequence.toString().substring(index + 1);
            if (atListAdapter != null)
                atListAdapter.getFilter().filter(keyword);
        } else {
            // In edit or quote mode, non-search typing neither hides the @ frame nor runs sticker
            // suggestions.
            if(currentState == MenuState.EditMenu) return;
            if (currentState == MenuState.QuoteMenu) return;
            atFunctionFrame.setVisibility(View.GONE);
            //流暢體貼輸入法操做
            if (charSequence.length() > 0 && PreferenceUtil.getInstance().getStickerSuggestion()) {
                stickerSuggestionDisposable = getSuggestionSticker(charSequence.toString())
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(stickerList -> {
                            if (stickerList.size() > 0) {
                                loadStickerSuggestionData(stickerList);
                                showMenu(MenuState.StickerSuggestionMenu);
                            } else {
                                stickerSuggestionMainFrame.setVisibility(View.GONE);
                            }
                        });
            } else {
                stickerSuggestionMainFrame.setVisibility(View.GONE);
            }
        }
    }

    public void showGroupMemberList() {
        // Does nothing until prepareAtFunction has built the member adapter.
        if (groupMemberAdapter == null) return;
        if (groupMemberFolderLayout.getVisibility() == View.VISIBLE) {
            groupMemberFolderLayout.setVisibility(View.GONE);
        } else {
            groupMemberFolderLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on a background scheduler from onCreate, so view binding is posted to the UI thread at
     * the end.
     */
    protected void prepareAtFunction() {
        ArrayList<Contact> atContactList = new ArrayList<>();
        ArrayList<Contact> groupMemberList = new ArrayList<>();
        ArrayList<String> memberList = new ArrayList<>();
        ArrayList<String> notInContactList = new ArrayList<>();

        // The "at all" entry is always first in the @ list, ahead of every member.
        atContactList.add(Tools.getAtAllCotact());
        try {
            // The member JSON is parsed into unique accounts, leaving out the user's own account.
            // If parsing fails, the error is recorded and the members read so far are still used.
            JsonArray jsonArray = new JsonParser().parse(groupInfo.getMemberList()).getAsJsonArray();
            String userName;
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject object = jsonArray.get(i).getAsJsonObject();
                userName = Tools.getUerNameFromMemberList(object);
                //在@好友列表中去除自己
                if (!userName.equals(account) && !memberList.contains(userName)) {
                    memberList.add(userName);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);

        }

        for (int i = 0; i < memberList.size(); i++) {
            // Members not in the global contact cache are added to the database with their account
            // as the name and queued for a profile fetch.
            Contact contact = GlobalData.getInstance(account).getContact(memberList.get(i));
            if (contact == null) {
                contact = dbManager.addContact(memberList.get(i), memberList.get(i), "", 0, false, false);
                if (!memberList.get(i).equals(account)) {
                    notInContactList.add(memberList.get(i));
                }
            }
            atContactList.add(contact);
            groupMemberList.add(contact);
        }

        //若不在通訊錄中的使用者,則向api取得資料
        if (notInContactList.size() > 0) {
            // Unknown accounts are fetched in lists split by choppedList with size 999. All
            // batches run on the single shared scheduler thread, one after another.
            Observable.fromIterable(Tools.choppedList(notInContactList, 999))
                    .observeOn(Schedulers.single())
                    .subscribe(users -> MqttClientManager.getInstance(account).getUserProfileFromNewAPI(new ArrayList<>(users)));

        }

        atListAdapter = new AtListAdapter(this, atContactList, account);
        atListAdapter.setOnItemClickListener(new AtListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Contact contact, int position) {
                // Choosing a contact ends @-search and replaces the text from the last "@" onward.
                // For example "hi @jo" becomes "hi @" + display name + " ".
                isInAtSearchMode = false;
                if (editMessage.getText()!=null) {
                    String editTextContent =editMessage.getText().toString();
                    int lastIndex = editTextContent.lastIndexOf("@");
                    if (lastIndex > -1) {

                        String atContent = editTextContent.substring(0, lastIndex);
                        editMessage.setText(atContent + "@" + contact.getDisplayName() + " ");
                    } else{
                        editMessage.setText( "@" + contact.getDisplayName() + " ");
                    }

                } else {
                    editMessage.setText( "@" + contact.getDisplayName() + " ");
                }
                // Moves the caret to the end so typing continues after the inserted name.
                editMessage.setSelection(editMessage.getText().length());
                if (currentState == MenuState.AtMenu)
                    showMenu(MenuState.Normal);
                else {
                    atFunctionFrame.setVisibility(View.GONE);
                }
            }

            @Override
            public void onDataSetChanged(int count) {
                // Four or more rows are capped at 4 × 50 = 200dp. One to three rows get count ×
                // 60dp, so 3 rows is 180dp. An empty result hides the frame.
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(atListRecycleView.getLayoutParams());
                if (count >= 4) {
                    layoutParams.height = Tools.dip2px(4 * 50);
                    atListRecycleView.setLayoutParams(layoutParams);
                    atFunctionFrame.setVisibility(View.VISIBLE);
                } else if (count >= 1) {
                    layoutParams.height = Tools.dip2px(count * 60);
                    atListRecycleView.setLayoutParams(layoutParams);
                    atFunctionFrame.setVisibility(View.VISIBLE);
                } else {
                    atFunctionFrame.setVisibility(View.GONE);
                }
            }
        });

        groupMemberAdapter = new GroupMemberAdapter(account);
        groupMemberAdapter.setData(groupMemberList);
        groupMemberAdapter.setEventListener((contact) -> {
            showContactCard(contact);
        });

        AndroidUtilities.runOnUIThread(() -> {
            atListRecycleView.setAdapter(atListAdapter);
            atListRecycleView.setLayoutManager(new GridLayoutManager(this, 1));
            groupMemberRecycleView.setAdapter(groupMemberAdapter);
        });

    }



    /**
     * The parameter is the shared contact's account; the field this.account is the sender used for
     * the mission log.
     */
    void sendContactInfo(String account) {
        Log.writeEventLogToFireBase(Log.K_group_send_contact_info_msg, null, this);
        Tools.setMarketingMissionLog(32, this.account);
        sendGroupMessagePresenter.sendContactInfoMessage(groupInfo, account);
        hasUnsended = false;
    }

    private String getEditJson(GroupChatMessage gcm, String msg_content) {
        return MqttMessageUtil.createEditMessage(gcm.getOriMsg(), msg_content);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        SyncTimeUtil.getTime();
        instance = this;
        //--------------------------------------------------------
        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            // The theme must be set before setContentView so the layout inflates with it.
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_group_chat_room2);
        //--------------------------------------------------------

        super.onCreate(savedInstanceState);

        videoDownloader = VideoDownloader.getInstance();

        Observer<GroupChatMessage> videoObserver = observer -> {
            // Video messages (type 6): status 4 replaces the whole row, 2 updates progress and 1
            // clears progress.
            if (observer.getMsgType() == 6) {
                if (observer.getPlay_status() == 4) {
                    adapter.updateMsgData(observer);
                } else if (observer.getPlay_status() == 2) {
                    adapter.setVideoProgress(observer.getId(), observer.getProgress());
                } else if (observer.getPlay_status() == 1) {
                    adapter.removeVideoProgress(observer.getId());
                }
            }
        };
        videoDownloader.getGroupDownloadMessageData().observe(this, videoObserver);
        fileDownloader = FileDownloader.getInstance();

        Observer<GroupChatMessage> fileObserver = observer -> {
            // File messages (type 8) follow the same status rules as video.
            if (observer.getMsgType() == 8) {
                if (observer.getPlay_status() == 4) {
                    adapter.updateMsgData(observer);
                } else {
                    if (observer.getPlay_status() == 2) {
                        adapter.setFileProgress(observer.getId(), observer.getProgress());
                    }
                    if (observer.getPlay_status() == 1) {
                        adapter.removeFileProgress(observer.getId());
                    }
                }
            }
        };
        fileDownloader.getGroupDownloadMessageData().observe(this, fileObserver);
        dbManager = SecureCommDBManager.getInstance(account);
        mPostDataModel = new PostDataModel(this, account);

        sendGroupMessagePresenter = new SendGroupMessagePresenterImpl(this, account);

        sendMessageManager = new SendMessageManager(this, account);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without extras the activity closes after 100 ms and returns early, leaving the rest of
        // setup undone.
        if(getIntent().getExtras() == null) {
            new Handler().postDelayed(this::finish, 100);
            return;
        }
        long groupId = getIntent().getLongExtra("KEY_GROUP_INFO", 0);

        // A cached current group is reused only when its id matches. Otherwise it is loaded from
        // the database and becomes the current group.
        if (groupId > 0) {
            groupInfo = DataManager.getInstance().getCurrentGroup();
            if (groupInfo == null || groupInfo.getId() != groupId) {
                groupInfo = dbManager.getGroupInfoById(groupId);
                DataManager.getInstance().setCurrentGroup(groupInfo);
            }
        }

        // Null when the extra is absent.
        tempHeader = getIntent().getStringExtra("KEY_GROUP_TEMP_HEADER");

        GroupChatMessage fromSearch = getIntent().getParcelableExtra("KEY_GROUP_CHAT_MESSAGE");

        // With no group id, a message from search supplies the group and the message to scroll to.
        // With neither, the activity closes.
        if (groupInfo == null && fromSearch != null) {
            groupInfo = dbManager.getGroupInfoById(fromSearch.getGroupId());
            scrollToMsgId = fromSearch.getId();
        } else if (groupInfo == null) {
            new Handler().postDelayed(this::finish, 100);
            return;
        } else {
            // Even a cached group is reloaded so the screen starts from the stored copy.
            groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
        }

        // The database lookup can find nothing, for example for a deleted group, so close instead
        // of running with no group.
        if (groupInfo == null) {
            new Handler().postDelayed(this::finish, 100);
            return;
        }
        String action = getIntent().getAction();

        if (action != null) {
            switch (action) {
                case "ACTION_SEARCH_CHATROOM":
                    isNeedShowSearchLayout = true;
                    break;
            }
        }

        // Opening the room clears the group's new-invite flag.
        if (groupInfo.getNewInvite() == 1) {
            dbManager.updateGroupNewInvite(groupInfo.getId(), false);
        }

        // An explicit KEY_MSG_ID overrides the search target. -1 means no scroll, and scrollType
        // defaults to 1.
        if (getIntent().hasExtra("KEY_MSG_ID")) {
            scrollToMsgId = getIntent().getLongExtra("KEY_MSG_ID", -1);
            scrollType = getIntent().getIntExtra("KEY_SCROLL_TYPE", 1);
        }

        // The app-lock activity is changed only when the extra is present. False clears it.
        if (getIntent().hasExtra("KEY_CHECK_APP_LOCK")) {
            boolean isCheckAppLock = getIntent().getBooleanExtra("KEY_CHECK_APP_LOCK", false);
            SecureCommApplication secureCommApplication = (SecureCommApplication) getApplication();
            if (isCheckAppLock) {
                secureCommApplication.setLastActivity(this);
            } else {
                secureCommApplication.setLastActivity(null);
            }
        }

        //-------------------------------------------------------------
        //Handler Thread
        mHandlerThread = new HandlerThread("HandlerThread");
        // The thread is started before UiHandler is given it, so its looper exists.
        mHandlerThread.start();
        uiHandler = new UiHandler(this,mHandlerThread);
        updateProgressBarHandler = new UpdateProgressBarHandler();
        //-------------------------------------------------------------
        Tools.globalQueue.postRunnable(() -> MessagesController.getInstance(account).updateOverTimeGroupMessage(groupInfo.getId()));
        // The countdown handler shares the same messageList the screen shows.
        countDownHandler = new CountDownHandler(this, messageList);
        mHandler = new Handler();

        initView();
        initEvent();
        //-------------此為各自聊天室的訊息id Mapping--------------------------//
        sendMessage = new HashMap<>();
        ((SecureCommApplication) getApplicationContext()).removeToast("chatroom#" + groupInfo.getId());
        //--------------取得群組資訊--------------------------------------
        RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());
        //-------------------------------------------------------------------
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        //-------------------------------------------------------------------
        Observable.timer(50, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.single())
                .subscribe((aLong -> prepareAtFunction()));

        //-------------------------------------------------------------------
        initialSpeakerMode(groupInfo);
        //-------------------檔案下載list初始化--------------------------------//
        DownloadService.getInstance(account).setDownloadFileList(new ArrayList<>());
        //-------------------------------------------------------------------
        handleFeatureBarLayout(getFeatures());
        showMenu(MenuState.Normal);
        //-------------------------------------------------------------------
        super.onSetReadToDeleteSelectButton(groupInfo.getRead_to_delete_millisecond());

        // Broadcast rooms and shared-old-message rooms get no quick chat component.
        if(!isBroadcastRoom && !isShareOldMessageRoom) {
            initQuickChatComponent();
        }

    }
}
