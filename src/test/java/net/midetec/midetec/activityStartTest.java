/*
 * Robolectric tests that drive the app's start through appLauncher. launch() starts it, followTo
 * waits for a given next activity, press taps a view by its visible text, and texts() returns what
 * is on screen together with posted notifications prefixed "notification:". With c_versioncode
 * "89" the start check lets the app through, while "90" ends on the version error page. The tests
 * cover the welcome slides, the main screen, the version, ban and offline error pages, closing,
 * wiping all data, and the pushes for topic comments, friend requests and the editors' news and
 * personal messages.
 */
package net.midetec.midetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import net.midetec.midetec.activity.activityChatRequests;
import net.midetec.midetec.activity.activityEnd;
import net.midetec.midetec.activity.activityErrore;
import net.midetec.midetec.activity.activityMain;
import net.midetec.midetec.activity.activityNotifica;
import net.midetec.midetec.activity.activityNotiziaCommenti;
import net.midetec.midetec.activity.activityOpzioni;
import net.midetec.midetec.activity.activityTopic;
import net.midetec.midetec.activity.activityWelcome;
import net.midetec.midetec.function.other;
import net.midetec.midetec.service.serviceFirebase;
import net.midetec.midetec.service.serviceJsoup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import backend.BackendServer;

/** The start flow, from the launcher icon (or a tapped notification) to the screen the app settles on. */
@RunWith(RobolectricTestRunner.class)
public class activityStartTest {

    private BackendServer server;
    private appLauncher app;

    @Before
    public void setUp() {
        server = testBackend.get();
        // The version code has to be set before launch, because the start flow reads it from the
        // backend config.
        server.config("c_versioncode", "89");
        app = new appLauncher();
        app.print = false;
    }

    /** A user who went through the welcome slides before, logged in as cf. */
    private void returningUser(String cf) {
        // isFirstTimeLaunch false skips the welcome slides. An empty cf leaves the user without a
        // login, which the version, offline and back tests rely on.
        RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstTimeLaunch", false).putString("u_username", cf).apply();
    }

    @Test
    public void firstRunShowsTheWelcomeSlidesThenTheMainScreen() {
        // With no preferences stored, the first launch goes to the welcome slides. "SALTA" skips
        // them straight to the main screen.
        app.launch();
        app.followTo(activityWelcome.class);
        assertTrue(app.press("SALTA"));
        app.followTo(activityMain.class);
        assertTrue(app.texts(), app.texts().contains("Benvenuto! Da oggi"));
    }

    @Test
    public void returningUserReachesTheMainScreenWithTheBackendMessage() {
        returningUser("RSSMRA80A01H501U");
        app.launch();
        app.followTo(activityMain.class);
        assertTrue(app.texts(), app.texts().contains("Benvenuto! Da oggi"));
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("Mario R.", ctx.getSharedPreferences("Login", Context.MODE_PRIVATE).getString("u_nickname", ""));
        // During launch the app reports the access to /api/storeAccess with the stored username.
        // The nickname checked above is filled in the same start flow.
        assertEquals("RSSMRA80A01H501U", server.received("/api/storeAccess").get("u_username"));
    }

    @Test
    public void anOutdatedVersionEndsOnTheVersionErrorPage() {
        returningUser("");
        // Raising the backend's accepted version one step above "89" makes the start check fail.
        server.config("c_versioncode", "90");
        app.launch();
        activityErrore page = app.followTo(activityErrore.class);
        assertEquals("versione", page.getIntent().getStringExtra("errortype"));
        assertTrue(app.texts(), app.texts().contains("Aggiorna Ora"));
    }

    @Test
    public void aBannedUserEndsOnTheAccessDeniedPage() {
        // This username is banned in the backend data. The error page gets errortype "bannato" and
        // shows the username.
        returningUser("VRDLCU75C12F839K");
        app.launch();
        activityErrore page = app.followTo(activityErrore.class);
        assertEquals("bannato", page.getIntent().getStringExtra("errortype"));
        assertTrue(app.texts(), app.texts().contains("VRDLCU75C12F839K"));
    }

