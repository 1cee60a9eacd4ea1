/*
 * Carries an outgoing message whose payload is a typed SendDataMessagePayload rather than a plain
 * string, leaving topic, type, id and status to SendMessageBean. JSON and Parcel conversion both
 * run the superclass step first and then handle the payload. Writing a Parcel appends the payload
 * after the superclass fields; reading JSON takes the raw payload string the superclass parsed and
 * turns it into the typed object.
 */
package com.cymevia.securecomm.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.ui.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSendMessage extends SendMessageBean implements Parcelable {

    private static final String TAG = DataSendMessage.class.getName();

    /**
     * Set by the constructors, the setter or parseFromJsonObject; getPayload, toString and
     * parseToJsonObject all read it through its toString.
     */
    private SendDataMessagePayload payload;

    public DataSendMessage() {
    }

    DataSendMessage(String topic, int type, String pushContent, SendDataMessagePayload payload) {
        super(topic, type, pushContent);
        this.payload = payload;
        Log.i(TAG, TAG + ": " + toString());
    }

    public DataSendMessage(long id, int status, String topic, SendDataMessagePayload payload, boolean isUTF8Decoded) {
        super(id, status, topic, isUTF8Decoded);
        this.payload = payload;
        Log.i(TAG, TAG + ": " + toString());
    }

    /**
     * As above, but a message to an anonymous group (isAnonymous) goes to the group's
     * "anonymous/<id>/MessageBox" topic, where anonymous group messages arrive, instead of the
     * chatroom one.
     */
    public DataSendMessage(long id, int status, String topic, SendDataMessagePayload payload, boolean isUTF8Decoded, boolean isAnonymous) {
        this(id, status, topic, payload, isUTF8Decoded);
        if (isAnonymous) {
            setTopic(String.format("anonymous/%s/MessageBox", topic));
        }
    }

    /**
     * Reads the superclass fields first and then the payload, the same order writeToParcel writes
     * them; changing one side without the other misreads the parcel.
     */
    private DataSendMessage(Parcel in) {
        super(in);
        this.payload = in.readParcelable(SendDataMessagePayload.class.getClassLoader());
    }

    @Override
    public String getPayload() {
        return payload.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(payload, flags);
    }

    public SendDataMessagePayload getMessageDataPayload() {
        return payload;
    }

    public void setMessageDataPayload(SendDataMessagePayload payload) {
        this.payload = payload;
    }

    @Override
    public void parseFromJsonObject(JSONObject jObject) {
        super.parseFromJsonObject(jObject);
        try {
            // super.getPayload() is needed because this class overrides getPayload to return the
            // typed payload's string, while here the raw string the superclass parsed is wanted.
            // If that string is not JSON object text, the catch leaves payload at its earlier
            // value.
            JSONObject motPayloadObject = new JSONObject(super.getPayload());
            payload = new SendDataMessagePayload();
            payload.parseFromJsonObject(motPayloadObject);

        } catch (JSONException e) {

            Log.i(TAG, "parseFromJsonObject json error:" + e);
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject parseToJsonObject() {
        // The superclass builds the JSON with this string as its payload, the reverse of
        // parseFromJsonObject.
        return super.parseToJsonObject(payload.toString());
    }

    @Override
    public String toString() {
        return super.toString() + "', payload=" + payload.toString() + "}";
    }

    public static final Creator<DataSendMessage> CREATOR = new Creator<DataSendMessage>() {
        @Override
        public DataSendMessage createFromParcel(Parcel in) {
            return new DataSendMessage(in);
        }

        @Override
        public DataSendMessage[] newArray(int size) {
            return new DataSendMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
