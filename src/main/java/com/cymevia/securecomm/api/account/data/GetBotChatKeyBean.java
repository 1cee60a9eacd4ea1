/*
 * Reads a status, a key version and an encoded chat key from a JSON object through
 * parseFromJsonObject; getters expose them, and there are no setters.
 */
package com.cymevia.securecomm.api.account.data;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBotChatKeyBean {

    private int status;
    private int keyVer;
    private String encodedChatKey;

    public int getStatus() {
        return status;
    }

    public int getKeyVer() {
        return keyVer;
    }

    public String getEncodedChatKey() {
        return encodedChatKey;
    }

    /**
     * Absent keys leave fields unchanged. A value of the wrong type ends parsing with a printed
     * stack trace, keeping earlier fields and skipping later ones.
     */
    public void parseFromJsonObject(JSONObject jsonObject) {
        try {
            if (jsonObject.has("status")) {
                status = jsonObject.getInt("status");
            }
            if (jsonObject.has("keyVer")) {
                keyVer = jsonObject.getInt("keyVer");
            }
            if (jsonObject.has("chatKey")) {
                encodedChatKey = jsonObject.getString("chatKey");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
