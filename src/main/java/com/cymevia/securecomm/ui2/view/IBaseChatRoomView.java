/*
 * Single callback that updates a read-to-delete selection button by id.
 */
package com.cymevia.securecomm.ui2.view;

public interface IBaseChatRoomView {
    void onSetReadToDeleteSelectButton(long id);
}
