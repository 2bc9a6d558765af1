/*
 * Robolectric tests of the password-recovery screen against the portal, with PortalPages exposing
 * the latest captcha and the list of mails sent. open waits until the captcha image is shown.
 * submit fills the codice fiscale, the secret answer and a right or wrong captcha, and presses
 * CONTINUA. It then waits until the portal has issued a new captcha or the final step is visible,
 * and until the continue button is enabled again. until is static so the profile tests can share
 * it.
 */
package net.midetec.midetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.midetec.midetec.activity.activityStipendialeAssistenza;
import net.midetec.midetec.activity.activityStipendialePwdRecover;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import portal.PortalPages;

/** Password recovery against the portal stand-in: codice fiscale and captcha, the secret question, the mail. */
@RunWith(RobolectricTestRunner.class)
public class activityStipendialePwdRecoverTest {

    private appLauncher app;

    @Before
    public void setUp() {
        testBackend.get();
        app = new appLauncher();
        app.print = false;
    }

    static void until(BooleanSupplier done) {
        // At most 500 rounds of looper idle plus 20 ms sleep, about ten seconds, stopping early
        // once the condition holds.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private activityStipendialePwdRecover open() {
        activityStipendialePwdRecover a = (activityStipendialePwdRecover) app.start(new Intent(RuntimeEnvironment.getApplication(), activityStipendialePwdRecover.class));
        until(() -> a.findViewById(R.id.imageCaptcha).getVisibility() == View.VISIBLE);
        return a;
    }

    /** Types into the fields by id (0 for none) and the shown captcha, and presses CONTINUA until the next captcha or the end. */
    private void submit(activityStipendialePwdRecover a, String cf, String answer, boolean rightCaptcha) {
        // The captcha is read before pressing, so a changed lastCaptcha shows the portal has
        // answered this submit.
        String captcha = PortalPages.lastCaptcha;
        if (cf != null) ((EditText) a.findViewById(R.id.codiceFiscale)).setText(cf);
        if (answer != null) ((EditText) a.findViewById(R.id.rispostaDomanda)).setText(answer);
        ((EditText) a.findViewById(R.id.captcha)).setText(rightCaptcha ? captcha : "XXXXX");
        assertTrue(app.press("CONTINUA"));
        // A reply either brings a new captcha or shows the final step, so waiting for either
        // covers every outcome.
        until(() -> !captcha.equals(PortalPages.lastCaptcha) || a.findViewById(R.id.stepFinale).getVisibility() == View.VISIBLE);
        // Waiting for the enabled button lets the next submit press a screen that is ready.
        until(() -> a.findViewById(R.id.continueButton).isEnabled());
    }

    private static String text(activityStipendialePwdRecover a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void theSecretQuestionAnsweredSendsTheRecoveryMail() {
        // A remembered password is seeded so the test can check that sending the recovery mail
        // blanks it.
        RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("password", "Stipendio80").apply();
        activityStipendialePwdRecover a = open();
        // The mail count is taken first, so get(mails) is the mail this test caused.
        int mails = PortalPages.mails.size();
        submit(a, "RSSMRA80A01H501U", null, true);
        assertEquals("step 2 di 3", text(a, R.id.stepTitle));
        assertEquals("Nome del primo animale domestico", text(a, R.id.domandaSegreta));
        // The lower-case answer "fido" is accepted for the stored "Fido".
        submit(a, null, "fido", true);
        assertTrue(app.texts(), app.texts().contains("inviata una mail"));
        assertEquals("mario.rossi@example.org", PortalPages.mails.get(mails).get("to"));
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE).getString("password", null));
    }

    @Test
    public void aWrongCaptchaAWrongAnswerAndAnUnknownUserEachGetTheirMessage() {
        activityStipendialePwdRecover a = open();
        submit(a, "RSSMRA80A01H501U", null, false);
        assertEquals(a.getString(R.string.captcha_error), text(a, R.id.changeError));
        submit(a, "XXXXXX00X00X000X", null, true);
        assertEquals(a.getString(R.string.username_invalid), text(a, R.id.changeError));
        // After the earlier errors, the codice fiscale is sent again to reach the question step.
        submit(a, "RSSMRA80A01H501U", null, true);
        submit(a, null, "Fuffi", true);
        assertEquals("Risposta non corretta", text(a, R.id.changeError));
        submit(a, null, "Fido", false);
        assertEquals(a.getString(R.string.captcha_error), text(a, R.id.changeError));
    }

    @Test
    public void anAccountWithoutRecoveryDataIsSentToTheAssistanceRequest() {
        activityStipendialePwdRecover a = open();
        // This account has no recovery data, so the first step already ends on the final message;
        // clicking it opens the assistance request.
        submit(a, "FRRLGU88M20F839T", null, true);
        assertTrue(app.texts(), text(a, R.id.finalMessage).contains("dati incompleti"));
        a.findViewById(R.id.stepFinale).performClick();
        app.followTo(activityStipendialeAssistenza.class);
    }
}
