/*
 * Robolectric tests of the portal profile screen and of the portal navigation screen, run against
 * the BackendServer returned by testBackend.get(). login signs in by calling serviceJsoup directly
 * rather than through the login screens: getFinalURL yields the login address, and its request_id
 * and resource_url are posted back with the credentials through loginSubmit. open starts the
 * profile and waits until the employment card is visible. The tests check the fields shown, what
 * the app posted to the backend's storeLoginData and storeResidenza, and the navigation screen's
 * subtitle, tabs and back handling. Waiting uses the shared until helper from the
 * password-recovery test.
 */
package net.midetec.midetec;

import static net.midetec.midetec.activityStipendialePwdRecoverTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import net.midetec.midetec.activity.activityMain;
import net.midetec.midetec.activity.activityStipendialeCedolini;
import net.midetec.midetec.activity.activityStipendialeNavigation;
import net.midetec.midetec.activity.activityStipendialeProfilo;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceJsoup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

import backend.BackendServer;

/** The portal profile (contacts, secret question, residence, employment) and the portal pages it opens. */
@RunWith(RobolectricTestRunner.class)
public class activityStipendialeProfiloTest {

    private BackendServer server;
    private appLauncher app;
    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The server is kept so tests can read the bodies the app posted to it.
        server = testBackend.get();
        app = new appLauncher();
        app.print = false;
    }

    /** Logs in to the portal with the app's own requests (the login screen's, or the SPID screen's with the provider's form). */
    private void login(boolean spid) {
        // The SPID path starts from the Base64-decoded midetec_mypa_mobile address, and the
        // password path from midetec_spa. The final URL's query supplies the request_id,
        // resource_url and captcha-bypass values posted below.
        String url = serviceJsoup.getFinalURL(c, spid ? other.fromBase64(c.getString(R.string.midetec_mypa_mobile)) : c.getString(R.string.midetec_spa), "captcha");
        Uri u = Uri.parse(url);
        Map<String, String> form = new HashMap<>();
        form.put("request_id", u.getQueryParameter("request_id"));
        form.put("redirect_url", "null");
        form.put("resource_url", u.getQueryParameter("resource_url"));
        if (spid) {
            form.put("authenticateWith", "SPID");
            form.put("providerid", "spid_poste");
            // SPID takes two posts: the first, to mef_submit, chooses the spid_poste provider; the
            // second sends the provider credentials, with the same form fields, to the provider's
            // auth address.
            serviceJsoup.loginSubmit(c, c.getString(R.string.mef_submit), other.toBase64(url), form, true);
            form.put("username", "mario.rossi");
            form.put("password", "Poste2024!");
            serviceJsoup.loginSubmit(c, "https://access.mef.gov.it/login/spid/auth", other.toBase64(url), form, false);
        } else {
            form.put("username", "RSSMRA80A01H501U");
            form.put("password", "Stipendio80");
            // captcha-bypass is copied from the login URL, so the form is sent without a captcha.
            form.put("captcha-bypass", u.getQueryParameter("captcha-bypass"));
            serviceJsoup.loginSubmit(c, c.getString(R.string.mef_submit), other.toBase64(url), form, false);
        }
        // The login screen is bypassed, so the u_username it would store is written here by hand.
        c.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("u_username", "RSSMRA80A01H501U").apply();
    }

    private activityStipendialeProfilo open() {
        activityStipendialeProfilo a = (activityStipendialeProfilo) app.start(new Intent(c, activityStipendialeProfilo.class));
        // The employment card appearing is the sign that the profile data has been filled in.
        until(() -> a.findViewById(R.id.cardLavoro).getVisibility() == View.VISIBLE);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theProfileShowsThePortalDataAndStoresThem() {
        login(false);
        activityStipendialeProfilo a = open();
        assertEquals("MARIO ROSSI mario.rossi@example.org 3331234567", text(a, R.id.nome) + " " + text(a, R.id.cognome) + " " + text(a, R.id.email) + " " + text(a, R.id.telefono));
        // The secret question stays masked until domandaShow is pressed.
        assertEquals("**************", text(a, R.id.domanda));
        a.findViewById(R.id.domandaShow).performClick();
        a.findViewById(R.id.rispostaShow).performClick();
        assertEquals("Nome del primo animale domestico Fido", text(a, R.id.domanda) + " " + text(a, R.id.risposta));
        a.findViewById(R.id.emailVerified).performClick();
        // Each verification badge click is followed by follow(300) before its message is checked.
        app.follow(300);
        assertTrue(app.texts(), app.texts().contains("Email Verificata"));
        a.findViewById(R.id.telefonoVerified).performClick();
        app.follow(300);
        assertTrue(app.texts(), app.texts().contains("Telefono NON Verificato"));
        assertEquals("VIA APPIA NUOVA 12 | 00183 - ROMA (RM)", text(a, R.id.via_civico) + " | " + text(a, R.id.cap_citta_pr));
        assertEquals("MINISTERO DELL'ISTRUZIONE E DEL MERITO DOCENTE SCUOLA PRIMARIA", text(a, R.id.amministrazione) + " " + text(a, R.id.qualificaContrattuale));
        // Storing to the backend happens after the screen fills, so the test waits until both
        // posts have arrived.
        until(() -> server.received("/api/storeLoginData") != null && server.received("/api/storeResidenza") != null);
        assertEquals("mario.rossi@example.org", server.received("/api/storeLoginData").get("email"));
        assertEquals("ROMA", server.received("/api/storeResidenza").get("citta"));

        // updatePersonali opens the navigation screen on the personal-data page, and its subtitle
        // comes from that page.
        a.findViewById(R.id.updatePersonali).performClick();
        activityStipendialeNavigation n = app.followTo(activityStipendialeNavigation.class);
        assertEquals("Dati personali", String.valueOf(n.getSupportActionBar().getSubtitle()));
        assertEquals("https://midetec.mef.gov.it/group/mypa/modifica-dati-personali", ((ShadowWebView) Shadow.extract(n.findViewById(R.id.webview))).getLastLoadedUrl());
    }

    @Test
    public void anSpidSessionShowsTheContactsOfTheUserService() {
        login(true);
        activityStipendialeProfilo a = open();
        assertEquals("mario.rossi@example.org", text(a, R.id.email));
        // In an SPID session the email verification badge is hidden, while the contacts card stays
        // visible.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.emailVerified).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cardContatti).getVisibility());
    }

    @Test
    public void anExpiredSessionReturnsToTheMainScreenOnce() {
        // With no login there is no session. For 150 rounds of 20 ms, every start of activityMain
        // is counted, and the assert allows exactly one.
        app.start(new Intent(c, activityStipendialeProfilo.class));
        int mains = 0;
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && activityMain.class.getName().equals(next.getComponent().getClassName())) mains++;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        assertEquals(1, mains);
    }

    @Test
    public void aPortalPageHasItsSubtitleAndTabsAndBackWalksItsHistory() {
        login(false);
        // The four tabs asserted below are for show_isScuola set to false.
        c.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putBoolean("show_isScuola", false).apply();
        String url = "https://midetec.mef.gov.it/group/mypa/bonus-irpef";
        // The loadURL extra chooses the page, and the subtitle "Bonus IRPEF" matches it.
        activityStipendialeNavigation n = (activityStipendialeNavigation) app.start(new Intent(c, activityStipendialeNavigation.class).putExtra("loadURL", url));
        assertEquals("Bonus IRPEF", String.valueOf(n.getSupportActionBar().getSubtitle()));
        TabLayout tabs = n.findViewById(R.id.tabLayout);
        assertEquals(4, tabs.getTabCount());
        WebView view = n.findViewById(R.id.webview);
        // the logged-in page loads no http content
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, view.getSettings().getMixedContentMode());
        // the browser's part: the page is loaded with the session handed to the WebView, then the user follows its link
        testBrowser browser = new testBrowser(view);
        // The browser loads the page with the WebView's session, and the page echoes the signed-in
        // codice fiscale.
        assertEquals(url, browser.open());
        assertTrue(browser.html, browser.html.contains("<h1>Bonus IRPEF</h1>") && browser.html.contains("RSSMRA80A01H501U"));
        ((ShadowWebView) Shadow.extract(view)).pushEntryToHistory(url);
        ((ShadowWebView) Shadow.extract(view)).pushEntryToHistory("https://midetec.mef.gov.it/group/mypa/piccolo-prestito");
        // With two history entries pushed, back goes to the previous page instead of finishing the
        // screen.
        n.onBackPressed();
        assertEquals(url, view.getUrl());
        assertFalse(n.isFinishing());
        // Tab 1 leaves the WebView and starts the payslips screen.
        tabs.getTabAt(1).select();
        assertEquals(activityStipendialeCedolini.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Once the history has been walked back, the next back finishes the screen.
        n.onBackPressed();
        assertTrue(n.isFinishing());
    }
}
