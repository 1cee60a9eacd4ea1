/*
 * Pairs a chat room id with a key id, both longs that default to 0, on top of the DefaultData
 * fields.
 */
package com.cymevia.securecomm.api.account.data;

public class CreateChatroomData extends DefaultData {
    private long key_id;
    private long chatroom_id;

    public long getKeyId() { return key_id; }
    public void setKeyId(long key_id) { this.key_id = key_id; }
    public long getChatRoomId() { return chatroom_id; }
    public void setChatRoomId(long chatroom_id) { this.chatroom_id = chatroom_id; }
}
