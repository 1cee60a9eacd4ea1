package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable record for a file attached to a note. The constructor leaves filePath null and
 * isUnZipFail false until their setters are called.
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

    public PostFileBean(long noteId, String objectId, long creatorId, String filename, long size, long createTime) {
        this.noteId = noteId;
        this.objectId = objectId;
        this.creatorId = creatorId;
        this.filename = filename;
        this.size = size;
        this.createTime = createTime;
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
        // Returns 0 because the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.noteId);
        dest.writeString(this.objectId);
        dest.writeLong(this.creatorId);
        dest.writeString(this.filename);
        dest.writeLong(this.size);
        dest.writeLong(this.createTime);
        dest.writeString(this.filePath);
        // The boolean goes out as one byte, 1 or 0. The reader treats any nonzero byte as true.
        dest.writeByte(this.isUnZipFail ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. isUnZipFail is last, as a single
     * byte.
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
    }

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
        return "PostFileBean{" +
                "noteId=" + noteId +
                ", objectId='" + objectId + '\'' +
                ", creatorId=" + creatorId +
                ", filename='" + filename + '\'' +
                ", size=" + size +
                ", createTime=" + createTime +
                ", filePath='" + filePath + '\'' +
                '}';
    }
}
