/*
 * Shows a chat room's group name and group photo and lets the user change them, then reports the
 * room back to the caller when the screen closes. onCreate turns a prefixed room string into a
 * GroupInfo, Contact or Long held in roomData, and hands that same object to
 * ChatroomSettingPresenter. onResume fills in the name and thumbnail and fetches the admin level
 * from the server; the click handlers check that level, or Tools.isAdmin, before allowing any
 * edit, and MQTT room updates for the same group refresh the level. A photo change goes camera or
 * gallery, then CropImageActivity, then a reload from the database with cache eviction, driven by
 * the request codes in onActivityResult; photo deletion runs on a worker thread and posts its UI
 * work back. roomData is replaced by several results, and thumbPath carries the camera file from
 * the launch to its result.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.RedoHandler;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.ChatroomSettingModel;
import com.cymevia.securecomm.ui2.presenter.ChatroomSettingPresenter;
import com.cymevia.securecomm.ui2.presenter.IChatroomSettingPresenter;
import com.cymevia.securecomm.ui2.presenter.MessagesController;
import com.cymevia.securecomm.ui2.view.util.AdminLevelUtil;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Serves as the IChatroomSettingView for ChatroomSettingPresenter and as a Paho MqttCallback; the
 * view and connection callbacks at the end of the class have empty bodies, so those presenter and
 * broker calls change nothing here.
 */
public class EditGroupNameAndPhotoActivity extends BaseActivity implements IChatroomSettingView, MqttCallback {
    private static final String TAG = EditGroupNameAndPhotoActivity.class.getSimpleName();
    /**
     * Holds this activity so the anonymous click listener can pass it as the context for the
     * no-permission dialog.
     */
    private Activity mActivity;

    Toolbar toolbar;
    LinearLayout frameGroupName;
    TextView textGroupName;
    RelativeLayout thumbFrame;
    ImageView imgThumb;

    /**
     * Passed to ImageCache.getBitmap as the string "72", the size key used when loading the stored
     * group thumbnail.
     */
    private static final int thumbSize = 72;
    /**
     * Set when the camera app is launched and read back under request code 2; if it is still empty
     * there, an error toast is shown and no crop is started.
     */
    private String thumbPath = "";

