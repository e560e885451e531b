package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the film and product back-end (part of the test stand-in server, not the real
 * service). Films come from stubs/data/films.json, products from stubs/data/products.json; the
 * genre list, its order and paging, the search, the details and the cart are computed from the
 * request. Posters, teasers and free product downloads are files of this stand-in (GET /files/NAME)
 * whose URLs are built from the request's Host; a poster is a generated solid-colour PNG, a
 * teaser or download is a few placeholder bytes (no video or package exists here).
 */
public final class FilmEndpoints {

    static final int PAGE_SIZE = 2;

    private FilmEndpoints() {
    }

    static void register(StubServer s) {
        try {
            addFiles(s);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        s.on("/api/movie/getList", req -> getList(req.params, req));
        s.on("/api/movie/search", req -> search(req.params, req));
        s.on("/api/movie/getDetails", req -> getDetails(req.params, req));
        s.on("/api/movie/getCart", req -> getCart(req.params));
        s.on("/services/v3/EasyCharge/getProductUrl", req -> getProductUrl(req.params, req));
    }

    static void addFiles(StubServer s) throws IOException, JSONException {
        JSONArray all = films();
        for (int i = 0; i < all.length(); i++) {
            String id = all.getJSONObject(i).getString("id");
            s.addFile("poster-" + id + ".png", png(0xff000000L | (id.hashCode() * 0x9E3779B1L & 0xffffffL)));
            s.addFile("backdrop-" + id + ".png", png(0xff444444));
            s.addFile("teaser-" + id + ".mp4", ("stand-in teaser " + id).getBytes(StandardCharsets.UTF_8));
        }
        JSONArray products = new JSONArray(StubServer.data("products.json"));
        for (int i = 0; i < products.length(); i++) {
            String id = products.getJSONObject(i).getString("id");
            s.addFile("product-" + id + ".apk", ("stand-in package " + id).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A small solid-colour PNG. */
    static byte[] png(long argb) throws IOException {
        BufferedImage image = new BufferedImage(40, 50, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 50; y++) {
                image.setRGB(x, y, (int) argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static JSONArray films() throws IOException, JSONException {
        return new JSONArray(StubServer.data("films.json"));
    }

    static JSONObject error(String message) throws JSONException {
        return StubServer.error(message);
    }

    /** The film as a list row (or the head of its details), with poster URLs on the caller's host. */
    static JSONObject row(JSONObject film, StubServer.Req req) throws JSONException {
        JSONObject row = new JSONObject();
        for (String key : new String[]{"id", "type", "title", "year", "rate", "genres", "typeFa", "overview"}) {
            row.put(key, film.getString(key));
        }
        row.put("poster", req.fileUrl("poster-" + film.getString("id") + ".png"));
        row.put("backDrop", req.fileUrl("backdrop-" + film.getString("id") + ".png"));
        return row;
    }

    /** POST /api/movie/getList: genre, optional country, order (trending 2 newest, 3 score, 4 popular), pageNumber. */
    static JSONObject getList(Map<String, String> params, StubServer.Req req) throws IOException, JSONException {
        String genre = params.getOrDefault("genre", "");
        String country = params.get("country");
        int page;
        try {
            page = Integer.parseInt(params.getOrDefault("pageNumber", "1"));
        } catch (NumberFormatException e) {
            page = 0;
        }
        if (page < 1) {
            return error("شماره صفحه نادرست است").put("totalPage", "0");
        }
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = films();
        for (int i = 0; i < all.length(); i++) {
            JSONObject film = all.getJSONObject(i);
            boolean genreMatches = ("," + film.getString("genres") + ",").contains("," + genre + ",");
            boolean countryMatches = country == null || country.equals("") || country.equals(film.getString("country"));
            if (genreMatches && countryMatches) {
                found.add(film);
            }
        }
        String trending = params.getOrDefault("trending", "2");
        Comparator<JSONObject> order;
        if (trending.equals("3")) {
            order = Comparator.comparingDouble(f -> -f.optDouble("rate"));
        } else if (trending.equals("4")) {
            order = Comparator.comparingInt(f -> -f.optInt("popularity"));
        } else {
            order = Comparator.comparingInt(f -> -f.optInt("year"));
        }
        found.sort(order);
        int totalPage = (found.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        JSONArray movies = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++) {
            movies.put(row(found.get(i), req));
        }
        return new JSONObject().put("status", "Success").put("totalPage", String.valueOf(totalPage)).put("movies", movies);
    }

    /** POST /api/movie/search: films whose title contains the query (any case). */
    static JSONObject search(Map<String, String> params, StubServer.Req req) throws IOException, JSONException {
        String query = params.getOrDefault("query", "").trim().toLowerCase();
        if (query.equals("")) {
            return error("عبارتی برای جستجو وارد نشده است");
        }
        JSONArray movies = new JSONArray();
        JSONArray all = films();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("title").toLowerCase().contains(query)) {
                movies.put(row(all.getJSONObject(i), req));
            }
        }
        return new JSONObject().put("status", "Success").put("movies", movies);
    }

    static JSONObject find(String id) throws IOException, JSONException {
        JSONArray all = films();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    /** POST /api/movie/getDetails: id and type; a series also carries its seasons. */
    static JSONObject getDetails(Map<String, String> params, StubServer.Req req) throws IOException, JSONException {
        JSONObject film = find(params.get("id"));
        if (film == null || !film.getString("type").equals(params.get("type"))) {
            return error("فیلم مورد نظر پیدا نشد");
        }
        JSONObject movie = row(film, req);
        movie.remove("genres");
        movie.put("director", film.getString("director"));
        movie.put("casts", film.getJSONArray("casts"));
        movie.put("teaser", req.fileUrl("teaser-" + film.getString("id") + ".mp4"));
        if (film.has("seasons")) {
            movie.put("seasons", film.getJSONObject("seasons"));
        }
        return new JSONObject().put("status", "Success").put("movies", movie);
    }

    /** POST /api/movie/getCart: a film's qualities, or (type "episode") an episode's qualities from its series. */
    static JSONObject getCart(Map<String, String> params) throws IOException, JSONException {
        String id = params.getOrDefault("id", "");
        if ("episode".equals(params.get("type"))) {
            JSONArray all = films();
            for (int i = 0; i < all.length(); i++) {
                JSONObject series = all.getJSONObject(i);
                if (series.has("seasons") && series.getJSONObject("seasons").toString().contains("\"" + id + "\"")) {
                    JSONArray cart = new JSONArray();
                    JSONArray template = series.getJSONArray("episodeCart");
                    for (int j = 0; j < template.length(); j++) {
                        JSONObject item = new JSONObject(template.getJSONObject(j).toString());
                        cart.put(item.put("id", id + "-" + item.getString("quality")).put("name", series.getString("title") + " " + id));
                    }
                    return new JSONObject().put("status", "Success").put("cart", cart);
                }
            }
            return error("قسمت مورد نظر پیدا نشد");
        }
        JSONObject film = find(id);
        if (film == null || !film.has("cart")) {
            return error("فیلم مورد نظر پیدا نشد");
        }
        return new JSONObject().put("status", "Success").put("cart", film.getJSONArray("cart"));
    }

    /** POST .../getProductUrl: download link of a free product; paid or unknown products are refused. */
    static JSONObject getProductUrl(Map<String, String> params, StubServer.Req req) throws IOException, JSONException {
        if (params.getOrDefault("webserviceId", "").equals("")) {
            return error("شناسه وب سرویس ارسال نشده است");
        }
        String id = params.getOrDefault("productId", "");
        JSONArray products = new JSONArray(StubServer.data("products.json"));
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.getString("id").equals(id)) {
                if (!product.getString("price").equals("0")) {
                    return error("این محصول رایگان نیست");
                }
                return new JSONObject().put("status", "Success")
                        .put("downloadUrl", req.fileUrl("product-" + id + ".apk"));
            }
        }
        return error("محصول مورد نظر پیدا نشد");
    }
}
