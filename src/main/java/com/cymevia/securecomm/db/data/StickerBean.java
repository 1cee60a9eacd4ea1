/*
 * Describes one sticker by name, sticker id and the id of the product it belongs to, and turns
 * itself into a JSONObject. There are two JSON forms: the plain one carries only name and
 * stickerId, while getJSON(true) also adds productId.
 */
package com.cymevia.securecomm.db.data;

import org.json.JSONObject;

public class StickerBean {

    private String name;
    private String stickerId;
    private int productId;

    public StickerBean(String name, String stickerId, int productId) {
        this.name = name;
        this.stickerId = stickerId;
        this.productId =productId;
    }

    public String getName() {
        return name;
    }

    public String getStickerId() {
        return stickerId;
    }

    public int getProductId() {
        return productId;
    }

    /**
     * Leaves productId out; StickerProductBean's JSONObject constructor fills it in again from the
     * enclosing product. Any exception is swallowed, so a partly filled object can come back.
     */
    public JSONObject getJSON() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("name", name);
            jObj.put("stickerId", stickerId);
        } catch (Exception ignore) {
        }
        return jObj;
    }

    /**
     * With isMine false, the output is the same as getJSON().
     */
    public JSONObject getJSON(boolean isMine) {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("name", name);
            jObj.put("stickerId", stickerId);

            if (isMine) {
                jObj.put("productId", productId);
            }
        } catch (Exception ignore) {
        }

        return jObj;
    }

    @Override
    public String toString() {
        return "StickerBean{" +
                "name='" + name + '\'' +
                ", stickerId='" + stickerId + '\'' +
                ", productId=" + productId +
                '}';
    }
}
