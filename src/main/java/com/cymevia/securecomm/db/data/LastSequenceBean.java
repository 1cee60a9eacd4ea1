/*
 * Carries a topic with its last sequence id and last server time, and passes between Android
 * components as a Parcelable. writeToParcel and the Parcel constructor use the same order: topic
 * string, then sequence id, then server time. CREATOR rebuilds instances through that constructor.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class LastSequenceBean implements Parcelable {
    private String topic;
    private long lastSequenceId;
    private long lastServerTime;// 服务器最新时间


    public LastSequenceBean(String topic, long lastSequenceId, long lastServerTime) {
        this.topic = topic;
        this.lastSequenceId = lastSequenceId;
        this.lastServerTime = lastServerTime;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public long getLastSequenceId() {
        return lastSequenceId;
    }

    public void setLastSequenceId(long lastSequenceId) {
        this.lastSequenceId = lastSequenceId;
    }

    public long getLastServerTime() {
        return lastServerTime;
    }

    public void setLastServerTime(long lastServerTime) {
        this.lastServerTime = lastServerTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor must read in exactly this order; swapping either side shifts the
        // values read back.
        dest.writeString(this.topic);
        dest.writeLong(this.lastSequenceId);
        dest.writeLong(this.lastServerTime);
    }

    protected LastSequenceBean(Parcel in) {
        // readString returns null when null was written, so a null topic survives the round trip.
        this.topic = in.readString();
        this.lastSequenceId = in.readLong();
        this.lastServerTime = in.readLong();
    }

    /**
     * Android uses this static CREATOR to rebuild single instances and to size arrays when
     * unparceling.
     */
    public static final Parcelable.Creator<LastSequenceBean> CREATOR = new Parcelable.Creator<LastSequenceBean>() {
        @Override
        public LastSequenceBean createFromParcel(Parcel source) {
            return new LastSequenceBean(source);
        }

        @Override
        public LastSequenceBean[] newArray(int size) {
            return new LastSequenceBean[size];
        }
    };
}
