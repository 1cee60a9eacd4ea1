package com.cymevia.securecomm.ui2.view;
import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * This is the chat room for a single contact. The room id is derived from the account id and the
 * contact's user id, the board is opened with PARAM_IS_GROUP false, and typing notices use
 * CHATROOM_TYPE0.
 */
public class DefaultChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack,OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {
    private TextView textMute;

    private ImageButton settingImgBtn;
    private ImageButton deleteImgBtn;
    private ImageButton searchImgBtn;

    private ChatMessageAdapter adapter;
    private Contact contact;

    private BottomSheetDialog mBottomSheetDialog;
    private BottomSheetBehavior mBehavior;

    private View bottomSheet;
    private Handler mHandler;
    private UpdateProgressBarHandler updateProgressBarHandler;

    private String websiteUrl = "";
    private boolean isShowingWebViewDialog = false;

    private WebviewDialogFragment webviewDialogFragment;
    private FrameLayout chatWebViewFrame;

    private void setDefaultSettingImgBtn() {
        if (settingImgBtn != null) {
            Drawable img = Tools.getVectorDrawableWithAttr(
                    this,
                    R.attr.color_bg_white_black,
                    R.drawable.ic_chat_menu_settings);
            settingImgBtn.setImageDrawable(img);
        }
    }

    private void setDefaultClearImgBtn() {
        if (deleteImgBtn != null) {
            Drawable img = Tools.getVectorDrawableWithAttr(
                    this,
                    R.attr.color_bg_white_black,
                    R.drawable.ic_chat_menu_delete);
            deleteImgBtn.setImageDrawable(img);
        }
    }

    private void setDefaultSearchImgBtn() {
        if (searchImgBtn != null) {
            Drawable img = Tools.getVectorDrawableWithAttr(
                    this,
                    R.attr.color_bg_white_black,
                    R.drawable.ic_icon_chat_search);
            searchImgBtn.setImageDrawable(img);
        }
    }

    /**
     * Both progress senders build the same message: what 0, arg1 the message type, obj the
     * payload. The handler gets the current adapter before each send. When the handler is null the
     * message is dropped.
     */
    private void sendUpdateProgressBarMessage(Object message, int messageType, long delayMillis) {
        Message updateMsg = new Message();
        updateMsg.what = 0;
        updateMsg.arg1 = messageType;
        updateMsg.obj = message;
        if (updateProgressBarHandler != null) {
            updateProgressBarHandler.setAdapter(adapter);
            updateProgressBarHandler.sendMessageDelayed(updateMsg, delayMillis);
        }
    }

    private void sendRemoveProgressBarMessage(Object message, int messageType, long delayMillis) {
        Message removeMsg = new Message();
        removeMsg.what = 0;
        removeMsg.arg1 = messageType;
        removeMsg.obj = message;
        if (updateProgressBarHandler != null) {
            updateProgressBarHandler.setAdapter(adapter);
            updateProgressBarHandler.sendMessageDelayed(removeMsg, delayMillis);
        }
    }

    /********** Share Sheet functions start**********/

