/*
 * Models one sticker product: price, status, collect type, version, buying time, a "local" JSON
 * object and its stickers. It is built from JSON and written back to JSON, and the JSONObject
 * constructor reads the shape that getJSON produces. All fields are read inside one try block, so
 * a missing or mistyped key leaves that field and every later one at its default. In that case the
 * sticker list stays empty or only partly filled.
 */
package com.cymevia.securecomm.db.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerProductBean {

    /**
     * Never null; the constructors fill it and getStickers returns it directly.
     */
    private ArrayList<StickerBean> stickers = new ArrayList<>();

    private int price;
    private JSONObject local;
    private int productId;      //產品id
    private int status;
    private int collectType;
    private long version;
    private long buyingTime;

    /**
     * Reads only the stickers array and takes productId from each sticker entry. Price, status,
     * version and the other product fields stay 0, and local stays null.
     */
    public StickerProductBean(String jsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            JSONArray stickerArr = jsonObj.getJSONArray("stickers");

            for (int i = 0; i < stickerArr.length(); i++) {
                JSONObject stickerObj = stickerArr.getJSONObject(i);

                String url = stickerObj.getString("name");
                String stickerId = stickerObj.getString("stickerId");
                int productId = stickerObj.getInt("productId");

                StickerBean sticker = new StickerBean(url, stickerId, productId);

                stickers.add(sticker);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The read order decides what survives a failure. For example, an object without "local" keeps
     * price through buyingTime but never reaches the stickers array. buyingTime is optional and
     * defaults to 0. Every sticker gets this product's productId rather than one from its own
     * entry.
     */
    public StickerProductBean(JSONObject productObj) {
        try {
            price = productObj.getInt("price");
            productId = productObj.getInt("productId");
            status = productObj.getInt("status");
            collectType = productObj.getInt("collectType");
            version = productObj.getLong("version");
            buyingTime = productObj.has("buyingTime") ? productObj.getLong("buyingTime") : 0;
            local = productObj.getJSONObject("local");

            JSONArray stickerArr = productObj.getJSONArray("stickers");

            for (int i = 0; i < stickerArr.length(); i++) {
                JSONObject stickerObj = stickerArr.getJSONObject(i);

                String url = stickerObj.getString("name");
                String stickerId = stickerObj.getString("stickerId");

                StickerBean sticker = new StickerBean(url, stickerId, productId);

                stickers.add(sticker);
            }


        } catch (Exception e) {
        }
    }

    public int getPrice() {
        return price;
    }

    /**
     * Returns the live list, so a caller's changes alter this product.
     */
    public List<StickerBean> getStickers() {
        return stickers;
    }

    /**
     * Builds a new list without the stickers named "tab" or "main". A sticker whose name is null
     * throws NullPointerException here.
     */
    public List<StickerBean> getStickerList() {

        List<StickerBean> list = new ArrayList<>();

        for (int i = 0; i < stickers.size(); i++) {
            StickerBean sticker = stickers.get(i);

            if (!sticker.getName().equals("tab") && !sticker.getName().equals("main")) {
                list.add(sticker);
            }
        }

        return list;
    }

    public JSONObject getLocal() {
        return local;
    }

    public int getProductId() {
        return productId;
    }

    public int getStatus() {
        return status;
    }

    public int getCollectType() {
        return collectType;
    }

    public long getVersion() {
        return version;
    }

    public long getBuyingTime() {
        return buyingTime;
    }

    /**
     * buyingTime is written only when status is 3 and buyingTime is positive, so any other product
     * parses back with buyingTime 0. Sticker entries leave out productId, which matches what the
     * JSONObject constructor expects.
     */
    public JSONObject getJSON() {
        JSONObject jObj = new JSONObject();

        try {
            jObj.put("price", price);
            jObj.put("productId", productId);
            jObj.put("status", status);
            jObj.put("collectType", collectType);
            jObj.put("version", version);

            if (status == 3 && buyingTime > 0) {
                jObj.put("buyingTime", buyingTime);
            }
            jObj.put("local", local);

            JSONArray stickArray = new JSONArray();
            for (StickerBean sticker : stickers) {
                stickArray.put(sticker.getJSON());
            }
            jObj.put("stickers", stickArray);

        } catch (Exception ignore) {
        }

        return jObj;
    }

    /**
     * Gives the same output as getJSON(), except each sticker comes from
     * StickerBean.getJSON(isMine). With isMine true, productId is added to every sticker.
     */
    public JSONObject getJSON(boolean isMine) {

        JSONObject jObj = new JSONObject();

        try {
            jObj.put("price", price);
            jObj.put("productId", productId);
            jObj.put("status", status);
            jObj.put("collectType", collectType);
            jObj.put("version", version);

            if (status == 3 && buyingTime > 0) {
                jObj.put("buyingTime", buyingTime);
            }
            jObj.put("local", local);

            JSONArray stickArray = new JSONArray();
            for (StickerBean sticker : stickers) {

                JSONObject jObjSticker = sticker.getJSON(isMine);

                stickArray.put(jObjSticker);
            }
            jObj.put("stickers", stickArray);

        } catch (Exception ignore) {
        }

        return jObj;
    }

    @Override
    public String toString() {
        return "StickerProductBean{" +
                "price=" + price +
                ", stickers=" + stickers +
                ", local=" + local +
                ", productId=" + productId +
                ", status=" + status +
                ", collectType=" + collectType +
                ", version=" + version +
                ", buyingTime=" + buyingTime +
                '}';
    }
}
