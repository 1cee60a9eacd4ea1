/*
 * Holds tallies of agree, disagree and heart reactions for a message, converting between them and
 * a JSON record such as {"feedback_type":1,"value":"3,1,0"}. setRecord parses that form and
 * getRecord rebuilds it from the clamped counts. The class is also Parcelable, which carries the
 * raw counts and the type.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Counts may be set negative through the setters, but the getters report them as 0.
 */
public class FeedbackRecordBean implements Parcelable {
    private int agreeCount;
    private int disagreeCount;
    private int heartCount;

    private int feedback_type;

    /**
     * A null string is not checked before isEmpty is called on it.
     */
    public FeedbackRecordBean(String recordStr) {
        setRecord(recordStr);
    }

    /**
     * Resets to zero counts and type 1 before parsing, so an empty string or a failed parse yields
     * that state. Example: value "3,1" gives agree 3, disagree 1 and heart 0. If a piece is not an
     * integer, parsing stops there and the counts already parsed are kept.
     */
    private void setRecord(String recordStr) {
        agreeCount = 0;
        disagreeCount = 0;
        heartCount = 0;

        this.feedback_type = 1;

        if (recordStr.isEmpty()) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(recordStr);

            this.feedback_type = jsonObject.getInt("feedback_type");
            // Positions are fixed: agree, then disagree, then heart. Extra pieces are ignored.
            String[] data = jsonObject.getString("value").split(",");

            if (data.length > 0) agreeCount = Integer.parseInt(data[0]);
            if (data.length > 1) disagreeCount = Integer.parseInt(data[1]);
            if (data.length > 2) heartCount = Integer.parseInt(data[2]);
        } catch (Exception ex) {}
    }

    /**
     * Returns "" unless the type is 1 and some raw count is positive. Example: agree 2, disagree
     * -1 and heart 0 passes the check and yields value "2,0,0" through the clamping getters.
     * All-zero counts give "", which setRecord maps back to all-zero counts.
     */
    public String getRecord() {
        String valueStr = "";

        if (this.feedback_type == 1 && (agreeCount > 0 || disagreeCount > 0 || heartCount > 0)) {
            valueStr += String.valueOf(getAgreeCount()) + ",";
            valueStr += String.valueOf(getDisagreeCount()) + ",";
            valueStr += String.valueOf(getHeartCount());

            try {
                JSONObject recordObj = new JSONObject();
                recordObj.put("feedback_type", this.feedback_type);
                recordObj.put("value", valueStr);

                return recordObj.toString();
            } catch (Exception ex) {}
        }

        return "";
    }

    /**
     * Reads the three counts and the type in writeToParcel order.
     */
    private FeedbackRecordBean(Parcel in) {
        agreeCount = in.readInt();
        disagreeCount = in.readInt();
        heartCount = in.readInt();
        feedback_type = in.readInt();
    }

    /**
     * Clamps only on read; the field keeps the negative value for parceling and for toString.
     */
    public int getAgreeCount() {
        return agreeCount < 0 ? 0 : agreeCount;
    }

    public void setAgreeCount(int count) {
        this.agreeCount = count;
    }

    public int getDisagreeCount() {
        return disagreeCount < 0 ? 0 : disagreeCount;
    }

    public void setDisagreeCount(int count) {
        this.disagreeCount = count;
    }

    public int getHeartCount() {
        return heartCount < 0 ? 0 : heartCount;
    }

    public void setHeartCount(int count) {
        this.heartCount = count;
    }

    public static final Parcelable.Creator<FeedbackRecordBean> CREATOR =
            new Parcelable.Creator<FeedbackRecordBean>() {
                public FeedbackRecordBean createFromParcel(Parcel in) {
                    return new FeedbackRecordBean(in);
                }

                public FeedbackRecordBean[] newArray(int size) {
                    return new FeedbackRecordBean[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Must stay in the read order of the Parcel constructor: the three counts, then the type.
        out.writeInt(agreeCount);
        out.writeInt(disagreeCount);
        out.writeInt(heartCount);
        out.writeInt(feedback_type);
    }

    @Override
    public String toString() {
        // Shows the raw, unclamped counts and omits feedback_type.
        return "{agreeCount=" + agreeCount + "; disagreeCount=" + disagreeCount +
                "; heartCount=" + heartCount + ";}";
    }
}
