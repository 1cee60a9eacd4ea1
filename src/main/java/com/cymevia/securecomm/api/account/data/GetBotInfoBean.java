/*
 * Holds bot details read from a JSON object by parseFromJsonObject: status, key version, account
 * id, display name, photo key, and light and dark background images. The account name is not among
 * the parsed keys and is set only through setBotAccountName.
 */
package com.cymevia.securecomm.api.account.data;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBotInfoBean {

    private int status;
    private long keyVer;
    private String displayName;
    /**
     * The image fields start as empty strings, so an absent key yields an empty string rather than
     * null; displayName and botAccountName stay null when unset.
     */
    private String photoKey = "";
    private long botAccountID;
    private String botAccountName;
    private String backgroundImg = "";
    private String darkBackgroundImg = "";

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

    public String getBackgroundImg() { return backgroundImg; }

    public String getDarkBackgroundImg() { return darkBackgroundImg; }

    /**
     * Each key is read only if it is present. A value of the wrong type throws JSONException,
     * which is printed and stops parsing, so fields after the failing key keep their earlier
     * values.
     */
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
            if (jsonObject.has("backgroundImg")) {
                backgroundImg = jsonObject.getString("backgroundImg");
            }
            if (jsonObject.has("darkBackgroundImg")) {
                darkBackgroundImg = jsonObject.getString("darkBackgroundImg");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
