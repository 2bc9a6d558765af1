/*
 * Stand-in for pages of the salary portal beside its login (accessnoipa.mef.gov.it, midetec.mef.gov.it):
 * the self-service password recovery, the assistance request form, the personal-data page and the
 * profile services (contacts, residence, employment) of the portal profile, and the portal pages the
 * profile links to. Mounted on portal.PortalServer (its sessions and accounts); the profile data beside
 * the account (verified contacts, residence, employment) are read from stubs/server/portal/profili.txt.
 * Recovery mails and assistance requests are kept in memory (mails, requests).
 */
package portal;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves the portal's profile-side pages through the login server's prefix router: mount loads
 * profile paragraphs keyed by codice fiscale from profili.txt beside the accounts file, then
 * registers each handler. Password recovery is a session-bound form flow: a GET issues a
 * requestId, every POST must echo it and pass a fresh single-use captcha, the first stores the cf
 * in the session and the second checks the secret answer before recording a reset link in mails.
 * The assistance form needs the p_auth token handed out by /assistenza. Profile pages read the
 * logged-in account map, which a modifica-dati-personali POST changes in place.
 */
public class PortalPages {
    static final String HELP = "https://midetec.mef.gov.it/assistenza";
    static final String P = "_it_gov_mef_webformassistenza_midetec_portlet_WebformassistenzaPortlet_INSTANCE_dj5Cio3vLpcP_";
    static final Map<String, Map<String, String>> profiles = new ConcurrentHashMap<>();
    /** Recovery mails sent (to, cf, link) and assistance requests received (the form, plus "numero"). */
    public static final List<Map<String, String>> mails = new CopyOnWriteArrayList<>();
    public static final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    /** The text of the last captcha image served (for tests; a user reads it in the image). */
    public static volatile String lastCaptcha;
    static final String[][] PAGES = {
            {"modifica-dati-personali", "Modifica dati personali"},
            {"detrazioni-familiari-a-carico", "Detrazioni per familiari a carico"},
            {"bonus-irpef", "Bonus IRPEF"},
            {"piccolo-prestito", "Piccolo prestito"}};

    public static void mount() {
        load(Paths.get(System.getProperty("portal.accounts", "stubs/server/portal/accounts.txt")).resolveSibling("profili.txt"));
        PortalServer.mount("/nl/password/recover", PortalPages::recover);
        PortalServer.mount("/nl/password/captcha", ex -> captcha(ex, "recover"));
        PortalServer.mount("/assistenza", PortalPages::assistenza);
        PortalServer.mount("/group/mypa/dati-personali", PortalPages::datiPersonali);
        PortalServer.mount("/spa/services/getDatiUtente", PortalPages::service);
        PortalServer.mount("/spa/services/getResidenza", PortalPages::service);
        PortalServer.mount("/spa/services/getRapportiLavoro", PortalPages::service);
        for (String[] page : PAGES) PortalServer.mount("/group/mypa/" + page[0], PortalPages::mypa);
    }

