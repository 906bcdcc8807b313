/*
 * Stand-in for the app's server ("the brain"), the one org.zendetro.x.Brain talks to: free keys
 * per device, free-time clocks, ad tickets and claims, configs built from its node list, news and
 * update files - all from the data files in its data directory (brain.json, nodes.json,
 * news.json, update.json, files/). State lives in memory. It issues free keys only and knows no
 * paid key, so it refuses every key it did not issue (key_bad) and serves no game configs.
 * Refusals answer HTTP 403 {"error": code, "arg": …}; the codes are the app's L keys.
 * Endpoints (form or query parameters): /free /free/run /free/pause /config /sub /loads /epoch
 * /event /ads /ad/inter /flow/start /flow/cancel /flow/claim /news /update, and GET /files/NAME.
 * Start: java org.zendetro.brain.BrainServer [dataDir=stubs/brain/data] [port=8787]
 */
package org.zendetro.brain;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class BrainServer {
    private final HttpServer http;
    private final File data;
    private final Map<String, String> devices = new HashMap<>();   // device -> free key
    private final Map<String, Free> keys = new HashMap<>();        // free key -> its free time
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();

    private static final class Free {
        final String device;
        String ref = "";
        long bank, until;   // seconds banked; the end of the running clock (epoch s)
        boolean running;
        int progress, events;
        final Map<String, Long> shown = new HashMap<>();   // ad kind -> last allowed (epoch s)
        Free(String device) { this.device = device; }
    }

    private static final class Ticket {
        final String key;
        final long until;
        boolean dead;
        Ticket(String key, long until) { this.key = key; this.until = until; }
    }

    private static final class Refusal extends RuntimeException {
        final String arg;
        Refusal(String code, String arg) { super(code); this.arg = arg; }
    }

    private BrainServer(int port, File data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "brain"); t.setDaemon(true); return t; }));
        http.start();
    }

    /** Starts on 127.0.0.1:[port] (0 = a free port) with the data files in [data]. */
    public static BrainServer start(int port, File data) throws IOException { return new BrainServer(port, data); }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] a) throws IOException {
        File data = new File(a.length > 0 ? a[0] : "stubs/brain/data");
        BrainServer s = start(a.length > 1 ? Integer.parseInt(a[1]) : 8787, data);
        System.out.println("brain on http://127.0.0.1:" + s.port() + " with " + data.getAbsolutePath());
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) { file(x, path.substring(7)); return; }
            Map<String, String> p = params(x);
            Object answer;
            synchronized (this) { answer = route(path, p); }
            if (answer == null) send(x, 404, "text/plain", ("no " + path).getBytes(StandardCharsets.UTF_8));
            else send(x, 200, "application/json", Json.write(answer).getBytes(StandardCharsets.UTF_8));
        } catch (Refusal r) {
            send(x, 403, "application/json", Json.write(obj("error", r.getMessage(), "arg", r.arg)).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Object route(String path, Map<String, String> p) throws Exception {
        String key = p.getOrDefault("key", "");
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> ads = map(settings().get("ads"));
        switch (path) {
            case "/free": return free(p.getOrDefault("device", ""), p.getOrDefault("ref", ""), now);
            case "/free/run": {
                Free f = known(key);
                settle(f, now);
                // run starts the clock from the bank; nothing banked: an ad comes first
                if (!f.running && f.bank > 0) { f.running = true; f.until = now + f.bank; f.bank = 0; }
                Map<String, Object> m = state(f, now);
                m.put("need_ad", !f.running);
                return m;
            }
            case "/free/pause": {
                Free f = known(key);
                settle(f, now);
                if (f.running) { f.bank = f.until - now; f.running = false; f.until = 0; }
                return state(f, now);
            }
            case "/config": {
                known(key);
                // game configs are for paid keys, and every key here is free
                if ("game".equals(p.get("mode"))) throw new Refusal("only_vip", "");
                return config("global", now);
            }
            case "/sub": {
                Free f = known(key);
                List<Object> nodes = new ArrayList<>();
                for (Object o : nodes()) {
                    Map<String, Object> n = map(o);
                    nodes.add(obj("name", n.get("name"), "country", n.get("country"), "display", n.get("display"), "ways", n.get("ways")));
                }
                Map<String, Object> m = state(f, now);
                m.put("state", "free");
                m.put("nodes", nodes);
                m.put("country", settings().get("country"));
                m.put("ad_minutes", ads.get("ad_minutes"));
                return m;
            }
            case "/loads": {
                Map<String, Object> m = new LinkedHashMap<>();
                for (Object o : nodes()) m.put(String.valueOf(map(o).get("name")), map(o).get("load"));
                return m;
            }
            case "/epoch": return obj("epoch", epoch());
            case "/event": {
                Free f = keys.get(key);
                if (f != null) {
                    Object ev = Json.parse(p.getOrDefault("ev", "[]"));
                    f.events += ev instanceof List ? ((List<?>) ev).size() : 1;
                }
                return obj("ok", true);
            }
            case "/ads": {
                known(key);
                Map<String, Object> m = new LinkedHashMap<>(ads);
                m.put("ads_enabled", Boolean.TRUE.equals(ads.get("ads_enabled")));   // every key here is free
                return m;
            }
            case "/ad/inter": {
                Free f = known(key);
                String kind = p.getOrDefault("kind", "inter");
                Long last = f.shown.get(kind);
                boolean show = Boolean.TRUE.equals(ads.get("open".equals(kind) ? "app_open_on" : "inter_on"))
                        && (last == null || now - last >= num(ads.get("inter_gap_sec"), 180));
                if (show) f.shown.put(kind, now);
                return obj("show", show);
            }
            case "/flow/start": {
                known(key);
                long max = num(ads.get("stage_max_sec"), 300);
                String t = hex(12);
                tickets.put(t, new Ticket(key, now + max));
                return obj("ticket", t, "via", p.getOrDefault("via", ""), "pass_until", now + max, "stage_max_sec", max);
            }
            case "/flow/cancel": {
                Ticket t = tickets.get(p.getOrDefault("ticket", ""));
                if (t != null && t.key.equals(key)) t.dead = true;
                return obj("ok", true);
            }
            case "/flow/claim": {
                Free f = known(key);
                Ticket t = tickets.get(p.getOrDefault("ticket", ""));
                if (t == null || !t.key.equals(key) || t.dead || now > t.until) throw new Refusal("ticket_bad", "");
                t.dead = true;
                long needed = Math.max(1, num(ads.get("ads_needed"), 1));
                settle(f, now);
                if (++f.progress >= needed) {
                    f.progress = 0;
                    long add = num(ads.get("ad_minutes"), 15) * 60;
                    if (f.running) f.until += add; else f.bank += add;
                }
                return obj("ok", true, "ad_progress", f.progress, "ads_needed", needed, "bank", f.bank,
                        "running", f.running, "access_until", f.until);
            }
            case "/news": return obj("items", read("news.json"));
            case "/update": {
                Map<String, Object> u = map(read("update.json"));
                File f = new File(new File(data, "files"), String.valueOf(u.get("file")));
                List<Object> mirrors = new ArrayList<>();
                for (Object m : list(u.get("mirrors"))) mirrors.add(String.valueOf(m).replace("{port}", String.valueOf(port())));
                return obj("code", u.get("code"), "path", "/files/" + f.getName(), "size", f.length(),
                        "sha256", sha256(f), "mirrors", mirrors,
                        "min_code", num(u.get("min_code"), 0), "min_code_play", num(u.get("min_code_play"), 0));
            }
            default: return null;
        }
    }

    // one free key per device; the referrer is kept with it
    private Object free(String device, String ref, long now) {
        if (device.isEmpty()) throw new Refusal("no device", "");
        if (closed(device)) throw new Refusal("xv_title", "");
        String key = devices.get(device);
        if (key == null) {
            key = "free-" + hex(8);
            devices.put(device, key);
            keys.put(key, new Free(device));
            System.out.println("(brain) free key " + key + " for device " + device + ", referrer \"" + ref + "\"");
        }
        Free f = keys.get(key);
        if (f.ref.isEmpty()) f.ref = ref;
        Map<String, Object> m = state(f, now);
        m.put("key", key);
        return m;
    }

    private Free known(String key) {
        Free f = keys.get(key);
        // a closed device (former VIP) has no free mode any more
        if (f != null && closed(f.device)) throw new Refusal("xv_title", "");
        if (f != null) return f;
        throw new Refusal(key.startsWith("happ://") ? "key_happ" : "key_bad", "");
    }

    // devices whose free mode is closed (former VIPs), listed in brain.json
    private boolean closed(String device) { return list(settings().get("free_closed")).contains(device); }

    private static void settle(Free f, long now) {
        if (f.running && f.until <= now) { f.running = false; f.until = 0; }
    }

    private static Map<String, Object> state(Free f, long now) {
        settle(f, now);
        return obj("bank", f.bank, "running", f.running, "until", f.until);
    }

    // a sing-box style config: the tun inbound of brain.json, one outbound per node with a way for mode
    private Object config(String mode, long now) throws IOException {
        Map<String, Object> s = settings();
        Map<String, Object> tun = new LinkedHashMap<>(map(s.get("tun")));
        tun.put("type", "tun");
        tun.put("tag", "tun-in");
        List<Object> outs = new ArrayList<>();
        for (Object o : nodes()) {
            Map<String, Object> n = map(o);
            boolean way = false;
            for (Object w : list(n.get("ways"))) way |= mode.equals(map(w).get("mode"));
            if (way) outs.add(obj("type", "vless", "tag", n.get("name"), "server", n.get("addr"),
                    "server_port", n.get("port"), "uuid", n.get("uuid")));
        }
        if (outs.isEmpty()) throw new Refusal("no nodes", "");
        String first = String.valueOf(map(outs.get(0)).get("tag"));
        outs.add(obj("type", "direct", "tag", "direct"));
        long epoch = epoch();
        return obj("version", mode + "-" + epoch, "epoch", epoch, "update_hours", num(s.get("update_hours"), 6),
                "dns", obj("servers", List.of(obj("type", "udp", "tag", "remote", "server", s.get("dns"), "detour", first)), "final", "remote"),
                "inbounds", List.of(tun), "outbounds", outs,
                "route", obj("rules", List.of(obj("action", "sniff"), obj("protocol", "dns", "action", "hijack-dns")), "final", first));
    }

    // the node list's version: when nodes.json last changed
    private long epoch() { return new File(data, "nodes.json").lastModified() / 1000; }

    private Map<String, Object> settings() { return map(readQuiet("brain.json")); }

    private List<Object> nodes() throws IOException { return list(read("nodes.json")); }

    private Object read(String name) throws IOException {
        return Json.parse(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    private Object readQuiet(String name) {
        try { return read(name); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    // the files of the data dir's files/, resumable with Range: bytes=N-
    private void file(HttpExchange x, String name) throws IOException {
        File f = new File(new File(data, "files"), name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !f.isFile()) {
            send(x, 404, "text/plain", ("no " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] all = Files.readAllBytes(f.toPath());
        String range = x.getRequestHeaders().getFirst("Range");
        int from = 0;
        if (range != null && range.matches("bytes=\\d+-")) from = Integer.parseInt(range.substring(6, range.length() - 1));
        if (from >= all.length && from > 0) {
            x.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
            send(x, 416, "text/plain", new byte[0]);
            return;
        }
        if (from > 0) x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
        byte[] part = new byte[all.length - from];
        System.arraycopy(all, from, part, 0, part.length);
        send(x, from > 0 ? 206 : 200, "application/octet-stream", part);
    }

    private static Map<String, String> params(HttpExchange x) throws IOException {
        Map<String, String> p = new HashMap<>();
        String q = x.getRequestURI().getRawQuery();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((q == null ? "" : q) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = x.getResponseBody()) { o.write(b); }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02x", v));
        return s.toString();
    }

    private static String sha256(File f) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath()));
        StringBuilder s = new StringBuilder();
        for (byte v : d) s.append(String.format("%02x", v));
        return s.toString();
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : new ArrayList<>(); }

    private static long num(Object o, long def) { return o instanceof Number ? ((Number) o).longValue() : def; }
}
