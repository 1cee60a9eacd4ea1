/*
 * Holds a list of recommended contacts on top of the status and message from DefaultData. Each
 * entry is a user name, nickname and photo string, read and written through plain getters and
 * setters.
 */
package com.cymevia.securecomm.api.account.data;

import java.util.List;

/**
 * Recommended contacts. Also stored locally as Gson text, so the field names are the stored keys.
 */
public class RecommendContactData extends DefaultData {
    /**
     * The getter returns this list itself, not a copy, so a caller that changes it also changes
     * this object.
     */
    private List<RecommendContactBean> recommend_contact;

    public List<RecommendContactBean> getRecommendContact() {
        return recommend_contact;
    }

    public void setRecommendContact(List<RecommendContactBean> recommendContact) {
        this.recommend_contact = recommendContact;
    }

    public static class RecommendContactBean {
        private String user_name;
        private String nickname;
        private String photo;

        public String getUserName() {
            return user_name;
        }

        public void setUserName(String userName) {
            this.user_name = userName;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public String getPhoto() {
            return photo;
        }

        public void setPhoto(String photo) {
            this.photo = photo;
        }
    }
}
