package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the payment gateway of the Kotlin payment component (not the real service). A
 * billing service: every order (table "orders", kind "gateway", id = its 36-character authority)
 * stays unpaid ("paid" false) unless a test's own call {@link #markPaid} marks it paid; listen,
 * MPG pay and verify answer from that flag. A mobile payment starts from the MPG link of its order.
 * Merchants, SKUs and payment methods come from stubs/data/gateway.json. The MPG one-time code is
 * written to the console (no SMS here). Refusals are {"message": ...} with a 4xx status.
 */
public class GatewayEndpoints {

    /** Public name of the gateway in the URLs it hands out (the app's queue sends them here). */
    static final String HOST = "https://gateway.example/pg/sdk/";

    /** Seconds a checkout waits for its payment (a test may shorten it). */
    public static long timeoutSeconds = 900;

    private static long nextAuthority = 1000000000000L;

    static void register(final StubServer s) {
        // A payment request (MerchantID, Amount, Description...) opens an order; an authority reopens its own.
        s.on("/pg/sdk/checkout", req -> {
            JSONObject order;
            if (req.param("authority") != null) {
                order = order(s, req.param("authority"));
                if (order == null) {
                    return refuse(404, "Unknown authority");
                }
            } else {
                JSONObject merchant = find(data().getJSONArray("merchants"), req.param("MerchantID"));
                long amount = Long.parseLong(req.param("Amount", "0"));
                if (merchant == null) {
                    return refuse(404, "Unknown merchant");
                }
                if (amount < data().getLong("minAmount")) {
                    return refuse(400, "Amount is too low");
                }
                order = open(s, merchant.getString("id"), amount, req.param("Description"));
            }
            return info(req, order)
                    .put("url", HOST + "listen?authority=" + order.getString("id"))
                    .put("timeout", timeoutSeconds)
                    .put("authority", order.getString("id"));
        });

        s.on("/pg/sdk/sku", req -> {
            JSONObject sku = find(data().getJSONArray("skus"), req.param("productId"));
            if (sku == null) {
                return refuse(404, "Unknown product");
            }
            return info(req, new JSONObject().put("merchantId", sku.getString("merchantId"))
                    .put("amount", sku.getLong("price")).put("description", sku.getString("description")))
                    .put("skuId", sku.getString("id"));
        });

        // An authority for a SKU: an order of the SKU's price.
        s.on("/pg/sdk/authority", req -> {
            JSONObject sku = find(data().getJSONArray("skus"), req.param("id"));
            if (sku == null) {
                return refuse(404, "Unknown product");
            }
            JSONObject order = open(s, sku.getString("merchantId"), sku.getLong("price"),
                    req.param("description", sku.getString("description")));
            return new JSONObject().put("authority", order.getString("id"));
        });

        // What the gateway pushes for a checkout: nothing (204) until the order is paid.
        s.on("/pg/sdk/listen", req -> {
            JSONObject order = order(s, req.param("authority"));
            if (order == null) {
                return refuse(404, "Unknown authority");
            }
            if (!order.getBoolean("paid")) {
                return new StubServer.Reply(204, "application/json", new byte[0]);
            }
            return new JSONObject().put("authority", order.getString("id")).put("status", "OK");
        });

        // Card payment: the signature is md5("<authority>-app.zarinpal-<merchant app package>").
        s.on("/pg/sdk/shetab/pay", req -> {
            String authority = req.param("authority", "");
            if (order(s, authority) == null) {
                return refuse(404, "Unknown authority");
            }
            if (!md5(authority + "-app.zarinpal-" + data().getString("merchantApp")).equals(req.param("signature"))) {
                return refuse(403, "Invalid signature");
            }
            return new JSONObject().put("authority", authority).put("url", HOST + "StartPay/" + authority);
        });

        // Mobile payment: the MPG deep link of the order, which the host opens.
        s.on("/pg/sdk/mpg/link", req -> {
            JSONObject order = order(s, req.param("authority"));
            if (order == null) {
                return refuse(404, "Unknown authority");
            }
            String params = Base64.getEncoder().encodeToString(new JSONObject()
                    .put("merchantId", order.getString("merchantId")).put("description", order.getString("description"))
                    .toString().getBytes(StandardCharsets.UTF_8));
            return new JSONObject().put("url", "mpg://payment?token=" + order.getString("token") + "&params="
                    + URLEncoder.encode(params, StandardCharsets.UTF_8) + "&otp=" + order.optString("otp")
                    + "&authority=" + order.getString("id"));
        });

        s.on("/pg/sdk/mpg/payment", req -> {
            JSONObject order = session(s, req.param("token"));
            if (order == null) {
                return refuse(404, "Unknown token");
            }
            return new JSONObject().put("token", order.getString("token")).put("amount", order.getLong("amount"))
                    .put("authority", order.getString("id"));
        });

        // The unpaid authorities of the same merchant.
        s.on("/pg/sdk/mpg/authorities", req -> {
            JSONObject order = order(s, req.param("authority"));
            if (order == null) {
                return refuse(404, "Unknown authority");
            }
            JSONArray list = new JSONArray();
            for (JSONObject o : s.table("orders")) {
                if ("gateway".equals(o.optString("kind")) && !o.getBoolean("paid")
                        && o.getString("merchantId").equals(order.getString("merchantId"))) {
                    list.put(o.getString("id"));
                }
            }
            return new JSONObject().put("authorities", list);
        });

        s.on("/pg/sdk/mpg/otp", req -> {
            JSONObject order = session(s, req.param("token"));
            String pan = req.param("pan", "");
            if (order == null || !pan.matches("\\d{16}")) {
                return new JSONObject().put("sent", false);
            }
            String otp = String.format("%05d", new Random().nextInt(100000));
            order.put("otp", otp).put("pan", pan);
            System.out.println("MPG one-time code for card ..." + pan.substring(12) + ": " + otp);
            return new JSONObject().put("sent", true);
        });

        // Pays with the card and code sent; the result link says OK only for a paid order.
        s.on("/pg/sdk/mpg/pay", req -> {
            JSONObject order = session(s, req.param("token"));
            if (order == null) {
                return refuse(404, "Unknown token");
            }
            if (!order.has("otp") || !order.getString("otp").equals(req.param("otp"))
                    || !order.getString("pan").equals(req.param("pan"))) {
                return refuse(400, "Invalid one-time code");
            }
            return new JSONObject().put("uri", "mpg://result?id=" + order.getString("id") + "&token="
                    + order.getString("token") + "&amount=" + order.getLong("amount")
                    + "&status=" + (order.getBoolean("paid") ? "OK" : "NOK"));
        });

        s.on("/pg/sdk/verify", req -> {
            JSONObject order = order(s, req.param("id"));
            if (order == null) {
                return refuse(404, "Unknown authority");
            }
            if (!order.getString("token").equals(req.param("token"))) {
                return refuse(403, "Invalid token");
            }
            if (order.getLong("amount") != Long.parseLong(req.param("amount", "-1"))) {
                return refuse(400, "Amount mismatch");
            }
            if (!order.getBoolean("paid")) {
                return refuse(402, "Payment is unpaid");
            }
            return new JSONObject().put("status", "OK").put("authority", order.getString("id"));
        });
    }

