/*
 * Exercises the contact form under Robolectric. setUp saves a logged-in user in the Login
 * preferences, grants storage and camera permissions, and opens the form from the main screen's
 * contact menu item. The send helper fills the four fields, presses the send button, waits through
 * activityOpzioniTest.settle and returns the form's error text. Tests compare that text with the
 * rows the backend stores in its feedback table. Attachments go through a dialog icon and a result
 * handed back to the form, and one test swaps the backend host for a failing handler to check that
 * sending works again afterwards.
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
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import net.midetec.midetec.activity.activityFeedback;
import net.midetec.midetec.activity.activityMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** The contact form: its checks, the attachment, the feedback number, and sending again after a failure. */
@RunWith(RobolectricTestRunner.class)
public class activityFeedbackTest {

    /**
     * About 45 characters, well over the 25-character minimum the form enforces for messages.
     */
    private static final String TEXT = "Non riesco a scaricare il cedolino di luglio.";
    private BackendServer server;
    private appLauncher app;
    private activityFeedback form;

    @Before
    public void setUp() {
        server = testBackend.get();
        app = new appLauncher();
        app.print = false;
        // The form fills its code and name fields from these Login values, which the first test
        // checks on screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
                .putString("u_id", "3").putString("u_username", "RSSMRA80A01H501U").putString("u_nickname", "Mario R.")
                .putString("u_ente", "ISTITUTO COMPRENSIVO ROMA 1").apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        Activity main = app.start(new Intent(RuntimeEnvironment.getApplication(), activityMain.class));
        // The contact form is reached through the main screen's options menu, not a button.
        shadowOf(main).clickMenuItem(R.id.contact);
        form = app.followTo(activityFeedback.class);
    }

    private String send(String cf, String nome, String email, String text) {
        ((TextView) form.findViewById(R.id.sendCodiceFiscale)).setText(cf);
        ((TextView) form.findViewById(R.id.sendNome)).setText(nome);
        ((TextView) form.findViewById(R.id.sendEmail)).setText(email);
        ((TextView) form.findViewById(R.id.sendText)).setText(text);
        assertTrue(app.press("INVIA"));
        activityOpzioniTest.settle(app);
        // An empty string means no check failed; the same view carries every validation message.
        return ((TextView) form.findViewById(R.id.sendError)).getText().toString();
    }

    @Test
    public void aSentFeedbackShowsTheNumberTheBackendGives() {
        String screen = app.texts();
        assertTrue(screen, screen.contains("RSSMRA80A01H501U") && screen.contains("Mario R."));
        // The sendCodiceFiscale field is filled from the login and disabled, so the user cannot
        // edit it.
        assertFalse(form.findViewById(R.id.sendCodiceFiscale).isEnabled());
        send("RSSMRA80A01H501U", "Mario R.", "Mario.Rossi@example.it", TEXT);
        List<Map<String, String>> sent = server.table("feedback");
        // The newest row is the last in the list, and it carries the number the backend assigned.
        Map<String, String> last = sent.get(sent.size() - 1);
        // The address typed in mixed case is stored by the backend in lower case.
        assertEquals("mario.rossi@example.it", last.get("email"));
        assertEquals("RSSMRA80A01H501U", last.get("codicefiscale"));
        assertTrue(app.texts(), app.texts().contains("Il numero del feedback \u00e8: " + last.get("numero")));
    }

    @Test
    public void eachCheckStopsTheFormWithItsMessage() {
        // Row count before the four failing sends; it must not grow.
        int before = server.table("feedback").size();
        // Each call breaks exactly one rule and keeps the rest valid: a 15-character code, a
        // 2-character name, an address with no dot after the at sign, and a 12-character message
        // under the 25 minimum.
        assertEquals("Devi inserire un C.F. valido", send("RSSMRA80A01H501", "Mario R.", "m@example.it", TEXT));
        assertEquals("Devi inserire il Nome", send("RSSMRA80A01H501U", "Ma", "m@example.it", TEXT));
        assertEquals("Devi inserire una Email valida", send("RSSMRA80A01H501U", "Mario R.", "m@example", TEXT));
        assertEquals("Devi inserire un Messaggio di almeno 25 caratteri", send("RSSMRA80A01H501U", "Mario R.", "m@example.it", "Troppo corto"));
        assertEquals(before, server.table("feedback").size());
    }

    /** Attaches the file a picker (gallery or PDF) hands back. */
    private void attach(int icon, File picked) {
        assertTrue(app.press("Allega File"));
        // The dialog offers one icon per source, and the icon id chooses the gallery or the PDF
        // picker.
        ShadowDialog.getLatestDialog().findViewById(icon).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picked file's URI is delivered to the form as the picker's OK result.
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
    }

    @Test
    public void theAttachmentMustBeAJpgOrPdfUnderFiveMegabytes() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File png = new File(dir, "schermata.png"), big = new File(dir, "scansione.pdf"), pdf = new File(dir, "cedolino.pdf");
        Files.write(png.toPath(), new byte[10]);
        // Exactly 5 * 1024 * 1024 = 5,242,880 bytes, which the form refuses.
        Files.write(big.toPath(), new byte[5 * 1024 * 1024]);
        // Eight bytes of content, checked again on the server after the upload.
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());

        attach(R.id.image_icon, png);
        assertEquals("Puoi allegare solo file formato jpg o pdf", send("RSSMRA80A01H501U", "Mario R.", "m@example.it", TEXT));
        // Tapping the attachment's label removes the rejected png before the next pick.
        assertTrue(app.press(((TextView) form.findViewById(R.id.attachFile)).getText().toString()));
        attach(R.id.document_icon, big);
        assertEquals("File troppo grande massimo 4 MB", send("RSSMRA80A01H501U", "Mario R.", "m@example.it", TEXT));
        // a tap on the attached file removes it
        assertTrue(app.press(((TextView) form.findViewById(R.id.attachFile)).getText().toString()));
        attach(R.id.document_icon, pdf);
        send("RSSMRA80A01H501U", "Mario R.", "m@example.it", TEXT);
        List<Map<String, String>> sent = server.table("feedback");
        Map<String, String> last = sent.get(sent.size() - 1);
        assertEquals("cedolino.pdf", last.get("file"));
        // The stored upload, in a folder named by the feedback number, is the full 8 bytes written
        // above.
        assertEquals(8, server.file("/feedback/" + last.get("numero") + "/cedolino.pdf").length);
    }

    @Test
    public void afterAFailedSendTheUserCanSendAgain() {
        // While routed, every request to that host gets a 503 with no body; the finally block
        // restores normal handling even if send throws.
        server.route("app.example", ex -> {
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        try {
            send("RSSMRA80A01H501U", "Mario R.", "m@example.it", TEXT);
        } finally {
            server.unroute("app.example");
        }
        assertTrue(app.texts(), app.texts().contains("I server al momento non sono raggiungibili"));
        Button button = form.findViewById(R.id.sendButton);
        // The send button is enabled again after the failure, which is what makes the retry
        // possible.
        assertTrue(button.isEnabled());
        // The error dialog is closed before the form is sent again.
        ShadowDialog.getLatestDialog().dismiss();
        send("RSSMRA80A01H501U", "Mario R.", "m@example.it", TEXT);
        // The second send reaches the restored backend and gets a feedback number.
        assertTrue(app.texts(), app.texts().contains("Il numero del feedback"));
    }
}
