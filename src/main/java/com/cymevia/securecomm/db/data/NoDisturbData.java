/*
 * Holds one record of seven values: an id, a type, a target string, from and to times, a repeat
 * code and a reply string. It moves that record across a Parcel. The public constructor takes
 * every field, and the private Parcel constructor, reached only through CREATOR, reads the fields
 * back in the order writeToParcel writes them.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class NoDisturbData implements Parcelable {
    private long    id;
    private int     type;
    private String  target;
    private long    time_from;
    private long    time_to;
    private int     repeat;
    private String  auto_reply;

    public NoDisturbData(long id, int type, String target, long time_from, long time_to, int repeat, String auto_reply) {
        this.id         = id;
        this.type       = type;
        this.target     = target;
        this.time_from  = time_from;
        this.time_to    = time_to;
        this.repeat     = repeat;
        this.auto_reply = auto_reply;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTarget() {
        return target;
    }

    public long getTimeFrom() {
        return time_from;
    }

    public long getTimeTo() {
        return time_to;
    }

    public int getRepeat() {
        return repeat;
    }

    public String getAutoReply() {
        return auto_reply;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setTimeFrom(long time_from) {
        this.time_from = time_from;
    }

    public void setTimeTo(long time_to) {
        this.time_to = time_to;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    public void setAutoReply(String auto_reply) {
        this.auto_reply = auto_reply;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The field order here is the contract with the Parcel constructor: long, int, string, long,
     * long, int, string. A new field must go in at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeInt(type);
        dest.writeString(target);
        dest.writeLong(time_from);
        dest.writeLong(time_to);
        dest.writeInt(repeat);
        dest.writeString(auto_reply);
    }

    /**
     * Android uses this to rebuild single instances and arrays when the record is read from a
     * Parcel or Bundle.
     */
    public static final Creator<NoDisturbData> CREATOR = new Creator<NoDisturbData>() {
        @Override
        public NoDisturbData createFromParcel(Parcel in) {
            return new NoDisturbData(in);
        }

        @Override
        public NoDisturbData[] newArray(int size) {
            return new NoDisturbData[size];
        }
    };

    /**
     * Private, so instances built from a Parcel come only through CREATOR. Strings written as null
     * read back as null.
     */
    private NoDisturbData(Parcel in) {
        id = in.readLong();
        type = in.readInt();
        target = in.readString();
        time_from = in.readLong();
        time_to = in.readLong();
        repeat = in.readInt();
        auto_reply = in.readString();
    }
}
