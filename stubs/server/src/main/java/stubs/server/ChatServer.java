// Stand-in replacement for the chat site's servers: starts HTTP on 127.0.0.1:80 (every host name of
// the site), HTTPS on 127.0.0.1:443 (wap.example, for lost.php) and the chat socket on 127.0.0.1:8047.
// Files (seed.xml, keystore.jks) come from -Dstubs.server.dir, else <basedir>/stubs/server.
package stubs.server;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ChatServer {
    private static final String MARK = "stubs.server chat site";
    private static boolean started;
    static volatile ChatSocket socket;

    private ChatServer() { }

    /**
     * Starts the servers once. If another class loader or process already serves port 80 with this
     * stub (as under Robolectric, whose sandbox loads its own copy of this class), it is reused.
     */
    public static synchronized void start() {
        if (started) return;
        System.setProperty("java.awt.headless", "true");
        if (MARK.equals(fetch("/__stub/ping"))) { started = true; return; }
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
        System.out.println(socket == null ? "Stub chat site already served on 127.0.0.1 by another process"
                : "Stub chat site on 127.0.0.1: http 80, https 443, ws 8047/mafia");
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
        https.setHttpsConfigurator(new HttpsConfigurator(ssl(new File(dir, "keystore.jks"))));
        https.createContext("/", Site::handle);
        https.setExecutor(pool);
        https.start();
        ChatSocket ws = new ChatSocket(8047);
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

    // ---- for tests: read over HTTP, so every class loader sees the one running server ----

    /** Moderator calls from chat.php (moder=1): uid, login, room, cause, time. */
    public static List<Map<String, String>> moderatorCalls() { return records("moderatorCalls"); }

    /** Messages posted through chat.php: id, room, from, to (+uid private, -uid addressed), badonly, text. */
    public static List<Map<String, String>> postedMessages() { return records("posted"); }

    /** ACRA reports posted to /utils/app-email-report.php: aid, text, time. */
    public static List<Map<String, String>> reports() { return records("reports"); }

    /** Done to users: action (vote, friend, bookmark, ignore, complain, warn, lost), from, to, text. */
    public static List<Map<String, String>> actions() { return records("actions"); }

    /** GCM registration id per user id, from /utils/app-push-registration.php. */
    public static Map<String, String> pushIds() {
        List<Map<String, String>> list = records("pushIds");
        return list.isEmpty() ? new LinkedHashMap<>() : list.get(0);
    }

    /** Forgets every PHPSESSID, so the next chat-side page answers <auth code="1"/>. */
    public static void expireSessions() { fetch("/__stub/expire"); }

    /** The game goes on: its presenter (user 2) announces an event (day, night, death, end) in a room. */
    public static void gameEvent(String room, String event, String text) {
        fetch("/__stub/event?room=" + room + "&event=" + event + "&text=" + URLEncoder.encode(text, StandardCharsets.UTF_8));
    }

    private static List<Map<String, String>> records(String what) {
        start();
        List<Map<String, String>> out = new ArrayList<>();
        String body = fetch("/__stub/state?what=" + what);
        if (body == null) throw new IllegalStateException("stub chat site does not answer");
        for (String line : body.split("\n")) {
            if (line.isEmpty()) continue;
            Map<String, String> rec = new LinkedHashMap<>();
            Site.parse(line, rec);
            out.add(rec);
        }
        return out;
    }

    /** Answers /__stub/*: ping, expire, event, state?what=..; one record per line, form-encoded. Store lock held. */
    static String control(String cmd, Map<String, String> p) {
        StringBuilder sb = new StringBuilder();
        if (cmd.equals("ping")) sb.append(MARK);
        else if (cmd.equals("expire")) Store.sessions.clear();
        else if (cmd.equals("event")) {
            Store.Msg m = Store.post(p.get("room"), "2", 0, p.get("text"), false, "{\"event\":\"" + p.get("event") + "\"}");
            if (socket != null) socket.deliver(m);
        }
        else if (cmd.equals("state")) {
            String what = p.getOrDefault("what", "");
            List<Map<String, String>> list = what.equals("moderatorCalls") ? Store.moderatorCalls
                    : what.equals("posted") ? Store.posted : what.equals("reports") ? Store.reports
                    : what.equals("actions") ? Store.actions
                    : what.equals("pushIds") ? List.of(Store.pushIds) : List.of();
            for (Map<String, String> rec : list) {
                StringJoiner j = new StringJoiner("&");
                for (Map.Entry<String, String> e : rec.entrySet()) {
                    j.add(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
                }
                sb.append(j).append('\n');
            }
        }
        return sb.toString();
    }

    private static String fetch(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1" + path).openConnection(Proxy.NO_PROXY);
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            if (c.getResponseCode() != 200) return null;
            try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        } catch (Exception e) {
            return null;
        }
    }
}
