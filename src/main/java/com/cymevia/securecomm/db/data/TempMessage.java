/*
 * Holds a message text with an id and a topic and passes it between Android components as a
 * Parcelable. The parcel holds id, topic and message in that order, and the private Parcel
 * constructor reads them back the same way.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class TempMessage implements Parcelable{
    private long id;
    private String topic;
    private String message;

    public TempMessage(long id, String topic, String message) {
        this.id = id;
        this.topic = topic;
        this.message = message;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id){
        this.id = id;
    }

    public String getTopic() {
        return topic;
    }

    /**
     * Updates topic; it is the only setter for that field.
     */
    public void setTop(String topic){
        this.topic = topic;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message){
        this.message = message;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.id);
        parcel.writeString(this.topic);
        parcel.writeString(this.message);
    }

    public static final Creator<TempMessage> CREATOR = new Creator<TempMessage>() {
        @Override
        public TempMessage createFromParcel(Parcel in) {
            return new TempMessage(in);
        }

        @Override
        public TempMessage[] newArray(int size) {
            return new TempMessage[size];
        }
    };

    /**
     * Restores the fields in the order writeToParcel wrote them; a field added on one side must be
     * added at the same position on the other.
     */
    private TempMessage(Parcel in) {
        this.id = in.readLong();
        this.topic = in.readString();
        this.message = in.readString();

    }

    @Override
    public String toString() {
        return "{id="+id+"; topic="+topic+"; message="+message+";";
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
