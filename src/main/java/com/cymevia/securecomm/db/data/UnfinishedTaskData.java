/*
 * Stores a pending task as its id, a numeric control type and a string payload, and passes it
 * between Android components as a Parcelable. The parcel holds taskId as a long, controlType as an
 * int and payload as a string, in that order, and the private Parcel constructor reads them back
 * in the same order. A new field has to be added at the same position on both sides.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

public class UnfinishedTaskData implements Parcelable {
    private long taskId;
    private int controlType;
    /**
     * Kept as an opaque string; this class never parses or checks it.
     */
    private String payload;

    public UnfinishedTaskData(long taskId, int controlType, String payload) {
        this.taskId = taskId;
        this.controlType = controlType;
        this.payload = payload;
    }

    public long getTaskId() {
        return this.taskId;
    }

    public void setTaskId(long taskId){
        this.taskId = taskId;
    }

    public int getControlType() {
        return controlType;
    }

    public void setControlType(int controlType){
        this.controlType = controlType;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload){
        this.payload = payload;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.taskId);
        parcel.writeInt(this.controlType);
        parcel.writeString(this.payload);
    }

    public static final Creator<UnfinishedTaskData> CREATOR = new Creator<UnfinishedTaskData>() {
        @Override
        public UnfinishedTaskData createFromParcel(Parcel in) {
            return new UnfinishedTaskData(in);
        }

        @Override
        public UnfinishedTaskData[] newArray(int size) {
            return new UnfinishedTaskData[size];
        }
    };

    /**
     * Private, so code outside this class can rebuild an instance from a parcel only through
     * CREATOR.
     */
    private UnfinishedTaskData(Parcel in) {
        this.taskId = in.readLong();
        this.controlType = in.readInt();
        this.payload = in.readString();
    }

    @Override
    public String toString() {
        return "UnfinishedTaskData{" +
                "taskId=" + taskId +
                ", controlType=" + controlType +
                ", payload='" + payload + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
