// Stand-in replacement for the driver app's backend, the PubNub service and the S3 object store, all on one
// port of 127.0.0.1: HTTP routing, start and stop. Used by the tests (StubServer.start(8088)) and by the
// README's run command. Seed data: system property stubserver.seed, else stubs/server/seed.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.*;

public class StubServer {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static StubServer running;

    private final int port;
    private final HttpServer http;
    private final ExecutorService workers;
    private final ScheduledExecutorService sweeper;
    final Backend backend;
    final PubNubService pubnub;
    final ObjectStore store = new ObjectStore();

    /** Starts the server on 127.0.0.1:port; a second call returns the running instance. */
    public static synchronized StubServer start(int port) {
        if (running == null) {
            try {
                running = new StubServer(port);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    private StubServer(int port) throws IOException {
        this.port = port;
        String seedPath = System.getProperty("stubserver.seed", "stubs/server/seed.json");
        JsonObject seed = GSON.fromJson(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8),
                JsonObject.class);
        backend = new Backend(seed);
        pubnub = new PubNubService(backend.publishKey, backend.subscribeKey);
        pubnub.listener = backend;
        backend.pubnub = pubnub;
        ThreadFactory daemons = r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        };
        workers = Executors.newCachedThreadPool(daemons);
        sweeper = Executors.newSingleThreadScheduledExecutor(daemons);
        sweeper.scheduleWithFixedDelay(pubnub::sweep, 1, 1, TimeUnit.SECONDS);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.setExecutor(workers);
        http.createContext("/", ex -> {
            try {
                route(ex);
            } catch (IOException e) {
                // the client went away (a cancelled long poll): nothing to answer
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, "application/json", json(Backend.answer(1, 500, String.valueOf(e))));
            } finally {
                ex.close();
            }
        });
        http.start();
    }

    public synchronized void stop() {
        http.stop(0);
        sweeper.shutdownNow();
        workers.shutdownNow();
        synchronized (StubServer.class) {
            if (running == this) {
                running = null;
            }
        }
    }

    // ---- read accessors and server/customer-side actions for tests

    /** A copy of the order's JSON (Orderdata fields, plus driverId, bid, customerSign, cancelType, chat), or null. */
    public JsonObject order(String orderId) {
        return backend.order(orderId);
    }

    /** "offered", "expired", "7", "8" (rejected), "10", "11", "12", "14" or "cancelled"; null for no such order. */
    public String orderStatus(String orderId) {
        JsonObject o = backend.order(orderId);
        return o == null ? null : o.get("status").getAsString();
    }

    /** 3 on duty, 4 off duty. */
    public int dutyStatus(String driverId) {
        return backend.dutyStatus(driverId);
    }

    /** {lat, lng} last reported through LatLng, or null. */
    public double[] lastLocation(String driverId) {
        return backend.lastLocation(driverId);
    }

    public byte[] storedObject(String bucket, String key) {
        return store.get(bucket, key);
    }

    /** Publishes a JSON message on a channel as the server / customer side; returns its timetoken. */
    public long publish(String channel, String json) {
        return pubnub.publish(channel, GSON.fromJson(json, JsonElement.class), "server");
    }

    /** The JSON texts published on a channel so far, oldest first. */
    public List<String> published(String channel) {
        return pubnub.messages(channel);
    }

    /** Distinct uuids currently subscribed to a channel. */
    public int occupancy(String channel) {
        return pubnub.occupancy(channel);
    }

    /** Creates an order in "offered" state for the driver and publishes a=21 on its channel; returns the orderId. */
    public String offerBooking(String driverId) {
        return backend.offerBooking(driverId, System.currentTimeMillis());
    }

    /** Same, with the offer made at the given epoch milliseconds (an old one is already expired). */
    public String offerBooking(String driverId, long offeredAtMillis) {
        return backend.offerBooking(driverId, offeredAtMillis);
    }

