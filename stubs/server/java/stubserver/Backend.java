// Stand-in replacement for the driver app's backend: drivers, sessions, duty status, orders and their
// statuses, order edits, history, locations and chat, seeded from seed.json. Used by the tests and by the
// README's run command. Every answer is computed from the request and this in-memory state.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.imageio.ImageIO;

public class Backend implements PubNubService.Listener {
    static final long OFFER_WINDOW_MS = 30000;
    static final String OFFERED = "offered", EXPIRED = "expired", REJECTED = "8", CANCELLED = "cancelled";
    static final List<String> CURRENT = Arrays.asList("7", "10", "11", "12");
    static final Gson GSON = new Gson();

    static class Driver {
        String driverId, email, password, name, phone, sessionToken;
        String atStore;   // the order this driver last moved to 10; editorder edits that one
        int duty = 4;
        double[] location;
        byte[] picture;

        Driver(String driverId, String email, String password, String name, String phone) {
            this.driverId = driverId;
            this.email = email;
            this.password = password;
            this.name = name;
            this.phone = phone;
            picture = picture(driverId);
        }
    }

    static class Order {
        String driverId, bid = "", customerSign = "", cancelType = "";
        long offeredAt;
        JsonObject data;
        List<JsonObject> chat = new ArrayList<>();

        String status() {
            return data.get("status").getAsString();
        }
    }

    final String publishKey, subscribeKey, presenceChn, serverChannel, chatChannel;
    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final JsonObject bookingTemplate;
    private int nextId = 1001;
    PubNubService pubnub;

    Backend(JsonObject seed) {
        JsonObject keys = seed.getAsJsonObject("pubnub"), chans = seed.getAsJsonObject("channels");
        publishKey = str(keys, "publishKey");
        subscribeKey = str(keys, "subscribeKey");
        presenceChn = str(chans, "presenceChn");
        serverChannel = str(chans, "serverChannel");
        chatChannel = str(chans, "chatChannel");
        for (JsonElement e : seed.getAsJsonArray("drivers")) {
            JsonObject o = e.getAsJsonObject();
            Driver d = new Driver(str(o, "driverId"), str(o, "email"), str(o, "password"), str(o, "name"), str(o, "phone"));
            d.duty = o.has("status") ? o.get("status").getAsInt() : 4;
            drivers.put(d.driverId, d);
        }
        for (JsonElement e : seed.getAsJsonArray("orders")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            Order order = new Order();
            order.driverId = str(o, "driverId");
            order.customerSign = str(o, "customerSign");
            o.remove("driverId");
            o.remove("customerSign");
            order.data = o;
            orders.put(str(o, "orderId"), order);
        }
        bookingTemplate = seed.getAsJsonObject("bookingTemplate");
    }

