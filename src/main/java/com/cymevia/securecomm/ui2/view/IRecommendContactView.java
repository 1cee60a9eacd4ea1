/*
 * Recommended contacts view: removes one or many contacts, reloads, asks for contact permission,
 * warns at the friend limit, opens tagging and hides its dialog.
 */
package com.cymevia.securecomm.ui2.view;

import com.cymevia.securecomm.db.data.Contact;

import java.util.ArrayList;

public interface IRecommendContactView extends IBaseView {
    void hideDialog();

    void removeContact(Contact data);

    void requestContactPermission();

    void showFriendTooMuchWarring();

    void removeContact(ArrayList<Contact> contacts);

    void reloadContact();

    void goTagActivity(Contact data);
}
