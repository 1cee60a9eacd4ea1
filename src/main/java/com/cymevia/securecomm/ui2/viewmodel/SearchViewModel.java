/*
 * Runs the app-wide search over messages, contacts, groups and non-friend chat partners for an
 * account. getSearchResult queries the database on the calling thread, stores each result in a
 * current* field, then posts those results to the LiveData fields on the UI thread and sets
 * searchDataAlready to true. Contact and group results join a name search with a tag search, and
 * anonymous groups are moved out of the group list into their own list. getCombinedSearchMessages
 * is a lighter path that sets only the message LiveData, directly, from the thread that calls it.
 */
package com.cymevia.securecomm.ui2.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatListItemBean;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.CombinedSearchMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

public class SearchViewModel extends AndroidViewModel {
    public static final String TAG = SearchViewModel.class.getSimpleName();
    public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<CombinedSearchMessage>> combinedSearchMessages = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<Contact>> contactList = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<GroupInfo>> groupList = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<GroupInfo>> anonymousGroupList = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<GroupInfo>> groupInvitingList = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<Contact>> displayContactList = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<Contact>> nonFriendContactList = new MutableLiveData<>();


    public ArrayList<CombinedSearchMessage> currentCombinedSearchMessages;
    public ArrayList<Contact> currentContactList;
    public ArrayList<GroupInfo> currentGroupList;
    public ArrayList<GroupInfo> currentAnonymousGroupList;
    public ArrayList<GroupInfo> currentGroupInvitingList;
    public ArrayList<Contact> currentDisplayContactList;

    public ArrayList<Contact> currentNonFriendContactList;

    /**
     * Set to true each time getSearchResult posts its results to the UI thread.
     */
    public final MutableLiveData<Boolean> searchDataAlready = new MutableLiveData<>();

    public SearchViewModel(@NonNull Application application) {
        super(application);
        currentCombinedSearchMessages = new ArrayList<>();
        currentContactList = new ArrayList<>();
        currentGroupList = new ArrayList<>();
        currentAnonymousGroupList = new ArrayList<>();
        currentGroupInvitingList = new ArrayList<>();
        currentDisplayContactList = new ArrayList<>();
        currentNonFriendContactList = new ArrayList<>();
        isLoading.setValue(false);
    }
    /**
     * Calls setValue directly, so it must run on the main thread; when messages are turned off it
     * publishes an empty list rather than leaving the previous result.
     */
    public void getCombinedSearchMessages(String account, boolean isOpenMessage, String keyword, ArrayList<GroupInfo> groupInfos){
        if(isOpenMessage) {
            ArrayList<CombinedSearchMessage> searchMessages = SecureCommDBManager.getInstance(account).getCombinedSearchMessage(keyword, groupInfos);
            combinedSearchMessages.setValue(searchMessages);
        }
        else {
            combinedSearchMessages.setValue(new ArrayList<>());
        }
    }

    /**
     * synchronized so two calls cannot interleave their writes to the current* fields; only the
     * publishing step is handed to the UI thread.
     */
    public synchronized void getSearchResult(String account, String keyword, boolean isOpenMessage
            , boolean isOpenContactGroup, ArrayList<GroupInfo> groupInfos) {

        SyncTimeUtil.getTime();
        if(isOpenMessage) currentCombinedSearchMessages = SecureCommDBManager.getInstance(account).getCombinedSearchMessage(keyword, groupInfos);
        else currentCombinedSearchMessages = new ArrayList<>();

        if(isOpenContactGroup) {
            currentContactList = getSearchContact(account, keyword);
            // The display list is the same object as the contact list, not a copy, so a change to
            // one shows in the other.
            currentDisplayContactList = currentContactList;
        }
        else{
            currentContactList = new ArrayList<>();
            currentDisplayContactList = currentContactList;
        }

        // The group list must not be null, because the anonymous-group split that follows passes
        // it through requireNonNull and removes entries from it.
        if(isOpenContactGroup)
            currentGroupList = getSearchGroupList(account, keyword);
        else currentGroupList = new ArrayList<>();

        // moves anonymous groups out of currentGroupList
        currentAnonymousGroupList = getAnonymousGroupList(Objects.requireNonNull(currentGroupList));

        if(isOpenContactGroup)
            currentNonFriendContactList = getSearchNoneFriendContactList(account, keyword);
        else currentNonFriendContactList = new ArrayList<>();

        // These locals capture this call's lists, so the queued UI runnable publishes them even if
        // a later call reassigns the fields before it runs.
        final ArrayList<CombinedSearchMessage> resultMessages = currentCombinedSearchMessages;
        final ArrayList<Contact> resultContacts = currentContactList;
        final ArrayList<Contact> resultDisplayContacts = currentDisplayContactList;
        final ArrayList<GroupInfo> resultGroups = currentGroupList;
        final ArrayList<GroupInfo> resultAnonymousGroups = currentAnonymousGroupList;
        final ArrayList<Contact> resultNonFriendContacts = currentNonFriendContactList;
        AndroidUtilities.runOnUIThread(() -> {
            combinedSearchMessages.setValue(resultMessages);
            contactList.setValue(resultContacts);
            displayContactList.setValue(resultDisplayContacts);
            groupList.setValue(resultGroups);
            anonymousGroupList.setValue(resultAnonymousGroups);
            nonFriendContactList.setValue(resultNonFriendContacts);


            searchDataAlready.setValue(true);
        });

    }