    private BottomSheetBehavior mBehavior;
    private BottomSheetDialog mBottomSheetDialog;
    private View bottomSheet;
    private IChatroomSettingPresenter presenter;
    /**
     * Holds a GroupInfo, Contact, Long or null, depending on the prefix decoded by getRoomData;
     * most paths test instanceof GroupInfo before casting, while the click handlers and setThumb
     * cast directly and rely on the group views being hidden at initView otherwise.
     */
    private Object roomData = null;
    /**
     * Bundle.getLong returns 0 when the extra is absent, so this becomes 0 rather than null
     * whenever extras exist; mGroupId is set only in onResume for a group room, and both are
     * forwarded to the wallpaper screen.
     */
    private Long mChatRoomId = null;
    private Long mGroupId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_group_name_and_photo);
        changeFontSize = false;
        mActivity = this;
        // If PARAM_ROOM_DATA is missing, getRoomData receives null, the NullPointerException from
        // startsWith is swallowed there, and roomData stays null.
        if(getIntent().getExtras() != null) {
            roomData = getRoomData(getIntent().getExtras().getString("PARAM_ROOM_DATA"));
            mChatRoomId = getIntent().getExtras().getLong("EXTRA_CHAT_ROOM_ID");
        }
        // Runs after roomData is decoded, because initView uses its type to decide whether the
        // name and photo rows are visible.
        initView();
        // The presenter is built after the views exist and loads the same roomData object, which
        // may be null.
        presenter = new ChatroomSettingPresenter(this, new ChatroomSettingModel(this, account));
        presenter.load(roomData);
    }

    /**
     * Decodes the room string by its first character. For example, "g42" gives group 42, taken
     * from DataManager's current group when its id matches or otherwise from the database; "cbob"
     * gives the contact with account name "bob"; "l7" gives the Long 7. Any other prefix, or an
     * exception such as a failed number parse, returns null.
     */
    private Object getRoomData(String sData) {
        Object objectData=null;
        try {
            if(sData.startsWith("g")) {
                long groupId=Long.parseLong(sData.substring(1));

                GroupInfo groupInfo=DataManager.getInstance().getCurrentGroup();
                // Reuses the in-memory current group only when its id equals the requested one, so
                // a stale current group is never returned for a different id.
                if(groupInfo==null || groupInfo.getId()!=groupId){
                    groupInfo= SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
                }
                objectData = groupInfo;
            } else if (sData.startsWith("c")) {
                Contact contact= SecureCommDBManager.getInstance(account).getContactByAccountName(sData.substring(1));
                objectData = contact;
            } else if (sData.startsWith("l")) {
                objectData = Long.parseLong(sData.substring(1));
            }
        } catch(Exception ex) {

        }
        return objectData;
    }

    @Override
    protected void onResume() {
        // Runs again each time a child screen returns, so name and thumbnail edits made elsewhere
        // are shown, and the admin level is fetched again.
        super.onResume();
        if(roomData instanceof GroupInfo) {
            mGroupId = ((GroupInfo)roomData).getId();
            textGroupName.setText(((GroupInfo)roomData).getGroupName());
            setThumb();
            String result= PreferenceUtil.getInstance().getNickName(account)+","+ Tools.getReceiverFromMemberList(((GroupInfo)roomData).getMemberList());
            getAdminLevelFromServer();
        }
    }

    /**
     * Asks the server for the group's admin level; on success the reply is cast to Long and stored
     * in globalAdminLevel for the click checks, and on failure the progress dialog is hidden and
     * the error is shown. Until a reply arrives, the previous value applies, which starts at 0.
     */
    private void getAdminLevelFromServer() {
        if(!(roomData instanceof GroupInfo)) return;
        GroupInfo groupInfo = (GroupInfo)roomData;
        MessagesController.OnResponseListener listener = new MessagesController.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                globalAdminLevel = (Long) data;
            }

            @Override
            public void onRequestFail(String err) {
                hideProgressDialog();
                showErrorToast(err);
            }
        };
        MessagesController.getInstance(account).getAdminLevelFromServer(groupInfo, listener);
    }

    /**
     * Looks up the views and wires the two clickable rows to the shared listener; the
     * BottomSheetBehavior is used only to collapse the in-layout sheet before the photo options
     * dialog opens.
     */
    private void initView(){
        toolbar = findViewById(R.id.toolbar);
        frameGroupName = findViewById(R.id.frameGroupName);
        textGroupName = findViewById(R.id.textGroupName);
        thumbFrame = findViewById(R.id.thumbFrame);
        bottomSheet = findViewById(R.id.bottomSheet);
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        imgThumb = findViewById(R.id.imgThumb);

        // For a contact, Long or null room, both the photo and name rows are GONE, so their click
        // paths, which cast roomData to GroupInfo, cannot start.
        thumbFrame.setVisibility((roomData instanceof GroupInfo) ? View.VISIBLE:View.GONE);
        frameGroupName.setVisibility((roomData instanceof GroupInfo) ? View.VISIBLE:View.GONE);

        imgThumb.setOnClickListener(onClickListener);
        frameGroupName.setOnClickListener(onClickListener);

        // Turns the toolbar into the action bar with an up arrow and no home icon.
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void doAddFriend(Contact contact) {
        showProgressDialog();
        AccountManager.getInstance()
                .addFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contact.getAccountName(), !contact.getAccountName().startsWith("@") ? 1 : 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(jsonObject -> DataManager.fromJson(new GsonBuilder().create(), jsonObject.toString(), ContactData.class))
                .subscribe(new Consumer<ContactData>() {
                    @Override
                    public void accept(ContactData contactData) {
                        hideProgressDialog();
                        // Status 1 marks the contact as friend and new friend in the object, the
                        // database and GlobalData, requests its profile, and drops it from the
                        // recommendations; 802 shows the too-many-friends dialog; any other status
                        // shows a service error toast.
                        if (contactData.getStatus() == 1) {

                            contact.setFriend(true);
                            contact.setNewFriend(true);
                            SecureCommDBManager.getInstance(account).updateFriend(contact.getAccountName(), true);
                            SecureCommDBManager.getInstance(account).updateNewFriend(contact.getAccountName(), true);
                            GlobalData.getInstance(account).addContact(contact);
                            MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                            RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                            FunctionViewUtil.getInstance().hideDialog();

                        } else if (contactData.getStatus() == 802) {
                            FunctionViewUtil.getInstance().hideDialog();
                            DialogUtil.getInstance().showFriendTooMuchWarringDialog(EditGroupNameAndPhotoActivity.this);
                        } else {
                            Toast.makeText(EditGroupNameAndPhotoActivity.this, R.string.info_service_error, Toast.LENGTH_LONG).show();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable error) {
                        hideProgressDialog();
                        Toast.makeText(EditGroupNameAndPhotoActivity.this, R.string.info_service_error, Toast.LENGTH_LONG).show();
                        error.printStackTrace();
                    }
                });

    }

    /**
     * Each row allows the edit when the admin level permits members to do it or the user is a
     * group admin, and shows the no-permission dialog otherwise.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.frameGroupName:
                    if (AdminLevelUtil.isMemberEditGroupName(globalAdminLevel) || Tools.isAdmin((GroupInfo)roomData, account))
                        goEditGroupName();
                    else
                        AdminLevelUtil.showNoPermissionDialog(mActivity);
                    break;

                case R.id.imgThumb:
                    if (AdminLevelUtil.isMemberEditProfilePhoto(globalAdminLevel) || Tools.isAdmin((GroupInfo)roomData, account)) {
                        showChangePhotoBottomSheet();
                    } else {
                        AdminLevelUtil.showNoPermissionDialog(mActivity);
                    }
                    break;
            }
        }
    };

    /**
     * Opens the name editor with request code 0, whose result reloads the group from the database;
     * the function dialog is hidden whether or not a screen was opened.
     */
    private void goEditGroupName() {
        if(roomData instanceof GroupInfo) {
            Intent intent = new Intent(this, EditGroupNameActivity.class);
            intent.putExtra("PARAM_GROUP_INFO", (GroupInfo)roomData);
            goActivityForResult(intent, 0);
        }
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Chooses the delete path by room type; a Long or null room deletes nothing.
     */
    private void deleteMessages() {
        if (roomData instanceof Contact)
            deleteChatMessages(getOrCreateChatroom((Contact)roomData));
        else if (roomData instanceof GroupInfo)
            deleteGroupMessages((GroupInfo) roomData);
    }

    /**
     * Deletes the room's messages locally, then sends a sync-delete only when that setting is on
     * and the account name is not blank. For example, "#SecretBase_abc" matches
     * case-insensitively, and substring(12) drops the 12-character prefix, giving "sb-abc"; "bob"
     * gives "p-bob".
     */
    public void deleteChatMessages(ChatRoom chatRoom) {
        ArrayList<ChatRoom> list = new ArrayList<>();
        list.add(chatRoom);
        SecureCommDBManager.getInstance(account).deleteChatRoomMessage(list);
        if (Tools.getSyncDelete(account)) {
            if (chatRoom.getAccountName() != null && !chatRoom.getAccountName().trim().isEmpty()) {
                ArrayList<String> syncList = new ArrayList<>();
                if (chatRoom.getAccountName().toLowerCase().startsWith("#secretbase_"))
                    syncList.add("sb-" + chatRoom.getAccountName().substring(12));
                else
                    syncList.add("p-" + chatRoom.getAccountName());

                RedoHandler.getInstance(account).sendSyncDeletedChatroom(syncList, SyncTimeUtil.getTime());
            }
        }
    }

    /**
     * Deletes a group's messages by id and, when sync-delete is on, sends an id such as "g-42" for
     * group 42.
     */
    public void deleteGroupMessages(GroupInfo groupInfo) {
        ArrayList<Long> list = new ArrayList<>();
        list.add(groupInfo.getId());
        SecureCommDBManager.getInstance(account).deleteGroupMessageByGroupId(list);
        if (Tools.getSyncDelete(account)) {
            ArrayList<String> syncList = new ArrayList<>();
            syncList.add("g-" + groupInfo.getId());
            RedoHandler.getInstance(account).sendSyncDeletedChatroom(syncList, SyncTimeUtil.getTime());
        }
    }

    /**
     * Looks up the contact's room by account name; if none exists, it creates a room for the
     * contact id and reads it back by the returned id, repeating until the read returns a room.
     */
    private ChatRoom getOrCreateChatroom(Contact contact) {
        ChatRoom chatRoom = null;
        chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            do {
                long id = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(id);
            } while (chatRoom == null);
        }
        return chatRoom;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 800 from any child is passed up to this screen's caller and closes it before
        // the request code is examined.
        if (resultCode == 800) {
            setResult(resultCode);
            finish();
            return;
        }
        switch (requestCode) {
            case 0:
                // Reloads the group after a name edit; if the group no longer exists in the
                // database, the screen returns RESULT_CANCELED and closes.
                roomData = SecureCommDBManager.getInstance(account).getGroupInfoById(((GroupInfo)roomData).getId());
                if(roomData != null){
                    textGroupName.setText(((GroupInfo)roomData).getGroupName());
                }else{
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            case 1:
                // With RESULT_OK and extras, this screen always closes; it first opens the new
                // group's chat only when PARAM_NEW_GROUP is above 0, making that group current if
                // it is not already.
                if(data != null && data.getExtras() != null){
                    if(resultCode == RESULT_OK) {
                        long newGroupId=data.getLongExtra("PARAM_NEW_GROUP", 0);
                        if(newGroupId>0) {
                            GroupInfo groupInfo = DataManager.getInstance().getCurrentGroup();
                            if (groupInfo == null || groupInfo.getId() != newGroupId) {
                                groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(newGroupId);
                                DataManager.getInstance().setCurrentGroup(groupInfo);
                            }
                            MainActivity.getInstance().goGroupChatRoom(groupInfo, false);
                        }
                        finishWithAnimate();
                    }
                }
                break;
            // Camera result: crops the file saved at thumbPath, and the crop result returns under
            // code 6.
            case 2:
                if(resultCode == RESULT_OK && (roomData instanceof GroupInfo)){
                    if (thumbPath.isEmpty()) {
                        Toast.makeText(EditGroupNameAndPhotoActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Intent cropIntent = new Intent(EditGroupNameAndPhotoActivity.this, CropImageActivity.class);
                    cropIntent.putExtra("PARAM_PATH", thumbPath);
                    cropIntent.putExtra("PARAM_GROUP", ((GroupInfo)roomData).getId());
                    goActivityForResult(cropIntent, 6);
                }
                break;
            // Gallery result: resolves the picked URI to a file path, and the crop result returns
            // under code 7.
            case 3:
                if(resultCode == RESULT_OK && (roomData instanceof GroupInfo)){
                    String imagePath = PictureUtil.getPathFromInputStreamUri(this, data.getData());
                    Intent cropIntent = new Intent(EditGroupNameAndPhotoActivity.this, CropImageActivity.class);
                    cropIntent.putExtra("PARAM_PATH", imagePath);
                    cropIntent.putExtra("PARAM_GROUP", ((GroupInfo)roomData).getId());
                    goActivityForResult(cropIntent, 7);
                }
                break;

            // After a successful crop, the group is reread so its photo key is current, and its
            // cached thumbnail is evicted before setThumb, so the new file is decoded instead of
            // the old bitmap.
            case 6:
                if (resultCode == RESULT_OK && (roomData instanceof GroupInfo)) {
                    roomData = SecureCommDBManager.getInstance(account).getGroupInfoById(((GroupInfo)roomData).getId());
                    ImageCache.getInstance().removeGroupThumb(this, String.valueOf(((GroupInfo)roomData).getId()), account);
                    setThumb();
                }
                break;
            case 7:
                if(roomData instanceof GroupInfo) {
                    if (resultCode == RESULT_OK) {
                        roomData = SecureCommDBManager.getInstance(account).getGroupInfoById(((GroupInfo)roomData).getId());
                        ImageCache.getInstance().removeGroupThumb(this, String.valueOf(((GroupInfo)roomData).getId()), account);
                        setThumb();
                    } else if (resultCode == RESULT_CANCELED) {
                        useOutsideApp = true;
                        PictureUtil.launchInternalImageApp(this);
                    }
                }
                break;

            // Any other request code that returns PARAM_ROOM_DATA decodes it and makes the
            // presenter load that room; exceptions are only printed.
            default:
                if(data != null && data.getExtras() != null){
                    try {
                        roomData = getRoomData(data.getExtras().getString("PARAM_ROOM_DATA"));
                        presenter.load(roomData);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Encodes the room back into the same prefix form getRoomData reads, for example "g42" or
     * "cbob"; a Long or null room returns RESULT_OK without the extra.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        if(roomData instanceof GroupInfo) {
            intent.putExtra("PARAM_ROOM_DATA", "g"+((GroupInfo)roomData).getId());
        }else if(roomData instanceof Contact) {
            intent.putExtra("PARAM_ROOM_DATA", "c"+((Contact)roomData).getAccountName());
        }
        setResult(RESULT_OK, intent);
        finishWithAnimate();
    }

    /**
     * Builds a new options dialog each time it opens; each option dismisses it first, and the
     * dismiss listener clears mBottomSheetDialog so those null checks apply. useOutsideApp,
     * inherited from BaseActivity, is set before the camera or gallery app is launched.
     */
    private void showChangePhotoBottomSheet() {
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.change_photo_sheet_list, null);

        view.findViewById(R.id.lyt_take_photo).setOnClickListener(view12 -> {
            if(mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
            useOutsideApp = true;
            thumbPath = PictureUtil.launchCameraApp(EditGroupNameAndPhotoActivity.this);
        });

        view.findViewById(R.id.lyt_photos).setOnClickListener(view1 -> {
            if(mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
            useOutsideApp = true;
            PictureUtil.launchInternalImageApp(EditGroupNameAndPhotoActivity.this);
        });

        view.findViewById(R.id.lyt_delete).setOnClickListener(view13 -> {
            if(mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
            deleteGroupPhoto();
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        // Adds the translucent status bar flag on API 21 and above, and only when the dialog has a
        // window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    /**
     * Shows progress, then calls FileManager.deleteGroupPhoto on a new thread with the token and
     * group id; both callbacks return to the UI thread with runOnUiThread before touching views.
     */
    private void deleteGroupPhoto() {
        showProgressDialog();

        Thread thread = new Thread() {
            @Override
            public void run() {
                FileManager.getInstance().deleteGroupPhoto(new AccountManager.OnResponseListener() {
                    @Override
                    public void onRequestSuccess(Object object) {
                        runOnUiThread(()->{
                            hideProgressDialog();
                            // On status 1, the photo key is cleared to "" and the thumbnail file
                            // and cache entry are removed, so setThumb falls through to the
                            // generated group image.
                            if (((DefaultData)object).getStatus() == 1) {
                                SecureCommDBManager.getInstance(account).updateGroupPhotoKey(((GroupInfo)roomData).getId(), "");
                                PictureUtil.deleteGroupThumbFile(EditGroupNameAndPhotoActivity.this, ((GroupInfo)roomData).getId(), account);
                                ImageCache.getInstance().removeGroupThumb(EditGroupNameAndPhotoActivity.this, String.valueOf(((GroupInfo)roomData).getId()), account);
                                setThumb();
                            }
                            else
                                showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        });
                    }

                    @Override
                    public void onRequestFail(Exception e) {
                        runOnUiThread(()->{
                            hideProgressDialog();
                            showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        });
                    }
                }, account, PreferenceUtil.getInstance().getToken(account), ((GroupInfo) roomData).getId());
            }
        };
        thread.start();
    }

    /**
     * Opens the wallpaper screen with mChatRoomId and mGroupId; mGroupId is null until onResume
     * has seen a group room.
     */
    public void chatWallpaperClicked(View v) {
        goChatWallpaperActivity();
    }

    private void goChatWallpaperActivity() {
        Intent intent = new Intent(this, ChatWallpaperActivity.class);
        intent.putExtra("EXTRA_CHAT_ROOM_ID", mChatRoomId);
        intent.putExtra("EXTRA_GROUP_ID", mGroupId);
        goActivity(intent);
    }

    /**
     * Uses the stored "l" thumbnail only when the photo key is non-empty and that file exists; if
     * the key is empty, the file is missing or the cache returns no bitmap, it shows ImageCache's
     * group photo built from the group id and title.
     */
    private void setThumb() {
        if (((GroupInfo)roomData).getPhotoKey() != null && !((GroupInfo)roomData).getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(this, String.valueOf(((GroupInfo)roomData).getId()), "l", account))) {
            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(this, String.valueOf(((GroupInfo)roomData).getId()), "l", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                imgThumb.setImageBitmap(bitmap);
            } else {
                Bitmap gbmp = ImageCache.getInstance().getGroupPhoto(((GroupInfo)roomData).getId(), ((GroupInfo)roomData).getTitle());
                imgThumb.setImageBitmap(gbmp);
            }
        } else {
            Bitmap gbmp = ImageCache.getInstance().getGroupPhoto(((GroupInfo)roomData).getId(),((GroupInfo)roomData).getTitle());
            imgThumb.setImageBitmap(gbmp);
        }
    }

    /**
     * Starts at 0; written by the server reply and by MQTT updates, and read by the click
     * handler's permission checks.
     */
    private long globalAdminLevel = 0;
    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        Log.d(TAG,"messageArrived()... topic="+topic);
        switch (MqttMessageUtil.handleTopic(topic)) {
            case UpdateChatroomData:
                String tmpId = topic.split("/")[1];
                // Only a group room is compared; a contact or Long room is ignored.
                if (!(roomData instanceof GroupInfo)) break;
                GroupInfo groupInfo = (GroupInfo)roomData;
                if (groupInfo.getId() == Long.parseLong(tmpId)) {
                    GroupInfo updatedGroup = SecureCommDBManager.getInstance(account).getGroupInfoById(groupInfo.getId());
                    if (updatedGroup != null) {
                        globalAdminLevel = updatedGroup.getAdminLevel();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Connection loss, delivery acknowledgements and the two view callbacks below are accepted and
     * ignored.
     */
    @Override
    public void connectionLost(Throwable throwable) {

    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {

    }

    @Override
    public void setCurrentMsgDeleteTime(String time) {

    }

    @Override
    public void setReadSwitchOn(boolean isOn) {

    }
}
