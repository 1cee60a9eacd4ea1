/*
 * Declares the callbacks a contact-adding screen offers on top of IBaseView: showing a search
 * result or not-found state, dialogs for group invites, invalid contacts, blocked rooms and limit
 * warnings, sub-account login, navigation to group chat, events and stickers, and access to a
 * thumbnail ImageView.
 */
package com.cymevia.securecomm.ui2.view;

import android.widget.ImageView;

import com.cymevia.securecomm.db.data.GroupInfo;

public interface IAddContactView extends IBaseView {
    void showGroupInviteView(long group_id, String group_name, String invite_token, int member_count);

    void back(int requestTag);

    void subAccountLogin(String account, String password, String token) throws Exception;

    void saveQRCodeToken(String token);

    void updateResultView(String contactIdentials, String contactNickname, String contactPhotoUrl);

    void showNotFound();

    void showInvalidContactDialog();

    void showEnterAccountDialog(boolean isTag);

    void showGroupContactDialog(GroupInfo groupInfo);

    void setCountryCode(String countryCode);

    void showBlockByChatroomDialog();

    void showFriendTooMuchWarring();

    void showSearchTooMuchWarring();

    void goGroupChatActivity(long groupId, String groupData);

    void goEventTask(long eventId);

    void goStickerDetail(int stickerId);

    ImageView getThumbView();
}
