/*
 * Tests of the salary screens (payslips, certificates, contracts, payments, instalments and
 * severance) for a user whose portal session cookie, from PortalData.login, is stored in
 * "mycookies" before each test. open starts a screen, waits, and types a year into editYear when
 * one is given, which reloads the list. downloads reads u_downloads for the user from the
 * backend's users table, so each saved PDF can be seen to be counted. saved gives the path in the
 * app's external Downloads folder under the username. The last tests bind adapters directly to one
 * reused holder to check that each row resets its icons, visibility and background.
 */
package net.midetec.midetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import net.midetec.midetec.activity.activityMain;
import net.midetec.midetec.activity.activityStipendialeCedolini;
import net.midetec.midetec.activity.activityStipendialeCertificazioni;
import net.midetec.midetec.activity.activityStipendialeContratti;
import net.midetec.midetec.activity.activityStipendialeDettagli;
import net.midetec.midetec.activity.activityStipendialePagamenti;
import net.midetec.midetec.activity.activityStipendialeRate;
import net.midetec.midetec.activity.activityStipendialeTfr;
import net.midetec.midetec.adapter.adapterCedolini;
import net.midetec.midetec.adapter.adapterCertificazioni;
import net.midetec.midetec.adapter.adapterPagamenti;
import net.midetec.midetec.adapter.adapterRate;
import net.midetec.midetec.data.dataCedolini;
import net.midetec.midetec.data.dataCertificazioni;
import net.midetec.midetec.data.dataPagamenti;
import net.midetec.midetec.data.dataRate;
import net.midetec.midetec.function.other;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import portal.PortalData;
import portal.PortalServer;

/** The salary data screens of a logged-in user against the portal stand-in: lists, details, PDFs, tabs, an ended session. */
@RunWith(RobolectricTestRunner.class)
public class activityStipendialeDatiTest {

    /**
     * The login username. It also names the download subfolder and is the user PortalData.login
     * opens a session for.
     */
    private static final String CF = "RSSMRA80A01H501U";
    private appLauncher app;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        testBackend.get();
        app = new appLauncher();
        app.print = false;
        ctx.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("u_username", CF).apply();
        // "cookies_last" holds the portal session. With it the screens load without logging in,
        // while a bad value sends the app back to the main screen, as
        // anEndedSessionLeadsBackToTheMainScreenAndClearsTheCookies shows.
        ctx.getSharedPreferences("mycookies", Context.MODE_PRIVATE).edit().putString("cookies_last", PortalData.login(CF)).apply();
        // Storage permissions are granted up front, so saving and reading PDFs does not stop at a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Opens screen cls on the given year (when it has a year field) and waits for its list. */
    private Activity open(Class<? extends Activity> cls, String year) {
        Activity a = app.start(new Intent(ctx, cls));
        // The first wait covers the initial load. Setting a year reloads the list, so it gets a
        // second wait of its own.
        app.follow(1500);
        if (year != null) {
            ((EditText) a.findViewById(R.id.editYear)).setText(year);
            app.follow(1500);
        }
        return a;
    }

    private int downloads() {
        for (java.util.Map<String, String> u : testBackend.get().table("users")) {
            // A missing u_downloads counts as 0. A missing user row gives -1, which makes the
            // before + 1 comparison fail.
            if (CF.equals(u.get("u_username"))) return u.get("u_downloads") == null ? 0 : Integer.parseInt(u.get("u_downloads"));
        }
        return -1;
    }

