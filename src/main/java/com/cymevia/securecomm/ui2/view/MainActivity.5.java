package com.cymevia.securecomm.ui2.view;
import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.IntentUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.SyncKeepModel;
import com.cymevia.securecomm.worker.SyncKeepWorker;
import java.io.File;
import java.util.ArrayList;

public class MainActivity extends BaseActivity implements IMainView,
        ContactFragment.OnContactFragmentInteractionListener, ChatListFragment.OnFragmentInteractionListener,
        MeFragment.OnMeFragmentInteractionListener, SettingFragment.OnSettingFragmentInteractionListener,
        MarketingFragment.OnMarketingFragmentInteractionListener, KanbanFragment.OnKanbanFragmentInteractionListener, SafeBoxTabContentFragment.OnSafeBoxFragmentInteractionListener, SafeBoxFragment.OnSafeBoxFragmentInteractionListener,
        DeviceFragment.OnDeviceFragmentInteractionListener,
        ProfileFragment.OnProfileFragmentInteractionListener {

    private static final String TAG;
    private BottomNavigationView navigation;
    private MarketingFragment marketingFragment;
    private MeFragment meFragment;
    private Fragment mContent;
    private TelephonyManager telephonyManager;

    private TextView accountTitleTxt;

    private String thumbPath = "";
    private boolean isGroup = false;
    private long groupId = -1;
    private String mTicketId = "";
    @Override
    public void goCreateBroadcast() {
        ArrayList<Contact> arrayContacts = new ArrayList<>();
        ArrayList<GroupInfo> arrayGroup = new ArrayList<>();

        Bundle bundle = new Bundle();
        bundle.putString("PARAM_TAG_NAME", "");

        // Empty lists are stored under these keys so the invite screen opens with no members
        // preselected. Its result returns under request 34, which opens the broadcast room for the
        // chosen tag.
        GlobalData.getInstance(account).setParamContact("PARAM_HAS_ADD_TAG_LIST", arrayContacts);
        GlobalData.getInstance(account).setParamGroup("PARAM_HAS_ADD_TAG_GROUP_LIST", arrayGroup);
        bundle.putBoolean("PARAM_IS_FROM_BROADCAST_ROOM", true);

        goActivityForResult(TagsMemberInviteActivity.class, bundle, 34);
    }

    @Override
    public void goFindPeopleNearby() {
        // The confirmation dialog is shown until the stored preference reports the feature as
        // used. Confirming opens the screen, but this code does not set that preference.
        if (PreferenceUtil.getInstance().getIsUsedFindPeopleNearby(account)) {
            goActivity(FindPeopleNearbyActivity.class, new Bundle());
        } else {
            showConfirmFindPeopleDialog();
        }
    }

    @Override
    public void goSecretBase() {
        Contact contact = getOrCreateSecretBaseContact("#secretbase_" + account);

        Intent intent = new Intent(this, DefaultChatRoomActivity.class);
        intent.putExtra("KEY_CONTACT", contact);
        goActivityForResult(intent, 16);
    }

    @Override
    public void goOfficialAccounts() {
        Intent intent = new Intent(this, OfficialAccountActivity.class);
        goActivity(intent);
    }

    /**
     * The lookup key is "#secretbase_" followed by the account. A stored contact with user id 0
     * gets the current account id filled in.
     */
    private Contact getOrCreateSecretBaseContact(String accountName) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
        if (contact != null && contact.getUserId() == 0) {
            SecureCommDBManager.getInstance(account).updateContactUserId(contact, PreferenceUtil.getInstance().getAccountId(account));
        }

        String displayName = getString(R.string.secret_base_title);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).
                    addContact(accountName, displayName, "", PreferenceUtil.getInstance().getAccountId(account),false,false);
        } else {
            // The display name is rewritten on every visit, so it always matches the current
            // string resource.
            SecureCommDBManager.getInstance(account).updateDisplayName(contact, displayName);
        }
        return contact;
    }

    private void showConfirmFindPeopleDialog() {
        String strTitle = getString(R.string.filter_messages_disable);
        String strDesc = getString(R.string.filter_messages_disable_des);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth));
        builder.setTitle(strTitle);
        builder.setMessage(strDesc);
        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> goActivity(FindPeopleNearbyActivity.class, new Bundle()));
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.show();
    }

    @Override
    public void goRecommendActivity(ContactFragment contactFragment, ArrayList<Contact> arrayContacts) {
        Intent intent = new Intent(this, RecommendContactActivity.class);
        goActivity(intent);
    }

    public void goFreeCallActivity(Contact contact, boolean isVideoCall) {
        if (!GlobalData.isEnableCall()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        // Request runtime permission
        if (!PermissionUtil.checkPermission(this, new String[] {Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[] {Manifest.permission.CAMERA,Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }

        // A call is refused while an in-app call screen is active, a group call is running or the
        // phone line is not idle.
        if((RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle && RtcCallActivity.getInstance() != null)
                || !GroupCallActivity.isGroupCallStateIdle() || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.callout_busy))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
            return;
        }

        // Ended and end-timeout states are kept as they are; any other state is reset before a new
        // outgoing call starts.
        if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEndTimeout && RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEnd) {
            RtcPhoneManager.initState();
        }

        Log.writeEventLogToFireBase(Log.K_mobile_Call_invite,null,MainActivity.this);

        String callFlag = isVideoCall ? "video" : "audio";
        useOutsideApp = true;
        // Request code 500 is handled in onActivityResult, which shows the returned
        // "dialogMessage" as a dialog title.
        startActivityForResult(IntentUtil.getRtcCallOutIntent(this,contact,callFlag), 500);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goGroupChatRoomSearch(GroupInfo groupInfo) {
        // The group is set as current before launch, and only its id travels in the intent.
        DataManager.getInstance().setCurrentGroup(groupInfo);

        Intent intent = new Intent(this, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        intent.setAction("ACTION_SEARCH_CHATROOM");
        startActivity(intent);
    }

    public void goChatRoomSearch(Contact contact) {
        if (contact == null) {
            return;
        }

        Intent intent = new Intent(this, DefaultChatRoomActivity.class);
        intent.putExtra("KEY_CONTACT", contact);
        intent.setAction("ACTION_SEARCH_CHATROOM");
        startActivity(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A recognised action in the result takes priority, and every matched action returns
        // before the request-code switch. An unknown or missing action leaves type at -1 and falls
        // through to the switch.
        if (data != null) {
            String strAction = data.getAction();
            if (strAction != null) {
                int type = -1;
                switch (strAction) {
                    case "ACTION_SEARCH_CHATROOM":
                        type = 0;
                        break;

                    case "ACTION_GOTO_MYPOINT":
                        type = 1;
                        break;

                    case "ACTION_GO_MY_INFO":
                        type = 2;
                        break;

                    case "ACTION_KANBAN_REFRESH":
                        type = 3;
                        break;

                    case "ACTION_ADD_SAFEBOX_MESSAGE":
                        type = 4;
                        break;
                }

                if (type == 0) {
                    String strRoomData = data.getStringExtra("PARAM_ROOM_DATA");
                    // An "l" prefix yields a Long, which matches neither branch below, so that
                    // result opens nothing.
                    Object roomData = getRoomData(strRoomData);
                    if (roomData instanceof GroupInfo) {
                        goGroupChatRoomSearch((GroupInfo)roomData);
                    } else if (roomData instanceof Contact) {
                        goChatRoomSearch((Contact)roomData);
                    }
                    return;
                }

                if (type == 1) {
                    invalidateOptionsMenu();
                    // An existing fragment is looked up by its tag first, so a second
                    // MarketingFragment is not created.
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(MarketingFragment.class.getName());
                    if (fragment != null) {
                        marketingFragment = (MarketingFragment) fragment;
                    } else {
                        marketingFragment = MarketingFragment.getInstance();
                    }
                    marketingFragment.setGoToMyPoint();
                    switchContent(mContent, marketingFragment, false);
                    navigation.getMenu().findItem(R.id.navigation_marketing).setChecked(true);

                    return;
                }

                if (type == 2) {
                    if (marketingFragment != null) {
                        marketingFragment.goMyPersonalDataActivity();
                    }
                    return;
                }

                if (type == 3) {
                    if (meFragment != null) {
                        meFragment.refreshKanban();
                    }
                    return;
                }

                if (type == 4) {
                    addNewSafeboxMessage(data);
                    return;
                }
            }
        }

        switch (requestCode) {
            case 6:
                if (resultCode == RESULT_OK) {
                    // Clear image cache thumb and refresh
                    ImageCache.getInstance().removeThumb(account);
                    refresh();
                    if (meFragment != null) {
                        meFragment.refreshImgThumb();
                    }
                }
                break;

            case 7:
                if (resultCode == RESULT_OK) {
                    // Clear image cache thumb and refresh
                    ImageCache.getInstance().removeThumb(account);
                    refresh();
                    if (meFragment != null) {
                        meFragment.refreshImgThumb();
                    }
                } else if (resultCode == 0) {
                    useOutsideApp = true;
                    PictureUtil.launchInternalImageApp(this);
                }
                break;

            case 0:
                if (resultCode == RESULT_OK) {
                    TextView accountTitleTxt = this.accountTitleTxt;
                    if (accountTitleTxt != null) {
                        accountTitleTxt.setText(PreferenceUtil.getInstance().getNickName(account));
                    }
                    if (meFragment != null) {
                        meFragment.refreshDisplayName();
                    }
                }
                break;


            case 2:
                if (resultCode == RESULT_OK) {
                    // An empty thumbPath means there is no captured image to crop, so an error
                    // toast is shown and cropping is skipped.
                    if (thumbPath.isEmpty()) {
                        showToast(R.string.info_service_error);
                        return;
                    }

                    Intent intentCrop = new Intent(MainActivity.this, CropImageActivity.class);
                    intentCrop.putExtra("PARAM_PATH", thumbPath);
                    if (isGroup) {
                        intentCrop.putExtra("PARAM_GROUP", groupId);
                    }
                    goActivityForResult(intentCrop, 6);
                }
                break;

            case 3:
                if (resultCode == RESULT_OK) {
                    // Gallery picks are cropped under request 7 and captured images under request
                    // 6. Both clear the cached thumb on success.
                    String picturePath = PictureUtil.getPathFromInputStreamUri(this, data.getData());
                    Intent intentCrop = new Intent(MainActivity.this, CropImageActivity.class);
                    intentCrop.putExtra("PARAM_PATH", picturePath);
                    if (isGroup) {
                        intentCrop.putExtra("PARAM_GROUP", groupId);
                    }
                    goActivityForResult(intentCrop, 7);
                }
                break;

            case 73:
                if (resultCode == RESULT_OK) {
                    if (thumbPath.isEmpty()) {
                        showToast(R.string.info_service_error);
                        return;
                    }

                    Intent intentCrop = new Intent(MainActivity.this, CropImageActivity.class);
                    intentCrop.putExtra("PARAM_PATH", thumbPath);
                    intentCrop.putExtra("PARAM_SAFEBOX", true);
                    goActivityForResult(intentCrop, 74);
                }
                break;

            case 8:
            case 9:
            case 10:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String deviceName = data.getStringExtra("deviceName");
                        String ticketId = data.getStringExtra("ticketId");

                        // Without a ticket id the screen only refreshes. With one, the id is kept
                        // in mTicketId before the verification dialog opens.
                        if (ticketId == null || ticketId.isEmpty()) {
                            refresh();
                            return;
                        }
                        mTicketId = ticketId;
                        showQrCodeLogInVerifyDialog(deviceName);
                    } else {
                        refresh();
                    }
                }
                break;

            case 61:
                if (resultCode == RESULT_OK && data != null) {
                    marketingFragment = getExistedFragment(MarketingFragment.class);
                    if (marketingFragment != null) {
                        marketingFragment.goFirstGameActivity();
                    }
                }
                break;

            case 60:
                if (resultCode == RESULT_OK && data != null) {
                    int goPageAction = data.getIntExtra("PARAM_GO_PAGE", 0);
                    // A missing PARAM_GO_PAGE defaults to 0 and opens discount and share. Values
                    // other than 0 to 3 do nothing.
                    switch (goPageAction) {
                        case 0:
                            if (marketingFragment != null) {
                                marketingFragment.goDiscountAndShare();
                            }
                            break;
                        case 1:
                            if (marketingFragment != null) {
                                marketingFragment.goMyVoucherActivity();
                            }
                            break;
                        case 2:
                            if (marketingFragment != null) {
                                marketingFragment.goMyCreditInfoActivity();
                            }
                            break;
                        case 3:
                            if (marketingFragment != null) {
                                marketingFragment.goMyPoint();
                            }
                            break;
                    }
                }
                break;

            case 75:
                if (resultCode == RESULT_OK) {
                    try{
                        Uri uri  = data.getData();
                        String filepath = PictureUtil.getPathFromInputStreamUri(SecureCommApplication.getContext(), uri);
                        // The resolved path is stored back into the result intent as "filePath",
                        // so addNewSafeboxMessage saves it through its file branch.
                        data.putExtra("filePath", filepath);

                        File myFile = new File(filepath);
                        // 104857600 bytes is 100 × 1024 × 1024, so files over 100 MiB are refused
                        // with a dialog and never reach the safe box.
                        if(myFile.length() > 104857600L) {
                            new android.app.AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.title_size))
                                    .setMessage(getString(R.string.text_sizeovered, myFile.getName()))
                                    .setPositiveButton(getString(R.string.btn_ok),null)
                                    .setCancelable(false)
                                    .show();
                        }  else if(myFile.getName().getBytes().length > 130L) {
                            new android.app.AlertDialog.Builder(this)
                                    .setMessage(getString(R.string.file_name_is_too_long))
                                    .setPositiveButton(getString(R.string.btn_ok),null)
                                    .setCancelable(false)
                                    .show();
                        } else {
                            addNewSafeboxMessage(data);
                        }

                    }catch (Exception e){ e.printStackTrace();}
                }
                break;

            case 29:
                if (resultCode == RESULT_OK && meFragment != null) {
                    meFragment.refreshStatus();
                }
                break;

            case 34:
                if (resultCode == RESULT_OK) {
                    long tagId = data.getLongExtra("PARAM_TAG_ID", 0);
                    // A tag id of 0 means nothing was chosen. A tag missing from the database also
                    // stops here without opening a room.
                    if (tagId == 0) {
                        return;
                    }
                    TagBean tagBean = SecureCommDBManager.getInstance(account).getTagBeanWithMembers(tagId);
                    if (tagBean == null) {
                        return;
                    }
                    goBroadcastRoom(tagBean);
                }
                break;

            case 1:
                if (resultCode == RESULT_OK) {
                    // This local groupId shadows the field of the same name. Values of 0 or less
                    // mean no group was created, and nothing opens.
                    long groupId = data.getLongExtra("PARAM_NEW_GROUP", 0);
                    if (groupId > 0) {
                        GroupInfo groupInfo = DataManager.getInstance().getCurrentGroup();
                        if (groupInfo == null || groupInfo.getId() != groupId) {
                            groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
                            DataManager.getInstance().setCurrentGroup(groupInfo);
                        }
                        goGroupChatRoom(groupInfo, false);
                    }
                }
                break;

            case 23:
                if (resultCode == RESULT_OK) {
                    goActivity(HelpActivity.class);
                }
                break;

            case 48:
                if (resultCode == RESULT_OK) {
                    // The flag is set before the background work is posted. On cancel it is
                    // cleared again and the user is sent to the kanban tab.
                    GlobalData.getInstance(account).setIsNeedCheckSafeBoxKeyOnServer(true);
                    if (data != null) {
                        if (Tools.isSubAccount(account)) {
                            // For a sub-account, the local safe box rows are deleted before the
                            // sync is scheduled. Both run later on safeBoxQueue, not on this
                            // thread.
                            Tools.safeBoxQueue.postRunnable(() -> {
                                SyncKeepModel.getInstance(account).deleteAllSafeBoxDbData();
                                if (ConstantUtil.ENABLE_SAFEBOX_CLOUD) {
                                    SyncKeepWorker.scheduleSyncKeepWork(1);
                                }
                            });
                        } else {
                            Tools.safeBoxQueue.postRunnable(() -> {
                                if (ConstantUtil.ENABLE_SAFEBOX_CLOUD) {
                                    SyncKeepWorker.scheduleSyncKeepWork(1);
                                }
                            });
                        }
                        hideProgressDialog();

                        SafeBoxFragment.getInstance().checkUIWhenShow();
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    GlobalData.getInstance(account).setIsNeedCheckSafeBoxKeyOnServer(false);
                    if (meFragment != null) {
                        meFragment.goToKanbanFragment();
                    }
                }
                break;

            case 57:
                invalidateOptionsMenu();
                break;

            case 51:
                SafeBoxFragment.getInstance().checkUIWhenShow();
                invalidateOptionsMenu();
                break;

            case 5469:
                // The lock-screen incoming-call handling runs only when overlay permission is
                // still not granted after returning from settings.
                if (!Settings.canDrawOverlays(this)) {
                    handleLockScreenIncomingCall();
                }
                break;

            case 500:
                if (resultCode == RESULT_OK) {
                    new android.app.AlertDialog.Builder(this)
                            .setTitle(data.getStringExtra("dialogMessage"))
                            .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                break;

            case 49374:
                handleQrCodeResult(requestCode, resultCode, data);
                break;

            case 16:
                invalidateOptionsMenu();
                break;
        }
    }

    private Object getRoomData(String strRoomData) {
        Object result = null;
        try {
            // The first character picks the room kind and the rest is its key. "g42" gives group
            // 42, "cabc" gives the contact with account name "abc", and "l7" gives the Long 7.
            if (strRoomData.startsWith("g")) {
                long groupId = Long.parseLong(strRoomData.substring(1));
                GroupInfo groupInfo = DataManager.getInstance().getCurrentGroup();
                if (groupInfo == null || groupInfo.getId() != groupId) {
                    // The cached current group is reused only when its id matches; otherwise the
                    // group is read from the database.
                    groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
                }
                result = groupInfo;
            } else if (strRoomData.startsWith("c")) {
                result = SecureCommDBManager.getInstance(account).getContactByAccountName(strRoomData.substring(1));
            } else if (strRoomData.startsWith("l")) {
                long localSafeBoxId = Long.parseLong(strRoomData.substring(1));
                result = localSafeBoxId;
            }
        } catch (Exception e) {
            // unparsable room data yields null
        }
        return result;
    }

    /**
     * Each non-empty path is saved independently, so one result can add an image, a video and a
     * file. Type 2 is used for the image, 6 for video and 8 for a file.
     */
    private void addNewSafeboxMessage(Intent data) {
        Log.writeEventLogToFireBase(Log.K_1v1_send_photo_msg,null,MainActivity.this);
        String imagePath = data.getStringExtra("imagePath");
        String videoPath = data.getStringExtra("videoPath");
        String filePath = data.getStringExtra("filePath");

        // image
        if (imagePath != null && !imagePath.isEmpty()) {
            Log.d(TAG, "imagePath: " + imagePath);
            Point imageSize = new Point(0, 0);
            PictureUtil.handleImage(imagePath, imageSize, account);
            int width = imageSize.x;
            int height = imageSize.y;

            onSave2SafeBox(2, imagePath);
        }
        // video
        if (videoPath != null && !videoPath.isEmpty()) {
            onSave2SafeBox(6, videoPath);
        }

        // file
        if (filePath != null && !filePath.isEmpty()) {
            onSave2SafeBox(8, filePath);
        }
    }

}
