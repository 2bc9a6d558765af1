/*
 * Exercises the options menu on the options screen that setUp opens through the shared app
 * launcher, checking the intent or screen that each item leads to. Each test starts by fetching
 * the shared backend server. The first test reads the web-link intents in menu order through pick.
 * The second follows contact and password recovery from screen to screen. The visit counter in the
 * "Login" preferences is checked between the links.
 */
package net.midetec.midetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import net.midetec.midetec.activity.activityFeedback;
import net.midetec.midetec.activity.activityStipendialePwdRecover;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The menu every screen offers: share the app, contact, the web links, the portal's help entries. */
@RunWith(RobolectricTestRunner.class)
public class menuHelpTest {

    private appLauncher app;
    private Activity screen;

    @Before
    public void setUp() {
        // Starts the server only on the first call and resets the library statics each time, so it
        // comes before the app and its screens are built.
        testBackend.get();
        app = new appLauncher();
        app.print = false;
        screen = activityOpzioniTest.openOptions(app, "6", "NRENNA90E50L219P");
    }

    /**
     * Each call takes the next started intent off the application's queue, so picks must match the
     * order of the intents they expect.
     */
    private Intent pick(int item) {
        shadowOf(screen).clickMenuItem(item);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void theMenuSharesTheAppAndOpensTheWebLinks() {
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.help).isVisible());
        // The share item starts a chooser, and the intent actually shared is wrapped inside it as
        // EXTRA_INTENT.
        Intent share = pick(R.id.share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=net.midetec.midetec"));
        // an interstitial is tried on every other link; none loads here, so each opens at once
        assertEquals("https://app.example/", pick(R.id.website).getDataString());
        assertEquals("https://app.example/faq.php", pick(R.id.faq).getDataString());
        assertEquals("https://app.example/privacy.php", pick(R.id.policy).getDataString());
        // Three visits are counted because website, faq and policy were picked before this line;
        // the portal link after it falls outside the count.
        assertEquals(3, RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE).getInt("u_visitLinkCount", 0));
        assertEquals("https://midetec.mef.gov.it/assistenza", pick(R.id.mef_assistenza).getDataString());
    }

    @Test
    public void theMenuOpensContactAndThePortalsPasswordRecovery() {
        shadowOf(screen).clickMenuItem(R.id.contact);
        app.followTo(activityFeedback.class);
        // Clicking now goes to the feedback screen, so later clicks and the final finishing check
        // apply to that screen rather than the options screen.
        screen = app.current();
        shadowOf(screen).clickMenuItem(R.id.mef_psw_recover);
        app.followTo(activityStipendialePwdRecover.class);
        assertTrue(screen.isFinishing());
    }
}
