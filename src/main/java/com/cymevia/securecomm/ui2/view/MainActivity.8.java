package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatBean;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.db.data.ServiceRoomBean;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.io.File;
import java.util.ArrayList;
import org.json.JSONObject;

/**
 * Hosts the bottom-navigation pages and implements each fragment's listener, so the fragments
 * reach the activity only through these callbacks.
 */
public class MainActivity extends BaseActivity
        implements
                IMainView,
                ContactFragment.OnContactFragmentInteractionListener,
                ChatListFragment.OnFragmentInteractionListener,
                MeFragment.OnMeFragmentInteractionListener,
                SettingFragment.OnSettingFragmentInteractionListener,
                MarketingFragment.OnMarketingFragmentInteractionListener,
                KanbanFragment.OnKanbanFragmentInteractionListener,
                SafeBoxTabContentFragment.OnSafeBoxFragmentInteractionListener,
                SafeBoxFragment.OnSafeBoxFragmentInteractionListener,
                DeviceFragment.OnDeviceFragmentInteractionListener,
                ProfileFragment.OnProfileFragmentInteractionListener {

    private static final String TAG;
    private Context mContext;
    /**
     * Empty until a camera launch stores the target path.
     */
    private String thumbPath = "";
    private Activity mActivity;
    private Fragment mContent;
    private BottomNavigationView navigation;
    private MeFragment meFragment;
    private ContactFragment contactFragment;
    private ChatListFragment chatListFragment;
    /**
     * Defaults to page 1. It is updated only through onMePositionSelected.
     */
    private int meFragmentPosition = 1;
    private boolean isSafeBoxLocked;

    /**
     * Empty until setTicketId is called. doWebAuth sends whatever value is held here.
     */
    private String mTicketId = "";

    QrCodeLoginVerifyDialogFragment qrCodeLoginVerifyDialogFragment;



    private void goForwardActivityDefault(ArrayList<ChatMessage> message) {
        Intent intent = new Intent(MainActivity.this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ChatMessage);

        bundle.putParcelableArrayList("PARAM_MESSAGE", message);
        intent.putExtras(bundle);

        // All three forward paths use request code 14, so a result cannot be told apart by its
        // code alone.
        goActivityForResult(intent, 14);
    }


    private void goForwardActivityGroup(ArrayList<GroupChatMessage> message) {
        Intent intent = new Intent(MainActivity.this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.GroupMessage);

        bundle.putParcelableArrayList("PARAM_MESSAGE", message);
        intent.putExtras(bundle);

        goActivityForResult(intent, 14);
    }

    private void goForwardActivitySafeBox(ArrayList<SafeBoxMessageBean> message) {
        Intent intent = new Intent(MainActivity.this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.SafeBoxMessage);

        bundle.putParcelableArrayList("PARAM_MESSAGE", message);
        intent.putExtras(bundle);

        goActivityForResult(intent, 14);
    }

    private void loadImage(ImageView imagePreview, String imagePath) {
        Tools.displayImageFromFilePathFull(this, imagePreview, imagePath);
    }

    public Intent getShareImageIntent(Context context, String imagePath) {
        Intent share = new Intent(Intent.ACTION_SEND);
        // Lets the receiving app read the content URI without holding storage permission itself.
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            File file = new File(imagePath);
            // The authority is the package name plus ".fileprovider". It must match the
            // FileProvider declared for the app, or getUriForFile throws.
            Uri photoURI = FileProvider.getUriForFile(context,
                    context.getPackageName() + ".fileprovider",
                    file);
            share.setDataAndType(photoURI, "image/*");
            share.putExtra(Intent.EXTRA_STREAM, photoURI);
            return share;
        } catch (Exception e){
            // Returns null when the URI cannot be built, for example for a path outside the
            // provider's roots. Callers must check for null.
            return null;
        }
    }

    @Override
    public void onOpenFile(File file, String mimetype) {
        useOutsideApp = true;
        FileDownloader.openFileWhitChooser(this, file, mimetype);
    }

    @Override
    public void forwardSafeBoxMessage(ArrayList<SafeBoxMessageBean> shareMessages) {
        MsgContentBean contentBean = new MsgContentBean(
                shareMessages.get(0).getMsg(), shareMessages.get(0).getMessageType(), 1);
        // Type codes, as the getters show: 0 text, 2 image, 3 voice, 6 video, 8 file. Any other
        // type does nothing.
        switch (shareMessages.get(0).getMessageType()) {
            case 0:
                // The argument position selects the kind: first is text, second image, third file,
                // fourth video.
                goProcessShareDataView(contentBean.getMsg(), null, null, null, null, null, null);
                break;
            case 2:
                goProcessShareDataView(null, contentBean.getImage_path(), null, null, null, null, null);
                break;
            case 3:
                goProcessShareVoice(contentBean.getVoice_path());
                break;
            case 6:
                goProcessShareDataView(null, null, null, contentBean.getVideo_path(), null, null, null);
                break;
            case 8:
                goProcessShareDataView(null, null, contentBean.getFile_path(), null, null, null, null);
                break;
        }
    }

    @Override
    public void onSafeBoxLockStatus(boolean status) {
        // Only stores the state reported by the safe box fragment. Nothing here acts on it.
        isSafeBoxLocked = status;
    }

    @Override
    public void onMePositionSelected(int position) {
        // Only positions 0 to 5 are accepted. Any other value keeps the current position and does
        // not rebuild the menu.
        if (position == 1) {
            meFragmentPosition = 1;
            // Rebuilds the options menu so it follows the selected Me page.
            invalidateOptionsMenu();
        } else if (position == 3) {
            meFragmentPosition = 3;
            invalidateOptionsMenu();
        } else if (position == 4) {
            meFragmentPosition = 4;
            invalidateOptionsMenu();
        } else if (position == 0) {
            meFragmentPosition = 0;
            invalidateOptionsMenu();
        } else if (position == 5) {
            meFragmentPosition = 5;
            invalidateOptionsMenu();
        } else if (position == 2) {
            meFragmentPosition = 2;
            invalidateOptionsMenu();
        }
    }

    @Override
    public void onShowNotSupportAlertDialog() {
        showAlertDialog(null,
                getString(R.string.device_no_permission),
                R.string.btn_ok);
    }

    public void goChatListFragment() {
        navigation.getMenu().findItem(R.id.navigation_chat).setChecked(true);
        // An existing fragment is looked up by its class-name tag and reused, so switching back
        // never stacks a second chat list.
        Fragment chatListFragment = getSupportFragmentManager().findFragmentByTag(ChatListFragment.class.getName());
        if(chatListFragment != null){
            this.chatListFragment = (ChatListFragment) chatListFragment;
        }else{
            this.chatListFragment = ChatListFragment.getInstance();
        }
        switchContent(mContent, this.chatListFragment, true);
        // The icon is reset after the switch so the selector drawable is back on the chat tab.
        navigation.getMenu().findItem(R.id.navigation_chat).setIcon(R.drawable.bottom_navigation_chat_selector);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent intent = item.getIntent();
        // Always returns true, so the click is consumed even when no row or handler matches.
        if(intent == null) return true;
        Bundle bundle = intent.getBundleExtra("data");
        Log.d(TAG, "onContextItemSelected: bundle is null? " + (bundle == null) + " button= "+item.getTitle().toString());
        if(bundle != null) {
            int position;
            Object contact;
            String dataType = bundle.getString("data_type");
            if(dataType.equals("contact_data")) {
                int groupPosition = bundle.getInt("group_position");
                int childPosition = bundle.getInt("child_position");
                // -1 means the row is not under a tag. Tag removal below only runs when tagId > 0.
                long tagId = bundle.getLong("tag_id", -1);

                // Rows are resolved against the fragment's current list using the positions saved
                // when the menu was built.
                if(contactFragment == null) return true;
                contact = contactFragment.getItem(groupPosition, childPosition);
                if(contact == null) return true;
                handleContactItem(item, contact, tagId);
            } else if (dataType.equals("chat_data")) {
                position = bundle.getInt("position");

                if(chatListFragment == null) return true;
                contact = chatListFragment.getItem(position);
                if(!(contact instanceof ChatBean)) return true;
                handleChatItem(item, ((ChatBean)contact).getChatRoom());
            }
        }
        return true;
    }

    private void handleChatItem(MenuItem item, final Object chatRoom) {
        // Actions are matched by comparing the item title with localized strings, so menu items
        // must be titled with exactly these resources.
        if(item.getTitle().equals(getString(R.string.btn_delete))) {
            // Only these four room types can be deleted. A ServiceRoomBean passes but keeps an
            // empty dialog message.
            if(!(chatRoom instanceof ChatRoom) && !(chatRoom instanceof GroupInfo)
                    && !(chatRoom instanceof ServiceRoomBean)
                    && !(chatRoom instanceof TagBean)) return;
            String msg = "";
            if(chatRoom instanceof ChatRoom){
                msg = getString(R.string.clear_chats_dialog_alert, ((ChatRoom) chatRoom).getOwnContact().getNameForDisplay());
            } else if(chatRoom instanceof GroupInfo) {
                msg = getString(R.string.clear_chats_dialog_alert, ((GroupInfo) chatRoom).getGroupName());
            } else if(chatRoom instanceof TagBean) {
                msg = getString(R.string.clear_chats_dialog_alert, ((TagBean) chatRoom).getTagName());
            }
            new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                    .setTitle(R.string.btn_delete)
                    .setMessage(msg)
                    .setPositiveButton(R.string.btn_delete, (dialog, which) -> {
                        if (chatRoom instanceof ChatRoom) {
                            deleteChat((ChatRoom) chatRoom);
                        } else if(chatRoom instanceof GroupInfo) {
                            deleteGroup((GroupInfo) chatRoom);
                        } else if(chatRoom instanceof ServiceRoomBean) {
                            deleteServiceRoom((ServiceRoomBean) chatRoom);
                        } else if(chatRoom instanceof TagBean) {
                            deleteBroadcastRoom((TagBean) chatRoom);
                        }

                    })
                    .setNegativeButton(R.string.btn_cancel, null).show();
        }
        else if(item.getTitle().equals(getString(R.string.btn_free_call))) {
            if(chatRoom instanceof ChatRoom){
                Contact contact = SecureCommDBManager.getInstance(this.account).getContactById(((ChatRoom)chatRoom).getContactId());
                // The contact may be missing from the database, in which case no call is started.
                if(contact != null) goFreeCall(contact);
            }
        } else if(item.getTitle().equals(getString(R.string.btn_mute)) || item.getTitle().equals(getString(R.string.btn_unmute))) {
            if(chatRoom instanceof ChatRoom) {
                Contact chatRoomContact = SecureCommDBManager.getInstance(this.account)
                        .getContactById(((ChatRoom) chatRoom).getContactId());
                if(chatRoomContact != null) muteChat(chatRoomContact);
            }
            else if(chatRoom instanceof GroupInfo) {
                muteGroup((GroupInfo) chatRoom);
            }
        } else if(item.getTitle().equals(getString(R.string.btn_add_favorite)) || item.getTitle().equals(getString(R.string.btn_remove_favorite))) {
            if(chatRoom instanceof ChatRoom) {
                Contact contact = SecureCommDBManager.getInstance(this.account)
                        .getContactById(((ChatRoom) chatRoom).getContactId());
                addContactToFavorite(contact);
                refresh();
            }
            else if(chatRoom instanceof GroupInfo) {
                addGroupToFavorite((GroupInfo) chatRoom);
                refresh();
            }
        } else if(item.getTitle().equals(getString(R.string.item_tag))) {
            if(chatRoom instanceof ChatRoom) {
                gotoTagActivity(((ChatRoom) chatRoom).getOwnContact());
            }
            else if(chatRoom instanceof GroupInfo) {
                // A group is passed whole, while a chat room passes its own contact.
                gotoTagActivity(chatRoom);
            }
        }
    }

    private void handleContactItem(MenuItem item, final Object contactInfo, long tagId) {
        if(item.getTitle().equals(getString(R.string.btn_block))) {
            if(contactInfo instanceof Contact) {
                final Contact contact = (Contact) contactInfo;
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.text_block, contact.getNameForDisplay()))
                        .setMessage(getString(R.string.text_block_desc))
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                blockContact(contact);
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, null)
                        .show();
            }
        } else if(item.getTitle().equals(getString(R.string.btn_free_call))) {
            if(contactInfo instanceof Contact) {
                goFreeCall((Contact)contactInfo);
            }
        } else if(item.getTitle().equals(getString(R.string.btn_leave))) {
            if(contactInfo instanceof GroupInfo) {
                final GroupInfo roomGroup = (GroupInfo) contactInfo;
                AlertDialog dialog = new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                        .setTitle("")
                        .setMessage(getString(R.string.confirm_leave_group))
                        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                leaveGroup(roomGroup);
                            }
                        })
                        .setNegativeButton(R.string.btn_cancel, null)
                        .show();
                // getButton only returns the button once show() has built the dialog, so the red
                // colour must be set after show() and not on the builder.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
            }
        } else if(item.getTitle().equals(getString(R.string.btn_add_favorite)) || item.getTitle().equals(getString(R.string.btn_remove_favorite))) {
            if(contactInfo instanceof Contact) {
                addContactToFavorite((Contact) contactInfo);
                refresh();
            }
            else if(contactInfo instanceof GroupInfo) {
                addGroupToFavorite((GroupInfo) contactInfo);
                refresh();
            }
        } else if(item.getTitle().equals(getString(R.string.item_tag_remove))) {
            if(tagId > 0) {
                // Builds the name from the contact or group. Any other type gets an empty name in
                // the message.
                String msg = getString(R.string.item_tag_remove_from, contactInfo instanceof Contact ?
                        ((Contact)contactInfo).getNameForDisplay() : contactInfo instanceof GroupInfo ?
                        ((GroupInfo)contactInfo).getGroupName() : "");
                new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage(msg)
                        .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                            deleteTagMember(tagId, contactInfo);
                            refresh();
                        })
                        .setNegativeButton(R.string.btn_cancel, null)
                        .show();
            }
        } else if(item.getTitle().equals(getString(R.string.item_tag))) {
            gotoTagActivity(contactInfo);
        } else if(item.getTitle().equals(getString(R.string.share))) {
            if(contactInfo instanceof Contact) {
                shareContact((Contact) contactInfo);
            }
        }
    }

    private void goContactThumbDetailView(Contact contact){
        String path = "";
        // Your own account uses the large thumb of your own picture, while others use their "o"
        // thumb. The viewer opens only for a non-empty path.
        if(contact != null && contact.getAccountName().equals(account)){
            path = PictureUtil.getMyThumbPath("l", account);
        }else {
            path = PictureUtil.getThumbPath(contact.getAccountName(), "o", account);
        }
        if(!path.isEmpty()) {
            showContactImageViewer(path);
        }
    }

    private void gotoLoginModeActivity() {
        Intent intent = new Intent(mContext, LoginModeActivity.class);
        startActivity(intent);
    }

    @Override
    public void setTicketId(String ticketId) {
        mTicketId = ticketId;
    }

    @Override
    public void showQrCodeLogInVerifyDialog(String deviceName) {
        FragmentManager fm = getSupportFragmentManager();

        // Only one verify dialog exists at a time. While one is held, further calls are ignored,
        // including their device name.
        if(qrCodeLoginVerifyDialogFragment == null){
            qrCodeLoginVerifyDialogFragment = new QrCodeLoginVerifyDialogFragment();
            qrCodeLoginVerifyDialogFragment.setDeviceName(deviceName);
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // The dialog is added as a plain fragment over the whole content view and put on the
            // back stack, so the back key pops it like a page.
            ft.add(android.R.id.content, qrCodeLoginVerifyDialogFragment).addToBackStack(null).commit();
            qrCodeLoginVerifyDialogFragment.setOnCallbackResult(new QrCodeLoginVerifyDialogFragment.CallbackResult() {
                @Override
                public void loginDevice() {
                    // The ticket is read from mTicketId when the user confirms, not when the
                    // dialog opens, so setTicketId must have run by then.
                    doWebAuth(mTicketId);
                }

                @Override
                public void closeDialog() {
                    // The field is cleared on close so the next showQrCodeLogInVerifyDialog call
                    // can build a fresh dialog.
                    if(qrCodeLoginVerifyDialogFragment != null && qrCodeLoginVerifyDialogFragment.isAdded()){
                        qrCodeLoginVerifyDialogFragment.dismiss();
                        qrCodeLoginVerifyDialogFragment = null;
                    }
                }
            });
        }
    }

    private boolean isShowQrCodeLogInVerifyDialog(){
        if(qrCodeLoginVerifyDialogFragment != null && qrCodeLoginVerifyDialogFragment.isAdded())
            return true;
        return false;
    }

    private void closeShowQrCodeLogInVerifyDialog(){
        if(isShowQrCodeLogInVerifyDialog()) {
            qrCodeLoginVerifyDialogFragment.dismiss();
            qrCodeLoginVerifyDialogFragment = null;
        }
    }

    @Override
    public void showAlertDialog(String title, String mesage, int btn_positive) {
        super.showAlertDialog(title, mesage, btn_positive);
    }

    private void doWebAuth(String ticketId){
        // The body is {"userId": <stored account id>}. The ticket and token travel as separate
        // arguments.
        JSONObject object = createLoginAuthRequestBody(PreferenceUtil.getInstance().getAccountId(account));
        // On success the dialog is closed and the device list in the Me page is reloaded. On
        // failure only the progress dialog is hidden and an error toast is shown.
        AccountManager.getInstance().loginAuth(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                Log.i(TAG, "loginAuth: "+data.toString());
                showLoginSuccessfulDialog();
                if(qrCodeLoginVerifyDialogFragment!= null &&
                        qrCodeLoginVerifyDialogFragment.isAdded()){
                    qrCodeLoginVerifyDialogFragment.dismiss();
                    qrCodeLoginVerifyDialogFragment = null;
                }
                if(meFragment != null){
                    meFragment.refreshDeviceFragment();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                hideProgressDialog();
                showErrorToast();
            }
        }, ticketId, PreferenceUtil.getInstance().getToken(account), object);
    }

    private JSONObject createLoginAuthRequestBody(long userId){
        JSONObject object = new JSONObject();
        try {
            object.put("userId", userId);
        }catch (Exception e){
            // Any failure here is only recorded, and the request is then sent with an empty JSON
            // object.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return object;
    }

    private void showLoginSuccessfulDialog() {
        String msg = getString(R.string.qrcode_login_scccess);
        // Posted to the UI thread because this is called from the network response listener.
        runOnUiThread(()-> showAlertDialog(null, msg, R.string.btn_ok));
    }

    @Override
    public void takePhotoClicked() {
        // When any permission is missing, only the request (code 0) is made and the camera is not
        // launched in this call.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        } else {
            useOutsideApp = true;
            // Keeps the path returned by the camera launcher so the taken photo can be found when
            // the result comes back.
            this.thumbPath = PictureUtil.launchCameraApp(mActivity);
        }
    }

    public void takePhotoSafeboxClicked() {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})) {
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
        } else {
            useOutsideApp = true;
            // Same as takePhotoClicked, but uses the safe box camera launcher. The path is kept in
            // the same thumbPath field.
            this.thumbPath = PictureUtil.launchCameraAppSafebox(mActivity);
        }
    }

    @Override
    public void photosClicked() {
        useOutsideApp = true;
        PictureUtil.launchInternalImageApp(mActivity);
    }

    @Override
    public void handleProfileTabImgThumb() {
        if (meFragment != null) {
            meFragment.handleProfileTabImgThumb();
        }
    }

    @Override
    public void setUseOutSideApp(boolean Status) {
        useOutsideApp = Status;
    }

    @Override
    public void goStickerDetail(int stickerId){
        super.goStickerDetail(stickerId);
    }

    @Override
    public void goEventTask(long id) {
        goEventTaskActivity(id);
    }
}
