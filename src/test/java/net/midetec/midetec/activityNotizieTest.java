/*
 * Tests the news archive, its search screen and the single-article screen under Robolectric
 * against the shared test backend. Most tests reach the archive through openArchive, which presses
 * "Archivio notizie" on the main screen and waits for the background load. sent reads what the
 * backend recorded for the latest /api/getNotizie request. The static reply and scrollToEnd
 * helpers are also used by the comments test: one forces a fixed body for every app.example
 * request, the other triggers paging. Error cases swap the app.example route and restore it in a
 * finally block.
 */
package net.midetec.midetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import backend.BackendServer;
import net.midetec.midetec.activity.activityImmagine;
import net.midetec.midetec.activity.activityMain;
import net.midetec.midetec.activity.activityNotifica;
import net.midetec.midetec.activity.activityNotizia;
import net.midetec.midetec.activity.activityNotiziaCommenti;
import net.midetec.midetec.activity.activityNotizie;
import net.midetec.midetec.activity.activityNotizieCerca;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The news archive, its search and one article, on the stand-in's news. */
@RunWith(RobolectricTestRunner.class)
public class activityNotizieTest {

    private BackendServer server;
    private appLauncher app;

    @Before
    public void setUp() {
        server = testBackend.get();
        app = new appLauncher();
        app.print = false;
    }

    private activityNotizie openArchive() {
        app.start(new Intent(RuntimeEnvironment.getApplication(), activityMain.class));
        assertTrue(app.press("Archivio notizie"));
        activityNotizie screen = app.followTo(activityNotizie.class);
        // the page loads in the background
        app.follow(300);
        return screen;
    }

    /** The stand-in's app.example answers every request with body, as a faulty server might. */
    static void reply(BackendServer server, String body) {
        // Replaces the app.example route for every path until the caller resets it with route(...,
        // null).
        server.route("app.example", ex -> {
            // The content length must be the UTF-8 byte count rather than the String length;
            // "null" is 4 bytes, but non-ASCII text would differ.
            byte[] bytes = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
    }

    private String sent(String key) {
        return server.received("/api/getNotizie").get(key);
    }

    /** As a user scrolls to the end of the list. */
    static void scrollToEnd(RecyclerView list) {
        // Binding the last position is what asks the list for its next page. The idle then runs
        // the scroll callbacks posted to the main looper.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theArchivePagesOnScrollWithBannerRowsAndEachTabSendsItsType() {
        activityNotizie screen = openArchive();
        // With the first tab selected, the type sent is "99".
        assertEquals("99", sent("type"));
        RecyclerView list = screen.findViewById(R.id.notizieList);
        // The first page fills 10 positions.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals(2, list.getAdapter().getItemViewType(4));
        scrollToEnd(list);
        app.follow(300);
        assertEquals("10", sent("index"));
        assertEquals(15, list.getAdapter().getItemCount());
        scrollToEnd(list);
        app.follow(300);
        assertEquals("15", sent("index"));
        // the empty page stops the paging and takes the loading row away
        assertEquals(15, list.getAdapter().getItemCount());
        assertEquals(2, list.getAdapter().getItemViewType(14));

        TabLayout tabs = screen.findViewById(R.id.tabLayout);
        // codes is indexed by tab position. The loop starts at 1 because tab 0, with "99", is
        // already selected, and every tab switch reloads from index 0.
        String[] codes = {"99", "1", "0", "2", "3"};
        for (int i = 1; i < 5; i++) {
            tabs.getTabAt(i).select();
            app.follow(300);
            assertEquals(codes[i], sent("type"));
            assertEquals("0", sent("index"));
        }
    }

    @Test
    public void aFailedLoadShowsTheErrorCardAndAPullReloads() throws Exception {
        activityNotizie screen = openArchive();
        server.route("app.example", ex -> {
            ex.sendResponseHeaders(503, -1);
            ex.close();
        });
        try {
            ((TabLayout) screen.findViewById(R.id.tabLayout)).getTabAt(1).select();
            app.follow(300);
            assertTrue(app.texts(), app.texts().contains(screen.getString(R.string.error_load_notizie)));
        } finally {
            server.route("app.example", null);
        }
        // Reads SwipeRefreshLayout's private mListener field and calls onRefresh directly instead
        // of simulating a drag. This depends on the library keeping that field name.
        java.lang.reflect.Field f = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) f.get(screen.findViewById(R.id.swipe_refresh_layout_notices))).onRefresh();
        app.follow(300);
        String shown = app.texts();
        // The reload runs with the route restored, so the news is back and the error card is gone.
        assertTrue(shown, shown.contains("Nuova versione dell'app") && !shown.contains(screen.getString(R.string.error_load_notizie)));
    }

