/*
 * Profile record whose fields are fixed at construction except id, which setUserId can change.
 */
package com.cymevia.securecomm.mqtt.data;

public class UserProfile {
    private String photo;
    private String nickname;
    private boolean default_key;
    private long default_key_create_date;
    private String bio = "";
    private long id;

    public UserProfile(String photo,String nickname,boolean default_key,long default_key_create_date, String bio, long id){
        this.photo=photo;
        this.nickname=nickname;
        this.default_key=default_key;
        this.default_key_create_date=default_key_create_date;
        this.bio = bio;
        this.id = id;
    }

    public boolean getDefaultKey() {
        return default_key;
    }

    public String getPhoto() {
        return photo;
    }

    public String getNickname() {
        return nickname;
    }

    public long getDefault_key_create_date() {
        return default_key_create_date;
    }

    /**
     * A null bio, whether passed to the constructor or otherwise, is returned as "", so callers
     * never get null from this getter.
     */
    public String getBio() {
        return bio == null ? "" : bio;
    }

    public long getUserId() {
        return id;
    }

    public void setUserId(long id) {
        this.id = id;
    }
}
