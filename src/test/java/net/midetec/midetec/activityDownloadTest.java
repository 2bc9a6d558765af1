/*
 * Drives the download archive screen under Robolectric against the test backend. setUp stores a
 * login username and writes four small files into that user's downloads folder. Each test then
 * opens the archive from the main screen by pressing its entry. Helpers tap a row and pick a popup
 * item, type into the search box, or grant storage permissions. One test leaves the permissions
 * ungranted so the archive ends on the error page.
 */
package net.midetec.midetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import net.midetec.midetec.activity.activityDownload;
import net.midetec.midetec.activity.activityErrore;
import net.midetec.midetec.activity.activityMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The download archive: the user's downloaded files, the search box, and open / send / delete. */
@RunWith(RobolectricTestRunner.class)
public class activityDownloadTest {

    /**
     * Username saved in the Login preferences; it also names the per-user subfolder under the
     * external Downloads directory that the archive reads.
     */
    private static final String CF = "RSSMRA80A01H501U";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private appLauncher app;

    @Before
    public void setUp() throws Exception {
        testBackend.get();
        app = new appLauncher();
        app.print = false;
        // The archive lists files for the username saved under Login, so it must be written before
        // the activity starts.
        ctx.getSharedPreferences("Login", Context.MODE_PRIVATE).edit().putString("u_username", CF).apply();
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + File.separator + CF);
        // Three of these names are expected in the list and foto.png is expected to be left out;
        // each file's content is just its own name as bytes.
        for (String name : new String[]{"Cedolino_07_2024.pdf", "CU_2024.pdf", "contratto.zip", "foto.png"}) {
            Files.write(new File(dir, name).toPath(), name.getBytes());
        }
    }

    private activityDownload openArchive() {
        app.start(new Intent(ctx, activityMain.class));
        assertTrue(app.press("Archivio download"));
        return app.followTo(activityDownload.class);
    }

    /** Taps the row of name and the popup's item (Apri, Invia o Condividi, Elimina). */
    private void choose(String name, String item) {
        assertTrue(app.press(name));
        // Tapping a row opens a popup window whose menu is a ListView nested somewhere in its
        // content view, so listIn has to search the tree for it.
        ListView list = listIn(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getCount(); i++) {
            // Every row whose title matches is clicked, using contentEquals because menu titles
            // are CharSequence; if no item matches, nothing is clicked and the later assertions
            // fail instead.
            if (item.contentEquals(((MenuItem) list.getItemAtPosition(i)).getTitle())) list.performItemClick(null, i, i);
        }
        // Idling the main looper runs the click handlers and any intents or dialogs they post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first ListView in the tree, or null when there is none;
     * a view that is not a ViewGroup ends the loop at once.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    @Test
    public void theArchiveListsFilterAndActsOnTheUsersFiles() {
        grantStorage();
        activityDownload archive = openArchive();
        String screen = app.texts();
        assertTrue(screen, screen.contains("Cedolino_07_2024.pdf") && screen.contains("CU_2024.pdf") && screen.contains("contratto.zip"));
        assertFalse(screen, screen.contains("foto.png"));

        // The query has a space where the file name has an underscore and differs in case, yet
        // CU_2024.pdf must still match, so matching is looser than a plain substring test.
        search(archive, "cu 2024");
        screen = app.texts();
        assertTrue(screen, screen.contains("CU_2024.pdf") && !screen.contains("contratto.zip"));

        choose("CU_2024.pdf", "Apri");
        // The started activity is a chooser; the intent it wraps under EXTRA_INTENT is the one
        // that views the file.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The first 38 characters are the 10-character content scheme prefix plus the 28-character
        // provider authority, so the file is handed out as a content URI, not a file path.
        assertEquals("content://net.midetec.midetec.provider", open.getDataString().substring(0, 38));
        choose("CU_2024.pdf", "Invia o Condividi");
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        choose("CU_2024.pdf", "Elimina");
        assertTrue(app.texts(), app.texts().contains("Sei sicuro di voler eliminare il file?"));
        assertTrue(app.press("Si"));
        assertTrue(app.follow(3000));
        // After deletion the archive reopens itself: the current activity is a fresh
        // activityDownload while the old instance is finishing.
        assertTrue(app.current() instanceof activityDownload && archive.isFinishing());
        assertFalse(app.texts(), app.texts().contains("CU_2024.pdf"));
        // The file must be gone from storage as well, not only from the list.
        assertFalse(new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS + File.separator + CF), "CU_2024.pdf").exists());
    }

    @Test
    public void aSearchWithNoMatchSaysSo() {
        grantStorage();
        activityDownload archive = openArchive();
        search(archive, "tfr 2023");
        // The no-result message quotes the query exactly as typed.
        assertTrue(app.texts(), app.texts().contains("Nessun risultato per \"tfr 2023\"."));
    }

    @Test
    public void withoutTheStoragePermissionTheErrorPageShows() {
        // No storage permission is granted in this test and app.allow is off, so opening the
        // archive must end on the error page with errortype permessi.
        app.allow = false;
        openArchive();
        activityErrore page = app.followTo(activityErrore.class);
        assertEquals("permessi", page.getIntent().getStringExtra("errortype"));
    }

    /** Types text in the search box; the list is laid out again at the next frame. */
    private void search(activityDownload archive, String text) {
        ((EditText) archive.findViewById(R.id.inputSearch)).setText(text);
        // Idling 20 ms of looper time lets the list layout posted for the next frame run before
        // the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
