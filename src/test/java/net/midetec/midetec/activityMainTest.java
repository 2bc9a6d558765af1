/*
 * Checks the main screen's entries against the test backend. The news archive and the forum open
 * with backend data. Values written to the Config preferences before start hide the chat entry,
 * turn the Area stipendiale entry into a message and show a highlighted link. A banner image
 * fetched while the screen is already up is shown and opens its link. The banner test holds the
 * image request with two latches, so the image can only arrive after the screen has started.
 */
package net.midetec.midetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import net.midetec.midetec.activity.activityMain;
import net.midetec.midetec.activity.activityNotizie;
import net.midetec.midetec.activity.activityTopics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import backend.BackendServer;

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
        // A further follow with a 1500 ms bound gives the loaded list time to appear before the
        // text is read.
        app.follow(1500);
        assertTrue(app.texts(), app.texts().contains("Offerta: conto corrente a zero spese"));

        // The main screen is started again so the forum is reached from a fresh instance.
        openMain();
        assertTrue(app.press("Forum"));
        app.followTo(activityTopics.class);
        app.follow(1500);
        assertTrue(app.texts(), app.texts().contains("Regole del forum"));
    }

    @Test
    public void theStartConfigSwitchesSectionsOffAndShowsTheHighlightedLink() {
        // The Config values are written before openMain so the screen finds them when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("Config", Context.MODE_PRIVATE).edit()
                .putInt("c_activeChat", 0).putInt("c_activeStipendiale", 0)
                .putString("c_stipendialeMessage", "Portale in manutenzione")
                .putString("c_evidenzaTitle", "Novit\u00e0").putString("c_evidenzaLink", "https://app.example/faq.php").apply();
        openMain();
        String screen = app.texts();
        assertFalse(screen, screen.contains("[Chat]"));
        // The highlighted entry shows its title in square brackets.
        assertTrue(screen, screen.contains("[Novit\u00e0]"));
        assertTrue(app.press("Area stipendiale"));
        // With that section off, pressing its entry shows the configured message instead.
        assertTrue(app.texts(), app.texts().contains("Portale in manutenzione"));
    }

    @Test
    public void theOwnBannerIsFetchedWhileTheScreenRunsOnAndOpensItsLink() throws Exception {
        BackendServer server = testBackend.get();
        byte[] image = server.file("/plus/images/banner/banner1.png");
        CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
        AtomicBoolean released = new AtomicBoolean();
        // the banner's image is held until the test, with the screen up, lets it go
        server.route("files.example", ex -> {
            asked.countDown();
            try {
                released.set(release.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The response is sent only after the wait, so the image arrives while the screen is
            // already shown.
            ex.sendResponseHeaders(200, image.length);
            ex.getResponseBody().write(image);
            ex.close();
        });
        View ad;
        try {
            openMain();
            ad = ((FrameLayout) app.current().findViewById(R.id.adView)).getChildAt(0);
            // Up to 1000 rounds of 20 ms, about 20 seconds, until the banner view gets its image
            // as background; release is counted down only once the request has been seen.
            for (int i = 0; i < 1000 && ad.getBackground() == null; i++) {
                if (asked.getCount() == 0) release.countDown();
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            // The host is unrouted even if the loop throws, so later tests get normal file
            // responses.
            server.unroute("files.example");
        }
        // False means the handler's wait timed out instead of being released by the loop above.
        assertTrue("the screen waited for the banner's image", released.get());
        // Clicking the banner starts a view of its link.
        ad.performClick();
        assertEquals("https://app.example/applicazioni.php",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
