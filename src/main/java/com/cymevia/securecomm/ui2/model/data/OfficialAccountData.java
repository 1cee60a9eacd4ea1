package com.cymevia.securecomm.ui2.model.data;

import org.json.JSONObject;

/**
 * One recommended official (bot) account, or a category section header.
 */
public class OfficialAccountData {
    private String name;
    private String displayName;
    private String photo;

    private String categoryTitle;
    private int categoryCount;

    public boolean section = false;

    /**
     * Builds an account entry from server JSON. Missing keys fall back to "" through optString, so
     * no field is left null.
     */
    public OfficialAccountData(JSONObject jsonObject) {
        // Runs before parsing so that an exception partway through leaves the remaining fields at
        // their defaults.
        init();
        try {
            name = jsonObject.optString("name");
            displayName = jsonObject.optString("displayName");
            photo = jsonObject.optString("photo");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        name = "";
        displayName = "";
        photo = "";
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhoto() {
        return photo;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public int getCategoryCount() {
        return categoryCount;
    }
}
