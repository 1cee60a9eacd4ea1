package com.cymevia.securecomm.ui2.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.db.data.PostFileBean;

/**
 * Parcelable holder for one image (a local path and its note id) shown in post, kanban and gallery
 * screens. postFileBean is not written to the parcel, so it is null on any copy rebuilt from a
 * parcel.
 */
public class Image implements Parcelable {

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

    public Image(long noteId) {
        this.noteId = noteId;
    }

    public Image() {

    }


    /**
     * Reads fields in exactly the order writeToParcel writes them. Reordering either side without
     * the other shifts every later field.
     */
    protected Image(Parcel in) {
        image = in.readInt();
        name = in.readString();
        brief = in.readString();
        counter = (Integer) in.readValue(Integer.class.getClassLoader());
        imgPath = in.readString();
        noteId = in.readLong();
        imageUrl = in.readString();
        videoUrl = in.readString();

    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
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

        return "Image{" +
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
