/*
 * Contact list view contract. setContact delivers the current contact together with the frequent,
 * recent chat, group, contact and blocked lists in one call, and refresh redraws them. Recent
 * chats are typed as Object.
 */
package com.cymevia.securecomm.ui2.view;

import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;

import java.util.ArrayList;

public interface IContactView {
    void setContact(Contact currentContact,
                    ArrayList<Contact> frequent_contact,
                    ArrayList<Object> recent_chat_data,
                    ArrayList<GroupInfo> group_data,
                    ArrayList<Contact> contact_data,
                    ArrayList<Contact> block_data);

    void refresh();
}
