package com.cymevia.securecomm.ui2.view;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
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
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.KanbanData;
import com.cymevia.securecomm.db.data.UserProfileBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.message.SendMessagePresenter;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONObject;

/**
 * Activity for a one-to-one chat room. It receives MQTT, WebSocket, list, calendar and send
 * callbacks.
 */
public class DefaultChatRoomActivity extends BaseChatRoomActivity implements
View.OnClickListener,
MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
OnMediaClickListener,
SendMessageCallBack,
OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener,
        CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener,
WebSocketManager.OnWebSocketMessageArriveListener {

    private Context mContext;

    /**
     * Selects between handler messages 4 and 2 in onResume.
     */
    private boolean fCreate = true;

    private SendMessagePresenter sendMessagePresenter;
    private SendMessageManager sendMessageManager;

    private Contact contact;

    private ChatRoom chatRoom;

    private CountDownHandler countDownHandler;

    private UiHandler uiHandler;
    private final MyUiHandler myUiHandler = new MyUiHandler(this);
    /**
     * Target message id for a search jump; -1 means none.
     */
    private long scrollToMsgId = -1;

    private boolean hasUnsended = false;

    private StfalconImageViewer mStfalconImageViewer;

    private boolean isCalling = false;

    private boolean isNeedShowSearchLayout = false;
    private ViewGroup frameIllegalAlert;
    private TextView titleIllegalAlert;

    /**
     * Set when a group invite is confirmed, and read when the group chat opens.
     */
    private String tempHeader = "";

    @Override
    protected void onResume() {
        super.onResume();

         SyncTimeUtil.getTime();

        isHandlingMsgTypeImage = false;
        myUiHandler.start();
        ((SecureCommApplication) getApplicationContext()).setCurrentChatRoom(contact.getAccountName());

        // -1 means there is no pending search jump. In that case the room loads normally, requests
        // personal read state and starts the countdown. Otherwise it only scrolls to the target
        // message.
        if (scrollToMsgId == -1) {
            if (fCreate) {
                // clear the loaded data on first show
                uiHandler.sendEmptyMessageDelayed(4, 100);
            } else {
                // scroll to bottom
                uiHandler.sendEmptyMessageDelayed(2, 100);
            }

            if (contact != null && !contact.isBotAccount()) {
                sendMessageManager.getPersonalRead(contact.getAccountName());
            }

            countDownHandler.start();
        } else {
            scrollToSearchMessage(scrollToMsgId);
        }

        handleAntiStressMode();
        handleGetBotMenu();
        refreshChatWebsite();
        handleRtcCallIcon();
        handleSuspiciousUser();
        getKanBanInfo();
        // The flag is one-shot and is cleared before the search layout is shown, so later resumes
        // do not reopen it.
        if (isNeedShowSearchLayout) {
            isNeedShowSearchLayout = false;
            showSearchLayout();
        }
    }

    private void getKanBanInfo() {
        String roomId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId());
        AccountManager.getInstance()
                .kanbanGetInfo(PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account),
                        roomId)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(jsonObject -> {
                    // Any status other than 1 is ignored, and the icon keeps its state.
                    if (jsonObject.getInt("status") == 1) {
                        JSONObject dataJson = jsonObject.getJSONObject("data");
                        KanbanData kanbanData = new KanbanData(dataJson);
                        handleNoReadIconNotify(kanbanData);
                    }
                }, throwable -> {
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }

    private void handleNoReadIconNotify(KanbanData kanbanData) {
        if (kanbanData == null) {
            return;
        }
        long readTime = kanbanData.getReadTime();
        long lastLogTime = kanbanData.getLastLogTime();

        boolean hadRead;
        // The prompt shows only when the last log time is later than the read time. For example,
        // readTime 1000 and lastLogTime 1500 show it, while equal times hide it.
        if (readTime < lastLogTime) {
            hadRead = true;
        } else {
            hadRead = false;
        }

        // The result comes from a worker thread, so the view is changed on the UI thread. Nothing
        // happens if the button is not present.
        AndroidUtilities.runOnUIThread(() -> {
            if (inputBtnKanbanPrompt != null) {
                inputBtnKanbanPrompt.setVisibility(hadRead ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void handleAntiStressMode() {
        // In anti-stress mode neither MQTT nor WebSocket listeners are registered by this method.
        if (!PreferenceUtil.getInstance().getInAntiStressMode()) {
            // Removing the listener before adding it keeps a single MQTT registration when
            // onResume runs again after a pause.
            MqttClientManager.getInstance(account).removeMqttListener(this);
            MqttClientManager.getInstance(account).addMqttListener(this);
            WebSocketManager.getInstance(account).addMessageArriveListener(this);
        }
    }

    private void handleGetBotMenu() {
        Tools.globalQueue.postRunnable(() -> {
            // Notification clearing and the bot check run on the global queue, not the main
            // thread.
            NotifyUtil.clearChatroomMessageNotify(this, account, chatRoom.getId(), false);
            if (contact.isBotAccount()) {
                long botID = contact.getBotAccountID();
                // Only bot contacts with a positive bot id request a menu.
                if (botID > 0) {
                    getBotMenu();
                }
            }
        });
    }

    private void handleRtcCallIcon() {
        if (isRtcCalling()) {
            if (btnRtcCall != null) {
                isCalling = true;
                btnRtcCall.setImageDrawable(Tools.getVectorDrawableWithColor(R.color.colorGreen_009632, R.drawable.ic_icon_chat_call));
            }
        } else {
            if (btnRtcCall != null) {
                btnRtcCall.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_icon_chat_call));
            }
        }
    }

    private void handleSuspiciousUser() {
        if (!isBotChatRoom && contact.isIllegalAlert()) {
            frameIllegalAlert.setVisibility(View.VISIBLE);
            titleIllegalAlert.setText(R.string.item_suspicious_user);

            // show the fraud warning unless it was dismissed with the checkbox today
            long lastTime = PreferenceUtil.getInstance().getIllegalAlertTime(account, contact.getAccountName());
            long currentTime = System.currentTimeMillis();
            // Times are compared by calendar day. A checked box stores the current time, which
            // hides the alert until the day changes. An unchecked box stores nothing, so the alert
            // returns on every resume.
            if (!Tools.isEqualsOfDay(lastTime, currentTime)) {
                FunctionViewUtil.getInstance().showIllegalAlert(this, false, view -> {
                    CheckBox cbNotify = (CheckBox) view;
                    if (cbNotify.isChecked()) {
                        PreferenceUtil.getInstance().setIllegalAlertTime(account, contact.getAccountName(), System.currentTimeMillis());
                    }
                });
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // In these menu states, item taps are ignored so the current selection or input is kept.
        // Any other state returns to the normal menu.
        if (currentState == MenuState.DeleteMenu || currentState == MenuState.ForwardMenu ||
                currentState == MenuState.QuoteMenu || currentState == MenuState.EditMenu ||
                currentState == MenuState.SearchMenu) {
            return;
        }
        showMenu(MenuState.Normal);
    }

    @Override
    public void onReplyClick(String lable, String data, String text) {
        Intent browserIntent;
        // Switching on a String throws NullPointerException when lable is null. Labels not listed
        // here are ignored.
        switch (lable) {
            case "uri":
                browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(data));
                customStartActivity(browserIntent);
                break;
            case "open_text_input": {
                FunctionViewUtil.getInstance().showOpenTextInputDialog(this, text,
                        v -> {
                            // The typed text is read from the dialog view's tag and sent with
                            // data, then the pending-send flag is cleared.
                            String sendMessage = v.getTag().toString();
                            sendMessagePresenter.sendMessage(contact, sendMessage, null, data, 0);
                            //強制hide Keyboard
                            waitToHideSoftKeyboard(200);
                            hasUnsended = false;
                        },
                        v -> waitToHideSoftKeyboard(200));
            }
            break;
            case "postback": {
                sendMessagePresenter.sendMessage(contact, text, null, data, 0);
                hasUnsended = false;
            }
            break;
            case "open_web":
            case "menu_open_web": {
                // An empty payload opens nothing and returns from the whole method.
                if (data.length() == 0)
                    return;

                Bundle bundle = new Bundle();
                // The label itself is the bundle key, so the receiver gets either "open_web" or
                // "menu_open_web".
                bundle.putString(lable, data);
                bundle.putString("title", text);
                Intent intent = new Intent(this, PrivacyActivity.class);
                intent.putExtras(bundle);
                goActivity(intent);
            }
            break;
            case "menu_open_imagemap": {
                showImageMapMenu(data);
            }
            break;
            case "share_content":
                shareContent(data);
                break;
            case "open_qr_code_token":
                getQrcodeInfo(data);
                break;
        }
    }

    private void getQrcodeInfo(String token) {
        showProgressDialog();
        AccountManager.getInstance()
                .getQrcodeInfo(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    if (jsonObject.getInt("status") == 1) {
                        JSONObject dataJson = jsonObject.getJSONObject("data");
                        // The "creator" value is used as a user id when type is 0 and as a group
                        // id when type is 1.
                        long groupId = dataJson.getLong("creator");
                        int type = dataJson.getInt("type");

                        // For type 0 the progress dialog stays open, and getProfileById's
                        // callbacks hide it.
                        switch (type) {
                            case 0: //user account
                                getProfileById(groupId);
                                break;
                            case 1: //group
                                hideProgressDialog();
                                String title = dataJson.getString("title");
                                int memberCount = dataJson.getInt("memberCount");
                                String photoKey = dataJson.getString("photoKey");
                                GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
                                // If the group is stored locally and this account is already in
                                // its member list, the group card is shown instead of an invite.
                                if (groupInfo != null && Tools.getGroupMemberList(groupInfo.getMemberList()).contains(account)) {
                                    showGroupContactDialog(groupInfo);
                                } else {
                                    if (!photoKey.isEmpty() && !Tools.isNullOrEmpty(photoKey)) {
                                        FileManager.getInstance()
                                                .downloadGroupPhotoByPhotoKey(groupId, photoKey, account)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(path -> {
                                                    showGroupInviteView(groupId, path, title, memberCount, token);
                                                }, throwable -> {
                                                    showGroupInviteView(groupId, null, title, memberCount, token);
                                                });
                                    } else {
                                        showGroupInviteView(groupId, null, title, memberCount, token);
                                    }
                                }
                                break;
                            default:
                                hideProgressDialog();
                                showNotFound();
                                break;
                        }
                    } else {
                        // A non-success status shows both the error toast and the not-found view.
                        hideProgressDialog();
                        showErrorToast();
                        showNotFound();
                    }
                }, throwable -> {
                    hideProgressDialog();
                    showNotFound();
                });
    }

    public void showGroupInviteView(long groupId, String photoPath, String title, int memberCount, String token) {
        // Callbacks can arrive after the activity has left the foreground, so the dialog is shown
        // only while it is resumed.
        if (Tools.isActivityResumed(this)) {
            FunctionViewUtil.getInstance().showGroupInviteDialog(this, groupId, photoPath, title, memberCount,
                    v -> {
                        FunctionViewUtil.getInstance().hideDialog();
                        // The count adds one for the user about to join. For example, title "Team"
                        // with memberCount 4 gives "Team(5)", which goGroupChatActivity passes as
                        // KEY_GROUP_TEMP_HEADER.
                        tempHeader = title + "(" + (memberCount + 1) + ")";
                        groupInviteByQRCodeToken(token, groupId);
                    }, account);
        }
    }

    public void groupInviteByQRCodeToken(String token, long groupId) {
        showProgressDialog();
        AccountManager.getInstance()
                .postQrcodeAction(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    hideProgressDialog();
                    int status = jsonObject.getInt("status");
                    // Status 1 writes the local group row before the room opens with that id.
                    // Status 57 shows the blocked dialog. Any other status only dismisses the
                    // progress dialog.
                    if (status == 1) {
                        createGroup(groupId);
                        goGroupChatActivity(groupId);
                    } else if (status == 57) {
                        showBlockByChatroomDialog();
                    }
                }, throwable -> {
                    hideProgressDialog();
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }

    public void showBlockByChatroomDialog() {
        new AlertDialog.Builder(mContext, Tools.getResourceId(mContext, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(getString(R.string.item_join_group_invalid_desc))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .setCancelable(true)
                .show();
    }

    public void goGroupChatActivity(long groupId) {
        Intent intent = new Intent(this, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupId);
        intent.putExtra("KEY_GROUP_TEMP_HEADER", tempHeader);
        // Both routes into a group chat use request code 16.
        goActivityForResult(intent, 16);
    }

    public void showGroupContactDialog(GroupInfo groupInfo) {
        if (Tools.isActivityResumed(this)) {
            ArrayList tagList = SecureCommDBManager.getInstance(account).getTagList(groupInfo);
            FunctionViewUtil.getInstance().showGroupContactDialog(
                    DefaultChatRoomActivity.this,
                    groupInfo,
                    tagList,
                    v -> goGroupThumbDetailView(groupInfo),
                    v -> gotoTagActivity(groupInfo),
                    v -> goSettingActivity(groupInfo),
                    v -> {
                        // The toggle is persisted before the icon changes, and the icon is updated
                        // only when the tapped view is an ImageView.
                        groupInfo.setFavorite(!groupInfo.getFavorite());
                        SecureCommDBManager.getInstance(account).updateGroupFavorite(groupInfo);
                        if (v instanceof ImageView) {
                            ((ImageView) v).setImageResource(groupInfo.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                        }
                    },
                    v -> goGroupChatRoom(groupInfo),
                    v -> goGroupMemberList(groupInfo), account);
        }
    }

    private void goGroupMemberList(GroupInfo info) {
        // The current group is set before the next screen starts, and the dialog is hidden after
        // it starts.
        DataManager.getInstance().setCurrentGroup(info);
        Intent intent = new Intent(this, GroupContactActivity.class);
        intent.putExtra("KEY_GROUP_INFO", info.getId());
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    public void goGroupChatRoom(GroupInfo info) {
        DataManager.getInstance().setCurrentGroup(info);
        Intent intent = new Intent(this, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", info.getId());
        goActivityForResult(intent, 16);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goGroupThumbDetailView(GroupInfo groupInfo) {
        String fileName = String.valueOf(groupInfo.getId());
        String path = PictureUtil.getGroupThumbPath(this, fileName, "o", account);
        // An empty path opens no viewer.
        if (!path.isEmpty()) {
            showGroupContactImageViewer(path);
        }
    }

    private void showGroupContactImageViewer(String path) {
        ContactCardImageOverlayView overlayView = new ContactCardImageOverlayView(this);
        overlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(v -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });

        OnDismissListener onDismissListener = () -> {
            toolbar.setBackgroundColor(Tools.getAttrColor(DefaultChatRoomActivity.this, R.attr.color_bg_action_bar));
            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                Tools.setDarkStatusBar(DefaultChatRoomActivity.this);
            } else {
                Tools.setLightStatusBar(DefaultChatRoomActivity.this);
            }
            // Invalidating the options menu makes it redraw against the restored toolbar.
            invalidateOptionsMenu();
        };

        ArrayList<String> images = new ArrayList<>();
        images.add(path);

        // The toolbar turns black while the viewer is open. The dismiss listener restores the
        // themed colour and the status bar style that matches dark mode.
        toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();

        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, images, this::loadImage2)
                .withOverlayView(overlayView)
                .withDismissListener(onDismissListener)
                .allowSwipeToDismiss(true)
                .show();
    }

    private void loadImage2(ImageView imageView, String path) {
        // decodeFile returns null when the file is missing or cannot be decoded, which leaves the
        // view empty.
        Bitmap myBitmap = BitmapFactory.decodeFile(path);
        imageView.setImageBitmap(myBitmap);
    }


    private void createGroup(long groupId) {
        SecureCommDBManager.getInstance(account).createNewGroup(groupId, "", "", "", "", "", 1, 1);
    }


    private void getProfileById(long id) {
        AccountManager.getInstance()
                .getProfileByUserId(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                    try {
                        // The org.json result is re-parsed into a Gson tree for handleUserProfile.
                        // A non-object body or a non-array "data" throws, and the catch below
                        // handles it.
                        JsonParser jsonParser = new JsonParser();
                        JsonObject jo = (JsonObject) jsonParser.parse(jsonObject.toString());
                        if (jo.has("data")) {
                            JsonArray jsonArray = jo.getAsJsonArray("data");
                            // An empty data array counts as an error; otherwise only the first
                            // profile is used.
                            if (jsonArray.size() > 0) {
                                UserProfileBean userProfileBean = ConstantUtil.handleUserProfile((JsonObject) jsonArray.get(0));
                                updateResultView(userProfileBean.getUserName(), userProfileBean.getNickname(), userProfileBean.getPhoto());
                                hideProgressDialog();
                            } else {
                                showErrorToast();
                                hideProgressDialog();
                            }
                        } else {
                            showErrorToast();
                            hideProgressDialog();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        showErrorToast();
                        hideProgressDialog();
                    }
                }, throwable -> {
                    showErrorToast();
                    hideProgressDialog();
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                });
    }

    private void updateResultView(String contactName, String nickname, String thumb) {
        this.hideProgressDialog();

        Contact contact = this.getOrCreateContact(contactName, nickname);

        // For names starting with "@", a non-empty thumb becomes the photo key with no download.
        if (contactName.startsWith("@")) {
            if (thumb != null && thumb.length() > 0) {
                contact.setPhotoKey(thumb);
            }
            this.showContactCard(contact);
        } else {
            if (!Tools.isEmptyThumbKey(thumb)) {
                // download the photo first unless the stored key already matches
                if (!Tools.isEmptyThumbKey(contact.getPhotoKey()) && contact.getPhotoKey().equals(thumb)) {
                    this.showContactCard(contact);
                } else {
                    PictureUtil.OnFinishListener listener = new PictureUtil.OnFinishListener() {
                        @Override
                        public void finish() {
                            // The cached thumb is dropped before the card is shown again.
                            ImageCache.getInstance().removeThumb(account);
                            // The card is skipped if the activity is no longer resumed. The
                            // contact is fetched again rather than reusing the instance captured
                            // earlier.
                            if (Tools.isActivityResumed(DefaultChatRoomActivity.this)) {
                                DefaultChatRoomActivity.this.runOnUiThread(() -> {
                                    Contact c = DefaultChatRoomActivity.this.getOrCreateContact(contactName, nickname);
                                    DefaultChatRoomActivity.this.showContactCard(c);
                                });
                            }
                        }
                    };
                    PictureUtil.downloadPhotoFile(SecureCommApplication.getInstance(), contactName, listener, thumb, account);
                }
            } else {
                this.showContactCard(contact);
            }
        }
    }
}
