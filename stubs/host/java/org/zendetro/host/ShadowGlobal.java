/*
 * Stand-in for the native engine behind org.zendetro.core.global.Global (host only): a
 * Robolectric shadow answering the binding's native methods. start reads the tun inbound of the
 * config and asks the platform to open the tun; no traffic is carried.
 */
package org.zendetro.host;

import java.net.InetAddress;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.zendetro.core.global.Global;
import org.zendetro.core.global.OwnerFinder;
import org.zendetro.core.global.Platform;

@Implements(Global.class)
public class ShadowGlobal {
    // the engine's own marker for a working tunnel (the app looks for it in status)
    static final String WORKING = "работает";

    public static volatile String config;
    public static volatile int fd = -1;
    public static volatile boolean running;
    public static volatile String node = "";
    public static volatile String dataDir = "";
    public static volatile String loads;
    public static volatile boolean loadsExpected, idle, sticky;
    public static volatile String ifName = "";
    public static volatile int ifIndex = -1;
    public static volatile OwnerFinder ownerFinder;
    static volatile String way = "", usedNode = "";
    static volatile int entry;
    static volatile long readyMs;
    private static final JSONArray events = new JSONArray();

    @Resetter
    public static synchronized void reset() {
        config = null; fd = -1; running = false; node = ""; dataDir = ""; loads = null;
        loadsExpected = idle = sticky = false; ifName = ""; ifIndex = -1; ownerFinder = null;
        way = ""; usedNode = ""; entry = 0; readyMs = 0;
        synchronized (events) { while (events.length() > 0) events.remove(0); }
    }

    @Implementation
    protected static void _init() {}

    @Implementation
    protected static void start(String cfg, Platform platform) throws Exception {
        long t0 = System.currentTimeMillis();
        JSONObject full = new JSONObject(cfg);
        JSONObject sb = full.optJSONObject("singbox") != null ? full.optJSONObject("singbox") : full;
        JSONObject tun = null;
        JSONArray ins = sb.optJSONArray("inbounds");
        for (int i = 0; ins != null && i < ins.length(); i++)
            if ("tun".equals(ins.getJSONObject(i).optString("type"))) tun = ins.getJSONObject(i);
        if (tun == null) throw new Exception("no tun inbound");
        String addr4 = "", addr6 = "";
        for (String a : list(tun, "address"))
            if (a.contains(":")) { if (addr6.isEmpty()) addr6 = a; } else if (addr4.isEmpty()) addr4 = a;
        StringBuilder r4 = new StringBuilder(), r6 = new StringBuilder();
        for (String r : list(tun, "route_address")) {
            StringBuilder to = r.contains(":") ? r6 : r4;
            if (to.length() > 0) to.append(',');
            to.append(r);
        }
        // the tun's DNS: given in the inbound, else the address after the tun's own (as sing-box does)
        String dns = tun.optString("dns");
        if (dns.isEmpty() && !addr4.isEmpty()) {
            byte[] b = InetAddress.getByName(addr4.split("/")[0]).getAddress();
            b[3]++;
            dns = InetAddress.getByAddress(b).getHostAddress();
        }
        int tunFd = platform.openTun(tun.optInt("mtu", 9000), addr4, addr6, r4.toString(), r6.toString(), dns);
        // the node: the one set, else (none set or not in the config) the first outbound
        JSONArray outs = sb.optJSONArray("outbounds");
        int at = outs == null || outs.length() == 0 ? 0 : 1;
        for (int i = 0; outs != null && i < outs.length(); i++)
            if (outs.getJSONObject(i).optString("tag").equals(node)) at = i + 1;
        JSONObject o = at > 0 ? outs.getJSONObject(at - 1) : new JSONObject();
        way = o.optString("type"); usedNode = o.optString("tag");
        synchronized (ShadowGlobal.class) {
            config = cfg; fd = tunFd; running = true; entry = at;
            readyMs = System.currentTimeMillis() - t0;
        }
        event("start", usedNode);
    }

    private static String[] list(JSONObject o, String key) {
        JSONArray a = o.optJSONArray(key);
        if (a == null) return o.optString(key).isEmpty() ? new String[0] : new String[] {o.optString(key)};
        String[] out = new String[a.length()];
        for (int i = 0; i < out.length; i++) out[i] = a.optString(i);
        return out;
    }

    private static void event(String what, String arg) {
        synchronized (events) {
            try { events.put(new JSONObject().put("event", what).put("node", arg)); } catch (Exception ignored) {}
        }
    }

    @Implementation
    protected static synchronized void stop() {
        if (running) event("stop", usedNode);
        running = false; fd = -1;
    }

    @Implementation
    protected static boolean ready() { return running; }

    @Implementation
    protected static synchronized String status() {
        try {
            return new JSONObject().put("state", running ? WORKING : "остановлен")
                .put("node", running ? usedNode : "").put("way", running ? way : "")
                .put("entry", running ? entry : 0).put("ready_ms", running ? readyMs : 0).toString();
        } catch (Exception e) { return "{}"; }
    }

    @Implementation
    protected static String takeEvents() {
        synchronized (events) {
            if (events.length() == 0) return "";
            String s = events.toString();
            while (events.length() > 0) events.remove(0);
            return s;
        }
    }

    // a new plan while running: kept as the config in use
    @Implementation
    protected static synchronized boolean updatePlan(String plan) {
        if (!running) return false;
        config = plan;
        return true;
    }

    @Implementation
    protected static void setNode(String n) { node = n == null ? "" : n; }

    @Implementation
    protected static void setDataDir(String p) { dataDir = p; }

    @Implementation
    protected static void setIdle(boolean b) { idle = b; }

    @Implementation
    protected static void setSticky(boolean b) { sticky = b; }

    @Implementation
    protected static void expectLoads() { loadsExpected = true; }

    @Implementation
    protected static void setLoads(String json) { loads = json; loadsExpected = false; }

    @Implementation
    protected static void updateDefaultInterface(String name, int index) { ifName = name; ifIndex = index; }

    @Implementation
    protected static void setOwnerFinder(OwnerFinder f) { ownerFinder = f; }
}
