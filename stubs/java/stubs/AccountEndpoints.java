package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Stand-in endpoints of the account area (not the real service): sign-in by a code (written to
 * this console, since no SMS can be sent) that gives the bearer token, support tickets and their
 * messages (kept in memory, answered newest first by pages; support's replies come only from a
 * test's own call {@link #reply}) and the users' avatars.
 * Tables: "verification_codes" {cellphone, code}, "users" {cellphone, uid},
 * "tickets" {id, user, title, date, status}, "ticket_messages" {ticketId, id, sender_type, ...}.
 */
public class AccountEndpoints {

    /** Messages per page of /api/getTicketMessages. */
    static final int PAGE_SIZE = 10;

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(final StubServer s) {
        // A new 6-digit code for the cellphone, printed here in place of the SMS.
        s.on("/api/sendVerificationCode", req -> {
            String cellphone = req.param("cellphone", "");
            if (!cellphone.matches("09[0-9]{9}")) {
                return StubServer.error("شماره همراه نادرست است");
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            List<JSONObject> codes = s.table("verification_codes");
            codes.removeIf(c -> cellphone.equals(c.optString("cellphone")));
            codes.add(new JSONObject().put("cellphone", cellphone).put("code", code));
            System.out.println("stand-in: sign-in code for " + cellphone + ": " + code);
            return new JSONObject().put("status", "Success");
        });

        // The code sent last to the cellphone gives a bearer token, the user's id and avatar URL.
        s.on("/api/checkVerificationCode", req -> {
            String cellphone = req.param("cellphone", "");
            JSONObject sent = find(s.table("verification_codes"), "cellphone", cellphone);
            if (sent == null || !sent.getString("code").equals(req.param("verificationCode"))) {
                return StubServer.error("کد تایید نادرست است");
            }
            s.table("verification_codes").remove(sent);
            JSONObject user = find(s.table("users"), "cellphone", cellphone);
            if (user == null) {
                user = new JSONObject().put("cellphone", cellphone).put("uid", String.valueOf(s.table("users").size() + 1));
                s.table("users").add(user);
                s.addFile("avatar_" + user.getString("uid") + ".png", avatar(user.getString("uid")));
            }
            return new JSONObject().put("status", "Success")
                    .put("token", s.issueToken(cellphone))
                    .put("uid", user.getString("uid"))
                    .put("avatar", req.fileUrl("avatar_" + user.getString("uid") + ".png"));
        });

        // A ticket of the bearer's user with its first message.
        s.on("/api/createTicket", req -> {
            String cellphone = s.user(req);
            if (cellphone == null) {
                return StubServer.error(StubServer.UNDEFINED_USER);
            }
            String title = req.param("title", "").trim();
            String message = req.param("message", "").trim();
            if (title.isEmpty() || message.isEmpty()) {
                return StubServer.error("عنوان و متن پیام لازم است");
            }
            final String ticketId = String.valueOf(s.table("tickets").size() + 1);
            s.table("tickets").add(new JSONObject().put("id", ticketId).put("user", cellphone)
                    .put("title", title).put("date", now()).put("status", "باز"));
            addMessage(s, req, ticketId, cellphone, message);
            // The ticket id is the last segment of the close path.
            s.on("/api/closeTicket/" + ticketId, closeReq -> {
                JSONObject ticket = ownTicket(s, closeReq, ticketId);
                if (ticket == null) {
                    return StubServer.error(s.user(closeReq) == null ? StubServer.UNDEFINED_USER : "تیکت پیدا نشد");
                }
                ticket.put("status", "بسته شده");
                return new JSONObject().put("status", "Success");
            });
            return new JSONObject().put("status", "Success").put("ticketId", ticketId);
        });

        // One page of a ticket's messages, newest first; page 1 is the newest.
        s.on("/api/getTicketMessages", req -> {
            JSONObject ticket = ownTicket(s, req, req.param("ticketId", ""));
            if (ticket == null) {
                return StubServer.error(s.user(req) == null ? StubServer.UNDEFINED_USER : "تیکت پیدا نشد");
            }
            JSONArray newestFirst = new JSONArray();
            List<JSONObject> messages = s.table("ticket_messages");
            for (int i = messages.size() - 1; i >= 0; i--) {
                if (ticket.getString("id").equals(messages.get(i).getString("ticketId"))) {
                    newestFirst.put(messages.get(i));
                }
            }
            int page = Integer.parseInt(req.param("pageNumber", "1"));
            JSONArray pageMessages = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i >= 0 && i < Math.min(page * PAGE_SIZE, newestFirst.length()); i++) {
                pageMessages.put(newestFirst.getJSONObject(i));
            }
            return new JSONObject().put("status", "Success")
                    .put("ticket", new JSONObject().put("title", ticket.getString("title")).put("date", ticket.getString("date")))
                    .put("messages", pageMessages)
                    .put("totalPage", Math.max(1, (newestFirst.length() + PAGE_SIZE - 1) / PAGE_SIZE));
        });

        // A new message of the bearer's user on an open ticket.
        s.on("/api/sendTicketMessage", req -> {
            JSONObject ticket = ownTicket(s, req, req.param("ticketId", ""));
            if (ticket == null) {
                return StubServer.error(s.user(req) == null ? StubServer.UNDEFINED_USER : "تیکت پیدا نشد");
            }
            if (ticket.getString("status").equals("بسته شده")) {
                return StubServer.error("تیکت بسته شده است");
            }
            String message = req.param("message", "").trim();
            if (message.isEmpty()) {
                return StubServer.error("متن پیام لازم است");
            }
            addMessage(s, req, ticket.getString("id"), ticket.getString("user"), message);
            return new JSONObject().put("status", "Success");
        });
    }

    /** A test's own call: support's reply on a ticket; the user's messages before it become seen. */
    public static void reply(StubServer s, String ticketId, String content) throws Exception {
        synchronized (s) {
            List<JSONObject> messages = s.table("ticket_messages");
            for (JSONObject message : messages) {
                if (ticketId.equals(message.getString("ticketId"))) {
                    message.put("seen", true);
                }
            }
            messages.add(new JSONObject().put("ticketId", ticketId).put("id", String.valueOf(messages.size() + 1))
                    .put("sender_type", "support").put("sender_name", "پشتیبانی").put("sender_id", "")
                    .put("avatar", "").put("content", content).put("date", now()).put("seen", false));
        }
    }

    private static JSONObject find(List<JSONObject> table, String key, String value) {
        for (JSONObject record : table) {
            if (value.equals(record.optString(key))) {
                return record;
            }
        }
        return null;
    }

    /** The ticket of that id when it belongs to the request's bearer, else null. */
    private static JSONObject ownTicket(StubServer s, StubServer.Req req, String ticketId) {
        String cellphone = s.user(req);
        JSONObject ticket = find(s.table("tickets"), "id", ticketId);
        return cellphone != null && ticket != null && cellphone.equals(ticket.optString("user")) ? ticket : null;
    }

    private static void addMessage(StubServer s, StubServer.Req req, String ticketId, String cellphone, String content) throws Exception {
        String uid = find(s.table("users"), "cellphone", cellphone).getString("uid");
        List<JSONObject> messages = s.table("ticket_messages");
        messages.add(new JSONObject().put("ticketId", ticketId).put("id", String.valueOf(messages.size() + 1))
                .put("sender_type", "user").put("sender_name", cellphone).put("sender_id", uid)
                .put("avatar", req.fileUrl("avatar_" + uid + ".png"))
                .put("content", content).put("date", now()).put("seen", false));
    }

    private static String now() {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date());
    }

    /** A plain square PNG in a colour of the user's id. */
    private static byte[] avatar(String uid) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((Integer.parseInt(uid) * 0.29f) % 1f, 0.5f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
