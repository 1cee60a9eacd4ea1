/*
 * Bundles one chat room, its last message and its unread count for a chat list; the room and
 * message are typed as Object, so readers must cast them.
 */
package com.cymevia.securecomm.db.data;

public class ChatBean {
	private Object chatRoom;
	private Object lastChatMessage;
	private int unReadCount;
	public ChatBean() {
	}
	
	public Object getChatRoom() {
		return chatRoom;
	}
	public void setChatRoom(Object chatRoom) {
		this.chatRoom = chatRoom;
	}
	public Object getLastChatMessage() {
		return lastChatMessage;
	}
	public void setLastChatMessage(Object lastChatMessage) {
		this.lastChatMessage = lastChatMessage;
	}
	public int getUnReadCount() {
		return unReadCount;
	}
	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}
	
	

}
