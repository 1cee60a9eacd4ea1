/*
 * Mutable holder for the profile and settings of an anonymous group: names, photos, title,
 * introduction, background, message limit, admin level and classification. Each image has a remote
 * value and a separate local file path. All string fields start as "" except
 * backgroundImgLocalPath, which stays null until set. Instances are filled either through the
 * ten-argument constructor or field by field through the setters.
 */
package com.cymevia.securecomm.ui2.model.data;

public class AnonymousGroupData {
    private String userName = "";
    private String nickname = "";
    private String userPhoto = "";
    private String roomPhoto = "";
    private String title = "";
    private String introduction = "";
    private String backgroundImg = "";
    /**
     * Starts at 0 for instances made by the no-argument constructor.
     */
    private long messageSurvivalLimit = 0L;
    /**
     * Instances from the no-argument constructor start with 144; the full constructor overwrites
     * it with its argument.
     */
    private int adminLevel = 144;
    private int classification = 0;

    /**
     * The local paths sit apart from the remote photo values, and neither constructor sets them.
     */
    private String userPhotoLocalPath = "";
    private String roomPhotoLocalPath = "";
    /**
     * Unlike the other strings this field has no initial value, so it reads null and toString
     * prints 'null' until a path is set.
     */
    private String backgroundImgLocalPath;

    /**
     * Leaves every field at its declared default.
     */
    public AnonymousGroupData() {

    }

    /**
     * Sets all ten profile fields as given, including any null arguments, which replace the ""
     * defaults. The three local path fields keep their defaults: "", "" and null.
     */
    public AnonymousGroupData(String userName, String nickname, String userPhoto, String roomPhoto, String title, String introduction, String backgroundImg, long messageSurvivalLimit, int adminLevel, int classification) {
        this.userName = userName;
        this.nickname = nickname;
        this.userPhoto = userPhoto;
        this.roomPhoto = roomPhoto;
        this.title = title;
        this.introduction = introduction;
        this.backgroundImg = backgroundImg;
        this.messageSurvivalLimit = messageSurvivalLimit;
        this.adminLevel = adminLevel;
        this.classification = classification;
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

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public String getRoomPhoto() {
        return roomPhoto;
    }

    public void setRoomPhoto(String RoomPhoto) {
        this.roomPhoto = RoomPhoto;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }
    public String getBackgroundImg() {
        return backgroundImg;
    }

    public void setBackgroundImg(String backgroundImg) {
        this.backgroundImg = backgroundImg;
    }

    public long getMessageSurvivalLimit() {
        return messageSurvivalLimit;
    }

    public void setMessageSurvivalLimit(long messageSurvivalLimit) {
        this.messageSurvivalLimit = messageSurvivalLimit;
    }

    public int getAdminLevel() {
        return adminLevel;
    }

    public void setAdminLevel(int adminLevel) {
        this.adminLevel = adminLevel;
    }

    public int getClassification() {
        return classification;
    }

    public void setClassification(int classification) {
        this.classification = classification;
    }

    public String getUserPhotoLocalPath() {
        return userPhotoLocalPath;
    }

    public void setUserPhotoLocalPath(String userPhotoLocalPath) {
        this.userPhotoLocalPath = userPhotoLocalPath;
    }

    public String getRoomPhotoLocalPath() {
        return roomPhotoLocalPath;
    }

    public void setRoomPhotoLocalPath(String roomPhotoLocalPath) {
        this.roomPhotoLocalPath = roomPhotoLocalPath;
    }

    public String getBackgroundImgLocalPath() {
        return backgroundImgLocalPath;
    }

    public void setBackgroundImgLocalPath(String backgroundImgLocalPath) {
        this.backgroundImgLocalPath = backgroundImgLocalPath;
    }

    @Override
    public String toString() {
        // Lists all thirteen fields; strings are quoted, so an empty value shows as '' and an
        // unset one as 'null'.
        return "AnonymousGroupData{" +
                "userName='" + userName + '\'' +
                ", nickname='" + nickname + '\'' +
                ", userPhoto='" + userPhoto + '\'' +
                ", roomPhoto='" + roomPhoto + '\'' +
                ", title='" + title + '\'' +
                ", introduction='" + introduction + '\'' +
                ", backgroundImg='" + backgroundImg + '\'' +
                ", messageSurvivalLimit=" + messageSurvivalLimit +
                ", adminLevel=" + adminLevel +
                ", classification=" + classification +
                ", userPhotoLocalPath='" + userPhotoLocalPath + '\'' +
                ", roomPhotoLocalPath='" + roomPhotoLocalPath + '\'' +
                ", backgroundImgLocalPath='" + backgroundImgLocalPath + '\'' +
                '}';
    }
}
