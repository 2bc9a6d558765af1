/*
 * Drives the news-comments screen under Robolectric against the shared test backend, covering
 * paging, sending text and attachments, downloading a document, the row popup for owners and
 * admins, and internal links. Each test first writes the login preferences with login when it
 * needs a user, then starts the screen with open, which passes the same extras the article screen
 * sends. The helpers find, row and popup idle the main looper and scroll the RecyclerView so that
 * rows are bound before they are searched. Failures are simulated by rerouting the app.example
 * host for a while, and the route is reset to null in a finally block so later requests get the
 * normal answers again.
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
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;
import net.midetec.midetec.activity.activityNotizia;
import net.midetec.midetec.activity.activityNotiziaCommenti;
import net.midetec.midetec.activity.activityTopic;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/** The comments of a news item: reading, writing text, images and documents, replies, deletes and links. */
@RunWith(RobolectricTestRunner.class)
public class activityNotiziaCommentiTest {

    private BackendServer server;
    private appLauncher app;
    /**
     * The screen most recently started by open; each call to open replaces it, so helpers always
     * act on the latest instance.
     */
    private activityNotiziaCommenti screen;

    @Before
    public void setUp() throws Exception {
        server = testBackend.get();
        app = new appLauncher();
        app.print = false;
    }

    /** Logged in as Mario Rossi (id 3; as an admin, the staff's id 2), as the start's user config leaves the preferences. */
    private void login(int admin, int banned) {
        // An admin gets u_id "2" and anyone else "3". For example, login(1, 0) stores u_id "2",
        // u_isadmin 1 and u_isBanned 0. apply updates the in-memory preferences at once, so a
        // screen started afterwards already reads these values.
        RuntimeEnvironment.getApplication().getSharedPreferences("Login", Context.MODE_PRIVATE).edit()
                .putString("u_nickname", "Mario R.").putString("u_id", admin == 1 ? "2" : "3").putString("u_username", "RSSMRA80A01H501U")
                .putInt("u_isadmin", admin).putInt("u_isBanned", banned).apply();
    }

