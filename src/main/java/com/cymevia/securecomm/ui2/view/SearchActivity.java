/*
 * Searches the signed-in account's local data for chats, contacts, groups and non-friend chat
 * partners as the user types, shows the hits in an expandable list, and opens the matching screen
 * when a hit is tapped. Every change in the SearchView text goes through doQueryTextChange, which
 * fills the cached result fields from the database and the merge helpers, then pushes them into
 * the one CombinedSearchListAdapter. The two selector texts set the isContactsSel and isChatsSel
 * flags, which decide which categories the next query fills, and closing the search resets both
 * flags. The adapter also has a more-contact mode that shows the full contact list; onBackPressed
 * leaves that mode by re-rendering the cached lists before it lets the activity close. Tapping a
 * contact or group opens a card dialog whose callbacks lead to chat, call, tag, share, settings
 * and image-viewer helpers, and launch helpers such as goChatRoom call hideDialog after starting
 * the next screen.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatListItemBean;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.CombinedSearchMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.holder.ContactHolder;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui2.view.adapter.CombinedSearchListAdapter;
import com.cymevia.securecomm.ui2.view.holder.ChatListHolder;
import com.cymevia.securecomm.ui2.view.util.IntentUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;

import java.util.ArrayList;

/**
 * The account, goActivity, goActivityForResult, useOutsideApp and showAlertDialog members used
 * below are not declared in this class, so they come from the superclass chain.
 */
public class SearchActivity extends BaseActivity {
    private static final String TAG = GroupContactActivity.class.getSimpleName();
    /**
     * Caps the contacts shown in normal mode: with 5 matches, doQueryTextChange keeps the first 3
     * and appends one empty placeholder contact, giving 4 rows.
     */
    public static final int CONTACTS_DISPLAY_COUNT = 3;

    private SecureCommDBManager dbManager;
    private TelephonyManager telephonyManager;

    //UI
    private Toolbar toolbar;
    private ImageButton iBtnBack;
    private SearchView searchView;

    // search select UI
    private RelativeLayout selectBlock;
    private TextView txtSearchContact;
    private TextView txtSearchChat;

    //Qucik Switch UI
    private ExpandableListView listSearch;
    private CombinedSearchListAdapter listAdapter;

    private StfalconImageViewer mStfalconImageViewer;
    /**
     * These result fields are replaced with new lists on each query rather than filled in place,
     * so new results reach the adapter only through setDataAndRefresh.
     */
    private ArrayList<CombinedSearchMessage> combinedSearchMessages = new ArrayList<>();
    private ArrayList<Contact> contactList = new ArrayList<>();
    private ArrayList<GroupInfo> groupList = new ArrayList<>();
    private ArrayList<GroupInfo> groupInvitingList = new ArrayList<>();
    /**
     * Either the same object as contactList, or a truncated copy with a trailing placeholder once
     * contactList holds more than CONTACTS_DISPLAY_COUNT entries; onBackPressed reuses it to
     * restore normal mode.
     */
    private ArrayList<Contact> displayContactList = new ArrayList<>();
    private ArrayList<Contact> nonFriendContactList = new ArrayList<>();
    /**
     * Holds the last non-empty query so that the more-contact switch and onBackPressed can
     * re-render without the SearchView text.
     */
    private String queryStr = "";
    /**
     * Both flags true means every category is searched; the selector texts narrow the search to
     * contacts only or chats only.
     */
    private boolean isContactsSel = true;
    private boolean isChatsSel = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Both account-scoped managers must be ready before initView, because the listeners
        // installed there use dbManager.
        dbManager = SecureCommDBManager.getInstance(account);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        initView();
        // Loaded once per activity instance and passed into every combined message search; it is
        // not reloaded while the screen stays open.
        groupInvitingList = dbManager.getGroupInvitingList();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        iBtnBack = findViewById(R.id.back_btn);
        searchView = findViewById(R.id.action_search);
        selectBlock = findViewById(R.id.selectBlock);
        txtSearchContact = findViewById(R.id.searchContact);
        txtSearchChat = findViewById(R.id.searchChat);
        listSearch = findViewById(R.id.listSearch);
        iBtnBack.setOnClickListener(onClickListener);
        txtSearchContact.setOnClickListener(onClickListener);
        txtSearchChat.setOnClickListener(onClickListener);

