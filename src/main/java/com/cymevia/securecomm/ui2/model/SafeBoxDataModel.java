/*
 * Mutable record of one safe-box message entry that can travel between Android components as a
 * Parcelable. It holds the sender, text, download status, server and save times and group flag.
 * The Parcel constructor and writeToParcel handle the same fifteen fields in the same order, and
 * CREATOR rebuilds an instance from a Parcel through that constructor. The public no-argument
 * constructor leaves every field at zero, null or false for the setters to fill.
 */
package com.cymevia.securecomm.ui2.model;

import android.os.Parcel;
import android.os.Parcelable;

public class SafeBoxDataModel implements Parcelable{

    private long safeBoxId;
    private int messageType;
    private String sender;
    private String message;
    private int downloadStatus;
    private long globalId;
    private String objectId;
    private long serverTime;
    /**
     * serverTimeStr and saveTimeStr are kept exactly as set and are not derived from serverTime
     * and saveTime. Nothing in this class keeps each pair in step.
     */
    private String serverTimeStr;
    private String saveTimeStr;
    private long saveTime;
    private boolean isGroup;
    private int dataType;
    private String mName;
    private String imgPath;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on one side without the other shifts every later read and corrupts the
     * record. Strings may come back null, because readString returns null for a null written by
     * writeString.
     */
    protected SafeBoxDataModel(Parcel in) {
        safeBoxId = in.readLong();
        messageType = in.readInt();
        sender = in.readString();
        message = in.readString();
        downloadStatus = in.readInt();
        globalId = in.readLong();
        objectId = in.readString();
        serverTime = in.readLong();
        serverTimeStr = in.readString();
        saveTimeStr = in.readString();
        saveTime = in.readLong();
        // The boolean travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        isGroup = in.readByte() != 0;
        dataType = in.readInt();
        mName = in.readString();
        imgPath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(safeBoxId);
        dest.writeInt(messageType);
        dest.writeString(sender);
        dest.writeString(message);
        dest.writeInt(downloadStatus);
        dest.writeLong(globalId);
        dest.writeString(objectId);
        dest.writeLong(serverTime);
        dest.writeString(serverTimeStr);
        dest.writeString(saveTimeStr);
        dest.writeLong(saveTime);
        dest.writeByte((byte) (isGroup ? 1 : 0));
        dest.writeInt(dataType);
        dest.writeString(mName);
        dest.writeString(imgPath);
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no file descriptors.
        return 0;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }



    /**
     * Android unparcels the type through this public static field, which must be named CREATOR.
     * newArray returns an array of nulls for the framework to fill.
     */
    public static final Creator<SafeBoxDataModel> CREATOR = new Creator<SafeBoxDataModel>() {
        @Override
        public SafeBoxDataModel createFromParcel(Parcel in) {
            return new SafeBoxDataModel(in);
        }

        @Override
        public SafeBoxDataModel[] newArray(int size) {
            return new SafeBoxDataModel[size];
        }
    };

    public long getGlobalId() {
        return globalId;
    }

    public void setGlobalId(long globalId) {
        this.globalId = globalId;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public long getSafeBoxId() {
        return safeBoxId;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public void setSafeBoxId(long safeBoxId) {
        this.safeBoxId = safeBoxId;
    }

    public long getSaveTime() {
        return this.saveTime;
    }

    public void setSaveTime(long 	saveTime) {
        this.saveTime = saveTime;
    }

    public String getServerTimeStr() {
        return serverTimeStr;
    }

    public void setServerTimeStr(String serverTimeStr) {
        this.serverTimeStr = serverTimeStr;
    }

    public String getSaveTimeStr() {
        return saveTimeStr;
    }

    public void setSaveTimeStr(String saveTimeStr) {
        this.saveTimeStr = saveTimeStr;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    /**
     * Static accessor that returns the same CREATOR instance.
     */
    public static Parcelable.Creator<SafeBoxDataModel> getCREATOR() {
        return CREATOR;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public SafeBoxDataModel() {
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    /**
     * Lists all fifteen fields in parcel order, with strings in single quotes; a null string shows
     * as 'null'.
     */
    @Override
    public String toString() {
        return "SafeBoxDataModel{" +
                "safeBoxId=" + safeBoxId +
                ", messageType=" + messageType +
                ", sender='" + sender + '\'' +
                ", message='" + message + '\'' +
                ", downloadStatus=" + downloadStatus +
                ", globalId=" + globalId +
                ", objectId='" + objectId + '\'' +
                ", serverTime=" + serverTime +
                ", serverTimeStr='" + serverTimeStr + '\'' +
                ", saveTimeStr='" + saveTimeStr + '\'' +
                ", saveTime=" + saveTime +
                ", isGroup=" + isGroup +
                ", dataType=" + dataType +
                ", mName='" + mName + '\'' +
                ", imgPath='" + imgPath + '\'' +
                '}';
    }
}
