/*
 * One row of an official chat room recommendation list, either a category header or a chat room.
 * The header constructor sets only the category title and a zero count, leaving the room fields
 * null or 0. The JSON constructor first resets the room fields to "" and 0, then overwrites them
 * from the object, so a missing key keeps its default. isGroup is always true, and section is
 * false until it is set.
 */
package com.cymevia.securecomm.ui2.model.data;

import org.json.JSONObject;

public class OfficialChatroomData implements IOfficialRecommendData{
    private long chatroomId;
    private int memberCount;
    private String photoKey;
    private String title;
    private String backgroundImg;
    private String introduction;
    private String qrCodeToken;

    private String categoryTitle;
    private int categoryCount;

    /**
     * Public and false by default, even for rows built with the header constructor, so a header
     * row must be marked through setSection or this field.
     */
    public boolean section = false;

    /**
     * Builds a header row: only categoryTitle is set, and the room strings stay null rather than
     * "".
     */
    public OfficialChatroomData(String categoryTitle) {
        this.categoryTitle = categoryTitle;
        this.categoryCount = 0;
    }

    /**
     * Builds a room row from a JSON object with opt lookups, so a missing key leaves the init
     * default. For example, an object holding only title "A" yields chatroomId 0 and memberCount
     * 0. A null jsonObject throws inside the try, is caught, and leaves every field at its init
     * value. The token is read from the key "qrcodeToken".
     */
    public OfficialChatroomData(JSONObject jsonObject) {
        init();
        try {
            chatroomId = jsonObject.optLong("chatroomId");
            title = jsonObject.optString("title");
            photoKey = jsonObject.optString("photoKey");
            backgroundImg = jsonObject.optString("backgroundImg");
            introduction = jsonObject.optString("introduction");
            memberCount = jsonObject.optInt("memberCount");
            qrCodeToken = jsonObject.optString("qrcodeToken");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called before the JSON reads so that fields absent from the object are "" or 0 rather than
     * null. The category fields are left untouched.
     */
    private void init() {
        title = "";
        photoKey = "";
        backgroundImg = "";
        introduction = "";

        chatroomId = 0;
        memberCount = 0;

        qrCodeToken = "";
    }

    @Override
    public String getCategoryTitle() {
        return categoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    @Override
    public int getCategoryCount() {
        return categoryCount;
    }

    public void setCategoryCount(int categoryCount) {
        this.categoryCount = categoryCount;
    }

    @Override
    public String getPhotoKey() {
        return photoKey;
    }

    public void setPhotoKey(String photoKey) {
        this.photoKey = photoKey;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBackgroundImg() {
        return backgroundImg;
    }

    public void setBackgroundImg(String backgroundImg) {
        this.backgroundImg = backgroundImg;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    @Override
    public boolean isSection() {
        return section;
    }

    public void setSection(boolean section) {
        this.section = section;
    }

    public long getChatroomId() {
        return chatroomId;
    }

    public void setChatroomId(long chatroomId) {
        this.chatroomId = chatroomId;
    }

    @Override
    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public String getQrCodeToken() {
        return qrCodeToken;
    }

    public void setQrCodeToken(String qrCodeToken) {
        this.qrCodeToken = qrCodeToken;
    }

    /**
     * Every instance, headers included, reports itself as a group.
     */
    @Override
    public boolean isGroup() {
        return true;
    }

}
