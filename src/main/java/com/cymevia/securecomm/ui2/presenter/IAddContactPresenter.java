/*
 * Actions an add-contact screen asks of its presenter: country codes, looking up a contact by
 * search mode or QR code, sending a friend request or group invitation from a QR token with a
 * greeting, and fetching a thumbnail.
 */
package com.cymevia.securecomm.ui2.presenter;

import com.cymevia.securecomm.ui2.view.AddContactActivity;

public interface IAddContactPresenter {
    void viewOnCreate();
    void loadCountryCode();
    void checkQRCodeContact(String contact);
    void checkContact(AddContactActivity.SearchMode searchMode, String contact);
    void addFriendByQRCodeToken(String qrCode, String greeting);
    void groupInviteByQRCodeToken(String qrCode, long parentGroupId, String greeting);
    void downloadNewThumb(String fileKey, String groupName);
    void modifyContact(String contact);
}
