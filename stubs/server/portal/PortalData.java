/*
 * Stand-in for the salary portal's data services (midetec.mef.gov.it /spa/services/cedolini, /spa/services/cu,
 * /spt/contratti, /spt/pagamenti, /spt/rate, /spt/tfr): payslips, tax certificates (CU), contracts, payment
 * orders, instalments and severance of the account logged in, read from stubs/server/portal/data.txt and
 * served in the portal's shapes (JSON lists, DataTables rows with their detail buttons, bare JSON objects).
 * Amounts of instalments and payments are worked out from their items; PDFs are made from the data when asked.
 * A request without a logged-in session goes to the login page; a list asked for another codice fiscale
 * gets {"NO":""}.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalData {
    static final String[] MESI = {"Gennaio", "Febbraio", "Marzo", "Aprile", "Maggio", "Giugno", "Luglio", "Agosto", "Settembre", "Ottobre", "Novembre", "Dicembre"};
    static final List<Map<String, String>> records = new ArrayList<>();

    /** Called by PortalServer.register: loads the data and mounts the data paths. */
    public static void mount() {
        load(System.getProperty("portal.data", "stubs/server/portal/data.txt"));
        for (String p : new String[]{"/spa/services/cedolini", "/spa/services/cu", "/spt/contratti/", "/spt/pagamenti/", "/spt/rate/", "/spt/tfr/"}) {
            PortalServer.mount(p, PortalData::handle);
        }
    }

    /** A new session logged in as cf, as the cookie text the app keeps ("PORTALSESSIONID=..."): for tests. */
    public static String login(String cf) {
        String id = PortalServer.token(16);
        Map<String, String> session = new java.util.concurrent.ConcurrentHashMap<>();
        session.put("cf", cf);
        PortalServer.sessions.put(id, session);
        return PortalServer.SESSION + "=" + id;
    }

    static synchronized void load(String file) {
        records.clear();
        Map<String, Integer> count = new HashMap<>();
        try {
            for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] f = line.split("\\|");
                Map<String, String> r = new LinkedHashMap<>();
                r.put("cf", f[0].trim());
                r.put("kind", f[1].trim());
                for (int i = 2; i < f.length; i++) {
                    int eq = f[i].indexOf('=');
                    r.put(f[i].substring(0, eq).trim(), f[i].substring(eq + 1).trim());
                }
                // payslips and certificates get the index and id the portal gives them
                int n = count.merge(r.get("cf") + r.get("kind"), 1, Integer::sum);
                if (r.get("kind").equals("cedolino")) {
                    r.put("index", String.valueOf(n));
                    r.put("id", r.get("anno") + two(r.get("mese")) + "-" + n);
                }
                if (r.get("kind").equals("cu")) r.put("id", "CU" + r.get("anno") + "-" + n);
                records.add(r);
            }
        } catch (IOException e) {
            throw new IllegalStateException("portal data not readable: " + file, e);
        }
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new LinkedHashMap<>();
        PortalServer.query(ex.getRequestURI().getRawQuery(), q);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        while (m.find()) q.put(m.group(1), m.group(2));
        PortalServer.received.put(path, q);
        Map<String, String> account = PortalServer.account(ex);
        if (account == null) {
            PortalServer.toLogin(ex);
            return;
        }
        String cf = account.get("cf");
        if (q.containsKey("cf") && !q.get("cf").equalsIgnoreCase(cf)) {
            PortalServer.json(ex, "{\"NO\":\"\"}");
            return;
        }
        String reply;
        synchronized (PortalData.class) {
            if (path.endsWith("/download") || path.endsWith("/messaggio")) {
                byte[] pdf = pdf(cf, account, path, q);
                if (pdf == null) PortalServer.send(ex, 404, "text/html; charset=utf-8", PortalServer.page("Documento non trovato", "").getBytes(StandardCharsets.UTF_8));
                else PortalServer.send(ex, 200, "application/pdf", pdf);
                return;
            }
            reply = answer(cf, account, path, q);
        }
        if (reply == null) PortalServer.send(ex, 404, "text/html; charset=utf-8", PortalServer.page("Pagina non trovata", "").getBytes(StandardCharsets.UTF_8));
        else PortalServer.json(ex, reply);
    }

    static String answer(String cf, Map<String, String> account, String path, Map<String, String> q) {
        Map<String, String> r;
        switch (path) {
            case "/spa/services/cedolini": {
                List<String> list = new ArrayList<>();
                for (Map<String, String> c : find(cf, "cedolino", x -> x.get("anno").equals(q.get("anno")))) {
                    String mese = MESI[Integer.parseInt(c.get("mese")) - 1] + " " + c.get("anno");
                    list.add(obj("amministrazioneTitolarePagamento", c.get("amm"), "dataProduzione", c.get("data"), "id", c.get("id"),
                            "importoNetto", c.get("netto"), "index", c.get("index"), "tipologiaEmissione", c.get("tipologia"),
                            "mensilitaRiferimento", mese + " - " + c.get("tipologia"), "messaggi", c.getOrDefault("messaggio", ""))
                            .replaceFirst("}$", ",\"idMessaggiList\":" + (c.containsKey("messaggio") ? arr("M" + c.get("id")) : "[]") + "}"));
                }
                return extra(list);
            }
            case "/spa/services/cu": {
                List<String> list = new ArrayList<>();
                for (Map<String, String> c : find(cf, "cu", x -> true)) {
                    list.add(obj("ammTitolarePagamento", c.get("amm"), "annoRif", c.get("anno"), "codAmmTitolarePagamento", c.get("codamm"),
                            "id", c.get("id"), "indexName", cf + "_" + c.get("id"), "nomeFile", "CU_" + (Integer.parseInt(c.get("anno")) + 1) + "_" + cf + ".pdf",
                            "progressivo", c.get("progressivo")));
                }
                return extra(list);
            }
            case "/spt/contratti/lista":
                return data(find(cf, "contratto", x -> overlaps(x, q)), c -> row(c.get("codice"), cf, c.get("tipo"), c.get("codice"), c.get("dal"), c.get("al"),
                        c.get("stato"), c.get("scuola"), c.get("classe"), c.get("ore"), "", button("showDettaglioContratto", c.get("codice"), c.get("sidi"))));
            case "/spt/contratti/contratto":
                r = one(find(cf, "contratto", x -> x.get("codice").equals(q.get("id"))));
                if (r == null) return "{}";
                return obj("id", r.get("codice"), "codiceFiscale", cf, "cognome", account.get("cognome"), "nome", account.get("nome"),
                        "denominazioneScuola", r.get("scuola"), "classeConcorso", r.get("classe"), "tipoPosto", "", "annoScolastico", r.get("dal").substring(6),
                        "dataDecorrenza", r.get("dal"), "dataScadenza", r.get("al"), "codiceContratto", r.get("codice"), "codiceServizioSidi", r.get("sidi"),
                        "statoLavorazione", r.get("stato"), "oreEffettive", r.get("ore"), "orarioCattedraOrd", r.get("orarioOrd"), "orarioCattedraAgg", r.get("orarioAgg"),
                        "orarioMaggiorato", r.get("maggiorato"), "dataContratto", r.get("data"), "numeroProtocollo", r.get("protocollo"), "codiceSpesa", r.get("spesa"),
                        "flagSostegno", r.get("sostegno"), "descrizioneTipoContratto", r.get("tipo"), "cessazione", r.getOrDefault("cessazione", ""),
                        "numeroGiorniFerie", r.get("ferie"), "pagamentoSado", r.get("sado"));
            case "/spt/contratti/rate":
                return data(find(cf, "rata", x -> x.get("contratto").equals(q.get("contratto"))), x -> row(x.get("rata"), x.get("dal"), x.get("al"), money(sum(cf, x, "retribuita"))));
            case "/spt/contratti/vsg":
                return data(find(cf, "vsg", x -> x.get("contratto").equals(q.get("contratto"))), x -> row(x.get("voce"), "", "", "", x.get("dal"), x.get("al")));
            case "/spt/pagamenti/cono":
                return find(cf, "rata", x -> true).isEmpty() ? "{\"NO\":\"\"}" : "{\"cono\":\"1\"}";
            case "/spt/pagamenti/lista":
                return data(find(cf, "rata", x -> x.get("emissione").endsWith("/" + q.get("anno"))), x -> row(x.get("contratto"), cf, x.get("iscrizione"), x.get("emissione"),
                        x.get("rata"), x.get("tipo"), x.get("assegno"), money(netto(cf, x)), button("showDettaglioOrdineDiPagamento", x.get("iscrizione"), code(x), x.get("prg"))));
            case "/spt/pagamenti/ordine":
                r = rata(cf, q);
                if (r == null) return "null";
                return obj("rata", r.get("rata"), "progrEmissione", r.get("prg"), "rataEmissione", r.get("emissione"), "codStatoAssegno", r.get("assegno"),
                        "impNetto", money(netto(cf, r)), "totaleIrpefNetta", money(sum(cf, r, "fiscale")), "codSimpi", r.get("iscrizione"),
                        "codCspesa", spesa(cf, r), "capStip", "2155", "numPg", "1", "numOrdinePagam", r.get("ordine"), "identBancaItalia", "BI" + r.get("ordine"),
                        "croQuietanza", r.containsKey("riscossione") ? "CRO" + r.get("ordine") : "", "dataEsigibilita", r.get("esigibilita"), "rataElabAnnull", "",
                        "dataRiscossione", r.getOrDefault("riscossione", ""), "codStornoBdi", "", "dataRifStorno", "", "codCspesaNbf", spesa(cf, r));
            case "/spt/pagamenti/ordine/rate":
                r = rata(cf, q);
                return data(r == null ? List.of() : List.of(r), x -> row(x.get("contratto"), "", "", x.get("dal"), x.get("al"), money(sum(cf, x, "retribuita"))));
            case "/spt/pagamenti/ordine/riduzioni":
                return data(voci(cf, rata(cf, q), "riduzione"), x -> row("", x.get("nome"), x.get("dal"), x.get("al"), x.get("importo")));
            case "/spt/pagamenti/ordine/modalita":
                r = rata(cf, q);
                return r == null ? "null" : modalita(cf, date(r.get("esigibilita")));
            case "/spt/pagamenti/ordine/ultimaModalita":
                return rata(cf, q) == null ? "null" : modalita(cf, Long.MAX_VALUE);
            case "/spt/rate/lista":
                return data(find(cf, "rata", x -> x.get("rata").endsWith("/" + q.get("anno"))), x -> row(x.get("contratto"), x.get("iscrizione"),
                        x.get("rata").replace("/", " - "), money(sum(cf, x, "retribuita")), button("showRata", x.get("iscrizione"), code(x), x.get("prg"))));
            case "/spt/rate/dettaglio":
                return data(find(cf, "rata", x -> x.get("iscrizione").equals(q.get("idIscrizione"))), x -> row(x.get("contratto"), x.get("dal"), x.get("al"),
                        x.get("stato"), x.get("esigibilita"), x.getOrDefault("lordo", money(sum(cf, x, "retribuita"))), money(sum(cf, x, "prevlav")), money(sum(cf, x, "prevdat")),
                        money(sum(cf, x, "irap")), money(sum(cf, x, "fiscale")), money(sum(cf, x, "conguaglio")), button("showDettaglioRata", x.get("prg"), code(x))));
            case "/spt/rate/intestazione":
                r = rata(cf, q);
                if (r == null) return "{}";
                return obj("codiceSpesa", spesa(cf, r), "dataAutorizzazione", r.getOrDefault("autorizzazione", ""), "dataAutorizzazioneSpesa", r.getOrDefault("autorizzazioneSpesa", ""));
            case "/spt/rate/voci":
                return data(voci(cf, rata(cf, q), "retribuita"), x -> row(x.get("n"), "", x.get("nome"), "", "", "", x.get("importo")));
            case "/spt/rate/ritenute":
                return data(voci(cf, rata(cf, q), "prevlav", "prevdat", "irap", "fiscale"), x -> row(x.get("n"), x.get("nome"), x.get("tipo"), "", "", "", x.get("importo")));
            case "/spt/rate/riduzioni":
                return data(voci(cf, rata(cf, q), "riduzione"), x -> row(x.get("n"), "", x.get("nome"), "", "", x.get("dal"), x.get("al"), "", "", x.get("importo")));
            case "/spt/rate/conguagli":
                return data(voci(cf, rata(cf, q), "conguaglio"), x -> row(x.get("n"), x.get("nome"), x.get("importo")));
            case "/spt/tfr/lista":
                return data(find(cf, "tfr", x -> overlaps(x, q)), x -> row(x.get("id"), cf, "", x.get("contratto"), x.get("dal"), x.get("al"), x.get("modello"),
                        x.get("causa"), x.get("stato"), x.get("pratica"), x.get("statoPratica"), button("showDettaglioTFR", x.get("id"), x.get("contratto"))));
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- PDFs

    static byte[] pdf(String cf, Map<String, String> account, String path, Map<String, String> q) {
        String who = account.get("cognome") + " " + account.get("nome") + " - " + cf;
        if (path.startsWith("/spa/services/cu")) {
            Map<String, String> c = one(find(cf, "cu", x -> x.get("id").equals(q.get("id"))));
            if (c == null) return null;
            return pdf("Certificazione Unica " + (Integer.parseInt(c.get("anno")) + 1) + " - redditi " + c.get("anno"), who, c.get("amm") + " (" + c.get("codamm") + ")",
                    c.get("progressivo").equals("0") ? "Certificazione ordinaria" : "Riemissione n. " + c.get("progressivo") + ": annulla e sostituisce la precedente");
        }
        Map<String, String> c = one(find(cf, "cedolino", x -> x.get("id").equals(q.get("id")) && (q.get("index") == null || x.get("index").equals(q.get("index")))));
        if (c == null) return null;
        String mese = MESI[Integer.parseInt(c.get("mese")) - 1] + " " + c.get("anno");
        if (path.endsWith("/messaggio")) {
            if (!("M" + c.get("id")).equals(q.get("idMessaggio"))) return null;
            return pdf("Messaggio del cedolino di " + mese, who, c.get("messaggio"));
        }
        return pdf("Cedolino di " + mese + " - " + c.get("tipologia"), who, c.get("amm"), "Data di produzione: " + c.get("data"), "Importo netto: EUR " + c.get("netto"));
    }

    /** A one-page PDF with the given lines. */
    static byte[] pdf(String... lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 790 Td 18 TL");
        for (String l : lines) text.append(" (").append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
                "<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        int start = out.size();
        out.writeBytes((xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n").getBytes(StandardCharsets.ISO_8859_1));
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- data

    static List<Map<String, String>> find(String cf, String kind, Predicate<Map<String, String>> p) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> r : records) if (r.get("cf").equalsIgnoreCase(cf) && r.get("kind").equals(kind) && p.test(r)) list.add(r);
        return list;
    }

    static Map<String, String> one(List<Map<String, String>> list) { return list.isEmpty() ? null : list.get(0); }

    /** The instalment that q's rata code and prg (and iscrizione, when given) name. */
    static Map<String, String> rata(String cf, Map<String, String> q) {
        return one(find(cf, "rata", x -> code(x).equals(q.get("rata")) && x.get("prg").equals(q.get("prg"))
                && (q.get("iscrizione") == null || x.get("iscrizione").equals(q.get("iscrizione")))));
    }

    /** The items of an instalment of the given types, numbered. */
    static List<Map<String, String>> voci(String cf, Map<String, String> rata, String... tipi) {
        List<Map<String, String>> list = new ArrayList<>();
        if (rata == null) return list;
        for (Map<String, String> v : find(cf, "voce", x -> x.get("rata").equals(rata.get("rata")) && x.get("prg").equals(rata.get("prg")) && Arrays.asList(tipi).contains(x.get("tipo")))) {
            Map<String, String> n = new LinkedHashMap<>(v);
            n.put("n", String.valueOf(list.size() + 1));
            list.add(n);
        }
        return list;
    }

    /** In cents. */
    static long sum(String cf, Map<String, String> rata, String tipo) {
        long s = 0;
        for (Map<String, String> v : voci(cf, rata, tipo)) s += cents(v.get("importo"));
        return s;
    }

    /** Net = gross - the employee's social security and tax withholdings - reductions + adjustments. */
    static long netto(String cf, Map<String, String> r) {
        return sum(cf, r, "retribuita") - sum(cf, r, "prevlav") - sum(cf, r, "fiscale") - sum(cf, r, "riduzione") + sum(cf, r, "conguaglio");
    }

    static String spesa(String cf, Map<String, String> r) {
        Map<String, String> c = one(find(cf, "contratto", x -> x.get("codice").equals(r.get("contratto"))));
        return c == null ? "" : c.get("spesa");
    }

    /** The payment method in force on day (the newest one from before it). */
    static String modalita(String cf, long day) {
        Map<String, String> best = null;
        for (Map<String, String> x : find(cf, "modalita", x -> date(x.get("dal")) <= day)) if (best == null || date(x.get("dal")) >= date(best.get("dal"))) best = x;
        if (best == null) return "null";
        return obj("modalitaDiPagamento", best.get("modalita"), "tipoServizio", best.get("servizio"), "decodificaModalitaDiPagamento", best.get("descrizione"),
                "abiCab", best.get("abicab"), "ibanCin", best.get("iban"), "numeroContoCorrente", best.get("conto"), "bancaPosta", best.get("banca"), "indirizzo", best.get("indirizzo"));
    }

    /** Whether x's dal..al meets the school years from 1 September of annoDa to 31 August of annoA. */
    static boolean overlaps(Map<String, String> x, Map<String, String> q) {
        try {
            long from = date("01/09/" + q.get("annoDa")), to = date("31/08/" + q.get("annoA"));
            return date(x.get("dal")) <= to && date(x.get("al")) >= from;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** dd/MM/yyyy as yyyyMMdd. */
    static long date(String d) {
        String[] p = d.split("/");
        return Long.parseLong(p[2] + p[1] + p[0]);
    }

    static String code(Map<String, String> rata) { return rata.get("rata").replace("/", ""); }

    static String two(String n) { return n.length() == 1 ? "0" + n : n; }

    static long cents(String amount) { return Long.parseLong(amount.replace(".", "").replace(",", "")); }

    /** Cents in the Italian form, e.g. 123456 as 1.234,56. */
    static String money(long cents) {
        String s = String.format(Locale.ITALY, "%,.2f", Math.abs(cents) / 100.0);
        return (cents < 0 ? "-" : "") + s;
    }

    // ---------------------------------------------------------------- JSON

    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(s).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    static String obj(String... kv) {
        StringJoiner j = new StringJoiner(",", "{", "}");
        for (int i = 0; i < kv.length; i += 2) j.add(str(kv[i]) + ":" + str(kv[i + 1] == null ? "" : kv[i + 1]));
        return j.toString();
    }

    static String arr(String... values) {
        StringJoiner j = new StringJoiner(",", "[", "]");
        for (String v : values) j.add(str(v == null ? "" : v));
        return j.toString();
    }

    static String row(String... cols) { return arr(cols); }

    static String data(List<Map<String, String>> list, java.util.function.Function<Map<String, String>, String> row) {
        StringJoiner j = new StringJoiner(",", "{\"data\":[", "]}");
        for (Map<String, String> x : list) j.add(row.apply(x));
        return j.toString();
    }

    static String extra(List<String> list) {
        return "{\"extraParams\":{\"totalItems\":" + list.size() + ",\"list\":[" + String.join(",", list) + "]}}";
    }

    /** The detail button of a DataTables row, as the portal draws it. */
    static String button(String function, String... args) {
        StringJoiner j = new StringJoiner(",", "<div class='SPT_dettaglioButton' href='#' onclick=\"" + function + "(", ")\"></div>");
        for (String a : args) j.add("'" + a + "'");
        return j.toString();
    }
}
