/*
 * Forward-target picker contract. setData supplies recent chats, search results, groups and
 * contacts. forwardSuccess receives the resulting dialogList, whose items are typed as Object.
 */
package com.cymevia.securecomm.ui2.view;

import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;

import java.util.ArrayList;

public interface IForwardView extends IBaseView {
    void setData(ArrayList<Object> recentChatList,
                 ArrayList<Object> searchResultList,
                 ArrayList<GroupInfo> groupList,
                 ArrayList<Contact> contactList);

    void forwardSuccess(ArrayList<Object> dialogList);
}
