/*
 * Exposes the chatroom_id array of longs through getGroups and setGroups.
 */
package com.cymevia.securecomm.api.account.data;

public class InvolvedGroupDatas extends DefaultData {
    private long[] chatroom_id;

    public long[] getGroups() { return chatroom_id; }
    public void setGroups(long[] groups) { this.chatroom_id = groups; }
}
