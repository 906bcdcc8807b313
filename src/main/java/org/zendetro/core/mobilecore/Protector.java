/*
 * Callback passed to Tunnel.start; takes a long descriptor, returns boolean.
 */
package org.zendetro.core.mobilecore;

public interface Protector {
    
    boolean protect(long fd);
}
