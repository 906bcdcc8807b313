/*
 * Stand-in for the device's VPN behind android.net.VpnService.Builder (host only): Robolectric
 * can't parse the String forms of the addresses and gives no tun, so this shadow keeps what the
 * service asks for and establish() hands back a real descriptor (one end of a pipe).
 */
package org.zendetro.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    // the builder of the last established tun
    public static volatile ShadowVpnBuilder last;

    @RealObject private VpnService.Builder real;
    public String session = "";
    public int mtu;
    public final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(),
        dns = new ArrayList<>(), apps = new ArrayList<>();
    // the other end of the pipe, kept open while the tun is; closed with the next tun (a device has one at a time)
    public ParcelFileDescriptor peer;

    @Resetter
    public static void reset() throws IOException { closeLast(); last = null; }

    private static void closeLast() throws IOException { if (last != null) last.peer.close(); }

    @Implementation
    protected VpnService.Builder setSession(String s) { session = s; return real; }

    @Implementation
    protected VpnService.Builder setMtu(int m) {
        if (m <= 0) throw new IllegalArgumentException("Bad mtu");
        mtu = m;
        return real;
    }

    @Implementation
    protected VpnService.Builder addAddress(String a, int prefix) { addresses.add(a + "/" + prefix); return real; }

    @Implementation
    protected VpnService.Builder addRoute(String a, int prefix) { routes.add(a + "/" + prefix); return real; }

    @Implementation
    protected VpnService.Builder addDnsServer(String a) { dns.add(a); return real; }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String pkg) { apps.add(pkg); return real; }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] p = ParcelFileDescriptor.createPipe();
        closeLast();
        peer = p[1];
        last = this;
        return p[0];
    }
}
