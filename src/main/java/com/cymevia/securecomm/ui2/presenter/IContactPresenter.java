/*
 * Contacts screen: update new-friend and new-invite flags, show cached lists, or start a full
 * load.
 */
package com.cymevia.securecomm.ui2.presenter;

public interface IContactPresenter {
    void updateNewFriend(String contactAccount, boolean isNewFriend);
    void updateNewInvite(long groupId, boolean isNewInvite);
    void preloadData();
    void loadData();
}
