/* Stand-in for the game's own servers (update checks and ad config), which are not here: an HTTPS
 * server on 127.0.0.1:443 that answers each host and path with the body a test gives it, and 404
 * for any other. The JVM reaches it through the hosts file and trust store that surefire's argLine
 * names (stubs/host/hosts, stubs/host/servers.p12). The same answers are served over plain HTTP on
 * a loopback port, as http://localhost:<httpPort()>/path. A stalled path gets no reply until the
 * servers stop. */
package com.lanmerix.android.ew6;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameServers {
    private static final Map<String, String> bodies = new ConcurrentHashMap<>();
    private static final Set<String> stalled = ConcurrentHashMap.newKeySet();
    private static volatile CountDownLatch stopped = new CountDownLatch(1);
    /** The body of the last request received. */
    public static volatile String lastRequestBody;
    private static HttpsServer https;
    private static HttpServer http;

    private GameServers() {
    }

    /** Answers requests to hostAndPath, such as "dl.vendor.example/upgrade/ew6/", with body. */
    public static void answer(String hostAndPath, String body) {
        bodies.put(hostAndPath, body);
    }

    /** Holds requests to hostAndPath unanswered until the servers stop. */
    public static void stall(String hostAndPath) {
        stalled.add(hostAndPath);
    }

    public static synchronized void start() throws Exception {
        bodies.clear();
        stalled.clear();
        if (https != null) {
            return;
        }
        String pass = System.getProperty("stubs.pass");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
            keyStore.load(in, pass.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, pass.toCharArray());
        SSLContext context = sunJsse();
        context.init(kmf.getKeyManagers(), null, null);

        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.createContext("/", GameServers::handle);
        https.start();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", GameServers::handle);
        http.start();
    }

    public static synchronized void stop() {
        stopped.countDown();
        stopped = new CountDownLatch(1);
        if (https != null) {
            https.stop(0);
            http.stop(0);
            https = null;
            http = null;
        }
    }

    public static int httpPort() {
        return http.getAddress().getPort();
    }

    /**
     * Robolectric puts Conscrypt first among the providers, and SunJSSE set up while it is there
     * fails its handshakes; so SunJSSE is first used with Conscrypt taken off the list.
     */
    private static SSLContext sunJsse() throws Exception {
        Provider[] providers = Security.getProviders();
        for (int i = 0; i < providers.length; i++) {
            if (providers[i].getName().startsWith("Conscrypt")) {
                Security.removeProvider(providers[i].getName());
                try {
                    SSLContext warmUp = SSLContext.getInstance("TLS", "SunJSSE");
                    warmUp.init(null, null, null);
                    warmUp.createSSLEngine();
                } finally {
                    Security.insertProviderAt(providers[i], i + 1);
                }
            }
        }
        return SSLContext.getInstance("TLS", "SunJSSE");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        lastRequestBody = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String hostAndPath = host + exchange.getRequestURI().getPath();
        CountDownLatch stop = stopped;
        if (stalled.contains(hostAndPath)) {
            try {
                stop.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        String body = bodies.get(hostAndPath);
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