    private File saved(String name) {
        // Files land in <external files>/Download/<username>/name, so each user's PDFs are kept
        // apart.
        return new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + File.separator + CF), name);
    }

    @Test
    public void aPayslipIsListedDownloadedOpenedAndShared() throws Exception {
        open(activityStipendialeCedolini.class, "2026");
        String screen = app.texts();
        assertTrue(screen, screen.contains("Novembre 2026") && screen.contains("€ 1.748,70"));
        // The year typed into editYear is the "anno" sent to the portal's payslip service.
        assertEquals("2026", PortalServer.received("/spa/services/cedolini").get("anno"));

        int before = downloads();
        assertTrue(app.press("€ 1.612,40"));
        app.follow(1500);
        File pdf = saved("Ottobre_2026-Ordinaria-" + other.md5("1€ 1.612,40") + ".pdf");
        assertTrue(pdf.exists());
        // ISO-8859-1 maps every byte to one character, so the PDF's binary parts read without
        // decoding errors.
        String text = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(text, text.startsWith("%PDF-1.4") && text.contains("Cedolino di Ottobre 2026") && text.contains("ROSSI MARIO"));
        assertEquals(before + 1, downloads());

        // "Si" answers the offer to open the file now. The started intent is a chooser wrapping an
        // ACTION_VIEW with type application/pdf.
        assertTrue(app.press("Si"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        // saved now: once reloaded, the row shows it so and offers the download again and sharing
        ((EditText) app.current().findViewById(R.id.editYear)).setText("2026");
        app.follow(1500);
        View row = ((RecyclerView) app.current().findViewById(R.id.cedoliniList)).getChildAt(0);
        // The red PDF icon marks a payslip already saved. createdFromResId tells which drawable
        // the row uses.
        assertEquals(R.drawable.ic_pdf_red, shadowOf(((ImageView) row.findViewById(R.id.icon_pdf)).getDrawable()).getCreatedFromResId());
        assertTrue(app.press("€ 1.612,40"));
        // For a saved payslip, pressing the row opens a menu. Its share entry starts a chooser
        // around an ACTION_SEND.
        assertTrue(app.press("Invia/Condividi"));
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
    }

    @Test
    public void aPayslipMessageIsDownloadedFromItsMenu() {
        open(activityStipendialeCedolini.class, "2026");
        assertTrue(app.press("€ 1.748,70"));
        assertTrue(app.press("Scarica messaggio"));
        app.follow(1500);
        assertTrue(saved("Novembre_2026-Ordinaria_Messaggio-" + other.md5("2€ 1.748,70") + ".pdf").exists());
        // The message download sends the row's message id, "M202611-2", to the portal's message
        // endpoint.
        assertEquals("M202611-2", PortalServer.received("/spa/services/cedolini/messaggio").get("idMessaggio"));
    }

    @Test
    public void aTaxCertificateIsListedDownloadedAndOpened() {
        open(activityStipendialeCertificazioni.class, null);
        String screen = app.texts();
        assertTrue(screen, screen.contains("Certificazione Unica 2026") && screen.contains("Redditi 2024"));
        assertTrue(app.press("Certificazione Unica 2026"));
        app.follow(1500);
        // A certificate's file name is title-income year-progressivo-md5(indexName). Here that is
        // progressivo "0" and indexName CF + "_CU2025-1".
        assertTrue(saved("Certificazione_Unica_2026-Redditi_2025-0-" + other.md5(CF + "_CU2025-1") + ".pdf").exists());
        assertTrue(app.press("Si"));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void aContractOpensItsDetailWithInstalmentsAndLeave() {
        open(activityStipendialeContratti.class, "2026");
        String screen = app.texts();
        assertTrue(screen, screen.contains("Supplenza annuale") && !screen.contains("RM25T0977"));
        assertTrue(app.press("Supplenza annuale"));
        app.followTo(activityStipendialeDettagli.class);
        // The detail screen loads several sections, so it gets a longer wait than the lists.
        app.follow(2000);
        screen = app.texts();
        assertTrue(screen, screen.contains("SIDI-55120") && screen.contains("4412/2026") && screen.contains("2.150,00") && screen.contains("Malattia retribuita"));
    }

    @Test
    public void aPaymentShowsItsOrderPartsAndPaymentMethod() {
        open(activityStipendialePagamenti.class, "2026");
        String screen = app.texts();
        assertTrue(screen, screen.contains("Novembre 2026") && screen.contains("€ 1748,70"));
        assertTrue(app.press("€ 1748,70"));
        assertTrue(app.press("Dettaglio Pagamento"));
        app.followTo(activityStipendialeDettagli.class);
        app.follow(2000);
        screen = app.texts();
        // The payment detail shows its order number, the parts of the payment and the absence that
        // reduced it.
        assertTrue(screen, screen.contains("880412") && screen.contains("341,80") && screen.contains("ASSENZA PER MALATTIA"));

        open(activityStipendialePagamenti.class, "2026");
        assertTrue(app.press("€ 1612,40"));
        assertTrue(app.press("Modalit\u00e0 Pagamento"));
        app.followTo(activityStipendialeDettagli.class);
        app.follow(2000);
        screen = app.texts();
        // October was paid to the old account; the newest method is shown beside it
        assertTrue(screen, screen.contains("000000123456") && screen.contains("000000654321"));
    }

    @Test
    public void anInstalmentShowsItsItemsDeductionsReductionsAndAdjustments() {
        open(activityStipendialeRate.class, "2026");
        String screen = app.texts();
        assertTrue(screen, screen.contains("Novembre 2026") && screen.contains("€ 298,40"));
        assertTrue(app.press("€ 2270,00"));
        app.followTo(activityStipendialeDettagli.class);
        app.follow(2500);
        screen = app.texts();
        // The instalment detail lists its items, pension deduction, the absence with its date
        // range, and the tax adjustment for previous months.
        assertTrue(screen, screen.contains("VOCE") && screen.contains("ORE ECCEDENTI") && screen.contains("FONDO PENSIONI")
                && screen.contains("Assenza per malattia (12/10/2026/14/10/2026)") && screen.contains("CONGUAGLIO IRPEF MESI PRECEDENTI"));
    }

    @Test
    public void severanceRecordsFollowTheSchoolYear() {
        // Typing 2025 selects the school year that starts then, so a record numbered 2026 is
        // listed. A record still "Da trasmettere" is not.
        open(activityStipendialeTfr.class, "2025");
        String screen = app.texts();
        assertTrue(screen, screen.contains("TFR-2026-0412") && screen.contains("Liquidata") && !screen.contains("Da trasmettere"));
    }

    @Test
    public void theTabsFollowShowIsScuolaAndLeadToTheOtherScreens() {
        Activity a = open(activityStipendialeCedolini.class, null);
        // With show_isScuola never written, the bar has 7 tabs, and the last one (index 6) opens
        // the severance screen. Storing false leaves 4 tabs.
        assertEquals(7, ((TabLayout) a.findViewById(R.id.tabLayout)).getTabCount());
        ((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(6).select();
        app.followTo(activityStipendialeTfr.class);

        ctx.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putBoolean("show_isScuola", false).apply();
        a = open(activityStipendialeCertificazioni.class, null);
        assertEquals(4, ((TabLayout) a.findViewById(R.id.tabLayout)).getTabCount());
    }

    @Test
    public void anEndedSessionLeadsBackToTheMainScreenAndClearsTheCookies() {
        // An expired session cookie makes the portal refuse the request. The screen then returns
        // to the main screen and empties cookies_last.
        ctx.getSharedPreferences("mycookies", Context.MODE_PRIVATE).edit().putString("cookies_last", "PORTALSESSIONID=scaduta").apply();
        app.start(new Intent(ctx, activityStipendialePagamenti.class));
        app.followTo(activityMain.class);
        assertEquals("", ctx.getSharedPreferences("mycookies", Context.MODE_PRIVATE).getString("cookies_last", ""));
        assertFalse(app.follow(1500));
    }

    @Test
    public void anInstalmentTheListDoesNotNameEndsWithNoDetailsInsteadOfWaiting() {
        app.start(new Intent(ctx, activityStipendialeDettagli.class).putExtra("provenienza", "Rate")
                .putExtra("iscrizione", "70011223").putExtra("rata", "112026").putExtra("prgEmissione", " 1"));
        app.follow(1500);
        assertTrue(app.texts(), app.texts().contains("Non ci sono dettagli da mostrare per questa rata."));
    }

    @Test
    public void aPayslipTypeWithBracketsIsTakenOffItsMonth() {
        open(activityStipendialeCedolini.class, "2024");
        // The bracketed part of the payslip type, "(arretrati)", stays with the type column and is
        // kept out of the month.
        assertTrue(app.texts(), app.texts().contains("- Dicembre 2024 | Speciale (arretrati) | € 312,00"));
    }

    @Test
    public void aPaymentOrInstalmentRowWithEmptyCellsShowsAnErrorInsteadOfClosing() {
        open(activityStipendialePagamenti.class, "2024");
        // A 2024 payment row with empty cells shows error_loading_retry. An instalment with empty
        // cells shows notfound_msg_rate.
        assertTrue(app.texts(), app.texts().contains(ctx.getString(R.string.error_loading_retry)));
        app.start(new Intent(ctx, activityStipendialeDettagli.class).putExtra("provenienza", "Rate")
                .putExtra("iscrizione", "70011224").putExtra("rata", "122024").putExtra("prgEmissione", "1"));
        app.follow(1500);
        assertTrue(app.texts(), app.texts().contains(ctx.getString(R.string.notfound_msg_rate)));
    }

    /** A holder of the screen's list made by adapter and bound to rows 0 to last in turn, as scrolling recycles one holder. */
    private RecyclerView.ViewHolder recycled(Activity a, int list, RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int last) {
        // One holder of view type 0 is bound to rows 0 to last in order. Whatever an earlier row
        // set and a later row failed to reset stays visible.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(a.findViewById(list), 0);
        // Binding in increasing order matches the order a holder is reused when scrolling down.
        for (int i = 0; i <= last; i++) adapter.onBindViewHolder(holder, i);
        return holder;
    }

    private static dataCedolini payslip(String netto, String messaggio) {
        dataCedolini d = new dataCedolini();
        d.index = "1"; d.id = "X"; d.mensilitaRiferimento = "Ottobre 2026"; d.tipologiaEmissione = "Ordinaria";
        d.importoNetto = "€ " + netto; d.idMessaggiList = messaggio;
        return d;
    }

    @Test
    public void aRecycledPayslipRowTakesTheNewRowsMessageAndBackground() {
        Activity a = open(activityStipendialeCedolini.class, null);
        // The rows are: one with message "M1", one with every field empty, and a normal one
        // without a message. The holder is bound to rows 0 and 1 first, then to row 2 on its own.
        adapterCedolini adapter = new adapterCedolini(a, a, Arrays.asList(payslip("1.612,40", "M1"), payslip("", ""), payslip("1.748,70", "")));
        RecyclerView.ViewHolder holder = recycled(a, R.id.cedoliniList, adapter, 1);
        // After the empty row 1 is bound, the message icon from row 0 must be hidden and the
        // message id text cleared.
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.imgMessage).getVisibility());
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.idMessaggiList)).getText().toString());
        adapter.onBindViewHolder(holder, 2);
        assertFalse(holder.itemView.getBackground() instanceof ColorDrawable);
    }

    @Test
    public void aRecycledCertificateRowWithAYearIsShown() {
        Activity a = open(activityStipendialeCertificazioni.class, null);
        dataCertificazioni none = new dataCertificazioni(), cu = new dataCertificazioni();
        // The row without a year comes first and the one with year 2025 second. Binding the second
        // into the same holder must make the row visible again.
        none.annoRif = ""; none.progressivo = "0"; none.indexName = "";
        cu.annoRif = "2025"; cu.progressivo = "0"; cu.indexName = CF + "_CU2025-1";
        assertEquals(View.VISIBLE, recycled(a, R.id.certificazioniList, new adapterCertificazioni(a, a, Arrays.asList(none, cu)), 1).itemView.getVisibility());
    }

    @Test
    public void aRecycledPaymentRowTakesTheNewRowsDetailsIconAndBackground() {
        Activity a = open(activityStipendialePagamenti.class, null);
        List<dataPagamenti> rows = new ArrayList<>();
        for (String iscrizione : new String[]{"70011223", "", ""}) {
            dataPagamenti d = new dataPagamenti();
            // Row 0 is complete. Rows 1 and 2 have an empty iscrizione, and row 1 also has an
            // empty amount ("€ "). Binding through row 2 must hide the details icon row 0 showed.
            d.rataemissione = "Ottobre 2026"; d.getCono = "1"; d.iscrizione = iscrizione; d.importo = rows.size() == 1 ? "€ " : "€ 1612,40";
            rows.add(d);
        }
        View row = recycled(a, R.id.pagamentiList, new adapterPagamenti(a, a, rows), 2).itemView;
        assertEquals(View.GONE, row.findViewById(R.id.imageDetails).getVisibility());
        assertFalse(row.getBackground() instanceof ColorDrawable);
    }

    @Test
    public void aRecycledInstalmentRowShowsTheNewRowsStatusAndDetailsIcon() {
        Activity a = open(activityStipendialeRate.class, null);
        dataRate complete = new dataRate(), partial = new dataRate();
        // The first row has a rata but an empty amount and status. The second has no rata but the
        // status "Liquidato". Binding the second after the first must show the status and hide the
        // details icon.
        complete.rata = "102026"; complete.prgEmissione = "1"; complete.iscrizione = "70011223"; complete.importo = "€ "; complete.statoLavorazione = "";
        partial.rata = ""; partial.prgEmissione = "1"; partial.iscrizione = "70011223"; partial.importo = "€ 298,40"; partial.statoLavorazione = "Liquidato";
        View row = recycled(a, R.id.rateList, new adapterRate(a, a, Arrays.asList(complete, partial)), 1).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.statoLavorazione).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.imageDetails).getVisibility());
        assertFalse(row.getBackground() instanceof ColorDrawable);
    }

    @Test
    public void anotherUsersListIsRefusedAndAYearWithoutPayslipsSaysSo() {
        // Switching the stored username to another user while the session cookie stays the first
        // user's makes the portal refuse the contracts list.
        ctx.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("u_username", "VRDLCU75B41F205X").apply();
        open(activityStipendialeContratti.class, "2026");
        assertTrue(app.texts(), app.texts().contains(ctx.getString(R.string.error_contratti)));
        open(activityStipendialeCedolini.class, "2019");
        // A year without payslips shows no_cedolini_for with the year filled in, here "2019".
        assertTrue(app.texts(), app.texts().contains(String.format(ctx.getString(R.string.no_cedolini_for), "2019")));
    }
}
