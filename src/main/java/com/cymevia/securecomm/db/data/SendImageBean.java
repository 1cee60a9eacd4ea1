/*
 * Groups the image files, the zip password and the message id for sending images to either one
 * contact or one group. Each constructor fills in one recipient and leaves the other null, so
 * whichever getter returns non-null shows the kind of send. The array is stored by reference, not
 * copied.
 */
package com.cymevia.securecomm.db.data;

import java.io.File;

public class SendImageBean {
    /**
     * Direct-chat form: groupInfo stays null.
     */
    public SendImageBean(Contact contact, File[] images, String zipPassword, long messageId) {
        this.contact = contact;
        this.images = images;
        this.zipPassword = zipPassword;
        this.messageId = messageId;
    }

    /**
     * Group form: contact stays null.
     */
    public SendImageBean(GroupInfo info, File[] images, String zipPassword, long messageId) {
        this.groupInfo = info;
        this.images = images;
        this.zipPassword = zipPassword;
        this.messageId = messageId;
    }

    private Contact contact;

    private GroupInfo groupInfo;

    private File[] images;

    private String zipPassword;

    private long messageId;

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public GroupInfo getGroupInfo() {
        return groupInfo;
    }

    public void setGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    public File[] getImages() {
        return images;
    }

    public void setImages(File[] images) {
        this.images = images;
    }

    public String getZipPassword() {
        return zipPassword;
    }

    public void setZipPassword(String zipPassword) {
        this.zipPassword = zipPassword;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }
}
