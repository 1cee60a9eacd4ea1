/*
 * Pairs a chat room with its last message; both are untyped and null until set.
 */
package com.cymevia.securecomm.db.data;

public class ChatListItemBean {
	private Object lastMessage = null;
	private Object chatroom = null;
	
	public ChatListItemBean() {
	}
	
	public void setChatroom(Object chatroom) {
		this.chatroom = chatroom;
	}
	public Object getChatroom() {
		return chatroom;
	}

	public Object getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(Object lastMessage) {
		this.lastMessage = lastMessage;
	}

	/**
	 * Calls toString on both fields, so both must be set first or a NullPointerException results.
	 */
	@Override
	public String toString() {
		return "ChatListItemBean{" +
				"lastMessage=" + lastMessage.toString() +
				", chatroom=" + chatroom.toString() +
				'}';
	}
}
