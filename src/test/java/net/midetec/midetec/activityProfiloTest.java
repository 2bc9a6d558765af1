/*
 * Robolectric tests that store a user id and nickname in the "Login" preferences, start the main
 * screen and open a profile through the link helper. They then read the visible text that
 * appLauncher collects and check it against the shared backend's data. The checks cover another
 * user's counts and picture, the friend button's label through each friendship state, and the
 * login prompt when no nickname is stored.
 */
package net.midetec.midetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import net.midetec.midetec.activity.activityImmagine;
import net.midetec.midetec.activity.activityMain;
import net.midetec.midetec.activity.activityProfilo;
import net.midetec.midetec.function.link;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import backend.BackendServer;

/** Profiles: one's own and other users', the friend button by friendship state, the login request when logged out. */
@RunWith(RobolectricTestRunner.class)
public class activityProfiloTest {

    private BackendServer server;
    private appLauncher app;

    @Before
    public void setUp() {
        // The backend comes from testBackend.get(), so later tests read its tables and the
        // requests it has received.
        server = testBackend.get();
        app = new appLauncher();
        app.print = false;
    }

    /** As user id (nickname "" = logged out), opens profileId's profile from the main screen. */
    private String openProfile(String id, String nickname, String profileId) {
        // An empty nickname marks a logged-out user, and openProfile uses that to decide whether
        // to wait for the profile screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
                .putString("u_id", id).putString("u_nickname", nickname).apply();
        Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), activityMain.class));
        link.openProfile(main, main, profileId);
        // Only a logged-in user reaches activityProfilo. When the nickname is empty the wait is
        // skipped, and the screen left open is the login request that the logged-out test checks.
        if (!nickname.isEmpty()) app.followTo(activityProfilo.class);
        // settle lets pending background loads finish before texts() is read, so the returned
        // string holds the loaded profile and not a blank layout.
        activityOpzioniTest.settle(app);
        return app.texts();
    }

    @Test
    public void anotherUsersProfileShowsTheirDataAndThePictureOpensTheViewer() {
        String screen = openProfile("3", "Mario R.", "4");
        assertTrue(screen, screen.contains("Profilo utente"));
        assertTrue(screen, screen.contains("Giulia B.") && screen.contains("MINISTERO DELL'ECONOMIA E DELLE FINANZE"));
        assertTrue(screen, screen.contains("Primo accesso:"));
        // The counts are read from their own views because a bare "1" or "2" would match almost
        // anywhere in the whole screen text.
        assertEquals("1", ((android.widget.TextView) app.current().findViewById(R.id.topicsCount)).getText().toString());
        assertEquals("2", ((android.widget.TextView) app.current().findViewById(R.id.commentsCount)).getText().toString());
        assertTrue(screen, screen.contains("Siete Amici"));
        // Tapping the picture starts activityImmagine. Its "image" extra is a URL built from the
        // files host, the profile's id (4) and the file name.
        app.current().findViewById(R.id.profile_image).performClick();
        activityImmagine viewer = app.followTo(activityImmagine.class);
        assertEquals("http://files.example/plus/images/profile/4/giulia.png", viewer.getIntent().getStringExtra("image"));
    }

    @Test
    public void theFriendButtonFollowsTheFriendshipState() throws Exception {
        // User 4 viewing user 6 has no friendship row yet, so the button offers to add. After
        // pressing it, the label changes to the pending-request text.
        assertTrue(openProfile("4", "Giulia B.", "6").contains("Aggiungi agli Amici"));
        assertTrue(app.press("Aggiungi agli Amici"));
        assertTrue(app.texts(), app.texts().contains("Richiesta di amicizia inviata"));

        assertTrue(openProfile("6", "Anna N.", "4").contains("Accetta richiesta di amicizia"));
        assertTrue(app.press("Accetta richiesta di amicizia"));
        assertTrue(app.texts(), app.texts().contains("Siete Amici"));
        assertTrue(server.table("friends").stream().anyMatch(f -> f.get("f_one").equals("4") && f.get("f_two").equals("6") && f.get("f_status").equals("1")));
        // Deletes the 4–6 friendship again directly through the backend API, bypassing the app.
        new URL("http://app.example/api/friendRequest?type=delete&from=4&to=6").openStream().close();

        // User 5 is banned in the backend data, so the button reports the ban instead of offering
        // a friendship action.
        assertTrue(openProfile("3", "Mario R.", "5").contains("Utente Bannato"));
        openProfile("3", "Mario R.", "2");
        // On user 2's profile the friend button is hidden entirely and the administrator badge
        // text is shown instead.
        assertEquals(View.GONE, app.current().findViewById(R.id.friendButton).getVisibility());
        assertTrue(app.texts(), app.texts().contains("AMMINISTRATORE MIDETEC+"));
    }

    @Test
    public void loggedOutAProfileAsksToLogInFirst() {
        String screen = openProfile("", "", "4");
        assertFalse(app.current() instanceof activityProfilo);
        assertTrue(screen, screen.contains("Accesso richiesto"));
    }
}
