/*
 * Java handle for a native tunnel object, identified by a refnum registered with Seq. The public
 * constructor creates the native object through __NewTunnel. The package-private constructor wraps
 * an existing refnum instead. The setters, start and stop all forward to native code.
 */
package org.zendetro.core.mobilecore;

import go.Seq;

import java.util.Arrays;

public final class Tunnel implements Seq.Proxy {
    static {
        // Runs Mobilecore's static initializer, so the native side is set up before __NewTunnel
        // can be called.
        Mobilecore.touch();
    }
    
    private final int refnum;
    
    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    public Tunnel(String addr, String layout) {
        // The refnum comes from the native side, and it is registered with Seq right after.
        refnum = __NewTunnel(addr, layout);
        Seq.trackGoRef(refnum, this);
    }
    
    Tunnel(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }
    
    @Override
    public boolean equals(final Object o) {
        // No fields are compared, so every Tunnel equals every other Tunnel; this matches the
        // constant hashCode below.
        if (o == null || !(o instanceof Tunnel)) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Tunnel").append("{");
        return b.append("}").toString();
    }
    
    private static native int __NewTunnel(String addr, String layout);
    
    public native void setBoost(long seconds);
    
    public native void setFailover(boolean failover);
    
    public native void setUniversal(boolean mode);
    
    public native String start(long fileDescriptor, Protector shield);
    
    public native void stop();
}
