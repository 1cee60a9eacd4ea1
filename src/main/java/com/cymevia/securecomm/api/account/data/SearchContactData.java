/*
 * Search reply whose single hit sits one level down in a DataBean. Callers go through getData and
 * must check it before reading any of the hit's fields.
 */
package com.cymevia.securecomm.api.account.data;

/**
 * User search response. data is null when nothing was found.
 */
public class SearchContactData extends DefaultData {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    /**
     * Holds one found user. Unlike most bodies in this package, its fields are camelCase.
     */
    public static class DataBean {
        /**
         * userId is a long, the same type as user_id in CloudContactData.
         */
        private long userId;
        private String userName;
        private String nickname;
        private String photo;
        private String email;
        private int type;

        public long getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        public String getNickname() {
            return nickname;
        }

        public String getPhoto() {
            return photo;
        }

        public String getEmail() {
            return email;
        }

        public int getType() {
            return type;
        }
    }
}