    /**
     * Name hits come first, and tag hits with a new account name are appended. Because the tag
     * list is walked from the end, name hits [A,B] and tag hits [B,C,D] give [A,B,D,C], with B's
     * status message taken from its tag hit.
     */
    private ArrayList<Contact> getSearchContact(String account, String keyword){
        ArrayList<Contact> contactList = SecureCommDBManager.getInstance(account).getSearchContact(keyword);
        ArrayList<Contact> tagContactList = SecureCommDBManager.getInstance(account).getSearchContactByTag(keyword);
        for (int index = tagContactList.size() -1; index >= 0 ; index--){
            boolean removeFlag = false;
            Contact tagContact = tagContactList.get(index);
            for (Contact contact: contactList) {
                if(tagContact.getAccountName().equals(contact.getAccountName())){
                    contact.setStatus_message(tagContact.getStatusMessage());
                    removeFlag = true;
                    break;
                }
            }
            if(!removeFlag){
                contactList.add(tagContact);
            }
        }
        return contactList;
    }
    /**
     * Same merge as the contacts, matched by group id: a name hit takes the search tag of its tag
     * twin, and tag-only groups are appended in reverse tag-query order.
     */
    private ArrayList<GroupInfo> getSearchGroupList(String account, String keyword){
        ArrayList<GroupInfo> groupInfoList = SecureCommDBManager.getInstance(account).getSearchGroupList(keyword, 1, true);
        ArrayList<GroupInfo> tagGroupList = SecureCommDBManager.getInstance(account).getSearchGroupByTag(keyword);
        for (int index = tagGroupList.size() -1; index >= 0 ; index--){
            boolean removeFlag = false;
            GroupInfo tagGroupInfo = tagGroupList.get(index);
            for (GroupInfo groupInfo: groupInfoList) {
                if(tagGroupInfo.getId().equals(groupInfo.getId())){
                    groupInfo.setSearchTag(tagGroupInfo.getSearchTag());
                    removeFlag = true;
                    break;
                }
            }
            if(!removeFlag){
                groupInfoList.add(tagGroupInfo);
            }
        }
        return groupInfoList;
    }

    /**
     * Changes its argument: matching groups are moved into the returned list, and Iterator.remove
     * lets them be removed during the loop without a ConcurrentModificationException.
     */
    private ArrayList<GroupInfo> getAnonymousGroupList(ArrayList<GroupInfo> groupInfoList){
        ArrayList<GroupInfo> anonymousGroupInfoList = new ArrayList<>();
        for (Iterator<GroupInfo> it = groupInfoList.iterator(); it.hasNext();) {
            GroupInfo groupInfo = it.next();
            if (groupInfo.isAnonymousGroup()) {
                anonymousGroupInfoList.add(groupInfo);
                it.remove();
            }
        }
        return anonymousGroupInfoList;
    }

    /**
     * Walks the quick chat-room list and takes each room's partner from the GlobalData cache,
     * falling back to the database or creating the partner.
     */
    private ArrayList<Contact> getSearchNoneFriendContactList(String account, String keyword){
        ArrayList<Contact> contactArrayList = new ArrayList<>();

        ArrayList<ChatListItemBean> mChatList = new ArrayList<>();
        SecureCommDBManager.getInstance(account).getQuickChatRoomList(mChatList);
        for (ChatListItemBean itemBean: mChatList) {
            // Throws ClassCastException if a chat-list item holds anything other than a ChatRoom.
            ChatRoom chatRoom = (ChatRoom) itemBean.getChatroom();
            Contact contact = GlobalData.getInstance(account).getContact(chatRoom.getAccountName());
            if (contact == null) {
                contact = getOrCreateContact(account, chatRoom.getAccountName());
            }
            // Keeps non-friends whose display name contains the keyword, ignoring case through
            // toLowerCase in the default locale.
            if(!contact.isFriend() && contact.getDisplayName().toLowerCase().contains(keyword.toLowerCase())){
                contactArrayList.add(contact);
            }
        }
        return contactArrayList;
    }
    /**
     * Can insert a new contact as a side effect of a search. A profile fetch is requested for the
     * new contact unless the name is the account itself.
     */
    private Contact getOrCreateContact(String account , String contactAccount) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(contactAccount);
        if(contact == null) {
            // The contact account name is passed as both of the first two arguments.
            contact = SecureCommDBManager.getInstance(account).addContact(contactAccount, contactAccount, "", 0L, false, false);
            if (!contactAccount.equals(account)) {
                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
            }
        }
        return contact;
    }

}
