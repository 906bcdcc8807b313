/*
 * Static bridge to native code for this package. Its static initializer calls Seq.touch and then
 * _init. Tunnel's static block calls touch, so using Tunnel runs this initializer first. Both
 * newTunnel and the Tunnel constructor produce Tunnel objects. Protector is the callback handed to
 * Tunnel.start, and proxyProtector wraps a native-side Protector by its reference number.
 */
package org.zendetro.core.mobilecore;

import go.Seq;

public abstract class Mobilecore {
    private Mobilecore() {
    }
    
    // touch is called from other bound packages to initialize this package
    public static void touch() {
    }
    
    private static native void _init();
    
    /**
     * A compile-time constant, so code that reads it gets the value inlined without running the
     * static initializer.
     */
    public static final String AppVersion = "0.8.1";
    
    static {
        Seq.touch();
        _init();
    }
    
    public static native String autoPick(String host);
    
    public static native String configureLanes(String configJSON);
    
    public static native String diag(String kind, String arg);
    
    public static native String laneNames();
    
    public static native Tunnel newTunnel(String addr, String layout);
    
    public static native String pathTest(String host, String riftPort, long timeoutSec, long maxMtu);
    
    public static native String probe(String target);
    
    private static final class proxyProtector implements Seq.Proxy, Protector {
        private final int refnum;
        
        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        proxyProtector(final int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
        
        public native boolean protect(long fd);
    }
    
}
