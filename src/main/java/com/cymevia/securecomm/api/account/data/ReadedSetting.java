package com.cymevia.securecomm.api.account.data;

/**
 * Read receipt settings. Each member entry names a contact or "chatroom#" plus a group id that has
 * read receipts turned off.
 */
public class ReadedSetting {

    public static class MemberListBean {
        private String member;

        public String getMember() {
            return member;
        }
    }
}
