/*
 * Tests of the assistance form in activityStipendialeAssistenza against PortalPages, which records
 * each request and the last captcha issued. open waits until the captcha image is visible and the
 * send button is enabled. fill picks one label in each of the five cascading spinners and copies
 * PortalPages.lastCaptcha into the captcha field. send presses INVIA and waits until the button is
 * enabled again and one of three things has happened: a new captcha was issued, the final step is
 * visible, or an error message appeared. The tests cover a prefilled logged-in user with a PDF
 * attachment, the cascade of choices, and the local checks followed by a wrong captcha.
 */
package net.midetec.midetec;

import static net.midetec.midetec.activityStipendialePwdRecoverTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import net.midetec.midetec.activity.activityStipendialeAssistenza;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import portal.PortalPages;

/** The assistance request: prefilled user, the five cascading choices from the assets, the checks, the portal's answer. */
@RunWith(RobolectricTestRunner.class)
public class activityStipendialeAssistenzaTest {

    private appLauncher app;
    private activityStipendialeAssistenza a;

    @Before
    public void setUp() {
        // Only the shared backend needs to be running here; the form talks to the portal pages.
        testBackend.get();
        app = new appLauncher();
        app.print = false;
    }

    private void open() {
        a = (activityStipendialeAssistenza) app.start(new Intent(RuntimeEnvironment.getApplication(), activityStipendialeAssistenza.class));
        // fill copies PortalPages.lastCaptcha, so the form's captcha must have been fetched before
        // anything is filled in.
        until(() -> a.findViewById(R.id.imageCaptcha).getVisibility() == View.VISIBLE && a.findViewById(R.id.sendButton).isEnabled());
    }

    private static List<String> items(Spinner s) {
        List<String> l = new ArrayList<>();
        // Lists every entry, including the prompt at position 0, so expected lists start with
        // their "Seleziona ..." text.
        for (int i = 0; i < s.getCount(); i++) l.add(String.valueOf(s.getItemAtPosition(i)));
        return l;
    }

    private void choose(int id, String label) {
        Spinner s = a.findViewById(id);
        // The label must be in the spinner's current list, which depends on the earlier choices.
        // That is why fill works from the first spinner down to the last.
        s.setSelection(items(s).indexOf(label));
        // The pause lets the selection listener fill the next spinner before it is used.
        app.follow(100);
    }

    private void type(int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private void fill() {
        choose(R.id.amministrazioni, "Scuola");
        choose(R.id.categorie, "Docente");
        choose(R.id.aree, "Accesso al portale");
        choose(R.id.tematiche, "Password");
        choose(R.id.problemi, "Account bloccato");
        type(R.id.telefono, "3331234567");
        type(R.id.email, "mario.rossi@example.org");
        type(R.id.descrizione, "Non riesco ad accedere al portale dopo tre tentativi.");
        type(R.id.captcha, PortalPages.lastCaptcha);
    }

    private String send() {
        // Remembered before pressing, so a captcha replaced after a failed attempt can be told
        // apart from the old one.
        String captcha = PortalPages.lastCaptcha;
        assertTrue(app.press("INVIA"));
        // Waiting on the re-enabled button alone is not enough. One of the three outcomes shows
        // that the attempt has actually finished.
        until(() -> a.findViewById(R.id.sendButton).isEnabled() && (!captcha.equals(PortalPages.lastCaptcha)
                || a.findViewById(R.id.stepFinale).getVisibility() == View.VISIBLE || !((TextView) a.findViewById(R.id.msgError)).getText().toString().isEmpty()));
        // An empty result means the request got through without a local or portal error.
        return ((TextView) a.findViewById(R.id.msgError)).getText().toString();
    }

    @Test
    public void aLoggedInUserSendsARequestWithAPdfAndThePortalConfirms() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
                .putString("u_nome", "MARIO").putString("u_cognome", "ROSSI").putString("u_username", "RSSMRA80A01H501U").apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        EditText cf = a.findViewById(R.id.codicefiscale);
        assertEquals("RSSMRA80A01H501U", cf.getText().toString());
        // When the tax code comes from the login, it is filled in and locked.
        assertFalse(cf.isEnabled());

        File pdf = File.createTempFile("documento", ".pdf");
        Files.write(pdf.toPath(), "%PDF-1.4\n%%EOF\n".getBytes());
        assertTrue(app.press("Allega File"));
        // The attach dialog's document icon starts an ACTION_GET_CONTENT picker for a result. Its
        // answer is handed back with the file's URI.
        ShadowDialog.getLatestDialog().findViewById(R.id.document_icon).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        assertTrue(((TextView) a.findViewById(R.id.attachFile)).getText().toString().endsWith(pdf.getName()));

        fill();
        send();
        assertEquals(View.VISIBLE, a.findViewById(R.id.stepFinale).getVisibility());
        Map<String, String> r = PortalPages.requests.get(PortalPages.requests.size() - 1);
        // The portal receives codes for administration, area and topic ("SC-1", "SC-Accesso al
        // portale", "SC-Password") but labels for category and problem. It also receives the name
        // from the preferences, the tax code, the file name and the 15-byte size.
        assertEquals("SC-1 Docente SC-Accesso al portale SC-Password Account bloccato MARIO RSSMRA80A01H501U " + pdf.getName() + " 15",
                r.get("amminis") + " " + r.get("catuser") + " " + r.get("area") + " " + r.get("tematica") + " " + r.get("tipologia")
                        + " " + r.get("nome") + " " + r.get("codfis") + " " + r.get("file") + " " + r.get("fileSize"));
    }

