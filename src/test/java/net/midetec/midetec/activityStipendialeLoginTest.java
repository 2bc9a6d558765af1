/*
 * Robolectric tests that drive the app's salary-portal login screens through appLauncher and check
 * each outcome against PortalServer. A test types into fields, presses buttons by their label, and
 * follows to the next activity. openLogin walks the user path from the main screen to the login
 * screen, and signIn fills in the codice fiscale and password and presses ACCEDI. until and
 * captcha poll the main looper up to 300 times, 20 ms apart, so replies from background work can
 * reach the screen. The tests assert which screen comes next, the message shown, and what lands in
 * the "Login" and "mycookies" shared preferences.
 */
package net.midetec.midetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import net.midetec.midetec.activity.activityEnd;
import net.midetec.midetec.activity.activityMain;
import net.midetec.midetec.activity.activityStipendialeCaptcha;
import net.midetec.midetec.activity.activityStipendialeCedolini;
import net.midetec.midetec.activity.activityStipendialeLogin;
import net.midetec.midetec.activity.activityStipendialeProfilo;
import net.midetec.midetec.activity.activityStipendialePwdChange;
import net.midetec.midetec.activity.activityStipendialeSpid;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.PortalServer;

/** The salary portal's login: password, captcha, expiring or changed password, SPID; against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class activityStipendialeLoginTest {

    private appLauncher app;
    private SharedPreferences login;

    @Before
    public void setUp() {
        testBackend.get();
        app = new appLauncher();
        app.print = false;
        // The app records the signed-in codice fiscale here as u_username and a remembered
        // password as password; the tests read both and clear the file.
        login = RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE);
    }

    private void openLogin() {
        // Each call restarts from activityMain, so a test can reopen the login screen after an
        // earlier login has moved elsewhere.
        app.start(new Intent(RuntimeEnvironment.getApplication(), activityMain.class));
        app.press("Area stipendiale");
        app.followTo(activityStipendialeLogin.class);
    }

    private void type(int id, String text) {
        ((TextView) app.current().findViewById(id)).setText(text);
    }

    /**
     * Nothing here waits for the portal's reply, so every caller follows with until or followTo.
     */
    private void signIn(String cf, String password) {
        type(R.id.username, cf);
        type(R.id.password, password);
        app.press("ACCEDI");
    }

    /** Waits for the screen (or its dialog) to show text. */
    private String until(String text) {
        // At most 300 rounds of looper idle plus 20 ms sleep, stopping as soon as the text
        // appears; the assert message is the whole screen text, so a failure shows what was
        // actually on screen.
        for (int i = 0; i < 300 && !app.texts().contains(text); i++) pause();
        assertTrue(app.texts(), app.texts().contains(text));
        return app.texts();
    }

    private static void pause() {
        // idle runs the main-thread messages that background requests posted, and the sleep gives
        // those worker threads time to progress.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and polling continues with the next round.
            Thread.currentThread().interrupt();
        }
    }

    /** What the captcha image shows, once the app shows it. */
    private String captcha(String requestId) {
        View image = app.current().findViewById(R.id.imageCaptcha);
        // This waits for two things: a captcha known to PortalServer for this request id, and the
        // image view made visible. After 300 rounds it returns whatever captchaOf gives, possibly
        // null, without asserting.
        for (int i = 0; i < 300 && (PortalServer.captchaOf(requestId) == null || image.getVisibility() != View.VISIBLE); i++) pause();
        return PortalServer.captchaOf(requestId);
    }

    @Test
    public void passwordLoginRefusesAWrongPasswordThenOpensTheProfileAndLaterThePayslips() {
        openLogin();
        // A lower-case codice fiscale with a wrong password is refused with the same message as
        // any bad pair.
        signIn("rssmra80a01h501u", "nope");
        until("Codice fiscale o password errati");
        signIn("RSSMRA80A01H501U", "Stipendio80");
        app.followTo(activityStipendialeProfilo.class);
        // The first successful login lands on the profile, and u_username holds the upper-case
        // codice fiscale as typed.
        assertEquals("RSSMRA80A01H501U", login.getString("u_username", ""));
        // "Ricorda password" was left off: the password is not kept
        assertEquals("", login.getString("password", ""));

        // With u_nickname and u_ente already stored, the same login skips the profile and goes
        // straight to the payslips screen.
        login.edit().putString("u_nickname", "mario").putString("u_ente", "MEF").apply();
        openLogin();
        signIn("RSSMRA80A01H501U", "Stipendio80");
        app.followTo(activityStipendialeCedolini.class);
    }

    @Test
    public void captchaLoginRefusesAWrongCaptchaAndLogsInWithTheOneShown() {
        openLogin();
        app.press("Accedi con il codice captcha");
        activityStipendialeCaptcha screen = app.followTo(activityStipendialeCaptcha.class);
        // The captcha screen carries its portal request id in the "requestid" extra, and that id
        // is the key for PortalServer.captchaOf.
        String requestId = screen.getIntent().getStringExtra("requestid");
        // The test waits for the image before typing, so the form is filled only once the captcha
        // is on screen.
        captcha(requestId);
        type(R.id.username, "RSSMRA80A01H501U");
        type(R.id.password, "Stipendio80");
        type(R.id.captcha, "WRONG");
        app.press("ACCEDI");
        until("Il captcha inserito non \u00e8 corretto");

        app.press("Nuovo captcha");
        // After "Nuovo captcha" the text is read again for the same request id, and that value is
        // the one later typed.
        String text = captcha(requestId);
        // The audio URL is formatted from the mef_audio_captcha string and the request id and
        // given to testBrowser.media before the button is pressed.
        testBrowser.media(String.format(screen.getString(R.string.mef_audio_captcha), requestId));
        app.press("Audio Captcha");
        assertTrue(app.texts(), app.texts().contains("Ascolta..."));
        type(R.id.captcha, text);
        app.press("ACCEDI");
        app.followTo(activityStipendialeProfilo.class);
        assertEquals("RSSMRA80A01H501U", login.getString("u_username", ""));
        assertEquals("", login.getString("password", ""));
    }

    @Test
    public void anExpiringPasswordGoesOnAndARequiredChangeIsMadeThenUsed() {
        openLogin();
        // This account's expiring password does not block the login, which goes straight on to the
        // profile.
        signIn("VRDLCU75B41F205X", "Verdi1975");
        app.followTo(activityStipendialeProfilo.class);

        // Clearing the file removes the previously saved user; the last test shows that a
        // different saved user forces the app reset dialog.
        login.edit().clear().apply();
        openLogin();
        signIn("BNNQIF65X28K864O", "Bianchi70");
        // This account must change its password, so the login leads to the change screen instead
        // of the profile.
        app.followTo(activityStipendialePwdChange.class);
        type(R.id.newPassword, "Bianchi2027");
        type(R.id.newPasswordAgain, "Bianchi2027");
        app.press("SALVA");
        until("Password modificata correttamente.");
        // The new password is read back from the portal account, proving the change reached the
        // server and not just the screen.
        assertEquals("Bianchi2027", PortalServer.accountOf("BNNQIF65X28K864O").get("password"));

        openLogin();
        signIn("BNNQIF65X28K864O", "Bianchi2027");
        app.followTo(activityStipendialeProfilo.class);
    }

    @Test
    public void spidLoginShowsTheProvidersAndThePortalsReturnLogsIn() {
        app.start(new Intent(RuntimeEnvironment.getApplication(), activityMain.class));
        app.press("Accesso con SPID");
        activityStipendialeSpid screen = app.followTo(activityStipendialeSpid.class);
        testBrowser browser = new testBrowser(screen.findViewById(R.id.webview));
        // The SPID screen first loads the portal's mobile login page, whose bmctx query opens the
        // provider list.
        assertTrue(browser.open().startsWith("https://accessnoipa.mef.gov.it/nl/login/mobile?bmctx="));
        until("Poste ID");
        app.press("Poste ID");
        assertTrue(browser.open().startsWith("https://access.mef.gov.it/login/spid"));
        browser.fill("username", "mario.rossi");
        browser.fill("password", "Poste2024!");
        browser.press("Entra");
        // After the provider form is submitted, the WebView ends on the portal's /spa/ address,
        // and the app then moves on to the profile.
        assertEquals("https://midetec.mef.gov.it/spa/", browser.url);
        app.followTo(activityStipendialeProfilo.class);
        assertEquals("RSSMRA80A01H501U", login.getString("u_username", ""));
        // The session cookie PORTALSESSIONID must be among the cookies saved as cookies_last.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("mycookies", Context.MODE_PRIVATE)
                .getString("cookies_last", "").contains("PORTALSESSIONID="));
    }

    @Test
    public void eachLoginReplyShowsItsMessage() {
        openLogin();
        // 13 characters instead of 16, so the codice fiscale is rejected as malformed.
        signIn("RSSMRA80A01H5", "Stipendio80");
        until("Codice fiscale non valido");
        // Well-formed but unknown to the portal.
        signIn("ZZZZZZ00Z00Z000Z", "Qualsiasi1");
        until("Non esiste una utenza");
        signIn("NREANN85D50A944Y", "Neri1985");
        until("Account bloccato");
        signIn("GLLPLA90E10D612Z", "Galli1990");
        until("Password non attiva");
        // All three wrong passwords go to the same account, whose earlier correct login only
        // reported an inactive password.
        for (int i = 0; i < 3; i++) {
            signIn("GLLPLA90E10D612Z", "sbagliata");
            until("Codice fiscale o password errati");
        }
        // after three failures the portal wants the captcha
        signIn("GLLPLA90E10D612Z", "Galli1990");
        until("Il captcha inserito non \u00e8 corretto");

        // a login request the portal does not know
        Intent stale = new Intent(RuntimeEnvironment.getApplication(), activityStipendialeLogin.class)
                .putExtra("requestid", "-0").putExtra("captcha_bypass", "0")
                .putExtra("effectiveurl", android.util.Base64.encodeToString("https://accessnoipa.mef.gov.it/nl/login?bmctx=0&request_id=-0&resource_url=x".getBytes(), 0));
        // A login screen started with request id -0 that the portal never issued; effectiveurl is
        // Base64 with flags 0, which is Base64.DEFAULT.
        app.start(stale);
        signIn("GLLPLA90E10D612Z", "Galli1990");
        until("Si \u00e8 verificato un errore. Si prega di riprovare");

        // a different saved user must wipe the app first
        login.edit().putString("username", "VRDLCU75B41F205X").apply();
        openLogin();
        signIn("RSSMRA80A01H501U", "Stipendio80");
        until("necessario ripristinare l'applicazione");
        // Pressing OK starts activityEnd and leaves the Login preferences empty.
        app.press("OK");
        // activityEnd ends the process: it is checked, not started
        assertEquals(activityEnd.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.getAll().isEmpty());
    }

    @Test
    public void spidPagesAreClassedByTheirUrl() {
        // The SPID screen is started directly, and reach feeds it page addresses without any real
        // navigation.
        Activity screen = app.start(new Intent(RuntimeEnvironment.getApplication(), activityStipendialeSpid.class));
        WebView view = screen.findViewById(R.id.webview);
        // The mobile login page puts the provider names on screen.
        reach("https://accessnoipa.mef.gov.it/nl/login/mobile?bmctx=1&request_id=-1");
        assertTrue(app.texts(), app.texts().contains("Poste ID"));
        // A provider page keeps the WebView shown.
        reach("https://access.mef.gov.it/login/spid?request_id=-1");
        assertEquals(View.VISIBLE, view.getVisibility());
        // The same page with error=PLUGIN_ERROR_RESPONSE shows the recognition error instead.
        reach("https://accessnoipa.mef.gov.it/nl/login/mobile?bmctx=1&request_id=-1&error=PLUGIN_ERROR_RESPONSE");
        until("Errore riconoscimento");
        reach("https://access.mef.gov.it/login/pages/errorSPID.jsp");
        until("Errore SPID");
        // A logout address counts as the service being unreachable, and OK returns to the main
        // screen.
        reach("https://accessnoipa.mef.gov.it/oam/server/logout?end_url=x");
        until("Servizio non raggiungibile");
        app.press("OK");
        app.followTo(activityMain.class);
    }

    @Test
    public void theLoginRequestCookieIsCutOutAfterACookieEndingInEquals() {
        app.start(new Intent(RuntimeEnvironment.getApplication(), activityStipendialeSpid.class));
        // The broadcast mimics the WebView client's "urlClient" report, giving the last URL and
        // its raw cookie header.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(new Intent("urlClient")
                .putExtra("lastUrl", "https://midetec.mef.gov.it/spa/").putExtra("lastCookies", "A=x=; B=2; OAMRequestContext_midetec.mef.gov.it:443_k=v=; C=3"));
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences cookies = RuntimeEnvironment.getApplication().getSharedPreferences("mycookies", Context.MODE_PRIVATE);
        // Traced: "A=x=; B=2; OAMRequestContext_midetec.mef.gov.it:443_k=v=; C=3" is split on "; "
        // and joined with ",", and the request-context pair is dropped. A value ending in "=",
        // such as A=x=, is kept intact.
        assertEquals("A=x=,B=2,C=3", cookies.getString("cookies_last", ""));

        // A stored cookie string that still holds an OAMRequestContext entry, here in comma form,
        // must not stop the password-change screen from opening.
        cookies.edit().putString("cookies_last", "A=x=,B=2,OAMRequestContext_accessnoipa.mef.gov.it_443_k=v=,C=3").apply();
        app.start(new Intent(RuntimeEnvironment.getApplication(), activityStipendialePwdChange.class));
        assertTrue(app.texts(), app.texts().contains("SALVA"));
    }

    /** The WebView reached url: its client is told, as the browser does. */
    private void reach(String url) {
        WebView view = app.current().findViewById(R.id.webview);
        // The client's onPageFinished is called directly, as WebView would call it, and the idle
        // then lets the UI updates it posted take effect.
        view.getWebViewClient().onPageFinished(view, url);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
