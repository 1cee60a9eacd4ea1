/*
 * Recommended contacts: reload the list, add one contact, or block one.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.db.data.Contact;

public interface IRecommendContactPresenter {
    void reloadRecommendContact();
    void doAddContact(Contact contact);
    void blockContact(Contact contact);
}
