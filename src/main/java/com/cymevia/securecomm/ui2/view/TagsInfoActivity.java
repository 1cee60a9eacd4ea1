/*
 * Shows one contact tag, lists its members (contacts and groups), and handles renaming the tag,
 * adding or removing members, and deleting the tag. Members are reloaded from the local database
 * on each resume into mMemberList, with groups placed first, and the same list backs the adapter,
 * tap handling and the long-press delete menu. Tapping a member opens a card dialog whose buttons
 * lead to chat, calls, settings, tagging, sharing, favourites or image viewing. Member and tag
 * deletions go to the server through AccountManager and change the database and list only after a
 * success status. A result code of 800, from a child screen or from the tag-not-found dialog,
 * closes this screen and passes 800 up to its caller.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.db.data.TagContactBean;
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
import com.cymevia.securecomm.ui2.view.adapter.TagMemberAdapter;
import com.cymevia.securecomm.ui2.view.util.IntentUtil;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TagsInfoActivity extends BaseActivity implements View.OnClickListener, TagMemberAdapter.EventListener, AdapterView.OnItemClickListener {
    private static final String TAG = TagsInfoActivity.class.getSimpleName();
    /**
     * Opened in onCreate for the current account; refreshTagMembers needs it, and it runs from
     * onResume after onCreate.
     */
    private SecureCommDBManager mDbManager;
    private TagMemberAdapter mAdapter;
    private Toolbar toolbar;
    private TextView textTagName;
    private ViewGroup frameDeleteTag;
    private ViewGroup frameTagName;
    private ViewGroup frameAddMember;
    /**
     * Read from the launch extras; together with mIsTagInfoChanged it decides whether closing
     * reports RESULT_OK.
     */
    private boolean mIsFromBroadcastRoom;
    /**
     * Set to true as soon as a rename, member edit or deletion begins, even if the child screen or
     * request later changes nothing.
     */
    private boolean mIsTagInfoChanged;
    /**
     * Holds both Contact and GroupInfo objects, groups first; positions match the adapter rows, so
     * onItemClick can index it directly.
     */
    private ArrayList<Object> mMemberList;
    private ListView mMemberListView;
    /**
     * Callback contract with two hooks, one for a member created with a given id and one for any
     * change to a tag's members; this activity does not implement it.
     */
    public interface TagMemberChanged {
        void onTagMemberCreate(long id);
        void onTagMemberChanged();
    }

    private String mTagName = "";
    /**
     * Stays -1 when the activity starts without extras; if extras exist but lack the key,
     * Bundle.getLong gives 0 instead.
     */
    private long mTagId = -1;
    /**
     * Kept in a field so the overlay's back button can dismiss the viewer that is currently open.
     */
    private StfalconImageViewer mStfalconImageViewer;
    private TelephonyManager telephonyManager;

    @Override
    public void onCreate(Bundle paramBundle) {
        super.onCreate(paramBundle);
        setContentView(R.layout.activity_tags_info);

        // Without extras, mTagName stays empty and mTagId stays -1, so the database lookup in
        // refreshTagMembers runs with -1.
        if (getIntent().getExtras() != null) {
            mTagName = getIntent().getExtras().getString("PARAM_TAG_NAME");
            mTagId = getIntent().getExtras().getLong("PARAM_TAG_ID");
            mIsFromBroadcastRoom = getIntent().getExtras().getBoolean("PARAM_IS_FROM_BROADCAST_ROOM", false);
            mIsTagInfoChanged = false;
        }
        // The database manager must exist before initToolbar and initComponent, because onResume
        // then calls refreshTagMembers, which uses it.
        mDbManager = SecureCommDBManager.getInstance(this.account);

        initToolbar();
        initComponent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume also picks up members added or removed in the invite screen
        // (request 36), which onActivityResult does not handle itself.
        refreshTagMembers();
    }

    private void initComponent() {
        changeFontSize = false;

        textTagName = this.findViewById(R.id.textTagName);
        textTagName.setText(mTagName);

        frameDeleteTag = this.findViewById(R.id.frameDeleteTag);
        frameDeleteTag.setOnClickListener(this);

        frameTagName = this.findViewById(R.id.frameTagName);
        frameTagName.setOnClickListener(this);

        frameAddMember = this.findViewById(R.id.frameAddMember);
        frameAddMember.setOnClickListener(this);

        mMemberListView = this.findViewById(R.id.listNewMember);
        mMemberListView.setOnItemClickListener(this);
        registerForContextMenu(mMemberListView);

        // The adapter is created here but attached only in refreshTagMembers, once it has a member
        // list to show.
        mAdapter = new TagMemberAdapter(this, this.account);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    }

    private void refreshTagMembers() {
        // A new list is built on each call, replacing the one the adapter and click handlers used
        // before.
        mMemberList = new ArrayList<>();
        ArrayList<TagContactBean> tagContactInfo = mDbManager.getTagContactInfo(mTagId);
        int count = 0;

        // Example: rows [contact A, group G1, contact B, group G2] give [A], then [G1, A] with
        // count 1, then [G1, A, B], then [G1, G2, A, B], so groups keep their database order ahead
        // of all contacts.
        for (int i = 0; i < tagContactInfo.size(); i++) {
            final TagContactBean tagContactBean = tagContactInfo.get(i);
            // Contact types 0 and 1 load a Contact by user name, type 2 loads a GroupInfo by id,
            // and any other type is skipped.
            if (tagContactBean.getContactType() < 2) {

                Contact contact = mDbManager.getContactByAccountName(tagContactBean.getUserName());

                mMemberList.add(contact);
            } else if (tagContactBean.getContactType() == 2) {

                GroupInfo groupInfo = mDbManager.getGroupInfoById(tagContactBean.getUserId());

                // groups are kept ahead of the contacts
                mMemberList.add(count, groupInfo);
                count++;
            }
        }
        // The adapter is attached again after each refresh, so the list view always shows the
        // latest mMemberList.
        mAdapter.setMemberList(mMemberList);
        mMemberListView.setAdapter(mAdapter);
    }

    /**
     * Returns getNameForDisplay of the contact; the account name read first is only a placeholder
     * that this always replaces.
     */
    public String getDisplayName(Contact contact) {
        String result = contact.getAccountName();

        if (contact != null) {

            result = contact.getNameForDisplay();
        }
        return result;
    }

    private void initToolbar() {
        this.toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        // The tag name is the toolbar title and the home arrow is shown; onOptionsItemSelected
        // handles that arrow to close the screen.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTagName);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.frameDeleteTag:
                // Deletion runs only after the user confirms with OK; cancel closes the dialog and
                // does nothing else.
                new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                    .setTitle(getString(R.string.item_delete_tag))
                    .setMessage(getString(R.string.item_tags_msg1))
                    .setPositiveButton(R.string.btn_ok, (dialog, which) -> deleteTag(mTagId))
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show();


                break;

            case R.id.frameTagName:

                // Opens the rename screen with the current name and id under request code 35;
                // onActivityResult takes the new name from its OK result.
                Bundle clientNewAddBundle = new Bundle();
                clientNewAddBundle.putString("PARAM_TAG_NAME", mTagName);
                clientNewAddBundle.putLong("PARAM_TAG_ID", mTagId);
                goActivityForResult(TagsNameModifyActivity.class,
                    clientNewAddBundle,
                    35);
                mIsTagInfoChanged = true;
                break;

            case R.id.frameAddMember:
                // Splits the current members by type so the invite screen gets the existing
                // contacts and groups through GlobalData, since it is opened with only the tag
                // name, id and modify flag.
                ArrayList<Contact> tagContactList = new ArrayList<>();
                ArrayList<GroupInfo> tagGroupList = new ArrayList<>();
                for (Object member : mMemberList) {
                    if (member instanceof Contact){
                        tagContactList.add((Contact) member);

                    } else if (member instanceof GroupInfo) {
                        tagGroupList.add((GroupInfo) member);
                    }
                }
                Bundle clientNewAddBundle2 = new Bundle();
                clientNewAddBundle2.putString("PARAM_TAG_NAME", mTagName);
                clientNewAddBundle2.putBoolean("PARAM_TAG_MEMBER_MODIFY", true);
                clientNewAddBundle2.putLong("PARAM_TAG_ID", mTagId);
                GlobalData.getInstance(this.account).setParamContact("PARAM_HAS_ADD_TAG_LIST", tagContactList);
                GlobalData.getInstance(this.account).setParamGroup("PARAM_HAS_ADD_TAG_GROUP_LIST", tagGroupList);
                // Request code 36 gets no handling in onActivityResult except the shared 800 code;
                // the list is rebuilt in onResume when this screen returns.
                goActivityForResult(TagsMemberInviteActivity.class,
                    clientNewAddBundle2,
                    36);
                mIsTagInfoChanged = true;
                break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // Only list rows give AdapterContextMenuInfo; the menu gets a single delete item, and rows
        // whose adapter item is null get no item.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            int position = adapterMenuInfo.position;
            if (mAdapter.getItem(position) == null) {
                return;
            }
            // The row position and a "tag_data" marker travel in the menu item's intent, because
            // onContextItemSelected receives only the MenuItem.
            Bundle deleteBundle = new Bundle();
            deleteBundle.putInt("position", position);
            deleteBundle.putString("data_type", "tag_data");
            Intent intent = new Intent();
            intent.putExtra("data", deleteBundle);

            MenuItem subMenu = menu.add(Menu.NONE, view.getId(), Menu.NONE,
                R.string.btn_delete);
            subMenu.setIntent(intent);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every item is reported as handled; items without an intent, without the marker or with a
        // null adapter item do nothing.
        Intent intent = item.getIntent();
        if (intent == null) {
            return true;
        }
        Bundle bundle = intent.getBundleExtra("data");
        Log.d(TAG, "onContextItemSelected: bundle is null? " + (bundle == null) + " button= " + item.getTitle().toString());
        if (bundle != null && bundle.getString("data_type").equals("tag_data")) {
            int position = bundle.getInt("position");
            // The item is fetched again by position, so deleteTagContact gets the object that is
            // in the adapter when the item is picked.
            Object memberObject = mAdapter.getItem(position);
            if (memberObject == null) {
              return true;
            }

            deleteTagContact(mTagId, memberObject);
        }
        return true;
    }

    @Override
    public void onGoChatRoom(Contact contact, ChatRoom chatRoom, boolean isDismissDialog) {
        // A room of type 2 opens AnnounceRoomActivity and any other room opens
        // DefaultChatRoomActivity, both with request 16; a null contact without a type 2 room
        // returns early and leaves the dialog open.
        if (chatRoom != null && chatRoom.getType() == 2) {
            Intent intent = new Intent(this, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            goActivityForResult(intent, 16);
        } else if(contact != null) {
            Intent intent = new Intent(this, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            goActivityForResult(intent, 16);
        } else {
            return;
        }

        // Only callers that came from a card dialog pass true, so the dialog closes after
        // navigation.
        if (isDismissDialog) {
            FunctionViewUtil.getInstance().hideDialog();
        }
    }

    @Override
    public void onContactCardThumbDetail(Contact contact) {
        goContactThumbDetailView(contact);
    }

    private void goContactThumbDetailView(Contact contact) {
        // Asks for the contact thumbnail path with the "o" variant; an empty path means there is
        // nothing to show, so no viewer opens.
        String orignOutFile = PictureUtil.getThumbPath(contact.getAccountName(), "o", this.account);

        if (!orignOutFile.isEmpty()) {
            showContactImageViewer(orignOutFile);
        }
    }

    private void showContactImageViewer(String orignOutFile) {
        // The overlay supplies a back button that closes the viewer through the stored
        // mStfalconImageViewer reference.
        ContactCardImageOverlayView overlayView = new ContactCardImageOverlayView(TagsInfoActivity.this);
        overlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener((View view) -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });

        // Dismissing the viewer turns the toolbar back to white and rebuilds the options menu,
        // undoing the changes made before show.
        OnDismissListener mOnDismissListener = () -> {
            toolbar.setBackgroundColor(Color.WHITE);
            this.invalidateOptionsMenu();
        };

        ArrayList<String> imageList = new ArrayList<>();
        imageList.add(orignOutFile);
        // The toolbar goes black while the full-screen image is open; invalidateOptionsMenu makes
        // the menu redraw for that state.
        toolbar.setBackgroundColor(Color.BLACK);
        this.invalidateOptionsMenu();
        // The list holds one path, so the viewer opens on that single image and calls loadImage to
        // draw it from the file path.
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, imageList, (imageView, image) -> loadImage(imageView, image))
            .withOverlayView(overlayView)
            .withDismissListener(mOnDismissListener)
            .allowSwipeToDismiss(true)
            .show();
    }

    private void loadImage(ImageView view, String path) {
        Tools.displayImageFromFilePathFull(this, view, path);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // mMemberList and the adapter share the same order, so a row position picks the tapped
        // member; a contact opens a contact card and a group opens a group card.
        final Object member = mMemberList.get(position);
        if (member instanceof Contact) {
            showContactCard((Contact) member);
        } else if (member instanceof GroupInfo) {
            showGroupCard((GroupInfo) member);
        }
    }

    private void showGroupCard(GroupInfo groupInfo) {
        // The group's tags are loaded so the card can show them next to the action buttons.
        ArrayList<TagBean> tagNameFromTag = SecureCommDBManager.getInstance(this.account).getTagList(groupInfo);
        FunctionViewUtil.getInstance().showGroupContactDialog(this, groupInfo, tagNameFromTag,
            (View poster) -> {
                goGroupThumbDetailView(groupInfo);
            },
            (View mark) -> {
                gotoTagActivity(groupInfo);
            },
            (View setting) -> {
                goSettingActivity(groupInfo);
            },
            (View favourite) -> {
                // The favourite flag is flipped on the in-memory group, saved to the database, and
                // then the star icon is redrawn when the clicked view is an ImageView.
                groupInfo.setFavorite(!groupInfo.getFavorite());
                SecureCommDBManager.getInstance(this.account).updateGroupFavorite(groupInfo);
                if (favourite instanceof ImageView) {
                    ((ImageView) favourite).setImageResource(groupInfo.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                }
            },
            (View chatroom) -> {
                goGroupChatRoom(groupInfo);
            },
            (View memberList) -> {
                goGroupMemberList(groupInfo);
            }, this.account);
    }

    /**
     * The group is stored as DataManager's current group before the chat room opens with the group
     * id under KEY_GROUP_INFO and request 16; the card dialog is then closed.
     */
    public void goGroupChatRoom(GroupInfo groupInfo) {
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(this, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        goActivityForResult(intent, 16);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goSettingActivity(GroupInfo groupInfo) {
        Intent intent = new Intent(this, ChatroomSettingActivity.class);
        // Group rooms are named "g" plus the group id, for example id 42 gives "g42"; contact
        // rooms use "c" plus the account name.
        intent.putExtra("PARAM_ROOM_DATA", "g" + groupInfo.getId());
        goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goGroupThumbDetailView(GroupInfo groupInfo) {
        // Same flow as goContactThumbDetailView but with the group thumbnail path for the group
        // id; an empty path opens nothing.
        String orignOutFile = PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()), "o", this.account);

        if (!orignOutFile.isEmpty()) {
            showGroupContactImageViewer(orignOutFile);
        }
    }

    private void showGroupContactImageViewer(String orignOutFile) {
        // Mirrors showContactImageViewer for group images, with the same toolbar colour changes
        // and dismiss handling.
        ContactCardImageOverlayView overlayView = new ContactCardImageOverlayView(TagsInfoActivity.this);
        overlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener((View view) -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });

        OnDismissListener mOnDismissListener = () -> {
            toolbar.setBackgroundColor(Color.WHITE);
            this.invalidateOptionsMenu();
        };

        ArrayList<String> imageList = new ArrayList<>();
        imageList.add(orignOutFile);
        toolbar.setBackgroundColor(Color.BLACK);
        this.invalidateOptionsMenu();
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, imageList, (imageView, image) -> loadImage(imageView, image))
            .withOverlayView(overlayView)
            .withDismissListener(mOnDismissListener)
            .allowSwipeToDismiss(true)
            .show();
    }

    private void goGroupMemberList(GroupInfo groupInfo) {
        // Like goGroupChatRoom, it sets the current group first, then opens the member screen with
        // goActivity, so no result comes back.
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(this, GroupContactActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    public void showContactCard(Contact contact) {
        // Friends who are bots get the bot dialog, other friends get the full card with tag, chat
        // and call actions, and non-friends get only add-friend and picture actions.
        if (contact.isFriend()) {
            if (contact.isBotAccount()) {
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(this, contact, (View favourite) -> {
                    // The favourite toggle updates the contact object, the database and the
                    // GlobalData copy before redrawing the star.
                    contact.setFavorite(!contact.getFavorite());

                    mDbManager.updateFavorite(contact);
                    GlobalData.getInstance(this.account).addContact(contact);
                    if (favourite instanceof ImageView) {
                        ((ImageView) favourite).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                    }
                }, (View setting) -> {
                    goSettingActivity(contact);
                }, (View chatroom) -> {
                    // For bot contacts the chat button only closes the dialog.
                    FunctionViewUtil.getInstance().hideDialog();
                }, (View view) -> {
                    shareContact(contact);
                }, false, this.account);
            } else {
                // Loads the tags that already contain this contact so the card can list them.
                ArrayList<TagBean> tagNameFromTag = SecureCommDBManager.getInstance(this.account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(this, contact, tagNameFromTag,
                    (View poster) -> {
                        onContactCardThumbDetail(contact);
                    },
                    (View mark) -> {
                        gotoTagActivity(contact);
                    },
                    (View view) -> {
                        shareContact(contact);
                    },
                    (View favourite) -> {
                        contact.setFavorite(!contact.getFavorite());

                        SecureCommDBManager.getInstance(this.account).updateFavorite(contact);
                        GlobalData.getInstance(this.account).addContact(contact);
                        if (favourite instanceof ImageView) {
                            ((ImageView) favourite).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                        }
                    },
                    (View setting) -> {
                        goSettingActivity(contact);
                    },
                    (View chatroom) -> {
                        // Chat opens only when the contact has a key or is a bot; otherwise the
                        // no-key dialog is shown and no chat room is created.
                        if (!contact.haveKey() && !contact.isBotAccount()) {
                            showNoKeyDialog();
                        } else {
                            onGoChatRoom(contact, getOrCreateChatroom(contact), true);
                        }
                    },
                    (View audiocall) -> {
                        // Audio and video calls both need a key; the boolean passed to
                        // goFreeCallActivity picks video (true) or audio (false).
                        if (contact.haveKey()) {
                            goFreeCallActivity(contact, false);
                        } else {
                            showNoKeyDialog();
                        }
                    },
                    (View videocall) -> {
                        if (contact.haveKey()) {
                            goFreeCallActivity(contact, true);
                        } else {
                            showNoKeyDialog();
                        }
                    }, contact.getAccountName().equals(this.account), this.account

                );
            }
        } else {
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(this, contact, (View addfriend) -> {
                showProgressDialog();
                // The last argument is 0 for account names starting with "@" and 1 for all others,
                // for example "@news" sends 0.
                AccountManager.getInstance().addFriend(PreferenceUtil.getInstance().getAccountId(this.account),
                    PreferenceUtil.getInstance().getToken(this.account),
                    contact.getAccountName(),
                    contact.getAccountName().startsWith("@") ? 0 : 1)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(o -> {
                        // Runs after observeOn, so the Gson parsing into ContactData happens on
                        // the main thread.
                        String json = o.toString();
                        return DataManager.fromJson(new GsonBuilder().create(), json, ContactData.class);
                    })
                    .subscribe(
                        contactData -> {

                            hideProgressDialog();
                            // On status 1 the contact is marked as friend and new friend in memory
                            // and in the database, registered in GlobalData, its profile is
                            // requested and it is removed from recommendations.
                            if (contactData.getStatus() == 1) {

                                contact.setFriend(true);
                                contact.setNewFriend(true);
                                mDbManager.updateFriend(contact.getAccountName(), true);
                                mDbManager.updateNewFriend(contact.getAccountName(), true);

                                GlobalData.getInstance(this.account).addContact(contact);
                                MqttClientManager.getInstance(this.account).getUserProfileFromAPI(contact.getAccountName());
                                RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), this.account);

                                // After adding, a bot only has the dialog closed, while any other
                                // contact goes straight to tag selection.
                                if (contact.isBotAccount()) {
                                    FunctionViewUtil.getInstance().hideDialog();
                                } else {
                                    gotoTagActivity(contact);
                                }

                            } else if (contactData.getStatus() == 802) {
                                // Status 802 closes the card and shows the warning from
                                // showFriendTooMuchWarringDialog; other statuses only show a
                                // service error toast.
                                FunctionViewUtil.getInstance().hideDialog();
                                DialogUtil.getInstance().showFriendTooMuchWarringDialog(this);
                            } else {
                                Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_LONG).show();
                            }
                        },
                        error -> {

                            // On a network or parsing error the progress dialog is hidden before
                            // the toast so it never stays on screen.
                            hideProgressDialog();
                            Toast.makeText(this, R.string.info_service_error, Toast.LENGTH_LONG).show();
                            error.printStackTrace();
                        }
                    );
            }, (View poster) -> {

                goContactThumbDetailView(contact);
            }, this.account);
        }
    }

    private void goFreeCallActivity(Contact contact, boolean videoCall) {
        // Checks run in order: the global call switch, then camera and microphone permissions,
        // then busy state; each failing check stops the call.
        if (!GlobalData.isEnableCall()){
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }
        if (!PermissionUtil.checkPermission(this,
            new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            // useOutsideApp is set before the permission prompt; the user must tap the call button
            // again after granting, since this returns without calling.
            useOutsideApp = true;
            PermissionUtil.askPermission(this,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                0);
            return;
        }

        // The line counts as busy when an RTC call is active and its activity exists, when a group
        // call is not idle, or when the phone has a cellular call.
        if ((RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle &&
                RtcCallActivity.getInstance() != null) ||
            !GroupCallActivity.isGroupCallStateIdle() ||
            telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE
        ) {

            new AlertDialog.Builder(this).setTitle("")
                .setMessage(getString(R.string.callout_busy))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
            return;
        }

        // RTC state is reset unless the last call is in CallStateEnd or CallStateEndTimeout, so
        // those two states reach the new call as they are.
        if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEndTimeout &&
            RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEnd) {
            RtcPhoneManager.initState();
        }
        // The string "video" or "audio" tells the call-out intent which kind of call to start; the
        // result comes back under request 500.
        String type = videoCall ? "video" : "audio";

        useOutsideApp = true;
        startActivityForResult(IntentUtil.getRtcCallOutIntent(this, contact, type), 500);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goSettingActivity(Contact contact) {
        // A chat room is fetched or created first because the settings screen also needs its id
        // under EXTRA_CHAT_ROOM_ID.
        ChatRoom chatRoom = getOrCreateChatroom(contact);

        Intent intent = new Intent(this, ChatroomSettingActivity.class);
        intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        intent.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void shareContact(Contact contact) {
        // Builds a contact-info message from the account name and sends it to ForwardActivity as a
        // ShareContact message for the user to forward.
        String contactMsg = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());

        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        bundle.putString("PARAM_MESSAGE", contactMsg);
        intent.putExtras(bundle);
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private ChatRoom getOrCreateChatroom(Contact contact) {
        // Looks up the room by the contact's account name and creates one only when none exists.
        ChatRoom chatRoom = SecureCommDBManager.getInstance(this.account).getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            // Creation and readback repeat until a room is read back, so a non-null room is always
            // returned; each pass calls createNewChatRoom again.
            do {
                long chatRoomId = SecureCommDBManager.getInstance(this.account).createNewChatRoom(contact.getId());
                chatRoom = SecureCommDBManager.getInstance(this.account).getChatRoomByID(chatRoomId);
            } while (chatRoom == null);
        }
        return chatRoom;
    }

    private void showNoKeyDialog() {
        // Shown when a chat or call is attempted with a contact that has no key.
        new AlertDialog.Builder(this).setTitle("")
            .setMessage(getString(R.string.no_key_friend))
            .setPositiveButton(getResources().getString(R.string.btn_ok), null)
            .show();
    }

    private void deleteTagContact(long tagId, Object memberObject) {
        // Marked as changed before the request, so a later close can report RESULT_OK even if
        // deletion fails.
        mIsTagInfoChanged = true;
        showProgressDialog();
        ArrayList<Long> targets = new ArrayList<Long>();
        ArrayList<Integer> targetsType = new ArrayList<Integer>();
        // The server needs a parallel list of types: bots are sent as 0, other contacts as 1,
        // groups as 2, for example a group with id 7 sends targets [7] and types [2].
        if (memberObject instanceof Contact) {
            Contact contact = (Contact) memberObject;
            targets.add(contact.getUserId());
            targetsType.add(contact.isBotAccount() ? 0 : 1);
        } else if (memberObject instanceof GroupInfo) {
            targets.add(((GroupInfo) memberObject).getId());
            targetsType.add(2);
        }

        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {

            @Override
            public void onRequestSuccess(Object result) {
                // The result is cast to JSONObject; a missing status key or any other parse
                // failure ends in the catch with error toast -2.
                final JSONObject json = (JSONObject) result;

                try {
                    int status = json.getInt("status");

                    if (status == 1) {
                        //RemoveLocal
                        mDbManager.deleteTagContact(tagId, memberObject);
                        setTagMemberChanged();

                        hideProgressDialog();

                        // setViewDelete removes the member from the list on the UI thread instead
                        // of reloading everything from the database.
                        setViewDelete(memberObject);
                    } else if (status == 800){
                        //ForceUpdate
                        getAllTags();
                    } else {
                        // Any other status only logs and hides the progress dialog, without a
                        // toast.
                        Log.d(TAG, "deleteTagContact fail status = " + status);
                        hideProgressDialog();
                    }
                } catch (Exception e) {

                    Log.d(TAG, "deleteTagContact fail json error :" + json.toString());
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                // Transport failures show error toast -1, separate from -2 for a bad response.
                Log.d(TAG, "deleteTagContact timeout error :" + e.getMessage());
                hideProgressDialog();
                showErrorToast(-1);
            }
        };

        AccountManager.getInstance().deleteTagContact(
            listener,
            PreferenceUtil.getInstance().getAccountId(this.account),
            PreferenceUtil.getInstance().getToken(this.account),
            tagId, targets, targetsType);
    }

    private void getAllTags() {
        // Fetches all tags and, on status 1, rebuilds the local tag data through syncTag; any
        // failure hides the progress dialog and shows error toast -3.
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {

            @Override
            public void onRequestSuccess(Object result) {
                final JSONObject json = (JSONObject) result;

                try {
                    int status = json.getInt("status");

                    if (status == 1) {


                        // The "data" array holds one object per tag with tagId, tagName and an
                        // optional targets array.
                        JSONArray tags = json.getJSONArray("data");

                        // syncTag does database work and posts its own UI updates with
                        // runOnUiThread, so it can run on whatever thread delivers this callback.
                        syncTag(tags);
                        setTagMemberChanged();
                    } else {
                        hideProgressDialog();
                        showErrorToast(-3);
                    }
                } catch (Exception e) {

                    Log.d(TAG, "getTag fail json error :" + json.toString());
                    hideProgressDialog();
                    showErrorToast(-3);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                // A failed fetch ends the sync: the progress dialog is hidden and an error is shown.
                Log.d(TAG, "getTag timeout error :" + e.getMessage());
                // This callback may arrive off the main thread because the request starts on a new
                // thread, so the dialog and toast are posted to the UI thread.
                runOnUiThread(() -> {
                    hideProgressDialog();
                    showErrorToast(-3);
                });
            }
        };

        // The request starts on its own thread rather than from the caller's callback.
        Thread networkThread = new Thread(() -> {
            AccountManager.getInstance().getTag(
                    listener,
                    PreferenceUtil.getInstance().getAccountId(this.account),
                    PreferenceUtil.getInstance().getToken(this.account)
            );
        });
        networkThread.start();
    }

    //sync from api to local db
    private void syncTag(JSONArray tags) {

        // Both status resets must run before the loop and deleteTagMemberByStatus after it, so
        // each tag in the response is written with status 1 between the two steps.
        SecureCommDBManager.getInstance(this.account).initTagStatus();

        SecureCommDBManager.getInstance(this.account).initTagContactStatus();
        // A tag entry that fails to parse is logged and skipped, and the remaining entries still
        // sync.
        for (int i = 0; i < tags.length(); i++) {
            try {

                JSONObject data = tags.getJSONObject(i);
                JSONArray targets = data.optJSONArray("targets");
                String tagName = data.getString("tagName");
                long tagId = data.getLong("tagId");

                SecureCommDBManager.getInstance(this.account).syncTagMember(tagId, tagName, targets, 1);
            } catch (Exception e) {

                Log.d(TAG, "sync tag fail," + e.getMessage());
            }
        }

        SecureCommDBManager.getInstance(this.account).deleteTagMemberByStatus();

        // syncTag is reached only from the status 800 path, so every sync here ends with the
        // tag-not-found dialog.
        runOnUiThread(() -> {
            hideProgressDialog();
            showTagIdErrorDialog();
        });
    }

    private void showTagIdErrorDialog() {
        // The dialog cannot be cancelled, so the only way out is OK, which closes the screen with
        // result 800.
        new AlertDialog.Builder(this).setTitle("")
            .setMessage(R.string.text_tag_not_found)
            .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                dialog.dismiss();
                // Result code 800 tells the parent to close too; onActivityResult here does the
                // same for child screens.
                setResult(800);
                finish();
            })
            .setCancelable(false)
            .show();
    }

    private Contact getOrCreateContact(String accountName, long userId) {
        // Returns the stored contact for the account name, or adds one using the account name as
        // both name values, an empty string, the given user id and two false flags, then requests
        // its profile.
        Contact contact = SecureCommDBManager.getInstance(this.account).getContactByAccountName(accountName);

        if (contact == null) {
            contact = SecureCommDBManager.getInstance(this.account).addContact(accountName, accountName, "",userId, false,false);
            MqttClientManager.getInstance(this.account).getUserProfileFromAPI(accountName);
        }
        return contact;
    }

    private void setViewDelete(Object member) {

        runOnUiThread(() -> {
            // ArrayList.remove(Object) drops the first element equal to the member, and the
            // adapter is then given the shortened list.
            mMemberList.remove(member);

            if (mAdapter == null) {
                mAdapter = new TagMemberAdapter(this, account);
                mMemberListView.setAdapter(mAdapter);
            }

            mAdapter.setMemberList(mMemberList);
            mMemberListView.setAdapter(mAdapter);
        });
    }

    private void deleteTag(long tagId) {
        // Marked as changed before the request, so the result code chosen below depends only on
        // mIsFromBroadcastRoom.
        mIsTagInfoChanged = true;
        showProgressDialog();

        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {

            @Override
            public void onRequestSuccess(Object result) {
                final JSONObject json = (JSONObject) result;

                try {
                    int status = json.getInt("status");

                    // Statuses 1 and 800 both delete the tag locally and close the screen; for
                    // this call, 800 does not start a tag sync.
                    if (status == 1 || status == 800) {


                        // Called with 29L and the account after a successful deletion, before the
                        // local tag data is removed.
                        Tools.setMarketingMissionLog(29L, account);

                        mDbManager.deleteTagInfo(tagId);
                        setTagMemberChanged();

                        hideProgressDialog();
                        // Since mIsTagInfoChanged is already true, this returns RESULT_OK exactly
                        // when the screen was opened from a broadcast room.
                        if (mIsFromBroadcastRoom && mIsTagInfoChanged) {
                            setResult(Activity.RESULT_OK);
                        } else {
                            setResult(Activity.RESULT_CANCELED);
                        }
                        finishWithAnimate();
                    } else {
                        Log.d(TAG, "deleteTag fail status = " + status);
                        hideProgressDialog();
                        // The server status itself goes to showErrorToast here, unlike the fixed
                        // codes -1 and -2 used for transport and parse failures.
                        showErrorToast(status);
                    }
                } catch (Exception e) {

                    Log.d(TAG, "deleteTag fail json error :" + json.toString());
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                Log.d(TAG, "deleteTag timeout error :" + e.getMessage());
                hideProgressDialog();
                showErrorToast(-1);
            }
        };

        // The progress dialog stays up until one of the listener callbacks hides it.
        AccountManager.getInstance().deleteTag(
            listener,
            PreferenceUtil.getInstance().getAccountId(this.account),
            PreferenceUtil.getInstance().getToken(this.account),
            tagId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result of 800 from any child screen is checked first and passed up, so this screen
        // closes whatever the request code was.
        if (resultCode == 800) {
            setResult(resultCode);
            finish();
        } else if (requestCode == 35 && resultCode == Activity.RESULT_OK) {
            // A successful rename returns the new name in its extras; it updates both the name row
            // and the toolbar title, and mTagName then goes to the next rename or invite screen.
            if (data.getExtras() != null) {
                mTagName = data.getExtras().getString("PARAM_TAG_NAME");
                textTagName.setText(mTagName);
                getSupportActionBar().setTitle(mTagName);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes with RESULT_OK only when the screen came from a broadcast room and something
        // was changed; otherwise the default back handling runs.
        if (mIsFromBroadcastRoom && mIsTagInfoChanged) {
            setResult(Activity.RESULT_OK);
            finishWithAnimate();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow follows the same rule as back but sets RESULT_CANCELED explicitly in the
        // other case.
        if (item.getItemId() == android.R.id.home) {
            if (mIsFromBroadcastRoom && mIsTagInfoChanged) {
                setResult(Activity.RESULT_OK);
            } else {
                setResult(Activity.RESULT_CANCELED);
            }
            finishWithAnimate();
        }
        // Every menu item is reported as handled, though only the home arrow does anything.
        return true;
    }
}
