/*
 * Holds one task: its prize, its time values and a list of MissionItem entries. An item can be
 * built empty, from a JSON object or from a Parcel, and init() supplies the defaults for the first
 * two. The JSON constructor assigns fields one after another, so an exception keeps the fields
 * read before it and leaves the rest at their defaults. writeToParcel and the Parcel constructor
 * must use the same field order, with imgUrl before the mission list in both.
 */
package com.cymevia.securecomm.ui2.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskItem implements Parcelable {
    private long taskId;
    private String title;
    private long prizeAmount;
    private int prizeUnit;
    private long collectionTime;
    private long startTime;
    private long endTime;
    private ArrayList<MissionItem> missions;
    private String imgUrl;

    public TaskItem() {
        init();
    }

    /**
     * Any missing required key throws and is caught at the end. For example, if "startTime" is
     * absent, taskId through collectionTime keep their parsed values, while startTime, endTime,
     * imgUrl and missions stay at the init() defaults.
     */
    public TaskItem(JSONObject jsonObject) {
        init();
        try {
            taskId = jsonObject.getLong("taskId");
            title = jsonObject.getString("title");
            prizeAmount = jsonObject.getLong("prizeAmount");
            prizeUnit = jsonObject.getInt("prizeUnit");
            collectionTime = jsonObject.getLong("collectionTime");
            startTime = jsonObject.getLong("startTime");
            endTime = jsonObject.getLong("endTime");
            // imgUrl is optional and falls back to an empty string instead of throwing.
            imgUrl = jsonObject.optString("imgUrl", "");
            // The missions key is optional, and without it the list from init() stays empty. If
            // one element fails to parse, the missions added before it stay in the list.
            if (jsonObject.has("missions")) {
                JSONArray missionsJSONArray = jsonObject.getJSONArray("missions");
                for (int i = 0; i < missionsJSONArray.length(); i++) {
                    MissionItem missionObj = new MissionItem(missionsJSONArray.getJSONObject(i));
                    this.missions.add(missionObj);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * taskId starts at -1 rather than 0. missions gets a new list so that add() in the JSON
     * constructor has a list to add to.
     */
    private void init() {
        taskId = -1;
        title = "";
        prizeAmount = 0;
        prizeUnit = 0;
        collectionTime = 0;
        startTime = 0;
        endTime = 0;
        imgUrl = "";
        this.missions = new ArrayList<>();
    }

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getPrizeAmount() {
        return prizeAmount;
    }

    public void setPrizeAmount(long prizeAmount) {
        this.prizeAmount = prizeAmount;
    }

    public int getPrizeUnit() {
        return prizeUnit;
    }

    public void setPrizeUnit(int prizeUnit) {
        this.prizeUnit = prizeUnit;
    }

    public long getCollectionTime() {
        return collectionTime;
    }

    public void setCollectionTime(long collectionTime) {
        this.collectionTime = collectionTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this item.
     */
    public ArrayList<MissionItem> getMissions() {
        return missions;
    }

    /**
     * Stores the caller's list by reference, not a copy.
     */
    public void setMissions(ArrayList<MissionItem> missions) {
        this.missions = missions;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    @Override
    public String toString() {
        return "TaskItem{" +
                "taskId=" + taskId +
                ", title='" + title + '\'' +
                ", prizeAmount=" + prizeAmount +
                ", prizeUnit=" + prizeUnit +
                ", collectionTime=" + collectionTime +
                ", startTime=" + startTime +
                ", endTime=" + endTime +
                ", missions=" + missions +
                ", imgUrl='" + imgUrl + '\'' +
                '}';
    }

    /**
     * Returns 0 because the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in the Parcel constructor, or every later field is
     * read wrongly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(taskId);
        dest.writeString(title);
        dest.writeLong(prizeAmount);
        dest.writeInt(prizeUnit);
        dest.writeLong(collectionTime);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeString(imgUrl);
        dest.writeTypedList(missions);
    }

    /**
     * Android uses this to rebuild TaskItem objects and arrays from a Parcel. It hands single
     * items to the protected Parcel constructor.
     */
    public static final Creator<TaskItem> CREATOR = new Creator<TaskItem>() {
        @Override
        public TaskItem createFromParcel(Parcel in) {
            return new TaskItem(in);
        }

        @Override
        public TaskItem[] newArray(int size) {
            return new TaskItem[size];
        }
    };

    /**
     * Reads in the order writeToParcel wrote and does not call init(), so every field comes from
     * the parcel. Missions are rebuilt through MissionItem.CREATOR.
     */
    protected TaskItem(Parcel in) {;
        taskId = in.readLong();
        title = in.readString();
        prizeAmount = in.readLong();
        prizeUnit = in.readInt();
        collectionTime = in.readLong();
        startTime = in.readLong();
        endTime = in.readLong();
        imgUrl = in.readString();
        missions = in.createTypedArrayList(MissionItem.CREATOR);
    }
}
