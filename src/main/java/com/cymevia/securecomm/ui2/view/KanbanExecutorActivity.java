/*
 * Shows the contacts passed in the launching intent as a vertical list. Tapping a row opens a
 * function dialog whose options depend on whether the contact is a friend and whether it is a bot
 * account. The dialog's callbacks can toggle favorites, open settings, chat rooms, tags, sharing
 * or calls, show a full-screen picture, or send a friend request. Settings is opened for result,
 * and on return the list is rebuilt from GlobalData so edits show up. contactList is shared by
 * onCreate, initView and onActivityResult, and the extras must be read before initView so the
 * adapter gets the list.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.KanbanExecutorAdapter;
import com.cymevia.securecomm.ui2.view.util.IntentUtil;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

public class KanbanExecutorActivity extends KanbanBaseActivity {
    /**
     * Holds the viewer currently on screen so the overlay's back button can dismiss it; each call
     * to showContactImageViewer replaces it.
     */
    private StfalconImageViewer mStfalconImageViewer;
    /**
     * Filled from the "PARAM_CONTACT_LIST" extra, stays null when the intent carries no extras,
     * and is swapped for fresh GlobalData copies after settings returns.
     */
    private ArrayList<Contact> contactList;
    private KanbanExecutorAdapter adapter;
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kanban_executor);
        this.initToolbar();
        // Without extras contactList stays null, and initView still hands that null list to the
        // adapter.
        if (this.getIntent().getExtras() != null) {
            contactList = this.getIntent().getParcelableArrayListExtra("PARAM_CONTACT_LIST");
        }
        this.initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initView() {
        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        // account is inherited from KanbanBaseActivity; every row tap is routed to showContactCard
        // with the tapped contact.
        adapter = new KanbanExecutorAdapter(this, contactList, account);
        adapter.setListener(this::showContactCard);
        recyclerView.addItemDecoration(dividerItemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void showContactCard(Contact contact) {
        // A tap on the signed-in account's own row opens no card.
        if (contact.getAccountName().equals(account)) {
            return;
        }
        // Three dialog variants follow: friend bot, friend non-bot, and non-friend.
        if (contact.isFriend()) {
            if (contact.isBotAccount()) {
                // Bot callbacks in order are favorite, settings, chat room and share; this variant
                // offers no calls or tags.
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(this, contact, view -> { //加入最愛
                    // The favorite flag is flipped in memory, persisted, and re-registered in
                    // GlobalData; the icon swaps only when the tapped view is an ImageView.
                    contact.setFavorite(!contact.getFavorite());
                    SecureCommDBManager.getInstance(account).updateFavorite(contact);
                    GlobalData.getInstance(account).addContact(contact);
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageResource(contact.getFavorite() ?
                                R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                    }
                }, view -> { //設定
                    goSettingActivity(contact);
                }, view -> { //聊天室
                    // No room is created on this path, so a null result reaches goChatRoom, which
                    // then opens the regular chat screen for the contact.
                    ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
                    goChatRoom(contact, chatRoom);
                }, view -> { //分享
                    shareContact(contact);
                }, false,
                        account);
            } else {
                // Tags stored for this contact are loaded so the dialog can display them.
                ArrayList tagList = SecureCommDBManager.getInstance(account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(this, contact, tagList, view -> {
                    goContactThumbDetailView(contact);
                }, view -> { //標籤設定
                    gotoTagActivity(contact);
                }, view -> { //分享
                    shareContact(contact);
                }, view -> { //加入最愛
                    contact.setFavorite(!contact.getFavorite());
                    SecureCommDBManager.getInstance(account).updateFavorite(contact);
                    GlobalData.getInstance(account).addContact(contact);
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageResource(contact.getFavorite() ?
                                R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                    }
                }, view -> { //設定
                    goSettingActivity(contact);
                }, view -> { //聊天室
                    // Opening a chat needs the contact's key; without one the no-key dialog is
                    // shown instead.
                    if (!contact.haveKey() && !contact.isBotAccount()) {
                        showNoKeyDialog();
                    } else {
                        ChatRoom chatRoom = getOrCreateChatroom(contact);
                        goChatRoom(contact, chatRoom);
                    }
                }, view -> {
                    // Voice call (isVideo false) is offered only when the contact has a key.
                    if (contact.haveKey()) {
                        goFreeCallActivity(contact, false);
                    } else {
                        showNoKeyDialog();
                    }
                }, view -> {
                    // Video call (isVideo true) uses the same key rule as the voice call.
                    if (contact.haveKey()) {
                        goFreeCallActivity(contact, true);
                    } else {
                        showNoKeyDialog();
                    }
                }, contact.getAccountName().equals(account),
                        account);
            }
        } else {
            // The non-friend dialog offers two actions: send a friend request, or view the
            // contact's picture.
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(this, contact, view -> {
                //加入朋友
                showProgressDialog();
                // The account id and token come from preferences; the last argument is 0 when the
                // target name starts with "@" and 1 otherwise. The request runs on the io
                // scheduler and its result is handled on the main thread.
                AccountManager.getInstance().addFriend(
                        PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account),
                        contact.getAccountName(),
                        !contact.getAccountName().startsWith("@") ? 1 : 0)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(object -> {
                            // The raw response is turned back into a string and parsed into
                            // ContactData through DataManager.
                            Gson gson = new GsonBuilder().create();
                            return (ContactData) DataManager.fromJson(gson, object.toString(), ContactData.class);
                        })
                        .subscribe(data -> {
                            hideProgressDialog();
                            // Status 1 marks the contact as friend and new friend both in memory
                            // and in the database, re-adds it to GlobalData, asks the MQTT client
                            // to fetch its profile and drops it from recommendations; bots then
                            // just close the dialog, others go to the tag screen.
                            if (data.getStatus() == 1) {
                                contact.setFriend(true);
                                contact.setNewFriend(true);
                                SecureCommDBManager.getInstance(account).updateFriend(contact.getAccountName(), true);
                                SecureCommDBManager.getInstance(account).updateNewFriend(contact.getAccountName(), true);
                                GlobalData.getInstance(account).addContact(contact);
                                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                                RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                                if (contact.isBotAccount()) {
                                    FunctionViewUtil.getInstance().hideDialog();
                                } else {
                                    gotoTagActivity(contact);
                                }
                            } else if (data.getStatus() == 802) {
                                // Status 802 closes the function dialog before showing the
                                // friend-limit warning.
                                FunctionViewUtil.getInstance().hideDialog();
                                DialogUtil.getInstance().showFriendTooMuchWarringDialog(this);
                            } else {
                                // Any other status shows the generic service error and leaves the
                                // dialog open.
                                Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_LONG).show();
                            }
                        }, error -> {
                            // The progress dialog is hidden on failure as well, so it never stays
                            // on screen after an error.
                            hideProgressDialog();
                            Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_LONG).show();
                            error.printStackTrace();
                        });
            }, view -> { //看圖
                goContactThumbDetailView(contact);
            }, account);
        }
    }

    //跳到設定畫面
    private void goSettingActivity(Contact contact) {
        // The room must exist so its id can be passed; the room data extra is the account name
        // prefixed with "c".
        ChatRoom chatRoom = getOrCreateChatroom(contact);
        Intent setting = new Intent(this, ChatroomSettingActivity.class);
        setting.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        setting.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        // Request code 21 is the one onActivityResult checks to refresh the list.
        goActivityForResult(setting, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for request code 21 whatever the resultCode. Each entry is replaced by the
        // GlobalData contact with the same account name, keeping the order; for example, three
        // contacts A, B, C become three fresh lookups of A, B, C.
        if (requestCode == 21) {
            ArrayList<Contact> newContactList = new ArrayList<>();
            for (Contact contact : contactList) {
                newContactList.add(GlobalData.getInstance(account).getContact(contact.getAccountName()));
            }
            contactList = newContactList;
            adapter.setData(contactList);
        }
    }

    //分享聯絡人
    private void shareContact(Contact contact) {
        // The shared message is built from the account name alone and handed to ForwardActivity as
        // a ShareContact message.
        String message = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());
        Intent forward = new Intent(this, ForwardActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        extras.putString("PARAM_MESSAGE", message);
        forward.putExtras(extras);
        goActivity(forward);
        FunctionViewUtil.getInstance().hideDialog();
    }

    //取得或建立新聊天室
    private ChatRoom getOrCreateChatroom(Contact contact) {
        // An existing room for this account name is reused.
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            // A room is created from the contact's database id and reloaded by the returned id;
            // the loop repeats until the lookup returns a room.
            do {
                long newChatRoomId = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(newChatRoomId);
            } while (chatRoom == null);
        }
        return chatRoom;
    }

    //開啟聊天室
    public void goChatRoom(Contact contact, ChatRoom chatRoom) {
        // Type 2 rooms open AnnounceRoomActivity; any other type, or a null room, opens
        // DefaultChatRoomActivity, which needs a non-null contact.
        if (chatRoom != null && chatRoom.getType() == 2) { //公告聊天室
            Intent announceIntent = new Intent(this, AnnounceRoomActivity.class);
            announceIntent.putExtra("KEY_CONTACT", contact);
            goActivity(announceIntent);
        } else { //一般聊天室
            if (contact == null) {
                // Returning here skips hiding the dialog and finishing.
                return;
            }
            Intent contactsIntent = new Intent(this, DefaultChatRoomActivity.class);
            contactsIntent.putExtra("KEY_CONTACT", contact);
            goActivity(contactsIntent);
        }
        FunctionViewUtil.getInstance().hideDialog();
        // After any chat screen opens, this activity reports RESULT_OK and finishes.
        this.setResult(RESULT_OK);
        this.finish();
    }

    //開啟免費通話
    private void goFreeCallActivity(Contact contact,boolean isVideo) {
        // Checks run in order: call feature enabled, camera and microphone permissions, busy line,
        // then an RTC state reset.
        if (!GlobalData.isEnableCall()) {
            showAlertDialog(null,getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            useOutsideApp = true;
            // Nothing in this method retries after the prompt, so the user must tap the call
            // option again once permissions are granted.
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Busy if an RTC call is not idle while its call activity exists, if a group call is not
        // idle, or if the phone's telephony call state is not idle.
        if (((RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle) && (RtcCallActivity.getInstance() != null))
                || !GroupCallActivity.isGroupCallStateIdle() || (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)) {
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.callout_busy))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            return;
        }

        // The RTC state is reset unless it is one of the two end states, CallStateEndTimeout or
        // CallStateEnd.
        if ((RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEndTimeout) && (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEnd)) {
            RtcPhoneManager.initState();
        }
        Log.writeEventLogToFireBase(Log.K_mobile_Call_invite, null, this);
        // The media type string and the source tag go into the call-out intent, which starts with
        // request code 500; onActivityResult here only reacts to 21.
        String stringConstant = isVideo ? "video" : "audio";
        useOutsideApp = true;
        startActivityForResult(IntentUtil.getRtcCallOutIntent(this, contact, stringConstant, "GroupChatRoomActivity"), 500);
        FunctionViewUtil.getInstance().hideDialog();
    }

    //沒有金鑰提醒
    private void showNoKeyDialog() {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getString(R.string.no_key_friend))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    //看圖模式
    private void goContactThumbDetailView(Contact contact) {
        // An empty path means no picture is found, and no viewer opens.
        String thumbPath = PictureUtil.getThumbPath(contact.getAccountName(), "l", account);
        if (!thumbPath.isEmpty()) {
            showContactImageViewer(thumbPath);
        }
    }

    private void showContactImageViewer(String thumbPath) {
        ContactCardImageOverlayView customOverlayView = new ContactCardImageOverlayView(this);
        View backButton = customOverlayView.findViewById(R.id.posterOverlayBackButton);
        backButton.setOnClickListener(view -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });
        // The options menu is invalidated both before the viewer opens and when it is dismissed,
        // so it refreshes at both points.
        OnDismissListener onDismissListener = () -> { invalidateOptionsMenu(); };
        ArrayList<String> images = new ArrayList<>();
        images.add(thumbPath);
        invalidateOptionsMenu();
        // The viewer shows a single-item list and uses loadImage to draw it; swipe-to-dismiss and
        // the back button both close it.
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, images, this::loadImage)
                .withOverlayView(customOverlayView)
                .withDismissListener(onDismissListener)
                .allowSwipeToDismiss(true)
                .show();
    }

    private void loadImage(ImageView imageView, String image) {
        // Draws the full image from the file path, using the chat room background color attribute.
        Tools.displayImageFromFilePathFull(this, imageView, image, R.attr.color_bg_chatroom);
    }
}