    @Test
    public void eachChoiceOffersOnlyWhatBelongsToThePreviousOne() {
        open();
        assertEquals(List.of("Seleziona Amministrazione", "Scuola", "Ministeri", "Enti locali"), items(a.findViewById(R.id.amministrazioni)));
        // Until an administration is chosen, the category spinner holds only its prompt.
        assertEquals(List.of("Seleziona Categoria"), items(a.findViewById(R.id.categorie)));
        choose(R.id.amministrazioni, "Scuola");
        assertEquals(List.of("Seleziona Categoria", "Docente", "Personale ATA"), items(a.findViewById(R.id.categorie)));
        choose(R.id.categorie, "Docente");
        assertEquals(List.of("Seleziona Area", "Accesso al portale", "Stipendio"), items(a.findViewById(R.id.aree)));
        choose(R.id.aree, "Stipendio");
        assertEquals(List.of("Seleziona Tematica", "Cedolino"), items(a.findViewById(R.id.tematiche)));
        choose(R.id.tematiche, "Cedolino");
        assertEquals(List.of("Seleziona Problema", "Cedolino non visibile"), items(a.findViewById(R.id.problemi)));
        // a new administration empties the choices after it
        choose(R.id.amministrazioni, "Ministeri");
        // Choosing "Ministeri" refills the categories and clears every list after them back to its
        // prompt. It also disables aree until a category is chosen.
        assertEquals(List.of("Seleziona Categoria", "Dipendente"), items(a.findViewById(R.id.categorie)));
        assertEquals(List.of("Seleziona Area"), items(a.findViewById(R.id.aree)));
        assertEquals(List.of("Seleziona Problema"), items(a.findViewById(R.id.problemi)));
        assertFalse(a.findViewById(R.id.aree).isEnabled());
    }

    @Test
    public void theFormIsCheckedBeforeSendingAndAWrongCaptchaGetsANewOne() throws Exception {
        open();
        // On an empty form the first failing check is the name, and nothing is sent.
        assertEquals("Devi inserire il Nome", send());
        type(R.id.nome, "Anna");
        type(R.id.cognome, "Neri");
        type(R.id.codicefiscale, "NREANN85D50A944Y");
        fill();
        // Each later check is reached only once the earlier fields are valid. The description is
        // then varied while everything else stays filled.
        type(R.id.descrizione, "Troppo breve");
        assertEquals("Descrizione: almeno 25 caratteri", send());
        // 2001 NUL characters replaced by 'x' make a description one character over the 2000
        // limit.
        type(R.id.descrizione, new String(new char[2001]).replace('\0', 'x'));
        assertEquals("Descrizione: massimo 2000 caratteri", send());
        type(R.id.descrizione, "Non riesco ad accedere al portale dopo tre tentativi.");
        File big = File.createTempFile("scansione", ".jpg");
        // 1024 * 1024 + 1 = 1,048,577 bytes, one byte over the 1 MB limit.
        Files.write(big.toPath(), new byte[1024 * 1024 + 1]);
        ((TextView) a.findViewById(R.id.attachFile)).setText(big.getPath());
        // The path is written into the attachFile label directly, which is where the checks read
        // the attachment from, bypassing the picker.
        assertEquals("File troppo grande massimo 1 MB", send());
        ((TextView) a.findViewById(R.id.attachFile)).setText(big.getPath().replace(".jpg", ".png"));
        // The same path with a .png ending fails the format check, which accepts only jpg or pdf.
        assertEquals("Puoi allegare solo file formato jpg o pdf", send());
        ((TextView) a.findViewById(R.id.attachFile)).setText("Allega File");

        // The request count and the captcha are taken before the wrong attempt, to show that it is
        // rejected without a request being stored.
        int requests = PortalPages.requests.size();
        String captcha = PortalPages.lastCaptcha;
        type(R.id.captcha, "WRONG");
        assertEquals("Codice Captcha errato", send());
        // After the captcha error a new captcha is fetched, and PortalPages has logged no new
        // request.
        until(() -> !captcha.equals(PortalPages.lastCaptcha));
        assertEquals(requests, PortalPages.requests.size());
    }
}
