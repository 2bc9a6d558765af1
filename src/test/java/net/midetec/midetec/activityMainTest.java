package net.midetec.midetec;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import net.midetec.midetec.activity.activityMain;
import net.midetec.midetec.activity.activityNotizie;
import net.midetec.midetec.activity.activityTopics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The main screen: the way into each section, as the config from the start allows. */
@RunWith(RobolectricTestRunner.class)
public class activityMainTest {

    private appLauncher app;

    @Before
    public void setUp() {
        testBackend.get();
        app = new appLauncher();
        app.print = false;
    }

    private void openMain() {
        app.start(new Intent(RuntimeEnvironment.getApplication(), activityMain.class));
    }

    @Test
    public void theNewsArchiveAndTheForumOpenWithTheBackendData() {
        openMain();
        assertTrue(app.press("Archivio notizie"));
        app.followTo(activityNotizie.class);
        app.follow(1500);
        assertTrue(app.texts(), app.texts().contains("Offerta: conto corrente a zero spese"));

        openMain();
        assertTrue(app.press("Forum"));
        app.followTo(activityTopics.class);
        app.follow(1500);
        assertTrue(app.texts(), app.texts().contains("Regole del forum"));
    }

    @Test
    public void theStartConfigSwitchesSectionsOffAndShowsTheHighlightedLink() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Config", Context.MODE_PRIVATE).edit()
                .putInt("c_activeChat", 0).putInt("c_activeStipendiale", 0)
                .putString("c_stipendialeMessage", "Portale in manutenzione")
                .putString("c_evidenzaTitle", "Novit\u00e0").putString("c_evidenzaLink", "https://app.example/faq.php").apply();
        openMain();
        String screen = app.texts();
        assertFalse(screen, screen.contains("[Chat]"));
        assertTrue(screen, screen.contains("[Novit\u00e0]"));
        assertTrue(app.press("Area stipendiale"));
        assertTrue(app.texts(), app.texts().contains("Portale in manutenzione"));
    }
}
