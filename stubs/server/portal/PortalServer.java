/*
 * Stand-in for the salary portal (midetec.mef.gov.it, accessnoipa.mef.gov.it, access.mef.gov.it):
 * its login side. It shares ports 80/443 with the backend stand-in, which hands it every request for
 * those hosts (BackendServer.route). Accounts (codice fiscale, password, state, secret question and
 * answer, personal data) are read from stubs/server/portal/accounts.txt and kept in memory.
 *
 * API for the other handlers of package portal (PortalPages, PortalData):
 *   - static void mount()              each of PortalPages / PortalData may declare it; register() calls
 *                                      it (looked up by name, so the server builds without them).
 *   - mount(pathPrefix, handler)       requests whose path starts with pathPrefix (any portal host) go to
 *                                      handler; the longest prefix wins; before the login side's own paths.
 *   - account(ex)                      the fields of the account logged in by the request's session
 *                                      cookie (cf, password, nome, cognome, ...; a live map, changes are
 *                                      kept), or null when the session is not logged in.
 *   - accountOf(cf)                    the account of a codice fiscale, or null.
 *   - session(ex)                      the request's session map (made, with its cookie, when missing).
 *   - form(ex)                         query + urlencoded or multipart body fields (a file part gives its
 *                                      file name; its bytes are in ex.getAttribute("file")). Read once.
 *   - html / json / send / redirect    replies; toLogin(ex) sends a request with no session to the login
 *                                      page (the app reads a URL with bmctx= as "slogged").
 *   - captchaText() / captchaPng(text) a new captcha text and its image (PNG bytes).
 *   - received(path)                   the last form received at path (for tests).
 * Accounts file: one account per paragraph of key=value lines (blank line between accounts, # comments).
 */
package portal;

