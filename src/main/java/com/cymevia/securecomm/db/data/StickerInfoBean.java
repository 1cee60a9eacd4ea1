/*
 * Keeps a sticker catalogue, parsed from a JSON array string into StickerProductBean objects, plus
 * a list of product ids that gives the display order. It derives orderProducts from the two. The
 * constructor and setOrder both rebuild orderProducts through setOrderProducts, so the derived
 * list follows the id list and skips ids that have no matching product. getOrderProducts and
 * getMyOrderProducts build fresh lists from this state and extra JSON without changing it.
 * getProdutString and getOrderString write the state back as JSON strings that the constructor can
 * read again.
 */
package com.cymevia.securecomm.db.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerInfoBean {

    private ArrayList<StickerProductBean> products = new ArrayList<>();
    private ArrayList<StickerProductBean> orderProducts = new ArrayList<>();
    /**
     * Product ids in display order; it may hold ids that are absent from products.
     */
    private ArrayList<Integer> order = new ArrayList<>();

    /**
     * Parsing stops at the first exception and keeps what was added so far. A bad product element
     * at index 3 leaves products 0 to 2 and an empty order, because order is parsed afterwards. A
     * bad order string leaves products intact. setOrderProducts runs either way.
     */
    public StickerInfoBean(String productString, String orderString) {
        try {
            JSONArray jArr = new JSONArray(productString);

            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jObj = jArr.getJSONObject(i);
                products.add(new StickerProductBean(jObj));
            }

            jArr = new JSONArray(orderString);
            for (int i = 0; i < jArr.length(); i++) {
                order.add(jArr.getInt(i));
            }

        } catch (Exception ignore) {
        }
        setOrderProducts();
    }

    /**
     * Copies the given ids instead of keeping the caller's list, then rebuilds orderProducts. A
     * null list throws NullPointerException at addAll.
     */
    public void setOrder(List<Integer> order) {
        this.order.clear();
        this.order.addAll(order);
        setOrderProducts();
    }

    public List<StickerProductBean> getProducts() {
        return products;
    }

    /**
     * Starts from a copy so the stored orderProducts is untouched. Each product from jArr goes
     * before the first entry whose version is smaller than the new product's buyingTime. Example:
     * with versions [500, 300], buyingTime 400 skips 500, stops at 300 and gives [500, new, 300],
     * while buyingTime 200 is appended. Products inserted earlier are compared by their own
     * version on later passes. A parse failure ends the loop and returns what was built so far.
     */
    public List<StickerProductBean> getOrderProducts(JSONArray jArr) {

        List<StickerProductBean> newOrderProducts = new ArrayList<>(orderProducts);

        try {
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject jObj = jArr.getJSONObject(i);

                StickerProductBean product = new StickerProductBean(jObj);

                // insert before the first product whose version is older than this buying time, else append
                boolean isInsert = false;
                for (int j = 0; j < newOrderProducts.size(); j++) {
                    StickerProductBean orderProduct = newOrderProducts.get(j);

                    if (orderProduct.getVersion() < product.getBuyingTime()) {
                        newOrderProducts.add(j, product);
                        isInsert = true;
                        break;
                    }

                }

                if (!isInsert) {
                    newOrderProducts.add(product);
                }
            }
        } catch (Exception ignore) {
        }

        return newOrderProducts;
    }

    /**
     * Walks mineStickerSort in its order. For each id, a matching entry in myStickerArray wins
     * over the catalogue, and the catalogue is used only when the id is also in order. An id found
     * in neither is dropped.
     */
    public List<StickerProductBean> getMyOrderProducts(ArrayList<Integer> mineStickerSort, JSONArray myStickerArray) {

        List<StickerProductBean> myOrderProducts = new ArrayList<>();

        for (Integer productId : mineStickerSort) {
            StickerProductBean myProduct = checkMineStickerData(productId, myStickerArray);

            if (myProduct != null) {
                myOrderProducts.add(myProduct);
            } else if (order.contains(productId)) {
                StickerProductBean product = getProductById(productId);

                if (product != null) {
                    myOrderProducts.add(product);
                }
            }
        }

        return myOrderProducts;
    }

    /**
     * Returns the first entry whose productId matches, or null. An entry that cannot be read or
     * has no productId throws before any match, ending the search with null.
     */
    private StickerProductBean checkMineStickerData(Integer productId, JSONArray myStickerArray) {
        StickerProductBean myProduct = null;
        try {
            for (int i = 0; i < myStickerArray.length(); i++) {
                JSONObject myProductObj = myStickerArray.getJSONObject(i);

                if (myProductObj.getInt("productId") == productId) {
                    myProduct = new StickerProductBean(myProductObj);
                    break;
                }
            }
        } catch (Exception ignore) {
        }

        return myProduct;
    }

    private void setOrderProducts() {
        orderProducts.clear();
        for (Integer integer : order) {
            StickerProductBean product = getProductById(integer);
            if (product != null) orderProducts.add(product);
        }
    }

    /**
     * Linear search that returns the first product with that id, or null.
     */
    private StickerProductBean getProductById(int productId) {
        for (StickerProductBean product : products) {
            if (product.getProductId() == productId) return product;
        }
        return null;
    }

    /**
     * Returns the live list; changing it directly does not rebuild orderProducts, which only
     * setOrder does.
     */
    public List<Integer> getOrder() {
        return order;
    }

    /**
     * Largest version among products, or 0 when products is empty or no version is positive.
     */
    public long getLastVersion() {
        long version = 0;

        for (StickerProductBean product : products) {
            long prductVersion = product.getVersion();

            if (prductVersion > version) version = prductVersion;
        }

        return version;
    }

    /**
     * Uses getJSON() without isMine, so the stickers are written without productId.
     */
    public String getProdutString() {
        JSONArray productsArr = new JSONArray();
        for (StickerProductBean product : products) {
            productsArr.put(product.getJSON());
        }

        return productsArr.toString();
    }

    public String getOrderString() {
        JSONArray orderArr = new JSONArray();
        for (Integer i : order) {
            orderArr.put(i.intValue());
        }

        return orderArr.toString();
    }

    @Override
    public String toString() {
        return "StickerInfoBean{" +
                "products=" + products +
                ", orderProducts=" + orderProducts +
                ", order=" + order +
                '}';
    }
}
