package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the shop's order back-end and its bank (not the real service). An order is made
 * from the request (kind, amount, operator, phone, bill ids, product) and kept in table "orders".
 * The bank is a billing stand-in: an order stays unpaid, and is answered as a failure with an
 * error message, until a test's own call marks it paid ({@link #markLastOrderPaid}). The same
 * order asked for again is then answered with its result: a reference id and, for PINs, a PIN and
 * serial, all made from the order.
 */
public class OrderEndpoints {

    /** The fields that tell one order from another. */
    private static final String[] FIELDS = {"kind", "price", "operator", "cellphone", "productId", "packageId",
            "billId", "paymentId", "cartItemId"};

    static void register(final StubServer s) {
        s.on("/services/v3/EasyCharge/order", req -> {
            String kind = req.param("kind", "");
            String price = req.param("price", "");
            String cellphone = req.param("cellphone", "");
            if (!kind.matches("topup|pin|internet_package|bill|film")) {
                return StubServer.error("نوع خرید نامعتبر است");
            }
            if (!kind.equals("film") && !price.matches("[1-9][0-9]*")) {
                return StubServer.error("مبلغ نامعتبر است");
            }
            if ((kind.equals("topup") || kind.equals("internet_package")) && !cellphone.matches("09[0-9]{9}")) {
                return StubServer.error("شماره تلفن معتبر نیست");
            }
            if (kind.equals("bill") && !(req.param("billId", "").matches("[0-9]{6,13}") && req.param("paymentId", "").matches("[0-9]{6,13}"))) {
                return StubServer.error("شناسه قبض یا پرداخت نامعتبر است");
            }
            String user = s.user(req);
            JSONObject item = kind.equals("film") ? cartItem(req) : null;
            if (kind.equals("film") && user == null) {
                return StubServer.error(StubServer.UNDEFINED_USER);
            }
            if (kind.equals("film") && item == null) {
                return StubServer.error("فیلم مورد نظر پیدا نشد");
            }
            // The order asked for last is the last of the table, the one a test marks paid.
            JSONObject order = findOpen(s, req);
            if (order == null) {
                order = create(s, req, user, item);
            }
            s.table("orders").remove(order);
            s.table("orders").add(order);
            if (!order.getBoolean("paid")) {
                return StubServer.error("پرداخت انجام نشد. سفارش " + order.getInt("id") + " پرداخت نشده است")
                        .put("orderId", order.getInt("id"));
            }
            order.put("delivered", true);
            return result(order);
        });
    }

    /** The bank's answer for the order asked for last: paid. Tests only. */
    public static JSONObject markLastOrderPaid(StubServer s) throws Exception {
        synchronized (s) {
            List<JSONObject> orders = s.table("orders");
            return orders.get(orders.size() - 1).put("paid", true);
        }
    }

    private static JSONObject findOpen(StubServer s, StubServer.Req req) {
        for (JSONObject order : s.table("orders")) {
            boolean same = !order.optBoolean("delivered");
            for (String field : FIELDS) {
                same = same && order.optString(field).equals(req.param(field, ""));
            }
            if (same) {
                return order;
            }
        }
        return null;
    }

    /** The film's or episode's cart item the request names (FilmEndpoints' cart), or null. */
    private static JSONObject cartItem(StubServer.Req req) throws Exception {
        Map<String, String> film = new HashMap<>();
        film.put("id", req.param("productId", ""));
        film.put("type", req.param("productType", ""));
        JSONArray cart = FilmEndpoints.getCart(film).optJSONArray("cart");
        for (int i = 0; cart != null && i < cart.length(); i++) {
            if (cart.getJSONObject(i).getString("id").equals(req.param("cartItemId", ""))) {
                return cart.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject create(StubServer s, StubServer.Req req, String user, JSONObject item) throws Exception {
        List<JSONObject> orders = s.table("orders");
        int id = orders.size() + 1;
        JSONObject order = new JSONObject().put("id", id).put("user", user == null ? "" : user).put("paid", false);
        for (String field : FIELDS) {
            order.put(field, req.param(field, ""));
        }
        order.put("refId", String.valueOf(10000000 + id * 7919));
        order.put("date", new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date()));
        if (item != null) {
            // The fields NetEndpoints lists paid films by. A free item needs no bank.
            boolean free = !item.getString("amount").matches("[0-9]+");
            order.put("filmId", order.getString("productId")).put("filmFileId", order.getString("cartItemId"))
                    .put("name", item.getString("name")).put("amount", free ? "0" : item.getString("amount"))
                    .put("paid", free);
        }
        return order;
    }

    /** The purchase result the app shows and stores, per kind. */
    private static JSONObject result(JSONObject order) throws Exception {
        String kind = order.getString("kind");
        String operator = order.getString("operator");
        String price = order.getString("price");
        JSONObject products = new JSONObject().put("price", price);
        switch (kind) {
            case "topup":
                products.put("type", "TopUp-" + operator)
                        .put("details", new JSONObject().put("cellphone", order.getString("cellphone")));
                break;
            case "internet_package":
                String packageName = catalogueName(order.getString("packageId"));
                products.put("name", operatorName(operator) + " - " + packageName)
                        .put("type", order.getString("packageId"))
                        .put("details", new JSONObject().put("cellphone", order.getString("cellphone")));
                break;
            case "bill":
                String billId = order.getString("billId");
                products.put("details", new JSONObject().put("billId", billId)
                        .put("billType", billId.substring(billId.length() - 2, billId.length() - 1))
                        .put("paymentId", order.getString("paymentId")));
                break;
            case "pin":
                String productId = order.getString("productId");
                long seed = (order.getInt("id") * 7919L + productId.hashCode()) & 0xffffffffL;
                boolean charge = productId.startsWith("CC-");
                products.put("count", "1")
                        .put("type", productId.contains("-") ? productId : "PIN-" + productId)
                        .put("name", charge ? "شارژ " + operatorName(operator) : catalogueName(productId))
                        .put("details", new JSONArray().put(new JSONObject()
                                .put("pin", String.format("%016d", seed * 1000003L % 10000000000000000L))
                                .put("serial", String.format("%010d", seed * 31L % 10000000000L))));
                break;
            case "film":
                products.put("price", order.getString("amount")).put("name", order.getString("name"))
                        .put("downloadUrl", "https://shop.example/api/movie/getDownloadLink?refId=" + order.getString("refId"));
                break;
        }
        return new JSONObject().put("status", "Success").put("date", order.getString("date"))
                .put("refId", order.getString("refId")).put("products", products);
    }

    private static String operatorName(String operator) {
        switch (operator.replace("!", "").toUpperCase()) {
            case "MCI":
                return "همراه اول";
            case "RTL":
                return "رایتل";
            default:
                return "ایرانسل";
        }
    }

    /**
     * The name of a product or package of the shop's catalogue (the app's init data); the id when
     * the catalogue has none.
     */
    private static String catalogueName(String id) throws Exception {
        Path catalogue = Paths.get("src/main/assets/assumptions/applicationInitializeDataNew.json");
        String name = Files.isRegularFile(catalogue)
                ? findName(new JSONObject(new String(Files.readAllBytes(catalogue), StandardCharsets.UTF_8)), id) : null;
        return name == null ? id : name;
    }

    private static String findName(Object json, String id) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (id.equals(object.optString("id", null)) && object.has("name")) {
                return object.getString("name");
            }
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String name = findName(object.get(keys.next()), id);
                if (name != null) {
                    return name;
                }
            }
        } else if (json instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                String name = findName(((JSONArray) json).get(i), id);
                if (name != null) {
                    return name;
                }
            }
        }
        return null;
    }
}
