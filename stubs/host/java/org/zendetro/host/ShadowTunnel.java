/*
 * Stand-in for the native tunnel behind org.zendetro.core.mobilecore.Tunnel (host only): a
 * Robolectric shadow keeping what it is given; no traffic is carried.
 */
package org.zendetro.host;

import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.zendetro.core.mobilecore.Protector;
import org.zendetro.core.mobilecore.Tunnel;

@Implements(Tunnel.class)
public class ShadowTunnel {
    private static final AtomicInteger refs = new AtomicInteger();
    public volatile long boost, fd = -1;
    public volatile boolean failover, running;
    public volatile Protector shield;

    @Implementation
    protected static int __NewTunnel(String addr, String layout) { return refs.incrementAndGet(); }

    @Implementation
    protected void setBoost(long seconds) { boost = seconds; }

    @Implementation
    protected void setFailover(boolean f) { failover = f; }

    // "" is success: the descriptor is kept
    @Implementation
    protected String start(long fileDescriptor, Protector p) {
        if (fileDescriptor < 0) return "bad descriptor";
        fd = fileDescriptor; shield = p; running = true;
        return "";
    }

    @Implementation
    protected void stop() { running = false; fd = -1; }
}
