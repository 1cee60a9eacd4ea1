/*
 * Holds one note attachment's identity, size, timestamps and display state, and moves it between
 * Android components as a Parcel. The longer public constructor calls the shorter one, then adds
 * the thumbnail object and the pixel size. Screens then fill in the path, type, URL, password and
 * flags through setters. writeToParcel and the Parcel constructor must list the fifteen fields in
 * the same order, because a Parcel stores no field names.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable record for a file attached to a note. The constructor leaves filePath null and
 * isUnZipFail false until their setters are called. thumbObjId (a video's thumbnail object) and
 * the image size come from the note's file JSON; fileType (0 image, 1 plain file, 2 video) and
 * fileUrl are set by the screens that show the file.
 */
public class PostFileBean implements Parcelable {

    private long noteId;
    private String objectId;
    private long creatorId;
    private String filename;
    private long size;
    private long createTime;
    private String filePath;
    private boolean isUnZipFail;
    /**
     * Starts as an empty string, not null, so a file built with the six-argument constructor
     * reports "" for its thumbnail. The nine-argument constructor overwrites it with whatever it
     * receives, including null.
     */
    private String thumbObjId = "";
    private int imgWidth;
    private int imgHeight;
    private int fileType;
    /**
     * Stays an empty string until setFileUrl is called. The Parcel round trip brings back an empty
     * or null value unchanged.
     */
    private String fileUrl = "";
    /**
     * Every new instance starts with true. Only setNeedShowDeleteBtn or a parcel carrying false
     * turns it off.
     */
    private boolean needShowDeleteBtn = true;
    /**
     * Null until setPassword is called. Parcel writeString and readString carry a null through
     * unchanged.
     */
    private String password;

    public PostFileBean(long noteId, String objectId, long creatorId, String filename, long size, long createTime) {
        this.noteId = noteId;
        this.objectId = objectId;
        this.creatorId = creatorId;
        this.filename = filename;
        this.size = size;
        this.createTime = createTime;
    }

    public PostFileBean(long noteId, String objectId, String thumbObjId, long creatorId, String filename, long size, int imgWidth, int imgHeight, long createTime) {
        // Runs the six-argument constructor first so the shared fields are assigned in one place,
        // then adds the thumbnail object and the image width and height.
        this(noteId, objectId, creatorId, filename, size, createTime);
        this.thumbObjId = thumbObjId;
        this.imgWidth = imgWidth;
        this.imgHeight = imgHeight;
    }

    public String getThumbObjId() {
        return thumbObjId;
    }

    public void setThumbObjId(String thumbObjId) {
        this.thumbObjId = thumbObjId;
    }

    public int getImgWidth() {
        return imgWidth;
    }

    public void setImgWidth(int imgWidth) {
        this.imgWidth = imgWidth;
    }

    public int getImgHeight() {
        return imgHeight;
    }

    public void setImgHeight(int imgHeight) {
        this.imgHeight = imgHeight;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    /**
     * The zip password of the note the file belongs to; null for a file not yet uploaded.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isNeedShowDeleteBtn() {
        return needShowDeleteBtn;
    }

    public void setNeedShowDeleteBtn(boolean needShowDeleteBtn) {
        this.needShowDeleteBtn = needShowDeleteBtn;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isUnZipFail() {
        return isUnZipFail;
    }

    public void setUnZipFail(boolean unZipFail) {
        isUnZipFail = unZipFail;
    }

    public long getNoteId() {
        return noteId;
    }

    public void setNoteId(long noteId) {
        this.noteId = noteId;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes is the wire format. A new field must be appended here and read
        // at the same position in PostFileBean(Parcel), or every later field is read from the
        // wrong offset.
        dest.writeLong(this.noteId);
        dest.writeString(this.objectId);
        dest.writeLong(this.creatorId);
        dest.writeString(this.filename);
        dest.writeLong(this.size);
        dest.writeLong(this.createTime);
        dest.writeString(this.filePath);
        // A boolean is written as one byte, 1 for true and 0 for false.
        dest.writeByte(this.isUnZipFail ? (byte) 1 : (byte) 0);
        dest.writeString(this.thumbObjId);
        dest.writeInt(this.imgWidth);
        dest.writeInt(this.imgHeight);
        dest.writeInt(this.fileType);
        dest.writeString(this.fileUrl);
        dest.writeByte(this.needShowDeleteBtn ? (byte) 1 : (byte) 0);
        dest.writeString(this.password);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. The booleans are single bytes.
     */
    protected PostFileBean(Parcel in) {
        this.noteId = in.readLong();
        this.objectId = in.readString();
        this.creatorId = in.readLong();
        this.filename = in.readString();
        this.size = in.readLong();
        this.createTime = in.readLong();
        this.filePath = in.readString();
        this.isUnZipFail = in.readByte() != 0;
        this.thumbObjId = in.readString();
        this.imgWidth = in.readInt();
        this.imgHeight = in.readInt();
        this.fileType = in.readInt();
        this.fileUrl = in.readString();
        this.needShowDeleteBtn = in.readByte() != 0;
        this.password = in.readString();
    }

    /**
     * Android finds this factory by the field name CREATOR when unparceling, so the name and the
     * static final modifiers must stay as they are.
     */
    public static final Parcelable.Creator<PostFileBean> CREATOR = new Parcelable.Creator<PostFileBean>() {
        @Override
        public PostFileBean createFromParcel(Parcel source) {
            return new PostFileBean(source);
        }

        @Override
        public PostFileBean[] newArray(int size) {
            return new PostFileBean[size];
        }
    };

    @Override
    public String toString() {
        // isUnZipFail, needShowDeleteBtn and password are left out of this text.
        return "PostFileBean{" +
                "noteId=" + noteId +
                ", objectId='" + objectId + '\'' +
                ", creatorId=" + creatorId +
                ", filename='" + filename + '\'' +
                ", size=" + size +
                ", createTime=" + createTime +
                ", filePath='" + filePath + '\'' +
                ", thumbObjId='" + thumbObjId + '\'' +
                ", imgWidth=" + imgWidth +
                ", imgHeight=" + imgHeight +
                ", fileType=" + fileType +
                ", fileUrl='" + fileUrl + '\'' +
                '}';
    }
}
