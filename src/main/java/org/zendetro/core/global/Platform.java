package org.zendetro.core.global;

/**
 * Host callbacks passed to start for logging, tunnel setup and protecting descriptors.
 */
public interface Platform {
    
    String interfaces();
    
    void log(int level, String message);
    
    int openTun(int fileDescriptor, String tunAddress, String dnsAddress, String gwAddress, String boostMode, String virtualDNS) throws Exception;
    
    boolean protect(int fileDescriptor);
}