    public void showShareFunctionBottomSheet(ChatMessage message) {
        // BottomSheetBehavior.from requires bottomSheet to be a direct child of a
        // CoordinatorLayout and throws otherwise. An expanded persistent sheet is collapsed before
        // the dialog opens.
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.share_sheet_list, null);
        LinearLayout lytForward = (LinearLayout) view.findViewById(R.id.lyt_forward);
        lytForward.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            ArrayList<ChatMessage> list = new ArrayList<>();
            list.add(message);
            goForwardActivity(list);
        });

        LinearLayout lytAddPost = (LinearLayout) view.findViewById(R.id.lyt_add_post);
        lytAddPost.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onAddToPostClick(message);
        });

        LinearLayout lytAddSafeBox = (LinearLayout) view.findViewById(R.id.lyt_add_to_safebox);
        lytAddSafeBox.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onSafeBoxClick(message);
        });

        LinearLayout lytAddMobileStorage = (LinearLayout) view.findViewById(R.id.lyt_add_to_mobile);
        // "Save to mobile" is offered only when the media file is present locally.
        lytAddMobileStorage.setVisibility(checkIsFileExists(message) ? View.VISIBLE: View.GONE);
        lytAddMobileStorage.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onSafeToMobile(message);
        });

        // A new dialog is built on each call. The dismiss listener clears the field so the click
        // handlers above skip dismissing a dialog that is already gone.
        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        // FLAG_TRANSLUCENT_STATUS is only added from Lollipop up, and only when the dialog has a
        // window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null)
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> {
            mBottomSheetDialog = null;
        });
    }

    /**
     * Only types 2, 6 and 8 can report true; every other type returns false. For those three types
     * the stored path must be non-null, since new File(null) throws NullPointerException.
     */
    private boolean checkIsFileExists(ChatMessage message) {
        int messageType = message.getMsgType();
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), messageType);
        boolean fileExist = false;
        // 2: image, 6: video, 8: file
        switch (messageType) {
            case 2:
                File imgFile = new File(msgContentBean.getImage_path());
                if (imgFile.exists()) fileExist = true;
                break;
            case 6:
                File videoFile = new File(msgContentBean.getVideo_path());
                if (videoFile.exists()) fileExist = true;
                break;
            case 8:
                File file = new File(msgContentBean.getFile_path());
                if (file.exists()) fileExist = true;
                break;
        }
        return fileExist;
    }

    private void createPostAction() {
        // Nothing happens without a contact. The result comes back with request code 37.
        if (contact != null) {
            String roomId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId());
            String chatName = contact.getAccountName();
            Intent intent = new Intent(this, CreatePostActivity.class);
            intent.putExtra("EXTRA_ROOM_ID", roomId);
            intent.putExtra("EXTRA_POST_TARGET", chatName);
            goActivityForResult(intent, 37);
        }
    }

    /**
     * This needs a non-null contact, since its user id and display name are read directly. The
     * menu is reset to Normal before leaving.
     */
    private void goKanBan() {
        Intent intent = new Intent(mActivity, KanbanBoardActivity.class);
        String roomId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId());
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomId);
        intent.putExtra(KanbanBoardActivity.PARAM_IS_GROUP, false);
        intent.putExtra(KanbanBoardActivity.PARAM_CONTACT_NAME, contact.getDisplayName());
        showMenu(BaseChatRoomActivity.MenuState.Normal);
        startActivity(intent);
    }

    /**
     * Same as goKanBan, with the chat message passed along so the board opens straight into
     * creating a card from it.
     */
    private void goKanBanAndCreateCard(ChatMessage message) {
        Intent intent = new Intent(mActivity, KanbanBoardActivity.class);
        String roomId = getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId());
        intent.putExtra(KanbanBoardActivity.PARAM_ROOM_ID, roomId);
        intent.putExtra(KanbanBoardActivity.PARAM_CONTACT_NAME, contact.getDisplayName());
        intent.putExtra(KanbanBoardActivity.PARAM_CREATE_CARD_DIRECTLY, true);
        intent.putExtra("EXTRA_KANBAN_MESSAGE", message);
        showMenu(BaseChatRoomActivity.MenuState.Normal);
        startActivity(intent);
    }

    /********** Mute functions start**********/

    private void showCustomTimeSelector() {
        View view = getLayoutInflater().inflate(R.layout.delete_time_picker, null);
        NumberPicker npDay = view.findViewById(R.id.numberPicker1);
        NumberPicker npHour = view.findViewById(R.id.numberPicker2);
        NumberPicker npMinute = view.findViewById(R.id.numberPicker3);

        // Each displayed-values array must hold max - min + 1 entries (31, 24 and 60 here).
        // NumberPicker rejects a shorter array.
        npDay.setMinValue(0);
        npDay.setMaxValue(30);
        final String[] displayedDayValues = Tools.getNumberDisplayStr(31);
        npDay.setDisplayedValues(displayedDayValues);

        npHour.setMinValue(0);
        npHour.setMaxValue(23);
        final String[] displayedHourValues = Tools.getNumberDisplayStr(24);
        npHour.setDisplayedValues(displayedHourValues);

        npMinute.setMinValue(0);
        npMinute.setMaxValue(59);
        final String[] displayedMinuteValues = Tools.getNumberDisplayStr(60);
        npMinute.setDisplayedValues(displayedMinuteValues);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.btn_cutomize));
        alertDialogBuilder.setView(view);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getString(R.string.btn_done), (dialog, id) -> {
                    long setDay = npDay.getValue();
                    long setHour = npHour.getValue();
                    long setMin = npMinute.getValue();
                    // An all-zero pick closes the dialog instead of passing 0, because
                    // updateKeepMuteMillisecond treats 0 as unmute.
                    if (setDay == 0 && setHour == 0 && setMin == 0) {
                        dialog.cancel();
                    } else {
                        // The sum must stay in long with L literals. The largest pick, 30 days 23
                        // hours 59 minutes, is 2,592,000,000 + 82,800,000 + 3,540,000 =
                        // 2,678,340,000 ms, which is above Integer.MAX_VALUE (2,147,483,647). For
                        // example, 1 day 2 hours 30 minutes gives 86,400,000 + 7,200,000 +
                        // 1,800,000 = 95,400,000 ms.
                        long totalSetTime = (setDay * 86400000L) +
                                (setHour * 3600000L) +
                                (setMin * 60000L);
                        updateKeepMuteMillisecond(totalSetTime);
                    }
                })
                .setNegativeButton(getString(R.string.btn_cancel), (dialog, id) -> dialog.cancel());

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // getButton returns null until the dialog is shown, so the buttons are recolored only
        // after show().
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }

    private void showMuteBottomSheet() {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.mute_sheet_list, null);
        View lyt30Minutes = view.findViewById(R.id.lyt30Minutes);
        lyt30Minutes.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            // 1,800,000 ms is 30 minutes, 7,200,000 is 2 hours and 28,800,000 is 8 hours.
            updateKeepMuteMillisecond(1800000L);
        });

        View lyt2Hours = view.findViewById(R.id.lyt2Hours);
        lyt2Hours.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(7200000L);
        });

        View lyt8Hours = view.findViewById(R.id.lyt8Hours);
        lyt8Hours.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            updateKeepMuteMillisecond(28800000L);
        });

        View lytCustomize = view.findViewById(R.id.lytCustomize);
        lytCustomize.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            showCustomTimeSelector();
        });

        View lytUntilTurnBackOn = view.findViewById(R.id.lytUntilTurnBackOn);
        lytUntilTurnBackOn.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            // -1 means muted until the user turns it back on.
            updateKeepMuteMillisecond(-1);
        });

        View lytCancel = view.findViewById(R.id.lytCancel);
        lytCancel.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });
        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null)
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> {
            mBottomSheetDialog = null;
        });
    }

    // -1 mutes until turned back on, 0 unmutes, any other value mutes for that many milliseconds
    private void updateKeepMuteMillisecond(long setTime) {
        if (setTime == -1) {
            contact.setKeepMuteMillisecond(0);
            contact.setMute(true);
        } else if (setTime == 0) {
            contact.setKeepMuteMillisecond(0);
            contact.setMute(false);
        } else {
            // A timed mute is stored as an absolute expiry on the synced clock, with the mute flag
            // left false. For example, 30 minutes picked at time T stores T + 1,800,000.
            long totalSetTime = setTime + SyncTimeUtil.getTime();
            contact.setKeepMuteMillisecond(totalSetTime);
            contact.setMute(false);
        }

        // The label and button follow Tools.isMute(contact), not the raw flag, so a timed mute
        // still shows as muted.
        if (Tools.isMute(contact)) {
            textMute.setText(R.string.btn_unmute);
            showEnableMuteImgBtn();
        } else {
            textMute.setText(R.string.btn_mute);
            showDisableMuteImgBtn();
        }
        // The no-disturb icon is left as it is for blocked contacts.
        if (!contact.getBlock()) {
            showNoDisturbIcon(getNoDisturbIconType(contact));
        }
        // The database row is written first and then the same contact is put into the shared
        // GlobalData cache, so later readers see the new mute state.
        SecureCommDBManager.getInstance(account).updateKeepMuteMillisecond(contact);
        GlobalData.getInstance(account).addContact(contact);
    }

    @Override
    protected void sendIsTypingMessage() {
        // The typing notice is sent only when this contact's noRead setting is off, global
        // no-read-receipts is off and the contact is not a bot.
        if (!contact.noRead() && !getGlobalNoReadReceipts() && (!contact.isBotAccount())) {
            WebSocketManager.getInstance(account).sendTypingMsg(WebSocketManager.CHATROOM_TYPE0, contact.getUserId());
        }
    }

    private void showWebViewDialog() {
        isShowingWebViewDialog = true;
        FragmentManager fragmentManager = getSupportFragmentManager();
        webviewDialogFragment = new WebviewDialogFragment();
        webviewDialogFragment.setContext(this);
        webviewDialogFragment.setActivity(this);
        webviewDialogFragment.setWebSiteUrl(websiteUrl);
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commitAllowingStateLoss lets the fragment be added even after state is saved, at the
        // cost that the transaction can be lost if the activity is restored.
        transaction.add(android.R.id.content, webviewDialogFragment).addToBackStack(null).commitAllowingStateLoss();
        webviewDialogFragment.setOnCallbackResult(() -> {
            if (null != webviewDialogFragment && webviewDialogFragment.isAdded()) {
                // The flag is cleared, the fragment dismissed and the web view frame shrunk to 1
                // px only after a 100 ms delay. The callback does nothing if the fragment is no
                // longer added.
                mHandler.postDelayed(() -> {
                    isShowingWebViewDialog = false;
                    webviewDialogFragment.dismiss();
                    chatWebViewFrame.getLayoutParams().height = 1;
                    chatWebViewFrame.requestLayout();
                }, 100);
            }
        });
    }

    /********** Media functions start**********/

    private void onSafeToMobile(ChatMessage message) {
        int messageType = message.getMsgType();
        switch (messageType) {
            case 2:
                saveImageAction(message);
                break;
            case 6:
                saveVideoAction(message);
                break;
            case 8:
                saveFileAction(message);
                break;
        }
    }

    private void saveImage(ChatMessage message) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());

        String image_path = msgContentBean.getImage_path();
        String gif_path = msgContentBean.getGif_path();
        File imgFile = new File(image_path);
        File gifFile = new File(gif_path);
        File finalFile = gifFile;
        String fileName = "";
        // A GIF copy is preferred when its file exists. Otherwise the still image is saved, with
        // ".jpg" appended unless the name already contains it.
        if (finalFile.exists()) {
            fileName = finalFile.getName();
        } else {
            finalFile = imgFile;
            fileName = finalFile.getName();
            if (!fileName.contains(".jpg")) {
                fileName += ".jpg";
            }
        }
        File moveFile = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), fileName);
        if (VideoDownloader.isExternalStorageWritable()) {
            DataGenerator.copyFilePathGallery(finalFile, moveFile, DefaultChatRoomActivity.this);
            String extension = MimeTypeMap.getFileExtensionFromUrl(moveFile.getAbsolutePath());
            String mimeType = null;
            // A null MIME type leaves the scanner to infer the type from the extension.
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            try {
                // The success toast is shown from the scan callback, so it appears only once the
                // scanner reports the file.
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{moveFile.getAbsolutePath()}, new String[]{mimeType}, (s, uri) -> showSavedSuccessfullyToast());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Saving an image reports unwritable storage, while the video and file paths return
            // silently.
            Toast.makeText(DefaultChatRoomActivity.this, "External Storage is Not Available", Toast.LENGTH_SHORT).show();
        }
    }

    private void saveVideo(ChatMessage message) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        String video_path = msgContentBean.getVideo_path();
        File oldFile = new File(video_path);
        // With no local copy, the video is downloaded instead and nothing is saved by this call.
        if (!oldFile.exists()) {
            VideoDownloader videoDownloader = new VideoDownloader(DefaultChatRoomActivity.this);
            videoDownloader.downloadVideoNew(message);
            return;
        }
        String fileName = oldFile.getName();
        // The check is contains, not a suffix test, so ".mp4" anywhere in the name stops the
        // append.
        if (!fileName.contains(".mp4")) {
            fileName += ".mp4";
        }
        File moveFile = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), fileName);
        if (oldFile.exists() && VideoDownloader.isExternalStorageWritable()) {
            DataGenerator.copyFilePathGallery(oldFile, moveFile, DefaultChatRoomActivity.this);
            String extension = MimeTypeMap.getFileExtensionFromUrl(moveFile.getAbsolutePath());
            String mimeType = null;
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            try {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{moveFile.getAbsolutePath()}, new String[]{mimeType}, (s, uri) -> showSavedSuccessfullyToast());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void saveFile(ChatMessage message) {
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
        String fileName;
        File oldFile = new File(msgContentBean.getFile_path());
        if (!oldFile.exists()) {
            FileDownloader fileDownloader = new FileDownloader(DefaultChatRoomActivity.this, account);
            fileDownloader.downloadFileNew(message);
            return;
        }
        File downloadStorageDir = Tools.getDownloadStorageDir(getString(R.string.app_name));

        String baseName = FilenameUtils.getBaseName(oldFile.getName());
        String ext = FilenameUtils.getExtension(oldFile.getName());

        File checkFile = new File(downloadStorageDir, ext.isEmpty() ? baseName : baseName + "." + ext);
        int index = 0;
        // Append "(index)" to the name until it no longer collides with an existing file
        while (checkFile.exists()) {
            if (ext.isEmpty()) {
                fileName = baseName + "(" + index + ")";
            } else {
                fileName = baseName + "(" + index + ")" + "." + ext;
            }
            checkFile = new File(downloadStorageDir, fileName);
            index++;
        }

        if (oldFile.exists() && VideoDownloader.isExternalStorageWritable()) {
            // This copies into the download folder without a media scan, and the toast follows the
            // copy directly.
            DataGenerator.copyFilePath(oldFile, checkFile);
            showSavedSuccessfullyToast();
        }
    }

    /**
     * Camera and microphone are both required even for a voice-only call. Request code 1 is what
     * the permission result is matched against.
     */
    public void freeCallAction(Contact contact, boolean isVideoCall) {
        if (!PermissionUtil.checkPermission(this, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
            }, 1);

        } else {
            goFreeCallActivity(contact, isVideoCall);
        }
    }

    private void takePhotoAction() {
        if (!PermissionUtil.checkPermission(this, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE})) {
            // Request code 7 is what the permission result for taking a photo is matched against.
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 7);
        } else {
            takePhoto();
        }
    }

    private void recordVideoAction() {
        if (!PermissionUtil.checkPermission(this, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO})) {
            // Request code 2 is what the permission result for recording video is matched against.
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
            }, 2);
        } else {
            recordVideo();
        }
    }
}
