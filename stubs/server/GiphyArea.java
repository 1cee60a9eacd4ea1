/*
 * Stand-in for Giphy's API (a third-party service, not rebuilt), reached by the Giphy SDK the app keeps (its base
 * address, Constants.SERVER_URL, is pointed at PATH here by the start): search, trending and GIFs by id(s) under
 * /giphy/v1/gifs…, answered in the JSON shape the SDK's models parse (data, pagination, meta), from the GIFs stored
 * through store(); the GIF files themselves are served here too (/giphy/media/<id>.gif, from StandInServer.files).
 */
package server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GiphyArea implements StandInServer.Area {

    /** Where the SDK's base address points on the stand-in. */
    public static final String PATH = "/giphy";

    /** Stored GIFs, newest first: id, title, width, height. */
    private final List<JSONObject> gifs = new CopyOnWriteArrayList<>();
    private Map<String, byte[]> files;
    private String url;

    /** Stores a GIF (its file's bytes) under an id, in place of one stored before under it, and a title that search
     *  finds by its words. */
    public void store(String id, String title, byte[] gif) throws Exception {
        gifs.remove(gif(id));
        files.put("giphy/" + id + ".gif", gif);
        // the logical screen size in the GIF's header (little-endian, after "GIF89a")
        gifs.add(0, new JSONObject().put("id", id).put("title", title)
                .put("width", (gif[6] & 0xff) | (gif[7] & 0xff) << 8).put("height", (gif[8] & 0xff) | (gif[9] & 0xff) << 8));
    }

    private JSONObject media(JSONObject gif) throws Exception {
        String id = gif.getString("id");
        JSONObject image = new JSONObject().put("url", url + "/media/" + id + ".gif").put("width", gif.getInt("width"))
                .put("height", gif.getInt("height")).put("size", files.get("giphy/" + id + ".gif").length);
        return new JSONObject().put("type", "gif").put("id", id).put("title", gif.getString("title"))
                .put("url", url + "/gifs/" + id)
                .put("images", new JSONObject().put("fixed_height", image).put("fixed_height_small", image).put("original", image));
    }

    private JSONObject gif(String id) {
        for (JSONObject gif : gifs) {
            if (gif.optString("id").equals(id)) {
                return gif;
            }
        }
        return null;
    }

    /** A list reply: the page (offset, limit) of the found GIFs. */
    private Reply list(Call call, List<JSONObject> found) throws Exception {
        int offset = call.param("offset") == null ? 0 : Integer.parseInt(call.param("offset"));
        int limit = call.param("limit") == null ? 25 : Integer.parseInt(call.param("limit"));
        JSONArray data = new JSONArray();
        for (int i = offset; i < found.size() && data.length() < limit; i++) {
            data.put(media(found.get(i)));
        }
        return Reply.json(new JSONObject().put("data", data)
                .put("pagination", new JSONObject().put("total_count", found.size()).put("count", data.length()).put("offset", offset))
                .put("meta", new JSONObject().put("status", 200).put("msg", "OK")));
    }

    @Override
    public void register(StandInServer server) {
        files = server.files;
        url = server.url() + PATH;
        server.route("GET", PATH + "/v1/gifs/search", call -> {
            List<JSONObject> found = new ArrayList<>();
            String word = call.param("q").toLowerCase(Locale.ROOT);
            for (JSONObject gif : gifs) {
                if ((" " + gif.getString("title").toLowerCase(Locale.ROOT) + " ").contains(" " + word + " ")) {
                    found.add(gif);
                }
            }
            return list(call, found);
        });
        server.route("GET", PATH + "/v1/gifs/trending", call -> list(call, gifs));
        server.route("GET", PATH + "/v1/gifs", call -> {
            List<JSONObject> found = new ArrayList<>();
            for (String id : call.param("ids").split(",")) {
                if (gif(id) != null) {
                    found.add(gif(id));
                }
            }
            return list(call, found);
        });
        server.route("GET", PATH + "/v1/gifs/([^/]+)", call -> {
            JSONObject gif = gif(call.group(1));
            if (gif == null) {
                return Reply.status(404, new JSONObject().put("meta", new JSONObject().put("status", 404).put("msg", "Not Found")).toString());
            }
            return Reply.json(new JSONObject().put("data", media(gif)).put("meta", new JSONObject().put("status", 200).put("msg", "OK")));
        });
        server.route("GET", PATH + "/media/([^/]+)", call -> {
            byte[] bytes = files.get("giphy/" + call.group(1));
            if (bytes == null) {
                throw Reply.fail(404, "no such file");
            }
            return Reply.bytes(bytes, "image/gif");
        });
    }
}
