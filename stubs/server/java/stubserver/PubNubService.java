// Stand-in replacement for the PubNub real-time service: the HTTP protocol that pubnub-gson 4.24.0 speaks
// (subscribe long poll, publish, heartbeat, leave, here-now), with subscribers by uuid, presence
// events on "<channel>-pnpres", a message log with timetokens and occupancy. Used by the tests and by the
// README's run command.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;

public class PubNubService {
    /**
     * A subscribe that carries a timetoken answers with an empty batch after at most 10 seconds
     * here. The real service holds a long poll open for a few minutes.
     */
    static final long POLL_MS = 10000;
    static final int MAX_LOG = 10000, MAX_BATCH = 100;

    /** Told about every message published on a non-presence channel (outside the service's lock). */
    interface Listener {
        void published(String channel, JsonElement message, String uuid);
    }

    static class Msg {
        final long tt;
        final String channel, uuid;
        final JsonElement payload;

        Msg(long tt, String channel, JsonElement payload, String uuid) {
            this.tt = tt;
            this.channel = channel;
            this.payload = payload;
            this.uuid = uuid;
        }
    }

    static class Sub {
        Set<String> channels = new LinkedHashSet<>();
        long lastSeen;
        int timeoutSec = 300, pending;
    }

    final String publishKey, subscribeKey;
    private final List<Msg> log = new ArrayList<>();
    private final Map<String, Sub> subs = new HashMap<>();
    private long lastTt;
    Listener listener;

    PubNubService(String publishKey, String subscribeKey) {
        this.publishKey = publishKey;
        this.subscribeKey = subscribeKey;
    }

    private synchronized long nextTt() {
        lastTt = Math.max(System.currentTimeMillis() * 10000, lastTt + 1);
        return lastTt;
    }

    private synchronized Msg append(String channel, JsonElement payload, String uuid) {
        Msg m = new Msg(nextTt(), channel, payload, uuid);
        log.add(m);
        if (log.size() > MAX_LOG) {
            log.remove(0);
        }
        notifyAll();
        return m;
    }

    /** Publishes a message as the given uuid; returns its timetoken. */
    public long publish(String channel, JsonElement payload, String uuid) {
        long tt = append(channel, payload, uuid).tt;
        if (listener != null && !channel.endsWith("-pnpres")) {
            listener.published(channel, payload, uuid);
        }
        return tt;
    }

    public synchronized long time() {
        return lastTt == 0 ? nextTt() : lastTt;
    }

    /** The JSON texts published on a channel, oldest first (as long as the log keeps them). */
    public synchronized List<String> messages(String channel) {
        List<String> out = new ArrayList<>();
        for (Msg m : log) {
            if (m.channel.equals(channel)) {
                out.add(m.payload.toString());
            }
        }
        return out;
    }

    /** Number of distinct uuids currently subscribed to the channel. */
    public synchronized int occupancy(String channel) {
        return occupants(channel).size();
    }