    /** A small JPEG made at start: a disc coloured from the driver id on a light background. */
    private static byte[] picture(String driverId) {
        int size = 64, colour = 0x404040 | (driverId.hashCode() & 0xBFBFBF);
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int dx = x - size / 2, dy = y - size / 2;
                img.setRGB(x, y, dx * dx + dy * dy < 26 * 26 ? colour : 0xEEEEEE);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---- helpers

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    static String gmt(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    static JsonObject answer(int flag, int num, String msg) {
        JsonObject a = new JsonObject();
        a.addProperty("errFlag", flag);
        a.addProperty("errNum", num);
        a.addProperty("errMsg", msg);
        return a;
    }

    /** The same with errFlag and errNum as text, as LoginResponse and the bookingAck caller read them. */
    static JsonObject textAnswer(int flag, int num, String msg) {
        JsonObject a = answer(0, 0, msg);
        a.addProperty("errFlag", String.valueOf(flag));
        a.addProperty("errNum", String.valueOf(num));
        return a;
    }

    /**
     * Only errNum 6 is ever sent here. The app's error handler also treats errNum 7 as an invalid
     * or expired session.
     */
    static JsonObject sessionError() {
        return answer(1, 6, "Session expired, please log in again");
    }

    /** Thrown for an unknown session token; the HTTP layer answers it with sessionError() (HTTP 401 for LatLng). */
    static class NoSession extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    private Driver session(String token) {
        for (Driver d : drivers.values()) {
            if (d.sessionToken != null && d.sessionToken.equals(token)) {
                return d;
            }
        }
        throw new NoSession();
    }

    private Driver byEmail(String email) {
        for (Driver d : drivers.values()) {
            if (d.email.equalsIgnoreCase(email.trim())) {
                return d;
            }
        }
        return null;
    }

    private JsonArray ordersOf(Driver d, List<String> statuses) {
        JsonArray a = new JsonArray();
        for (Order o : orders.values()) {
            if (o.driverId.equals(d.driverId) && statuses.contains(o.status())) {
                a.add(o.data.deepCopy());
            }
        }
        return a;
    }

    private JsonObject orderList(Driver d, List<String> statuses, String msg) {
        JsonObject a = answer(0, 0, msg);
        a.addProperty("status", d.duty);
        a.add("data", ordersOf(d, statuses));
        return a;
    }

    // ---- endpoints

    synchronized JsonObject login(JsonObject r, String host) {
        Driver d = byEmail(str(r, "Email"));
        if (d == null || !d.password.equals(str(r, "Password"))) {
            return textAnswer(1, 8, "Wrong email or password");
        }
        d.sessionToken = UUID.randomUUID().toString().replace("-", "");
        JsonObject a = textAnswer(0, 0, "Logged in");
        a.addProperty("sessionToken", d.sessionToken);
        a.addProperty("driverId", d.driverId);
        a.addProperty("driverName", d.name);
        a.addProperty("phone", d.phone);
        a.addProperty("pubnubPublishKey", publishKey);
        a.addProperty("pubnubSubscribeKey", subscribeKey);
        a.addProperty("presenceChn", presenceChn);
        a.addProperty("serverChannel", serverChannel);
        a.addProperty("chatChannel", chatChannel);
        a.addProperty("profilePic", "http://" + host + "/profile/" + d.driverId + ".jpg");
        return a;
    }

    synchronized JsonObject forgotPassword(JsonObject r) {
        // No mail is sent here; only the answer text says that a reset link went out.
        Driver d = byEmail(str(r, "Email"));
        return d == null ? answer(1, 1, "No driver with that email") : answer(0, 0, "A reset link was sent to " + d.email);
    }

    synchronized JsonObject signup(JsonObject r) {
        for (String f : new String[]{"Name", "Email", "Phone", "Password"}) {
            if (str(r, f).trim().isEmpty()) {
                return answer(1, 1, "Missing field: " + f);
            }
        }
        if (byEmail(str(r, "Email")) != null) {
            return answer(1, 9, "Email already registered");
        }
        String id;
        do {
            id = "D" + nextId++;
        } while (drivers.containsKey(id));
        Driver d = new Driver(id, str(r, "Email").trim(), str(r, "Password"), str(r, "Name").trim(), str(r, "Phone").trim());
        drivers.put(id, d);
        return answer(0, 0, "Registration successful, please log in");
    }

    synchronized JsonObject logout(JsonObject r) {
        Driver d = session(str(r, "sessionToken"));
        d.sessionToken = null;
        d.duty = 4;
        return answer(0, 0, "Logged out");
    }

    synchronized JsonObject appointments(String driverId) {
        Driver d = drivers.get(driverId);
        return d == null ? sessionError() : orderList(d, CURRENT, "Current orders");
    }

    synchronized JsonObject onlineOffline(JsonObject r) {
        Driver d = session(str(r, "sessionToken"));
        String s = str(r, "status");
        if (!s.equals("3") && !s.equals("4")) {
            return answer(1, 2, "Unknown duty status " + s);
        }
        d.duty = Integer.parseInt(s);
        return answer(0, 0, d.duty == 3 ? "You are on duty" : "You are off duty");
    }

    synchronized JsonObject history(JsonObject r) {
        return orderList(session(str(r, "sessionToken")), Arrays.asList("14"), "Delivered orders");
    }

    synchronized JsonObject driverStatus(JsonObject r) {
        Driver d = session(str(r, "sessionToken"));
        JsonObject a = orderList(d, CURRENT, "Current orders");
        a.add("orderdata", new JsonObject());
        return a;
    }

    synchronized JsonObject updateOrder(JsonObject r) {
        Order o = orders.get(str(r, "orderid"));
        String to = str(r, "status"), when = str(r, "datetime").isEmpty() ? gmt(System.currentTimeMillis()) : str(r, "datetime");
        if (o == null) {
            return answer(1, 2, "No order " + str(r, "orderid"));
        }
        if (!o.driverId.equals(str(r, "driverid"))) {
            return answer(1, 2, "The order is not assigned to this driver");
        }
        String from = o.status(), move = from + ">" + to;
        if (to.equals("7") || to.equals(REJECTED)) {
            if (!from.equals(OFFERED) || System.currentTimeMillis() - o.offeredAt > OFFER_WINDOW_MS) {
                if (from.equals(OFFERED)) {
                    o.data.addProperty("status", EXPIRED);
                }
                return answer(0, 1014, "Request expired");
            }
            o.data.addProperty("status", to);
            if (to.equals(REJECTED)) {
                return answer(0, 1004, "Order rejected");
            }
            o.data.addProperty("startedDate", when);
            return answer(0, 1004, "Order accepted");
        }
        if (move.equals("10>11") && str(o.data, "editfromdriver").equals("1") && !str(o.data, "editapprove").equals("1")) {
            return answer(1, 3, "The customer has not approved the edited order");
        }
        if (!Arrays.asList("7>10", "10>11", "11>12", "12>14").contains(move)) {
            return answer(1, 2, "Cannot move order " + str(o.data, "orderId") + " from status " + from + " to " + to);
        }
        o.data.addProperty("status", to);
        if (to.equals("10")) {
            drivers.get(o.driverId).atStore = str(o.data, "orderId");
        }
        if (to.equals("14")) {
            o.data.addProperty("deliveredDate", when);
            o.customerSign = str(r, "customerSign");
        }
        return answer(0, to.equals("10") ? 1012 : 1013, "Order status is now " + to);
    }

    synchronized JsonObject editOrder(JsonObject r) {
        Driver d = session(str(r, "sessionToken"));
        JsonElement menu = r.get("menu");
        if (menu == null || !menu.isJsonArray()) {
            return answer(1, 2, "The menu is missing");
        }
        for (Order o : orders.values()) {
            if (o.driverId.equals(d.driverId) && o.status().equals("10")
                    && (d.atStore == null || d.atStore.equals(str(o.data, "orderId")))) {
                o.data.add("menu", menu);
                o.data.addProperty("subtotal_amount", str(r, "subtotal_amount"));
                o.data.addProperty("editfromdriver", "1");
                o.data.addProperty("editapprove", "0");
                double total = num(str(r, "subtotal_amount")) + num0(str(o.data, "servicecharge"))
                        + num0(str(o.data, "tip_amount"))
                        + (str(o.data, "freeDeliveryflag").equals("1") ? 0 : num0(str(o.data, "deliverycharge")));
                if (!Double.isNaN(total)) {
                    o.data.addProperty("total_amount", String.format(Locale.US, "%.2f", total));
                }
                return answer(0, 0, "Order updated, waiting for the customer's approval");
            }
        }
        return answer(1, 2, "No order at the store to edit");
    }

    private static double num0(String s) {
        double v = num(s);
        return Double.isNaN(v) ? 0 : v;
    }

    synchronized JsonObject abortJourney(JsonObject r) {
        Driver d = session(str(r, "ent_sess_token"));
        for (Order o : orders.values()) {
            if (o.driverId.equals(d.driverId) && CURRENT.contains(o.status())
                    && str(o.data, "order_datetime").equals(str(r, "ent_appnt_dt"))) {
                o.data.addProperty("status", CANCELLED);
                o.cancelType = str(r, "ent_cancel_type");
                return answer(0, 42, "Job cancelled");
            }
        }
        return answer(1, 2, "No current order placed at " + str(r, "ent_appnt_dt"));
    }

    JsonObject bookingAck(JsonObject r) {
        double ts = num(str(r, "timestamp"));
        return Math.abs(System.currentTimeMillis() - ts) <= OFFER_WINDOW_MS
                ? textAnswer(0, 0, "The booking is still open") : textAnswer(1, 1014, "Request expired");
    }

    synchronized JsonObject chatHistory(JsonObject r) {
        Driver d = session(str(r, "sessionToken"));
        Order o = orders.get(str(r, "orderid"));
        if (o == null || !o.driverId.equals(d.driverId)) {
            return answer(1, 2, "No order " + str(r, "orderid"));
        }
        JsonObject a = answer(0, 0, "Chat history");
        a.add("data", GSON.toJsonTree(o.chat));
        return a;
    }

    synchronized JsonObject latLng(String token, JsonObject r) {
        Driver d = session(token);
        double lat = num(str(r, "lt")), lng = num(str(r, "lg"));
        if (Double.isNaN(lat) || Double.isNaN(lng)) {
            return answer(1, 2, "lt and lg are required");
        }
        d.location = new double[]{lat, lng};
        return answer(0, 0, "Location updated");
    }

    synchronized byte[] profilePicture(String driverId) {
        Driver d = drivers.get(driverId);
        return d == null ? null : d.picture;
    }

    /** Every message published on the PubNub service: chat ones go into their order's chat. */
    @Override
    public synchronized void published(String channel, JsonElement message, String uuid) {
        if (!message.isJsonObject()) {
            return;
        }
        JsonObject m = message.getAsJsonObject();
        Order o = orders.get(str(m, "orderid"));
        if (o != null && m.has("msg") && (channel.equals(chatChannel) || str(m, "a").equals("27"))) {
            JsonObject c = new JsonObject();
            c.addProperty("msg", str(m, "msg"));
            c.addProperty("uType", m.has("uType") ? str(m, "uType") : byEmail(uuid == null ? "" : uuid) != null ? "2" : "1");
            c.addProperty("orderid", str(m, "orderid"));
            o.chat.add(c);
        }
    }

    // ---- server / customer side, for tests

    /** Offers a new booking (copy of the seed's bookingTemplate) to a driver and publishes a=21 on its channel. */
    String offerBooking(String driverId, long offeredAt) {
        JsonObject msg = new JsonObject();
        synchronized (this) {
            if (!drivers.containsKey(driverId)) {
                throw new IllegalArgumentException("No driver " + driverId);
            }
            int n = nextId++;
            while (orders.containsKey("O" + n)) {
                n = nextId++;
            }
            Order o = new Order();
            o.driverId = driverId;
            o.offeredAt = offeredAt;
            o.bid = "B" + n;
            o.data = bookingTemplate.deepCopy();
            o.data.addProperty("orderId", "O" + n);
            o.data.addProperty("orderseqId", String.valueOf(100000 + n));
            o.data.addProperty("order_datetime", gmt(offeredAt));
            o.data.addProperty("status", OFFERED);
            orders.put("O" + n, o);
            msg.addProperty("a", 21);
            msg.addProperty("bid", o.bid);
            msg.addProperty("orderid", "O" + n);
            msg.addProperty("timestamp", String.valueOf(offeredAt));
        }
        pubnub.publish(driverId, msg, "server");
        return msg.get("orderid").getAsString();
    }

    /** The customer approves the driver's edit: editapprove "1" and a=26 on the driver's channel. */
    void approveEdit(String orderId) {
        String driverId;
        synchronized (this) {
            Order o = orders.get(orderId);
            if (o == null) {
                throw new IllegalArgumentException("No order " + orderId);
            }
            o.data.addProperty("editapprove", "1");
            driverId = o.driverId;
        }
        JsonObject msg = new JsonObject();
        msg.addProperty("a", 26);
        msg.addProperty("orderid", orderId);
        pubnub.publish(driverId, msg, "server");
    }

    /** A copy of the order (Orderdata fields plus driverId, bid, customerSign, cancelType, chat), or null. */
    synchronized JsonObject order(String orderId) {
        Order o = orders.get(orderId);
        if (o == null) {
            return null;
        }
        JsonObject c = o.data.deepCopy();
        c.addProperty("driverId", o.driverId);
        c.addProperty("bid", o.bid);
        c.addProperty("customerSign", o.customerSign);
        c.addProperty("cancelType", o.cancelType);
        c.add("chat", GSON.toJsonTree(o.chat));
        return c;
    }

    synchronized int dutyStatus(String driverId) {
        return drivers.get(driverId).duty;
    }

    synchronized double[] lastLocation(String driverId) {
        Driver d = drivers.get(driverId);
        return d == null || d.location == null ? null : d.location.clone();
    }
}
