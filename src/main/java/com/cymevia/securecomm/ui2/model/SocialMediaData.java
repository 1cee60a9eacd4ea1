package com.cymevia.securecomm.ui2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.db.data.PostFileBean;

/**
 * Parcelable holder for one social media item. postFileBean is not written to the parcel, so it is
 * null on any copy rebuilt from a parcel.
 */
public class SocialMediaData implements Parcelable {

    public int image;
    public String name;
    public String brief;
    /**
     * Nullable on purpose. writeValue and readValue keep null across parceling, which writeInt
     * could not.
     */
    public Integer counter = null;
    public String imgPath;

    public long noteId;
    public String imageUrl;
    public String videoUrl;

    public PostFileBean postFileBean;

    public SocialMediaData(long noteId) {
        this.noteId = noteId;
    }

    public SocialMediaData() {

    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side without
     * the other shifts every later field.
     */
    protected SocialMediaData(Parcel in) {
        image = in.readInt();
        name = in.readString();
        brief = in.readString();
        counter = (Integer) in.readValue(Integer.class.getClassLoader());
        imgPath = in.readString();
        noteId = in.readLong();
        imageUrl = in.readString();
        videoUrl = in.readString();

    }

    public static final Creator<SocialMediaData> CREATOR = new Creator<SocialMediaData>() {
        @Override
        public SocialMediaData createFromParcel(Parcel in) {
            return new SocialMediaData(in);
        }

        @Override
        public SocialMediaData[] newArray(int size) {
            return new SocialMediaData[size];
        }
    };

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public PostFileBean getPostFileBean() {
        return postFileBean;
    }

    public void setPostFileBean(PostFileBean postFileBean) {
        this.postFileBean = postFileBean;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // A null postFileBean prints as an empty string rather than "null".
        String pfb = "";
        if (postFileBean != null) {
            pfb = postFileBean.toString();
        }

        return "SocialMediaData{" +
                "image=" + image +
                ", name='" + name + '\'' +
                ", brief='" + brief + '\'' +
                ", counter=" + counter +
                ", imgPath='" + imgPath + '\'' +
                ", noteId=" + noteId +
                ", imageUrl='" + imageUrl + '\'' +
                ", videoUrl='" + videoUrl + '\'' +
                ", postFileBean=" + pfb +
                '}';
    }

    /**
     * The write order must match the Parcel constructor: image, name, brief, counter, imgPath,
     * noteId, imageUrl, videoUrl.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(image);
        dest.writeString(name);
        dest.writeString(brief);
        dest.writeValue(counter);
        dest.writeString(imgPath);
        dest.writeLong(noteId);
        dest.writeString(imageUrl);
        dest.writeString(videoUrl);
    }
}
