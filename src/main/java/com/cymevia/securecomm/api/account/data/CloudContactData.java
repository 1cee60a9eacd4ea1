/*
 * Server record of one contact. It is read-only apart from website, which callers can overwrite
 * after parsing. It does not extend DefaultData, so it carries no response message. The fields
 * keep snake_case names while the getters use camelCase.
 */
package com.cymevia.securecomm.api.account.data;

/**
 * One contact as kept on the server. status and block are the contact's own state, not a
 * response status.
 */
public class CloudContactData {
    private String name;
    private long user_id;
    private String nickname;
    private String photo;
    private String website;
    private int text_bubble_color;
    private String display_name;
    private String remark;
    private int status;
    private boolean block;

    public String getName() {
        return name;
    }

    public long getUserId() {
        return user_id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPhoto() {
        return photo;
    }

    public String getWebsite() {
        return website;
    }

    /**
     * The only setter, so website is the one field that can change after the record is built.
     */
    public void setWebsite(String website) {
        this.website = website;
    }

    public int getTextBubbleColor() {
        return text_bubble_color;
    }

    public String getDisplayName() {
        return display_name;
    }

    public String getRemark() {
        return remark;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns the raw flag under the name getBlock rather than isBlock.
     */
    public boolean getBlock() {
        return block;
    }
}
