/*
 * Holds bot status, key version, account id, display name, photo key and account name, filled from
 * a JSON object by parseFromJsonObject; the name can also be set with setBotAccountName.
 */
package com.cymevia.securecomm.api.account.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bot info parsed from a JSON response, including the bot's account name.
 */
public class GetBotInfoBean2 {

    private int status;
    private long keyVer;
    private String displayName;
    /**
     * Starts empty, so an absent photo key reads as an empty string; the other string fields stay
     * null.
     */
    private String photoKey = "";
    private long botAccountID;
    private String botAccountName;

    public void setBotAccountName(String botAccountName) {
        this.botAccountName = botAccountName;
    }

    public String getBotAccountName() {
        return botAccountName;
    }

    public int getStatus() {
        return status;
    }

    public long getKeyVer() {
        return keyVer;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhotoKey() {
        return photoKey;
    }

    public long getBotAccountID() {
        return botAccountID;
    }

    public void parseFromJsonObject(JSONObject jsonObject) {
        try {
            if (jsonObject.has("status")) {
                status = jsonObject.getInt("status");
            }
            if (jsonObject.has("keyVer")) {
                keyVer = jsonObject.getLong("keyVer");
            }
            if (jsonObject.has("accountId")) {
                botAccountID = jsonObject.getLong("accountId");
            }
            if (jsonObject.has("displayName")) {
                displayName = jsonObject.getString("displayName");
            }
            if (jsonObject.has("photo")) {
                photoKey = jsonObject.getString("photo");
            }
            // The account name also has a setter, so a later setBotAccountName call replaces the
            // parsed value, and a later parse without the key keeps whatever was set.
            if (jsonObject.has("accountName")) {
                botAccountName = jsonObject.getString("accountName");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
