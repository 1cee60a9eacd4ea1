/*
 * Part of the stand-in for the app's own servers (see StandInServer): the sticker shop under /stickershop/… (the
 * catalogue of products with their stickers, each account's own products, sticker keywords per language) and the
 * sticker files on the persistence host (S3_PERSISTENCE_DOMAIN: /persistence/StickerProduct/<product>/<sticker>.png),
 * served from StandInServer.files. The shop is stocked through stock(), as the shop's back office does; an
 * account's own products come from grant() (a prize or a purchase).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StickersArea implements StandInServer.Area {

    /** Products in shop order. */
    private final List<JSONObject> products = new CopyOnWriteArrayList<>();
    /** Keyword entries: keyword, language, stickerId, productId, name. */
    private final List<JSONObject> keywords = new CopyOnWriteArrayList<>();
    private long version;
    private Map<String, byte[]> files;

    /** Puts a product in the shop: its English title, price, and stickers (id → image bytes, stored as the
     *  persistence host's files). Returns the product's JSON as the shop lists it. */
    public synchronized JSONObject stock(int productId, String title, int price, Map<String, byte[]> stickers) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, byte[]> sticker : stickers.entrySet()) {
            String path = "StickerProduct/" + productId + "/" + sticker.getKey() + ".png";
            files.put(path, sticker.getValue());
            list.put(new JSONObject().put("stickerId", sticker.getKey()).put("name", sticker.getKey() + ".png"));
        }
        JSONObject product = new JSONObject().put("productId", productId).put("price", price).put("status", 1)
                .put("collectType", price == 0 ? 0 : 1).put("version", ++version)
                .put("local", new JSONObject().put("eng", new JSONObject().put("title", title).put("description", "")))
                .put("stickers", list);
        products.add(product);
        return product;
    }

    /** A keyword that suggests a sticker of a product in a language ("en", "zht" …). */
    public void keyword(String language, String keyword, int productId, String stickerId) throws Exception {
        keywords.add(new JSONObject().put("language", language).put("keyword", keyword).put("productId", productId)
                .put("stickerId", stickerId).put("name", stickerId + ".png").put("version", ++version));
    }

    /** The account now owns the product. */
    public void grant(Users.User user, int productId) throws Exception {
        mine(user).put(new JSONObject(product(productId).toString()).put("buyingTime", System.currentTimeMillis()));
    }

    private JSONObject product(int productId) {
        for (JSONObject product : products) {
            if (product.optInt("productId") == productId) {
                return product;
            }
        }
        return null;
    }

    private static JSONArray mine(Users.User user) {
        return (JSONArray) user.data.computeIfAbsent("stickers.mine", k -> new JSONArray());
    }

    @Override
    public void register(StandInServer server) {
        files = server.files;
        server.route("GET", "/stickershop/(\\d+)/product/(\\d+)", call -> {
            call.requireUser();
            JSONArray list = new JSONArray();
            JSONArray order = new JSONArray();
            JSONArray defaults = new JSONArray();
            for (JSONObject product : products) {
                list.put(product);
                order.put(product.getInt("productId"));
                if (product.getInt("price") == 0) {
                    defaults.put(product.getInt("productId"));
                }
            }
            return Reply.json(new JSONObject().put("status", 1).put("products", list).put("order", order)
                    .put("defaultProducts", defaults).put("lastVersion", version));
        });
        server.route("GET", "/stickershop/v2/product/detail", call -> {
            call.requireUser();
            JSONObject product = product(Integer.parseInt(call.param("productId")));
            return Reply.json(product == null ? new JSONObject().put("status", 404).put("message", "no such product")
                    : new JSONObject().put("status", 1).put("product", product));
        });
        server.route("GET", "/stickershop/v2/product/mine", call ->
                Reply.json(new JSONObject().put("status", 1).put("products", mine(call.requireUser()))));
        server.route("GET", "/stickershop/package/keyword", call -> {
            call.requireUser();
            String language = call.param("language");
            long since = call.paramLong("version");
            JSONArray list = new JSONArray();
            long last = 0;
            for (JSONObject keyword : keywords) {
                if (keyword.getString("language").equals(language)) {
                    last = Math.max(last, keyword.getLong("version"));
                    if (keyword.getLong("version") > since) {
                        list.put(keyword);
                    }
                }
            }
            return Reply.json(new JSONObject().put("status", 1).put("package", list).put("lastVersion", last));
        });
        server.route("GET", "/persistence/(.+)", call -> {
            byte[] bytes = files.get(call.group(1));
            if (bytes == null) {
                throw Reply.fail(404, "no such file");
            }
            return Reply.bytes(bytes, "image/png");
        });
    }
}
