/*
 * Holds one mission's id, content text, a completed count and a goal number, filled from a JSON
 * object, from a Parcel, or left empty. The JSON constructor runs init first and then reads all
 * four keys with methods that throw when a key is missing. A partial JSON therefore keeps the
 * values read before the failing key and init defaults for the rest. The Parcel path writes and
 * reads the fields in one fixed order.
 */
package com.cymevia.securecomm.ui2.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class MissionItem implements Parcelable {

    public static final Creator<MissionItem> CREATOR = new Creator<MissionItem>() {

        @Override
        public MissionItem createFromParcel(Parcel parcel) {
            return new MissionItem(parcel);
        }

        @Override
        public MissionItem[] newArray(int size) {
            return new MissionItem[size];
        }
    };
    private long missionId;
    private String content;
    private int completeCount;
    private int goalNumber;

    public MissionItem(JSONObject inputJsonObject) {

        init();

        try {

            // Example: JSON lacking "completeCount" sets missionId and content, then throws,
            // leaving completeCount and goalNumber at 0.
            this.missionId      = inputJsonObject.getLong("missionId");
            this.content        = inputJsonObject.getString("content");
            this.completeCount  = inputJsonObject.getInt("completeCount");
            this.goalNumber     = inputJsonObject.getInt("goalNumber");

        } catch (Exception exception) {

            exception.printStackTrace();
        }
    }

    private void init() {

        // -1 marks an id that was never read from JSON; the no-argument constructor skips init, so
        // there missionId starts at 0 instead.
        this.missionId      = -1;
        this.content        = "";
        this.completeCount  = 0;
        this.goalNumber     = 0;
    }

    public long getMissionId() {
        return missionId;
    }

    public void setMissionId(long missionId) {
        this.missionId = missionId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getCompleteCount() {
        return completeCount;
    }

    public void setCompleteCount(int completeCount) {
        this.completeCount = completeCount;
    }

    public int getGoalNumber() {
        return goalNumber;
    }

    public void setGoalNumber(int goalNumber) {
        this.goalNumber = goalNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "MissionItem{" +
                "missionId=" + missionId +
                ", content='" + content + '\'' +
                ", completeCount=" + completeCount +
                ", goalNumber=" + goalNumber +
                '}';
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.missionId);
        parcel.writeString(this.content);
        parcel.writeInt(this.completeCount);
        parcel.writeInt(this.goalNumber);
    }

    public MissionItem() {
    }

    /**
     * Must read in the order that writeToParcel writes: long, string, int, int.
     */
    protected MissionItem(Parcel parcel) {

        this.missionId      = parcel.readLong();
        this.content        = parcel.readString();
        this.completeCount  = parcel.readInt();
        this.goalNumber     = parcel.readInt();
    }

}
