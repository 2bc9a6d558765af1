/*
 * Robolectric tests that drive the forum screens through appLauncher against one shared backend,
 * checking what each screen shows and what the backend recorded. Each test stores a login in the
 * "Login" preferences, then starts the main screen and presses shown texts to reach the forum. It
 * follows the app to the expected activity with followTo, and compares app.texts() and the
 * backend's received requests or tables. The helpers cover what the launcher's press cannot reach:
 * a popup menu found among the window roots, a comment row found by its text, and a picker or
 * camera result handed back by hand. Some tests swap the backend's answers for one host with a
 * route and clear it in a finally block.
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
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import net.midetec.midetec.activity.activityMain;
import net.midetec.midetec.activity.activityProfilo;
import net.midetec.midetec.activity.activityTopic;
import net.midetec.midetec.activity.activityTopicScrivi;
import net.midetec.midetec.activity.activityTopics;
import net.midetec.midetec.activity.activityTopicsCategorie;
import net.midetec.midetec.activity.activityTopicsCerca;
import net.midetec.midetec.activity.activityTopicsInCategoria;
import net.midetec.midetec.activity.activityTopicsMiei;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import backend.BackendServer;

/** The forum: topic lists, categories, my topics, search, writing a topic and a topic with its comments. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class activityTopicsTest {

    /**
     * Topic texts the backend's data is expected to hold. press and contains match whole texts, so
     * each must match its topic character for character.
     */
    static final String RULES = "Regole del forum: scrivete nella categoria giusta e non pubblicate dati personali.";
    static final String SALARY = "Qualcuno sa quando arriva l'accredito dello stipendio di luglio? Sul portale vedo il cedolino ma non ancora il pagamento.";
    static final String SCHOOL = "Supplenze brevi: il pagamento delle rate arretrate \u00e8 arrivato anche a voi? Ecco la schermata del mio portale.";

    private BackendServer server;
    private appLauncher app;

    @Before
    public void setUp() throws Exception {
        // The backend is shared across tests and reset here. A new launcher per test gives each
        // test an empty activity stack, and with print off its screens and intents are not
        // printed.
        server = testBackend.get();
        server.reset();
        app = new appLauncher();
        app.print = false;
    }

    private void login(String id, String nickname, int admin, int banned) {
        // apply() updates the in-memory preferences at once, so screens started right after this
        // call already see the new user, admin flag and ban flag.
        RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
                .putString("u_id", id).putString("u_nickname", nickname).putString("u_username", "CF" + id)
                .putInt("u_isadmin", admin).putInt("u_isBanned", banned).apply();
    }

    /** From the main screen to the forum's first page. */
    private void forum() {
        // app.start pushes activityMain on top of whatever is open. A second forum() in one test
        // therefore stacks a fresh main screen over the old one, which is how a test switches
        // users.
        app.start(new Intent(RuntimeEnvironment.getApplication(), activityMain.class));
        // Not asserted: press returns false when no "OK" is shown, and the walk goes on.
        app.press("OK");
        assertTrue(app.press("Forum"));
        app.followTo(activityTopics.class);
    }

    private String screen() {
        return app.texts();
    }

    private View view(int id) {
        return app.current().findViewById(id);
    }

    private void click(View v) {
        v.performClick();
        // Idling the main looper runs what the click posted, so the next assertion sees its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the item text of the popup menu in front. */
    private void popup(String text) {
        // The last root name is the window added most recently, which is the popup in front of the
        // activity and any dialog.
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        ListView list = listIn(WindowManagerGlobal.getInstance().getRootView(names[names.length - 1]));
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            if (item instanceof ViewGroup && text.equals(textIn((ViewGroup) item))) {
                // The child index i is passed as the adapter position; the two agree while the
                // list shows its first item at the top.
                list.performItemClick(item, i, list.getItemIdAtPosition(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + text);
    }

    private static ListView listIn(View v) {
        // Depth first: returns the first ListView under v, or null when the tree holds none.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = listIn(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    private static String textIn(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            // A row's label is its first non-empty TextView, searched depth first, so a row whose
            // first text is something else does not match.
            if (c instanceof TextView && ((TextView) c).getText().length() > 0) return ((TextView) c).getText().toString();
            if (c instanceof ViewGroup && textIn((ViewGroup) c) != null) return textIn((ViewGroup) c);
        }
        return null;
    }

    private int topicsWith(String text) {
        // Counts exact matches of t_text in the backend's rows; 0 after a delete, 1 when a refused
        // delete kept the topic.
        return (int) server.table("topics").stream().filter(t -> t.get("t_text").equals(text)).count();
    }

    @Test
    public void allTopicsPageThroughAndACategoryCardOpensItsTopics() {
        // With pages of two, the three topics on the forum need the list to ask for further pages.
        // index is read from the most recent getTopics request.
        server.setting("pageSize", "2");
        forum();
        // the second page came when the list reached its end, and the third was empty
        assertTrue(screen(), screen().contains(RULES) && screen().contains(SCHOOL) && screen().contains(SALARY));
        assertEquals("3", server.received("/api/getTopics").get("index"));

        assertTrue(app.press("Categorie"));
        app.followTo(activityTopicsCategorie.class);
        assertTrue(screen(), screen().contains("Stipendi") && screen().contains("Scuola"));
        // Pensioni is the category card of RULES. The request carries its id as cat "3", matching
        // t_categoriaId in the TOPIC data below.
        assertTrue(app.press("Pensioni"));
        app.followTo(activityTopicsInCategoria.class);
        assertTrue(screen(), screen().contains("Pensioni") && screen().contains(RULES));
        assertFalse(screen(), screen().contains(SALARY));
        assertEquals("3", server.received("/api/getTopics").get("cat"));
    }

    @Test
    public void aWrittenTopicWithAGalleryImageShowsInMyTopicsAndCanBeDeleted() throws Exception {
        login("6", "Anna N.", 0, 0);
        String text = "Graduatorie interne di istituto: entro quando vanno presentate le domande quest'anno?";
        forum();
        assertTrue(app.press("Scrivi"));
        activityTopicScrivi scrivi = app.followTo(activityTopicScrivi.class);
        ((Spinner) view(R.id.my_spinner)).setSelection(2);
        ((EditText) view(R.id.editText)).setText(text);

        // Granted ahead, so the app finds its permissions held. The launcher answers permission
        // requests only inside follow, and click does not run follow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        click(view(R.id.change_image));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.image_icon));
        // The picker intent is taken from the shadow and answered by hand. Taking it off the queue
        // also keeps a later follow from delivering it again.
        Intent pick = shadowOf(scrivi).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File png = new File(scrivi.getCacheDir(), "graduatoria.png");
        // Real PNG bytes from the backend, so the app can read an image. The file's name is what
        // the backend then receives as "file".
        Files.write(png.toPath(), server.file("/plus/images/topics/2/topic2.png"));
        shadowOf(scrivi).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));

        assertTrue(app.press("Salva"));
        app.followTo(activityTopicsMiei.class);
        assertTrue(screen(), screen().contains(text) && screen().contains("Scuola"));
        // Spinner position 2 reaches the backend as ci "2", the category shown as Scuola on the
        // own-topics list.
        assertEquals("2", server.received("/api/sendTopic").get("ci"));
        assertEquals("graduatoria.png", server.received("/api/sendTopic").get("file"));

        // The new topic has no comments and is the user's own, so tapping it offers the Elimina
        // popup instead of opening it.
        assertTrue(app.press(text));
        popup("Elimina");
        assertTrue(app.press("Si"));
        // Gives the delete request and the list reload up to half a second of quiet before the
        // table and screen are checked.
        app.follow(500);
        assertEquals(0, topicsWith(text));
        assertFalse(screen(), screen().contains(text));
        assertTrue(screen(), screen().contains("Non hai ancora scritto nessun topic."));
    }

    @Test
    public void writingATopicNeedsALoginNoBanACategoryAndEnoughText() {
        forum();
        // Run twice to show the dialog does not leave the Scrivi tab unusable; with no login
        // stored, each press only asks to log in.
        for (int i = 0; i < 2; i++) {
            // the tab can be tapped again after its dialog
            assertTrue(app.press("Scrivi"));
            assertTrue(screen(), screen().contains("Per scrivere topic devi prima accedere"));
            assertTrue(app.press("OK"));
        }
        // u_isBanned 1 with no admin flag: the same tab now answers with the ban message instead
        // of the editor.
        login("5", "Luca V.", 0, 1);
        forum();
        assertTrue(app.press("Scrivi"));
        assertTrue(screen(), screen().contains("non puoi pi\u00f9 scrivere topic"));
        assertTrue(app.press("OK"));

        login("6", "Anna N.", 0, 0);
        forum();
        assertTrue(app.press("Scrivi"));
        app.followTo(activityTopicScrivi.class);
        EditText editor = (EditText) view(R.id.editText);
        // Long enough but no category chosen yet, so Salva stops at the category check first.
        editor.setText("Un testo lungo abbastanza per il forum, ma senza categoria scelta: non parte!!");
        assertTrue(app.press("Salva"));
        assertTrue(screen(), screen().contains("Seleziona una categoria per il topic."));
        assertTrue(app.press("OK"));

        ((Spinner) view(R.id.my_spinner)).setSelection(1);
        // 70 letters with 5 accents: escaped, as the rule counts, they are 95 characters
        String accents = "\u00e0\u00e8\u00ec\u00f2\u00f9" + "a".repeat(65);
        // The first 60 letters are the 5 accents plus 55 "a". Each accent counts as six escaped
        // characters, so the counter reads 5×6 + 55 = 85.
        editor.setText(accents.substring(0, 60));
        assertEquals("85", ((TextView) view(R.id.textView3)).getText().toString());
        editor.setText("Troppo corto");
        assertTrue(app.press("Salva"));
        // "Troppo corto" counts 12, under the minimum of 75, so Salva refuses it with a dialog.
        assertTrue(screen(), screen().contains("almeno 75 caratteri"));
        assertTrue(app.press("OK"));

        // a camera photo is shown, and a tap on the same button takes it away again
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        activityTopicScrivi scrivi = (activityTopicScrivi) app.current();
        click(view(R.id.change_image));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.camera_icon));
        Intent capture = shadowOf(scrivi).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // With null data the result carries no thumbnail. The path shown comes from the file the
        // app asked the camera to write.
        shadowOf(scrivi).receiveResult(capture, Activity.RESULT_OK, null);
        TextView path = (TextView) view(R.id.pathUri);
        assertTrue(path.getText().toString(), path.getText().toString().endsWith("Pictures/temp.jpg"));
        // A second tap on change_image while a photo is attached removes it instead of opening the
        // dialog.
        click(view(R.id.change_image));
        assertEquals("", path.getText().toString());

        // The full 70 letters count 5×6 + 65 = 95, past the minimum of 75. Salva now reaches the
        // question about a missing image.
        editor.setText(accents);
        int before = server.table("topics").size();
        assertTrue(app.press("Salva"));
        assertTrue(screen(), screen().contains("Non hai allegato nessuna immagine"));
        assertTrue(app.press("No"));
        // Answering No must send nothing; the pause lets any request run before the row count is
        // compared.
        app.follow(300);
        assertEquals(before, server.table("topics").size());
    }

    @Test
    public void aCameraPhotoWhoseSendFailedIsSentOnTheRetry() throws Exception {
        login("6", "Anna N.", 0, 0);
        forum();
        assertTrue(app.press("Scrivi"));
        activityTopicScrivi scrivi = app.followTo(activityTopicScrivi.class);
        ((Spinner) view(R.id.my_spinner)).setSelection(1);
        ((EditText) view(R.id.editText)).setText(SALARY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        File photo = new File(scrivi.getCacheDir(), "foto.jpg");
        Files.write(photo.toPath(), server.file("/plus/images/topics/2/topic2.png"));
        // Queued for the launcher's camera: follow hands the app's capture intent to deliver,
        // which copies this file to the Uri the app asked for.
        app.files.add(photo.getPath());
        click(view(R.id.change_image));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.camera_icon));
        app.follow(300);
        // Every request to this host now gets 503 with no body, so the first Salva fails to send.
        server.route("app.example", ex -> {
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        try {
            assertTrue(app.press("Salva"));
            app.follow(300);
        } finally {
            // Cleared in finally so the 503 answers end even when the first press fails the test.
            // The second Salva then reaches the normal backend.
            server.route("app.example", null);
        }
        assertTrue(app.press("Salva"));
        app.followTo(activityTopicsMiei.class);
        // The retry sends the same photo under the name the app gave it, not the name of the file
        // the camera was handed.
        assertEquals("temp.jpg", server.received("/api/sendTopic").get("file"));
    }

    /**
     * One topic, id 3, with the RULES text in Pensioni and one comment; COMMENT is that comment,
     * on item 3.
     */
    static final String TOPIC = "[{\"t_id\":\"3\",\"t_fromUserId\":\"2\",\"u_nome\":\"MIDETEC+\",\"u_cognome\":\"\",\"u_picture\":\"\",\"t_type\":\"topic\",\"t_image\":\"\",\"t_text\":\""
            + RULES + "\",\"t_data\":\"2024-07-13 10:00:00\",\"t_categoriaId\":\"3\",\"t_catNome\":\"Pensioni\",\"t_catColor\":\"0080FF\",\"comments\":\"1\"}]";
    static final String COMMENT = "[{\"id\":\"5\",\"itemId\":\"3\",\"comment\":\"Chiaro.\",\"comment_type_id\":\"1\",\"fromUserId\":\"4\",\"fromUserName\":\"GIULIA\","
            + "\"fromUserCognome\":\"B.\",\"fromUserPicture\":\"\",\"createAt\":\"2024-07-13 11:00:00\",\"type\":\"commento\"}]";

    /** The backend answers each list's first page with one topic or comment, and the next page with next (null: a failure). */
    private void firstPageThen(String next) {
        // A new set on each call, so each screen started after a call gets its own first page
        // again.
        Set<String> asked = new HashSet<>();
        server.route("app.example", ex -> {
            // Per request path: the first request for /api/getTopics gets TOPIC and any other path
            // gets COMMENT. A second request for the same path gets next.
            String path = ex.getRequestURI().getPath(), page = asked.add(path) ? (path.endsWith("getTopics") ? TOPIC : COMMENT) : next;
            byte[] body = page == null ? new byte[0] : page.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the HTTP server there is no body, so a null page is a 503 with
            // nothing to read. Writing the empty array adds nothing.
            ex.sendResponseHeaders(page == null ? 503 : 200, page == null ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
    }

    @Test
    public void aNextPageThatFailsOrReadsAsNullTakesTheLoadingRowAway() {
        login("3", "Mario R.", 0, 0);
        // null stands for a failed request, and "null" for a 200 whose body reads as JSON null.
        // Both must leave exactly the one topic and no loading row.
        for (String next : new String[]{null, "null"}) {
            try {
                for (Class<? extends Activity> screen : List.of(activityTopicsMiei.class, activityTopicsCerca.class, activityTopics.class)) {
                    firstPageThen(next);
                    app.start(new Intent(RuntimeEnvironment.getApplication(), screen));
                    // The search screen requests topics only after a search, so a query is typed
                    // and sent first.
                    if (screen == activityTopicsCerca.class) {
                        ((EditText) view(R.id.inputSearch)).setText("forum");
                        click(view(R.id.searchButton));
                    }
                    shadowOf(Looper.getMainLooper()).idle();
                    assertEquals(screen.getSimpleName() + " after " + (next == null ? "a failure" : next), 1, ((RecyclerView) view(R.id.topicsList)).getAdapter().getItemCount());
                }
                // activityTopics is the last screen of the list, so RULES is pressed there, and
                // its comments list goes through the same two cases.
                assertTrue(app.press(RULES));
                app.followTo(activityTopic.class);
                assertEquals("comments after " + next, 1, ((RecyclerView) view(R.id.recyclerView)).getAdapter().getItemCount());
            } finally {
                server.route("app.example", null);
            }
        }
    }

    @Test
    public void onlyAnUncommentedOwnTopicOrAnAdminOffersDeletion() {
        // the author of a commented topic just opens it
        login("3", "Mario R.", 0, 0);
        forum();
        assertTrue(app.press("Miei"));
        app.followTo(activityTopicsMiei.class);
        // SALARY is Mario's own but already commented, so a tap opens it directly; followTo fails
        // if a popup stops it instead.
        assertTrue(app.press(SALARY));
        app.followTo(activityTopic.class);

        // the backend refuses it all the same, here from the search results
        login("4", "Giulia B.", 0, 0);
        forum();
        assertTrue(app.press("Cerca"));
        app.followTo(activityTopicsCerca.class);
        // The delete broadcast is sent straight, as a popup choice would, for topic 2, which is
        // not Giulia's. The backend's refusal shows as an error message.
        LocalBroadcastManager.getInstance(app.current()).sendBroadcast(new Intent("activityTopics").putExtra("delete", "2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(), screen().contains("errore durante la cancellazione del topic"));
        // The topic is still in the table once, so the refused delete changed nothing.
        assertEquals(1, topicsWith(SCHOOL.replace("\u00e8", "\\u00e8")));

        // an admin is offered it on any topic, and asked to confirm
        login("2", "MideTec+", 1, 0);
        forum();
        assertTrue(app.press(SCHOOL));
        popup("Elimina");
        assertTrue(screen(), screen().contains("Sei sicuro di voler cancellare il topic?"));
        // No closes the confirmation without a request, and the topic stays.
        assertTrue(app.press("No"));
        assertEquals(1, topicsWith(SCHOOL.replace("\u00e8", "\\u00e8")));
    }

    @Test
    public void searchNeedsThreeCharactersAndItsResultOpensTheTopic() {
        forum();
        assertTrue(app.press("Cerca"));
        app.followTo(activityTopicsCerca.class);
        EditText input = (EditText) view(R.id.inputSearch);
        // "fo  " has four characters but only two letters, so trailing spaces do not count toward
        // the minimum of three.
        input.setText("fo  ");
        click(view(R.id.searchButton));
        assertTrue(screen(), screen().contains("Inserisci almeno 3 caratteri"));
        assertFalse(screen(), screen().contains(RULES));

        input.setText("Forum ");
        click(view(R.id.searchButton));
        // "Forum " reaches the backend trimmed and lowercased as "forum". The results hold RULES,
        // whose text has "forum", and not SALARY.
        assertEquals("forum", server.received("/api/getTopics").get("query"));
        assertFalse(screen(), screen().contains(SALARY));
        assertTrue(app.press(RULES));
        app.followTo(activityTopic.class);
        assertTrue(screen(), screen().contains(RULES) && screen().contains("Pensioni"));
    }

    @Test
    public void aTopicShowsItsCommentsTakesANewOneAndLinksAuthorAndCategory() {
        login("4", "Giulia B.", 0, 0);
        forum();
        assertTrue(app.press(SALARY));
        app.followTo(activityTopic.class);
        assertTrue(screen(), screen().contains("Di solito arriva il 23, come indicato nel cedolino."));

        click(view(R.id.btn_add_comment));
        ((EditText) view(R.id.editEmojicon)).setText("Grazie, aspetto il 23 allora.");
        click(view(R.id.sendCommentImg));
        // ti "1" is the id of the SALARY topic the comment was written under.
        assertEquals("1", server.received("/api/sendTopicCommento").get("ti"));
        assertTrue(screen(), screen().contains("Grazie, aspetto il 23 allora."));

        assertTrue(app.press("Stipendi"));
        app.followTo(activityTopicsInCategoria.class);
        assertTrue(app.press(SALARY));
        app.followTo(activityTopic.class);
        // The author's name on SALARY links to the profile of user 3, Mario R., as the getProfilo
        // request shows.
        assertTrue(app.press("Mario R."));
        app.followTo(activityProfilo.class);
        app.follow(500);
        assertEquals("3", server.received("/api/getProfilo").get("id"));
    }

    /** Taps the row of the comment whose text is text. */
    private void commentRow(String text) {
        // Depth first over the whole window. The climb below needs the text shown and inside a row
        // with id lyt_parent, and stops at that row.
        View v = find(app.current().getWindow().getDecorView(), text);
        while (v.getId() != R.id.lyt_parent) v = (View) v.getParent();
        click(v);
    }

    private static View find(View v, String text) {
        // First TextView whose text equals text exactly, depth first; null when none.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Attaches the file through the attach dialog's icon and the system picker. */
    private void attach(int icon, String name) throws Exception {
        Activity a = app.current();
        // The attach button opens a dialog, and its icon starts the picker for a result. The
        // picker is answered below with a Uri of a file written in the cache.
        click(view(R.id.attach));
        click(ShadowDialog.getLatestDialog().findViewById(icon));
        File f = new File(a.getCacheDir(), name);
        // The bytes are a PNG whatever the name, so "modulo.pdf" differs from "foto.png" only by
        // its name and the icon used.
        Files.write(f.toPath(), server.file("/plus/images/topics/2/topic2.png"));
        // Answers the intent the icon just started, taken off the queue, with RESULT_OK and the
        // file's Uri. The idle then lets the app send it.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void topicCommentsTakeAReplyAnImageADocumentAndADelete() throws Exception {
        login("3", "Mario R.", 0, 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        forum();
        assertTrue(app.press(SALARY));
        app.followTo(activityTopic.class);
        commentRow("Di solito arriva il 23, come indicato nel cedolino.");
        popup("Rispondi");
        EditText editor = (EditText) view(R.id.editEmojicon);
        // Rispondi fills the editor with the comment author's name as "@name, " and leaves the
        // rest for the reply.
        assertEquals("@Giulia B., ", editor.getText().toString());
        editor.append("grazie!");
        click(view(R.id.sendCommentImg));
        assertTrue(screen(), screen().contains("@Giulia B., grazie!"));

        attach(R.id.image_icon, "foto.png");
        // The last row of the comments table is the image just sent, stored with comment_type_id
        // "2".
        assertEquals("2", server.table("comments").get(server.table("comments").size() - 1).get("comment_type_id"));
        attach(R.id.document_icon, "modulo.pdf");
        // The document reaches the backend with its file name as fran, and the new comment shows
        // that name.
        assertEquals("modulo.pdf", server.received("/api/sendTopicCommento").get("fran"));
        assertTrue(screen(), screen().contains("modulo.pdf"));

        commentRow("@Giulia B., grazie!");
        popup("Elimina");
        assertTrue(app.press("Si"));
        assertFalse(screen(), screen().contains("@Giulia B., grazie!"));
        // Checked in the table as well as on screen, so the delete reached the backend and did not
        // only hide the row.
        assertFalse(server.table("comments").stream().anyMatch(c -> c.get("comment").equals("@Giulia B., grazie!")));
    }
}
