// Stand-in replacement for the chat site's servers: the site's state, kept in memory and
// seeded from stubs/server/seed.xml. Every access holds the Store.class lock.
package stubs.server;

import java.io.File;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.*;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Store {
    static final class User {
        String id, login, password = "", email = "", avatar = "", name = "", city = "", sex = "0", room;
        long birthday, regdate, lastSeen;
        int posts, votes, gifts;
        boolean system, moderator, alwaysOnline;
        final List<String[]> links = new ArrayList<>();               // {name, url}
        final Set<String> friends = new LinkedHashSet<>(), bookmarks = new LinkedHashSet<>(), votedFor = new HashSet<>();
        final Map<String, Long> ignoring = new HashMap<>();            // uid -> until (epoch s)

        boolean online() { return alwaysOnline || now() - lastSeen < 600; }
        boolean ignores(String uid) { Long until = ignoring.get(uid); return until != null && until > now(); }
    }

    static final class Room {
        String id, upid, name, module = "";
        boolean reg, alert;
        final List<String> players = new ArrayList<>();
        final Set<String> bad = new HashSet<>();
        boolean hasGame() { return !players.isEmpty(); }
    }

    static final class Msg {
        long id, to, time;     // to: 0 everyone, -uid addressed in public, +uid private
        String room, from, data = "", text;
        boolean deleted, badOnly;
    }

    static final Map<String, User> users = new LinkedHashMap<>();
    static final Map<String, Room> rooms = new LinkedHashMap<>();
    static final List<Msg> messages = new ArrayList<>();
    static final List<String[]> smiles = new ArrayList<>();                 // {code, url}
    static final Map<String, String> sessions = new HashMap<>();           // PHPSESSID -> uid
    static String lastCaptcha;
    static final Map<String, String> captchas = new HashMap<>();           // hash -> code
    static final Map<String, String> oauth = new HashMap<>();              // "vk:code" -> uid
    static final Map<String, String> pushIds = new LinkedHashMap<>();      // uid -> GCM id
    static final List<Map<String, String>> moderatorCalls = new ArrayList<>(), posted = new ArrayList<>(),
            reports = new ArrayList<>(), actions = new ArrayList<>();
    static final SecureRandom RND = new SecureRandom();
    static long nextMsgId = 1, nextUserId = 101;

    static long now() { return System.currentTimeMillis() / 1000; }

    static String token(int bytes) {
        StringBuilder sb = new StringBuilder();
        byte[] b = new byte[bytes];
        RND.nextBytes(b);
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static User user(String id) { return id == null ? null : users.get(id.trim()); }

    static User byLogin(String login) {
        for (User u : users.values()) if (u.login.equalsIgnoreCase(login.trim())) return u;
        return null;
    }

    static User byEmail(String mail) {
        for (User u : users.values()) if (!u.email.isEmpty() && u.email.equalsIgnoreCase(mail.trim())) return u;
        return null;
    }

    static String newSession(User u) {
        String sid = token(16);
        sessions.put(sid, u.id);
        u.lastSeen = now();
        return sid;
    }

    static User newUser(String login, String password) {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.login = login;
        u.password = password;
        u.regdate = now();
        users.put(u.id, u);
        return u;
    }

    /** Whether uid may read m: private ones only by both ends, mafia-only ones only by the mafia. */
    static boolean visible(Msg m, String uid) {
        if (m.from.equals(uid)) return true;
        User viewer = users.get(uid);
        if (viewer != null && viewer.ignores(m.from)) return false;
        if (m.to > 0 && !String.valueOf(m.to).equals(uid)) return false;
        if (m.badOnly) { Room r = rooms.get(m.room); return r != null && r.bad.contains(uid); }
        return true;
    }

    /** Stores a message and hands it to the chat socket (none yet while the seed loads). */
    static Msg post(String room, String from, long to, String text, boolean badOnly, String data) {
        Msg m = new Msg();
        m.id = nextMsgId++;
        m.room = room; m.from = from; m.to = to; m.text = withSmiles(text); m.badOnly = badOnly; m.data = data;
        m.time = now();
        messages.add(m);
        if (ChatServer.socket != null) ChatServer.socket.deliver(m);
        return m;
    }

    /** A smile's code standing alone in the text becomes its picture, as BBCode. */
    static String withSmiles(String text) {
        for (String[] s : smiles) text = text.replaceAll("(?<=^|\\s)" + Pattern.quote(s[0]) + "(?=\\s|$)", "[IMG]" + s[1] + "[/IMG]");
        return text;
    }

    // ---- seed ----

    static synchronized void load(File seed) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        Element root = f.newDocumentBuilder().parse(seed).getDocumentElement();
        long start = now();
        for (Element e : children(root, "user")) {
            User u = new User();
            u.id = e.getAttribute("id");
            u.login = e.getAttribute("login");
            u.password = e.getAttribute("password");
            u.email = e.getAttribute("email");
            u.avatar = e.getAttribute("avatar");
            u.name = e.getAttribute("name");
            u.city = e.getAttribute("city");
            u.sex = e.getAttribute("sex").isEmpty() ? "0" : e.getAttribute("sex");
            u.posts = num(e, "posts"); u.votes = num(e, "votes"); u.gifts = num(e, "gifts");
            u.birthday = date(e.getAttribute("birthday"));
            u.regdate = date(e.getAttribute("regdate"));
            u.system = "true".equals(e.getAttribute("system"));
            u.moderator = "true".equals(e.getAttribute("moderator"));
            u.alwaysOnline = "true".equals(e.getAttribute("online"));
            u.room = e.getAttribute("room").isEmpty() ? null : e.getAttribute("room");
            for (Element l : children(e, "link")) u.links.add(new String[] {l.getAttribute("name"), l.getAttribute("url")});
            for (String fr : e.getAttribute("friends").split(",")) if (!fr.isBlank()) u.friends.add(fr.trim());
            users.put(u.id, u);
            nextUserId = Math.max(nextUserId, Long.parseLong(u.id) + 1);
        }
        for (Element e : children(root, "room")) {
            Room r = new Room();
            r.id = e.getAttribute("id");
            r.upid = e.getAttribute("upid").isEmpty() ? "0" : e.getAttribute("upid");
            r.name = e.getAttribute("name");
            r.module = e.getAttribute("module");
            r.reg = "true".equals(e.getAttribute("reg"));
            r.alert = "true".equals(e.getAttribute("alert"));
            for (String p : e.getAttribute("players").split(",")) if (!p.isBlank()) r.players.add(p.trim());
            for (String p : e.getAttribute("bad").split(",")) if (!p.isBlank()) r.bad.add(p.trim());
            rooms.put(r.id, r);
        }
        for (Element e : children(root, "smile")) smiles.add(new String[] {e.getAttribute("code"), e.getAttribute("url")});
        for (Element e : children(root, "message")) {
            Msg m = post(e.getAttribute("room"), e.getAttribute("from"), num(e, "to"), e.getTextContent(),
                    "true".equals(e.getAttribute("badonly")), e.getAttribute("data"));
            m.time = start + num(e, "time");
            m.deleted = "true".equals(e.getAttribute("deleted"));
        }
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> out = new ArrayList<>();
        NodeList nl = parent.getElementsByTagName(tag);
        for (int i = 0; i < nl.getLength(); i++) out.add((Element) nl.item(i));
        return out;
    }

    private static int num(Element e, String attr) {
        String v = e.getAttribute(attr);
        return v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    private static long date(String v) {
        return v.isEmpty() ? 0 : LocalDate.parse(v).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
    }
}
