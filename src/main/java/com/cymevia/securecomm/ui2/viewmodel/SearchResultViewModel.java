/*
 * Builds the row lists for a search-results screen scoped to one conversation: a group, a
 * one-to-one chat room, or the messages one user sent in either. Each conversation search runs a
 * message query and, inside its callback, a member query. It then joins the message rows (a
 * section header followed by the hits) and the member rows into one combined list. The three lists
 * are stored in GlobalData for the account, and the combined list is posted to searchResultList on
 * the UI thread. isLoading makes the two conversation searches return at once while one is
 * running, and it is cleared only in that final UI-thread step. The by-user searches filter
 * message text by keyword themselves and publish a single list headed by a count row.
 */
package com.cymevia.securecomm.ui2.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SearchMessage;
import com.cymevia.securecomm.db.data.SearchResultBean;
import com.cymevia.securecomm.db.data.SummaryBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui2.model.SearchResultDataModel;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchResultViewModel extends AndroidViewModel {
    private static final String TAG = SearchResultViewModel.class.getSimpleName();
    /**
     * Observers render this list; it receives either the combined messages-plus-members list or a
     * by-user list, whichever search finished last.
     */
    public final MutableLiveData<ArrayList<SearchResultBean>> searchResultList = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<SearchMessage>> searchMessageList = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<Contact>> contactList = new MutableLiveData<>();
    /**
     * Unboxed by getValue() in the conversation searches, so it must never hold null; the
     * constructor sets it to false for that reason.
     */
    public final MutableLiveData<Boolean> isLoading = new MutableLiveData<>();
    public final MutableLiveData<Boolean> isNeedLoadMore = new MutableLiveData<>();
    private static int loadMorePreTimeCounts = 5;
    public final MutableLiveData<Boolean> isNeedLoadMorePre = new MutableLiveData<>();
    /**
     * Set to -1 in the constructor.
     */
    public final MutableLiveData<Integer> isNeedScrollPos = new MutableLiveData<>();

    public final MutableLiveData<Boolean> isLike = new MutableLiveData<>();

    private SearchResultDataModel searchResultDataModel;

    /**
     * Replaced with the raw hits from each conversation message query, which may be null when the
     * query returns none.
     */
    public ArrayList<SearchMessage> currentSearchMessageList;
    /**
     * Built as a new list on each conversation search: message rows first, then member rows; it is
     * not edited in place.
     */
    public ArrayList<SearchResultBean> currentSearchResultAll;
    public ArrayList<SearchResultBean> currentSearchResultMessages;
    public ArrayList<SearchResultBean> currentSearchResultMembers;
    public ArrayList<SearchResultBean> currentSearchResultByUser;
    private HashMap<String,ArrayList<SummaryBean>> summaryBeanHashMap;

    public SearchResultViewModel(@NonNull Application application) {
        super(application);
        searchResultDataModel = new SearchResultDataModel();
        currentSearchMessageList = new ArrayList<>();
        currentSearchResultAll = new ArrayList<>();
        currentSearchResultMessages = new ArrayList<>();
        currentSearchResultMembers = new ArrayList<>();
        currentSearchResultByUser = new ArrayList<>();
        summaryBeanHashMap = new HashMap<>();

        isLoading.setValue(false);
        isNeedScrollPos.setValue(-1);
    }
    public ArrayList<SearchMessage> getCurrentSearchMessageList() {
        return currentSearchMessageList;
    }

    /**
     * Swaps in a different raw-hit list reference; the next conversation search overwrites it
     * again.
     */
    public void setCurrentSummaryBeans(ArrayList<SearchMessage> currentSearchMessageList) {
        this.currentSearchMessageList = currentSearchMessageList;
    }


    public ArrayList<SearchResultBean> getCurrentSearchResultAll() {
        return currentSearchResultAll;
    }

    public ArrayList<SearchResultBean> getCurrentSearchResultMessages() {
        return currentSearchResultMessages;
    }

    public ArrayList<SearchResultBean> getCurrentSearchResultMembers() {
        return currentSearchResultMembers;
    }

    /**
     * Message rows are built before the member query is started, so the combined list always has
     * the messages section ahead of the members section.
     */
    public void doSearchGroupMessageAndContact(String keyword, GroupInfo groupInfo, String account) {
        // A call made while a search is already running is dropped, not queued.
        if(isLoading.getValue()) return;
        // A fresh list is used so the lists already stored in GlobalData and already published by
        // an earlier search are not changed under their readers.
        currentSearchResultMessages = new ArrayList<>();
        isLoading.setValue(true);
        searchResultDataModel.getSearchMessageByGroupId(account, keyword, groupInfo.getId(), (searchMessages, position) -> {
            currentSearchMessageList = searchMessages;
            if(searchMessages != null && searchMessages.size() > 0){
                SearchResultBean sectionBean = new SearchResultBean();
                sectionBean.setDataType(SearchResultBean.TYPE_SEARCH_SECTION);
                // The header counts only the rows added, since hits whose sender cannot be
                // resolved are skipped below. Its text is set after the loop.
                currentSearchResultMessages.add(sectionBean);
                for (SearchMessage message: searchMessages) {
                    SearchResultBean searchResultBean = new SearchResultBean();
                    searchResultBean.setGroupInfo(groupInfo);
                    Contact contact = null;
                    // The sender is found through the stored group message: anonymous groups map
                    // the owner through GlobalData's anonymous contact, the account's own messages
                    // use the self contact, and any other owner is looked up by account name.
                    GroupChatMessage groupChatMessage = SecureCommDBManager.getInstance(account).getGroupMessageById(message.getMsgId());
                    if (groupChatMessage != null){
                        if(groupInfo.isAnonymousGroup()) contact = GlobalData.getInstance(account).getAnonymousContact(groupInfo, groupChatMessage.getOwner());
                        else{
                            if (groupChatMessage.getOwner().equals(account))
                                contact = Tools.getSelfContact(account);
                            else contact = SecureCommDBManager.getInstance(account).getContactByAccountName(groupChatMessage.getOwner());
                        }
                    }
                    // A hit is left out when either its stored message or its sender contact is
                    // not found.
                    if(contact != null){
                        searchResultBean.setContact(contact);
                        searchResultBean.setSearchMessage(message);
                        searchResultBean.setMsgType(message.getMsgType());
                        searchResultBean.setDataType(SearchResultBean.TYPE_SEARCH_MESSAGE);
                        searchResultBean.setQueryText(keyword);
                        currentSearchResultMessages.add(searchResultBean);
                    }
                }
                // Example: with 4 hits and one sender unresolved, the list holds the header plus 3
                // rows, so its size is 4 and the header reads "Message 3"; the -1 removes the
                // header itself from the count.
                sectionBean.setSectionContent("Message " +(currentSearchResultMessages.size() - 1));
            }

            // Reset before the member query, so a search whose member query finds nothing leaves
            // an empty members section.
            currentSearchResultMembers = new ArrayList<>();
            searchResultDataModel.getSearchContactByGroupInfo(account, keyword, groupInfo , (contacts, position1) -> {
                if(contacts != null && contacts.size() > 0){
                    SearchResultBean sectionBean = new SearchResultBean();
                    sectionBean.setDataType(SearchResultBean.TYPE_SEARCH_SECTION);
                    sectionBean.setSectionContent("Member " +contacts.size());
                    currentSearchResultMembers.add(sectionBean);
                    for (Contact contact: contacts) {
                        SearchResultBean searchResultBean = new SearchResultBean();
                        searchResultBean.setContact(contact);
                        searchResultBean.setDataType(SearchResultBean.TYPE_SEARCH_MEMBER);
                        searchResultBean.setQueryText(keyword);
                        currentSearchResultMembers.add(searchResultBean);
                    }
                }
                // A copy is made so the combined list is a separate ArrayList from the messages
                // list; empty sections add nothing, so a search with no hits publishes an empty
                // list.
                currentSearchResultAll = new ArrayList<>(currentSearchResultMessages);
                currentSearchResultAll.addAll(currentSearchResultMembers);
                GlobalData.getInstance(account).setCurrentSearchResultMessages(currentSearchResultMessages);
                GlobalData.getInstance(account).setCurrentSearchResultMembers(currentSearchResultMembers);
                GlobalData.getInstance(account).setCurrentSearchResultAll(currentSearchResultAll);
                // LiveData.setValue must be called on the main thread, so publishing the result
                // and clearing the loading flag are posted there together.
                AndroidUtilities.runOnUIThread(() -> {
                    searchResultList.setValue(currentSearchResultAll);
                    isLoading.setValue(false);
                });
            });
        });
    }

    /**
     * One-to-one variant: the room's contact is looked up once and attached to every hit, and no
     * hit is skipped, so the header counts all hits.
     */
    public void doSearchMessageByChatRoomId(String keyword, ChatRoom chatRoom, String account) {
        if(isLoading.getValue()) return;
        currentSearchResultMessages = new ArrayList<>();
        isLoading.setValue(true);
        searchResultDataModel.getSearchMessageByChatRoomId(account, keyword, chatRoom.getId(), (searchMessages, position) -> {
            currentSearchMessageList = searchMessages;
            // Looked up even when there are no message hits, because the member query below is
            // keyed on this contact.
            Contact contact = SecureCommDBManager.getInstance(account).getContactById(chatRoom.getContactId());
            if(searchMessages != null && searchMessages.size() > 0){
                SearchResultBean sectionBean = new SearchResultBean();
                sectionBean.setDataType(SearchResultBean.TYPE_SEARCH_SECTION);
                // Example: 5 hits give the header "Message 5" followed by 5 message rows.
                sectionBean.setSectionContent("Message " +searchMessages.size());
                currentSearchResultMessages.add(sectionBean);
                for (SearchMessage message: searchMessages) {
                    SearchResultBean searchResultBean = new SearchResultBean();
                    searchResultBean.setChatRoom(chatRoom);
                    searchResultBean.setContact(contact);
                    searchResultBean.setSearchMessage(message);
                    searchResultBean.setMsgType(message.getMsgType());
                    searchResultBean.setDataType(SearchResultBean.TYPE_SEARCH_MESSAGE);
                    searchResultBean.setQueryText(keyword);
                    currentSearchResultMessages.add(searchResultBean);
                }
            }

            currentSearchResultMembers = new ArrayList<>();
            // The member search takes the room's contact instead of group info; the assembly that
            // follows matches the group variant.
            searchResultDataModel.getSearchContactChatroom(account, keyword, contact, (contacts, position1) -> {
                if(contacts != null && contacts.size() > 0){
                    SearchResultBean sectionBean = new SearchResultBean();
                    sectionBean.setDataType(SearchResultBean.TYPE_SEARCH_SECTION);
                    sectionBean.setSectionContent("Member " +contacts.size());
                    currentSearchResultMembers.add(sectionBean);
                    for (Contact member: contacts) {
                        SearchResultBean searchResultBean = new SearchResultBean();
                        searchResultBean.setContact(member);
                        searchResultBean.setDataType(SearchResultBean.TYPE_SEARCH_MEMBER);
                        searchResultBean.setQueryText(keyword);
                        currentSearchResultMembers.add(searchResultBean);
                    }
                }
                currentSearchResultAll = new ArrayList<>(currentSearchResultMessages);
                currentSearchResultAll.addAll(currentSearchResultMembers);
                GlobalData.getInstance(account).setCurrentSearchResultMessages(currentSearchResultMessages);
                GlobalData.getInstance(account).setCurrentSearchResultMembers(currentSearchResultMembers);
                GlobalData.getInstance(account).setCurrentSearchResultAll(currentSearchResultAll);
                AndroidUtilities.runOnUIThread(() -> {
                    searchResultList.setValue(currentSearchResultAll);
                    isLoading.setValue(false);
                });
            });
        });
    }

    /**
     * This search neither checks nor sets isLoading, but it still sets isLoading to false when it
     * publishes.
     */
    public void doSearchGroupMessageByUser(String account, Contact contact, GroupInfo groupInfo,String keyword) {
        searchResultDataModel.getSearchUserGroupMessages(account, groupInfo , contact, keyword, (messageList, position) -> {
            currentSearchResultByUser = new ArrayList<>();
            int searchTimes = 0;
            for (GroupChatMessage message: messageList) {
                SearchResultBean searchResultBean = new SearchResultBean();
                searchResultBean.setGroupInfo(groupInfo);
                // The text from this bean is used both for the row and for the keyword match
                // below.
                MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
                if (message != null){
                    // The group id goes in the slot that the chat-room variant fills with -1L, and
                    // the chat-room slot gets -1L here instead.
                    SearchMessage searchMessage = new SearchMessage(-1L, message.getId(), msgContentBean.getMsg(), msgContentBean.getMsgType(), -1L, groupInfo.getId(), message.getDuedate(), message.getServerTime(), message.getTrTime());
                    searchResultBean.setContact(contact);
                    searchResultBean.setSearchMessage(searchMessage);
                    searchResultBean.setDataType(SearchResultBean.TYPE_SEARCH_MESSAGE);
                    searchResultBean.setQueryText(keyword);
                    // With an empty keyword every message is added and the count becomes the full
                    // list size; for example, 7 messages give "7 related messages". Otherwise
                    // String.contains makes a case-sensitive match, and each match adds one to the
                    // count.
                    if(keyword.isEmpty()) {
                        currentSearchResultByUser.add(searchResultBean);
                        searchTimes = messageList.size();
                    }
                    else if(msgContentBean.getMsg().contains(keyword)){
                        currentSearchResultByUser.add(searchResultBean);
                        searchTimes++;
                    }
                }
            }
            SearchResultBean sectionBean = new SearchResultBean();
            sectionBean.setDataType(SearchResultBean.TYPE_SEARCH_SECTION);
            sectionBean.setSectionContent(searchTimes +" related messages");
            // The header is inserted at index 0 after the loop, once its count is known; it is
            // added even when the count is 0, so the published list is never empty.
            currentSearchResultByUser.add(0, sectionBean);
            GlobalData.getInstance(account).setCurrentSearchResultByUser(currentSearchResultByUser);
            AndroidUtilities.runOnUIThread(() -> {
                searchResultList.setValue(currentSearchResultByUser);
                isLoading.setValue(false);
            });
        });
    }

    /**
     * Chat-room counterpart of the group by-user search; it has the same keyword rules, the same
     * count header and the same isLoading handling.
     */
    public void doSearchDefaultMessageByUser(String account, Contact contact, ChatRoom chatRoom, String keyword) {
        searchResultDataModel.getSearchUserChatMessages(account, chatRoom , contact, keyword, (messageList, position) -> {
            currentSearchResultByUser = new ArrayList<>();
            int searchTimes = 0;
            for (ChatMessage message: messageList) {
                SearchResultBean searchResultBean = new SearchResultBean();
                searchResultBean.setChatRoom(chatRoom);
                MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType());
                if (message != null){
                    // The chat-room id goes in the fifth slot and -1L in the group-id slot, the
                    // reverse of the group variant.
                    SearchMessage searchMessage = new SearchMessage(-1L, message.getId(), msgContentBean.getMsg(), msgContentBean.getMsgType(), chatRoom.getId(), -1L, message.getDuedate(), message.getServerTime(), message.getTrTime());
                    searchResultBean.setContact(contact);
                    searchResultBean.setSearchMessage(searchMessage);
                    searchResultBean.setDataType(SearchResultBean.TYPE_SEARCH_MESSAGE);
                    searchResultBean.setQueryText(keyword);
                    // An empty keyword keeps every message; otherwise only messages whose text
                    // contains the keyword, matched case-sensitively, are kept and counted.
                    if(keyword.isEmpty()) {
                        currentSearchResultByUser.add(searchResultBean);
                        searchTimes = messageList.size();
                    }
                    else if(msgContentBean.getMsg().contains(keyword)){
                        currentSearchResultByUser.add(searchResultBean);
                        searchTimes++;
                    }
                }
            }
            SearchResultBean sectionBean = new SearchResultBean();
            sectionBean.setDataType(SearchResultBean.TYPE_SEARCH_SECTION);
            sectionBean.setSectionContent(searchTimes +" related messages");
            // Prepended after counting, as in the group variant, so the header shows the final
            // count.
            currentSearchResultByUser.add(0, sectionBean);
            GlobalData.getInstance(account).setCurrentSearchResultByUser(currentSearchResultByUser);
            AndroidUtilities.runOnUIThread(() -> {
                searchResultList.setValue(currentSearchResultByUser);
                isLoading.setValue(false);
            });
        });
    }

}