    /** A test's own call: marks the order of this authority paid. */
    public static void markPaid(StubServer s, String authority) throws Exception {
        synchronized (s) {
            order(s, authority).put("paid", true);
        }
    }

    private static JSONObject open(StubServer s, String merchantId, long amount, String description) throws Exception {
        JSONObject order = new JSONObject().put("id", String.format("A%035d", nextAuthority++)).put("kind", "gateway")
                .put("user", "").put("paid", false).put("merchantId", merchantId).put("amount", amount)
                .put("description", description == null ? "" : description).put("token", UUID.randomUUID().toString());
        s.table("orders").add(order);
        return order;
    }

    /** amount, merchant (avatar as //host/files/NAME), description and the payment methods of an order or SKU. */
    private static JSONObject info(StubServer.Req req, JSONObject order) throws Exception {
        JSONObject merchant = find(data().getJSONArray("merchants"), order.getString("merchantId"));
        return new JSONObject().put("amount", order.getLong("amount")).put("description", order.getString("description"))
                .put("merchant", new JSONObject().put("name", merchant.getString("name"))
                        .put("avatar", "//" + req.host + "/files/" + merchant.getString("avatar")))
                .put("paymentMethods", data().getJSONArray("paymentMethods"));
    }

    private static JSONObject order(StubServer s, String authority) throws Exception {
        for (JSONObject o : s.table("orders")) {
            if ("gateway".equals(o.optString("kind")) && o.getString("id").equals(authority)) {
                return o;
            }
        }
        return null;
    }

    private static JSONObject session(StubServer s, String token) throws Exception {
        for (JSONObject o : s.table("orders")) {
            if ("gateway".equals(o.optString("kind")) && o.getString("token").equals(token)) {
                return o;
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray list, String id) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject data() throws Exception {
        return new JSONObject(StubServer.data("gateway.json"));
    }

    private static StubServer.Reply refuse(int status, String message) throws Exception {
        return StubServer.Reply.json(status, new JSONObject().put("message", message));
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
