package net.midetec.midetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import net.midetec.midetec.activity.activityEnd;
import net.midetec.midetec.activity.activityErrore;
import net.midetec.midetec.activity.activityMain;
import net.midetec.midetec.activity.activityNotifica;
import net.midetec.midetec.activity.activityNotiziaCommenti;
import net.midetec.midetec.activity.activityOpzioni;
import net.midetec.midetec.activity.activityStart;
import net.midetec.midetec.activity.activityWelcome;
import net.midetec.midetec.service.serviceFirebase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** The start flow, from the launcher icon (or a tapped notification) to the screen the app settles on. */
@RunWith(RobolectricTestRunner.class)
public class activityStartTest {

    private BackendServer server;
    private appLauncher app;

    @Before
    public void setUp() {
        server = testBackend.get();
        server.config("c_versioncode", "89");
        app = new appLauncher();
        app.print = false;
    }

    /** A user who went through the welcome slides before, logged in as cf. */
    private void returningUser(String cf) {
        RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
                .putBoolean("isFirstTimeLaunch", false).putString("u_username", cf).apply();
    }

    @Test
    public void firstRunShowsTheWelcomeSlidesThenTheMainScreen() {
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
        assertEquals("RSSMRA80A01H501U", server.received("/api/storeAccess").get("u_username"));
    }

    @Test
    public void anOutdatedVersionEndsOnTheVersionErrorPage() {
        returningUser("");
        server.config("c_versioncode", "90");
        app.launch();
        activityErrore page = app.followTo(activityErrore.class);
        assertEquals("versione", page.getIntent().getStringExtra("errortype"));
        assertTrue(app.texts(), app.texts().contains("Aggiorna Ora"));
    }

    @Test
    public void aBannedUserEndsOnTheAccessDeniedPage() {
        returningUser("VRDLCU75C12F839K");
        app.launch();
        activityErrore page = app.followTo(activityErrore.class);
        assertEquals("bannato", page.getIntent().getStringExtra("errortype"));
        assertTrue(app.texts(), app.texts().contains("VRDLCU75C12F839K"));
    }

    @Test
    public void offlineTheStartEndsOnTheConnectionErrorPage() {
        returningUser("");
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
        assertTrue(ctx.getSharedPreferences("Login", Context.MODE_PRIVATE).getAll().isEmpty());
        assertTrue(ctx.getSharedPreferences("Config", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    /** The push the system delivers to serviceFirebase; its notification, tapped, is started. */
    private void tapPush(String tipologia, String... data) {
        Bundle push = new Bundle();
        push.putString("gcm.notification.title", data[1]);
        push.putString("gcm.notification.body", data[3]);
        push.putString("tipologia", tipologia);
        for (int i = 0; i < data.length; i += 2) push.putString(data[i], data[i + 1]);
        Robolectric.buildService(serviceFirebase.class).create().get().onMessageReceived(new RemoteMessage(push));

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(activityStart.class.getName(), tap.getComponent().getClassName());
        app.start(tap);
    }

    @Test
    public void aNewsPushOfTheEditorsIsNotifiedAndItsTapOpensTheNewsDetail() throws Exception {
        returningUser("");
        app.launch();
        app.followTo(activityMain.class);
        serviceFirebase.firebaseTopicUpdate(RuntimeEnvironment.getApplication(), "news", true);
        // the editors send news item 1 to the "news" topic; the system delivers it to the app, which notifies it
        new java.net.URL("http://localhost/push/news?id=1").openStream().close();
        app.follow(1000);
        assertTrue(app.texts(), app.texts().contains("notification: Cedolino di luglio disponibile | Il cedolino di luglio"));
        assertTrue(app.press("Cedolino di luglio disponibile"));
        app.followTo(activityNotifica.class);
        assertTrue(app.texts(), app.texts().contains("10 luglio 2024"));
        assertTrue(app.press("Commenti"));
        app.followTo(activityNotiziaCommenti.class);
        assertTrue(app.texts(), app.texts().contains("Finalmente!"));
    }

    @Test
    public void aTappedPersonalPushOpensTheMainScreenWithItsMessage() {
        returningUser("");
        tapPush("tipoPersonale", "title", "Avviso", "body", "Il tuo feedback ha una risposta.");
        app.followTo(activityMain.class);
        assertTrue(app.texts(), app.texts().contains("Il tuo feedback ha una risposta."));
    }
}