    /** The customer approves the driver's edit of the order: editapprove "1", a=26 on the driver's channel. */
    public void approveEdit(String orderId) {
        backend.approveEdit(orderId);
    }

    // ---- HTTP

    private void route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        List<String> seg = new ArrayList<>();
        for (String s : ex.getRequestURI().getRawPath().split("/")) {
            if (!s.isEmpty()) {
                seg.add(URLDecoder.decode(s.replace("+", "%2B"), "UTF-8"));
            }
        }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String first = seg.isEmpty() ? "" : seg.get(0);
        if (first.equals("s3") && seg.size() >= 3) {
            objectStore(ex, method, seg.get(1), String.join("/", seg.subList(2, seg.size())), body);
        } else if (first.equals("profile") && seg.size() == 2 && seg.get(1).endsWith(".jpg")) {
            byte[] jpg = backend.profilePicture(seg.get(1).substring(0, seg.get(1).length() - 4));
            send(ex, jpg == null ? 404 : 200, "image/jpeg", jpg == null ? new byte[0] : jpg);
        } else if (first.equals("v2") || first.equals("publish")) {
            pubnub(ex, seg, q);
        } else if (first.equals("driverAppts") && seg.size() == 3 && method.equals("GET")) {
            send(ex, 200, "application/json", json(backend.appointments(seg.get(1))));
        } else if (seg.size() == 1 && method.equals("POST")) {
            JsonObject r = params(body), a;
            try {
                a = post(ex, first, r);
            } catch (Backend.NoSession e) {
                send(ex, first.equals("LatLng") ? 401 : 200, "application/json", json(Backend.sessionError()));
                return;
            }
            if (a == null) {
                send(ex, 404, "application/json", json(Backend.answer(1, 404, "No endpoint /" + first)));
            } else {
                send(ex, 200, "application/json", json(a));
            }
        } else {
            send(ex, 404, "application/json", json(Backend.answer(1, 404, "No endpoint " + method + " /" + String.join("/", seg))));
        }
    }

    private JsonObject post(HttpExchange ex, String endpoint, JsonObject r) {
        switch (endpoint) {
            case "driverlogin":
                String host = ex.getRequestHeaders().getFirst("Host");
                return backend.login(r, host == null ? "127.0.0.1:" + port : host);
            case "forgotpassword": return backend.forgotPassword(r);
            case "driversignup": return backend.signup(r);
            case "driverlogout": return backend.logout(r);
            case "onlinoffline": return backend.onlineOffline(r);
            case "gethistory": return backend.history(r);
            case "updateOrderReqRes": return backend.updateOrder(r);
            case "editorder": return backend.editOrder(r);
            case "getdriverstatus": return backend.driverStatus(r);
            case "abortJourney": return backend.abortJourney(r);
            case "bookingAck": return backend.bookingAck(r);
            case "chatHistory": return backend.chatHistory(r);
            case "LatLng": return backend.latLng(ex.getRequestHeaders().getFirst("authorization"), r);
            default: return null;
        }
    }

    private void objectStore(HttpExchange ex, String method, String bucket, String key, byte[] body) throws Exception {
        if (method.equals("PUT")) {
            // The object is stored without checking any Authorization header or request signature.
            // Real S3 rejects a PUT that is not signed unless the bucket allows anonymous writes.
            store.put(bucket, key, body);
            send(ex, 200, "text/plain", new byte[0]);
        } else {
            // GET and every other method answer 405 here, so a stored object can only be read
            // through storedObject. Real S3 serves GET on a stored object.
            send(ex, 405, "text/plain", new byte[0]);
        }
    }

    private void pubnub(HttpExchange ex, List<String> seg, Map<String, String> q) throws Exception {
        // Publish is handled only with the message in the path. A POST publish whose message is in
        // the body is routed here too, but the body is ignored. Its six path segments give an
        // empty message, which ends as "Invalid JSON". The real service accepts POST publish with
        // a JSON body.
        if (seg.get(0).equals("publish") && seg.size() >= 6) {
            // publish/{pubKey}/{subKey}/0/{channel}/0/{message}  (GET)
            String message = seg.size() > 6 ? seg.get(6) : "";
            JsonElement payload;
            try {
                payload = GSON.fromJson(message, JsonElement.class);
            } catch (Exception e) {
                payload = null;
            }
            if (!seg.get(1).equals(pubnub.publishKey) || !seg.get(2).equals(pubnub.subscribeKey)) {
                send(ex, 400, "application/json", pnError(400, "Invalid Key"));
            } else if (payload == null) {
                send(ex, 400, "application/json", ("[0,\"Invalid JSON\",\"" + pubnub.time() + "\"]").getBytes(StandardCharsets.UTF_8));
            } else {
                long tt = pubnub.publish(seg.get(4), payload, PubNubService.uuid(q));
                send(ex, 200, "application/json", ("[1,\"Sent\",\"" + tt + "\"]").getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        // v2/subscribe/{subKey}/{channels}/0, v2/presence/sub-key/{subKey}/channel/{channels}/heartbeat|leave,
        // v2/presence/sub_key/{subKey}/channel/{channel} (here-now)
        String kind = seg.size() > 1 ? seg.get(1) : "";
        String sub = kind.equals("subscribe") && seg.size() > 2 ? seg.get(2) : seg.size() > 3 ? seg.get(3) : "";
        if (!sub.equals(pubnub.subscribeKey)) {
            send(ex, 400, "application/json", pnError(400, "Invalid Subscribe Key"));
            return;
        }
        JsonObject answer = null;
        boolean onChannel = kind.equals("presence") && seg.size() >= 6 && seg.get(4).equals("channel");
        if (kind.equals("subscribe") && seg.size() == 5) {
            answer = pubnub.subscribe(channels(seg.get(3)), q);
        } else if (onChannel && seg.size() == 7 && seg.get(6).equals("heartbeat")) {
            answer = pubnub.heartbeat(q);
        } else if (onChannel && seg.size() == 7 && seg.get(6).equals("leave")) {
            answer = pubnub.leave(channels(seg.get(5)), q);
        } else if (onChannel && seg.size() == 6) {
            // The channel segment is passed on unsplit. A comma list such as "a,b" is looked up as
            // one channel name and gets occupancy 0. A global here-now, which has no channel
            // segment, falls through to 404. The real service answers both forms, with per-channel
            // results.
            answer = pubnub.hereNow(seg.get(5), q);
        }
        if (answer == null) {
            send(ex, 404, "application/json", pnError(404, "Not Found"));
        } else {
            send(ex, 200, "application/json", json(answer));
        }
    }

    private static byte[] pnError(int status, String message) {
        return ("{\"status\":" + status + ",\"message\":\"" + message + "\",\"error\":true,\"service\":\"Access Manager\"}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static List<String> channels(String csv) {
        List<String> out = new ArrayList<>();
        for (String c : csv.split(",")) {
            if (!c.isEmpty() && !out.contains(c)) {
                out.add(c);
            }
        }
        return out;
    }

    /** The request as a JSON object: a JSON body, or an application/x-www-form-urlencoded one as strings. */
    private static JsonObject params(byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            return GSON.fromJson(text, JsonObject.class);
        }
        JsonObject r = new JsonObject();
        for (Map.Entry<String, String> e : query(text).entrySet()) {
            r.addProperty(e.getKey(), e.getValue());
        }
        return r;
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String p : raw.split("&")) {
                int i = p.indexOf('=');
                String k = i < 0 ? p : p.substring(0, i), v = i < 0 ? "" : p.substring(i + 1);
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static byte[] json(JsonObject o) {
        return GSON.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type.startsWith("application/json") ? "application/json; charset=utf-8" : type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }
}
