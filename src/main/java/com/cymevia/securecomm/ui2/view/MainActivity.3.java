package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.presenter.IMainPresenter;
import com.cymevia.securecomm.ui2.view.util.QRCodeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.ArrayList;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen with the bottom navigation tabs. It acts as the interaction listener for the
 * fragments it hosts and for the presenter's view callbacks.
 */
public class MainActivity extends BaseActivity implements IMainView,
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



    private Context mContext;
    private IMainPresenter mainPresenter;

    private BottomNavigationView navigation;
    private ChatListFragment chatListFragment;
    private Fragment mContent;
    private ContactFragment contactFragment;
    private MeFragment meFragment;
    private MarketingFragment marketingFragment;
    private SettingFragment settingFragment;

    private String friendUri;

    private boolean needRefresh;
    private boolean isInApp;

    public static void showBadge(Context context, BottomNavigationView
            bottomNavigationView, @IdRes int itemId, String value) {
        // Any earlier badge is removed first so that repeated calls leave a single badge on the
        // item.
        removeBadge(bottomNavigationView, itemId);
        BottomNavigationItemView itemView = bottomNavigationView.findViewById
                (itemId);
        View badge = LayoutInflater.from(context).inflate(R.layout
                .bottom_navigation_badge, bottomNavigationView, false);
        TextView text = badge.findViewById(R.id.badgeTxt);
        text.setText(value);
        FrameLayout.LayoutParams layoutParams = new FrameLayout
                .LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup
                .LayoutParams.WRAP_CONTENT);
        // 5 dp is converted to pixels and truncated. At density 2.0 this gives 10 px, and at 1.5
        // it gives 7 px (7.5 truncated).
        layoutParams.setMarginStart((int)(5.0f * (SecureCommApplication.getInstance().getResources().getDisplayMetrics().density)));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // If the menu item is not found, the inflated badge is never attached.
        if (itemView != null) {
            itemView.addView(badge, layoutParams);
        }
    }

    public void showMarketingBadge() {
        BottomNavigationItemView itemView = (BottomNavigationItemView) navigation.findViewById(R.id
                .navigation_marketing);
        if (itemView == null){
            return;
        }
        View badge = LayoutInflater.from(this).inflate(R.layout.bottom_navigation_new_badge, navigation, false);
        FrameLayout.LayoutParams layoutParams = new FrameLayout
                .LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginStart((int)(5.0f * (SecureCommApplication.getInstance().getResources().getDisplayMetrics().density)));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        View content = itemView.findViewById(R.id.new_badge_frame_layout);

        // The badge is added only when none with this id is present, so repeated calls do not
        // stack badges. The inflated view is dropped otherwise.
        if ( content == null) {
            itemView.addView(badge, layoutParams);
        }
    }

    @Override
    public void hideMarketingBadge() {
        BottomNavigationItemView itemView = (BottomNavigationItemView) navigation.findViewById(R.id
                .navigation_marketing);
        if (itemView == null){
            return;
        }
        View content = itemView.findViewById(R.id.new_badge_frame_layout);
        // Hiding is a no-op when no badge with this id is attached.
        if (content != null) {
            itemView.removeView(content);
        }
    }

    public void showMeBadge() {
        BottomNavigationItemView itemView = (BottomNavigationItemView) navigation.findViewById(R.id
                .navigation_me);
        if (itemView == null){
            return;
        }
        View badge = LayoutInflater.from(this).inflate(R.layout.bottom_navigation_new_badge, navigation, false);
        FrameLayout.LayoutParams layoutParams = new FrameLayout
                .LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMarginStart((int)(5.0f * (SecureCommApplication.getInstance().getResources().getDisplayMetrics().density)));
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        View content = itemView.findViewById(R.id.new_badge_frame_layout);
        // This is the same guard as the marketing badge: at most one "new" badge per item.
        if ( content == null) {
            itemView.addView(badge, layoutParams);
        }
    }

    public void hideMeBadge() {
        BottomNavigationItemView itemView = (BottomNavigationItemView) navigation.findViewById(R.id
                .navigation_me);
        if (itemView == null){
            return;
        }
        View content = itemView.findViewById(R.id.new_badge_frame_layout);
        if (content != null) {
            itemView.removeView(content);
        }

    }

    public static void removeBadge(BottomNavigationView
            bottomNavigationView, @IdRes int itemId) {
        BottomNavigationItemView itemView = bottomNavigationView
                .findViewById(itemId);
        if (itemView == null) {
            return;
        }

        int childCount = itemView.getChildCount();
        // This relies on a badge from showBadge being the item view's third child. With any other
        // child count nothing is removed.
        if (childCount == 3) {
            itemView.removeViewAt(2);
        }
    }

    private boolean isGroup = false;
    /**
     * -1 means no group card has been shown yet.
     */
    private long groupId = -1;
    private String qrCodeToken = "";
    private String tempHeader = "";

    private void initFragment() {

        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction()
                        .remove(fragment).commit();
            }
        }

        String selectedFragmentName = PreferenceUtil.getInstance().getSelectedFragment(account);
        int selectedIndex = -1;
        // A stored name that matches no case leaves the index at -1, which falls through to the
        // default branch and opens the contact tab.
        switch(selectedFragmentName){
            case "FRAGMENT_CHATLIST":
                selectedIndex = 0;
                break;
            case "FRAGMENT_ME":
                selectedIndex = 1;
                break;
            case "FRAGMENT_MARKETING":
                selectedIndex = 2;
                break;
            case "FRAGMENT_SETTING":
                selectedIndex = 3;
                break;
            case "FRAGMENT_CONTACT":
                selectedIndex = 4;
                break;
        }

        String fragmentTag = null;
        switch (selectedIndex) {
            case 0:
                mContent = chatListFragment = ChatListFragment.getNewInstance();
                fragmentTag = ChatListFragment.class.getName();
                navigation.getMenu().findItem(R.id.navigation_chat).setChecked(true);
                selectChatListFragment();
                break;
            case 1:
                mContent = meFragment = MeFragment.getNewInstance();
                fragmentTag = MeFragment.class.getName();
                navigation.getMenu().findItem(R.id.navigation_me).setChecked(true);
                selectMeFragment();
                break;
            case 2:

                mContent = marketingFragment = MarketingFragment.getNewInstance();
                fragmentTag = MarketingFragment.class.getName();
                navigation.getMenu().findItem(R.id.navigation_marketing).setChecked(true);
                selectMarketingFragment();
                break;
            case 3:
                mContent = settingFragment = SettingFragment.getNewInstance();
                fragmentTag = SettingFragment.class.getName();
                navigation.getMenu().findItem(R.id.navigation_setting).setChecked(true);
                selectSettingFragment();
                break;
            case 4:
                selectContactFragment();
                mContent = contactFragment = ContactFragment.getNewInstance();
                fragmentTag = ContactFragment.class.getName();
                navigation.getMenu().findItem(R.id.navigation_contact).setChecked(true);
                selectContactFragment();
                break;
            default:
                selectContactFragment();
                mContent = contactFragment = ContactFragment.getNewInstance();
                fragmentTag = ContactFragment.class.getName();
                navigation.getMenu().findItem(R.id.navigation_contact).setChecked(true);
                selectContactFragment();
                break;
        }
        // commitAllowingStateLoss does not throw if the activity state is already saved, but the
        // transaction can then be lost on restore.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, mContent, fragmentTag)
                .show(mContent)
                .commitAllowingStateLoss();
    }

    private void goAddContactActivity() {
        // The cases are checked in this order. First a referral code, used only when the link's
        // account differs from the current one and a marketing JWT exists. Then a QR code token.
        // Otherwise the URI is passed on to AddContactActivity.
        if (friendUri != null && friendUri.length() > 0) {
            String accountId = QRCodeUtil.getAddContactAccountID(friendUri);
            String referralCode = QRCodeUtil.getReferralCode(friendUri);
            String qrCodeToken = QRCodeUtil.getQRCodeToken(friendUri);
            if (!referralCode.isEmpty() &&
                    !accountId.equals(account) &&
                    !PreferenceUtil.getInstance().getMarketingJWT(account).isEmpty()){
                Intent intent = new Intent(this, EnterSerialActivity.class);
                intent.putExtra("PARAM_REFERRAL_CODE", referralCode);
                goActivity(intent);

                // friendUri is cleared in every branch so the same link is not handled again on a
                // later call.
                friendUri = null;

            } else if (!qrCodeToken.isEmpty()) {

                getQrcodeInfo(qrCodeToken);

                friendUri = null;
            }
            else {
                Intent intent = new Intent(this, AddContactActivity.class);
                intent.putExtra("PARAM_FRIEND_URI", friendUri);
                // Request code 8 marks results coming back from AddContactActivity.
                goActivityForResult(intent, 8);

                friendUri = null;
            }
        }
        else {
            goActivityForResult(new Intent(this, AddContactActivity.class), 8);
            friendUri = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        JSONObject startParamJOBJ = new JSONObject();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network;
        // getAllNetworks needs API 21, so older devices log only the launch marker.
        if(cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            for (Network n : cm.getAllNetworks()) {
                network = cm.getNetworkInfo(n);
                try {
                    // This key is reused on every pass, so only the last network's id remains. The
                    // per-network keys below are prefixed with the network's string form so they
                    // do not collide.
                    startParamJOBJ.put("networkId", n.toString());
                    startParamJOBJ.put(n.toString() + "_networkInfoTypeName", network.getTypeName());
                    startParamJOBJ.put(n.toString() + "_networkInfoType", network.getType());
                    startParamJOBJ.put(n.toString() + "_networkInfoSubType", network.getSubtypeName());
                    startParamJOBJ.put(n.toString() + "_networkInfoState", network.getDetailedState());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }
        try {
            // The launch marker and remote log are sent even when no network details were
            // collected.
            startParamJOBJ.put("launch","MainActivity");
            Log.remoteLog((SecureCommApplication) getApplication(), startParamJOBJ, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void goGroupChatActivity(GroupInfo groupInfo){
        // The group is stored in DataManager before launch, while the intent carries only its id.
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent groupChatRoomIntent = new Intent(this, GroupChatRoomActivity.class);
        groupChatRoomIntent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        // Request code 16 is used for every chat room launch from this screen.
        goActivityForResult(groupChatRoomIntent, 16);
    }

    /**
     * Unlike the GroupInfo overload, this one does not set the current group. It passes the id and
     * tempHeader instead.
     */
    public void goGroupChatActivity(long groupInfoId) {
        Intent groupChatRoomIntent = new Intent(this, GroupChatRoomActivity.class);
        groupChatRoomIntent.putExtra("KEY_GROUP_INFO", groupInfoId);
        groupChatRoomIntent.putExtra("KEY_GROUP_TEMP_HEADER", tempHeader);
        goActivityForResult(groupChatRoomIntent, 16);
    }

    public void showBlockByChatroomDialog() {
        new AlertDialog.Builder(mContext, Tools.getResourceId(mContext, R.attr.customDialogStyleMoreWidth))
                .setTitle("")
                .setMessage(getString(R.string.item_join_group_invalid_desc))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .setCancelable(true)
                .show();
    }

    @Override
    public void goChatActivity(Contact contact, ChatRoom chatRoom) {
        // type 2 is an announcement room
        if (chatRoom != null && chatRoom.getType() == 2) {
            Intent intent = new Intent(this, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            goActivityForResult(intent, 16);
        } else {
            if (contact == null) {
                return;
            }

            Intent intent = new Intent(this, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            goActivityForResult(intent, 16);
        }
    }

    @Override
    public void goLoginActivity() {
        Intent intent = new Intent(this, LoginModeActivity.class);
        // CLEAR_TASK takes effect only together with NEW_TASK. Together they empty the back stack
        // so Back cannot return here after logout.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        goActivity(intent);
        finish();
    }

    @Override
    public void showDataSync(boolean g) {
        if (navigation != null) {
            // The sync indicator is forwarded only while the chat tab is the checked item.
            if(navigation.getMenu().findItem(R.id.navigation_chat).isChecked()) {
                if (chatListFragment != null) {
                    chatListFragment.showDataSync(g);
                }
            }
        }
        // When syncing ends, the lists are refreshed.
        if (g == false) {
            refresh();
        }
    }

    @Override
    public void refresh() {
        // Lists are refreshed only while this activity is in the app and is the last activity.
        // Otherwise the request is just recorded in needRefresh.
        if (isInApp == true && navigation != null && SecureCommApplication.getInstance().getLastActivity() == this) {
            if (contactFragment != null) {
                contactFragment.refresh();
            }

            if (chatListFragment != null) {
                chatListFragment.refreshChatList(false);
            }
        } else {
            needRefresh = true;
        }
    }

    @Override
    public void refreshMessageBox(String s, MqttMessage mqttMessage) {
        // Only the chat list is refreshed here, under the same foreground condition as refresh().
        if (isInApp == true && navigation != null && SecureCommApplication.getInstance().getLastActivity() == this) {
            if(chatListFragment != null) {
                chatListFragment.refreshChatList(false);
            }
        } else {
            needRefresh = true;
        }
    }

    @Override
    public void goAccountActivity() {
        goActivity(new Intent(this, AccountActivity.class));
    }

    public void checkIfNeedRefresh() {
        mainPresenter.checkIfNeedRefresh();
    }

    private void goProcessShareDataView(String text, String imageUri, String fileUri, String videoUri,
                                        ArrayList<String> imageUriList, ArrayList<String> fileUriList,
                                        ArrayList<String> videoUriList) {
        Bundle bundle = new Bundle();
        // Only non-null values are put, so the receiving activity sees no key for anything that
        // was not shared.
        if (text != null){
            bundle.putString("PARAM_SHARE_TEXT", text);
        }

        if (imageUri != null){
            bundle.putString("PARAM_SHARE_IMAGE_URI", imageUri);
        }

        if (fileUri != null){
            bundle.putString("PARAM_SHARE_FILE_URI", fileUri);
        }

        if (videoUri != null){
            bundle.putString("PARAM_SHARE_VIDEO_URI", videoUri);
        }

        if (imageUriList != null) {
            bundle.putStringArrayList("PARAM_SHARE_IMAGE_URI_LIST", imageUriList);
        }

        if (fileUriList != null) {
            bundle.putStringArrayList("PARAM_SHARE_FILE_URI_LIST", fileUriList);

        }

        if (videoUriList != null) {
            bundle.putStringArrayList("PARAM_SHARE_VIDEO_URI_LIST", videoUriList);
        }

        goActivity(ProcessShareDataActivity.class, bundle);
    }

    private void goProcessShareVoice(String voiceUri) {
        Bundle bundle = new Bundle();
        // With a null voiceUri the bundle is empty, but the activity is still started.
        if (voiceUri != null){
            bundle.putString("PARAM_SHARE_VOICE_URI", voiceUri);
        }
        goActivity(ProcessShareDataActivity.class, bundle);
    }

    @Override
    public void goServiceRoom() {
        goActivity(new Intent(this, ServiceRoomActivity.class));
    }

    @Override
    public void goAppSettings() {
        openAppSettingPage();
    }

    @Override
    public void goChatRoom(Contact contact, ChatRoom chatRoom, boolean isSelected) {
        if (chatRoom != null && chatRoom.getType() == 2){
            Intent intent = new Intent(this, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            goActivityForResult(intent, 16);
        }else{
            if (contact == null) {
                return;
            }

            Intent intent = new Intent(this, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            goActivityForResult(intent, 16);
        }
        if (isSelected) {
            // The card dialog is dismissed only when the room was opened from it.
            FunctionViewUtil.getInstance().hideDialog();
        }
    }

    @Override
    public void goGroupChatRoom(GroupInfo groupInfo, boolean isSelected) {
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent groupChatRoomIntent = new Intent(this, GroupChatRoomActivity.class);
        groupChatRoomIntent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        goActivityForResult(groupChatRoomIntent, 16);
        if (isSelected) {
            FunctionViewUtil.getInstance().hideDialog();
        }
    }

    @Override
    public void goActivityForResult(Class clazz, int requestCode) {
        goActivityForResult(new Intent(this, clazz), requestCode);
    }

    @Override
    public void showAntiModeToast() {
        showErrorToast();
    }

    @Override
    public void goActivity(Class clazz){
        try {
            goActivity(new Intent(this, clazz));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void switchDarkMode() {
        ((SecureCommApplication) getApplication()).setTheme();
        cleartInstance();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("PARAM_SWITCH_DARK_MODE", true);
        goActivity(intent);
        finish();
    }

    public void goCreateGroupActivity() {
        // Request code 1 marks results from CreateGroupActivity.
        goActivityForResult(new Intent(this, CreateGroupActivity.class), 1);
    }

    public void goActivitySlideLeft(Class clazz) {
        goActivity(new Intent(this, clazz));
    }

    private void goEditNickName(boolean isReset, Contact contact) {
        Bundle bundle = new Bundle();
        // Update type 0 carries no contact. Type 1 carries the contact whose nickname is edited.
        if (isReset) {
            bundle.putInt("PARAM_UPDATE_TYPE", 0);
        } else {
            bundle.putInt("PARAM_UPDATE_TYPE", 1);
            bundle.putParcelable("PARAM_CONTACT", contact);
        }
        goActivity(ChangeNicknameActivity.class, bundle);
        FunctionViewUtil.getInstance().hideDialog();
    }

    @Override
    public void onShowGroupCard(ContactFragment fragment, GroupInfo groupInfo) {
        // The inviting-groups placeholder opens the inviting list instead of a group card.
        if (!isInvitingGroupItem(groupInfo)) {
            // The card's group is remembered in isGroup and groupId.
            isGroup = true;
            groupId = groupInfo.getId();
            ArrayList tagList = SecureCommDBManager.getInstance(account).getTagList(groupInfo);

            FunctionViewUtil.getInstance().showGroupContactDialog(this, groupInfo, tagList,
                    view -> goGroupThumbDetailView(groupInfo),
                    view -> goTagActivity(groupInfo),
                    view -> goSettingActivity(groupInfo),
                    view -> {
                        // The favorite flag is flipped and stored first. The icon is then updated
                        // only when the clicked view is an ImageView, and the lists are refreshed.
                        groupInfo.setFavorite(!groupInfo.getFavorite());
                        SecureCommDBManager.getInstance(account).updateGroupFavorite(groupInfo);
                        if (view instanceof ImageView) {
                            ((ImageView) view).setImageResource(groupInfo.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                        }
                        refresh();
                    },
                    view -> goGroupChatRoom(groupInfo, true),
                    view -> goGroupMemberList(groupInfo),
                    account);
        } else {
            goInvitingGroupList();
        }
    }

    // the inviting-groups entry in the list is marked with tag -99
    private boolean isInvitingGroupItem(GroupInfo groupInfo) {
        Object tag = groupInfo.getTag();
        // The tag must be a Long. An Integer -99 does not match.
        return tag instanceof Long && (Long)tag == -99;
    }

    private void goGroupThumbDetailView(GroupInfo groupInfo) {
        String groupThumbPath = PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()), "o", account);
        // An empty path means no thumbnail, so nothing is shown.
        if (!groupThumbPath.isEmpty()) {
            showGroupContactImageViewer(groupThumbPath);
        }
    }

    private void goGroupMemberList(GroupInfo groupInfo) {
        // The current group is set before GroupContactActivity starts, and the card dialog is then
        // dismissed.
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(this, GroupContactActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    @SuppressWarnings("unused")
    private void goEditGroupName(GroupInfo groupInfo) {
        Intent intent = new Intent(this, EditGroupNameActivity.class);
        intent.putExtra("PARAM_GROUP_INFO", groupInfo);
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void showNoKeyDialog() {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getString(R.string.no_key_friend))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

}