    @Test
    public void offlineTheStartEndsOnTheConnectionErrorPage() {
        returningUser("");
        // network(false) makes the app see no connection before it starts, so the flow stops on
        // errortype "connessione".
        app.network(false);
        app.launch();
        activityErrore page = app.followTo(activityErrore.class);
        assertEquals("connessione", page.getIntent().getStringExtra("errortype"));
        assertTrue(app.texts(), app.texts().contains("Nessuna connessione"));
    }

    @Test
    public void backOnTheMainScreenAsksToCloseAndReachesTheEnd() {
        returningUser("");
        app.launch();
        // onBackPressed is called directly on the main activity returned by followTo. Answering
        // "Si" to the close dialog then leads to activityEnd.
        app.followTo(activityMain.class).onBackPressed();
        assertTrue(app.texts(), app.texts().contains("Sei sicuro di voler chiudere?"));
        assertTrue(app.press("Si"));
        app.followTo(activityEnd.class);
    }

    @Test
    public void deletingAllDataFromTheOptionsWipesThePreferencesAndEndsTheApp() {
        returningUser("RSSMRA80A01H501U");
        app.launch();
        app.followTo(activityMain.class);
        assertTrue(app.press("Opzioni"));
        app.followTo(activityOpzioni.class);
        assertTrue(app.press("Cancella tutti i dati"));
        assertTrue(app.press("Si"));
        Context ctx = RuntimeEnvironment.getApplication();
        // activityEnd with DESTRUCT ends the process: it is checked, not started
        Intent end = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activityEnd.class.getName(), end.getComponent().getClassName());
        assertEquals("DESTRUCT", end.getStringExtra("DESTRUCT"));
        // Both the "Login" and "Config" preference files must be empty, not just the login data.
        assertTrue(ctx.getSharedPreferences("Login", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(ctx.getSharedPreferences("Config", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    /** Mario in the options, where the app hands the backend its push token ("ripristina"); returns the app's context. */
    private Context marioWithHisToken() throws Exception {
        // reset clears what earlier steps left in the backend. The version code is set again right
        // after so the launch still passes the start check.
        server.reset();
        server.config("c_versioncode", "89");
        returningUser("RSSMRA80A01H501U");
        app.launch();
        app.followTo(activityMain.class);
        assertTrue(app.press("Opzioni"));
        app.followTo(activityOpzioni.class);
        assertTrue(app.press("Non ricevi le notifiche? Tocca qui per ripristinarle"));
        // The half second gives the app's token upload time to reach the backend before the helper
        // returns.
        app.follow(500);
        return RuntimeEnvironment.getApplication();
    }

    /** A comment on topic 1 (Mario's) by user id, as that user's phone sends it. */
    private void comment(Context ctx, String id, String nickname, String text) {
        // Sends the comment the way the app does: "ti" is topic 1, and the text is Base64-encoded
        // under "co".
        serviceJsoup.postContentPlus(ctx, ctx.getString(R.string.app_sendTopicCommento),
                Map.of("id", id, "ti", "1", "co", other.toBase64(text), "nn", nickname), "");
        // One second lets the backend push, if any, arrive and show up in texts().
        app.follow(1000);
    }

    @Test
    public void aCommentOnOnesTopicIsPushedToItsAuthorWhileHisSwitchIsOnAndItsTapOpensTheTopic() throws Exception {
        Context ctx = marioWithHisToken();
        // The topic's author comments on topic 1. The test checks no result for this step; it
        // happens before the switch is turned off.
        comment(ctx, "3", "Mario R.", "Grazie a tutti");
        assertTrue(app.press("Commenti ai miei topic"));
        // Turning the "Commenti ai miei topic" switch off sends status "0" to
        // /api/updateNotifiche. After that, user 4's comment produces no notification.
        assertEquals("0", server.received("/api/updateNotifiche").get("status"));
        comment(ctx, "4", "Giulia B.", "Prima risposta");
        assertFalse(app.texts(), app.texts().contains("notification:"));

        // Switching it back on means the next comment from user 4 is pushed. Its notification
        // title, "Nuovo commento", is what gets tapped to open topic 1.
        assertTrue(app.press("Commenti ai miei topic"));
        comment(ctx, "4", "Giulia B.", "Arriva il 23");
        assertTrue(app.texts(), app.texts().contains("notification: Nuovo commento | Giulia B. ha commentato il tuo topic"));
        assertTrue(app.press("Nuovo commento"));
        activityTopic topic = app.followTo(activityTopic.class);
        assertEquals("1", topic.getIntent().getStringExtra("t_id"));
        assertTrue(app.texts(), app.texts().contains(activityTopicsTest.SALARY));
        assertTrue(app.texts(), app.texts().contains("Mario R."));
    }

    @Test
    public void aFriendRequestIsPushedToItsReceiverAndItsTapOpensTheRequests() throws Exception {
        Context ctx = marioWithHisToken();
        // A friend request of type "add" from user 2 to user 3, the user whose token was just
        // stored. Tapping the resulting notification opens the requests screen.
        serviceJsoup.postContentPlus(ctx, ctx.getString(R.string.app_friendRequest), Map.of("type", "add", "from", "2", "to", "3", "nn", "MideTec+"), "");
        app.follow(1000);
        assertTrue(app.texts(), app.texts().contains("notification: Nuova richiesta di amicizia | MideTec+ ti ha inviato una richiesta di amicizia"));
        assertTrue(app.press("Nuova richiesta di amicizia"));
        app.followTo(activityChatRequests.class);
        assertTrue(app.texts(), app.texts().contains("Devi approvare la richiesta di MideTec+"));
    }

    @Test
    public void aNewsPushOfTheEditorsIsNotifiedAndItsTapOpensTheNewsDetail() throws Exception {
        returningUser("");
        app.launch();
        app.followTo(activityMain.class);
        // Subscribes the app to the "news" topic, so a push sent to that topic reaches it.
        serviceFirebase.firebaseTopicUpdate(RuntimeEnvironment.getApplication(), "news", true);
        // the editors send news item 1 to the "news" topic; the system delivers it to the app, which notifies it
        new java.net.URL("http://localhost/push/news?id=1").openStream().close();
        app.follow(1000);
        // The notification carries news item 1's title and the start of its text. Tapping it opens
        // activityNotifica, which leads on to the item's comments.
        assertTrue(app.texts(), app.texts().contains("notification: Cedolino di luglio disponibile | Il cedolino di luglio"));
        assertTrue(app.press("Cedolino di luglio disponibile"));
        app.followTo(activityNotifica.class);
        assertTrue(app.texts(), app.texts().contains("10 luglio 2024"));
        assertTrue(app.press("Commenti"));
        app.followTo(activityNotiziaCommenti.class);
        assertTrue(app.texts(), app.texts().contains("Finalmente!"));
    }

    @Test
    public void aPersonalPushOfTheEditorsIsNotifiedAndItsTapOpensTheMainScreenWithItsMessage() throws Exception {
        marioWithHisToken();
        // A personal push addressed to uid 3, who owns the stored token. The "+" signs in the
        // query become spaces, and the message shows on the main screen that the tap opens.
        new java.net.URL("http://localhost/push/personale?uid=3&title=Avviso&body=Il+tuo+feedback+ha+una+risposta.").openStream().close();
        app.follow(1000);
        assertTrue(app.press("Avviso"));
        app.followTo(activityMain.class);
        assertTrue(app.texts(), app.texts().contains("Il tuo feedback ha una risposta."));
    }
}
