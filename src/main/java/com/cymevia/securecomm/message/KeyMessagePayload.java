/*
 * Holds the fields of a key message and moves them across Android Parcels and JSON with snake_case
 * keys. writeToParcel and the private Parcel constructor must handle the same fields in the same
 * order and types. parseFromJsonObject overwrites only the keys present, leaving defaults or
 * earlier values for the rest. parseToJsonObject leaves out display_name when null or empty,
 * hash_type when it is still the unset value -1, and key_owner when empty. toString returns that
 * JSON text, which both field constructors log.
 */
package com.cymevia.securecomm.message;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.ui.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payload of a key message
 */
public class KeyMessagePayload implements Parcelable {

    private static final String TAG = KeyMessagePayload.class.getName();

    /**
     * Sentinels for "unset": fields holding them are left out of the JSON that parseToJsonObject
     * builds.
     */
    public static final String NULL_VALUE_STRING = "";
    public static final int NULL_VALUE_NUMBER = -1;

    /**
     * 用戶 id
     */
    private String userId;

    /**
     * display name
     */
    private String displayName;

    /**
     * type
     */
    private int type;

    /**
     * hashId 雜湊值
     */
    private long hashId;

    /**
     * hashType 加密模式，未設定時為 NULL_VALUE_NUMBER，不寫入 JSON
     */
    private int hashType = NULL_VALUE_NUMBER;

    /**
     * from  發送端裝置
     */
    private int from;

    /**
     * keyOwner，空字串時不寫入 JSON
     */
    private String keyOwner = NULL_VALUE_STRING;

    /**
     * sendTime
     */
    private long sendTime;


    /**
     * uuid
     */

    private String uuid;

    /**
     * Starts from the defaults (hashType -1, keyOwner empty) before parseFromJsonObject fills
     * fields in.
     */
    public KeyMessagePayload() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later field.
     */
    private KeyMessagePayload(Parcel in) {
        userId = in.readString();
        displayName = in.readString();
        type = in.readInt();
        hashId = in.readLong();
        hashType = in.readInt();
        from = in.readInt();
        keyOwner = in.readString();
        sendTime = in.readLong();
        uuid = in.readString();
    }

    public KeyMessagePayload(String userId,
                             String displayName,
                             int type,
                             long hashId,
                             int hashType,
                             int from,
                             String keyOwner,
                             long sendTime,
                             String uuid) {

        this.userId = userId;
        this.displayName = displayName;
        this.type = type;
        this.hashId = hashId;
        this.hashType = hashType;
        this.from = from;
        this.keyOwner = keyOwner;
        this.sendTime = sendTime;
        this.uuid = uuid;

        Log.i(TAG, TAG + ": " + toString());
    }

    /**
     * Leaves hashType at NULL_VALUE_NUMBER, so JSON built from such a payload has no hash_type
     * key; createSaveKeyMessage uses this form.
     */
    KeyMessagePayload(String userId,
                      String displayName,
                      int type,
                      long hashId,
                      int from,
                      String keyOwner,
                      long sendTime,
                      String uuid) {
        this.userId = userId;
        this.displayName = displayName;
        this.type = type;
        this.hashId = hashId;
        this.from = from;
        this.keyOwner = keyOwner;
        this.sendTime = sendTime;
        this.uuid = uuid;

        Log.i(TAG, TAG + ": " + toString());
    }

    /**
     * Rebuilds instances through the private Parcel constructor.
     */
    public static final Creator<KeyMessagePayload> CREATOR = new Creator<KeyMessagePayload>() {
        @Override
        public KeyMessagePayload createFromParcel(Parcel in) {
            return new KeyMessagePayload(in);
        }

        @Override
        public KeyMessagePayload[] newArray(int size) {
            return new KeyMessagePayload[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order here must match the Parcel constructor: three strings and ints as listed, then the
        // longs at their positions.
        dest.writeString(userId);
        dest.writeString(displayName);
        dest.writeInt(type);
        dest.writeLong(hashId);
        dest.writeInt(hashType);
        dest.writeInt(from);
        dest.writeString(keyOwner);
        dest.writeLong(sendTime);
        dest.writeString(uuid);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getHashId() {
        return hashId;
    }

    public void setHashId(long hashId) {
        this.hashId = hashId;
    }

    public int getHashType() {
        return hashType;
    }

    public void setHashType(int hashType) {
        this.hashType = hashType;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public String getKeyOwner() {
        return keyOwner;
    }

    public void setKeyOwner(String keyOwner) {
        this.keyOwner = keyOwner;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * A value of the wrong type throws on its key and skips every later key, and those fields keep
     * their prior values; the exception is only logged.
     */
    public void parseFromJsonObject(JSONObject jsonObject) {
        try {
            if (jsonObject.has("user_id")) {
                this.userId = jsonObject.getString("user_id");
            }
            if (jsonObject.has("display_name")) {
                this.displayName = jsonObject.getString("display_name");
            }
            if (jsonObject.has("type")) {
                this.type = jsonObject.getInt("type");
            }
            if (jsonObject.has("hash_id")) {
                this.hashId = jsonObject.getLong("hash_id");
            }
            if (jsonObject.has("hash_type")) {
                this.hashType = jsonObject.getInt("hash_type");
            }
            if (jsonObject.has("from")) {
                this.from = jsonObject.getInt("from");
            }
            if (jsonObject.has("key_owner")) {
                this.keyOwner = jsonObject.getString("key_owner");
            }
            if (jsonObject.has("send_time")) {
                this.sendTime = jsonObject.getLong("send_time");
            }
            if (jsonObject.has("uuid")) {
                this.uuid = jsonObject.getString("uuid");
            }
        } catch (JSONException e) {
            Log.i(TAG, "parseFromJsonObject json error :" + e);
            e.printStackTrace();
        }
    }

    public JSONObject parseToJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("user_id", this.userId);
            if (displayName != null && !displayName.isEmpty()) {
                jsonObject.put("display_name", this.displayName);
            }
            jsonObject.put("type", this.type);
            jsonObject.put("hash_id", this.hashId);
            // For example, hashType 0 is written, while the default -1 is left out.
            if (this.hashType > KeyMessagePayload.NULL_VALUE_NUMBER) {
                jsonObject.put("hash_type", this.hashType);
            }
            jsonObject.put("from", this.from);
            // A null keyOwner throws here; the catch below takes any Exception, so the result
            // stops before send_time and uuid.
            if (this.keyOwner.length() > 0) {
                jsonObject.put("key_owner", this.keyOwner);
            }
            jsonObject.put("send_time", this.sendTime);
            jsonObject.put("uuid", this.getUuid());

        } catch (Exception e) {
            Log.i(TAG, "parseToJsonObject json error :" + e);
            e.printStackTrace();
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        // Builds the JSON each time, so logging in the constructors pays for a full serialization.
        return parseToJsonObject().toString();
    }

}