    private List<String> occupants(String channel) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Sub> e : subs.entrySet()) {
            if (e.getValue().channels.contains(channel)) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    private void presence(String channel, String action, String uuid) {
        JsonObject ev = new JsonObject();
        ev.addProperty("action", action);
        ev.addProperty("uuid", uuid);
        ev.addProperty("timestamp", System.currentTimeMillis() / 1000);
        ev.addProperty("occupancy", occupancy(channel));
        append(channel + "-pnpres", ev, uuid);
    }

    static String uuid(Map<String, String> q) {
        return q.containsKey("uuid") ? q.get("uuid") : "anonymous";
    }

    private Sub touch(String uuid, Map<String, String> q) {
        Sub s = subs.get(uuid);
        if (s == null) {
            s = new Sub();
            subs.put(uuid, s);
        }
        s.lastSeen = System.currentTimeMillis();
        if (q.containsKey("heartbeat")) {
            s.timeoutSec = Integer.parseInt(q.get("heartbeat"));
        }
        return s;
    }

    private void join(String uuid, Sub s, Collection<String> channels) {
        for (String ch : channels) {
            if (s.channels.add(ch) && !ch.endsWith("-pnpres")) {
                presence(ch, "join", uuid);
            }
        }
    }

    private void drop(String uuid, Sub s, Collection<String> channels, String action) {
        for (String ch : new ArrayList<>(channels)) {
            if (s.channels.remove(ch) && !ch.endsWith("-pnpres")) {
                presence(ch, action, uuid);
            }
        }
        if (s.channels.isEmpty() && s.pending == 0) {
            subs.remove(uuid);
        }
    }

    /** GET v2/subscribe/{subKey}/{channels}/0?tt=..&tr=..&uuid=..&heartbeat=.. (channel groups are not kept). */
    JsonObject subscribe(List<String> channels, Map<String, String> q) throws InterruptedException {
        String uuid = uuid(q);
        long since = q.containsKey("tt") ? Long.parseLong(q.get("tt")) : 0;
        List<Msg> out = new ArrayList<>();
        long t;
        synchronized (this) {
            Sub s = touch(uuid, q);
            List<String> gone = new ArrayList<>(s.channels);
            gone.removeAll(channels);
            drop(uuid, s, gone, "leave");
            subs.put(uuid, s);
            if (since == 0) {
                t = time();
                join(uuid, s, channels);
            } else {
                join(uuid, s, channels);
                long deadline = System.currentTimeMillis() + POLL_MS;
                while (true) {
                    for (Msg m : log) {
                        if (m.tt > since && channels.contains(m.channel) && out.size() < MAX_BATCH) {
                            out.add(m);
                        }
                    }
                    long left = deadline - System.currentTimeMillis();
                    if (!out.isEmpty() || left <= 0) {
                        break;
                    }
                    s.pending++;
                    try {
                        wait(left);
                    } finally {
                        s.pending--;
                    }
                }
                t = out.size() == MAX_BATCH ? out.get(MAX_BATCH - 1).tt : Math.max(lastTt, since);
                Sub now = subs.get(uuid);
                if (now != null) {
                    now.lastSeen = System.currentTimeMillis();
                }
            }
        }
        JsonObject env = new JsonObject();
        env.add("t", meta(t));
        JsonArray m = new JsonArray();
        for (Msg msg : out) {
            JsonObject o = new JsonObject();
            // Shard "a" and flags "f" are fixed values here. The subscription match "b" is always
            // the channel itself. The real service sets "b" to the wildcard or channel group that
            // the message matched through.
            o.addProperty("a", "1");
            o.addProperty("f", 0);
            o.addProperty("i", msg.uuid);
            o.add("p", meta(msg.tt));
            o.addProperty("k", subscribeKey);
            o.addProperty("c", msg.channel);
            o.add("d", msg.payload);
            o.addProperty("b", msg.channel);
            m.add(o);
        }
        env.add("m", m);
        return env;
    }

    private static JsonObject meta(long tt) {
        JsonObject o = new JsonObject();
        o.addProperty("t", String.valueOf(tt));
        // Every timetoken carries region 1 in this stub. The real service reports the region that
        // served the request.
        o.addProperty("r", 1);
        return o;
    }

    /** GET v2/presence/sub-key/{subKey}/channel/{channels}/heartbeat: keeps a subscribed uuid alive
     *  (membership, and so join events, come from subscribe alone). */
    synchronized JsonObject heartbeat(Map<String, String> q) {
        String uuid = uuid(q);
        if (subs.containsKey(uuid)) {
            touch(uuid, q);
        }
        return envelope(null);
    }

    /** GET v2/presence/sub-key/{subKey}/channel/{channels}/leave */
    synchronized JsonObject leave(List<String> channels, Map<String, String> q) {
        String uuid = uuid(q);
        Sub s = subs.get(uuid);
        if (s != null) {
            drop(uuid, s, channels, "leave");
        }
        return envelope("leave");
    }

    /** Presence timeout: a uuid that neither polls nor heartbeats within its heartbeat value times out. */
    synchronized void sweep() {
        for (String uuid : new ArrayList<>(subs.keySet())) {
            Sub s = subs.get(uuid);
            if (s.pending == 0 && System.currentTimeMillis() - s.lastSeen > s.timeoutSec * 1000L) {
                drop(uuid, s, s.channels, "timeout");
            }
        }
    }

    /** GET v2/presence/sub_key/{subKey}/channel/{channel}: one channel, answered at the top level as the
     *  SDK's HereNow reads it. */
    synchronized JsonObject hereNow(String channel, Map<String, String> q) {
        boolean withUuids = !"1".equals(q.get("disable_uuids"));
        JsonObject env = envelope(null);
        List<String> who = occupants(channel);
        env.addProperty("occupancy", who.size());
        if (withUuids) {
            env.add("uuids", uuids(who));
        }
        return env;
    }

    /** Occupants as plain uuids (the service keeps no presence state). */
    private static JsonArray uuids(List<String> who) {
        JsonArray a = new JsonArray();
        for (String u : who) {
            a.add(u);
        }
        return a;
    }

    private static JsonObject envelope(String action) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 200);
        o.addProperty("message", "OK");
        if (action != null) {
            o.addProperty("action", action);
        }
        o.addProperty("service", "Presence");
        return o;
    }
}
