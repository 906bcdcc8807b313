/*
 * Stand-in for Google's ad hosts as AdFlow.directOk sees them: a TLS endpoint on this machine's
 * port 443 that completes handshakes and nothing more. The brain stand-in's ad config lists this
 * machine in direct_hosts; the build makes the self-signed key (target/adhosts.p12, keytool) and
 * the host trusts it through javax.net.ssl.trustStore, as a device trusts Google's.
 */
package org.zendetro.host;

import java.io.FileInputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public final class AdHosts {
    private static ServerSocket server;

    /** Listens on 127.0.0.1:443; a port already bound is an earlier start in this process (another sandbox). */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "adhosts").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), null, null);
        try { server = tls.getServerSocketFactory().createServerSocket(443, 16, InetAddress.getByName("127.0.0.1")); }
        catch (BindException e) { return; }
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = server.accept();
                    new Thread(() -> { try (SSLSocket c = (SSLSocket) s) { c.startHandshake(); } catch (Exception ignored) {} }).start();
                } catch (Exception e) { return; }
            }
        }, "ad-hosts");
        t.setDaemon(true);
        t.start();
    }
}
