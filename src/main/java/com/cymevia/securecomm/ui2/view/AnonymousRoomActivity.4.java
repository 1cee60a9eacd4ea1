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

public class AnonymousRoomActivity extends BaseChatRoomActivity implements View.OnClickListener,
        MqttCallback, AbsListView.OnScrollListener,
        AdapterView.OnItemClickListener, OnMediaClickListener,
        SendMessageCallBack, OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {

    public static AnonymousRoomActivity instance = null;

    private UiHandler uiHandler;

    private UpdateProgressBarHandler updateProgressBarHandler;

    private CountDownHandler countDownHandler;

    private SendGroupMessagePresenter sendGroupMessagePresenter;

    private SendMessageManager sendMessageManager;

    public GroupInfo groupInfo;

    private long scrollToMsgId = -1;

    private int scrollType = 1;

    private TelephonyManager telephonyManager;

    private GroupMemberAdapter groupMemberAdapter;

    private RecyclerView groupMemberRecycleView;

    private boolean isInAtSearchMode = false;

    private boolean hasUnsended = false;

    private String tempHeader = "";

    private boolean isNeedShowSearchLayout = false;

    private GroupChatMessageAdapter adapter;

    private SecureCommDBManager dbManager;

    private HashMap<Integer, Long> sendMessage;

    private SimpleDateFormat dateFormat;

    private FileDownloader fileDownloader;

    private VideoDownloader videoDownloader;

    private Handler mHandler;

    private HandlerThread mHandlerThread;

    @Override
    void sendEditMessage(float sendDelay) {
        // Only group messages can be edited. The database content and edit flag are written before
        // the edit is sent, and the new JSON is built from the original message.
        if (quoteEditMessage instanceof GroupChatMessage) {
            Log.writeEventLogToFireBase(Log.k_group_send_edit_msg, null, this);
            Tools.setMarketingMissionLog(11, account);
            GroupChatMessage msg = (GroupChatMessage) quoteEditMessage;
            String edit = editMessage.getText().toString();
            String newOriMsg = getEditJson((GroupChatMessage) quoteEditMessage, edit);

            dbManager.updateGroupMessageById(msg.getId(), newOriMsg);
            dbManager.updateGroupMessageEditById(true, msg.getId());
            msg.setMsg(newOriMsg);
            sendGroupMessagePresenter.sendEditMessage(groupInfo, msg);
            editMessage.setText("");
            showMenu(MenuState.Normal);
            refreshNoScroll();
            hasUnsended = false;
        }
    }

    @Override
    void sendSticker(StickerBean stickerBean) {
        Bundle b = new Bundle();
        b.putString("sticker_prd_id", "" + (stickerBean.getProductId()));
        b.putString("sticker_id", stickerBean.getStickerId());
        b.putString("sticker_name", stickerBean.getName());
        Log.writeEventLogToFireBase(Log.K_group_send_sticker_msg, b, this);
        Tools.setMarketingMissionLog(23, account);
        quoteEditMessage = null;
        sendGroupMessagePresenter.sendStickerMessage(groupInfo, stickerBean, (GroupChatMessage) quoteEditMessage);
        hasUnsended = false;
        if (quoteEditMessage != null) {
            quoteEditMessage = null;
            showMenu(MenuState.Normal);
        }
    }

    @Override
    void sendScheduleMessage(long scheduleTime) {
        Log.writeEventLogToFireBase(Log.K_group_send_schedule_text_msg, null, this);
        Tools.setMarketingMissionLog(7, account);
        showProgressDialog();
        sendGroupMessagePresenter.sendScheduleMessage(groupInfo, editMessage.getText().toString(), scheduleTime);
        hasUnsended = false;
    }

    @Override
    protected void switchBurn(boolean buttonState) {
        if (groupInfo == null) return;

        // Turning on applies the room's read-to-delete time only when the room's burn switch is
        // on. Turning off with no read-to-delete setting (0) opens the burn settings instead.
        if (buttonState) {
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
    protected void functionClick(FunctionType type) {
        switch (type) {
            case Camera:
                showCameraFunction();
                break;
            case ShareContact:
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
                if (checkPermissionAndServiceOfLocation()) {
                    goShareLocation();
                }
                break;
            default:
                break;
        }
    }

    private void goSafebox() {
        // The current group is stored in DataManager as well as passed by id.
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(mActivity, SafeboxActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        showMenu(MenuState.Normal);
        startActivity(intent);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
        // At-search mode starts when the text is just "@" or ends in " @". It ends on empty text,
        // a trailing space or "@@". Any other text keeps the current mode, so typing "bo" after "
        // @" stays in the mode.
        if (s.toString().equals("@") || s.toString().endsWith(" @")) {
            isInAtSearchMode = true;
        } else if (s.toString().equals("")) {
            isInAtSearchMode = false;
        } else if (s.toString().endsWith(" ")) {
            isInAtSearchMode = false;
        } else if (s.toString().endsWith("@@")) {
            isInAtSearchMode = false;
        }

        // Each keystroke disposes the pending sticker-suggestion query, so an older, slower result
        // cannot replace the menu for newer text.
        if (stickerSuggestionDisposable != null && !stickerSuggestionDisposable.isDisposed()) {
            stickerSuggestionDisposable.dispose();
            stickerSuggestionDisposable = null;
        }

        if (isInAtSearchMode) {
            // In quote or edit mode the menu state is kept, and only the mention list frame is
            // shown over it.
            if (currentState != MenuState.QuoteMenu && currentState != MenuState.EditMenu) {
                showMenu(MenuState.AtMenu);
            } else {
                atFunctionFrame.setVisibility(View.VISIBLE);
            }
            // The filter uses the text after the last "@": "hi @al" filters by "al", and a bare
            // trailing "@" filters by "", which lists everyone.
            int lastIndex = s.toString().lastIndexOf("@");
            String atStr = s.toString().substring(lastIndex + 1);
            if (atListAdapter != null) {
                atListAdapter.getFilter().filter(atStr);
            }
        } else {
            // While quoting or editing, neither the mention frame nor the sticker suggestions are
            // touched.
            if (currentState == MenuState.EditMenu) {
                return;
            } else if (currentState == MenuState.QuoteMenu) {
                return;
            }

            atFunctionFrame.setVisibility(View.GONE);
            // Suggestions are queried off the main thread, and only for non-empty text with the
            // preference turned on.
            if (s.length() > 0 && PreferenceUtil.getInstance().getStickerSuggestion()) {
                stickerSuggestionDisposable = getSuggestionSticker(s.toString())
                        .subscribeOn(Schedulers.computation())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(list -> {
                            if (list.size() > 0) {
                                loadStickerSuggestionData(list);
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
        // Until the background prepareAtFunction has built the member adapter, toggling the member
        // list does nothing.
        if (groupMemberAdapter == null) {
            return;
        }
        if (groupMemberFolderLayout.getVisibility() == View.VISIBLE) {
            groupMemberFolderLayout.setVisibility(View.GONE);
        } else {
            groupMemberFolderLayout.setVisibility(View.VISIBLE);
        }
    }

    protected void prepareAtFunction() {
        ArrayList<Contact> contactList = new ArrayList<>();
        ArrayList<Contact> memberList = new ArrayList<>();
        ArrayList<String> userNameList = new ArrayList<>();
        ArrayList<String> missingContactList = new ArrayList<>();

        // The at-all entry is always first in the mention list and is never part of the member
        // list.
        contactList.add(Tools.getAtAllCotact());

        try {
            JsonParser parser = new JsonParser();
            JsonArray memberJsonArray = parser.parse(groupInfo.getMemberList()).getAsJsonArray();
            for (int i = 0; i < memberJsonArray.size(); i++) {
                JsonObject memberJsonObject = memberJsonArray.get(i).getAsJsonObject();
                String userName = Tools.getUerNameFromMemberList(memberJsonObject);
                // The own account and repeated names are skipped. If the member JSON fails part
                // way, the names read before the failure are kept.
                if (!userName.equals(account) && !userNameList.contains(userName)) {
                    userNameList.add(userName);
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        for (String userName : userNameList) {
            Contact contact = GlobalData.getInstance(account).getContact(userName);
            if (contact == null) {
                // Members with no known contact are stored with the user name as the display name,
                // then queued for a profile fetch.
                contact = dbManager.addContact(userName, userName, "", 0L, false,
                        false);
                if (!userName.equals(account)) {
                    missingContactList.add(userName);
                }
            }
            contactList.add(contact);
            memberList.add(contact);
        }
        // Fetch profiles of unknown members in chunks
        if (missingContactList.size() > 0) {
            // Each chunk is copied into its own list before the request, on a single background
            // thread.
            Observable.fromIterable(Tools.choppedList(missingContactList, 999))
                    .observeOn(Schedulers.single())
                    .subscribe(l -> {
                        MqttClientManager.getInstance(account).getUserProfileFromNewAPI(new ArrayList<>(l));
                    });
        }
        atListAdapter = new AtListAdapter(this, contactList, account);
        atListAdapter.setOnItemClickListener(new AtListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, Contact contact, int position) {
                isInAtSearchMode = false;
                if (editMessage.getText() != null) {
                    String message = editMessage.getText().toString();
                    int lastIndex = message.lastIndexOf("@");
                    if (lastIndex > -1) {
                        // The text from the last "@" to the end is replaced: "hi @jo" becomes "hi
                        // @" plus the display name and a space. The trailing space ends at-search
                        // mode in onTextChanged.
                        String outString = message.substring(0, lastIndex);
                        editMessage.setText(outString + "@" + contact.getDisplayName() + " ");
                    } else {
                        editMessage.setText("@" + contact.getDisplayName() + " ");
                    }
                } else {
                    editMessage.setText("@" + contact.getDisplayName() + " ");
                }
                editMessage.setSelection(editMessage.getText().length());
                if (currentState == MenuState.AtMenu) {
                    showMenu(MenuState.Normal);
                } else {
                    atFunctionFrame.setVisibility(View.GONE);
                }

            }

            @Override
            public void onDataSetChanged(int size) {
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                        atListRecycleView.getLayoutParams());
                // The list height is capped at 200dp from 4 entries up. Otherwise it is 60dp per
                // entry, so 3 entries give 180dp, and an empty result hides the frame.
                if (size >= 4) {
                    layoutParams.height = Tools.dip2px(200);
                    atListRecycleView.setLayoutParams(layoutParams);
                    atFunctionFrame.setVisibility(View.VISIBLE);
                } else if (size >= 1) {
                    layoutParams.height = Tools.dip2px(size * 60);
                    atListRecycleView.setLayoutParams(layoutParams);
                    atFunctionFrame.setVisibility(View.VISIBLE);
                } else {
                    atFunctionFrame.setVisibility(View.GONE);
                }
            }
        });

        groupMemberAdapter = new GroupMemberAdapter(account);
        groupMemberAdapter.setData(memberList);
        groupMemberAdapter.setEventListener(contact -> showContactCard(contact));
        // prepareAtFunction runs on a background scheduler, so adapters are attached to the views
        // only on the UI thread.
        AndroidUtilities.runOnUIThread(() -> {
            atListRecycleView.setAdapter(atListAdapter);
            atListRecycleView.setLayoutManager(new GridLayoutManager(this, 1));
            groupMemberRecycleView.setAdapter(groupMemberAdapter);
        });
    }

    void sendContactInfo(String userName) {
        Log.writeEventLogToFireBase(Log.K_group_send_contact_info_msg, null, this);
        Tools.setMarketingMissionLog(32, account);
        sendGroupMessagePresenter.sendContactInfoMessage(groupInfo, userName);
        hasUnsended = false;
    }

    private String getEditJson(GroupChatMessage selectedMenuMessage, String message) {
        return MqttMessageUtil.createEditMessage(selectedMenuMessage.getOriMsg(), message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SyncTimeUtil.getTime();
        instance = this;
        // The theme must be set before setContentView inflates the layout, or the views ignore the
        // dark or light choice.
        if (PreferenceUtil.getInstance().getEnableDarkMode()) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_group_chat_room2);
        super.onCreate(savedInstanceState);

        videoDownloader = VideoDownloader.getInstance();
        // Only video messages (type 6) are handled. Status 4 replaces the message data, 2 updates
        // progress, and 1 removes the progress entry.
        Observer videoDownloadObserver = (Observer<GroupChatMessage>) message -> {
            if (message.getMsgType() == 6) {
                if (message.getPlay_status() == 4) {
                    adapter.updateMsgData(message);
                } else if (message.getPlay_status() == 2) {
                    adapter.setVideoProgress(message.getId(), message.getProgress());
                } else if (message.getPlay_status() == 1) {
                    adapter.removeVideoProgress(message.getId());
                }
            }
        };
        // Observing with this activity as lifecycle owner stops updates once the activity is
        // destroyed.
        videoDownloader.getGroupDownloadMessageData().observe(this, videoDownloadObserver);

        fileDownloader = FileDownloader.getInstance();
        // Same status mapping as for video, for file messages (type 8).
        Observer fileDownloadObserver = (Observer<GroupChatMessage>) message -> {
            if (message.getMsgType() == 8) {
                if (message.getPlay_status() == 4) {
                    adapter.updateMsgData(message);
                } else if (message.getPlay_status() == 2) {
                    adapter.setFileProgress(message.getId(), message.getProgress());
                }
                if (message.getPlay_status() == 1) {
                    adapter.removeFileProgress(message.getId());
                }
            }
        };
        fileDownloader.getGroupDownloadMessageData().observe(this, fileDownloadObserver);

        dbManager = SecureCommDBManager.getInstance(account);
        mPostDataModel = new PostDataModel(this, account);
        sendGroupMessagePresenter = new SendGroupMessagePresenterImpl(this, account);
        sendMessageManager = new SendMessageManager(this, account);

        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // Without extras there is no room to show, so the activity closes shortly after and the
        // rest of setup is skipped.
        if (getIntent().getExtras() == null) {
            new Handler().postDelayed(() -> finish(), 100);
            return;
        }

        final long groupInfoId = getIntent().getLongExtra("KEY_GROUP_INFO", 0L);
        // The cached current group is reused only when its id matches the requested one. Otherwise
        // it is loaded from the database and cached. A missing id leaves groupInfo null.
        if (groupInfoId > 0) {
            groupInfo = DataManager.getInstance().getCurrentGroup();
            if (groupInfo == null || groupInfo.getId().longValue() != groupInfoId) {
                groupInfo = dbManager.getGroupInfoById(groupInfoId);
                DataManager.getInstance().setCurrentGroup(groupInfo);
            }
        }

        // If the extra is absent this becomes null and replaces the "" default.
        tempHeader = getIntent().getStringExtra("KEY_GROUP_TEMP_HEADER");

        final GroupChatMessage searchingGroupChatMessage =
                (GroupChatMessage) getIntent().getParcelableExtra("KEY_GROUP_CHAT_MESSAGE");

        // Opened from message search, the room comes from the message's group id and the view
        // scrolls to that message.
        if (groupInfo == null && searchingGroupChatMessage != null) {
            // search chatroom message called...
            groupInfo = dbManager.getGroupInfoById(searchingGroupChatMessage.getGroupId());
            scrollToMsgId = searchingGroupChatMessage.getId();
        } else if (groupInfo == null) {
            new Handler().postDelayed(() -> finish(), 100);
            return;
        } else {
            // A found group is always reloaded from the database so the latest stored settings are
            // used.
            groupInfo = dbManager.getGroupInfoById(groupInfo.getId());
        }

        // Either database lookup can give null, for example a group id with no stored row. The
        // activity then closes.
        if (groupInfo == null) {
            new Handler().postDelayed(() -> finish(), 100);
            return;
        }

        final String action = getIntent().getAction();
        if (action != null) {
            switch (action) {
                case "ACTION_SEARCH_CHATROOM":
                    isNeedShowSearchLayout = true;
                    break;
            }
        }

        // Opening the room clears its new-invite mark.
        if (groupInfo.getNewInvite() == 1) {
            dbManager.updateGroupNewInvite(groupInfo.getId(), false);
        }

        // An explicit message id overrides the one taken from a search message. The scroll type
        // defaults to 1.
        if (getIntent().hasExtra("KEY_MSG_ID")) {
            scrollToMsgId = getIntent().getLongExtra("KEY_MSG_ID", -1);
            scrollType = getIntent().getIntExtra("KEY_SCROLL_TYPE", 1);
        }
        // Without this extra, the application's last activity is left unchanged.
        if (getIntent().hasExtra("KEY_CHECK_APP_LOCK")) {
            boolean checkAppLock = getIntent().getBooleanExtra("KEY_CHECK_APP_LOCK", false);
            SecureCommApplication application = ((SecureCommApplication) getApplication());
            if (checkAppLock) {
                application.setLastActivity(this);
            } else {
                application.setLastActivity(null);
            }
        }

        // The thread is started before UiHandler gets it, since a HandlerThread has no looper
        // until it runs.
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        uiHandler = new UiHandler(this, mHandlerThread);
        updateProgressBarHandler = new UpdateProgressBarHandler();
        // The over-time message update runs on the global queue, off the main thread.
        Tools.globalQueue.postRunnable(() -> MessagesController.getInstance(account).updateOverTimeGroupMessage(groupInfo.getId()));
        countDownHandler = new CountDownHandler(messageList);
        mHandler = new Handler();
        initView();
        initEvent();
        sendMessage = new HashMap<>();
        ((SecureCommApplication) getApplicationContext()).removeToast("chatroom#" + groupInfo.getId());
        RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        // The mention list is built about 50ms later on a single background thread, not during
        // onCreate.
        Observable.timer(50, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.single())
                .subscribe(l -> prepareAtFunction());
        initialSpeakerMode(groupInfo);
        DownloadService.getInstance(account).setDownloadFileList(new ArrayList<>());
        handleFeatureBarLayout(getFeatures());
        showMenu(MenuState.Normal);

        super.onSetReadToDeleteSelectButton(groupInfo.getRead_to_delete_millisecond());

        // Quick chat is set up only for rooms that are neither broadcast nor share-old-message
        // rooms.
        if (!isBroadcastRoom && !isShareOldMessageRoom) {
            initQuickChatComponent();
        }
    }
}
