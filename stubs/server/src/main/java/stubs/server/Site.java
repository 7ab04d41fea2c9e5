// Stand-in replacement for the chat site's servers: the HTTP pages (auth.php, chat.php, whowhere.php,
// inside.php, ...), routed by path only, whatever the Host. Answers are XML without whitespace between
// elements, wrapped in <response>. Pages behind a login carry <auth code="0"/> for a live PHPSESSID
// (query, form field or cookie) and <auth code="1"/> otherwise. Passwords are taken over HTTPS only.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Pattern;

final class Site {
    private static final Pattern LOGIN = Pattern.compile("[\\p{L}\\d_.-]{3,20}");
    private static final Pattern MAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private static final class Resp {
        final int status; final String type; final byte[] body;
        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    static void handle(HttpExchange ex) throws IOException {
        Resp r;
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            synchronized (Store.class) {
                boolean plainPassword = !(ex instanceof HttpsExchange) && (p.containsKey("ps") || p.containsKey("pass"));
                r = plainPassword ? xml(err(7, "Passwords are taken over https only")) : route(path, p, session(ex, p));
            }
        } catch (Exception e) {
            r = new Resp(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
    }

    private static Resp route(String path, Map<String, String> p, Store.User me) throws IOException {
        switch (path) {
            case "/auth.php": return auth(p);
            case "/registration.php": return p.containsKey("user") ? register(p) : newCaptcha();
            case "/editprofile.php": return editProfile(p, me);
            case "/lost.php": return lost(p);
            case "/utils/app-email-report.php": return report(p);
            case "/mail.php": return mail(me);
            default:
        }
        if (path.matches("/tmp/sec[0-9a-f]+\\.jpg")) {
            String code = Store.captchas.get(path.substring(8, path.length() - 4));
            return code == null ? notFound() : new Resp(200, "image/jpeg", Images.captcha(code));
        }
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (ext.matches("gif|png|jpe?g")) {
            String fmt = ext.startsWith("jp") ? "jpg" : ext;
            return new Resp(200, "image/" + (fmt.equals("jpg") ? "jpeg" : fmt), Images.placeholder(path, fmt));
        }
        if (!path.matches("/(chat|whowhere|inside|friends|ignore|search|fileanaction|smiles)\\.php|/utils/app-push-registration\\.php")) {
            return notFound();
        }
        if (me == null) return xml(auth(false), err(100, "Your session has expired, please log in again"));
        me.lastSeen = Store.now();
        switch (path) {
            case "/chat.php": return chat(p, me);
            case "/whowhere.php": return whoWhere(me);
            case "/inside.php":
                if (p.containsKey("vUser")) return vote(me, p.get("vUser"));
                if (p.containsKey("uwarning")) return warn(me, p);
                return profile(me, p.get("uid"));
            case "/friends.php": return addTo(me, p.get("frid"), "friend");
            case "/search.php": return addTo(me, p.get("bookmark"), "bookmark");
            case "/ignore.php": return ignore(me, p);
            case "/fileanaction.php": return complain(me, p);
            case "/smiles.php": return smiles();
            default: return pushRegistration(me, p);
        }
    }

    // ---- account pages (answered with <error code=".."> only) ----

    private static Resp auth(Map<String, String> p) {
        String atype = p.get("atype");
        if (atype != null) {
            if (!atype.matches("vk|fb|od")) return xml(err(3, "Unknown authorization service"));
            String code = p.getOrDefault("code", "").trim();
            if (code.isEmpty()) return xml(err(1, "Authorization was cancelled"));
            String key = atype + ":" + code;
            Store.User u = Store.user(Store.oauth.get(key));
            if (u == null) {
                String base = atype + "_" + code.replaceAll("[^A-Za-z0-9]", "");
                base = base.substring(0, Math.min(base.length(), 16));
                String login = base;
                for (int i = 2; Store.byLogin(login) != null; i++) login = base + i;
                u = Store.newUser(login, Store.token(4));
                Store.oauth.put(key, u.id);
            }
            return loggedIn(u, "password", u.password);
        }
        String ps = p.getOrDefault("ps", "");
        Store.User u = p.containsKey("id") ? Store.user(p.get("id")) : p.containsKey("user") ? Store.byLogin(p.get("user")) : null;
        if (!p.containsKey("id") && !p.containsKey("user")) return xml(err(1, "Enter login and password"));
        if (u == null || u.system) return xml(err(2, "No such user"));
        if (!u.password.equals(ps)) return xml(err(1, "Wrong password"));
        return loggedIn(u);
    }

    private static Resp loggedIn(Store.User u, String... extra) {
        String[] attrs = new String[4 + extra.length];
        attrs[0] = "id"; attrs[1] = u.id; attrs[2] = "avatar"; attrs[3] = u.avatar;
        System.arraycopy(extra, 0, attrs, 4, extra.length);
        return xml(err(0, "OK"), el("SID", Store.newSession(u)), el("user", u.login, attrs));
    }

    private static Resp newCaptcha() {
        String hash = Store.token(8), code = String.valueOf(10000 + Store.RND.nextInt(90000));
        Store.captchas.put(hash, code);
        Store.lastCaptcha = code;
        return xml(err(0, "OK"), el("hash", hash));
    }

    private static Resp register(Map<String, String> p) {
        String login = p.getOrDefault("user", "").trim(), pass = p.getOrDefault("pass", ""), hash = p.getOrDefault("hash", "");
        if (login.isEmpty() || pass.isEmpty() || p.getOrDefault("number", "").isEmpty()) return xml(err(1, "Fill in all the fields"));
        String code = Store.captchas.get(hash);
        if (code == null) return xml(err(4, "The picture has expired, load a new one"));
        if (!code.equals(p.get("number").trim())) return xml(err(3, "Wrong code from the picture"));
        if (!LOGIN.matcher(login).matches()) return xml(err(1, "A login is 3 to 20 letters, digits, '_', '.' or '-'"));
        if (Store.byLogin(login) != null) return xml(err(2, "The login " + login + " is already taken"));
        if (!pass.equals(p.getOrDefault("confirm", ""))) return xml(err(5, "The passwords do not match"));
        if (pass.length() < 4) return xml(err(6, "The password must be at least 4 characters"));
        Store.captchas.remove(hash);
        return loggedIn(Store.newUser(login, pass));
    }

    private static Resp editProfile(Map<String, String> p, Store.User me) {
        if (me == null) return xml(auth(false), err(100, "Not logged in"));
        String mail = p.getOrDefault("mail", "").trim();
        if (mail.isEmpty()) return xml(auth(true), err(0, "Nothing to change"));
        if (!MAIL.matcher(mail).matches()) return xml(auth(true), err(2, "Wrong e-mail"));
        Store.User other = Store.byEmail(mail);
        if (other != null && other != me) return xml(auth(true), err(3, "This e-mail belongs to another user"));
        me.email = mail;
        return xml(auth(true), err(0, "Profile saved"));
    }

    private static Resp lost(Map<String, String> p) {
        String mail = p.getOrDefault("mail", "").trim();
        if (mail.isEmpty()) return xml(err(2, "Enter your e-mail"));
        Store.User u = Store.byEmail(mail);
        if (u == null) return xml(err(1, "No user has the e-mail " + mail));
        action("lost", u.id, "", mail);
        return xml(err(0, "The password for " + u.login + " has been sent to " + u.email));
    }

    private static Resp report(Map<String, String> p) {
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put("aid", p.getOrDefault("aid", ""));
        rec.put("text", p.getOrDefault("text", ""));
        rec.put("time", String.valueOf(Store.now()));
        Store.reports.add(rec);
        return xml(err(0, "Report received"));
    }

    private static Resp mail(Store.User me) {
        String body = me == null ? "Please log in." : "Mailbox of " + esc(me.login) + ": no letters.";
        return new Resp(200, "text/html; charset=utf-8",
                ("<html><head><title>Mail</title></head><body><p>" + body + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
    }

    // ---- chat ----

    private static Resp chat(Map<String, String> p, Store.User me) {
        String rm = p.getOrDefault("rm", "2");
        Store.Room r = Store.rooms.get(rm);
        if (r == null) return xml(auth(true), err(2, "No such room"), "<users/><messages/>");
        me.room = r.id;
        String status = err(0, "OK");
        long since = lng(p.get("startId"), 0), limit = 30;
        if (p.containsKey("moder")) {
            String cause = p.getOrDefault("cause", "").trim();
            if (cause.isEmpty()) status = err(1, "Give the reason for calling a moderator");
            else {
                Map<String, String> rec = new LinkedHashMap<>();
                rec.put("uid", me.id); rec.put("login", me.login); rec.put("room", r.id); rec.put("cause", cause);
                rec.put("time", String.valueOf(Store.now()));
                Store.moderatorCalls.add(rec);
                status = err(0, "A moderator has been called to " + r.name);
            }
        } else if (p.containsKey("msg")) {
            status = postMessage(p, me, r);
            limit = 300;
        }
        return xml(auth(true), status, chatBody(me, r, since, lng(p.get("endId"), -1), lng(p.get("mLimit"), limit)));
    }

    private static String postMessage(Map<String, String> p, Store.User me, Store.Room r) {
        String text = p.get("msg").trim();
        if (text.isEmpty()) return err(1, "Empty message");
        if (r.reg && me.email.isEmpty()) return err(3, "Only registered users with an e-mail can write in " + r.name);
        boolean badOnly = "1".equals(p.get("badonly"));
        if (badOnly && !r.bad.contains(me.id)) return err(4, "Only the mafia can talk to the mafia");
        long to = 0;
        String towho = p.getOrDefault("towho", "").trim();
        if (!towho.isEmpty() && !towho.equals("0")) {
            Store.User t = Store.user(towho);
            if (t == null) return err(5, "No such user");
            to = "1".equals(p.get("prvt")) ? Long.parseLong(t.id) : -Long.parseLong(t.id);
        }
        Store.Msg m = Store.post(r.id, me.id, to, text, badOnly, "");
        me.posts++;
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put("id", String.valueOf(m.id)); rec.put("room", m.room); rec.put("from", m.from);
        rec.put("to", String.valueOf(m.to)); rec.put("badonly", String.valueOf(badOnly)); rec.put("text", text);
        Store.posted.add(rec);
        return err(0, "Message sent");
    }

    private static String chatBody(Store.User me, Store.Room r, long startId, long endId, long limit) {
        limit = Math.max(1, Math.min(limit, 300));
        List<Store.Msg> sel = new ArrayList<>();
        for (Store.Msg m : Store.messages) {
            if (m.room.equals(r.id) && Store.visible(m, me.id) && (endId >= 0 ? m.id < endId : m.id > startId)) sel.add(m);
        }
        if (sel.size() > limit) sel = sel.subList(sel.size() - (int) limit, sel.size());
        Set<String> ids = new LinkedHashSet<>();
        ids.add(me.id);
        for (Store.Msg m : sel) { ids.add(m.from); if (m.to != 0) ids.add(String.valueOf(Math.abs(m.to))); }
        StringBuilder sb = new StringBuilder("<users>");
        for (String id : ids) {
            Store.User u = Store.users.get(id);
            if (u != null) sb.append(el("user", u.login, "id", u.id, "avatar", u.avatar));
        }
        sb.append("</users><messages>");
        for (int i = sel.size() - 1; i >= 0; i--) {
            Store.Msg m = sel.get(i);
            sb.append(el("message", m.text, "id", String.valueOf(m.id), "from", m.from, "to", String.valueOf(m.to),
                    "time", String.valueOf(m.time), "deleted", String.valueOf(m.deleted), "data", m.data));
        }
        sb.append("</messages>");
        if (r.hasGame()) {
            sb.append("<game bad=\"").append(r.bad.contains(me.id) ? 1 : 0).append("\">");
            for (String uid : r.players) sb.append(el("player", null, "id", uid));
            sb.append("</game>");
        }
        return sb.toString();
    }

    private static Resp whoWhere(Store.User me) {
        StringBuilder sb = new StringBuilder("<rooms>");
        long recent = Store.now() - 600;
        for (Store.Room r : Store.rooms.values()) {
            boolean alert = r.alert;
            for (Map<String, String> c : Store.moderatorCalls) alert |= c.get("room").equals(r.id) && Long.parseLong(c.get("time")) > recent;
            sb.append('<').append("room").append(attrs("id", r.id, "upid", r.upid, "name", r.name, "module", r.module,
                    "reg", String.valueOf(r.reg), "alert", String.valueOf(alert))).append('>');
            List<Store.User> in = new ArrayList<>();
            for (Store.User u : Store.users.values()) if (r.id.equals(u.room) && u.online()) in.add(u);
            in.sort(Comparator.comparing(u -> u.login.toLowerCase(Locale.ROOT)));
            for (Store.User u : in) sb.append(el("user", u.login, "id", u.id, "friend", String.valueOf(me.friends.contains(u.id))));
            sb.append("</room>");
        }
        return xml(auth(true), err(0, "OK"), sb.append("</rooms>").toString());
    }

    private static Resp smiles() {
        StringBuilder sb = new StringBuilder("<smiles>");
        for (String[] s : Store.smiles) sb.append(el("smile", s[0], "url", s[1]));
        return xml(auth(true), err(0, "OK"), sb.append("</smiles>").toString());
    }

    private static Resp pushRegistration(Store.User me, Map<String, String> p) {
        String id = p.getOrDefault("id", "").trim();
        if (id.isEmpty()) return xml(auth(true), err(1, "No registration id"));
        Store.pushIds.put(me.id, id);
        action("push", me.id, "", id);
        return xml(auth(true), err(0, "Registered for notifications"));
    }

    // ---- profiles and what can be done to a user ----

    private static Resp profile(Store.User me, String uid) {
        Store.User u = Store.user(uid);
        if (u == null) return xml(auth(true), err(2, "No such user"));
        StringBuilder sb = new StringBuilder("<userinfo>");
        sb.append(el("nick", u.login)).append(el("avatar", u.avatar)).append(el("name", u.name))
                .append(el("online", String.valueOf(u.online()))).append(el("city", u.city))
                .append(el("chatposts", String.valueOf(u.posts))).append(el("birthday", u.birthday == 0 ? "" : String.valueOf(u.birthday)))
                .append(el("sex", u.sex)).append(el("regdate", u.regdate == 0 ? "" : String.valueOf(u.regdate)))
                .append(el("votes", String.valueOf(u.votes))).append(el("gifts", String.valueOf(u.gifts))).append("<links>");
        if (!u.id.equals(me.id) && !u.system) {
            sb.append(el("link", "Add to friends", "name", "Add to friends", "alg", "friend_add"));
            sb.append(el("link", "Add to bookmarks", "name", "Add to bookmarks", "alg", "bookmark_add"));
            if (me.moderator) sb.append(el("link", "Warn", "name", "Warn", "alg", "warn_message"));
        }
        for (String[] l : u.links) sb.append(el("link", l[0], "name", l[0], "url", l[1]));
        return xml(auth(true), err(0, "OK"), sb.append("</links></userinfo>").toString());
    }

    /** The usual checks before acting on another user; null when they pass. */
    private static String target(Store.User me, Store.User t) {
        if (t == null) return err(2, "No such user");
        if (t == me || t.system) return err(3, "You cannot do that with " + t.login);
        return null;
    }

    private static Resp vote(Store.User me, String uid) {
        Store.User t = Store.user(uid);
        String bad = target(me, t);
        if (bad != null) return xml(auth(true), bad);
        if (!me.votedFor.add(t.id)) return xml(auth(true), err(4, "You have already voted for " + t.login));
        t.votes++;
        action("vote", me.id, t.id, "");
        return xml(auth(true), err(0, "Your vote for " + t.login + " has been counted"));
    }

    private static Resp addTo(Store.User me, String uid, String what) {
        Store.User t = Store.user(uid);
        String bad = target(me, t);
        if (bad != null) return xml(auth(true), bad);
        Set<String> set = what.equals("friend") ? me.friends : me.bookmarks;
        String list = what.equals("friend") ? "friends" : "bookmarks";
        if (!set.add(t.id)) return xml(auth(true), err(4, t.login + " is already in your " + list));
        action(what, me.id, t.id, "");
        return xml(auth(true), err(0, t.login + " has been added to your " + list));
    }

    private static Resp ignore(Store.User me, Map<String, String> p) {
        long hours = lng(p.get("hoursign"), -1);
        if (hours < 0) return xml(auth(true), err(1, "Give the number of hours (0 means forever)"));
        Store.User t = Store.user(p.get("igid"));
        String bad = target(me, t);
        if (bad != null) return xml(auth(true), bad);
        me.ignoring.put(t.id, hours == 0 ? Long.MAX_VALUE : Store.now() + hours * 3600);
        action("ignore", me.id, t.id, String.valueOf(hours));
        return xml(auth(true), err(0, t.login + " is ignored " + (hours == 0 ? "forever" : "for " + hours + " h")));
    }

    private static Resp complain(Store.User me, Map<String, String> p) {
        String cause = p.getOrDefault("cause", "").trim();
        if (cause.isEmpty()) return xml(auth(true), err(1, "Give the reason for the complaint"));
        Store.User t = Store.user(p.get("uid"));
        String bad = target(me, t);
        if (bad != null) return xml(auth(true), bad);
        action("complain", me.id, t.id, cause);
        return xml(auth(true), err(0, "Your complaint about " + t.login + " has been sent to the moderators"));
    }

    private static Resp warn(Store.User me, Map<String, String> p) {
        if (!me.moderator) return xml(auth(true), err(5, "Only moderators can warn users"));
        Store.User t = Store.user(p.get("uid"));
        String bad = target(me, t);
        if (bad != null) return xml(auth(true), bad);
        String text = p.get("uwarning").trim();
        if (text.isEmpty()) return xml(auth(true), err(1, "Give the text of the warning"));
        action("warn", me.id, t.id, text);
        String room = Store.rooms.containsKey(p.get("rm")) ? p.get("rm") : t.room != null ? t.room : "2";
        Store.post(room, "5", Long.parseLong(t.id), "Warning from " + me.login + ": " + text, false, "");
        return xml(auth(true), err(0, t.login + " has been warned"));
    }

    private static void action(String action, String from, String to, String text) {
        Map<String, String> rec = new LinkedHashMap<>();
        rec.put("action", action); rec.put("from", from); rec.put("to", to); rec.put("text", text);
        Store.actions.add(rec);
    }

    // ---- plumbing ----

    private static Store.User session(HttpExchange ex, Map<String, String> p) {
        String sid = p.get("PHPSESSID");
        if (sid == null) {
            for (String cookie : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
                for (String part : cookie.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("PHPSESSID")) sid = kv[1];
                }
            }
        }
        return sid == null ? null : Store.user(Store.sessions.get(sid));
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        if (ex.getRequestMethod().equals("POST")) parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void parse(String s, Map<String, String> into) {
        if (s == null) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            into.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static long lng(String s, long def) {
        try {
            return s == null ? def : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static Resp notFound() {
        return new Resp(404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static Resp xml(String... parts) {
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><response>" + String.join("", parts) + "</response>";
        return new Resp(200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String auth(boolean ok) { return el("auth", null, "code", ok ? "0" : "1"); }

    private static String err(int code, String message) { return el("error", message, "code", String.valueOf(code)); }

    /** An element; null text makes it empty (<x/>), and so does "" (<x></x> would be the same to a DOM). */
    static String el(String name, String text, String... kv) {
        String open = "<" + name + attrs(kv);
        return text == null || text.isEmpty() ? open + "/>" : open + ">" + esc(text).replace("&#10;", "\n") + "</" + name + ">";
    }

    private static String attrs(String... kv) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2) sb.append(' ').append(kv[i]).append("=\"").append(esc(kv[i + 1])).append('"');
        return sb.toString();
    }

    static String esc(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : (s == null ? "" : s).toCharArray()) {
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\n': sb.append("&#10;"); break;
                default: if (c >= 0x20 || c == '\t') sb.append(c);
            }
        }
        return sb.toString();
    }
}
