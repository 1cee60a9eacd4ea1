/*
 * Holds one user's social profile: id, names, bio, photo, contact details, key, creation date,
 * bubble colour, flags, distance and remark. The JSON constructor first resets every field to an
 * empty or zero default, then copies each key that is present. A parse failure is reported to
 * Crashlytics and does not reach the caller. The other constructors and setters store values as
 * given, and getPhoto maps the value "0" to an empty string.
 */
package com.cymevia.securecomm.db.data;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class SocialDataBean {
    private long userId;
    private String userName;
    private String nickname;
    /**
     * Field initializers give bio, website and email "" when the no-argument constructor is used;
     * the other strings start null.
     */
    private String bio="";
    private String photo;
    private String website="";
    private String email="";
    private String defaultKey;
    private long createDate;
    private int textBubbleColor;
    private boolean illegalAlert;
    /**
     * Set only through setDistance; neither the JSON constructor nor the long constructor fills
     * it, so it stays 0 there.
     */
    private long distance;
    private boolean isDelete;
    private String remark;

    public SocialDataBean(){

    }


    /**
     * Stores each argument unchanged, null included; distance is not a parameter and stays 0.
     */
    public SocialDataBean(long userId, String userName, String nickname, String bio, String photo, String website, String email, String defaultKey, long createDate, int textBubbleColor, boolean illegalAlert, boolean isDelete, String remark) {
        this.userId = userId;
        this.userName = userName;
        this.nickname = nickname;
        this.bio = bio;
        this.photo = photo;
        this.website = website;
        this.email = email;
        this.defaultKey = defaultKey;
        this.createDate = createDate;
        this.textBubbleColor = textBubbleColor;
        this.illegalAlert = illegalAlert;
        this.isDelete = isDelete;
        this.remark = remark;
    }
    /**
     * init runs first so that any missing key leaves an empty string, 0 or false instead of null.
     * Keys are read in order, so if one throws, for example getLong on a non-numeric "userId", the
     * rest keep their init defaults while earlier ones keep their parsed values.
     */
    public SocialDataBean(JSONObject jObj){
        init();
        try {
            if(jObj.has("userId")){
                this.userId = jObj.getLong("userId");
            }
            if(jObj.has("userName")){
                this.userName = jObj.getString("userName");
            }
            if(jObj.has("nickname")){
                this.nickname = jObj.getString("nickname");
            }
            if(jObj.has("bio")){
                this.bio = jObj.getString("bio");
            }
            if(jObj.has("photo")){
                this.photo = jObj.getString("photo");
            }
            if(jObj.has("website")){
                this.website = jObj.getString("website");
            }
            if(jObj.has("email")){
                this.email = jObj.getString("email");
            }
            if(jObj.has("defaultKey")){
                this.defaultKey = jObj.getString("defaultKey");
            }
            if(jObj.has("createDate")){
                // optLong falls back to 0 when the value cannot be read as a number, so a bad
                // createDate does not abort parsing the remaining keys.
                this.createDate = jObj.optLong("createDate", 0L);
            }
            if(jObj.has("textBubbleColor")){
                this.textBubbleColor = jObj.getInt("textBubbleColor");
            }
            if(jObj.has("illegalAlert")){
                // Only an integer 1 becomes true; 0, 2, or a value that optInt cannot coerce
                // (falling back to 0) gives false.
                this.illegalAlert = (1 == jObj.optInt("illegalAlert", 0));
            }
            if(jObj.has("isDelete")){
                this.isDelete = (1 == jObj.optInt("isDelete", 0));
            }
            if(jObj.has("remark")){
                this.remark = jObj.getString("remark");
            }
        }catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }
    /**
     * Every string field gets "" and every number or flag 0 or false; distance is not touched and
     * keeps its default 0.
     */
    private void init(){
        this.userId = 0;
        this.userName = "";
        this.nickname = "";
        this.bio="";
        this.photo="";
        this.website="";
        this.email="";
        this.defaultKey="";
        this.createDate = 0;
        this.textBubbleColor = 0;
        this.illegalAlert = false;
        this.isDelete = false;
        this.remark = "";
    }


    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getTextBubbleColor() {
        return textBubbleColor;
    }

    public void setTextBubbleColor(int textBubbleColor) {
        this.textBubbleColor = textBubbleColor;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }

    /**
     * A stored "0" comes back as "", so callers can treat both as having no photo; any other
     * value, null included, is returned as is.
     */
    public String getPhoto() {
        return "0".equals(photo)? "" : photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getDefaultKey() {
        return defaultKey;
    }

    public void setDefaultKey(String defaultKey) {
        this.defaultKey = defaultKey;
    }

    public long getCreateDate() {
        return createDate;
    }

    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }

    public boolean isIllegalAlert() {
        return illegalAlert;
    }

    public void setIllegalAlert(boolean illegalAlert) {
        this.illegalAlert = illegalAlert;
    }

    public long getDistance() {
        return distance;
    }

    public void setDistance(long distance) {
        this.distance = distance;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean delete) {
        isDelete = delete;
    }


    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }


    /**
     * Prints the raw photo field, so a stored "0" shows as '0' here even though getPhoto returns
     * "".
     */
    @Override
    public String toString() {
        return "UserProfileBean{" +
                "userId=" + userId +
                ", userName='" + userName + '\'' +
                ", nickname='" + nickname + '\'' +
                ", bio='" + bio + '\'' +
                ", photo='" + photo + '\'' +
                ", website='" + website + '\'' +
                ", email='" + email + '\'' +
                ", defaultKey='" + defaultKey + '\'' +
                ", createDate=" + createDate +
                ", textBubbleColor=" + textBubbleColor +
                ", illegalAlert=" + illegalAlert +
                ", distance=" + distance +
                ", isDelete=" + isDelete +
                ", remark='" + remark + '\'' +
                '}';
    }


}