    /** The comments screen as activityNotizia opens it, for news item nid. */
    private void open(String nid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityNotiziaCommenti.class)
                .putExtra("type", "Notizia").putExtra("ntype", "0").putExtra("nid", nid)
                .putExtra("ntitle", "Cedolino di luglio disponibile").putExtra("ndata", "10 Luglio 2024")
                .putExtra("nlink", "https://app.example/notizie/" + nid).putExtra("ntext", "");
        screen = (activityNotiziaCommenti) app.start(intent);
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recyclerView);
    }

    /** The row view showing text, laid out after scrolling to it, or null. */
    private View find(String text) {
        // The first idle applies any pending adapter updates before the item count is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Only laid-out children exist in a RecyclerView, so the loop scrolls to each position and
        // idles so that row gets bound. It then scans every child currently attached and returns
        // the first whose message contains text.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            list().scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            for (int c = 0; c < list().getChildCount(); c++) {
                View child = list().getChildAt(c);
                // Rows without a TextView under comment_message, such as a loading row, give null
                // and are skipped instead of failing the cast.
                TextView message = child.findViewById(R.id.comment_message) instanceof TextView ? child.findViewById(R.id.comment_message) : null;
                if (message != null && message.getText().toString().contains(text)) return child;
            }
        }
        return null;
    }

    private View row(String text) {
        View row = find(text);
        // Turns a missing row into an assertion failure that names the text, rather than a later
        // NullPointerException.
        if (row == null) throw new AssertionError("no row " + text);
        return row;
    }

    /** Taps the row of text and returns its popup menu, as the screen shows it. */
    private String popup(String text) {
        // The tap goes to lyt_parent, the row container, rather than to the message view, which on
        // document rows starts the download prompt instead.
        row(text).findViewById(R.id.lyt_parent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With (?s) the dot also matches newlines, so the whole text dump collapses to the single
        // line after "popup: ". For example "...popup: A | Profilo\n..." becomes "A | Profilo". If
        // no popup is shown, the pattern does not match and the full dump comes back unchanged.
        return app.texts().replaceAll("(?s).*popup: ([^\\n]*).*", "$1");
    }

    @Test
    public void theCommentsPageOnScrollAndALoggedOutOrBannedUserCannotWrite() {
        open("1");
        assertTrue(app.texts(), app.texts().contains("Finalmente!"));
        // The first page is always requested from index 0.
        assertEquals("0", server.received("/api/getCommenti").get("index"));
        activityNotizieTest.scrollToEnd(list());
        // the next page starts after the comments shown; the empty page ends the paging
        assertEquals(String.valueOf(list().getAdapter().getItemCount()), server.received("/api/getCommenti").get("index"));

        // a next page that fails takes the loading row away
        open("1");
        // A length of -1 sends the 503 with no body.
        server.route("app.example", ex -> {
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        try {
            activityNotizieTest.scrollToEnd(list());
        } finally {
            // Resetting the route in finally keeps a failed assertion from leaving every later
            // request answered with 503.
            server.route("app.example", null);
        }
        assertEquals(5, list().getAdapter().getItemViewType(list().getAdapter().getItemCount() - 1));
        // and so does one with nothing in it
        open("1");
        // The body is the literal JSON null with status 200, so the request succeeds but returns
        // no list.
        activityNotizieTest.reply(server, "null");
        try {
            activityNotizieTest.scrollToEnd(list());
        } finally {
            // reply installs its own route on app.example, so it has to be cleared the same way.
            server.route("app.example", null);
        }
        assertEquals(5, list().getAdapter().getItemViewType(list().getAdapter().getItemCount() - 1));

        // No login has been written in this test, so the add button asks the user to log in.
        screen.findViewById(R.id.btn_add_comment).performClick();
        assertTrue(app.texts(), app.texts().contains(screen.getString(R.string.login_request)));

        login(0, 1);
        // News item 2 is opened in this case, and it has no comments, so the empty message is
        // shown.
        open("2");
        assertTrue(app.texts(), app.texts().contains(screen.getString(R.string.no_comments_toshow)));
        screen.findViewById(R.id.btn_add_comment).performClick();
        assertTrue(app.texts(), app.texts().contains(screen.getString(R.string.banned_title)));
    }

    @Test
    public void aTextCommentWithEmojiIsSentAndShown() {
        login(0, 0);
        open("4");
        screen.findViewById(R.id.btn_add_comment).performClick();
        // Tapping add reveals the comment form for a logged-in, unbanned user.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.firstcommentFormContainer).getVisibility());
        screen.findViewById(R.id.emojiBtn).performClick();
        ((TextView) screen.findViewById(R.id.editEmojicon)).setText("Ottima notizia \uD83D\uDE00");
        // an error page for an answer is a failed save, and the comment can be sent again
        activityNotizieTest.reply(server, "<html><body>Errore</body></html>");
        try {
            // The first send gets the HTML page instead of a valid answer and fails.
            screen.findViewById(R.id.sendCommentImg).performClick();
        } finally {
            server.route("app.example", null);
        }
        assertTrue(app.texts(), app.texts().contains(screen.getString(R.string.comment_saving_error)));
        // After a failed save the send button is enabled again, so the second click below can
        // resend the same text.
        assertTrue(screen.findViewById(R.id.sendCommentImg).isEnabled());
        screen.findViewById(R.id.sendCommentImg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String co = server.received("/api/sendCommento").get("co");
        assertEquals("Ottima notizia \\uD83D\\uDE00", new String(Base64.getMimeDecoder().decode(co), StandardCharsets.UTF_8));
        // "3" is the u_id that login(0, 0) stored.
        assertEquals("3", server.received("/api/sendCommento").get("id"));
        assertTrue(app.texts(), app.texts().contains("Ottima notizia \uD83D\uDE00"));
        // A successful send hides the form again, using INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.firstcommentFormContainer).getVisibility());
    }

    /** Starts the attach option icon, grants what the system asks and answers as the picker would. */
    private void attach(int icon, Intent result) {
        // Permissions are granted up front so that no system prompt stands between the click and
        // the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        screen.findViewById(R.id.attach).performClick();
        // The icon is looked up in the most recent dialog, which is the attach chooser that was
        // just opened.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(icon).performClick();
        // If the icon starts no activity for a result, asked is null and the next line throws.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // result may be null, as the camera returns. In that case the app has to find the photo on
        // disk instead.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File file(String dir, String name, String content) throws Exception {
        // The file goes into the app's external files directory of that type and overwrites any
        // file of the same name.
        File f = new File(screen.getExternalFilesDir(dir), name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void imagesFromCameraAndGalleryAndADocumentAreUploaded() throws Exception {
        login(0, 0);
        open("3");
        // The camera hands back no data, so temp.jpg in Pictures must exist before the result
        // arrives.
        File photo = file(Environment.DIRECTORY_PICTURES, "temp.jpg", "camera");
        attach(R.id.camera_icon, null);
        assertEquals("temp.jpg", server.received("/api/sendCommento").get("file"));
        // The upload removes the temporary camera file.
        assertFalse(photo.exists());

        File picked = file(Environment.DIRECTORY_DCIM, "gita.jpg", "gallery");
        attach(R.id.image_icon, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("gita.jpg", server.received("/api/sendCommento").get("file"));
        // The stored name is the mran parameter followed by "1.jpg". For example, an mran of "abc"
        // gives abc1.jpg under /plus/images/comments/notizia/3/.
        String name = server.received("/api/sendCommento").get("mran") + "1.jpg";
        assertEquals("gallery", new String(server.file("/plus/images/comments/notizia/3/" + name), StandardCharsets.UTF_8));

        File doc = file(Environment.DIRECTORY_DOCUMENTS, "modulo.pdf", "%PDF");
        attach(R.id.document_icon, new Intent().setData(Uri.fromFile(doc)));
        // A document's original name travels in fran, while the images above use file.
        assertEquals("modulo.pdf", server.received("/api/sendCommento").get("fran"));
        row("modulo.pdf");
        // The three attachments give three rows, so news item 3 has no comments before this test.
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void aDocumentCommentDownloadsAndOpens() throws InterruptedException {
        login(0, 0);
        open("1");
        // Tapping the message of a document row asks whether to download it.
        row("circolare.txt").findViewById(R.id.comment_message).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(app.texts().contains("Vuoi scaricare il file?"));
        // the document is served over https only
        server.route("files.example", ex -> {
            // Only HTTPS exchanges get the stored file; a plain HTTP request gets 404, so the test
            // fails if the app downloads over http.
            byte[] body = ex instanceof com.sun.net.httpserver.HttpsExchange ? server.file(ex.getRequestURI().getPath()) : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        assertTrue(app.press("Si"));
        // The file is saved under Downloads in a folder named after u_username.
        File saved = new File(screen.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + "/RSSMRA80A01H501U"), "circolare.txt");
        try {
            for (int i = 0; i < 1500 && (!saved.exists() || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                // real time: the download runs on a thread of its own (SystemClock.sleep only moves the looper's clock)
                Thread.sleep(20);
            }
        } finally {
            server.route("files.example", null);
        }
        assertTrue(saved.exists());
        // The started activity is a chooser that wraps the VIEW intent as EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The MIME type text/plain follows from the .txt name.
        assertEquals("text/plain", view.getType());
    }

    @Test
    public void replyQuotesTheAuthorAndOwnCommentsCanBeDeleted() {
        login(0, 0);
        open("1");
        // On another user's comment the popup lists the author's name, Profilo and Rispondi, but
        // not Elimina.
        assertEquals("Giulia B. | Profilo | Rispondi", popup("Finalmente!"));
        assertTrue(app.press("Rispondi"));
        // Replying prefills the input with "@" plus the author's name and a comma.
        assertEquals("@Giulia B., ", ((TextView) screen.findViewById(R.id.editEmojicon)).getText().toString());

        // On the user's own comment the only action offered is Elimina.
        assertEquals("Elimina", popup("gi\u00e0 disponibile"));
        assertTrue(app.press("Elimina"));
        // Deleting needs a confirmation; ci carries the comment's id.
        assertTrue(app.press("Si"));
        assertEquals("2", server.received("/api/deleteCommento").get("ci"));
        // The row disappears from the list without reloading the screen.
        assertEquals(null, find("gi\u00e0 disponibile"));
    }

    @Test
    public void anAdminGetsEveryActionAndDeletesAnyComment() {
        // An admin login uses u_id "2", so this comment is not the user's own.
        login(1, 0);
        open("1");
        // An admin sees every action, including Elimina, on a comment written by someone else.
        assertEquals("Anna N. | Profilo | Rispondi | Elimina", popup("Ecco la schermata"));
        assertTrue(app.press("Elimina"));
        assertTrue(app.press("Si"));
        assertEquals("11", server.received("/api/deleteCommento").get("ci"));
        assertEquals(null, find("Ecco la schermata"));
    }

    @Test
    public void internalLinksOpenTheNewsItemOrTheTopic() {
        // These links work without a login.
        open("1");
        assertTrue(app.press("[#Notizia5]"));
        assertEquals("Cedolino di giugno disponibile", app.followTo(activityNotizia.class).getIntent().getStringExtra("ntitle"));
        // The screen is reopened because the tap on the first link navigated away from it.
        open("1");
        assertTrue(app.press("[#Topic1]"));
        assertEquals("1", app.followTo(activityTopic.class).getIntent().getStringExtra("t_id"));
    }
}
