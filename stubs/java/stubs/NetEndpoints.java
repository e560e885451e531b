package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Stand-in endpoints of the network area (not the real service): push-token registration, the
 * update package at the config's downloadUrl, and the film purchases report with its download links.
 */
public class NetEndpoints {

    /** Film purchases per page of /api/movie/getPurchaseList. */
    static final int PAGE_SIZE = 5;

    static void register(final StubServer s) {
        // The push token is stored for the bearer's user (table "fcm_tokens").
        s.on("/api/updateFcmToken", req -> {
            String user = s.user(req);
            if (user == null) {
                return StubServer.error(StubServer.UNDEFINED_USER);
            }
            String fcmToken = req.param("fcmToken", "");
            if (fcmToken.isEmpty()) {
                return StubServer.error("fcmToken is empty");
            }
            s.table("fcm_tokens").add(new JSONObject().put("user", user).put("fcmToken", fcmToken));
            return new JSONObject().put("status", "Success");
        });

        // The update package named by downloadUrl in the app's config asset.
        s.on("/download/app.apk", req -> s.file("app.apk"));

        // The bearer's paid film orders (table "orders", kind "film"), newest first, one page.
        // An unknown bearer is refused with HTTP 401.
        s.on("/api/movie/getPurchaseList", req -> {
            String user = s.user(req);
            if (user == null) {
                return StubServer.Reply.json(401, StubServer.error(StubServer.UNDEFINED_USER));
            }
            JSONArray paid = new JSONArray();
            List<JSONObject> orders = s.table("orders");
            for (int i = orders.size() - 1; i >= 0; i--) {
                JSONObject order = orders.get(i);
                if ("film".equals(order.optString("kind")) && user.equals(order.optString("user")) && order.optBoolean("paid")) {
                    paid.put(order);
                }
            }
            int page = Integer.parseInt(req.param("pageNumber", "1"));
            int totalPages = (paid.length() + PAGE_SIZE - 1) / PAGE_SIZE;
            JSONArray purchases = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, paid.length()); i++) {
                JSONObject order = paid.getJSONObject(i);
                purchases.put(new JSONObject()
                        .put("name", order.getString("name"))
                        .put("date", order.getString("date"))
                        .put("refId", order.getString("refId"))
                        .put("amount", order.getString("amount"))
                        .put("filmId", order.getString("filmId"))
                        .put("filmFileId", order.getString("filmFileId"))
                        .put("downloadUrl", "https://shop.example/api/movie/getDownloadLink?refId=" + order.getString("refId")));
            }
            return new JSONObject().put("status", "Success").put("totalPages", String.valueOf(totalPages)).put("purchases", purchases);
        });

        // The file URL of a paid film order, on this server's own host.
        s.on("/api/movie/getDownloadLink", req -> {
            String refId = req.param("refId", "");
            for (JSONObject order : s.table("orders")) {
                if ("film".equals(order.optString("kind")) && refId.equals(order.optString("refId")) && order.optBoolean("paid")) {
                    return new JSONObject().put("status", "Success").put("downloadUrl", req.fileUrl("film-" + order.getString("filmFileId") + ".mp4"));
                }
            }
            return StubServer.error("no paid purchase " + refId);
        });
    }
}
