package com.cymevia.securecomm.ui2.view;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.db.data.ChatBean;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.QuickChatAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseChatRoomActivity extends BaseActivity implements IBaseChatRoomView, View.OnTouchListener, TextWatcher, SensorEventListener, View.OnLayoutChangeListener {

    private static final String TAG;

    protected ListView messageList;

    protected LinearLayout quickChatLayout;

    protected RecyclerView quickChatRecyclerView;
    protected GridLayoutManager quickGridLayoutManager;

    /**
     * ForwardMenu also stops quick chat refreshes from reaching the adapter.
     */
    protected enum MenuState {
        Normal,
        TopMenu,
        BottomMenu,
        RecordMenu,
        ForwardMenu,
        DeleteMenu,
        QuoteMenu,
        EditMenu,
        GifMenu,
        StickerMenu,
        AtMenu,
        StickerSuggestionMenu,
        CallMenu,
        PostMenu,
        SearchMenu
    }

    protected MenuState currentState = MenuState.Normal;

    protected CustomTabsClient customTabsClient;

    /**
     * Only ACTION_VIEW intents go through Custom Tabs. Without a bound CustomTabsClient they are
     * started directly, and a failed mailto link shows a toast.
     */
    protected void customStartActivity(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri url = intent.getData();
            // This exact URL string returns without opening anything.
            if (url.toString().equals("www.chatapp.example/detect.html")) {
                return;
            }
            if (customTabsClient == null) {
                try {
                    super.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    if (url.toString().contains("mailto")) {
                        Toast.makeText(this, "There are no email applications installed.", Toast.LENGTH_SHORT).show();
                    }
                    e.printStackTrace();
                }
                return;
            }
            CustomTabsSession customTabsSession = customTabsClient.newSession(new CustomTabsCallback() {
                @Override
                public void onNavigationEvent(int navigationEvent, Bundle extras) {
                    super.onNavigationEvent(navigationEvent, extras);
                }

                @Override
                public void extraCallback(String callbackName, Bundle args) {
                    super.extraCallback(callbackName, args);
                }

                @Override
                public void onMessageChannelReady(Bundle extras) {
                    super.onMessageChannelReady(extras);
                }

                @Override
                public void onPostMessage(String message, Bundle extras) {
                    super.onPostMessage(message, extras);
                }
            });
            CustomTabsIntent.Builder builder;
            if (customTabsSession != null) {
                // mayLaunchUrl lets the browser prepare the URL before the tab opens. Without a
                // session, an unbound builder is used.
                customTabsSession.mayLaunchUrl(url, null, null);
                builder = new CustomTabsIntent.Builder(customTabsSession);
            } else {
                builder = new CustomTabsIntent.Builder();
            }
            CustomTabsIntent customTabsIntent = builder.build();
            try {
                customTabsIntent.launchUrl(BaseChatRoomActivity.this, url);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                super.startActivity(intent);
            }
        } else {
            super.startActivity(intent);
        }
    }

    /**
     * The smaller id always goes first, so both participants build the same key. For example, (42,
     * 7) and (7, 42) both give "7-42", and equal ids give "5-5".
     */
    public String getRoomIdByUserId(long senderId, long receiverId) {
        if (senderId < receiverId)
            return (String.valueOf(senderId) + "-" + String.valueOf(receiverId));
        else
            return (String.valueOf(receiverId) + "-" + String.valueOf(senderId));
    }

    protected boolean isAtLastMessage() {
        // True when the last visible row is one of the final two. With 20 items the threshold is
        // 17, so positions 18 and 19 qualify. An empty list gives -1 > -3, which is true.
        return messageList.getLastVisiblePosition() > messageList.getAdapter().getCount() - 3;
    }

    protected void sendSyncDeleted(int msgType) {
        JSONObject json = getSyncDeleteJSON(msgType);
        // The task is stored before the request goes out and is removed only when the reply has
        // status 1. A failed request, another status or an unparsable reply leaves it stored.
        long taskId = SecureCommDBManager.getInstance(account).saveUnfinishedTask(77L, json.toString());
        AccountManager.getInstance()
                .sendMessage(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object result) {
                        try {
                            JSONObject jsonObject = (JSONObject) result;
                            int status = jsonObject.getInt("status");
                            if (status == 1) {
                                SecureCommDBManager.getInstance(account).removeUnfinishedTask(taskId);
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                    }
                }, account, PreferenceUtil.getInstance().getToken(account), json);
    }

    /**
     * Builds a "messages" array holding one entry. Its payload is embedded as a JSON string, not a
     * nested object. If a put throws, the object is returned with whatever was added so far.
     */
    private JSONObject getSyncDeleteJSON(int msgType) {
        JSONObject json = new JSONObject();
        try {
            JSONObject payload = new JSONObject();
            payload.put("type", msgType);
            payload.put("user_id", account);
            payload.put("uuid", PreferenceUtil.getInstance().getUUID(account));

            JSONObject message = new JSONObject();
            message.put("topic", String.format("user/%s/MessageBox", account));
            message.put("type", msgType);
            message.put("echo", "k#" + SyncTimeUtil.getTime());
            message.put("duedate", 0);
            message.put("payload", payload.toString());

            JSONArray arr = new JSONArray();
            arr.put(message);
            json.put("messages", arr);
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * Each message type has its own status threshold, and a status below it counts as still in
     * progress. An object that is none of the three message classes keeps type -1, gets logged as
     * unknown and returns false.
     */
    public boolean isMessageInProgress(Object message) {
        int status = -1, type = -1;
        String owner = "", uuid = "";
        if (message instanceof ChatMessage) {
            ChatMessage msg = (ChatMessage) message;
            status = msg.getStatus();
            type = msg.getMsgType();
            owner = msg.getOwner();
            uuid = msg.getFrom_uuid();
        } else if (message instanceof GroupChatMessage) {
            GroupChatMessage msg = (GroupChatMessage) message;
            status = msg.getStatus();
            type = msg.getMsgType();
            owner = msg.getOwner();
            uuid = msg.getFrom_uuid();
        } else if (message instanceof BroadcastMessage) {
            BroadcastMessage msg = (BroadcastMessage) message;
            status = msg.getStatus();
            type = msg.getMsgType();
            owner = msg.getOwner();
            uuid = msg.getFrom_uuid();
        }
        if (type == 0) {
            return (status < 1);
        } else if (type == 2) {
            return (status < 3);
        } else if (type == 3) {
            return (status < 2);
        } else if (type == 6) {
            // Type 6 also needs this account as owner and this device's UUID as sender. The same
            // message seen from another device or account is never reported as in progress.
            return (account.equals(owner) && PreferenceUtil.getInstance().getUUID(account).equals(uuid) && (status < 4));
        } else if (type == 8) {
            return (status < 2);
        } else if (type == 7) {
            return (status < 1);
        } else if (type == 33) {
            return (status < 1);
        } else if (type == 34) {
            return (status < 1);
        } else {
            Log.e(TAG, "unknown message type:" + type);
            return false;
        }
    }

    /**
     * At most one permission prompt is shown at a time. The flag is cleared only by the dialog's
     * dismiss listener.
     */
    private boolean isShowingPromptDialog = false;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request code maps to its own prompt, and any listed result that is not granted
        // shows it. Codes 1 and 7 check two results, code 2 checks three, and unlisted codes are
        // ignored.
        switch (requestCode) {
            case 0:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    promptUserGoSettingPermission(getString(R.string.voice_message_permission_prompt));
                }
                break;
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    promptUserGoSettingPermission(getString(R.string.video_calls_permission_prompt));
                }
                break;
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED || grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                    promptUserGoSettingPermission(getString(R.string.recording_permission_prompt));
                }
                break;
            case 4:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    promptUserGoSettingPermission(getString(R.string.send_media_permission_prompt));
                }
                break;
            case 3:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    promptUserGoSettingPermission(getString(R.string.save_media_permission_prompt));
                }
                break;
            case 7:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    promptUserGoSettingPermission(getString(R.string.take_pictures_permission_prompt));
                }
                break;
        }
    }

    /**
     * The negative button opens the app's permission settings, and the positive one only dismisses
     * the dialog.
     */
    private void promptUserGoSettingPermission(String message) {
        if (isShowingPromptDialog) {
            return;
        }
        isShowingPromptDialog = true;
        new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                .setTitle("").setMessage(message)
                .setNegativeButton(getString(R.string.title_setting), (dialog, which) -> {
                    openPermissionSettings(this);
                }).setPositiveButton(getString(R.string.btn_ok), (dialog, which) -> {
        }).setOnDismissListener(dialog -> {
            isShowingPromptDialog = false;
        }).show();
    }

    public boolean getGlobalNoReadReceipts() {
        // Any non-zero stored value means read receipts are turned off.
        return PreferenceUtil.getInstance().getNoRead(account) != 0;
    }

    private void handleQuickChatAction(ChatBean chatBean) {
        // The timestamp lives in per-account GlobalData, so the throttle applies across every chat
        // room activity. It is written only after the check passes, so rapid taps do not keep
        // extending the window.
        long lastClickTime = GlobalData.getInstance(account).getLastSwitchQuickChatTime().get();
        // Ignore switches that come within one second of the previous one
        if (SyncTimeUtil.getTime() - lastClickTime < 1000L) {
            return;
        }
        GlobalData.getInstance(account).getLastSwitchQuickChatTime().set(SyncTimeUtil.getTime());
        Object obj = chatBean.getChatRoom();
        if (obj instanceof ChatRoom) {
            if (isCurrentChatroom(obj)) {
                return;
            }
            // This screen is finished unless the current activity is the DefaultChatRoomActivity
            // instance. The zero transition hides the closing animation behind the new room.
            boolean needFinish = (SecureCommApplication.getInstance().getCurrentActivity() != null && !SecureCommApplication.getInstance().getCurrentActivity().equals(DefaultChatRoomActivity.instance));
            ChatRoom chatRoom = (ChatRoom) obj;
            Contact receiver = chatRoom.getOwnContact();
            goChatRoom(receiver, chatRoom, false);
            if (needFinish) {
                finish();
                overridePendingTransition(0, 0);
            }
        } else if (obj instanceof GroupInfo) {
            if (isCurrentChatroom(obj)) {
                return;
            }
            GroupInfo group = (GroupInfo) obj;
            goGroupChatRoom(group, false);
            // Unlike the one-to-one branch, this check runs after the group room has been started.
            boolean needFinish = (SecureCommApplication.getInstance().getCurrentActivity() != null && !SecureCommApplication.getInstance().getCurrentActivity().equals(GroupChatRoomActivity.instance));
            if (needFinish) {
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Rooms of type 2 open AnnounceRoomActivity even when contact is null. Other rooms need a
     * contact, otherwise nothing starts and the dialog stays open.
     */
    public void goChatRoom(Contact contact, ChatRoom roomInfo, boolean autoHide) {
        if (roomInfo != null && roomInfo.getType() == 2) {
            Intent intent = new Intent(this, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            startActivity(intent);
        } else {
            if (contact == null) {
                return;
            }
            Intent intent = new Intent(this, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            startActivity(intent);
        }
        if (autoHide) {
            FunctionViewUtil.getInstance().hideDialog();
        }
    }

    /**
     * The constant names match the strings stored by PreferenceUtil and read in
     * initQuickChatComponent.
     */
    public enum QuickChatType {
        TYPE_ONE_ROW,
        TYPE_GRID,
        TYPE_GONE
    }

    public void goGroupChatRoom(GroupInfo groupInfo, boolean autoHide) {
        // The group is stored in DataManager before the activity starts, and the intent carries
        // only its id.
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(BaseChatRoomActivity.this, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        startActivity(intent);
        if (autoHide) {
            FunctionViewUtil.getInstance().hideDialog();
        }
    }

    protected QuickChatAdapter quickChatAdapter;
    protected int quickChatFeatureIndex = -1;
    protected QuickChatType quickChatType = QuickChatType.TYPE_GONE;
    protected ArrayList<ChatBean> quickChatItemList = new ArrayList<ChatBean>();

    /**
     * The loop walks backwards so that removals never shift the indices still to be visited. It
     * keeps one-to-one rooms and groups whose relation is 1, and clears the unread count of the
     * room now open. The removals act on the list that getChatBeanList returns. With an empty list
     * nothing is rebuilt or refreshed.
     */
    protected void setQuickChatItemList(boolean shouldUpdateLayout) {
        ArrayList<ChatBean> items = GlobalData.getInstance(account).getChatBeanList();
        if (items.size() > 0) {
            for (int i = items.size() - 1; i >= 0; i--) {
                ChatBean chatBean = items.get(i);
                if (chatBean.getChatRoom() instanceof GroupInfo && ((GroupInfo) chatBean.getChatRoom()).getRelation() != 1) {
                    items.remove(chatBean);
                } else if (chatBean.getChatRoom() instanceof ChatRoom || chatBean.getChatRoom() instanceof GroupInfo) {
                    if (isCurrentChatroom(chatBean.getChatRoom())) {
                        chatBean.setUnReadCount(0);
                    }
                } else {
                    items.remove(chatBean);
                }
            }
            quickChatItemList = new ArrayList<>(items);
            // Leading empty bean is the search entry
            quickChatItemList.add(0, new ChatBean());
            refreshQuickChatUI(shouldUpdateLayout);
        }
    }

    private void refreshQuickChatUI(boolean shouldUpdateLayout) {
        // While forwarding, the list is rebuilt but not pushed to the adapter.
        if (currentState == MenuState.ForwardMenu) {
            return;
        }
        // The height is applied on the UI thread even when no adapter exists yet. TYPE_GONE leaves
        // the height as it was.
        AndroidUtilities.runOnUIThread(() -> {
            if (quickChatAdapter != null) {
                quickChatAdapter.setItems(quickChatItemList);
                setQuickChatUI(shouldUpdateLayout);
            }
            switch (quickChatType) {
                case TYPE_ONE_ROW:
                    quickChatRecyclerView.getLayoutParams().height = Tools.dpToPx(52);
                    break;
                case TYPE_GRID:
                    quickChatRecyclerView.getLayoutParams().height = getGridModeHeight();
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Any visible mode closes the bar. Opening from hidden always starts in one-row mode.
     */
    private void quickChatBtnClicked() {
        updateChatWallpaper(true);
        switch (quickChatType) {
            case TYPE_GONE:
                quickChatShowOneRowMode();
                break;
            case TYPE_GRID:
            case TYPE_ONE_ROW:
                quickChatGoneMode();
                break;
            default:
                break;
        }
    }

    /**
     * Any state other than one-row, including hidden, switches to one-row.
     */
    private void quickChatModeSwitch() {
        if (quickChatType == QuickChatType.TYPE_ONE_ROW) {
            quickChatShowGridMode();
        } else {
            quickChatShowOneRowMode();
        }
    }

    protected void quickChatShowOneRowMode() {
        // The button is found by resource name "feature<index>Img". quickChatFeatureIndex must
        // hold a real index before this runs.
        String strID = "feature" + quickChatFeatureIndex + "Img";
        ImageButton featureImg = (ImageButton) findViewById(getResources().getIdentifier(strID, "id", getPackageName()));
        Tools.safetySetImageBtnRes(featureImg, R.drawable.ic_icon_chat_switchchat_filled);
        quickChatType = QuickChatType.TYPE_ONE_ROW;
        setQuickChatMode(QuickChatType.TYPE_ONE_ROW);
        quickChatLayout.setVisibility(View.VISIBLE);
        quickChatRecyclerView.getLayoutParams().height = Tools.dpToPx(52);
        // One-row mode is a single horizontal span, and grid mode is seven vertical columns. These
        // match the 52dp row and the seven-column height used elsewhere.
        quickGridLayoutManager = new GridLayoutManager(this, 1, LinearLayoutManager.HORIZONTAL, false);
        quickChatRecyclerView.setLayoutManager(quickGridLayoutManager);
        quickChatRecyclerView.setHasFixedSize(true);
        quickChatAdapter.notifyDataSetChanged();
    }

    protected void quickChatShowGridMode() {
        String strID = "feature" + quickChatFeatureIndex + "Img";
        ImageButton featureImg = (ImageButton) findViewById(getResources().getIdentifier(strID, "id", getPackageName()));
        Tools.safetySetImageBtnRes(featureImg, R.drawable.ic_icon_chat_switchchat_filled);
        quickChatType = QuickChatType.TYPE_GRID;
        setQuickChatMode(QuickChatType.TYPE_GRID);
        quickChatLayout.setVisibility(View.VISIBLE);
        quickChatRecyclerView.getLayoutParams().height = getGridModeHeight();
        quickGridLayoutManager = new GridLayoutManager(this, 7, LinearLayoutManager.VERTICAL, false);
        quickChatRecyclerView.setLayoutManager(quickGridLayoutManager);
        quickChatRecyclerView.setHasFixedSize(true);
        quickChatAdapter.notifyDataSetChanged();
    }

    // Seven columns per row, between two and four rows of 52dp each
    private int getGridModeHeight() {
        int rowCount = (quickChatItemList.size() + 1) / 7;
        if (rowCount > 4) {
            rowCount = 4;
        } else if (rowCount < 2) {
            rowCount = 2;
        }
        return Tools.dpToPx(rowCount * 52);
    }

    protected void quickChatGoneMode() {
        String strID = "feature" + quickChatFeatureIndex + "Img";
        ImageButton featureImg = (ImageButton) findViewById(getResources().getIdentifier(strID, "id", getPackageName()));
        Tools.safetySetImageBtnRes(featureImg, R.drawable.ic_icon_chat_switchchat_outlined);
        quickChatType = QuickChatType.TYPE_GONE;
        setQuickChatMode(QuickChatType.TYPE_GONE);
        quickChatLayout.setVisibility(View.GONE);
    }

    /**
     * Only visibility changes here. The layout manager and height set by the show methods are left
     * as they are.
     */
    protected void refreshQuickChatComponent() {
        switch (quickChatType) {
            case TYPE_GONE:
                Tools.safetySetVisibility(quickChatLayout, View.GONE);
                break;
            case TYPE_ONE_ROW:
                quickChatType = QuickChatType.TYPE_ONE_ROW;
                Tools.safetySetVisibility(quickChatLayout, View.VISIBLE);
                break;
            case TYPE_GRID:
                quickChatType = QuickChatType.TYPE_GRID;
                Tools.safetySetVisibility(quickChatLayout, View.VISIBLE);
                break;
        }
    }

    /**
     * The local String shadows the field, so the enum field is written through this. A stored
     * value matching none of the three names leaves the field at its current value and the
     * visibility untouched.
     */
    protected void initQuickChatComponent() {
        String strID = "feature" + quickChatFeatureIndex + "Img";
        ImageButton featureImg = (ImageButton) findViewById(getResources().getIdentifier(strID, "id", getPackageName()));

        String quickChatType = PreferenceUtil.getInstance().getQuickChatType(account);
        quickChatAdapter = new QuickChatAdapter(this, quickChatItemList, account);
        quickChatRecyclerView.setAdapter(quickChatAdapter);
        quickChatAdapter.setOnItemClickListener(new QuickChatAdapter.OnItemClickListener() {
            @Override
            public void onSearchItemClick(View view) {
                handleQuickChatSearchAction();
            }

            @Override
            public void onItemClick(View view, ChatBean chatBean, int position) {
                handleQuickChatAction(chatBean);
            }
        });
        switch (quickChatType) {
            case "TYPE_ONE_ROW":
                Tools.safetySetImageBtnRes(featureImg, R.drawable.ic_icon_chat_switchchat_filled);
                this.quickChatType = QuickChatType.TYPE_ONE_ROW;
                Tools.safetySetVisibility(this.quickChatLayout, View.VISIBLE);
                if (quickChatRecyclerView != null) {
                    quickChatRecyclerView.getLayoutParams().height = Tools.dpToPx(52);
                    quickGridLayoutManager = new GridLayoutManager(this, 1, LinearLayoutManager.HORIZONTAL, false);
                    quickChatRecyclerView.setLayoutManager(quickGridLayoutManager);
                    quickChatRecyclerView.setHasFixedSize(true);
                }
                break;
            case "TYPE_GRID":
                Tools.safetySetImageBtnRes(featureImg, R.drawable.ic_icon_chat_switchchat_filled);
                this.quickChatType = QuickChatType.TYPE_GRID;
                Tools.safetySetVisibility(this.quickChatLayout, View.VISIBLE);
                if (quickChatRecyclerView != null) {
                    quickChatRecyclerView.getLayoutParams().height = getGridModeHeight();
                    quickGridLayoutManager = new GridLayoutManager(this, 7, LinearLayoutManager.VERTICAL, false);
                    quickChatRecyclerView.setLayoutManager(quickGridLayoutManager);
                    quickChatRecyclerView.setHasFixedSize(true);
                }
                break;
            case "TYPE_GONE":
                Tools.safetySetImageBtnRes(featureImg, R.drawable.ic_icon_chat_switchchat_outlined);
                this.quickChatType = QuickChatType.TYPE_GONE;
                Tools.safetySetVisibility(this.quickChatLayout, View.GONE);
                break;
        }
    }
}
