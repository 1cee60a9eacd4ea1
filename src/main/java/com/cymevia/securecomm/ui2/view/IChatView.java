/*
 * Chat list view contract: receives a ChatListData, refreshes, shows a text count and toggles a
 * data-sync indicator.
 */
package com.cymevia.securecomm.ui2.view;

import com.cymevia.securecomm.ui2.model.data.ChatListData;

public interface IChatView {
    void setChat(ChatListData chatListData);

    void refresh();

    void setTextCount(int length, int size);

    void showDataSync(boolean show);
}
