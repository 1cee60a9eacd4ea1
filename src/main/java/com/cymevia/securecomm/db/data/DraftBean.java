/*
 * Holds a message draft that is built from JSON and passed between components as a Parcelable. A
 * local JSON gives only the mode and text. A server JSON gives the time, payload, topic and uuid,
 * then decrypts the payload into msg and derives the contact or group from the topic. The Parcel
 * methods copy nine fields in one fixed order.
 */
package com.cymevia.securecomm.db.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import org.json.JSONObject;

public class DraftBean implements Parcelable {


    private String msg;
    private long serverTime;
    private String topic;
    private String payload;
    private boolean isGroup;
    private long groupId;
    private String contactName;
    private int currentMode;
    private String uuid;
    private boolean isSecretBase;
    private String account;//該帳號用來計算群組key

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean group) {
        isGroup = group;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public void setCurrentMode(int currentMode) {
        this.currentMode = currentMode;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean isSecretBase() {
        return isSecretBase;
    }

    public void setSecretBase(boolean secretBase) {
        isSecretBase = secretBase;
    }

    /**
     * local picks which JSON keys are read. account is stored only on the server path, where it
     * selects the secret-base key.
     */
    public DraftBean(JSONObject jsonObject,String account,boolean local) {
        if (local){//來自 local
            // Missing keys fall back to mode 0 and empty text.
            int current = jsonObject.optInt("type", 0);
            String msgStr =jsonObject.optString("text", "");
            this.currentMode = current;
            this.msg = msgStr;
        }else {//來自server
            // serverTime is -1 when absent. Missing strings become "", so the isEmpty check below
            // works without null checks.
            long time = jsonObject.optLong("serverTime", -1);
            String payload =jsonObject.optString("payload", "");
            String topic = jsonObject.optString("topic", "");
            String uuid = jsonObject.optString("uuid", "");
            this.payload = payload;
            this.topic = topic;
            this.serverTime = time;
            this.uuid = uuid;
            this.account = account;
            // Starts empty so that msg stays "" when there is no payload or decryption fails.
            this.msg ="";
            if (!payload.isEmpty()){
                handleDraftInfo();
            }
            // Runs whether or not the payload was decrypted, so isGroup, contactName and groupId
            // are set on every server draft.
            handleTopic();
        }
    }


    private void handleTopic() {
        // Each case reads the second "/"-separated segment. For a message-box topic "x/alice",
        // contactName becomes "alice"; for a secret-base topic it becomes "#secretbase_alice".
        switch (MqttMessageUtil.handleTopic(this.topic)) {
            case SecretBase:
                this.isGroup = false;
                this.contactName = "#secretbase_" + this.topic.split("/")[1];
                break;
            case MessageBox:
                this.isGroup = false;
                this.contactName = this.topic.split("/")[1];
                break;
            case GroupMessageBox:
            case AnonymousMessageBox:
                this.isGroup = true;
                // A non-numeric segment makes parseLong throw out of the constructor, because
                // nothing here catches it.
                this.groupId = Long.parseLong(this.topic.split("/")[1]);
                break;
            default:
                this.isGroup = true;
                // Unrecognised topics are treated as groups with groupId -1.
                this.groupId = -1;
                break;
        }
    }

    private void handleDraftInfo() {
        try {
            JSONObject jsb = new JSONObject(payload);
            int hashType = jsb.optInt("hash_type", -1);
            String hashContentKey = jsb.optString("hash_content_key");
            String hashContent = jsb.optString("hash_content");
            // Only hash_type 6 with a non-empty hash_content_key is decrypted. Any other payload
            // leaves msg as "".
            if (hashType == 6) {
                if (!hashContentKey.isEmpty()) {
                    // The key list is looked up under the account's secret-base name, not under
                    // the topic's contact.
                    String secretBaseName = "#secretbase_" + account;
                    String secList = DataManager.getInstance()
                            .getGroupAesKey(Tools.getTxtNum(secretBaseName));
                    // keyShuffle's result supplies the AES key in element 0 and the IV in element
                    // 1, both as hex strings.
                    String[] group_keys = SecureKeyUtil.getInstance().keyShuffle(secList, hashContentKey);
                    String aesKey = group_keys[0];
                    String iv = group_keys[1];
                    setMsg(SecureKeyUtil.getInstance().decryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(aesKey), SecureKeyUtil.getInstance().convertHexStringToByte(iv), hashContent));

                }
            }
        }catch (Exception e){
            // Any parse, lookup or decryption failure is only printed, leaving msg empty and
            // letting construction go on to handleTopic.
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

@Override
public void writeToParcel(Parcel dest, int flags) {
    // account and isSecretBase are not written, so a copy read back from a Parcel has account null
    // and isSecretBase false.
    dest.writeLong(this.serverTime);
    dest.writeString(this.topic);
    dest.writeString(this.payload);
    dest.writeString(this.msg);
    dest.writeByte(this.isGroup ? (byte) 1 : (byte) 0);
    dest.writeLong(this.groupId);
    dest.writeString(this.contactName);
    dest.writeInt(this.currentMode);
    dest.writeString(this.uuid);
}

/**
 * Must read in exactly the order writeToParcel writes, just like the Parcel constructor below.
 */
public void readFromParcel(Parcel source) {
    this.serverTime = source.readLong();
    this.topic = source.readString();
    this.payload = source.readString();
    this.msg = source.readString();
    this.isGroup = source.readByte() != 0;
    this.groupId = source.readLong();
    this.contactName = source.readString();
    this.currentMode = source.readInt();
    this.uuid = source.readString();
}

protected DraftBean(Parcel in) {
    this.serverTime = in.readLong();
    this.topic = in.readString();
    this.payload = in.readString();
    this.msg = in.readString();
    this.isGroup = in.readByte() != 0;
    this.groupId = in.readLong();
    this.contactName = in.readString();
    this.currentMode = in.readInt();
    this.uuid = in.readString();
}

/**
 * Recreates drafts through the Parcel constructor, not through the JSON one.
 */
public static final Parcelable.Creator<DraftBean> CREATOR = new Parcelable.Creator<DraftBean>() {
    @Override
    public DraftBean createFromParcel(Parcel source) {
        return new DraftBean(source);
    }

    @Override
    public DraftBean[] newArray(int size) {
        return new DraftBean[size];
    }
};
}
