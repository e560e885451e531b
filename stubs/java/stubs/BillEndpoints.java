package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the bill inquiry back-end (not the real service): the car-fine inquiry (last update,
 * captcha, fines of a barcode) and the mobile-bill inquiry, computed from stubs/data/bills.json.
 * Bill and payment ids are made with the bill check digits, and a payment id carries the amount.
 * A captcha is a PNG of random digits, served by a URL built from the request's Host; a code is
 * good for one inquiry. {@link #lastCaptcha()} gives the code a person would read off the image.
 */
public class BillEndpoints {
    private static final String BASE = "/services/v3/EasyCharge/";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> captchas = new HashMap<>();
    private static String lastCaptcha;

    static void register(StubServer s) {
        s.on(BASE + "drivingBillLastUpdate", req -> success().put("lastUpdate", data().getString("drivingBillLastUpdate")));
        s.on(BASE + "getDrivingBillCaptcha", req -> {
            String id = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
            lastCaptcha = String.valueOf(10000 + RANDOM.nextInt(90000));
            captchas.put(id, lastCaptcha);
            return success().put("captchaImageUrl", req.baseUrl() + BASE + "captcha?id=" + id);
        });
        s.on(BASE + "captcha", req -> new StubServer.Reply(200, "image/png", png(captchas.getOrDefault(req.param("id", ""), ""))));
        s.on(BASE + "getDrivingBill", req -> {
            if (!captchas.containsValue(req.param("captchaCode", ""))) {
                return StubServer.error("کد امنیتی اشتباه است");
            }
            captchas.values().remove(req.param("captchaCode"));
            String barcode = req.param("barcode", "");
            JSONObject car = data().getJSONObject("cars").optJSONObject(barcode);
            if (car == null) {
                return StubServer.error("برای این بارکد خلافی ثبت نشده است");
            }
            JSONArray fines = car.getJSONArray("fines");
            JSONArray billsInfo = new JSONArray();
            for (int i = 0; i < fines.length(); i++) {
                JSONObject fine = new JSONObject(fines.getJSONObject(i).toString());
                String billId = withCheck(barcode + String.format("%02d", i) + "9");
                fine.put("plaque", car.getString("plaque"));
                fine.put("bill_id", billId);
                fine.put("payment_id", paymentId(billId, fine.getString("amount"), "301"));
                billsInfo.put(fine);
            }
            return success().put("totalCount", String.valueOf(billsInfo.length())).put("billsInfo", billsInfo);
        });
        s.on(BASE + "getMobileBill", req -> {
            String phone = req.param("cellphone", "");
            JSONObject bill = data().getJSONObject("mobileBills").optJSONObject(phone);
            if (bill == null) {
                return StubServer.error("قبضی برای این شماره نیست");
            }
            String billId = withCheck(phone.replaceFirst("^0", "") + "5");
            return success().put("billId", billId).put("paymentId", paymentId(billId, bill.getString("amount"), bill.getString("period")));
        });
    }

    /** The code of the captcha issued last. */
    public static synchronized String lastCaptcha() {
        return lastCaptcha;
    }

    private static JSONObject success() throws Exception {
        return new JSONObject().put("status", "Success");
    }

    private static JSONObject data() throws Exception {
        return new JSONObject(StubServer.data("bills.json"));
    }

    /** mod-11 check digit, weights 2..7 from the rightmost digit; remainder 0 or 1 gives 0. */
    private static String withCheck(String digits) {
        int sum = 0;
        for (int i = digits.length() - 1, w = 2; i >= 0; i--, w = w == 7 ? 2 : w + 1) {
            sum += (digits.charAt(i) - '0') * w;
        }
        return digits + (sum % 11 <= 1 ? 0 : 11 - sum % 11);
    }

    /** Amount in thousands of rials, year and period, its own check digit, then the check over bill and payment. */
    private static String paymentId(String billId, String amountRial, String period) {
        String payment = withCheck(Long.parseLong(amountRial) / 1000 + period);
        String both = withCheck(Long.parseLong(billId) + payment);
        return payment + both.charAt(both.length() - 1);
    }

    /** The code drawn as seven-segment digits. */
    private static byte[] png(String code) throws Exception {
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] rects = {{2, 0, 10, 2}, {12, 2, 2, 10}, {12, 14, 2, 10}, {2, 24, 10, 2}, {0, 14, 2, 10}, {0, 2, 2, 10}, {2, 12, 10, 2}};
        BufferedImage image = new BufferedImage(20 * code.length() + 8, 34, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.DARK_GRAY);
        for (int d = 0; d < code.length(); d++) {
            for (int k = 0; k < 7; k++) {
                if ((segments[code.charAt(d) - '0'] >> k & 1) == 1) {
                    g.fillRect(4 + 20 * d + rects[k][0], 4 + rects[k][1], rects[k][2], rects[k][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
