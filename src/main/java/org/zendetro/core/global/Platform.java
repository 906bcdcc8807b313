/*
 * Callback type passed to Global.start; openTun is its only method that can throw, and the proxy
 * in Global shows that native code can implement it too.
 */
package org.zendetro.core.global;

public interface Platform {
    
    String interfaces();
    
    void log(int level, String message);
    
    int openTun(int mtu, String addr4, String addr6, String routes4, String routes6, String dns) throws Exception;
    
    boolean protect(int fileDescriptor);
}
