/*
 * Builds the contacts screen for one account. A background load reads contacts and groups from the
 * per-account database and sorts them into new friends, friends, bots, favorites and groups. It
 * caches the lists in GlobalData and posts them to the view through the handler. preloadData shows
 * those cached lists at once, so the screen can fill before a fresh load ends. loadData and the
 * end of each load coordinate through refreshThread and isNeedRefresh under this presenter's lock,
 * so at most one load runs at a time. Loads also write to the database: they clear expired
 * new-friend and new-invite flags and delete duplicate contacts with their chat rooms and
 * messages.
 */
package com.cymevia.securecomm.ui2.presenter;

import android.content.Context;
import android.os.Handler;

import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.IContactView;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ContactPresenter implements IContactPresenter {
    private static final String TAG = ContactPresenter.class.getSimpleName();

    private IContactView contactView;
    /**
     * The thread running loadContactData, or null when no load is running; it is read and replaced
     * only while holding this presenter's lock.
     */
    private Thread refreshThread;
    private Context context;
    /**
     * Every view update is posted through this handler, because loads run on a background thread.
     */
    private Handler handler;
    /**
     * Set when loadData is called during a running load; the finishing load clears it and starts
     * one more run, so any number of such calls give a single rerun.
     */
    private boolean isNeedRefresh = false;
    /**
     * Selects the per-account SecureCommDBManager and GlobalData instances used by every method
     * here.
     */
    private String account;
    private boolean handling;

    public ContactPresenter(Context context, IContactView contactView, Handler handler, String account) {
        this.account = account;
        this.context = context;
        this.contactView = contactView;
        this.handler = handler;
    }

    /**
     * Writes the flag to the database, then asks GlobalData to refresh that contact; the view only
     * changes on the next load.
     */
    @Override
    public void updateNewFriend (String contactAccount, boolean isNewFriend) {
        SecureCommDBManager.getInstance (account).updateNewFriend (contactAccount, isNewFriend);
        GlobalData.getInstance (account).refreshContact (contactAccount);
    }

    /**
     * Only the stored group flag changes; no cache is refreshed, and the view sees the change on
     * the next load.
     */
    @Override
    public void updateNewInvite (long groupId, boolean isNewInvite) {
        SecureCommDBManager.getInstance (account).updateGroupNewInvite (groupId, isNewInvite);
    }

    /**
     * Returns at once. If a load is alive it only sets isNeedRefresh, and the running load starts
     * the next one when it finishes; results always arrive through the handler.
     */
    @Override
    public synchronized void loadData () {
        if (refreshThread != null && refreshThread.isAlive ()) {
            isNeedRefresh = true;
            return;
        }
        refreshThread = new Thread(this :: loadContactData);
        refreshThread.start();
    }

    /**
     * Shows the lists cached by the last finished load without reading the database. Nothing is
     * posted when all five cached lists are empty. It runs on the caller's thread, and only the
     * view update goes through the handler.
     */
    @Override
    public void preloadData() {
        ArrayList<Contact> preNewFriends = GlobalData.getInstance(account).getPreNewFriends();
        ArrayList<Contact> preContactData = GlobalData.getInstance(account).getPreContactData();
        ArrayList<GroupInfo> preGroupList = GlobalData.getInstance(account).getPreGroupList();
        ArrayList<Object> preFavoriteData = GlobalData.getInstance(account).getPreFavoriteData();
        // Bots are not cached on their own; they are split out of the cached contact list below,
        // as loadContactData does with fresh data.
        ArrayList<Contact> preBotContacts = new ArrayList<>();
        ArrayList<GroupInfo> preInvitingGroupList = GlobalData.getInstance(account).getPreInvitingGroupList();

        if (preNewFriends.size() == 0 && preContactData.size() == 0 && preGroupList.size() == 0 &&
                preFavoriteData.size() == 0 && preInvitingGroupList.size() == 0) return;

        // Iterator.remove is used because removing inside a for-each loop would throw
        // ConcurrentModificationException; bots are removed from the list object that
        // getPreContactData returned.
        Iterator<Contact> iterator = preContactData.iterator();
        while (iterator.hasNext()) {
            Contact contact = iterator.next();
            if (contact.isBotAccount()) {
                preBotContacts.add(contact);
                iterator.remove();
            }
        }

        // Pending invitations appear as a single summary item at the head of the group list.
        if (preInvitingGroupList.size() > 0)
            preGroupList.add(0, getGroupInvitingItem(preInvitingGroupList));

        Contact selfContact = Tools.getSelfContact(account);
        handler.post(() -> {
            contactView.setContact(selfContact, preNewFriends, preFavoriteData,
                    preGroupList, preContactData, preBotContacts);
        });
    }

    /**
     * Folds a non-empty list of inviting groups into one GroupInfo: id and photo key come from the
     * first group, the name joins every title with commas, the count is the list size, and the tag
     * is -99L. For titles "Team" and "Family" the name is "Team,Family" and the count is 2. An
     * empty list throws at get(0), so callers check the size first.
     */
    private GroupInfo getGroupInvitingItem (ArrayList<GroupInfo> invitingGroupList) {
        GroupInfo groupInfo = invitingGroupList.get(0);

        StringBuffer nameBuffer = new StringBuffer();
        for (GroupInfo item : invitingGroupList) {
            nameBuffer.append(item.getTitle()).append(",");
        }
        // Drops the comma appended after the last title.
        if (nameBuffer.length() > 0)
            nameBuffer = nameBuffer.deleteCharAt(nameBuffer.length() - 1);

        GroupInfo m = new GroupInfo(groupInfo.getId().longValue(), nameBuffer.toString(),
                groupInfo.getPhotoKey(), invitingGroupList.size());
        m.setTag(-99L);
        return m;
    }

    /**
     * Body of each background load. The try covers the whole load, so any exception is logged and
     * dropped, and the synchronized block after it still runs; refreshThread is then always either
     * replaced by a rerun or cleared.
     */
    private void loadContactData () {
        try {
            Log.d (TAG, "loadContactData start");
            ArrayList<Contact> contacts = SecureCommDBManager.getInstance (account).getAllContacts (true);
            for (Contact contact : contacts) {
                GlobalData.getInstance (account).addContact (contact);
            }

            //New Friends
            ArrayList<Contact> newFriends = getNewFriends (contacts);
            //Friends
            ArrayList<Contact> friends = getOldFriends (contacts);
            //Group
            ArrayList<GroupInfo> groupList = SecureCommDBManager.getInstance (account).getGroupList (1, true);
            // The order above matters: getNewFriends clears isNewFriend on contacts confirmed over
            // a day ago, so getOldFriends in the same load already counts them as friends.
            // handleNewGroup only writes expired invite flags to the database, and the GroupInfo
            // objects in groupList keep newInvite 1 for this load.
            handleNewGroup(groupList);
            //Favorite
            ArrayList<Object> favorite = getFavorite (friends, groupList);
            //Group Inviting
            ArrayList<GroupInfo> groupInvitingOrderList = SecureCommDBManager.getInstance(account).getGroupInvitingOrderList();

            // The cache receives the lists before duplicate removal, the bot split and the
            // inviting summary item; preloadData redoes the bot split and the summary item itself.
            GlobalData.getInstance(account).setPreNewFriends(newFriends);
            GlobalData.getInstance(account).setPreContactData(friends);
            GlobalData.getInstance(account).setPreGroupList(groupList);
            GlobalData.getInstance(account).setPreFavoriteData(favorite);
            GlobalData.getInstance(account).setPreInvitingGroupList(groupInvitingOrderList);

            /*****handle duplicate contacts*****/
            ArrayList<Contact> botFriends = new ArrayList<>();
            // Duplicates, as decided by Contact.equals through contains, are split off: the first
            // occurrence is kept for display, and each later equal contact is collected for
            // deletion. With friends [A, B(bot), A2] where A2 equals A, the view gets A and bot B,
            // and A2 is deleted. contains scans the list, so this step is quadratic in the number
            // of friends.
            ArrayList<Contact> remainingBotFriends = new ArrayList<>();
            ArrayList<Contact> orderedFriends = new ArrayList<>();
            ArrayList<Contact> remainingContactData = new ArrayList<>();
            for (Contact contact : friends) {
                if (contact.isBotAccount()) {
                    if (!botFriends.contains(contact)) botFriends.add(contact);
                    else remainingBotFriends.add(contact);
                } else {
                    if (!orderedFriends.contains(contact)) orderedFriends.add(contact);
                    else remainingContactData.add(contact);
                }
            }

            // Each duplicate loses the chat room returned by getChatRoomByContactId(id, 0), if
            // any: its messages first, then the room, then the contact row. Bot and non-bot
            // duplicates go through the same steps.
            for(Contact dupItem : remainingBotFriends) {
                ChatRoom chatRoom = SecureCommDBManager.getInstance (account).getChatRoomByContactId(dupItem.getId(), 0);
                if (chatRoom != null) {
                    SecureCommDBManager.getInstance (account).deleteMessagesByChatRoomId(chatRoom.getId());
                    SecureCommDBManager.getInstance (account).deleteChatRoomById(chatRoom.getId());
                }
                SecureCommDBManager.getInstance (account).deleteContactById(dupItem.getId());
            }

            for(Contact dupItem : remainingContactData) {
                ChatRoom chatRoom = SecureCommDBManager.getInstance (account).getChatRoomByContactId(dupItem.getId(), 0);
                if (chatRoom != null) {
                    SecureCommDBManager.getInstance (account).deleteMessagesByChatRoomId(chatRoom.getId());
                    SecureCommDBManager.getInstance (account).deleteChatRoomById(chatRoom.getId());
                }
                SecureCommDBManager.getInstance (account).deleteContactById(dupItem.getId());
            }
            /************************/

            /*****handle group inviting*****/
            if (groupInvitingOrderList.size() > 0) {
                // Same summary item as in preloadData, built here from the freshly read
                // invitations.
                GroupInfo invitingData = getGroupInvitingItem(groupInvitingOrderList);
                groupList.add(0, invitingData);
            }
            /*****************************/

            Contact selfContact = Tools.getSelfContact(account);
            handler.post (() -> {
                contactView.setContact (selfContact, newFriends, favorite, groupList, orderedFriends, botFriends);
            });

            Log.d (TAG, "loadContactData end");

        } catch (Exception e) {
            Log.d (TAG, "Contact presenter load fail " + e);
        }

        // Runs whether or not the load threw. Under the same lock as loadData, it either starts
        // one more load for requests made during this run, or clears refreshThread so the next
        // loadData starts a new thread.
        synchronized (this) {
            if (isNeedRefresh) {
                isNeedRefresh = false;
                refreshThread = new Thread(this :: loadContactData);
                refreshThread.start();
            } else {
                refreshThread = null;
            }
        }
    }

    /**
     * Clears in the database the new-invite flag of each group whose flag is 1 and whose confirm
     * date is more than 86,400,000 (24*60*60*1000, one day in milliseconds) before
     * SyncTimeUtil.getTime(). A group confirmed exactly one day ago keeps its flag, because the
     * test is strictly greater.
     */
    private void handleNewGroup (ArrayList<GroupInfo> groupInfoArrayList) {
        for (GroupInfo groupInfo : groupInfoArrayList) {
            if (groupInfo.getNewInvite() == 1) {
                if (SyncTimeUtil.getTime () - groupInfo.getConfirmDate () > (24 * 60 * 60)*1000) {
                    SecureCommDBManager.getInstance (account).updateGroupNewInvite (groupInfo.getId (), false);
                }
            }
        }
    }

    /**
     * Keeps every contact that is neither marked new nor blocked; unlike getNewFriends, it does
     * not check isFriend.
     */
    private ArrayList<Contact> getOldFriends(ArrayList<Contact> contacts) {
        ArrayList<Contact> friends = new ArrayList<> ();
        for (Contact contact : contacts) {
            if (!contact.isNewFriend () && !contact.getBlock()) {
                friends.add(contact);
            }
        }
        return friends;
    }

    /**
     * Returns friends that are marked new, not blocked and confirmed within the last day. Older
     * ones become ordinary friends in three places: the object itself, the database row by account
     * name, and GlobalData. A contact confirmed exactly 86,400,000 ms ago stays new.
     */
    private ArrayList<Contact> getNewFriends (ArrayList<Contact> contacts) {
        ArrayList<Contact> newFriends = new ArrayList<> ();
        for (Contact contact : contacts) {

            if (contact.isFriend () && contact.isNewFriend () && !contact.getBlock()) {

                //If greater than 1 day, change to not new friend
                if (SyncTimeUtil.getTime () - contact.getConfirmDate () > (24 * 60 * 60)*1000) {

                    contact.setNewFriend (false);
                    SecureCommDBManager.getInstance (account).updateNewFriend (contact.getAccountName (), false);
                    GlobalData.getInstance (account).addContact (contact);

                } else {
                    newFriends.add (contact);
                }
            }
        }

        return newFriends;
    }

    /**
     * Collects favorite non-blocked contacts and favorite groups into one list and sorts it: all
     * contacts before all groups, contacts by display name and groups by group name.
     * String.compareTo makes the order case-sensitive, so "Zoe" sorts before "adam", and a null
     * name throws during the sort.
     */
    private ArrayList<Object> getFavorite (ArrayList<Contact> contacts, ArrayList<GroupInfo> groupInfos) {
        ArrayList<Object> result = new ArrayList<> ();
        for (Contact contact : contacts) {
            if (contact.getFavorite () && !contact.getBlock()) {
                result.add (contact);
            }
        }

        for (GroupInfo groupInfo : groupInfos) {
            if (groupInfo.getFavorite ()) {
                result.add (groupInfo);
            }
        }

        Collections.sort (result, (lhs, rhs) -> {
            if (lhs instanceof Contact && rhs instanceof Contact)
                return ((Contact)lhs).getNameForDisplay ().compareTo (((Contact) rhs).getNameForDisplay ());
            else if (lhs instanceof Contact && rhs instanceof GroupInfo)
                return -1;
            else if (lhs instanceof GroupInfo && rhs instanceof Contact)
                return 1;
            else if (lhs instanceof GroupInfo && rhs instanceof GroupInfo)
                return ((GroupInfo)lhs).getGroupName ().compareTo (((GroupInfo) rhs).getGroupName ());

            // Reached only for items that are neither Contact nor GroupInfo, which this list never
            // holds.
            return 0;
        });

        return result;
    }

    private int calculateNewGroupCount (ArrayList<GroupInfo> groupInfos) {
        int count = 0;
        for (int i=0; i<groupInfos.size (); i++) {
            if (groupInfos.get (i).getNewInvite () == 1) {
                count ++;
            }
        }

        return count;
    }
}