        // prepare view before searching
        searchView.setQueryHint(getString(R.string.btn_search));
        // Before any text is entered, the selector block is shown and the result list hidden;
        // doQueryTextChange swaps the two whenever the query becomes empty or non-empty.
        selectBlock.setVisibility(View.VISIBLE);
        listSearch.setVisibility(View.GONE);

        // search_src_text, search_button and search_close_btn are the appcompat SearchView's
        // internal view ids, looked up so that the theme colours and text size can be applied.
        EditText searchText = searchView.findViewById(R.id.search_src_text);
        searchText.setTextColor(Tools.getAttrColor(this, R.attr.color_text_edit));
        searchText.setHintTextColor(Tools.getAttrColor(this, R.attr.color_text_hint));
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 16);

        // Gaining focus expands the SearchView, so a tap on the text field always opens the full
        // search field.
        searchText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                searchView.setIconified(false);
            }
        });

        ImageView icon = searchView.findViewById(R.id.search_button);
        icon.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));

        ImageView cancel = searchView.findViewById(R.id.search_close_btn);
        cancel.setColorFilter(Tools.getAttrColor(this, R.attr.color_icon_search));

        // The adapter starts with an empty query and the empty field lists, so the group count
        // below is the one the adapter reports for empty data.
        listAdapter = new CombinedSearchListAdapter(SearchActivity.this, "", combinedSearchMessages, contactList, groupList, nonFriendContactList, account);
        listSearch.setAdapter(listAdapter);

        // Expands every group present at this point, so child rows show without the user opening a
        // group.
        for (int i = 0; i < listAdapter.getGroupCount(); i++) {
            listSearch.expandGroup(i);
        }

        //search event
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Submit and each keystroke run the same search; returning false leaves the
            // SearchView's default handling in place.
            @Override
            public boolean onQueryTextSubmit(String s) {
                doQueryTextChange(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                doQueryTextChange(s);
                return false;
            }

        });

        searchView.setOnCloseListener(() -> {
            // cancel event
            searchView.setQueryHint(getString(R.string.btn_search));
            // Resetting both flags means the next query searches every category again; returning
            // false lets the SearchView carry out its normal close.
            isContactsSel = true;
            isChatsSel = true;
            return false;
        });

        // Dispatches by adapter group position; only positions 0, 2, 4, 6 and 8 are handled, and
        // the row tag type for each is assumed to match the holder cast in its branch.
        listSearch.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            if (groupPosition == 0) {
                ChatListHolder holder = (ChatListHolder) v.getTag();
                CombinedSearchMessage searchMessage = holder.combinedSearchMessage;
                // A chat entry with more than one matching message opens SearchChatsActivity with
                // the raw query; exactly one of chatRoomId or groupId is real and the other is
                // sent as -1.
                if (searchMessage.getCount() > 1) {

                    if (searchMessage.getChatRoomId() != -1) {
                        goSearchChatsActivity(searchText.getText().toString(), searchMessage.getChatRoomId(), -1L);
                    } else if (searchMessage.getGroupId() != -1) {
                        goSearchChatsActivity(searchText.getText().toString(), -1L, searchMessage.getGroupId());
                    }

                } else {

                    //check 1v1 chatroom have message
                    if (searchMessage.getChatRoomId() != -1) {
                        // A single hit opens the room directly and passes the message id, so the
                        // chat screen scrolls to that message; the contact is looked up from the
                        // room's contact id.
                        ChatRoom chatRoom = dbManager.getChatRoomByID(searchMessage.getChatRoomId());

                        long ChatroomContactID = chatRoom.getContactId();
                        Contact contact = dbManager.getContactById(ChatroomContactID);
                        goChatRoom(contact, chatRoom, searchMessage.getMsgId());

                    } else if (searchMessage.getGroupId() != -1) {
                        //check group have message
                        goGroupChatRoom(dbManager.getGroupInfoById(searchMessage.getGroupId()), searchMessage.getMsgId());
                    }

                }

            } else if (groupPosition == 2) {
                // -- goto contact info page

                if (v.getTag() instanceof ContactHolder) {
                    ContactHolder holder = (ContactHolder) v.getTag();
                    Contact contact = holder.contact;
                    // A ContactHolder row opens the contact card dialog for that contact.
                    onShowContactCard(contact);
                } else {

                    // A row whose tag is not a ContactHolder switches the adapter into
                    // more-contact mode, showing the full contactList with messages, groups and
                    // non-friends emptied; onBackPressed reverses this.
                    listAdapter.setMoreContactMode(true);
                    listAdapter.setDataAndRefresh(queryStr, new ArrayList<>(), contactList, new ArrayList<>(), new ArrayList<>());

                }

            } else if (groupPosition == 4) {
                // -- goto group info page
                ContactHolder holder = (ContactHolder) v.getTag();
                // Position 4 rows carry a GroupInfo in the holder, which opens the group card
                // dialog.
                GroupInfo group = holder.group;

                onShowGroupCard(group);

            } else if (groupPosition == 6) {
                // -- add friend
                ContactHolder holder = (ContactHolder) v.getTag();
                // Formats the search_letstalk_id string with an empty argument and removes that
                // text from the row label; what remains is passed to AddContactActivity as the id.
                goAddContactActivity(holder.textDisplayName.getText().toString().replace(getString(R.string.search_letstalk_id, ""), ""));
            } else if (groupPosition == 8) {
                // -- goto ChatRoom
                ContactHolder holder = (ContactHolder) v.getTag();
                // Position 8 rows resolve the contact's room by account name and open it only when
                // the room id is not -1, using the contact loaded through the room's contact id.
                Contact contact = holder.contact;
                ChatRoom chatroom = dbManager.getChatRoomByAccountName(contact.getAccountName());
                if (chatroom.getId() != -1) {

                    //1v1
                    long ChatroomContactID = chatroom.getContactId();
                    Contact chatromContact = dbManager.getContactById(ChatroomContactID);
                    goChatRoom(chatromContact, chatroom);
                }
            }
            // Returning false reports the child click as not handled.
            return false;
        });

        // Opens the screen with the search field already expanded.
        searchView.setIconified(false);

    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The two selector texts set the hint and narrow the flags, but they do not re-run the
            // current query; the narrowing applies from the next text change.
            switch (view.getId()) {
                case R.id.searchContact:
                    searchView.setQueryHint(getString(R.string.search_contact));
                    searchView.setIconified(false);
                    isContactsSel = true;
                    isChatsSel = false;
                    break;

                case R.id.searchChat:
                    searchView.setQueryHint(getString(R.string.search_chat));
                    searchView.setIconified(false);
                    isContactsSel = false;
                    isChatsSel = true;
                    break;

                case R.id.back_btn:
                    // Routed through the overridden onBackPressed, so the back button also leaves
                    // more-contact mode first.
                    onBackPressed();
                    break;
            }
        }
    };


    private void doQueryTextChange(String s) {
        // An empty query hides the list, clears queryStr and leaves more-contact mode, but it does
        // not clear the cached lists or refresh the adapter.
        if (TextUtils.isEmpty(s)) {
            selectBlock.setVisibility(View.VISIBLE);
            listSearch.setVisibility(View.GONE);
            queryStr = "";

            listAdapter.setMoreContactMode(false);
        } else {

            selectBlock.setVisibility(View.GONE);
            listSearch.setVisibility(View.VISIBLE);
            queryStr = s;

            // Categories outside the current selection get fresh empty lists, so their groups
            // render empty instead of showing stale results.
            combinedSearchMessages = isChatsSel ? dbManager.getCombinedSearchMessage(s, groupInvitingList) : new ArrayList<>();
            contactList = isContactsSel ? getSearchContact(s) : new ArrayList<>();
            displayContactList = contactList;
            groupList = isContactsSel ? getSearchGroupList(s) : new ArrayList<>();
            nonFriendContactList = isContactsSel ? getSearchNoneFriendContactList(s) : new ArrayList<>();

            // For example, with contactList holding A, B, C, D, E, displayContactList becomes A,
            // B, C plus one placeholder from Tools.getEmptyContact.
            if (contactList.size() > CONTACTS_DISPLAY_COUNT) {
                displayContactList = new ArrayList<>(contactList.subList(0, CONTACTS_DISPLAY_COUNT));
                displayContactList.add(Tools.getEmptyContact());
            }

            // While in more-contact mode, typing keeps showing only the untruncated contact list,
            // with the other categories empty.
            if (listAdapter.getMoreContactMode()) {

                listAdapter.setDataAndRefresh(s, new ArrayList<>(), contactList, new ArrayList<>(), new ArrayList<>());

            } else {

                listAdapter.setDataAndRefresh(s, combinedSearchMessages, displayContactList, groupList, nonFriendContactList);

            }

        }
    }

    /**
     * Walks the quick chat room list, resolves each room's contact from the GlobalData cache,
     * falling back to the database or creating a new entry, and keeps non-friends whose display
     * name contains the query case-insensitively; for example, query "an" matches "Joanna".
     */
    private ArrayList<Contact> getSearchNoneFriendContactList(String query) {
        ArrayList<Contact> result = new ArrayList<>();

        ArrayList<ChatListItemBean> chatRooms = new ArrayList<>();
        SecureCommDBManager.getInstance(account).getQuickChatRoomList(chatRooms);
        for (ChatListItemBean chatroomItem : chatRooms) {
            // Each item's chatroom is cast to ChatRoom, so the quick list is expected to hold only
            // ChatRoom objects here.
            ChatRoom chatRoom = (ChatRoom) chatroomItem.getChatroom();
            Contact contact = GlobalData.getInstance(account).getContact(chatRoom.getAccountName());
            if (contact == null) {
                contact = getOrCreateContact(chatRoom.getAccountName());
            }

            if (!contact.isFriend() && contact.getDisplayName().toLowerCase().contains(query.toLowerCase())) {
                result.add(contact);
            }
        }

        return result;
    }

    /**
     * Looks up the contact by account name; when none exists, inserts one using the account name
     * as both names, then asks MqttClientManager to fetch the profile unless the name is the
     * signed-in account itself.
     */
    private Contact getOrCreateContact(String accountName) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(accountName, accountName, "", 0L, false, false);
            if (!accountName.equals(account)) {
                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
            }
        }

        return contact;
    }

    /**
     * Merges name matches with tag matches by account name: a tag hit already present copies its
     * status message onto the existing entry, and any other tag hit is appended; for example,
     * names [A, B] and tags [B, C, D] give [A, B, D, C], because the tag list is walked from the
     * end.
     */
    private ArrayList<Contact> getSearchContact(String query) {

        ArrayList<Contact> contacts = dbManager.getSearchContact(query);
        ArrayList<Contact> tagSearchList = dbManager.getSearchContactByTag(query);

        for (int i = tagSearchList.size() - 1; i >= 0; i--) {
            Contact item = tagSearchList.get(i);
            boolean isFound = false;
            // Because appended items join the list being scanned, a contact that appears twice in
            // the tag results is added only once.
            for (Contact contact : contacts) {
                if (item.getAccountName().equals(contact.getAccountName())) {
                    contact.setStatus_message(item.getStatusMessage());
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                contacts.add(item);
            }
        }

        return contacts;
    }


    /**
     * Applies the same merge as getSearchContact to groups, matching by group id and copying the
     * tag result's search tag onto an existing group; unmatched tag hits are appended in reverse
     * tag-list order.
     */
    private ArrayList<GroupInfo> getSearchGroupList(String query) {

        ArrayList<GroupInfo> groupInfos = dbManager.getSearchGroupList(query, 1, true);
        ArrayList<GroupInfo> tagSearchList = dbManager.getSearchGroupByTag(query);

        for (int i = tagSearchList.size() - 1; i >= 0; i--) {
            GroupInfo item = tagSearchList.get(i);
            boolean isFound = false;
            for (GroupInfo group : groupInfos) {
                if (item.getId().equals(group.getId())) {
                    group.setSearchTag(item.getSearchTag());
                    isFound = true;
                    break;
                }
            }

            if (!isFound) {
                groupInfos.add(item);
            }
        }

        return groupInfos;
    }


    @Override
    public void onBackPressed() {
        // The first back press leaves more-contact mode and re-renders from the cached lists of
        // the last query; only a back press in normal mode closes the activity.
        if (listAdapter.getMoreContactMode()) {
            listAdapter.setMoreContactMode(false);
            listAdapter.setDataAndRefresh(queryStr, combinedSearchMessages, displayContactList, groupList, nonFriendContactList);
        } else {
            super.onBackPressed();
        }
    }


    private void onShowContactCard(Contact contact) {
        // Bot accounts get a reduced card with favourite, settings, chat and share actions; every
        // other contact gets the full card with image, tag, call and video actions.
        if (contact.isBotAccount()) {
            FunctionViewUtil.getInstance().showBotContactFunctionDialog(this, contact,
                    // callback -- favor contact
                    (View view) -> {
                        // Flips the favourite flag, saves it, refreshes the GlobalData cache entry
                        // and swaps the star icon when the tapped view is an ImageView.
                        contact.setFavorite(!contact.getFavorite());
                        dbManager.updateFavorite(contact);
                        GlobalData.getInstance(account).addContact(contact);
                        if (view instanceof ImageView) {
                            ImageView imageView = (ImageView) view;
                            imageView.setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                        }
                    },
                    // callback --  profile setting
                    (View view) -> {
                        goSettingActivity(contact);
                    },
                    // GO CHATROOM
                    (View view) -> {
                        ChatRoom chatRoom = dbManager.getChatRoomByAccountName(contact.getAccountName());
                        goChatRoom(contact, chatRoom);
                    },
                    // share
                    (View view) -> {
                        shareContact(contact);
                    },
                    //  my info, default false, no delete btn
                    false, account);
        } else {
            // get tag list of the contact
            ArrayList contactOwnedGroup = SecureCommDBManager.getInstance(account).getTagList(contact);

            // The tag list is fetched before the dialog opens and passed to it.
            FunctionViewUtil.getInstance().showContactFunctionDialog(this, contact, contactOwnedGroup,
                    // callback --  profile image
                    (View view) -> {
                        goContactThumbDetailView(contact);
                    },
                    // callback --  tag
                    (View view) -> {
                        goTagActivity(contact);
                    },
                    // callback --  share
                    (View view) -> {
                        shareContact(contact);
                    },
                    // callback --  favor contact
                    (View view) -> {
                        // Same favourite toggle as the bot card: the database, the GlobalData
                        // cache and the icon are all updated.
                        contact.setFavorite(!contact.getFavorite());
                        SecureCommDBManager.getInstance(account).updateFavorite(contact);
                        GlobalData.getInstance(account).addContact(contact);
                        if (view instanceof ImageView) {
                            ImageView imageView = (ImageView) view;
                            imageView.setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                        }
                    },
                    // callback --  profile setting
                    (View view) -> {
                        goSettingActivity(contact);
                    },
                    // callback --  goto ChatRoom
                    (View view) -> {
                        // Opening a chat requires the contact to have a key; getOrCreateChatroom
                        // ensures a room exists before the chat screen opens.
                        if (contact.haveKey() || contact.isBotAccount()) {
                            ChatRoom chatRoom = getOrCreateChatroom(contact);
                            goChatRoom(contact, chatRoom);
                        } else {
                            //alert no key dialog, user can not sent message without key
                            showNoKeyDialog();
                        }
                    },
                    // callback --  freecall
                    (View view) -> {
                        // Voice and video calls share goFreeCallActivity and differ only in the
                        // video flag; both need the contact's key.
                        if (contact.haveKey()) {
                            goFreeCallActivity(contact, false);
                        } else {
                            //alert no key dialog, user can not sent message without key
                            showNoKeyDialog();
                        }
                    },
                    // callback --  video call
                    (View view) -> {
                        if (contact.haveKey()) {
                            goFreeCallActivity(contact, true);
                        } else {
                            //alert no key dialog, user can not sent message without key
                            showNoKeyDialog();
                        }
                    }, // readonly , if is my info
                    contact.getAccountName().equals(account) ? true : false, account);

        }
    }

    // goto ChatRoomSettingActivity with contact
    private void goSettingActivity(Contact contact) {
        // A room is created first if needed, so that its id can be sent; the room data extra is
        // "c" plus the account name here and "g" plus the group id in the group overload.
        ChatRoom chatRoom = getOrCreateChatroom(contact);

        Intent intent = new Intent(this, ChatroomSettingActivity.class);
        intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        intent.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void shareContact(Contact contact) {
        // Builds a contact-info message for the account and opens ForwardActivity in ShareContact
        // mode so that the user can pick a recipient.
        String message = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        bundle.putString("PARAM_MESSAGE", message);
        intent.putExtras(bundle);
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goTagActivity(Contact contact) {
        // The false flag marks the tag target as a contact, and the contact itself is passed as a
        // Parcelable.
        Intent intent = new Intent(this, TagsCheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("PARAM_TAG_IS_GROUP", false);
        bundle.putParcelable("PARAM_TAG_CONTACT", contact);
        intent.putExtras(bundle);
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private ChatRoom getOrCreateChatroom(Contact contact) {
        // Returns the existing room for the account; otherwise it repeats create-then-read by id
        // until the read returns a room.
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            long chatRoomId;
            do {
                chatRoomId = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(chatRoomId);
            } while (chatRoom == null);
        }
        return chatRoom;
    }

    //    profile image
    private void goContactThumbDetailView(Contact contact) {
        // An empty thumbnail path means there is no image to show, so nothing opens.
        String imagePath = PictureUtil.getThumbPath(contact.getAccountName(), "l", account);
        if (!imagePath.isEmpty()) {
            showContactImageViewer(imagePath);
        }

    }

    private void showContactImageViewer(String imagePath) {
        //full screen
        ContactCardImageOverlayView overlayView = new ContactCardImageOverlayView(this);

        // The overlay's back button dismisses the viewer kept in mStfalconImageViewer, which holds
        // the most recently opened viewer.
        overlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(view -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });

        OnDismissListener onDismissListener = new OnDismissListener() {
            @Override
            public void onDismiss() {

                //change toolbar back color
                toolbar.setBackgroundColor(Color.WHITE);
                invalidateOptionsMenu();
            }
        };

        ArrayList<String> images = new ArrayList<>();
        images.add(imagePath);


        //change toolbar background color to black
        toolbar.setBackgroundColor(Color.BLACK);
        // The toolbar turns black while the viewer is open, and the dismiss listener turns it
        // white again; invalidateOptionsMenu redraws the menu each time.
        invalidateOptionsMenu();

        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this,
                images, this::loadImage)
                .withOverlayView(overlayView)
                .withDismissListener(onDismissListener)
                .allowSwipeToDismiss(true)
                .show();
    }

    /**
     * Image loader callback passed to the viewer; it loads each path in the list into the given
     * ImageView.
     */
    private void loadImage(ImageView imageView, String fullImagePath) {
        Tools.displayImageFromFilePathFull(this, imageView, fullImagePath);
    }

    /**
     * group
     **/

    //      ************************ GROUP INFO found logic **************************

    private void onShowGroupCard(GroupInfo group) {
        // get tag list of the group
        ArrayList contactOwnedGroup = SecureCommDBManager.getInstance(account).getTagList(group);

        // Shows the group card with image, tag, settings, favourite, chat and member-list
        // callbacks, with the group's tag list passed in.
        FunctionViewUtil.getInstance().showGroupContactDialog(this, group, contactOwnedGroup,
                // callback --  profile image
                (View view) -> {
                    goGroupThumbDetailView(group);
                },
                // callback --  tag
                (View view) -> {
                    gotoTagActivity(group);
                },
                // callback --  profile setting
                (View view) -> {
                    goSettingActivity(group);
                },
                // callback --  favor group
                (View view) -> {
                    // Unlike the contact toggle, only the database row and the icon are updated;
                    // no GlobalData cache entry is touched.
                    group.setFavorite(!group.getFavorite());
                    SecureCommDBManager.getInstance(account).updateGroupFavorite(group);
                    if (view instanceof ImageView) {
                        ImageView imageView = (ImageView) view;
                        imageView.setImageResource(group.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                    }
                },
                // callback --  goto ChatRoom
                (View view) -> {
                    goGroupChatRoom(group);
                },
                // callback --  goto GroupContacts
                (View view) -> {
                    goGroupMemberList(group);
                },
                account);
    }


    //    go to group profile
    private void goGroupThumbDetailView(GroupInfo groupInfo) {
        // The thumbnail is looked up by the group id as a string; an empty path opens nothing.
        String imagePath = PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()), "o", account);

        if (!imagePath.isEmpty()) {
            showGroupContactImageViewer(imagePath);
        }
    }

    /**
     * Mirrors showContactImageViewer: the same overlay, toolbar colour changes and shared viewer
     * field.
     */
    private void showGroupContactImageViewer(String imagePath) {
        //full screen
        ContactCardImageOverlayView overlayView = new ContactCardImageOverlayView(this);

        overlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(view -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });

        OnDismissListener onDismissListener = new OnDismissListener() {
            @Override
            public void onDismiss() {

                //change toolbar back color
                toolbar.setBackgroundColor(Color.WHITE);
                invalidateOptionsMenu();
            }
        };

        ArrayList<String> images = new ArrayList<>();
        images.add(imagePath);


        //change toolbar background color to black
        toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();

        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this,
                images, this::loadImage)
                .withOverlayView(overlayView)
                .withDismissListener(onDismissListener)
                .allowSwipeToDismiss(true)
                .show();
    }

    /**
     * Group settings are identified only by "g" plus the group id; unlike the contact overload, no
     * chat room id extra is sent.
     */
    private void goSettingActivity(GroupInfo groupInfo) {
        Intent intent = new Intent(this, ChatroomSettingActivity.class);
        intent.putExtra("PARAM_ROOM_DATA", "g" + groupInfo.getId());
        goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();

    }

    private void goChatRoom(Contact contact, ChatRoom chatRoom) {
        // A msgId of -1 means no target message, so the chat screen gets no scroll extras.
        goChatRoom(contact, chatRoom, -1);
    }

    // go to contact chatroom
    private void goChatRoom(Contact contact, ChatRoom chatRoom, long msgId) {
        // Rooms of type 2 open AnnounceRoomActivity without any message target; every other room,
        // including a null one, opens DefaultChatRoomActivity, with scroll extras only when msgId
        // is given.
        if (chatRoom != null && chatRoom.getType() == 2) {
            Intent intent = new Intent(this, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            goActivityForResult(intent, 16);
        } else {
            Intent intent = new Intent(this, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            if (msgId != -1) {
                intent.putExtra("KEY_MSG_ID", msgId);
                intent.putExtra("KEY_SCROLL_TYPE", 2);
            }
            goActivityForResult(intent, 16);
        }
        FunctionViewUtil.getInstance().hideDialog();

    }

    private void goEditNickName(boolean isReset, Contact contact) {
        Bundle bundle = new Bundle();
        // The reset path sends update type 0 without a contact; the change path sends type 1
        // together with the contact.
        if (isReset) {
            //set nickname to original one
            bundle.putInt("PARAM_UPDATE_TYPE", 0);
        } else {
            //change nickname
            bundle.putInt("PARAM_UPDATE_TYPE", 1);
            bundle.putParcelable("PARAM_CONTACT", contact);
        }
        goActivity(ChangeNicknameActivity.class, bundle);
        FunctionViewUtil.getInstance().hideDialog();
    }

    //warning dialog
    private void showNoKeyDialog() {
        // Informs the user that chatting or calling needs the contact's key; the OK button only
        // closes the dialog.
        new AlertDialog.Builder(this).setTitle("").setMessage(getString(R.string.no_key_friend))
                .setPositiveButton(getString(R.string.btn_ok), null).show();
    }

    //freecall
    private void goFreeCallActivity(Contact contact, boolean isVideoCall) {
        // Guards run in order: calls disabled, missing camera or microphone permission, then busy;
        // each failing guard returns early without hiding the card.
        if (!GlobalData.isEnableCall()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        // When permission is missing, the method requests it and returns, so the user must tap the
        // call action again after granting.
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
            return;
        }

        // The line counts as busy when this app's call is active with its call screen alive, a
        // group call is not idle, or the phone's own telephony call state is not idle.
        if ((RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateIdle && RtcCallActivity.getInstance() != null) ||
                !GroupCallActivity.isGroupCallStateIdle() || telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            String strMsg = getString(R.string.callout_busy);

            new AlertDialog.Builder(this).setTitle("").setMessage(strMsg)
                    .setPositiveButton(getString(R.string.btn_ok), null).show();

            return;
        }

        // The shared call state is reset to idle before a new call, except while a previous call
        // is still in its end or end-timeout state.
        if (RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEndTimeout &&
                RtcPhoneManager.getState() != RtcPhoneManager.CallState.CallStateEnd) {
            // set to idle unless the previous call is ending
            RtcPhoneManager.initState();
        }

        String callId = isVideoCall ? "video" : "audio";
        useOutsideApp = true;
        // The video flag becomes the "video" or "audio" call id passed to the outgoing call
        // intent, started with request code 500.
        startActivityForResult(IntentUtil.getRtcCallOutIntent(this, contact, callId), 500);

        FunctionViewUtil.getInstance().hideDialog();
    }


    // go to group chatroom
    private void goGroupChatRoom(GroupInfo groupInfo) {
        goGroupChatRoom(groupInfo, -1);
    }

    // go to group chatroom
    private void goGroupChatRoom(GroupInfo groupInfo, long msgId) {
        // The current group is stored in DataManager before launch, and only the group id travels
        // in the intent, with scroll extras when msgId is given.
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(this, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId()); // send group id
        if (msgId != -1) {
            intent.putExtra("KEY_MSG_ID", msgId);
            intent.putExtra("KEY_SCROLL_TYPE", 2);
        }
        goActivityForResult(intent, 16);
        FunctionViewUtil.getInstance().hideDialog();
    }

    // go to group contact
    private void goGroupMemberList(GroupInfo groupInfo) {
        // Sets the same DataManager current group as goGroupChatRoom before opening the member
        // list.
        DataManager.getInstance().setCurrentGroup(groupInfo);
        Intent intent = new Intent(this, GroupContactActivity.class);
        intent.putExtra("KEY_GROUP_INFO", groupInfo.getId());
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    // go to group edit name page
    private void goEditGroupName(GroupInfo groupInfo) {
        // Passes the whole GroupInfo as a Parcelable extra, not just its id.
        Intent intent = new Intent(this, EditGroupNameActivity.class);
        intent.putExtra("PARAM_GROUP_INFO", groupInfo); //groupInfo object must implemtns Parcelable
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /*
        ********************   EXTRA LOGIC  ********************
     */
    // go to add contact page
    private void goAddContactActivity(String letstalkId) {
        // Hands the extracted id to AddContactActivity, without closing any dialog.
        Intent intent = new Intent(this, AddContactActivity.class);
        intent.putExtra("KEY_LETSTALK_ID", letstalkId);
        goActivity(intent);
    }

    // go to search chat room page
    private void goSearchChatsActivity(String query, long chatRoomId, long groupId) {
        // Both ids are always sent; the caller puts -1 in the one that does not apply.
        Intent intent = new Intent(this, SearchChatsActivity.class);
        intent.putExtra("KEY_QUERY_STR", query);
        intent.putExtra("KEY_CHAT_ROOM_ID", chatRoomId);
        intent.putExtra("KEY_GROUP_ID", groupId);
        goActivity(intent);
    }
}
