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
 *   - received(path)                   the last form received at path (for tests); captchaOf(request_id)
 *                                      the text a login captcha shows (also written to the log).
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
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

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

    /** The text the captcha image of a login request shows (what a user reads off it). */
    public static String captchaOf(String requestId) {
        Map<String, String> r = requests.get(requestId);
        return r == null ? null : r.get("captcha");
    }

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
        ex.getResponseHeaders().add("Set-Cookie", SESSION + "=" + id + "; Domain=mef.gov.it; Path=/; Secure; HttpOnly");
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

    public static void handle(HttpExchange ex) throws IOException {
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
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        switch (host + path) {
            case "midetec.mef.gov.it/spa":
            case "midetec.mef.gov.it/spa/":
                if (account(ex) == null) toLogin(ex);
                else html(ex, "<!doctype html><html lang=\"it\"><head><meta charset=\"utf-8\"><title>MideTec</title>"
                        + "<script src=\"/spa/static/js/main.5c1e9a.chunk.js\"></script></head><body><div id=\"root\"></div></body></html>");
                break;
            case "midetec.mef.gov.it/spa/services/getUtente":
                getUtente(ex);
                break;
            case "midetec.mef.gov.it/group/mypa/mobile":
                if (account(ex) == null) toLogin(ex, "https://accessnoipa.mef.gov.it/nl/login/mobile", "https://midetec.mef.gov.it/group/mypa/mobile");
                else redirect(ex, "https://midetec.mef.gov.it/spa/");
                break;
            case "accessnoipa.mef.gov.it/nl/login":
            case "accessnoipa.mef.gov.it/nl/login/mobile":
                loginPage(ex, form, path.endsWith("mobile"));
                break;
            case "accessnoipa.mef.gov.it/nl/captcha":
                captcha(ex, form, false);
                break;
            case "accessnoipa.mef.gov.it/nl/captcha/audio":
                captcha(ex, form, true);
                break;
            case "accessnoipa.mef.gov.it/nl/login/submit":
                submit(ex, form);
                break;
            case "accessnoipa.mef.gov.it/nl/password/change":
                change(ex, form);
                break;
            case "accessnoipa.mef.gov.it/oam/server/logout":
                String id = cookies(ex).get(SESSION);
                if (id != null) sessions.remove(id);
                html(ex, page("Disconnessione", "<p>Sei uscito dal portale.</p>"));
                break;
            case "access.mef.gov.it/login/spid":
            case "access.mef.gov.it/login/spid/auth":
                spid(ex, form);
                break;
            case "access.mef.gov.it/login/pages/errorSPID.jsp":
                html(ex, page("Errore SPID", "<p>Si \u00e8 verificato un errore durante l'autenticazione con il gestore dell'identit\u00e0 digitale.</p>"));
                break;
            default:
                send(ex, 404, "text/html; charset=utf-8", page("Pagina non trovata", "<p>La pagina richiesta non esiste.</p>").getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- login

    /** A login request: its id, bmctx, resource_url, captcha-bypass, captcha text, failures, cf reached. */
    static final Map<String, Map<String, String>> requests = new ConcurrentHashMap<>();
    static final int FAILS_FOR_CAPTCHA = 3, FAILS_FOR_BLOCK = 5;

    /** The login page of a new login request, reached through the OAM-style redirect. */
    static void toLogin(HttpExchange ex, String loginPage, String resourceUrl) throws IOException {
        String id = "-" + token(12), bmctx = token(16).toUpperCase();
        Map<String, String> r = new ConcurrentHashMap<>();
        r.put("request_id", id);
        r.put("bmctx", bmctx);
        r.put("resource_url", resourceUrl);
        r.put("bypass", token(8));
        r.put("fails", "0");
        requests.put(id, r);
        // the webgate of the resource's host keeps the request context in a cookie of its own
        ex.getResponseHeaders().add("Set-Cookie", "OAMRequestContext_" + ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "") + ":443_"
                + token(3) + "=" + Base64.getEncoder().encodeToString(("ctx" + bmctx).getBytes(StandardCharsets.UTF_8)) + "; Path=/; Secure");
        String q = "bmctx=" + bmctx + "&request_id=" + enc(id) + "&resource_url=" + enc(resourceUrl);
        if (!loginPage.endsWith("mobile")) q += "&captcha-bypass=" + r.get("bypass");
        redirect(ex, loginPage + "?" + q);
    }

    static void loginPage(HttpExchange ex, Map<String, String> form, boolean mobile) throws IOException {
        Map<String, String> r = requests.get(String.valueOf(form.get("request_id")));
        if (r == null || !r.get("bmctx").equals(form.get("bmctx"))) {
            html(ex, page("Errore", "<p class=\"text-danger\">Si \u00e8 verificato un errore. Si prega di riprovare.</p>"));
            return;
        }
        session(ex);
        ex.getResponseHeaders().add("Set-Cookie", "OAMRequestContext_accessnoipa.mef.gov.it_443_" + token(3) + "="
                + Base64.getEncoder().encodeToString(("req" + r.get("request_id")).getBytes(StandardCharsets.UTF_8)) + "; Path=/; Secure");
        String hidden = "<input type=\"hidden\" name=\"request_id\" value=\"" + esc(r.get("request_id")) + "\">"
                + "<input type=\"hidden\" name=\"redirect_url\" value=\"null\">"
                + "<input type=\"hidden\" name=\"resource_url\" value=\"" + esc(r.get("resource_url")) + "\">";
        String body = mobile
                ? "<form method=\"post\" action=\"/nl/login/submit\">" + hidden
                + "<input type=\"hidden\" name=\"authenticateWith\" value=\"SPID\"><input type=\"hidden\" name=\"spidlevel\" value=\"1\">"
                + "<p>Entra con SPID: scegli il tuo gestore.</p><select name=\"providerid\">" + providers() + "</select><button type=\"submit\">Entra con SPID</button></form>"
                + ("PLUGIN_ERROR_RESPONSE".equals(form.get("error")) ? "<p class=\"text-danger\">Utente non registrato.</p>" : "")
                : "<form method=\"post\" action=\"/nl/login/submit\">" + hidden
                + "<input type=\"hidden\" name=\"captcha-bypass\" value=\"" + esc(String.valueOf(form.get("captcha-bypass"))) + "\">"
                + "<label>Codice fiscale <input type=\"text\" name=\"username\"></label><label>Password <input type=\"password\" name=\"password\"></label>"
                + "<img src=\"/nl/captcha?request_id=" + enc(r.get("request_id")) + "\" alt=\"captcha\"><a href=\"/nl/captcha/audio?request_id=" + enc(r.get("request_id")) + "\">Audio</a>"
                + "<input type=\"text\" name=\"captcha-response\"><button type=\"submit\">Accedi</button></form>";
        html(ex, page("Accesso", body));
    }

    static String providers() {
        StringBuilder s = new StringBuilder();
        for (String p : SPID_PROVIDERS) s.append("<option value=\"").append(p).append("\">").append(p.substring(5)).append("</option>");
        return s.toString();
    }

    static final List<String> SPID_PROVIDERS = List.of("spid_aruba", "spid_lepida", "spid_infocert", "spid_intesa", "spid_namirial",
            "spid_poste", "spid_sielte", "spid_register", "spid_tim");

    /**
     * The captcha of a login request: a new text each time the image is asked for; the audio spells the current
     * one. A login attempt uses it up.
     */
    static void captcha(HttpExchange ex, Map<String, String> form, boolean audio) throws IOException {
        Map<String, String> r = requests.get(String.valueOf(form.get("request_id")));
        if (r == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (audio) {
            if (r.containsKey("captcha")) send(ex, 200, "audio/wav", captchaWav(r.get("captcha")));
            else send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        r.put("captcha", captchaText());
        System.out.println("portal: the captcha of login request " + r.get("request_id") + " shows " + r.get("captcha"));
        send(ex, 200, "image/png", captchaPng(r.get("captcha")));
    }

    static String reply(String title, String text) {
        return page(title, "<div class=\"alert alert-danger\"><p class=\"text-danger\">" + text + "</p></div>");
    }

    static void submit(HttpExchange ex, Map<String, String> form) throws IOException {
        Map<String, String> r = requests.get(String.valueOf(form.get("request_id")));
        if (r == null) {
            html(ex, reply("Errore", "Si \u00e8 verificato un errore. Si prega di riprovare."));
            return;
        }
        Map<String, String> session = session(ex);
        if ("SPID".equals(form.get("authenticateWith"))) {
            if (!SPID_PROVIDERS.contains(String.valueOf(form.get("providerid")))) {
                redirect(ex, "https://access.mef.gov.it/login/pages/errorSPID.jsp");
                return;
            }
            r.put("providerid", form.get("providerid"));
            redirect(ex, "https://access.mef.gov.it/login/spid?request_id=" + enc(r.get("request_id")) + "&providerid=" + enc(form.get("providerid")));
            return;
        }
        if (form.containsKey("changePswd")) {
            // the warning page of an expiring password: the login goes on
            if (r.get("warned") == null) html(ex, reply("Errore", "Si \u00e8 verificato un errore. Si prega di riprovare."));
            else loggedIn(ex, session, r, r.get("warned"));
            return;
        }
        boolean bypass = form.containsKey("captcha-bypass") && r.get("bypass").equals(form.get("captcha-bypass"))
                && Integer.parseInt(r.get("fails")) < FAILS_FOR_CAPTCHA;
        boolean captcha = r.containsKey("captcha") && r.get("captcha").equalsIgnoreCase(String.valueOf(form.get("captcha-response")).trim());
        if (!bypass && !captcha) {
            r.remove("captcha");
            html(ex, reply("Accesso", "Il captcha inserito non \u00e8 corretto."));
            return;
        }
        r.remove("captcha");
        Map<String, String> a = accountOf(String.valueOf(form.get("username")).toUpperCase());
        if (a == null) {
            html(ex, reply("Accesso", "Utente non riconosciuto. Si prega di controllare i dati inseriti."));
        } else if ("bloccato".equals(a.get("stato"))) {
            html(ex, reply("Accesso", "Account bloccato: \u00e8 stato raggiunto il numero massimo di tentativi."));
        } else if (!a.get("password").equals(form.get("password"))) {
            r.merge("fails", "1", (x, y) -> String.valueOf(Integer.parseInt(x) + 1));
            a.merge("fails", "1", (x, y) -> String.valueOf(Integer.parseInt(x) + 1));
            if (Integer.parseInt(a.get("fails")) >= FAILS_FOR_BLOCK) a.put("stato", "bloccato");
            html(ex, reply("Accesso", "Autenticazione fallita: codice fiscale o password errati."));
        } else if ("nonattiva".equals(a.get("stato"))) {
            html(ex, reply("Accesso", "La password non \u00e8 attiva: per attivarla utilizzare la funzione Modifica password."));
        } else if ("cambio".equals(a.get("stato"))) {
            session.put("change", a.get("cf"));
            session.put("csrf", token(16));
            html(ex, page("Cambio password", "<p>La password \u00e8 scaduta: \u00e8 necessario effettuare il cambio della password.</p>"
                    + "<form method=\"post\" action=\"/nl/password/change\"><input type=\"hidden\" name=\"csrfToken\" value=\"" + session.get("csrf") + "\">"
                    + "<input type=\"password\" name=\"oldPassword\"><input type=\"password\" name=\"newPassword\"><input type=\"password\" name=\"confirmNewPassword\">"
                    + "<button type=\"submit\">Salva</button></form>"));
        } else if ("scadenza".equals(a.get("stato")) && r.get("warned") == null) {
            a.put("fails", "0");
            r.put("warned", a.get("cf"));
            html(ex, page("Avviso", "<p>La password sta per scadere: potrai cambiarla dal tuo profilo.</p>"
                    + "<form method=\"post\" action=\"/nl/login/submit\"><input type=\"hidden\" name=\"request_id\" value=\"" + esc(r.get("request_id")) + "\">"
                    + "<input type=\"hidden\" name=\"changePswd\" value=\"later\"><button type=\"submit\">Prosegui</button></form>"));
        } else {
            a.put("fails", "0");
            loggedIn(ex, session, r, a.get("cf"));
        }
    }

    /** The session is logged in as cf and goes back to the resource of the login request. */
    static void loggedIn(HttpExchange ex, Map<String, String> session, Map<String, String> r, String cf) throws IOException {
        session.put("cf", cf);
        requests.remove(r.get("request_id"));
        redirect(ex, r.get("resource_url"));
    }

    static void getUtente(HttpExchange ex) throws IOException {
        Map<String, String> a = account(ex);
        if (a == null) {
            toLogin(ex);
            return;
        }
        json(ex, "{\"esito\":\"OK\",\"extraParams\":{\"username\":" + quote(a.get("cf")) + ",\"nome\":" + quote(a.get("nome"))
                + ",\"cognome\":" + quote(a.get("cognome")) + ",\"email\":" + quote(a.get("email")) + "}}");
    }

    /** The password change of a session whose login asked for it, guarded by its csrfToken. */
    static void change(HttpExchange ex, Map<String, String> form) throws IOException {
        Map<String, String> session = session(ex);
        Map<String, String> a = accountOf(session.get("change"));
        if (a == null) {
            html(ex, reply("Cambio password", "Sessione scaduta: ripetere l'accesso."));
            return;
        }
        if (!String.valueOf(session.get("csrf")).equals(form.get("csrfToken"))) {
            session.put("csrf", token(16));
            html(ex, page("Cambio password", "<p class=\"text-danger\">Token CSRF non valido.</p><form method=\"post\" action=\"/nl/password/change\">"
                    + "<input type=\"hidden\" name=\"csrfToken\" value=\"" + session.get("csrf") + "\"></form>"));
            return;
        }
        String n = String.valueOf(form.get("newPassword"));
        String error = !a.get("password").equals(form.get("oldPassword")) ? "La password attuale non \u00e8 corretta."
                : !n.equals(form.get("confirmNewPassword")) ? "Le due password non coincidono."
                : n.length() < 8 || !n.matches(".*[0-9].*") || !n.matches(".*[A-Za-z].*") ? "La nuova password deve avere almeno 8 caratteri, con lettere e numeri."
                : n.equals(a.get("password")) ? "La nuova password deve essere diversa da quella attuale." : null;
        if (error != null) {
            html(ex, reply("Cambio password", error));
            return;
        }
        a.put("password", n);
        a.put("stato", "attivo");
        session.remove("change");
        session.remove("csrf");
        html(ex, page("Cambio password", "<p>Il cambio della password \u00e8 stato completato con successo.</p>"));
    }

    // ---------------------------------------------------------------- SPID

    /**
     * The identity provider's side (on access.mef.gov.it): its login page for the chosen provider, and the
     * posted credentials. A known SPID identity (account field spid = provider:username, password spid_password)
     * logs the portal session in and returns to the resource; an identity with no portal account goes back to
     * the mobile login page with PLUGIN_ERROR_RESPONSE; "Annulla" ends on the SPID error page.
     */
    static void spid(HttpExchange ex, Map<String, String> form) throws IOException {
        Map<String, String> r = requests.get(String.valueOf(form.get("request_id")));
        if (r == null || r.get("providerid") == null || form.containsKey("annulla")) {
            redirect(ex, "https://access.mef.gov.it/login/pages/errorSPID.jsp");
            return;
        }
        String provider = r.get("providerid").substring(5), error = "";
        if (form.containsKey("username")) {
            String identity = provider + ":" + form.get("username");
            Map<String, String> a = null;
            boolean known = false;
            for (Map<String, String> x : accounts.values()) {
                if (identity.equals(x.get("spid")) && String.valueOf(x.get("spid_password")).equals(form.get("password"))) a = x;
            }
            for (String[] id : SPID_IDENTITIES) known |= id[0].equals(identity) && id[1].equals(form.get("password"));
            if (a != null) {
                session(ex).put("spid", provider); // PortalPages tells SPID sessions apart
                loggedIn(ex, session(ex), r, a.get("cf"));
                return;
            }
            if (known) {
                redirect(ex, "https://accessnoipa.mef.gov.it/nl/login/mobile?bmctx=" + r.get("bmctx") + "&request_id=" + enc(r.get("request_id"))
                        + "&error=PLUGIN_ERROR_RESPONSE");
                return;
            }
            error = "<p class=\"text-danger\">Credenziali non valide.</p>";
        }
        html(ex, page("Entra con SPID - " + provider, error + "<form method=\"post\" action=\"/login/spid/auth\">"
                + "<input type=\"hidden\" name=\"request_id\" value=\"" + esc(r.get("request_id")) + "\">"
                + "<label>Nome utente <input type=\"text\" name=\"username\"></label><label>Password <input type=\"password\" name=\"password\"></label>"
                + "<button type=\"submit\">Entra</button><button type=\"submit\" name=\"annulla\" value=\"1\">Annulla</button></form>"));
    }

    /** SPID identities that have no portal account (provider:username, password). */
    static final String[][] SPID_IDENTITIES = {{"poste:luca.bruni", "Bruni2024!"}};

    // ---------------------------------------------------------------- helpers for the handlers

    public static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        query(ex.getRequestURI().getRawQuery(), form);
        byte[] file = BackendServer.readBody(ex, form);
        if (file != null) ex.setAttribute("file", file);
        return form;
    }

    static void query(String query, Map<String, String> form) {
        BackendServer.parseQuery(query, form);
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
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        toLogin(ex, "https://accessnoipa.mef.gov.it/nl/login", "https://" + host + ex.getRequestURI());
    }

    /** A simple portal page. */
    public static String page(String title, String body) {
        return "<!DOCTYPE html><html lang=\"it\"><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + "</body></html>";
    }

    static String quote(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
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

    /** The captcha spoken as tones: one per character, its pitch telling the character, with pauses (WAV, 8 kHz mono). */
    static byte[] captchaWav(String text) {
        int rate = 8000, tone = rate / 2, gap = rate / 4;
        byte[] pcm = new byte[text.length() * (tone + gap)];
        for (int i = 0; i < text.length(); i++) {
            double f = 300 + 40 * (text.charAt(i) % 40);
            for (int t = 0; t < tone; t++) pcm[i * (tone + gap) + t] = (byte) (128 + 90 * Math.sin(2 * Math.PI * f * t / rate));
            for (int t = tone; t < tone + gap; t++) pcm[i * (tone + gap) + t] = (byte) 128;
        }
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + pcm.length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length).put(pcm);
        return b.array();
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
