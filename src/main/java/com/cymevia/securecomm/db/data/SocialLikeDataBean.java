/*
 * Holds one like or reaction entry on a note: note id, user id, server time, user name, display
 * name, photo and a type number. The JSON constructor resets the fields to empty or zero defaults,
 * then copies each key that is present. Any parse error is reported to Crashlytics instead of
 * being thrown. The remaining methods are plain accessors and a toString for logging.
 */
package com.cymevia.securecomm.db.data;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class SocialLikeDataBean {
    private long noteId;
    private long userId;
    private long serverTime;

    private String userName;
    private String displayname;
    private int type;
    private String photo;

    public SocialLikeDataBean(){

    }
    /**
     * serverTime and displayname are not among the arguments, so they keep their Java defaults of
     * 0 and null.
     */
    public SocialLikeDataBean(long noteId, long userId, String userName, String photo, int type) {
        this.noteId = noteId;
        this.userId = userId;
        this.serverTime = serverTime;
        this.userName = userName;
        this.displayname = displayname;
        this.photo = photo;
        this.type = type;
    }

    /**
     * init runs before parsing, so an absent key leaves "" or 0. Keys are read in the order shown;
     * if one throws, say a non-numeric "noteId", every later field keeps its init value.
     */
    public SocialLikeDataBean(JSONObject jObj){
        init();
        try {
            if(jObj.has("noteId")){
                this.noteId = jObj.getLong("noteId");
            }
            if(jObj.has("userId")){
                this.userId = jObj.getLong("userId");
            }
            if(jObj.has("serverTime")){
                this.serverTime = jObj.getLong("serverTime");
            }
            if(jObj.has("userName")){
                this.userName = jObj.getString("userName");
            }
            // The JSON key is spelled "displayName", but the value is stored in the field
            // displayname.
            if(jObj.has("displayName")){
                this.displayname = jObj.getString("displayName");
            }
            if(jObj.has("photo")){
                this.photo = jObj.getString("photo");
            }
            if(jObj.has("type")){
                this.type = jObj.getInt("type");
            }

        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }
    /**
     * Gives every field a non-null value: 0 for numbers and "" for strings.
     */
    private void init(){
        this.noteId = 0;
        this.userId = 0;
        this.serverTime = 0;
        this.userName = "";
        this.displayname="";
        this.photo="";
        this.type = 0;
    }


    public long getNoteId() {
        return noteId;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDisplayname() {
        return displayname;
    }

    public void setDisplayname(String displayname) {
        this.displayname = displayname;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    @Override
    public String toString() {
        return "SocialLikeDataBean{" +
                "noteId=" + noteId +
                ", userId=" + userId +
                ", serverTime=" + serverTime +
                ", userName='" + userName + '\'' +
                ", displayname='" + displayname + '\'' +
                ", type=" + type +
                ", photo='" + photo + '\'' +
                '}';
    }
}
