/*
 * Holds one market activity entry (id, title, website flag, website and image URL) and moves it
 * between Android components as a Parcelable. writeToParcel and the protected Parcel constructor
 * handle the five fields in the same order. The static CREATOR, also returned by getCREATOR,
 * rebuilds instances from a Parcel.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class MarketActivityBean implements Parcelable {
    private long id;
    private String title;
    /**
     * Travels as a full int in the parcel, so any value, not only 0 or 1, survives the round trip.
     */
    private int openWebsite;
    private String website;
    private String imageUrl;

    public MarketActivityBean(long id, String title, int openWebsite, String website, String imageUrl) {
        this.id = id;
        this.title = title;
        this.openWebsite = openWebsite;
        this.website = website;
        this.imageUrl = imageUrl;
    }

    @Override
    public String toString() {
        // String fields are quoted, and a null one prints as 'null'.
        return "MarketActivityBean{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", openWebsite=" + openWebsite +
                ", website='" + website + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                '}';
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getOpenWebsite() {
        return openWebsite;
    }

    public void setOpenWebsite(int openWebsite) {
        this.openWebsite = openWebsite;
    }

    public static Creator<MarketActivityBean> getCREATOR() {
        // Returns the same static instance as the CREATOR field.
        return CREATOR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is long, string, int, string, string; the Parcel constructor below must mirror it
        // exactly.
        dest.writeLong(this.id);
        dest.writeString(this.title);
        dest.writeInt(this.openWebsite);
        dest.writeString(this.website);
        dest.writeString(this.imageUrl);
    }

    protected MarketActivityBean(Parcel in) {
        this.id = in.readLong();
        this.title = in.readString();
        this.openWebsite = in.readInt();
        this.website = in.readString();
        this.imageUrl = in.readString();
    }

    public static final Creator<MarketActivityBean> CREATOR = new Creator<MarketActivityBean>() {
        @Override
        public MarketActivityBean createFromParcel(Parcel source) {
            return new MarketActivityBean(source);
        }

        @Override
        public MarketActivityBean[] newArray(int size) {
            return new MarketActivityBean[size];
        }
    };
}
