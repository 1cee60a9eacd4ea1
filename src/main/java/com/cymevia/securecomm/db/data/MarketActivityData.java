/*
 * Public-field record of a market activity read from server JSON. The JSON constructor sets empty
 * defaults via init, then reads every key with throwing getters; the first missing or mistyped key
 * silently ends parsing.
 */
package com.cymevia.securecomm.db.data;

import org.json.JSONObject;

public class MarketActivityData {
    public long id;
    public String name;
    public String info;
    public long startTime;
    public String tip;
    public long endTime;
    public String imageUrl;
    public int openWebsite;
    public String website;

    public MarketActivityData(long id, String name, String info, long startTime, String tip, long endTime) {
    }

    /**
     * Skips init, so the string fields stay null rather than "".
     */
    public MarketActivityData() {
    }

    public MarketActivityData(JSONObject jsonObject){
        init();

        try {
            //  "id", "name", "info", "tip", "startTime", "endTime"
            id = jsonObject.getLong("id");
            name = jsonObject.getString("name");
            info = jsonObject.getString("info");
            tip = jsonObject.getString("tip");
            imageUrl = jsonObject.getString("imageUrl");
            openWebsite = jsonObject.getInt("openWebsite");
            website = jsonObject.getString("website");
            startTime = jsonObject.getLong("startTime");
            endTime = jsonObject.getLong("endTime");
        } catch (Exception e){
        }
    }

    private void init() {
        id = 0;
        name = "";
        info = "";
        startTime = 0;
        tip = "";
        endTime = 0;
        imageUrl = "";
        openWebsite = 0;
        website = "";
    }



}
