/*
 * Holds one user's profile, filled by position through the long constructor, from a JSON object,
 * or through setters. The JSON constructor first resets every field except distance to 0, false or
 * "" and then overwrites only the keys present in the object. If a value has the wrong type,
 * parsing stops at that key and the exception goes to Crashlytics: keys read earlier keep their
 * values and later ones keep the defaults. getPhoto turns a null or "0" photo into "".
 */
package com.cymevia.securecomm.db.data;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONObject;

public class UserProfileBean {
    private long userId;
    private String userName;
    private String nickname;
    /**
     * Only bio, website and email start as "" when the no-argument constructor is used; the other
     * String fields stay null until set.
     */
    private String bio = "";
    private String photo;
    private String website = "";
    private String email = "";
    private String defaultKey;
    private long createDate;
    private int textBubbleColor;
    private boolean illegalAlert;
    /**
     * No constructor and no JSON key sets distance, so it stays 0 until setDistance is called.
     */
    private long distance;
    private boolean isDelete;
    private String remark;

    public UserProfileBean() {
    }

    /**
     * Arguments map by position: id to userId, account to userName and name to nickname. Null
     * arguments are stored as given, and distance is not among them.
     */
    public UserProfileBean(long id, String account, String name, String bio, String photo, String website, String email, String defaultKey, long createDate, int textBubbleColor, boolean illegalAlert, boolean isDelete, String remark) {
        this.userId = id;
        this.userName = account;
        this.nickname = name;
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

    public UserProfileBean(JSONObject json) {
        // Resetting first means a key missing from the JSON leaves "", 0 or false rather than
        // null. A null json throws inside the try, so the bean keeps only these defaults.
        this.init();
        try {
            if (json.has("userId")) {
                userId = json.getLong("userId");
            }
            if (json.has("userName")) {
                userName = json.getString("userName");
            }
            if (json.has("nickname")) {
                nickname = json.getString("nickname");
            }
            if (json.has("bio")) {
                bio = json.getString("bio");
            }
            if (json.has("photo")) {
                photo = json.getString("photo");
            }
            if (json.has("website")) {
                website = json.getString("website");
            }
            if (json.has("email")) {
                email = json.getString("email");
            }
            if (json.has("defaultKey")) {
                defaultKey = json.getString("defaultKey");
            }
            if (json.has("createDate")) {
                // optLong yields 0 instead of throwing when createDate is present but not numeric.
                createDate = json.optLong("createDate", 0);
            }
            if (json.has("textBubbleColor")) {
                textBubbleColor = json.getInt("textBubbleColor");
            }
            if (json.has("illegalAlert")) {
                // Both flags arrive as integers and only 1 counts as true, so 0 or 2 both give
                // false.
                illegalAlert = json.optInt("illegalAlert", 0) == 1;
            }
            if (json.has("isDelete")) {
                isDelete = json.optInt("isDelete", 0) == 1;
            }
            if(json.has("remark")) {
                remark = json.getString("remark");
            }
        } catch (Exception e) {
            // For example, a non-numeric "userId" fails at the first key, so every field keeps its
            // value from init.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
    /**
     * Covers every field except distance.
     */
    private void init() {
        this.userId = 0;
        this.userName = "";
        this.nickname = "";
        this.bio = "";
        this.photo = "";
        this.website = "";
        this.email = "";
        this.defaultKey = "";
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
     * The string "0" means no photo and is returned as "". A null field is also returned as "".
     */
    public String getPhoto() {
        if (photo == null || photo.equals("0")) {
            return "";
        } else {
            return photo;
        }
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

    @Override
    public String toString() {
        // Prints the raw photo field, so a stored "0" or null shows as is, unlike getPhoto.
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