    @Test
    public void theArchiveShowsBeforeItsPageArrivesAndANextPageWithNothingInItEndsThePaging() throws Exception {
        java.util.concurrent.CountDownLatch shown = new java.util.concurrent.CountDownLatch(1);
        // An array lets the handler lambda, which runs on a server thread, write the result.
        boolean[] answered = {false};
        server.route("app.example", ex -> {
            try {
                // the page's reply waits for the screen, which does not wait for the reply
                if (ex.getRequestURI().getPath().equals("/api/getNotizie")) answered[0] = shown.await(3, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // The length 2 matches the two-byte body "[]".
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("[]".getBytes());
            ex.close();
        });
        try {
            app.start(new Intent(RuntimeEnvironment.getApplication(), activityNotizie.class));
            // The latch is released only after start returns. If start waited for the reply, the
            // handler would time out after 3 s and answered would stay false.
            shown.countDown();
            app.follow(300);
        } finally {
            server.route("app.example", null);
        }
        assertTrue(answered[0]);
        // The empty first page shows the empty-section message.
        assertTrue(app.texts(), app.texts().contains("Non ci sono notizie in questa sezione"));

        RecyclerView list = openArchive().findViewById(R.id.notizieList);
        reply(server, "null");
        try {
            scrollToEnd(list);
            app.follow(300);
        } finally {
            server.route("app.example", null);
        }
        // The item count stays at 10, the size of the first page.
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void searchNeedsThreeCharactersAndShowsResultsOrNone() {
        shadowOf(openArchive()).clickMenuItem(R.id.search);
        activityNotizieCerca search = app.followTo(activityNotizieCerca.class);
        EditText input = search.findViewById(R.id.inputSearch);

        input.setText("ab   ");
        search.findViewById(R.id.searchButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.texts(), app.texts().contains("Inserisci almeno 3 caratteri"));
        assertEquals("99", sent("type"));

        // The query is trimmed and lowercased before it is sent, and the search sends an empty
        // type instead of a tab code.
        input.setText("Accredito ");
        // The send action of the keyboard runs the same search as the button.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("accredito", sent("query"));
        assertEquals("", sent("type"));
        assertTrue(app.texts(), app.texts().contains("Cedolino di luglio disponibile"));

        input.setText("zzzz");
        search.findViewById(R.id.searchButton).performClick();
        // The no-results message is formatted with the query.
        assertTrue(app.texts(), app.texts().contains(search.getString(R.string.no_results_for, "zzzz")));

        // a next page with nothing in it ends the paging and takes the loading row away
        input.setText("cedolino");
        search.findViewById(R.id.searchButton).performClick();
        RecyclerView list = search.findViewById(R.id.notizieList);
        // found is the item count after the first page of results, used as the baseline for the
        // empty next page.
        int found = list.getAdapter().getItemCount();
        reply(server, "null");
        try {
            scrollToEnd(list);
        } finally {
            server.route("app.example", null);
        }
        assertEquals(found, list.getAdapter().getItemCount());
    }

    @Test
    public void anArticleShowsItsImageBodyLinksAndCountAndLeadsToComments() {
        activityNotizie archive = openArchive();
        ((TabLayout) archive.findViewById(R.id.tabLayout)).getTabAt(2).select();
        app.follow(300);
        assertTrue(app.press("Cedolino di luglio disponibile"));
        activityNotizia article = app.followTo(activityNotizia.class);
        String shown = app.texts();
        assertTrue(shown, shown.contains("10 luglio 2024") && shown.contains("L'accredito"));
        // The expected count comes from the backend's comments table: rows with tipo "notizia" and
        // itemId "1".
        long count = server.table("comments").stream().filter(c -> c.get("tipo").equals("notizia") && c.get("itemId").equals("1")).count();
        assertEquals(String.valueOf(count), ((TextView) article.findViewById(R.id.txt_comment_count)).getText().toString());

        Spanned body = (Spanned) ((TextView) article.findViewById(R.id.ntext)).getText();
        // The first URLSpan in the body is the FAQ link.
        assertEquals("https://app.example/faq.php", body.getSpans(0, body.length(), URLSpan.class)[0].getURL());
        ImageSpan img = body.getSpans(0, body.length(), ImageSpan.class)[0];
        // The ClickableSpan over the image span is clicked, which opens the image viewer on the
        // image's URL.
        body.getSpans(body.getSpanStart(img), body.getSpanEnd(img), ClickableSpan.class)[0].onClick(article.findViewById(R.id.ntext));
        assertEquals("http://files.example/plus/images/news/n1.png", app.followTo(activityImmagine.class).getIntent().getStringExtra("image"));

        // Tapping the header image opens the same viewer with the same URL.
        article.findViewById(R.id.image).performClick();
        assertEquals("http://files.example/plus/images/news/n1.png", app.followTo(activityImmagine.class).getIntent().getStringExtra("image"));

        shadowOf(article).clickMenuItem(R.id.shareMain);
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Sharing starts a chooser whose wrapped intent's text ends with the article link.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT).endsWith("https://app.example/notizie/1"));

        article.findViewById(R.id.txt_comment_text).performClick();
        app.followTo(activityNotiziaCommenti.class);
        assertTrue(app.texts(), app.texts().contains("Finalmente!"));
    }

    @Test
    public void aLinkOfTheBodyWithWordsForTextStaysALinkInTheArticleAndTheNotification() {
        // The body mixes an HTML anchor, whose link text is words, with a bare address that has no
        // anchor.
        String body = "Le <a href=\"https://app.example/faq.php\">istruzioni del portale</a> e https://app.example/";
        TextView article = app.start(new Intent(RuntimeEnvironment.getApplication(), activityNotizia.class).putExtra("nid", "1")
                .putExtra("ntype", "0").putExtra("ndata", "10 luglio 2024").putExtra("ntitle", "Cedolino").putExtra("ntext", body)).findViewById(R.id.ntext);
        TextView notified = app.start(new Intent(RuntimeEnvironment.getApplication(), activityNotifica.class).putExtra("notiziaid", "1")
                .putExtra("ntype", "0").putExtra("ndata", "10/07/2024").putExtra("title", "Cedolino").putExtra("body", body)).findViewById(R.id.ntext);
        for (TextView view : new TextView[]{article, notified}) {
            Spanned text = (Spanned) view.getText();
            // getSpans(words, words, ...) returns the spans that cover that single offset. The
            // check therefore needs a URLSpan over the anchor's words and a separate one over the
            // bare address, on both the article screen and the notification screen.
            int words = text.toString().indexOf("istruzioni"), address = text.toString().indexOf("https:");
            assertEquals("https://app.example/faq.php", text.getSpans(words, words, URLSpan.class)[0].getURL());
            assertEquals("https://app.example/", text.getSpans(address, address, URLSpan.class)[0].getURL());
        }
    }
}
