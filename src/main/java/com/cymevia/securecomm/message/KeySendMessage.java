/*
 * Send envelope from SendMessageBean that carries a KeyMessagePayload. Parceling writes the
 * superclass fields first and the payload after them, and the Parcel constructor reads them back
 * in that order. For JSON, the superclass reads the envelope, and the payload text from
 * getPayload() is parsed into a new KeyMessagePayload. On output, payload.toString() is handed to
 * the superclass as the payload text.
 */
package com.cymevia.securecomm.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.ui.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class KeySendMessage extends SendMessageBean implements Parcelable {

    private final static String TAG = DataSendMessage.class.getName();

    private KeyMessagePayload payload;

    public KeySendMessage() {
    }

    /**
     * The superclass must read first, mirroring writeToParcel, or the payload would read from the
     * wrong offset.
     */
    private KeySendMessage(Parcel in) {
        super(in);
        payload = in.readParcelable(KeyMessagePayload.class.getClassLoader());
    }

    KeySendMessage(String topic,
                   int type,
                   String echo,
                   KeyMessagePayload payload) {
        super(topic, type, echo);
        this.payload = payload;
        Log.i(TAG, TAG + ": " + toString());
    }

    public KeySendMessage(long localId,
                          int type,
                          String echo,
                          KeyMessagePayload payload,
                          boolean isGroup) {
        super(localId, type, echo, isGroup);
        this.payload = payload;
        Log.i(TAG, TAG + ": " + toString());
    }

    public static final Creator<KeySendMessage> CREATOR = new Creator<KeySendMessage>() {
        @Override
        public KeySendMessage createFromParcel(Parcel in) {
            return new KeySendMessage(in);
        }

        @Override
        public KeySendMessage[] newArray(int size) {
            return new KeySendMessage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(payload, flags);
    }

    public KeyMessagePayload getKeyMessagePayload() {
        return payload;
    }

    public void setKeyMessagePayload(KeyMessagePayload payload) {
        this.payload = payload;
    }

    @Override
    public void parseFromJsonObject(JSONObject jsonObject) {
        super.parseFromJsonObject(jsonObject);
        try {
            // The new payload is assigned only after this parse succeeds, so text that is not
            // valid JSON leaves the previous payload in place.
            JSONObject payloadObject = new JSONObject(getPayload());

            payload = new KeyMessagePayload();
            payload.parseFromJsonObject(payloadObject);

        } catch (JSONException e) {
            Log.i(TAG, "parseFromJsonObject json error :" + e);
            e.printStackTrace();
        }
    }

    @Override
    public JSONObject parseToJsonObject() {
        // Needs payload set: the no-argument constructor leaves it null until setKeyMessagePayload
        // or parseFromJsonObject runs, and toString needs it too.
        return super.parseToJsonObject(payload.toString());
    }

    @Override
    public String toString() {
        return super.toString() + "', payload=" + payload.toString() + "}";
    }

}
