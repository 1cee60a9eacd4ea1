/*
 * Main screen contract. It has refresh hooks for contacts, chats, the message box (given an
 * account and an MqttMessage), nicknames, photos and tag members. It shows hints and dialogs for
 * password or mail setup, app lock and phone binding. It navigates to chat, group chat, account
 * and login screens, and has a data-sync indicator.
 */
package com.cymevia.securecomm.ui2.view;

import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public interface IMainView extends IBaseView {
    void setContactData();

    void setChatData();

    void refresh();

    void refreshMessageBox(String account, MqttMessage message);

    void onHandleOldGroups();

    void refreshShowNew();

    void refreshNickName();

    void refreshPhoto();

    void refreshTagMemberChanged();

    void showChat();

    void showSetPasswordOrMailDialog(String title, String message, MainActivity.SetType setType);

    void showAppLockHint();

    void showPhoneBindingHint();

    void goChatActivity(Contact contact, ChatRoom room);

    void goGroupChatActivity(GroupInfo groupInfo);

    void goAccountActivity();

    void goLoginActivity();

    void showAppLockHintDialog();

    void showDataSync(boolean isRestore);
}
