/*
 * Callback taking a connection's protocol and its source and destination address and port, and
 * returning a string.
 */
package org.zendetro.core.global;

public interface OwnerFinder {
    
    String connOwner(int protocol, String sourceIP, int sourcePort, String destinationIP, int destinationPort);
}
