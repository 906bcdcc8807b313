/*
 * Stand-in for the native engine behind org.zendetro.core.mobilecore.Mobilecore (host only): a
 * Robolectric shadow answering the binding's native methods the app calls.
 */
package org.zendetro.host;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.zendetro.core.mobilecore.Mobilecore;
import org.zendetro.core.mobilecore.Tunnel;

@Implements(Mobilecore.class)
public class ShadowMobilecore {
    public static volatile String lanes;

    @Resetter
    public static void reset() { lanes = null; }

    @Implementation
    protected static void _init() {}

    // kept when it is JSON; the error text otherwise
    @Implementation
    protected static String configureLanes(String json) {
        try { new JSONObject(json); } catch (Exception e) { return e.getMessage(); }
        lanes = json;
        return "";
    }

    @Implementation
    protected static Tunnel newTunnel(String addr, String layout) { return new Tunnel(addr, layout); }
}
