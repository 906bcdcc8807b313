/*
 * Static entry points whose work runs in native code reached through go.Seq. The static
 * initializer calls Seq.touch and then _init, so the first use of any member sets up the native
 * side before that call proceeds. Platform and OwnerFinder are callback types that Java passes in
 * through start and setOwnerFinder. The nested proxy classes let native-side implementations of
 * those types appear in Java, each identified by a reference number registered with Seq.
 */
package org.zendetro.core.global;

import go.Seq;

/**
 * Abstract with a private constructor, so it can never be instantiated; every public member is
 * static.
 */
public abstract class Global {
    private Global() {}

    // touch is called from other bound packages to initialize this package
    public static void touch() {}

    private static native void _init();
    
    static {
        // Seq is set up before _init, which is the first native call this class makes.
        Seq.touch();
        _init();
    }
    
    public static native String check(String config);
    
    public static native void expectLoads();
    
    public static native long gamePing();
    
    public static native void gamePingReset();
    
    public static native String gamePingVia();
    
    public static native boolean ready();
    
    public static native boolean running();
    
    public static native void setDataDir(String dir);
    
    public static native void setIdle(boolean idle);
    
    public static native void setLoads(String json);
    
    public static native void setNode(String node);
    
    public static native void setOwnerFinder(OwnerFinder finder);
    
    public static native void setSticky(boolean sticky);
    
    public static native void start(String config, Platform platform) throws Exception;
    
    public static native String status();
    
    public static native void stop() throws Exception;
    
    public static native String takeEvents();
    
    public static native String traffic();
    
    public static native void updateDefaultInterface(String name, int index);
    
    public static native boolean updatePlan(String plan);
    
    public static native String xrayVersion();
    
    /**
     * Platform whose methods all run in native code on the object numbered refnum.
     */
    private static final class proxyPlatform implements Seq.Proxy, Platform {
        private final int refnum;
        
        @Override
        public final int incRefnum() {
            // Registers one more reference for refnum with Seq before returning the number.
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        proxyPlatform(final int refnum) {
            this.refnum = refnum;
            // Registers this wrapper with Seq under refnum as soon as it is built.
            Seq.trackGoRef(refnum, this);
        }
        
        public native String interfaces();
        
        public native void log(int level, String message);
        
        public native int openTun(int mtu, String addr4, String addr6, String routes4, String routes6, String dns) throws Exception;
        
        public native boolean protect(int fileDescriptor);
    }
    
    /**
     * Same refnum scheme as proxyPlatform, with connOwner forwarded to native code.
     */
    private static final class proxyOwnerFinder implements Seq.Proxy, OwnerFinder {
        private final int refnum;
        
        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }
        
        proxyOwnerFinder(final int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }
        
        public native String connOwner(int protocol, String sourceIP, int sourcePort, String destinationIP, int destinationPort);
    }
    
}
