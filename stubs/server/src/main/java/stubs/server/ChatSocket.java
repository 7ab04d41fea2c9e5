// Stand-in replacement for the chat site's servers: the chat socket at wss://mafia-chat.example:8047/mafia.
// Takes {"type":"auth",uid,password,room,user-agent,sid}, {"type":"change-room",room} and {"type":"ping"};
// pushes {"type":"message",...} for every message posted through chat.php to the sockets that may read it.
package stubs.server;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

final class ChatSocket extends WebSocketServer {
    /** What one socket is: its user once authenticated, and the room it listens to. */
    private static final class Client { String uid, room; }

    final CountDownLatch started = new CountDownLatch(1);
    volatile Exception failure;

    ChatSocket(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
        setDaemon(true);
    }

    @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        if (!path.equals("/mafia") && !path.startsWith("/mafia?")) { conn.close(1008, "unknown path " + path); return; }
        conn.setAttachment(new Client());
    }

    @Override public void onMessage(WebSocket conn, String text) {
        Client c = conn.getAttachment();
        if (c == null) return;
        Map<String, String> in;
        try {
            in = Json.parse(text);
        } catch (RuntimeException e) {
            system(conn, "bad request: " + e.getMessage());
            return;
        }
        String type = in.getOrDefault("type", "");
        synchronized (Store.class) {
            if (type.equals("auth")) {
                Store.User u = Store.user(in.get("uid"));
                String sid = in.getOrDefault("sid", "");
                boolean ok = u != null && !u.system && (u.id.equals(Store.sessions.get(sid))
                        || (!u.password.isEmpty() && u.password.equals(in.get("password"))));
                if (!ok) { system(conn, "authorization failed"); conn.close(1008, "authorization failed"); return; }
                c.uid = u.id;
                c.room = in.getOrDefault("room", "2");
                u.room = c.room;
                u.lastSeen = Store.now();
                system(conn, "authorized as " + u.login + " in room " + c.room);
            } else if (c.uid == null) {
                system(conn, "not authorized");
            } else if (type.equals("change-room")) {
                c.room = in.getOrDefault("room", c.room);
                Store.users.get(c.uid).room = c.room;
                system(conn, "room " + c.room);
            } else if (type.equals("ping")) {
                Store.users.get(c.uid).lastSeen = Store.now();
                send(conn, Json.write(Map.of("type", "pong")));
            } else {
                system(conn, "unknown type " + type);
            }
        }
    }

    /** Sends m to every authenticated socket in its room whose user may read it. Call with the Store lock held. */
    void deliver(Store.Msg m) {
        Store.User from = Store.users.get(m.from), to = Store.users.get(String.valueOf(Math.abs(m.to)));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("type", "message");
        out.put("id", m.id);
        out.put("room", m.room);
        out.put("from", m.from);
        out.put("to", String.valueOf(m.to));
        out.put("time", m.time);
        out.put("fromnick", from == null ? "" : from.login);
        out.put("fromavtr", from == null ? "" : from.avatar);
        out.put("tonick", to == null ? "" : to.login);
        out.put("text", m.text);
        out.put("data", m.data);
        String json = Json.write(out);
        List<WebSocket> targets = new ArrayList<>();
        for (WebSocket conn : getConnections()) {
            Client c = conn.getAttachment();
            if (c != null && c.uid != null && m.room.equals(c.room) && Store.visible(m, c.uid)) targets.add(conn);
        }
        for (WebSocket conn : targets) send(conn, json);
    }

    /** How many open sockets are signed in as the user. */
    int signedIn(String uid) {
        int n = 0;
        for (WebSocket conn : getConnections()) {
            Client c = conn.getAttachment();
            if (c != null && uid.equals(c.uid)) n++;
        }
        return n;
    }

    private static void system(WebSocket conn, String text) {
        send(conn, Json.write(Map.of("type", "system", "text", text)));
    }

    private static void send(WebSocket conn, String json) {
        try {
            if (conn.isOpen()) conn.send(json);
        } catch (RuntimeException ignored) {
            // the peer went away meanwhile
        }
    }

    @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

    @Override public void onError(WebSocket conn, Exception ex) {
        if (conn == null) { failure = ex; started.countDown(); }
    }

    @Override public void onStart() {
        setConnectionLostTimeout(120);
        started.countDown();
    }
}
