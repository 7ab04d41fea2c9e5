// Stand-in replacement for the chat site's servers: starts HTTP on 127.0.0.1:80 (every host name of
// the site), HTTPS on 127.0.0.1:443 (every host name too) and the chat socket over TLS on 127.0.0.1:8047.
// Files (seed.xml, keystore.jks) come from -Dstubs.server.dir, else <basedir>/stubs/server.
package stubs.server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;

public final class ChatServer {
    private static boolean started;
    static volatile ChatSocket socket;

    private ChatServer() { }

    /** Starts the servers once. */
    public static synchronized void start() {
        if (started) return;
        System.setProperty("java.awt.headless", "true");
        Throwable[] failure = {null};
        // Threads inherit daemon status from their creator, so the HTTP dispatchers are made on a daemon thread.
        Thread boot = new Thread(() -> {
            try { boot(); } catch (Throwable e) { failure[0] = e; }
        }, "stub-server-boot");
        boot.setDaemon(true);
        boot.start();
        try {
            boot.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) throw new IllegalStateException("stub chat site did not start: " + failure[0], failure[0]);
        started = true;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stub chat site on 127.0.0.1: http 80, https 443, wss 8047/mafia");
        Thread.currentThread().join();
    }

    private static void boot() throws Exception {
        File dir = dir();
        synchronized (Store.class) {
            if (Store.users.isEmpty()) Store.load(new File(dir, "seed.xml"));
        }
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        http.createContext("/", Site::handle);
        http.setExecutor(pool);
        http.start();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        SSLContext ssl = ssl(new File(dir, "keystore.jks"));
        // The JDK's TLS classes are set up now, before Robolectric adds its security providers to the JVM.
        ssl.createSSLEngine();
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", Site::handle);
        https.setExecutor(pool);
        https.start();
        ChatSocket ws = new ChatSocket(8047);
        ws.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(ssl));
        ws.start();
        if (!ws.started.await(10, TimeUnit.SECONDS) || ws.failure != null) {
            throw new IllegalStateException("chat socket on 8047 did not start", ws.failure);
        }
        socket = ws;
    }

    private static File dir() {
        String d = System.getProperty("stubs.server.dir");
        if (d != null) return new File(d);
        File f = new File(System.getProperty("basedir", "."), "stubs/server");
        return f.isDirectory() ? f : new File("stubs/server");
    }

    private static SSLContext ssl(File keystore) throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystore)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---- for tests: HostRunner keeps this package out of Robolectric's sandbox, so a test reads the one running server ----

    /** Moderator calls from chat.php (moder=1): uid, login, room, cause, time. */
    public static List<Map<String, String>> moderatorCalls() { return copy(Store.moderatorCalls); }

    /** Messages posted through chat.php: id, room, from, to (+uid private, -uid addressed), badonly, text. */
    public static List<Map<String, String>> postedMessages() { return copy(Store.posted); }

    /** ACRA reports posted to /utils/app-email-report.php: aid, text, time. */
    public static List<Map<String, String>> reports() { return copy(Store.reports); }

    /** Done to users: action (vote, friend, bookmark, ignore, complain, warn, lost, push), from, to, text. */
    public static List<Map<String, String>> actions() { return copy(Store.actions); }

    /** GCM registration id per user id, from /utils/app-push-registration.php. */
    public static Map<String, String> pushIds() {
        synchronized (Store.class) { return new LinkedHashMap<>(Store.pushIds); }
    }

    /** How many chat sockets (wss) are signed in as the user. */
    public static int sockets(String uid) {
        synchronized (Store.class) { return socket.signedIn(uid); }
    }

    /** The code of the newest captcha picture, as a person reads it from the picture. */
    public static String lastCaptchaCode() { return Store.lastCaptcha; }

    /** Forgets every PHPSESSID, so the next chat-side page answers <auth code="1"/>. */
    public static void expireSessions() {
        synchronized (Store.class) { Store.sessions.clear(); }
    }

    /** The game goes on: its presenter (user 2) announces an event (day, night, death, end) in a room. */
    public static void gameEvent(String room, String event, String text) {
        synchronized (Store.class) { Store.post(room, "2", 0, text, false, "{\"event\":\"" + event + "\"}"); }
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> list) {
        synchronized (Store.class) { return new ArrayList<>(list); }
    }
}