    static void load(Path file) {
        profiles.clear();
        try {
            Map<String, String> a = new LinkedHashMap<>();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.startsWith("#")) continue;
                int eq = line.indexOf('=');
                if (eq > 0) a.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                else if (line.isEmpty() && a.containsKey("cf")) {
                    profiles.put(a.get("cf"), a);
                    a = new LinkedHashMap<>();
                }
            }
            if (a.containsKey("cf")) profiles.put(a.get("cf"), a);
        } catch (IOException e) {
            throw new IllegalStateException("portal profiles not readable: " + file, e);
        }
    }

    /** A new captcha for the session, under its use ("recover" or "help"). */
    static void captcha(HttpExchange ex, String use) throws IOException {
        Map<String, String> s = PortalServer.session(ex);
        String text = PortalServer.captchaText();
        s.put("captcha_" + use, text);
        lastCaptcha = text;
        System.out.println("portal: the captcha of the " + (use.equals("help") ? "assistance request" : "password recovery") + " shows " + text);
        PortalServer.send(ex, 200, "image/png", PortalServer.captchaPng(text));
    }

    /** True once: the typed text is the session's captcha of that use (each image serves one try). */
    static boolean captchaOk(Map<String, String> s, String use, String typed) {
        String text = s.remove("captcha_" + use);
        return text != null && typed != null && text.equalsIgnoreCase(typed.trim());
    }

    // ---------------------------------------------------------------- password recovery

    static void recover(HttpExchange ex) throws IOException {
        Map<String, String> s = PortalServer.session(ex);
        Map<String, String> f = PortalServer.form(ex);
        PortalServer.received.put("/nl/password/recover", f);
        if (!"POST".equals(ex.getRequestMethod())) {
            s.put("recover_request", PortalServer.token(8));
            s.remove("recover_cf");
            PortalServer.html(ex, PortalServer.page("Recupero password", "<p>Step 1/3: inserisca il codice fiscale e il codice captcha.</p>"
                    + "<form method=\"post\"><input type=\"hidden\" name=\"requestId\" value=\"" + s.get("recover_request") + "\">"
                    + "<input name=\"username\"><img src=\"/nl/password/captcha?requestId=" + s.get("recover_request") + "\">"
                    + "<input name=\"captcha\"><button>Continua</button></form>"));
            return;
        }
        String msg;
        Map<String, String> a = PortalServer.accountOf(String.valueOf(f.get("username")).toUpperCase());
        if (!String.valueOf(f.get("requestId")).equals(s.get("recover_request"))) {
            msg = "Si è verificato un errore. Si prega di riprovare.";
        } else if (!captchaOk(s, "recover", f.get("captcha"))) {
            msg = "Il captcha inserito non è corretto.";
        } else if (a == null) {
            msg = "Utente non trovato: si prega di controllare i dati inseriti.";
        } else if (isEmpty(a.get("domanda")) || isEmpty(a.get("risposta")) || isEmpty(a.get("email"))) {
            msg = "Attenzione, utente con dati incompleti per la funzionalità di reset password self-service.";
        } else if (!f.containsKey("answer")) {
            s.put("recover_cf", a.get("cf"));
            PortalServer.html(ex, PortalServer.page("Recupero password", "<p>Step 2/3: risponda alla domanda segreta.</p>"
                    + "<form method=\"post\"><input type=\"hidden\" name=\"requestId\" value=\"" + s.get("recover_request") + "\">"
                    + "<input type=\"hidden\" name=\"username\" value=\"" + a.get("cf") + "\">"
                    + "<input type=\"text\" readonly name=\"question\" value=\"" + PortalServer.esc(a.get("domanda")) + "\">"
                    + "<input name=\"answer\"><input name=\"captcha\"><button>Continua</button></form>"));
            return;
        } else if (!a.get("cf").equals(s.get("recover_cf"))) {
            msg = "Si prega di controllare i dati inseriti.";
        } else if (!a.get("risposta").trim().equalsIgnoreCase(String.valueOf(f.get("answer")).trim())) {
            msg = "La risposta inserita non è corretta.";
        } else {
            s.remove("recover_cf");
            String link = "https://accessnoipa.mef.gov.it/nl/password/reset?token=" + PortalServer.token(16);
            mails.add(Map.of("to", a.get("email"), "cf", a.get("cf"), "link", link));
            msg = "Step 3/3: è stata inviata una mail al suo indirizzo " + mask(a.get("email")) + " con il link per reimpostare la password.";
        }
        PortalServer.html(ex, PortalServer.page("Recupero password", "<p class=\"text-danger\">" + PortalServer.esc(msg) + "</p>"));
    }

    static String mask(String email) {
        int at = email.indexOf('@');
        return at < 2 ? email : email.charAt(0) + "***" + email.substring(at - 1);
    }

    // ---------------------------------------------------------------- assistance request

    static void assistenza(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/assistenza/captcha")) {
            captcha(ex, "help");
            return;
        }
        Map<String, String> s = PortalServer.session(ex);
        Map<String, String> f = PortalServer.form(ex);
        PortalServer.received.put(path, f);
        if (path.equals("/assistenza") || path.equals("/assistenza/")) {
            s.put("help_auth", PortalServer.token(4));
            PortalServer.html(ex, PortalServer.page("Assistenza", "<p>Per problemi con il portale compili il modulo di richiesta di assistenza.</p>"
                    + "<a class=\"midetec-m-width btn btn-default bg-transparent btn-lg px-5 text-22p\" href=\"" + HELP
                    + "/modulo?p_auth=" + s.get("help_auth") + "\">Richiedi assistenza</a>"));
        } else if (path.equals("/assistenza/modulo") && s.containsKey("help_auth")) {
            PortalServer.html(ex, PortalServer.page("Richiesta di assistenza", "<form method=\"post\" enctype=\"multipart/form-data\" action=\""
                    + HELP + "/invia?p_auth=" + s.get("help_auth") + "\"><img src=\"/assistenza/captcha?r=" + PortalServer.token(8) + "\"></form>"));
        } else if (path.equals("/assistenza/invia") && "POST".equals(ex.getRequestMethod())) {
            PortalServer.html(ex, PortalServer.page("Richiesta di assistenza", "<p class=\"text-danger\">" + PortalServer.esc(submit(s, f, ex)) + "</p>"));
        } else {
            PortalServer.send(ex, 404, "text/html; charset=utf-8", PortalServer.page("Pagina non trovata", "").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Checks and records an assistance request; the reply's message. */
    static String submit(Map<String, String> s, Map<String, String> f, HttpExchange ex) {
        String auth = s.get("help_auth");
        if (auth == null || !auth.equals(f.get("p_auth"))) return "Sessione scaduta: ricarichi la pagina e ripeta la richiesta.";
        if (!captchaOk(s, "help", f.get(P + "captchaText"))) return "Il codice captcha inserito non è corretto.";
        for (String k : new String[]{"nome", "cognome", "codfis", "tel", "mail", "amminis", "area", "tematica", "descrizione"}) {
            if (isEmpty(f.get(P + k))) return "Il campo " + k + " è obbligatorio.";
        }
        if (f.get(P + "codfis").length() != 16) return "Il codice fiscale non è valido.";
        if (!f.get(P + "mail").matches("[^@\\s]+@[^@\\s]+\\.[a-zA-Z]{2,}")) return "L'indirizzo email non è valido.";
        int len = f.get(P + "descrizione").length();
        if (len < 25 || len > 2000) return "La descrizione deve avere da 25 a 2000 caratteri.";
        byte[] file = (byte[]) ex.getAttribute("file");
        if (file != null) {
            String name = String.valueOf(f.get("file")).toLowerCase();
            if (!name.endsWith(".jpg") && !name.endsWith(".pdf")) return "Sono ammessi solo allegati jpg o pdf.";
            if (file.length > 1024 * 1024) return "L'allegato supera la dimensione massima.";
        }
        Map<String, String> r = new LinkedHashMap<>();
        f.forEach((k, v) -> r.put(k.startsWith(P) ? k.substring(P.length()) : k, v));
        r.put("numero", String.valueOf(requests.size() + 1));
        if (file != null) r.put("fileSize", String.valueOf(file.length));
        requests.add(r);
        return "La richiesta n. " + r.get("numero") + " è stata registrata. È stata inviata una email di conferma al seguente indirizzo: " + r.get("mail");
    }

    // ---------------------------------------------------------------- profile

    /** An SPID session (its login did not go through the portal's own credentials). */
    static boolean spid(HttpExchange ex) {
        Map<String, String> s = PortalServer.session(ex);
        return s.containsKey("spid");
    }

    static void datiPersonali(HttpExchange ex) throws IOException {
        Map<String, String> a = PortalServer.account(ex);
        if (a == null) {
            PortalServer.toLogin(ex);
        } else if (spid(ex)) {
            PortalServer.html(ex, PortalServer.page("Dati personali", "<p>Per visualizzare e modificare i contatti occorre effettuare l'autenticazione tramite MideTec con le credenziali del portale.</p>"));
        } else {
            Map<String, String> p = profiles.getOrDefault(a.get("cf"), Map.of());
            PortalServer.html(ex, PortalServer.page("Dati personali", "<form>"
                    + "<input type=\"hidden\" name=\"emailh\" value=\"" + PortalServer.esc(a.getOrDefault("email", "")) + "\">"
                    + "<input type=\"hidden\" name=\"telefonoh\" value=\"" + PortalServer.esc(a.getOrDefault("telefono", "")) + "\">"
                    + "<p class=\"form-control-static\">" + PortalServer.esc(a.getOrDefault("email", "")) + " <span>" + verified(p.get("emailVerificata")) + "</span></p>"
                    + "<p class=\"form-control-static\">" + PortalServer.esc(a.getOrDefault("telefono", "")) + " <span>" + verified(p.get("telefonoVerificato")) + "</span></p>"
                    + "<input type=\"text\" readonly id=\"domandaSegreta\" value=\"" + PortalServer.esc(a.getOrDefault("domanda", "")) + "\">"
                    + "<input type=\"password\" readonly id=\"rispostaSegreta\" value=\"" + PortalServer.esc(a.getOrDefault("risposta", "")) + "\">"
                    + "</form>"));
        }
    }

    static String verified(String yes) {
        return "si".equals(yes) ? "Verificato" : "Non verificato";
    }

    /** The profile services of the portal's SPA (JSON). */
    static void service(HttpExchange ex) throws IOException {
        Map<String, String> a = PortalServer.account(ex);
        if (a == null) {
            PortalServer.toLogin(ex);
            return;
        }
        Map<String, String> p = profiles.get(a.get("cf"));
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("getDatiUtente")) {
            PortalServer.json(ex, "{\"extraParams\":{\"datiPersona\":{" + kv("email", a.get("email")) + "," + kv("telefono", a.get("telefono"))
                    + ",\"domandaSegreta\":{" + kv("domandaSegreta", a.get("domanda")) + "," + kv("rispostaSegreta", a.get("risposta")) + "}}}}");
        } else if (p == null) {
            PortalServer.json(ex, "{\"extraParams\":null,\"error\":\"Dati non disponibili\"}");
        } else if (path.endsWith("getResidenza")) {
            PortalServer.json(ex, "{\"extraParams\":{\"residenza\":{" + kv("descrizioneRegione", p.get("regione")) + "," + kv("descrizioneProvincia", p.get("provincia"))
                    + "," + kv("descrizioneComune", p.get("comune")) + "," + kv("indirizzo", p.get("indirizzo")) + "," + kv("numCivico", p.get("civico"))
                    + "," + kv("cap", p.get("cap")) + "}}}");
        } else {
            StringBuilder j = new StringBuilder("{\"extraParams\":[{");
            String[] keys = {"amministrazione", "comparto", "descrizioneUO", "qualificaContrattuale", "tipoServizio", "tipoRapporto", "decorrenza", "scadenza"};
            for (int i = 0; i < keys.length; i++) j.append(i > 0 ? "," : "").append(kv(keys[i], p.get(keys[i])));
            PortalServer.json(ex, j.append("}]}").toString());
        }
    }

    /** The portal pages the profile's update buttons open. */
    static void mypa(HttpExchange ex) throws IOException {
        Map<String, String> a = PortalServer.account(ex);
        if (a == null) {
            PortalServer.toLogin(ex);
            return;
        }
        String path = ex.getRequestURI().getPath(), title = "";
        StringBuilder links = new StringBuilder("<ul>");
        for (String[] page : PAGES) {
            if (path.endsWith(page[0])) title = page[1];
            links.append("<li><a href=\"https://midetec.mef.gov.it/group/mypa/").append(page[0]).append("\">").append(page[1]).append("</a></li>");
        }
        Map<String, String> f = PortalServer.form(ex);
        if (path.endsWith("modifica-dati-personali") && "POST".equals(ex.getRequestMethod())) {
            for (String k : new String[]{"email", "telefono"}) if (!isEmpty(f.get(k))) a.put(k, f.get(k).trim());
        }
        String body = path.endsWith("modifica-dati-personali")
                ? "<form method=\"post\"><input name=\"email\" value=\"" + PortalServer.esc(a.get("email")) + "\"><input name=\"telefono\" value=\""
                + PortalServer.esc(a.get("telefono")) + "\"><button>Salva</button></form>"
                : "<p>" + PortalServer.esc(a.get("nome") + " " + a.get("cognome")) + ", codice fiscale " + a.get("cf") + ".</p>";
        PortalServer.html(ex, PortalServer.page(title, body + links.append("</ul>")));
    }

    static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    static String kv(String k, String v) {
        return "\"" + k + "\":\"" + String.valueOf(v == null ? "" : v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