import backend.BackendServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalServer {
    static final String[] HOSTS = {"midetec.mef.gov.it", "accessnoipa.mef.gov.it", "access.mef.gov.it"};
    static final String SESSION = "PORTALSESSIONID";
    static final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();
    static final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>();
    static final Map<String, HttpHandler> mounted = new ConcurrentHashMap<>();
    static final Map<String, Map<String, String>> received = new ConcurrentHashMap<>();
    static final SecureRandom random = new SecureRandom();

    /** Starts the backend stand-in with the portal on its hosts (what stubs/run.sh runs). */
    public static void main(String[] args) throws Exception {
        BackendServer s = BackendServer.start(Integer.getInteger("backend.http.port", 80), Integer.getInteger("backend.https.port", 443));
        register(s);
        System.out.println("Backend and portal stand-ins listening on http://localhost:" + s.httpPort() + " and https://localhost:" + s.httpsPort());
    }

    /** Loads the accounts and sends the portal hosts of server to the portal. */
    public static void register(BackendServer server) {
        load(System.getProperty("portal.accounts", "stubs/server/portal/accounts.txt"));
        for (String c : new String[]{"portal.PortalPages", "portal.PortalData"}) {
            try {
                Class.forName(c).getDeclaredMethod("mount").invoke(null);
            } catch (ClassNotFoundException | NoSuchMethodException e) {
                // not there (yet)
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        for (String h : HOSTS) server.route(h, PortalServer::handle);
    }

    static void load(String file) {
        accounts.clear();
        try {
            Map<String, String> a = new LinkedHashMap<>();
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.startsWith("#")) continue;
                int eq = line.indexOf('=');
                if (eq > 0) a.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                else if (line.isEmpty() && a.containsKey("cf")) {
                    accounts.put(a.get("cf"), a);
                    a = new LinkedHashMap<>();
                }
            }
            if (a.containsKey("cf")) accounts.put(a.get("cf"), a);
        } catch (IOException e) {
            throw new IllegalStateException("portal accounts not readable: " + file, e);
        }
    }

    public static void mount(String pathPrefix, HttpHandler handler) { mounted.put(pathPrefix, handler); }

    public static Map<String, String> received(String path) { return received.get(path); }

    public static Map<String, String> accountOf(String cf) { return cf == null ? null : accounts.get(cf); }

    public static Map<String, String> account(HttpExchange ex) {
        Map<String, String> s = sessions.get(String.valueOf(cookies(ex).get(SESSION)));
        return s == null ? null : accountOf(s.get("cf"));
    }

    /** The session of the request; a new one (with its Set-Cookie) when the request has none. */
    public static Map<String, String> session(HttpExchange ex) {
        Map<String, String> s = sessions.get(String.valueOf(cookies(ex).get(SESSION)));
        if (s != null) return s;
        String id = token(16);
        s = new ConcurrentHashMap<>();
        sessions.put(id, s);
        ex.getResponseHeaders().add("Set-Cookie", SESSION + "=" + id + "; Path=/; Secure; HttpOnly");
        return s;
    }

    static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> c = new LinkedHashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String kv : header.split(";")) {
                int eq = kv.indexOf('=');
                if (eq > 0) c.put(kv.substring(0, eq).trim(), kv.substring(eq + 1).trim());
            }
        }
        return c;
    }

    // ---------------------------------------------------------------- HTTP

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String best = null;
        for (String p : mounted.keySet()) if (path.startsWith(p) && (best == null || p.length() > best.length())) best = p;
        if (best != null) {
            mounted.get(best).handle(ex);
            return;
        }
        login(ex, path);
    }

    /** The login side's own paths. */
    static void login(HttpExchange ex, String path) throws IOException {
        Map<String, String> form = form(ex);
        received.put(path, form);
        switch (path) {
            default:
                send(ex, 404, "text/html; charset=utf-8", page("Pagina non trovata", "<p>La pagina richiesta non esiste.</p>").getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- helpers for the handlers

    public static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        query(ex.getRequestURI().getRawQuery(), form);
        String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] raw = ex.getRequestBody().readAllBytes();
        if (!ct.startsWith("multipart/form-data")) {
            query(new String(raw, StandardCharsets.UTF_8), form);
            return form;
        }
        String boundary = "--" + ct.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(raw, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int sep = part.indexOf("\r\n\r\n");
            if (sep < 0) continue;
            String head = part.substring(0, sep), value = part.substring(sep + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            String name = attr(head, "name"), fileName = attr(head, "filename");
            if (name == null) continue;
            if (fileName != null) {
                ex.setAttribute("file", value.getBytes(StandardCharsets.ISO_8859_1));
                form.put(name, fileName);
            } else form.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static void query(String query, Map<String, String> form) {
        if (query == null || query.isEmpty()) return;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq < 0) form.put(URLDecoder.decode(kv, StandardCharsets.UTF_8), "");
            else form.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static String attr(String head, String name) {
        Matcher m = Pattern.compile("(?:^|[;\\s])" + name + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    public static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    public static void html(HttpExchange ex, String html) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    public static void json(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** A 302 to location, with the body a web server gives it. */
    public static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/html; charset=iso-8859-1", ("<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\n<html><head><title>302 Found</title></head><body>\n"
                + "<h1>Found</h1>\n<p>The document has moved <a href=\"" + location + "\">here</a>.</p>\n</body></html>\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Sends a request that is not logged in to the login page of a new login request. */
    public static void toLogin(HttpExchange ex) throws IOException {
        redirect(ex, "https://midetec.mef.gov.it/spa/");
    }

    /** A simple portal page. */
    public static String page(String title, String body) {
        return "<!DOCTYPE html><html lang=\"it\"><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    public static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    public static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** Five letters/digits that read unambiguously. */
    public static String captchaText() {
        String chars = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 5; i++) s.append(chars.charAt(random.nextInt(chars.length())));
        return s.toString();
    }

    /** The captcha image showing text. */
    public static byte[] captchaPng(String text) throws IOException {
        BufferedImage img = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 200, 60);
        g.setColor(Color.LIGHT_GRAY);
        for (int i = 0; i < 8; i++) g.drawLine(random.nextInt(200), random.nextInt(60), random.nextInt(200), random.nextInt(60));
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 34));
        for (int i = 0; i < text.length(); i++) g.drawString(text.substring(i, i + 1), 15 + i * 36, 40 + random.nextInt(10) - 5);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
