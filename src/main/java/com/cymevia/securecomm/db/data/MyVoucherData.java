/*
 * Carries one voucher record of nine fields, which can be built from explicit values, from a JSON
 * object or from a Parcel, and is written back to a Parcel in a fixed order. The JSON path first
 * resets every field to a default and then overwrites the fields one key at a time, so a bad key
 * leaves that field and every later one at its default. The Parcel constructor and writeToParcel
 * must list the fields in the same order and with the same types, because Parcel values are read
 * by position, not by name.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class MyVoucherData implements Parcelable {

    private long id;
    private long prizeStoreId;
    private int type;
    private String name;
    private String content;
    private String imgUrl;
    private long createTime;
    private long expireTime;
    private int status;

    public MyVoucherData(long id, long prizeStoreId, int type, String name, String content, String imgUrl, long createTime, long expireTime, int status) {
        this.id = id;
        this.prizeStoreId = prizeStoreId;
        this.type = type;
        this.name = name;
        this.content = content;
        this.imgUrl = imgUrl;
        this.createTime = createTime;
        this.expireTime = expireTime;
        this.status = status;
    }

    /**
     * Never throws for bad input. Any exception is caught, including the one from a null object,
     * and fields past the failing key keep the values init set. For example, if "content" is
     * missing, id, prizeStoreId, type and name are read, while content and imgUrl stay "", both
     * times stay 0 and status stays 1.
     */
    public MyVoucherData(JSONObject object) {
        // Must run before the try block so that fields never reached have defined values. Without
        // it, status would be 0 instead of 1 and the strings would be null.
        init();

        try {
            this.id = object.getLong("id");
            this.prizeStoreId = object.getLong("prizeStoreId");
            this.type = object.getInt("type");
            this.name = object.getString("name");
            this.content = object.getString("content");
            this.imgUrl = object.getString("imgUrl");
            this.createTime = object.getLong("createTime");
            this.expireTime = object.getLong("expireTime");
            this.status = object.getInt("status");
        } catch (Exception e) {
        }
    }

    private void init() {
        id = 0;
        prizeStoreId = 0;
        type = 0;
        name = "";
        content = "";
        imgUrl = "";
        createTime = 0;
        expireTime = 0;
        // Status is the only field whose default is neither zero nor empty.
        status = 1;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getPrizeStoreId() {
        return prizeStoreId;
    }

    public void setPrizeStoreId(long prizeStoreId) {
        this.prizeStoreId = prizeStoreId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public static final Creator<MyVoucherData> CREATOR = new Creator<MyVoucherData>() {
        @Override
        public MyVoucherData createFromParcel(Parcel in) {
            return new MyVoucherData(in);
        }

        @Override
        public MyVoucherData[] newArray(int size) {
            return new MyVoucherData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes in exactly the order the Parcel constructor reads: long, long, int, three strings,
     * long, long, int. A change on one side needs the same change on the other.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(prizeStoreId);
        dest.writeInt(type);
        dest.writeString(name);
        dest.writeString(content);
        dest.writeString(imgUrl);
        dest.writeLong(createTime);
        dest.writeLong(expireTime);
        dest.writeInt(status);
    }

    /**
     * Reads the values writeToParcel wrote, in the same order. Unlike the JSON path it sets no
     * defaults, so a string written as null stays null.
     */
    public MyVoucherData(Parcel in) {
        id = in.readLong();
        prizeStoreId = in.readLong();
        type = in.readInt();
        name = in.readString();
        content = in.readString();
        imgUrl = in.readString();
        createTime = in.readLong();
        expireTime = in.readLong();
        status = in.readInt();
    }

    @Override
    public String toString() {
        return "MyVoucherData{" +
                "id=" + id +
                ", prizeStoreId=" + prizeStoreId +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", content='" + content + '\'' +
                ", imgUrl='" + imgUrl + '\'' +
                ", createTime=" + createTime +
                ", expireTime=" + expireTime +
                ", status=" + status +
                '}';
    }
}
