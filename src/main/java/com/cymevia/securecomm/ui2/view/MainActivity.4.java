package com.cymevia.securecomm.ui2.view;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.ServiceRoomBean;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.mqtt.MqttMessageManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.handler.RedoHandler;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the bottom-navigation screens and handles every fragment's callbacks. Actions either open
 * another activity or call the server, then update the local database and cache before refreshing.
 */
public class MainActivity extends BaseActivity implements IMainView,
        ContactFragment.OnContactFragmentInteractionListener,
        ChatListFragment.OnFragmentInteractionListener, MeFragment.OnMeFragmentInteractionListener,
        SettingFragment.OnSettingFragmentInteractionListener,
        MarketingFragment.OnMarketingFragmentInteractionListener,
        KanbanFragment.OnKanbanFragmentInteractionListener,
        SafeBoxTabContentFragment.OnSafeBoxFragmentInteractionListener,
        SafeBoxFragment.OnSafeBoxFragmentInteractionListener,
        DeviceFragment.OnDeviceFragmentInteractionListener,
        ProfileFragment.OnProfileFragmentInteractionListener {

    private static final String TAG;
    private TextView accountTitleTxt;
    private Fragment mContent;
    private MeFragment meFragment;
    private BottomNavigationView navigation;
    private boolean isGroup = false;

    @Override
    public void onShowContactCard(Contact contact) {
        this.isGroup = false;
        if (contact.isBotAccount()) {
            FunctionViewUtil.getInstance().showBotContactFunctionDialog(this,
                    contact,
                    view -> {
                        // Toggles favorite, saves it and updates the cache. Turning favorite on
                        // also makes sure a chat room exists. The icon is swapped only when the
                        // tapped view is an ImageView.
                        contact.setFavorite(!contact.getFavorite());
                        SecureCommDBManager.getInstance(account).updateFavorite(contact);
                        GlobalData.getInstance(account).addContact(contact);
                        if( contact.getFavorite() ){
                            getOrCreateChatroom(contact);
                        }
                        if( view instanceof ImageView ){
                            ((ImageView)view).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                        }
                        refresh();
                    },
                    view -> {
                        this.goSettingActivity(contact);
                    },
                    view -> {
                        this.goChatRoom(contact,
                                SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName()),
                                true);
                    },
                    view -> {
                        this.shareContact(contact);
                    },
                    false,
                    account
            );
        } else {
            ArrayList tags = SecureCommDBManager.getInstance(account).getTagList(contact);
            FunctionViewUtil.getInstance().showContactFunctionDialog(this,
                    contact,
                    tags,
                    view -> {
                        this.goContactThumbDetailView(contact);
                    },
                    view -> {
                        this.goTagActivity(contact);
                    },
                    view -> {
                        shareContact(contact);
                    },
                    view -> {
                        // Same favorite toggle as the bot card: save it, update the cache, create
                        // the room when turning on, then swap the icon.
                        contact.setFavorite(!contact.getFavorite());
                        SecureCommDBManager.getInstance(account).updateFavorite(contact);
                        GlobalData.getInstance(account).addContact(contact);
                        if( contact.getFavorite() ){
                            getOrCreateChatroom(contact);
                        }
                        if( view instanceof ImageView ){
                            ((ImageView)view).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                        }
                        refresh();
                    },
                    view -> {
                        this.goSettingActivity(contact);
                    },
                    view -> {
                        // Opening a chat needs the contact's key unless the contact is a bot. The
                        // call actions below need the key in every case.
                        if (contact.haveKey() || contact.isBotAccount()) {
                            this.goChatRoom(contact,
                                    this.getOrCreateChatroom(contact),
                                    true);
                        } else {
                            this.showNoKeyDialog();
                        }
                    },
                    view -> {
                        if (contact.haveKey()) {
                            this.goFreeCallActivity(contact, false);
                        } else {
                            this.showNoKeyDialog();
                        }
                    },
                    view -> {
                        if (contact.haveKey()) {
                            this.goFreeCallActivity(contact, true);
                        } else {
                            this.showNoKeyDialog();
                        }
                    },
                    contact.getAccountName().equals(account),
                    account
            );
        }
    }

    private void goSettingActivity(Contact contact) {
        // The room is created first if needed, so its id can be passed to the settings screen.
        ChatRoom chatRoom = this.getOrCreateChatroom(contact);
        Intent intent = new Intent(this, ChatroomSettingActivity.class);
        // Room data is "c" plus the account name for contacts, and "g" plus the group id for
        // groups.
        intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        intent.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        this.goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }
    private void goSettingActivity(GroupInfo groupInfo) {
        Intent intent = new Intent(this, ChatroomSettingActivity.class);
        intent.putExtra("PARAM_ROOM_DATA", "g" + groupInfo.getId());
        this.goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }
    private void shareContact(Contact contact) {
        String message = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());

        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        bundle.putString("PARAM_MESSAGE", message);
        intent.putExtras(bundle);
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goTagActivity(Object contactOrGroup) {
        Intent intent = new Intent(this, TagsCheckActivity.class);
        Bundle bundle = new Bundle();
        if (contactOrGroup instanceof Contact) {
            bundle.putBoolean("PARAM_TAG_IS_GROUP", false);
            bundle.putParcelable("PARAM_TAG_CONTACT", (Contact) contactOrGroup);
        } else if (contactOrGroup instanceof GroupInfo) {
            // When group tagging is disabled this returns without opening the tag screen or hiding
            // the dialog.
            if( !ConstantUtil.ENABLE_TAG_GROUP ){
                return;
            }
            bundle.putBoolean("PARAM_TAG_IS_GROUP", true);
            bundle.putParcelable("PARAM_TAG_GROUP", (GroupInfo) contactOrGroup);
        }

        intent.putExtras(bundle);
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private ChatRoom getOrCreateChatroom(Contact contact){
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            long roomId;
            // Creation and lookup are retried until the lookup returns a room, so this method
            // never returns null. Each failed pass calls createNewChatRoom again.
            do{
                roomId = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(roomId);
            }while( chatRoom == null );
        }
        return chatRoom;
    }

    @Override
    public void onShowGroupFunction(ContactFragment contactFragment, GroupInfo groupInfo) {
        FunctionViewUtil.getInstance().showTwoOptionDialog(this,
                null,
                null,
                getString(R.string.btn_leave),
                getString(R.string.btn_cancel),
                (dialog, which) -> {
                    // The progress dialog is shown before the asynchronous request; the handler
                    // gets this activity, the group and the account to finish the work.
                    showProgressDialog();
                    AccountManager.getInstance().kickFromChatroom(
                            new MainActivity.KickFromChatRoomHandler(this, groupInfo, account),
                            account,
                            PreferenceUtil.getInstance().getToken(account),
                            groupInfo.getId(),
                            account);
                },
                null,
                true);
    }

    @Override
    public void onShowFavoriteGroupFunction(ContactFragment contactFragment, GroupInfo groupInfo) {
        FunctionViewUtil.getInstance().showTwoOptionDialog(this,
                null,
                null,
                getString(R.string.btn_remove),
                getString(R.string.btn_cancel),
                (dialog, which) -> {
                    // Flips the group's favorite flag and saves it; there is no server call.
                    groupInfo.setFavorite(!groupInfo.getFavorite());
                    SecureCommDBManager.getInstance(account).updateGroupFavorite(groupInfo);
                    refresh();
                },
                null,
                true);
    }

    @Override
    public void onShowContactFunction(ContactFragment contactFragment, Contact contact) {
        FunctionViewUtil.getInstance().showTwoOptionDialog(this,
                null,
                null,
                getString(R.string.btn_delete),
                getString(R.string.btn_cancel),
                (dialog, which) -> {
                    showProgressDialog();
                    AccountManager.getInstance().deleteFriend(
                            PreferenceUtil.getInstance().getAccountId(account),
                            PreferenceUtil.getInstance().getToken(account),
                            contact.getAccountName(),
                            contact.getAccountName().startsWith("@") ? 0 : 1
                    )
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(responseContent -> {
                                JsonArray deleteFriendsArray = new JsonArray();
                                JsonObject accounts = new JsonObject();
                                accounts.addProperty("user_name", contact.getAccountName());
                                accounts.addProperty("display_name", "");
                                deleteFriendsArray.add(accounts);
                                hideProgressDialog();
                                // The server accepted the delete, so the local friend, new-friend,
                                // display name and favorite state is cleared, then the cached
                                // contact is reloaded.
                                SecureCommDBManager.getInstance(account).updateFriend(contact.getAccountName(), false);
                                SecureCommDBManager.getInstance(account).updateNewFriend(contact.getAccountName(), false);
                                SecureCommDBManager.getInstance(account).updateEditDisplayName(contact, "");
                                SecureCommDBManager.getInstance(account).updateFavorite(contact.getAccountName(), false);
                                GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                                refresh();
                            }, e -> {
                                // On failure only a toast is shown; the contact stays as it was
                                // locally.
                                hideProgressDialog();
                                showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                                e.printStackTrace();
                            });
                },
                null,
                true);
    }

    @Override
    public void onShowFavoriteFunction(ContactFragment contactFragment, Contact contact) {
        FunctionViewUtil.getInstance().showTwoOptionDialog(this,
                null,
                null,
                getString(R.string.btn_remove),
                getString(R.string.btn_cancel),
                (dialog, which) -> {
                    // A local-only toggle: saved to the database and the cache, with no server
                    // call.
                    contact.setFavorite(!contact.getFavorite());
                    SecureCommDBManager.getInstance(account).updateFavorite(contact);
                    GlobalData.getInstance(account).addContact(contact);
                    refresh();
                },
                null,
                true);
    }

    @Override
    public void blockContact(Contact contact) {
        showProgressDialog();
        // Only one entry is sent, and isBlock 1 asks for the contact to be blocked.
        JSONArray setBlockList = new JSONArray();
        try {
            JSONObject accounts = new JSONObject();
            accounts.put("contactType", contact.isBotAccount() ? "bot" : "person");
            accounts.put("targetId", contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId());
            accounts.put("isBlock", 1);
            setBlockList.put(accounts);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AccountManager.getInstance().setContactBlock(
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                setBlockList
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseContent -> {
                    boolean result = false;
                    try {
                        if (responseContent.getInt("status") == 1) {

                            JSONObject message = responseContent.getJSONObject("message");
                            JSONArray successesArray = message.getJSONArray("successes");
                            // A block counts as done only when status is 1 and the returned
                            // successes list holds the same id that was sent as targetId: the bot
                            // account id for bots, the user id otherwise.
                            if (Tools.isContains(successesArray, contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId())) {
                                // The database row, the Contact object and the GlobalData cache
                                // are all set to blocked, so the refreshed lists and in-memory
                                // lookups agree.
                                SecureCommDBManager.getInstance(account).updateContactStatusAndBlock(contact.getAccountName(), contact.getStaus(), true);
                                contact.setBlock(true);
                                GlobalData.getInstance(account).addContact(contact);
                                result = true;
                            }
                        }

                        if (result) {
                            this.refresh();
                        } else {
                            showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception e) {
                        showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    // This is reached after success, after a reported failure and after a caught
                    // parse error, so the progress dialog is always closed.
                    hideProgressDialog();
                }, error -> {
                    hideProgressDialog();
                    showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                });
    }

    @Override
    public void deleteContact(Contact contact) {
        showProgressDialog();
        AccountManager.getInstance().deleteFriend(
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                contact.getAccountName(),
                contact.getAccountName().startsWith("@") ? 0 : 1
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(responseContent -> {
                    JsonArray deleteFriendsArray = new JsonArray();
                    JsonObject accounts = new JsonObject();
                    accounts.addProperty("user_name", contact.getAccountName());
                    accounts.addProperty("display_name", "");
                    deleteFriendsArray.add(accounts);
                    hideProgressDialog();
                    // On success the friend, new-friend, custom display name and favorite flags
                    // are cleared before the cache entry is reloaded. On error, local data is left
                    // untouched.
                    SecureCommDBManager.getInstance(account).updateFriend(contact.getAccountName(), false);
                    SecureCommDBManager.getInstance(account).updateNewFriend(contact.getAccountName(), false);
                    SecureCommDBManager.getInstance(account).updateEditDisplayName(contact, "");
                    SecureCommDBManager.getInstance(account).updateFavorite(contact.getAccountName(), false);
                    // Unlike the card dialog's delete, this also drops queued and unacknowledged
                    // MQTT messages keyed by the contact's account name.
                    MqttMessageManager.getInstance( (SecureCommApplication) getApplication()).removeMessageByID(contact.getAccountName());
                    MqttMessageManager.getInstance( (SecureCommApplication) getApplication()).removeWaitAckMessageById(contact.getAccountName());

                    GlobalData.getInstance(account).refreshContact(contact.getAccountName());
                    this.refresh();
                }, error -> {
                    hideProgressDialog();
                    showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                    error.printStackTrace();
                });
    }

    @Override
    public void goFreeCall(Contact contact) {
        if (contact.haveKey()) {
            this.goFreeCallActivity(contact, false);
        } else {
            this.showNoKeyDialog();
        }
    }

    @Override
    public void leaveGroup(GroupInfo groupInfo) {
        showProgressDialog();
        // Same request as leaving from the group dialog, but handled by LeaveGroupHandler.
        AccountManager.getInstance().kickFromChatroom(
                new MainActivity.LeaveGroupHandler(this, groupInfo, account),
                account,
                PreferenceUtil.getInstance().getToken(account),
                groupInfo.getId(),
                account);
    }

    @Override
    public void setTextCount(int count) {
        MainActivity.showBadge(this, navigation, R.id.navigation_chat, String.valueOf(count));
        // Zero removes the chat tab badge, and counts above 99 show "99+". For example, 150 shows
        // "99+" on the tab and 99 on the launcher icon.
        if (count == 0) {
            MainActivity.removeBadge(navigation, R.id.navigation_chat);
        } else if (count > 99) {
            MainActivity.showBadge(this, navigation, R.id.navigation_chat, "99+");
        } else {
            MainActivity.showBadge(this, navigation, R.id.navigation_chat, String.valueOf(count));
        }
        // badge: the limit we set on badge is just 99
        if (count > 99) {
            ShortcutBadger.applyCount(this, 99);
        } else {
            ShortcutBadger.applyCount(this, count);
        }
    }

    @Override
    public void goHelpActivity() {
        this.goActivity(HelpActivity.class);
    }

    @Override
    public void goSearchActivity() {
        this.goActivity(SearchActivity.class);
    }

    @Override
    public void goStatusFragment() {
        // Reuses the MeFragment already added under its class-name tag, so a second instance is
        // not created.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MeFragment.class.getName());
        if (fragment != null) {
            meFragment = (MeFragment) fragment;
        } else {
            meFragment = MeFragment.getInstance();
        }
        // goStatus is set before the switch so the fragment sees it when shown.
        meFragment.goStatus = true;
        navigation.getMenu().findItem(R.id.navigation_me).setChecked(true);
        // The title falls back to the account name when no nickname is stored.
        accountTitleTxt.setText(PreferenceUtil.getInstance().getNickName(account).isEmpty() ? account : PreferenceUtil.getInstance().getNickName(account));
        this.setAccountTitleLayoutDot();
        switchContent(mContent, meFragment, false);
    }

    @Override
    public void goTagListActivity() {
        this.goActivity(TagsListActivity.class);
    }

    @Override
    public void goTagsCreateActivity() {
        this.goActivity(new Intent(this, TagsCreateActivity.class));
    }

    @Override
    public void goTagsInfoActivity(TagBean tagBean) {
        Intent intent = new Intent(this, TagsInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("PARAM_TAG_NAME", tagBean.getTagName());
        bundle.putLong("PARAM_TAG_ID", tagBean.getTagId());
        intent.putExtras(bundle);
        this.goActivity(intent);
    }

    @Override
    public void goBroadcastRoom(long tagId) {
        // The tag is loaded with its members so the broadcast room receives them in the parcel.
        TagBean tagBean = SecureCommDBManager.getInstance(account).getTagBeanWithMembers(tagId);
        goBroadcastRoom(tagBean);
    }

    @Override
    public void goBroadcastRoom(TagBean tagBean) {
        Intent intent = new Intent(this, BroadcastRoomActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("PARAM_TAG_BEAN", tagBean);
        bundle.putString("PARAM_TAG_NAME", tagBean.getTagName());
        bundle.putLong("PARAM_TAG_ID", tagBean.getTagId());
        intent.putExtras(bundle);
        this.goActivity(intent);
    }

    public void deleteBroadcastRoom( TagBean tagBean ) {
        SecureCommDBManager.getInstance(account).deleteBroadcastRoomMessage(tagBean);
        refresh();
    }

    public void deleteServiceRoom(ServiceRoomBean serviceRoomBean) {
        SecureCommDBManager.getInstance(account).deleteAllReminderMessagess();
        refresh();
    }

    public void deleteChat(ChatRoom chatRoom) {
        ArrayList<ChatRoom> deleteList = new ArrayList<>();
        deleteList.add(chatRoom);
        // The room's messages are deleted locally before any sync is sent.
        SecureCommDBManager.getInstance(account).deleteChatRoomMessage(deleteList);

        // The local delete above always runs; other devices are told only when sync-delete is on
        // for this account.
        if( Tools.getSyncDelete(account) ) {
            // A room whose account name is null or blank is still deleted locally, but no
            // sync-delete is sent for it.
            if( chatRoom.getAccountName() != null && !chatRoom.getAccountName().trim().isEmpty() ) {
                ArrayList<String> deleteRoomList = new ArrayList<>();
                //there is special secretbase room name
                if (chatRoom.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                    // "#secretbase_" is 12 characters, so substring(12) keeps only the part after
                    // the prefix. For example, "#secretbase_abc" is synced as "sb-abc". The prefix
                    // test ignores case, but the cut is taken from the name as stored.
                    deleteRoomList.add("sb-" + chatRoom.getAccountName().substring(12));
                } else {
                    // Private rooms are synced as "p-" plus the account name, and groups as "g-"
                    // plus the numeric id. For example, "alice" becomes "p-alice" and group 42
                    // becomes "g-42".
                    deleteRoomList.add("p-" + chatRoom.getAccountName());
                }
                RedoHandler.getInstance(account).sendSyncDeletedChatroom(deleteRoomList, SyncTimeUtil.getTime());
            }
        }
        refresh();
    }

    public void deleteGroup(GroupInfo groupInfo) {
        ArrayList<Long> deleteList = new ArrayList<>();
        deleteList.add(groupInfo.getId());
        // The group's messages are deleted locally first; the sync entry uses the "g-" id form.
        SecureCommDBManager.getInstance(account).deleteGroupMessageByGroupId(deleteList);

        if( Tools.getSyncDelete(account) ) {
            ArrayList<String> deleteRoomList = new ArrayList<>();
            deleteRoomList.add("g-" + groupInfo.getId());
            RedoHandler.getInstance(account).sendSyncDeletedChatroom(deleteRoomList, SyncTimeUtil.getTime());
        }

        refresh();
    }

    public void muteChat(Contact contact) {
        if( Tools.isMute(contact) ) {
            showProgressDialog();
            // A muted chat is unmuted at once with a duration of 0; otherwise the bottom sheet
            // lets the user pick how long to mute.
            updateKeepMuteMillisecond(contact, 0);
        } else {
            showMuteBottomSheet(contact);
        }
    }

    public void muteGroup(GroupInfo groupInfo) {
        if( Tools.isMute(groupInfo) ) {
            showProgressDialog();
            // Same as for contacts: a muted group is unmuted with 0, otherwise a duration is
            // chosen.
            updateKeepMuteMillisecond(groupInfo, 0);
        } else {
            showMuteBottomSheet(groupInfo);
        }
    }

    public void deleteTagMember(long tagId, Object member) {
        ArrayList<Long> tagContactIdList = new ArrayList<>();
        ArrayList<Integer> tagContactTypeList = new ArrayList<>();
        if( member instanceof Contact) {
            Contact contact = (Contact) member;
            tagContactIdList.add(Long.valueOf(contact.getUserId()));
            // member type: 1 contact, 0 bot account, 2 group
            tagContactTypeList.add(contact.isBotAccount() ? 0 : 1);
        } else
        if( member instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) member;
            tagContactIdList.add(groupInfo.getId());
            tagContactTypeList.add(2);
        } else {
            // Members that are neither a Contact nor a GroupInfo are ignored: no request is made
            // and no progress dialog is shown.
            return;
        }
        this.showProgressDialog();
        AccountManager.OnResponseListener onDeleteContactResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                JSONObject responseContent = (JSONObject)response;
                try {
                    int status = responseContent.getInt("status");
                    // Both status 1 and status 800 remove the member locally and mark the tag as
                    // changed; any other status leaves local data as it is.
                    if( status == 1 || status == 800 ) {
                        SecureCommDBManager.getInstance(account).deleteTagContact(tagId, member);
                        MainActivity.this.hideProgressDialog();
                        MainActivity.this.refresh();
                        MainActivity.this.setTagMemberChanged();
                    } else {
                        Log.d(TAG, "deleteTagContact fail status = " + status);
                        MainActivity.this.hideProgressDialog();
                        MainActivity.this.refresh();
                        MainActivity.this.showErrorToast(status);
                    }
                }catch(Exception e)
                {
                    Log.d(TAG, "deleteTagContact fail json error :" + responseContent.toString());
                    MainActivity.this.hideProgressDialog();
                    MainActivity.this.refresh();
                    // -2 reports a response that could not be read and -1 a request that failed.
                    // Both paths still refresh the screen.
                    MainActivity.this.showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.d(TAG, "deleteTagContact timeout error :" + e.getMessage());
                MainActivity.this.hideProgressDialog();
                MainActivity.this.refresh();
                MainActivity.this.showErrorToast(-1);
            }
        };
        AccountManager.getInstance().deleteTagContact(onDeleteContactResponseListener,
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                tagId,
                tagContactIdList,
                tagContactTypeList);

    }
}
